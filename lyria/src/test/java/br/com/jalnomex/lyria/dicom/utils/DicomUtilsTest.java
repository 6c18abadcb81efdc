/*
 * Tests DicomUtils. It writes a Part 10 file and reads it back, whole and up to a stop tag. It
 * checks that a file without the Part 10 mark or a missing file is not DICOM. It renders a small
 * CT slice through its own window. ctSlice builds the 2x2 slice and is reused by the other utils
 * tests.
 */
package br.com.jalnomex.lyria.dicom.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import br.com.jalnomex.lyria.dicom.service.DicomTestFiles;

class DicomUtilsTest {

	/**
	 * A fresh directory for each test.
	 */
	@TempDir
	Path tmp;

	/**
	 * A 2x2 CT slice iuid (series.number: the series 1.2.3.4.5 in the tests), signed 16-bit, values
	 * -1000, 0, 40, 1000, window 40/400.
	 */
	static DicomObject ctSlice(String iuid) {
		// The UID is split at its last dot: 1.2.3.4.5.1 gives series 1.2.3.4.5 and instance number
		// 1.
		int dot = iuid.lastIndexOf('.');
		DicomObject o = DicomTestFiles.ctHeader("Doe^John", "P1", "1.2.3.4", iuid.substring(0, dot), 1, Integer.parseInt(iuid.substring(dot + 1)));
		o.putString(Tag.WindowCenter, VR.DS, "40");
		o.putString(Tag.WindowWidth, VR.DS, "400");
		// Row-major: (0,0) = -1000, (1,0) = 0, (0,1) = 40, (1,1) = 1000.
		int[] px = { -1000, 0, 40, 1000 };
		DicomTestFiles.pixels(o, 2, 16, true, (x, y) -> px[y * 2 + x]);
		return o;
	}

	@Test
	void writesAPart10FileAndReadsItBack() throws Exception {
		// The tmp subfolder does not exist yet, so writeDicomObject has to create the parent
		// directory.
		File file = new File(tmp.toFile(), "tmp/a.dcm");
		DicomUtils.writeDicomObject(ctSlice("1.2.3.4.5.1"), file);

		assertTrue(DicomUtils.isDicomFile(file));
		DicomObject read = DicomUtils.getDicomObject(file);
		assertEquals("Doe^John", read.getString(Tag.PatientName));
		// file meta made from the SOP class and instance
		assertEquals("1.2.3.4.5.1", read.getString(Tag.MediaStorageSOPInstanceUID));
		assertEquals(UID.ExplicitVRLittleEndian, read.getString(Tag.TransferSyntaxUID));
		// read up to the stop tag only
		DicomObject header = DicomUtils.getDicomObject(file, Tag.PixelData);
		assertEquals("P1", header.getString(Tag.PatientID));
		assertFalse(header.contains(Tag.PixelData));
	}

	@Test
	void aFileWithoutThePart10MarkIsNoDicomFile() throws Exception {
		File text = tmp.resolve("notes.txt").toFile();
		// 200 zero bytes hold no DICM mark at offset 128, where the DICOM Part 10 format puts it.
		Files.write(text.toPath(), new byte[200]);
		assertFalse(DicomUtils.isDicomFile(text));
		// A missing file gives false rather than an exception.
		assertFalse(DicomUtils.isDicomFile(tmp.resolve("missing.dcm").toFile()));
	}

	@Test
	void rendersTheFirstFrameAsBytesInTheWindow() throws Exception {
		File file = tmp.resolve("ct.dcm").toFile();
		DicomUtils.writeDicomObject(ctSlice("1.2.3.4.5.1"), file);

		// 0,0: the file's window 40/400, i.e. -160..240
		BufferedImage image = DicomUtils.getPixelDataAsBufferedImage(file, 0.0f, 0.0f);
		assertEquals(BufferedImage.TYPE_BYTE_GRAY, image.getType());
		byte[] px = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
		// -1000 is below the window's -160, so it clips to 0. 1000 is above 240, so it clips to
		// 255.
		assertEquals(0, px[0] & 0xff);
		assertEquals(255, px[3] & 0xff);
		int zero = px[1] & 0xff;
		int forty = px[2] & 0xff;
		// A linear window puts 0 near (0 + 160) / 400 * 255 ≈ 102 and 40 near 127. The bounds
		// allow for how the mapping rounds while still requiring the order.
		assertTrue(zero > 80 && zero < forty && forty < 140, zero + " " + forty);
	}
}
