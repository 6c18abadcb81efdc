// Stand-in for dcm4che2 2.0.x (org.dcm4che2.net.service.NEventReportSCU): a service that receives
// N-EVENT-REPORT requests (e.g. storage commitment results); info is a mutable data set.
package org.dcm4che2.net.service;

import java.io.IOException;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.DicomServiceException;

public interface NEventReportSCU {
	void neventReport(Association as, int pcid, DicomObject rq, DicomObject info)
			throws DicomServiceException, IOException;
}
