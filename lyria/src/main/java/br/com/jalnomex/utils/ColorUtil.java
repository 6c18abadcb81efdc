package br.com.jalnomex.utils;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;

/**
 * Colour maths of the viewers: transparency, colour look-up tables, the hot/cold scale and the
 * tinted fusion overlays. Images come back as new TYPE_INT_ARGB images; the source is not changed.
 */
public class ColorUtil {

	/**
	 * The same colour with alpha (0..1, clamped) as its transparency.
	 */
	public static Color adjustTransparency(Color color, float alpha) {
		float a = Math.max(0f, Math.min(1f, alpha));
		return new Color(color.getRed(), color.getGreen(), color.getBlue(), Math.round(a * 255));
	}

	/**
	 * Grey level i of each pixel becomes the colour lut[i] (rows of red, green, blue), keeping the
	 * pixel's alpha.
	 */
	public static BufferedImage applyLUT(BufferedImage image, int[][] lut) {
		int width = image.getWidth();
		int height = image.getHeight();
		BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int[] rgb = lut[Math.min(lut.length - 1, level(image, x, y))];
				out.setRGB(x, y, alpha(image, x, y) << 24 | rgb[0] << 16 | rgb[1] << 8 | rgb[2]);
			}
		}
		return out;
	}

	/**
	 * Pseudo-colour: dark levels blue (cold) through green and yellow to bright levels red (hot).
	 */
	public static BufferedImage applyColorHotCould(BufferedImage image) {
		int width = image.getWidth();
		int height = image.getHeight();
		BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int rgb = getColorHotColdMap(level(image, x, y), 0, 127.5, 255).getRGB() & 0xffffff;
				out.setRGB(x, y, alpha(image, x, y) << 24 | rgb);
			}
		}
		return out;
	}

	/**
	 * Black pixels become fully transparent; the others keep their grey level, as grey (NO_BLACK)
	 * or in one channel only (REDScale, GREENScale, BlueScale), opaque. Used for fusion overlays.
	 */
	public static BufferedImage applyDeleteBlack(BufferedImage image, ColorMapping mapping) {
		int width = image.getWidth();
		int height = image.getHeight();
		BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int v = level(image, x, y);
				if (v == 0) {
					continue; // a new TYPE_INT_ARGB image is transparent black
				}
				int rgb;
				switch (mapping) {
				case REDScale:
					rgb = v << 16;
					break;
				case GREENScale:
					rgb = v << 8;
					break;
				case BlueScale:
					rgb = v;
					break;
				default:
					rgb = v << 16 | v << 8 | v;
					break;
				}
				out.setRGB(x, y, 0xff000000 | rgb);
			}
		}
		return out;
	}

	/**
	 * Colour of value on a cold-to-hot scale: blue at min (and below), through cyan and green to
	 * yellow at mid, to red at max (and above). Half transparent, since a dose is washed over the
	 * anatomy.
	 */
	public static Color getColorHotColdMap(double value, double min, double mid, double max) {
		float hue;
		if (value <= min) {
			hue = 240f;
		} else if (value >= max) {
			hue = 0f;
		} else if (value <= mid) {
			hue = (float) (240 - 180 * (value - min) / (mid - min));
		} else {
			hue = (float) (60 - 60 * (value - mid) / (max - mid));
		}
		return adjustTransparency(Color.getHSBColor(hue / 360f, 1f, 1f), 0.5f);
	}

	/**
	 * Grey level 0..255: the sample of a one-band image (scaled from its bit depth, read from the
	 * raster so no colour space conversion applies), else the largest of red, green and blue, so
	 * that a tinted grey keeps its level.
	 */
	private static int level(BufferedImage image, int x, int y) {
		Raster raster = image.getRaster();
		if (raster.getNumBands() == 1) {
			int bits = image.getColorModel().getComponentSize(0);
			int sample = raster.getSample(x, y, 0);
			return bits == 8 ? sample : Math.min(255, Math.round(sample * 255f / ((1 << bits) - 1)));
		}
		int rgb = image.getRGB(x, y);
		return Math.max((rgb >> 16) & 0xff, Math.max((rgb >> 8) & 0xff, rgb & 0xff));
	}

	private static int alpha(BufferedImage image, int x, int y) {
		return image.getColorModel().hasAlpha() ? image.getRGB(x, y) >>> 24 : 255;
	}
}
