package br.com.jalnomex.lyria.dicom.service;

import org.dcm4che2.data.UID;

/**
 * SOP classes and transfer syntaxes the DICOM services of Lyria propose or accept.
 */
public class ServicesUID {

	/** Storage SOP classes accepted by the storage SCPs (import, C-MOVE destination). */
	public static final String[] STORE_CUIDS = {
		"1.2.840.10008.5.1.4.1.1.1",        // Computed Radiography Image Storage
		"1.2.840.10008.5.1.4.1.1.1.1",      // Digital X-Ray Image Storage - For Presentation
		"1.2.840.10008.5.1.4.1.1.1.1.1",    // Digital X-Ray Image Storage - For Processing
		"1.2.840.10008.5.1.4.1.1.1.2",      // Digital Mammography X-Ray Image Storage - For Presentation
		"1.2.840.10008.5.1.4.1.1.1.2.1",    // Digital Mammography X-Ray Image Storage - For Processing
		"1.2.840.10008.5.1.4.1.1.1.3",      // Digital Intra-Oral X-Ray Image Storage - For Presentation
		"1.2.840.10008.5.1.4.1.1.1.3.1",    // Digital Intra-Oral X-Ray Image Storage - For Processing
		"1.2.840.10008.5.1.4.1.1.2",        // CT Image Storage
		"1.2.840.10008.5.1.4.1.1.2.1",      // Enhanced CT Image Storage
		"1.2.840.10008.5.1.4.1.1.3.1",      // Ultrasound Multi-frame Image Storage
		"1.2.840.10008.5.1.4.1.1.4",        // MR Image Storage
		"1.2.840.10008.5.1.4.1.1.4.1",      // Enhanced MR Image Storage
		"1.2.840.10008.5.1.4.1.1.6.1",      // Ultrasound Image Storage
		UID.SecondaryCaptureImageStorage,
		"1.2.840.10008.5.1.4.1.1.7.1",      // Multi-frame Single Bit Secondary Capture Image Storage
		"1.2.840.10008.5.1.4.1.1.7.2",      // Multi-frame Grayscale Byte Secondary Capture Image Storage
		"1.2.840.10008.5.1.4.1.1.7.3",      // Multi-frame Grayscale Word Secondary Capture Image Storage
		"1.2.840.10008.5.1.4.1.1.7.4",      // Multi-frame True Color Secondary Capture Image Storage
		"1.2.840.10008.5.1.4.1.1.9.1.1",    // 12-lead ECG Waveform Storage
		"1.2.840.10008.5.1.4.1.1.9.4.1",    // Basic Voice Audio Waveform Storage
		"1.2.840.10008.5.1.4.1.1.11.1",     // Grayscale Softcopy Presentation State Storage
		"1.2.840.10008.5.1.4.1.1.12.1",     // X-Ray Angiographic Image Storage
		"1.2.840.10008.5.1.4.1.1.12.2",     // X-Ray Radiofluoroscopic Image Storage
		"1.2.840.10008.5.1.4.1.1.13.1.3",   // Breast Tomosynthesis Image Storage
		"1.2.840.10008.5.1.4.1.1.20",       // Nuclear Medicine Image Storage
		"1.2.840.10008.5.1.4.1.1.66",       // Raw Data Storage
		"1.2.840.10008.5.1.4.1.1.66.1",     // Spatial Registration Storage
		"1.2.840.10008.5.1.4.1.1.77.1.1",   // VL Endoscopic Image Storage
		"1.2.840.10008.5.1.4.1.1.77.1.4",   // VL Photographic Image Storage
		"1.2.840.10008.5.1.4.1.1.88.11",    // Basic Text SR Storage
		"1.2.840.10008.5.1.4.1.1.88.22",    // Enhanced SR Storage
		"1.2.840.10008.5.1.4.1.1.88.33",    // Comprehensive SR Storage
		"1.2.840.10008.5.1.4.1.1.88.59",    // Key Object Selection Document Storage
		"1.2.840.10008.5.1.4.1.1.104.1",    // Encapsulated PDF Storage
		"1.2.840.10008.5.1.4.1.1.128",      // Positron Emission Tomography Image Storage
		"1.2.840.10008.5.1.4.1.1.481.1",    // RT Image Storage
		"1.2.840.10008.5.1.4.1.1.481.2",    // RT Dose Storage
		"1.2.840.10008.5.1.4.1.1.481.3",    // RT Structure Set Storage
		"1.2.840.10008.5.1.4.1.1.481.4",    // RT Beams Treatment Record Storage
		"1.2.840.10008.5.1.4.1.1.481.5",    // RT Plan Storage
		"1.2.840.10008.5.1.4.1.1.481.7",    // RT Treatment Summary Record Storage
	};

	/** The uncompressed little endian syntaxes, Explicit first. */
	public static final String[] NATIVE_LE_TS = {
		UID.ExplicitVRLittleEndian,
		UID.ImplicitVRLittleEndian,
	};

	/** Every non-retired little endian syntax, compressed ones first. */
	public static final String[] NON_RETIRED_LE_TS = {
		UID.JPEGLSLossless,                 // JPEG-LS Lossless
		UID.JPEGLossless,                   // JPEG Lossless, Non-Hierarchical, First-Order Prediction
		"1.2.840.10008.1.2.4.57",           // JPEG Lossless, Non-Hierarchical (Process 14)
		"1.2.840.10008.1.2.4.90",           // JPEG 2000 (Lossless Only)
		"1.2.840.10008.1.2.4.81",           // JPEG-LS Lossy (Near-Lossless)
		"1.2.840.10008.1.2.4.91",           // JPEG 2000
		UID.JPEGBaseline1,                  // JPEG Baseline (Process 1)
		"1.2.840.10008.1.2.4.51",           // JPEG Extended (Process 2 & 4)
		"1.2.840.10008.1.2.5",              // RLE Lossless
		UID.DeflatedExplicitVRLittleEndian,
		UID.ExplicitVRLittleEndian,
		UID.ImplicitVRLittleEndian,
	};

	/** Storage Commitment Push Model, the class the storage commitment service answers. */
	public static final String[] STG_CMT_CUIDS = {
		UID.StorageCommitmentPushModelSOPClass,
	};
}
