/*
 * Keeps one RT structure set (a DICOM object and its file) for the image series shown in a
 * ProfileImageBox, and keeps its ROIs as contours per slice index in memory so that drawing and
 * automatic tools can edit them. loadContourn decodes the DICOM sequences into roiContourMap;
 * updateDicomRT and writeDicomRT encode the map back and save it. decodePoints and encodePoints
 * are inverses, built on the half-pixel-shifted origin and the orientation cosines, so points
 * round-trip unchanged. Edits end in updateCountour or updateContourPoints, which write the file
 * unless beforeOperation has switched writing off until afterOperation. Undo and redo swap deep
 * copies of a single ROI's slice map between two stacks, and public static fields hold tool state
 * that other classes share.
 */
package br.com.jalnomex.dicom;

import br.com.jalnomex.lyria.dicom.utils.DicomUtils;
import br.com.rentarel.CannyEdgeDetector.CannyEdgeDetector;
import br.com.sellefen.lyria.dvd.RoiOperationsGUI;
import br.com.sellefen.lyria.dvd.TemplateResult;
import br.com.jalnomex.lyria.config.LyriaLanguage;
import br.com.jalnomex.lyria.config.LyriaRTConfigUtil;
import br.com.jalnomex.lyria.gui.custom.GUIInProgressStopException;
import br.com.jalnomex.lyria.gui.custom.PerformTaskUpdatedListener;
import br.com.jalnomex.lyria.rt.Contour;
import br.com.jalnomex.lyria.rt.PivotPoint;
import br.com.jalnomex.lyria.utils.ContourUtils;
import br.com.jalnomex.lyria.utils.MRPGenerator;
import br.com.jalnomex.lyria.utils.SetUtil;
import br.com.jalnomex.lyria.viewer.canvas.DocumentCanvas;
import br.com.jalnomex.lyria.viewer.image.ImageRTLayoutManager;
import br.com.jalnomex.lyria.viewer.image.ProfileImageBox;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.MultiPoint;

import java.awt.Color;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.dcm4che2.util.UIDUtils;
import org.opensphere.geometry.algorithm.ConcaveHull;

/**
 * Holds one structure set (dicomRT, dicomRTFile, mainBox) plus three views of its ROIs:
 * roiContourMap maps each ROI to its slice index to its contour list, roiTree groups ROIs by type,
 * and selectedVisualizationROI flags which ROIs are drawn. addRoi, updateRoi, deleteRoi and
 * loadContourn update all three together.
 */
public class DicomRTStructureManager extends AbstractDicomRTManager {
    private static Logger logger = Logger.getLogger(DicomRTStructureManager.class);
    /**
     * These are the raw sequences as the last loadContourn read them; updateDicomRT builds fresh
     * sequences in dicomRT and leaves these fields unchanged.
     */
    private DicomElement structureSetROISequence;
    private DicomElement roiContourSequence;
    private DicomElement roiObservationSequence;

    /**
     * The ROI the tools act on. loadContourn sets it to the last ROI it reads, and
     * selectSimilarColorInNivel adds its region to it.
     */
    private ROI selectedROI;
    
    /**
     * Keyed by the upper-cased ROI name and then by slice index. updateCountour and
     * updateContourPoints drop the entry for the slice they rewrite; other code fills it in
     * through setRoiModifiedMap.
     */
    private Map<String, Map<Integer, Float>> roiModifiedMap = new HashMap<>();
    /**
     * SOP instance UID of the structure set, set by loadContourn. New ROIs take their ids from a
     * counter kept per value of this string.
     */
    private String roiInstanceUID; 
    /**
     * Patient position of the first image, moved half a pixel in x and y. decodePoints subtracts
     * it and encodePoints adds it back.
     */
    private double origin[];
    /**
     * Only entries 0 and 4 are read. They divide x and y when decoding and multiply them when
     * encoding, so a value of -1 flips that axis.
     */
    private double imageOrientationPatient[];
    /**
     * Slice count, taken from the third image dimension each time loadContourn runs.
     */
    private int nivelNumber;
    private Random rand = new Random();
    /**
     * Undo stack. Each entry is a deep copy of one ROI's slice map, pushed by makeBackUP or by
     * goUpStep. Entries carry no ROI; they are restored into whichever ROI backupContour names at
     * that moment.
     */
    private Stack<Map> backupDown = new Stack<Map>();
    /**
     * The redo stack; like backupDown, it belongs to this instance.
     */
    public Stack<Map> backupUp = new Stack<Map>();
    /**
     * The ROI that goBackStep and goUpStep restore into. makeBackUP sets it each time it pushes a
     * copy.
     */
    private ROI backupContour;
    private GoBackListener goBackListener;
    private List<ImageRTLayoutManager> imageRTLayoutManagerList;
    private int treatmentId = 0;
    private boolean onlyVisualization;
    private int trainingID = 0;
    /**
     * The last space value passed to generateSpherePoints or generateEllipsePoints.
     */
    private double space;
    public static boolean extraContourDeleted = false;
    private int previousContourIndex = -1;
    public static boolean mousePressed = false;
    public static PivotPoint toolCenter;
    public static PivotPoint minDistLineP1;
    public static PivotPoint minDistLineP2;
    public static PivotPoint distP1 = null;
    public static PivotPoint distP2 = null;
    public static PivotPoint lastPoint = null;
    /**
     * Set by doOperation and isSplittable. While it is true, doOperation does not try another
     * split and subtracts points instead.
     */
    public static boolean splitted = false;
    /**
     * The outline isSplittable remembers while no split has happened yet. doOperation cuts this
     * list, not the one it was given.
     */
    private List<PivotPoint> previousExistingPoints;
    /**
     * The second piece of the last split. doOperation returns only the first piece.
     */
    private List<PivotPoint> newPolygon2;
    public static boolean eraserClicked;
    /**
     * Set by interruptTask and consumed by the next verifyInterruption, which clears it before
     * throwing.
     */
    private boolean interruptTask = false;
    private PerformTaskUpdatedListener performTaskUpdatedListener;
    /**
     * Progress counters passed to performTaskUpdatedListener. Each long-running task sets
     * totalValue and resets actualValue before it starts.
     */
    private int totalValue;
    private int actualValue;
    /**
     * Holds onlyVisualization as it was at the last beforeOperation, so that afterOperation can
     * put it back.
     */
    boolean onlyVisualizationTmp;

    /**
     * Base constructor that every other constructor chains to. onlyVisualization starts false, so
     * writeDicomRT will save unless it is told otherwise.
     */
    public DicomRTStructureManager(ProfileImageBox mainBox) {
        super(mainBox);
        this.imageRTLayoutManagerList = new ArrayList<>();
        selectedVisualizationROI = new HashMap<>();
        onlyVisualization = false;
    }    
    
    /**
     * The explicit file replaces the one the chained constructor derived from the DICOM object, so
     * saves go to the file that was opened.
     */
    public DicomRTStructureManager(File dicomFile, DicomObject dicom, ProfileImageBox mainBox) {
        this(dicom,mainBox);
        this.dicomRTFile = dicomFile;
    }
    
    public DicomRTStructureManager(DicomObject dicom, ProfileImageBox mainBox) {
        this(mainBox);
        // In the DICOM standard the image position refers to the centre of the first pixel. Moving
        // origin back by half a pixel spacing makes decoded coordinates count from that pixel's
        // edge. Example: spacing 0.8 gives a 0.4 shift. The constructors that build a new
        // structure set shift it the same way, so contours keep their place after reopening.
        origin = this.mainBox.getDicomHeader().getDoubles(Tag.ImagePositionPatient);
        origin[0] -= mainBox.getDimensionSpacing()[0]/2.;
        origin[1] -= mainBox.getDimensionSpacing()[1]/2.;
        imageOrientationPatient = this.mainBox.getDicomHeader().getDoubles(Tag.ImageOrientationPatient);
        // origin and the orientation must be in place before loadContourn, because decodePoints
        // reads both of them for every point.
        this.dicomRT = dicom;
        dicomRTFile = getDicomRTStructureFile(dicomRT);
        loadContourn();
    }
    
    /**
     * Starts a new structure set. createDicomRT builds the header, the treatment id goes into
     * StudyComments, loadContourn rebuilds the maps from dicomRT, one ORGAN ROI is added per name,
     * and the file is written once at the end.
     */
    public DicomRTStructureManager(ProfileImageBox mainBox,int treatmentId, List<String> oarList ) {
        this(mainBox);
        origin = this.mainBox.getDicomHeader().getDoubles(Tag.ImagePositionPatient);
        origin[0] -= mainBox.getDimensionSpacing()[0]/2.;
        origin[1] -= mainBox.getDimensionSpacing()[1]/2.;
        imageOrientationPatient = this.mainBox.getDicomHeader().getDoubles(Tag.ImageOrientationPatient);
        createDicomRT();
        this.treatmentId = treatmentId;
        // findTreatmentId parses this text back, so the next loadContourn sets treatmentId to the
        // same value.
        dicomRT.putString(Tag.StudyComments, VR.LT, treatmentId+"");
        loadContourn();
        // This runs after loadContourn, so roiInstanceUID is already set and the new ROIs are
        // numbered under this structure set's UID.
        for(String oar : oarList)
            generateOAR(oar);
        
        // addRoi does not save, so this single write stores every ROI added above.
        writeDicomRT();
    }

    /**
     * Same sequence as the constructor that takes names, but only templates whose checkbox is
     * selected become ROIs, and they keep the template's name, type and color.
     */
    public DicomRTStructureManager(ProfileImageBox mainBox, int treatmentId, ArrayList<TemplateResult> templateResult) {
        this(mainBox);
        origin = this.mainBox.getDicomHeader().getDoubles(Tag.ImagePositionPatient);
        origin[0] -= mainBox.getDimensionSpacing()[0]/2.;
        origin[1] -= mainBox.getDimensionSpacing()[1]/2.;
        imageOrientationPatient = this.mainBox.getDicomHeader().getDoubles(Tag.ImageOrientationPatient);
        createDicomRT();
        this.treatmentId = treatmentId;
        dicomRT.putString(Tag.StudyComments, VR.LT, treatmentId+"");
        loadContourn();
        for(TemplateResult tr : templateResult)
            generateOAR(tr);
        
        writeDicomRT();
    }
    
    public void addImageRTLayoutManager(ImageRTLayoutManager imageRTLayoutManager){
        // The layout manager is linked to this model before it is registered in the list.
        imageRTLayoutManager.setModel(this);
        imageRTLayoutManagerList.add(imageRTLayoutManager);
    }
    
    public void setTrainingID(int trainingID){
       this.trainingID = trainingID;
       // updateDicomRT copies trainingID into AdmissionID, so this write stores the new value.
       writeDicomRT();
    }
    
    public int getTrainingID(){
       return trainingID;
    }
    
    public DicomObject getDicomRTStructure(){
        return dicomRT;
    }
    
    public boolean isOnlyVisualization() {
        return onlyVisualization;
    }
    
    public void showDDR(){
        System.out.println("CREATING DDR FILE");
        new MRPGenerator(getMainBox());
    }
        
    /**
     * Builds a DICOM object from the image header, not from the structure set, and gives it new
     * SOP instance, series and study UIDs. It is written to a fixed relative path only when
     * editing is allowed and a structure set file exists; a write failure is printed and nothing
     * more.
     */
    public void duplicateStudy(){
        DicomObject dicom = mainBox.getDicomHeader();
        
        DicomObject dupDicomRT = new BasicDicomObject(dicom);
        dupDicomRT.putString(Tag.SOPInstanceUID, VR.UI, UIDUtils.createUID());
        dupDicomRT.putString(Tag.SeriesInstanceUID, VR.UI, UIDUtils.createUID());
        dupDicomRT.putString(Tag.StudyInstanceUID, VR.UI, UIDUtils.createUID());
        try {
            if(!onlyVisualization && dicomRTFile != null)
                DicomUtils.writeDicomObject(dupDicomRT, new File("dcm_dup\\teste.dcm"));
        } catch (IOException ex) {
            System.err.println(ex);
        }       
        
    }

    /**
     * Builds a new structure set header. Patient and study fields are copied from the image
     * header, the series UID is new, and a tree of referenced frame, study and series lists the
     * images of the series. The file path is then derived from the object and a body ROI is
     * registered.
     */
    @Override
    public void createDicomRT() {
        DicomObject dicom = mainBox.getDicomHeader();
        dicomRT = new BasicDicomObject();

        // One UID serves as both the file meta instance UID and SOPInstanceUID, so the two always
        // agree.
        String iuid = UIDUtils.createUID();
        Date creationDate = new Date();
        dicomRT.initFileMetaInformation("1.2.840.10008.5.1.4.1.1.481.3",
               iuid, "1.2.840.10008.1.2");

              dicomRT.putString(Tag.SpecificCharacterSet, VR.CS,"ISO_IR 192");
              dicomRT.putDate(Tag.InstanceCreationDate, VR.DA, creationDate);
              dicomRT.putDate(Tag.InstanceCreationTime, VR.TM, creationDate);
              dicomRT.putString(Tag.InstanceCreatorUID, VR.UI, UIDUtils.createUID());
              dicomRT.putString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.481.3");
              dicomRT.putString(Tag.SOPInstanceUID, VR.UI, iuid);
              dicomRT.putString(Tag.StudyDate, VR.DA, dicom.getString(Tag.StudyDate));
              dicomRT.putString(Tag.StudyTime, VR.TM, dicom.getString(Tag.StudyTime));
              dicomRT.putString(Tag.AccessionNumber, VR.SH, dicom.getString(Tag.AccessionNumber));
              dicomRT.putString(Tag.Modality, VR.CS, "RTSTRUCT");
              dicomRT.putString(Tag.Manufacturer, VR.LO, "Acme Health Software (acmehs)");
              dicomRT.putNull(Tag.ReferringPhysicianName, VR.PN);
              dicomRT.putString(Tag.StationName, VR.SH, "Siprad");
              dicomRT.putString(Tag.StudyDescription, VR.LO, dicom.getString(Tag.StudyDescription));
              dicomRT.putString(Tag.SeriesDescription, VR.LO, "SIPRAD RadOnc Structure Sets");
              dicomRT.putNull(Tag.PhysiciansOfRecord, VR.LO); 
              dicomRT.putNull(Tag.InstitutionalDepartmentName, VR.LO);
              dicomRT.putString(Tag.ManufacturerModelName, VR.LO, "SIPRAD");
              
              dicomRT.putString(Tag.PatientName, VR.PN, dicom.getString(Tag.PatientName));
              dicomRT.putString(Tag.PatientID, VR.LO, dicom.getString(Tag.PatientID));
              dicomRT.putString(Tag.PatientBirthDate, VR.DA, dicom.getString(Tag.PatientBirthDate));
              dicomRT.putString(Tag.PatientBirthTime, VR.TM, dicom.getString(Tag.PatientBirthTime));
              dicomRT.putString(Tag.PatientSex, VR.CS, dicom.getString(Tag.PatientSex));
              
              dicomRT.putNull(Tag.OtherPatientIDs, VR.LO);
              dicomRT.putString(Tag.OtherPatientNames, VR.PN, dicom.getString(Tag.PatientName));
              dicomRT.putString(Tag.DeviceSerialNumber, VR.LO, "00000000000");
              dicomRT.putString(Tag.SoftwareVersions, VR.LO, "1.0");
              dicomRT.putString(Tag.StudyInstanceUID, VR.UI, dicom.getString(Tag.StudyInstanceUID));
              dicomRT.putString(Tag.SeriesInstanceUID, VR.UI, UIDUtils.createUID());
              dicomRT.putString(Tag.StudyID, VR.SH, dicom.getString(Tag.StudyID));
              dicomRT.putInt(Tag.SeriesNumber, VR.IS, 1);
              dicomRT.putInt(Tag.InstanceNumber, VR.IS, 1);
              // loadContourn parses AdmissionID as trainingID, and updateDicomRT overwrites it
              // with the current trainingID on every save.
              dicomRT.putString(Tag.AdmissionID, VR.LO, "1");
              dicomRT.putString(Tag.StructureSetLabel, VR.SH, "CT_1");
              dicomRT.putString(Tag.StructureSetDescription, VR.SH, "|");
              dicomRT.putDate(Tag.StructureSetDate, VR.DA, new Date());
              dicomRT.putDate(Tag.StructureSetTime, VR.TM, new Date());
              dicomRT.putString(Tag.ApprovalStatus, VR.CS, "UNAPPROVED");
              // The indentation follows the nesting: frame of reference item, then referenced
              // study item, then referenced series item, then the contour image list. Each child
              // item is added to its parent only after it has been filled in.
              DicomElement refFrame = dicomRT.putSequence(Tag.ReferencedFrameOfReferenceSequence);
               DicomObject dicomRefFrame = new BasicDicomObject();
               dicomRefFrame.putString(Tag.FrameOfReferenceUID, VR.UI, dicom.getString(Tag.FrameOfReferenceUID));
               DicomElement rtRefStudySeq = dicomRefFrame.putSequence(Tag.RTReferencedStudySequence);
                 DicomObject rtRefStudy = new BasicDicomObject();
                 rtRefStudy.putString(Tag.ReferencedSOPClassUID, VR.UI, "1.2.840.10008.3.1.2.3.2");
                 rtRefStudy.putString(Tag.ReferencedSOPInstanceUID, VR.UI, dicom.getString(Tag.StudyInstanceUID));
                 DicomElement rtRefSerieSeq = rtRefStudy.putSequence(Tag.RTReferencedSeriesSequence);
                   DicomObject rtRefSerie = new BasicDicomObject();
                   rtRefSerie.putString(Tag.SeriesInstanceUID, VR.UI, dicom.getString(Tag.SeriesInstanceUID));
                   DicomElement contourImgSeq = rtRefSerie.putSequence(Tag.ContourImageSequence);
                     DicomObject contourImg = null;
                     DicomObject dicomFile = null;
                     // One reference per image file of the series. A file that cannot be read is
                     // skipped without notice, so the list can be shorter than the file list.
                     for (int i = 0; i < mainBox.getFiles().size(); i++) {
                         try {
                             dicomFile = DicomUtils.getDicomObject(mainBox.getFiles().get(i));
                             contourImg = new BasicDicomObject();
                             contourImg.putString(Tag.ReferencedSOPClassUID, VR.UI, dicomFile.getString(Tag.SOPClassUID));
                             contourImg.putString(Tag.ReferencedSOPInstanceUID, VR.UI, dicomFile.getString(Tag.SOPInstanceUID));
                             contourImgSeq.addDicomObject(contourImg);
                         } catch (IOException e) {
                         }

                     }
                   rtRefSerieSeq.addDicomObject(rtRefSerie);
                 rtRefStudySeq.addDicomObject(rtRefStudy);
               refFrame.addDicomObject(dicomRefFrame);

        // The path is derived only now, after the UIDs it may depend on have been set.
        dicomRTFile = getDicomRTStructureFile(dicomRT);

        // Adds the body ROI; with the file set, addRoi writes it into the set, so the
        // loadContourn that follows in the constructors reads it back.
        generateBody(null);
    }
    
    /**
     * Reads the treatment id stored as text in StudyComments. A missing tag comes back as null,
     * parseInt then throws NumberFormatException, and the result is 0; the same happens for text
     * that is not a number.
     */
    private static int findTreatmentId(DicomObject dicom){
        int treatmentId=0;
        try{ 
            treatmentId = Integer.parseInt(dicom.getString(Tag.StudyComments));
        }catch (UnsupportedOperationException  e){System.out.println(e);}
          catch (NumberFormatException  e){System.out.println(e);}

        return treatmentId;
    }

    /**
     * Rebuilds ROIs, their contours per slice and their visibility from dicomRT. Each item of
     * StructureSetROISequence is read with the ROIContourSequence and RTROIObservationsSequence
     * items whose ReferencedROINumber is its ROINumber (foreign files list them in any order).
     */
    @Override
    public void loadContourn() {
        try{
        // If AdmissionID is missing or is not a number, the previous trainingID stays.
        this.trainingID = Integer.parseInt(dicomRT.getString(Tag.AdmissionID));
        }catch(NumberFormatException e){}
        
        System.out.println("Training ID read: "+ trainingID);
        
        this.nivelNumber = mainBox.getDimension()[2];
        // The three views are cleared first, so reloading the same object does not duplicate ROIs.
        this.roiContourMap.clear();
        this.roiTree.clear();
        this.selectedVisualizationROI.clear();

        treatmentId = findTreatmentId(dicomRT);
        roiInstanceUID = dicomRT.getString(Tag.SOPInstanceUID);
        // Each sequence may be null. itemOfRoi treats a null sequence as having no matching item.
        structureSetROISequence = dicomRT.get(Tag.StructureSetROISequence);
        roiContourSequence = dicomRT.get(Tag.ROIContourSequence);
        roiObservationSequence = dicomRT.get(Tag.RTROIObservationsSequence);

        if (structureSetROISequence != null) {
            Map<Integer, List<List<PivotPoint>>> contourSequenceMap = null;

            for (int i = 0; i < structureSetROISequence.countItems(); i++) {
                // A missing ROINumber gives -1, which then matches the first item that also lacks
                // ReferencedROINumber, because that lookup defaults to -1 as well.
                int roiNumber = structureSetROISequence.getDicomObject(i).getInt(Tag.ROINumber, -1);
                DicomObject roiContour = itemOfRoi(roiContourSequence, roiNumber);
                // roiContour is never null because itemOfRoi returns an empty item. For an empty
                // item contourSequence is null and the ROI gets no slices.
                DicomElement contourSequence = roiContour.get(Tag.ContourSequence);
                contourSequenceMap = new HashMap<>();

                if (contourSequence != null) {
                    for (int j = 0; j < contourSequence.countItems(); j++) {
                        DicomObject dicomContour = contourSequence.getDicomObject(j);
                        List<PivotPoint> pointList = decodePoints(dicomContour);
                        if(pointList.size()>0){
                            // The slice comes from the z of the first point, so a contour is
                            // assumed to lie in one plane. A negative index means no image matches
                            // that z, and the contour is reported and dropped.
                            int pos = mainBox.getIndexDicomFile(pointList.get(0).getZ(),true);
                            if (pos>=0) {
                                if (!contourSequenceMap.containsKey(pos)) {
                                    contourSequenceMap.put(pos, new ArrayList<List<PivotPoint>>());
                                }
                                contourSequenceMap.get(pos).add(pointList);
                            }else{
                                System.err.format("erro no contourn pos %d : %s\n", pos, pointList.get(0));
                            }
                        }
                    }
                }

                // The ROI takes its id from ROINumber, and its type and color from the matched
                // observation and contour items.
                ROI str = new ROI(roiInstanceUID, structureSetROISequence.getDicomObject(i), roiContour, itemOfRoi(roiObservationSequence, roiNumber));
                // Contour.parser turns each slice's point lists into Contour objects.
                roiContourMap.put(str, Contour.parser(contourSequenceMap));
                if (roiTree.containsKey(str.getRoiType()) == false) {
                    roiTree.put(str.getRoiType(), new ArrayList());
                }
                roiTree.get(str.getRoiType()).add(str);
                // An ROI is drawn at first only if at least one of its contours landed on a slice.
                selectedVisualizationROI.put(str, contourSequenceMap.size() > 0);
                
                selectedROI = str;//set last structure as the first one selected in the GUI
            }
            
            // After the loop selectedROI is the last ROI read. It is forced visible so the ROI the
            // tools act on can be seen, even if it is empty.
            if(selectedROI != null && !selectedVisualizationROI.isEmpty())
                selectedVisualizationROI.put(selectedROI, true);
        }
    }

    /** The item of seq that refers to ROI roiNumber; an empty item when there is none. */
    private static DicomObject itemOfRoi(DicomElement seq, int roiNumber) {
        for (int k = 0; seq != null && k < seq.countItems(); k++) {
            if (seq.getDicomObject(k).getInt(Tag.ReferencedROINumber, -1) == roiNumber) {
                return seq.getDicomObject(k);
            }
        }
        // An empty item lets callers read tags without null checks. The ROI constructor then falls
        // back to EXTERNAL, a null name and a random color.
        return new BasicDicomObject();
    }

    /**
     * Rebuilds the three ROI sequences of dicomRT from roiContourMap, with one item per ROI in
     * each sequence, all numbered by idRTStructure. The map, not the old sequences, is the source,
     * so ROIs removed from the map disappear from the file.
     */
    public void updateDicomRT() {
        dicomRT.putString(Tag.AdmissionID, VR.IS, trainingID+"");

        dicomRT.putDate(Tag.StructureSetDate, VR.DA, new Date());
        dicomRT.putDate(Tag.StructureSetTime, VR.TM, new Date());

        // putSequence puts empty sequences in place of the old ones before anything is added.
        DicomElement structureSetROISequenceElement = dicomRT.putSequence(Tag.StructureSetROISequence);
        DicomElement roiContourSequenceElement = dicomRT.putSequence(Tag.ROIContourSequence);
        DicomElement rtROIObservationsSequeneElement = dicomRT.putSequence(Tag.RTROIObservationsSequence);

        for (Entry<ROI, Map<Integer, List<Contour>>> entry : roiContourMap.entrySet()) {
            ROI roi = entry.getKey();
            Map<Integer, List<Contour>> pointlist = entry.getValue();

            DicomObject structureRoi = new BasicDicomObject();

            structureRoi.putInt(Tag.ROINumber, null, roi.idRTStructure);
            structureRoi.putString(Tag.ROIName, null, roi.roiName);
            structureRoi.putString(Tag.ReferencedFrameOfReferenceUID, VR.UI, mainBox.getDicomHeader().getString(Tag.FrameOfReferenceUID));
            // Every ROI is labelled MANUAL, however its contours were made.
            structureRoi.putString(Tag.ROIGenerationAlgorithm, null, "MANUAL");

            structureSetROISequenceElement.addDicomObject(structureRoi);

            DicomObject secuenceRoi = new BasicDicomObject();
            // The ROI constructor reads ROIDisplayColor back into color, so colors survive a save
            // and reload.
            int[] rgb = new int[]{roi.color.getRed(),roi.color.getGreen(),roi.color.getBlue()};
            secuenceRoi.putInts(Tag.ROIDisplayColor, null, rgb);
            secuenceRoi.putInt(Tag.ReferencedROINumber, VR.IS, roi.idRTStructure);
            DicomElement contourSequence = secuenceRoi.putSequence(Tag.ContourSequence);
            // One Contour can become several contour items: convertContourToDicom emits the outer
            // outline and then each non-empty inner outline.
            for (Entry<Integer, List<Contour>> entry1 : pointlist.entrySet()) {
                for (Contour points : entry1.getValue()) {
                    try {
                        for(DicomObject dcm : convertContourToDicom(points, entry1.getKey()))
                            contourSequence.addDicomObject(dcm);
                    } catch (IOException ex) {
                        // An IOException skips this contour only; the other contours and ROIs
                        // are still added.
                        System.err.println("Arquivo de Imagem nao existente, nao guardou o arquivo");
                        continue;
                    }
                }
            }
            roiContourSequenceElement.addDicomObject(secuenceRoi);

            DicomObject rtROIObservations = new BasicDicomObject();
            // Observation number and referenced number both equal the ROI number, which is the
            // link that loadContourn follows through itemOfRoi.
            rtROIObservations.putInt(Tag.ObservationNumber, null, roi.idRTStructure);
            rtROIObservations.putInt(Tag.ReferencedROINumber, null, roi.idRTStructure);
            rtROIObservations.putString(Tag.ROIObservationLabel, null, roi.roiName);
            // name() is stored, not toString(), because toString is localized and the ROI
            // constructor rebuilds the type with RoiType.valueOf.
            rtROIObservations.putString(Tag.RTROIInterpretedType, null, roi.roiType.name());

            rtROIObservations.putNull(Tag.ROIInterpreter, VR.PN);
            rtROIObservationsSequeneElement.addDicomObject(rtROIObservations);
        }
    }

    @Override
    public void writeDicomRT() {
        try {
            if(!onlyVisualization && dicomRTFile != null){
                updateDicomRT();
                DicomUtils.writeDicomObject(dicomRT, dicomRTFile);
            }
        } catch (IOException ex) {
            System.err.println(ex);
        }
    }
    
    public int getTreatmentId(){
        return treatmentId;
    }
    
    /**
     * Takes the next id from the counter kept for roiInstanceUID.
     */
    public ROI generateROI(){
        return new ROI(roiInstanceUID);
    }
    /**
     * Uses the given id and moves the counter past it, so later generated ids do not repeat it.
     */
    public ROI generateROI(int idRTStructure){
        return new ROI(roiInstanceUID,idRTStructure);
    }
    
    /**
     * Registers the ROI with an empty slice map and hidden, but does not save. ROIs are equal by
     * idRTStructure, so adding one whose id is already present makes Map.put give that ROI an
     * empty map in place of its contours.
     */
    public void addRoi(ROI str){
        roiContourMap.put(str, new HashMap<Integer, List<Contour>>());
        if (roiTree.containsKey(str.getRoiType()) == false) {
            roiTree.put(str.getRoiType(), new ArrayList());
        }
        roiTree.get(str.getRoiType()).add(str);
        selectedVisualizationROI.put(str, false);
                
        fireTreeStructureChange(str);
        
        logger.info(String.format("[SIPRAD/Contour] [%s] [%s]", "ROI/create", str.getRoiName()));
    }
    
    public void updateRoi(ROI oldRoi,ROI newRoi){
        // The contours move to the new key. When oldRoi and newRoi share an id, remove followed by
        // put keeps the same contours under the new object.
        Map<Integer, List<Contour>> dicom = roiContourMap.remove(oldRoi);
        roiContourMap.put(newRoi,dicom);
        
        if (roiTree.containsKey(newRoi.getRoiType()) == false) {
            roiTree.put(newRoi.getRoiType(), new ArrayList());
        }
        // oldRoi must already be registered, because its type list is read without a check. Unlike
        // deleteRoi, the old type list is kept even when it becomes empty.
        roiTree.get(oldRoi.getRoiType()).remove(oldRoi);
        roiTree.get(newRoi.getRoiType()).add(newRoi);
        
        selectedVisualizationROI.remove(oldRoi);
        selectedVisualizationROI.put(newRoi,true);//add roi in canvas
        
        fireTreeStructureChange(newRoi);
        
        logger.info(String.format("[SIPRAD/Contour] [%s] [%s]", "ROI/modified", newRoi.getRoiName()));
    }
    
    /**
     * Returns the removed ROI, or null when the ROI was never registered. The type list is dropped
     * once empty. Nothing is saved.
     */
    public ROI deleteRoi(ROI str){
        if(roiContourMap.containsKey(str)){
            roiContourMap.remove(str);
            
            roiTree.get(str.getRoiType()).remove(str);
            if(roiTree.get(str.getRoiType()).isEmpty())
                roiTree.remove(str.getRoiType());
            selectedVisualizationROI.remove(str);
            
            fireTreeStructureChange(str);
            
            logger.debug(String.format("[SIPRAD/Contour] [%s] [%s]","ROI/delete",str.getRoiName()));
            return str;
        }
        return null;
    }
    
    public int getStructureQuantity() {
        return this.roiContourMap.size();
    }
    
    public Set<ROI> getStructures() {
        // This is the live key view, so ROIs added or removed later show up in it.
        return this.roiContourMap.keySet();
    }
    
    /**
     * Builds a new outer map holding only slices that have contours. The lists inside are the
     * stored ones, so changing them changes the ROI. The ROI must be registered.
     */
    public Map<Integer, List<Contour>> getAllPlotPoints(ROI roi) {
        Map<Integer, List<Contour>> map = new HashMap<>();
        for (Integer nivel : roiContourMap.get(roi).keySet()) {
            List<Contour> contours = getPlotPoints(roi, nivel);
            if (contours.size() > 0) {
                map.put(nivel, contours);
            }
        }
        return map;
    }

    /**
     * Returns the stored list when the slice exists, so edits to it change the ROI. Otherwise it
     * returns a new empty list that is not attached to the ROI.
     */
    public List<Contour> getPlotPoints(ROI structure, int nivel) {
        List<Contour> contours = new ArrayList<>();
        if (roiContourMap.get(structure).containsKey(nivel)) {
            return roiContourMap.get(structure).get(nivel);
        }
        return contours;

    }


    /**
     * Reads the point data of one contour item as text: backslash-separated numbers taken as x, y,
     * z triplets, so the text must hold whole triplets. Example: value -200.4, origin[0] -250.4
     * and cosine 1 give x = 50. z is stored relative to origin[2], and verifyZposition may then
     * adjust the point.
     */
    private List<PivotPoint> decodePoints(DicomObject contourData) {
        List<PivotPoint> pointList = new ArrayList<PivotPoint>();

        String points = "";
        try {
            // This is the same tag number that convertPointsToDicom writes the encoded points to.
            // When it is missing the text stays empty and the list comes back empty.
            if (contourData.getBytes(805699664) != null) {
                points = new String(contourData.getBytes(805699664), "UTF-8");
            }
        } catch (UnsupportedEncodingException ex) {
            return pointList;
        }

        StringTokenizer st2 = new StringTokenizer(points, "\\");
        
        double dx= imageOrientationPatient[0];
        double dy= imageOrientationPatient[4];
        
        while (st2.hasMoreElements()) {
            PivotPoint point = new PivotPoint();
            point.setX(  (Float.parseFloat(st2.nextElement().toString()) - origin[0])/dx  );
            point.setY(  (Float.parseFloat(st2.nextElement().toString()) - origin[1])/dy );
            point.setZ(Float.parseFloat(st2.nextElement().toString()) - origin[2]);
            
            mainBox.verifyZposition(point);
            pointList.add(point);
        }
        return pointList;
    }

    public void setOrigin(double[] origin) {
        // Only the first three values are copied, so the caller's array is not shared.
        this.origin = Arrays.copyOf(origin, 3);
    }

    /**
     * Adds a grid of points, two units apart, that fall inside the outline as truncated to whole
     * numbers, and returns the same list with the outline points still first. The list must not be
     * empty, because z is taken from its first point.
     */
    List<PivotPoint> fillContour2(List<PivotPoint> contour) {
        if (contour == null) {
            return null;
        }
        int[] x = new int[contour.size()];
        int[] y = new int[contour.size()];

        for (int i = 0; i < contour.size(); i++) {
            x[i] = (int) contour.get(i).getX();
            y[i] = (int) contour.get(i).getY();
        }

        Polygon polygon = new Polygon(x, y, contour.size());
        PivotPoint internalPoint;
        double nivel = contour.get(0).getZ();
        int rows = mainBox.getRows();
        int cols = mainBox.getCols();
        int resolution = mainBox.getResolution();

        for (double i = 0; i < rows * resolution; i += 2) {
            for (double j = 0; j < cols * resolution; j += 2) {
                if (polygon.contains(i, j)) {
                    internalPoint = new PivotPoint(i, j, nivel);
                    contour.add(internalPoint);
                }
            }
        }
        return contour;
    }

    /**
     * Appends the points of a grid over the outline's bounding box, two pixel spacings apart, that
     * lie inside the outline, and returns the same list. outline is a copy, so the inside test
     * always uses the original border while points are being added. An empty list fails on get(0).
     */
    List<PivotPoint> fillContour3(List<PivotPoint> contour) {
        if (contour == null) {
            return null;
        }
        double xmin, ymin, xmax, ymax;
        // All four bounds start at MAX_VALUE; the next line resets the two maxima to -MAX_VALUE so
        // the first point sets all four.
        xmin = ymin = xmax = ymax = Float.MAX_VALUE;        
        xmax = ymax = -Float.MAX_VALUE;
        List<PivotPoint> outline = new ArrayList<>(contour);
        for(PivotPoint point : contour){
            xmin = Math.min(xmin, point.getX());
            ymin = Math.min(ymin, point.getY());
            xmax = Math.max(xmax, point.getX());
            ymax = Math.max(ymax, point.getY());
        }
        double[] ps = mainBox.getDicomHeader().getDoubles(Tag.PixelSpacing);
        double k = contour.get(0).getZ();
        System.out.print(contour.size());
            
        for (double i = xmin; i < xmax; i += 2*ps[0]) {
            for (double j = ymin; j < ymax; j += 2*ps[1]) {
                PivotPoint p = new PivotPoint(i, j, k);
                if (SetUtil.isInsidePolygon(outline, p)) {
                    contour.add(p);
                }
            }
        }
        
        return contour;
    }

    /**
     * Returns the first point not yet marked that lies within 5 units (x and y only) of any point
     * collected so far, and marks it, or returns null when there is none. mark runs parallel to
     * existingPoints.
     */
    PivotPoint findNeighbor(PivotPoint chosen, List<PivotPoint> existingPoints, List<PivotPoint> vizinhos, boolean[] mark) {
        PivotPoint checando;
        for (int i = 0; i < existingPoints.size(); i++) {
            if (!mark[i]) {
                checando = existingPoints.get(i);
                for (PivotPoint possivelVizinho : vizinhos) {
                    if (calcDist(checando, possivelVizinho) <= 5) {
                        mark[i] = true;
                        return checando;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Grows vizinhos one neighbour at a time until nothing more is within reach, which collects a
     * whole chain of points spaced 5 or less apart. It returns the same list it was given.
     */
    List<PivotPoint> findPolygon(PivotPoint chosen, List<PivotPoint> existingPoints, List<PivotPoint> vizinhos, boolean[] mark) {
        PivotPoint neighbor;
        do {
            neighbor = findNeighbor(chosen, existingPoints, vizinhos, mark);
            if (neighbor != null) {
                vizinhos.add(neighbor);
            }
        } while (neighbor != null);
        return vizinhos;
    }

    /**
     * True when every point of the indexed contour lies inside at least one other contour.
     * Contours are skipped by identity, so an equal copy of the list in another slot still counts
     * as another contour.
     */
    boolean isInternal(int index, List<List<PivotPoint>> contours) {
        List<PivotPoint> maybeInternal = contours.get(index);
        boolean internal;
        for (List<PivotPoint> contour : contours) {
            if (contour == maybeInternal) {
                continue;
            }
            internal = true;
            for (PivotPoint p : maybeInternal) {
                if (!SetUtil.isInsidePolygon(contour, p)) {
                    internal = false;
                    break;
                }
            }
            if (internal) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same test as the index form, for a list passed directly.
     */
    boolean isInternal(List<PivotPoint> maybeInternal, List<List<PivotPoint>> contours) {
        boolean internal;
        for (List<PivotPoint> l : contours) {
            if (l == maybeInternal) {
                continue;
            }
            internal = true;
            for (PivotPoint p : maybeInternal) {
                if (!SetUtil.isInsidePolygon(l, p)) {
                    internal = false;
                    break;
                }
            }
            if (internal) {
                return true;
            }
        }

        return false;
    }

    /**
     * Splits points into clusters whose members are chained by steps of 5 units or less. Example:
     * points near (0,0) and points near (100,100) form two clusters. A cluster of 5 points or
     * fewer is not returned, but its points are still removed, so every round makes progress. The
     * input list is not modified.
     */
    List<List<PivotPoint>> findSeparatedPolygons(List<PivotPoint> list) {
        List<PivotPoint> allPointsTogether = new ArrayList<>();
        for (PivotPoint pp : list) {
            allPointsTogether.add(pp);
        }

        List<List<PivotPoint>> polygons = new ArrayList<>();

        List<PivotPoint> polygon;
        do {
            List<PivotPoint> vizinhos = new ArrayList<>();
            PivotPoint chosen = null;
            if (allPointsTogether != null && allPointsTogether.size() > 0) {
                vizinhos.add(allPointsTogether.get(0));
                chosen = allPointsTogether.get(0);
            } else {
                return polygons;
            }

            boolean[] mark = new boolean[allPointsTogether.size()];
            for (boolean b : mark) {
                b = false;
            }
            // Each round starts from the first point left over, which is the cluster seed.
            mark[0] = true;

            polygon = findPolygon(chosen, allPointsTogether, vizinhos, mark);
            if (polygon != null && polygon.size() > 5) {
                polygons.add(polygon);
            }

            for (PivotPoint pp : vizinhos) {
                allPointsTogether.remove(pp);
            }
        } while (allPointsTogether.size() > 0 && polygon != null);

        return polygons;
    }

    public void addGeneratedPoints(ROI roi, List<PivotPoint> pointList, DicomObject dicom) {
        // A null ROI or an empty point list changes nothing.
        if (roi == null || pointList.isEmpty()) {
            return;
        }
        // The slice is chosen from the z of the first point.
        int nivel = mainBox.getIndexDicomFile(pointList.get(0).getZ(),false);
        
        List<Contour> contours = getPlotPoints(roi, nivel);
        if (contours.size() == 0) {//vetor vazio
            // With an empty slice, only drawing adds anything. In erase or Ctrl mode there is
            // nothing to subtract from, so the call does nothing.
            if (!eraserClicked && !LyriaRTConfigUtil.isCtrlButtonPressed) { // somente se nao for borracha ou operacao ctrl
                // The slice was empty, so the new empty contour sits at index 0, which
                // updateContourPoints then fills with the closed polyline reduced to its concave
                // hull.
                createNewItemContour(roi, nivel, dicom); // cria um novo contorno para o nivel atual
                pointList = SetUtil.fillPointsPolyline(pointList, true);
                pointList = concaveHull(pointList);
                updateContourPoints(pointList, roi, nivel, 0);
            }
        } else {
            List<Contour> contourRemoved = new ArrayList<>();
            boolean added = false;
            for(Contour c : contours){
                if(!eraserClicked && !LyriaRTConfigUtil.isCtrlButtonPressed){ // somente operacao
                    // Because of the short-circuit ||, once one contour has taken the points the
                    // later contours are not offered them.
                    added = added || ContourUtils.addPoints(c,pointList);
                }else{
                   contourRemoved.addAll(ContourUtils.removePoints(c, pointList));
                }

            }
            // If no contour took the points, they are appended as a new contour. In erase mode
            // this goes into the old list, which updateCountour then replaces with contourRemoved.
            if(!added){
                contours.add(new Contour(pointList));
            }

            if(!eraserClicked && !LyriaRTConfigUtil.isCtrlButtonPressed){ // somente operacao
                updateCountour(contours, roi, nivel);
            }else{
                updateCountour(contourRemoved, roi, nivel);
            }
        }
    }
    
    /**
     * Distance in the x, y plane only; z is ignored.
     */
    private float calcDist(PivotPoint p1, PivotPoint p2){
        return (float)Math.sqrt(Math.pow(p1.getX()-p2.getX(),2)+Math.pow(p1.getY()-p2.getY(),2));
    }
    
    /**
     * More than 4 close pairs from countCloseToNonNeighbors counts as a self-touching outline and
     * sets splitted. Otherwise, as long as no split has happened, this outline is remembered for
     * doOperation.
     */
    private boolean isSplittable(List<PivotPoint> existingPoints, List<PivotPoint> tool){
        int count = countCloseToNonNeighbors(existingPoints);
        if(count > 4){
            splitted = true;
            return true;
        }
        if(!splitted)
            previousExistingPoints = existingPoints;
        return false;
    }
    
    /**
     * Counts ordered pairs whose indices differ by more than 10 and whose points are less than 2
     * units apart. Each touching pair is usually counted twice. Example: if points 3 and 20 lie 1
     * unit apart, both (3,20) and (20,3) count. The outer loop stops before the last index, so
     * that point only appears as j.
     */
    private int countCloseToNonNeighbors(List<PivotPoint> list){
        int count = 0;
        for(int i=0 ; i<list.size()-1 ; i++)
            for(int j=0 ; j<list.size() ; j++){
                if(Math.abs(j-i)>10){
                    float dist = calcDist(list.get(i), list.get(j));
                    if(dist<2.f){
                        count++;
                    }
                }
            }
        return count;
    }
    
    /**
     * Matches on x and y only, so points that differ only in z count as the same point.
     */
    private boolean has(List<PivotPoint> list, PivotPoint element){
        for(int i=0 ; i<list.size() ; i++){
            if(element.getX()==list.get(i).getX() && element.getY()==list.get(i).getY())
                return true;
        }
        return false;
    }
    
    /**
     * True when the indices are within 4 of each other, or when they sit within 5 of opposite ends
     * of a closed outline. Example with size 100: i 2 and j 97 are neighbours because 100 - 97 = 3
     * and i < 5.
     */
    private boolean neighbor(int i, int j, int size){
        if(j-i==0) return true;
        if(i-j==0) return true;
        if(j-i>-5 && j-i<5) return true;
        if(i-j>-5 && i-j<5) return true;
        
        if(size-j<5 && i<5) return true;
        if(size-i<5 && j<5) return true;
        
        
        return false;
    }
    
    /**
     * Without Ctrl it returns the union of outline and tool, optionally reduced to its concave
     * hull. With Ctrl it tries a one-time split of the remembered outline, and otherwise returns
     * outline minus tool.
     */
    private List<PivotPoint> doOperation(List<PivotPoint> existingPoints, List<PivotPoint> tool){
        if (!LyriaRTConfigUtil.isCtrlButtonPressed){// se nao estiver na operacao para subtrair
            splitted = false;
            if(LyriaRTConfigUtil.CLEAR_INSIDE_DRAWING)
                    return concaveHull( SetUtil.union(existingPoints, tool) );
                else return SetUtil.union(existingPoints, tool);
            
        }else{
            if(!splitted && isSplittable(existingPoints,tool)){
                List<PivotPoint> newPolygon1 = new ArrayList<>();
                newPolygon2 = new ArrayList<>();                
                
                int size = previousExistingPoints.size();
                PivotPoint p1;
                PivotPoint p2 = null;
                double dist;
                
                boolean foundSplitPoint = false;
                boolean foundFirstSplitPoint = false;
                int iFirstSplitIndex = -1;
                int jFirstSplitIndex = 999999;
                int iLastSplitIndex = -1;
                int jLastSplitIndex = -1;
                
                // For each point, the first partner within 3 units that is not an index neighbour
                // makes it a split point. The nested ifs with empty else; statements bind each
                // else to the nearest if: before any split point, a point goes to polygon1;
                // between the first split point and the largest partner index, to polygon2; at or
                // after that index, back to polygon1. Split points themselves go to neither piece.
                // has keeps duplicates out.
                for(int i=0 ; i<size ; i++){
                    p1 = previousExistingPoints.get(i);
                    foundSplitPoint = false;
                    for(int j=0 ; j<size ; j++){
                        p2 = previousExistingPoints.get(j);
                        dist = calcDist(p1, p2);
                        if(dist<3.d && !neighbor(i,j,size)){
                            foundSplitPoint=true;
                            if(!foundFirstSplitPoint){
                                foundFirstSplitPoint=true;
                                iFirstSplitIndex = i;
                                jFirstSplitIndex = j;
                            }

                            if(j<jFirstSplitIndex)
                                jFirstSplitIndex=j;

                            if(i-iLastSplitIndex<5)
                                    iLastSplitIndex=i;

                            if(j>jLastSplitIndex) 
                                jLastSplitIndex=j;

                            break;
                                    
                        }
                    }
                    
                    // polygon1 = points before the first split point and after the last one
                    if (!foundSplitPoint)
                        if(!foundFirstSplitPoint)
                            if(!has(newPolygon1,p1)) newPolygon1.add(p1); else;
                        else if(i>iFirstSplitIndex && i<jLastSplitIndex)
                                if(!has(newPolygon2,p1)) newPolygon2.add(p1); else;
                             else if(i>=jLastSplitIndex) if(!has(newPolygon1,p1)) newPolygon1.add(p1); else ;
                                
                }
                
                
                
                // Both pieces are reordered into paths by nearest points, since the walk above can
                // leave gaps where the split points were.
                newPolygon1=SetUtil.sortPointsByClosest(newPolygon1);
                
                newPolygon2=SetUtil.sortPointsByClosest(newPolygon2);
                   return newPolygon1;
                
            }
            
            return SetUtil.difference(existingPoints, tool);
        }
    }

    /**
     * Places points on a circle of radius DIAMETER/2 around origin, in the plane of origin's z.
     * The count is ceil(2πr / MIN_DISTANCE), so neighbours are at most MIN_DISTANCE apart.
     * Example: DIAMETER 10 and MIN_DISTANCE 1 give r 5 and ceil(31.4) = 32 points. The radius does
     * not depend on space. The centre is published to DocumentCanvas.
     */
    public List<PivotPoint> generateSpherePoints(PivotPoint origin, double space, ProfileImageBox.SliceOrientation orientation) {
        this.space = space;
        List<PivotPoint> points = new ArrayList<>();
        double radius = 1.0 * LyriaRTConfigUtil.DIAMETER / 2;
        int pointsNumber = (int) Math.ceil(2 * Math.PI * radius / LyriaRTConfigUtil.MIN_DISTANCE.floatValue());
        double angle;
        double slice = 2 * Math.PI / pointsNumber;
        double newX, newY;
        for (int i = 0; i < pointsNumber; i++) {
            angle = slice * i;
            newX = origin.getX() + radius * Math.cos(angle);
            newY = origin.getY() + radius * Math.sin(angle);
            points.add(new PivotPoint(newX, newY, origin.getZ()));
        }
        DocumentCanvas.circunferenceCenterX = origin.getX();
        DocumentCanvas.circunferenceCenterY = origin.getY();
        return points;
    }

    /**
     * Ellipse centred on the midpoint of p1 and p2. Its rx axis runs along the line p1–p2 with
     * half their distance, and ry, equal to DIAMETER·space/2, runs across it; theta rotates the
     * ellipse onto that line. Example: p1 (0,0), p2 (10,0), DIAMETER 4, space 1 give rx 5, ry 2,
     * theta 0, and the first point at (10,0). The point count is ceil(2π·ry / MIN_DISTANCE), which
     * is 13 here with MIN_DISTANCE 1.
     */
    public List<PivotPoint> generateEllipsePoints(PivotPoint p1, PivotPoint p2, double space, ProfileImageBox.SliceOrientation orientation) {
        this.space = space;
        List<PivotPoint> points = new ArrayList<>();

        PivotPoint c = p1.midPoint(p2);
        double ry = 1.0 * LyriaRTConfigUtil.DIAMETER * space / 2;
        double rx = p1.distance(p2) / 2;

        double theta = Math.atan2((p2.getY() - p1.getY()), (p2.getX() - p1.getX()));

        int pointsNumber = (int) Math.ceil(2 * Math.PI * ry / LyriaRTConfigUtil.MIN_DISTANCE.floatValue());

        double alpha;
        double slice = 2 * Math.PI / pointsNumber;
        double newX, newY;

        for (int i = 0; i < pointsNumber; i++) {
            alpha = slice * i;
            newX = c.getX() + rx * Math.cos(alpha) * Math.cos(theta) - ry * Math.sin(alpha) * Math.sin(theta);
            newY = c.getY() + rx * Math.cos(alpha) * Math.sin(theta) + ry * Math.sin(alpha) * Math.cos(theta);
            points.add(new PivotPoint(newX, newY, c.getZ()));
        }
        DocumentCanvas.circunferenceCenterX = c.getX();
        DocumentCanvas.circunferenceCenterY = c.getY();
        return points;
    }

    /**
     * Uses the configured CONCAVE_HULL_ALPHA as the threshold.
     */
    public static List<PivotPoint> concaveHull(List<PivotPoint> points) {
        return concaveHull(points, LyriaRTConfigUtil.CONCAVE_HULL_ALPHA.intValue());
    }

    /**
     * Builds a JTS MultiPoint from x and y, asks ConcaveHull with the given threshold for the
     * hull, and returns its coordinates. When the hull is a polygon its ring repeats the first
     * coordinate at the end, and so does the result. z is taken from the last input point for
     * every output point. An IndexOutOfBoundsException inside the hull returns the input list
     * unchanged.
     */
    public static List<PivotPoint> concaveHull(List<PivotPoint> points, int concaveHullAlpha) {
        if(points == null || points.size()==0) return new ArrayList<>();
        GeometryFactory fact = new GeometryFactory();
        Coordinate[] coordinates = new Coordinate[points.size()];
        PivotPoint p = null;
        for (int i = 0; i < points.size(); i++) {
            p = points.get(i);
            coordinates[i] = new Coordinate(p.getX(), p.getY());
        }
        MultiPoint gc = fact.createMultiPoint(coordinates);
        ConcaveHull ch = new ConcaveHull(gc, concaveHullAlpha);
        try {
            Geometry concaveHull = ch.getConcaveHull();
            List<PivotPoint> concaveHullList = new ArrayList<>();
            coordinates = concaveHull.getCoordinates();
            for (int i = 0; i < coordinates.length; i++) {
                concaveHullList.add(new PivotPoint(coordinates[i].x, coordinates[i].y, p.getZ()));
            }
            return concaveHullList;
        }catch(java.lang.IndexOutOfBoundsException e){
            System.err.println("erro no concavehull\n"+e);
            return points;
        }
    }
    
    /**
     * Returns the index of the first contour on the slice whose outer z matches the first new
     * point and whose outline intersects the new points, or -1 if there is none. The z values are
     * compared as absolutes within 0.5, so -3 and 3 match. pointList must not be empty.
     */
    private int findPositionInContourNivel(ROI contourn, int nivel, List<PivotPoint> pointList) {
        List<PivotPoint> points = null;

        List<Contour> contourNivel = getPlotPoints(contourn, nivel);
        for (int i = 0; i < contourNivel.size(); i++) {
            points = contourNivel.get(i).getPointsOuter();
            if (points.size() > 0) {
                PivotPoint p = points.get(0);
                if (Math.abs(Math.abs(p.getZ()) - Math.abs(pointList.get(0).getZ())) < 0.5) {
                    if (SetUtil.existIntersection(points, pointList)) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Like the three-argument form, but it prefers a match other than previousPosition. It returns
     * previousPosition only when that is the single match, and -1 when nothing matches.
     */
    private int findPositionInContourNivel(ROI contourn, int nivel, List<PivotPoint> pointList, int previousPosition) {
        Contour points = null;

        List<Contour> contourNivel = getPlotPoints(contourn, nivel);
        int positionDifferentFromPrevious = -1;
        for (int i = 0; i < contourNivel.size(); i++) {
            points = contourNivel.get(i);
            if (points.getPointsOuter().size() > 0) {
                PivotPoint p = points.getPointsOuter().get(0);
                if (Math.abs(Math.abs(p.getZ()) - Math.abs(pointList.get(0).getZ())) < 0.5) {
                    if (SetUtil.existIntersection(points.getPointsOuter(), pointList)) {
                        if (i != previousPosition) {
                            return i;
                        }
                        positionDifferentFromPrevious = i;
                    }
                }
            }
        }
        return positionDifferentFromPrevious;
    }
        
    /**
     * The backup is pushed before the slices are cleared, so goBackStep can restore them. Nothing
     * is saved here.
     */
    public void clearContour(ROI contourn) {
        makeBackUP(contourn);
        roiContourMap.get(contourn).clear();                       
    }

    public void deleteContournNivel(ROI contourn, int nivel) {
        roiContourMap.get(contourn).remove(nivel);
        writeDicomRT();
    }
    
    /**
     * The slice must exist and position must be valid. A slice left with no contours is removed,
     * so isRoiEmpty and getElementsWithData stop counting it. Nothing is saved.
     */
    public void deleteContournPoints(ROI contour, int nivel,int position){
        roiContourMap.get(contour).get(nivel).remove(position);
        //clean list
        if(roiContourMap.get(contour).get(nivel).isEmpty()){
            roiContourMap.get(contour).remove(nivel);
        }
    }
    
    private void updateCountour(List<Contour> contours, ROI roi,int nivel){
        // The i-- keeps the index on the element that moved into the removed slot. Example:
        // [empty, B] removes the empty contour at 0, and i comes back to 0 to check B.
        for(int i=0;i<contours.size();i++)
            if (contours.get(i).getPointsOuter().isEmpty())
                contours.remove(i--);
        // The cleaned list replaces the slice's list, so the caller's list becomes the stored one.
        contours = ContourUtils.verifyContours(contours);
        roiContourMap.get(roi).put(nivel, contours);
        if (!roiModifiedMap.containsKey(roi.getRoiName().toUpperCase())) {
            roiModifiedMap.put(roi.getRoiName().toUpperCase(), new HashMap<Integer, Float>());
        }
        roiModifiedMap.get(roi.getRoiName().toUpperCase()).remove(nivel);        
        writeDicomRT();
    }
    
    /**
     * The slice must exist and hold a contour at position. An empty point list is accepted and
     * leaves an empty contour in place, as deleteVolumeMinimumOf relies on.
     */
    private void updateContourPoints(List<PivotPoint> pointsNivel, ROI contour, int nivel, int position) {
        Contour ctr = new Contour(pointsNivel);
        roiContourMap.get(contour).get(nivel).set(position, ctr);

        if (!roiModifiedMap.containsKey(contour.getRoiName().toUpperCase())) {
            roiModifiedMap.put(contour.getRoiName().toUpperCase(), new HashMap<Integer, Float>());
        }
        roiModifiedMap.get(contour.getRoiName().toUpperCase()).remove(nivel);
        writeDicomRT();
    }
    
    /**
     * Pushes a deep copy of the ROI's slice map, so later edits to its contours do not reach the
     * backup. The redo stack is not touched here.
     */
    public void makeBackUP(ROI contour) {
        Map backupDownTemp = new HashMap<>();
        cloneMap(roiContourMap.get(contour), backupDownTemp);
        backupDown.push(backupDownTemp);
        backupContour = contour;
    }
    
    /**
     * Each Contour is cloned, not shared, so edits to the live map never change a backup.
     */
    private void cloneMap(Map<Integer, List<Contour>> origin, Map<Integer, List<Contour>> destiny){
        for (Entry<Integer, List<Contour>> entry : origin.entrySet()) {
            List<Contour> dicomList = new ArrayList<>();
            for (Contour dcm : entry.getValue()) {
                dicomList.add(dcm.clone());
            }
            destiny.put(new Integer(entry.getKey()), dicomList);
        }
    }

    private void createNewItemContourByClone(ROI origin, ROI destiny, int nivel, List<PivotPoint> newPoints) {
    }

    /**
     * The inverse of decodePoints: a flat array x, y, z per point, 3n values long. Example: x 50,
     * cosine 1 and origin[0] -250.4 give -200.4.
     */
    private double[] encodePoints(List<PivotPoint> pointsNivel) {
        double[] points = new double[pointsNivel.size() * 3];
        int i = 0;
        
        double dx= imageOrientationPatient[0];
        double dy= imageOrientationPatient[4];
        
        for (PivotPoint p : pointsNivel) {
            points[i++] = p.getX()*dx + origin[0];
            points[i++] = p.getY()*dy + origin[1];
            points[i++] = p.getZ() + origin[2];
        }
        return points;
    }

/**
 * Reads the header of the slice's image file. If that fails, it falls back to the first image file
 * that exists. An IOException from the fallback reaches updateDicomRT, which skips only this
 * contour. The outer outline comes first, then each non-empty inner outline, all referencing the
 * same image.
 */
private List<DicomObject> convertContourToDicom(Contour contour, int index) throws IOException{
    List<DicomObject> dicoms = new ArrayList<>();
    DicomObject dcm;
    try{
        dcm = DicomUtils.getDicomObject(mainBox.getFile(index),Tag.PixelData);
    } catch (IOException ex) {
        // fall back to the first existing image file
        File fl = null;
        for (File file : mainBox.getFiles()) {
            if (file.exists()) {
            fl = file;
            break;
            }
        }
        dcm = DicomUtils.getDicomObject(fl,Tag.PixelData);
    }
      
        dicoms.add(convertPointsToDicom(contour.getPointsOuter(),dcm));
        for(List<PivotPoint> list : contour.getPointsInner())
            if(!list.isEmpty())
                dicoms.add(convertPointsToDicom(list,dcm));
        return dicoms;
}
   
    /**
     * Builds one contour item: the text CLOSED_PLANAR, the point count, the encoded points under
     * the tag that decodePoints reads, and a reference to the image's SOP class and instance.
     */
    private DicomObject convertPointsToDicom(List<PivotPoint> points, DicomObject dicom){
        DicomObject dicomContour = new BasicDicomObject();
        dicomContour.putString(805699650, VR.AE, "CLOSED_PLANAR");
        dicomContour.putInt(805699654, VR.IS, points.size());
        dicomContour.putDoubles(805699664, VR.DS, encodePoints(points));
        DicomElement contourImgSeq = dicomContour.putSequence(Tag.ContourImageSequence);
        DicomObject contourImg = new BasicDicomObject();
        contourImg.putString(Tag.ReferencedSOPClassUID, VR.UI, dicom.getString(Tag.SOPClassUID));
        contourImg.putString(Tag.ReferencedSOPInstanceUID, VR.UI, dicom.getString(Tag.SOPInstanceUID));
        contourImgSeq.addDicomObject(contourImg);
        return dicomContour;
    }

    /**
     * Creates the slice list when needed, appends an empty Contour, and returns its index.
     * Example: a slice that already holds 2 contours gets index 2. The caller must fill that
     * index, usually through updateContourPoints.
     */
    private int createNewItemContour(ROI contour, int nivel, DicomObject dicom) {
        if (!roiContourMap.get(contour).containsKey(nivel)) {
            roiContourMap.get(contour).put(nivel, new ArrayList<Contour>());
        }
        
        roiContourMap.get(contour).get(nivel).add(new Contour( new ArrayList<PivotPoint>()));
        
        return roiContourMap.get(contour).get(nivel).size() - 1;
    }

    /**
     * Removes the points within DIAMETER/2 of pOrg. In place of each removed point it inserts the
     * points where the circle meets the line from pOrg through it, keeping only those inside the
     * original outline. The inside test uses the copy, because the list changes while it is
     * walked. ListIterator.add inserts behind the cursor, so inserted points are not visited
     * again.
     */
    private void erasePointsInCicle(List<PivotPoint> points, PivotPoint pOrg, ProfileImageBox.SliceOrientation orientation) {
        List<PivotPoint> originalList = new ArrayList<>(points);
        ListIterator<PivotPoint> it = points.listIterator();
        PivotPoint pEval = null;
        while (it.hasNext()) {
            pEval = it.next();
            if (pEval.distance(pOrg) <= LyriaRTConfigUtil.DIAMETER / 2) {
                it.remove();
                for (PivotPoint nPoint : intersectionCircleLine(pOrg, LyriaRTConfigUtil.DIAMETER / 2, pEval)) {
                    if (SetUtil.isInsidePolygon(originalList, nPoint)) {
                        it.add(nPoint);
                    }
                }
            }
        }
    }

    /**
     * Both points where the line through the circle's centre pOrg and pEval crosses the circle of
     * radius radio. They are therefore pOrg ± radio along that direction. Example: pOrg (0,0),
     * pEval (2,0), radio 1 give (-1,0) and (1,0). pEval must differ from pOrg in x, because y
     * divides by a - p. Both points take pOrg's z.
     */
    public static PivotPoint[] intersectionCircleLine(PivotPoint pOrg, double radio, PivotPoint pEval) {
        PivotPoint p1 = new PivotPoint();
        PivotPoint p2 = new PivotPoint();
        p1.setZ(pOrg.getZ());
        p2.setZ(pOrg.getZ());

        double a = pOrg.getX();
        double b = pOrg.getY();
        double p = pEval.getX();
        double q = pEval.getY();
        double r = radio;

        double x_1 = a * a - 2 * a * p + b * b - 2 * b * q + p * p + q * q;
        double x_2 = Math.sqrt(r * r * Math.pow(a - p, 2) * x_1);
        double x = (a * a * a - x_2 - 2 * a * a * p + a * b * b - 2 * a * b * q + a * p * p + a * q * q)
                / (x_1);
        double y = (a * a * a * b - b * x_2 + q * x_2 - 3 * a * a * b * p + a * b * b * b - 2 * a * b * b * q + 3 * a * b * p * p + a * b * q * q - b * b * b * p + 2 * b * b * p * q - b * p * p * p - b * p * q * q)
                / (x_1 * (a - p));
        p1.setX(x);
        p1.setY(y);

        x = (a * a * a + x_2 - 2 * a * a * p + a * b * b - 2 * a * b * q + a * p * p + a * q * q)
                / (x_1);
        y = (a * a * a * b + b * x_2 - q * x_2 - 3 * a * a * b * p + a * b * b * b - 2 * a * b * b * q + 3 * a * b * p * p + a * b * q * q - b * b * b * p + 2 * b * b * p * q - b * p * p * p - b * p * q * q)
                / (x_1 * (a - p));
        p2.setX(x);
        p2.setY(y);

        return new PivotPoint[]{p1, p2};
    }

    public List<ROI> getSelectedToVisualizationElements() {
        List<ROI> selectedL = new ArrayList<>();

        for (Entry<ROI, Boolean> entry : selectedVisualizationROI.entrySet()) {
            if (entry.getValue()) {
                selectedL.add(entry.getKey());
            }
        }
        return selectedL;
    }

    /**
     * An ROI counts when it has any slice key, even one holding an empty list.
     */
    public Set<ROI> getElementsWithData() {
        Set<ROI> setElements = new HashSet<>();
        for (ROI roi : roiContourMap.keySet()) {
            if (roiContourMap.get(roi).keySet().size() != 0) {
                setElements.add(roi);
            }
        }
        return setElements;
    }
    
    public boolean isRoiEmpty(ROI roi){
        return roiContourMap.get(roi).keySet().size() == 0;
    }

    public boolean isSelectedToVisualization(ROI contour) {
        // Unboxes the stored flag, so an ROI that was never registered throws
        // NullPointerException.
        return this.selectedVisualizationROI.get(contour);
    }

    public void setSelectedToVisualization(ROI contour, boolean value) {
        this.selectedVisualizationROI.put(contour, value);
    }

    /**
     * Switches saving off until afterOperation, so a batch of edits writes the file once. The
     * calls must not nest: a second beforeOperation would store true as the saved flag, and the
     * outer afterOperation would then leave saving off.
     */
    public void beforeOperation() {
        onlyVisualizationTmp = onlyVisualization;
        onlyVisualization = true;
    }

    public void afterOperation() {
        onlyVisualization = onlyVisualizationTmp;
        // Puts the saved flag back and saves once, which writes nothing if saving was already off
        // before beforeOperation.
        writeDicomRT(); //salva arquivo apenas no final
    }

    /**
     * Corner cutting on every outer outline of the slice: each edge, including the closing edge
     * from last point to first, gives points at 1/4 and 3/4 of its length, so the point count
     * doubles. Example: edge (0,0) to (4,0) gives (1,0) and (3,0). Contours are changed in place
     * with no backup, and an empty outline fails on get(-1).
     */
    public void contourSmoothing(ROI roi, int nivel){
        beforeOperation();
        List<Contour> contourList = getPlotPoints(roi, nivel);
        for(Contour ctr : contourList){
            List<PivotPoint> newPoints = new ArrayList<>();
            List<PivotPoint> actualPoints = ctr.getPointsOuter();
            PivotPoint pp1,pp2;
            double dx,dy;
            for(int i=0 ; i<actualPoints.size()-1 ; i++){
                pp1 = actualPoints.get(i);
                pp2 = actualPoints.get(i+1);
                dx = (pp1.getX()-pp2.getX())/4;
                dy = (pp1.getY()-pp2.getY())/4;
                newPoints.add(new PivotPoint(pp1.getX()-dx, pp1.getY()-dy, pp1.getZ()));
                newPoints.add(new PivotPoint(pp1.getX()-3*dx,pp1.getY()-3*dy,pp1.getZ()));
            }
            pp1 = actualPoints.get(actualPoints.size()-1);
            pp2 = actualPoints.get(0);
            dx = (pp1.getX()-pp2.getX())/4;
            dy = (pp1.getY()-pp2.getY())/4;
            newPoints.add(new PivotPoint(pp1.getX()-dx, pp1.getY()-dy, pp1.getZ()));
            newPoints.add(new PivotPoint(pp1.getX()-3*dx,pp1.getY()-3*dy,pp1.getZ()));
            ctr.setPointsOuter(newPoints);
        }
        afterOperation();
    }
    
    /**
     * Fills the gaps between consecutive slices that have contours. Example: slices 10 and 14
     * leave 3 missing slices, which are filled when 3 ≤ INTERPOLATION_MAX_NIVEL or noIntervals is
     * true. The ROI needs at least one slice with contours, or get(0) fails.
     */
    public void interpolateNivel(ROI contourn, boolean noIntervals) {
        beforeOperation();
        Map<Integer, List<Contour>> nivelMap = getAllPlotPoints(contourn);
        List<Integer> nivelList = new ArrayList(nivelMap.keySet());
        Collections.sort(nivelList);
        
        // totalValue is the span of slices, while actualValue grows once per pair. Example: slices
        // 10 and 14 give a total of 4 and a single update.
        totalValue = Math.abs(nivelList.get(0)-nivelList.get(nivelList.size()-1));
        actualValue = 0;
        
        Iterator<Integer> it = nivelList.iterator();
        int p1 = it.next();
        int p2;
        int numberOfNivels = 0;
        while(it.hasNext()){
            p2 = it.next();
            numberOfNivels = Math.abs(p2-p1)-1;
            if(numberOfNivels > 0){
                if(numberOfNivels <= LyriaRTConfigUtil.INTERPOLATION_MAX_NIVEL || noIntervals){
                    generateMiddleNivels(contourn,nivelMap.get(p1),nivelMap.get(p2),numberOfNivels);
                }
            }
            p1=p2;
            
            if(performTaskUpdatedListener != null)
                performTaskUpdatedListener.updatedMessage(++actualValue, totalValue,LyriaLanguage.getString("lyria.gui.GUIRTView.operation.interpolation"));
        }
        afterOperation();
    }
    
    /**
     * Only pairs of outlines that intersect are interpolated. Each point of polygon1 is matched to
     * its nearest point in polygon2, and intermediate points are spaced evenly from the point with
     * the lower z. Example: x 2 and 8 with 2 intervals give 4 and 6. z advances from the lower z
     * by the absolute slice spacing.
     */
    private void generateMiddleNivels(ROI contourn, List<Contour> iNivel, List<Contour> eNivel, int intervals) {
        for (Contour polygon1 : iNivel) {
            for (Contour polygon2 : eNivel) {
                if (SetUtil.existIntersection(polygon1.getPointsOuter(), polygon2.getPointsOuter())) {
                    //Intercessao
                    List<List<PivotPoint>> newPoints = new ArrayList<>();
                    // One point list per missing slice, filled as polygon1 is walked so each keeps
                    // polygon1's order.
                    for (int i = 0; i < intervals; i++) {
                        newPoints.add(new ArrayList<PivotPoint>());
                    }
                    //busca os pontos mais proximos do outro nivel e gera os pontos intermediarios a partir de p1
                    for (PivotPoint p1 : polygon1.getPointsOuter()) {
                        PivotPoint p2 = nearestPoint(p1, polygon2.getPointsOuter());
                        // x and y go from the point with the lower z, as z does.
                        PivotPoint lo = p1.getZ() <= p2.getZ() ? p1 : p2, hi = lo == p1 ? p2 : p1;
                        double x, y, z;
                        for (int i = 0; i < intervals; i++) {
                            x = lo.getX() + (i + 1) * (hi.getX() - lo.getX()) / (intervals + 1);
                            y = lo.getY() + (i + 1) * (hi.getY() - lo.getY()) / (intervals + 1);
                            // z moves from the lower z by whole slice spacings, which is what lets
                            // addGeneratedPoints map each list to its own slice.
                            z = Math.min(p1.getZ(), p2.getZ()) + (i + 1) * Math.abs(mainBox.getDimensionSpacing()[2]);
                            PivotPoint p = new PivotPoint(x, y, z);
                            newPoints.get(i).add(p);
                        }
                    }
                    for (int i = 0; i < intervals; i++) {                        
                        // Each list goes through addGeneratedPoints, so an empty intermediate
                        // slice gets the hull of the list, and a slice that already has contours
                        // merges with it.
                        addGeneratedPoints(contourn, newPoints.get(i), mainBox.getDicomHeader());
                    }

                } 
            }
        }

    }

    /**
     * Finds the closest point in x and y: each candidate is given point's z before measuring.
     * Returns null for an empty list.
     */
    private PivotPoint nearestPoint(PivotPoint point, List<PivotPoint> pointList) {
        double distance = Float.MAX_VALUE;
        PivotPoint nPoint = null;
        double tmpDistance;
        for (PivotPoint p : pointList) {
            tmpDistance = point.distance(new PivotPoint(p.getX(), p.getY(), point.getZ()));
            if (tmpDistance < distance) {
                nPoint = p;
                distance = tmpDistance;
            }
        }
        return nPoint;
    }
 
    public void copyScaleROI(ROI origin, ROI destinty,double xRight, double xLeft, double yRight, double yLeft, double zUp, double zDown){
        Map<Integer, List<Contour>> originPoints = getAllPlotPoints(origin);
        copyScaleROI(originPoints,destinty,xRight,xLeft,yRight,yLeft,zUp,zDown);
    }
    
    /**
     * Returns a scaled copy of the slice map: each outer outline is pushed out around its centre
     * of gravity by the margin for its quadrant, then the first and last slices are copied onto
     * neighbouring slices within zDown and zUp. The input is not changed, and an empty map gives
     * an empty map.
     */
    public Map<Integer, List<Contour>> copyScaleROI(Map<Integer, List<Contour>> originPoints,double xRight, double xLeft, double yRight, double yLeft, double zUp, double zDown) {
        Map<Integer, List<Contour>> destinyPoints = new HashMap<>();
        int min=Integer.MAX_VALUE;
        int max=Integer.MIN_VALUE;
        for (Entry<Integer, List<Contour>> entry : originPoints.entrySet()) {
            int nivel = entry.getKey();
            destinyPoints.put(nivel, new ArrayList<Contour>());
            min = Integer.min(min, nivel);
            max = Integer.max(max, nivel);
            for (Contour contour : entry.getValue()) {
                PivotPoint cnt = SetUtil.centerOfGravity(contour.getPointsOuter());
                List<PivotPoint> newPoints = new ArrayList<>();
                for (int j = 0; j < contour.getPointsOuter().size(); j++) {
                    PivotPoint p = contour.getPointsOuter().get(j).clone();
                    // The point is shifted by the centre of gravity before the polar conversion
                    // and by its negative afterwards, so the scaling works around that centre.
                    p.translate(cnt);
                    double[] pc = p.convertPivotPointToPolarCoord(p);
                    PivotPoint point = null;
                    // The polar angle picks the pair of margins: [-π, -π/2) uses xLeft and yRight,
                    // [-π/2, 0) xRight and yRight, [0, π/2) xRight and yLeft, and the rest xLeft
                    // and yLeft.
                    if (pc[1] >= -Math.PI && pc[1] < -Math.PI / 2) {
                        point = calculateEllipsePoint(p, pc[0], pc[1], xLeft, yRight);
                    } else if (pc[1] >= -Math.PI / 2 && pc[1] < 0) {
                        point = calculateEllipsePoint(p, pc[0], pc[1], xRight, yRight);
                    } else if (pc[1] >= 0 && pc[1] < Math.PI / 2) {
                        point = calculateEllipsePoint(p, pc[0], pc[1], xRight, yLeft);
                    } else {
                        point = calculateEllipsePoint(p, pc[0], pc[1], xLeft, yLeft);
                    }
                    point.translate(new PivotPoint(-cnt.getX(), -cnt.getY(), 0));
                    // Every scaled point takes the centre's z, so the new outline stays flat on
                    // its slice.
                    point.setZ(cnt.getZ());
                    newPoints.add(point);
                }
                destinyPoints.get(nivel).add(new Contour( newPoints ));
            }
        }
        
        if(min == Integer.MAX_VALUE)//lista vazia
            return destinyPoints;
        int pos=-1;
        int nivel;
        // Copies the lowest slice downwards while the z distance stays within zDown. Example:
        // spacing 3 and zDown 7 add the slices 3 and 6 away and stop at 9.
        while(min+pos >= 0){
             nivel = min+pos;
            if(validPosition(nivel) && Math.abs(mainBox.getZPositionFromFile(nivel)-mainBox.getZPositionFromFile(min))<=zDown)
                destinyPoints.put(nivel, changeNivel(destinyPoints.get(min), nivel));
            else 
                break;
            pos--;
        }

        pos=1;
        // The same upwards from the highest slice with zUp. validPosition stops the walk at the
        // last file.
        while(max+pos <= mainBox.getFiles().size()){
            nivel = max+pos;
            if(validPosition(nivel) && Math.abs(mainBox.getZPositionFromFile(nivel)-mainBox.getZPositionFromFile(max))<=zUp)
                destinyPoints.put(nivel, changeNivel(destinyPoints.get(max), nivel));
            else 
                break;
            pos++;
        }
        return destinyPoints;        
    }
    
    /**
     * A slice index is valid when 0 ≤ nivel < fileCount.
     */
    private boolean validPosition(int nivel){
        return nivel<mainBox.fileCount() && nivel>-1;
    }

    /**
     * Copies only the outer outlines, each point cloned with the new slice's z. Inner outlines are
     * not carried over.
     */
    private List<Contour> changeNivel(List<Contour> contour, int newNivel) {
        double z = mainBox.getZPositionFromFile(newNivel);
        List<Contour> newPoints = new ArrayList<>();
        for (Contour list : contour) {
            List<PivotPoint> newContour = new ArrayList<>();
            for (PivotPoint point : list.getPointsOuter()) {
                PivotPoint pp = point.clone();
                pp.setZ(z);
                newContour.add(pp);
            }
            newPoints.add(new Contour(newContour));
        }
        return newPoints;       
    }    

    /**
     * Same scaling as the map form, but each scaled outline is appended to destiny on its slice
     * through createNewItemContour and updateContourPoints. Any exception skips only that contour.
     * Each update saves unless saving has been switched off.
     */
    public void copyScaleROI(Map<Integer, List<Contour>> originPoints, ROI destiny, double xRight, double xLeft, double yRight, double yLeft, double zUp, double zDown){
        int min=Integer.MAX_VALUE;
        int max=Integer.MIN_VALUE;
        for (Entry<Integer, List<Contour>> entry : originPoints.entrySet()) {            
            int nivel = entry.getKey();
            min = Integer.min(min, nivel);
            max = Integer.max(max, nivel);
            for (Contour contour : entry.getValue()) {
                PivotPoint cnt = SetUtil.centerOfGravity(contour.getPointsOuter());
                List<PivotPoint> newPoints = new ArrayList<>();
                for (int j = 0; j < contour.getPointsOuter().size(); j++) {
                    PivotPoint p = contour.getPointsOuter().get(j).clone();                    
                    p.translate(cnt);
                    double[] pc = p.convertPivotPointToPolarCoord(p);
                    PivotPoint point = null;
                    if (pc[1] >= -Math.PI && pc[1] < -Math.PI / 2) {
                        point = calculateEllipsePoint(p, pc[0], pc[1], xLeft, yRight);
                    } else if (pc[1] >= -Math.PI / 2 && pc[1] < 0) {
                        point = calculateEllipsePoint(p, pc[0], pc[1], xRight, yRight);
                    } else if (pc[1] >= 0 && pc[1] < Math.PI / 2) {
                        point = calculateEllipsePoint(p, pc[0], pc[1], xRight, yLeft);
                    } else {
                        point = calculateEllipsePoint(p, pc[0], pc[1], xLeft, yLeft);
                    }
                    
                    point.translate(new PivotPoint(-cnt.getX(),-cnt.getY(), 0 ));
                    point.setZ( cnt.getZ() );
                    newPoints.add(point);
                }
                
                try {
                    int indexFile = mainBox.getIndexDicomFile( newPoints.get(0).getZ() ,false);
                    int position = createNewItemContour(destiny, nivel, DicomUtils.getDicomObject(mainBox.getFiles().get(indexFile)));
                    updateContourPoints(newPoints, destiny, nivel, position);
                } catch (Exception e) {
                    System.err.println(e);
                }                
            }
        }
        
        if(min == Integer.MAX_VALUE)//lista vazia
            return;
        // The extension reads destiny after the writes above, so contours destiny already had on
        // the first and last slices are copied too.
        Map<Integer, List<Contour>> roiPoints = getAllPlotPoints(destiny);
        int pos=-1;
        int nivel;
        while(min+pos >= 0){
            nivel = min+pos;
            if(Math.abs(mainBox.getZPositionFromFile(nivel)-mainBox.getZPositionFromFile(min))<=zDown)
                createContourInNivel(destiny, nivel, roiPoints.get(min));
            else 
                break;
            pos--;
        }

        pos=1;
        while(max+pos <= mainBox.getFiles().size()){
            nivel = max+pos;
            if(validPosition(nivel) && Math.abs(mainBox.getZPositionFromFile(nivel)-mainBox.getZPositionFromFile(max))<=zUp)
                createContourInNivel(destiny, nivel, roiPoints.get(max));
            else 
                break;
            pos++;
        }
    }
    
    /**
     * Appends clones of the outer outlines to the slice with that slice's z. Existing contours
     * there stay. Each append saves unless saving has been switched off.
     */
    private void createContourInNivel(ROI destinty, int nivel, List<Contour> contourInNivel) {
        double z = mainBox.getZPositionFromFile(nivel);
        PivotPoint point;
        DicomObject dicom = null;
        try {
            dicom = DicomUtils.getDicomObject(mainBox.getFiles().get(nivel));
        } catch (IOException e) {
            System.err.println(e);
        }
        for (Contour contour : contourInNivel) {
            List<PivotPoint> newContour = new ArrayList<>();
            for (int i = 0; i < contour.getPointsOuter().size(); i++) {
                point = contour.getPointsOuter().get(i).clone();
                point.setZ(z);
                newContour.add(point);
            }
            int position = createNewItemContour(destinty, nivel, dicom);
            updateContourPoints(newContour, destinty, nivel, position);
        }
    }

    /**
     * Polar radius of an ellipse with semi-axes a = pA + radio along x and b = pB + radio along y:
     * r = ab / √((a·sinθ)² + (b·cosθ)²). Example: radio 10, pA 2, pB 0 give 12 at θ 0 and 10 at θ
     * π/2. A NaN or infinite r falls back to radio.
     */
    private PivotPoint calculateEllipsePoint(PivotPoint point, double radio, double tetha, double pA, double pB) {
        double a = pA+radio;
        double b = pB+radio;
        double r = a*b/Math.sqrt(Math.pow(a*Math.sin(tetha), 2)+Math.pow(b*Math.cos(tetha),2));
        if(Double.isNaN(r) || Double.isInfinite(r))
            r=radio;
        return point.convertPolarCoordToPivotPoint(r, tetha, point.getZ());
    }

    /**
     * Only when backupContour is registered and the undo stack is not empty: it pushes a copy of
     * the current state for redo, puts the popped state in place, notifies the listener and saves.
     */
    public void goBackStep() {
        if (roiContourMap.containsKey(backupContour) && !backupDown.empty()) {
            Map backupUpTemp = new HashMap<>();
            cloneMap(roiContourMap.get(backupContour), backupUpTemp);
            backupUp.push(backupUpTemp);
            roiContourMap.replace(backupContour, backupDown.pop());
            if (goBackListener != null) {
                goBackListener.afterGoBackPress();
            }
            writeDicomRT();
        }
    }

    /**
     * Mirror of goBackStep: it pushes the current state for undo and restores from the redo stack.
     * It also notifies through afterGoBackPress.
     */
    public void goUpStep() {
        if (roiContourMap.containsKey(backupContour) && !backupUp.empty()) {
            Map backupTemp = new HashMap<>();
            cloneMap(roiContourMap.get(backupContour), backupTemp);
            backupDown.push(backupTemp);
            roiContourMap.replace(backupContour, backupUp.pop());
            if (goBackListener != null) {
                goBackListener.afterGoBackPress();
            }
            writeDicomRT();
        }
    }

    public void setGoBackListener(GoBackListener goBackListener) {
        this.goBackListener = goBackListener;
    }

    /**
     * DIAMETER stops at 100. The configuration is saved on every call, even when the value does
     * not change.
     */
    public void increaseArea() {
        if (LyriaRTConfigUtil.DIAMETER < 100) {
            LyriaRTConfigUtil.DIAMETER++;
        }
        LyriaRTConfigUtil.save();
    }

    /**
     * DIAMETER stops at 1. The configuration is saved on every call.
     */
    public void decreaseArea() {
        if (LyriaRTConfigUtil.DIAMETER > 1) {
            LyriaRTConfigUtil.DIAMETER--;
        }
        LyriaRTConfigUtil.save();
    }

    public int getDiameterArea() {
        return LyriaRTConfigUtil.DIAMETER;
    }
    
    /**
     * Returns the first ROI whose name equals BODY_NAME in key-set order, or null.
     */
    public ROI getBody(){
        for(ROI structure : getStructures()){
            if(structure.roiName.equals(LyriaRTConfigUtil.BODY_NAME)){
                return structure;
            }
        }
        return null;
    }

    /**
     * Only a null argument creates and registers a body ROI, typed EXTERNAL and colored green.
     */
    public void generateBody(ROI bd){
        if(bd==null){
            ROI body = new ROI(roiInstanceUID);
            body.setRoiName(LyriaRTConfigUtil.BODY_NAME);
            body.setRoiType(ROI.RoiType.EXTERNAL);
            body.setColor(Color.GREEN);
            addRoi(body);
        }else{
            ROI body = bd;
        }
    }
    
    /**
     * The new ORGAN ROI keeps the random color its constructor picks.
     */
    public void generateOAR(String name){
        ROI body = new ROI(roiInstanceUID);
        body.setRoiName(name);
        body.setRoiType(ROI.RoiType.ORGAN);
        addRoi(body);
    }
    
    public void generateOAR(TemplateResult tr){
        if(tr.getCb().isSelected()){
            ROI body = new ROI(roiInstanceUID);
            body.setRoiName(tr.getName());
            body.setRoiType(tr.getType());
            body.setColor(tr.getColor());
            addRoi(body);
        }
    }
    
    /**
     * Each entry holds a set operation, six margins and an ROI. The ROI's contours are scaled with
     * the margins in the order xRight, xLeft, yRight, yLeft, zUp, zDown, then combined with the
     * running result. The first entry meets an empty map, so UNION yields that ROI, while
     * DIFFERENCE and INTERSECION yield nothing.
     */
    public Map<Integer, List<Contour>> applyListOperations(List<RoiOperationsGUI.Entry<RoiOperationsGUI.Entry<SetUtil.SetOperation, int[]>,ROI>> operationList){
        totalValue = operationList.size();
        actualValue = 0;
        Map<Integer, List<Contour>> destinyPoints = new HashMap<>();
        
        for(RoiOperationsGUI.Entry<RoiOperationsGUI.Entry<SetUtil.SetOperation, int[]>,ROI> operation : operationList){
            ROI roi = operation.getValue();
            
            Map<Integer, List<Contour>> roiPoints = getAllPlotPoints(roi);
            int[] expantion = operation.getKey().getValue();
            SetUtil.SetOperation setOperation = operation.getKey().getKey();
            roiPoints = copyScaleROI(roiPoints,  expantion[0],  expantion[1],  expantion[2],  expantion[3],  expantion[4],  expantion[5]);
            destinyPoints = applySetOperation(destinyPoints, roiPoints, setOperation);
            
            if(performTaskUpdatedListener != null)performTaskUpdatedListener.updatedMessage(++actualValue, totalValue,setOperation.name());
        }
        
        return destinyPoints;
    }
    
    /**
     * Same folding without scaling: each ROI is combined with the running result in list order.
     */
    public Map<Integer, List<Contour>> applyListOperation(List<RoiOperationsGUI.Entry<SetUtil.SetOperation,ROI>> operationList){
        Map<Integer, List<Contour>> destinyPoints = new HashMap<>();
        
        for(RoiOperationsGUI.Entry<SetUtil.SetOperation,ROI> entry : operationList){
            destinyPoints = applySetOperation(destinyPoints, getAllPlotPoints(entry.getValue()), entry.getKey());
        }
        
        return destinyPoints;
    }
    
    /**
     * Each resulting slice is appended to destiny with that slice's z, and existing contours there
     * stay.
     */
    public void applyListOperation(List<RoiOperationsGUI.Entry<SetUtil.SetOperation,ROI>> operationList, ROI destiny){
        Map<Integer, List<Contour>> destinyPoints = applyListOperation(operationList);
        for(Entry<Integer, List<Contour>> entry : destinyPoints.entrySet()){
            createContourInNivel(destiny, entry.getKey(), entry.getValue());
        }
    }
    
    /**
     * Combines two slice maps slice by slice, over the slices of both in ascending order. Only
     * outer outlines are used for combined contours, and contours found in one map alone go into
     * the result as the same objects.
     */
    public Map<Integer, List<Contour>> applySetOperation(Map<Integer, List<Contour>> contourPoints1, Map<Integer, List<Contour>> contourPoints2, SetUtil.SetOperation operation) {
        Set<Integer> nivelSet = new TreeSet<>(contourPoints1.keySet());
        nivelSet.addAll(contourPoints2.keySet());
        Map<Integer, List<Contour>> roiResult = new HashMap<>();
        
        for (int nivel : nivelSet) {
            roiResult.put(nivel, new ArrayList<Contour>());
            if (contourPoints1.containsKey(nivel) && contourPoints2.containsKey(nivel)) {
                List<Contour> nivelPoints1 = contourPoints1.get(nivel);
                List<Contour> nivelPoints2 = contourPoints2.get(nivel);
                for (int i = 0; i < nivelPoints1.size(); i++) {
                    Contour contour1 = nivelPoints1.get(i);
                    //Se o metodo eh difference, borda externa eh a da contour1. Para union, eh a contour1 + demais contours
                    for (int j = 0; j < nivelPoints2.size(); j++) {
                        Contour contour2 = nivelPoints2.get(j);
                        switch (operation) {
                            case UNION:
                                // Per pair of contours: if they intersect, their union is added;
                                // if not, both are added. With one contour in the first map and
                                // two separate ones in the second, the first contour is therefore
                                // added twice.
                                if (SetUtil.existIntersection(contour1.getPointsOuter(), contour2.getPointsOuter())) {
                                    //Intercessao
                                    roiResult.get(nivel).add(new Contour(SetUtil.union(contour1.getPointsOuter(), contour2.getPointsOuter())));
                                } else {
                                    roiResult.get(nivel).add(contour1);
                                    roiResult.get(nivel).add(contour2);
                                }
                                break;
                            case DIFFERENCE:
                                //Diferença
                                roiResult.get(nivel).add(new Contour(SetUtil.difference(contour1.getPointsOuter(), contour2.getPointsOuter())));
                                break;
                            case INTERSECION:
                                if (SetUtil.existIntersection(contour1.getPointsOuter(), contour2.getPointsOuter())) {
                                    //Intercessao
                                    roiResult.get(nivel).add(new Contour(SetUtil.intersection(contour1.getPointsOuter(), contour2.getPointsOuter())));
                                }
                        }
                    }
                }
            } else {//existe o nivel em apenas um ROI
                List<Contour> nivelPoints1;
                boolean isContour1 = true;
                if(contourPoints1.containsKey(nivel)){
                    nivelPoints1 = contourPoints1.get(nivel);
                }else{
                    nivelPoints1 = contourPoints2.get(nivel);
                    isContour1 = false;
                }
                
                // A slice found in one map only: UNION keeps its contours, DIFFERENCE keeps them
                // only when they come from the first map, and INTERSECION keeps none.
                for(Contour contour : nivelPoints1){
                    switch (operation) {
                        case UNION:
                            roiResult.get(nivel).add(contour);
                            break;
                        case DIFFERENCE:
                            //Diferença. Só preciso considerar caso a estrutura seja a primeira
                            if(isContour1)roiResult.get(nivel).add(contour);
                    }
                }                
            }
        }
        
        return roiResult;
    }

    public void setOnlyVisualization(boolean onlyVisualization) {
        this.onlyVisualization = onlyVisualization;
    }
    
    public void replicateContour(boolean isUp,ROI roi, int nivel){
        // Up means the next lower slice index.
        int nextNivel = nivel + (isUp?-1:1);
        if(validPosition(nextNivel)){
            // createContourInNivel copies the points with the target slice's z; the source stays.
            List<Contour> contourList = getPlotPoints(roi, nivel);
            createContourInNivel(roi, nextNivel, contourList);
        }
    }

    /**
     * Every contour whose outer area is at most areaMax is replaced by an empty contour. Replacing
     * rather than removing keeps positions and list sizes fixed while the stored lists are being
     * walked. Each replacement saves unless saving has been switched off.
     */
    public void deleteVolumeMinimumOf(ROI roi, double areaMax) {
        double area = 0;
            for(Entry<Integer, List<Contour>> entry : getAllPlotPoints(roi).entrySet()){            
            for(int pos=0; pos< entry.getValue().size() ; pos++){
                Contour contour = entry.getValue().get(pos);
                area = SetUtil.areaPolygon(contour.getPointsOuter());
                System.out.println("Area " + roi.roiName + ", "+entry.getKey()+", "+pos+", "+ area);
                if(area <= areaMax){
                    System.out.println("deleting " + roi.roiName + ", "+entry.getKey()+", "+pos+", "+ area);
                    updateContourPoints(new ArrayList<PivotPoint>(), roi, entry.getKey(), pos);
                }
            }
        }
    }
    
        /*
        Creates a copy of the contour and returns the path location
        with the file. 
        */
    public String duplicateDicom(){
        // Copies the whole structure set and gives the copy a new SOP instance UID, so the copy
        // gets a path of its own from getDicomRTStructureFile.
        DicomObject dNew = new BasicDicomObject();
        dicomRT.copyTo(dNew);
        
        dNew.putString(Tag.SOPInstanceUID, VR.UI, UIDUtils.createUID());
        
        DicomElement cmtSequence = dNew.get(Tag.ROIContourSequence);
        // Every ROI keeps its entry and color but loses its contour list. dicomRT must hold a
        // ROIContourSequence, which is read without a null check.
        if(cmtSequence.hasDicomObjects()){
            for(int i=0; i<cmtSequence.countItems();i++){
                cmtSequence.getDicomObject(i).remove(Tag.ContourSequence);
            }
        }

        File nFile = getDicomRTStructureFile(dNew);
        boolean isStored = true;
        try {
            DicomUtils.writeDicomObject(dNew,  nFile);
        } catch (IOException ex) {
            logger.info(ex);
            isStored = false;
        }
        
        if(isStored)
            System.out.println("File Duplicated Sucessfuly");
        else
            System.out.println("File couldn't be duplicated");
        
        // The path is returned even when the write failed.
        return nFile.getPath();
    }

    public Map<String, Map<Integer, Float>> getRoiModifiedMap() {
        return roiModifiedMap;
    }    

    public double[] getOrigin() {
        return origin;
    }    

    public void setRoiModifiedMap(Map<String, Map<Integer, Float>> roiModifiedMap) {
        this.roiModifiedMap = roiModifiedMap;
    }

    public void interruptTask() {
        this.interruptTask = true;
    }
    
    /**
     * An ROI is identified by idRTStructure alone: equals, hashCode and compareTo ignore name,
     * type and color, so those can change while the ROI is a map key. Ids come from a static
     * counter per structure set UID that all managers share. Example: reading ROIs 1, 2 and 5
     * lifts the counter to 6, so the next generated ROI gets 6.
     */
    public static class ROI implements Comparable<ROI>{
        /**
         * Next free id per structure set UID. It only grows, and it is shared across instances.
         */
        private static Map<String,Integer> instanceCounterMap = new HashMap<>();
        private int idRTStructure;
        private DicomObject structureSetRoi;
        private DicomObject roiContour;
        private DicomObject roiObservation;
        
        private RoiType roiType;
        private String roiName;
        private Color color;
        
        private Random rand = new Random();
    
        
        public static enum RoiType {
            EXTERNAL,
            PTV,
            CTV,
            GTV,
            TREATED_VOLUME,
            IRRAD_VOLUME,
            BOLUS,
            AVOIDANCE,
            ORGAN,
            MARKER,
            REGISTRATION,
            ISOCENTER,
            CONTRAST_AGENT,
            CAVITY,
            BRACHY_CHANNEL,
            BRACHY_ACCESSORY,
            BRACHY_SRC_APP,
            BRACHY_CHNL_SHLD,
            SUPPORT,
            FIXATION,
            DOSE_REGION,
            CONTROL;
            
            @Override
            public String toString(){
                // The localized label for display. DICOM output uses name() instead.
                return LyriaLanguage.getString("lyria.gui.GUIRTView.roiType."+super.toString());
            }
        };
        
        /**
         * Leaves the id at 0 and every other field null.
         */
        public ROI(){
            
        }
        
        /**
         * Takes the next id for uid and then advances the counter.
         */
        private ROI(String uid){
            if(!instanceCounterMap.containsKey(uid))
                instanceCounterMap.put(uid, 0);
            this.idRTStructure = instanceCounterMap.get(uid);
            instanceCounterMap.replace(uid, this.idRTStructure+1);
            this.color = new Color(rand.nextFloat(),rand.nextFloat(),rand.nextFloat());
        }
        
        /**
         * Uses the given id, and raises the counter past it when needed so generated ids do not
         * repeat it.
         */
        private ROI(String uid,int idRTStructure){
            if(!instanceCounterMap.containsKey(uid))
                instanceCounterMap.put(uid, 0);
            this.idRTStructure = idRTStructure;
            if(idRTStructure >= instanceCounterMap.get(uid))instanceCounterMap.replace(uid, idRTStructure+1);
            this.color = new Color(rand.nextFloat(),rand.nextFloat(),rand.nextFloat());
        }
        
        private ROI(String uid, DicomObject structureSetRoi, DicomObject roiContour, DicomObject roiObservation){
            if(!instanceCounterMap.containsKey(uid))
                instanceCounterMap.put(uid, 0);
            this.structureSetRoi = structureSetRoi;
            this.roiContour = roiContour;
            this.roiObservation = roiObservation;
            
            // The file's ROINumber is kept as the id and the counter is raised past it. Without
            // ROINumber the next free id is used.
            if (structureSetRoi.contains(Tag.ROINumber)) {
                this.idRTStructure = structureSetRoi.getInt(Tag.ROINumber, 0);
                if (idRTStructure >= instanceCounterMap.get(uid)) {
                    instanceCounterMap.replace(uid, idRTStructure + 1);
                }
            } else {
                this.idRTStructure = instanceCounterMap.get(uid);
                instanceCounterMap.replace(uid, this.idRTStructure + 1);
            }
            // An unknown or absent interpreted type falls back to EXTERNAL.
            try{
                this.roiType = RoiType.valueOf(roiObservation.getString(Tag.RTROIInterpretedType));
            }catch(Exception e){
                this.roiType = RoiType.EXTERNAL;
            }
            // Without ROIName the name stays null. Without ROIDisplayColor the color stays null
            // too, since this constructor does not pick a random one.
            if(structureSetRoi.contains(Tag.ROIName))
                this.roiName = structureSetRoi.getString(Tag.ROIName);
            if(roiContour.contains(Tag.ROIDisplayColor)){
                int[] rgb = roiContour.getInts(Tag.ROIDisplayColor);
                this.color = new Color(rgb[0],rgb[1],rgb[2]);                
            }
        }
        
        public int getIdRTStructure() {
            return idRTStructure;
        }        
        
        public DicomObject getStructureSetRoi() {
            return structureSetRoi;
        }

        public void setStructureSetRoi(DicomObject structureSetRoi) {
            this.structureSetRoi = structureSetRoi;
        }

        public DicomObject getRoiContour() {
            return roiContour;
        }

        public void setRoiContour(DicomObject roiContour) {
            this.roiContour = roiContour;
        }

        public DicomObject getRoiObservation() {
            return roiObservation;
        }

        public void setRoiObservation(DicomObject roiObservation) {
            this.roiObservation = roiObservation;
        }

        public RoiType getRoiType() {
            return roiType;
        }

        public void setRoiType(RoiType roiType) {
            this.roiType = roiType;
        }

        public String getRoiName() {
            return roiName;
        }

        public void setRoiName(String roiName) {
            this.roiName = roiName;
        }

        public Color getColor() {
            return color;
        }

        public void setColor(Color color) {
            this.color = color;
        }

        @Override
        public int compareTo(ROI o) {
            // Orders ROIs by ascending id.
            return new Integer(this.idRTStructure).compareTo(o.idRTStructure);
        }

        @Override
        public int hashCode() {
            return new Integer(this.idRTStructure).hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ROI) {
                ROI tmp = (ROI) obj;
                return tmp.idRTStructure == this.idRTStructure;
            }
            return false;
        }
        
        @Override
        public String toString(){
            return roiName;
        }
    }
    
    /**
     * Prints the corner-cut points of three edges of a square: (0,0),(0,4),(4,4),(4,0) gives
     * (0,1),(0,3),(1,4),(3,4),(4,3),(4,1). The program then exits.
     */
    public static void main (String [] args){
        List<PivotPoint> newPoints = new ArrayList<>();        
        List<PivotPoint> actualPoints = new ArrayList<>(Arrays.asList(new PivotPoint(0,0,0),
                new PivotPoint(0,4,0),new PivotPoint(4,4,0),new PivotPoint(4,0,0)));
        for(int i=0 ; i<actualPoints.size()-1 ; i++){
            PivotPoint pp1 = actualPoints.get(i);
            PivotPoint pp2 = actualPoints.get(i+1);
            double dx = (pp1.getX()-pp2.getX())/4;
            double dy = (pp1.getY()-pp2.getY())/4;
            newPoints.add(new PivotPoint(pp1.getX()-dx, pp1.getY()-dy, pp1.getZ()));
            newPoints.add(new PivotPoint(pp1.getX()-3*dx,pp1.getY()-3*dy,pp1.getZ()));
        }
        
        
        System.out.println("s:"+newPoints.toString());
        System.exit(0);
        
        ROI r1 = new ROI("a"),r2 = new ROI("a");
        r1.setRoiName("1");r1.setRoiName("2");
        ROI r3 = r1, r4 = new ROI("a", r1.idRTStructure);
        System.out.println(r1.equals(r2));System.out.println(r1.equals(r3));System.out.println(r1.equals(r4));
        HashMap<ROI,String> map = new HashMap<>();
        System.out.println(map.size() + ": "+ map.containsKey(r1));
        map.put(r1, "");
        System.out.println(map.size() + ": "+ map.containsKey(r2));
        map.put(r2, "");
        System.out.println(map.size() + ": "+ map.containsKey(r3));
        map.put(r3, "");
        System.out.println(map.size() + ": "+ map.containsKey(r4));
        map.put(r4, "");
        System.out.println(map.size());
        System.exit(0);
        
        
        DicomRTStructureManager dm = new DicomRTStructureManager(null,null);
        List<PivotPoint> pList = dm.generateSpherePoints(new PivotPoint(), 1, ProfileImageBox.SliceOrientation.AXIAL);
        List<PivotPoint> pList2 = dm.generateSpherePoints(new PivotPoint(1,1,0), 1, ProfileImageBox.SliceOrientation.AXIAL);

        pList = new ArrayList<>();
        pList.add(new PivotPoint(0,0,0));pList.add(new PivotPoint(0,2,0));
        pList.add(new PivotPoint(2,2,0));pList.add(new PivotPoint(2,0,0));
        
        pList2 = new ArrayList<>();
        pList2.add(new PivotPoint(1,0,0));pList2.add(new PivotPoint(3,0,0));
        pList2.add(new PivotPoint(3,2,0));pList2.add(new PivotPoint(1,2,0));
        
        System.out.println("random circle1");
        for(PivotPoint p : pList)System.out.println(p);
        System.out.println("random circle2");
        for(PivotPoint p : pList2)System.out.println(p);
                
        new GeometryFactory();
        MultiPoint c1 = convert(pList);
        MultiPoint c2 = convert(pList2);
        
        
        System.out.println("dif");
        System.out.println(c1.difference(c2));
    }
    
    /**
     * Builds a JTS MultiPoint from x and y, dropping z.
     */
    public static MultiPoint convert(List<PivotPoint> list){
        GeometryFactory fact = new GeometryFactory();
        Coordinate[] coordinates = new Coordinate[list.size()];
        PivotPoint p = null;
        for (int i = 0; i < list.size(); i++) {
            p = list.get(i);
            coordinates[i] = new Coordinate(p.getX(), p.getY());
        }
        return fact.createMultiPoint(coordinates);
    }

    /**
     * Subtracts a box from the ROI: the two corners become pixel indices, every pixel of the
     * rectangle becomes a point, the concave hull turns these into an outline, and that outline is
     * applied to each slice from the lower index up to, but not including, the higher one.
     * Example: slices 3 and 6 give 3, 4 and 5. Saving stays on, so each slice is written.
     */
    public void performDeleteVolume(ProfileImageBox box, ROI contourn, PivotPoint pVolumeInitialPoint, PivotPoint pVolumeEndPoint) {
        int[] p1a = box.convertPointToPixel(pVolumeInitialPoint);
        int[] p2a = box.convertPointToPixel(pVolumeEndPoint);        
        int x = Math.min(p1a[0], p2a[0]);
        int y = Math.min(p1a[1], p2a[1]);
        int z = Math.min(p1a[2], p2a[2]);
        int width = Math.abs(p1a[0] - p2a[0]);
        int heigth = Math.abs(p1a[1] - p2a[1]);
        int lenght = Math.abs(p1a[2] - p2a[2]);

        List<PivotPoint> points;
        this.totalValue = lenght;
        this.actualValue = 0;
        // addGeneratedPoints reads this flag, so forcing it true turns every call into a
        // subtraction. It is reset at the end.
        LyriaRTConfigUtil.isCtrlButtonPressed = true;
        points = new ArrayList<>();
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < heigth; j++) {
                points.add(box.convertPixelToSizePoint(x + i, y + j, 0));
                points.add(box.convertPixelToSizePoint(x + i, heigth + y - 1 - j, 0));
                points.add(box.convertPixelToSizePoint(width + x - 1 - i, y + j, 0));
                points.add(box.convertPixelToSizePoint(width + x - 1 - i, heigth + y - 1 - j, 0));
            }
        }
        points = concaveHull(points);        
        for (int k = 0; k < lenght; k++) {
            for (PivotPoint p : points) {
                // The same point objects are reused, and only their z changes, so
                // addGeneratedPoints maps them to the next slice.
                p.setZ(box.getZPositionFromFile(z + k));
            }            
            addGeneratedPoints(contourn, points, box.getDicomHeader());
            if(performTaskUpdatedListener != null)performTaskUpdatedListener.updatedMessage(++actualValue, totalValue,LyriaLanguage.getString("lyria.gui.GUIRTViewer.message.deleteVolume"));
        }
        LyriaRTConfigUtil.isCtrlButtonPressed = false;
    }
    
    /**
     * Runs automaticRoiInArea between beforeOperation and afterOperation so the file is written
     * once.
     */
    public void performCannyEdgeDetection(ProfileImageBox box, ROI contourn, PivotPoint pVolumeInitialPoint, PivotPoint pVolumeEndPoint) throws GUIInProgressStopException  {
        beforeOperation();
        int[] p1a = box.convertPointToPixel(pVolumeInitialPoint);
        int[] p2a = box.convertPointToPixel(pVolumeEndPoint);
        this.totalValue = Math.abs(p1a[2]-p2a[2]);
        this.actualValue = 0;
        automaticRoiInArea(box, contourn, Math.min(p1a[0], p2a[0]), Math.min(p1a[1], p2a[1]), Math.min(p1a[2], p2a[2]), Math.abs(p1a[0] - p2a[0]), Math.abs(p1a[1] - p2a[1]), Math.abs(p1a[2] - p2a[2]));
        afterOperation();
    }
    
    /**
     * For each slice in the box, from z up to z + lenght - 1, it crops the filtered image, runs
     * Canny with the configured thresholds, and collects the pixels isDark accepts as points. It
     * then takes their concave hull, fills the polyline, thins it with removePoints, and adds the
     * result to the ROI. Interruption is checked at the start of every slice.
     */
    public void automaticRoiInArea(ProfileImageBox box, ROI contourn, int x, int y, int z, int weight, int height, int lenght) throws GUIInProgressStopException {
        BufferedImage image = null, out = null;
        List<PivotPoint> pList;
        DicomObject dHead = null;
        try {
            dHead = DicomUtils.getDicomObject(box.getFiles().get(0));
        } catch (IOException e) {
            System.err.println(e);
            return;
        }
        // z positions are taken relative to the first file, which matches how decodePoints stores
        // z relative to origin.
        double sp1 = dHead.getFloats(Tag.ImagePositionPatient)[2];
        DicomObject dObj = null;
        int zPos = -1;
        for (int i = 0; i < lenght; i++) {
            verifyInterruption();
            image = box.getImageWithFilter(z + i);
            image = image.getSubimage(x, y, weight, height);
            int w = image.getWidth();
            int h = image.getHeight();
          
            try {
                dObj = DicomUtils.getDicomObject(box.getFiles().get(z + i));
                double sp2 = dObj.getFloats(Tag.ImagePositionPatient)[2];
                // If the file cannot be read, zPos and dObj keep the previous slice's values.
                zPos = box.getIndexDicomFile(sp2 - sp1, true);
            } catch (IOException e) {
            }

            CannyEdgeDetector ced = new CannyEdgeDetector(image, LyriaRTConfigUtil.THRESHOLD_HIGH.intValue(), LyriaRTConfigUtil.THRESHOLD_LOW.intValue());
            out = ced.filter();
            pList = new ArrayList<>();

            w = out.getWidth();
            h = out.getHeight();

            for (int k = 0; k < w; k++) {
                for (int j = 0; j < h; j++) {
                    if (CannyEdgeDetector.isDark(out.getRGB(k, j))) {
                        pList.add(box.convertPixelToSizePoint(x + k, y + j, zPos));
                    }
                }
            }

            System.out.println("p1: "+pList.size());
            List<PivotPoint> pList2 = DicomRTStructureManager.concaveHull(pList);
            System.out.println("p2: "+pList2.size());
            pList2 = SetUtil.fillPointsPolyline(pList2, false);
            System.out.println("p3: "+pList2.size());
            SetUtil.removePoints(pList2);
            System.out.println("p5: "+ pList2.size());
            System.out.println("");
            try {
                System.out.println("automaticRoiInArea");
                // An exception here skips only this slice, and the loop moves on to the next one.
                addGeneratedPoints(contourn, pList2, dObj);
            } catch (Exception e) {
            }
            
            if(performTaskUpdatedListener != null)performTaskUpdatedListener.updatedMessage(++actualValue, totalValue,LyriaLanguage.getString("lyria.gui.GUIInProgress.progress.automaticBody"));
        }
    }

    /**
     * Grows a region of similar gray tone in 3D from the clicked pixel, limited to the box in x
     * and y and to slices from the lower z up to, but not including, the higher z. The reference
     * gray is band 0 of the clicked pixel.
     */
    public void onVolumeByColorToneDefined(ProfileImageBox box, PivotPoint point, PivotPoint pVolumeInitialPoint, PivotPoint pVolumeEndPoint) throws GUIInProgressStopException  {
        beforeOperation();
        int[] pixel = box.convertPointToPixel(point);
        int[] p1a = box.convertPointToPixel(pVolumeInitialPoint);
        int[] p2a = box.convertPointToPixel(pVolumeEndPoint);

        boolean[] nivelSelected = new boolean[box.getFiles().size()];
        int z0 = Math.min(p1a[2], p2a[2]);
        int z1 = Math.max(p1a[2], p2a[2]);
        // true means "done or excluded", so slices outside the range are marked true up front and
        // never visited. A click on a slice outside the range therefore finds nothing.
        for (int i = 0; i < nivelSelected.length; i++) {
            if (i >= z0 && i < z1) {
                nivelSelected[i] = false;
            } else {
                nivelSelected[i] = true;
            }
        }
        this.totalValue = Math.abs(z1-z0);
        this.actualValue = 0;
        BufferedImage image = box.getImageWithFilter(pixel[2]);
        List<Point> selectedPixel = new ArrayList<>();
        // Seeds a 10×10 grid spaced 3 pixels apart. Example: a click at x 100 gives seed x values
        // 85, 88, … 112. Seeds outside the image are ignored later.
        for (int i = -5; i < 5; i++) {
            for (int j = -5; j < 5; j++) {
                int x = pixel[0] + 3 * i;
                int y = pixel[1] + 3 * j;
                selectedPixel.add(new Point(x, y));
            }
        }
        selectSimilarColorInNivel(box, nivelSelected, selectedPixel, pixel[2], image.getRaster().getSample(pixel[0], pixel[1], 0),
                Math.min(p1a[0], p2a[0]), Math.min(p1a[1], p2a[1]), Math.max(p1a[0], p2a[0]), Math.max(p1a[1], p2a[1]));
        afterOperation();
    }

    /**
     * The flag is cleared before throwing, so the next task starts uninterrupted.
     */
    private void verifyInterruption() throws GUIInProgressStopException{
        if(interruptTask){
            interruptTask = false;
            throw new GUIInProgressStopException("Interrup");
        }
    }
    
    /**
     * Fills one slice from all seeds, adds the hull of the result to selectedROI, then recurses
     * into z - 1 and z + 1, so the search spreads through the open slice range. Example: range 4
     * to 7 clicked on 5 visits 5, 4, then 6, and stops at 3 and 8 because those are marked true.
     * The recursion depth grows with the number of slices.
     */
    private void selectSimilarColorInNivel(ProfileImageBox box, boolean[] nivelSelected, List<Point> selectedPixel, int z, int grayScale, int x0, int y0, int x1, int y1) throws GUIInProgressStopException {
        if (z < 0 || z >= box.getFiles().size()) {
            return;
        }

        if (nivelSelected[z] == Boolean.TRUE) {
            return;
        }
        verifyInterruption();
        ROI roi = selectedROI;
        BufferedImage image = box.getImageWithFilter(z);
        // The slice is marked before recursing, so the neighbouring calls never come back to it.
        nivelSelected[z] = Boolean.TRUE;
        List<PivotPoint> pList = new ArrayList<>();
        boolean posSelected[][] = new boolean[image.getWidth()][image.getHeight()];
        for (int i = 0; i < posSelected.length; i++) {
            for (int j = 0; j < posSelected[i].length; j++) {
                // Pixels outside the box start out as true, so flood filling never leaves the box.
                if (i >= x0 && i < x1 && j >= y0 && j < y1) {
                    posSelected[i][j] = false;
                } else {
                    posSelected[i][j] = true;
                }
            }
        }
        int numberOfPixelSearch = selectedPixel.size();
        for (int i = 0; i < numberOfPixelSearch; i++) {
            Point p = selectedPixel.get(i);
            selectSimilarColorPoints(box, posSelected, selectedPixel, pList, image, p.x, p.y, z, grayScale);
        }

        System.out.println("Nivel: " + z);
        System.out.println("InitialPoints: " + pList.size());
        List<PivotPoint> pList2 = DicomRTStructureManager.concaveHull(pList);
        System.out.println("MedPoints: " + pList2.size());
        pList2 = SetUtil.fillPointsPolyline(pList2, false);
        System.out.println("EndPoints: " + pList2.size());
        try {
            if (pList2.size() > 0) {
                System.out.println("selectSimilarColorInNivel");
                addGeneratedPoints(roi, pList2, DicomUtils.getDicomObject(box.getFiles().get(z)));
            }
        } catch (Exception e) {
        }
        System.out.println("");
        
        if(performTaskUpdatedListener != null)performTaskUpdatedListener.updatedMessage(++actualValue, totalValue,LyriaLanguage.getString("lyria.gui.GUIInProgress.progress.similarTone"));
        
        selectSimilarColorInNivel(box, nivelSelected, selectedPixel, z - 1, grayScale, x0, y0, x1, y1);
        selectSimilarColorInNivel(box, nivelSelected, selectedPixel, z + 1, grayScale, x0, y0, x1, y1);
    }
    
    /**
     * Recursive 8-neighbour flood fill (the 3×3 block around the pixel): each accepted pixel is
     * marked and turned into a point on slice z. Pixels outside the image or already marked end
     * the branch.
     */
    private void selectSimilarColorPoints(ProfileImageBox box, boolean[][] posSelected, List<Point> selectedPixel, List<PivotPoint> pList, BufferedImage image, int x, int y, int z, int grayScale) {
        if (x < 0 || y < 0 || x >= image.getWidth() || y >= image.getHeight()) {
            return;
        }

        if (posSelected[x][y] == Boolean.TRUE) {
            return;
        }

        if (isScaleInRange(image, x, y, grayScale)) {
            posSelected[x][y] = Boolean.TRUE;
            pList.add(box.convertPixelToSizePoint(x, y, z));
            int a = x - 1, b = y - 1;

            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    new Point(a + i, b + j);
                    try {
                            selectSimilarColorPoints(box, posSelected, selectedPixel, pList, image, a + i, b + j, z, grayScale);
                    } catch (StackOverflowError e) {
                    }
                }
            }
        }
    }
    
    /**
     * Accepts a pixel when |sample - grayScale| / 255 < percentage / 100. Example: gray 100 and
     * 10% give a limit of 25.5, so samples 75 to 125 pass and 74 fails.
     */
    public static boolean isScaleInRange(BufferedImage image, int x, int y, int grayScale) {
        if (Math.abs(( 1.0 * (image.getRaster().getSample(x, y, 0)-grayScale) ) / 255.0) < 1.0 * LyriaRTConfigUtil.GRAYSCALE_SIMILARITY_PERCENTAGE / 100.0) {
            return true;
        }
        return false;
    }

    /**
     * Marks every pixel true, opens only those inside the circle, floods from (x, y) with that
     * pixel's own gray, and returns the region as pixel coordinates, with x in row 0 and y in row
     * 1.
     */
    public int[][] onAreaBySimilarColorInCircle(ProfileImageBox box, int x, int y, int z, double diameter){
        BufferedImage image = box.getImageWithFilter(z);
        List<PivotPoint> pList = new ArrayList<>();
        
        boolean posSelected[][] = new boolean[image.getWidth()][image.getHeight()];
        for(boolean[] bs : posSelected)Arrays.fill(bs, Boolean.TRUE);
        
        //configure posSelected with true for points out of circle and false for points in Area
        double r=diameter/2, val;
        // Example: diameter 5 gives r 2.5. Math.round(2.5) is 3, so a = x - 3 and the loops visit
        // offsets -3 to +1 from the centre, opening those with squared distance below 6.25.
        int a = x - (int) Math.round(r), b = y - (int) Math.round(r);
        for (int i = 0; i < diameter; i++) {
            for (int j = 0; j < diameter; j++) {
                val = Math.pow((i + a) - x, 2) + Math.pow((j + b) - y, 2);
                if ((i + a) >= 0 && i + a < posSelected.length && j + b >= 0 && j + b < posSelected[0].length && val<r*r)
                    posSelected[i + a][j + b] = Boolean.FALSE;
            }
        }
        
        selectSimilarColorPoints(box, posSelected, new ArrayList<Point>(), pList, image, x, y, z, image.getRaster().getSample(x, y, 0));
        
        int[][] pointArray = new int[2][pList.size()];
        int[] point;
        for (int i=0; i<pList.size();i++) {
            point = box.convertPointToPixel(pList.get(i));
            pointArray[0][i] = point[0];
            pointArray[1][i] = point[1];
        }
        return pointArray;
    }

    public File getDicomRTStructureFile() {
        return dicomRTFile;
    }

    public ROI getSelectedROI() {
        return selectedROI;
    }

    public void setSelectedROI(ROI selectedROI) {
        this.selectedROI = selectedROI;
    }

    public void setPerformTaskUpdatedListener(PerformTaskUpdatedListener performTaskUpdatedListener) {
        this.performTaskUpdatedListener = performTaskUpdatedListener;
    }
        
    /**
     * goBackStep and goUpStep call afterGoBackPress after they restore a state.
     */
    public static interface GoBackListener {

        void afterGoBackPress();
        void afterGoUpPress();
    }

}
