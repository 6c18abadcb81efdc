// Stand-in for dcm4che2 2.0.x (org.dcm4che2.net.PDVOutputStream): the data set of a request being
// sent, cut into presentation data values by pixelmed's AssociationOutputStream; closing it sends
// the last fragment (the association stays open).
package org.dcm4che2.net;

import java.io.IOException;
import java.io.OutputStream;

public abstract class PDVOutputStream extends java.io.OutputStream {
	private final OutputStream out;
	private boolean closed;

	PDVOutputStream(OutputStream out) {
		this.out = out;
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	@Override
	public void flush() throws IOException {
		out.flush();
	}

	@Override
	public void close() throws IOException {
		if (!closed) {
			closed = true;
			out.close();
		}
	}
}
