/*
 * Starts a Device on a free local port with verification and a storage service that always
 * refuses, and connects to it as an SCU. Checks echo success, that the refusal's status and
 * comment arrive as the C-STORE response, and that a taken port throws BindException.
 */
package org.dcm4che2.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.net.service.CStoreSCP;
import org.dcm4che2.net.service.DicomService;
import org.dcm4che2.net.service.VerificationService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A Device of this module as the SCP: echo, a service's failure status, a taken port. */
class DeviceTest {
	static final String[] IVLE = { UID.ImplicitVRLittleEndian };
	static final String CT = "1.2.840.10008.5.1.4.1.1.2";

	private Device device;

	/** Refuses every instance, as a storage service does on a bad data set. */
	static class Refusing extends DicomService implements CStoreSCP {
		Refusing() {
			super(new String[] { UID.SecondaryCaptureImageStorage });
		}

		public void cstore(Association as, int pcid, DicomObject rq, PDVInputStream in, String tsuid)
				throws IOException {
			in.skipAll();
			throw new DicomServiceException(rq, 0x0112, "No such instance");
		}
	}

	private int listen(int port) throws IOException {
		NetworkConnection conn = new NetworkConnection();
		conn.setHostname("127.0.0.1");
		conn.setPort(port);
		NetworkApplicationEntity ae = new NetworkApplicationEntity();
		ae.setAETitle("LYRIA_SCP");
		ae.setNetworkConnection(conn);
		ae.setTransferCapability(new TransferCapability[] {
				new TransferCapability(UID.Verification, IVLE, TransferCapability.SCP),
				new TransferCapability(UID.SecondaryCaptureImageStorage, IVLE, TransferCapability.SCP) });
		ae.register(new VerificationService());
		ae.register(new Refusing());
		device = new Device("LYRIA_SCP");
		device.setNetworkApplicationEntity(ae);
		device.setNetworkConnection(conn);
		device.startListening(new NewThreadExecutor("LYRIA_SCP"));
		return port;
	}

	private Association connect(int port, String... cuids) throws Exception {
		TransferCapability[] tc = new TransferCapability[cuids.length];
		for (int i = 0; i < cuids.length; i++)
			tc[i] = new TransferCapability(cuids[i], IVLE, TransferCapability.SCU);
		NetworkApplicationEntity local = new NetworkApplicationEntity();
		local.setAETitle("LYRIA_SCU");
		local.setTransferCapability(tc);
		NetworkConnection rc = new NetworkConnection();
		rc.setHostname("127.0.0.1");
		rc.setPort(port);
		NetworkApplicationEntity remote = new NetworkApplicationEntity();
		remote.setAETitle("LYRIA_SCP");
		remote.setNetworkConnection(rc);
		return local.connect(remote, new NewThreadExecutor("scu"));
	}

	@AfterEach
	void stop() {
		if (device != null)
			device.stopListening();
	}

	@Test
	void echoOwnDevice() throws Exception {
		Association as = connect(listen(OrthancHost.freePort()), UID.Verification);
		DimseRSP rsp = as.cecho();
		rsp.next();
		as.release(true);
		assertEquals(Status.Success, rsp.getCommand().getInt(Tag.Status));
	}

	@Test
	void serviceFailureIsTheResponseStatus() throws Exception {
		Association as = connect(listen(OrthancHost.freePort()), UID.SecondaryCaptureImageStorage, CT);
		// CT is not accepted by the SCP: no capability, and no context to send on
		assertNull(as.getTransferCapabilityAsSCU(CT));
		assertThrows(NoPresentationContextException.class, () -> as.cstore(CT, "1.2.3", 0,
				(out, ts) -> out.write(new byte[0]), UID.ImplicitVRLittleEndian, new DimseRSPHandler()));
		final DicomObject[] rsp = new DicomObject[1];
		as.cstore(UID.SecondaryCaptureImageStorage, "1.2.3", 0, (out, ts) -> out.write(new byte[0]),
				UID.ImplicitVRLittleEndian, new DimseRSPHandler() {
					@Override
					public void onDimseRSP(Association a, DicomObject cmd, DicomObject data) {
						rsp[0] = cmd;
					}
				});
		as.waitForDimseRSP();
		as.release(true);
		assertEquals(0x0112, rsp[0].getInt(Tag.Status));
		assertEquals("No such instance", rsp[0].getString(Tag.ErrorComment));
	}

	@Test
	void takenPortGivesBindException() throws Exception {
		try (ServerSocket taken = new ServerSocket(0)) {
			// The socket stays open through the assertion, so the port listen asks for is still in
			// use.
			assertThrows(BindException.class, () -> listen(taken.getLocalPort()));
		}
	}
}
