// Stand-in for dcm4che2 2.0.x (org.dcm4che2.net.PDVInputStream): the data set of a received
// request (C-STORE), as the bytes of its presentation data values in the context's syntax.
package org.dcm4che2.net;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public abstract class PDVInputStream extends java.io.InputStream {
	private final ByteArrayInputStream in;

	PDVInputStream(byte[] data) {
		in = new ByteArrayInputStream(data == null ? new byte[0] : data);
	}

	/** Drops whatever is left unread. */
	public void skipAll() throws IOException {
		in.skip(in.available());
	}

	@Override
	public int read() throws IOException {
		return in.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return in.read(b, off, len);
	}

	@Override
	public int available() throws IOException {
		return in.available();
	}

	@Override
	public long skip(long n) throws IOException {
		return in.skip(n);
	}
}
