/*
 * Checks key images end to end against an Orthanc PACS started once for the class. openKeyImages
 * stores the study, registers Orthanc as the only source, marks images through each box's slider
 * and key button and opens the key images window; send picks the first destination from its popup
 * menu and starts the transfer. The first test marks two images and checks the reported count, the
 * Key Images series description, the instance count and the JPEG-LS transfer syntax in Orthanc.
 * The second sends to a port with nothing listening and expects the error, then a count of zero.
 */
package br.com.sellefen.lyria.dvd;

import static br.com.sellefen.lyria.dvd.ViewerStudy.closeMessage;
import static br.com.sellefen.lyria.dvd.ViewerStudy.field;
import static br.com.sellefen.lyria.dvd.ViewerStudy.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.dcm4che2.net.OrthancHost;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import br.com.jalnomex.lyria.config.LyriaSourceAEs;
import br.com.jalnomex.lyria.viewer.image.ImageBox;
import br.com.jalnomex.lyria.viewer.image.ImageLayoutManager;

/** Key images: marked in the viewer, browsed in their window and sent to the PACS as a JPEG-LS series. */
class ViewerKeyImagesTest {
	/**
	 * Shared by both tests: started in pacs before any test and stopped after all of them.
	 */
	static OrthancHost orthanc;

	@TempDir
	Path tmp;

	@org.junit.jupiter.api.AfterEach
	void dropArchive() {
		br.com.jalnomex.lyria.dicom.utils.LyriaDicomDirHandler.deleteInstance();
	}

	@BeforeAll
	static void pacs() throws Exception {
		orthanc = OrthancHost.start();
	}

	@AfterAll
	static void stop() throws Exception {
		orthanc.stop();
	}

	/**
	 * marked is how many images to mark, counting from image 0; pacsPort is the DICOM port the
	 * PACS source is registered with.
	 */
	private GUIKeyImages openKeyImages(int marked, int pacsPort) throws Exception {
		ViewerStudy.store(tmp);
		GUIViewer viewer = ViewerStudy.open();
		LyriaSourceAEs s = new LyriaSourceAEs();
		// Clearing first leaves the PACS as the only source, so it is the first entry of the send
		// menu.
		s.clear();
		s.setupNewSource("PACS", "ORTHANC", "127.0.0.1", pacsPort, "test PACS", true, true, orthanc.httpPort);
		ImageLayoutManager layout = field(viewer, "imageLayoutManager");
		ImageBox box = (ImageBox) layout.getImageBox(0);
		// Walks from image marked-1 down to 0; for 0 the slider goes to 1 first, so the value
		// really changes even if it already stood at 0. With marked 2: 1,1 then key; 1,0 then key.
		for (int i = marked - 1; i >= 0; i--) {
			final int image = i;
			onEdt(() -> {
				((JSlider) field(box, "slider")).setValue(image == 0 ? 1 : image);
				((JSlider) field(box, "slider")).setValue(image);
				((JButton) field(box, "keyButton")).doClick();
				return null;
			});
		}
		// Each key click must have added one image to the box's key list.
		assertEquals(marked, box.getKeyImages().size());
		ViewerStudy.press(viewer, "toolbarKeyButton");
		GUIKeyImages keys = ViewerStudy.window(GUIKeyImages.class);
		// Only the key images window stays open for the send.
		viewer.dispose();
		return keys;
	}

	/** Opens the send menu and picks the first destination; the transfer dialog comes up. */
	private GUITransfer send(GUIKeyImages keys) throws Exception {
		onEdt(() -> {
			((JButton) field(keys, "sendButton")).doClick();
			return null;
		});
		// Clicked later so whatever the menu item opens does not hold up this thread; window then
		// waits for the transfer dialog.
		SwingUtilities.invokeLater(() -> {
			try {
				((javax.swing.JMenuItem) ((javax.swing.JPopupMenu) field(keys, "sendPopUpMenu")).getComponent(0)).doClick();
			} catch (Exception e) {
				// Runnable cannot throw the checked reflection exception, so it is wrapped.
				throw new RuntimeException(e);
			}
		});
		GUITransfer t = ViewerStudy.window(GUITransfer.class);
		onEdt(() -> {
			((JButton) field(t, "transferButton")).doClick();
			return null;
		});
		return t;
	}

	@Test
	void markedImagesAreSentAsAKeyImageSeries() throws Exception {
		GUIKeyImages keys = openKeyImages(2, orthanc.dicomPort);
		assertEquals(2, ((java.util.Vector<?>) field(keys, "keyImagesVector")).size());
		GUITransfer transfer = send(keys);
		String done = closeMessage();
		// "(2) " at the start is the number of files sent.
		assertTrue(done.startsWith("(2) "), done);
		onEdt(() -> {
			transfer.dispose();
			keys.dispose();
			return null;
		});
		String series = orthanc.call("GET", "/series?expand", null);
		assertTrue(series.contains("\"SeriesDescription\" : \"Key Images\""), series);
		String instances = orthanc.call("GET", "/instances?expand", null);
		// Splitting on the quoted ID key gives one part more than there are instances: two
		// instances, three parts.
		assertEquals(2, instances.split("\"ID\"").length - 1, instances);
		// 8 is the length of the text "ID" : " including its quotes, so the substring starts at
		// the first instance's identifier.
		String id = instances.substring(instances.indexOf("\"ID\" : \"") + 8);
		id = id.substring(0, id.indexOf('"'));
		// the JPEG-LS frame decodes
		assertTrue(orthanc.call("GET", "/instances/" + id + "/metadata/TransferSyntax", null).equals("1.2.840.10008.1.2.4.80"));
		// Asking Orthanc for a preview makes it decode the stored frame.
		orthanc.call("GET", "/instances/" + id + "/preview", null);
	}

	@Test
	void aDestinationThatDoesNotAnswerIsReported() throws Exception {
		// A freshly picked free port has nothing listening, so the send fails.
		GUIKeyImages keys = openKeyImages(1, OrthancHost.freePort());
		GUITransfer transfer = send(keys);
		// the error, then the count of files sent
		String msg = closeMessage() + "|" + closeMessage();
		assertTrue(msg.contains(br.com.jalnomex.lyria.config.LyriaLanguage.getString("lyria.gui.GUITransfer.messageDialog.errorSending")), msg);
		assertTrue(msg.contains("(0) "), msg);
		onEdt(() -> {
			transfer.dispose();
			keys.dispose();
			return null;
		});
	}
}
