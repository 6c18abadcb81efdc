// Stand-in for dcm4che2 2.0.x (org.dcm4che2.data.UID): UID strings by name. Both naming styles the
// program uses are here (e.g. Verification and VerificationSOPClass name the same UID).
package org.dcm4che2.data;

public class UID {

	public static final String BasicFilmBoxSOPClass = "1.2.840.10008.5.1.1.2";
	public static final String BasicFilmSessionSOPClass = "1.2.840.10008.5.1.1.1";
	public static final String BasicGrayscaleImageBoxSOPClass = "1.2.840.10008.5.1.1.4";
	public static final String BasicGrayscalePrintManagementMetaSOPClass = "1.2.840.10008.5.1.1.9";
	public static final String ExplicitVRBigEndian = "1.2.840.10008.1.2.2";
	public static final String ExplicitVRLittleEndian = "1.2.840.10008.1.2.1";
	public static final String ImplicitVRLittleEndian = "1.2.840.10008.1.2";
	public static final String JPEGBaseline1 = "1.2.840.10008.1.2.4.50";
	public static final String JPEGLossless = "1.2.840.10008.1.2.4.70";
	public static final String JPEGLSLossless = "1.2.840.10008.1.2.4.80";
	public static final String SecondaryCaptureImageStorage = "1.2.840.10008.5.1.4.1.1.7";
	public static final String StorageCommitmentPushModel = "1.2.840.10008.1.20.1";
	public static final String StorageCommitmentPushModelSOPClass = "1.2.840.10008.1.20.1";
	public static final String StorageCommitmentPushModelSOPInstance = "1.2.840.10008.1.20.1.1";
	public static final String StorageServiceClass = "1.2.840.10008.4.2";
	public static final String Verification = "1.2.840.10008.1.1";
	public static final String VerificationSOPClass = "1.2.840.10008.1.1";

	// Used by the stand-in's own reader (deflated data sets).
	public static final String DeflatedExplicitVRLittleEndian = "1.2.840.10008.1.2.1.99";
}
