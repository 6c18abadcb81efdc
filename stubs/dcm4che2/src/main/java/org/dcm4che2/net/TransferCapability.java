// Stand-in for dcm4che2 2.0.x (org.dcm4che2.net.TransferCapability): a SOP class with the transfer
// syntaxes an AE offers for it, in the role SCU (proposed contexts) or SCP (acceptable contexts).
package org.dcm4che2.net;

public class TransferCapability {
	public static final String SCU = "SCU";
	public static final String SCP = "SCP";

	private final String sopClass;
	private final String[] transferSyntax;
	private final String role;

	public TransferCapability(String cuid, String[] ts, String role) {
		this.sopClass = cuid;
		this.transferSyntax = ts == null ? new String[0] : ts.clone();
		this.role = role;
	}

	String getSopClass() {
		return sopClass;
	}

	/** The syntaxes offered, or for a capability got from an Association, the accepted ones. */
	public String[] getTransferSyntax() {
		return transferSyntax.clone();
	}

	boolean isSCP() {
		return SCP.equals(role);
	}

	boolean accepts(String tsuid) {
		for (String ts : transferSyntax)
			if (ts.equals(tsuid) || "*".equals(ts))
				return true;
		return false;
	}
}
