// Stand-in for dcm4che2 2.0.x (org.dcm4che2.net.service.CStoreSCP): a service that receives
// C-STORE requests; dataStream holds the data set in tsuid and the service writes the response
// itself.
package org.dcm4che2.net.service;

import java.io.IOException;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.DicomServiceException;
import org.dcm4che2.net.PDVInputStream;

public interface CStoreSCP {
	void cstore(Association as, int pcid, DicomObject cmd, PDVInputStream dataStream,
			String tsuid)
			throws DicomServiceException, IOException;
}
