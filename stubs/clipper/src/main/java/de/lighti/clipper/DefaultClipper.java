// Stand-in for the Java port of Clipper (de.lighti.clipper.DefaultClipper): closed-polygon union,
// intersection, difference and xor handed on to JTS (com.vividsolutions:jts 1.13). Only the members
// SetUtil calls.
package de.lighti.clipper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.vividsolutions.jts.algorithm.CGAlgorithms;
import com.vividsolutions.jts.algorithm.RayCrossingCounter;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Location;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.operation.polygonize.Polygonizer;

public class DefaultClipper implements Clipper {

	private final GeometryFactory factory = new GeometryFactory();
	private final List<Coordinate[]> subjects = new ArrayList<Coordinate[]>();
	private final List<Coordinate[]> clips = new ArrayList<Coordinate[]>();

	/** initOptions: Clipper.STRICTLY_SIMPLE or 0; JTS results are always simple polygons. */
	public DefaultClipper(int initOptions) {
	}

	@Override
	public boolean addPath(Path path, PolyType polyType, boolean closed) {
		// Open paths are refused here, whereas the library's Clipper accepts open paths as subject
		// and refuses them only as clip.
		if (!closed) {
			throw new IllegalArgumentException("only closed paths are supported");
		}
		List<Coordinate> ring = new ArrayList<Coordinate>();
		for (Point.LongPoint p : path) {
			Coordinate c = new Coordinate(p.getX(), p.getY());
			if (ring.isEmpty() || !ring.get(ring.size() - 1).equals2D(c)) {
				ring.add(c);
			}
		}
		if (ring.size() > 1 && ring.get(0).equals2D(ring.get(ring.size() - 1))) {
			ring.remove(ring.size() - 1);
		}
		if (ring.size() < 3) {
			return false;
		}
		ring.add(new Coordinate(ring.get(0)));
		(polyType == PolyType.SUBJECT ? subjects : clips).add(ring.toArray(new Coordinate[0]));
		return true;
	}

	@Override
	public boolean execute(ClipType clipType, Paths solution) {
		solution.clear();
		Geometry a = region(subjects);
		Geometry b = region(clips);
		Geometry r;
		switch (clipType) {
			case UNION:
				r = a.union(b);
				break;
			case INTERSECTION:
				r = a.intersection(b);
				break;
			case DIFFERENCE:
				r = a.difference(b);
				break;
			case XOR:
				r = a.symDifference(b);
				break;
			default:
				return false;
		}
		for (int i = 0; i < r.getNumGeometries(); i++) {
			Geometry g = r.getGeometryN(i);
			if (!(g instanceof Polygon)) {
				continue;
			}
			Polygon poly = (Polygon) g;
			addRing(poly.getExteriorRing().getCoordinates(), true, solution);
			for (int h = 0; h < poly.getNumInteriorRing(); h++) {
				addRing(poly.getInteriorRingN(h).getCoordinates(), false, solution);
			}
		}
		return true;
	}

	/** The area covered by an odd number of the rings (even-odd fill). */
	private Geometry region(List<Coordinate[]> rings) {
		Geometry region = factory.createPolygon(null, null);
		for (Coordinate[] ring : rings) {
			region = region.symDifference(ringArea(ring));
		}
		return region;
	}

	/** The inside of one ring; a self-crossing ring is split into faces kept by ray-crossing parity. */
	private Geometry ringArea(Coordinate[] ring) {
		LinearRing shell = factory.createLinearRing(ring);
		Polygon polygon = factory.createPolygon(shell, null);
		if (polygon.isValid()) {
			return polygon;
		}
		LineString line = factory.createLineString(ring);
		Polygonizer polygonizer = new Polygonizer();
		polygonizer.add(line.union());
		List<Geometry> inside = new ArrayList<Geometry>();
		for (Object face : polygonizer.getPolygons()) {
			Coordinate c = ((Geometry) face).getInteriorPoint().getCoordinate();
			if (RayCrossingCounter.locatePointInRing(c, ring) == Location.INTERIOR) {
				inside.add((Geometry) face);
			}
		}
		return factory.buildGeometry(inside).union();
	}

	private static void addRing(Coordinate[] ring, boolean outer, Paths solution) {
		if (ring.length < 4) {
			return;
		}
		// JTS rings repeat the first point at the end; Clipper paths do not.
		Path path = new Path(ring.length - 1);
		for (int i = 0; i < ring.length - 1; i++) {
			Point.LongPoint p = new Point.LongPoint(Math.round(ring[i].x), Math.round(ring[i].y));
			Point.LongPoint last = path.isEmpty() ? null : path.get(path.size() - 1);
			if (last == null || last.getX() != p.getX() || last.getY() != p.getY()) {
				path.add(p);
			}
		}
		Point.LongPoint first = path.get(0);
		Point.LongPoint last = path.get(path.size() - 1);
		if (path.size() > 1 && first.getX() == last.getX() && first.getY() == last.getY()) {
			path.remove(path.size() - 1);
		}
		if (path.size() < 3) {
			return;
		}
		boolean ccw = CGAlgorithms.isCCW(ring);
		if (ccw != outer) {
			Collections.reverse(path);
		}
		solution.add(path);
	}
}
