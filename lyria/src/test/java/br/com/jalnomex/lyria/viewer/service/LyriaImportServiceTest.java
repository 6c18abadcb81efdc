/*
 * Tests importing DICOM files through LyriaImportService into an archive configured in setUp,
 * which points the program's AE at a free local port and at a temporary storage folder. The run
 * helper subscribes to the importer's messages before starting it and blocks until "done;import",
 * so the counters read afterwards are final. Archiving is checked by asking
 * LyriaViewerStorageService where an instance would be stored and whether that file exists. The
 * cases cover a folder holding bad files, a file without Modality, two instances that map to one
 * archive file, and a DICOMDIR.
 */
package br.com.jalnomex.lyria.viewer.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.jalnomex.lyria.config.LyriaAE;
import br.com.jalnomex.lyria.config.LyriaLanguage;
import br.com.jalnomex.lyria.dicom.service.DicomTestFiles;
import br.com.jalnomex.lyria.dicom.utils.DicomUtils;
import br.com.jalnomex.lyria.dicom.utils.LyriaDicomDirHandler;
import br.com.jalnomex.lyria.viewer.dicom.LyriaViewerStorageService;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.net.OrthancHost;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Import through the program's own storage SCP (LyriaImportService sends each file to its
 * LyriaViewerStorageService), from a folder and from a DICOMDIR.
 */
class LyriaImportServiceTest {

	/**
	 * JUnit fills a static TempDir before BeforeAll runs, so setUp can pass its path to the AE
	 * configuration; all tests of the class share it.
	 */
	@TempDir
	static Path storage;

	@BeforeAll
	static void setUp() throws Exception {
		LyriaLanguage.loadLanguage();
		// A free port keeps the storage service from clashing with anything already listening.
		LyriaAE.setup("default", "LYRIA", "127.0.0.1", OrthancHost.freePort(), null, storage.toString(), 0, 0);
	}

	private static LyriaImportService run(java.util.function.Consumer<LyriaImportService> start) throws Exception {
		LyriaImportService importer = new LyriaImportService();
		DicomTestFiles.Messages messages = new DicomTestFiles.Messages();
		// Registered before the import starts, so no message sent early is missed.
		importer.addNotificationListener(messages.listener);
		start.accept(importer);
		messages.await("done;import");
		return importer;
	}

	private static boolean archived(DicomObject dcm) {
		// The path is derived from the object's header values alone, so a freshly built object
		// with the same UIDs, as the tests build, finds the archived file.
		return LyriaViewerStorageService.getPathfromDicom(dcm).isFile();
	}

	@Test
	void importsAFolderAndAnswersBadFilesWithFailure(@TempDir Path dir) throws Exception {
		DicomTestFiles.study(dir.toFile(), "1.2.826.0.1.3680043.2.1143.91", 2);
		// no series: the storage service skips it, and must not answer success
		DicomObject noSeries = DicomTestFiles.ct("1.2.826.0.1.3680043.2.1143.92", 1);
		noSeries.remove(Tag.SeriesInstanceUID);
		DicomUtils.writeDicomObject(noSeries, dir.resolve("noseries.dcm").toFile());
		// a SOP class the storage service does not take
		DicomObject unknown = DicomTestFiles.ct("1.2.826.0.1.3680043.2.1143.93", 1);
		unknown.putString(Tag.SOPClassUID, null, "1.2.826.0.1.3680043.2.1143.99");
		DicomUtils.writeDicomObject(unknown, dir.resolve("unknown.dcm").toFile());

		LyriaImportService importer = run(i -> i.importDirectory(dir.toFile()));

		// Of the four files in the folder, the study's two instances count as imported and one
		// file as failed.
		assertEquals(2, importer.getTotalImported());
		assertEquals(1, importer.getTotalFailed());
		assertEquals(true, archived(DicomTestFiles.ct("1.2.826.0.1.3680043.2.1143.91", 1)));
		assertEquals(true, archived(DicomTestFiles.ct("1.2.826.0.1.3680043.2.1143.91", 2)));
		assertEquals(false, archived(unknown));
	}

	@Test
	void importsAFileWithoutModality(@TempDir Path dir) throws Exception {
		DicomObject noModality = DicomTestFiles.ct("1.2.826.0.1.3680043.2.1143.95", 1);
		noModality.remove(Tag.Modality);
		DicomUtils.writeDicomObject(noModality, dir.resolve("nomodality.dcm").toFile());

		LyriaImportService importer = run(i -> i.importDirectory(dir.toFile()));

		assertEquals(1, importer.getTotalImported());
		assertEquals(0, importer.getTotalFailed());
		assertEquals(true, archived(noModality));
	}

	@Test
	void keepsTheArchivedInstanceThatAnotherWouldOverwrite(@TempDir Path dir) throws Exception {
		// two instances of one series whose UIDs have the same String hash, so the same file name
		DicomObject first = DicomTestFiles.ct("1.2.826.0.1.3680043.2.1143.96", 1364102);
		DicomObject second = DicomTestFiles.ct("1.2.826.0.1.3680043.2.1143.96", 15000070);
		File archived = LyriaViewerStorageService.getPathfromDicom(first);
		assertEquals(archived, LyriaViewerStorageService.getPathfromDicom(second));
		DicomUtils.writeDicomObject(first, dir.resolve("a/first.dcm").toFile());
		DicomUtils.writeDicomObject(second, dir.resolve("b/second.dcm").toFile());
		// The two instances are imported from separate subfolders in two runs, so the second meets
		// a file that is already archived.
		run(i -> i.importDirectory(dir.resolve("a").toFile()));

		LyriaImportService importer = run(i -> i.importDirectory(dir.resolve("b").toFile()));

		// The second instance counts as failed, and the archived file still holds the first one's
		// SOP Instance UID.
		assertEquals(1, importer.getTotalFailed());
		assertEquals(first.getString(Tag.SOPInstanceUID), DicomUtils.getDicomObject(archived).getString(Tag.SOPInstanceUID));
	}

	@Test
	void importsTheFilesADicomdirLists(@TempDir Path dir) throws Exception {
		// The files sit two folders below the DICOMDIR, so the paths it records have folder parts.
		File series = new File(dir.toFile(), "a1/b2");
		List<File> files = DicomTestFiles.study(series, "1.2.826.0.1.3680043.2.1143.94", 2);
		LyriaDicomDirHandler dcmdir = new LyriaDicomDirHandler(new File(dir.toFile(), "DICOMDIR"));
		dcmdir.createDicomDir("LYRIAPACS", null, null, null);
		dcmdir.setCheckDuplicate(false);
		dcmdir.addFilesVector(new Vector<File>(files));
		// Closed before the import opens the same DICOMDIR.
		dcmdir.close();

		LyriaImportService importer = run(i -> i.importDicomdir(dir.toFile()));

		assertEquals(2, importer.getTotalImported());
		// The importer also exposes the file set it read, holding the single test patient.
		assertEquals(1, importer.getFileSet().getPatientsCount());
		assertEquals(true, archived(DicomTestFiles.ct("1.2.826.0.1.3680043.2.1143.94", 2)));
	}
}
