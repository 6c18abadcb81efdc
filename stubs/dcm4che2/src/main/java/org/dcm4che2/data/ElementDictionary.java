// Stand-in for dcm4che2 2.0.x data dictionary lookups (the VR taken when a caller passes a null VR,
// and attribute names), handed on to pixelmed's DicomDictionary.
package org.dcm4che2.data;

import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.DicomDictionary;

public final class ElementDictionary {

	private ElementDictionary() {
	}

	private static DicomDictionary dict() {
		return DicomDictionary.StandardDictionary;
	}

	private static AttributeTag attributeTag(int tag) {
		int group = tag >>> 16;
		// Repeating groups (curves 50xx, overlays 60xx) are listed under their base group.
		if ((group & 0xFF00) == 0x5000 || (group & 0xFF00) == 0x6000) {
			group &= 0xFF00;
		}
		return new AttributeTag(group, tag & 0xFFFF);
	}

	/** Dictionary VR of tag; OB/OW choices give OW, US/SS choices give US, unknown tags UN. */
	public static VR vrOf(int tag) {
		return vrOf(tag, 16, 0);
	}

	/**
	 * Dictionary VR of tag in a data set with the given Bits Allocated and Pixel Representation:
	 * an OB-or-OW element is OB for 8 bits or less, a US-or-SS element is SS for signed pixels.
	 */
	public static VR vrOf(int tag, int bitsAllocated, int pixelRepresentation) {
		int element = tag & 0xFFFF;
		if (element == 0 && (tag >>> 16) != 0xFFFE) {
			return VR.UL; // group length
		}
		if (((tag >>> 16) & 1) != 0 && element >= 0x0010 && element <= 0x00FF) {
			return VR.LO; // private creator
		}
		byte[] code = dict().getValueRepresentationFromTag(attributeTag(tag));
		if (code == null || code.length != 2) {
			return VR.UN;
		}
		String s = new String(code, java.nio.charset.StandardCharsets.US_ASCII);
		switch (s) {
		case "OX":
			return bitsAllocated > 0 && bitsAllocated <= 8 ? VR.OB : VR.OW;
		case "XS":
			return pixelRepresentation == 1 ? VR.SS : VR.US;
		case "XO":
			return VR.OW;
		default:
			VR vr = VR.valueOf(s);
			return vr == null ? VR.UN : vr;
		}
	}

	/** Printable attribute name, e.g. "Patient's Name"; "Private Tag" or "Unknown Tag" otherwise. */
	public static String nameOf(int tag) {
		String name = dict().getFullNameFromTag(attributeTag(tag));
		if (name == null || name.isEmpty()) {
			name = dict().getNameFromTag(attributeTag(tag));
		}
		if (name == null || name.isEmpty()) {
			return ((tag >>> 16) & 1) != 0 ? "Private Tag" : "Unknown Tag";
		}
		return name;
	}
}
