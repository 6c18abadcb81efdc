/*
 * Runs ffmpeg as a child process, either to build an H.264 video from numbered JPEG frames or to
 * split a video into numbered PNG frames, and blocks the caller until it exits. encode and decode
 * each store the started Process in the process field and start a thread on this object whose run
 * waits for it. The calling thread then polls the process's stdout and stderr, logging progress
 * lines, until the process has exited. Each call overwrites the process, reader and processDone
 * fields, so one instance follows one process at a time.
 */
package br.com.jalnomex.lyria.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FFMpeg implements Runnable {
	
	private static Logger log = LoggerFactory.getLogger(FFMpeg.class);
	
	/**
	 * These constants only choose the log message in encode; the ffmpeg command is the same for
	 * all three.
	 */
	public static final int MP4 = 0;
	public static final int MPG = 1;
	public static final int AVI = 2;

	private Process process = null;
	/**
	 * Set to true by run on the waiting thread or by the polling loop once exitValue succeeds;
	 * either one ends that loop.
	 */
	private boolean processDone = false;
	private InputStream processOutputStream = null;
	private InputStream processErrorStream = null;
	private BufferedReader outputReader = null;
	private BufferedReader errorReader = null;

	@Override
	public void run() {
		try {
			process.waitFor();
			processDone = true;
		} catch (InterruptedException e) {
			log.error("[FFMpeg] Process error", e);
		}
	}

	/**
	 * Pause between polls: 100 ms, then a yield.
	 */
	private void sleepProcessThread() {
		try {
			Thread.sleep(100);
			Thread.yield();
		} catch (InterruptedException e) {
			log.error("[FFMpeg] Process error", e);
		}
	}
	
	private void configureOutputCaptureStreams() {
		processOutputStream = process.getInputStream();
		processErrorStream = process.getErrorStream();
		outputReader = new BufferedReader(new InputStreamReader(
				processOutputStream));
		errorReader = new BufferedReader(new InputStreamReader(
				processErrorStream));
	}
	
	public void encode(int format, File input, File output, int w, int h, int r)
			throws IOException {
		// On Windows this path resolves against the working directory, so the program must be
		// started from the folder that holds mpg/bin. Elsewhere the ffmpeg on the PATH runs.
		String ffmpeg = System.getProperty("os.name").indexOf("Windows") >= 0 ? new File("mpg/bin/ffmpeg.exe").getAbsolutePath() : "ffmpeg";

		{

			// There is no default branch, so an unknown format logs nothing here but still runs
			// the same libx264 command below.
			switch (format) {
			case MP4: {
				log.info("[FFMpeg] Encoding MP4 video...");
				break;
			}
			case AVI: {
				log.info("[FFMpeg] Encoding AVI video...");
				break;
			}
			case MPG: {
				log.info("[FFMpeg] Encoding MPG video...");
				break;
			}
			
			}
			
			// Reads image1.jpg, image2.jpg, ... from the input folder at one frame every 2 seconds
			// ("1/2") and writes H.264 of w x h pixels at r fps. -y overwrites an existing output file.
			process = Runtime.getRuntime().exec(new String[] { ffmpeg, "-y", "-r", "1/2", "-i", input.getPath() + "/image%d.jpg", "-c:v", "libx264", "-r", String.valueOf(r), "-s", w + "x" + h, "-pix_fmt", "yuv420p", output.getPath() });
			
		}
		// Started only after exec, so run always sees a non-null process.
		new Thread(this).start();
		captureGenerateWebMOutput();
	}

	public void decode(File input) throws IOException {
		String ffmpeg = System.getProperty("os.name").indexOf("Windows") >= 0 ? new File("mpg/bin/ffmpeg.exe").getAbsolutePath() : "ffmpeg";
		// A path with no parent folder makes getParentFile return null, so this line throws.
		String tempDir = input.getParentFile().getAbsolutePath();

		{
			log.info("[FFMpeg] Decoding video...");
			// Writes 640x480 frames at 30 per second, named with five zero-padded digits:
			// images00001.png, images00002.png and so on.
			process = Runtime.getRuntime().exec(new String[] { ffmpeg, "-i", input.getPath(), "-r", "30", "-s", "640x480", "-f", "image2", tempDir + "/images%05d.png" });
		}
		new Thread(this).start();
		captureGenerateWebMOutput();
	}

	/**
	 * Requires process to be set, because the readers are built from its streams.
	 */
	private void captureGenerateWebMOutput() {
		configureOutputCaptureStreams();
		// Reset because a previous call on this instance leaves it true, which would end the loop
		// after one pass.
		processDone = false;
		String line = "";
		do {
			try {
				while (this.outputReader.ready()) {
					line = this.outputReader.readLine();

					// Only lines containing "% done" are logged; all other output is read and
					// discarded.
					if (line.indexOf("% done") >= 0) {
						log.info("[FFMpeg] " + line);
					}
				}
				while (this.errorReader.ready()) {
					line = this.errorReader.readLine();

					if (line.indexOf("% done") >= 0) {
						log.info("[FFMpeg] " + line);
					}
				}
			} catch (IOException e) {
				log.error("[FFMpeg] Encoding error", e);
			}

			try {
				// exitValue throws IllegalThreadStateException while the process is still running,
				// which sends control to the sleep.
				this.process.exitValue();
				this.processDone = true;
			} catch (IllegalThreadStateException e) {
				this.sleepProcessThread();
			}
		} while (!this.processDone);

		try {
			this.outputReader.close();
			this.errorReader.close();
		} catch (IOException e) {
			log.error("[FFMpeg] Encoding error", e);
		}

		log.info("[FFMpeg] Finished.");
	}
	
}
