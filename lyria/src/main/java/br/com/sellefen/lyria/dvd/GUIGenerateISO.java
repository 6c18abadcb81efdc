/*
 * Runs a modal dialog that exports the files handed to setFilesVector, builds an ISO image from
 * the exported folder, and can pass that image to GUICDRecord for burning. A button click opens a
 * directory chooser, stores the chosen folder in destDir and starts LyriaExportService. The dialog
 * listens to both that service and its LyriaCDRecord, so handleNotification drives the rest of the
 * flow. A "dicom-export-done" notice supplies the source folder, may add the dvd/ tree, and then
 * generates the ISO, while "iso:" notices move the progress bar. Closing, exiting or burning goes
 * through terminate, which deletes the source folder before disposing.
 */
package br.com.sellefen.lyria.dvd;

import br.com.jalnomex.lyria.cdrecord.LyriaCDRecord;
import br.com.jalnomex.lyria.config.LyriaLanguage;
import br.com.jalnomex.lyria.utils.FileUtils;
import br.com.jalnomex.lyria.utils.GUIUtils;
import br.com.jalnomex.lyria.viewer.service.LyriaExportService;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.management.Notification;
import javax.management.NotificationListener;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GUIGenerateISO extends JDialog implements ActionListener, NotificationListener {
	private static Logger log = LoggerFactory.getLogger(GUIGenerateISO.class);
	
	private static final long serialVersionUID = 1L;

	/**
	 * Files to export, read by exportDicomFiles; set them through setFilesVector before a button
	 * is pressed. They are cleared once an "iso:finished" notice arrives.
	 */
	private Vector<File> filesVector;
	
	private JButton backupButton, autorunButton, exitButton, burnButton;
	
	private JProgressBar progressISO;
	private JLabel isoLabel, statusLabel;
	private JTextArea textArea;

	private LyriaCDRecord cdrecord;
	/**
	 * Last notification text. The progress branches at the end of handleNotification test this
	 * field rather than the local copy, which holds the same string.
	 */
	private String notifMessage;

	/**
	 * Folder produced by the export, taken from the notice's user data. exportDvdFiles copies into
	 * it and terminate deletes it.
	 */
	private String isoSourceDir;
	/**
	 * Full path of the ISO to write inside destDir, renamed by each setDestinationDirectory call.
	 */
	private String isoDestinationFile;

	/**
	 * Folder chosen in exportDicomFiles, kept until the export notice arrives so the ISO path can
	 * be built from it.
	 */
	private File destDir;

	/**
	 * True when the autorun button started the export, which makes the export-done step copy the
	 * dvd/ tree before the ISO is built.
	 */
	private boolean exportDvd = false;

	public GUIGenerateISO() {
		setTitle(LyriaLanguage.getString("lyria.gui.GUIGenerationISO.frameTitle"));
		// Closing then goes only through the window listener to terminate, so the temporary source
		// folder is removed before disposal.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setModalityType(ModalityType.APPLICATION_MODAL);
		addWindowListener(getWindowListener());

		getContentPane().setLayout(new BorderLayout());
		
		cdrecord = new LyriaCDRecord();
		// Registering here lets the recorder's notices reach handleNotification alongside the
		// export service's.
		cdrecord.addNotificationListener(this);
		
		textArea = new JTextArea();
		textArea.setVisible(true);
		
		backupButton = GUIUtils.createNewJButton(
				LyriaLanguage.getString("lyria.gui.GUIGenerationISO.backupButton"), 
				120, 25, "/img/cdrecord-iso.png", null, null, this);
		autorunButton = GUIUtils.createNewJButton(
				LyriaLanguage.getString("lyria.gui.GUIGenerationISO.autorunButton"), 
				120, 25, "/img/cdrecord-iso.png", null, null, this);
		burnButton = GUIUtils.createNewJButton(
				LyriaLanguage.getString("lyria.gui.GUICDRecord.btnBurnCD"), 
				100, 25, null, null, null, this);
		exitButton = GUIUtils.createNewJButton(
				LyriaLanguage.getString("lyria.gui.GUIGenerationISO.exitButton"), 
				100, 25, null, null, null, this);
		// initial state
		burnButton.setEnabled(false);
		
		isoLabel = new JLabel(LyriaLanguage.getString("lyria.gui.GUIGenerationISO.isoLabel.encodingProgress"));
		statusLabel = new JLabel(LyriaLanguage.getString("lyria.gui.GUIGenerationISO.statusLabel.readyToGenerate"));
		
		progressISO = new JProgressBar(0, 100);
		progressISO.setPreferredSize(new Dimension(600, 20));
		progressISO.setStringPainted(true);
		
		JPanel btnPanel = new JPanel();
		btnPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		btnPanel.add(backupButton);
		btnPanel.add(autorunButton);
		btnPanel.add(burnButton);
		btnPanel.add(exitButton);
		
		JPanel progressPanel = new JPanel();
		progressPanel.setPreferredSize(new Dimension(600, 140));
		progressPanel.setBorder(BorderFactory.createTitledBorder(LyriaLanguage.getString("lyria.gui.GUIGenerationISO.progressPanel")));
		progressPanel.add(isoLabel);
		progressPanel.add(progressISO);
		progressPanel.add(btnPanel);
		
		JPanel centerPanel = new JPanel(new BorderLayout());
		centerPanel.add(progressPanel, BorderLayout.NORTH);
		centerPanel.add(new JScrollPane(textArea), BorderLayout.CENTER);
		
		JPanel bottomPanel = new JPanel();
		bottomPanel.add(statusLabel);
	
		getContentPane().add(centerPanel, BorderLayout.CENTER);
		getContentPane().add(bottomPanel, BorderLayout.SOUTH);
	
		setSize(new Dimension(640, 400));
		setLocationRelativeTo(null);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {	
		// Backup and autorun differ only in exportDvd. The chain below starts afresh with its own
		// if, which does no harm because one event has one source.
		if (e.getSource().equals(backupButton)) {
			exportDvd = false;
			exportDicomFiles();
		}
		
		if (e.getSource().equals(autorunButton)) {
			exportDvd = true;
			exportDicomFiles();
		}
		
		// exit
		else if (e.getSource().equals(exitButton)) {
			terminate();
		}
		
		// burn iso file
		else if (e.getSource().equals(burnButton)) {
			// terminate deletes only isoSourceDir, while the ISO was written under destDir, so the
			// path given to GUICDRecord still names that file.
			terminate();
			new GUICDRecord(isoDestinationFile);
		}
	}
	
	@Override
	public void handleNotification(Notification notification, Object handback) {
		String message = notification.getMessage();
		notifMessage = message;

		// Its user data has to be a File naming the exported folder, or the cast below throws
		// ClassCastException.
		if (message.startsWith("dicom-export-done")) {
			setSourceDirectory((File)notification.getUserData());
			// Names a fresh image-<hex>.iso inside the folder picked earlier.
			setDestinationDirectory(destDir);
			
			if (exportDvd) {
				exportDvdFiles();
			}
			
			// proceed with export
			textArea.append(message + "\n");
			textArea.validate();
			textArea.setCaretPosition(textArea.getText().length());
			// The bar stands at 5 after a backup export, or at 20 after a successful dvd/ copy, so
			// this gives 10 or 25.
			progressISO.setValue(progressISO.getValue() + 5);
			
			try {
				statusLabel.setText(LyriaLanguage.getString("lyria.gui.GUIGenerationISO.statusLabel.encodingISOFile"));
				statusLabel.repaint();
				
				// The success lines below run only after this returns. Either failure leaves
				// backup and autorun disabled and re-enables only exit.
				cdrecord.generateISOImageFile(isoDestinationFile, isoSourceDir);
			} catch (IOException ioe) {
				log.error("Error generating ISO file", ioe);
				GUIMessageDlg.showErrorMessage(null, 
						LyriaLanguage.getString("lyria.gui.GUIGenerationISO.messageDialog.errorCreatingISO") + "\n" +
						ioe.getMessage());
				exitButton.setEnabled(true);
				return;
			} catch (InterruptedException ex) {
				log.error("Error generating ISO file", ex);
				Thread.currentThread().interrupt();
				GUIMessageDlg.showErrorMessage(null, 
						LyriaLanguage.getString("lyria.gui.GUIGenerationISO.messageDialog.errorCreatingISO"));
				exitButton.setEnabled(true);
				return;
			}
			
			// make it possible to burn generated data
			burnButton.setEnabled(true);
			exitButton.setEnabled(true);
			
			statusLabel.setText(LyriaLanguage.getString("lyria.gui.GUIGenerationISO.statusLabel.finished"));
			statusLabel.repaint();
		}
		
		// Advances the bar by one only from an even value, so 20 becomes 21; later scanning
		// notices then change nothing until another step makes the value even again.
		if (notifMessage.startsWith("iso:scanning")) {
			if (progressISO.getValue() % 2 == 0) {
				isoLabel.setText(LyriaLanguage.getString("lyria.gui.GUIGenerationISO.isoLabel.scanning") + " - Scanning...");
				isoLabel.repaint();
				progressISO.setValue(progressISO.getValue() + 1);
			}
		}
		else if (notifMessage.startsWith("iso:progress")) {
			textArea.append(message + "\n");
			textArea.validate();
			textArea.setCaretPosition(textArea.getText().length());
			
			// At least one "-" is required, because msg[1] is read unconditionally. A field longer
			// than 54 characters holds the remaining-time estimate in characters 14 to 54.
			String[] msg = notifMessage.split("-");
			String value = msg[1].trim();
			String estim = "100";
			// With four or more pieces, the third one holds the figures. For "iso:progress-42.7%
			// done" the split gives two pieces and msg[1] is short, so estim stays "100" and the
			// label shows that.
			if (msg.length > 3) {
				if (msg[2].length() > 54) {
					value = msg[2].substring(0, 6).trim();
					estim = msg[2].substring(14, 54).trim();
				} else {
					value = msg[2];
				}
			} else {
				if (msg[1].length() > 54) {
					value = msg[1].substring(0, 6).trim();
					estim = msg[1].substring(14, 54).trim();
				} else {
					value = msg[1];
				}
			}
			
			// Only the "NN.NN% done" lines carry a percentage, shown directly without moving the
			// bar back, so "42.7" sets it to 42; the number on other lines counts lines, so those
			// leave the bar as it is. Text that does not parse adds 1 instead.
			int v = progressISO.getValue();
			int done = notifMessage.indexOf("% done");
			if (done >= 0) {
				try {
					// The number is read from just after the first '-' up to "% done". A second
					// '-' before it makes the parse fail, which falls to the +1 branch.
					v = Math.max(v, (int)Double.parseDouble(notifMessage.substring(notifMessage.indexOf('-') + 1, done).trim()));
				} catch (NumberFormatException ex) {
					v = v + 1;
				}
			}
			
			isoLabel.setText(LyriaLanguage.getString("lyria.gui.GUIGenerationISO.isoLabel.remaining") + " - " + estim);
			isoLabel.repaint();
			progressISO.setValue(v);
			progressISO.repaint();
		}
		else if (notifMessage.startsWith("iso:finished")) {
			isoLabel.setText(LyriaLanguage.getString("lyria.gui.GUIGenerationISO.isoLabel.encodingProgress"));
			isoLabel.repaint();
			progressISO.setValue(100);
			
			// The files are forgotten once an image is done, so call setFilesVector again before
			// another export.
			filesVector = null;
		}
	}

	/**
	 * Nothing happens if the chooser is cancelled. A missing or non-folder choice shows an error
	 * and leaves destDir and the bar unchanged.
	 */
	private void exportDicomFiles() {
		JFileChooser fc = new JFileChooser();
		fc.setDialogTitle(LyriaLanguage.getString("lyria.gui.GUIGenerationISO.fileChooser.title"));
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		
		int option = fc.showOpenDialog(null); 
		if (option == JFileChooser.APPROVE_OPTION) {
			if (!fc.getSelectedFile().exists()) {
				GUIMessageDlg.showErrorMessage(null, 
						LyriaLanguage.getString("lyria.gui.GUIGenerationISO.fileChooser.directoryNotExist"));
				return;
			} else if (!fc.getSelectedFile().isDirectory()) {
				GUIMessageDlg.showErrorMessage(null, 
						LyriaLanguage.getString("lyria.gui.GUIGenerationISO.fileChooser.invalidDirectory"));
				return;
			}
			
			progressISO.setValue(5); // first step done
			destDir = fc.getSelectedFile();
		
			try {
				LyriaExportService expService = new LyriaExportService();
				expService.addNotificationListener(this);
				expService.showMessageDialog(true);
				// Exports into cdr/tmp/, relative to the working directory; the rest of the flow
				// continues in handleNotification.
				expService.export(filesVector, new File("cdr/tmp/"), true);
				
				// disable buttons in the meantime
				backupButton.setEnabled(false);
				autorunButton.setEnabled(false);
				burnButton.setEnabled(false);
				exitButton.setEnabled(false);
				
			} catch (Exception e) {
				// On failure the buttons keep their state and the bar stays at 5.
				GUIMessageDlg.showErrorMessage(null, 
						LyriaLanguage.getString("lyria.gui.GUIGenerationISO.messageDialog.errorCreatingISO") + "\n" +
						e.getMessage());
				log.error("Error creating ISO file", e);
			}
		}
	}
	
	/**
	 * Copies the dvd/ tree, relative to the working directory, into the exported folder so that
	 * the ISO includes it. A failed copy only reports an error, and the caller still goes on to
	 * build the ISO without it.
	 */
	private void exportDvdFiles() {
		try {
			if (isoSourceDir != null) {
				progressISO.setValue(10); // receives another little step
				FileUtils.copyDirectory(new File("dvd/"), 
						new File(isoSourceDir));
				progressISO.setValue(20); // receives another little step
			}
		} catch (IOException e) {
			GUIMessageDlg.showErrorMessage(null, 
					LyriaLanguage.getString("lyria.gui.GUIGenerationISO.messageDialog.errorCreatingDvdISO") + "\n" +
					e.getMessage());
			log.error("Error exporting DVD", e);
		}
	}
	
	/**
	 * Only windowClosing acts. Under DO_NOTHING_ON_CLOSE it is the only way the title-bar close
	 * takes effect, and it works even while exit is disabled during an export.
	 */
	private WindowListener getWindowListener() {
		WindowListener wlistener = new WindowListener() {
			
			@Override
			public void windowOpened(WindowEvent e) { }
			
			@Override
			public void windowIconified(WindowEvent e) { }
			
			@Override
			public void windowDeiconified(WindowEvent e) { }
			
			@Override
			public void windowDeactivated(WindowEvent e) { }
		
			@Override
			public void windowClosing(WindowEvent e) {
				terminate();
			}
			
			@Override
			public void windowClosed(WindowEvent e) { }
			
			@Override
			public void windowActivated(WindowEvent e) { }
		
		};
		
		return wlistener;
	}
	
	/**
	 * Hides the dialog at once, then a background thread retries deleting isoSourceDir until the
	 * delete reports success, and only then disposes. With no source folder yet, it disposes
	 * straight away.
	 */
	private void terminate() {
		setVisible(false);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// retry until the temporary source directory is removed
				while (isoSourceDir != null && !FileUtils.deleteDirectory(new File(isoSourceDir))) {
				}
				dispose();
			}
		}).start();
	}
	
	public void setFilesVector(Vector<File> files) {
		filesVector = files;
	}
	
	public void setSourceDirectory(File directory) {
		// A null directory throws NullPointerException from getPath.
		this.isoSourceDir = directory.getPath();
	}
	
	public void setDestinationDirectory(File directory) {
		// Hashing the current millisecond count, written as a decimal string, gives names such as
		// image-<hex>.iso. Two calls within the same millisecond produce the same name, and a
		// negative hash gives eight hex digits.
		String code = Integer.toHexString(String.valueOf(System.currentTimeMillis()).hashCode());
		File f = new File(directory, "image-" + code + ".iso");
		this.isoDestinationFile = f.getPath();
	}
}
