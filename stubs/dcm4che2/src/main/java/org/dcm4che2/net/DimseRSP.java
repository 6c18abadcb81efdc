// Stand-in for dcm4che2 2.0.x (org.dcm4che2.net.DimseRSP): the responses to one DIMSE request.
// next() waits for the next response and returns false once the final one was read.
package org.dcm4che2.net;

public interface DimseRSP {
	org.dcm4che2.data.DicomObject getCommand();
	org.dcm4che2.data.DicomObject getDataset();
	boolean next() throws java.io.IOException, InterruptedException;
}
