// Stand-in for dcm4che2 2.0.x (org.dcm4che2.net.DimseRSPHandler): receives each response to a
// request sent with a handler (C-STORE); subclasses override onDimseRSP.
package org.dcm4che2.net;

import org.dcm4che2.data.DicomObject;

public class DimseRSPHandler {
	public DimseRSPHandler() {
	}

	public void onDimseRSP(Association as, DicomObject cmd, DicomObject data) {
	}
}
