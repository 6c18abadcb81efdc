/*
 * Holds a vertically scrolling single-column list of series thumbnail boxes for the print window.
 * Each box it keeps notifies both this panel and the print layout manager. When a box reports
 * "select-box", every other box is deselected. The panel also owns a JMX broadcaster, so other
 * objects can subscribe to its notifications.
 */
package br.com.sellefen.lyria.dvd;

import br.com.jalnomex.lyria.config.LyriaLanguage;
import br.com.jalnomex.lyria.print.PrintImageBox;
import br.com.jalnomex.lyria.print.PrintImageLayoutManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationListener;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class GUIPrintSeriesPanel extends JScrollPane implements ActionListener,
						 NotificationListener {

	private static final long serialVersionUID = 1L;
	/**
	 * Listeners added through addNotificationListener receive the notifications built in
	 * sendNotification.
	 */
	private NotificationBroadcasterSupport broadcaster = new NotificationBroadcasterSupport();
	private Vector<PrintImageBox> boxes = new Vector<PrintImageBox>();
	private JPanel seriesPanel;
	private GUIInProgress progress;
	private String errorMessage;
	private String studyIUID;
	private String seriesIUID;
	private int seriesCount;
	private PrintImageLayoutManager layout;
	
	public GUIPrintSeriesPanel () {
		super();
		// Zero rows with one column lets the grid grow by one row for every series panel added.
		this.seriesPanel = new JPanel(new GridLayout(0,1));
		this.setViewportView(this.seriesPanel);
	}
	
	public void retrieveInstancesFromDatabase (String studyUID, PrintImageLayoutManager layout) {
		this.layout = layout; 
		this.studyIUID = studyUID;
		progress = new GUIInProgress(LyriaLanguage.getString("lyria.gui.GUIViewerSeriesPanel.progress.loading"));
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
			}
		});
	}
	
	/**
	 * The message is kept in a field and read when the runnable runs later on the event thread.
	 */
	private void showErrorMessage(String message) {	
		this.errorMessage = message;
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run () {
				GUIMessageDlg.showErrorMessage(null, GUIPrintSeriesPanel.this.errorMessage);
			}
		});
	}
	
	private void loadSeries(String stdUID, String serUID) {
		PrintImageBox box = new PrintImageBox();
		// Both this panel and the layout manager receive the box's notifications.
		box.addNotificationListener(this);
		box.addNotificationListener(this.layout);
		box.setSeriesInstanceUID(serUID);
		String path= "";
		box.addFile(new File(path));
		
		// A box is kept and shown only when its first image displays. It starts unselected and is
		// wrapped in a fixed 326-pixel square panel.
		if (box.showImage(0)) {
			box.setSelected(false);
			this.boxes.add(box);
			JPanel p = new JPanel(new BorderLayout());
			p.setPreferredSize(new Dimension(326,326));
			p.setMaximumSize(new Dimension(326,326));
			p.add(box, BorderLayout.CENTER);
			this.seriesPanel.add(p);
		}
	
	}

	public void selectImageBox (PrintImageBox box) {
		// Clears every box except the given one and leaves that box itself untouched. For example,
		// with boxes [a, b, c] and b given, a and c are set unselected.
		for (int i=0 ; i<this.boxes.size(); i++) {
			if (!this.boxes.get(i).equals(box)) {
				this.boxes.get(i).setSelected(false);
			}
		}
	
	}

	@Override
	public void actionPerformed(ActionEvent e) {
	}
	
	public void addNotificationListener(NotificationListener listener) {
		// A null filter passes every notification through, and the null handback reaches the
		// listener unchanged.
		broadcaster.addNotificationListener(listener, null, null);
	}

	public void sendNotification(String message) {
		// The current time in milliseconds is passed as the sequence number, and the panel itself
		// is both the source and the user data.
		Notification n = new Notification("print#series#panel", this, System
				.currentTimeMillis(), message);
		n.setUserData(this);
		broadcaster.sendNotification(n);
	}
	
	@Override
	public void handleNotification(Notification notification, Object handback) {
		String message = notification.getMessage();
		// The cast happens before the message is checked, so every notification reaching this
		// panel must carry a PrintImageBox as user data. Messages other than "select-box" are
		// ignored.
		PrintImageBox box = (PrintImageBox) notification.getUserData();

		if (message.equals("select-box")) {
			this.selectImageBox(box);
			return;
		}
	}
}
