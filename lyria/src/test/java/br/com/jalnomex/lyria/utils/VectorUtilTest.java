package br.com.jalnomex.lyria.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import br.com.jalnomex.lyria.rt.PivotPoint;

/** The beam geometry the dose calculation (DicomRTDoseManager) builds from these. */
class VectorUtilTest {

	private static void assertPoint(double x, double y, double z, PivotPoint p) {
		assertEquals(x, p.getX(), 1e-9, p.toString());
		assertEquals(y, p.getY(), 1e-9, p.toString());
		assertEquals(z, p.getZ(), 1e-9, p.toString());
	}

	@Test
	void beamAxisProjectionsAndPlaneCrossings() {
		PivotPoint source = new PivotPoint(0, 0, 100);
		PivotPoint iso = new PivotPoint(0, 0, 0);
		// vector(a, b) is a - b: the beam axis from the isocentre towards the source
		PivotPoint axis = VectorUtil.vector(source, iso);
		assertPoint(0, 0, 100, axis);

		// a point 30 off axis and 40 along it: depth 40, off-axis distance 30
		PivotPoint u = VectorUtil.vector(new PivotPoint(30, 0, 40), iso);
		assertPoint(0, 0, 40, VectorUtil.projectionVector(u, axis));
		assertPoint(30, 0, 0, VectorUtil.rejectionVector(u, axis));
		assertEquals(Math.atan2(30, 40), VectorUtil.angleBetweenVectors(u, axis), 1e-12);

		// the ray from the source through (10, 0, 50) meets the plane z = 0 at (20, 0, 0)
		PivotPoint ray = VectorUtil.vector(new PivotPoint(10, 0, 50), source);
		assertPoint(20, 0, 0, VectorUtil.lineIntersection(iso, axis, source, ray));
		assertNull(VectorUtil.lineIntersection(iso, axis, source, new PivotPoint(1, 0, 0)));

		assertPoint(0, 0, 1, VectorUtil.crossProduct(new PivotPoint(1, 0, 0), new PivotPoint(0, 1, 0)));
		assertEquals(6, VectorUtil.triangleArea(new PivotPoint(0, 0, 5), new PivotPoint(3, 0, 5), new PivotPoint(0, 4, 5)), 1e-12);
	}
}
