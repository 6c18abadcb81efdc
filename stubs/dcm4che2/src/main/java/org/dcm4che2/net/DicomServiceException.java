// Stand-in for dcm4che2 2.0.x (org.dcm4che2.net.DicomServiceException): a DIMSE failure with its
// status (rq is the request it answers); thrown out of a service callback, the SCP answers the
// request with that status and the message as Error Comment.
package org.dcm4che2.net;

import org.dcm4che2.data.DicomObject;

public class DicomServiceException extends java.io.IOException {
	private static final long serialVersionUID = 1L;

	private final int status;

	public DicomServiceException(DicomObject rq, int status, String msg) {
		super(msg);
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
