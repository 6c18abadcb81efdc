// Stand-in for the Java port of Clipper (de.lighti.clipper.Paths): a list of outlines.
package de.lighti.clipper;

import java.util.ArrayList;

public class Paths extends ArrayList<Path> {

	private static final long serialVersionUID = 1L;

	public Paths() {
		super();
	}
}
