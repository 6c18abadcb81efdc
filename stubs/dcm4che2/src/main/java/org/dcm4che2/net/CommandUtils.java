// Stand-in for dcm4che2 2.0.x (org.dcm4che2.net.CommandUtils): builds DIMSE response commands.
package org.dcm4che2.net;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;

public class CommandUtils {
	public static final int SUCCESS = 0;

	/**
	 * The response command to rq: command field with the response bit, MessageIDBeingRespondedTo,
	 * Affected SOP Class/Instance UID (from the Affected or Requested ones of rq), Status, and no
	 * data set.
	 */
	public static DicomObject mkRSP(DicomObject rq, int status) {
		DicomObject rsp = new BasicDicomObject();
		String cuid = rq.getString(Dimse.AffectedSOPClassUID);
		if (cuid == null)
			cuid = rq.getString(Dimse.RequestedSOPClassUID);
		String iuid = rq.getString(Dimse.AffectedSOPInstanceUID);
		if (iuid == null)
			iuid = rq.getString(Dimse.RequestedSOPInstanceUID);
		if (cuid != null)
			rsp.putString(Dimse.AffectedSOPClassUID, VR.UI, cuid);
		rsp.putInt(Dimse.CommandField, VR.US, rq.getInt(Dimse.CommandField) | 0x8000);
		rsp.putInt(Dimse.MessageIDBeingRespondedTo, VR.US, rq.getInt(Dimse.MessageID));
		rsp.putInt(Dimse.CommandDataSetType, VR.US, Dimse.NO_DATASET);
		rsp.putInt(Dimse.Status, VR.US, status);
		if (iuid != null)
			rsp.putString(Dimse.AffectedSOPInstanceUID, VR.UI, iuid);
		return rsp;
	}
}
