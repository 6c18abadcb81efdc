/*
 * Tests LyriaModifyService on a study archived once for the whole class: archiveAStudy stores two
 * CT instances and then registers them in the DICOMDIR handler's file map, while the service
 * itself is given only a Study Instance UID. The modify helper asks for a new Patient Name and
 * Study Description, runs the service and returns the message it waits for, and the DicomTestFiles
 * Dialogs helper is awaited and then stopped in each test. The file map is dropped after all
 * tests.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Changing header values of an archived study's files. */
class LyriaModifyServiceTest {

	static final String STUDY = "1.2.826.0.1.3680043.2.1143.21";
	@TempDir
	static Path storage;
	/**
	 * Filled in archiveAStudy and read by the test that checks the files after the change.
	 */
	static File[] files = new File[2];

	@BeforeAll
	static void archiveAStudy() throws Exception {
		LyriaLanguage.loadLanguage();
		LyriaAE.setStorageDirectory(storage.toString());
		Map<DicomObject, File> serie = new HashMap<DicomObject, File>();
		for (int i = 0; i < 2; i++) {
			DicomObject dcm = DicomTestFiles.ct(STUDY, i + 1);
			files[i] = new File(LyriaViewerStorageService.storeDicomInstance(dcm, false));
			// Set after storeDicomInstance has returned the path, so it is on the object placed in
			// the file map.
			dcm.putString(Tag.MediaStorageSOPClassUID, null, DicomTestFiles.CT);
			serie.put(dcm, files[i]);
		}
		LyriaDicomDirHandler.addFileOnFileMap(List.of(serie));
	}

	@AfterAll
	static void dropArchive() {
		// Drops the handler instance that addFileOnFileMap filled, once every test of the class
		// has run.
		LyriaDicomDirHandler.deleteInstance();
	}

	private static String modify(String studyUID, DicomTestFiles.Dialogs dialogs) throws Exception {
		LyriaModifyService service = new LyriaModifyService();
		DicomTestFiles.Messages messages = new DicomTestFiles.Messages();
		service.addNotificationListener(messages.listener);
		service.setTagsToModify(studyUID, new Vector<Integer>(List.of(Tag.PatientName, Tag.StudyDescription)),
				new Vector<String>(List.of("Roe^Jane", "Head")));
		service.modify();
		// An empty text is passed to await; callers compare the returned message, either
		// "done;modify" or an error text.
		String end = messages.await("");
		dialogs.await();
		return end;
	}

	@Test
	void changesTheTagsInEveryFileOfTheStudy() throws Exception {
		DicomTestFiles.Dialogs dialogs = new DicomTestFiles.Dialogs();
		try {
			assertEquals("done;modify", modify(STUDY, dialogs));
		} finally {
			// Stopped in finally so the dialog helper ends even when the assertion fails.
			dialogs.stop();
		}
		for (File f : files) {
			DicomObject dcm = DicomUtils.getDicomObject(f);
			assertEquals("Roe^Jane", dcm.getString(Tag.PatientName));
			assertEquals("Head", dcm.getString(Tag.StudyDescription));
			// The Study Instance UID the service looked the files up by is left unchanged.
			assertEquals(STUDY, dcm.getString(Tag.StudyInstanceUID));
		}
	}

	@Test
	void aStudyNotInTheArchiveEndsWithAnError() throws Exception {
		DicomTestFiles.Dialogs dialogs = new DicomTestFiles.Dialogs();
		try {
			// An unknown study ends with an error message that names its UID.
			assertEquals("error;No files for study [9.9.9]", modify("9.9.9", dialogs));
		} finally {
			dialogs.stop();
		}
	}
}
