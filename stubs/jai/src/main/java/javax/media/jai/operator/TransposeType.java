// Stand-in for Java Advanced Imaging (javax.media.jai.operator.TransposeType): a flip or quarter turn,
// given to the "transpose" operation through its ParameterBlock.
package javax.media.jai.operator;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

public final class TransposeType {

	private final int quadrants;

	/** quadrants: clockwise quarter turns, in image coordinates (y down). */
	TransposeType(int quadrants) {
		this.quadrants = quadrants;
	}

	/** The transform that maps a width x height image onto [0, w') x [0, h') of the result. */
	public AffineTransform getTransform(int width, int height) {
		AffineTransform t = AffineTransform.getQuadrantRotateInstance(quadrants);
		Rectangle bounds = t.createTransformedShape(new Rectangle(0, 0, width, height)).getBounds();
		t.preConcatenate(AffineTransform.getTranslateInstance(-bounds.x, -bounds.y));
		return t;
	}
}
