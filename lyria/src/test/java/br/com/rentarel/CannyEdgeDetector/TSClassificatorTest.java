/*
 * Runs TSClassificator on two sequences with absolute difference as the pair cost. A sequence
 * against itself solves to 0, and against a copy raised by 1 it solves to 100. Steps of 10 make
 * every off-diagonal pair cost at least 9.
 */
package br.com.rentarel.CannyEdgeDetector;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TSClassificatorTest {

	private static double dtw(List<Integer> a, List<Integer> b) {
		return new TSClassificator<Integer>(a, b, (x, y) -> Math.abs(x - y)).solve();
	}

	@Test
	void alignsShiftedSequencesAlongTheDiagonal() {
		List<Integer> a = new ArrayList<>();
		List<Integer> b = new ArrayList<>();
		for (int i = 0; i < 100; i++) {
			a.add(10 * i);
			b.add(10 * i + 1);
		}
		assertEquals(0.0, dtw(a, a), 1e-9);
		// every one of the 100 pairs costs 1
		assertEquals(100.0, dtw(a, b), 1e-9);
	}
}
