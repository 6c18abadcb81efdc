/*
 * The large view of the selected key image; KeyImageLayoutManager sets its canvas when a tile is
 * selected. Construction disables the overlay controller and the buttons. Its controller hooks and
 * remove action are empty, so it only displays the canvas it is given.
 */
package br.com.jalnomex.lyria.viewer.keyImages;

import br.com.jalnomex.lyria.viewer.image.AbstractImageBox;
import br.com.jalnomex.utils.ColorMappingInterface;

import java.awt.Color;

import javax.management.Notification;

public class KeyImagePreview extends AbstractImageBox {

	private static final long serialVersionUID = 1L;

	/** Creates a new instance of KeyImagePreview */
	public KeyImagePreview() {
		super();
		this.getCanvas().enableOverlayController(false);
		this.enableButtons(false);
	}

	/**
	 * Returns null, so this method gives the preview no notification of its own.
	 */
	public Notification createNotification(String message) {
		return null;
	}

	public void handleRemoveImageBoxAction() {
	}

	/**
	 * All controller hooks are empty overrides, so editing, zoom and window-level requests have no
	 * effect here.
	 */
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
