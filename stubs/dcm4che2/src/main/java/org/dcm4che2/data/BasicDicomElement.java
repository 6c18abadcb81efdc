// Stand-in for dcm4che2 2.0.x element storage (behind org.dcm4che2.data.DicomElement): a value held
// as bytes (text encoded, binary little endian), or the items of a sequence, or the fragments of
// encapsulated pixel data; and the conversions between those bytes and strings and numbers.
package org.dcm4che2.data;

import java.math.BigDecimal;
import java.math.MathContext;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds one data-set element in one of three forms, set by its factory: value bytes, a list of
 * sequence items, or a list of encapsulated fragments, with the other two fields left null.
 * Decoding runs through strings, longs, ints and doubles, which call one another: text VRs, and
 * binary VRs flagged textual, are split on backslash and trimmed (LT, ST, UT and UR stay whole),
 * while binary VRs are read low byte first in units of sizeOf, and AT reads group and element as
 * two 16-bit halves. Encoding goes the other way; binary results are written by pack, low byte
 * first, and encodeStrings returns null when a string is no number of a binary VR, so that the
 * caller can keep it as text. Items added take the owner as their parent, and copyFor copies items
 * deeply but shares value and fragment arrays.
 */
final class BasicDicomElement implements DicomElement {

	private final int tag;
	private final VR vr;
	private final byte[] value;
	/** True when a binary VR holds text because the string put into it was not a number. */
	private final boolean textual;
	private final List<BasicDicomObject> items;
	private final List<byte[]> fragments;
	private final BasicDicomObject owner;

	private BasicDicomElement(int tag, VR vr, byte[] value, boolean textual, List<BasicDicomObject> items,
			List<byte[]> fragments, BasicDicomObject owner) {
		this.tag = tag;
		this.vr = vr;
		this.value = value;
		this.textual = textual;
		this.items = items;
		this.fragments = fragments;
		this.owner = owner;
	}

	static BasicDicomElement value(int tag, VR vr, byte[] value, boolean textual, BasicDicomObject owner) {
		return new BasicDicomElement(tag, vr, value == null ? new byte[0] : value, textual, null, null, owner);
	}

	static BasicDicomElement sequence(int tag, BasicDicomObject owner) {
		return new BasicDicomElement(tag, VR.SQ, null, false, new ArrayList<BasicDicomObject>(), null, owner);
	}

	static BasicDicomElement fragments(int tag, VR vr, BasicDicomObject owner) {
		return new BasicDicomElement(tag, vr, null, false, null, new ArrayList<byte[]>(), owner);
	}

	/** A copy owned by newOwner; sequence items are copied deeply, byte arrays are shared. */
	BasicDicomElement copyFor(BasicDicomObject newOwner) {
		if (items != null) {
			BasicDicomElement e = sequence(tag, newOwner);
			for (BasicDicomObject item : items) {
				BasicDicomObject copy = new BasicDicomObject();
				item.copyTo(copy);
				e.addDicomObject(copy);
			}
			return e;
		}
		if (fragments != null) {
			BasicDicomElement e = fragments(tag, vr, newOwner);
			e.fragments.addAll(fragments);
			return e;
		}
		return new BasicDicomElement(tag, vr, value, textual, null, null, newOwner);
	}

	@Override
	public int tag() {
		return tag;
	}

	@Override
	public VR vr() {
		return vr;
	}

	@Override
	public DicomObject addDicomObject(DicomObject o) {
		if (items == null) {
			throw new UnsupportedOperationException("not a sequence: " + vr);
		}
		BasicDicomObject item;
		if (o instanceof BasicDicomObject) {
			item = (BasicDicomObject) o;
		} else {
			item = new BasicDicomObject();
			o.copyTo(item);
		}
		item.setParent(owner);
		items.add(item);
		return item;
	}

	@Override
	public int countItems() {
		return items != null ? items.size() : fragments != null ? fragments.size() : 0;
	}

	@Override
	public DicomObject getDicomObject(int i) {
		if (items == null || i >= items.size()) {
			return null;
		}
		return items.get(i);
	}

	@Override
	public boolean hasDicomObjects() {
		return items != null && !items.isEmpty();
	}

	@Override
	public boolean hasFragments() {
		return fragments != null;
	}

	@Override
	public byte[] getFragment(int i) {
		return fragments == null || i >= fragments.size() ? null : fragments.get(i);
	}

	@Override
	public void addFragment(byte[] b) {
		if (fragments == null) {
			throw new UnsupportedOperationException("not encapsulated pixel data");
		}
		fragments.add(b);
	}

	@Override
	public byte[] getBytes() {
		return value;
	}

	boolean isEmpty() {
		return value != null ? value.length == 0 : countItems() == 0;
	}

	private boolean isText() {
		return vr.isText() || textual;
	}

	// ---- decoding ----

	/** Whole value as text (values joined by backslash), null when empty or not representable. */
	String string(Charset cs) {
		String[] ss = strings(cs);
		if (ss == null || ss.length == 0) {
			return null;
		}
		return String.join("\\", ss);
	}

	String[] strings(Charset cs) {
		if (value == null) {
			return null;
		}
		if (value.length == 0) {
			return new String[0];
		}
		if (isText()) {
			String s = new String(value, cs);
			if (vr == VR.LT || vr == VR.ST || vr == VR.UT || vr == VR.UR) {
				return new String[] { stripEnd(s) };
			}
			String[] parts = s.split("\\\\", -1);
			for (int i = 0; i < parts.length; i++) {
				parts[i] = parts[i].replace('\0', ' ').trim();
			}
			return parts;
		}
		if (vr == VR.AT) {
			int[] v = ints();
			String[] out = new String[v.length];
			for (int i = 0; i < v.length; i++) {
				out[i] = String.format("%08X", v[i]);
			}
			return out;
		}
		if (vr == VR.FL || vr == VR.FD || vr == VR.OF || vr == VR.OD) {
			double[] d = doubles();
			String[] out = new String[d.length];
			for (int i = 0; i < d.length; i++) {
				out[i] = vr == VR.FL || vr == VR.OF ? Float.toString((float) d[i]) : Double.toString(d[i]);
			}
			return out;
		}
		if (vr == VR.US || vr == VR.SS || vr == VR.UL || vr == VR.SL || vr == VR.SV || vr == VR.UV) {
			long[] v = longs();
			String[] out = new String[v.length];
			for (int i = 0; i < v.length; i++) {
				out[i] = vr == VR.UV ? Long.toUnsignedString(v[i]) : Long.toString(v[i]);
			}
			return out;
		}
		return null; // OB, OW, UN...: bulk bytes have no text form
	}

	private static String stripEnd(String s) {
		int end = s.length();
		while (end > 0 && (s.charAt(end - 1) == ' ' || s.charAt(end - 1) == '\0')) {
			end--;
		}
		return s.substring(0, end);
	}

	/** Values as longs: unsigned for US/UL/UV/OW/OB, signed for SS/SL/SV. */
	long[] longs() {
		if (value == null) {
			return null;
		}
		if (isText()) {
			String[] ss = strings(StandardCharsets.ISO_8859_1);
			long[] out = new long[ss.length];
			for (int i = 0; i < ss.length; i++) {
				out[i] = parseLong(ss[i]);
			}
			return out;
		}
		if (vr == VR.FL || vr == VR.FD || vr == VR.OF || vr == VR.OD) {
			double[] d = doubles();
			long[] out = new long[d.length];
			for (int i = 0; i < d.length; i++) {
				out[i] = (long) d[i];
			}
			return out;
		}
		if (vr == VR.AT) {
			int[] v = ints();
			long[] out = new long[v.length];
			for (int i = 0; i < v.length; i++) {
				out[i] = v[i] & 0xFFFFFFFFL;
			}
			return out;
		}
		boolean signed = vr == VR.SS || vr == VR.SL || vr == VR.SV;
		return unpack(value, sizeOf(vr), signed);
	}

	static long[] unpack(byte[] b, int size, boolean signed) {
		long[] out = new long[b.length / size];
		for (int i = 0; i < out.length; i++) {
			long v = 0;
			for (int k = size - 1; k >= 0; k--) {
				v = (v << 8) | (b[i * size + k] & 0xFF);
			}
			if (signed && size < 8) {
				int shift = 64 - 8 * size;
				v = (v << shift) >> shift;
			}
			out[i] = v;
		}
		return out;
	}

	private static long parseLong(String s) {
		if (s.isEmpty()) {
			return 0;
		}
		try {
			return Long.parseLong(s.startsWith("+") ? s.substring(1) : s);
		} catch (NumberFormatException e) {
			return (long) Double.parseDouble(s); // DS such as "12.5" truncates
		}
	}

	int[] ints() {
		if (value != null && vr == VR.AT && !textual) {
			int[] out = new int[value.length / 4];
			for (int i = 0; i < out.length; i++) {
				int g = (value[4 * i] & 0xFF) | (value[4 * i + 1] & 0xFF) << 8;
				int el = (value[4 * i + 2] & 0xFF) | (value[4 * i + 3] & 0xFF) << 8;
				out[i] = g << 16 | el;
			}
			return out;
		}
		long[] l = longs();
		if (l == null) {
			return null;
		}
		int[] out = new int[l.length];
		for (int i = 0; i < l.length; i++) {
			out[i] = (int) l[i];
		}
		return out;
	}

	double[] doubles() {
		if (value == null) {
			return null;
		}
		if (isText()) {
			String[] ss = strings(StandardCharsets.ISO_8859_1);
			double[] out = new double[ss.length];
			for (int i = 0; i < ss.length; i++) {
				out[i] = ss[i].isEmpty() ? 0 : Double.parseDouble(ss[i]);
			}
			return out;
		}
		if (vr == VR.FL || vr == VR.OF) {
			long[] bits = unpack(value, 4, false);
			double[] out = new double[bits.length];
			for (int i = 0; i < bits.length; i++) {
				out[i] = Float.intBitsToFloat((int) bits[i]);
			}
			return out;
		}
		if (vr == VR.FD || vr == VR.OD) {
			long[] bits = unpack(value, 8, false);
			double[] out = new double[bits.length];
			for (int i = 0; i < bits.length; i++) {
				out[i] = Double.longBitsToDouble(bits[i]);
			}
			return out;
		}
		long[] l = longs();
		double[] out = new double[l.length];
		for (int i = 0; i < l.length; i++) {
			out[i] = l[i];
		}
		return out;
	}

	// ---- encoding ----

	/**
	 * Encodes strings (several values are joined by backslash) in vr. A binary VR takes the
	 * numbers the strings hold; a string that is no number there is kept as text (returns null
	 * so the caller stores the text instead).
	 */
	static byte[] encodeStrings(VR vr, String[] values, Charset cs) {
		if (vr.isText() || vr == VR.SQ || vr == VR.OB || vr == VR.UN) {
			return String.join("\\", values).getBytes(cs);
		}
		try {
			if (vr == VR.AT) {
				int[] tags = new int[values.length];
				for (int i = 0; i < values.length; i++) {
					String s = values[i].trim().replaceAll("[(),]", "");
					if (!s.matches("[0-9A-Fa-f]{8}")) {
						return null;
					}
					tags[i] = (int) Long.parseLong(s, 16);
				}
				return encodeInts(vr, tags);
			}
			if (vr == VR.FL || vr == VR.FD || vr == VR.OF || vr == VR.OD) {
				double[] d = new double[values.length];
				for (int i = 0; i < values.length; i++) {
					d[i] = Double.parseDouble(values[i].trim());
				}
				return encodeDoubles(vr, d);
			}
			long[] l = new long[values.length];
			for (int i = 0; i < values.length; i++) {
				l[i] = Long.parseLong(values[i].trim());
			}
			return pack(l, sizeOf(vr));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static int sizeOf(VR vr) {
		if (vr == VR.US || vr == VR.SS || vr == VR.OW) {
			return 2;
		}
		if (vr == VR.UL || vr == VR.SL || vr == VR.OL || vr == VR.AT || vr == VR.FL || vr == VR.OF) {
			return 4;
		}
		if (vr == VR.SV || vr == VR.UV || vr == VR.OV || vr == VR.FD || vr == VR.OD) {
			return 8;
		}
		return 1;
	}

	static byte[] pack(long[] v, int size) {
		byte[] b = new byte[v.length * size];
		for (int i = 0; i < v.length; i++) {
			long x = v[i];
			for (int k = 0; k < size; k++) {
				b[i * size + k] = (byte) x;
				x >>= 8;
			}
		}
		return b;
	}

	static byte[] encodeInts(VR vr, int[] v) {
		if (vr.isText()) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < v.length; i++) {
				sb.append(i == 0 ? "" : "\\").append(v[i]);
			}
			return sb.toString().getBytes(StandardCharsets.US_ASCII);
		}
		if (vr == VR.FL || vr == VR.FD || vr == VR.OF || vr == VR.OD) {
			double[] d = new double[v.length];
			for (int i = 0; i < v.length; i++) {
				d[i] = v[i];
			}
			return encodeDoubles(vr, d);
		}
		long[] l = new long[v.length];
		for (int i = 0; i < v.length; i++) {
			l[i] = vr == VR.AT ? ((v[i] >>> 16) | (long) (v[i] & 0xFFFF) << 16) : v[i];
		}
		return pack(l, vr == VR.OB || vr == VR.UN ? 4 : sizeOf(vr));
	}

	static byte[] encodeDoubles(VR vr, double[] v) {
		if (vr.isText()) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < v.length; i++) {
				sb.append(i == 0 ? "" : "\\").append(vr == VR.IS ? Long.toString(Math.round(v[i])) : formatDS(v[i]));
			}
			return sb.toString().getBytes(StandardCharsets.US_ASCII);
		}
		long[] l = new long[v.length];
		for (int i = 0; i < v.length; i++) {
			if (vr == VR.FL || vr == VR.OF) {
				l[i] = Float.floatToIntBits((float) v[i]);
			} else if (vr == VR.FD || vr == VR.OD) {
				l[i] = Double.doubleToLongBits(v[i]);
			} else {
				l[i] = (long) v[i];
			}
		}
		return pack(l, sizeOf(vr));
	}

	static byte[] encodeFloats(VR vr, float[] v) {
		if (vr.isText()) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < v.length; i++) {
				String s = Float.toString(v[i]);
				sb.append(i == 0 ? "" : "\\").append(s.endsWith(".0") ? s.substring(0, s.length() - 2) : s);
			}
			return sb.toString().getBytes(StandardCharsets.US_ASCII);
		}
		double[] d = new double[v.length];
		for (int i = 0; i < v.length; i++) {
			d[i] = v[i];
		}
		return encodeDoubles(vr, d);
	}

	/** Decimal String text of d in at most 16 characters (plain decimal where it fits). */
	static String formatDS(double d) {
		if (Double.isNaN(d) || Double.isInfinite(d)) {
			return "0";
		}
		if (d == Math.rint(d) && Math.abs(d) < 1e15) {
			return Long.toString((long) d);
		}
		String s = Double.toString(d);
		for (int p = 16; s.length() > 16 && p > 0; p--) {
			BigDecimal b = new BigDecimal(d).round(new MathContext(p)).stripTrailingZeros();
			s = b.toPlainString();
			if (s.length() > 16) {
				s = b.toString();
			}
		}
		return s;
	}
}
