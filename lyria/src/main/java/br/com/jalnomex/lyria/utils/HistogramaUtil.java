package br.com.jalnomex.lyria.utils;

import br.com.jalnomex.lyria.viewer.image.HistogramEQ;

import java.awt.image.BufferedImage;

/**
 * Histogram equalisation of the DRR projection.
 */
public class HistogramaUtil {

	/**
	 * Spreads the grey levels of image over 0..255 by their cumulative histogram, with the steps
	 * of the Tools menu's HistogramEQ. The result is an opaque grey TYPE_INT_RGB image of the same
	 * size (JPEG-writable). Only the colour channels count: alpha is dropped (the DRR paints its
	 * grey levels at a fixed alpha on a zero background).
	 */
	public static BufferedImage equalizacao(BufferedImage image) {
		int width = image.getWidth();
		int height = image.getHeight();
		HistogramEQ he = new HistogramEQ();
		float[] grey = HistogramEQ.grey(image);
		float[] levels = he.equalization(he.getCDF(he.histogram(grey)), grey.length);
		return he.drawImage(he.picEqualized(grey, levels, width, height), width, height);
	}
}
