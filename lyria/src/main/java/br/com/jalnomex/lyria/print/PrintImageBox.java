/*
 * Shows one DICOM frame at a time from a list of files on a CaptureCanvas, with a vertical slider,
 * mouse drag and mouse wheel to step frames, and a button that asks listeners for the current
 * frame. Events go out as JMX notifications of type "print#imagebox" whose message is a short
 * string such as "get-current-frame" or "select-box". Every tool switched on through
 * enableController is first recorded as "controller" or "controller:option". These records are
 * replayed onto the canvas after each frame change and each undo, because showImage loads a fresh
 * header and image. addFile raises isLoadingFiles so slider changes load nothing until showImage
 * runs, and any anonymous header overwrites identifying tags before the canvas sees them.
 */
package br.com.jalnomex.lyria.print;

import br.com.sellefen.lyria.dvd.GUIMessageDlg;
import br.com.jalnomex.lyria.dicom.utils.DicomUtils;
import br.com.jalnomex.lyria.utils.GUIUtils;
import br.com.jalnomex.lyria.viewer.canvas.CaptureCanvas;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.Vector;

import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationListener;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class PrintImageBox extends JPanel implements ActionListener, ChangeListener, MouseListener, ComponentListener, MouseMotionListener, MouseWheelListener {

	private static final long serialVersionUID = 1L;

	private NotificationBroadcasterSupport broadcaster;

	private CaptureCanvas canvas;
	private JPanel canvasPanel;
	private JScrollPane scrollPane;
	/**
	 * Ordered record of tools to replay, each either "9" or a pair such as "8:6".
	 */
	private Vector<String> operations;
	private Vector<File> files;
	private JSlider slider;
	private JButton addButton;

	private String seriesUID;
	/**
	 * Last frame index set through the slider, drag or wheel; resetImage reloads this frame.
	 */
	private int sliderValue;

	private boolean isSelected;

	private DicomObject dicomHeader;
	private DicomObject anonymousHeader;

	/**
	 * Raised by addFile and cleared at the start of showImage; while raised, stateChanged ignores
	 * the slider, so changing its maximum during loading reads no files.
	 */
	private boolean isLoadingFiles;

	/**
	 * When true, dragging steps frames; tool methods clear it, and some options of controllers 7
	 * and 8 set it again.
	 */
	public boolean isCineMode;
	/**
	 * Frame index tracked by dragging; mouseYPos holds the last y seen, so each drag event
	 * compares against it.
	 */
	private int mouseIterator;
	private int mouseYPos;

	public PrintImageBox() {

		this.setLayout(new BorderLayout());
		this.setBackground(Color.black);
		this.setBorder(BorderFactory.createLineBorder(Color.gray));

		this.setSelected(false);

		dicomHeader = null;
		anonymousHeader = null;

		broadcaster = new NotificationBroadcasterSupport();

		operations = new Vector<String>(1, 1);
		files = new Vector<File>(1, 1);

		canvas = new CaptureCanvas();

		slider = new JSlider(SwingConstants.VERTICAL);
		slider.setValue(0);
		slider.addChangeListener(this);

		// The icon is looked up on the classpath relative to GUIUtils; the leading slash makes the
		// path absolute.
		URL testimg = GUIUtils.class.getResource("/img/add.png");
		addButton = new JButton(new ImageIcon(testimg));
		addButton.setPreferredSize(new Dimension(20, 20));
		addButton.setToolTipText("Add to print");
		addButton.addActionListener(this);

		isLoadingFiles = false;

		JPanel buttonsPanel = new JPanel();
		buttonsPanel.setPreferredSize(new Dimension(16, 30));
		buttonsPanel.add(addButton);

		JPanel eastPanel = new JPanel(new BorderLayout());
		eastPanel.add(buttonsPanel, BorderLayout.NORTH);
		eastPanel.add(slider, BorderLayout.CENTER);

		// Slider and button stay disabled until showImage first succeeds.
		this.enableButtons(false);
		this.add(eastPanel, BorderLayout.EAST);

		canvasPanel = new JPanel(new GridBagLayout());
		canvasPanel.addMouseListener(this);
		canvasPanel.addMouseMotionListener(this);
		canvasPanel.add(canvas);
		canvasPanel.setPreferredSize(new Dimension(250, 250));

		scrollPane = new JScrollPane(canvasPanel);
		// Resizes of the scroll pane refit the canvas through componentResized.
		scrollPane.addComponentListener(this);

		this.add(scrollPane, BorderLayout.CENTER);

		mouseIterator = 0;
		mouseYPos = 0;

		isCineMode = true;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource().equals(addButton)) {
			sendNotification("get-current-frame");
		}
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		if (e.getSource().equals(slider)) {
			// Ignore slider changes caused by addFile's setMaximum while files are still being
			// added.
			if (isLoadingFiles) {
				return;
			}

			// Loading the frame first is needed, since the replay below works on the newly loaded
			// image.
			showImage(slider.getValue());
			sliderValue = slider.getValue();

			// re-apply the recorded operations to the new frame
			for (int i = 0; i < operations.size(); i++) {
				// Pairs are split at the colon and parsed as two ints; for example, "8:6" replays
				// enableController(8, 6), and "9" replays enableController(9).
				if (operations.get(i).contains(":")) {
					String[] array = operations.get(i).split(":");
					int controller = Integer.parseInt(array[0]);
					int option = Integer.parseInt(array[1]);
					canvas.enableController(controller, option);
				}
				else {
					int controller = Integer.parseInt(operations.get(i));
					canvas.enableController(controller);
				}
			}
		}
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// A click anchors the drag at this y and frame, then marks this box selected.
		mouseYPos = e.getY();
		mouseIterator = slider.getValue();
		this.setSelected(true);
		this.sendNotification("select-box");
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void componentResized(ComponentEvent e) {
		// Fits the image's aspect ratio into the scroll pane; a 400x300 pane (1.333) with a
		// 512x512 image (1.0) takes the else branch, giving 300x300 and a 295x295 canvas, while a
		// 1024x512 image (2.0) gives 400x200 and 395x195.
		double panelRatio = (double) scrollPane.getWidth() / scrollPane.getHeight();
		double canvasRatio = 1.0;
		if (canvas.getImage() != null) {
			canvasRatio = (double) canvas.getImage().getWidth() / canvas.getImage().getHeight();
		}

		int newWidth = scrollPane.getWidth();
		int newHeight = scrollPane.getHeight();

		if (panelRatio < canvasRatio) {
			newHeight = (int) (scrollPane.getWidth() / canvasRatio);
		}
		else {
			newWidth = (int) (scrollPane.getHeight() * canvasRatio);
		}

		// Only an unzoomed canvas is refit, which leaves a user zoom alone; the event is never
		// read, so resetImage and fitToViewport can pass null.
		if (canvas.getZoomScale() == 1.0) {
			canvas.setDimension(new Dimension(newWidth - 5, newHeight - 5));
			canvas.revalidate();
		}
	}

	@Override
	public void componentHidden(ComponentEvent e) {
	}

	@Override
	public void componentMoved(ComponentEvent e) {
	}

	@Override
	public void componentShown(ComponentEvent e) {
	}

	@Override
	public void mouseMoved(MouseEvent e) {
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		if (!isCineMode) {
			return;
		}

		// Each drag event moves one frame: downward steps back, and upward or level steps forward.
		// The index is clamped to 0 through files.size()-1, and slider.setValue triggers
		// stateChanged, which loads the frame.
		if (e.getY() > mouseYPos) {
			mouseIterator--;
			mouseYPos = e.getY();
			if (mouseIterator < 0) {
				mouseIterator = 0;
			}
			else {
				slider.setValue(mouseIterator);
				sliderValue = slider.getValue();
			}
		}
		else {
			mouseIterator++;
			mouseYPos = e.getY();
			if (mouseIterator >= files.size()) {
				mouseIterator = files.size() - 1;
			}
			else {
				slider.setValue(mouseIterator);
				sliderValue = slider.getValue();
			}
		}
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		int r = e.getWheelRotation();
		int v = slider.getValue();

		// A positive rotation steps forward and zero or negative steps back, one frame per event;
		// steps past the slider's range are ignored.
		if (r > 0) {
			if ((v + 1) > slider.getMaximum()) {
				return;
			}

			slider.setValue(v + 1);
			sliderValue = slider.getValue();
		}
		else {
			if ((v - 1) < slider.getMinimum()) {
				return;
			}

			slider.setValue(v - 1);
			sliderValue = slider.getValue();
		}
	}

	public void addNotificationListener(NotificationListener listener) {
		broadcaster.addNotificationListener(listener, null, null);
	}

	public void sendNotification(String message) {
		// The timestamp in milliseconds fills the sequence-number argument, and the box is both
		// the source and the user data.
		Notification notification = new Notification("print#imagebox", this, System.currentTimeMillis(), message);
		notification.setUserData(this);
		broadcaster.sendNotification(notification);
	}

	public void enableButtons(boolean enabled) {
		addButton.setEnabled(enabled);
		slider.setEnabled(enabled);
	}

	public void setSeriesInstanceUID(String iuid) {
		seriesUID = iuid;
	}

	public String getSeriesInstanceUID() {
		return seriesUID;
	}

	public void addFile(File file) {
		// Keeps the slider range at 0 through size-1; after the third file, the maximum is 2.
		isLoadingFiles = true;

		files.add(file);
		slider.setMinimum(0);
		slider.setMaximum(files.size() - 1);
	}

	public File getCurrentFile() {
		// Uses the slider position; with no files, Vector.get throws.
		return files.get(slider.getValue());
	}

	/**
	 * Returns false on any exception, leaving the previous image and button state in place; the
	 * loading flag is cleared first, even if loading then fails.
	 */
	public boolean showImage(int index) {
		try {
			isLoadingFiles = false;
			File dicomFile = files.get(index);

			dicomHeader = DicomUtils.getDicomObject(files.get(index), Tag.PixelData);
			// Anonymising must happen before the header is handed to the canvas.
			checkAnonymousHeader();
			canvas.setDicomHeader(dicomHeader);

			BufferedImage image = DicomUtils.getPixelDataAsBufferedImage(dicomFile, 0.0F, 0.0F);
			canvas.setImage(image);
			canvas.setPreferredSize(new Dimension(image.getWidth(), image.getHeight()));
			canvas.repaint();

			// Controls are enabled only after a frame has loaded without error.
			this.enableButtons(true);

			return true;
		} catch (Exception e) {
			return false;
		}

	}

	public void setSelected(boolean enabled) {
		isSelected = enabled;
		// A 2-pixel red border marks the selected box; otherwise the border is 1-pixel gray.
		this.setBorder(isSelected ? BorderFactory.createLineBorder(Color.red, 2) : BorderFactory.createLineBorder(Color.gray));
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void resetImage() {
		// Clears every recorded tool, restores the canvas at fit zoom, reloads the last frame and
		// refits it.
		operations.clear();

		canvas.setZoomFitToViewport(true);
		canvas.restore();

		showImage(sliderValue);
		this.repaint();
		this.componentResized(null);
	}

	public void fitToViewport() {
		canvas.setZoomFitToViewport(true);
		this.componentResized(null);
	}

	/**
	 * All controllers turn cine mode off, but only controller 9 is recorded for replay; others
	 * reach the canvas once and are lost on the next frame change.
	 */
	public void enableController(int controller) {
		isCineMode = false;

		int components = 0;

		switch (controller) {
			// window/level
			case 9:
				try {
					// A color model with three components is taken as color, and the tool is
					// refused with a message.
					components = canvas.getImage().getColorModel().getComponentSize().length;

					if (components == 3) {
						GUIMessageDlg.showInformationMessage(null, "Not a grayscale image.");
						return;
					}

					operations.add(controller + "");
					canvas.enableController(controller);
				} catch (Exception e1) {
					GUIMessageDlg.showErrorMessage(null, "Could not initialize Window/Level tool.\n" + e1.getMessage());
					e1.printStackTrace();
				}
				break;
			default:
				canvas.enableController(controller);
				break;

		}
	}

	public void enableOverlayController(boolean enabled) {
		canvas.enableOverlayController(enabled);
	}

	/**
	 * Controllers 0 and 1 are always recorded and leave cine mode off. Controller 7 with options 0
	 * to 2, and controller 8 with options 1 and 6 to 11, are recorded and turn cine mode back on;
	 * any other option only reaches the canvas.
	 */
	public void enableController(int controller, int option) {
		isCineMode = false;

		int components = 0;

		switch (controller) {
			case 0:
			case 1:
				String operation = controller + ":" + option;

				operations.add(operation);
				canvas.enableController(controller, option);
				break;
			case 7:
				switch (option) {
					case 0:
					case 1:
					case 2:
						operation = controller + ":" + option;
						operations.add(operation);
						isCineMode = true;
						break;
					default:
						break;
				}

				canvas.enableController(controller, option);
				break;
			case 8:
				switch (option) {
					case 1:
					case 6:
					case 7:
					case 8:
					case 9:
					case 10:
					case 11:
						// Option 11 needs a grayscale image, checked the same way as controller 9.
						if (option == 11) {
							components = canvas.getImage().getColorModel().getComponentSize().length;
							if (components == 3) {
								GUIMessageDlg.showInformationMessage(null, "Not a grayscale image.");
								return;
							}
						}
						operation = controller + ":" + option;
						operations.add(operation);
						isCineMode = true;
						break;
					default:
						break;
				}
				canvas.enableController(controller, option);
				break;
			default:
				canvas.enableController(controller, option);
				break;
		}
	}

	/**
	 * Only controller and option are recorded, so replays call the two-argument form without the
	 * type.
	 */
	public void enableController(int controller, int option, int type) {
		isCineMode = false;

		canvas.enableController(controller, option, type);

		String operation = controller + ":" + option;
		operations.add(operation);
	}

	/**
	 * Color and thickness are not recorded; replays use the two-argument form.
	 */
	public void enableController(int controller, int option, Color color, int thickness) {
		isCineMode = false;

		canvas.enableController(controller, option, color, thickness);

		String operation = controller + ":" + option;
		operations.add(operation);
	}

	public void disableControllers() {
		if (canvas != null) {
			canvas.disableControllers();
		}
		// Dragging steps frames again once tools are off.
		isCineMode = true;
	}

	public CaptureCanvas getCanvas() {
		return canvas;
	}

	public DicomObject getDicomHeader() {
		return dicomHeader;
	}

	public void close() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	/**
	 * Drops the newest record, reloads the current frame, and replays the rest in their original
	 * order; with nothing recorded, it does nothing.
	 */
	public void undoOperation() {
		if (!operations.isEmpty()) {
			operations.remove(operations.size() - 1);

			showImage(slider.getValue());
			this.repaint();

			for (int i = 0; i < operations.size(); i++) {

				if (operations.get(i).contains(":")) {
					String[] array = operations.get(i).split(":");
					int controller = Integer.parseInt(array[0]);
					int option = Integer.parseInt(array[1]);
					canvas.enableController(controller, option);
				}
				else {
					int controller = Integer.parseInt(operations.get(i));
					canvas.enableController(controller);
				}
			}
		}
	}

	/**
	 * Takes effect the next time showImage loads a frame.
	 */
	public void setAnonymousHeader(DicomObject header) {
		anonymousHeader = header;
	}

	/**
	 * Copies nine patient, study and site tags from the anonymous header over the loaded one; with
	 * no anonymous header, the loaded values stay.
	 */
	private void checkAnonymousHeader() {
		if (anonymousHeader != null) {
			dicomHeader.putString(Tag.PatientName, null, anonymousHeader.getString(Tag.PatientName));
			dicomHeader.putString(Tag.PatientID, null, anonymousHeader.getString(Tag.PatientID));
			dicomHeader.putString(Tag.IssuerOfPatientID, null, anonymousHeader.getString(Tag.IssuerOfPatientID));
			dicomHeader.putString(Tag.StudyDescription, null, anonymousHeader.getString(Tag.StudyDescription));
			dicomHeader.putString(Tag.AccessionNumber, null, anonymousHeader.getString(Tag.AccessionNumber));
			dicomHeader.putString(Tag.ReferringPhysicianName, null, anonymousHeader.getString(Tag.ReferringPhysicianName));
			dicomHeader.putString(Tag.SeriesDescription, null, anonymousHeader.getString(Tag.SeriesDescription));
			dicomHeader.putString(Tag.InstitutionName, null, anonymousHeader.getString(Tag.InstitutionName));
			dicomHeader.putString(Tag.StationName, null, anonymousHeader.getString(Tag.StationName));
		}
	}

}
