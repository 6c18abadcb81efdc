/*
 * Registers as the C-MOVE responder for the SOP class UIDs given at construction; cmove's body
 * takes no action on the request it receives.
 */
package br.com.jalnomex.lyria.dicom.service;

import java.io.IOException;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.DicomServiceException;
import org.dcm4che2.net.service.CMoveSCP;
import org.dcm4che2.net.service.DicomService;

public class CMoveSCPService extends DicomService implements CMoveSCP
{
    
    public CMoveSCPService(String[] sopClasses) {
        super(sopClasses);
    }
    
    public void cmove(Association as, int pcid, DicomObject cmd, DicomObject data)
    throws DicomServiceException, IOException
    {
    }

}
