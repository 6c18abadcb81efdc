// Stand-in for dcm4che2 2.0.x (org.dcm4che2.io.DicomInputStream): reads DICOM Part-10 files (preamble,
// "DICM", file meta group) or bare data sets in implicit or explicit VR little endian or explicit VR
// big endian (deflated explicit VR little endian too). Binary values are kept little endian; in
// implicit VR the VR comes from the dictionary. Sequences of defined or undefined length are read
// into items; encapsulated pixel data is kept as fragment bytes. A DicomInputHandler may stop the
// reading before an element (StopTagInputHandler) or take each element away (TranscoderInputHandler).
package org.dcm4che2.io;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.ElementDictionary;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.TransferSyntax;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.dcm4che2.util.TagUtils;

public class DicomInputStream extends FilterInputStream {

	private static final long UNDEFINED = 0xFFFFFFFFL;

	private TransferSyntax ts;
	private boolean explicit;
	private boolean bigEndian;
	private final BasicDicomObject meta = new BasicDicomObject();
	private DicomInputHandler handler;
	private long pos;
	private int bitsAllocated = 16;
	private int pixelRepresentation;
	private final byte[] buf = new byte[8];

	/** Opens a DICOM file (with or without preamble and file meta) and finds its transfer syntax. */
	public DicomInputStream(File f) throws IOException {
		super(new BufferedInputStream(new FileInputStream(f), 65536));
		try {
			detect();
		} catch (IOException | RuntimeException e) {
			close();
			throw e;
		}
	}

	/** Reads from a stream holding a DICOM file or a bare data set; the transfer syntax is found. */
	public DicomInputStream(InputStream is) throws IOException {
		super(is.markSupported() ? is : new BufferedInputStream(is, 65536));
		detect();
	}

	/** Reads a bare data set (no preamble, no file meta) encoded in the transfer syntax tsuid. */
	public DicomInputStream(InputStream is, String tsuid) throws IOException {
		super(is);
		setSyntax(TransferSyntax.valueOf(tsuid));
		if (ts.deflated()) {
			in = new BufferedInputStream(new InflaterInputStream(in, new Inflater(true)), 65536);
		}
	}

	public void setHandler(DicomInputHandler h) {
		this.handler = h;
	}

	/** The transfer syntax of the data set (from the file meta, or as detected or given). */
	public TransferSyntax getTransferSyntax() {
		return ts;
	}

	/** Reads the file meta (if any) and the data set into a new object. */
	public DicomObject readDicomObject() throws IOException {
		BasicDicomObject o = new BasicDicomObject();
		readDicomObject(o, -1);
		return o;
	}

	/**
	 * Puts the file meta elements (if any) into o, then reads the data set into it until the end of
	 * the stream or until the handler stops. len is not a limit (any value reads the whole set).
	 */
	public void readDicomObject(DicomObject o, int len) throws IOException {
		for (DicomElement e : meta) {
			o.putBytes(e.tag(), e.vr(), e.getBytes());
		}
		readDataset(o, true, -1);
	}

	// ---- start of stream ----

	private void detect() throws IOException {
		byte[] b = new byte[132];
		in.mark(140);
		int n = readUpTo(b, 132);
		if (n == 132 && b[128] == 'D' && b[129] == 'I' && b[130] == 'C' && b[131] == 'M') {
			pos = 132;
			readMeta();
			return;
		}
		in.reset();
		pos = 0;
		in.mark(16);
		n = readUpTo(b, 8);
		in.reset();
		if (n == 8 && b[0] == 2 && b[1] == 0) {
			readMeta();
			return;
		}
		setSyntax(n == 8 ? guess(b) : TransferSyntax.ImplicitVRLittleEndian);
	}

	private static TransferSyntax guess(byte[] b) {
		boolean vr = b[4] >= 'A' && b[4] <= 'Z' && b[5] >= 'A' && b[5] <= 'Z'
				&& VR.valueOf(new String(b, 4, 2, java.nio.charset.StandardCharsets.US_ASCII)) != null;
		if (!vr) {
			return TransferSyntax.ImplicitVRLittleEndian;
		}
		return b[0] == 0 && b[1] != 0 ? TransferSyntax.ExplicitVRBigEndian : TransferSyntax.ExplicitVRLittleEndian;
	}

	private void readMeta() throws IOException {
		setSyntax(TransferSyntax.ExplicitVRLittleEndian);
		while (true) {
			in.mark(16);
			byte[] b = new byte[8];
			int n = readUpTo(b, 8);
			if (n < 4 || b[0] != 2 || b[1] != 0) {
				in.reset();
				String tsuid = meta.getString(Tag.TransferSyntaxUID);
				if (n == 8) {
					// a data set follows: use the meta's syntax, or look at its first element
					setSyntax(tsuid != null && !tsuid.isEmpty() ? TransferSyntax.valueOf(tsuid) : guess(b));
				} else {
					setSyntax(TransferSyntax.valueOf(tsuid != null ? tsuid : UID.ExplicitVRLittleEndian));
				}
				break;
			}
			in.reset();
			readFully(b, 4);
			int tag = (b[0] & 0xFF | (b[1] & 0xFF) << 8) << 16 | (b[2] & 0xFF | (b[3] & 0xFF) << 8);
			readElement(tag, meta);
		}
		meta.remove(Tag.FileMetaInformationGroupLength);
		if (ts.deflated()) {
			in = new BufferedInputStream(new InflaterInputStream(in, new Inflater(true)), 65536);
		}
	}

	private void setSyntax(TransferSyntax syntax) {
		ts = syntax;
		explicit = syntax.explicitVR();
		bigEndian = syntax.bigEndian();
	}

	// ---- data set ----

	private void readDataset(DicomObject o, boolean top, long end) throws IOException {
		while (end < 0 || pos < end) {
			int b0 = in.read();
			if (b0 < 0) {
				if (top) {
					return;
				}
				throw new EOFException("data set ends inside an item");
			}
			pos++;
			int tag = readTagRest(b0);
			if (tag >>> 16 == 0xFFFE) {
				readUInt32(); // delimiter length (0)
				if (tag == Tag.ItemDelimitationItem && !top) {
					return;
				}
				continue;
			}
			if (top && handler != null && !handler.startElement(this, tag)) {
				return;
			}
			readElement(tag, o);
			if (top) {
				if (tag == Tag.BitsAllocated) {
					bitsAllocated = o.getInt(tag, 16);
				} else if (tag == Tag.PixelRepresentation) {
					pixelRepresentation = o.getInt(tag, 0);
				}
				if (handler != null && !handler.endElement(this, o.get(tag))) {
					o.remove(tag);
				}
			}
		}
	}

	private void readElement(int tag, DicomObject o) throws IOException {
		VR vr;
		long len;
		if (explicit) {
			readFully(buf, 2);
			String code = new String(buf, 0, 2, java.nio.charset.StandardCharsets.US_ASCII);
			vr = VR.valueOf(code);
			if (vr == null) {
				throw new IOException("unknown VR '" + code + "' at " + TagUtils.toString(tag) + ", offset " + (pos - 6));
			}
			if (vr.hasLongHeader()) {
				readFully(buf, 2);
				len = readUInt32();
			} else {
				len = readUInt16();
			}
		} else {
			vr = ElementDictionary.vrOf(tag, bitsAllocated, pixelRepresentation);
			len = readUInt32();
		}
		boolean undefined = len == UNDEFINED;
		boolean bulk = vr == VR.OB || vr == VR.OW || vr == VR.OF || vr == VR.OD || vr == VR.OL || vr == VR.OV;
		if (vr == VR.SQ || (undefined && !bulk)) {
			boolean wasExplicit = explicit;
			if (vr == VR.UN) {
				explicit = false; // a UN sequence of undefined length is encoded in implicit VR
			}
			try {
				readSequence(o.putSequence(tag), undefined ? -1 : pos + len);
			} finally {
				explicit = wasExplicit;
			}
		} else if (undefined) {
			readFragments(o.putFragments(tag, vr));
		} else {
			byte[] v = readBytes(len);
			if (bigEndian && vr.unitSize() > 1) {
				swap(v, vr.unitSize());
			}
			if (vr.isText() && v.length > 0 && (v[v.length - 1] == ' ' || v[v.length - 1] == 0)) {
				v = java.util.Arrays.copyOf(v, v.length - 1); // the padding byte
			}
			o.putBytes(tag, vr, v);
		}
	}

	private void readSequence(DicomElement sq, long end) throws IOException {
		while (end < 0 || pos < end) {
			int tag = readTag();
			long len = readUInt32();
			if (tag == Tag.SequenceDelimitationItem) {
				return;
			}
			if (tag != Tag.Item) {
				throw new IOException("expected an item in sequence " + TagUtils.toString(sq.tag()) + ", found "
						+ TagUtils.toString(tag));
			}
			DicomObject item = sq.addDicomObject(new BasicDicomObject());
			readDataset(item, false, len == UNDEFINED ? -1 : pos + len);
		}
	}

	private void readFragments(DicomElement px) throws IOException {
		while (true) {
			int tag = readTag();
			long len = readUInt32();
			if (tag == Tag.SequenceDelimitationItem) {
				return;
			}
			if (tag != Tag.Item) {
				throw new IOException("expected a fragment item, found " + TagUtils.toString(tag));
			}
			px.addFragment(readBytes(len));
		}
	}

	private static void swap(byte[] v, int unit) {
		for (int i = 0; i + unit <= v.length; i += unit) {
			for (int a = i, z = i + unit - 1; a < z; a++, z--) {
				byte t = v[a];
				v[a] = v[z];
				v[z] = t;
			}
		}
	}

	// ---- primitives ----

	private int readUpTo(byte[] b, int n) throws IOException {
		int total = 0;
		while (total < n) {
			int r = in.read(b, total, n - total);
			if (r < 0) {
				break;
			}
			total += r;
		}
		return total;
	}

	private void readFully(byte[] b, int n) throws IOException {
		if (readUpTo(b, n) < n) {
			throw new EOFException("DICOM stream ends early at offset " + pos);
		}
		pos += n;
	}

	private byte[] readBytes(long len) throws IOException {
		if (len > Integer.MAX_VALUE - 16) {
			throw new IOException("value too long: " + len + " bytes at offset " + pos);
		}
		if (len <= 1 << 20) {
			byte[] b = new byte[(int) len];
			readFully(b, b.length);
			return b;
		}
		// large values grow as they arrive, so a bad length in a damaged file ends in EOF, not in
		// allocating gigabytes
		java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream(1 << 20);
		byte[] chunk = new byte[1 << 20];
		for (long left = len; left > 0; left -= chunk.length) {
			int n = (int) Math.min(chunk.length, left);
			readFully(chunk, n);
			bos.write(chunk, 0, n);
		}
		return bos.toByteArray();
	}

	private int readTag() throws IOException {
		int b0 = in.read();
		if (b0 < 0) {
			throw new EOFException("DICOM stream ends early at offset " + pos);
		}
		pos++;
		return readTagRest(b0);
	}

	private int readTagRest(int b0) throws IOException {
		readFully(buf, 3);
		int b1 = buf[0] & 0xFF, b2 = buf[1] & 0xFF, b3 = buf[2] & 0xFF;
		if (bigEndian) {
			return (b0 << 8 | b1) << 16 | (b2 << 8 | b3);
		}
		return (b1 << 8 | b0) << 16 | (b3 << 8 | b2);
	}

	private int readUInt16() throws IOException {
		readFully(buf, 2);
		int a = buf[0] & 0xFF, b = buf[1] & 0xFF;
		return bigEndian ? a << 8 | b : b << 8 | a;
	}

	private long readUInt32() throws IOException {
		readFully(buf, 4);
		long v = 0;
		for (int i = 0; i < 4; i++) {
			int k = bigEndian ? i : 3 - i;
			v = v << 8 | (buf[k] & 0xFF);
		}
		return v;
	}
}
