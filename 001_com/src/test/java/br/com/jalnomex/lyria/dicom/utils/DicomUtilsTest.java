package br.com.jalnomex.lyria.dicom.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DicomUtilsTest {

	@TempDir
	Path tmp;

	/** A 2x2 CT slice, signed 16-bit, values -1000, 0, 40, 1000, window 40/400. */
	static DicomObject ctSlice(String iuid) {
		DicomObject o = new BasicDicomObject();
		o.putString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.2");
		o.putString(Tag.SOPInstanceUID, VR.UI, iuid);
		o.putString(Tag.PatientName, VR.PN, "Doe^John");
		o.putString(Tag.PatientID, VR.LO, "P1");
		o.putString(Tag.StudyInstanceUID, VR.UI, "1.2.3.4");
		o.putString(Tag.StudyID, VR.SH, "1");
		o.putString(Tag.SeriesInstanceUID, VR.UI, "1.2.3.4.5");
		o.putString(Tag.SeriesNumber, VR.IS, "1");
		o.putString(Tag.Modality, VR.CS, "CT");
		o.putString(Tag.InstanceNumber, VR.IS, iuid.substring(iuid.lastIndexOf('.') + 1));
		o.putInt(Tag.SamplesPerPixel, VR.US, 1);
		o.putString(Tag.PhotometricInterpretation, VR.CS, "MONOCHROME2");
		o.putInt(Tag.Rows, VR.US, 2);
		o.putInt(Tag.Columns, VR.US, 2);
		o.putInt(Tag.BitsAllocated, VR.US, 16);
		o.putInt(Tag.BitsStored, VR.US, 16);
		o.putInt(Tag.HighBit, VR.US, 15);
		o.putInt(Tag.PixelRepresentation, VR.US, 1);
		o.putString(Tag.WindowCenter, VR.DS, "40");
		o.putString(Tag.WindowWidth, VR.DS, "400");
		short[] px = { -1000, 0, 40, 1000 };
		byte[] b = new byte[8];
		for (int i = 0; i < px.length; i++) {
			b[2 * i] = (byte) px[i];
			b[2 * i + 1] = (byte) (px[i] >> 8);
		}
		o.putBytes(Tag.PixelData, VR.OW, b);
		return o;
	}

	@Test
	void writesAPart10FileAndReadsItBack() throws Exception {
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
		Files.write(text.toPath(), new byte[200]);
		assertFalse(DicomUtils.isDicomFile(text));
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
		assertEquals(0, px[0] & 0xff);
		assertEquals(255, px[3] & 0xff);
		int zero = px[1] & 0xff;
		int forty = px[2] & 0xff;
		assertTrue(zero > 80 && zero < forty && forty < 140, zero + " " + forty);
	}
}
