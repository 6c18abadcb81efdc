/*
 * Checks how DicomRTPlanManager reads the two-beam plan that RtData.plan() builds. loadContourn()
 * is called before any getter, and both tests keep that order. The first test traces the plan's
 * values through fractions, prescribed dose, beams, the second beam's first control point and the
 * MLC map. The second test removes the fraction group's beam references and checks that the plan
 * still loads.
 */
package br.com.jalnomex.dicom;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.jalnomex.dicom.DicomRTPlanManager.Beam;
import br.com.jalnomex.dicom.DicomRTPlanManager.ControlPoint;
import br.com.sellefen.lyria.dvd.GUIMLCViewer;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.junit.jupiter.api.Test;

/** A plan's beams, jaws, leaves and fractions as the RT viewer reads them. */
class DicomRTPlanManagerTest {

	@Test
	void beamsJawsLeavesAndFractions() {
		DicomRTPlanManager plan = new DicomRTPlanManager(RtData.plan());
		plan.loadContourn();
		assertEquals(25, plan.getFractions());
		// Two referenced beams × 1.0 BeamDose × 25 fractions × 100 gives 5000.
		assertEquals(2 * 1.0 * 25 * 100, plan.getRxdose(), 1e-9);
		assertEquals(2, plan.getBeamSequence().size());
		// Index 1 is the second beam, which RtData built with gantry 90 × 1 = 90.
		Beam beam = plan.getBeamSequence().get(1);
		ControlPoint cp = beam.getControlPointList().get(0);
		assertEquals(90, cp.getGantryAngle(), 1e-9);
		assertArrayEquals(new double[] { -50, 50 }, cp.getJawX(), 1e-9);
		assertArrayEquals(new double[] { -40, 60 }, cp.getJawY(), 1e-9);
		// All eight leaf positions of the MLCX device come back in the order they were written.
		assertArrayEquals(new double[] { -10, -20, -30, -40, 10, 20, 30, 40 }, cp.getMLCX(), 1e-9);
		assertEquals(2, GUIMLCViewer.mlcMap(plan).size());
	}

	@Test
	void fractionGroupWithoutReferencedBeamsStillLoads() {
		DicomObject p = RtData.plan();
		// With no ReferencedBeamSequence there is no BeamDose to add up, so the Rx dose falls to 0
		// while fractions and beams are still read.
		p.get(Tag.FractionGroupSequence).getDicomObject(0).remove(Tag.ReferencedBeamSequence);
		DicomRTPlanManager plan = new DicomRTPlanManager(p);
		plan.loadContourn();
		assertEquals(25, plan.getFractions());
		assertEquals(0, plan.getRxdose(), 1e-9);
		assertEquals(2, plan.getBeamSequence().size());
	}
}
