/*
 * Drives the PACS sources, printers and viewer settings panels through their private fields,
 * fetched by name with ViewerStudy.field, and checks what each save writes under the working
 * directory's cfg folder by reading it back into the static config holders. Clicks that raise a
 * modal message are queued with click, and ViewerStudy.closeMessage then returns that message's
 * text and closes it, while plain edits run synchronously through onEdt. Each test puts back the
 * file it touched: the sources and viewer files are deleted, and the printer file is rewritten
 * with the bytes read before the test.
 */
package br.com.sellefen.lyria.dvd;

import static br.com.sellefen.lyria.dvd.ViewerStudy.closeMessage;
import static br.com.sellefen.lyria.dvd.ViewerStudy.field;
import static br.com.sellefen.lyria.dvd.ViewerStudy.onEdt;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import br.com.jalnomex.lyria.config.LyriaAE;
import br.com.jalnomex.lyria.config.LyriaLanguage;
import br.com.jalnomex.lyria.config.LyriaPrinterAEs;
import br.com.jalnomex.lyria.config.LyriaSourceAEs;

/**
 * The settings panels: edited, saved into the working folder's cfg/ and read back from there by
 * the program's loaders. Each save confirms with a message.
 */
class SettingsPanelsTest {
	/**
	 * Used only as the new viewer storage directory.
	 */
	@TempDir
	Path tmp;

	@BeforeAll
	static void language() throws Exception {
		// Loaded once so expected message texts can be looked up by key.
		LyriaLanguage.loadLanguage();
	}

	private static void set(Object panel, String field, String text) throws Exception {
		((JTextField) field(panel, field)).setText(text);
	}

	/** Clicks later, since the click opens a modal message. */
	private static void click(Object panel, String button) throws Exception {
		JButton b = field(panel, button);
		SwingUtilities.invokeLater(b::doClick);
	}

	@Test
	void sourcesAreSavedWithTheirWadoPortAndReadBack() throws Exception {
		// Relative path, resolved against the working directory; deleted in finally.
		File saved = new File("cfg/pacs-sources.xml");
		try {
			GUISettingsSources panel = onEdt(() -> new GUISettingsSources());
			// an empty AE title is refused
			click(panel, "addButton");
			assertTrue(closeMessage().contains(LyriaLanguage.getString("lyria.utils.GUIUtils.messageDialog.enterValidAETitle")));
			// A complete second source, added directly on the event thread.
			onEdt(() -> {
				set(panel, "sourceLable", "ARCHIVE");
				set(panel, "sourceAETitle", "ARCHIVE2");
				set(panel, "sourceHostname", "127.0.0.1");
				set(panel, "sourcePort", "11113");
				set(panel, "sourceDescription", "second archive");
				((JCheckBox) field(panel, "sourceStorage")).setSelected(true);
				((JButton) field(panel, "addButton")).doClick();
				return null;
			});
			click(panel, "saveButton");
			assertEquals(LyriaLanguage.getString("lyria.gui.GUISettingsSources.messageDialog.saveSuccess"), closeMessage());
			// Constructed with true to read the saved file into LyriaSourceAEs: entry 0 must still
			// carry WADO port 8088 and the new source must sit at index 1 with its port and
			// storage flag.
			onEdt(() -> new GUISettingsSources(true));
			assertEquals(2, LyriaSourceAEs.getItemCount());
			assertEquals(8088, LyriaSourceAEs.getWadoPort(0));
			assertEquals("ARCHIVE2", LyriaSourceAEs.getAE(1));
			assertEquals(11113, LyriaSourceAEs.getPort(1));
			assertTrue(LyriaSourceAEs.isStorage(1));
		} finally {
			saved.delete();
		}
	}

	@Test
	void anEditedSourceKeepsItsWadoPort() throws Exception {
		File saved = new File("cfg/pacs-sources.xml");
		try {
			GUISettingsSources panel = onEdt(() -> new GUISettingsSources());
			// Edit loads row 0 into the form and Add puts it back unchanged, so the save must
			// still hold one source with its AE and WADO port.
			onEdt(() -> {
				((JTable) field(panel, "table")).setRowSelectionInterval(0, 0);
				((JButton) field(panel, "editButton")).doClick();
				((JButton) field(panel, "addButton")).doClick();
				return null;
			});
			click(panel, "saveButton");
			assertEquals(LyriaLanguage.getString("lyria.gui.GUISettingsSources.messageDialog.saveSuccess"), closeMessage());
			onEdt(() -> new GUISettingsSources(true));
			assertEquals(1, LyriaSourceAEs.getItemCount());
			assertEquals("ORTHANC", LyriaSourceAEs.getAE(0));
			assertEquals(8088, LyriaSourceAEs.getWadoPort(0));
		} finally {
			saved.delete();
		}
	}

	@Test
	void anEditedPrinterIsSavedAndReadBack() throws Exception {
		File saved = new File("cfg/pacs-printers.xml");
		// The printers file already exists, so its bytes are kept and written back in finally.
		byte[] shipped = Files.readAllBytes(saved.toPath());
		try {
			GUISettingsPrinters panel = onEdt(() -> new GUISettingsPrinters());
			// Edit with no row selected leaves the form empty; Add then refuses it
			onEdt(() -> {
				((JButton) field(panel, "editButton")).doClick();
				return null;
			});
			click(panel, "addButton");
			assertTrue(closeMessage().contains(LyriaLanguage.getString("lyria.utils.GUIUtils.messageDialog.enterValidAETitle")));
			// Edits the first printer, changes its port to 10401 and adds it back.
			onEdt(() -> {
				((JTable) field(panel, "table")).setRowSelectionInterval(0, 0);
				((JButton) field(panel, "editButton")).doClick();
				set(panel, "printerPort", "10401");
				((JButton) field(panel, "addButton")).doClick();
				return null;
			});
			click(panel, "saveButton");
			assertEquals(LyriaLanguage.getString("lyria.gui.GUISettingsPrinters.messageDialog.saveSuccess"), closeMessage());
			// Clears the static printer list so the values below come only from what the new panel
			// reads.
			new LyriaPrinterAEs().clear();
			onEdt(() -> new GUISettingsPrinters());
			assertEquals(1, LyriaPrinterAEs.getItemCount());
			assertEquals("PRINTSCP", LyriaPrinterAEs.getAE(0));
			assertEquals(10401, LyriaPrinterAEs.getPort(0));
		} finally {
			Files.write(saved.toPath(), shipped);
		}
	}

	@Test
	void aRefusedAddAfterEditDoesNotSaveWithoutTheEditedPrinter() throws Exception {
		File saved = new File("cfg/pacs-printers.xml");
		byte[] shipped = Files.readAllBytes(saved.toPath());
		try {
			GUISettingsPrinters panel = onEdt(() -> new GUISettingsPrinters());
			// Edit takes row 0 into the form and the AE title is then blanked, so the Add below is
			// refused.
			onEdt(() -> {
				((JTable) field(panel, "table")).setRowSelectionInterval(0, 0);
				((JButton) field(panel, "editButton")).doClick();
				set(panel, "printerAETitle", "");
				return null;
			});
			click(panel, "addButton");
			assertTrue(closeMessage().contains(LyriaLanguage.getString("lyria.utils.GUIUtils.messageDialog.enterValidAETitle")));
			// Saving after the refused add shows the beforeSave message, and the file must keep
			// the exact bytes read at the start.
			click(panel, "saveButton");
			assertEquals(LyriaLanguage.getString("lyria.gui.GUISettingsPrinters.messageDialog.beforeSave"), closeMessage());
			assertArrayEquals(shipped, Files.readAllBytes(saved.toPath()));
		} finally {
			Files.write(saved.toPath(), shipped);
		}
	}

	@Test
	void viewerSettingsAreSavedAndLoadedAtTheNextStart() throws Exception {
		File saved = new File("cfg/lyria-viewer.xml");
		// the shipped settings: the disk is checked on their storage folder
		GUISettingsViewer.loadConfig();
		// Kept to be restored before the reload below.
		String storage = LyriaAE.getStorageDirectory();
		try {
			GUISettingsViewer panel = onEdt(() -> new GUISettingsViewer());
			onEdt(() -> {
				set(panel, "viewerAETitle", "");
				return null;
			});
			click(panel, "saveButton");
			assertTrue(closeMessage().contains(LyriaLanguage.getString("lyria.utils.GUIUtils.messageDialog.enterValidAETitle")));
			onEdt(() -> {
				set(panel, "viewerAETitle", "LYRIA2");
				set(panel, "viewerPort", "11114");
				set(panel, "viewerStorageDir", tmp.toString());
				set(panel, "viewerStorageSize", "1MB");
				set(panel, "viewerDeleteFull", "1MB");
				return null;
			});
			click(panel, "saveButton");
			// A valid save confirms with the saveInfo message.
			assertEquals(LyriaLanguage.getString("lyria.gui.GUISettingsViewer.messageDialog.saveInfo"), closeMessage());
			// The storage folder is set back before loadConfig, so reading tmp afterwards shows
			// the value came from the saved settings.
			LyriaAE.setStorageDirectory(storage);
			GUISettingsViewer.loadConfig();
			assertEquals("LYRIA2", LyriaAE.getAE());
			assertEquals(11114, LyriaAE.getPort());
			assertEquals(tmp.toString(), LyriaAE.getStorageDirectory());
		} finally {
			// Deleting the saved file and reloading puts the shipped viewer settings back for
			// later tests.
			saved.delete();
			GUISettingsViewer.loadConfig();
		}
	}
}
