// Stand-in for dcm4che2 2.0.x (org.dcm4che2.data.VR): the DICOM value representations, one
// shared instance each (callers compare them with ==), with the two-letter code and how a
// value of that VR is encoded (text or binary, size of one binary unit, short or long header).
package org.dcm4che2.data;

import java.util.HashMap;
import java.util.Map;

public class VR {

	private static final Map<String, VR> BY_CODE = new HashMap<String, VR>();

	private final String code;
	private final boolean text;
	private final int unit;
	private final boolean longHeader;
	private final byte pad;

	private VR(String code, boolean text, int unit, boolean longHeader, byte pad) {
		this.code = code;
		this.text = text;
		this.unit = unit;
		this.longHeader = longHeader;
		this.pad = pad;
		BY_CODE.put(code, this);
	}

	private static VR text(String code) {
		return new VR(code, true, 1, false, (byte) ' ');
	}

	private static VR longText(String code) {
		return new VR(code, true, 1, true, (byte) ' ');
	}

	private static VR bin(String code, int unit) {
		return new VR(code, false, unit, false, (byte) 0);
	}

	private static VR longBin(String code, int unit) {
		return new VR(code, false, unit, true, (byte) 0);
	}

	public static final VR AE = text("AE");
	public static final VR AS = text("AS");
	public static final VR AT = bin("AT", 2);
	public static final VR CS = text("CS");
	public static final VR DA = text("DA");
	public static final VR DS = text("DS");
	public static final VR DT = text("DT");
	public static final VR FD = bin("FD", 8);
	public static final VR FL = bin("FL", 4);
	public static final VR IS = text("IS");
	public static final VR LO = text("LO");
	public static final VR LT = text("LT");
	public static final VR OB = longBin("OB", 1);
	public static final VR OD = longBin("OD", 8);
	public static final VR OF = longBin("OF", 4);
	public static final VR OL = longBin("OL", 4);
	public static final VR OV = longBin("OV", 8);
	public static final VR OW = longBin("OW", 2);
	public static final VR PN = text("PN");
	public static final VR SH = text("SH");
	public static final VR SL = bin("SL", 4);
	public static final VR SQ = longBin("SQ", 1);
	public static final VR SS = bin("SS", 2);
	public static final VR ST = text("ST");
	public static final VR SV = longBin("SV", 8);
	public static final VR TM = text("TM");
	public static final VR UC = longText("UC");
	public static final VR UI = new VR("UI", true, 1, false, (byte) 0);
	public static final VR UL = bin("UL", 4);
	public static final VR UN = longBin("UN", 1);
	public static final VR UR = longText("UR");
	public static final VR US = bin("US", 2);
	public static final VR UT = longText("UT");
	public static final VR UV = longBin("UV", 8);

	/** The VR with this two-letter code, or null when there is none. */
	public static VR valueOf(String code) {
		return BY_CODE.get(code);
	}

	/** The two-letter code, e.g. "PN". */
	public String code() {
		return code;
	}

	/** True for the string VRs (values are character text, several separated by a backslash). */
	public boolean isText() {
		return text;
	}

	/** Size in bytes of one binary value (byte order is swapped per unit); 1 for text and bytes. */
	public int unitSize() {
		return unit;
	}

	/** True when explicit VR encoding uses the 12-byte header with a 32-bit length. */
	public boolean hasLongHeader() {
		return longHeader;
	}

	/** Byte used to pad a value to an even length. */
	public byte padByte() {
		return pad;
	}

	@Override
	public String toString() {
		return code;
	}
}
