/*
 * Loads the colour tables into the static LutConfig.lutList and checks their names and order. It
 * then samples entries of HOT_IRON and checks that PET_20_STEP is banded.
 */
package br.com.jalnomex.lyria.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import br.com.jalnomex.utils.ColorLut;

/** The shipped colour tables under /lut, read through LutConfig. */
class LutConfigTest {

	@Test
	void loadsTheFourTables() {
		LutConfig.loadLutFilters();
		assertEquals(List.of("/HOT_IRON", "/HOT_METAL_BLUE", "/PET", "/PET_20_STEP"),
				LutConfig.lutList.stream().map(ColorLut::getName).collect(Collectors.toList()));
		int[][] hotIron = LutConfig.lutList.get(0).getLut();
		// Each entry is an RGB triple.
		assertArrayEquals(new int[] {0, 0, 0}, hotIron[0]);
		assertArrayEquals(new int[] {128, 0, 0}, hotIron[64]);
		assertArrayEquals(new int[] {255, 254, 252}, hotIron[255]);
		// 20 flat bands: neighbours inside a band are equal.
		int[][] pet20 = LutConfig.lutList.get(3).getLut();
		// 256 entries in 20 bands gives 12.8 entries per band, so indices 0 and 12 both fall in
		// the first band.
		assertArrayEquals(pet20[0], pet20[12]);
	}
}
