/*
 * Callbacks for a long task: doTask does the work and may throw GUIInProgressStopException to
 * stop, while onInterrupt and onFinish are end hooks.
 */
package br.com.jalnomex.lyria.gui.custom;

public interface GUIInProgressListener {
	public void doTask() throws GUIInProgressStopException;

	public void onInterrupt();
	
	public void onFinish();
}
