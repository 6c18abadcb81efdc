/*
 * Tests LyriaDicomDirHandler. An exported DICOMDIR is checked on its own and read back through
 * openRO and dump into a FileSet. The archive is driven through static methods: addFileOnFileMap
 * and finish write storage/archive/DICOMDIR, LyriaDicomDirHandlerInstance reads it again, and
 * getFileSetStudy looks up a study. deleteInstance drops the static state and the file, and it
 * runs after every test so no archive carries over.
 */
package br.com.jalnomex.lyria.dicom.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.jalnomex.lyria.config.LyriaAE;
import br.com.jalnomex.lyria.viewer.dicom.LyriaViewerStorageService;
import br.com.jalnomex.lyria.viewer.service.FileSet;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LyriaDicomDirHandlerTest {

	/**
	 * A fresh directory for each test, used as the export folder or as the storage directory.
	 */
	@TempDir
	Path tmp;

	@AfterEach
	void dropArchive() {
		LyriaDicomDirHandler.deleteInstance();
	}

	@Test
	void exportedDicomdirListsBothFilesForTheImport() throws Exception {
		// files named as the export names them: lower-case hex folders
		File a = new File(tmp.toFile(), "1a2b/3c4d/5e6f/7a01");
		File b = new File(tmp.toFile(), "1a2b/3c4d/5e6f/7a02");
		DicomUtils.writeDicomObject(DicomUtilsTest.ctSlice("1.2.3.4.5.1"), a);
		DicomUtils.writeDicomObject(DicomUtilsTest.ctSlice("1.2.3.4.5.2"), b);

		// The export writes DICOMDIR at the root of the folder that holds the hex-named files.
		LyriaDicomDirHandler export = new LyriaDicomDirHandler(new File(tmp.toFile(), "DICOMDIR"));
		export.createDicomDir("LYRIAPACS", null, null, null);
		// Duplicate checking is turned off for this export.
		export.setCheckDuplicate(false);
		export.addFilesVector(new Vector<File>(Arrays.asList(a, b)));
		export.close();

		DicomObject dicomdir = DicomUtils.getDicomObject(new File(tmp.toFile(), "DICOMDIR"));
		// Tag (0004,1130) is the File-set ID, which should carry the name given to createDicomDir.
		assertEquals("LYRIAPACS", dicomdir.getString(0x00041130));
		// the import is given the folder
		LyriaDicomDirHandler dcmdir = new LyriaDicomDirHandler(tmp.toFile());
		// openRO and dump fill the file set. It is fetched before close.
		dcmdir.openRO();
		dcmdir.dump();
		FileSet set = dcmdir.getFileSet();
		dcmdir.close();
		assertEquals(1, set.getPatientsCount());
		FileSet.FileSetSerie serie = set.getPatient(0).getStudy(0).getSerie(0);
		assertEquals(2, serie.getImagesCount());
		// Images keep the order they were added in, so index 1 is the second slice.
		assertEquals("1.2.3.4.5.2", serie.getImage(1).getImageUID());
		assertEquals("IMAGE", serie.getImage(1).getInstanceType());
		// The handler gives back absolute file paths, in the order the files were added.
		assertEquals(Arrays.asList(a.getAbsoluteFile(), b.getAbsoluteFile()), dcmdir.getFilesVector());
	}

	@Test
	void archiveFindsAStudyListedBeforeItsFilesArrive() throws Exception {
		// The archive DICOMDIR and the stored files go under this directory.
		LyriaAE.setStorageDirectory(tmp.toString());
		Map<DicomObject, File> serie = new HashMap<DicomObject, File>();
		for (String iuid : new String[] { "1.2.3.4.5.1", "1.2.3.4.5.2" }) {
			DicomObject dcm = DicomUtilsTest.ctSlice(iuid);
			// Each dataset also gets a file-meta SOP class equal to its own SOP class.
			dcm.putString(Tag.MediaStorageSOPClassUID, null, dcm.getString(Tag.SOPClassUID));
			// Each dataset maps to the path getPathfromDicom computes for it. The files themselves
			// are never written, which is the point of this test.
			serie.put(dcm, LyriaViewerStorageService.getPathfromDicom(dcm));
		}
		List<Map<DicomObject, File>> study = Arrays.asList(serie);
		LyriaDicomDirHandler.addFileOnFileMap(study);
		// finish writes the archive DICOMDIR to disk.
		LyriaDicomDirHandler.finish();
		assertTrue(new File(tmp.toFile(), "archive/DICOMDIR").isFile());

		// a later start reads the archive's DICOMDIR again
		LyriaDicomDirHandler.LyriaDicomDirHandlerInstance("1.2.3.4");
		FileSet.FileSetStudy found = LyriaDicomDirHandler.getFileSetStudy("1.2.3.4");
		assertNotNull(found);
		assertEquals(2, found.getSerie(0).getImagesCount());
		File expected = LyriaViewerStorageService.getPathfromDicom(DicomUtilsTest.ctSlice("1.2.3.4.5.1"));
		assertEquals(expected.getAbsolutePath(), found.getSerie(0).getImage(0).getImagePath());
		// A study the archive does not hold gives null.
		assertNull(LyriaDicomDirHandler.getFileSetStudy("9.9.9"));

		// the reopened archive takes a further instance
		DicomObject third = DicomUtilsTest.ctSlice("1.2.3.4.5.3");
		third.putString(Tag.MediaStorageSOPClassUID, null, third.getString(Tag.SOPClassUID));
		Map<DicomObject, File> more = new HashMap<DicomObject, File>();
		more.put(third, LyriaViewerStorageService.getPathfromDicom(third));
		LyriaDicomDirHandler.addFileOnFileMap(Arrays.asList(more));
		LyriaDicomDirHandler.finish();
		LyriaDicomDirHandler.LyriaDicomDirHandlerInstance("1.2.3.4");
		// After a second add, finish and reread, the series holds the two earlier instances and
		// the new one.
		assertEquals(3, LyriaDicomDirHandler.getFileSetStudy("1.2.3.4").getSerie(0).getImagesCount());

		// discarding it starts an empty file set
		LyriaDicomDirHandler.deleteInstance();
		assertFalse(new File(tmp.toFile(), "archive/DICOMDIR").exists());
		// After deleteInstance the static file set is empty, with no patients.
		assertEquals(0, LyriaDicomDirHandler.getStaticFileSet().getPatientsCount());
	}
}
