/*
 * Queries and retrieves through DicomJList against Orthanc. Setup sends a two-slice study to
 * Orthanc once. Each list registers its local AE with Orthanc on a new port and its storage
 * service stores incoming files. One test finds the study by patient ID and moves it into storage.
 * The other points at a dead port and expects an error dialog and an empty list.
 */
package br.com.jalnomex.lyria.gui.custom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.jalnomex.lyria.config.LyriaAE;
import br.com.jalnomex.lyria.config.LyriaLanguage;
import br.com.jalnomex.lyria.dicom.service.CStoreSCUService;
import br.com.jalnomex.lyria.dicom.service.DicomTestFiles;
import br.com.jalnomex.lyria.dicom.service.ServicesUID;
import br.com.jalnomex.lyria.viewer.dicom.LyriaViewerStorageService;

import java.nio.file.Path;
import java.util.Properties;

import org.dcm4che2.net.OrthancHost;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Query and retrieve from Orthanc through the search list (DicomJList on CQueryRetrieveSCUService). */
class DicomJListTest {

	static final String STUDY = "1.2.826.0.1.3680043.2.1143.41";
	static OrthancHost pacs;
	/**
	 * Static, so it is set as the storage directory before any test and retrieved files land
	 * there.
	 */
	@TempDir
	static Path storage;

	@BeforeAll
	static void setUp(@TempDir Path dir) throws Exception {
		LyriaLanguage.loadLanguage();
		LyriaAE.setStorageDirectory(storage.toString());
		pacs = OrthancHost.start();
		DicomTestFiles.study(dir.toFile(), STUDY, 2);
		CStoreSCUService scu = new CStoreSCUService("LYRIA");
		scu.setCalledAET("ORTHANC", false);
		scu.setRemoteHost("127.0.0.1");
		scu.setRemotePort(pacs.dicomPort);
		scu.addFile(dir.toFile());
		scu.initTransferCapability();
		scu.open();
		scu.send();
		scu.close();
	}

	@AfterAll
	static void stopPacs() throws Exception {
		pacs.stop();
	}

	/**
	 * Each call registers the qr modality again with a new free port, so Orthanc can open its
	 * C-STORE association back to this list's local AE during C-MOVE.
	 */
	private static DicomJList list(int remotePort) throws Exception {
		int port = OrthancHost.freePort();
		pacs.registerModality("qr", "LYRIA_QR", port);
		DicomJList list = new DicomJList();
		list.setLocalDicomConnection("LYRIA_QR", "127.0.0.1", port);
		list.setRemoteDicomConnection("ORTHANC", "127.0.0.1", remotePort);
		list.registerStorageService(new LyriaViewerStorageService(ServicesUID.STORE_CUIDS));
		return list;
	}

	@Test
	void findsTheStudyAndRetrievesItsFiles() throws Exception {
		DicomJList list = list(pacs.dicomPort);
		Properties filter = new Properties();
		// Tag (0010,0020) is the Patient ID. ct builds it as P plus the study UID's hash, so it
		// matches what was sent.
		filter.setProperty("PatientID", DicomTestFiles.ct(STUDY, 1).getString(0x00100020));
		list.sendCFindRequest(filter);
		// header and the one study
		assertEquals(2, list.getDicomJListItemCount());

		list.selectAll();
		// The move must bring both slices to the paths the storage service computes for them.
		list.sendCMoveRequest();
		for (int i = 1; i <= 2; i++)
			assertTrue(LyriaViewerStorageService.getPathfromDicom(DicomTestFiles.ct(STUDY, i)).isFile());
	}

	@Test
	void aWrongPortShowsTheErrorAndListsNothing() throws Exception {
		// The list is registered correctly locally, but its remote port has no peer.
		DicomJList list = list(OrthancHost.freePort());
		DicomTestFiles.Dialogs dialogs = new DicomTestFiles.Dialogs();
		try {
			list.sendCFindRequest(new Properties());
			assertTrue(dialogs.await().startsWith("Query failed for AET [ORTHANC]"));
		} finally {
			dialogs.stop();
		}
		// After the failure the list has no items, not even the header.
		assertEquals(0, list.getDicomJListItemCount());
	}
}
