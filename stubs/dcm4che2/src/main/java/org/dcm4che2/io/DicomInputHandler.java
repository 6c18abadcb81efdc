// Stand-in for dcm4che2 2.0.x (org.dcm4che2.io.DicomInputHandler): what DicomInputStream asks while
// it reads the top level of a data set (file meta elements are read before and not passed here).
package org.dcm4che2.io;

import java.io.IOException;

import org.dcm4che2.data.DicomElement;

public interface DicomInputHandler {

	/** Called with the tag of each top-level element before its value is read; false stops reading there. */
	boolean startElement(DicomInputStream in, int tag) throws IOException;

	/** Called with each top-level element read; true keeps it in the object being filled. */
	boolean endElement(DicomInputStream in, DicomElement e) throws IOException;
}
