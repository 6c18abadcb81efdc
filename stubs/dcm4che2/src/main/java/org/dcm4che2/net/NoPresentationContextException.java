// Stand-in for dcm4che2 2.0.x (org.dcm4che2.net.NoPresentationContextException): the association
// has no accepted presentation context for the SOP class (and transfer syntax) of a request.
package org.dcm4che2.net;

public class NoPresentationContextException extends java.io.IOException {
	private static final long serialVersionUID = 1L;

	public NoPresentationContextException(String msg) {
		super(msg);
	}
}
