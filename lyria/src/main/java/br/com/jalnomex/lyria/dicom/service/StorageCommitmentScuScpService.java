/*
 * Answers N-ACTION and N-EVENT-REPORT requests for the given SOP classes with a success response,
 * and gives subclasses a hook before and after each response is written. A hook run before the
 * write can change the response or throw to stop it; the hook after it sees a response already
 * sent.
 */
package br.com.jalnomex.lyria.dicom.service;

import java.io.IOException;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.CommandUtils;
import org.dcm4che2.net.DicomServiceException;
import org.dcm4che2.net.service.DicomService;
import org.dcm4che2.net.service.NActionSCP;
import org.dcm4che2.net.service.NEventReportSCU;

public class StorageCommitmentScuScpService extends DicomService implements NActionSCP, NEventReportSCU {

    public StorageCommitmentScuScpService(String [] sopClasses) {
        super(sopClasses);
    }
    
    @Override
    public void naction(Association as, int pcid, DicomObject rq, DicomObject info)
            throws DicomServiceException, IOException {
        // The success response is built before the hook so a subclass can change its status or
        // attributes before it goes out.
        DicomObject rsp = CommandUtils.mkRSP(rq, CommandUtils.SUCCESS);
        onNActionRQ(as, pcid, rq, info, rsp);
        as.writeDimseRSP(pcid, rsp);
        onNActionRSP(as, pcid, rq, info, rsp);
    }

    protected void onNActionRQ(Association as, int pcid, DicomObject rq,
            DicomObject info, DicomObject rsp) throws DicomServiceException {
    }

    protected void onNActionRSP(Association as, int pcid, DicomObject rq,
            DicomObject info, DicomObject rsp) throws DicomServiceException {
    }

    @Override
    public void neventReport(Association as, int pcid, DicomObject rq, DicomObject info)
            throws DicomServiceException, IOException {
        // Same order as naction, but these hooks cannot throw the checked service exception, so
        // they cannot turn the reply into a failure by throwing.
        DicomObject rsp = CommandUtils.mkRSP(rq, CommandUtils.SUCCESS);
        onNEventReportRQ(as, pcid, rq, info, rsp);
        as.writeDimseRSP(pcid, rsp);
        onNEventReportRSP(as, pcid, rq, info, rsp);
    }

    protected void onNEventReportRQ(Association as, int pcid, DicomObject rq,
            DicomObject info, DicomObject rsp) {
    }

    protected void onNEventReportRSP(Association as, int pcid, DicomObject rq,
            DicomObject info, DicomObject rsp) {
    }

}
