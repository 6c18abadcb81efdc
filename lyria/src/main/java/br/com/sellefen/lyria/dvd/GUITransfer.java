/*
 * Shows a modal dialog that sends a list of DICOM files to a remote application entity through
 * LyriaTransferService and lists the service's progress messages. It is used in two ways. The
 * four-argument constructor builds and shows the dialog for a given file list. The no-argument
 * constructor, followed by setModalityFilter and importDirectory, first walks a directory tree and
 * keeps the DICOM files whose modality matches the filter. It then shows the dialog aimed at the
 * configured source AE at index 1. In that import mode importDir is non-null, so closing or
 * cancelling when no transfer is running exits the whole JVM instead of only disposing the dialog.
 */
package br.com.sellefen.lyria.dvd;

import br.com.jalnomex.lyria.config.LyriaAE;
import br.com.jalnomex.lyria.config.LyriaLanguage;
import br.com.jalnomex.lyria.config.LyriaSourceAEs;
import br.com.jalnomex.lyria.dicom.utils.DicomUtils;
import br.com.jalnomex.lyria.utils.GUIUtils;
import br.com.jalnomex.lyria.viewer.service.LyriaTransferService;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Notification;
import javax.management.NotificationListener;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class GUITransfer extends JDialog implements ActionListener, NotificationListener {

	private static final long		serialVersionUID	= 1L;
	private JButton					transferButton;
	private JButton					cancelButton;
	private JLabel					transferLabel;
	private DefaultListModel		listModel;
	private JList					list;

	/**
	 * True from a click on the transfer button until a confirmed cancel, a window close or a
	 * "done" notification. It decides whether the cancel button interrupts the transfer or closes
	 * the dialog.
	 */
	private boolean					isSending;
	private LyriaTransferService	transfer;
	private String					modalityFilter;

	private int						totalImported;
	private int						totalFound;
	private int						totalFailed;
	private File					importDir;
	/**
	 * Filled by addFile during a directory import and handed to the transfer service through
	 * createInterface.
	 */
	private Vector<File>			files2Send			= new Vector<File>();

	private String					missingPatientID;
	private String					missingPatientName;
	private String					missingStudyID;

	private GUIInProgress			progress;
	private ExecutorService			tpes;
	private int						maxThreads			= 10;
	private boolean					stopImport			= false;

	public GUITransfer() {

	}

	public GUITransfer(Vector<File> files, String aet, String hostname, int port) {
		createInterface(files, aet, hostname, port);
	}

	public void createInterface(Vector<File> files, String aet, String hostname, int port) {
		setTitle(LyriaLanguage.getString("lyria.gui.GUITransfer.frameTitle"));
		// Closing does nothing by default; the window listener below handles it so that a running
		// transfer can be stopped first.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		addWindowListener(getWindowListener());

		getContentPane().setLayout(new BorderLayout());

		transfer = new LyriaTransferService();
		transfer.addNotificationListener(this);
		transfer.setRemoteAE(aet);
		transfer.setRemoteHost(hostname);
		transfer.setRemotePort(port);
		transfer.setFilesToTransfer(files);

		transferButton = GUIUtils.createNewJButton(LyriaLanguage.getString("lyria.gui.GUITransfer.transferButton"), 100, 25, "/img/server-send.png", null, null, this);
		cancelButton = GUIUtils.createNewJButton(LyriaLanguage.getString("lyria.gui.GUITransfer.cancelButton"), 100, 25, null, null, null, this);
		// Disabled until a transfer starts. It then acts as cancel, and after "done" it is
		// relabelled as exit.
		cancelButton.setEnabled(false);
		transferLabel = new JLabel(LyriaLanguage.getString("lyria.gui.GUITransfer.transferLabel") + " [" + aet + "]");

		listModel = new DefaultListModel();
		list = new JList(listModel);
		listModel.addElement("Arquivos encontrados :" + totalFound);
		JPanel topPanel = new JPanel(new BorderLayout());
		topPanel.setBorder(BorderFactory.createEtchedBorder());
		JPanel p = new JPanel();
		p.add(transferButton);
		p.add(cancelButton);
		topPanel.add(p, BorderLayout.WEST);

		JPanel bottomPanel = new JPanel();
		bottomPanel.setBorder(BorderFactory.createEtchedBorder());
		bottomPanel.add(transferLabel);

		getContentPane().add(topPanel, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
		getContentPane().add(bottomPanel, BorderLayout.SOUTH);

		setSize(new Dimension(640, 400));
		setLocationRelativeTo(null);
		// For an application-modal dialog, setVisible(true) blocks the calling thread until the
		// dialog is hidden or disposed, so createInterface returns only after the dialog closes.
		setVisible(true);
	}

	public void setModalityFilter(String modality) {
		modalityFilter = modality;
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource().equals(transferButton)) {
			transferButton.setEnabled(false);
			cancelButton.setEnabled(true);
			isSending = true;
			transfer.transfer(LyriaAE.getAE());
		}
		if (e.getSource().equals(cancelButton)) {
			if (isSending) {
				// holdOn(true) is set while the confirmation dialog is open and released with
				// holdOn(false) on both answers. Only a confirmed cancel also stops the transfer
				// and re-enables the transfer button.
				transfer.holdOn(true);
				if (GUIMessageDlg.showConfirmMessage(null, LyriaLanguage.getString("lyria.gui.GUITransfer.messageDialog.cancelTransfer"))) {
					transfer.stopTransfer();
					transfer.holdOn(false);
					isSending = false;
					transferButton.setEnabled(true);
				} else {
					transfer.holdOn(false);
				}
			} else {
				// With no transfer running, cancel closes the dialog: in import mode the process
				// exits, otherwise only the dialog is disposed.
				if (importDir != null) {
					System.exit(0);
				}
				dispose();
			}
		}
	}

	/**
	 * Service messages are "kind;text" strings, chosen by their prefix. "error" shows an error
	 * dialog, "info" appends the text after the semicolon to the list, and "done" reports the
	 * totals. For example, "info;image 12 sent" adds "image 12 sent".
	 */
	public void handleNotification(Notification notification, Object handback) {
		String msg = notification.getMessage();

		if (msg.startsWith("error")) {
			GUIMessageDlg.showErrorMessage(null, LyriaLanguage.getString("lyria.gui.GUITransfer.messageDialog.errorSending") + "\n" + msg.split(";")[1]);
		} else if (msg.startsWith("info")) {
			listModel.addElement(msg.split(";")[1]);
		} else if (msg.startsWith("done")) {

			isSending = false;
			int sent = transfer.getTotalTransferred();
			int failed = transfer.getTotalFailed();
			GUIMessageDlg.showInformationMessage(null, "(" + sent + ") " + LyriaLanguage.getString("lyria.gui.GUITransfer.messageDialog.successful"));
			if (failed > 0) {
				GUIMessageDlg.showWarningMessage(null, "(" + failed + ") " + LyriaLanguage.getString("lyria.gui.GUITransfer.messageDialog.failed"));
			}
			// isSending is now false, so the next click on this button takes the closing branch.
			cancelButton.setText(LyriaLanguage.getString("lyria.gui.GUITransfer.cancelButton.exit"));
		}
	}

	private WindowListener getWindowListener() {
		return new WindowListener() {

			public void windowActivated(WindowEvent e) {
			}

			public void windowClosed(WindowEvent e) {
			}

			public void windowClosing(WindowEvent e) {
				if (isSending) {
					transfer.stopTransfer();
					isSending = false;
				}
				if (importDir != null) {
					System.exit(0);
				}
				dispose();
			}

			public void windowDeactivated(WindowEvent e) {
			}

			public void windowDeiconified(WindowEvent e) {
			}

			public void windowIconified(WindowEvent e) {
			}

			public void windowOpened(WindowEvent e) {
			}

		};
	}

	/**
	 * Shuts down the worker pool, waits up to two seconds, then busy-waits until every task has
	 * ended. Setting stopImport afterwards stops addFile from visiting further entries.
	 */
	public void stopImport() {
		if (tpes != null) {
			tpes.shutdown();
			try {
				tpes.awaitTermination(2, TimeUnit.SECONDS);
				while (!tpes.isTerminated()) {
				}
				tpes = null;
			} catch (InterruptedException e) {
			}
		}
		stopImport = true;
	}

	/**
	 * Synchronized so that concurrent callers each get a distinct running total; for example, the
	 * third file found returns 3.
	 */
	synchronized int setTotalFound() {
		totalFound++;
		return totalFound;
	}

	/**
	 * Walks the tree depth-first. listFiles returns null for unreadable directories, and the loop
	 * guard treats that as empty. Non-DICOM files are ignored, and a file whose header cannot be
	 * read is logged and skipped.
	 */
	private void addFile(File file) {
		if (file.isDirectory()) {
			File[] f = file.listFiles();
			for (int i = 0; f != null && i < f.length && !stopImport; i++) {
				addFile(f[i]);
			}
		} else if (DicomUtils.isDicomFile(file)) {
			try {
				String[] uids = checkImportantDicomTags(file);
				// An empty third entry marks a file that passed the modality filter.
				if (uids[2].equals("")) {
					files2Send.add(file);
					progress.setTitle("Arquivos encontrados :" + setTotalFound());
				}
			} catch (IOException ex) {
				Logger.getLogger(GUITransfer.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
	}

	private String[] checkImportantDicomTags(File file) throws IOException {
		DicomObject header = DicomUtils.getDicomObject(file, Tag.PixelData);
		// The third entry starts as "INVALID" and is cleared only when the modality filter
		// matches. The first two entries carry the SOP class UID and transfer syntax UID.
		String[] uids = { "", "", "INVALID" };
		// "ALL" accepts every file. Any other filter is matched as a substring of the Modality
		// tag, so "CT" matches "CT". A null filter accepts nothing.
		if ("ALL".equals(modalityFilter) || (modalityFilter != null && header.getString(Tag.Modality, "").contains(modalityFilter))) {
			uids[0] = header.getString(Tag.SOPClassUID);
			uids[1] = header.getString(Tag.TransferSyntaxUID);
			uids[2] = "";
		}
		return uids;
	}

	public void importDirectory(File directory) {

		totalFailed = 0;
		totalImported = 0;

		// A non-null importDir makes cancel and window close call System.exit.
		importDir = directory;

		missingPatientID = Integer.toHexString(String.valueOf(System.currentTimeMillis()).hashCode());
		missingPatientName = "ANONYMOUS";
		missingStudyID = "1";
		progress = new GUIInProgress(LyriaLanguage.getString("lyria.gui.GUIImport.scanning"));

		try {
			addFile(importDir);

			// The destination is always the source AE at index 1 of the configuration.
			String destAet = LyriaSourceAEs.getAE(1);
			String destHostname = LyriaSourceAEs.getHostname(1);
			int destPort = LyriaSourceAEs.getPort(1);
			progress.setTitle("Sending to " + destAet + "@" + destHostname + ":" + destPort);
			System.out.println("Sending to " + destAet + "@" + destHostname + ":" + destPort);
			progress.dispose();
			createInterface(files2Send, destAet, destHostname, destPort);


			Thread.sleep(30000);

		} catch (Exception e) {
			Logger.getLogger(GUITransfer.class.getName()).log(Level.SEVERE, null, e);
			GUIMessageDlg.showErrorMessage(null, e.toString());
		}

		progress.dispose();
	}
}
