/*
 * Opens RtCase's stored CT series and structure set once for the whole class through
 * GUIRTViewerFrame.afterSplash, then drives the structure panel's toolbar buttons, dialogs and the
 * axial box's mouse handlers on the event thread. Results are checked by the pixel area each ROI's
 * outlines cover on a slice, through area. All tests share one panel and one structure manager m,
 * so ROIs made by one test remain for the others; the tests that draw first make a ROI of their
 * own with roi, which selects it so the tools paint into it. Teardown restores the brush size,
 * disposes every window, lets the process exit again and drops the DICOMDIR instance.
 */
package br.com.sellefen.lyria.dvd;

import static br.com.sellefen.lyria.dvd.RtCase.onEdt;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.jalnomex.dicom.DicomRTStructureManager;
import br.com.jalnomex.dicom.DicomRTStructureManager.ROI;
import br.com.jalnomex.lyria.dicom.utils.DicomUtils;
import br.com.jalnomex.lyria.dicom.utils.LyriaDicomDirHandler;
import br.com.jalnomex.lyria.rt.Contour;
import br.com.jalnomex.lyria.utils.SetUtil;
import br.com.jalnomex.lyria.viewer.image.ProfileImageBox;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.Tag;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The contouring tools of the structure panel on a case opened from the archive (Open mode): each
 * changes the structure set as it should.
 */
class RtContouringTest {

	/**
	 * Static so one directory serves the whole class; it holds the archive RtCase.store writes.
	 */
	@TempDir
	static File storage;
	static GUIRTStructurePanel panel;
	/**
	 * Captured at open; templateStartsANewStructureSet swaps the panel's manager and puts this one
	 * back, so every test reads the same m.
	 */
	static DicomRTStructureManager m;
	static ProfileImageBox axial;
	/**
	 * The brush diameter found at open, put back by close.
	 */
	static int diameter;

	@BeforeAll
	static void open() throws Exception {
		// settings comes first: it sets the storage directory to storage before store writes the
		// CT slices, the structure set (true) and their DICOMDIR.
		RtCase.settings(storage);
		RtCase.store(true);
		onEdt(() -> {
			// afterSplash gives back a task, run here on the event thread, that opens the study in
			// Open mode.
			GUIRTViewerFrame.afterSplash(new String[] { RtCase.STUDY, "0", "0", "Open" }).run();
			return null;
		});
		// openedPanel asserts exactly one frame and waits until the background download has ended
		// and the toolbar shows.
		panel = RtCase.openedPanel();
		diameter = br.com.jalnomex.lyria.config.LyriaRTConfigUtil.DIAMETER;
		m = panel.dicomRTStructureManager;
		axial = panel.axialProfileImage;
	}

	@AfterAll
	static void close() {
		// the brush size is a saved setting
		brushSize(diameter);
		RtCase.closeAll();
		RtCase.allowExit();
		LyriaDicomDirHandler.deleteInstance();
	}

	// ---- helpers ----

	/** A new empty ROI, selected, as the new-ROI dialog leaves it. */
	static ROI roi(String name) {
		// The same steps the new-ROI dialog takes: the ROI is added before it is selected and made
		// visible.
		return onEdt(() -> {
			ROI r = m.generateROI();
			r.setRoiName(name);
			r.setRoiType(ROI.RoiType.ORGAN);
			m.addRoi(r);
			m.setSelectedROI(r);
			m.setSelectedToVisualization(r, true);
			return r;
		});
	}

	/**
	 * First ROI whose name equals the given one exactly; null when none does.
	 */
	static ROI named(String name) {
		for (ROI r : m.getStructures()) {
			if (name.equals(r.getRoiName())) {
				return r;
			}
		}
		return null;
	}

	/** Pixels inside the ROI's outlines on the slice. */
	static int area(DicomRTStructureManager model, ROI roi, int slice) {
		// Comparing the outlines with themselves, element 1 of compareArea's result is taken as
		// their area; a slice with no outline gives 0 without calling it.
		List<Contour> c = model.getPlotPoints(roi, slice);
		return c.isEmpty() ? 0 : SetUtil.compareArea(c, c, axial)[1];
	}

	static void slice(int index) {
		onEdt(() -> {
			// Each pass moves one step toward index (true while below it); the loop is capped at
			// SLICES passes and the assertion below reports a slice that was not reached. From 3
			// to 5 takes two passes.
			for (int i = 0; i < RtCase.SLICES && axial.getSliderValue() != index; i++) {
				axial.moveSlide(axial.getSliderValue() < index);
			}
			return null;
		});
		assertEquals(index, axial.getSliderValue());
	}

	/** A mouse event on the axial box at image pixel (x, y). */
	static MouseEvent at(int id, double x, double y) {
		// Image pixel to canvas position: canvas origin plus pixel times scale, rounded. With
		// scale 2 and canvas x 10, pixel 24 lands at 58.
		double scale = axial.getCanvas().getScale();
		int sx = (int) Math.round(axial.getCanvas().getX() + x * scale);
		int sy = (int) Math.round(axial.getCanvas().getY() + y * scale);
		return new MouseEvent(axial.getCanvas(), id, System.currentTimeMillis(), 0, sx, sy, 1, false, MouseEvent.BUTTON1);
	}

	/** Press at the first point, drag through the others two pixels at a time, release at the last. */
	static void stroke(double[]... points) {
		onEdt(() -> {
			// A move before the press places the tool's cursor at the starting point.
			axial.mouseMoved(at(MouseEvent.MOUSE_MOVED, points[0][0], points[0][1]));
			axial.mousePressed(at(MouseEvent.MOUSE_PRESSED, points[0][0], points[0][1]));
			for (int i = 0; i < points.length; i++) {
				double[] a = points[Math.max(0, i - 1)];
				double[] b = points[i];
				// Drags fall every two pixels: from (24, 32) to (32, 32) the length is 8, so 4
				// steps at x 26, 28, 30 and 32. For i = 0 both ends are the first point, which
				// gives one drag there.
				int steps = (int) Math.max(1, Math.hypot(b[0] - a[0], b[1] - a[1]) / 2);
				for (int k = 1; k <= steps; k++) {
					axial.mouseDragged(at(MouseEvent.MOUSE_DRAGGED, a[0] + (b[0] - a[0]) * k / steps, a[1] + (b[1] - a[1]) * k / steps));
				}
			}
			double[] last = points[points.length - 1];
			axial.mouseReleased(at(MouseEvent.MOUSE_RELEASED, last[0], last[1]));
			return null;
		});
	}

	static void tool(AbstractButton button, boolean on) {
		onEdt(() -> {
			// Clicks only when the state differs, so asking for the current state changes nothing.
			if (button.isSelected() != on) {
				button.doClick();
			}
			return null;
		});
	}

	static AbstractButton button(String tooltipKey) {
		return RtCase.button(panel, tooltipKey);
	}

	static void brushSize(int diameter) {
		onEdt(() -> {
			// DIAMETER is read again after each click, so the loop stops once the saved setting
			// reaches the target.
			while (br.com.jalnomex.lyria.config.LyriaRTConfigUtil.DIAMETER != diameter) {
				button(br.com.jalnomex.lyria.config.LyriaRTConfigUtil.DIAMETER < diameter ? "lyria.gui.GUIRTViewer.palette.increaseArea"
						: "lyria.gui.GUIRTViewer.palette.decreaseArea").doClick();
			}
			return null;
		});
	}

	/** A square outline drawn with the free pencil on the slice. */
	static void pencilSquare(int slice, double from, double to) {
		slice(slice);
		tool(button("lyria.gui.GUIRTViewer.palette.freePencil"), true);
		// Five points, the last back at the first, so the outline closes; from 20 to 40 gives a
		// side of 20 and an area near 400.
		stroke(new double[] { from, from }, new double[] { to, from }, new double[] { to, to }, new double[] { from, to },
				new double[] { from, from });
		tool(button("lyria.gui.GUIRTViewer.palette.freePencil"), false);
	}

	/** Presses the toolbar button later, and gives back the component of the modal dialog it opens. */
	static <T extends Component> T openDialog(AbstractButton b, Class<T> content) throws Exception {
		// Queued so this thread stays free to find the modal dialog the click opens.
		SwingUtilities.invokeLater(b::doClick);
		java.util.concurrent.atomic.AtomicReference<T> found = new java.util.concurrent.atomic.AtomicReference<T>();
		// Every showing dialog is searched for a component of the requested type; the holder
		// carries it out of the lambda.
		RtCase.waitFor("dialog with " + content.getSimpleName(), () -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof Dialog && w.isShowing()) {
					found.set(RtCase.find((Dialog) w, content, x -> true));
					if (found.get() != null) {
						return true;
					}
				}
			}
			return false;
		});
		return found.get();
	}

	static void ok(Component inDialog) throws Exception {
		onEdt(() -> {
			((JOptionPane) SwingUtilities.getAncestorOfClass(JOptionPane.class, inDialog)).setValue(JOptionPane.OK_OPTION);
			return null;
		});
		// Closing happens on the event thread after this call, so the test waits for it.
		RtCase.waitFor("dialog closed", () -> !inDialog.isShowing());
	}

	// ---- tests ----

	@Test
	void openedSetShowsItsContoursInTheTree() throws Exception {
		ROI heart = named(RtCase.ROI_NAME);
		assertNotNull(heart);
		for (int s = 1; s <= 3; s++) {
			// the 10 mm square of the file, in 1 mm pixels
			int a = area(m, heart, s);
			// 10 mm at 1 mm pixels is 100; border pixels give up to 11 × 11 = 121, with 90 allowed
			// below.
			assertTrue(a >= 90 && a <= 121, "slice " + s + ": " + a);
		}
		// The file outlines only slices 1 to 3, so the neighbours are empty.
		assertEquals(0, area(m, heart, 0));
		assertEquals(0, area(m, heart, 4));
	}

	@Test
	void brushPaintsAndEraserRubs() throws Exception {
		ROI r = roi("Brush");
		slice(5);
		// a 9 pixel brush
		brushSize(9);
		tool(button("lyria.gui.GUIViewer.popUpMenu.ink.brush"), true);
		stroke(new double[] { 24, 32 }, new double[] { 32, 32 }, new double[] { 40, 32 });
		int painted = area(m, r, 5);
		// a 9 pixel wide band 16 pixels long
		assertTrue(painted > 150 && painted < 300, "painted " + painted);
		assertEquals(0, area(m, r, 4));

		tool(button("lyria.gui.GUIViewer.popUpMenu.ink.erase"), true);
		// Choosing the eraser turns the brush off: one ink tool at a time.
		assertFalse(button("lyria.gui.GUIViewer.popUpMenu.ink.brush").isSelected());
		// Rubs the right half of the band, from x 32 to 40.
		stroke(new double[] { 32, 32 }, new double[] { 40, 32 });
		tool(button("lyria.gui.GUIViewer.popUpMenu.ink.erase"), false);
		int left = area(m, r, 5);
		assertTrue(left < painted, left + " after rubbing " + painted);

		// undo brings the rubbed part back, redo rubs it again
		onEdt(() -> {
			button("lyria.gui.GUIViewer.toolbar.undo").doClick();
			return null;
		});
		// Undo and redo are matched to within 2 pixels.
		assertEquals(painted, area(m, r, 5), 2);
		onEdt(() -> {
			button("lyria.gui.GUIRTViewer.palette.redo").doClick();
			return null;
		});
		assertEquals(left, area(m, r, 5), 2);
	}

	@Test
	void pencilAndPointLinkingOutlineAnArea() throws Exception {
		ROI r = roi("Pencil");
		pencilSquare(6, 20, 40);
		int a = area(m, r, 6);
		assertTrue(a >= 360 && a <= 441, "pencil " + a);

		slice(7);
		tool(button("lyria.gui.GUIRTViewer.palette.pointLink"), true);
		onEdt(() -> {
			// Four corners of the 20 to 40 square, then a click half a pixel from the first, back
			// at the start of the outline; the area range matches the pencil's.
			for (double[] p : new double[][] { { 20, 20 }, { 40, 20 }, { 40, 40 }, { 20, 40 }, { 20.5, 20.5 } }) {
				axial.mouseClicked(at(MouseEvent.MOUSE_CLICKED, p[0], p[1]));
			}
			return null;
		});
		tool(button("lyria.gui.GUIRTViewer.palette.pointLink"), false);
		int linked = area(m, r, 7);
		assertTrue(linked >= 360 && linked <= 441, "linked " + linked);
	}

	@Test
	void similarToneTakesTheDenseSquare() throws Exception {
		ROI r = roi("Tone");
		slice(8);
		brushSize(9);
		tool(button("lyria.gui.GUIRTViewer.palette.sameToneArea"), true);
		// the brush circle round (37, 32) holds dense and water pixels: only the dense ones are taken
		stroke(new double[] { 37, 32 });
		tool(button("lyria.gui.GUIRTViewer.palette.sameToneArea"), false);
		int a = area(m, r, 8);
		assertTrue(a > 10, "tone " + a);
		for (Contour c : m.getPlotPoints(r, 8)) {
			for (br.com.jalnomex.lyria.rt.PivotPoint p : c.getPointsOuter()) {
				// The dense square's columns run 25 to 39 (|x − 32| < 8 in ctSlice); the brush at
				// x 37 reaches about 41.5, into water, so a point past 40.5 would show water
				// taken.
				assertTrue(p.getX() <= 40.5, "outside the dense square: " + p);
			}
		}
	}

	@Test
	void interpolationAndReplicationFillSlices() throws Exception {
		ROI r = roi("Interp");
		// Two 10 × 10 squares with slices 3 and 4 between them left for interpolation to fill.
		pencilSquare(2, 10, 20);
		pencilSquare(5, 10, 20);
		onEdt(() -> {
			button("lyria.gui.GUIRTViewer.palette.interpolate").doClick();
			return null;
		});
		for (int s = 2; s <= 5; s++) {
			// 60 leaves room for the filled squares to come out smaller than the drawn 100.
			assertTrue(area(m, r, s) > 60, "slice " + s);
		}
		slice(2);
		onEdt(() -> {
			button("lyria.gui.GUIRTViewer.palette.replicateUp").doClick();
			return null;
		});
		// replicateUp from slice 2 fills slice 1, compared within 2 pixels.
		assertEquals(area(m, r, 2), area(m, r, 1), 2);
	}

	@Test
	void volumeBoxDeletesTheRoiInside() throws Exception {
		ROI r = roi("Box");
		pencilSquare(9, 20, 40);
		pencilSquare(10, 20, 40);
		AbstractButton box = button("lyria.gui.GUIRTViewer.palette.deleteVolume");
		tool(box, true);
		onEdt(() -> {
			// the user drags the box from slice 9 to slice 10 (the end slice is left out)
			panel.getImageLayoutManager().getpVolumeInitialPoint().setX(0.5);
			panel.getImageLayoutManager().getpVolumeInitialPoint().setY(0.5);
			panel.getImageLayoutManager().getpVolumeInitialPoint().setZ(axial.getZPositionFromFile(9));
			panel.getImageLayoutManager().getpVolumeEndPoint().setX(63.5);
			panel.getImageLayoutManager().getpVolumeEndPoint().setY(63.5);
			panel.getImageLayoutManager().getpVolumeEndPoint().setZ(axial.getZPositionFromFile(10));
			return null;
		});
		tool(box, false);
		// Slice 9's square of about 400 drops below 250; slice 10, the end slice, keeps more than
		// 300.
		assertTrue(area(m, r, 9) < 250, "left " + area(m, r, 9));
		assertTrue(area(m, r, 10) > 300);
	}

	@Test
	void newAndEditedRoiThroughTheDialog() throws Exception {
		int before = m.getStructures().size();
		RoiGUI gui = openDialog(button("lyria.gui.GUIRTViewer.palette.newRoi"), RoiGUI.class);
		onEdt(() -> {
			// The dialog's first text field is taken as the name field.
			RtCase.find(gui, javax.swing.JTextField.class, x -> true).setText("Lung");
			return null;
		});
		ok(gui);
		assertEquals(before + 1, m.getStructures().size());
		ROI lung = named("Lung");
		assertNotNull(lung);
		// A ROI made through the dialog becomes the selected one.
		assertEquals(lung, m.getSelectedROI());

		RoiGUI edit = openDialog(button("lyria.gui.GUIRTViewer.palette.editRoi"), RoiGUI.class);
		onEdt(() -> {
			RtCase.find(edit, javax.swing.JTextField.class, x -> true).setText("Left lung");
			return null;
		});
		ok(edit);
		assertNotNull(named("Left lung"));
		// The edit renames in place: the count stays one above the start.
		assertEquals(before + 1, m.getStructures().size());
	}

	@Test
	void setOperationGrowsTheRoiByItsMargins() throws Exception {
		ROI heart = named(RtCase.ROI_NAME);
		RoiOperationsGUI gui = openDialog(button("lyria.gui.GUIRTViewer.palette.setOperation"), RoiOperationsGUI.class);
		onEdt(() -> {
			@SuppressWarnings("unchecked")
			javax.swing.JList<ROI> rois = RtCase.find(gui, javax.swing.JList.class, l -> l.getModel().getSize() > 0);
			// without a ROI chosen, "add" adds nothing
			RtCase.find(gui, AbstractButton.class, b -> b.getText().equals(br.com.jalnomex.lyria.config.LyriaLanguage
					.getString("lyria.gui.GUIRTViewer.palette.scaleRoi.add"))).doClick();
			assertTrue(gui.getOperationROIList().isEmpty());
			rois.setSelectedValue(heart, false);
			RtCase.find(gui, AbstractButton.class, b -> b.getText().equals(br.com.jalnomex.lyria.config.LyriaLanguage
					.getString("lyria.gui.GUIRTViewer.palette.scaleRoi.add"))).doClick();
			@SuppressWarnings("unchecked")
			javax.swing.JList<Object> ops = RtCase.find(gui, javax.swing.JList.class, l -> l != rois);
			ops.setSelectedIndex(0);
			// The right margin is taken as the first field showing 0.
			javax.swing.JTextField right = RtCase.find(gui, javax.swing.JTextField.class, t -> t.getText().equals("0"));
			right.setText("2");
			// ticking "symmetric" gives the other five margins the same 2 mm
			RtCase.find(gui, javax.swing.JCheckBox.class, c -> c.getText().equals(br.com.jalnomex.lyria.config.LyriaLanguage
					.getString("lyria.gui.GUIRTViewer.palette.scaleRoi.simetric"))).doClick();
			javax.swing.JComboBox<?> destiny = RtCase.find(gui, javax.swing.JComboBox.class, x -> true);
			destiny.setSelectedItem("Ring");
			return null;
		});
		// Six margins, each 2 after the symmetric box copies the right margin.
		assertEquals(List.of(2, 2, 2, 2, 2, 2), java.util.Arrays.stream(gui.getOperationROIList().get(0).getKey().getValue()).boxed().toList());
		ok(gui);
		ROI ring = named("Ring");
		assertNotNull(ring);
		// the 10 mm square grown by 2 mm on each side
		int a = area(m, ring, 2);
		// 10 + 2 + 2 = 14, so about 14 × 14 = 196 pixels.
		assertTrue(a >= 160 && a <= 200, "grown " + a);
		// A 2 mm margin equals one slice thickness (THICKNESS 2), so the growth should reach slice
		// 0 or 4.
		assertTrue(area(m, ring, 0) > 0 || area(m, ring, 4) > 0, "grown in z too");
	}

	@Test
	void savedAndReopenedKeepsTheContours() throws Exception {
		roi("Saved");
		pencilSquare(4, 12, 30);
		onEdt(() -> {
			m.writeDicomRT();
			return null;
		});
		File file = m.getDicomRTStructureFile();
		// Reopened from the written file with the same axial box, so areas are measured on the
		// same grid.
		DicomRTStructureManager reopened = onEdt(() -> new DicomRTStructureManager(file, DicomUtils.getDicomObject(file), axial));
		for (ROI s : reopened.getStructures()) {
			ROI mine = named(s.getRoiName());
			assertNotNull(mine, s.getRoiName());
			// Each reopened ROI is matched by name to the one in memory and must outline the same
			// slices, with areas within 2 pixels.
			assertEquals(m.getAllPlotPoints(mine).keySet(), reopened.getAllPlotPoints(s).keySet(), s.getRoiName());
			for (int slice : m.getAllPlotPoints(mine).keySet()) {
				assertEquals(area(m, mine, slice), area(reopened, s, slice), 2, s.getRoiName() + " slice " + slice);
			}
		}
		ROI saved = reopened.getStructures().stream().filter(x -> x.getRoiName().equals("Saved")).findFirst().get();
		// The 12 to 30 square has a side of 18, about 324 pixels.
		assertTrue(area(reopened, saved, 4) > 250);
	}

	@Test
	void treeSelectsAndTogglesStructures() throws Exception {
		ROI heart = named(RtCase.ROI_NAME);
		ROI other = roi("Other");
		onEdt(() -> {
			// Rows exist only for expanded nodes, so every row is opened before the heart's row is
			// looked up.
			for (int row = 0; row < panel.contourTree.getRowCount(); row++) {
				panel.contourTree.expandRow(row);
			}
			return null;
		});
		int row = onEdt(() -> {
			for (int r = 0; r < panel.contourTree.getRowCount(); r++) {
				if (heart.equals(panel.contourTree.getPathForRow(r).getLastPathComponent())) {
					return r;
				}
			}
			return -1;
		});
		assertTrue(row > 0);
		// roi("Other") has just selected the new ROI, so a later heart selection shows the click
		// took effect.
		assertEquals(other, m.getSelectedROI());
		click(row, MouseEvent.BUTTON1);
		assertEquals(heart, m.getSelectedROI());
		assertTrue(m.isSelectedToVisualization(heart));
		// another button hides it, and shows it again
		click(row, MouseEvent.BUTTON3);
		assertFalse(m.isSelectedToVisualization(heart));
		click(row, MouseEvent.BUTTON3);
		assertTrue(m.isSelectedToVisualization(heart));
	}

	static void click(int row, int button) {
		onEdt(() -> {
			// The click falls at the middle of the row, with the down mask that matches the
			// button.
			java.awt.Rectangle b = panel.contourTree.getRowBounds(row);
			panel.contourTree.dispatchEvent(new MouseEvent(panel.contourTree, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
					button == MouseEvent.BUTTON1 ? MouseEvent.BUTTON1_DOWN_MASK : MouseEvent.BUTTON3_DOWN_MASK,
					b.x + b.width / 2, b.y + b.height / 2, 1, false, button));
			return null;
		});
	}

	@Test
	void imageToolbarReachesTheBoxes() throws Exception {
		// annotation, colour remap and pivot move are on the toolbar too
		AbstractButton pivot = button("lyria.gui.GUIViewer.toolbar.pivotMove");
		button("lyria.gui.GUIViewer.toolbar.annotation");
		button("lyria.gui.GUIViewer.toolbar.colorRemap");
		tool(pivot, true);
		// Pivot move sets a crosshair on the canvas; turning it off puts the default cursor back.
		assertEquals(java.awt.Cursor.CROSSHAIR_CURSOR, axial.getCanvas().getCursor().getType());
		tool(pivot, false);
		assertEquals(java.awt.Cursor.DEFAULT_CURSOR, axial.getCanvas().getCursor().getType());

		// the axial box is the selected one
		assertEquals(axial, panel.getImageLayoutManager().getCurrentImageBox());
		double scale = axial.getCanvas().getZoomScale();
		onEdt(() -> {
			button("lyria.gui.GUIViewer.toolbar.zoomIn").doClick();
			return null;
		});
		assertTrue(axial.getCanvas().getZoomScale() > scale);
		onEdt(() -> {
			button("lyria.gui.GUIViewer.toolbar.original").doClick();
			return null;
		});
		// Original puts the zoom back at exactly 1.
		assertEquals(1.0, axial.getCanvas().getZoomScale(), 1e-6);
	}

	@Test
	void bodyIsOutlinedInsideTheVolumeBox() throws Exception {
		onEdt(() -> {
			panel.getImageLayoutManager().getpVolumeInitialPoint().setX(0.5);
			panel.getImageLayoutManager().getpVolumeInitialPoint().setY(0.5);
			panel.getImageLayoutManager().getpVolumeInitialPoint().setZ(axial.getZPositionFromFile(0));
			panel.getImageLayoutManager().getpVolumeEndPoint().setX(63.5);
			panel.getImageLayoutManager().getpVolumeEndPoint().setY(63.5);
			// The box spans slices 0 to 2 and the whole image, and the body button then outlines
			// inside it.
			panel.getImageLayoutManager().getpVolumeEndPoint().setZ(axial.getZPositionFromFile(2));
			button("lyria.gui.GUIRTViewer.palette.body").doClick();
			return null;
		});
		ROI body = m.getBody();
		assertNotNull(body);
		// the water disc has a 26 pixel radius: about 2100 pixels
		int a = area(m, body, 0);
		assertTrue(a > 1700 && a < 2500, "body " + a);
		assertTrue(area(m, body, 1) > 1700);
		// Slice 3 lies outside the box, so it gets no outline.
		assertEquals(0, area(m, body, 3));
	}

	@Test
	void coronalAndSagittalViewsShowBesideTheAxial() throws Exception {
		// laid out once the panel has its size: the two reconstructions stacked at the right
		RtCase.waitFor("three views", () -> panel.coronalProfileImage.getWidth() > 0 && panel.sagittalProfileImage.getWidth() > 0);
		// Same x for both parents puts them in one column; coronal sits above sagittal.
		assertEquals(panel.coronalProfileImage.getParent().getX(), panel.sagittalProfileImage.getParent().getX());
		assertTrue(panel.coronalProfileImage.getParent().getY() < panel.sagittalProfileImage.getParent().getY());
	}

	@Test
	void templateStartsANewStructureSet() throws Exception {
		try {
			// the templates button opens the window on the shipped templates
			TemplatesPanel templates = onEdt(() -> {
				button("lyria.gui.GUIRTViewer.palette.templates").doClick();
				return (TemplatesPanel) Arrays.stream(java.awt.Frame.getFrames()).filter(f -> f instanceof TemplatesPanel && f.isShowing()).findFirst().get();
			});
			onEdt(() -> {
				javax.swing.JComboBox<?> list = RtCase.find(templates.getContentPane(), javax.swing.JComboBox.class, x -> true);
				// Item 2 of the template list must be Thorax before it is chosen.
				assertEquals("Thorax", list.getItemAt(2));
				list.setSelectedIndex(2);
				RtCase.find(templates.getContentPane(), javax.swing.JButton.class, b -> "OK".equals(b.getText())).doClick();
				return null;
			});
			DicomRTStructureManager fresh = panel.dicomRTStructureManager;
			// A template makes a new manager for the panel rather than changing m.
			assertTrue(fresh != m);
			// the ticked structures are in the tree and in the written file, the others nowhere
			assertEquals(fresh, panel.contourTree.getModel());
			List<String> names = fresh.getStructures().stream().map(ROI::getRoiName).collect(Collectors.toList());
			assertEquals(Arrays.asList("BODY", "Lung L", "Lung R", "Heart", "Spinal cord"), names);
			DicomElement saved = DicomUtils.getDicomObject(fresh.getDicomRTStructureFile()).get(Tag.StructureSetROISequence);
			assertEquals(names.size(), saved.countItems());
			// Item 4 of the written sequence, counting from 0, is the fifth name, in the order the
			// manager lists them.
			assertEquals("Spinal cord", saved.getDicomObject(4).getString(Tag.ROIName));
		} finally {
			onEdt(() -> {
				// Puts m back on the panel and on the layout manager, so later tests keep drawing
				// into it whatever this test asserted.
				m.addImageRTLayoutManager(panel.getImageLayoutManager());
				panel.setDicomRTStructureManager(m);
				return null;
			});
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	void jaccardThreadsShareTheSlicesAndTheSum() throws Exception {
		ROI heart = named(RtCase.ROI_NAME);
		java.util.Map<Integer, List<Contour>> points = m.getAllPlotPoints(heart);
		java.util.ArrayList<javafx.util.Pair<String, javafx.util.Pair<Integer, Integer>>> slices = new java.util.ArrayList<>();
		// the three outlined slices and one that neither outlines
		for (int s : new int[] { 1, 2, 3, 7 }) {
			// Each entry pairs the ROI name with (slice, position in this list), positions 0 to 3.
			slices.add(new javafx.util.Pair<>(heart.getRoiName(), new javafx.util.Pair<>(s, slices.size())));
		}
		java.util.Map<String, java.util.Map<Integer, Float>> stored = new java.util.HashMap<>();
		// Results are stored under the upper-case ROI name.
		stored.put(heart.getRoiName().toUpperCase(), new java.util.HashMap<Integer, Float>());
		// media and threadResults are static and shared by the threads, so both are reset before
		// the threads start; each thread gets its own result list.
		GUIRTStructurePanel.media = 0;
		GUIRTStructurePanel.threadResults = new List[3];
		Thread[] threads = new Thread[3];
		for (int t = 0; t < 3; t++) {
			GUIRTStructurePanel.threadResults[t] = new java.util.ArrayList<String[]>();
			// Three threads share the four slices; the heart is compared with itself, so each
			// slice should agree fully.
			threads[t] = new Thread(new JaccardThread(slices, 3, points, points, stored, heart, axial, t, axial));
			threads[t].start();
		}
		for (Thread t : threads) {
			// Each join waits at most 30 s, so a stuck thread shows as too few rows rather than a
			// hang.
			t.join(30000);
		}
		int rows = 0;
		for (List<String[]> r : GUIRTStructurePanel.threadResults) {
			rows += r.size();
		}
		// every slice compared once, each agreeing fully (the empty one too)
		assertEquals(4, rows);
		// media is the sum of the per-slice scores: 4 slices × 1.0 = 4.0.
		assertEquals(4.0, GUIRTStructurePanel.media, 1e-6);
		assertEquals(4, stored.get(heart.getRoiName().toUpperCase()).size());

		// a slice outlined on one side only: its pixels count on that side
		List<Contour> outlined = points.get(1);
		int pixels = SetUtil.compareArea(outlined, outlined, axial)[1];
		// Element 1, the value area uses, is the part both sides share and is 0 here; every pixel
		// of the outlined side lands in element 2.
		assertArrayEquals(new int[] { 0, 0, pixels }, SetUtil.compareArea(new java.util.ArrayList<Contour>(), outlined, axial));
	}
}
