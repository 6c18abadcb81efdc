/*
 * Checks histogram equalisation on a 4×4 image whose columns hold the levels 100 to 103. It is
 * done step by step through HistogramEQ, as the tools menu does it, and in one call through
 * HistogramaUtil.equalizacao on a half-transparent ARGB image that must come out writable as JPEG.
 */
package br.com.jalnomex.lyria.viewer.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.jalnomex.lyria.utils.HistogramaUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class HistogramEQTest {

	/** 4 x 4 image using only the levels 100..103, four pixels each. */
	private static BufferedImage narrow(int type) {
		BufferedImage img = new BufferedImage(4, 4, type);
		for (int y = 0; y < 4; y++) {
			for (int x = 0; x < 4; x++) {
				int v = 100 + x;
				// ARGB images get alpha 0x66, so the second test also covers input that is not
				// opaque; the same level goes to red, green and blue, so the image is grey.
				img.setRGB(x, y, (type == BufferedImage.TYPE_INT_ARGB ? 0x66000000 : 0xff000000) | v << 16 | v << 8 | v);
			}
		}
		return img;
	}

	@Test
	void toolsMenuStepsSpreadANarrowHistogram() throws Exception {
		// the sequence of ToolsController.setHistogramEqualization
		BufferedImage image = narrow(BufferedImage.TYPE_INT_RGB);
		HistogramEQ he = new HistogramEQ();
		float[] grey = he.RGB2GS(image);
		int[] cdf = he.getCDF(he.histogram(grey));
		// The cumulative count at the top level is every pixel, 16.
		assertEquals(16, cdf[255]);
		float[] equalized = he.equalization(cdf, 16);
		BufferedImage out = he.drawImage(he.picEqualized(grey, equalized, 4, 4), 4, 4);
		// Each level holds 4 of the 16 pixels, so the CDF steps are 4, 8, 12 and 16, and (cdf − 4)
		// / 12 × 255 gives 0, 85, 170 and 255.
		int[] expected = { 0, 85, 170, 255 };
		for (int x = 0; x < 4; x++) {
			assertEquals(expected[x], out.getRGB(x, 2) & 0xff);
		}
	}

	@Test
	void drrEqualisationGivesAnOpaqueJpegWritableImage() throws Exception {
		// MRPGenerator equalises a TYPE_INT_ARGB DRR and writes it as JPEG
		BufferedImage out = HistogramaUtil.equalizacao(narrow(BufferedImage.TYPE_INT_ARGB));
		assertEquals(BufferedImage.TYPE_INT_RGB, out.getType());
		// Levels 100 and 103 stretch to 0 and 255, and the result is opaque RGB.
		assertEquals(0, out.getRGB(0, 0) & 0xff);
		assertEquals(255, out.getRGB(3, 3) & 0xff);
		// ImageIO.write returns false when no writer accepts the image, so true means the JPEG
		// writer took it.
		assertTrue(ImageIO.write(out, "jpg", new ByteArrayOutputStream()));
	}
}
