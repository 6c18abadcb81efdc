/*
 * A key-image tile that shows a captured canvas and reports user actions as JMX notifications of
 * type "image#box", with the tile itself as user data. A mouse press marks the tile selected and
 * sends "select-box"; handleRemoveImageBoxAction sends "remove-box". The stored database index
 * lets KeyImageLayoutManager match a tile to its source entry. Every editing controller hook is an
 * empty override, so the tile only displays.
 */
package br.com.jalnomex.lyria.viewer.keyImages;

import br.com.jalnomex.lyria.viewer.canvas.CaptureCanvas;
import br.com.jalnomex.lyria.viewer.image.AbstractImageBox;
import br.com.jalnomex.utils.ColorMappingInterface;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.management.Notification;

public class KeyImageBox extends AbstractImageBox implements MouseListener {

	private static final long serialVersionUID = 1L;
	// Stores the index in the database
	private int dbPkIndex;

	/**
	 * Creates a new instance of KeyImageBox
	 */
	public KeyImageBox(CaptureCanvas currentFrame) {
		super();

		// Starts at the frame's current size; KeyImageLayoutManager later replaces it with a size
		// based on the screen.
		this.setPreferredSize(new Dimension(
				currentFrame.getWidth(),
				currentFrame.getHeight()
		));

		this.setCanvas(currentFrame);

		this.getCanvas().enableOverlayController(false);
		this.getCanvas().setZoomFitToViewport(true);

		// The listener goes on the canvas panel, so a press on the image itself triggers
		// mousePressed.
		this.getCanvasPanel().addMouseListener(this);
	}

	/**
	 * Builds an empty placeholder tile with no mouse listener and index 0, used for grid padding
	 * and for the empty state.
	 */
	public KeyImageBox() {
		super();
		this.getCanvas().setZoomFitToViewport(true);
	}

	public void mouseClicked(MouseEvent e) {}
	public void mouseEntered(MouseEvent e) {}
	public void mouseExited(MouseEvent e) {}
	public void mouseReleased(MouseEvent e) {}

	public void mousePressed(MouseEvent e) {
		this.setSelected(true);

		Notification n = createNotification("select-box");
		this.sendNotification(n);
	}

	public Notification createNotification(String message) {
		// The timestamp fills the sequence-number argument, so two notifications sent in the same
		// millisecond share it.
		Notification notification = new Notification("image#box", this, System.currentTimeMillis(), message);
		notification.setUserData(this);
		return notification;
	}

	public void handleRemoveImageBoxAction() {
		Notification n = createNotification("remove-box");
		this.sendNotification(n);
	}

	public void setDatabasePkIndex(int value) {
		dbPkIndex = value;
	}

	public int getDatabasePkIndex() {
		return dbPkIndex;
	}
	

	@Override
	public void disableControllers() {
	}
	@Override
	public void enableFiltersController(int filter) {
	}
	@Override
	public void enableInkController(int mode, Color color, int thickness) {
	}
	@Override
	public void enableMagnifierController() {
	}
	@Override
	public void enableMensurationController(int mode, int measureType) {
	}
	@Override
	public void enableOverlayController(boolean enabled) {
	}
	@Override
	public void enableTextController(int mode) {
	}
	@Override
	public void enableToolsController(int operation) {
	}
	@Override
	public void enableWindowLevelController(ColorMappingInterface colorMapping) {
	}
	@Override
	public void fitToViewport() {
	}
	@Override
	public void setDragging(boolean enabled) {
	}
	@Override
	public void undoOperation() {
	}
	@Override
	public void resetImage() {
	}
	@Override
	public void enableZoomController(int operation) {
	}
	@Override
	public void enableAnnotationBlockController(int mode) {
	}
}
