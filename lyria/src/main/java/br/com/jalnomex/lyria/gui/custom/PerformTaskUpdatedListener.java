/*
 * A callback that reports progress as a current value, a maximum and a message text.
 */
package br.com.jalnomex.lyria.gui.custom;

public interface PerformTaskUpdatedListener {
	public void updatedMessage(int val, int max, String msg);
}
