// Stand-in for dcm4che2 2.0.x (org.dcm4che2.io.StopTagInputHandler): reading stops before the first
// top-level element whose tag is at or above the stop tag (e.g. before Pixel Data).
package org.dcm4che2.io;

import org.dcm4che2.data.DicomElement;

public class StopTagInputHandler implements DicomInputHandler {

	private final int stopTag;

	public StopTagInputHandler(int tag) {
		this.stopTag = tag;
	}

	@Override
	public boolean startElement(DicomInputStream in, int tag) {
		return Integer.compareUnsigned(tag, stopTag) < 0;
	}

	@Override
	public boolean endElement(DicomInputStream in, DicomElement e) {
		return true;
	}
}
