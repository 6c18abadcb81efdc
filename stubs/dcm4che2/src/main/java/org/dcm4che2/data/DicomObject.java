// Stand-in for dcm4che2 2.0.x (org.dcm4che2.data.DicomObject): a DICOM data set (the file meta group
// 0002 lives in the same object). The program's members first; iterator, size and putFragments
// serve the stand-in's encoder and the network and image parts.
package org.dcm4che2.data;

import java.util.Iterator;

public interface DicomObject extends Iterable<DicomElement> {
	boolean contains(int tag);
	void copyTo(DicomObject d);
	DicomElement get(int tag);
	byte[] getBytes(int tag);
	java.util.Date getDate(int tag);
	double getDouble(int tag);
	double getDouble(int tag, double def);
	float getFloat(int tag);
	String getString(int tag, String def);
	DicomElement putBytes(int tag, VR vr, byte[] v);
	DicomElement putFloats(int tag, VR vr, float[] v);
	DicomElement putNull(int tag, VR vr);
	double[] getDoubles(int tag);
	float[] getFloats(int tag);
	int getInt(int tag);
	int getInt(int tag, int def);
	int[] getInts(int tag);
	String getString(int tag);
	String[] getStrings(int tag);
	void initFileMetaInformation(String tsuid);
	void initFileMetaInformation(String cuid, String iuid, String tsuid);
	String nameOf(int tag);
	DicomElement putDate(int tag, VR vr, java.util.Date d);
	DicomElement putDouble(int tag, VR vr, double v);
	DicomElement putDoubles(int tag, VR vr, double[] v);
	DicomElement putInt(int tag, VR vr, int v);
	DicomElement putInts(int tag, VR vr, int[] v);
	DicomElement putSequence(int tag);
	DicomElement putString(int tag, VR vr, String v);
	DicomElement remove(int tag);
	VR vrOf(int tag);

	/** Elements in ascending tag order (group 0002 first when present). */
	@Override
	Iterator<DicomElement> iterator();

	/** Number of elements at this level. */
	int size();

	/** Puts an empty encapsulated pixel data element (tag, vr) whose fragments are then added. */
	DicomElement putFragments(int tag, VR vr);
}
