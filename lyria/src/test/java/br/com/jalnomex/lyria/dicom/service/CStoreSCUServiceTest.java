/*
 * Sends DICOM files to one shared Orthanc host through CStoreSCUService. The first test writes two
 * CT slices, registers the local AE with Orthanc, listens for the storage commitment report and
 * checks it. The second writes a dataset without file meta and checks that Orthanc still stores
 * it. Both tests then ask Orthanc's REST API which instances it holds.
 */
package br.com.jalnomex.lyria.dicom.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.nio.file.Path;
import java.time.Duration;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.io.DicomOutputStream;
import org.dcm4che2.net.OrthancHost;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Sending a folder to Orthanc through CStoreSCUService, with storage commitment. */
class CStoreSCUServiceTest {

	/**
	 * Started once before all tests and stopped after them, so both tests send to the same archive
	 * and use different study UIDs.
	 */
	static OrthancHost pacs;

	@BeforeAll
	static void startPacs() throws Exception {
		pacs = OrthancHost.start();
	}

	@AfterAll
	static void stopPacs() throws Exception {
		pacs.stop();
	}

	@Test
	void sendsAFolderAndTheCommitmentReportNamesEveryFile(@TempDir Path tmp) throws Exception {
		DicomTestFiles.study(tmp.toFile(), "1.2.826.0.1.3680043.2.1143.81", 2);
		// Orthanc sends the commitment report on an association of its own, to the AE it knows
		int port = OrthancHost.freePort();
		pacs.registerModality("stgcmt", "LYRIA_STG", port);

		CStoreSCUService scu = new CStoreSCUService("LYRIA_STG");
		scu.setCalledAET("ORTHANC", false);
		scu.setRemoteHost("127.0.0.1");
		scu.setRemotePort(pacs.dicomPort);
		scu.setLocalHost("127.0.0.1");
		// The same port Orthanc was given for LYRIA_STG, so the commitment report reaches this
		// listener.
		scu.setLocalPort(port);
		scu.setStorageCommitmentSameAssociation(true);
		scu.addFile(tmp.toFile());
		scu.initTransferCapability();
		// The listener starts before the association and is stopped in finally, even when an
		// assertion fails.
		scu.startListening();
		try {
			scu.open();
			assertTimeoutPreemptively(Duration.ofSeconds(30), scu::send);
			// commit must report that the request was sent before the test waits for the report.
			assertTrue(scu.commit());
			DicomObject result = assertTimeoutPreemptively(Duration.ofSeconds(30), scu::waitForStorageCommitmentResult);
			// Two files were sent, so two referenced SOP instances are expected. Event type 1 is
			// the one the DICOM standard uses for a report in which every instance was committed.
			assertEquals(2, result.get(Tag.ReferencedSOPSequence).countItems());
			assertEquals(1, result.getInt(Tag.EventTypeID));
			scu.close();
		} finally {
			scu.stopListening();
		}
		// An instance-level find returns a JSON array of instance IDs. Splitting it on commas
		// gives one piece per instance, so two are expected.
		String study = pacs.call("POST", "/tools/find",
				"{\"Level\":\"Instance\",\"Query\":{\"StudyInstanceUID\":\"1.2.826.0.1.3680043.2.1143.81\"}}");
		assertEquals(2, study.split(",").length, study);
	}

	@Test
	void sendsAFileWithoutFileMetaInformation(@TempDir Path tmp) throws Exception {
		// writeDataset writes only the dataset in implicit VR little endian, with no Part 10
		// preamble or file meta.
		try (DicomOutputStream out = new DicomOutputStream(new FileOutputStream(tmp.resolve("1.dcm").toFile()))) {
			out.writeDataset(DicomTestFiles.ct("1.2.826.0.1.3680043.2.1143.82", 1), UID.ImplicitVRLittleEndian);
		}

		CStoreSCUService scu = new CStoreSCUService("LYRIA");
		scu.setCalledAET("ORTHANC", false);
		scu.setRemoteHost("127.0.0.1");
		scu.setRemotePort(pacs.dicomPort);
		scu.addFile(tmp.toFile());
		scu.initTransferCapability();
		scu.open();
		try {
			assertTimeoutPreemptively(Duration.ofSeconds(30), scu::send);
		} finally {
			scu.close();
		}
		// With Expand the reply carries each instance's tags. The SOP instance UID is study.1.1,
		// because ct puts slice 1 in series studyUID.1.
		String study = pacs.call("POST", "/tools/find",
				"{\"Level\":\"Instance\",\"Expand\":true,\"Query\":{\"StudyInstanceUID\":\"1.2.826.0.1.3680043.2.1143.82\"}}");
		assertTrue(study.contains("1.2.826.0.1.3680043.2.1143.82.1.1"), study);
	}
}
