/*
 * Stores a study in a temporary folder, opens the viewer on it and checks that the colour popup
 * menu has five entries, the fourth labelled /PET. It then fires that item's action on the event
 * thread and samples the current image to show the slice is now painted in colour. The viewer is
 * disposed on the event thread whether or not the checks pass.
 */
package br.com.sellefen.lyria.dvd;

import static br.com.sellefen.lyria.dvd.ViewerStudy.field;
import static br.com.sellefen.lyria.dvd.ViewerStudy.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.nio.file.Path;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import br.com.jalnomex.lyria.viewer.image.ImageLayoutManager;

/** The viewer's colour menu: the hot/cold remap and one item per shipped colour table. */
class ViewerColourMenuTest {

	@TempDir
	Path tmp;

	@Test
	void theColourMenuListsTheShippedTablesAndOnePaintsTheSlice() throws Exception {
		ViewerStudy.store(tmp);
		GUIViewer viewer = ViewerStudy.open();
		try {
			JPopupMenu menu = field(viewer, "colorPopUpMenu");
			assertEquals(5, menu.getComponentCount());
			JMenuItem petItem = (JMenuItem) menu.getComponent(3);
			assertEquals("/PET", petItem.getText());
			ImageLayoutManager layout = field(viewer, "imageLayoutManager");
			onEdt(() -> {
				// The item is passed as the event source, as a click would deliver it, and onEdt
				// waits until the handler returns.
				viewer.actionPerformed(new ActionEvent(petItem, ActionEvent.ACTION_PERFORMED, ""));
				return null;
			});
			// A grey pixel has equal red and blue, so unequal channels at (32, 32) show a colour
			// table was applied; the colour's text is the failure message.
			Color c = new Color(layout.getCurrentImageBox().getCanvas().getImage().getRGB(32, 32));
			assertNotEquals(c.getRed(), c.getBlue(), c.toString());
		} finally {
			onEdt(() -> {
				viewer.dispose();
				return null;
			});
		}
	}
}
