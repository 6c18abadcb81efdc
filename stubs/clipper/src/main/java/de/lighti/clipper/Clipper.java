// Stand-in for the Java port of Clipper (de.lighti.clipper.Clipper): the option, enums and methods
// SetUtil calls; DefaultClipper does the work with JTS.
package de.lighti.clipper;

public interface Clipper {

	/** Option for the DefaultClipper constructor: the solution holds simple polygons only. */
	int STRICTLY_SIMPLE = 2;

	enum PolyType {
		SUBJECT, CLIP
	}

	enum ClipType {
		INTERSECTION, UNION, DIFFERENCE, XOR
	}

	/**
	 * Adds a path to the subject or clip set. Returns false, and keeps nothing, when the path has
	 * fewer than three distinct vertices.
	 */
	boolean addPath(Path path, PolyType polyType, boolean closed);

	/**
	 * Clears solution and fills it with the outlines of the result (both sets under the even-odd
	 * rule): outer rings counter-clockwise, holes clockwise, each path without its closing point.
	 */
	boolean execute(ClipType clipType, Paths solution);
}
