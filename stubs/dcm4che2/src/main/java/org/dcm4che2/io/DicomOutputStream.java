// Stand-in for dcm4che2 2.0.x (org.dcm4che2.io.DicomOutputStream): writes DICOM Part-10 files (128-byte
// preamble, "DICM", file meta group in explicit VR little endian, data set in the syntax the meta
// names) and bare data sets and DIMSE command sets, in implicit or explicit VR little endian or
// explicit VR big endian (deflated explicit VR little endian too). Sequences and items are written
// with undefined length; encapsulated pixel data as fragments. writeHeader lets a caller write an
// element's value itself, e.g. encapsulated pixel data after writeDicomFile.
package org.dcm4che2.io;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.ElementDictionary;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.TransferSyntax;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;

public class DicomOutputStream extends FilterOutputStream {

	private static final int UNDEFINED = -1;

	private TransferSyntax ts = TransferSyntax.ExplicitVRLittleEndian;
	private final byte[] header = new byte[12];

	public DicomOutputStream(OutputStream o) {
		super(o);
	}

	/** Selects the encoding of what is written next (data sets, headers). */
	public void setTransferSyntax(String ts) {
		this.ts = TransferSyntax.valueOf(ts);
	}

	public TransferSyntax getTransferSyntax() {
		return ts;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	/**
	 * Writes o as a Part-10 file: preamble, "DICM", group 0002 of o (with its group length, and the
	 * required meta elements o lacks filled in from its SOP Class/Instance UIDs), then the rest of o
	 * in the syntax named by its Transfer Syntax UID (explicit VR little endian when it has none).
	 * The syntax stays selected for writeHeader calls that follow.
	 */
	public void writeDicomFile(DicomObject o) throws IOException {
		write(new byte[128], 0, 128);
		write(new byte[] { 'D', 'I', 'C', 'M' }, 0, 4);
		String tsuid = writeFileMetaInformation(o);
		writeDataset(o, tsuid);
	}

	/** Writes the file meta group of o (explicit VR little endian) and returns its transfer syntax. */
	public String writeFileMetaInformation(DicomObject o) throws IOException {
		BasicDicomObject meta = new BasicDicomObject();
		for (DicomElement e : o) {
			if (e.tag() >>> 16 == 0x0002 && e.tag() != Tag.FileMetaInformationGroupLength) {
				copyElement(e, meta);
			}
		}
		if (!meta.contains(Tag.FileMetaInformationVersion)) {
			meta.putBytes(Tag.FileMetaInformationVersion, VR.OB, new byte[] { 0, 1 });
		}
		if (!meta.contains(Tag.MediaStorageSOPClassUID) && o.contains(Tag.SOPClassUID)) {
			meta.putString(Tag.MediaStorageSOPClassUID, VR.UI, o.getString(Tag.SOPClassUID));
		}
		if (!meta.contains(Tag.MediaStorageSOPInstanceUID) && o.contains(Tag.SOPInstanceUID)) {
			meta.putString(Tag.MediaStorageSOPInstanceUID, VR.UI, o.getString(Tag.SOPInstanceUID));
		}
		String tsuid = meta.getString(Tag.TransferSyntaxUID);
		if (tsuid == null || tsuid.isEmpty()) {
			tsuid = UID.ExplicitVRLittleEndian;
			meta.putString(Tag.TransferSyntaxUID, VR.UI, tsuid);
		}
		if (!meta.contains(Tag.ImplementationClassUID)) {
			meta.putString(Tag.ImplementationClassUID, VR.UI, BasicDicomObject.IMPLEMENTATION_CLASS_UID);
		}
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DicomOutputStream mos = new DicomOutputStream(buf);
		for (DicomElement e : meta) {
			mos.writeElement(e, 8192);
		}
		ts = TransferSyntax.ExplicitVRLittleEndian;
		writeHeader(Tag.FileMetaInformationGroupLength, VR.UL, 4);
		writeInt(buf.size());
		buf.writeTo(out);
		return tsuid;
	}

	private static void copyElement(DicomElement e, BasicDicomObject dst) {
		if (e.getBytes() != null) {
			dst.putBytes(e.tag(), e.vr(), e.getBytes());
		}
	}

	/**
	 * Writes the data set of o (every element but the file meta group and group lengths) in tsuid,
	 * which stays selected. A deflated syntax compresses just this data set.
	 */
	public void writeDataset(DicomObject o, String tsuid) throws IOException {
		setTransferSyntax(tsuid);
		if (ts.deflated()) {
			OutputStream plain = out;
			DeflaterOutputStream def = new DeflaterOutputStream(plain, new Deflater(Deflater.DEFAULT_COMPRESSION, true));
			out = def;
			try {
				writeItems(o);
			} finally {
				def.finish();
				out = plain;
			}
			return;
		}
		writeItems(o);
	}

	private void writeItems(DicomObject o) throws IOException {
		for (DicomElement e : o) {
			int tag = e.tag();
			if (tag >>> 16 == 0x0002 || (tag & 0xFFFF) == 0) {
				continue;
			}
			writeElement(e, 8192);
		}
	}

	/**
	 * Writes a DIMSE command set: the group 0000 elements of cmd in implicit VR little endian,
	 * preceded by Command Group Length (0000,0000).
	 */
	public void writeCommand(DicomObject cmd) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DicomOutputStream cos = new DicomOutputStream(buf);
		cos.setTransferSyntax(UID.ImplicitVRLittleEndian);
		for (DicomElement e : cmd) {
			if (e.tag() >>> 16 == 0 && e.tag() != Tag.CommandGroupLength) {
				cos.writeElement(e, 8192);
			}
		}
		setTransferSyntax(UID.ImplicitVRLittleEndian);
		writeHeader(Tag.CommandGroupLength, VR.UL, 4);
		writeInt(buf.size());
		buf.writeTo(out);
	}

	/**
	 * Writes an element header in the selected syntax: len -1 means undefined length. Item and
	 * delimitation tags (group FFFE) have no VR; a null VR elsewhere is the dictionary VR.
	 */
	public void writeHeader(int tag, VR vr, int len) throws IOException {
		boolean be = ts.bigEndian();
		put16(header, 0, tag >>> 16, be);
		put16(header, 2, tag & 0xFFFF, be);
		if (tag >>> 16 == 0xFFFE || !ts.explicitVR()) {
			put32(header, 4, len, be);
			out.write(header, 0, 8);
			return;
		}
		if (vr == null) {
			vr = ElementDictionary.vrOf(tag);
		}
		header[4] = (byte) vr.code().charAt(0);
		header[5] = (byte) vr.code().charAt(1);
		if (vr.hasLongHeader()) {
			header[6] = 0;
			header[7] = 0;
			put32(header, 8, len, be);
			out.write(header, 0, 12);
		} else {
			put16(header, 6, len, be);
			out.write(header, 0, 8);
		}
	}

	private void writeInt(int v) throws IOException {
		byte[] b = new byte[4];
		put32(b, 0, v, ts.bigEndian());
		out.write(b);
	}

	private static void put16(byte[] b, int off, int v, boolean be) {
		if (be) {
			b[off] = (byte) (v >> 8);
			b[off + 1] = (byte) v;
		} else {
			b[off] = (byte) v;
			b[off + 1] = (byte) (v >> 8);
		}
	}

	private static void put32(byte[] b, int off, int v, boolean be) {
		if (be) {
			put16(b, off, v >>> 16, true);
			put16(b, off + 2, v, true);
		} else {
			put16(b, off, v, false);
			put16(b, off + 2, v >>> 16, false);
		}
	}

	/** Writes one element (sequence, fragments or value) in the selected syntax. */
	void writeElement(DicomElement e, int bufferSize) throws IOException {
		int tag = e.tag();
		VR vr = e.vr();
		if (vr == VR.SQ) {
			writeHeader(tag, VR.SQ, UNDEFINED);
			for (int i = 0; i < e.countItems(); i++) {
				writeHeader(Tag.Item, null, UNDEFINED);
				writeItems(e.getDicomObject(i));
				writeHeader(Tag.ItemDelimitationItem, null, 0);
			}
			writeHeader(Tag.SequenceDelimitationItem, null, 0);
			return;
		}
		if (e.hasFragments()) {
			writeHeader(tag, vr, UNDEFINED);
			for (int i = 0; i < e.countItems(); i++) {
				byte[] f = e.getFragment(i);
				writeHeader(Tag.Item, null, (f.length + 1) & ~1);
				out.write(f);
				if ((f.length & 1) != 0) {
					out.write(0);
				}
			}
			writeHeader(Tag.SequenceDelimitationItem, null, 0);
			return;
		}
		byte[] v = e.getBytes();
		int len = (v.length + 1) & ~1;
		if (ts.explicitVR() && !vr.hasLongHeader() && len > 0xFFFE) {
			vr = VR.UN; // too long for a 16-bit length
		}
		writeHeader(tag, vr, len);
		int unit = ts.bigEndian() ? e.vr().unitSize() : 1;
		if (unit <= 1) {
			out.write(v);
		} else {
			byte[] chunk = new byte[Math.max(unit, bufferSize - bufferSize % unit)];
			for (int off = 0; off < v.length; off += chunk.length) {
				int n = Math.min(chunk.length, v.length - off);
				for (int i = 0; i + unit <= n; i += unit) {
					for (int k = 0; k < unit; k++) {
						chunk[i + k] = v[off + i + unit - 1 - k];
					}
				}
				for (int i = n - n % unit; i < n; i++) {
					chunk[i] = v[off + i];
				}
				out.write(chunk, 0, n);
			}
		}
		if ((v.length & 1) != 0) {
			out.write(e.vr().padByte());
		}
	}
}
