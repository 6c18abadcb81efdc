// Stand-in for the Java port of Clipper (de.lighti.clipper.Point): only the integer point LongPoint,
// built from x and y and read through getX()/getY() by SetUtil.
package de.lighti.clipper;

public abstract class Point {

	public static class LongPoint extends Point {

		private final long x;
		private final long y;

		public LongPoint(long x, long y) {
			this.x = x;
			this.y = y;
		}

		public long getX() {
			return x;
		}

		public long getY() {
			return y;
		}
	}
}
