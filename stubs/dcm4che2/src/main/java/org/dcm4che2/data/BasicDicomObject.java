// Stand-in for dcm4che2 2.0.x (org.dcm4che2.data.BasicDicomObject): a mutable DICOM data set held in
// memory, elements in tag order. Sequence items are live objects; copies (copyTo, the copying
// constructor) copy items deeply. A null VR means the dictionary VR (pixelmed's dictionary); an
// explicit VR is kept even when the dictionary says otherwise. Text is encoded in the character
// set named by Specific Character Set (here or in an enclosing data set). Equality is identity.
package org.dcm4che2.data;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.dcm4che2.util.DateUtils;
import org.dcm4che2.util.TagUtils;

public class BasicDicomObject implements DicomObject {

	/** Implementation Class UID written into file meta information by this stand-in. */
	public static final String IMPLEMENTATION_CLASS_UID = "2.25.156079185431939591476404296263853573493";
	public static final String IMPLEMENTATION_VERSION_NAME = "LYRIA_DCM2_STUB";

	private final TreeMap<Integer, BasicDicomElement> elements = new TreeMap<Integer, BasicDicomElement>(
			Integer::compareUnsigned);
	private BasicDicomObject parent;

	public BasicDicomObject() {
	}

	/** An independent (deep) copy of o. */
	public BasicDicomObject(DicomObject o) {
		o.copyTo(this);
	}

	void setParent(BasicDicomObject parent) {
		this.parent = parent;
	}

	private BasicDicomElement element(int tag) {
		return elements.get(tag);
	}

	private BasicDicomElement put(BasicDicomElement e) {
		elements.put(e.tag(), e);
		return e;
	}

	// ---- character set ----

	Charset charset() {
		for (BasicDicomObject o = this; o != null; o = o.parent) {
			BasicDicomElement cs = o.element(Tag.SpecificCharacterSet);
			if (cs != null && !cs.isEmpty()) {
				return charsetOf(cs.strings(StandardCharsets.US_ASCII));
			}
		}
		return StandardCharsets.ISO_8859_1; // a superset of the default repertoire
	}

	private static Charset charsetOf(String[] terms) {
		for (String t : terms) {
			String term = t.trim().toUpperCase().replace("ISO 2022 ", "ISO_");
			String name = null;
			switch (term) {
			case "ISO_IR 192":
				return StandardCharsets.UTF_8;
			case "ISO_IR 100":
			case "ISO_IR 6":
				return StandardCharsets.ISO_8859_1;
			case "ISO_IR 101":
				name = "ISO-8859-2";
				break;
			case "ISO_IR 109":
				name = "ISO-8859-3";
				break;
			case "ISO_IR 110":
				name = "ISO-8859-4";
				break;
			case "ISO_IR 144":
				name = "ISO-8859-5";
				break;
			case "ISO_IR 127":
				name = "ISO-8859-6";
				break;
			case "ISO_IR 126":
				name = "ISO-8859-7";
				break;
			case "ISO_IR 138":
				name = "ISO-8859-8";
				break;
			case "ISO_IR 148":
				name = "ISO-8859-9";
				break;
			case "ISO_IR 166":
				name = "TIS-620";
				break;
			case "GB18030":
				name = "GB18030";
				break;
			case "GBK":
				name = "GBK";
				break;
			default:
				break;
			}
			if (name != null && Charset.isSupported(name)) {
				return Charset.forName(name);
			}
		}
		return StandardCharsets.ISO_8859_1;
	}

	// ---- VR ----

	private VR dictVR(int tag) {
		return ElementDictionary.vrOf(tag, getInt(Tag.BitsAllocated, 16), getInt(Tag.PixelRepresentation, 0));
	}

	private VR resolve(int tag, VR vr) {
		return vr != null ? vr : dictVR(tag);
	}

	@Override
	public VR vrOf(int tag) {
		BasicDicomElement e = element(tag);
		return e != null ? e.vr() : dictVR(tag);
	}

	@Override
	public String nameOf(int tag) {
		return ElementDictionary.nameOf(tag);
	}

	// ---- structure ----

	@Override
	public boolean contains(int tag) {
		return elements.containsKey(tag);
	}

	@Override
	public int size() {
		return elements.size();
	}

	@Override
	public Iterator<DicomElement> iterator() {
		return Collections.<DicomElement>unmodifiableCollection(elements.values()).iterator();
	}

	@Override
	public DicomElement get(int tag) {
		return element(tag);
	}

	@Override
	public DicomElement remove(int tag) {
		return elements.remove(tag);
	}

	/** Copies every element into d (which must be a BasicDicomObject); items are copied deeply. */
	@Override
	public void copyTo(DicomObject d) {
		if (!(d instanceof BasicDicomObject)) {
			throw new UnsupportedOperationException("copyTo needs a BasicDicomObject");
		}
		BasicDicomObject dst = (BasicDicomObject) d;
		if (dst == this) {
			return;
		}
		for (BasicDicomElement e : elements.values()) {
			dst.put(e.copyFor(dst));
		}
	}

	@Override
	public DicomElement putSequence(int tag) {
		return put(BasicDicomElement.sequence(tag, this));
	}

	@Override
	public DicomElement putFragments(int tag, VR vr) {
		return put(BasicDicomElement.fragments(tag, vr == null ? VR.OB : vr, this));
	}

	// ---- getters ----

	@Override
	public byte[] getBytes(int tag) {
		BasicDicomElement e = element(tag);
		return e == null ? null : e.getBytes();
	}

	@Override
	public String getString(int tag) {
		BasicDicomElement e = element(tag);
		return e == null ? null : e.string(charset());
	}

	@Override
	public String getString(int tag, String def) {
		String s = getString(tag);
		return s == null ? def : s;
	}

	@Override
	public String[] getStrings(int tag) {
		BasicDicomElement e = element(tag);
		return e == null ? null : e.strings(charset());
	}

	@Override
	public int getInt(int tag) {
		return getInt(tag, 0);
	}

	@Override
	public int getInt(int tag, int def) {
		BasicDicomElement e = element(tag);
		if (e == null || e.isEmpty()) {
			return def;
		}
		int[] v = e.ints();
		return v == null || v.length == 0 ? def : v[0];
	}

	/**
	 * Values as ints. Pixel data (OB/OW) gives one int per sample of Bits Allocated bits (8, 16 or
	 * 32; 32 when Bits Allocated is absent, as putInts writes), signed when Pixel Representation is 1.
	 */
	@Override
	public int[] getInts(int tag) {
		BasicDicomElement e = element(tag);
		if (e == null || e.getBytes() == null) {
			return null;
		}
		if (tag == Tag.PixelData && (e.vr() == VR.OB || e.vr() == VR.OW || e.vr() == VR.UN || e.vr() == VR.OL)) {
			int bits = getInt(Tag.BitsAllocated, 32);
			int size = bits <= 8 ? 1 : bits <= 16 ? 2 : 4;
			long[] l = BasicDicomElement.unpack(e.getBytes(), size, getInt(Tag.PixelRepresentation, 0) == 1);
			int[] out = new int[l.length];
			for (int i = 0; i < l.length; i++) {
				out[i] = (int) l[i];
			}
			return out;
		}
		return e.ints();
	}

	@Override
	public double getDouble(int tag) {
		return getDouble(tag, 0);
	}

	@Override
	public double getDouble(int tag, double def) {
		BasicDicomElement e = element(tag);
		if (e == null || e.isEmpty()) {
			return def;
		}
		double[] v = e.doubles();
		return v == null || v.length == 0 ? def : v[0];
	}

	@Override
	public double[] getDoubles(int tag) {
		BasicDicomElement e = element(tag);
		return e == null ? null : e.doubles();
	}

	@Override
	public float getFloat(int tag) {
		return (float) getDouble(tag, 0);
	}

	@Override
	public float[] getFloats(int tag) {
		double[] d = getDoubles(tag);
		if (d == null) {
			return null;
		}
		float[] f = new float[d.length];
		for (int i = 0; i < d.length; i++) {
			f[i] = (float) d[i];
		}
		return f;
	}

	/** DA gives the date at 00:00, TM the time of day on 1 Jan 1970, DT both; null when absent or empty. */
	@Override
	public Date getDate(int tag) {
		BasicDicomElement e = element(tag);
		if (e == null) {
			return null;
		}
		String s = e.string(charset());
		if (s == null || s.isEmpty()) {
			return null;
		}
		s = s.split("\\\\")[0].trim();
		try {
			VR vr = e.vr();
			if (vr == VR.TM) {
				return DateUtils.parseTM(s, false);
			}
			if (vr == VR.DT) {
				return DateUtils.parseDT(s, false);
			}
			return DateUtils.parseDA(s, false);
		} catch (IllegalArgumentException ex) {
			return null;
		}
	}

	// ---- putters ----

	@Override
	public DicomElement putString(int tag, VR vr, String v) {
		vr = resolve(tag, vr);
		if (vr == VR.SQ) {
			return putSequence(tag);
		}
		if (v == null || v.isEmpty()) {
			return putNull(tag, vr);
		}
		Charset cs = tag == Tag.SpecificCharacterSet ? StandardCharsets.US_ASCII : charset();
		byte[] b = BasicDicomElement.encodeStrings(vr, v.split("\\\\", -1), cs);
		if (b == null) {
			// Not a value of the binary VR asked for (e.g. "123" as AT): kept as text so it reads back
			// as put, under the dictionary VR when that is a text VR, so every syntax writes it as text.
			VR dict = dictVR(tag);
			return put(BasicDicomElement.value(tag, dict.isText() ? dict : vr, v.getBytes(cs), !dict.isText(), this));
		}
		return put(BasicDicomElement.value(tag, vr, b, false, this));
	}

	@Override
	public DicomElement putNull(int tag, VR vr) {
		vr = resolve(tag, vr);
		if (vr == VR.SQ) {
			return putSequence(tag);
		}
		return put(BasicDicomElement.value(tag, vr, new byte[0], false, this));
	}

	/** Stores the value bytes as given: encoded text for string VRs, little endian for binary VRs. */
	@Override
	public DicomElement putBytes(int tag, VR vr, byte[] v) {
		return put(BasicDicomElement.value(tag, resolve(tag, vr), v, false, this));
	}

	@Override
	public DicomElement putInt(int tag, VR vr, int v) {
		return putInts(tag, vr, new int[] { v });
	}

	/**
	 * On pixel data (OB/OW) each int is stored as 32 bits, so getInts gives the same ints back; Bits
	 * Allocated, Bits Stored and High Bit, where present, are set to match.
	 */
	@Override
	public DicomElement putInts(int tag, VR vr, int[] v) {
		vr = resolve(tag, vr);
		if (tag == Tag.PixelData && (vr == VR.OB || vr == VR.OW)) {
			long[] l = new long[v.length];
			for (int i = 0; i < v.length; i++) {
				l[i] = v[i];
			}
			if (contains(Tag.BitsAllocated)) {
				putInt(Tag.BitsAllocated, null, 32);
			}
			if (contains(Tag.BitsStored)) {
				putInt(Tag.BitsStored, null, 32);
			}
			if (contains(Tag.HighBit)) {
				putInt(Tag.HighBit, null, 31);
			}
			return put(BasicDicomElement.value(tag, VR.OW, BasicDicomElement.pack(l, 4), false, this));
		}
		return put(BasicDicomElement.value(tag, vr, BasicDicomElement.encodeInts(vr, v), false, this));
	}

	@Override
	public DicomElement putDouble(int tag, VR vr, double v) {
		return putDoubles(tag, vr, new double[] { v });
	}

	@Override
	public DicomElement putDoubles(int tag, VR vr, double[] v) {
		vr = resolve(tag, vr);
		return put(BasicDicomElement.value(tag, vr, BasicDicomElement.encodeDoubles(vr, v), false, this));
	}

	@Override
	public DicomElement putFloats(int tag, VR vr, float[] v) {
		vr = resolve(tag, vr);
		return put(BasicDicomElement.value(tag, vr, BasicDicomElement.encodeFloats(vr, v), false, this));
	}

	/** DA as yyyyMMdd, TM as HHmmss.SSS, DT as both; a null date gives an empty element. */
	@Override
	public DicomElement putDate(int tag, VR vr, Date d) {
		vr = resolve(tag, vr);
		if (d == null) {
			return putNull(tag, vr);
		}
		String pattern = vr == VR.TM ? "HHmmss.SSS" : vr == VR.DT ? "yyyyMMddHHmmss.SSS" : "yyyyMMdd";
		return putString(tag, vr, new SimpleDateFormat(pattern).format(d));
	}

	// ---- file meta information ----

	@Override
	public void initFileMetaInformation(String tsuid) {
		initFileMetaInformation(getString(Tag.SOPClassUID), getString(Tag.SOPInstanceUID), tsuid);
	}

	/** Puts group 0002: version, media storage SOP class and instance, transfer syntax, implementation. */
	@Override
	public void initFileMetaInformation(String cuid, String iuid, String tsuid) {
		putBytes(Tag.FileMetaInformationVersion, VR.OB, new byte[] { 0, 1 });
		putString(Tag.MediaStorageSOPClassUID, VR.UI, cuid);
		putString(Tag.MediaStorageSOPInstanceUID, VR.UI, iuid);
		putString(Tag.TransferSyntaxUID, VR.UI, tsuid);
		putString(Tag.ImplementationClassUID, VR.UI, IMPLEMENTATION_CLASS_UID);
		putString(Tag.ImplementationVersionName, VR.SH, IMPLEMENTATION_VERSION_NAME);
	}

	// ---- dump ----

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		dump(sb, "");
		return sb.toString();
	}

	private void dump(StringBuilder sb, String indent) {
		Charset cs = charset();
		for (Map.Entry<Integer, BasicDicomElement> en : elements.entrySet()) {
			BasicDicomElement e = en.getValue();
			sb.append(indent).append(TagUtils.toString(e.tag())).append(' ').append(e.vr()).append(' ');
			if (e.getBytes() == null) {
				sb.append('#').append(e.countItems()).append(e.hasFragments() ? " fragments " : " items ")
						.append(nameOf(e.tag())).append('\n');
				for (int i = 0; e.vr() == VR.SQ && i < e.countItems(); i++) {
					sb.append(indent).append("  > item ").append(i + 1).append('\n');
					((BasicDicomObject) e.getDicomObject(i)).dump(sb, indent + "  > ");
				}
				continue;
			}
			String s = e.string(cs);
			if (s != null && s.length() > 64) {
				s = s.substring(0, 64) + "...";
			}
			sb.append('#').append(e.getBytes().length).append(" [").append(s == null ? "" : s).append("] ")
					.append(nameOf(e.tag())).append('\n');
		}
	}
}
