/*
 * Checks that LyriaDicomDump lists a dataset as table rows. The columns are tag, VR, length, name
 * with nesting marks, and value. A sequence item's elements follow their sequence's row.
 */
package br.com.jalnomex.lyria.dicom.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.table.DefaultTableModel;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.junit.jupiter.api.Test;

class LyriaDicomDumpTest {

	@Test
	void listsEachTagWithItsVrNameAndValue() throws Exception {
		DicomObject dcm = DicomUtilsTest.ctSlice("1.2.3.4.5.1");
		DicomObject item = new BasicDicomObject();
		item.putString(Tag.ReferencedSOPInstanceUID, VR.UI, "1.2.3.9");
		// Tag (0008,1140) is the Referenced Image Sequence. Its item carries (0008,1155), the
		// Referenced SOP Instance UID.
		dcm.putSequence(0x00081140).addDicomObject(item);

		LyriaDicomDump dump = new LyriaDicomDump();
		dump.dump(dcm);
		DefaultTableModel model = dump.getTableModel();

		int name = row(model, "(0010,0010)");
		assertEquals("PN", model.getValueAt(name, 1));
		// The length column is the value's byte length: Doe^John is 8 characters.
		assertEquals("8", model.getValueAt(name, 2));
		assertTrue(((String) model.getValueAt(name, 3)).contains("Name"));
		assertEquals("Doe^John", model.getValueAt(name, 4));
		assertEquals("2", model.getValueAt(row(model, "(0028,0010)"), 4));
		// Pixel data is not printed. 2x2 pixels of 2 bytes each are shown as [8 bytes].
		assertEquals("[8 bytes]", model.getValueAt(row(model, "(7FE0,0010)"), 4));
		// the item's element follows its sequence, one level down
		int sq = row(model, "(0008,1140)");
		assertEquals("(0008,1155)", model.getValueAt(sq + 1, 0));
		assertTrue(((String) model.getValueAt(sq + 1, 3)).startsWith(">"));
	}

	/**
	 * Returns the first row whose column 0 equals tag, or fails the test if there is none.
	 */
	private static int row(DefaultTableModel model, String tag) {
		for (int r = 0; r < model.getRowCount(); r++) {
			if (tag.equals(model.getValueAt(r, 0))) {
				return r;
			}
		}
		throw new AssertionError("no row " + tag);
	}
}
