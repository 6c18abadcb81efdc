/*
 * Tests the viewer's RT button. With a CT case stored and a box selected, pressing it must open
 * exactly one RT frame showing that series with all its slices and a new structure set, written as
 * a file and set as the contour tree's model, and must dispose the study viewer. With every box
 * deselected it must show the no-box message and leave the viewer displayable. The After hook
 * closes RT frames and resets the archive handler between tests.
 */
package br.com.sellefen.lyria.dvd;

import static br.com.sellefen.lyria.dvd.ViewerStudy.closeMessage;
import static br.com.sellefen.lyria.dvd.ViewerStudy.field;
import static br.com.sellefen.lyria.dvd.ViewerStudy.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import br.com.jalnomex.dicom.DicomRTStructureManager;
import br.com.jalnomex.lyria.config.LyriaLanguage;
import br.com.jalnomex.lyria.viewer.image.ImageLayoutManager;

/**
 * The RT button works on the selected image: it opens the image's series in the RT viewer with a
 * new structure set and closes the study viewer; with none selected it says so and the viewer stays.
 */
class ViewerRTButtonTest {
	@TempDir
	Path tmp;

	@org.junit.jupiter.api.AfterEach
	void dropArchive() {
		// Closes any RT frame a test opened so the next test's frame count starts at zero.
		RtCase.closeAll();
		br.com.jalnomex.lyria.dicom.utils.LyriaDicomDirHandler.deleteInstance();
	}

	@org.junit.jupiter.api.AfterAll
	static void allowExit() {
		RtCase.allowExit();
	}

	@Test
	void selectedImageOpensItsSeriesInTheRTViewerWithANewStructureSet() throws Exception {
		RtCase.settings(tmp.toFile());
		RtCase.store(false);
		// Loads the sources settings as ViewerStudy.open does before it builds the viewer.
		new GUISettingsSources(true);
		GUIViewer viewer = onEdt(() -> new GUIViewer(RtCase.STUDY, GUIViewer.RETRIEVE_FROM_DICOMDIR, 0));
		ImageLayoutManager layout = field(viewer, "imageLayoutManager");
		// The RT button acts on the current image box, so the test waits until there is one.
		ViewerStudy.await("a selected CT image", () -> onEdt(() -> layout.getCurrentImageBox() != null));
		ViewerStudy.pressLater(viewer, "sipradButton");
		// Exactly one RT frame must open.
		ViewerStudy.await("the RT viewer", () -> RtCase.frames().size() == 1);
		GUIRTStructurePanel panel = RtCase.openedPanel(false);
		DicomRTStructureManager set = panel.dicomRTStructureManager;
		assertEquals(RtCase.CT_SERIES, panel.axialProfileImage.getSeriesInstanceUID());
		assertEquals(RtCase.SLICES, panel.axialProfileImage.fileCount());
		// the tree shows the new set, which is written in the archive
		assertEquals(set, panel.contourTree.getModel());
		assertTrue(set.getDicomRTStructureFile().isFile());
		// The viewer was disposed, so it is no longer displayable.
		assertFalse(onEdt(viewer::isDisplayable));
	}

	@Test
	void withNoImageSelectedTheViewerSaysSo() throws Exception {
		ViewerStudy.store(tmp);
		GUIViewer viewer = ViewerStudy.open();
		ImageLayoutManager layout = field(viewer, "imageLayoutManager");
		onEdt(() -> {
			for (int i = 0; i < layout.getImageBoxCount(); i++)
				layout.getImageBox(i).setSelected(false);
			return null;
		});
		ViewerStudy.pressLater(viewer, "sipradButton");
		assertEquals(LyriaLanguage.getString("lyria.gui.GUISearchPanel.messageDialog.noBoxSelected"), closeMessage());
		// The viewer stays open after the message.
		assertEquals(true, onEdt(viewer::isDisplayable));
		onEdt(() -> {
			viewer.dispose();
			return null;
		});
	}
}
