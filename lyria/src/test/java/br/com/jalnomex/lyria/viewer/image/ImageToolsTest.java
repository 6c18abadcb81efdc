/*
 * Loads synthetic series into ImageLayoutManager boxes through the ViewerBench helpers and works
 * the viewer's tools with the same calls the toolbar makes. Each test then checks the rendered
 * pixels, the DICOM header shown or the canvas state. Each tool switch first calls
 * disableControllers, so only the chosen controller answers the events that follow. Cine playback
 * and the blur dialog do their work on other threads, so those tests poll with waitFor, which
 * gives up after five seconds.
 */
package br.com.jalnomex.lyria.viewer.image;

import static br.com.jalnomex.lyria.viewer.image.ViewerBench.*;
import static org.junit.jupiter.api.Assertions.*;

import br.com.jalnomex.lyria.config.LutConfig;
import br.com.jalnomex.lyria.dicom.utils.DicomUtils;
import br.com.jalnomex.lyria.viewer.canvas.CaptureCanvas;
import br.com.jalnomex.lyria.viewer.image.annotation.Ink;
import br.com.jalnomex.utils.ColorLut;
import br.com.jalnomex.utils.ColorMapping;
import br.com.jalnomex.utils.SerializableUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The viewer's image tools on a series loaded into a layout box, driven as GUIViewer drives them. */
class ImageToolsTest {

	@TempDir
	Path tmp;

	@AfterEach
	void close() throws Exception {
		closeFrames();
	}

	@BeforeEach
	void noSavedAnnotations() {
		// The filters test looks up ink in this cache, so each test starts from its own file.
		SerializableUtil.SERIALIZABLE_CACHE_DIR = tmp.resolve("cache.ser").toFile();
		SerializableUtil.read();
	}

	@Test
	void a2x2LayoutPlacesFourBoxesInTwoRowsAndEmptyCellsStayInert() throws Exception {
		ImageLayoutManager ilm = layout();
		ImageBox first = load(ilm, series(tmp.toFile(), "1.2.3.1", 2, true));
		ImageBox second = load(ilm, series(tmp.toFile(), "1.2.3.2", 2, true));
		run(() -> {
			// Four cells are made though only two series are loaded, so cells 2 and 3 stay empty.
			ilm.configureLayout(2, 2);
			// validate lays the cells out now, so their positions can be read right away.
			ilm.getTopLevelAncestor().validate();
		});
		assertEquals(4, ilm.getImageBoxCount());
		Component[] cells = ilm.getCenterPanel().getComponents();
		assertEquals(cells[0].getY(), cells[1].getY());
		// The third cell starts at or below the first cell's bottom and lines up with its left
		// edge, so the grid fills row by row.
		assertTrue(cells[2].getY() >= cells[0].getY() + cells[0].getHeight(), "third box on the second row");
		assertEquals(cells[0].getX(), cells[2].getX());
		// The last cell's bottom passes 90% of the panel height, so two rows take up nearly the
		// whole panel.
		assertTrue(cells[3].getY() + cells[3].getHeight() > ilm.getHeight() * 9 / 10, "two rows fill the panel");

		// the wheel over an empty cell shows nothing there and leaves its buttons off
		ImageBox empty = (ImageBox) ilm.getImageBox(2);
		// One wheel notch at (5,5) over the empty cell.
		run(() -> empty.getCanvasPanel().dispatchEvent(new MouseWheelEvent(empty.getCanvasPanel(), MouseEvent.MOUSE_WHEEL,
				System.currentTimeMillis(), 0, 5, 5, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1)));
		assertNull(empty.getCanvas().getImage());
		// The first button of an empty box stays disabled.
		assertFalse(empty.getButtonsPanel().getComponent(0).isEnabled());
		// and Ctrl+wheel there zooms nothing, without throwing
		run(() -> empty.getCanvasPanel().dispatchEvent(new MouseWheelEvent(empty.getCanvasPanel(), MouseEvent.MOUSE_WHEEL,
				System.currentTimeMillis(), InputEvent.CTRL_DOWN_MASK, 5, 5, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -1)));

		// closing the first box leaves an empty cell before the second; the W/L button still
		// reaches every box after it
		run(() -> first.handleRemoveImageBoxAction());
		// The emptied first cell reports the series UID NONE, and the loop below still reaches the
		// second box past it.
		assertEquals("NONE", ilm.getImageBox(0).getSeriesInstanceUID());
		run(() -> {
			for (int i = 0; i < ilm.getImageBoxCount(); i++) {
				ilm.getImageBox(i).disableControllers();
				ilm.getImageBox(i).enableWindowLevelController(ColorMapping.ORIGINAL);
			}
		});
		// The second box shows the cursor named Windowing, so its window/level controller was
		// switched on.
		assertEquals("Windowing", second.getCanvas().getCursor().getName());
	}

	@Test
	void wheelDragAndSliderMoveThroughTheSlices() throws Exception {
		ImageBox box = load(layout(), series(tmp.toFile(), "1.2.3.3", 3, true));
		Component panel = box.getCanvasPanel();
		// One wheel notch forward moves from instance .1 to .2.
		run(() -> panel.dispatchEvent(new MouseWheelEvent(panel, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0,
				5, 5, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1)));
		assertEquals("1.2.3.3.2", box.getCanvas().getDicomHeader().getString(org.dcm4che2.data.Tag.SOPInstanceUID));
		// A 10-pixel downward drag moves one slice further, to .3.
		drag(panel, 50, 50, 50, 60);
		assertEquals("1.2.3.3.3", box.getDicomHeader().getString(org.dcm4che2.data.Tag.SOPInstanceUID));
		// The slider counts from zero: value 0 shows instance .1.
		run(() -> box.slider.setValue(0));
		assertEquals("1.2.3.3.1", box.getDicomHeader().getString(org.dcm4che2.data.Tag.SOPInstanceUID));
	}

	@Test
	void windowLevelDragAndPresetChangeTheRenderedGreys() throws Exception {
		ImageLayoutManager ilm = layout();
		ImageBox box = load(ilm, series(tmp.toFile(), "1.2.3.4", 1, true));
		CaptureCanvas canvas = box.getCanvas();
		int before = grey(canvas, 40, 32);
		run(() -> {
			box.disableControllers();
			box.enableWindowLevelController(ColorMapping.ORIGINAL);
		});
		// A 50-pixel upward drag changes the window, so the grey at the same pixel must change.
		drag(canvas, 200, 200, 200, 150);
		assertNotEquals(before, grey(canvas, 40, 32));

		// preset: centre 500, width 200 puts 330 (x = 20) below and 650 (x = 40) above the window
		run(() -> canvas.setWLPreset(new Point(500, 200)));
		// The window runs from 500 − 100 = 400 to 600, so 330 renders black and 650 white.
		assertEquals(0, grey(canvas, 20, 32));
		assertEquals(255, grey(canvas, 40, 32));

		// a series whose header names no window still windows by drag
		ImageBox bare = load(ilm, series(tmp.toFile(), "1.2.3.5", 1, false));
		run(() -> {
			bare.disableControllers();
			bare.enableWindowLevelController(ColorMapping.ORIGINAL);
		});
		int start = grey(bare.getCanvas(), 40, 32);
		// A 200-pixel sideways drag must still change the grey when the header gives no window to
		// start from.
		drag(bare.getCanvas(), 100, 200, 300, 200);
		assertNotEquals(start, grey(bare.getCanvas(), 40, 32));
	}

	@Test
	void afterAResetTheNextWindowDragStartsFromTheHeaderWindow() throws Exception {
		ImageBox box = load(layout(), series(tmp.toFile(), "1.2.3.12", 1, true));
		CaptureCanvas canvas = box.getCanvas();
		run(() -> {
			box.disableControllers();
			box.enableWindowLevelController(ColorMapping.ORIGINAL);
		});
		drag(canvas, 200, 200, 200, 150);
		// the layout's Reset leaves the window/level tool on in the boxes it does not make current
		run(() -> box.resetImage());
		drag(canvas, 200, 200, 205, 200);
		float[] centreWidth = canvas.getCurrentWindowCenterWidth();
		// The width stays within 100 of 2000 after the reset and a 5-pixel drag, so the drag
		// started from the header window and not from the one the first drag left.
		assertEquals(2000, centreWidth[1], 100, "width");
	}

	@Test
	void colourMapsPaintTheSliceInColour() throws Exception {
		ImageBox box = load(layout(), series(tmp.toFile(), "1.2.3.6", 1, true));
		CaptureCanvas canvas = box.getCanvas();
		int grey = grey(canvas, 40, 32);
		run(() -> {
			box.disableControllers();
			box.enableWindowLevelController(ColorMapping.HOT_COULD);
		});
		Color hot = new Color(canvas.getImage().getRGB(40, 32));
		// With HOT_COULD the same pixel must have unequal red, green and blue, so it is coloured.
		assertFalse(hot.getRed() == hot.getGreen() && hot.getGreen() == hot.getBlue(), hot.toString());

		// a LUT of the colour menu: reset, then the LUT maps each grey level to its colour
		LutConfig.loadLutFilters();
		ColorLut lut = LutConfig.lutList.get(0);
		run(() -> {
			box.disableControllers();
			// Reset comes before the LUT, so the grey read earlier is the LUT index for this
			// pixel.
			box.resetImage();
			box.enableWindowLevelController(lut);
		});
		int[] rgb = lut.getLut()[grey];
		// The LUT row for that grey holds its red, green and blue, and the canvas pixel must be
		// exactly that colour.
		assertEquals(new Color(rgb[0], rgb[1], rgb[2]).getRGB(), canvas.getImage().getRGB(40, 32));
	}

	@Test
	void multiFramePlaysPausesStopsAndGivesWayToTheNextSlice() throws Exception {
		File cine = new File(tmp.toFile(), "cine.dcm");
		File next = new File(tmp.toFile(), "next.dcm");
		DicomUtils.writeDicomObject(slice("1.2.3.7", 1, 10, true, 3), cine);
		DicomUtils.writeDicomObject(slice("1.2.3.7", 2, 1500, true, 1), next);
		ImageBox box = load(layout(), cine, next);
		CaptureCanvas canvas = box.getCanvas();
		int frame0 = grey(canvas, 0, 32);
		assertTrue(box.playButton.isEnabled());

		run(() -> box.playButton.doClick());
		// Frames change asynchronously, so the test polls until column 0 differs from the first
		// frame's grey.
		waitFor(() -> grey(canvas, 0, 32) != frame0);
		run(() -> box.pauseButton.doClick());
		BufferedImage paused = canvas.getImage();
		Thread.sleep(200);
		// While paused the canvas keeps the same image object for 200 ms, so no new frame was
		// drawn.
		assertSame(paused, canvas.getImage());

		run(() -> box.stopButton.doClick());
		// Stop returns to the first frame and leaves Play enabled for another run.
		waitFor(() -> grey(canvas, 0, 32) == frame0);
		assertTrue(box.playButton.isEnabled());

		// scrolling away from a playing cine leaves the next slice on screen
		run(() -> box.playButton.doClick());
		waitFor(() -> grey(canvas, 0, 32) != frame0);
		// Moving to slice 2 during playback must stop the cine from painting over it: the grey
		// stays the same for 300 ms and is the bright slice's.
		run(() -> box.slider.setValue(1));
		int shown = grey(canvas, 0, 32);
		Thread.sleep(300);
		assertEquals(shown, grey(canvas, 0, 32));
		assertTrue(shown > 150, "slice 2 is bright: " + shown);
	}

	@Test
	void flipInvertRotateEqualiseThenUndoAndReset() throws Exception {
		ImageBox box = load(layout(), series(tmp.toFile(), "1.2.3.8", 1, true));
		CaptureCanvas canvas = box.getCanvas();
		// The series is a ramp across the columns, so the left and right edges differ.
		int left = grey(canvas, 0, 32), right = grey(canvas, 63, 32);
		tool(box, 6); // flip horizontal
		assertEquals(right, grey(canvas, 0, 32));
		tool(box, 10); // invert
		// Invert turns grey g into 255 − g on the flipped image.
		assertEquals(255 - right, grey(canvas, 0, 32));
		// Undo removes only the invert and leaves the flip.
		run(() -> box.undoOperation());
		assertEquals(right, grey(canvas, 0, 32));
		// Reset drops the flip too, bringing back the original left edge.
		run(() -> box.resetImage());
		assertEquals(left, grey(canvas, 0, 32));

		tool(box, 9); // rotate right: the columns' ramp now runs down the rows
		// After the right turn two pixels in one row match and two in one column differ, so the
		// ramp runs down the rows.
		assertEquals(grey(canvas, 10, 5), grey(canvas, 50, 5));
		assertNotEquals(grey(canvas, 10, 5), grey(canvas, 10, 55));
		// Reset before equalising, so it works on the unturned ramp: the right edge goes white and
		// the left near black.
		run(() -> box.resetImage());
		tool(box, 11); // histogram equalisation spreads the ramp over the whole grey range
		assertEquals(255, grey(canvas, 63, 5));
		assertTrue(grey(canvas, 0, 5) < 10);
	}

	@Test
	void zoomInOutAndOriginal() throws Exception {
		ImageBox box = load(layout(), series(tmp.toFile(), "1.2.3.9", 1, true));
		CaptureCanvas canvas = box.getCanvas();
		// Original first, so zooming in starts from scale 1.0.
		run(() -> box.enableZoomController(4)); // original
		run(() -> {
			box.disableControllers();
			box.fitToViewport();
			box.enableZoomController(2); // in
		});
		// Zooming in multiplies the scale by 1.1, and the preferred width follows as (int)(SIZE ×
		// 1.1).
		assertEquals(1.1, canvas.getZoomScale(), 1e-6);
		assertEquals((int) (SIZE * 1.1), canvas.getPreferredSize().width);
		run(() -> {
			box.fitToViewport();
			box.enableZoomController(3); // out
			box.enableZoomController(4);
		});
		// Zooming out and then original ends at scale 1.0 with a preferred width of SIZE.
		assertEquals(1.0, canvas.getZoomScale(), 1e-6);
		assertEquals(SIZE, canvas.getPreferredSize().width);
	}

	@Test
	void zoomingOutOverAndOverKeepsTheImageOnScreen() throws Exception {
		ImageBox box = load(layout(), series(tmp.toFile(), "1.2.3.13", 1, true));
		CaptureCanvas canvas = box.getCanvas();
		Component panel = box.getCanvasPanel();
		try {
			run(() -> box.enableZoomController(4));
			// Fifteen zoom-outs in a row, after which the scale and the width must both stay above
			// zero.
			for (int i = 0; i < 15; i++) {
				run(() -> {
					box.disableControllers();
					box.fitToViewport();
					box.enableZoomController(3); // out
				});
			}
			assertTrue(canvas.getZoomScale() > 0, "toolbar scale " + canvas.getZoomScale());
			assertTrue(canvas.getPreferredSize().width > 0, "toolbar width " + canvas.getPreferredSize().width);

			// Ctrl+wheel towards the user zooms out too
			run(() -> box.enableZoomController(4));
			for (int i = 0; i < 15; i++) {
				// Ctrl with a positive wheel rotation is the wheel's zoom out.
				run(() -> panel.dispatchEvent(new MouseWheelEvent(panel, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(),
						InputEvent.CTRL_DOWN_MASK, 5, 5, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1)));
			}
			assertTrue(canvas.getZoomScale() > 0, "wheel scale " + canvas.getZoomScale());
			assertTrue(canvas.getPreferredSize().width > 0, "wheel width " + canvas.getPreferredSize().width);
		} finally {
			// Scale 1.0 is restored even when an assertion fails.
			run(() -> box.enableZoomController(4));
		}
	}

	@Test
	void filtersStayOnTheNextSliceWithoutTheirDialogOrStoppingTheActiveTool() throws Exception {
		File[] files = series(tmp.toFile(), "1.2.3.10", 2, true);
		ImageBox box = load(layout(), files);
		CaptureCanvas canvas = box.getCanvas();

		tool(box, -3); // edge: a ramp has no edges inside
		assertEquals(0, grey(canvas, 32, 32));
		run(() -> box.resetImage());

		// blur: its dialog asks the amount once; OK keeps the slider's 50, i.e. 25 passes
		AtomicInteger dialogs = new AtomicInteger();
		// The blur dialog waits for OK, so this thread polls every 20 ms for a showing SliderBlur
		// and clicks its ok button on the Swing event thread.
		Thread okClicker = new Thread(() -> {
			boolean showing = false;
			while (!Thread.currentThread().isInterrupted()) {
				SliderBlur shown = null;
				for (Window w : Window.getWindows()) {
					if (w instanceof SliderBlur && w.isShowing()) {
						shown = (SliderBlur) w;
					}
				}
				if (shown != null && !showing) {
					dialogs.incrementAndGet();
					SwingUtilities.invokeLater(shown.ok::doClick);
				}
				// showing remembers the last poll, so a dialog that stays up over several polls is
				// counted once.
				showing = shown != null;
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		okClicker.start();
		try {
			int edge = grey(canvas, 32, 0);
			tool(box, -1);
			// The blur darkens the top-edge pixel at (32, 0).
			assertTrue(grey(canvas, 32, 0) < edge);

			run(() -> {
				box.disableControllers();
				box.enableInkController(0, Color.red, 2);
				// The tool switch and the move to slice 2 happen in one task; the blur must reach
				// slice 2 with no second dialog while the ink tool stays active.
				box.slider.setValue(1);
			});
			assertEquals(1, dialogs.get());
			// Slice 2's unfiltered value at (32, 0), read straight from its file, band 0.
			int plain = DicomUtils.getPixelDataAsBufferedImage(files[1], 0, 0).getRaster().getSample(32, 0, 0);
			assertTrue(grey(canvas, 32, 0) < plain, "slice 2 blurred too");
			drag(canvas, 100, 100, 150, 150);
			// The drag after the slide goes to the ink tool and gives one trace.
			assertEquals(1, ((Ink) SerializableUtil.findObject("ink")).getTracesCount());
		} finally {
			// The clicker is interrupted whether the assertions pass or not, and it returns at its
			// next check or sleep.
			okClicker.interrupt();
		}
	}

	@Test
	void theMagnifierDrawsItsFramedLensAtThePointer() throws Exception {
		ImageBox box = load(layout(), series(tmp.toFile(), "1.2.3.11", 1, true));
		CaptureCanvas canvas = box.getCanvas();
		run(() -> {
			box.disableControllers();
			box.enableMagnifierController();
		});
		int cx = canvas.getWidth() / 2, cy = canvas.getHeight() / 2;
		// The lens is 30% of the canvas each way, centred on the pointer.
		int w = (int) (canvas.getWidth() * 0.3f), h = (int) (canvas.getHeight() * 0.3f);
		Point at = edt(() -> {
			mouse(canvas, MouseEvent.MOUSE_MOVED, cx, cy);
			// sync flushes the drawing to the screen before the location for the capture is taken.
			canvas.getToolkit().sync();
			return canvas.getLocationOnScreen();
		});
		// the lens's top edge: one dark grey line across the ramp, 30 % of the canvas wide
		BufferedImage row = new java.awt.Robot().createScreenCapture(new java.awt.Rectangle(at.x + cx - w / 2, at.y + cy - h / 2, w, 1));
		for (int x = 0; x < w; x++) {
			assertEquals(Color.darkGray.getRGB(), row.getRGB(x, 0), "at " + x);
		}
	}

	/** A toolbar tool (0..11) as GUIViewer runs it; -1 - n is filter n (0 blur, 1 sharpen, 2 edge). */
	private static void tool(ImageBox box, int op) throws Exception {
		run(() -> {
			box.disableControllers();
			if (op >= 0) {
				box.enableToolsController(op);
			} else {
				// -1 − op maps −1, −2 and −3 to filters 0, 1 and 2.
				box.enableFiltersController(-1 - op);
			}
		});
	}

	private static void waitFor(BooleanSupplier condition) throws Exception {
		// The five-second limit counts from the call, and the condition is checked every 10 ms.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			// Fails with "timed out" instead of hanging when the condition never comes true.
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(10);
		}
	}
}
