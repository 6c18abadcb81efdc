/*
 * Runs the structure-set manager against one CT series shared by every test. @BeforeAll stores it
 * once in a temporary archive, with z0 = 10 so slice i lies at 10 − 2i, and builds an axial box
 * from its first slice. The tests create sets from ROI names and draw squares with
 * addGeneratedPoints. They then save and reopen a set, read sets built by RtData.structureSet, and
 * interpolate, replicate and copy-scale outlines. They also check that undo and redo stay within
 * one set, and that ContourUtils merges overlapping outlines.
 */
package br.com.jalnomex.dicom;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.jalnomex.dicom.DicomRTStructureManager.ROI;
import br.com.jalnomex.lyria.dicom.utils.DicomUtils;
import br.com.jalnomex.lyria.rt.Contour;
import br.com.jalnomex.lyria.rt.PivotPoint;
import br.com.jalnomex.lyria.utils.ContourUtils;
import br.com.jalnomex.lyria.viewer.dicom.LyriaViewerStorageService;
import br.com.jalnomex.lyria.viewer.image.ProfileImageBox;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.DicomObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Structure sets: created, drawn, saved, reopened, read from foreign files and edited. */
class DicomRTStructureManagerTest {

	@TempDir
	static File storage;
	static List<DicomObject> ct;
	static ProfileImageBox box;

	@BeforeAll
	static void series() throws Exception {
		// The storage directory must be set before the series is written, because the files go to
		// the archive path taken from each header.
		RtData.settings(storage);
		ct = RtData.storeSeries(RtData.STUDY + ".1", "CT", 10);
		box = RtData.axialBox(ct.get(0));
	}

	/**
	 * A linear search by name; throwing AssertionError makes a missing ROI fail the test with its
	 * name.
	 */
	static ROI roi(DicomRTStructureManager m, String name) {
		for (ROI r : m.getStructures()) {
			if (name.equals(r.getRoiName())) {
				return r;
			}
		}
		throw new AssertionError("no ROI " + name);
	}

	/** {min x, max x, min y, max y} of the ROI's outlines on slice nivel. */
	static double[] bounds(DicomRTStructureManager m, ROI roi, int nivel) {
		// Starting at the extremes lets the first point set every bound; a slice with no outlines
		// leaves the MAX/−MAX values in place.
		double[] b = { Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE };
		for (Contour c : m.getPlotPoints(roi, nivel)) {
			for (PivotPoint p : c.getPointsOuter()) {
				b[0] = Math.min(b[0], p.getX());
				b[1] = Math.max(b[1], p.getX());
				b[2] = Math.min(b[2], p.getY());
				b[3] = Math.max(b[3], p.getY());
			}
		}
		return b;
	}

	/** {min x, max x} of a contour's outline. */
	static double[] extent(Contour c) {
		double[] b = { Double.MAX_VALUE, -Double.MAX_VALUE };
		for (PivotPoint p : c.getPointsOuter()) {
			b[0] = Math.min(b[0], p.getX());
			b[1] = Math.max(b[1], p.getX());
		}
		return b;
	}

	/**
	 * Returns a mutable ArrayList rather than the fixed-size Arrays.asList view. For example,
	 * square(14, 12, 4, z) spans x 10..18 and y 8..16.
	 */
	static List<PivotPoint> square(double cx, double cy, double h, double z) {
		return new ArrayList<PivotPoint>(Arrays.asList(new PivotPoint(cx - h, cy - h, z), new PivotPoint(cx + h, cy - h, z),
				new PivotPoint(cx + h, cy + h, z), new PivotPoint(cx - h, cy + h, z)));
	}

	@Test
	void newSetKeepsBodyAndReopensWithContoursInPlace() throws Exception {
		DicomRTStructureManager m = new DicomRTStructureManager(box, 0, Arrays.asList("Lung"));
		ROI lung = roi(m, "Lung");
		// Only checks that BODY is present: the set was made from the single name "Lung", yet the
		// test expects a BODY ROI as well.
		roi(m, "BODY");
		m.addGeneratedPoints(lung, square(14, 12, 4, box.getZPositionFromFile(2)), box.getDicomHeader());
		double[] drawn = bounds(m, lung, 2);

		DicomObject saved = DicomUtils.getDicomObject(m.getDicomRTStructureFile());
		// The saved file must sit where the archive path derived from its own header points.
		assertEquals(LyriaViewerStorageService.getPathfromDicom(saved), m.getDicomRTStructureFile());
		// After reopening there are two ROIs, Lung and BODY, and the Lung outline on slice 2 must
		// match the drawn bounds within 0.01 mm.
		DicomRTStructureManager reopened = new DicomRTStructureManager(saved, box);
		assertEquals(2, reopened.getStructures().size());
		assertEquals(ROI.RoiType.EXTERNAL, roi(reopened, "BODY").getRoiType());
		double[] read = bounds(reopened, roi(reopened, "Lung"), 2);
		for (int i = 0; i < 4; i++) {
			assertEquals(drawn[i], read[i], 0.01);
		}

		// A duplicate: same ROIs, no contours, stored where the archive looks.
		File copy = new File(reopened.duplicateDicom());
		DicomObject dup = DicomUtils.getDicomObject(copy);
		assertEquals(LyriaViewerStorageService.getPathfromDicom(dup), copy);
		DicomRTStructureManager duplicate = new DicomRTStructureManager(dup, box);
		assertEquals(2, duplicate.getStructures().size());
		// No ROI has contour data, so only the ROI list was carried into the duplicate.
		assertTrue(duplicate.getElementsWithData().isEmpty());
	}

	@Test
	void foreignSetPairsRoisByNumberAndTheTreeFindsThem() throws Exception {
		// 10 − 2 = 8 is the z of slice index 1; BODY's second square at z1 − 2 = 6 is slice 2.
		double z1 = 10 - RtData.THICKNESS;
		// Lung is number 7 and BODY is number 3. structureSet writes the contour and observation
		// items in reverse order, so this passes only if ROIs are paired by ReferencedROINumber
		// and not by position.
		DicomObject rt = RtData.structureSet(ct, new Object[] { 7, "Lung", "ORGAN", RtData.square(-8, 0, 3, z1) },
				new Object[] { 3, "BODY", null, RtData.square(0, 0, 12, z1), RtData.square(0, 0, 12, z1 - RtData.THICKNESS) });
		DicomRTStructureManager m = new DicomRTStructureManager(rt, box);
		ROI lung = roi(m, "Lung");
		ROI body = roi(m, "BODY");
		assertEquals(ROI.RoiType.ORGAN, lung.getRoiType());
		// BODY carries no RTROIInterpretedType, yet it is read as EXTERNAL.
		assertEquals(ROI.RoiType.EXTERNAL, body.getRoiType());
		// ROIDisplayColor red is 10 × ROI number, so 70 shows that Lung got the colour from its
		// own contour item (number 7).
		assertEquals(70, lung.getColor().getRed());
		assertEquals(1, m.getAllPlotPoints(lung).size());
		assertEquals(2, m.getAllPlotPoints(body).size());
		// The plot-point map is keyed by slice index; Lung has exactly one key.
		int nivel = m.getAllPlotPoints(lung).keySet().iterator().next();
		double[] b = bounds(m, lung, nivel);
		// Half side 3 gives a width of 6 mm.
		assertEquals(6, b[1] - b[0], 0.01);

		// Walks the tree model, root → type nodes → ROIs, and checks that getIndexOfChild inverts
		// getChild at both levels.
		Object root = m.getRoot();
		for (int t = 0; t < m.getChildCount(root); t++) {
			Object type = m.getChild(root, t);
			assertEquals(t, m.getIndexOfChild(root, type));
			for (int r = 0; r < m.getChildCount(type); r++) {
				assertEquals(r, m.getIndexOfChild(type, m.getChild(type, r)));
			}
		}
	}

	@Test
	void replicateInterpolateAndCopyScaleKeepEachSliceWhereItIs() throws Exception {
		DicomRTStructureManager m = new DicomRTStructureManager(box, 0, Arrays.asList("PTV", "Copy"));
		ROI ptv = roi(m, "PTV");
		int last = box.getFiles().size() - 1;
		// Lower z: x centre 22; three slices up: x centre 10. The squares overlap.
		int[] n = { 0, 3 };
		// Orders the pair so that n[0] is whichever of slices 0 and 3 has the lower z, and n[1] is
		// the other.
		if (box.getZPositionFromFile(3) < box.getZPositionFromFile(0)) {
			n = new int[] { 3, 0 };
		}
		m.addGeneratedPoints(ptv, square(22, 16, 8, box.getZPositionFromFile(n[0])), box.getDicomHeader());
		m.addGeneratedPoints(ptv, square(10, 16, 8, box.getZPositionFromFile(n[1])), box.getDicomHeader());
		m.interpolateNivel(ptv, false);
		// The sign points from the lower-z slice toward the other one, so near and far are the two
		// slices between them.
		int step = n[1] > n[0] ? 1 : -1;
		double[] near = bounds(m, ptv, n[0] + step);
		double[] far = bounds(m, ptv, n[0] + 2 * step);
		// If the outline moved linearly from 22 to 10 over three slices, the centres would be 18
		// and 14; the test only asks near > far.
		assertTrue((near[0] + near[1]) / 2 > (far[0] + far[1]) / 2, "outline moves from the lower slice's side");

		// Each replicated outline must carry its target slice's z, not the source slice's.
		m.replicateContour(false, ptv, 3);
		assertEquals(box.getZPositionFromFile(3), m.getPlotPoints(ptv, 3).get(0).getPointsOuter().get(0).getZ(), 0.01);
		assertEquals(box.getZPositionFromFile(4), m.getPlotPoints(ptv, 4).get(0).getPointsOuter().get(0).getZ(), 0.01);
		// Also replicates at the last slice index, the edge of the series.
		m.replicateContour(false, ptv, last);

		ROI copy = roi(m, "Copy");
		m.copyScaleROI(ptv, copy, 0, 0, 0, 0, 100, 0);
		Map<Integer, List<Contour>> copied = m.getAllPlotPoints(copy);
		// The copy keeps outlines on the edge slice, so copyScaleROI does not drop the last slice.
		assertTrue(copied.containsKey(last));
	}

	@Test
	void redoRestoresOnlyThisSetsOwnUndo() throws Exception {
		double z = box.getZPositionFromFile(2);
		DicomRTStructureManager other = new DicomRTStructureManager(box, 0, Arrays.asList("Lung"));
		ROI otherLung = roi(other, "Lung");
		other.addGeneratedPoints(otherLung, square(14, 12, 4, z), box.getDicomHeader());
		// The backup is taken in the other set; below, m makes its own backup and undo, and the
		// other set's redo must leave its outline untouched.
		other.makeBackUP(otherLung);
		double[] kept = bounds(other, otherLung, 2);

		DicomRTStructureManager m = new DicomRTStructureManager(box, 0, Arrays.asList("Lung"));
		ROI lung = roi(m, "Lung");
		m.addGeneratedPoints(lung, square(-10, -10, 2, z), box.getDicomHeader());
		m.makeBackUP(lung);
		m.addGeneratedPoints(lung, square(-10, 10, 2, z), box.getDicomHeader());
		m.goBackStep();
		// nothing was undone in the other set, so its redo changes nothing
		other.goUpStep();
		assertArrayEquals(kept, bounds(other, otherLung, 2));
	}

	@Test
	void copyScaleOfAnEmptyRoiCopiesNothing() throws Exception {
		DicomRTStructureManager m = new DicomRTStructureManager(box, 0, Arrays.asList("Empty", "Copy"));
		ROI copy = roi(m, "Copy");
		// Copy-scaling an ROI that has no contours must leave the target's map empty, not filled
		// with empty slices.
		m.copyScaleROI(roi(m, "Empty"), copy, 0, 0, 0, 0, 100, 100);
		assertTrue(m.getAllPlotPoints(copy).isEmpty());
	}

	@Test
	void outlinesOverlappingThroughOthersMergeIntoOne() {
		// A-B, B-C and C-D: D reaches A only through C and B.
		List<Contour> chain = new ArrayList<>(Arrays.asList(new Contour(square(5, 0, 5, 0)), new Contour(square(13, 0, 5, 0)),
				new Contour(square(21, 0, 5, 0)), new Contour(square(29, 0, 5, 0))));
		List<Contour> merged = ContourUtils.verifyContours(chain);
		assertEquals(1, merged.size());
		double[] b = extent(merged.get(0));
		assertEquals(0, b[0], 0.01);
		assertEquals(34, b[1], 0.01);

		// A, C, B: A and C each touch only B, which comes last.
		List<Contour> apart = new ArrayList<>(Arrays.asList(new Contour(square(-10, 0, 4, 0)), new Contour(square(4, 0, 4, 0)),
				new Contour(square(-3, 0, 4, 0))));
		merged = ContourUtils.verifyContours(apart);
		assertEquals(1, merged.size());
		b = extent(merged.get(0));
		assertEquals(-14, b[0], 0.01);
		assertEquals(8, b[1], 0.01);
	}
}
