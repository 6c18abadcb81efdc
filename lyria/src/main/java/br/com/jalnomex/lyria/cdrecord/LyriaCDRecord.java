/*
 * Runs the external mkisofs and cdrecord tools as child processes, picking the Windows or Linux
 * command from LyriaConfig.getDefaultOS(), and turns their console output into JMX notifications
 * of type "cdrecord#progress" whose messages start with "iso:" or "cdr:". Each public operation
 * stores its process in the shared process field and then runs a polling loop on the calling
 * thread that drains stdout and stderr, sleeps one second and checks exitValue until the process
 * ends. The shared fields allow only one operation at a time per instance. The run method serves
 * as a watcher thread that blocks on the same process. scanbus instead parses the output into
 * drive entries that callers read through the two getters.
 */
package br.com.jalnomex.lyria.cdrecord;

import br.com.jalnomex.lyria.config.LyriaConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
	Implements the comunication with cdrecord modules for recording a CD
	or DVD.
	@see cdrecord documentation
*/
public class LyriaCDRecord implements Runnable {

	private static Logger log = LoggerFactory.getLogger(LyriaCDRecord.class);
	/**
	 * Listeners added through addNotificationListener receive every notification this instance
	 * sends.
	 */
	private NotificationBroadcasterSupport broadcaster = new NotificationBroadcasterSupport();
	
	/**
	 * Replaced by each operation and read by both the watcher thread and the polling loop. When
	 * the OS setting is neither WINDOWS nor LINUX no process is started, so the field keeps its
	 * previous value, which is null on first use.
	 */
	private Process process = null;
	/**
	 * Set to true by run() on the watcher thread or by a polling loop once exitValue returns; each
	 * capture method resets it to false before it starts looping.
	 */
	private boolean processDone = false;
	
	private InputStream processOutputStream = null;
	private InputStream processErrorStream = null;	
	private BufferedReader outputReader = null;
	private BufferedReader errorReader = null;
	
	/**
	 * Cleared at the start of each scanbus; each entry is three fixed-column substrings of a
	 * scanbus line joined by ";".
	 */
	private Vector<String> cdromDrives = new Vector<String>(1, 1);
	
	/**
	 * Blocks until the current process exits; if interrupted, it only logs and leaves processDone
	 * unchanged.
	 */
	@Override
	public void run() {
		try {
			process.waitFor();
			processDone = true;
		} catch (InterruptedException e) {
			log.error("Process error.", e);
		}
	}

	/**
	 * Pause between polling passes, one second plus a yield; an interrupt is only logged.
	 */
	private void sleepProcessThread() {
		try { 
			Thread.sleep(1000);
			Thread.yield();
		} catch (InterruptedException e) {
			log.error("Process error.", e);
		}
	}
  
  	/**
  	 * No filter and no handback object are given, so the listener gets every message type this
  	 * class sends.
  	 */
  	public void addNotificationListener (NotificationListener listener) {
  		broadcaster.addNotificationListener(listener, null, null);		
	}
  	
	/**
	 * The type is always "cdrecord#progress" and the source is this instance, so listeners tell
	 * phases apart only by the message prefix.
	 */
	private void sendNotification(String message) {
		Notification notification = new Notification("cdrecord#progress", this, System.currentTimeMillis(), message);
		broadcaster.sendNotification(notification);
	}
	
	/**
	 * Must run after process is assigned; the process's stdout comes from getInputStream, and both
	 * readers use the platform default charset.
	 */
	private void configureOutputCaptureStreams() {
		// Capture process STDOUT and STDERR streams
		processOutputStream = process.getInputStream();
        processErrorStream = process.getErrorStream();
		outputReader = new BufferedReader(new InputStreamReader(processOutputStream));
		errorReader = new BufferedReader(new InputStreamReader(processErrorStream));
	}
	
	/**
	 * Each reader is closed in its own try, so a failure closing stdout does not stop stderr from
	 * being closed.
	 */
	private void closeOutputCaptureStreams() {
		try {
			outputReader.close();
		} catch (IOException e) {
			log.error("Process error.", e);
		}
		try {
			errorReader.close();
		} catch (IOException e) {
			log.error("Process error.", e);
		}
	}
	
	/**
	 * Generate ISO Image file, spawns a process on OS
	 * @param isoFilename
	 * @param sourceDir
	 * @throws IOException on invalid arguments
	 * @throws InterruptedException on ISO process error
	 */
	public void generateISOImageFile(String isoFilename, String sourceDir) throws IOException, InterruptedException {
		// Sent before the arguments are checked, so listeners see "iso:scanning" even when a check
		// below throws.
		sendNotification("iso:scanning");
		
		// Check arguments
		if (isoFilename == null) {
			throw new IOException("Filename is null");
		}
		if (sourceDir == null) {
			throw new IOException("Source directory is null");
		}
		// Only existence is checked, so a plain file also passes as the source.
		File src = new File(sourceDir.trim());
		if (!src.exists()) {
			throw new IOException("Source directory does not exist");
		}
		
		// Examples: "  scan " becomes "scan.iso", "" becomes "image.iso", and "a.ISO" becomes
		// "a.ISO.iso" because endsWith is case-sensitive.
		String filename = isoFilename.trim();
		String source = sourceDir.trim();
		
		if (filename.equals("")) {
			filename = "image.iso";
		}
		if (!filename.endsWith(".iso")) {
			filename += ".iso";
		}

		// After the process starts, the method waits one second, starts the watcher thread and
		// then captures output on the calling thread, so it returns only after mkisofs exits.
		if(LyriaConfig.getDefaultOS() == LyriaConfig.WINDOWS){
			// Creates a new process
			process = Runtime.getRuntime().exec(new String[] {"cdr/mkisofs.exe", "-R", "-J", "-v", "-o", filename, source});
		}
		if(LyriaConfig.getDefaultOS() == LyriaConfig.LINUX){
			// Creates a new process
			process = Runtime.getRuntime().exec(new String[] {"mkisofs", "-R", "-J", "-v", "-o", filename, source});
		}
		
		// Wait a while and start the process watcher thread
		sleepProcessThread();
		(new Thread(this)).start();
		
		// Capture output
		captureISOGenerationOutput();
	}
	
	/**
	 * Each pass reads only while ready() reports buffered data, so it does not block on a silent
	 * process. l counts the lines of one pass across both streams. For example, the third line of
	 * a pass, "Writing tree", becomes "iso:progress-3-Writing tree". Lines containing "% done" are
	 * sent without the counter.
	 */
	private void captureISOGenerationOutput() {
		configureOutputCaptureStreams();
		processDone = false;
		
		String line = "";
		int l;

		System.out.println("\nmkisofs: scanning...");
		// This is the second "iso:scanning"; generateISOImageFile already sent one before checking
		// its arguments.
		sendNotification("iso:scanning");
		
		do {
			try {
				l = 0;
				while(outputReader.ready()) {
					l++;
					line = outputReader.readLine();
					if (line.indexOf("% done") >= 0) {
						sendNotification("iso:progress-" + line);
					} else {
						sendNotification("iso:progress-" + l + "-" + line);
					}
				}
				while(errorReader.ready()) {
					l++;
					line = errorReader.readLine();
					if (line.indexOf("% done") >= 0) {
						sendNotification("iso:progress-" + line);
					} else {
						sendNotification("iso:progress-  " + l + "-" + line);
					}
				}
			} catch(IOException e) {
				// A read error is reported as "iso:error-<message>", and the loop keeps polling
				// until the process exits.
				sendNotification("iso:error-" + e.getMessage());
				log.error("ISO generation process error.", e);
			}
			
			try {
				// exitValue throws IllegalThreadStateException while the process is still running,
				// which leads to the one-second sleep and another pass.
				process.exitValue();
				processDone = true;
			} catch (IllegalThreadStateException e) {
				sleepProcessThread();
			}

		} while(!processDone);
		closeOutputCaptureStreams();
		System.out.println("mkisofs: finished.");
		sendNotification("iso:finished");
	}
	
	// CD/DVD
	
	/**
	 * Scans CD/DVD Drive on Operating System
	 * @throws IOException on process error
	 * @throws InterruptedException on process error
	 */
	public void scanbus() throws IOException, InterruptedException {
		// Cleared first so the getters reflect only the latest scan.
		cdromDrives.clear();
	
		// The single-string form of exec splits the command on whitespace.
		if(LyriaConfig.getDefaultOS() == LyriaConfig.WINDOWS){
			// Creates a new process
			process = Runtime.getRuntime().exec("cdr/cdrecord.exe -scanbus");
		}
		if(LyriaConfig.getDefaultOS() == LyriaConfig.LINUX){
			// Creates a new process
			process = Runtime.getRuntime().exec("cdrecord -scanbus");
		}
				
		// No watcher thread is started here, so only the polling loop's exitValue check ends the
		// capture.
		captureScanbusOutput();
	}

	public int getScanbusDriveCount() {
		return cdromDrives.size();
	}
	
	/**
	 * Vector.get throws ArrayIndexOutOfBoundsException for an index outside 0 to
	 * getScanbusDriveCount()-1.
	 */
	public String getScanbusDrive(int index) {
		return cdromDrives.get(index);
	}
	
	/**
	 * Expects fixed-column scanbus lines. Fields are read up to column 39, so lines shorter than
	 * 40 characters are skipped.
	 */
	private void extractScanbusDrive(String s) {
		System.out.println("scanbus: " + s);

		// Upper-casing makes the matches below case-insensitive, and the stored entry is upper
		// case as well.
		String drive = s.toUpperCase();

		// Lines containing "*" or lacking both "CD" and "DVD" are ignored. "CD" also matches
		// "CDRECORD", which is why that word is checked next.
		if (drive.indexOf("*") < 0 && (drive.indexOf("DVD") >= 0 || drive.indexOf("CD") >= 0)) {
			// Lines containing SCHILLING or CDRECORD, and lines shorter than 40 characters, are
			// skipped even when they mention CD or DVD.
			if (drive.indexOf("SCHILLING") >= 0 || drive.indexOf("CDRECORD") >= 0 || drive.length() < 40)
				return;
			
			System.out.println("scanbus: " + drive);

			// The end indexes are exclusive, so the fields are columns 1–5, 13–20 and 24–39; the
			// length check above guarantees column 39 exists.
			String d = drive.substring(1, 6);
			String m = drive.substring(13, 21);
			String n = drive.substring(24, 40);
			cdromDrives.add(d + ";" + m + ";" + n);
		}
	}
	
	/**
	 * Both streams go through the same parser, so drive lines are collected from stdout and stderr
	 * alike.
	 */
	private void captureScanbusOutput() {
		configureOutputCaptureStreams();
		processDone = false;
		
		String line = "";

		System.out.println("scanbus: scanning...");
		
		do {
			try {
				while(outputReader.ready()) {
					line = outputReader.readLine();
					extractScanbusDrive(line);
				}
				while(errorReader.ready()) {
					line = errorReader.readLine();
					extractScanbusDrive(line);
				}
			} catch(IOException e) {
				// Unlike the other capture loops, a read error here is only logged and no
				// notification is sent.
				log.error("Scanbus process error.", e);
			}
			
			try {
				process.exitValue();
				processDone = true;
			} catch (IllegalThreadStateException e) {
				sleepProcessThread();
			}

		} while(!processDone);
		closeOutputCaptureStreams();
		System.out.println("scanbus: finished.");
	}
	
	/**
	 * Generate CD/DVD from an ISO Image File
	 * Records at speed 8
	 * -eject ejects the disc after recording
	 * */
	public void generateCDDVD(File isoFile, String drive, boolean dummy, boolean eject) throws IOException {
		
		// Check arguments
		if (isoFile == null) {
			throw new IOException("ISO file is null");
		}
		if (!isoFile.exists()) {
			throw new IOException("ISO file does not exist");
		}
		
		// The path is made absolute so the tool does not depend on its working directory.
		String filePath = isoFile.getAbsolutePath();
		// Use forward slashes in the path
		filePath = filePath.replace("\\", "/");
		
		// Passing a list keeps each element as one argument, so a path containing spaces is not
		// split.
		List<String> command = new ArrayList<String>();
		
		if(LyriaConfig.getDefaultOS() == LyriaConfig.WINDOWS){
            command.add("cdr/cdrecord.exe");
            command.add("-v");
            // The speed is fixed at 8 on both platforms.
            command.add("-speed=8");
		}
		if(LyriaConfig.getDefaultOS() == LyriaConfig.LINUX){
            command.add("cdrecord");
            command.add("-v");
            command.add("-speed=8");
		}
		
		if (dummy) {
			command.add("-dummy");
		}
		if (eject) {
			command.add("-eject");
		}
		// The drive string is used unchecked; a null drive gives "dev=null".
		command.add("dev=" + drive);
		command.add(filePath);
		
		// Creates a new process
		process = Runtime.getRuntime().exec(command.toArray(new String[0]));
		(new Thread(this)).start();
		
		// Blocks the caller until cdrecord exits.
		captureCDDVDGenerationOutput();		
	}

		/**
		 * Only lines containing both "Track" and "MB written" become "cdr:progress-", with colons
		 * turned into spaces: "Track 01: 12 of 650 MB written" becomes "Track 01  12 of 650 MB
		 * written". On stderr, lines containing "cdrecord" (case-sensitive) without "WARNING" in
		 * any case become "cdr:error-" with colons removed. All other lines are dropped.
		 */
		private void captureCDDVDGenerationOutput() {
			configureOutputCaptureStreams();
			processDone = false;
			
			String line = "";

			System.out.println("Scanning...");
			sendNotification("cdr:scanning");
			
			do {
				try {
					while(outputReader.ready()) {
						line = outputReader.readLine();
						if (line.indexOf("Track") >= 0 && line.indexOf("MB written") >= 0) {
							line = line.replace(":", " ");
							System.out.println(line);
							sendNotification("cdr:progress-" + line);
						}
					}
					while(errorReader.ready()) {
						line = errorReader.readLine();
						if (line.indexOf("Track") >= 0 && line.indexOf("MB written") >= 0) {
							line = line.replace(":", " ");
							System.out.println(line);
							sendNotification("cdr:progress-" + line);
						} else if (line.indexOf("cdrecord") >= 0 && line.toUpperCase().indexOf("WARNING") < 0) {
							line = line.replace(":", "");
							System.out.println(line);
							sendNotification("cdr:error-" + line);
						}
					}
				} catch(IOException e) {
					// Read errors become "cdr:error-<message>", and polling continues until the
					// process exits.
					sendNotification("cdr:error-" + e.getMessage());
					log.error("CD/DVD recording error.", e);
				}
				
				try {
					process.exitValue();
					processDone = true;
				} catch (IllegalThreadStateException e) {
					sleepProcessThread();
				}

			} while(!processDone);
			closeOutputCaptureStreams();
			System.out.println("Finished.");
			sendNotification("cdr:finished");
		}
}
