// Stand-in for dcm4che2 2.0.x (org.dcm4che2.io.TranscoderInputHandler): each data-set element read is
// written at once to a DicomOutputStream in that stream's transfer syntax, and not kept (the file
// meta group is not passed on). Bulk values are written in chunks of the buffer size.
package org.dcm4che2.io;

import java.io.IOException;

import org.dcm4che2.data.DicomElement;

public class TranscoderInputHandler implements DicomInputHandler {

	private final DicomOutputStream out;
	private final int bufferSize;

	public TranscoderInputHandler(DicomOutputStream o, int bufsize) {
		this.out = o;
		this.bufferSize = Math.max(bufsize, 64);
	}

	@Override
	public boolean startElement(DicomInputStream in, int tag) {
		return true;
	}

	@Override
	public boolean endElement(DicomInputStream in, DicomElement e) throws IOException {
		out.writeElement(e, bufferSize);
		return false;
	}
}
