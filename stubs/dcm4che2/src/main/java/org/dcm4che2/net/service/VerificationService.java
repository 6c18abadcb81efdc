// Stand-in for dcm4che2 2.0.x (org.dcm4che2.net.service.VerificationService): answers C-ECHO
// with success.
package org.dcm4che2.net.service;

import java.io.IOException;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.UID;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.CommandUtils;

public class VerificationService extends DicomService {
	public VerificationService() {
		super(new String[] { UID.Verification });
	}

	public void cecho(Association as, int pcid, DicomObject rq) throws IOException {
		as.writeDimseRSP(pcid, CommandUtils.mkRSP(rq, CommandUtils.SUCCESS));
	}
}
