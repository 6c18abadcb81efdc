// Stand-in for dcm4che2 2.0.x (org.dcm4che2.net.PDVInputStream): the data set of a received
// request (C-STORE), as the bytes of its presentation data values in the context's syntax.
package org.dcm4che2.net;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

public abstract class PDVInputStream extends FilterInputStream {

	PDVInputStream(byte[] data) {
		super(new ByteArrayInputStream(data == null ? new byte[0] : data));
	}

	/** Drops whatever is left unread. */
	public void skipAll() throws IOException {
		in.skip(in.available());
	}
}
