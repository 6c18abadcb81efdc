package br.com.rentarel.CannyEdgeDetector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import br.com.jalnomex.lyria.dicom.service.DicomTestFiles;
import br.com.jalnomex.lyria.dicom.utils.DicomUtils;

/**
 * TrainingConfig.main on a 3-slice CT, a reference structure set and the 11 compared ones, all at
 * the fixed names main reads (relative names on this system, so they land in the working folder).
 */
class TrainingConfigTest {

	private static final String DOWNLOADS = "C:\\Users\\user\\Downloads\\";
	private static final String EXPORT = DOWNLOADS + "export-24_10_20";
	private static final String CT = EXPORT + "\\export-5a0928ba\\archive\\5a0928ba\\67869118";
	private static final String REFERENCE = EXPORT + "\\export-5a0928ba\\archive\\5a0928ba\\2f2c9ca6\\2f2c9ca6";
	private static final File OUT = new File(DOWNLOADS + "compare3");
	private static final String[] COMPARED = { "27", "30", "61", "62", "67", "70", "71", "76", "80", "82", "84" };

	@AfterEach
	void removeFiles() {
		for (String f : new String[] { CT, REFERENCE, EXPORT, OUT.getPath() }) {
			FileUtils.deleteQuietly(new File(f));
		}
	}

	@Test
	void jaccardPerSliceGoesIntoThePlotNamesAndThePlotsShowTheComparedContours() throws Exception {
		// CT slices at z 0, 2.5 and 5 (slice index 2, 1, 0: highest z first), 32x32 pixels of 1 mm
		for (int i = 0; i < 3; i++) {
			DicomUtils.writeDicomObject(ct(i), new File(CT, "ct" + i));
		}
		// reference: PTV (16x16 mm) on z 2.5 and 5, BODY on z 2.5
		DicomUtils.writeDicomObject(rtStruct("9.1", 0, true), new File(REFERENCE));
		// "27" is the reference again (green); the other ten have the PTV 4 mm to the right on z 2.5
		// only (red)
		for (String name : COMPARED) {
			boolean same = name.equals("27");
			DicomObject rt = rtStruct("9." + name, same ? 0 : 4, same);
			DicomElement colors = rt.get(Tag.ROIContourSequence);
			colors.getDicomObject(0).putInts(Tag.ROIDisplayColor, VR.IS, same ? new int[] { 0, 255, 0 } : new int[] { 255, 0, 0 });
			DicomUtils.writeDicomObject(rt, new File(EXPORT, name));
		}
		assertTrue(OUT.mkdirs());

		TrainingConfig.main(new String[0]);

		// z 2.5: 1.0 once and 12x16 / 20x16 = 0.6 ten times, mean 7 / 11; z 5: 1.0 once and ten
		// zeros (no contour there), kept out of the count but not out of the mean: 1 / 11
		Set<String> names = new TreeSet<>(Arrays.asList(OUT.list()));
		assertEquals(new TreeSet<>(Arrays.asList("PTV_11_1_636.png", "PTV_1_0_91.png")), names);

		BufferedImage both = ImageIO.read(new File(OUT, "PTV_11_1_636.png"));
		assertEquals(32, both.getWidth());
		int grey = both.getRGB(2, 2);
		assertEquals(0xff, grey >>> 24);
		assertTrue((grey & 0xff) > 0 && (grey & 0xff) < 255, "CT drawn");
		assertTrue(count(both, 1) > 20, "green outline");
		assertTrue(count(both, 0) > 20, "red outline");
		BufferedImage one = ImageIO.read(new File(OUT, "PTV_1_0_91.png"));
		assertTrue(count(one, 1) > 20, "green outline");
		assertEquals(0, count(one, 0));
	}

	/** Pixels whose channel (0 red, 1 green) clearly dominates the other two. */
	private static int count(BufferedImage img, int channel) {
		int n = 0;
		for (int x = 0; x < img.getWidth(); x++) {
			for (int y = 0; y < img.getHeight(); y++) {
				int rgb = img.getRGB(x, y);
				int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
				int c = channel == 0 ? r : g, o = channel == 0 ? g : r;
				if (c > o + 60 && c > b + 60) {
					n++;
				}
			}
		}
		return n;
	}

	private static DicomObject ct(int i) {
		DicomObject o = header("1.2.3.1." + i, "1.2.840.10008.5.1.4.1.1.2", "CT");
		o.putString(Tag.SeriesInstanceUID, VR.UI, "1.2.3.1");
		o.putString(Tag.InstanceNumber, VR.IS, "" + (i + 1));
		o.putString(Tag.ImagePositionPatient, VR.DS, "0\\0\\" + (2.5 * i));
		o.putString(Tag.ImageOrientationPatient, VR.DS, "1\\0\\0\\0\\1\\0");
		o.putString(Tag.PixelSpacing, VR.DS, "1\\1");
		o.putString(Tag.SliceThickness, VR.DS, "2.5");
		o.putString(Tag.WindowCenter, VR.DS, "40");
		o.putString(Tag.WindowWidth, VR.DS, "400");
		DicomTestFiles.pixels(o, 32, 16, true, (x, y) -> 40);
		return o;
	}

	private static DicomObject header(String iuid, String cuid, String modality) {
		DicomObject o = new BasicDicomObject();
		o.putString(Tag.SOPClassUID, VR.UI, cuid);
		o.putString(Tag.SOPInstanceUID, VR.UI, iuid);
		o.putString(Tag.PatientID, VR.LO, "P1");
		o.putString(Tag.StudyInstanceUID, VR.UI, "1.2.3");
		o.putString(Tag.FrameOfReferenceUID, VR.UI, "1.2.3.9");
		o.putString(Tag.Modality, VR.CS, modality);
		return o;
	}

	/** ROI 1 PTV: square x in [7.8 + shift, 23.8 + shift], y in [7.8, 23.8] on z 2.5, and on z 5 when both; ROI 2 BODY. */
	private static DicomObject rtStruct(String iuid, int shift, boolean both) {
		DicomObject o = header(iuid, "1.2.840.10008.5.1.4.1.1.481.3", "RTSTRUCT");
		o.putString(Tag.SeriesInstanceUID, VR.UI, iuid + ".1");
		DicomElement set = o.putSequence(Tag.StructureSetROISequence);
		DicomElement contours = o.putSequence(Tag.ROIContourSequence);
		DicomElement observations = o.putSequence(Tag.RTROIObservationsSequence);
		for (int roi = 1; roi <= 2; roi++) {
			DicomObject s = new BasicDicomObject();
			s.putInt(Tag.ROINumber, VR.IS, roi);
			s.putString(Tag.ROIName, VR.LO, roi == 1 ? "PTV" : "BODY");
			set.addDicomObject(s);
			DicomObject c = new BasicDicomObject();
			c.putInt(Tag.ReferencedROINumber, VR.IS, roi);
			c.putInts(Tag.ROIDisplayColor, VR.IS, new int[] { 0, 0, 255 });
			DicomElement seq = c.putSequence(Tag.ContourSequence);
			if (roi == 1) {
				seq.addDicomObject(square(7.8 + shift, 7.8, 16, 2.5));
				if (both) {
					seq.addDicomObject(square(7.8, 7.8, 16, 5));
				}
			} else {
				seq.addDicomObject(square(1.8, 1.8, 28, 2.5));
			}
			contours.addDicomObject(c);
			DicomObject ob = new BasicDicomObject();
			ob.putInt(Tag.ObservationNumber, VR.IS, roi);
			ob.putInt(Tag.ReferencedROINumber, VR.IS, roi);
			ob.putString(Tag.RTROIInterpretedType, VR.CS, roi == 1 ? "PTV" : "EXTERNAL");
			observations.addDicomObject(ob);
		}
		return o;
	}

	private static DicomObject square(double x, double y, double size, double z) {
		DicomObject c = new BasicDicomObject();
		c.putString(Tag.ContourGeometricType, VR.CS, "CLOSED_PLANAR");
		c.putInt(Tag.NumberOfContourPoints, VR.IS, 4);
		String corners = String.format(Locale.ROOT, "%1$.1f\\%2$.1f\\%5$.1f\\%3$.1f\\%2$.1f\\%5$.1f\\%3$.1f\\%4$.1f\\%5$.1f\\%1$.1f\\%4$.1f\\%5$.1f", x, y, x + size, y + size, z);
		c.putString(Tag.ContourData, VR.DS, corners);
		return c;
	}
}
