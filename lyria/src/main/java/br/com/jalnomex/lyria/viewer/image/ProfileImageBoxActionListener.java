/*
 * Callback through which a ProfileImageBox reports which editing operation it performed, as an
 * OperationType value.
 */
package br.com.jalnomex.lyria.viewer.image;

public interface ProfileImageBoxActionListener {

	public static enum OperationType {

		UPDATE_DIAMETER, INK_OPERATION, POINT_LINK_OPERATION, FREE_PENCIL_OPERATION, SAME_TONE_OPERATION, ERASER_OPERATION, INTERPOLATION_OPERATION
	};

	/**
	 * 
	 * @param box
	 * @param type
	 */
	public void operationPerformed(ProfileImageBox box, OperationType type);

}
