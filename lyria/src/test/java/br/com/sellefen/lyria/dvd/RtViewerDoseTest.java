/*
 * Builds a small RT study in a temporary storage folder (a CT series, a structure set with one
 * entry, a dose and a plan), opens the RT viewer frame on it and waits until its views are laid
 * out. On the Swing event thread it then checks the dose read at one point, paints the frame
 * offscreen to compare pixels inside and outside the square, and checks the tab count of the
 * showing leaf viewer frame. The recursive find reaches the panel and the tabbed pane through the
 * component tree, and every window is disposed after each test.
 */
package br.com.sellefen.lyria.dvd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.jalnomex.dicom.RtData;
import br.com.jalnomex.lyria.rt.PivotPoint;
import br.com.jalnomex.lyria.viewer.image.ProfileImageBox;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.dcm4che2.data.DicomObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The RT viewer opened on a structure set, its dose and its plan. */
class RtViewerDoseTest {

	/**
	 * JUnit creates a fresh folder per test and removes it afterwards; it becomes the storage root
	 * handed to RtData.settings.
	 */
	@TempDir
	File storage;

	@AfterEach
	void close() throws Exception {
		// Runs on the event thread and waits, so every frame the viewer opened, including the leaf
		// viewer looked up through Frame.getFrames, is gone before the next test.
		SwingUtilities.invokeAndWait(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
	}

	/**
	 * Depth-first search in child order: a child is tested itself before its own children are
	 * searched, and the first match wins; null when nothing in the tree has the type.
	 */
	static <T extends Component> T find(Container root, Class<T> type) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T t = find((Container) c, type);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	@Test
	void doseGoesToTheBoxesAndThePlanToTheLeafView() throws Exception {
		GUISettingsViewer.loadConfig();
		RtData.settings(storage);
		List<DicomObject> ct = RtData.storeSeries(RtData.STUDY + ".1", "CT", 10);
		DicomObject rt = RtData.structureSet(ct, new Object[] { 1, "PTV", "PTV", RtData.square(0, 0, 5, 8) });
		List<DicomObject> study = Arrays.asList(rt, RtData.uniformDose(rt, 2.0), RtData.plan());
		// The frame is built, and its panel found, on the event thread; RtCase.onEdt hands the
		// built value back to this thread.
		GUIRTViewerFrame frame = RtCase.onEdt(() -> new GUIRTViewerFrame(study));
		GUIRTStructurePanel panel = RtCase.onEdt(() -> find(frame.getContentPane(), GUIRTStructurePanel.class));
		// The sagittal view has a width only after layout, so this waits before any dose or pixel
		// check.
		RtCase.waitFor("three views", () -> panel.sagittalProfileImage.getWidth() > 0);
		// All checks run in one event-thread task so they see a settled UI; the preemptive timeout
		// fails the test after 60 seconds instead of hanging.
		assertTimeoutPreemptively(Duration.ofSeconds(60), () -> SwingUtilities.invokeAndWait(() -> {
			assertNotNull(panel.dicomRTDoseManager);
			ProfileImageBox axial = panel.axialProfileImage;
			// The dose at (16, 16) on the slice of file index 2 must equal the 2.0 given to
			// uniformDose, within 1e-9.
			PivotPoint centre = new PivotPoint(16, 16, axial.getZPositionFromFile(2));
			assertEquals(2.0, panel.dicomRTDoseManager.getDoseValueSelectedOf(centre), 1e-9);
			// The boxes draw the dose (colour wash) without failing.
			BufferedImage img = new BufferedImage(frame.getWidth(), frame.getHeight(), BufferedImage.TYPE_INT_ARGB);
			// printAll renders the content pane and all its children into the image, so pixels can
			// be read back below.
			Graphics2D g = img.createGraphics();
			frame.getContentPane().printAll(g);
			g.dispose();
			// The same dose washes the air blue and lets the dense square in the middle show.
			double s = axial.getCanvas().getScale();
			// Canvas points are scaled by the canvas scale and converted to content-pane
			// coordinates, which match the image; 16.5 lands in the middle of image pixel 16, and
			// the air sample lies ten image pixels lower.
			Point square = SwingUtilities.convertPoint(axial.getCanvas(), (int) (16.5 * s), (int) (16.5 * s), frame.getContentPane());
			Point air = SwingUtilities.convertPoint(axial.getCanvas(), (int) (16.5 * s), (int) (26.5 * s), frame.getContentPane());
			// The low byte of an ARGB pixel is blue, so a non-zero value there means the air
			// picked up blue.
			assertTrue((img.getRGB(air.x, air.y) & 0xff) > 0);
			assertNotEquals(img.getRGB(air.x, air.y), img.getRGB(square.x, square.y));

			// get() fails the test when no leaf viewer frame is showing.
			GUIMLCViewer leaves = (GUIMLCViewer) Arrays.stream(Frame.getFrames()).filter(f -> f instanceof GUIMLCViewer && f.isShowing()).findFirst().get();
			assertEquals(2, find(leaves.getContentPane(), JTabbedPane.class).getTabCount());
		}));
	}
}
