// Stand-in for dcm4che2 2.0.x (org.dcm4che2.net.service.CFindSCP): a service that answers C-FIND
// requests (pending responses with identifiers, then the final one).
package org.dcm4che2.net.service;

import java.io.IOException;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.DicomServiceException;

public interface CFindSCP {
	void cfind(Association as, int pcid, DicomObject cmd, DicomObject data)
			throws DicomServiceException, IOException;
}
