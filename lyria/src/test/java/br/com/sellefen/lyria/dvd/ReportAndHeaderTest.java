/*
 * Drives GUIReport and GUIDicomHeader on the event thread through ViewerStudy's helpers, reading
 * their private components by name with field. The report test adds two reports and checks the
 * remove button's messages, loads one back, re-adds it edited, then removes another after a
 * confirmation. The header test checks one slice's header title, then filters the table to one row
 * and back.
 */
package br.com.sellefen.lyria.dvd;

import static br.com.sellefen.lyria.dvd.ViewerStudy.closeDialog;
import static br.com.sellefen.lyria.dvd.ViewerStudy.closeMessage;
import static br.com.sellefen.lyria.dvd.ViewerStudy.field;
import static br.com.sellefen.lyria.dvd.ViewerStudy.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.jalnomex.lyria.config.LyriaLanguage;

/** The text report window and the DICOM header table, as the viewer's report and header buttons open them. */
class ReportAndHeaderTest {

	/**
	 * The windows' texts come from LyriaLanguage, so it is loaded once before any window is built.
	 */
	@BeforeAll
	static void language() throws Exception {
		LyriaLanguage.loadLanguage();
	}

	/**
	 * Used for clicks the test waits on; clicks that bring up a message go through invokeLater
	 * instead.
	 */
	private static void click(Object screen, String button) throws Exception {
		onEdt(() -> {
			((JButton) field(screen, button)).doClick();
			return null;
		});
	}

	private static void write(GUIReport r, String text, String description) throws Exception {
		onEdt(() -> {
			((JTextPane) field(r, "textPane")).setText(text);
			((JTextField) field(r, "reportDescriptionField")).setText(description);
			return null;
		});
	}

	@Test
	void reportsAreAddedEditedAndRemoved() throws Exception {
		GUIReport r = onEdt(() -> {
			GUIReport g = new GUIReport(ViewerStudy.STUDY);
			g.setVisible(true);
			return g;
		});
		JTable table = field(r, "table");
		Vector<String> reports = field(r, "reports");
		// nothing selected: Remove says so
		SwingUtilities.invokeLater(() -> ((JButton) fieldOf(r, "btnRemove")).doClick());
		assertEquals("No report added.", closeMessage());

		write(r, "Findings: none.", "CT head");
		click(r, "btnAdd");
		write(r, "Follow up in 6 months.", "Advice");
		click(r, "btnAdd");
		// Each add puts a row in the table: two adds, two rows.
		assertEquals(2, (int) onEdt(table::getRowCount));

		SwingUtilities.invokeLater(() -> ((JButton) fieldOf(r, "btnRemove")).doClick());
		// Two rows but none selected gives the other message.
		assertEquals("No report selected.", closeMessage());

		// load the first into the editor, change it, add it back
		onEdt(() -> {
			table.setRowSelectionInterval(0, 0);
			return null;
		});
		click(r, "btnLoad");
		assertEquals("Findings: none.", onEdt(() -> ((JTextPane) field(r, "textPane")).getText()));
		// Loading takes the report out of the table: 2 rows become 1.
		assertEquals(1, (int) onEdt(table::getRowCount));
		write(r, "Findings: small cyst.", "CT head");
		click(r, "btnAdd");
		// The edited text is added back at the end, after the report that stayed.
		assertEquals(java.util.List.of("Follow up in 6 months.", "Findings: small cyst."), reports);

		onEdt(() -> {
			table.setRowSelectionInterval(0, 0);
			return null;
		});
		SwingUtilities.invokeLater(() -> ((JButton) fieldOf(r, "btnRemove")).doClick());
		// Answering Yes removes row 0, the Advice report, so CT head is left.
		closeDialog(d -> ViewerStudy.find(d) != null, "Yes");
		ViewerStudy.await("removed", () -> reports.size() == 1);
		assertEquals("CT head", onEdt(() -> table.getValueAt(0, 0)));
		onEdt(() -> {
			r.dispose();
			return null;
		});
	}

	@Test
	void headerIsListedAndFiltered() throws Exception {
		SwingUtilities.invokeLater(() -> new GUIDicomHeader(ViewerStudy.slice(2, 1)));
		GUIDicomHeader h = ViewerStudy.window(GUIDicomHeader.class);
		JTable table = field(h, "table");
		// The Java string holds single backslashes; slice(2, 1) gives series 2, image 1.
		assertTrue(h.getTitle().endsWith("(Std:1\\Ser:2\\Img:1)"), h.getTitle());
		int all = onEdt(table::getRowCount);
		assertTrue(all > 15, "rows: " + all);
		onEdt(() -> {
			((JTextField) field(h, "jtfFilter")).setText("doe\\^jane");
			return null;
		});
		assertEquals(1, (int) onEdt(table::getRowCount));
		onEdt(() -> {
			((JTextField) field(h, "jtfFilter")).setText("");
			return null;
		});
		// An empty filter brings back every row counted before.
		assertEquals(all, (int) onEdt(table::getRowCount));
		onEdt(() -> {
			h.dispose();
			return null;
		});
	}

	/**
	 * Runnable lambdas cannot throw checked exceptions, so the lookup is wrapped for the
	 * invokeLater calls.
	 */
	private static Object fieldOf(Object o, String name) {
		try {
			return field(o, name);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
