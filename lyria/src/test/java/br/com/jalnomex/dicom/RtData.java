package br.com.jalnomex.dicom;

import br.com.jalnomex.lyria.config.LyriaAE;
import br.com.jalnomex.lyria.config.LyriaConfig;
import br.com.jalnomex.lyria.config.LyriaLanguage;
import br.com.jalnomex.lyria.dicom.service.DicomTestFiles;
import br.com.jalnomex.lyria.dicom.utils.DicomUtils;
import br.com.jalnomex.lyria.dicom.utils.LyriaDicomDirHandler;
import br.com.jalnomex.lyria.utils.BoxUtil;
import br.com.jalnomex.lyria.viewer.dicom.LyriaViewerStorageService;
import br.com.jalnomex.lyria.viewer.image.ProfileImageBox;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

/**
 * Small RT test data: image series stored in a local archive as a retrieve stores them, and
 * structure sets, doses and plans on them. Slice i of a series lies at z0 - THICKNESS * i.
 */
public final class RtData {

	public static final String STUDY = "1.2.826.0.1.3680043.9.7.14";
	public static final String FRAME = STUDY + ".9";
	public static final int SLICES = 12;
	public static final int SIZE = 32;
	public static final double THICKNESS = 2;
	/** Image origin (first pixel centre) in x and y, in mm; pixels are 1 mm. */
	public static final double ORIGIN = -16;

	private RtData() {
	}

	/** What the program loads before its frames, with the archive in storage. */
	public static void settings(File storage) throws Exception {
		LyriaConfig.setDefaultOS(0);
		LyriaLanguage.loadLanguage();
		LyriaAE.setStorageDirectory(storage.getAbsolutePath());
		LyriaDicomDirHandler.deleteInstance();
	}

	/**
	 * Writes a series into the archive and lists it in the archive's DICOMDIR (kept open: the
	 * handler cannot add to a DICOMDIR it has read back). Pixel value: 1000 in the 10 mm square
	 * round the centre, 0 elsewhere; rescale intercept -1024.
	 */
	public static List<DicomObject> storeSeries(String series, String modality, double z0) throws Exception {
		Map<DicomObject, File> files = new LinkedHashMap<DicomObject, File>();
		List<DicomObject> slices = new ArrayList<DicomObject>();
		for (int i = 0; i < SLICES; i++) {
			DicomObject o = common("1.2.840.10008.5.1.4.1.1." + (modality.equals("CT") ? "2" : "4"), series + "." + (i + 1), series, modality);
			o.putString(Tag.InstanceNumber, VR.IS, String.valueOf(i + 1));
			o.putString(Tag.FrameOfReferenceUID, VR.UI, FRAME);
			o.putDoubles(Tag.ImagePositionPatient, VR.DS, new double[] { ORIGIN, ORIGIN, z0 - THICKNESS * i });
			o.putDoubles(Tag.ImageOrientationPatient, VR.DS, new double[] { 1, 0, 0, 0, 1, 0 });
			o.putDouble(Tag.SliceThickness, VR.DS, THICKNESS);
			o.putDoubles(Tag.PixelSpacing, VR.DS, new double[] { 1, 1 });
			o.putString(Tag.RescaleIntercept, VR.DS, "-1024");
			o.putString(Tag.WindowCenter, VR.DS, "0");
			o.putString(Tag.WindowWidth, VR.DS, "400");
			DicomTestFiles.pixels(o, SIZE, 16, false, (x, y) -> Math.abs(x - SIZE / 2 + 0.5) < 5 && Math.abs(y - SIZE / 2 + 0.5) < 5 ? 1000 : 0);
			File f = LyriaViewerStorageService.getPathfromDicom(o);
			DicomUtils.writeDicomObject(o, f);
			files.put(o, f);
			slices.add(o);
		}
		LyriaDicomDirHandler.addFileOnFileMap(Collections.singletonList(files));
		return slices;
	}

	/** The axial box of a stored series, as the RT viewer builds it. */
	public static ProfileImageBox axialBox(DicomObject slice) {
		return new ProfileImageBox(BoxUtil.findImageBox(slice), ProfileImageBox.SliceOrientation.AXIAL);
	}

	public static DicomObject common(String cuid, String iuid, String series, String modality) {
		DicomObject o = new BasicDicomObject();
		o.putString(Tag.SOPClassUID, VR.UI, cuid);
		o.putString(Tag.MediaStorageSOPClassUID, VR.UI, cuid);
		o.putString(Tag.SOPInstanceUID, VR.UI, iuid);
		o.putString(Tag.PatientName, VR.PN, "Doe^Jane");
		o.putString(Tag.PatientID, VR.LO, "RT14");
		o.putString(Tag.StudyInstanceUID, VR.UI, STUDY);
		o.putString(Tag.StudyID, VR.SH, "1");
		o.putString(Tag.StudyDate, VR.DA, "20260101");
		o.putString(Tag.SeriesInstanceUID, VR.UI, series);
		o.putString(Tag.SeriesNumber, VR.IS, "1");
		o.putString(Tag.Modality, VR.CS, modality);
		return o;
	}

	/** A closed square contour of half side h round (cx, cy) at z. */
	public static DicomObject square(double cx, double cy, double h, double z) {
		DicomObject c = new BasicDicomObject();
		c.putString(Tag.ContourGeometricType, VR.CS, "CLOSED_PLANAR");
		c.putInt(Tag.NumberOfContourPoints, VR.IS, 4);
		c.putDoubles(Tag.ContourData, VR.DS, new double[] { cx - h, cy - h, z, cx + h, cy - h, z, cx + h, cy + h, z, cx - h, cy + h, z });
		return c;
	}

	/**
	 * A structure set on slices. Each roi is {number, name, type or null, contour items...}; the
	 * ROI contour and observation sequences list the ROIs in reverse order.
	 */
	public static DicomObject structureSet(List<DicomObject> slices, Object[]... rois) {
		DicomObject rt = common("1.2.840.10008.5.1.4.1.1.481.3", STUDY + ".2.1", STUDY + ".2", "RTSTRUCT");
		DicomObject serie = new BasicDicomObject();
		serie.putString(Tag.SeriesInstanceUID, VR.UI, slices.get(0).getString(Tag.SeriesInstanceUID));
		DicomElement images = serie.putSequence(Tag.ContourImageSequence);
		for (DicomObject s : slices) {
			DicomObject ref = new BasicDicomObject();
			ref.putString(Tag.ReferencedSOPClassUID, VR.UI, s.getString(Tag.SOPClassUID));
			ref.putString(Tag.ReferencedSOPInstanceUID, VR.UI, s.getString(Tag.SOPInstanceUID));
			images.addDicomObject(ref);
		}
		DicomObject refStudy = new BasicDicomObject();
		refStudy.putString(Tag.ReferencedSOPInstanceUID, VR.UI, STUDY);
		refStudy.putSequence(Tag.RTReferencedSeriesSequence).addDicomObject(serie);
		DicomObject frame = new BasicDicomObject();
		frame.putString(Tag.FrameOfReferenceUID, VR.UI, FRAME);
		frame.putSequence(Tag.RTReferencedStudySequence).addDicomObject(refStudy);
		rt.putSequence(Tag.ReferencedFrameOfReferenceSequence).addDicomObject(frame);
		DicomElement set = rt.putSequence(Tag.StructureSetROISequence);
		DicomElement contours = rt.putSequence(Tag.ROIContourSequence);
		DicomElement observations = rt.putSequence(Tag.RTROIObservationsSequence);
		for (int r = 0; r < rois.length; r++) {
			Object[] roi = rois[r];
			Object[] last = rois[rois.length - 1 - r];
			DicomObject item = new BasicDicomObject();
			item.putInt(Tag.ROINumber, VR.IS, (Integer) roi[0]);
			item.putString(Tag.ROIName, VR.LO, (String) roi[1]);
			set.addDicomObject(item);
			DicomObject contour = new BasicDicomObject();
			contour.putInt(Tag.ReferencedROINumber, VR.IS, (Integer) last[0]);
			contour.putInts(Tag.ROIDisplayColor, VR.IS, new int[] { 10 * (Integer) last[0], 0, 0 });
			DicomElement seq = contour.putSequence(Tag.ContourSequence);
			for (int i = 3; i < last.length; i++) {
				seq.addDicomObject((DicomObject) last[i]);
			}
			contours.addDicomObject(contour);
			DicomObject obs = new BasicDicomObject();
			obs.putInt(Tag.ReferencedROINumber, VR.IS, (Integer) last[0]);
			if (last[2] != null) {
				obs.putString(Tag.RTROIInterpretedType, VR.CS, (String) last[2]);
			}
			observations.addDicomObject(obs);
		}
		return rt;
	}

	/**
	 * A uniform RT Dose of gy over the series' area, 2 mm voxels, one frame per slice, stored as
	 * 32-bit values with Dose Grid Scaling 0.001, referring to the structure set rt.
	 */
	public static DicomObject uniformDose(DicomObject rt, double gy) {
		DicomObject d = common("1.2.840.10008.5.1.4.1.1.481.2", STUDY + ".3.1", STUDY + ".3", "RTDOSE");
		d.putDoubles(Tag.ImagePositionPatient, VR.DS, new double[] { ORIGIN, ORIGIN, 10 - THICKNESS * (SLICES - 1) });
		d.putDoubles(Tag.ImageOrientationPatient, VR.DS, new double[] { 1, 0, 0, 0, 1, 0 });
		d.putDoubles(Tag.PixelSpacing, VR.DS, new double[] { 2, 2 });
		d.putInt(Tag.Rows, VR.US, SIZE / 2);
		d.putInt(Tag.Columns, VR.US, SIZE / 2);
		d.putInt(Tag.NumberOfFrames, VR.IS, SLICES);
		d.putString(Tag.DoseUnits, VR.CS, "GY");
		d.putString(Tag.DoseType, VR.CS, "PHYSICAL");
		d.putString(Tag.DoseSummationType, VR.CS, "PLAN");
		d.putDouble(Tag.DoseGridScaling, VR.DS, 0.001);
		int[] v = new int[SLICES * SIZE * SIZE / 4];
		Arrays.fill(v, (int) Math.round(gy * 1000));
		d.putInt(Tag.BitsAllocated, VR.US, 32);
		d.putInt(Tag.BitsStored, VR.US, 32);
		d.putInt(Tag.HighBit, VR.US, 31);
		d.putInt(Tag.PixelRepresentation, VR.US, 0);
		d.putInts(Tag.PixelData, VR.OW, v);
		DicomObject ref = new BasicDicomObject();
		ref.putString(Tag.ReferencedSOPClassUID, VR.UI, rt.getString(Tag.SOPClassUID));
		ref.putString(Tag.ReferencedSOPInstanceUID, VR.UI, rt.getString(Tag.SOPInstanceUID));
		d.putSequence(Tag.ReferencedStructureSetSequence).addDicomObject(ref);
		return d;
	}

	/**
	 * A plan of two beams (gantry 0 and 90), each with jaws and four MLC leaf pairs, in one
	 * fraction group of 25 fractions at 1 Gy per beam.
	 */
	public static DicomObject plan() {
		DicomObject p = common("1.2.840.10008.5.1.4.1.1.481.5", STUDY + ".4.1", STUDY + ".4", "RTPLAN");
		p.putString(Tag.RTPlanLabel, VR.SH, "Box");
		DicomObject group = new BasicDicomObject();
		group.putInt(Tag.FractionGroupNumber, VR.IS, 1);
		group.putInt(Tag.NumberOfFractionsPlanned, VR.IS, 25);
		DicomElement refBeams = group.putSequence(Tag.ReferencedBeamSequence);
		DicomElement beams = p.putSequence(Tag.BeamSequence);
		for (int b = 0; b < 2; b++) {
			DicomObject rb = new BasicDicomObject();
			rb.putInt(0x300C0006, VR.IS, b + 1); // Referenced Beam Number
			rb.putDouble(Tag.BeamDose, VR.DS, 1.0);
			refBeams.addDicomObject(rb);
			DicomObject beam = new BasicDicomObject();
			beam.putInt(Tag.BeamNumber, VR.IS, b + 1);
			beam.putString(Tag.BeamName, VR.LO, "G" + (90 * b));
			beam.putString(Tag.BeamType, VR.CS, "STATIC");
			DicomObject cp = new BasicDicomObject();
			cp.putInt(Tag.ControlPointIndex, VR.IS, 0);
			cp.putDouble(Tag.GantryAngle, VR.DS, 90 * b);
			cp.putDouble(Tag.BeamLimitingDeviceAngle, VR.DS, 0);
			cp.putDouble(Tag.PatientSupportAngle, VR.DS, 0);
			cp.putDoubles(Tag.IsocenterPosition, VR.DS, new double[] { 0, 0, 0 });
			DicomElement devices = cp.putSequence(Tag.BeamLimitingDevicePositionSequence);
			devices.addDicomObject(device("ASYMX", -50, 50));
			devices.addDicomObject(device("ASYMY", -40, 60));
			devices.addDicomObject(device("MLCX", -10, -20, -30, -40, 10, 20, 30, 40));
			beam.putSequence(Tag.ControlPointSequence).addDicomObject(cp);
			beams.addDicomObject(beam);
		}
		p.putSequence(Tag.FractionGroupSequence).addDicomObject(group);
		return p;
	}

	private static DicomObject device(String type, double... positions) {
		DicomObject d = new BasicDicomObject();
		d.putString(Tag.RTBeamLimitingDeviceType, VR.CS, type);
		d.putDoubles(Tag.LeafJawPositions, VR.DS, positions);
		return d;
	}

	/** Stores an object in the archive and lists it in the open DICOMDIR; gives its file. */
	public static File store(DicomObject o) throws Exception {
		File f = LyriaViewerStorageService.getPathfromDicom(o);
		DicomUtils.writeDicomObject(o, f);
		Map<DicomObject, File> m = new LinkedHashMap<DicomObject, File>();
		m.put(o, f);
		LyriaDicomDirHandler.addFileOnFileMap(Collections.singletonList(m));
		return f;
	}
}
