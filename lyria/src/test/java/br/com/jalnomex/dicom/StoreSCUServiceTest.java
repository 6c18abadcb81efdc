/*
 * Writes a two-file study into a temporary folder, starts a local Orthanc, and sends the folder
 * with StoreSCUService. Each notification message is collected in a list. The test configures the
 * called AE, host, port and files, then calls initTransferCapability, open, send and close in that
 * order. It expects one success response per file and a single study on the server.
 */
package br.com.jalnomex.dicom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.jalnomex.lyria.dicom.service.DicomTestFiles;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.dcm4che2.net.OrthancHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The older C-STORE client: a folder sent to Orthanc, one notification per response. */
class StoreSCUServiceTest {

	@Test
	void sendsAFolderToThePacs(@TempDir Path dir) throws Exception {
		DicomTestFiles.study(dir.toFile(), "1.2.826.0.1.3680043.2.1143.61", 2);
		OrthancHost pacs = OrthancHost.start();
		try {
			StoreSCUService scu = new StoreSCUService("LYRIA");
			List<String> responses = new ArrayList<String>();
			scu.addNotificationListener((n, h) -> responses.add(n.getMessage()));
			scu.setCalledAET("ORTHANC", false);
			scu.setRemoteHost("127.0.0.1");
			scu.setRemotePort(pacs.dicomPort);
			scu.addFile(dir.toFile());
			scu.initTransferCapability();
			scu.open();
			scu.send();
			scu.close();
			// One "rsp:success" per file: the study was written with 2 instances.
			assertEquals(List.of("rsp:success", "rsp:success"), responses);
			String found = pacs.call("GET", "/studies", null);
			// Splitting the /studies reply on commas counts its entries, so a single study id
			// gives one part; the reply is shown if the count fails.
			assertEquals(1, found.split(",").length, found);
		} finally {
			// Stops the server even when an assertion fails.
			pacs.stop();
		}
	}
}
