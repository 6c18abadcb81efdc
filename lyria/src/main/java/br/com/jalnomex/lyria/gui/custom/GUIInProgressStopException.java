/*
 * A checked exception that stops a task. Its message is kept in its own field, toString formats it
 * as [GUIInProgressStopException/message], and INTERRUPT is a ready-made message.
 */
package br.com.jalnomex.lyria.gui.custom;

public class GUIInProgressStopException extends Exception {
	public static final String INTERRUPT = "Interrup";
	private String message;
	
	public GUIInProgressStopException(String msg) {
		message = msg;
	}
	
	@Override
	public String toString() {
		return String.format("[GUIInProgressStopException/%s]", message);
	}
}
