// Stand-in for dcm4che2 2.0.x (org.dcm4che2.net.PDVOutputStream): the data set of a request being
// sent, cut into presentation data values by pixelmed's AssociationOutputStream; closing it sends
// the last fragment (the association stays open).
package org.dcm4che2.net;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class PDVOutputStream extends FilterOutputStream {

	PDVOutputStream(OutputStream out) {
		super(out);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}
}
