/*
 * Runs the RT viewer against an Orthanc server and an nginx host that fronts Orthanc's HTTP port,
 * both started once for the class. One test uploads a CT series and a structure set through
 * Orthanc's /instances endpoint, launches the viewer with args() naming the PACS and polls until
 * the whole series is on disk; the other opens a stored case, removes any copy of its structure
 * set from Orthanc, presses send and looks it up again. Each test gets its own storage folder, and
 * afterwards the frames, the DICOMDIR handler instance and the source AEs are cleared.
 */
package br.com.sellefen.lyria.dvd;

import static br.com.sellefen.lyria.dvd.RtCase.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.jalnomex.lyria.config.LyriaLanguage;
import br.com.jalnomex.lyria.config.LyriaSourceAEs;
import br.com.jalnomex.lyria.dicom.utils.DicomUtils;
import br.com.jalnomex.lyria.dicom.utils.LyriaDicomDirHandler;
import br.com.jalnomex.lyria.viewer.image.ProfileImageBox;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.net.OrthancHost;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The RT viewer with the PACS (Orthanc, its WADO behind nginx): opening over WADO, sending the structure set. */
class RtViewerPacsTest {

	/**
	 * Shared by all tests: its HTTP port takes uploads, lookups and deletes, and its DICOM port
	 * goes into the launch arguments.
	 */
	private static OrthancHost orthanc;
	/**
	 * Its port, not Orthanc's HTTP port, is the last launch argument.
	 */
	private static ViewerHost nginx;

	@TempDir
	File storage;

	@BeforeAll
	static void hosts() throws Exception {
		orthanc = OrthancHost.start();
		nginx = ViewerHost.nginx(orthanc.httpPort);
	}

	@AfterAll
	static void stopHosts() throws Exception {
		RtCase.allowExit();
		nginx.stop();
		orthanc.stop();
	}

	@BeforeEach
	void settings() throws Exception {
		RtCase.settings(storage);
	}

	@AfterEach
	void close() {
		// Clears state kept across tests: open frames, the LyriaDicomDirHandler instance and the
		// static source list.
		RtCase.closeAll();
		LyriaDicomDirHandler.deleteInstance();
		new LyriaSourceAEs().clear();
	}

	/** The launch arguments of an Open case with the PACS as source 1. */
	static String[] args() {
		// The last two values are Orthanc's DICOM port and nginx's port, passed as strings.
		return new String[] { RtCase.STUDY, "0", "0", "Open", "ORTHANC", "127.0.0.1", "" + orthanc.dicomPort, "true", "" + nginx.port };
	}

	@Test
	void caseOpensOverWadoFromThePacs() throws Exception {
		List<DicomObject> slices = new ArrayList<DicomObject>();
		for (int i = 0; i < RtCase.SLICES; i++) {
			slices.add(RtCase.ctSlice(i));
		}
		List<DicomObject> all = new ArrayList<DicomObject>(slices);
		all.add(RtCase.structureSet(slices));
		HttpClient http = HttpClient.newHttpClient();
		for (DicomObject o : all) {
			// Each instance is posted as raw DICOM bytes; any status but 200 fails with Orthanc's
			// reply body as the message.
			HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + orthanc.httpPort + "/instances"))
					.POST(HttpRequest.BodyPublishers.ofByteArray(DicomUtils.toByteArray(o))).build(), HttpResponse.BodyHandlers.ofString());
			assertEquals(200, r.statusCode(), r.body());
		}
		// Queued rather than waited on, since the frame opens in stages and the test polls for the
		// final state.
		SwingUtilities.invokeLater(GUIRTViewerFrame.afterSplash(args()));
		// the frame opens on the first image of each series, then reopens once the rest came
		String online = LyriaLanguage.getString("lyria.gui.GUIStatusBar.online");
		// Succeeds only when exactly one frame is open, it has a structure panel, the status bar
		// shows the localised online text, and the axial view lists RtCase.SLICES files that all
		// exist on disk; a second frame or a partial series keeps it polling.
		RtCase.waitFor("the whole series", () -> {
			List<GUIRTViewerFrame> frames = RtCase.frames();
			if (frames.size() != 1) {
				return false;
			}
			GUIRTStructurePanel panel = RtCase.find(frames.get(0).getContentPane(), GUIRTStructurePanel.class, p -> true);
			GUIStatusBar status = RtCase.find(frames.get(0).getContentPane(), GUIStatusBar.class, p -> true);
			if (panel == null || !online.equals(status.getOnlineMessage())) {
				return false;
			}
			ProfileImageBox axial = panel.axialProfileImage;
			return axial.getFiles().size() == RtCase.SLICES && axial.getFiles().stream().allMatch(File::isFile);
		});
		GUIRTStructurePanel panel = RtCase.openedPanel();
		// The first structure of the set must give three plot points.
		assertEquals(3, panel.dicomRTStructureManager.getAllPlotPoints(panel.dicomRTStructureManager.getStructures().iterator().next()).size());
	}

	@Test
	void structureSetIsSentToThePacs() throws Exception {
		RtCase.store(true);
		String sop = RtCase.RT_SERIES + ".1";
		// Lookup by the SOP instance UID; when Orthanc reports an ID, the regex extracts it and
		// that instance is deleted, so the final lookup can only succeed through the send.
		String found = orthanc.call("POST", "/tools/lookup", sop);
		if (found.contains("\"ID\"")) {
			String id = found.replaceAll("(?s).*\"ID\"\\s*:\\s*\"([^\"]+)\".*", "$1");
			orthanc.call("DELETE", "/instances/" + id, null);
		}
		// The launch task runs synchronously on the event thread, so the frame exists before
		// openedPanel is asked for it.
		onEdt(() -> {
			GUIRTViewerFrame.afterSplash(args()).run();
			return null;
		});
		GUIRTStructurePanel panel = RtCase.openedPanel();
		// Queued because the send ends in a modal message; RtCase.answer then closes it by the
		// look-and-feel's message dialog title with OK.
		SwingUtilities.invokeLater(() -> RtCase.button(panel, "lyria.gui.GUISearchPanel.sendButton").doClick());
		RtCase.answer(javax.swing.UIManager.getString("OptionPane.messageDialogTitle"), "OK");
		// The lookup must now report an instance for the sent UID.
		assertTrue(orthanc.call("POST", "/tools/lookup", sop).contains("\"Instance\""));
	}
}
