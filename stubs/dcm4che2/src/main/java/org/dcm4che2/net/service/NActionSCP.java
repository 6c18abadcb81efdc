// Stand-in for dcm4che2 2.0.x (org.dcm4che2.net.service.NActionSCP): a service that answers
// N-ACTION requests (e.g. storage commitment).
package org.dcm4che2.net.service;

import java.io.IOException;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.DicomServiceException;

public interface NActionSCP {
	void naction(Association as, int pcid, DicomObject rq, DicomObject info)
			throws DicomServiceException, IOException;
}
