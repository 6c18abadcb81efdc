// Stand-in for the Java port of Clipper (de.lighti.clipper.Path): a polygon outline of integer points.
package de.lighti.clipper;

import java.util.ArrayList;

public class Path extends ArrayList<Point.LongPoint> {

	private static final long serialVersionUID = 1L;

	public Path(int initialCapacity) {
		super(initialCapacity);
	}
}
