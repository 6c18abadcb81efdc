/*
 * Covers printing from the viewer. One test points the printer list at a PrintScpHost and waits
 * until it has stored a film; another empties the setup grid fields, expects a warning, then saves
 * 2 by 3 and reads the grid back through a new GUIPrintSetup. A third opens two GUIPrint frames
 * and checks that the first frame's setup gives its own shown layout six viewports. The last draws
 * the viewer's two-series page into an image and scans a pixel column to check that each box
 * prints as one run inside the imageable area.
 */
package br.com.sellefen.lyria.dvd;

import static br.com.sellefen.lyria.dvd.ViewerStudy.await;
import static br.com.sellefen.lyria.dvd.ViewerStudy.closeMessage;
import static br.com.sellefen.lyria.dvd.ViewerStudy.field;
import static br.com.sellefen.lyria.dvd.ViewerStudy.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Vector;

import javax.management.Notification;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.dcm4che2.net.PrintScpHost;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import br.com.jalnomex.lyria.config.LyriaPrinterAEs;
import br.com.jalnomex.lyria.viewer.image.ImageLayoutManager;

/** Printing from the viewer: film setup, DICOM print to the print SCP, and the system print's page. */
class ViewerPrintTest {
	@TempDir
	Path tmp;
	GUIViewer viewer;

	@AfterEach
	void close() throws Exception {
		br.com.jalnomex.lyria.dicom.utils.LyriaDicomDirHandler.deleteInstance();
		// Removes the printer settings file so a grid saved by one test does not reach the next.
		new File("cfg/printer-config.xml").delete();
		if (viewer != null)
			onEdt(() -> {
				viewer.dispose();
				return null;
			});
	}

	/** The study's two series side by side (1x2). */
	private ImageLayoutManager twoSeries() throws Exception {
		ViewerStudy.store(tmp);
		viewer = ViewerStudy.open();
		ViewerStudy.press(viewer, "layout1x2MenuItem");
		// The study's two series UIDs, as ViewerStudy.slice builds them: STUDY plus ".1" and ".2".
		Vector<String> uids = new Vector<String>(Arrays.asList(ViewerStudy.STUDY, ViewerStudy.STUDY + ".2"));
		// The viewer loads the series listed in the user data of a load-series notification.
		Notification n = new Notification("load-series", this, 0, "load-series");
		n.setUserData(uids);
		onEdt(() -> {
			viewer.handleNotification(n, null);
			return null;
		});
		ImageLayoutManager layout = field(viewer, "imageLayoutManager");
		// Waits for at least two boxes, one per series.
		await("two series shown", () -> onEdt(() -> layout.getImageBoxCount() >= 2));
		return layout;
	}

	@Test
	void filmIsPrintedOnTheDicomPrinter() throws Exception {
		PrintScpHost scp = PrintScpHost.start();
		try {
			ViewerStudy.store(tmp);
			viewer = ViewerStudy.open();
			// a 1x2 layout holding one series keeps an empty placeholder box
			ViewerStudy.press(viewer, "layout1x2MenuItem");
			// the printer loaded from cfg/pacs-printers.xml, moved to the test's print SCP
			assertEquals("PRINTSCP", LyriaPrinterAEs.getAE(0));
			LyriaPrinterAEs printers = new LyriaPrinterAEs();
			// Replaces the loaded printers with one entry at the SCP's loopback port.
			printers.clear();
			printers.setupNewPrinter("PRINTSCP", "127.0.0.1", scp.port, "test print SCP");
			// the print service reports the printer's answer in a message
			ViewerStudy.pressLater(viewer, "dicomPrintMenuItem");
			// Closes the answer message whatever it says; only the stored film is checked.
			closeMessage();
			// Polled without onEdt, since the SCP's record is not Swing state.
			await("the film stored", () -> scp.printed().size() > 0);
		} finally {
			// Stops the SCP even when an assertion fails.
			scp.stop();
		}
	}

	@Test
	void setupAsksForTheGridAndKeepsIt() throws Exception {
		ViewerStudy.store(tmp);
		viewer = ViewerStudy.open();
		GUIPrintSetup setup = field(viewer, "setupGUI");
		// the printer comes from the settings file without pressing OK
		assertEquals("PRINTSCP", setup.getPrinter());
		ViewerStudy.pressLater(viewer, "optionsPrintMenuItem");
		ViewerStudy.window(GUIPrintSetup.class);
		onEdt(() -> {
			((JTextField) field(setup, "rowsField")).setText("");
			((JTextField) field(setup, "columnsField")).setText("");
			return null;
		});
		JButton ok = field(setup, "okButton");
		// Clicked later because the warning is a modal message that closeMessage then reads and
		// closes.
		javax.swing.SwingUtilities.invokeLater(ok::doClick);
		assertEquals("Enter rows and/or columns number", closeMessage());
		onEdt(() -> {
			((JTextField) field(setup, "rowsField")).setText("2");
			((JTextField) field(setup, "columnsField")).setText("3");
			((JButton) field(setup, "okButton")).doClick();
			return null;
		});
		await("setup closed", () -> onEdt(() -> !setup.isVisible()));
		// A fresh instance that loads its settings shows what the OK press saved.
		GUIPrintSetup next = onEdt(() -> new GUIPrintSetup());
		onEdt(() -> {
			next.loadConfig();
			return null;
		});
		assertEquals(2, next.getRows());
		assertEquals(3, next.getColumns());
	}

	@Test
	void eachPrintFrameIsSetUpOnItsOwnLayout() throws Exception {
		br.com.jalnomex.lyria.config.LyriaLanguage.loadLanguage();
		// Two frames on the same study are open at once while the first is set up.
		GUIPrint first = onEdt(() -> new GUIPrint(ViewerStudy.STUDY));
		GUIPrint second = onEdt(() -> new GUIPrint(ViewerStudy.STUDY));
		try {
			// The layout in the center of the first frame's central panel, taken before setup so
			// the wait checks that same object.
			JPanel center = onEdt(() -> (JPanel) ((BorderLayout) first.getContentPane().getLayout()).getLayoutComponent(BorderLayout.CENTER));
			Object shown = onEdt(() -> ((BorderLayout) center.getLayout()).getLayoutComponent(BorderLayout.CENTER));
			Object setupItem = field(first, "setupMenuItem");
			// The setup item's action goes through the frame's actionPerformed later, as it opens
			// the setup window.
			javax.swing.SwingUtilities.invokeLater(() -> first.actionPerformed(new ActionEvent(setupItem, ActionEvent.ACTION_PERFORMED, "")));
			GUIPrintSetup setup = ViewerStudy.window(GUIPrintSetup.class);
			onEdt(() -> {
				((JTextField) field(setup, "rowsField")).setText("2");
				((JTextField) field(setup, "columnsField")).setText("3");
				((JButton) field(setup, "okButton")).doClick();
				return null;
			});
			// 2 rows by 3 columns make 6 viewports.
			await("the first frame's grid set up", () -> onEdt(() -> (int) field(shown, "viewportCount") == 6));
		} finally {
			onEdt(() -> {
				first.dispose();
				second.dispose();
				// the frames' loading dialogs
				for (java.awt.Window w : java.awt.Window.getWindows())
					if (w instanceof GUIInProgress)
						w.dispose();
				return null;
			});
		}
	}

	@Test
	void systemPrintStacksTheBoxesInsideThePage() throws Exception {
		ImageLayoutManager layout = twoSeries();
		PageFormat pf = new PageFormat();
		Paper paper = new Paper();
		paper.setSize(600, 800);
		paper.setImageableArea(50, 50, 500, 700);
		// The imageable area runs from x 50 to 550 and y 50 to 750 on a 600 by 800 page.
		pf.setPaper(paper);
		BufferedImage page = new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = page.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 600, 800);
		onEdt(() -> viewer.print(g, pf, 0));
		// down a column through the images: one run of image pixels per box, each inside the page
		int x = 50 + 20 + 5, runs = 0, start = -1;
		for (int y = 0; y <= 800; y++) {
			boolean ink = y < 800 && page.getRGB(x, y) != Color.white.getRGB();
			if (ink && start < 0)
				start = y;
			if (!ink && start >= 0) {
				// Each run must be over 100 px tall, start at y 170 or lower, and end by y 750,
				// the imageable bottom.
				assertTrue(y - start > 100 && start >= 50 + 120 && y <= 750, "image from " + start + " to " + y);
				runs++;
				start = -1;
			}
		}
		// One run per box means the boxes are stacked down the page.
		assertEquals(layout.getImageBoxCount(), runs);
	}
}
