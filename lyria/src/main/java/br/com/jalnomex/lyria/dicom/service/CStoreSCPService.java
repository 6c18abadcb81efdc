/*
 * Answers DICOM C-STORE requests for the SOP classes given at construction, under the storage
 * service class. Each request gets a success response built from its command. A protected hook can
 * read the data and change that response before it is sent, and afterwards any unread data is
 * skipped.
 */
package br.com.jalnomex.lyria.dicom.service;

import java.io.IOException;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.CommandUtils;
import org.dcm4che2.net.DicomServiceException;
import org.dcm4che2.net.PDVInputStream;
import org.dcm4che2.net.service.CStoreSCP;
import org.dcm4che2.net.service.DicomService;

public class CStoreSCPService extends DicomService implements CStoreSCP
{
    
    public CStoreSCPService(String[] sopClasses) {
        super(sopClasses, UID.StorageServiceClass);
    }
    
    public void cstore(Association as, int pcid, DicomObject cmd,
            PDVInputStream dataStream, String tsuid) 
            throws DicomServiceException, IOException 
    {
        final String cuid = cmd.getString(Tag.AffectedSOPClassUID);
        // The response starts as SUCCESS and carries the request's affected SOP class UID;
        // onCStoreRQ may alter it because it is written only afterward.
        final DicomObject cmdRsp = CommandUtils.mkRSP(cmd, CommandUtils.SUCCESS);
        cmdRsp.putString(Tag.AffectedSOPClassUID, VR.UI, cuid);
        onCStoreRQ(as, pcid, cmd, dataStream, tsuid, cmdRsp);
        as.writeDimseRSP(pcid, cmdRsp);
        // Runs after the response is written, so changes to cmdRsp here no longer reach the peer.
        onCStoreRSP(as, pcid, cmd, dataStream, tsuid, cmdRsp);
    }
    
    /** Callback */
    protected void onCStoreRQ(Association as, int pcid, DicomObject rq,
            PDVInputStream dataStream, String tsuid, DicomObject rsp)
          throws DicomServiceException, IOException {}
    
    /** Callback */
    private void onCStoreRSP(Association as, int pcid, DicomObject rq, 
            PDVInputStream dataStream, String tsuid, DicomObject rsp) 
            throws DicomServiceException, IOException {
    	 // Drains whatever data the request hook left unread, so nothing remains on the stream
    	 // after the response.
    	 dataStream.skipAll();
    }
}
