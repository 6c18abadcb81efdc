/*
 * Checks the arange, interp and concat steps of a cumulative DVH on small numbers.
 */
package br.com.jalnomex.lyria.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class MathUtilTest {

	@Test
	void cumulativeDvhSteps() {
		// the steps of DicomRTDoseManager.generateCDVH
		double[] dose = MathUtil.arange(2, 6 + 1, 1);
		assertArrayEquals(new double[] { 2, 3, 4, 5, 6 }, dose);
		double[] volume = MathUtil.interp(dose, new double[] { 0, 3, 5 }, new double[] { 10, 4, 2 });
		// Dose 2 lies between (0,10) and (3,4), giving 10 − 2×2 = 6; dose 6 is past the last
		// point, so it keeps 2.
		assertArrayEquals(new double[] { 6, 4, 3, 2, 2 }, volume, 1e-9);
		assertArrayEquals(new double[] { 10, 10, 6, 4, 3, 2, 2 }, MathUtil.concat(new double[] { 10, 10 }, volume));
	}
}
