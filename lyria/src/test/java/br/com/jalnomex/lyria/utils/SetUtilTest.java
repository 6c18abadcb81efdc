package br.com.jalnomex.lyria.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import br.com.jalnomex.lyria.rt.PivotPoint;
import br.com.jalnomex.utils.exception.UnionException;

class SetUtilTest {

	private static List<PivotPoint> square(double from, double size, double z) {
		double to = from + size;
		return Arrays.asList(new PivotPoint(from, from, z), new PivotPoint(to, from, z), new PivotPoint(to, to, z), new PivotPoint(from, to, z));
	}

	/** Every point on the ring lies in the box [lo, hi]², at the slice z. */
	private static void assertWithin(List<PivotPoint> ring, double lo, double hi, double z) {
		for (PivotPoint p : ring) {
			assertTrue(p.getX() >= lo - 1e-9 && p.getX() <= hi + 1e-9 && p.getY() >= lo - 1e-9 && p.getY() <= hi + 1e-9, p.toString());
			assertEquals(z, p.getZ());
		}
	}

	@Test
	void unionDifferenceAndIntersectionOfTwoOverlappingSquares() {
		// 0..10 and 5..15 (in mm) on slice z 2.5: overlap 5x5
		List<PivotPoint> a = square(0, 10, 2.5);
		List<PivotPoint> b = square(5, 10, 2.5);

		List<PivotPoint> union = SetUtil.union(a, b);
		assertEquals(175, SetUtil.areaPolygon(union), 1e-6);
		assertWithin(union, 0, 15, 2.5);
		// edges come back resampled at most MIN_DISTANCE (0.5) apart
		for (int i = 0; i < union.size(); i++) {
			assertTrue(union.get(i).distance(union.get((i + 1) % union.size())) <= 0.5 + 1e-9);
		}

		List<PivotPoint> difference = SetUtil.difference(a, b);
		assertEquals(75, SetUtil.areaPolygon(difference), 1e-6);
		assertWithin(difference, 0, 10, 2.5);

		List<List<PivotPoint>> intersection = SetUtil.performSetOperation(SetUtil.SetOperation.INTERSECION, a, b);
		assertEquals(1, intersection.size());
		assertEquals(25, SetUtil.areaPolygon(intersection.get(0)), 1e-6);
		assertWithin(intersection.get(0), 5, 10, 2.5);
	}

	@Test
	void unionOfApartSquaresIsRefused() {
		// the brush code catches this to bridge the gap
		assertThrows(UnionException.class, () -> SetUtil.union(square(0, 4, 0), square(10, 4, 0)));
	}
}
