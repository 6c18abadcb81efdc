package br.com.jalnomex.lyria.dicom.utils;

import java.io.File;
import java.io.IOException;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;
import org.dcm4che2.util.TagUtils;

/**
 * DicomAnonymizer - replaces the value of every listed tag present in the
 * object with an empty value and gives anonymousObject as a copy of the
 * resulting Dicom Object.
 * 
 */
public class LyriaDicomAnonymizer {

	/**
	 * Tags cleared by anonymize(). Order does not matter, and a repeated tag would only be cleared
	 * again.
	 */
	public static final int[] anonymizerTags = { 0x00100010, 0x00100020,
			0x00102160, 0x00100021, 0x00101005, 0x00101020, 0x00101060,
			0x001021B0, 0x00101090, 0x00100050, 0x00100040, 0x00102180,
			0x00102154, 0x00104000, 0x00101000, 0x00101001, 0x00101040,
			0x00100101, 0x00100030, 0x00101010, 0x00101030, 0x00100032,
			0x00101080, 0x001021F0, 0x00380004, 0x00080090, 0x00081048,
			0x00080096, 0x00081070, 0x00081050, 0x00081060, 0x00321032,
			0x00080092, 0x00080094, 0x00080080, 0x00080081, 0x00081040,
			0x00080082, 0x00080050, 0x00200052, 0x0008103E, 0x00081080,
			0x00204000, 0x00082111 };

	private DicomObject anonymousObject = null;

	/**
	 * 
	 * @param dicomFile
	 * @return
	 * @throws IOException
	 */
	DicomObject anonymize(File dicomFile) throws IOException {
		// Reads the file, then anonymizes that object. The file on disk is left unchanged.
		DicomObject src = DicomUtils.getDicomObject(dicomFile);
		return anonymize(src);
	}

	/**
	 * 
	 * @param src
	 * @return
	 */
	DicomObject anonymize(DicomObject src) {
		for (int i = 0; i < anonymizerTags.length; i++) {
			int tag = anonymizerTags[i];

			// Tags with no string value in src are skipped, so absent elements are never added.
			if (src.getString(tag) != null) {
				// Date and time elements are emptied through putDate and all others through
				// putString. Either way the element stays in src with an empty value.
				if ((src.vrOf(tag) == VR.DA)
						|| (src.vrOf(tag) == VR.TM)) {
					src.putDate(tag, null, null);
				} else {
					src.putString(tag, null, (String) null);
				}

				System.out.println("Anonymized: " + TagUtils.toString(tag)
						+ " " + src.nameOf(tag));
			}
		}
		// src itself was already modified in place. The returned object is a fresh copy, and each
		// call replaces the one held in anonymousObject.
		anonymousObject = new BasicDicomObject();
		src.copyTo(anonymousObject);
		return anonymousObject;
	}
}
