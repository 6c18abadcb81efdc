package org.dcm4che2.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.dcm4che2.util.TagUtils;
import org.junit.jupiter.api.Test;

/** The in-memory rules the program's callers rely on. */
class BasicDicomObjectTest {

	@Test
	void copiesAreDeepWhileItemsStayLiveAndPutSequenceReplaces() {
		DicomObject rt = new BasicDicomObject();
		rt.putString(Tag.TransferSyntaxUID, null, UID.ImplicitVRLittleEndian);
		DicomElement rois = rt.putSequence(Tag.ROIContourSequence);
		DicomObject roi = new BasicDicomObject();
		roi.putSequence(Tag.ContourSequence).addDicomObject(new BasicDicomObject());
		rois.addDicomObject(roi);

		DicomObject copy = new BasicDicomObject();
		rt.copyTo(copy);
		DicomElement copied = copy.get(Tag.ROIContourSequence);
		for (int i = 0; i < copied.countItems(); i++) {
			copied.getDicomObject(i).remove(Tag.ContourSequence); // edits the copy through its live items
		}
		assertFalse(copy.get(Tag.ROIContourSequence).getDicomObject(0).contains(Tag.ContourSequence));
		assertTrue(rt.get(Tag.ROIContourSequence).getDicomObject(0).contains(Tag.ContourSequence));
		assertSame(roi, rt.get(Tag.ROIContourSequence).getDicomObject(0));
		assertEquals(UID.ImplicitVRLittleEndian, new BasicDicomObject(rt).getString(Tag.TransferSyntaxUID));

		rt.putSequence(Tag.ROIContourSequence);
		assertFalse(rt.get(Tag.ROIContourSequence).hasDicomObjects());
	}

	@Test
	void valuesConvertAsCallersReadThem() {
		DicomObject o = new BasicDicomObject();
		o.putString(Tag.SeriesInstanceUID, VR.AE, "1.2.3");
		o.putInt(Tag.Rows, VR.IS, 512);
		o.putString(0x00080061, null, "CT\\RTSTRUCT");
		o.putString(Tag.WindowCenter, null, "40\\400");
		o.putString(Tag.SliceLocation, null, "-12.5");
		o.putString(Tag.PatientName, null, null);
		o.putDate(Tag.StudyDate, null, null);
		assertEquals("1.2.3", o.getString(Tag.SeriesInstanceUID));
		assertEquals(VR.AE, o.vrOf(Tag.SeriesInstanceUID));
		assertEquals(512, o.getInt(Tag.Rows));
		assertTrue(o.getString(0x00080061).contains("RTSTRUCT"));
		assertEquals(40f, o.getFloat(Tag.WindowCenter));
		assertEquals(-12, o.getInt(Tag.SliceLocation));
		assertEquals(-1, o.getInt(Tag.Columns, -1));
		assertNull(o.getString(Tag.PatientName));
		assertTrue(o.contains(Tag.PatientName));
		assertNull(o.getDate(Tag.StudyDate));
		assertSame(VR.DA, o.vrOf(Tag.PatientBirthDate));
		assertEquals("(0010,0010) Patient's Name", TagUtils.toString(Tag.PatientName) + " " + o.nameOf(Tag.PatientName));
	}
}
