// Stand-in for the sound device (microphone and speaker) behind javax.sound.sampled: a mixer
// provider, registered by its service file, whose one mixer has a capture line that plays back a
// WAV file (system property lyria.sound.capture) as if spoken into the microphone, and a playback
// line that takes the bytes and, when lyria.sound.playback names a file, appends them to it. Both
// lines run at the rate of their format, like a device; a stopped line neither gives nor takes.
package br.com.jalnomex.stub.sound;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * One shared mixer hands out a fresh Capture or Playback line for each PCM request. Each read or
 * write waits in pace until the time since start covers all bytes moved so far, and capture pads
 * past the WAV's end with silence.
 */
public class SoundMixerProvider extends MixerProvider {

	static final Mixer.Info INFO = new Mixer.Info("Lyria sound stand-in", "lyria", "capture from a WAV file, playback to a file", "1.0") {
	};
	private static final StandInMixer MIXER = new StandInMixer();

	@Override
	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { INFO };
	}

	@Override
	public Mixer getMixer(Mixer.Info info) {
		if (info == null || info == INFO)
			return MIXER;
		throw new IllegalArgumentException("not this provider's mixer: " + info);
	}

	static final class StandInMixer extends Plain implements Mixer {
		private final Line.Info[] source = { new DataLine.Info(SourceDataLine.class, null) };
		private final Line.Info[] target = { new DataLine.Info(TargetDataLine.class, null) };

		public Mixer.Info getMixerInfo() {
			return INFO;
		}

		public Line.Info[] getSourceLineInfo() {
			return source;
		}

		public Line.Info[] getTargetLineInfo() {
			return target;
		}

		public Line.Info[] getSourceLineInfo(Line.Info info) {
			return isLineSupported(info) && SourceDataLine.class.isAssignableFrom(info.getLineClass()) ? source : new Line.Info[0];
		}

		public Line.Info[] getTargetLineInfo(Line.Info info) {
			return isLineSupported(info) && TargetDataLine.class.isAssignableFrom(info.getLineClass()) ? target : new Line.Info[0];
		}

		public boolean isLineSupported(Line.Info info) {
			Class<?> c = info.getLineClass();
			if (c != SourceDataLine.class && c != TargetDataLine.class)
				return false;
			if (info instanceof DataLine.Info)
				for (AudioFormat f : ((DataLine.Info) info).getFormats())
					if (!isPcm(f))
						return false;
			return true;
		}

		public Line getLine(Line.Info info) throws LineUnavailableException {
			if (!isLineSupported(info))
				throw new IllegalArgumentException("not supported: " + info);
			return info.getLineClass() == SourceDataLine.class ? new Playback() : new Capture();
		}

		public int getMaxLines(Line.Info info) {
			return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
		}

		/**
		 * Lines from getLine are not tracked, so this is empty even while they are open, whereas
		 * Mixer specifies the source lines currently open.
		 */
		public Line[] getSourceLines() {
			return new Line[0];
		}

		public Line[] getTargetLines() {
			return new Line[0];
		}

		public void synchronize(Line[] lines, boolean maintainSync) {
			throw new IllegalArgumentException("no synchronization");
		}

		public void unsynchronize(Line[] lines) {
		}

		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
			return false;
		}

		public Line.Info getLineInfo() {
			return new Line.Info(Mixer.class);
		}

		public void open() {
		}

		public void close() {
		}

		/**
		 * This is always true, and open and close do nothing, whereas a JDK mixer reports false
		 * until it is opened.
		 */
		public boolean isOpen() {
			return true;
		}
	}

	/** What the mixer and the lines have alike: no controls, no listeners. */
	abstract static class Plain implements Line {
		public Control[] getControls() {
			return new Control[0];
		}

		public boolean isControlSupported(Control.Type control) {
			return false;
		}

		public Control getControl(Control.Type control) {
			throw new IllegalArgumentException("no controls");
		}

		/**
		 * Listeners are dropped, so no OPEN, START, STOP or CLOSE LineEvent reaches them, unlike
		 * the JDK's lines.
		 */
		public void addLineListener(LineListener listener) {
		}

		public void removeLineListener(LineListener listener) {
		}
	}

	static boolean isPcm(AudioFormat f) {
		return f.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED) || f.getEncoding().equals(AudioFormat.Encoding.PCM_UNSIGNED);
	}

	/** What both lines share: format, buffer, start/stop and the pacing at the format's byte rate. */
	abstract static class StandInLine extends Plain implements DataLine {
		AudioFormat format;
		int bufferSize;
		volatile boolean open, running;
		long startNanos, bytesDone;

		public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
			if (!isPcm(format))
				throw new LineUnavailableException("not PCM: " + format);
			this.format = format;
			this.bufferSize = bufferSize > 0 ? bufferSize : (int) (format.getFrameRate() * format.getFrameSize());
			openDevice();
			open = true;
		}

		public void open(AudioFormat format) throws LineUnavailableException {
			open(format, AudioSystem.NOT_SPECIFIED);
		}

		public void open() throws LineUnavailableException {
			open(new AudioFormat(32000f, 8, 1, true, true));
		}

		abstract void openDevice() throws LineUnavailableException;

		public synchronized void start() {
			running = true;
			startNanos = System.nanoTime();
			// Resetting here restarts the frame and microsecond positions at zero after each
			// start, whereas DataLine counts them from open.
			bytesDone = 0;
			notifyAll();
		}

		public synchronized void stop() {
			running = false;
			notifyAll();
		}

		/** Waits while stopped, then until the device clock reaches len more bytes; false once closed. */
		synchronized boolean pace(int len) {
			try {
				while (open && !running)
					wait();
				if (!open)
					return false;
				double bytesPerSecond = format.getFrameRate() * format.getFrameSize();
				long due = startNanos + (long) ((bytesDone + len) / bytesPerSecond * 1e9);
				long wait;
				while (open && running && (wait = due - System.nanoTime()) > 0)
					wait(Math.max(1, wait / 1000000));
				bytesDone += len;
				return open;
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}

		public synchronized void close() {
			open = false;
			running = false;
			notifyAll();
		}

		public void drain() {
		}

		public void flush() {
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isActive() {
			return running;
		}

		public AudioFormat getFormat() {
			return format;
		}

		public int getBufferSize() {
			return bufferSize;
		}

		public int available() {
			return bufferSize;
		}

		public int getFramePosition() {
			return (int) getLongFramePosition();
		}

		public long getLongFramePosition() {
			return format == null ? 0 : bytesDone / format.getFrameSize();
		}

		public long getMicrosecondPosition() {
			return format == null ? 0 : (long) (getLongFramePosition() * 1e6 / format.getFrameRate());
		}

		public float getLevel() {
			return AudioSystem.NOT_SPECIFIED;
		}

		public boolean isOpen() {
			return open;
		}

	}

	/** The microphone: the WAV file's sound, in the line's format, then silence. */
	static final class Capture extends StandInLine implements TargetDataLine {
		private InputStream in;

		public Line.Info getLineInfo() {
			return new DataLine.Info(TargetDataLine.class, format);
		}

		void openDevice() throws LineUnavailableException {
			String name = System.getProperty("lyria.sound.capture");
			if (name == null)
				throw new LineUnavailableException("no capture file: set lyria.sound.capture");
			try {
				AudioInputStream wav = AudioSystem.getAudioInputStream(new File(name));
				in = AudioSystem.getAudioInputStream(format, wav);
			} catch (Exception e) {
				LineUnavailableException l = new LineUnavailableException("cannot read " + name + ": " + e.getMessage());
				l.initCause(e);
				throw l;
			}
		}

		public int read(byte[] b, int off, int len) {
			// A length that is not a whole number of frames is cut down, whereas
			// TargetDataLine.read throws an IllegalArgumentException.
			len -= len % format.getFrameSize();
			if (!pace(len))
				return 0;
			int n = 0;
			try {
				while (n < len) {
					int r = in.read(b, off + n, len - n);
					if (r < 0)
						break;
					n += r;
				}
			} catch (IOException e) {
				// the rest is silence
			}
			byte silence = (byte) (format.getEncoding().equals(AudioFormat.Encoding.PCM_UNSIGNED) ? 0x80 : 0);
			for (int i = off + n; i < off + len; i++)
				b[i] = silence;
			return len;
		}

		@Override
		public synchronized void close() {
			super.close();
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
				// nothing left to read
			}
		}
	}

	/** The speaker: takes the bytes at the format's rate; keeps them in lyria.sound.playback if set. */
	static final class Playback extends StandInLine implements SourceDataLine {
		private OutputStream out;

		public Line.Info getLineInfo() {
			return new DataLine.Info(SourceDataLine.class, format);
		}

		void openDevice() throws LineUnavailableException {
			String name = System.getProperty("lyria.sound.playback");
			try {
				out = name == null ? OutputStream.nullOutputStream() : new FileOutputStream(name, true);
			} catch (IOException e) {
				throw new LineUnavailableException("cannot write " + name + ": " + e.getMessage());
			}
		}

		public int write(byte[] b, int off, int len) {
			// The length is trimmed the same way, whereas SourceDataLine.write throws an
			// IllegalArgumentException.
			len -= len % format.getFrameSize();
			if (!pace(len))
				return 0;
			try {
				out.write(b, off, len);
				out.flush();
			} catch (IOException e) {
				return 0;
			}
			return len;
		}

		@Override
		public synchronized void close() {
			super.close();
			try {
				out.close();
			} catch (IOException e) {
				// the bytes written so far stay
			}
		}
	}
}
