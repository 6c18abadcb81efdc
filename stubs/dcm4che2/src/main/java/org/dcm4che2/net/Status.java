// Stand-in for dcm4che2 2.0.x (org.dcm4che2.net.Status): DIMSE status codes (PS3.7 annex C).
package org.dcm4che2.net;

public class Status {
	public static final int Success = 0x0000;
	static final int Pending = 0xFF00;
	static final int PendingWarning = 0xFF01;
	public static final int ProcessingFailure = 0x0110;
	static final int SOPclassNotSupported = 0x0122;
	static final int UnrecognizedOperation = 0x0211;

	static boolean isPending(int status) {
		return status == Pending || status == PendingWarning;
	}
}
