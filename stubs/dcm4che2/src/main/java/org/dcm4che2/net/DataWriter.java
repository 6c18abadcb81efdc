// Stand-in for dcm4che2 2.0.x (org.dcm4che2.net.DataWriter): writes the data set of a request
// (C-STORE) to the association in the negotiated transfer syntax.
package org.dcm4che2.net;

public interface DataWriter {
	void writeTo(PDVOutputStream out, String tsuid) throws java.io.IOException;
}
