// Stand-in for the OpenSphere concave hull (org.opensphere.geometry.algorithm.ConcaveHull): the
// constructor and getConcaveHull() DicomRTStructureManager calls, handed on to the concave hull of
// org.locationtech.jts:jts-core 1.20.0; the geometry goes across as WKB both ways.
package org.opensphere.geometry.algorithm;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;
import com.vividsolutions.jts.io.WKBWriter;

public class ConcaveHull {

	private final Geometry geometry;
	private final double threshold;

	/**
	 * geometry: the points (any JTS 1.13 geometry; its vertices are used). threshold: the longest
	 * outer edge kept; longer edges are cut into the shape while it stays one polygon without
	 * holes. 0 gives the most concave hull.
	 */
	public ConcaveHull(Geometry geometry, double threshold) {
		this.geometry = geometry;
		this.threshold = threshold;
	}

	/** The hull (a Polygon, or a LineString/Point for fewer than three distinct or collinear points). */
	public Geometry getConcaveHull() {
		try {
			org.locationtech.jts.geom.Geometry g = new org.locationtech.jts.io.WKBReader()
					.read(new WKBWriter().write(geometry));
			org.locationtech.jts.geom.Geometry hull = org.locationtech.jts.algorithm.hull.ConcaveHull
					.concaveHullByLength(g, threshold, false);
			return new WKBReader(geometry.getFactory()).read(new org.locationtech.jts.io.WKBWriter().write(hull));
		} catch (ParseException | org.locationtech.jts.io.ParseException e) {
			throw new IllegalStateException("geometry could not be converted", e);
		}
	}
}
