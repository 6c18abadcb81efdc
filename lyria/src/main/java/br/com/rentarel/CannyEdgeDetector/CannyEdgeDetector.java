package br.com.rentarel.CannyEdgeDetector;

import br.com.jalnomex.lyria.viewer.image.HistogramEQ;

import java.awt.image.BufferedImage;
import java.util.ArrayDeque;

/**
 * Canny edge detection: Gaussian smoothing, Sobel gradient, thinning to the gradient maxima, and
 * hysteresis between two thresholds on the gradient magnitude (of 0..255 grey levels). The edge
 * map has dark (black) edges on a light (white) background.
 */
public class CannyEdgeDetector {

	private static final double SIGMA = 1.4;

	private final BufferedImage image;
	private final int lowThreshold;
	private final int highThreshold;

	/**
	 * The two thresholds may come in either order: the larger one starts an edge, the smaller one
	 * lets it continue.
	 */
	public CannyEdgeDetector(BufferedImage image, int thresholdHigh, int thresholdLow) {
		this.image = image;
		this.lowThreshold = Math.min(thresholdHigh, thresholdLow);
		this.highThreshold = Math.max(thresholdHigh, thresholdLow);
	}

	/**
	 * The edge map: a TYPE_INT_RGB image of the same size, edge pixels black, others white.
	 */
	public BufferedImage filter() {
		int w = image.getWidth();
		int h = image.getHeight();
		float[] smooth = gaussian(HistogramEQ.grey(image), w, h);

		float[] magnitude = new float[w * h];
		int[] direction = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				float gx = at(smooth, w, h, x + 1, y - 1) + 2 * at(smooth, w, h, x + 1, y) + at(smooth, w, h, x + 1, y + 1)
						- at(smooth, w, h, x - 1, y - 1) - 2 * at(smooth, w, h, x - 1, y) - at(smooth, w, h, x - 1, y + 1);
				float gy = at(smooth, w, h, x - 1, y + 1) + 2 * at(smooth, w, h, x, y + 1) + at(smooth, w, h, x + 1, y + 1)
						- at(smooth, w, h, x - 1, y - 1) - 2 * at(smooth, w, h, x, y - 1) - at(smooth, w, h, x + 1, y - 1);
				magnitude[y * w + x] = (float) Math.hypot(gx, gy);
				// gradient direction in steps of 45 degrees: 0 = horizontal, 1 = 45, 2 = vertical, 3 = 135
				double angle = Math.toDegrees(Math.atan2(gy, gx));
				if (angle < 0) {
					angle += 180;
				}
				direction[y * w + x] = (int) Math.round(angle / 45) % 4;
			}
		}

		// keep only the maxima across the edge
		int[][] steps = { { 1, 0 }, { 1, 1 }, { 0, 1 }, { -1, 1 } };
		float[] thin = new float[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				float m = magnitude[y * w + x];
				int[] s = steps[direction[y * w + x]];
				if (m >= at(magnitude, w, h, x + s[0], y + s[1]) && m > at(magnitude, w, h, x - s[0], y - s[1])) {
					thin[y * w + x] = m;
				}
			}
		}

		// hysteresis: grow from strong pixels through connected weak ones
		boolean[] edge = new boolean[w * h];
		ArrayDeque<Integer> queue = new ArrayDeque<>();
		for (int i = 0; i < thin.length; i++) {
			if (thin[i] >= highThreshold) {
				edge[i] = true;
				queue.add(i);
			}
		}
		while (!queue.isEmpty()) {
			int i = queue.poll();
			int x = i % w;
			int y = i / w;
			for (int dy = -1; dy <= 1; dy++) {
				for (int dx = -1; dx <= 1; dx++) {
					int nx = x + dx;
					int ny = y + dy;
					if (nx < 0 || ny < 0 || nx >= w || ny >= h) {
						continue;
					}
					int n = ny * w + nx;
					if (!edge[n] && thin[n] >= lowThreshold) {
						edge[n] = true;
						queue.add(n);
					}
				}
			}
		}

		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				out.setRGB(x, y, edge[y * w + x] ? 0x000000 : 0xffffff);
			}
		}
		return out;
	}

	/**
	 * True for a pixel darker than mid grey (an edge pixel of the map).
	 */
	public static boolean isDark(int argb) {
		int r = (argb >> 16) & 0xff;
		int g = (argb >> 8) & 0xff;
		int b = argb & 0xff;
		return 0.299 * r + 0.587 * g + 0.114 * b < 128;
	}

	/**
	 * Separable Gaussian blur, borders repeated.
	 */
	private static float[] gaussian(float[] src, int w, int h) {
		int radius = (int) Math.ceil(2 * SIGMA);
		float[] kernel = new float[2 * radius + 1];
		float sum = 0;
		for (int i = -radius; i <= radius; i++) {
			kernel[i + radius] = (float) Math.exp(-(i * i) / (2 * SIGMA * SIGMA));
			sum += kernel[i + radius];
		}
		for (int i = 0; i < kernel.length; i++) {
			kernel[i] /= sum;
		}
		float[] tmp = new float[w * h];
		float[] dst = new float[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				float v = 0;
				for (int k = -radius; k <= radius; k++) {
					v += kernel[k + radius] * at(src, w, h, x + k, y);
				}
				tmp[y * w + x] = v;
			}
		}
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				float v = 0;
				for (int k = -radius; k <= radius; k++) {
					v += kernel[k + radius] * at(tmp, w, h, x, y + k);
				}
				dst[y * w + x] = v;
			}
		}
		return dst;
	}

	private static float at(float[] values, int w, int h, int x, int y) {
		x = Math.max(0, Math.min(w - 1, x));
		y = Math.max(0, Math.min(h - 1, y));
		return values[y * w + x];
	}
}
