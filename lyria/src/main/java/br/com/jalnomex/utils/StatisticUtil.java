/*
 * Computes the minimum, maximum, mean and population standard deviation of a Double array; each
 * public method rejects an empty array through check, sdev by way of mean.
 */
package br.com.jalnomex.utils;

/**
 * Descriptive statistics of a sample. An empty sample throws IllegalArgumentException.
 */
public class StatisticUtil {

	private static void check(Double[] values) {
		if (values.length == 0) {
			throw new IllegalArgumentException("empty sample");
		}
	}

	public static double min(Double[] values) {
		check(values);
		// Positive infinity is replaced by the first value, so {3.0, 1.0} gives 1.0.
		double min = Double.POSITIVE_INFINITY;
		for (Double v : values) {
			min = Math.min(min, v);
		}
		return min;
	}

	public static double max(Double[] values) {
		check(values);
		double max = Double.NEGATIVE_INFINITY;
		for (Double v : values) {
			max = Math.max(max, v);
		}
		return max;
	}

	public static double mean(Double[] values) {
		check(values);
		double sum = 0;
		for (Double v : values) {
			sum += v;
		}
		// check guarantees at least one value, so this never divides by zero.
		return sum / values.length;
	}

	/**
	 * Population standard deviation (divides by n).
	 */
	public static double sdev(Double[] values) {
		// mean also rejects an empty sample; for {1, 3}, the mean is 2, the squared deviations sum
		// to 2, and sqrt(2 / 2) gives 1.
		double mean = mean(values);
		double sum = 0;
		for (Double v : values) {
			sum += (v - mean) * (v - mean);
		}
		return Math.sqrt(sum / values.length);
	}
}
