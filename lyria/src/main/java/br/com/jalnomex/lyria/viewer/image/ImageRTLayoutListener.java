/*
 * Callbacks fired when contours change or an operation finishes.
 */
package br.com.jalnomex.lyria.viewer.image;

public interface ImageRTLayoutListener {
	
	public abstract void onContourChanged();

	public abstract void operationFinished();
}
