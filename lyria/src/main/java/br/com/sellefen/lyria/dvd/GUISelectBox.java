/*
 * A scrollable panel showing one PrintImageBox per given ImageBox, each under a label with its
 * file count. It listens to its own boxes. On "select-box" it records the sending box and clears
 * the selection on all the others. getSelectedBox maps the recorded box back to the ImageBox it
 * was built from by position. Separately, it can send "print#series#panel" notifications to its
 * own listeners.
 */
package br.com.sellefen.lyria.dvd;

import br.com.jalnomex.lyria.config.LyriaLanguage;
import br.com.jalnomex.lyria.print.PrintImageBox;
import br.com.jalnomex.lyria.viewer.image.ImageBox;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.List;
import java.util.Vector;

import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationListener;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class GUISelectBox extends JScrollPane implements NotificationListener {

	private NotificationBroadcasterSupport broadcaster = new NotificationBroadcasterSupport();
	/**
	 * Filled in the same order as orgBoxes, so an index in one finds the matching entry in the
	 * other.
	 */
	private Vector<PrintImageBox> boxes;
	private @SuppressWarnings("unused") List<ImageBox> orgBoxes;

	private @SuppressWarnings("unused") GUIInProgress progress;
	private JPanel seriesPanel = new JPanel();
	private PrintImageBox selectedBox;

	public GUISelectBox() {

		setViewportView(seriesPanel);
		boxes = new Vector<>();
	}

	/**
	 * Each ImageBox's series UID and all its files are copied into a new PrintImageBox, which
	 * shows image 0 and starts unselected. Registering this panel as its listener routes box
	 * notifications to handleNotification. Each box sits in a 326x326 cell whose label is the
	 * localized prefix followed by the count, so a box with 12 files is labelled with the prefix
	 * then "12".
	 */
	public void fillBoxes(final List<ImageBox> boxes) {
		orgBoxes = boxes;
		for (ImageBox aBox : boxes) {
			final PrintImageBox box = new PrintImageBox();
			box.addNotificationListener(this);
			box.setSeriesInstanceUID(aBox.getSeriesInstanceUID());
			for (int i = 0; i < aBox.fileCount(); i++) {
				box.addFile(aBox.getFile(i));
			}
			box.showImage(0);
			box.setSelected(false);
			this.boxes.add(box);
			JPanel p = new JPanel(new BorderLayout());
			p.setPreferredSize(new Dimension(326, 326));
			p.add(new JLabel(String.format("<html><p style=\"text-align:center\">%s%d</p></html>",
					LyriaLanguage.getString("lyria.gui.GUISelectBox.labelCount"), aBox.fileCount())), BorderLayout.NORTH);
			p.add(box, BorderLayout.CENTER);
			seriesPanel.add(p);
		} 
	}

	/**
	 * Returns null until a "select-box" notification has arrived. After that, the recorded box's
	 * position in boxes selects the original ImageBox.
	 */
	public ImageBox getSelectedBox() {
		if (selectedBox == null) {
			return null;
		}
		return orgBoxes.get(boxes.indexOf(selectedBox));
	}
	
	/**
	 * Deselects every box not equal to the given one; the given box's own state is not changed
	 * here.
	 */
	public void selectImageBox(PrintImageBox box) {
		for (int i = 0; i < boxes.size(); i++) {
			
			if (!boxes.get(i).equals(box)){
				boxes.get(i).setSelected(false);
			}			 
		}
	}

	public void addNotificationListener(NotificationListener listener) {
		broadcaster.addNotificationListener(listener, null, null);
	}

	public void sendNotification(String message) {
		Notification notification = new Notification("print#series#panel", this, System.currentTimeMillis(), message);
		// The user data is this panel itself, not a box.
		notification.setUserData(this);
		broadcaster.sendNotification(notification);
	}

	@Override
	public void handleNotification(Notification notification, Object handback) {

		String message = notification.getMessage();
		PrintImageBox box = (PrintImageBox) notification.getUserData();

		if (message.equals("select-box")) {
			selectedBox = box;
			selectImageBox(box);
			return;
		}
	}

	void removeBox(ImageBox selectedBox) {
	}
}
