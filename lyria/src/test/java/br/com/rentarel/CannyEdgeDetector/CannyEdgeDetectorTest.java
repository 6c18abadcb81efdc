/*
 * Draws a white 20x20 square on a black 40x40 image and runs the edge detector over it. It then
 * checks the dark pixels of the result: each lies within a pixel of the square's border, their
 * count fits one outline, the top side is unbroken, and both the square's middle and the empty
 * corner stay clear.
 */
package br.com.rentarel.CannyEdgeDetector;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class CannyEdgeDetectorTest {

	@Test
	void findsTheOutlineOfAFilledSquare() {
		// A new TYPE_INT_RGB image starts all black, so the filled square is the only brightness
		// step in the image.
		BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(10, 10, 20, 20);
		g.dispose();

		// thresholds as LyriaRTConfigUtil passes them (high 40, low 80)
		BufferedImage edges = new CannyEdgeDetector(image, 40, 80).filter();
		int dark = 0;
		for (int y = 0; y < 40; y++) {
			for (int x = 0; x < 40; x++) {
				if (CannyEdgeDetector.isDark(edges.getRGB(x, y))) {
					dark++;
					// every edge pixel lies on the square's border (within a pixel)
					boolean nearX = Math.abs(x - 9.5) <= 1 || Math.abs(x - 29.5) <= 1;
					boolean nearY = Math.abs(y - 9.5) <= 1 || Math.abs(y - 29.5) <= 1;
					assertTrue((nearX && y >= 8 && y <= 31) || (nearY && x >= 8 && x <= 31), "edge at " + x + "," + y);
				}
			}
		}
		// the whole outline is found once: about 4 sides of 20 pixels
		assertTrue(dark >= 70 && dark <= 100, "edge pixels: " + dark);
		// Columns 12 to 27 stay clear of the corners, where the traced line may bend; each must be
		// dark on row 9 or row 10.
		for (int i = 12; i < 28; i++) {
			assertTrue(CannyEdgeDetector.isDark(edges.getRGB(i, 9)) || CannyEdgeDetector.isDark(edges.getRGB(i, 10)), "top side at " + i);
		}
		// (20,20) is inside the uniform square and (2,2) is in the uniform background, so neither
		// has a gradient to mark.
		assertFalse(CannyEdgeDetector.isDark(edges.getRGB(20, 20)));
		assertFalse(CannyEdgeDetector.isDark(edges.getRGB(2, 2)));
	}
}
