/*
 * Plays, saves or measures a clip of 32 kHz, 8-bit, mono, signed, big-endian audio, read from a
 * file or from raw bytes. Each operation calls configureAudioInput to rebuild a fresh
 * AudioInputStream, and a set file takes precedence over the bytes. play starts a thread that runs
 * run, which streams data to a SourceDataLine in chunks until the end of the input or until stop
 * clears the thread field. pause stops or restarts that line, and listeners receive "clip-start",
 * "clip-playing" and "clip-stop" notifications.
 */
package br.com.jalnomex.lyria.audio;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationListener;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Audio Clip class using the javax.sound.sampled audio API. Module saves speech
 * to file. Also, supports playing of audio clip.
 * 
 */
public class AudioClip implements Runnable
{
    private static Logger log = LoggerFactory.getLogger(AudioClip.class);

    /**
     * Each frame is one byte, so for raw bytes the frame count equals the byte count.
     */
    private static AudioFormat audioFormat = new AudioFormat(32000.0f, 8, 1, true, true);

    private static final int BUFFER_SIZE = 16384;

    private NotificationBroadcasterSupport broadcaster;
    private volatile SourceDataLine line;
    private AudioInputStream audioInput;
    /**
     * Acts as the stop flag shared with the playback thread; it is volatile so the loop in run
     * sees stop clear it.
     */
    private volatile Thread thread = null;

    private File audioFile;
    private byte[] audioBytes;

    public AudioClip()
    {
        broadcaster = new NotificationBroadcasterSupport();

        audioInput = null;
        line = null;
        audioFile = null;
        audioBytes = null;
    }

    public void addNotificationListener(NotificationListener listener)
    {
        broadcaster.addNotificationListener(listener, null, null);
    }

    public void sendNotification(String message, Object userData)
    {
        Notification notification = new Notification("audio#clip", this, System.currentTimeMillis(), message);
        notification.setUserData(userData);
        broadcaster.sendNotification(notification);
    }

    public void setFile(File file)
    {
        audioFile = file;
    }

    public void setBytes(byte[] bytes)
    {
        audioBytes = bytes;
    }

    public byte[] getBytes()
    {
        return audioBytes;
    }

    public void play()
    {
        thread = new Thread(this);
        thread.setName("PlayAudioClip");
        thread.start();
    }

    public void pause(boolean enabled)
    {
        // Reads the volatile line once so a concurrent run setting it to null cannot cause a
        // failure between the check and the call.
        SourceDataLine current = line;
        if (thread != null && current != null)
        {
            // true pauses by stopping the line; false resumes it.
            if (enabled) current.stop();
            else
                current.start();
        }
    }

    public void stop()
    {
        // The playback loop ends once it sees the thread reference cleared
        thread = null;
        SourceDataLine current = line;
        if (current != null)
        {
            // Flushing throws away audio still buffered in the line, so output stops at once
            // instead of draining.
            current.flush();
            current.close();
        }
    }

    private static void closeInput(AudioInputStream input)
    {
        if (input == null) return;
        try
        {
            input.close();
        }
        catch (IOException e)
        {
            log.warn("Unable to close audio input", e);
        }
    }

    public long getMilliseconds() throws UnsupportedAudioFileException, IOException
    {
        // Returns 0 when neither a file nor bytes are set.
        if (!configureAudioInput()) return 0;

        // Find duration of audio clip:
        long milliseconds;

        // Example: 64000 raw bytes give 64000 frames, and 64000 * 1000 / 32000 = 2000 ms.
        milliseconds = (long) ((audioInput.getFrameLength() * 1000) / audioFormat.getFrameRate());
        closeInput(audioInput);
        return milliseconds;
    }

    /**
     * Save an audio clip in a wav file
     * 
     * @param file
     * @throws UnsupportedAudioFileException
     * @throws IOException
     */
    public void save(File file) throws UnsupportedAudioFileException, IOException
    {
        // Does nothing when no source is set.
        if (!configureAudioInput()) return;

        // Save audioInput into .wav file:
        try
        {
            // A result of -1 from AudioSystem.write is turned into an IOException.
            if (AudioSystem.write(audioInput, AudioFileFormat.Type.WAVE, file) == -1) throw new IOException(
                    "Error writing to file");
        }
        finally
        {
            closeInput(audioInput);
        }
    }

    /*
     * Method [AudioClip]: configureAudioInput(): (Re)creates the
     * [AudioInputStream] from the file or, failing that, from the bytes.
     */
    private boolean configureAudioInput() throws UnsupportedAudioFileException, IOException
    {
        // Set up input audio stream for playback:
        if (audioFile != null)
        {
            // Open [AudioInputStream] for file:
            audioInput = AudioSystem.getAudioInputStream(audioFile);
        }
        else if (audioBytes != null)
        {
            // Open [AudioInputStream] for bytes:
            ByteArrayInputStream bais;

            bais = new ByteArrayInputStream(audioBytes);
            // Raw bytes carry no header, so they are taken to be in audioFormat and the length is
            // their count divided by the frame size.
            audioInput = new AudioInputStream(bais, audioFormat, audioBytes.length / audioFormat.getFrameSize());
        }
        else
        {
            // Callers react to the false result: getMilliseconds returns 0, save returns, and run
            // logs an error.
            System.out.println("Unable to configure audio input stream");
            return false;
        }

        // Rewind audio input stream:
        try
        {
            // Any reset failure is ignored, since the stream was just created at its start.
            audioInput.reset();
        }
        catch (Exception e)
        {
        }

        return true;
    }

    /*
     * Method [AudioClip]: run(): Plays the current audio clip.
     */
    @Override
    public void run()
    {
        AudioInputStream source = null;
        try
        {
            if (!configureAudioInput())
            {
                throw new Exception("Unable to configure Audio Input Stream");
            }
            // Kept in a local so the finally block closes the stream this run opened, even if
            // another call replaces audioInput.
            source = audioInput;

            AudioInputStream playbackInputStream = AudioSystem.getAudioInputStream(AudioClip.audioFormat, audioInput);

            if (playbackInputStream == null)
            {
                throw new Exception("Unable to convert stream of format " + audioInput + " to format "
                        + AudioClip.audioFormat);
            }

            DataLine.Info info = new DataLine.Info(SourceDataLine.class, AudioClip.audioFormat);

            // Make sure the line is supported.
            if (!AudioSystem.isLineSupported(info))
            {
                throw new Exception("Line matching " + info + " not supported");
            }

            line = (SourceDataLine) AudioSystem.getLine(info);
            // Requests a 16384-byte buffer; chunk sizes below are based on the size the line
            // actually grants.
            line.open(AudioClip.audioFormat, BUFFER_SIZE);

            int frameSizeInBytes = AudioClip.audioFormat.getFrameSize();

            // With a 16384-byte buffer and one-byte frames this gives 2048 frames, so 2048 bytes
            // are read per chunk.
            int bufferLengthInFrames = line.getBufferSize() / 8;
            int bufferLengthInBytes = bufferLengthInFrames * frameSizeInBytes;

            byte[] data = new byte[bufferLengthInBytes];
            int numBytesRead = 0;

            sendNotification("clip-start", null);
            line.start();

            // Ends when stop clears the thread field, at the end of the input, or on a read or
            // write error.
            while (thread != null)
            {
                sendNotification("clip-playing", null);

                try
                {
                    if ((numBytesRead = playbackInputStream.read(data)) == -1) break;

                    int numBytesRemaining = numBytesRead;

                    // Also checks the thread field so a stop request ends the loop in the middle
                    // of a chunk.
                    while (numBytesRemaining > 0 && thread != null)
                    {
                        numBytesRemaining -= line.write(data, 0, numBytesRemaining);
                    }
                }
                catch (Exception e)
                {
                    String message = "Playback error.\n" + e.getMessage();
                    log.error(message, e);
                    break;
                }
            }

            // Drains only on a natural end so queued audio finishes playing; after stop the
            // remaining audio is dropped.
            if (thread != null)
            {
                line.drain();
            }

            line.stop();
            line.close();
            // Clearing the field makes later pause and stop calls do nothing.
            line = null;
        }
        catch (LineUnavailableException e)
        {
            String message = "Playback error.\n" + "Unable to open the line.";
            log.error(message, e);
        }
        catch (Exception e)
        {
            log.error("Playback error", e);
        }
        finally
        {
            closeInput(source);
        }

        // Sent after errors too, so listeners always see the clip end.
        sendNotification("clip-stop", null);
    }
}
