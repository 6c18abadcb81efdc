/*
 * Checks dose grids against a single cube structure that is built once for the class. The setup
 * stores a 10-slice CT series in a temporary directory and builds a one-ROI structure set over it.
 * It then keeps each slice's outer contour points in cubePoints. One test loads a uniform 2.0 grid
 * and checks the point dose, the DVH bins and the cumulative DVH. The other sets a few voxels on
 * an empty grid, writes an RT Dose, reads it back and compares the values and the hot point.
 */
package br.com.jalnomex.dicom;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.jalnomex.dicom.DicomRTStructureManager.ROI;
import br.com.jalnomex.lyria.dicom.utils.DicomUtils;
import br.com.jalnomex.lyria.rt.Contour;
import br.com.jalnomex.lyria.rt.PivotPoint;
import br.com.jalnomex.lyria.viewer.dicom.LyriaViewerStorageService;
import br.com.jalnomex.lyria.viewer.image.ProfileImageBox;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.DicomObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Dose grids against a cube structure: volume, DVH, dose at a point, RT Dose written and read. */
class DicomRTDoseManagerTest {

	@TempDir
	static File storage;
	static ProfileImageBox box;
	static DicomObject rt;
	static DicomRTStructureManager structures;
	static ROI cube;
	static Map<Integer, List<List<PivotPoint>>> cubePoints = new HashMap<>();

	/** The cube: 10 x 10 mm round the centre on slices 1 to 3 (6 mm), 600 mm3. */
	@BeforeAll
	static void data() throws Exception {
		RtData.settings(storage);
		List<DicomObject> ct = RtData.storeSeries(RtData.STUDY + ".1", "CT", 10);
		box = RtData.axialBox(ct.get(0));
		// Slots 3 to 5 are left null for the loop, which fills one contour for each of i = 1 to 3;
		// the last square argument drops by one slice thickness per step.
		Object[] roi = { 1, "PTV", "PTV", null, null, null };
		for (int i = 1; i <= 3; i++) {
			roi[2 + i] = RtData.square(0, 0, 5, 10 - RtData.THICKNESS * i);
		}
		rt = RtData.structureSet(ct, roi);
		structures = new DicomRTStructureManager(rt, box);
		cube = structures.getStructures().iterator().next();
		// Only the outer points of each contour are kept, under the same keys, since both DVH
		// calls take that map shape.
		for (Map.Entry<Integer, List<Contour>> e : structures.getAllPlotPoints(cube).entrySet()) {
			List<List<PivotPoint>> outlines = new ArrayList<>();
			for (Contour c : e.getValue()) {
				outlines.add(c.getPointsOuter());
			}
			cubePoints.put(e.getKey(), outlines);
		}
	}

	@Test
	void cubeVolumeAndDvhOnAUniformDose() {
		DicomRTDoseManager dose = new DicomRTDoseManager(RtData.uniformDose(rt, 2.0), box, null);
		dose.loadContourn();
		dose.setAxialBox(box);
		PivotPoint centre = new PivotPoint(16, 16, box.getZPositionFromFile(2));
		assertEquals(2.0, dose.getDoseValueOf(centre)[0], 1e-9);

		Map<Integer, Integer> bins = dose.calculateDVHforROI(cubePoints, true);
		// A uniform grid puts every voxel in one bin, keyed by the dose times getRoundVal,
		// rounded.
		assertEquals(Collections.singleton((int) Math.round(2.0 * dose.getRoundVal())), bins.keySet());
		// The bin's voxel count times this voxel volume must give the cube's 600 mm3.
		double voxel = 2 * 2 * RtData.THICKNESS;
		assertEquals(600, bins.values().iterator().next() * voxel, 1e-9);

		dose.calculateDVH(Collections.singletonMap(cube, cubePoints), centre, 2.0, true);
		DicomRTDoseManager.DVH dvh = dose.getDvhSequence().get(0);
		double[] doses = dvh.getDoses();
		double[] volumes = dvh.getVolumes();
		assertEquals(2.0, doses[doses.length - 1], 1e-9);
		assertEquals(1.0, doses[doses.length / 2], 1e-6);
		// With every voxel at 2.0, the volume is the same at both ends of the cumulative curve.
		assertEquals(75, volumes[0], 1e-9);
		assertEquals(75, volumes[volumes.length - 1], 1e-9);
		assertEquals(2.0, dvh.getDvhMinimumDose(), 1e-9);
		assertEquals(2.0, dvh.getDvhMaximumDose(), 1e-9);
		assertEquals(2.0, dvh.getDvhMeanDose(), 1e-9);
	}

	@Test
	void doseAtAPointAfterWriteAndRead() throws Exception {
		DicomRTDoseManager written = new DicomRTDoseManager(box, cubePoints, structures);
		written.setAxialBox(box);
		// A voxel on the last slice, which the cube does not reach, and one on a cube slice.
		int last = box.getFiles().size() - 1;
		PivotPoint far = new PivotPoint(16, 13.5, box.getZPositionFromFile(last));
		PivotPoint near = new PivotPoint(13.5, 16, box.getZPositionFromFile(2));
		// The returned array is written into directly, so these lines set the grid itself; index 1
		// holds a second value for the same voxel.
		written.getDoseValueOf(far)[0] = 1.25;
		written.getDoseValueOf(far)[1] = 0.5;
		written.getDoseValueOf(near)[0] = 2.5;
		written.writeDicomRT();

		File file = AbstractDicomRTManager.getDicomRTStructureFile(written.getDicomRTDose());
		DicomObject stored = DicomUtils.getDicomObject(file);
		// The written file must sit at the path the storage service derives from its own header.
		assertEquals(LyriaViewerStorageService.getPathfromDicom(stored), file);
		DicomRTDoseManager read = new DicomRTDoseManager(stored, box, null);
		read.loadContourn();
		read.setAxialBox(box);
		assertArrayEquals(new double[] { 1.25, 0.5 }, read.getDoseValueOf(far), 1e-6);
		assertArrayEquals(new double[] { 2.5, 0 }, read.getDoseValueOf(near), 1e-6);
		// The centre of slice 2 was never set, so it reads back as zero.
		assertArrayEquals(new double[] { 0, 0 }, read.getDoseValueOf(new PivotPoint(16, 16, box.getZPositionFromFile(2))), 1e-6);
		// The hot point must be the voxel holding the largest value set, 2.5.
		assertEquals(2.5, read.getDoseValueOf(read.getHotPoint())[0], 1e-6);

	}
}
