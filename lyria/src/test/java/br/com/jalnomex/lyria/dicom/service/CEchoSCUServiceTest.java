/*
 * Checks C-ECHO through CEchoSCUService. One test starts an Orthanc host, then opens an
 * association to its DICOM port, echoes and closes. The other points the same set-up at a free
 * port where nothing listens and expects open to throw IOException.
 */
package br.com.jalnomex.lyria.dicom.service;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;

import org.dcm4che2.net.OrthancHost;
import org.junit.jupiter.api.Test;

/** C-ECHO verification of a remote AE through CEchoSCUService, against Orthanc. */
class CEchoSCUServiceTest {

	/**
	 * Builds the service the same way for both tests: calling AE ORTHANC on localhost at the given
	 * port, with transfer capabilities set once the address is known.
	 */
	private static CEchoSCUService echoService(int port) {
		CEchoSCUService echo = new CEchoSCUService("LYRIA_VIEWER");
		echo.setCalledAET("ORTHANC", false);
		echo.setRemoteHost("127.0.0.1");
		echo.setRemotePort(port);
		echo.initTransferCapability();
		return echo;
	}

	@Test
	void echoReachesThePacs() throws Exception {
		OrthancHost pacs = OrthancHost.start();
		try {
			CEchoSCUService echo = echoService(pacs.dicomPort);
			echo.open();
			echo.echo();
			echo.close();
		} finally {
			pacs.stop();
		}
	}

	@Test
	void noPeerFailsToOpen() throws Exception {
		CEchoSCUService echo = echoService(OrthancHost.freePort());
		assertThrows(IOException.class, echo::open);
	}
}
