/*
 * Runs DefaultClipper on closed subject and clip paths and checks the results by signed shoelace
 * area: the four boolean operations on two overlapping squares, a hole returned as a clockwise
 * path with negative area, a degenerate path refused by addPath, and a self-crossing bow-tie
 * counted as two triangles.
 */
package de.lighti.clipper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DefaultClipperTest {

	private static Path path(long... xy) {
		Path p = new Path(xy.length / 2);
		for (int i = 0; i < xy.length; i += 2) {
			p.add(new Point.LongPoint(xy[i], xy[i + 1]));
		}
		return p;
	}

	/** Signed shoelace area: positive for counter-clockwise. */
	private static double area(Path p) {
		double a = 0;
		for (int i = 0; i < p.size(); i++) {
			Point.LongPoint c = p.get(i), n = p.get((i + 1) % p.size());
			a += c.getX() * n.getY() - n.getX() * c.getY();
		}
		return a / 2;
	}

	private static Paths run(Clipper.ClipType type, Path subject, Path clip) {
		DefaultClipper cp = new DefaultClipper(Clipper.STRICTLY_SIMPLE);
		assertTrue(cp.addPath(subject, Clipper.PolyType.SUBJECT, true));
		assertTrue(cp.addPath(clip, Clipper.PolyType.CLIP, true));
		Paths out = new Paths();
		assertTrue(cp.execute(type, out));
		return out;
	}

	@Test
	void booleanOperationsOfTwoOverlappingSquares() {
		// 0..10 square and 5..15 square (the second given clockwise): overlap 5x5
		Path a = path(0, 0, 10, 0, 10, 10, 0, 10);
		Path b = path(5, 5, 5, 15, 15, 15, 15, 5);

		Paths union = run(Clipper.ClipType.UNION, a, b);
		assertEquals(1, union.size());
		assertEquals(175, area(union.get(0)));
		assertEquals(8, union.get(0).size());

		Paths inter = run(Clipper.ClipType.INTERSECTION, a, b);
		assertEquals(1, inter.size());
		assertEquals(25, area(inter.get(0)));
		for (Point.LongPoint p : inter.get(0)) {
			assertTrue((p.getX() == 5 || p.getX() == 10) && (p.getY() == 5 || p.getY() == 10), p.getX() + "," + p.getY());
		}

		Paths diff = run(Clipper.ClipType.DIFFERENCE, a, b);
		assertEquals(1, diff.size());
		assertEquals(75, area(diff.get(0)));

		Paths xor = run(Clipper.ClipType.XOR, a, b);
		assertEquals(150, xor.stream().mapToDouble(DefaultClipperTest::area).sum());
	}

	@Test
	void holeComesBackAsClockwisePathAndDegeneratePathIsRefused() {
		Paths diff = run(Clipper.ClipType.DIFFERENCE, path(0, 0, 10, 0, 10, 10, 0, 10), path(4, 4, 6, 4, 6, 6, 4, 6));
		assertEquals(2, diff.size());
		assertEquals(100, area(diff.get(0)));
		assertEquals(-4, area(diff.get(1)));

		assertFalse(new DefaultClipper(0).addPath(path(0, 0, 5, 5, 5, 5), Clipper.PolyType.SUBJECT, true));
	}

	@Test
	void selfCrossingRingIsFilledEvenOdd() {
		// a bow-tie: two triangles of area 25 meeting at (5,5)
		Path bowTie = path(0, 0, 10, 10, 10, 0, 0, 10);
		Paths union = run(Clipper.ClipType.UNION, bowTie, path(20, 20, 21, 20, 21, 21));
		assertEquals(50.5, union.stream().mapToDouble(DefaultClipperTest::area).sum());
	}
}
