/*
 * Manages an image canvas that owns ten controllers, each handling one kind of drawing or
 * interaction. initializeControllers creates them all, so it must run before any other method that
 * uses a controller. The enableController overloads choose which controllers respond to input,
 * usually by first switching others off. paintAnnotations draws every controller's layer in a
 * fixed order. The DICOM header and key-image flag are pushed into the controllers. Four
 * annotation controllers can be saved and reloaded, and one registered CanvasListener can paint
 * extra graphics.
 */
package br.com.jalnomex.lyria.viewer.canvas;

import br.com.jalnomex.lyria.config.LyriaAE;
import br.com.jalnomex.lyria.viewer.image.ProfileImageBox;
import br.com.jalnomex.lyria.viewer.image.controller.AnnotationBlockController;
import br.com.jalnomex.lyria.viewer.image.controller.FiltersController;
import br.com.jalnomex.lyria.viewer.image.controller.InkController;
import br.com.jalnomex.lyria.viewer.image.controller.MagnifierController;
import br.com.jalnomex.lyria.viewer.image.controller.MensurationController;
import br.com.jalnomex.lyria.viewer.image.controller.OperationsController;
import br.com.jalnomex.lyria.viewer.image.controller.OverlayController;
import br.com.jalnomex.lyria.viewer.image.controller.TextController;
import br.com.jalnomex.lyria.viewer.image.controller.ToolsController;
import br.com.jalnomex.lyria.viewer.image.controller.WindowLevelController;
import br.com.jalnomex.utils.ColorMappingInterface;
import br.com.jalnomex.utils.SerializableUtil;
import br.com.jalnomex.utils.UserDataUtils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.stream.FileImageInputStream;

import org.dcm4che2.data.DicomObject;

public class CaptureCanvas extends DocumentCanvas {

	/**
	 * Both constructors create this list empty. addCanvasListener keeps at most one entry in it.
	 */
	private List<CanvasListener> canvasListenerList;

	private static final long serialVersionUID = 1L;

	/**
	 * These are the codes that the enableController overloads and replayOperation accept. None of
	 * those methods matches OVERLAY_CONTROLLER, so the overlay is switched only through
	 * enableOverlayController.
	 */
	public static final int INK_CONTROLLER = 0;
	public static final int TEXT_CONTROLLER = 1;
	public static final int MENSURATION_CONTROLLER = 3;
	public static final int ANNOTATION_BLOCK_CONTROLLER = 4;
	public static final int OPERATIONS_CONTROLLER = 5;
	public static final int MAGNIFIER_CONTROLLER = 6;
	public static final int FILTERS_CONTROLLER = 7;
	public static final int TOOLS_CONTROLLER = 8;
	public static final int WINDOWLEVEL_CONTROLLER = 9;
	public static final int OVERLAY_CONTROLLER = 10;

	/**
	 * Every controller field stays null until initializeControllers runs, and each controller is
	 * built with this canvas.
	 */
	private InkController inkController;
	private TextController textController;
	private MensurationController mensurationController;
	private AnnotationBlockController annotationBlockController;
	private OperationsController operationsController;
	private MagnifierController magnifierController;
	private FiltersController filtersController;
	private ToolsController toolsController;
	private WindowLevelController windowLevelController;
	private OverlayController overlayController;

	/**
	 * Holds the last header given to setDicomHeader and is null until then.
	 */
	private DicomObject header;

	/**
	 * This flag is only stored here. The overlay picks up a new value only on updateOverlay or
	 * enableOverlayController.
	 */
	private boolean isKeyImage = false;

	/**
	 * The popup is built with the canvas, but its create() runs only when initializePopupMenu is
	 * called.
	 */
	private CaptureCanvasPopup popup = new CaptureCanvasPopup();
	/**
	 * Stays null unless setOrientationSkeleton was called, and while it is null paintAnnotations
	 * draws no orientation avatar.
	 */
	private ProfileImageBox.SliceOrientation orientation;

	public void setOrientationSkeleton(ProfileImageBox.SliceOrientation orientationSkeleton) {
		this.orientation = orientationSkeleton;
	}

	public void initializePopupMenu() {
		popup.create();
	}

	/**
	 * Passes the size and image on to DocumentCanvas. The listener list must be built in the
	 * constructor because its declaration has no initializer.
	 */
	public CaptureCanvas(BufferedImage ICS, Dimension canvasSize) {
		super(canvasSize, ICS);
		canvasListenerList = new ArrayList<CanvasListener>();
	}

	/**
	 * Sets up the same list but leaves size and image to DocumentCanvas's no-argument constructor.
	 */
	public CaptureCanvas() {
		orientation = null;
		canvasListenerList = new ArrayList<CanvasListener>();
	}

	/**
	 * Starts every controller switched off except the overlay. The final font-size call overwrites
	 * both text and measurement sizes, so it must come after both controllers exist.
	 */
	@Override
	public void initializeControllers() {

		inkController = new InkController(this);
		inkController.setEnabled(false);
		inkController.setColor(Color.red);
		inkController.setThickness(2);

		textController = new TextController(this);
		textController.setEnabled(false);
		textController.setColor(Color.yellow);
		textController.setFontSize(LyriaAE.getFontSize());
		textController.setFontStyle(Font.PLAIN);
		textController.setFontType(LyriaAE.getFontType());
		textController.setOperationMode(0);

		windowLevelController = new WindowLevelController(this);
		windowLevelController.setEnabled(false);

		magnifierController = new MagnifierController(this);
		magnifierController.setEnabled(false);

		mensurationController = new MensurationController(this);
		mensurationController.setEnabled(false);

		annotationBlockController = new AnnotationBlockController(this);
		annotationBlockController.setEnabled(false);

		operationsController = new OperationsController(this);
		operationsController.setEnabled(false);

		filtersController = new FiltersController(this);
		// Filters and tools take a submode together with their enabled flag, and 0 is passed while
		// they are off.
		filtersController.setEnabled(false, 0);

		toolsController = new ToolsController(this);
		toolsController.setEnabled(false, 0);

		overlayController = new OverlayController(this);
		overlayController.setEnabled(true);

		// Also gives measurements the configured font size, which the lines above set only for
		// text.
		setAnnotaitonFontSize(LyriaAE.getFontSize());
	}

	/**
	 * Only the four annotation controllers restore saved state. Call this after
	 * initializeControllers.
	 */
	public void loadControllers() {
		inkController.load();
		textController.load();
		mensurationController.load();
		annotationBlockController.load();
	}

	/**
	 * Mirrors loadControllers. SerializableUtil.write() comes last so that it runs after all four
	 * controller writes.
	 */
	public void writeControllers() {
		inkController.write();
		textController.write();
		mensurationController.write();
		annotationBlockController.write();
		SerializableUtil.write();
	}

	/**
	 * Pinning preferred, minimum and maximum to the same size stops layout managers that honour
	 * these hints from resizing the canvas.
	 */
	public void setDimension(Dimension dim) {
		setPreferredSize(dim);
		setMinimumSize(dim);
		setMaximumSize(dim);
	}

	/**
	 * Always returns true, whatever the controller does.
	 */
	public boolean applyOperations(Graphics g) {
		operationsController.applyOperations(g);
		return true;
	}

	/**
	 * Layers are drawn in call order, so later ones cover earlier ones: ink, text, measures,
	 * blocks, header, scale, the optional avatar, then user swatches. The cast needs a Graphics2D,
	 * which Swing painting supplies.
	 */
	public void paintAnnotations(Graphics g) {

		Graphics2D g2d = (Graphics2D) g;

		// These hints stay set on the passed graphics object for anything that later paints with
		// it.
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		inkController.paintTraces(g2d);
		textController.paintTexts(g2d);
		mensurationController.paintMeasures(g2d);
		annotationBlockController.paintBlocks(g2d);
		overlayController.paintHeader(g2d);
		overlayController.paintScale(g2d);
		if (orientation != null)
			overlayController.paintAvatar(g2d, orientation);
		paintUserCorData(g2d);
	}

	/**
	 * Draws one 40x15 swatch per user in that user's colour, starting a third of the way down at x
	 * 10 and stepping 20 px per user. On a 600 px tall canvas with three users, the swatches land
	 * at y 200, 220 and 240. Nothing is drawn for one user or none.
	 */
	private void paintUserCorData(Graphics2D g2d) {
		int h = getHeight() / 3;
		if (UserDataUtils.getUsers().size() > 1)
			for (UserDataUtils.User user : UserDataUtils.getUsers()) {
				g2d.setColor(user.getColor());
				g2d.fillRect(10, h, 40, 15);
				h += 20;
			}
	}

	/**
	 * Annotation blocks keep their own colour.
	 */
	public void setAnnotationColor(Color c) {
		inkController.setColor(c);
		textController.setColor(c);
		mensurationController.setColor(c);
	}

	/**
	 * Sets text and measurement sizes together and leaves annotation blocks untouched.
	 */
	public void setAnnotaitonFontSize(int f) {
		textController.setFontSize(f);
		mensurationController.setFontSize(f);
	}

	/**
	 * Steps the size by one with no bound, so repeated decreases can reach zero or below.
	 */
	public void increaseAnnotationFontSize() {
		textController.setFontSize(textController.getFontSize() + 1);
	}

	public void decreaseAnnotationFontSize() {
		textController.setFontSize(textController.getFontSize() - 1);
	}

	public void increaseMensurationFontSize() {
		mensurationController.setFontSize(textController.getFontSize() + 1);
	}
	
	public void decreaseMensurationFontSize() {
		mensurationController.setFontSize(textController.getFontSize() - 1);
	}

	/**
	 * Measurement lines take the same thickness as ink.
	 */
	public void setInkThickness(int t) {
		inkController.setThickness(t);
		mensurationController.setThickness(t);
	}

	public void setTextFontType(String s) {
		textController.setFontType(s);
	}

	public void setTextFontStyle(int s) {
		textController.setFontStyle(s);
	}

	public void setTextFontSize(int f) {
		textController.setFontSize(f);
	}

	/**
	 * Each of these setters reapplies all operations at once, so a change shows without a separate
	 * applyOperations call.
	 */
	public void setBrightnessValue(int brightness) {
		operationsController.setBrightness(brightness);
		operationsController.applyOperations();
	}

	public void setContrastValue(int contrast) {
		operationsController.setContrast(contrast);
		operationsController.applyOperations();
	}

	public void setNegative(boolean negative) {
		operationsController.setNegative(negative);
		operationsController.applyOperations();
	}

	public int getBrightnessValue() {
		return operationsController.getBrightness();
	}

	public int getContrastValue() {
		return operationsController.getContrast();
	}

	public boolean getNegativeState() {
		return operationsController.getNegative();
	}

	/**
	 * Zoom is read from the operations controller, while setZoom writes to the tools controller.
	 */
	public int getZoomValue() {
		return operationsController.getZoom();
	}

	/**
	 * Only the four annotation controllers receive the mode.
	 */
	public void setOperationMode(int mode) {
		inkController.setOperationMode(mode);
		textController.setOperationMode(mode);
		mensurationController.setOperationMode(mode);
		annotationBlockController.setOperationMode(mode);
	}

	/**
	 * Clears annotations and resets operations, magnifier, window level and tools before
	 * repainting. Filters, the overlay and the stored header are left as they are.
	 */
	public void restore() {

		inkController.clearInk();
		textController.clearTextAnnotation();
		operationsController.resetOperations();
		mensurationController.clearMensuration();
		annotationBlockController.clearAnnotations();
		magnifierController.resetMagnifications();
		windowLevelController.resetWindowLevel();
		toolsController.resetTools();
		repaint();
	}

	/**
	 * Turns off seven controllers first and leaves filters, tools and overlay untouched, so at
	 * most one of the seven ends up on. Annotation tools and the magnifier need zoom at exactly
	 * 100, while operations and window level do not. The method returns false with all seven off
	 * when zoom differs or the code is unhandled; for example, zoom 200 with INK_CONTROLLER gives
	 * false.
	 */
	public boolean enableController(int controller) {
		inkController.setEnabled(false);
		textController.setEnabled(false);
		mensurationController.setEnabled(false);
		operationsController.setEnabled(false);
		magnifierController.setEnabled(false);
		windowLevelController.setEnabled(false);
		annotationBlockController.setEnabled(false);

		switch (controller) {
		case INK_CONTROLLER:
			if (getZoomValue() == 100) {
				inkController.setEnabled(true);
				return true;
			}
			break;
		case TEXT_CONTROLLER:
			if (getZoomValue() == 100) {
				textController.setEnabled(true);
				return true;
			}
			break;
		case MENSURATION_CONTROLLER:
			if (getZoomValue() == 100) {
				mensurationController.setEnabled(true);
				return true;
			}
			break;
		case ANNOTATION_BLOCK_CONTROLLER:
			if (getZoomValue() == 100) {
				annotationBlockController.setEnabled(true);
				return true;
			}
			break;
		case OPERATIONS_CONTROLLER:
			operationsController.setEnabled(true);
			return true;
		case MAGNIFIER_CONTROLLER:
			if (getZoomValue() == 100) {
				magnifierController.setEnabled(true);
				return true;
			}
			break;
		case WINDOWLEVEL_CONTROLLER:
			windowLevelController.setEnabled(true);
			return true;
		}

		return false;
	}

	/**
	 * Turns off filters, tools and the four annotation controllers, but not operations, magnifier
	 * or window level. There is no zoom check here. Text receives the submode as its operation
	 * mode before being enabled. An unmatched code returns false with those six left off.
	 */
	public boolean enableController(int controller, int submode) {
		filtersController.setEnabled(false, 0);
		toolsController.setEnabled(false, 0);
		textController.setEnabled(false);
		inkController.setEnabled(false);
		mensurationController.setEnabled(false);
		annotationBlockController.setEnabled(false);

		switch (controller) {
		case TEXT_CONTROLLER:
			textController.setOperationMode(submode);
			textController.setEnabled(true);
			return true;
		case FILTERS_CONTROLLER:
			filtersController.setEnabled(true, submode);
			return true;
		case TOOLS_CONTROLLER:
			toolsController.setEnabled(true, submode);
			return true;
		default:
			return false;
		}
	}

	/**
	 * Applies a recorded tool (8) or filter (7) again to the image just shown, as after a slide
	 * change or an undo: blur takes the passes last chosen, without its dialog, and the active
	 * drawing tool stays on.
	 */
	public void replayOperation(int controller, int submode) {
		// Unlike enableController, nothing is switched off first, and any other code is ignored.
		if (controller == FILTERS_CONTROLLER)
			filtersController.applyFilter(submode);
		else if (controller == TOOLS_CONTROLLER)
			toolsController.setEnabled(true, submode);
	}

	/**
	 * The controller argument is unused and only measurement is affected. It is passed through off
	 * before on, value becomes the measurement type and submode the operation mode. Other
	 * controllers keep their state.
	 */
	public boolean enableController(int controller, int submode, int value) {
		mensurationController.setEnabled(false);
		mensurationController.setEnabled(true);
		mensurationController.setMensurationType(value);
		mensurationController.setOperationMode(submode);

		return true;
	}

	/**
	 * The controller argument is unused. Only annotation blocks are cycled off and on, then given
	 * the submode.
	 */
	public boolean enableBlockController(int controller, int submode) {
		annotationBlockController.setEnabled(false);
		annotationBlockController.setEnabled(true);
		annotationBlockController.setOperationMode(submode);
		return true;
	}

	/**
	 * Ink is configured while off and switched on last. The controller argument is unused, and
	 * other controllers keep their state.
	 */
	public boolean enableController(int controller, int submode, Color color, int thickness) {
		inkController.setEnabled(false);
		inkController.setColor(color);
		inkController.setThickness(thickness);
		inkController.setOperationMode(submode);
		inkController.setEnabled(true);
		return true;
	}

	/**
	 * Also pushes the stored key-image flag, so the overlay reflects the latest setKeyImage value.
	 */
	public boolean enableOverlayController(boolean enable) {
		overlayController.setEnabled(enable);
		overlayController.setKeyImage(isKeyImage);
		return true;
	}

	/**
	 * The stream and colour mapping are assigned after the controller is re-enabled.
	 */
	public boolean enableWindowLevelController(FileImageInputStream fiis, ColorMappingInterface l) {
		windowLevelController.setEnabled(false);
		windowLevelController.setEnabled(true);
		windowLevelController.setImageInputStream(fiis);
		windowLevelController.setColorMapping(l);
		return true;
	}

	/**
	 * Returns center at index 0 and width at index 1, the same layout setBrightnessConf reads, so
	 * a saved result can be passed back.
	 */
	public float[] getCurrentWindowCenterWidth() {
		float[] ret = new float[2];
		ret[0] = windowLevelController.getWindowCenter();
		ret[1] = windowLevelController.getWindowWidth();

		return ret;
	}

	/**
	 * The array needs at least two elements, otherwise an ArrayIndexOutOfBoundsException is
	 * thrown.
	 */
	public void setBrightnessConf(float[] brightnessConf) {
		windowLevelController.setWindowCenter(brightnessConf[0]);
		windowLevelController.setWindowWidth(brightnessConf[1]);
	}

	/**
	 * Switches off every controller except the overlay, restores the default cursor and clears
	 * DocumentCanvas's 3D-volume and polygon drawing flags.
	 */
	public void disableControllers() {
		inkController.setEnabled(false);
		textController.setEnabled(false);
		mensurationController.setEnabled(false);
		annotationBlockController.setEnabled(false);
		operationsController.setEnabled(false);
		magnifierController.setEnabled(false);
		windowLevelController.setEnabled(false);
		filtersController.setEnabled(false, 0);
		toolsController.setEnabled(false, 0);
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		setDrawVolume3D(false);
		setPolygonDraw(false);
	}

	public void setMensurationType(int mensurationType) {
		mensurationController.setMensurationType(mensurationType);
	}
	
	public void setMensureUnit(String mensureUnit) {
		mensurationController.setMensureUnit(mensureUnit);
	}

	public void setMeasureThickness(int thickness) {
		mensurationController.setThickness(thickness);
	}

	public void setMeasureColor(Color c) {
		mensurationController.setColor(c);
	}

	/**
	 * Stores the header and shares it with six controllers. Operations, magnifier, filters and
	 * tools do not receive it.
	 */
	public void setDicomHeader(DicomObject header) {
		this.header = header;
		overlayController.setDicomHeader(header);
		windowLevelController.setDicomHeader(header);
		mensurationController.setDicomHeader(header);
		annotationBlockController.setDicomHeader(header);
		inkController.setDicomHeader(header);
		textController.setDicomHeader(header);
	}

	public DicomObject getDicomHeader() {
		return header;
	}

	/**
	 * Only stores the flag. Call updateOverlay to push it to the overlay and repaint.
	 */
	public void setKeyImage(boolean isKeyImage) {
		this.isKeyImage = isKeyImage;
	}

	public void updateOverlay() {
		overlayController.setKeyImage(isKeyImage);
		repaint();
	}

	/**
	 * Class.getResource resolves the path relative to this class's package unless it starts with
	 * '/'. The hot spot is fixed at (0, 30) whatever the image size. Any failure, including a
	 * missing resource whose null URL ImageIO.read rejects, falls back to the crosshair cursor.
	 */
	public void setCustomCursor(String path, String name) {
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		BufferedImage cursorImage;

		try {
			cursorImage = ImageIO.read(this.getClass().getResource(path));

			Point hotSpot = new Point(0, 30);
			Cursor cursor = toolkit.createCustomCursor(cursorImage, hotSpot, name);

			this.setCursor(cursor);
		} catch (Exception e) {
			this.setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
			e.printStackTrace();
		}
	}

	/**
	 * Clears the list first, so each call replaces the earlier listener rather than adding one.
	 */
	public void addCanvasListener(CanvasListener canvasListener) {
		this.canvasListenerList.clear();
		this.canvasListenerList.add(canvasListener);
	}

	public void setZoom(double scale) {
		toolsController.setZoom(scale);
	}

	/**
	 * Does nothing until addCanvasListener has been called.
	 */
	public void paintExtensions(Graphics g) {
		for (CanvasListener canvasListener : canvasListenerList) {
			canvasListener.paintExtensions(g);
		}
	}

	/**
	 * The point's x and y are passed as the first and second arguments to setWindowLevel.
	 */
	public void setWLPreset(Point wl) {
		windowLevelController.setWindowLevel((int) wl.x, (int) wl.y);
	}

}
