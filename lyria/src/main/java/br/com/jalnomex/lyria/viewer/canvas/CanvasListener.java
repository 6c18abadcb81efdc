/*
 * Declares the callback a canvas uses to let another object paint extra graphics onto it.
 */
package br.com.jalnomex.lyria.viewer.canvas;

import java.awt.Graphics;

public interface CanvasListener {
	public void paintExtensions(Graphics g);
}
