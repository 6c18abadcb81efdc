// Stand-in for Java Advanced Imaging (javax.media.jai.JAI): create("transpose", ParameterBlock) only,
// done with java.awt.geom.AffineTransform.
package javax.media.jai;

import java.awt.image.BufferedImage;
import java.awt.image.renderable.ParameterBlock;

import javax.media.jai.operator.TransposeType;

public final class JAI {

	private JAI() {
	}

	/**
	 * "transpose": parameter 0 is the TransposeType, source 0 the BufferedImage. Other operations
	 * are not supported.
	 */
	public static RenderedOp create(String opName, ParameterBlock args) {
		if (!"transpose".equalsIgnoreCase(opName)) {
			throw new IllegalArgumentException("unsupported operation: " + opName);
		}
		if (args.getNumSources() < 1 || !(args.getSource(0) instanceof BufferedImage)) {
			throw new IllegalArgumentException("transpose needs a BufferedImage source");
		}
		if (args.getNumParameters() < 1 || !(args.getObjectParameter(0) instanceof TransposeType)) {
			throw new IllegalArgumentException("transpose needs a TransposeType parameter");
		}
		return new RenderedOp((BufferedImage) args.getSource(0), (TransposeType) args.getObjectParameter(0));
	}
}
