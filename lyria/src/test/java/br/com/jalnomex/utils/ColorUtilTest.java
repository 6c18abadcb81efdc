/*
 * Tests ColorUtil's colouring of grey images: a LUT loaded by LutConfig, a fusion overlay that
 * makes black transparent and tints the rest, colour transparency and a hot-cold scale. The grey
 * helper builds a one-row TYPE_BYTE_GRAY image from the given levels.
 */
package br.com.jalnomex.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.jalnomex.lyria.config.LutConfig;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class ColorUtilTest {

	private static BufferedImage grey(int... levels) {
		BufferedImage img = new BufferedImage(levels.length, 1, BufferedImage.TYPE_BYTE_GRAY);
		for (int x = 0; x < levels.length; x++) {
			img.getRaster().setSample(x, 0, 0, levels[x]);
		}
		return img;
	}

	@Test
	void loadedLutColoursTheGreyLevels() {
		LutConfig.loadLutFilters();
		ColorMappingInterface mapping = LutConfig.lutList.get(2);
		int[][] lut = ((ColorLut) mapping).getLut();
		BufferedImage out = ColorUtil.applyLUT(grey(0, 100, 255), lut);
		for (int x = 0; x < 3; x++) {
			int level = new int[] { 0, 100, 255 }[x];
			// Each output pixel must equal the LUT row its grey level indexes; level 100, for
			// example, takes row 100.
			assertEquals(new Color(lut[level][0], lut[level][1], lut[level][2]).getRGB(), out.getRGB(x, 0));
		}
	}

	@Test
	void fusionOverlayDropsBlackAndTintsTheRest() {
		BufferedImage out = ColorUtil.applyDeleteBlack(grey(0, 200), ColorMapping.GREENScale);
		assertEquals(0, out.getRGB(0, 0) >>> 24);
		// Level 200 stays only in the green channel, 0xc8 being 200, at full alpha.
		assertEquals(0xff00c800, out.getRGB(1, 0));
		// the LUT then colours the tinted level and keeps black transparent
		int[][] lut = new int[256][];
		for (int i = 0; i < 256; i++) {
			lut[i] = new int[] { i, 0, 255 - i };
		}
		BufferedImage coloured = ColorUtil.applyLUT(out, lut);
		assertEquals(0, coloured.getRGB(0, 0) >>> 24);
		// With lut[i] = {i, 0, 255 - i}, level 200 gives red 200 (0xc8), green 0 and blue 55
		// (0x37), opaque.
		assertEquals(0xffc80037, coloured.getRGB(1, 0));
	}

	@Test
	void transparencyAndHotColdScale() {
		assertEquals(new Color(10, 20, 30, 128), ColorUtil.adjustTransparency(new Color(10, 20, 30), 0.5f));
		// Each scale colour has alpha 128; value 0 maps to blue, 100 to yellow and 120 to red.
		assertEquals(new Color(0, 0, 255, 128), ColorUtil.getColorHotColdMap(0, 0.0, 100.0, 110.0));
		assertEquals(new Color(255, 255, 0, 128), ColorUtil.getColorHotColdMap(100, 0.0, 100.0, 110.0));
		assertEquals(new Color(255, 0, 0, 128), ColorUtil.getColorHotColdMap(120L, 0.0, 100.0, 110.0));
	}
}
