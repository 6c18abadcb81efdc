/*
 * Keeps one static log panel whose text area collects timestamped messages from log and any text
 * printed through getPrintStream. init creates the text area, panel and print stream; until it
 * runs, getPrintStream and getLogPanel return null, while log calls it itself when the text area
 * is missing. The debug flag is only stored and returned, and init sets it back to false.
 */
package br.com.sellefen.lyria.dvd;

import br.com.jalnomex.lyria.config.LyriaLanguage;
import br.com.jalnomex.lyria.utils.DateUtils;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Calendar;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Helper GUI class (similar to a common System.out.println(...)) that allows
 * the user to see the logs in the GUI
 */
public class GUILog {

	// ////////////////////////////////////
	// ATTRIBUTES
	private static final long serialVersionUID = 1L;

	private static JTextArea textArea;

	private static JScrollPane pane;

	private static boolean debug;

	private static PrintStream printStream;

	private static GUILogPrintStream guiPrintStream;

	// ////////////////////////////////////
	// UI ATTRIBUTES
	private static JPanel logPanel;

	// ////////////////////////////////////
	// METHODS

	public static void init() {
		textArea = new JTextArea();
		textArea.setEditable(false);
		textArea.setFont(new Font("Courier new", Font.PLAIN, 12));

		pane = new JScrollPane(textArea);
		debug = false;
		guiPrintStream = new GUILogPrintStream(new ByteArrayOutputStream());
		printStream = new PrintStream(guiPrintStream);

		// CREATE PANEL
		JPanel top = new JPanel();
		JLabel label = new JLabel(LyriaLanguage.getString("lyria.gui.GUILog.title"));
		top.add(label);

		logPanel = new JPanel();
		logPanel.setLayout(new BorderLayout());
		logPanel.add(top, BorderLayout.NORTH);
		logPanel.add(pane, BorderLayout.CENTER);
	}

	public static void enableDebug(boolean enable) {
		debug = enable;
	}

	public static boolean debug() {
		return debug;
	}

	/**
	 * Each message becomes one line prefixed with the bracketed current time. Moving the caret to
	 * the end keeps the newest line in view.
	 */
	public static void log(String message) {
		
		Calendar cal = Calendar.getInstance();
		String time = "[" + DateUtils.datetime2string(cal.getTime()) + "]";

		if (textArea == null)
			init();
		textArea.append(time + " " + message + "\n");
		textArea.setCaretPosition(textArea.getText().length() - 1);
	
	}

	public static PrintStream getPrintStream() {
		return printStream;
	}

	public static JPanel getLogPanel() {
		return logPanel;
	}

	/**
	 * Routes print-stream output into the text area. Array writes are decoded with the platform
	 * default charset and appended directly, bypassing the wrapped byte stream.
	 */
	private static class GUILogPrintStream extends FilterOutputStream {

		public GUILogPrintStream(OutputStream stream) {
			super(stream);
		}

		@Override
		public void write(byte[] b) throws IOException {
			String s = new String(b);
			textArea.append(s);
			textArea.setCaretPosition(textArea.getText().length() - 1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			String s = new String(b, off, len);
			textArea.append(s);
			textArea.setCaretPosition(textArea.getText().length() - 1);

		}
	}
}
