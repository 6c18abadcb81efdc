package br.com.sellefen.lyria.dvd;

import static br.com.sellefen.lyria.dvd.ViewerStudy.closeMessage;
import static br.com.sellefen.lyria.dvd.ViewerStudy.field;
import static br.com.sellefen.lyria.dvd.ViewerStudy.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import br.com.jalnomex.lyria.config.LyriaLanguage;
import br.com.jalnomex.lyria.viewer.image.ImageLayoutManager;

/** The RT button works on the selected images: with none selected it says so and the viewer stays. */
class ViewerRTButtonTest {
	@TempDir
	Path tmp;

	@org.junit.jupiter.api.AfterEach
	void dropArchive() {
		br.com.jalnomex.lyria.dicom.utils.LyriaDicomDirHandler.deleteInstance();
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
		assertEquals(true, onEdt(viewer::isDisplayable));
		onEdt(() -> {
			viewer.dispose();
			return null;
		});
	}
}
