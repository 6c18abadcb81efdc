package org.opensphere.geometry.algorithm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.Polygon;

class ConcaveHullTest {

	@Test
	void hullOfLShapedPointsKeepsTheNotchOut() {
		// grid 0..4 x 0..4 without its 2x2 top-right corner, as DicomRTStructureManager.concaveHull builds it
		GeometryFactory fact = new GeometryFactory();
		List<Coordinate> pts = new ArrayList<Coordinate>();
		for (int x = 0; x <= 4; x++) {
			for (int y = 0; y <= 4; y++) {
				if (x < 3 || y < 3) {
					pts.add(new Coordinate(x, y));
				}
			}
		}
		MultiPoint mp = fact.createMultiPoint(pts.toArray(new Coordinate[0]));

		// outer edges longer than 1.2 are cut: the notch empties down to the unit grid sides
		Geometry hull = new ConcaveHull(mp, 1.2).getConcaveHull();

		assertTrue(hull instanceof Polygon);
		assertTrue(hull.covers(mp));
		assertFalse(hull.contains(fact.createPoint(new Coordinate(3.5, 3.5))));
		assertEquals(12.0, hull.getArea(), 1e-9);
		// with a threshold above 2.83 the hull is the convex one, notch filled
		assertEquals(14.0, new ConcaveHull(mp, 3).getConcaveHull().getArea(), 1e-9);
		Coordinate[] ring = hull.getCoordinates();
		assertTrue(ring[0].equals2D(ring[ring.length - 1]));
	}
}
