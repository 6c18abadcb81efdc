/*
 * Tests the fusion and block views. A CT series of 10 slices and an MR series of 14 are stored
 * once in a class-wide folder. One test opens GUIFusionViewer on both and reads Hounsfield units
 * from an axial box. The other builds a 10 mm target on two CT slices, computes a beam's block and
 * prints the block view. Windows are built on the event thread under a timeout, and every window
 * is disposed after each test.
 */
package br.com.jalnomex.lyria.fusion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.jalnomex.dicom.DicomRTDoseManager;
import br.com.jalnomex.dicom.RtData;
import br.com.jalnomex.lyria.gui.rt.GUIBlockWiewer;
import br.com.jalnomex.lyria.rt.PivotPoint;
import br.com.jalnomex.lyria.viewer.image.ProfileImageBox;
import br.com.sellefen.lyria.dvd.GUISettingsViewer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.dcm4che2.data.DicomObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The fusion and block views built on a CT and an MR series of the archive. */
class GUIFusionViewerTest {

	/**
	 * Static, so both tests share one storage folder and the series stored in it.
	 */
	@TempDir
	static File storage;
	static List<DicomObject> ct;
	static List<DicomObject> mr;

	@BeforeAll
	static void series() throws Exception {
		// Viewer settings are loaded before RtData points storage at the temporary folder.
		GUISettingsViewer.loadConfig();
		RtData.settings(storage);
		ct = RtData.storeSeries(RtData.STUDY + ".1", "CT", 10);
		mr = RtData.storeSeries(RtData.STUDY + ".5", "MR", 14);
	}

	@AfterEach
	void close() throws Exception {
		// Every open window is disposed on the event thread, so no viewer carries over into the
		// next test.
		SwingUtilities.invokeAndWait(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
	}

	/**
	 * Counts components of the type in the tree. A matching component is counted and its children
	 * are not searched.
	 */
	static int count(Container root, Class<?> type) {
		int n = 0;
		for (Component c : root.getComponents()) {
			n += type.isInstance(c) ? 1 : c instanceof Container ? count((Container) c, type) : 0;
		}
		return n;
	}

	/**
	 * Renders one page into a size x size RGB image. Page 0 must exist, and any other page must
	 * report NO_SUCH_PAGE.
	 */
	static BufferedImage print(Printable p, int page, int size) throws Exception {
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		assertEquals(page == 0 ? Printable.PAGE_EXISTS : Printable.NO_SUCH_PAGE, p.print(g, new PageFormat(), page));
		g.dispose();
		return img;
	}

	@Test
	void fusionViewerShowsBothSeriesAndHounsfieldUnitsAreStoredValues() throws Exception {
		assertTimeoutPreemptively(Duration.ofSeconds(60), () -> SwingUtilities.invokeAndWait(() -> {
			GUIFusionViewer viewer = new GUIFusionViewer(ct.get(0), false, mr.get(0), false);
			assertTrue(viewer.isShowing());
			// The fusion viewer is expected to hold three FusionImageBox panels.
			assertEquals(3, count(viewer.getContentPane(), FusionImageBox.class));
		}));
		ProfileImageBox axial = RtData.axialBox(ct.get(0));
		double z = axial.getZPositionFromFile(3);
		// At slice 3 the centre point (16,16) is expected to read 1000 - 1024 = -24, and the
		// corner point (2.5,2.5) -1024.
		assertEquals(1000 - 1024, axial.getHounsfieldUnit(new PivotPoint(16, 16, z)), 1e-9);
		assertEquals(-1024, axial.getHounsfieldUnit(new PivotPoint(2.5, 2.5, z)), 1e-9);
	}

	@Test
	void blockViewShowsABeamsViewOfAStructureAndPrints() throws Exception {
		// A 10 mm square on two CT slices, seen by a beam along y through its centre.
		ProfileImageBox axial = RtData.axialBox(ct.get(0));
		// Keyed by slice index 2 and 3. Each slice has one contour, the square from 11 to 21 in x
		// and y, centred at 16,16.
		Map<Integer, List<List<PivotPoint>>> ptv = new HashMap<>();
		for (int k = 2; k <= 3; k++) {
			double z = axial.getZPositionFromFile(k);
			ptv.put(k, Collections.singletonList(new ArrayList<>(Arrays.asList(new PivotPoint(11, 11, z),
					new PivotPoint(21, 11, z), new PivotPoint(21, 21, z), new PivotPoint(11, 21, z)))));
		}
		PivotPoint hot = new PivotPoint(16, 16, axial.getZPositionFromFile(2));
		// The first point is the square's centre. The second lies 1000 below it along y, and the
		// last two lie one unit away along x and along z.
		List<PivotPoint> block = new DicomRTDoseManager().bockCalculation(hot, new PivotPoint(16, -984, hot.getZ()),
				new PivotPoint(17, 16, hot.getZ()), new PivotPoint(16, 16, hot.getZ() + 1), ptv);
		// The block for one beam comes back as eight points.
		assertEquals(8, block.size());
		AtomicReference<GUIBlockWiewer> viewer = new AtomicReference<>();
		assertTimeoutPreemptively(Duration.ofSeconds(60), () -> SwingUtilities.invokeAndWait(() -> {
			viewer.set(new GUIBlockWiewer(Collections.singletonMap("G0", block)));
			viewer.get().validate();
		}));
		BufferedImage page = print(viewer.get(), 0, 600);
		// Only checks that page 1 does not exist, so a tiny image is enough.
		print(viewer.get(), 1, 10);
		int green = 0;
		for (int y = 0; y < page.getHeight(); y++) {
			for (int x = 0; x < page.getWidth(); x++) {
				// Counts pure opaque green pixels, the colour the block's hull is expected to be
				// drawn in.
				green += page.getRGB(x, y) == 0xff00ff00 ? 1 : 0;
			}
		}
		assertTrue(green > 0, "the block's hull is drawn");
	}
}
