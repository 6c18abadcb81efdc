/*
 * Prints a film through PrintSCUService against a print SCP started once for the class. The test
 * adds two CT slices and one empty cell to a 2x2 layout and prints with the setup's values. A
 * Dialogs closer captures the success message box. The files the SCP saved are then read, and the
 * ones with pixel data are checked as the printed images.
 */
package br.com.jalnomex.lyria.dicom.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.com.jalnomex.lyria.config.LyriaLanguage;
import br.com.jalnomex.lyria.dicom.utils.DicomUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.net.OrthancHost;
import org.dcm4che2.net.PrintScpHost;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** DICOM film print through PrintSCUService against dcmtk's print SCP, with the print setup's values. */
class PrintSCUServiceTest {

	/**
	 * Shared by both tests. It is started in startPrinter and stopped after all tests.
	 */
	static PrintScpHost printer;

	@BeforeAll
	static void startPrinter() throws Exception {
		// Language strings must be loaded before the service shows its dialog and before the test
		// looks up the expected message.
		LyriaLanguage.loadLanguage();
		printer = PrintScpHost.start();
	}

	@AfterAll
	static void stopPrinter() throws Exception {
		printer.stop();
	}

	private static PrintSCUService printService(int port) {
		PrintSCUService print = new PrintSCUService("PRINTER_SCU");
		print.setCalledAET("PRINTSCP", false);
		print.setRemoteHost("127.0.0.1");
		print.setRemotePort(port);
		print.initTransferCapability();
		return print;
	}

	@Test
	void printsTwoSlicesOnAFilmWithAnEmptyCell(@TempDir Path dir) throws Exception {
		List<File> files = DicomTestFiles.study(dir.toFile(), "1.2.826.0.1.3680043.2.1143.51", 2);
		PrintSCUService print = printService(printer.port);
		// as GUIPrint hands on a 2x2 layout whose third cell is empty
		print.addFiles(files.get(0));
		print.addFiles(files.get(1));
		// A null file stands for the empty third cell of the layout.
		print.addFiles(null);
		// Created before open, so the success dialog the service shows is closed and its message
		// kept instead of blocking the test.
		DicomTestFiles.Dialogs dialogs = new DicomTestFiles.Dialogs();
		try {
			print.open();
			// the values GUIPrintSetup offers
			print.print("Magazine", "Portrait", "14IN x 17IN", 2, 2);
			print.close();
			assertEquals(LyriaLanguage.getString("lyria.gui.GUIPrint.messageDialog.successSending"), dialogs.await());
		} finally {
			dialogs.stop();
		}

		List<DicomObject> images = new ArrayList<DicomObject>();
		// Only saved files that carry pixel data are counted. Two are expected, one for each
		// non-empty cell.
		for (File f : printer.printed()) {
			DicomObject o = DicomUtils.getDicomObject(f);
			if (o.contains(Tag.PixelData))
				images.add(o);
		}
		assertEquals(2, images.size(), printer.printed().toString());
		DicomObject image = images.get(0);
		assertEquals(4, image.getInt(Tag.Rows));
		// The source slices are signed 16-bit, but the printed image must be unsigned MONOCHROME2,
		// with the same 4 rows.
		assertEquals(0, image.getInt(Tag.PixelRepresentation));
		assertEquals("MONOCHROME2", image.getString(Tag.PhotometricInterpretation));
	}

	@Test
	void aWrongPortFailsToOpen() throws Exception {
		// Nothing listens on a free port, so open fails with IOException.
		assertThrows(IOException.class, printService(OrthancHost.freePort())::open);
	}
}
