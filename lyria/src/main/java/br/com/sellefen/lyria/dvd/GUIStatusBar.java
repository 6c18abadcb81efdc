/*
 * Builds a three-part status bar panel: on the left, a connection indicator with an optional busy
 * bar; in the centre, a free-text message; on the right, the disk-usage widgets. Callers switch
 * the connection indicator with setOnlineMessage and set the centre text with setMessage. The
 * constructor starts a background StatusTimer thread and registers the panel as its listener.
 * handleNotification is therefore called from that thread about every six seconds, and it hands
 * GUI work to the Swing event thread.
 */
package br.com.sellefen.lyria.dvd;

import br.com.jalnomex.lyria.config.LyriaLanguage;
import br.com.jalnomex.lyria.utils.ThreadUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Vector;

import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationListener;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GUIStatusBar extends JPanel implements NotificationListener {

	private static Logger		log									= LoggerFactory.getLogger(GUIStatusBar.class);
	private static final long	serialVersionUID					= 1L;

	private JLabel				statusLabel;
	private JProgressBar		statusProgress;

	private JLabel				messageLabel;
	private JLabel				usedDiskLabel;
	private JLabel				freeDiskLabel;

	private JProgressBar		diskProgress;
	private StatusTimer			timer;
	private boolean				messageFull							= false;

	private Vector<Integer>		studyPkVector;
	private Vector<Integer>		seriePkVector;
	private Vector<Integer>		imagePkVector;
	private Vector<String>		filePathVector;

	public enum StatusSIPRAD {
		ONLINE, OFFLINE, DOWNLOADING
	}

	public GUIStatusBar() {
		setLayout(new BorderLayout());

		statusLabel = new JLabel();
		// Starts in the offline state, with the same icon and text that setOnlineMessage uses for
		// OFFLINE.
		statusLabel.setIcon(new ImageIcon(getClass().getResource("/img/tray-offline.png")));
		statusLabel.setText(LyriaLanguage.getString("lyria.gui.GUIStatusBar.offline"));
		statusProgress = new JProgressBar();
		statusProgress.setPreferredSize(new Dimension(80, 20));
		statusProgress.setStringPainted(true);
		// Stays hidden until setOnlineMessage(DOWNLOADING) shows it as an indeterminate bar.
		statusProgress.setVisible(false);
		studyPkVector = new Vector<Integer>();
		seriePkVector = new Vector<Integer>();
		imagePkVector = new Vector<Integer>();
		filePathVector = new Vector<String>();

		messageLabel = new JLabel("", JLabel.CENTER);

		usedDiskLabel = new JLabel("PACS: (0)");
		freeDiskLabel = new JLabel(" " + LyriaLanguage.getString("lyria.gui.GUIStatusBar.freeSpace") + " (0)");
		diskProgress = new JProgressBar();
		diskProgress.setPreferredSize(new Dimension(80, 20));
		diskProgress.setStringPainted(true);

		JPanel left = new JPanel();
		left.setBorder(BorderFactory.createEtchedBorder());
		left.add(statusLabel);
		left.add(statusProgress);

		JPanel center = new JPanel(new BorderLayout());
		center.setBorder(BorderFactory.createEtchedBorder());
		center.add(messageLabel, BorderLayout.CENTER);

		JPanel right = new JPanel();
		right.setBorder(BorderFactory.createEtchedBorder());
		right.add(new JSeparator(SwingConstants.VERTICAL));
		right.add(new JLabel(LyriaLanguage.getString("lyria.gui.GUIStatusBar.diskUsage") + " "));
		right.add(diskProgress);
		right.add(usedDiskLabel);
		right.add(freeDiskLabel);

		add(left, BorderLayout.WEST);
		add(center, BorderLayout.CENTER);
		add(right, BorderLayout.EAST);

		// The panel is added as a listener before the timer thread starts, so no notification can
		// be sent while nobody is listening.
		timer = new StatusTimer();
		timer.addNotificationListener(this);
		new Thread(timer).start();
	}

	/**
	 * Runs on the timer thread, not on the Swing event thread. It filters on the notification's
	 * message text and queues any GUI work with invokeLater, because Swing components should be
	 * touched only on the event thread.
	 */
	public void handleNotification(Notification notification, Object handback) {
		String message = notification.getMessage();

		if (message.equals("update-disk-usage")) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
				}
			});

		}
	}

	public void setMessage(String message) {
		messageLabel.setText(message);
		messageLabel.repaint();
	}

	public String getMessage() {
		return messageLabel.getText();
	}

	/**
	 * Each state sets the icon and the label together. DOWNLOADING clears the label text and shows
	 * the progress bar in indeterminate mode with a localized caption, while ONLINE and OFFLINE
	 * hide the bar again.
	 */
	public void setOnlineMessage(StatusSIPRAD status) {
		switch (status) {
		case ONLINE:
			statusLabel.setIcon(new ImageIcon(getClass().getResource("/img/tray.png")));
			statusLabel.setText(LyriaLanguage.getString("lyria.gui.GUIStatusBar.online"));
			statusProgress.setVisible(false);
			break;
		case OFFLINE:
			statusLabel.setIcon(new ImageIcon(getClass().getResource("/img/tray-offline.png")));
			statusLabel.setText(LyriaLanguage.getString("lyria.gui.GUIStatusBar.offline"));
			statusProgress.setVisible(false);
			break;
		case DOWNLOADING:
			statusLabel.setIcon(new ImageIcon(getClass().getResource("/img/tray_download.png")));
			statusLabel.setText("");
			statusProgress.setVisible(true);
			statusProgress.setIndeterminate(true);
			statusProgress.setString(LyriaLanguage.getString("lyria.gui.GUIStatusBar.downloading"));
			break;
		}
		if (status.equals(StatusSIPRAD.ONLINE)) {

		}
		statusLabel.repaint();
	}

	public String getOnlineMessage() {
		return statusLabel.getText();
	}

	/**
	 * Only changes the caption painted on the progress bar; it does not make the bar visible.
	 */
	public void setStatusProgressMessage(String message) {
		statusProgress.setString(message);
	}

	/**
	 * Wraps a JMX NotificationBroadcasterSupport so that registered listeners receive a plain
	 * string message on a fixed period.
	 */
	private class StatusTimer implements Runnable {

		private NotificationBroadcasterSupport	broadcaster;
		/**
		 * Countdown in seconds to the next notification. Starting at 1, the first notice fires
		 * after two ticks (1→0→-1). After that the counter is reset to 5, so later notices come
		 * every six ticks, about six seconds apart.
		 */
		private int								updateSeconds	= 1;

		public StatusTimer() {
			broadcaster = new NotificationBroadcasterSupport();
		}

		public void addNotificationListener(NotificationListener listener) {
			broadcaster.addNotificationListener(listener, null, null);
		}

		private void sendNotification(String message) {
			// The notification carries the type "status#timer", the timer as its source, the
			// current time as its time stamp, and the message text that listeners compare against.
			Notification n = new Notification("status#timer", this, System.currentTimeMillis(), message);
			broadcaster.sendNotification(n);
		}

		public void run() {
			// The loop has no exit condition, so this thread runs for the life of the process.
			while (true) {
				ThreadUtils.sleep(1000);

				updateSeconds--;
				if (updateSeconds == -1) {
					updateSeconds = 5;

					sendNotification("update-disk-usage");
				}
			}
		}
	}
}
