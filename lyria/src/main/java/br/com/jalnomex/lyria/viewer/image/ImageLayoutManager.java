/*
 * Arranges image boxes in the viewer's center panel and keeps the box vector in step with the
 * series on screen. Box notifications drive removal and selection. Removal puts a placeholder box
 * in the freed slot unless a new series is being added, then lays the boxes out again. layoutBoxes
 * pads the vector with placeholders up to the viewport count and wraps each box in its own panel.
 */
package br.com.jalnomex.lyria.viewer.image;

import java.awt.BorderLayout;

import javax.management.Notification;
import javax.swing.JPanel;

public class ImageLayoutManager extends AbstractImageLayoutManager {
	
	private static final long serialVersionUID = 1L;

	public ImageLayoutManager() {		
		super(false, 1, 1);
	}
	
	/**
	 * Removes the box of the notified series and, unless a new series is being
	 * added, puts an empty box in its place.
	 */
	@Override
	public void handleRemoveBoxNotification(Notification notification) {
		ImageBox box = (ImageBox) notification.getUserData();
		
		// If no box carries the notified series UID, index stays 0 and the first box is the one
		// removed.
		int index = 0;
		for (int i = 0; i < this.getImageBoxVector().size(); i++) {
			AbstractImageBox b = (AbstractImageBox) this.getImageBoxVector().get(i);
			
			if (b.getSeriesInstanceUID().equals(box.getSeriesInstanceUID())) {
				index = i;
				break;
			}
		}
		
		this.sendNotification("enable-series-button", box.getDicomHeader());
		
		this.getImageBoxVector().remove(index);
		
		// Keeping a placeholder at the same index holds the other boxes in their slots.
		if (!this.isAddingNewSeries)
			this.getImageBoxVector().insertElementAt(this.getEmptyBox(), index);
		
		this.layoutBoxes(this.getViewportCount());
	}
	
	@Override
	public void handleSelectBoxNotification(Notification notification) {
		ImageBox box = (ImageBox) notification.getUserData();
		
		this.selectImageBox(box);
	}
	
	@Override
	public void layoutBoxes(int boxCount) {
		this.getCenterPanel().removeAll();
		
		// Boxes past boxCount stay in the vector but are not shown. Missing ones are filled with
		// new placeholders, so afterwards the vector holds at least boxCount boxes.
		for (int i = 0; i < boxCount; i++) {
			ImageBox box = null;
			
			if (i >= this.getImageBoxVector().size()) {
				box = this.getEmptyBox();
				this.getImageBoxVector().add(box);
			} else box = (ImageBox) this.getImageBoxVector().get(i);
			
			JPanel container = new JPanel(new BorderLayout());
			container.add(box, BorderLayout.CENTER);
			this.getCenterPanel().add(container);
		}
		
		this.getCenterPanel().revalidate();
	}
	
	public void enableOverlay(boolean enabled) {
		for(int i=0;i<this.getImageBoxVector().size();i++) {
			((AbstractImageBox)this.getImageBoxVector().get(i)).getCanvas().enableOverlayController(enabled);
			((AbstractImageBox)this.getImageBoxVector().get(i)).getCanvas().repaint();
		}		
	}
	
	public void undoOperation() {
		this.getCurrentImageBox().undoOperation();
	}
	
	public void resetImage() {
		for(int i=0;i<this.getImageBoxVector().size();i++) {
			if(((AbstractImageBox)this.getImageBoxVector().get(i)).isSelected()) {
				((AbstractImageBox)this.getImageBoxVector().get(i)).resetImage();
			}
		}
		
	}	
	
	/**
	 * Placeholder box: marked with the series UID "NONE", unselected, with its buttons off, and
	 * with this manager registered as its notification listener.
	 */
	public ImageBox getEmptyBox() {
		ImageBox box = new ImageBox();
		box.addNotificationListener(this);
		
		box.setSeriesInstanceUID("NONE");
		box.setSelected(false);
		box.enableButtons(false);
		
		return box;
	}
}
