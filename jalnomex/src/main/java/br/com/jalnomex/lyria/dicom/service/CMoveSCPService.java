/*
 * Declares a C-MOVE provider for the SOP class UIDs given to the constructor, which are passed to
 * the dcm4che2 DicomService base that binds this service to them.
 */
package br.com.jalnomex.lyria.dicom.service;

import java.io.IOException;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.DicomServiceException;
import org.dcm4che2.net.service.CMoveSCP;
import org.dcm4che2.net.service.DicomService;

public class CMoveSCPService extends DicomService implements CMoveSCP {


    public CMoveSCPService(String[] sopClasses) {
        super(sopClasses);
    }


    @Override
    public void cmove(Association as, int pcid, DicomObject cmd, DicomObject data) throws DicomServiceException, IOException {

    }
}
