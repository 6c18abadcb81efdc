/*
 * A Swing panel that shows one image in a CaptureCanvas, centred inside a scroll pane whose
 * scrollbars are hidden, with a narrow east column of buttons that starts with a close button.
 * Subclasses supply tool behaviour through the abstract enable methods and supply removal through
 * handleRemoveImageBoxAction. Both the close button and close() reach that removal through
 * actionPerformed. Notifications go out through a JMX broadcaster to registered listeners, and
 * subclasses build them in createNotification. Selection is shown by the border colour.
 */
package br.com.jalnomex.lyria.viewer.image;

import br.com.jalnomex.lyria.config.LyriaLanguage;
import br.com.jalnomex.lyria.utils.GUIUtils;
import br.com.jalnomex.lyria.viewer.canvas.CaptureCanvas;
import br.com.jalnomex.utils.ColorMappingInterface;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationListener;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public abstract class AbstractImageBox extends JPanel implements ActionListener, ComponentListener {

	private static final long serialVersionUID = 1L;
	/**
	 * Listeners are added with no filter and no handback, so every notification sent reaches every
	 * listener.
	 */
	private NotificationBroadcasterSupport broadcaster;
	protected CaptureCanvas canvas;
	private JPanel canvasPanel;
	private JScrollPane scrollPane;
	private boolean isSelected;

	private JPanel eastPanel;
	private JPanel buttonsPanel;
	private JButton closeButton;
	private String seriesUID;

	public AbstractImageBox() {

		setLayout(new BorderLayout());
		setSelected(false);
		setBackground(Color.black);

		broadcaster = new NotificationBroadcasterSupport();

		canvas = new CaptureCanvas();
		canvas.setBackground(Color.black);

		// A GridBagLayout holding one child with default constraints centres the canvas at its
		// preferred size.
		canvasPanel = new JPanel(new GridBagLayout());
		canvasPanel.setBackground(Color.black);
		canvasPanel.add(canvas);

		scrollPane = new JScrollPane(canvasPanel);
		scrollPane.setBackground(Color.black);
		// The listener is on the scroll pane, not on the box, so resizing measures only the image
		// area and leaves out the east button column.
		scrollPane.addComponentListener(this);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		add(scrollPane, BorderLayout.CENTER);

		buttonsPanel = new JPanel();
		// Sixteen pixels wide, to match the 16 by 16 buttons added to it.
		buttonsPanel.setPreferredSize(new Dimension(16, 400));
		
		closeButton = new JButton(new ImageIcon("/img/close.png"));
		closeButton = GUIUtils.createNewJButton("", 16, 16, "/img/close.png", LyriaLanguage.getString("lyria.viewer.image.AbstractImageBox.btnClose"), null, this);
		addImageBoxButton(closeButton);

		eastPanel = new JPanel(new BorderLayout());
		eastPanel.add(buttonsPanel, BorderLayout.NORTH);
		add(eastPanel, BorderLayout.EAST);
	}

	/**
	 * Only events whose source equals closeButton are handled; close() builds such an event
	 * itself.
	 */
	public void actionPerformed(ActionEvent e) {

		if (e.getSource().equals(closeButton)) {
			handleRemoveImageBoxAction();
		}
	}

	public abstract void handleRemoveImageBoxAction();

	// Fits the canvas to the viewport keeping the image aspect ratio (only when not zoomed)
	public void componentResized(ComponentEvent e) {
		// Example: a viewport of 800x400 gives a panel ratio of 2.0. A 512x512 image has a ratio
		// of 1.0, which is not below the panel ratio, so the canvas becomes 400x400. A 1024x256
		// image has a ratio of 4.0, so the width stays 800 and the height is 800/4 = 200. With no
		// image the ratio is 1, which gives a square. At 0x0 the ratio is NaN, the comparison is
		// false, and the width becomes 0.
		double panelRatio = (double) scrollPane.getWidth() / scrollPane.getHeight();
		double canvasRatio = 1;
		if(canvas.getImage() != null)
		{
			canvasRatio = (double) canvas.getImage().getWidth() / canvas.getImage().getHeight();
		}
		int newWidth = scrollPane.getWidth();
		int newHeight = scrollPane.getHeight();

		if (panelRatio < canvasRatio) {
			newHeight = (int) (1.0 * scrollPane.getWidth() / canvasRatio);
		} else {
			newWidth = (int) ((1 * scrollPane.getHeight()) * canvasRatio);
		}

		if (canvas.getZoomScale() == 1) {
			canvas.setDimension(new Dimension(newWidth, newHeight));
			canvas.revalidate();
		}
	}

	public void componentHidden(ComponentEvent arg0) {
	}

	public void componentMoved(ComponentEvent arg0) {
	}

	public void componentShown(ComponentEvent arg0) {
	}

	public abstract Notification createNotification(String notificationMsg);

	public void addNotificationListener(NotificationListener notListener) {
		broadcaster.addNotificationListener(notListener, null, null);
	}

	public void sendNotification(Notification notification) {
		broadcaster.sendNotification(notification);
	}

	public void addImageBoxButton(JButton b) {
		buttonsPanel.add(b);
		buttonsPanel.revalidate();
	}

	public void setSelected(boolean enabled) {
		isSelected = enabled;
		// A selected box gets a 1-pixel green line, and an unselected box gets a gray line of
		// default thickness.
		setBorder(isSelected ? BorderFactory.createLineBorder(Color.green, 1) : BorderFactory.createLineBorder(Color.gray));
	}

	public boolean isSelected() {
		return isSelected;
	}

	/**
	 * Copies the image and header into this box's own canvas instead of swapping components, so
	 * the canvas already placed in canvasPanel stays in place and the argument is not kept.
	 */
	public void setCanvas(CaptureCanvas canvas) {
		this.canvas.setImage(canvas.getImage());
		this.canvas.setDicomHeader(canvas.getDicomHeader());
		this.canvas.repaint();
		this.canvasPanel.revalidate();
	}

	public CaptureCanvas getCanvas() {
		return canvas;
	}

	public JPanel getCanvasPanel() {
		return canvasPanel;
	}
	
	public JScrollPane getCanvasScrollPane() {
		return scrollPane;
	}

	public JPanel getButtonsPanel() {
		return buttonsPanel;
	}

	public JPanel getEastPanel() {
		return eastPanel;
	}

	public void setSeriesInstanceUID(String iuid) {
		seriesUID = iuid;
	}

	public String getSeriesInstanceUID() {
		return seriesUID;
	}

	/**
	 * Buttons whose name starts with "multiframe" keep their current state, while unnamed buttons
	 * are toggled. Then every direct child of eastPanel is toggled as well, and buttonsPanel is
	 * one of those children.
	 */
	public void enableButtons(boolean enabled) {
		int count = buttonsPanel.getComponentCount();
		
		for (int i = 0; i < count; i++) {
			String componentName = buttonsPanel.getComponent(i).getName();
			if(componentName != null)
			{
				if (!componentName.startsWith("multiframe")) {
					buttonsPanel.getComponent(i).setEnabled(enabled);
				}
			}
			else
			{
				buttonsPanel.getComponent(i).setEnabled(enabled);
			}
		}
		
		count = eastPanel.getComponentCount();
		for (int i = 0; i < count; i++) {
			eastPanel.getComponent(i).setEnabled(enabled);
		}
	}

	public void close() {
		// Deferred with invokeLater so that removal runs after the current event on the Swing
		// event thread. The synthetic event uses closeButton as its source so that actionPerformed
		// takes the removal branch, and the time value cast to int serves only as the event id and
		// command text.
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				int id = (int) System.currentTimeMillis();
				ActionEvent e = new ActionEvent(closeButton, id, "ImageBox.closeButton-" + id);
				actionPerformed(e);
			}
		});
	}

	public void writeAnnotations() {
		canvas.writeControllers();
	}

	public void loadAnnotations() {
		canvas.loadControllers();
	}

	public abstract void disableControllers();

	public abstract void enableInkController(int toolType, Color annotationColor, int annotationThickness);

	public abstract void enableTextController(int toolType);

	public abstract void enableMensurationController(int activeModeType, int annotationType);

	public abstract void enableAnnotationBlockController(int toolType);

	public abstract void enableMagnifierController();

	public abstract void enableOverlayController(boolean show);

	public abstract void enableToolsController(int toolType);

	public abstract void enableZoomController(int combo);

	public abstract void enableFiltersController(int key);

	public abstract void enableWindowLevelController(ColorMappingInterface colorMapping);

	public abstract void fitToViewport();

	public abstract void setDragging(boolean isDragging);

	public abstract void undoOperation();

	public abstract void resetImage();
}
