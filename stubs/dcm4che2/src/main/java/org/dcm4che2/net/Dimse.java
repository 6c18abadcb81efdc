// Part of the stand-in for dcm4che2 2.0.x (org.dcm4che2.net): DIMSE command fields and tags
// (PS3.7 section 9 and 10), and the encoding of command sets and data sets on presentation data
// values through org.dcm4che2.io.
package org.dcm4che2.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.io.DicomOutputStream;

final class Dimse {
	static final int CommandGroupLength = 0x00000000;
	static final int AffectedSOPClassUID = 0x00000002;
	static final int RequestedSOPClassUID = 0x00000003;
	static final int CommandField = 0x00000100;
	static final int MessageID = 0x00000110;
	static final int MessageIDBeingRespondedTo = 0x00000120;
	static final int MoveDestination = 0x00000600;
	static final int Priority = 0x00000700;
	static final int CommandDataSetType = 0x00000800;
	static final int Status = 0x00000900;
	static final int ErrorComment = 0x00000902;
	static final int AffectedSOPInstanceUID = 0x00001000;
	static final int RequestedSOPInstanceUID = 0x00001001;
	static final int AttributeIdentifierList = 0x00001005;
	static final int ActionTypeID = 0x00001008;

	static final int C_STORE_RQ = 0x0001;
	static final int C_FIND_RQ = 0x0020;
	static final int C_MOVE_RQ = 0x0021;
	static final int C_ECHO_RQ = 0x0030;
	static final int N_EVENT_REPORT_RQ = 0x0100;
	static final int N_GET_RQ = 0x0110;
	static final int N_SET_RQ = 0x0120;
	static final int N_ACTION_RQ = 0x0130;
	static final int N_CREATE_RQ = 0x0140;
	static final int N_DELETE_RQ = 0x0150;
	static final int C_CANCEL_RQ = 0x0FFF;
	static final int RSP = 0x8000;

	/** CommandDataSetType value of a command with no data set after it. */
	static final int NO_DATASET = 0x0101;

	static final String IMPLICIT_LE = "1.2.840.10008.1.2";

	private Dimse() {
	}

	static boolean isResponse(DicomObject cmd) {
		return (cmd.getInt(CommandField) & RSP) != 0;
	}

	static boolean hasDataset(DicomObject cmd) {
		return cmd.getInt(CommandDataSetType, NO_DATASET) != NO_DATASET;
	}

	/** A request command: the SOP class goes in as Affected or Requested SOP Class UID. */
	static DicomObject request(int field, int msgId, String cuid, boolean requested, boolean data) {
		DicomObject cmd = new BasicDicomObject();
		cmd.putString(requested ? RequestedSOPClassUID : AffectedSOPClassUID, VR.UI, cuid);
		cmd.putInt(CommandField, VR.US, field);
		cmd.putInt(MessageID, VR.US, msgId);
		cmd.putInt(CommandDataSetType, VR.US, data ? 0 : NO_DATASET);
		return cmd;
	}

	/** A command set in Implicit VR Little Endian, led by its Command Group Length (0000,0000). */
	static byte[] encodeCommand(DicomObject cmd) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DicomOutputStream dos = new DicomOutputStream(bos);
		dos.writeCommand(cmd);
		dos.flush();
		return bos.toByteArray();
	}

	/** A data set (no preamble, no file meta information) in the given transfer syntax. */
	static byte[] encode(DicomObject o, String tsuid) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DicomOutputStream dos = new DicomOutputStream(bos);
		dos.writeDataset(o, tsuid);
		dos.flush();
		return bos.toByteArray();
	}

	static DicomObject decode(byte[] b, String tsuid) throws IOException {
		DicomInputStream in = new DicomInputStream(new ByteArrayInputStream(b), tsuid);
		try {
			return in.readDicomObject();
		} finally {
			in.close();
		}
	}
}
