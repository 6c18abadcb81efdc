// Stand-in for Java Advanced Imaging (javax.media.jai.operator.TransposeDescriptor): the transpose
// type MRPGenerator uses.
package javax.media.jai.operator;

public final class TransposeDescriptor {

	/** Rotates 270 degrees clockwise (a quarter turn counter-clockwise). */
	public static final TransposeType ROTATE_270 = new TransposeType(3);

	private TransposeDescriptor() {
	}
}
