/*
 * Arranges AbstractImageBox panels in a GridLayout, optionally inside a scroll pane, and keeps
 * them in a Vector in which one box may be selected. It listens to its boxes and routes
 * "remove-box" and "select-box" messages to abstract handlers. It broadcasts its own
 * notifications, each carrying a user-data object. Subclasses place the boxes in layoutBoxes,
 * which add, replace and configureLayout call with viewportCount. isAddingNewSeries is true only
 * while addImageBox or replaceImageBox is running, including during their layoutBoxes call.
 */
package br.com.jalnomex.lyria.viewer.image;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.util.Vector;

import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationListener;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public abstract class AbstractImageLayoutManager extends JPanel implements NotificationListener {
	
	private static final long serialVersionUID = 1L;
	private NotificationBroadcasterSupport broadcaster;
	private JPanel centerPanel;
	protected LayoutManager layout;
	private Vector<AbstractImageBox> boxes;
	protected int viewportCount;
	private JScrollPane scrollPane;
	protected boolean isAddingNewSeries;
	private int boxIndex;

	/**
	 * Leaves layout and centerPanel null; configureLayout and getCenterPanel depend on the
	 * three-argument constructor having created them.
	 */
	public AbstractImageLayoutManager() {

		broadcaster = new NotificationBroadcasterSupport();
		setLayout(new BorderLayout());
		boxes = new Vector<AbstractImageBox>(1,1);
		this.isAddingNewSeries = false;
		this.boxIndex = 0;
	}

	public AbstractImageLayoutManager(boolean isContainerScrollable, int rows, int columns) {
		this();
		layout = new GridLayout(rows, columns);
		centerPanel = new JPanel(layout);
		if (isContainerScrollable) {
			scrollPane = new JScrollPane();
			scrollPane.setViewportView(centerPanel);
			add(scrollPane, BorderLayout.CENTER);
		} else {
			add(centerPanel, BorderLayout.CENTER);
		}
		// Starts at 1 whatever rows and columns are given; configureLayout later sets it to rows
		// times columns, so 2 by 3 gives 6.
		viewportCount = 1;
	}

	public abstract void layoutBoxes(int count);

	public void handleNotification(Notification notification, Object handback) {
		
		String message = notification.getMessage();
		// Any other message is ignored.
		if (message.equals("remove-box")) {
			handleRemoveBoxNotification(notification);
			return;

		} else if (message.equals("select-box")) {
			handleSelectBoxNotification(notification);
			return;
		}
	}

	public abstract void handleRemoveBoxNotification(Notification notification);

	public abstract void handleSelectBoxNotification(Notification notification);

	public void addNotificationListener(NotificationListener notListener) {

		broadcaster.addNotificationListener(notListener, null, null);
	}

	public void sendNotification(String msg, Object obj) {

		// The source is this manager and the sequence number is the current time in milliseconds.
		Notification notif = new Notification("layout#manager", AbstractImageLayoutManager.this, System.currentTimeMillis(), msg);
		notif.setUserData(obj);
		broadcaster.sendNotification(notif);

	}

	public void configureLayout(int numRows, int numColumns) {

		layout = new GridLayout(numRows, numColumns);
		viewportCount = numRows * numColumns;
		centerPanel.setLayout(layout);
		layoutBoxes(viewportCount);
	}

	/**
	 * boxIndex is the slot to fill, and a box already there is replaced. Example: with 2 boxes and
	 * boxIndex 1, the box at 1 is removed, the new one is inserted at 1, and boxIndex becomes 2.
	 * When boxIndex equals the size, get throws, the catch ignores it, and the box is appended.
	 */
	public void addImageBox(AbstractImageBox box){
		isAddingNewSeries = true;
		box.addNotificationListener(this);
		
		try {
			if (getImageBoxVector().get(boxIndex) != null) {
				getImageBoxVector().remove(boxIndex);				
			}
		} catch (Exception e) {
		}
		
		getImageBoxVector().insertElementAt(box, boxIndex);
		boxIndex++;
		layoutBoxes(getViewportCount());
		isAddingNewSeries = false;
	}
	
	/**
	 * Decrements boxIndex so that it stays in step with the box count.
	 */
	public void removeImageBox(AbstractImageBox box) {
		getImageBoxVector().remove(box);
		boxIndex--;
	}

	public void replaceImageBox(AbstractImageBox newBox) {
		
		// verifica se SeriesInstanceUID ja existe
		if(boxSeriesUIDExists(newBox)){
			return;
		}

		isAddingNewSeries = true;

		// com todos os viewports ocupados, o box selecionado da lugar ao novo
		int indexToInsert = 0;
		// The selected box gives way only when the vector already holds at least viewportCount
		// boxes. Otherwise indexToInsert stays 0 and the new box goes to the front. A placeholder
		// whose series UID is "NONE" is removed directly, while other boxes are asked to remove
		// themselves through handleRemoveImageBoxAction.
		if(getImageBoxVector().size() > 0){
			for(int i = 0; i < getImageBoxVector().size(); i++){
				if(getImageBoxVector().size() >= getViewportCount() && getImageBoxVector().get(i).isSelected()){
					indexToInsert = i;
					if(getImageBoxVector().get(i).getSeriesInstanceUID().equals("NONE")){
						getImageBoxVector().remove(indexToInsert);
					} else {
						getImageBoxVector().get(i).handleRemoveImageBoxAction();
					}
				}
			}
		}

		newBox.addNotificationListener(this);
		getImageBoxVector().insertElementAt(newBox, indexToInsert);
		layoutBoxes(getViewportCount());
		isAddingNewSeries = false;
	}

	/**
	 * Compares series UIDs with exact string equality.
	 */
	public boolean boxSeriesUIDExists(AbstractImageBox newBox){
		for (int i = 0; i < getImageBoxVector().size(); i++) {
			AbstractImageBox box = getImageBoxVector().get(i);
			if(box.getSeriesInstanceUID().equals(newBox.getSeriesInstanceUID())){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Clears every box first, so at most one box in the vector stays selected; the box passed in
	 * need not be in the vector.
	 */
	public void selectImageBox(AbstractImageBox box) {
		for (int i = 0; i < boxes.size(); i++) {
			boxes.get(i).setSelected(false);
		}
		box.setSelected(true);
	}

	public int getImageBoxCount() {
		return boxes.size();
	}

	public AbstractImageBox getImageBox(int index) {
		return boxes.get(index);
	}

	/**
	 * Returns the first selected box, or null when none is selected.
	 */
	public AbstractImageBox getCurrentImageBox() {
		for (int i = 0; i < boxes.size(); i++) {
			if (boxes.get(i).isSelected()) {
				return boxes.get(i);
			}
		}
		return null;
	}

	public Vector<AbstractImageBox> getImageBoxVector() {
		return boxes;
	}

	public void setViewportCount(int viewportCount) {
		this.viewportCount = viewportCount;
	}

	public int getViewportCount() {
		return viewportCount;
	}

	public JPanel getCenterPanel() {
		return centerPanel;
	}

	/**
	 * Overrides Container.getLayout to return the grid used for the boxes, not this panel's own
	 * BorderLayout.
	 */
	public LayoutManager getLayout() {
		return layout;
	}


}
