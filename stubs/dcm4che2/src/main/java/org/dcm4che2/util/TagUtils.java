// Stand-in for dcm4che2 2.0.x (org.dcm4che2.util.TagUtils): a tag as printable text.
package org.dcm4che2.util;

public class TagUtils {

	/** "(gggg,eeee)" in upper-case hex, e.g. "(0010,0010)". */
	public static String toString(int tag) {
		return String.format("(%04X,%04X)", tag >>> 16, tag & 0xFFFF);
	}
}
