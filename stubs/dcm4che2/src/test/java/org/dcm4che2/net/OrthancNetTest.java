/*
 * Starts one Orthanc for the whole class, registers this test's own AE with it, and listens on
 * that AE for C-STORE and storage commitment reports. The tests share one data set and run in
 * order: the store puts the instance into Orthanc, and find, move and commitment depend on it.
 */
package org.dcm4che2.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.io.DicomOutputStream;
import org.dcm4che2.net.service.CStoreSCP;
import org.dcm4che2.net.service.DicomService;
import org.dcm4che2.net.service.NEventReportSCU;
import org.dcm4che2.net.service.VerificationService;
import org.dcm4che2.util.UIDUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** C-ECHO, C-STORE, C-FIND and C-MOVE against Orthanc, the move coming back to a Device of ours. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OrthancNetTest {
	static final String FIND = "1.2.840.10008.5.1.4.1.2.2.1";
	static final String MOVE = "1.2.840.10008.5.1.4.1.2.2.2";
	static final String[] TS = { UID.ImplicitVRLittleEndian, UID.ExplicitVRLittleEndian };
	static final int QueryRetrieveLevel = 0x00080052;

	static OrthancHost pacs;
	static Device device;
	static NetworkApplicationEntity ae;
	static final List<DicomObject> received = Collections.synchronizedList(new ArrayList<DicomObject>());
	static final DicomObject ds = new BasicDicomObject();

	/** Receives C-STORE on our own AE. */
	static class Store extends DicomService implements CStoreSCP {
		Store() {
			super(new String[] { UID.SecondaryCaptureImageStorage });
		}

		public void cstore(Association as, int pcid, DicomObject rq, PDVInputStream in, String tsuid)
				throws IOException {
			received.add(new DicomInputStream(in, tsuid).readDicomObject());
			as.writeDimseRSP(pcid, CommandUtils.mkRSP(rq, CommandUtils.SUCCESS));
		}
	}

	static final BlockingQueue<DicomObject> reports = new LinkedBlockingQueue<DicomObject>();

	/** Receives the storage commitment result (N-EVENT-REPORT) on our own AE. */
	static class Commitments extends DicomService implements NEventReportSCU {
		Commitments() {
			super(new String[] { UID.StorageCommitmentPushModelSOPClass });
		}

		public void neventReport(Association as, int pcid, DicomObject rq, DicomObject info) throws IOException {
			as.writeDimseRSP(pcid, CommandUtils.mkRSP(rq, CommandUtils.SUCCESS));
			// The event type is copied from the request command into the info so the test can
			// check it after taking the info from the queue.
			info.putInt(Tag.EventTypeID, VR.US, rq.getInt(Tag.EventTypeID));
			reports.add(info);
		}
	}

	@BeforeAll
	static void start() throws Exception {
		pacs = OrthancHost.start();
		int port = OrthancHost.freePort();
		// This must come before any move, since Orthanc sends moved instances to the host and port
		// it has registered for LYRIA_TEST.
		pacs.registerModality("lyria-test", "LYRIA_TEST", port);
		NetworkConnection conn = new NetworkConnection();
		conn.setHostname("127.0.0.1");
		conn.setPort(port);
		ae = new NetworkApplicationEntity();
		ae.setAETitle("LYRIA_TEST");
		ae.setNetworkConnection(conn);
		ae.setTransferCapability(new TransferCapability[] {
				new TransferCapability(UID.Verification, TS, TransferCapability.SCU),
				new TransferCapability(UID.SecondaryCaptureImageStorage, TS, TransferCapability.SCU),
				new TransferCapability(FIND, TS, TransferCapability.SCU),
				new TransferCapability(MOVE, TS, TransferCapability.SCU),
				new TransferCapability(UID.StorageCommitmentPushModelSOPClass, TS, TransferCapability.SCU),
				new TransferCapability(UID.StorageCommitmentPushModelSOPClass, TS, TransferCapability.SCP),
				new TransferCapability(UID.SecondaryCaptureImageStorage, TS, TransferCapability.SCP) });
		ae.register(new VerificationService());
		ae.register(new Store());
		ae.register(new Commitments());
		device = new Device("LYRIA_TEST");
		device.setNetworkApplicationEntity(ae);
		device.setNetworkConnection(conn);
		device.startListening(new NewThreadExecutor("LYRIA_TEST"));

		ds.putString(Tag.SOPClassUID, VR.UI, UID.SecondaryCaptureImageStorage);
		ds.putString(Tag.SOPInstanceUID, VR.UI, UIDUtils.createUID());
		ds.putString(Tag.StudyInstanceUID, VR.UI, UIDUtils.createUID());
		ds.putString(Tag.SeriesInstanceUID, VR.UI, UIDUtils.createUID());
		ds.putString(Tag.PatientID, VR.LO, "NET-1");
		ds.putString(Tag.PatientName, VR.PN, "Net^Test");
		ds.putString(Tag.StudyID, VR.SH, "1");
		ds.putString(Tag.Modality, VR.CS, "OT");
	}

	@AfterAll
	static void stop() throws Exception {
		if (device != null)
			device.stopListening();
		if (pacs != null)
			pacs.stop();
	}

	static Association open() throws Exception {
		NetworkConnection rc = new NetworkConnection();
		rc.setHostname("127.0.0.1");
		rc.setPort(pacs.dicomPort);
		NetworkApplicationEntity remote = new NetworkApplicationEntity();
		remote.setAETitle("ORTHANC");
		remote.setNetworkConnection(rc);
		return ae.connect(remote, new NewThreadExecutor("scu"));
	}

	static DicomObject studyKeys() {
		DicomObject keys = new BasicDicomObject();
		keys.putString(QueryRetrieveLevel, VR.CS, "STUDY");
		keys.putString(Tag.StudyInstanceUID, VR.UI, ds.getString(Tag.StudyInstanceUID));
		return keys;
	}

	@Test
	@Order(1)
	void echo() throws Exception {
		Association as = open();
		DimseRSP rsp = as.cecho();
		rsp.next();
		assertEquals(Status.Success, rsp.getCommand().getInt(Tag.Status));
		as.release(true);
	}

	@Test
	@Order(2)
	void storeReachesOrthanc() throws Exception {
		Association as = open();
		final int[] status = { -1 };
		as.cstore(UID.SecondaryCaptureImageStorage, ds.getString(Tag.SOPInstanceUID), 0,
				(out, ts) -> new DicomOutputStream(out).writeDataset(ds, ts), UID.ExplicitVRLittleEndian,
				new DimseRSPHandler() {
					@Override
					public void onDimseRSP(Association a, DicomObject cmd, DicomObject data) {
						status[0] = cmd.getInt(Tag.Status);
					}
				});
		as.waitForDimseRSP();
		as.release(true);
		assertEquals(Status.Success, status[0]);
		String found = pacs.call("POST", "/tools/lookup", ds.getString(Tag.SOPInstanceUID));
		assertTrue(found.contains("\"Instance\""), found);
	}

	@Test
	@Order(3)
	void findStudy() throws Exception {
		Association as = open();
		DicomObject keys = studyKeys();
		keys.putNull(Tag.PatientID, VR.LO);
		DimseRSP rsp = as.cfind(FIND, 0, keys, UID.ImplicitVRLittleEndian);
		List<DicomObject> found = new ArrayList<DicomObject>();
		while (rsp.next())
			if (rsp.getDataset() != null)
				found.add(rsp.getDataset());
		as.release(true);
		assertEquals(Status.Success, rsp.getCommand().getInt(Tag.Status));
		assertEquals(1, found.size());
		assertEquals("NET-1", found.get(0).getString(Tag.PatientID));
	}

	@Test
	@Order(4)
	void moveComesBackToOurAE() throws Exception {
		received.clear();
		Association as = open();
		DimseRSP rsp = as.cmove(MOVE, 0, studyKeys(), UID.ImplicitVRLittleEndian, "LYRIA_TEST");
		// Draining every response leaves the final status in the last command; received is filled
		// separately by Store on the listening side.
		while (rsp.next()) {
		}
		as.release(true);
		assertEquals(Status.Success, rsp.getCommand().getInt(Tag.Status));
		assertEquals(1, received.size());
		assertEquals(ds.getString(Tag.SOPInstanceUID), received.get(0).getString(Tag.SOPInstanceUID));
	}

	@Test
	@Order(5)
	void storageCommitmentResultComesBack() throws Exception {
		DicomObject info = new BasicDicomObject();
		String transaction = UIDUtils.createUID();
		info.putString(Tag.TransactionUID, VR.UI, transaction);
		DicomElement refs = info.putSequence(Tag.ReferencedSOPSequence);
		DicomObject ref = new BasicDicomObject();
		ref.putString(Tag.ReferencedSOPClassUID, VR.UI, UID.SecondaryCaptureImageStorage);
		ref.putString(Tag.ReferencedSOPInstanceUID, VR.UI, ds.getString(Tag.SOPInstanceUID));
		refs.addDicomObject(ref);
		Association as = open();
		DimseRSP rsp = as.naction(UID.StorageCommitmentPushModelSOPClass, UID.StorageCommitmentPushModelSOPInstance,
				1, info, UID.ImplicitVRLittleEndian);
		rsp.next();
		as.release(true);
		assertEquals(Status.Success, rsp.getCommand().getInt(Tag.Status));
		DicomObject report = reports.poll(20, TimeUnit.SECONDS);
		assertEquals(transaction, report.getString(Tag.TransactionUID));
		assertEquals(1, report.getInt(Tag.EventTypeID));
	}
}
