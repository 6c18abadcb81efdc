package br.com.jalnomex.lyria.dicom.utils;

import java.io.IOException;

import javax.swing.table.DefaultTableModel;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;
import org.dcm4che2.util.TagUtils;

/**
 * The elements of a DICOM object as table rows: tag, VR, length, name and value. The items of a
 * sequence follow their sequence, their names marked with one '>' per level.
 */
public class LyriaDicomDump {

	/** Values longer than this are cut, with "..." appended. */
	private static final int MAX_VALUE_LENGTH = 128;

	private static final String[] COLUMNS = { "Tag", "VR", "Length", "Name", "Value" };

	private DefaultTableModel tableModel;

	public LyriaDicomDump() {
		tableModel = new DefaultTableModel(COLUMNS, 0) {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
	}

	/**
	 * Replaces the rows with the elements of the object, file meta information included.
	 */
	public void dump(DicomObject dcm) throws IOException {
		tableModel.setRowCount(0);
		addRows(dcm, "");
	}

	public DefaultTableModel getTableModel() {
		return tableModel;
	}

	private void addRows(DicomObject dcm, String level) {
		for (DicomElement e : dcm) {
			int tag = e.tag();
			VR vr = e.vr();
			String name = level + dcm.nameOf(tag);
			if (e.hasDicomObjects() || vr == VR.SQ) {
				tableModel.addRow(new Object[] { TagUtils.toString(tag), vr.code(), "",
						name, e.countItems() + " item(s)" });
				for (int i = 0; i < e.countItems(); i++) {
					addRows(e.getDicomObject(i), level + ">");
				}
			} else if (e.hasFragments()) {
				tableModel.addRow(new Object[] { TagUtils.toString(tag), vr.code(), "undefined",
						name, "[encapsulated]" });
			} else {
				byte[] bytes = e.getBytes();
				int length = bytes == null ? 0 : bytes.length;
				tableModel.addRow(new Object[] { TagUtils.toString(tag), vr.code(),
						String.valueOf(length), name, value(dcm, tag, vr, length) });
			}
		}
	}

	/** Text of the values, backslash-separated; bulk binary data only by its size. */
	private static String value(DicomObject dcm, int tag, VR vr, int length) {
		String v;
		if (vr.isText() || vr == VR.US || vr == VR.SS || vr == VR.UL || vr == VR.SL
				|| vr == VR.FL || vr == VR.FD || vr == VR.AT) {
			String[] values = dcm.getStrings(tag);
			v = values == null ? "" : String.join("\\", values);
		} else {
			v = "[" + length + " bytes]";
		}
		if (v.length() > MAX_VALUE_LENGTH) {
			v = v.substring(0, MAX_VALUE_LENGTH) + "...";
		}
		return v;
	}
}
