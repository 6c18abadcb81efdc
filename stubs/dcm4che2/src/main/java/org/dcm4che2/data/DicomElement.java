// Stand-in for dcm4che2 2.0.x (org.dcm4che2.data.DicomElement): one element of a DicomObject. The
// program uses its sequence side (items, which are live objects); the stand-in's encoder and the
// network and image parts also read its tag, VR, value bytes and encapsulated fragments.
package org.dcm4che2.data;

public interface DicomElement {

	/** Appends an item to this sequence; the item object itself is kept (live), and returned. */
	DicomObject addDicomObject(DicomObject o);

	/** Number of sequence items, or of fragments for encapsulated pixel data; 0 otherwise. */
	int countItems();

	/** The i-th (0-based) item itself, so changes to it change this sequence; null past the end. */
	DicomObject getDicomObject(int i);

	/** True for a sequence that holds at least one item. */
	boolean hasDicomObjects();

	/** The tag, (group << 16) | element. */
	int tag();

	/** The VR; SQ for sequences. */
	VR vr();

	/** True for encapsulated (compressed) pixel data held as fragments. */
	boolean hasFragments();

	/** The i-th fragment of encapsulated pixel data (fragment 0 is the basic offset table). */
	byte[] getFragment(int i);

	/** Appends a fragment of encapsulated pixel data. */
	void addFragment(byte[] b);

	/**
	 * The value bytes: encoded text for string VRs (without the padding byte), little endian for
	 * binary VRs whatever the transfer syntax it was read in; null for sequences and fragments.
	 */
	byte[] getBytes();
}
