// Stand-in for Java Advanced Imaging (javax.media.jai.RenderedOp): the result of JAI.create("transpose"),
// rendered by getAsBufferedImage().
package javax.media.jai;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

import javax.media.jai.operator.TransposeType;

public class RenderedOp {

	private final BufferedImage source;
	private final TransposeType type;

	RenderedOp(BufferedImage source, TransposeType type) {
		this.source = source;
		this.type = type;
	}

	/** The transposed image, with the source's colour model and sample layout. */
	public BufferedImage getAsBufferedImage() {
		AffineTransform t = type.getTransform(source.getWidth(), source.getHeight());
		Rectangle bounds = t.createTransformedShape(new Rectangle(0, 0, source.getWidth(), source.getHeight())).getBounds();
		WritableRaster raster = source.getRaster().createCompatibleWritableRaster(bounds.width, bounds.height);
		// nearest neighbour on the raw samples: quarter turns move whole pixels, no colour conversion
		new AffineTransformOp(t, AffineTransformOp.TYPE_NEAREST_NEIGHBOR).filter(source.getRaster(), raster);
		return new BufferedImage(source.getColorModel(), raster, source.isAlphaPremultiplied(), null);
	}
}
