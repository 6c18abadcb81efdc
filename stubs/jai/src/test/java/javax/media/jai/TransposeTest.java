/*
 * Checks that the ROTATE_270 transpose turns a 2x3 grey raster into 3x2, with the right column
 * becoming the top row.
 */
package javax.media.jai;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.awt.image.renderable.ParameterBlock;

import javax.media.jai.operator.TransposeDescriptor;

import org.junit.jupiter.api.Test;

class TransposeTest {

	@Test
	void rotate270TurnsA2x3GrayImageAQuarterCounterClockwise() {
		// as MRPGenerator.rotateImage: a TYPE_BYTE_GRAY slice, parameter then source
		BufferedImage src = new BufferedImage(2, 3, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < 3; y++) {
			for (int x = 0; x < 2; x++) {
				src.getRaster().setSample(x, y, 0, 10 * (y + 1) + x); // 10 11 / 20 21 / 30 31
			}
		}
		ParameterBlock pb = new ParameterBlock();
		pb.add(TransposeDescriptor.ROTATE_270);
		pb.addSource(src);

		BufferedImage out = JAI.create("transpose", pb).getAsBufferedImage();

		assertEquals(BufferedImage.TYPE_BYTE_GRAY, out.getType());
		assertEquals(3, out.getWidth());
		assertEquals(2, out.getHeight());
		int[][] expected = {{11, 21, 31}, {10, 20, 30}};
		for (int y = 0; y < 2; y++) {
			for (int x = 0; x < 3; x++) {
				assertEquals(expected[y][x], out.getRaster().getSample(x, y, 0), "(" + x + "," + y + ")");
			}
		}
	}
}
