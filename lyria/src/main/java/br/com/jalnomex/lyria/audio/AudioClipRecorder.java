package br.com.jalnomex.lyria.audio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationListener;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Speech recording class using the javax.sound.sampled audio API. Module records
 * speech into audio clips kept in a list.
 * 
 */
public class AudioClipRecorder implements Runnable
{

    private static Logger log = LoggerFactory.getLogger(AudioClipRecorder.class);

    /**
     * Same format as AudioClip, whose byte source assumes it, so recorded bytes play back without
     * conversion.
     */
    private static AudioFormat audioFormat = new AudioFormat(32000.0f, 8, 1, true, true);

    private NotificationBroadcasterSupport broadcaster;
    private Vector<AudioClip> audioClips;

    private TargetDataLine line;
    private volatile Thread thread;

    public AudioClipRecorder()
    {
        broadcaster = new NotificationBroadcasterSupport();
        audioClips = new Vector<AudioClip>();
        thread = null;
    }

    public void addNotificationListener(NotificationListener listener)
    {
        broadcaster.addNotificationListener(listener, null, null);
    }

    public void sendNotification(String message, Object userData)
    {
        Notification notification = new Notification("audio#recorder", this, System.currentTimeMillis(), message);
        notification.setUserData(userData);
        broadcaster.sendNotification(notification);
    }

    /**
     * Each call starts a new recording thread. The result is appended to the clip list when stop()
     * is called.
     */
    public void record()
    {
        thread = new Thread(this);
        thread.setName("RecordAudioClip");
        thread.start();
    }

    public void stop()
    {
        // The recording loop ends once it sees the thread reference cleared
        thread = null;
    }

    /**
     * Adds an audio clip to the clip list
     * 
     * @param clip
     */
    public void addClip(AudioClip clip)
    {
        audioClips.add(clip);
    }

    /**
     * Returns number of clips in the list
     * 
     * @return
     */
    public int getClipCount()
    {
        return audioClips.size();
    }

    /**
     * Returns audio clip from list
     * 
     * @param index
     * @return
     */
    public AudioClip getClip(int index)
    {
        AudioClip clip;

        clip = audioClips.get(index);
        return clip;
    }

    /**
     * Removes an audio clip from list
     * 
     * @param index
     */
    public void removeClip(int index)
    {
        audioClips.remove(index);
    }

    /*
     * Method [AudioClipRecorder]: run(): This method is called when a new speech
     * recording is required. The method adds a new clip to the clip list.
     */
    @Override
    public void run()
    {
        try
        {
            DataLine.Info info = new DataLine.Info(TargetDataLine.class, audioFormat);

            // Make sure the line is supported.
            if (!AudioSystem.isLineSupported(info))
            {
                throw new Exception("Line matching " + info + " not supported");
            }

            TargetDataLine line = (TargetDataLine) AudioSystem.getLine(info);
            // Opened with the line's own default buffer size.
            line.open(audioFormat, line.getBufferSize());

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int frameSizeInBytes = audioFormat.getFrameSize();

            // Reads one eighth of the line buffer at a time. At one byte per frame, the frame
            // count equals the byte count.
            int bufferLengthInFrames = line.getBufferSize() / 8;
            int bufferLengthInBytes = bufferLengthInFrames * frameSizeInBytes;
            byte[] data = new byte[bufferLengthInBytes];

            int numBytesRead;

            sendNotification("recorder-start", null);
            line.start();

            // Runs until stop() clears the thread. Each read blocks until the chunk is filled.
            while (thread != null)
            {
                if ((numBytesRead = line.read(data, 0, bufferLengthInBytes)) == -1)
                {
                    break;
                }

                out.write(data, 0, numBytesRead);
                sendNotification("recorder-recording", null);
            }

            line.stop();
            line.close();
            line = null;

            try
            {
                out.flush();
                // Closing a ByteArrayOutputStream has no effect, so toByteArray below still
                // returns all captured bytes.
                out.close();
            }
            catch (IOException e)
            {
                log.error("Error closing output stream.", e);
            }

            // A clip is added only when recording finishes without an exception. The stop
            // notification below is sent either way.
            AudioClip clip = new AudioClip();
            clip.setBytes(out.toByteArray());

            addClip(clip);
        }
        catch (LineUnavailableException e)
        {
            String message = "Recording error.\n" + "Unable to open the line.";
            log.error(message, e);
        }
        catch (SecurityException e)
        {
            log.error("Recording error.", e);
        }
        catch (Exception e)
        {
            log.error("Recording error.", e);
        }
        sendNotification("recorder-stop", null);
    }
}
