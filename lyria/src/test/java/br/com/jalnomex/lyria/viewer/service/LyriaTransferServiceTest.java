/*
 * Tests LyriaTransferService against an Orthanc server started once for the class and stopped
 * after all tests. The service helper sets the remote AE, host and port and a freshly written
 * two-instance study without starting anything; transfer then starts it with "LYRIA" as the
 * calling AE. Each test waits for "done;Transfer" and reads the service counters, and the first
 * also asks the server which instances of the study it holds.
 */
package br.com.jalnomex.lyria.viewer.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.jalnomex.lyria.config.LyriaLanguage;
import br.com.jalnomex.lyria.dicom.service.DicomTestFiles;

import java.io.File;
import java.nio.file.Path;
import java.util.Vector;

import org.dcm4che2.net.OrthancHost;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Sending files to a remote AE (Orthanc) as the transfer screen does. */
class LyriaTransferServiceTest {

	static OrthancHost pacs;

	@BeforeAll
	static void startPacs() throws Exception {
		LyriaLanguage.loadLanguage();
		pacs = OrthancHost.start();
	}

	@AfterAll
	static void stopPacs() throws Exception {
		pacs.stop();
	}

	private static LyriaTransferService service(Path dir, int port, DicomTestFiles.Messages messages) throws Exception {
		LyriaTransferService service = new LyriaTransferService();
		service.addNotificationListener(messages.listener);
		service.setRemoteAE("ORTHANC");
		service.setRemoteHost("127.0.0.1");
		service.setRemotePort(port);
		service.setFilesToTransfer(new Vector<File>(DicomTestFiles.study(dir.toFile(), "1.2.826.0.1.3680043.2.1143.71", 2)));
		return service;
	}

	private static LyriaTransferService transfer(Path dir, int port, DicomTestFiles.Messages messages) throws Exception {
		LyriaTransferService service = service(dir, port, messages);
		service.transfer("LYRIA");
		return service;
	}

	@Test
	void sendsEveryFile(@TempDir Path dir) throws Exception {
		DicomTestFiles.Messages messages = new DicomTestFiles.Messages();
		LyriaTransferService service = transfer(dir, pacs.dicomPort, messages);
		messages.await("done;Transfer");
		assertEquals(2, service.getTotalTransferred());
		assertEquals(0, service.getTotalFailed());
		// Orthanc's /tools/find answers with a JSON array of instance IDs; two comma-separated
		// entries mean both instances arrived.
		String found = pacs.call("POST", "/tools/find",
				"{\"Level\":\"Instance\",\"Query\":{\"StudyInstanceUID\":\"1.2.826.0.1.3680043.2.1143.71\"}}");
		assertEquals(2, found.split(",").length, found);
	}

	@Test
	void sendsEveryFileWhenStartedAgainAfterAStop(@TempDir Path dir) throws Exception {
		DicomTestFiles.Messages messages = new DicomTestFiles.Messages();
		LyriaTransferService service = service(dir, pacs.dicomPort, messages);
		// Stopped before any transfer has started; the later start must still send both files.
		service.stopTransfer();
		service.transfer("LYRIA");
		messages.await("done;Transfer");
		assertEquals(2, service.getTotalTransferred());
		assertEquals(0, service.getTotalFailed());
	}

	@Test
	void aWrongPortEndsWithAnError(@TempDir Path dir) throws Exception {
		DicomTestFiles.Messages messages = new DicomTestFiles.Messages();
		// A free port has nothing listening on it, so the connection fails.
		LyriaTransferService service = transfer(dir, OrthancHost.freePort(), messages);
		// The error message comes first, and the run still ends with its done message.
		messages.await("error;");
		messages.await("done;Transfer");
		assertEquals(0, service.getTotalTransferred());
	}
}
