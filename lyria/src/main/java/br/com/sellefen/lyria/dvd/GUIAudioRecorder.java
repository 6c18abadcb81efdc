/*
 * Runs a modal dialog that records audio clips through an AudioClipRecorder, lists them in a
 * one-column table, and plays, pauses, steps through and removes them. Button clicks reach
 * actionPerformed, which drives the recorder or the current clip. The recorder and each played
 * clip report state changes back as JMX Notifications to handleNotification, which sets
 * isPlayback, updates the status text and, through stopRecording or stopPlayback, re-enables the
 * buttons and rebuilds the table. Two RecorderSignal panels blink on their own threads while
 * recording or playing. The table rows, the recorder's clip list and audioFiles are kept aligned
 * by index.
 */
package br.com.sellefen.lyria.dvd;

import br.com.jalnomex.lyria.audio.AudioClip;
import br.com.jalnomex.lyria.audio.AudioClipRecorder;
import br.com.jalnomex.lyria.config.LyriaLanguage;
import br.com.jalnomex.lyria.utils.GUIUtils;
import br.com.jalnomex.lyria.utils.ThreadUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.management.Notification;
import javax.management.NotificationListener;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GUIAudioRecorder extends JDialog implements ActionListener, NotificationListener {
	private static Logger log = LoggerFactory.getLogger(GUIAudioRecorder.class);

	private static final long serialVersionUID = 1L;

	/**
	 * The recorder owns the clip list; table row i shows recorder.getClip(i), so a removal must
	 * hit both at the same index.
	 */
	private AudioClipRecorder recorder;
	private AudioClip currentClip;

	private JButton btnRecord;
	private JButton btnStop;
	private JButton btnPlay;
	private JButton btnPause;
	private JButton btnForward;
	private JButton btnBackward;
	private JButton btnRemove;
	private JButton btnSave;
	private JToolBar toolbar;

	private JLabel statusLabel;

	private DefaultTableModel tableModel;
	private JTable table;

	/**
	 * The record signal blinks red while recording, and the playback signal blinks green while
	 * playing.
	 */
	private RecorderSignal recordSignal;
	private RecorderSignal playbackSignal;

	/**
	 * This is set only from notifications: true on "clip-playing" and false on recording or stop
	 * messages. It decides whether Stop and closing act on the clip or on the recorder.
	 */
	private boolean isPlayback = false;
	/**
	 * This is true after a pause, so the next Play resumes currentClip instead of starting the
	 * selected row from the beginning.
	 */
	private boolean resumePlayback = false;

	
	private String studyUID;
	private int studyPk;
	private String patientName;
	private boolean mustSave;
	private Vector<File> audioFiles;
	/**
	 * Each clip gets this dialog as a listener only once; registering it again on replay would
	 * deliver every notification twice.
	 */
	private Vector<AudioClip> listenedClips = new Vector<AudioClip>();

	public GUIAudioRecorder(String studyIUID) {
		setTitle(LyriaLanguage.getString("lyria.gui.GUIAudioRecorder.frameTitle"));
		// Closing the window does nothing by itself and goes through windowClosing to terminate,
		// which stops the audio and the blinkers before disposing.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		getContentPane().setLayout(new BorderLayout());
		addWindowListener(getWindowListener());

		recorder = new AudioClipRecorder();
		// The dialog registers before any recording starts, so the first "recorder-recording"
		// message is received.
		recorder.addNotificationListener(this);
		studyUID = studyIUID;
		patientName = null;
		mustSave = false;
		audioFiles = new Vector<File>();
		
		btnRecord = GUIUtils.createNewJButton("", 40, 40, "/img/player-record.png", LyriaLanguage.getString("lyria.gui.GUIAudioRecorder.btnRecord"), null, this);
		btnStop = GUIUtils.createNewJButton("", 40, 40, "/img/player-stop.png", LyriaLanguage.getString("lyria.gui.GUIAudioRecorder.btnStop"), null, this);
		btnPlay = GUIUtils.createNewJButton("", 40, 40, "/img/player-start.png", LyriaLanguage.getString("lyria.gui.GUIAudioRecorder.btnPlay"), null, this);
		btnPause = GUIUtils.createNewJButton("", 40, 40, "/img/player-pause.png", LyriaLanguage.getString("lyria.gui.GUIAudioRecorder.btnPause"), null, this);
		btnBackward = GUIUtils.createNewJButton("", 40, 40, "/img/player-backward.png", LyriaLanguage.getString("lyria.gui.GUIAudioRecorder.btnPrevious"), null, this);
		btnForward = GUIUtils.createNewJButton("", 40, 40, "/img/player-forward.png", LyriaLanguage.getString("lyria.gui.GUIAudioRecorder.btnNext"), null, this);
		btnRemove = GUIUtils.createNewJButton("", 40, 40, "/img/player-remove.png", LyriaLanguage.getString("lyria.gui.GUIAudioRecorder.btnRemove"), null, this);
		btnSave = GUIUtils.createNewJButton("", 40, 40, "/img/player-finish.png", LyriaLanguage.getString("lyria.gui.GUIAudioRecorder.btnSave"), null, this);
		toolbar = new JToolBar(JToolBar.HORIZONTAL);

		statusLabel = new JLabel(LyriaLanguage.getString("lyria.gui.GUIAudioRecorder.status.stopped"));
		statusLabel.setHorizontalAlignment(JLabel.CENTER);

		recordSignal = new RecorderSignal();
		recordSignal.setSignalColor(Color.red);
		playbackSignal = new RecorderSignal();
		playbackSignal.setSignalColor(Color.green);

		Vector<Object> columnNames = new Vector<Object>();
		columnNames.add(LyriaLanguage.getString("lyria.gui.GUIAudioRecorder.table.column1"));

		tableModel = new DefaultTableModel() {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean isCellEditable(int rowIndex, int columnIndex) {
				return false;
			}
		};

		tableModel.setColumnIdentifiers(columnNames);

		table = new JTable(tableModel);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// popula a toolbar
		toolbar.add(btnRecord);
		toolbar.add(btnStop);
		toolbar.add(btnPlay);
		toolbar.add(btnPause);
		toolbar.add(btnBackward);
		toolbar.add(btnForward);
		toolbar.add(btnRemove);
		toolbar.add(btnSave);

		JPanel centerPanel = new JPanel(new BorderLayout());
		centerPanel.add(toolbar, BorderLayout.NORTH);
		centerPanel.add(new JScrollPane(table), BorderLayout.CENTER);
		JPanel bottomPanel = new JPanel(new BorderLayout());
		bottomPanel.add(recordSignal, BorderLayout.WEST);
		bottomPanel.add(statusLabel, BorderLayout.CENTER);
		bottomPanel.add(playbackSignal, BorderLayout.EAST);

		getContentPane().add(centerPanel, BorderLayout.CENTER);
		getContentPane().add(bottomPanel, BorderLayout.SOUTH);
		
		setSize(new Dimension(640, 400));
		setLocationRelativeTo(null);
		// On an application-modal dialog, setVisible(true) blocks until the dialog is hidden, so
		// this constructor returns only after the dialog closes, and all setup must come before
		// it.
		setVisible(true);
	}
	
	private WindowListener getWindowListener() {
		return new WindowListener() {
			@Override
			public void windowActivated(WindowEvent e) {
			}

			@Override
			public void windowClosed(WindowEvent e) {
			}

			@Override
			public void windowClosing(WindowEvent e) {
				terminate();
			}

			@Override
			public void windowDeactivated(WindowEvent e) {
			}

			@Override
			public void windowDeiconified(WindowEvent e) {
			}

			@Override
			public void windowIconified(WindowEvent e) {
			}

			@Override
			public void windowOpened(WindowEvent e) {
			}
		};
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource().equals(btnRecord)) {
			startRecording();
			recordSignal.start();
		} else if (e.getSource().equals(btnStop)) {
			// Stop only asks the active source to stop; the buttons are reset later, when the
			// "clip-stop" or "recorder-stop" notification arrives.
			if (isPlayback) {
				currentClip.stop();
				playbackSignal.stop();
			} else {
				recorder.stop();
				recordSignal.stop();
			}

		} else if (e.getSource().equals(btnPlay)) {
			startPlayback();
			playbackSignal.start();
		} else if (e.getSource().equals(btnPause)) {
			pausePlayback();
			playbackSignal.stop();
		} else if (e.getSource().equals(btnBackward)) {
			if (tableModel.getRowCount() <= 0) return;

			int row = table.getSelectedRow();
			// With no selection or the first row selected, the selection goes to row 0; otherwise
			// it moves up one, so row 3 becomes row 2.
			row = (row <= 0) ? 0 : (row - 1);
			table.setRowSelectionInterval(row, row);
		} else if (e.getSource().equals(btnForward)) {
			if (tableModel.getRowCount() <= 0) return;

			int row = table.getSelectedRow();
			// With no selection this goes to row 0, on the last row it stays put, and otherwise it
			// moves down one; with 5 rows, row 4 stays 4.
			if (row < 0)
				row = 0;
			else if (row == (table.getRowCount() - 1))
				row = (table.getRowCount() - 1);
			else
				row = row + 1;

			table.setRowSelectionInterval(row, row);

		} else if (e.getSource().equals(btnRemove)) {
			if (tableModel.getRowCount() <= 0) return;

			// With no selection, the first row is removed. The table row and the recorder clip are
			// removed at the same index to keep them aligned.
			int row = table.getSelectedRow() < 0 ? 0 : table.getSelectedRow();
			if (GUIMessageDlg.showConfirmMessage(null,
					LyriaLanguage.getString("lyria.gui.GUIAudioRecorder.messageDialog.sureToDelete"))) {
				tableModel.removeRow(row);
				recorder.removeClip(row);
				mustSave = true;
				// Only a clip kept in a file has an audioFiles entry; clips recorded now live in
				// memory.
				if (row < audioFiles.size()) {
				String deletedFile = audioFiles.get(row).getPath();
				// The file is renamed, not deleted, by replacing ".audio" with ".old" in its path.
				deletedFile = deletedFile.replace(".audio", ".old");
				// renomeia o arquivo para ".old"
				audioFiles.get(row).renameTo(new File(deletedFile));
				audioFiles.remove(row);
				}
			}

		} else if (e.getSource().equals(btnSave)) {
				// This closes the dialog directly, without the prompt and stops in terminate. Save
				// is disabled while recording or playing, so it can only be used when idle.
				dispose();
		}

	}

	/**
	 * The messages are matched exactly and checked by independent ifs. Stop messages finish the
	 * stop through stopRecording or stopPlayback.
	 */
	public void handleNotification(Notification notification, Object handback) {
		String message = notification.getMessage();
		if (message.equals("recorder-recording")) {
			isPlayback = false;
			statusLabel.setText(LyriaLanguage.getString("lyria.gui.GUIAudioRecorder.status.recording"));
			statusLabel.repaint();
		}
		if (message.equals("recorder-stop")) {
			stopRecording();
			isPlayback = false;
			recordSignal.stop();
			statusLabel.setText(LyriaLanguage.getString("lyria.gui.GUIAudioRecorder.status.stopped"));
			statusLabel.repaint();
		}
		if (message.equals("clip-playing")) {
			isPlayback = true;
			statusLabel.setText(LyriaLanguage.getString("lyria.gui.GUIAudioRecorder.status.playing"));
			statusLabel.repaint();
		}
		if (message.equals("clip-stop")) {
			stopPlayback();
			isPlayback = false;
			playbackSignal.stop();
			statusLabel.setText(LyriaLanguage.getString("lyria.gui.GUIAudioRecorder.status.stopped"));
			statusLabel.repaint();
		}
	}

	/**
	 * While recording, every button except Stop is disabled, so nothing else can use the recorder
	 * until it reports "recorder-stop".
	 */
	private void startRecording() {
		recorder.record();
		btnRecord.setEnabled(false);
		btnStop.setEnabled(true);
		btnPlay.setEnabled(false);
		btnPause.setEnabled(false);
		btnBackward.setEnabled(false);
		btnForward.setEnabled(false);
		btnRemove.setEnabled(false);
		btnSave.setEnabled(false);
	}

	private void stopRecording() {
		btnRecord.setEnabled(true);
		btnStop.setEnabled(true);
		btnPlay.setEnabled(true);
		btnPause.setEnabled(true);
		btnBackward.setEnabled(true);
		btnForward.setEnabled(true);
		btnRemove.setEnabled(true);
		btnSave.setEnabled(true);

		mustSave = true;
		// The table is rebuilt from scratch on the event thread using the recorder's current
		// clips. Clip numbers start at 1 and are padded to two digits, so clip 3 shows "03" and
		// clip 12 shows "12".
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				tableModel.setRowCount(0);
				for (int i = 0; i < recorder.getClipCount(); i++) {
					try {
						AudioClip clip = recorder.getClip(i);
						long millis = clip.getMilliseconds();
						// Milliseconds are shown as mm:ss of a Date; 75000 ms gives "01:15",
						// and clips of an hour or more wrap around.
						Date d = new Date(millis);

						SimpleDateFormat format = new SimpleDateFormat("mm:ss");
						// UTC keeps the local time-zone offset from shifting the minutes shown for
						// a duration.
						format.setTimeZone(TimeZone.getTimeZone("UTC"));
						String duration = format.format(d);
						Vector<Object> newRow = new Vector<Object>(1, 1);
						int clipNumber = i + 1;

						newRow.add(patientName + " (Audio Report-"
								+ ((clipNumber < 10) ? "0" + clipNumber : clipNumber)
								+ " [" + duration + "])");
						tableModel.addRow(newRow);
					} catch (Exception e) {
						log.error("Error adding report", e);//$NON-NLS-1$
					}
				}
	
				// The last row, the newest clip, is selected so that Play plays it.
				if (tableModel.getRowCount() > 0) {
					int lastRow = tableModel.getRowCount() - 1;
					table.setRowSelectionInterval(lastRow, lastRow);
				}
			}
		});
	}

	private void startPlayback() {
		// This is the resume path after pausePlayback: it unpauses the same clip and skips the row
		// lookup.
		if (isPlayback && resumePlayback) {
			currentClip.pause(false);
			resumePlayback = false;
			btnPlay.setEnabled(false);
			btnPause.setEnabled(true);
			return;
		}

		int clipsCount = recorder.getClipCount();
		// With no clips, the user gets a message and no buttons or state change.
		if (clipsCount <= 0) {
			GUIMessageDlg.showInformationMessage(null, LyriaLanguage.getString("lyria.gui.GUIAudioRecorder.messageDialog.noClips"));
			return;
		}

		btnRecord.setEnabled(false);
		btnStop.setEnabled(true);
		btnPlay.setEnabled(false);
		btnPause.setEnabled(true);
		btnBackward.setEnabled(false);
		btnForward.setEnabled(false);
		btnRemove.setEnabled(false);
		btnSave.setEnabled(false);
		// With no selection, the first row is played, and the selection is set so that the playing
		// row is highlighted.
		int row = (table.getSelectedRow() == -1) ? 0 : table.getSelectedRow();
		table.setRowSelectionInterval(row, row);
		currentClip = recorder.getClip(row);
		if (!listenedClips.contains(currentClip)) {
			currentClip.addNotificationListener(this);
			listenedClips.add(currentClip);
		}
		currentClip.play();
	}

	private void stopPlayback() {
		// This calls stop again on the clip that already reported "clip-stop", then re-enables
		// every button.
		currentClip.stop();
		btnRecord.setEnabled(true);
		btnStop.setEnabled(true);
		btnPlay.setEnabled(true);
		btnPause.setEnabled(true);
		btnBackward.setEnabled(true);
		btnForward.setEnabled(true);
		btnRemove.setEnabled(true);
		btnSave.setEnabled(true);
	}

	private void pausePlayback() {
		// Pause is ignored unless a clip is playing; isPlayback becomes true only after
		// "clip-playing" arrives.
		if (!isPlayback) {
			return;
		}

		currentClip.pause(true);
		resumePlayback = true;
		btnPlay.setEnabled(true);
		btnPause.setEnabled(false);
	}

	/**
	 * This stops whichever source is active and both blinkers, then disposes. Stopping a blinker
	 * only clears its thread reference, so its loop ends after the current sleep.
	 */
	public void terminate() {
		if (mustSave) {
			if (GUIMessageDlg.showConfirmMessage(null,
					LyriaLanguage.getString("lyria.gui.GUIAudioRecorder.messageDialog.saveChanges"))) {
			}
		}
		if (isPlayback) {
			currentClip.stop();
		} else {
			recorder.stop();
		}
		recordSignal.stop();
		playbackSignal.stop();
		dispose();
	}

	/**
	 * The whole file is read in 1024-byte chunks into one array. The loop ends when read returns
	 * -1 at end of stream.
	 */
	private AudioClip getClipFromFile(String filename) throws SQLException, IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		InputStream is = new FileInputStream(new File(filename));

		int read;
		while ((read = is.read(buffer)) > 0) {
			baos.write(buffer, 0, read);
		}
		is.close();

		byte[] array = baos.toByteArray();
		baos.close();

		AudioClip clip = new AudioClip();
		clip.setBytes(array);

		return clip;
	}

	/**
	 * The panel toggles between black and the signal colour every 300 ms on a background thread,
	 * and is left black once stopped.
	 */
	private class RecorderSignal extends JPanel implements Runnable {
		private static final long serialVersionUID = 1L;

		private Color color;
		/**
		 * This field is volatile so that the null written by stop on the event thread is seen by
		 * the blinking thread.
		 */
		private volatile Thread thread;

		public RecorderSignal() {
			super();
			setPreferredSize(new Dimension(50, 20));
			setBorder(BorderFactory.createEtchedBorder());
			setBackground(Color.black);
			setSignalColor(Color.black);
			thread = null;
		}

		public void setSignalColor(Color c) {
			color = c;
		}

		/**
		 * Each start makes a new thread; any older thread sees that the field no longer points to
		 * it and ends its loop.
		 */
		public void start() {
			thread = new Thread(this);
			thread.setName("RecorderSignal");
			thread.start();
		}

		public void stop() {
			thread = null;
		}

		@Override
		public void run() {
			// The loop runs only while this thread is the one in the field.
			while (thread == Thread.currentThread()) {
				ThreadUtils.sleep(300);
				// A reference comparison works because the background is only ever set to the
				// Color.black constant or to color.
				if (getBackground() == Color.black) {
					setBackground(color);
					repaint();
				} else {
					setBackground(Color.black);
					repaint();
				}
			}

			// On exit, the panel is reset to black so that it does not stay lit.
			setBackground(Color.black);
			repaint();
		}
	}

}
