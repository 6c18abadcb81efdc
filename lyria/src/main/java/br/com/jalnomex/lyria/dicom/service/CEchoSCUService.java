/*
 * Sends DICOM verification (C-ECHO) requests to a peer over the association opened by the base
 * class.
 */
package br.com.jalnomex.lyria.dicom.service;

import br.com.jalnomex.lyria.dicom.device.BasicServiceDevice;

import java.io.IOException;

import org.dcm4che2.data.UID;
import org.dcm4che2.net.TransferCapability;

public class CEchoSCUService extends BasicServiceDevice
{
	private static final String[] DEF_TS = { UID.ImplicitVRLittleEndian };
    
    public CEchoSCUService(String deviceName){
        super(deviceName);
    }

    public void initTransferCapability() {
        // One capability only: the Verification SOP class, offered as SCU with Implicit VR Little
        // Endian; call this before open so the association proposes it.
        TransferCapability[] tc = new TransferCapability[1];
        tc[0] = new TransferCapability(UID.Verification, DEF_TS,
                                       TransferCapability.SCU);
        setTransferCapability(tc);
    }

    public void echo() throws IOException, InterruptedException {
        // Needs open to have run first, because association is null until then; next() reads the
        // peer's response.
        association.cecho().next();
    }

}
