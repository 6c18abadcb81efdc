/*
 * Answers C-STORE requests for the given SOP classes. cstore builds a success response and lets
 * the overridable onCStoreRQ hook read the data and alter the response. It then writes the
 * response and afterwards discards whatever data the hook left unread.
 */
package br.com.jalnomex.lyria.dicom.service;

import java.io.IOException;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.CommandUtils;
import org.dcm4che2.net.DicomServiceException;
import org.dcm4che2.net.PDVInputStream;
import org.dcm4che2.net.service.CStoreSCP;
import org.dcm4che2.net.service.DicomService;

public class CStoreSCPService extends DicomService implements CStoreSCP {


    public CStoreSCPService(String[] sopClasses) {
        // The second argument is the DICOM Storage service class UID.
        super(sopClasses, "1.2.840.10008.4.2");
    }

    @Override
    public void cstore(Association as, int pcid, DicomObject cmd, PDVInputStream dataStream, String tsuid)
            throws DicomServiceException, IOException {
        String cuid = cmd.getString(Tag.AffectedSOPClassUID);
        // The response starts at status 0x0000 (success) and echoes the request's SOP class UID.
        DicomObject cmdRsp = CommandUtils.mkRSP(cmd, 0x0000);
        cmdRsp.putString(Tag.AffectedSOPClassUID, VR.UI, cuid);
        // The hook runs before the response is written, so it can change the status through the
        // rsp object or abort by throwing.
        onCStoreRQ(as, pcid, cmd, dataStream, tsuid, cmdRsp);
        as.writeDimseRSP(pcid, cmdRsp);
        // Runs only after the response has been sent.
        onCStoreRSP(as, pcid, cmd, dataStream, tsuid, cmdRsp);
    }

    /**
     * Override this method to write incoming stream to file system.
     */
    protected void onCStoreRQ(Association as, int pcid, final DicomObject rq,
                              final PDVInputStream dataStream, String tsuid, DicomObject rsp)
            throws DicomServiceException, IOException {
    }

    private void onCStoreRSP(Association as, int pcid, DicomObject rq,
                             PDVInputStream dataStream, String tsuid, DicomObject rspCmd)
            throws DicomServiceException, IOException {
        // Consumes any data set bytes still unread so that none are left in the stream.
        dataStream.skipAll();
    }


}
