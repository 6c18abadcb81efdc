package br.com.jalnomex.lyria.utils;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * Histogram equalisation of the DRR projection.
 */
public class HistogramaUtil {

	/**
	 * Spreads the grey levels of image over 0..255 by their cumulative histogram. The result is
	 * an opaque grey TYPE_INT_RGB image of the same size (JPEG-writable). Only the colour channels
	 * count: alpha is dropped (the DRR paints its grey levels at a fixed alpha on a zero
	 * background).
	 */
	public static BufferedImage equalizacao(BufferedImage image) {
		int width = image.getWidth();
		int height = image.getHeight();
		int[] grey = new int[width * height];
		int[] histogram = new int[256];
		Raster raster = image.getRaster();
		boolean oneBand = raster.getNumBands() == 1;
		int max = oneBand ? (1 << image.getColorModel().getComponentSize(0)) - 1 : 255;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int g;
				if (oneBand) {
					g = Math.round(raster.getSample(x, y, 0) * 255f / max);
				} else {
					int argb = image.getRGB(x, y);
					int r = (argb >> 16) & 0xff;
					int gr = (argb >> 8) & 0xff;
					int b = argb & 0xff;
					g = Math.round(0.299f * r + 0.587f * gr + 0.114f * b);
				}
				g = Math.min(255, Math.max(0, g));
				grey[y * width + x] = g;
				histogram[g]++;
			}
		}

		int[] map = new int[256];
		int total = grey.length;
		int cumulative = 0;
		int cdfMin = 0;
		for (int v = 0; v < 256; v++) {
			if (cdfMin == 0 && histogram[v] > 0) {
				cdfMin = histogram[v];
			}
			cumulative += histogram[v];
			map[v] = total == cdfMin ? v : Math.round((cumulative - cdfMin) * 255f / (total - cdfMin));
		}

		BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		WritableRaster outRaster = out.getRaster();
		int[] rgb = new int[3];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int v = map[grey[y * width + x]];
				rgb[0] = v;
				rgb[1] = v;
				rgb[2] = v;
				outRaster.setPixel(x, y, rgb);
			}
		}
		return out;
	}
}
