/*
 * Arranges key-image tiles for the caller's list of captures and handles their notifications. Each
 * layout pass clears the panel and builds new KeyImageBox copies that share each capture's canvas
 * and database index, with this manager registered as their listener. handleRemoveBoxNotification
 * drops the matching capture and lays out again, or shows a lone placeholder when none remain.
 * handleSelectBoxNotification hands the chosen canvas to the preview and deselects the other
 * tiles.
 */
package br.com.jalnomex.lyria.viewer.keyImages;

import br.com.jalnomex.lyria.viewer.image.AbstractImageBox;
import br.com.jalnomex.lyria.viewer.image.AbstractImageLayoutManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.util.Vector;

import javax.management.Notification;

public class KeyImageLayoutManager extends AbstractImageLayoutManager {

	private static final long serialVersionUID = 1L;
	/**
	 * This is the caller's own vector, not a copy, so removals made here are visible to the
	 * caller.
	 */
	private Vector<KeyImageBox> keyImagesVector;
	private KeyImagePreview   keyImagePreview;
	
	public KeyImageLayoutManager(Vector<KeyImageBox> screenCaptureList, KeyImagePreview keyImagePreview) {
		super(true, 3, 3);
		this.keyImagesVector = screenCaptureList;
		this.keyImagePreview = keyImagePreview;
		this.layoutBoxes(0);

		this.setVisible(true);
	}
	
	/**
	 * Matches by database index because the tiles on screen are copies built in layoutBoxes, never
	 * the objects held in keyImagesVector. Only the first match is removed.
	 */
	public void handleRemoveBoxNotification(Notification notification) {
		KeyImageBox box = (KeyImageBox) notification.getUserData();
				
		for (int i = 0; i < keyImagesVector.size(); i++) {
			KeyImageBox keyBox = keyImagesVector.get(i);
			if (keyBox.getDatabasePkIndex() == box.getDatabasePkIndex()) {
				keyImagesVector.remove(i);
				break;
			}
		}
		
		// With nothing left, a single placeholder fills the panel instead of an empty grid; it is
		// not added to the image box vector.
		if (keyImagesVector.size()==0){
			this.getCenterPanel().removeAll();
			KeyImageBox keyCanvas = new KeyImageBox(); 
			this.getCenterPanel().add(keyCanvas, BorderLayout.CENTER);
			keyCanvas.repaint();
			this.getCenterPanel().revalidate();
		}
		else{
			this.layoutBoxes(0);
		}
	}

	public void handleSelectBoxNotification(Notification notification) {
		KeyImageBox box = (KeyImageBox) notification.getUserData();

		// The tile that equals the sender pushes its canvas to the preview and triggers
		// "preview-box"; every other tile is deselected, which keeps a single selection.
		for (int i = 0; i < this.getImageBoxVector().size(); i++) {
			if (((AbstractImageBox) this.getImageBoxVector().get(i)).equals(box)) {
				keyImagePreview.setCanvas(box.getCanvas());
				this.sendNotification("preview-box", null);
			} else {
				((AbstractImageBox) this.getImageBoxVector().get(i)).setSelected(false);
			}
		}
	}

	public void layoutBoxes(int boxCount) {
		this.getCenterPanel().removeAll();

		// More than 9 captures use 3 rows. GridLayout with a non-zero row count derives the
		// columns from the component count, so 10 captures padded to 12 cells give 4 columns.
		// Counts from 4 to 9 keep the panel's existing layout.
		if (this.keyImagesVector.size() > 9) {
			this.getCenterPanel().setLayout(null);

			this.getCenterPanel().setLayout(new GridLayout(3, this.keyImagesVector.size() / 3));
		} else if (this.keyImagesVector.size() <= 3) {
			this.getCenterPanel().setLayout(new GridLayout(1, this.keyImagesVector.size()));
		}

		// Each tile gets a third of the screen minus 12 pixels, e.g. 628 by 348 on a 1920 by 1080
		// screen.
		int w = (Toolkit.getDefaultToolkit().getScreenSize().width / 3) - 12;
		int h = (Toolkit.getDefaultToolkit().getScreenSize().height / 3) - 12;

		// Round the viewport count up to a multiple of 3
		if (this.keyImagesVector.size() % 3 == 0) {
			this.setViewportCount(this.keyImagesVector.size());
		} else {
			// E.g. 7 captures count as 9 viewports and 10 as 12; 0 takes the first branch and
			// stays 0.
			int value = this.keyImagesVector.size();
			while (value % 3 != 0) {
				value++;
			}

			this.setViewportCount(value);
		}

		// Below 3 captures there is one tile per capture and no padding; exactly 3 captures go to
		// the grid branch, which yields 3 cells.
		if (this.keyImagesVector.size() < 3) {
			for (int i = 0; i < this.keyImagesVector.size(); i++) {
				KeyImageBox keyCanvas = new KeyImageBox(this.keyImagesVector.get(i).getCanvas());

				keyCanvas.setDatabasePkIndex( this.keyImagesVector.get(i).getDatabasePkIndex());
				
				keyCanvas.setPreferredSize(new Dimension(w, h));				
				keyCanvas.addNotificationListener(this);

				this.getImageBoxVector().add(keyCanvas);
				this.getCenterPanel().add(keyCanvas);
			}
			this.getCenterPanel().revalidate();
		} else {
			int i = 0;

			// Fills 3 times getViewportCount()/3 cells in order: copies while captures remain,
			// then placeholders with buttons disabled. E.g. 7 captures give 7 copies and 2
			// placeholders.
			for (int c = 0; c < 3; c++) {
				for (int r = 0; r < this.getViewportCount() / 3; r++) {
					KeyImageBox keyCanvas = null;
					if (i>=this.keyImagesVector.size()) {
						keyCanvas = new KeyImageBox();
						keyCanvas.enableButtons(false);
						keyCanvas.setPreferredSize(new Dimension(w, h));
						keyCanvas.addNotificationListener(this);
					}
					else {
						keyCanvas = new KeyImageBox(this.keyImagesVector.get(i).getCanvas());

						keyCanvas.setDatabasePkIndex( this.keyImagesVector.get(i).getDatabasePkIndex());
						
						keyCanvas.setPreferredSize(new Dimension(w, h));
						keyCanvas.addNotificationListener(this);
						i++;
					}

					this.getImageBoxVector().add(keyCanvas);
					this.getCenterPanel().add(keyCanvas);
				}
			}
			this.getCenterPanel().revalidate();
		}
	}
}
