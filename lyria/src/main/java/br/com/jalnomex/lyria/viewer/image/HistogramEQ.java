package br.com.jalnomex.lyria.viewer.image;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import javax.imageio.IIOException;

/**
 * Histogram equalisation in steps, as the Tools menu runs it: grey levels, histogram,
 * cumulative histogram, level map, equalised levels, image.
 */
public class HistogramEQ {

	/**
	 * The grey levels of grey(img); no image throws IIOException.
	 */
	public float[] RGB2GS(BufferedImage img) throws IIOException {
		if (img == null) {
			throw new IIOException("No image to equalise");
		}
		return grey(img);
	}

	/**
	 * Grey level (0..255) of each pixel, row by row: the sample of a one-band image scaled from
	 * its bit depth, else the luminance of red, green and blue.
	 */
	public static float[] grey(BufferedImage img) {
		int width = img.getWidth();
		int height = img.getHeight();
		float[] gray = new float[width * height];
		Raster raster = img.getRaster();
		boolean oneBand = raster.getNumBands() == 1;
		float max = oneBand ? (1 << img.getColorModel().getComponentSize(0)) - 1 : 255;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (oneBand) {
					gray[y * width + x] = raster.getSample(x, y, 0) * 255f / max;
				} else {
					int rgb = img.getRGB(x, y);
					gray[y * width + x] = 0.299f * ((rgb >> 16) & 0xff) + 0.587f * ((rgb >> 8) & 0xff) + 0.114f * (rgb & 0xff);
				}
			}
		}
		return gray;
	}

	/**
	 * Pixel count of each level 0..255 (levels rounded).
	 */
	public int[] histogram(float[] gray) {
		int[] histogram = new int[256];
		for (float g : gray) {
			histogram[bin(g)]++;
		}
		return histogram;
	}

	/**
	 * Cumulative histogram: cdf[i] is the count of pixels at level i or below.
	 */
	public int[] getCDF(int[] histogram) {
		int[] cdf = new int[histogram.length];
		int sum = 0;
		for (int i = 0; i < histogram.length; i++) {
			sum += histogram[i];
			cdf[i] = sum;
		}
		return cdf;
	}

	/**
	 * New level of each level: (cdf - cdfMin) / (size - cdfMin) * 255, where cdfMin is the count
	 * of the darkest level present, so the levels spread over 0..255. A single-level image keeps
	 * its level.
	 */
	public float[] equalization(int[] cdf, int size) {
		float[] equalized = new float[cdf.length];
		int cdfMin = 0;
		for (int c : cdf) {
			if (c > 0) {
				cdfMin = c;
				break;
			}
		}
		for (int i = 0; i < cdf.length; i++) {
			if (size == cdfMin) {
				equalized[i] = i;
			} else {
				equalized[i] = Math.max(0, Math.round((cdf[i] - cdfMin) * 255f / (size - cdfMin)));
			}
		}
		return equalized;
	}

	/**
	 * Equalised level of each pixel.
	 */
	public float[] picEqualized(float[] gray, float[] equalized, int width, int height) {
		float[] pic = new float[width * height];
		for (int i = 0; i < pic.length; i++) {
			pic[i] = equalized[bin(gray[i])];
		}
		return pic;
	}

	/**
	 * Opaque grey image of the levels, row by row.
	 */
	public BufferedImage drawImage(float[] pic, int width, int height) {
		BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		WritableRaster raster = out.getRaster();
		int[] rgb = new int[3];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int v = bin(pic[y * width + x]);
				rgb[0] = v;
				rgb[1] = v;
				rgb[2] = v;
				raster.setPixel(x, y, rgb);
			}
		}
		return out;
	}

	private static int bin(float level) {
		return Math.min(255, Math.max(0, Math.round(level)));
	}
}
