package br.com.jalnomex.lyria.utils;

/**
 * Array helpers with the meaning of numpy's arange, interp and concatenate (used for the
 * cumulative DVH).
 */
public class MathUtil {

	/**
	 * start, start+step, ... while below stop (above stop for a negative step).
	 */
	public static double[] arange(double start, double stop, double step) {
		if (step == 0) {
			throw new IllegalArgumentException("step must not be 0");
		}
		int n = (int) Math.max(0, Math.ceil((stop - start) / step));
		double[] values = new double[n];
		for (int i = 0; i < n; i++) {
			values[i] = start + i * step;
		}
		return values;
	}

	/**
	 * Piecewise linear interpolation of the points (xp, fp) at each x. xp must be increasing;
	 * x below xp[0] gives fp[0] and above the last xp gives the last fp.
	 */
	public static double[] interp(double[] x, double[] xp, double[] fp) {
		if (xp.length == 0 || xp.length != fp.length) {
			throw new IllegalArgumentException("xp and fp must be non-empty and of the same length");
		}
		int last = xp.length - 1;
		double[] values = new double[x.length];
		for (int i = 0; i < x.length; i++) {
			double v = x[i];
			if (v <= xp[0]) {
				values[i] = fp[0];
			} else if (v >= xp[last]) {
				values[i] = fp[last];
			} else {
				// last index j with xp[j] <= v; then xp[j] <= v < xp[j+1]
				int lo = 0;
				int hi = last;
				while (hi - lo > 1) {
					int mid = (lo + hi) >>> 1;
					if (xp[mid] <= v) {
						lo = mid;
					} else {
						hi = mid;
					}
				}
				double t = (v - xp[lo]) / (xp[hi] - xp[lo]);
				values[i] = fp[lo] + t * (fp[hi] - fp[lo]);
			}
		}
		return values;
	}

	public static double[] concat(double[] a, double[] b) {
		double[] values = new double[a.length + b.length];
		System.arraycopy(a, 0, values, 0, a.length);
		System.arraycopy(b, 0, values, a.length, b.length);
		return values;
	}
}
