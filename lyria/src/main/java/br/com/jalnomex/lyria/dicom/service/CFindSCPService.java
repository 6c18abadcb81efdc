/*
 * Registers as the C-FIND responder for the SOP class UIDs given at construction; cfind's body
 * takes no action on the request it receives.
 */
package br.com.jalnomex.lyria.dicom.service;

import java.io.IOException;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.DicomServiceException;
import org.dcm4che2.net.service.CFindSCP;
import org.dcm4che2.net.service.DicomService;

public class CFindSCPService extends DicomService implements CFindSCP
{
    
    public CFindSCPService(String[] sopClasses) {
        super(sopClasses);
    }
    
    public void cfind(Association as, int pcid, DicomObject cmd, DicomObject data)
    throws DicomServiceException, IOException 
    {
    }

}
