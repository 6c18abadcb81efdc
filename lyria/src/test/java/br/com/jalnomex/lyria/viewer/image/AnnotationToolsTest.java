/*
 * Works the annotation tools of one ImageBox through synthetic mouse and key events, then reads
 * back what each tool stored. Each kind of annotation is fetched by name through SerializableUtil,
 * whose cache file is pointed into the test's temporary folder and read before every test. Most
 * coordinates are given in image pixels and turned into canvas pixels through px, because the
 * canvas need not be drawn at the image's size. The text tests use raw canvas pixels instead.
 */
package br.com.jalnomex.lyria.viewer.image;

import static br.com.jalnomex.lyria.viewer.image.ViewerBench.*;
import static org.junit.jupiter.api.Assertions.*;

import br.com.jalnomex.lyria.dicom.utils.DicomUtils;
import br.com.jalnomex.lyria.viewer.canvas.CaptureCanvas;
import br.com.jalnomex.lyria.viewer.image.annotation.Block;
import br.com.jalnomex.lyria.viewer.image.annotation.Ink;
import br.com.jalnomex.lyria.viewer.image.annotation.Measure;
import br.com.jalnomex.lyria.viewer.image.annotation.Mensuration;
import br.com.jalnomex.lyria.viewer.image.annotation.TextAnnotation;
import br.com.jalnomex.utils.SerializableUtil;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Ink, text, measurements, annotation blocks and the overlay on a loaded slice, and how they are saved. */
class AnnotationToolsTest {

	@TempDir
	Path tmp;

	private ImageLayoutManager ilm;
	private ImageBox box;
	private CaptureCanvas canvas;
	/** Canvas pixels per image pixel. */
	private double k;

	/**
	 * Runs after every test, failed ones included.
	 */
	@AfterEach
	void close() throws Exception {
		closeFrames();
	}

	@BeforeEach
	void loadASlice() throws Exception {
		// The cache file is set before read, so every annotation found later comes from this
		// test's own file.
		SerializableUtil.SERIALIZABLE_CACHE_DIR = tmp.resolve("cache.ser").toFile();
		SerializableUtil.read();
		ilm = layout();
		box = load(ilm, series(tmp.toFile(), "1.2.4.1", 1, true));
		canvas = box.getCanvas();
		// One factor serves both axes, so px is used for x and y alike.
		k = canvas.getWidth() / (double) SIZE;
	}

	/** Image pixel n on the canvas. */
	private int px(double n) {
		// Rounds to the nearest canvas pixel; with k = 2.5, image pixel 10 becomes canvas pixel
		// 25.
		return (int) Math.round(n * k);
	}

	private Mensuration measures() {
		// Measures of every kind share the one object stored as mensuration, indexed in the order
		// they were drawn.
		return (Mensuration) SerializableUtil.findObject("mensuration");
	}

	/**
	 * In these tests mode 0 draws, 1 erases and 2 turns, and type 0 is a length, 1 an angle, 2 a
	 * rectangle, 4 a square and 5 a circle. Disabling first leaves only the new controller
	 * listening.
	 */
	private void measure(int mode, int type) throws Exception {
		run(() -> {
			box.disableControllers();
			box.enableMensurationController(mode, type);
		});
	}

	@Test
	void lengthsAndAreasCountThePixelSpacing() throws Exception {
		measure(0, 0); // length: 20 pixels of 0.5 mm
		drag(canvas, px(10), px(10), px(30), px(10));
		measure(0, 2); // rectangle 1 cm x 2 cm
		drag(canvas, px(10), px(10), px(30), px(50));
		measure(0, 5); // circle of 2 cm across
		drag(canvas, px(10), px(10), px(60), px(50));
		Mensuration m = measures();
		assertEquals(3, m.getMeasuresCount());
		// 20 image pixels at 0.5 mm give 10 mm, and the rectangle's 20×40 pixels are 1 cm × 2 cm,
		// so its value 2.0 is an area in cm².
		assertEquals(10.0, m.getMeasure(0).getValueMeasure(), 0.1);
		assertEquals("mm", m.getMeasure(0).getMeasureUnit());
		assertEquals(2.0, m.getMeasure(1).getValueMeasure(), 0.03);
		// The circle's drag is 50 wide and 40 high, and the value shows its diameter follows the
		// 40-pixel side: 2 cm across, an area of π cm².
		assertEquals(Math.PI, m.getMeasure(2).getValueMeasure(), 0.03);
		assertEquals("cm\u00b2", m.getMeasure(2).getMeasureUnit());
	}

	@Test
	void anAngleIsStoredOnceAndASquareWhereItWasDrawn() throws Exception {
		measure(0, 1);
		drag(canvas, px(10), px(40), px(30), px(40));
		drag(canvas, px(30), px(40), px(30), px(20));
		// The two drags together count as a single measure, the second arm starting where the
		// first ended.
		assertEquals(1, measures().getMeasuresCount());
		// An arm from (10,40) to (30,40) and one from (30,40) up to (30,20) meet at a right angle.
		assertEquals(90.0, measures().getMeasure(0).getValueMeasure(), 0.5);

		// square dragged up and to the left, wider than high: its side is the height, against the
		// press point
		measure(0, 4);
		drag(canvas, px(50), px(50), px(10), px(30));
		Measure square = measures().getMeasure(1);
		// The drag is 40 wide and 20 high, so the side is 20; anchored at the press point (50,50)
		// and going up and left, the square spans 30..50 on both axes.
		int side = px(50) - px(30);
		assertEquals(px(50) - side, square.getShape().getBounds2D().getX(), 0.01);
		assertEquals(px(30), square.getShape().getBounds2D().getY(), 0.01);
		assertEquals(side, square.getShape().getBounds2D().getWidth(), 0.01);
	}

	@Test
	void aRectangleTurnedBackwardsKeepsItsAngle() throws Exception {
		measure(0, 2);
		drag(canvas, px(20), px(30), px(40), px(40));
		// about its top-left corner, from the right edge to a quarter turn the other way
		measure(2, 0);
		// The three-point drag starts on the right edge and swings past the corner, and a quarter
		// turn the other way is stored as 270 degrees, within 2.
		drag(canvas, px(40), px(35), px(30), px(25), px(25), px(10));
		assertEquals(270.0, measures().getMeasure(0).getRotateDegree(), 2.0);
	}

	@Test
	void aLineTurnsAboutItsOwnMiddleAfterARectangleTurned() throws Exception {
		measure(0, 2);
		drag(canvas, px(20), px(30), px(40), px(40));
		measure(2, 0);
		// The rectangle is turned first, so a rotated measure already sits in the list when the
		// line is drawn.
		drag(canvas, px(40), px(35), px(35), px(45));
		measure(0, 0);
		drag(canvas, px(10), px(50), px(30), px(50));
		// a quarter turn from its right end: upright, still through its middle
		measure(2, 0);
		// The line from (10,50) to (30,50) has its middle at (20,50); after the quarter turn it
		// stands 20 pixels tall, centred on that same point, within 2 canvas pixels.
		drag(canvas, px(30), px(50), px(25), px(55), px(20), px(60));
		Rectangle2D line = measures().getMeasure(1).getShape().getBounds2D();
		assertEquals(px(20), line.getCenterX(), 2);
		assertEquals(px(50), line.getCenterY(), 2);
		assertEquals(px(20), line.getHeight(), 2);
	}

	@Test
	void eraseHitsARisingLineAfterAPaintAndPastAnUnfinishedAngle() throws Exception {
		measure(0, 0);
		drag(canvas, px(10), px(50), px(50), px(10));
		// The render sits between drawing and erasing, so the erase runs after a paint.
		run(() -> canvas.getModifiedBufferedImage());
		measure(0, 1);
		// Only the first arm of the angle is drawn, so the angle is still unfinished when the
		// erase comes.
		drag(canvas, px(5), px(60), px(15), px(60));
		measure(1, 0);
		// (20,40) lies on the line from (10,50) to (50,10), since x + y = 60 along it, so pressing
		// there must erase measure 0.
		drag(canvas, px(20), px(40));
		assertTrue(measures().getMeasure(0).isErased());
	}

	@Test
	void textIsTypedEditedAndModifiedInPlace() throws Exception {
		run(() -> {
			box.disableControllers();
			box.enableTextController(0);
		});
		// The text box is dragged out over canvas pixels 100..300 by 100..140.
		drag(canvas, 100, 100, 300, 140);
		type("abcd");
		key(KeyEvent.VK_LEFT);
		key(KeyEvent.VK_LEFT);
		// Two Left presses put the caret between b and c, so Delete removes c and abcd becomes
		// abd.
		key(KeyEvent.VK_DELETE);
		// (200,300) is outside the text box, and clicking there finishes the text and stores it.
		click(200, 300); // ends the text
		TextAnnotation texts = (TextAnnotation) SerializableUtil.findObject("text");
		assertEquals(1, texts.getTextsCount());
		assertEquals("abd", texts.getText(0).getStringBuffer().toString());

		run(() -> {
			box.disableControllers();
			box.enableTextController(2);
		});
		// In mode 2 a click inside the stored text reopens it, and the typed e lands at the end:
		// abde, still one text.
		click(110, 110);
		type("e");
		click(200, 300);
		assertEquals(1, texts.getTextsCount());
		assertEquals("abde", texts.getText(0).getStringBuffer().toString());

		// erase after modify shows the erase cursor, not the one of the mode before
		run(() -> {
			box.disableControllers();
			box.enableTextController(1);
		});
		assertEquals(Cursor.CROSSHAIR_CURSOR, canvas.getCursor().getType());
	}

	@Test
	void inkThicknessAndEveryBoxsInkSurviveWriteAndRead() throws Exception {
		// The second series is loaded before the 1x2 layout is set, so both boxes hold an image
		// when the ink is drawn.
		ImageBox second = load(ilm, series(tmp.toFile(), "1.2.4.2", 1, true));
		run(() -> {
			ilm.configureLayout(1, 2);
		});
		settle(ilm);
		run(() -> {
			for (int i = 0; i < ilm.getImageBoxCount(); i++) {
				ilm.getImageBox(i).disableControllers();
				ilm.getImageBox(i).enableInkController(0, Color.red, 4);
			}
		});
		// Each drag makes one trace: three points in the first box and two in the second.
		drag(canvas, 100, 100, 150, 150, 200, 120);
		drag(second.getCanvas(), 50, 50, 80, 90);
		// GUIViewer.terminate
		run(() -> {
			for (AbstractImageBox b : ilm.getImageBoxVector()) {
				// Every box writes its own annotations, and both traces must end up in the one ink
				// object read back.
				b.writeAnnotations();
			}
		});
		// The cache is loaded again from the file before the lookup.
		SerializableUtil.read();
		Ink ink = (Ink) SerializableUtil.findObject("ink");
		assertEquals(2, ink.getTracesCount());
		// The width of 4 given to enableInkController is kept through the write and the read.
		assertEquals(4f, ink.getTrace(0).getStroke().getLineWidth());
	}

	@Test
	void blockVerticesMoveOnlyWhenPicked() throws Exception {
		run(() -> {
			box.disableControllers();
			box.enableAnnotationBlockController(0);
		});
		drag(canvas, px(10), px(10), px(30), px(30));
		Block blocks = (Block) SerializableUtil.findObject("block");
		assertEquals(1, blocks.getBlockCount());
		run(() -> {
			box.disableControllers();
			box.enableAnnotationBlockController(2);
		});
		drag(canvas, px(30), px(30), px(40), px(45)); // a corner moves
		// The drag is given in canvas pixels through px, while the corner is compared as the image
		// point (40,45).
		assertTrue(blocks.getBlock(0).getPoints().contains(new Point(40, 45)), blocks.getBlock(0).getPoints().toString());
		drag(canvas, px(55), px(55), px(50), px(58)); // far from every corner: nothing moves
		assertTrue(blocks.getBlock(0).getPoints().contains(new Point(40, 45)), blocks.getBlock(0).getPoints().toString());
		// The point where the far drag ended must not appear, so a press away from every corner
		// moves nothing.
		assertFalse(blocks.getBlock(0).getPoints().contains(new Point(50, 58)));
	}

	@Test
	void theOverlayToggleShowsAndHidesTheHeaderText() throws Exception {
		// With the overlay on, the header text leaves pure white pixels in the top-left corner.
		assertTrue(whiteInCorner() > 0);
		run(() -> ilm.enableOverlay(false));
		assertEquals(0, whiteInCorner());
	}

	@Test
	void aTiltedSliceWithoutItsOrientationAvatarStillPaints() throws Exception {
		DicomObject tilted = slice("1.2.4.3", 1, 10, true, 1);
		// Row and column direction cosines a little off the axes, so the slice is not exactly
		// axial.
		tilted.putString(Tag.ImageOrientationPatient, VR.DS, "0.9998\\0.02\\0\\-0.02\\0.9998\\0");
		File file = tmp.resolve("tilted.dcm").toFile();
		DicomUtils.writeDicomObject(tilted, file);
		CaptureCanvas c = load(layout(), file).getCanvas();
		// The axial skeleton is set on a slice that is not exactly axial, and painting must still
		// return an image.
		run(() -> c.setOrientationSkeleton(ProfileImageBox.SliceOrientation.AXIAL));
		assertNotNull(edt(() -> c.getModifiedBufferedImage()));
	}

	@Test
	void anAxialSliceAtTheOriginPaintsItsHeader() throws Exception {
		DicomObject origin = slice("1.2.4.4", 1, 10, true, 1);
		// The slice is placed with x and y at 0, and its header must still paint.
		origin.putString(Tag.ImagePositionPatient, VR.DS, "0\\0\\5");
		File file = tmp.resolve("origin.dcm").toFile();
		DicomUtils.writeDicomObject(origin, file);
		CaptureCanvas c = load(layout(), file).getCanvas();
		assertNotNull(edt(() -> c.getModifiedBufferedImage()));
	}

	/**
	 * Counts pure white pixels in the 150×60 top-left corner of the rendered image; & 0xffffff
	 * masks off alpha.
	 */
	private int whiteInCorner() throws Exception {
		BufferedImage shot = edt(() -> canvas.getModifiedBufferedImage());
		int white = 0;
		for (int y = 0; y < 60; y++) {
			for (int x = 0; x < 150; x++) {
				white += (shot.getRGB(x, y) & 0xffffff) == 0xffffff ? 1 : 0;
			}
		}
		return white;
	}

	/**
	 * Press and release at one point with no motion between, sent together in one run call.
	 */
	private void click(int x, int y) throws Exception {
		run(() -> {
			mouse(canvas, MouseEvent.MOUSE_PRESSED, x, y);
			mouse(canvas, MouseEvent.MOUSE_RELEASED, x, y);
		});
	}

	/**
	 * Each character goes as KEY_TYPED straight to the canvas's key listeners, so the text tool
	 * works without holding the keyboard focus.
	 */
	private void type(String s) throws Exception {
		run(() -> {
			for (char c : s.toCharArray()) {
				for (KeyListener l : canvas.getKeyListeners()) {
					l.keyTyped(new KeyEvent(canvas, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c));
				}
			}
		});
	}

	/**
	 * Presses carry a key code and no character, as the arrow and Delete keys do.
	 */
	private void key(int code) throws Exception {
		run(() -> {
			for (KeyListener l : canvas.getKeyListeners()) {
				l.keyPressed(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED));
			}
		});
	}
}
