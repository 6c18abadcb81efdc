/*
 * Exercises the viewer's CD/DVD path end to end: the study is stored in a fresh archive and the
 * viewer's burn action opens GUIGenerateISO, whose backup button asks for a folder through a file
 * chooser and writes the ISO image there. The image's contents are listed with isoinfo, then
 * GUICDRecord burns it and the test compares the disc file byte for byte with the image. Last, a
 * non-ISO file chosen in GUICDRecord must be refused. Clicks that open a modal dialog go through
 * invokeLater, and the test thread then polls for the dialog and answers it.
 */
package br.com.sellefen.lyria.dvd;

import static br.com.sellefen.lyria.dvd.ViewerStudy.await;
import static br.com.sellefen.lyria.dvd.ViewerStudy.closeMessage;
import static br.com.sellefen.lyria.dvd.ViewerStudy.field;
import static br.com.sellefen.lyria.dvd.ViewerStudy.onEdt;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import br.com.jalnomex.lyria.config.LyriaLanguage;

/**
 * CD/DVD from the viewer: the study exported with a DICOMDIR into an ISO image by mkisofs
 * (Debian's genisoimage), then burnt through cdrecord: the CD writer's stand-in from
 * stubs/cdrecord, put first on the tests' PATH by the build, whose disc is the file CDRECORD_DISC.
 */
class ViewerDiscTest {
	@TempDir
	Path tmp;
	GUIViewer viewer;

	@AfterEach
	void close() throws Exception {
		// Resets the archive handler's shared instance, which ViewerStudy.store also resets before
		// storing, so a later test does not start with this test's archive.
		br.com.jalnomex.lyria.dicom.utils.LyriaDicomDirHandler.deleteInstance();
		onEdt(() -> {
			// Disposes every window, dialogs a failed test left open included, since a modal
			// dialog still showing would block later onEdt calls until their 30 s timeout.
			for (Window w : Window.getWindows())
				w.dispose();
			return null;
		});
	}

	/** Picks a file in the file chooser the screen has opened. */
	private static void choose(File f) throws Exception {
		// A one-element array lets the polling lambda hand the chooser it found back to this
		// method.
		JFileChooser[] fc = new JFileChooser[1];
		// Each poll scans the visible JDialogs for a JFileChooser nested anywhere in the content
		// pane; await retries every 50 ms for up to 30 s.
		await("a file chooser", () -> onEdt(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isVisible())
					fc[0] = find(((JDialog) w).getContentPane());
			return fc[0] != null;
		}));
		// Approving on the event thread closes the chooser's dialog, so the screen that opened it
		// goes on with the selected file.
		onEdt(() -> {
			fc[0].setSelectedFile(f);
			fc[0].approveSelection();
			return null;
		});
	}

	private static JFileChooser find(java.awt.Container c) {
		for (java.awt.Component k : c.getComponents()) {
			if (k instanceof JFileChooser)
				return (JFileChooser) k;
			// Depth-first in component order, so the first chooser found wins; a container holding
			// one is searched twice, once to test and once to return.
			if (k instanceof java.awt.Container && find((java.awt.Container) k) != null)
				return find((java.awt.Container) k);
		}
		return null;
	}

	private static void clickLater(Object screen, String button) throws Exception {
		JButton b = field(screen, button);
		// invokeLater rather than onEdt, because a click that opens a modal dialog would hold
		// onEdt until its 30 s timeout.
		SwingUtilities.invokeLater(b::doClick);
	}

	@Test
	void studyIsExportedToAnIsoImageAndBurnt() throws Exception {
		ViewerStudy.store(tmp.resolve("archive"));
		viewer = ViewerStudy.open();
		ViewerStudy.pressLater(viewer, "toolbarBurnButton");
		GUIGenerateISO iso = ViewerStudy.window(GUIGenerateISO.class);
		File dest = Files.createDirectories(tmp.resolve("iso")).toFile();
		clickLater(iso, "backupButton");
		choose(dest);
		// The burn button turning enabled is the sign that the image has been written.
		await("the ISO image", () -> onEdt(() -> ((JButton) field(iso, "burnButton")).isEnabled()));
		File[] images = dest.listFiles((d, n) -> n.endsWith(".iso"));
		assertEquals(1, images.length);
		// the image holds the DICOMDIR and the study's four files
		Process ls = new ProcessBuilder("isoinfo", "-R", "-f", "-i", images[0].getPath()).redirectErrorStream(true).start();
		String listing = new String(ls.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(listing.contains("/DICOMDIR"), listing);
		// A path with four names, such as /a/b/c/d, splits into an empty first part plus four
		// names, five parts; the study's four files must be the only entries at that depth.
		assertEquals(4, listing.lines().filter(l -> l.split("/").length == 5).count(), listing);

		clickLater(iso, "burnButton");
		GUICDRecord burner = ViewerStudy.window(GUICDRecord.class);
		// The cdrecord on the PATH must report exactly one drive.
		assertEquals(1, (int) onEdt(() -> ((JComboBox<?>) field(burner, "driveCombo")).getItemCount()));
		clickLater(burner, "btnBurnCD");
		assertEquals(LyriaLanguage.getString("lyria.gui.GUICDRecord.messageDialog.burnCompleted"), closeMessage());
		File disc = new File(System.getenv("CDRECORD_DISC"));
		// The burnt disc file must hold exactly the bytes of the ISO image.
		assertArrayEquals(Files.readAllBytes(images[0].toPath()), Files.readAllBytes(disc.toPath()));

		// a file that is not an ISO image is refused
		File notIso = Files.writeString(tmp.resolve("notes.txt"), "x").toFile();
		clickLater(burner, "btnOpenISO");
		choose(notIso);
		assertEquals(LyriaLanguage.getString("lyria.gui.GUICDRecord.messageDialog.selectISOFile"), closeMessage());
		// After the refusal the burn button stays disabled.
		assertTrue(!onEdt(() -> ((JButton) field(burner, "btnBurnCD")).isEnabled()));
	}
}
