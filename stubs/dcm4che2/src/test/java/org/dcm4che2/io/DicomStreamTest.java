/*
 * Checks the stream classes against dcmtk: the DUMP text becomes files in four syntaxes that must
 * read back, and written files must pass dcmdump with no E: or W: lines. Stop-tag reading,
 * transcoding without meta and encapsulated pixel data are each checked separately.
 */
package org.dcm4che2.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.Date;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Reading and writing against dcmtk: files made by dump2dcm are read, files written are checked by dcmdump. */
class DicomStreamTest {

	private static final String RTSS = "1.2.840.10008.5.1.4.1.1.481.3";

	private static final String DUMP = String.join("\n",
			"(0002,0002) UI =RTStructureSetStorage",
			"(0002,0003) UI [1.2.3.4.5.6]",
			"(0008,0005) CS [ISO_IR 192]",
			"(0008,0016) UI =RTStructureSetStorage",
			"(0008,0018) UI [1.2.3.4.5.6]",
			"(0008,0020) DA [20240131]",
			"(0008,0030) TM [101530.25]",
			"(0010,0010) PN [Jos\u00e9^Silva]",
			"(0028,0010) US 2",
			"(0028,0011) US 3",
			"(0028,0030) DS [0.5\\0.25]",
			"(0028,0100) US 16",
			"(3006,0039) SQ (Sequence with explicit length #=2)",
			"  (fffe,e000) na (Item with explicit length #=2)",
			"    (3006,0040) SQ (Sequence with explicit length #=1)",
			"      (fffe,e000) na (Item with explicit length #=1)",
			"        (3006,0050) DS [1.5\\-2\\3e2]",
			"      (fffe,e00d) na (ItemDelimitationItem)",
			"    (fffe,e0dd) na (SequenceDelimitationItem)",
			"    (3006,0084) IS [7]",
			"  (fffe,e00d) na (ItemDelimitationItem)",
			"  (fffe,e000) na (Item with explicit length #=1)",
			"    (3006,0084) IS [8]",
			"  (fffe,e00d) na (ItemDelimitationItem)",
			"(fffe,e0dd) na (SequenceDelimitationItem)",
			"(7fe0,0010) OW 0001\\0002\\0003\\fffe\\8000\\0100", "");

	@TempDir
	Path dir;

	private static String run(String... cmd) throws IOException, InterruptedException {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// A non-zero exit fails the test with the command line and its output as the message;
		// stderr is merged into that output by redirectErrorStream.
		assertEquals(0, p.waitFor(), String.join(" ", cmd) + ":\n" + out);
		return out;
	}

	/** The test file made by dcmtk's dump2dcm; xfer is "ti", "te", "tb" or "td". */
	private File dump2dcm(String xfer) throws Exception {
		Path dump = dir.resolve("in.dump");
		Files.write(dump, DUMP.getBytes(StandardCharsets.UTF_8));
		File f = dir.resolve(xfer + ".dcm").toFile();
		// The plus sign makes the syntax code a dump2dcm option, so "te" gives +te.
		run("dump2dcm", "+" + xfer, dump.toString(), f.getPath());
		return f;
	}

	private static DicomObject read(File f) throws IOException {
		try (DicomInputStream in = new DicomInputStream(f)) {
			return in.readDicomObject();
		}
	}

	@Test
	void readsFilesMadeByDump2dcmInEverySyntax() throws Exception {
		String[][] syntaxes = { { "ti", UID.ImplicitVRLittleEndian }, { "te", UID.ExplicitVRLittleEndian },
				{ "tb", UID.ExplicitVRBigEndian }, { "td", UID.DeflatedExplicitVRLittleEndian } };
		for (String[] s : syntaxes) {
			DicomObject o = read(dump2dcm(s[0]));
			assertEquals(s[1], o.getString(Tag.TransferSyntaxUID), s[0]);
			assertEquals(RTSS, o.getString(Tag.MediaStorageSOPClassUID));
			assertEquals("Jos\u00e9^Silva", o.getString(Tag.PatientName));
			assertEquals(3, o.getInt(Tag.Columns));
			assertEquals(0.25, o.getDoubles(Tag.PixelSpacing)[1]);
			assertArrayEquals(new int[] { 1, 2, 3, 0xfffe, 0x8000, 0x100 }, o.getInts(Tag.PixelData), s[0]);
			DicomElement rois = o.get(Tag.ROIContourSequence);
			assertEquals(2, rois.countItems());
			assertEquals(8, rois.getDicomObject(1).getInt(Tag.ReferencedROINumber));
			DicomObject contour = rois.getDicomObject(0).get(Tag.ContourSequence).getDicomObject(0);
			assertArrayEquals(new double[] { 1.5, -2, 300 }, contour.getDoubles(Tag.ContourData));
			assertEquals("1.5\\-2\\3e2", new String(contour.getBytes(Tag.ContourData), StandardCharsets.UTF_8));
			Calendar t = Calendar.getInstance();
			t.setTime(o.getDate(Tag.StudyTime));
			// The dumped StudyTime 101530.25 is 10:15:30.25; comparing whole seconds of the day,
			// 36000 + 900 + 30 = 36930, leaves the fraction out.
			assertEquals(10 * 3600 + 15 * 60 + 30, t.get(Calendar.HOUR_OF_DAY) * 3600 + t.get(Calendar.MINUTE) * 60
					+ t.get(Calendar.SECOND));
		}
	}

	/** A structure-set-like object as the program builds it, written in a given syntax. */
	private static DicomObject structureSet(String tsuid) {
		DicomObject o = new BasicDicomObject();
		o.initFileMetaInformation(RTSS, "1.2.3.9", tsuid);
		o.putString(Tag.SpecificCharacterSet, VR.CS, "ISO_IR 192");
		o.putString(Tag.SOPClassUID, VR.UI, RTSS);
		o.putString(Tag.SOPInstanceUID, VR.UI, "1.2.3.9");
		o.putString(Tag.PatientName, null, "Jo\u00e3o^Ara\u00fajo");
		o.putDate(Tag.StudyDate, VR.DA, new Date(0));
		o.putString(Tag.StudyComments, VR.AT, "123");
		o.putInt(Tag.SeriesNumber, VR.IS, 4);
		o.putNull(Tag.ReferringPhysicianName, VR.PN);
		DicomElement rois = o.putSequence(Tag.ROIContourSequence);
		DicomObject roi = new BasicDicomObject();
		roi.putInts(Tag.ROIDisplayColor, null, new int[] { 255, 0, 128 });
		DicomObject contour = new BasicDicomObject();
		contour.putString(0x30060042, VR.AE, "CLOSED_PLANAR");
		contour.putDoubles(0x30060050, VR.DS, new double[] { 1.25, -3, 1e-7 });
		roi.putSequence(Tag.ContourSequence).addDicomObject(contour);
		rois.addDicomObject(roi);
		o.putInts(Tag.PixelData, null, new int[] { 70000, -1 });
		return o;
	}

	@Test
	void writtenFileIsAcceptedByDcmdumpAndReadsBack() throws Exception {
		for (String ts : new String[] { UID.ImplicitVRLittleEndian, UID.ExplicitVRBigEndian }) {
			File f = dir.resolve("out.dcm").toFile();
			try (DicomOutputStream out = new DicomOutputStream(new BufferedOutputStream(new FileOutputStream(f)))) {
				out.writeDicomFile(structureSet(ts));
			}
			String dump = run("dcmdump", "-dc", f.getPath());
			assertTrue(dump.contains("Jo\u00e3o^Ara\u00fajo") && dump.contains("CLOSED_PLANAR"), dump);
			assertFalse(dump.contains("E:") || dump.contains("W:"), dump);

			DicomObject o = read(f);
			assertEquals(ts, o.getString(Tag.TransferSyntaxUID));
			assertEquals("Jo\u00e3o^Ara\u00fajo", o.getString(Tag.PatientName));
			assertEquals(new java.text.SimpleDateFormat("yyyyMMdd").format(new Date(0)), o.getString(Tag.StudyDate));
			assertEquals(123, Integer.parseInt(o.getString(Tag.StudyComments)), ts);
			assertNull(o.getString(Tag.ReferringPhysicianName));
			assertTrue(o.contains(Tag.ReferringPhysicianName));
			assertArrayEquals(new int[] { 70000, -1 }, o.getInts(Tag.PixelData));
			DicomObject roi = o.get(Tag.ROIContourSequence).getDicomObject(0);
			assertArrayEquals(new int[] { 255, 0, 128 }, roi.getInts(Tag.ROIDisplayColor));
			assertArrayEquals(new double[] { 1.25, -3, 1e-7 },
					roi.get(Tag.ContourSequence).getDicomObject(0).getDoubles(0x30060050));
		}
	}

	@Test
	void stopTagStopsBeforeItsElement() throws Exception {
		File f = dump2dcm("te");
		DicomObject header;
		try (DicomInputStream in = new DicomInputStream(f)) {
			in.setHandler(new StopTagInputHandler(Tag.PixelData));
			header = in.readDicomObject();
		}
		assertEquals(16, header.getInt(Tag.BitsAllocated));
		assertFalse(header.contains(Tag.PixelData));

		DicomObject attrs = new BasicDicomObject();
		DicomInputStream in = new DicomInputStream(f);
		in.setHandler(new StopTagInputHandler(Tag.StudyDate));
		in.readDicomObject(attrs, 1024);
		in.close();
		assertEquals(UID.ExplicitVRLittleEndian, in.getTransferSyntax().uid());
		assertEquals(RTSS, attrs.getString(Tag.MediaStorageSOPClassUID, attrs.getString(Tag.SOPClassUID)));
		assertEquals("1.2.3.4.5.6", attrs.getString(Tag.SOPInstanceUID));
		assertFalse(attrs.contains(Tag.StudyDate) || attrs.contains(Tag.PatientName));
	}

	@Test
	void transcoderSendsTheDataSetWithoutMetaInAnotherSyntax() throws Exception {
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		DicomOutputStream dos = new DicomOutputStream(wire);
		dos.setTransferSyntax(UID.ExplicitVRBigEndian);
		try (DicomInputStream in = new DicomInputStream(dump2dcm("ti"))) {
			in.setHandler(new TranscoderInputHandler(dos, 1024));
			assertFalse(in.readDicomObject().contains(Tag.PatientName));
		}
		DicomObject o;
		try (DicomInputStream in = new DicomInputStream(new ByteArrayInputStream(wire.toByteArray()),
				UID.ExplicitVRBigEndian)) {
			o = in.readDicomObject();
		}
		assertFalse(o.contains(Tag.TransferSyntaxUID));
		assertEquals("Jos\u00e9^Silva", o.getString(Tag.PatientName));
		assertArrayEquals(new int[] { 1, 2, 3, 0xfffe, 0x8000, 0x100 }, o.getInts(Tag.PixelData));
		assertEquals(7, o.get(Tag.ROIContourSequence).getDicomObject(0).getInt(Tag.ReferencedROINumber));
	}

	@Test
	void encapsulatedPixelDataWrittenThroughHeadersReadsBackAsFragments() throws Exception {
		DicomObject ds = new BasicDicomObject();
		ds.putString(Tag.SOPClassUID, VR.UI, UID.SecondaryCaptureImageStorage);
		ds.putString(Tag.SOPInstanceUID, VR.UI, "1.2.3.10");
		ds.putInt(Tag.Rows, VR.IS, 1);
		ds.initFileMetaInformation(UID.JPEGBaseline1);
		byte[] jpeg = { (byte) 0xFF, (byte) 0xD8, 1, 2, (byte) 0xFF, (byte) 0xD9, 7 };
		File f = dir.resolve("sc.dcm").toFile();
		try (DicomOutputStream dos = new DicomOutputStream(new BufferedOutputStream(new FileOutputStream(f)))) {
			dos.writeDicomFile(ds);
			dos.writeHeader(Tag.PixelData, VR.OB, -1);
			// This empty first item sits where the basic offset table goes, so the read-back finds
			// two fragments, the first of length zero.
			dos.writeHeader(Tag.Item, null, 0);
			// The item length is rounded up to even: 7 JPEG bytes give (7 + 1) & ~1 = 8, and the
			// zero written after them fills the eighth byte.
			dos.writeHeader(Tag.Item, null, (jpeg.length + 1) & ~1);
			dos.write(jpeg, 0, jpeg.length);
			dos.write(0);
			dos.writeHeader(Tag.SequenceDelimitationItem, null, 0);
		}
		String dump = run("dcmdump", f.getPath());
		assertTrue(dump.contains("JPEGBaseline") && dump.contains("PixelSequence"), dump);
		DicomObject o = read(f);
		assertEquals("1", o.getString(Tag.Rows));
		assertEquals(VR.IS, o.vrOf(Tag.Rows));
		DicomElement px = o.get(Tag.PixelData);
		assertEquals(2, px.countItems());
		assertEquals(0, px.getFragment(0).length);
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2, (byte) 0xFF, (byte) 0xD9, 7, 0 }, px.getFragment(1));
	}
}
