// Stand-in for dcm4che2 2.0.x (org.dcm4che2.net.service.CMoveSCP): a service that answers C-MOVE
// requests.
package org.dcm4che2.net.service;

import java.io.IOException;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.DicomServiceException;

public interface CMoveSCP {
	void cmove(Association as, int pcid, DicomObject cmd, DicomObject data)
			throws DicomServiceException, IOException;
}
