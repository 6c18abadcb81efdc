// Stand-in for dcm4che2 2.0.x (org.dcm4che2.data.TransferSyntax): a transfer syntax UID and the
// encoding it implies (explicit or implicit VR, byte order, deflate).
package org.dcm4che2.data;

public class TransferSyntax {

	public static final TransferSyntax ImplicitVRLittleEndian = new TransferSyntax(UID.ImplicitVRLittleEndian);
	public static final TransferSyntax ExplicitVRLittleEndian = new TransferSyntax(UID.ExplicitVRLittleEndian);
	public static final TransferSyntax ExplicitVRBigEndian = new TransferSyntax(UID.ExplicitVRBigEndian);

	private final String uid;

	private TransferSyntax(String uid) {
		this.uid = uid;
	}

	/** The syntax named by uid; any UID other than the three uncompressed and the deflated one is
	 * taken as explicit VR little endian with encapsulated pixel data. */
	public static TransferSyntax valueOf(String uid) {
		if (uid == null) {
			throw new IllegalArgumentException("transfer syntax UID is null");
		}
		uid = uid.trim();
		if (uid.equals(UID.ImplicitVRLittleEndian)) {
			return ImplicitVRLittleEndian;
		}
		if (uid.equals(UID.ExplicitVRLittleEndian)) {
			return ExplicitVRLittleEndian;
		}
		if (uid.equals(UID.ExplicitVRBigEndian)) {
			return ExplicitVRBigEndian;
		}
		return new TransferSyntax(uid);
	}

	public String uid() {
		return uid;
	}

	public boolean explicitVR() {
		return !uid.equals(UID.ImplicitVRLittleEndian);
	}

	public boolean bigEndian() {
		return uid.equals(UID.ExplicitVRBigEndian);
	}

	public boolean deflated() {
		return uid.equals(UID.DeflatedExplicitVRLittleEndian);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TransferSyntax && ((TransferSyntax) o).uid.equals(uid);
	}

	@Override
	public int hashCode() {
		return uid.hashCode();
	}

	@Override
	public String toString() {
		return uid;
	}
}
