/*
 * Builds, reads and writes a radiotherapy dose grid held in a dcm4che2 DicomObject, and computes
 * dose, dose-volume histograms and isodose comparisons on it. The first constructor creates a new
 * grid around the body contours (initConfig, then createDicomRT with createGrid, then
 * writeDicomRT), while the second wraps a read object whose voxels loadContourn fills later.
 * Voxels live in pixelData[frame][column][row][slot]; slot 0 is used when isTest is true and slot
 * 1 otherwise, and minDose and maxDose track each slot. Dose comes from calculateBeamsConfig,
 * whose per-beam Object[7] entries calculateBeamDose reads and sums through findDose's depth and
 * off-axis table factors. setAxialBox must be called before any lookup by point, because it sets
 * box and the xDiff and yDiff offsets those lookups use.
 */
package br.com.jalnomex.dicom;

import br.com.jalnomex.lyria.dicom.utils.DicomUtils;
import br.com.sellefen.lyria.dvd.GUILog;
import br.com.sellefen.lyria.dvd.GUIRTViewerFrame;
import br.com.jalnomex.lyria.config.DoseTable;
import br.com.jalnomex.lyria.config.LyriaConfig;
import br.com.jalnomex.lyria.config.LyriaLanguage;
import br.com.jalnomex.lyria.config.LyriaRTConfigUtil;
import br.com.jalnomex.lyria.config.LyriaRTDosisConfig;
import br.com.jalnomex.lyria.rt.PivotPoint;
import br.com.jalnomex.lyria.utils.MathUtil;
import br.com.jalnomex.lyria.utils.SetUtil;
import br.com.jalnomex.lyria.utils.VectorUtil;
import br.com.jalnomex.lyria.viewer.image.ImageRTLayoutManager;
import br.com.jalnomex.lyria.viewer.image.ProfileImageBox;
import br.com.jalnomex.utils.ColorUtil;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.DoubleStream;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;
import org.dcm4che2.util.UIDUtils;

public class DicomRTDoseManager extends AbstractDicomRTManager{
    
    
    /**
     * Position of the first voxel in patient coordinates. createGrid sets z to the last image
     * slice, because the file stores frames in reverse slice order.
     */
    private double[] imagePositionPatient;
    private double[] imageOrientationPatient;
    /**
     * Three values: the two in-plane spacings, plus the image slice spacing as the third. Only the
     * first two are written to the file.
     */
    private double[] pixelSpacing;
    private int rows;
    private int columns;
    private int numberOfFrames;
    private String doseUnits;
    private String doseType;
    private String doseSummationType;
    private double doseGridScaling;
    /**
     * Z offset of each file frame from imagePositionPatient; getDoseGrid adds these to the
     * position to find the nearest plane.
     */
    private double[] gridFrameOffsetVector;
    /**
     * Dose per voxel, indexed [frame][column][row][slot]. Frame k lines up with image slice k, and
     * the two slots hold two separate dose results that the compare methods set against each
     * other.
     */
    private double[][][][] pixelData;
    private double[]       weight;
    private double[]       distance;
    /**
     * Read by initConfig. findDose and outsiteField look it up with (equivalent field size, depth)
     * and findDose divides the result by 100.
     */
    private DoseTable tmrTable;
    /**
     * Off-axis tables keyed by field size; getOAValue picks or interpolates between the two keys
     * around a requested field.
     */
    private Map<Integer,DoseTable> oaTableMap;
    private DoseTable scpTable;
    private List<DVH>  dvhSequence;
    /**
     * Lowest and highest dose of each slot, refreshed by loadContourn and calculateBeamDose and
     * used by setNivelIsodose and the DVH bin count.
     */
    private double[] minDose,maxDose;
    /**
     * Source-to-hot-point distance, set to 1000 by initConfig. calculateBeamsConfig places each
     * source this far from the hot point, and findBodyPart uses it as a distance cut-off.
     */
    private int tsd; 
    private ProfileImageBox box;
    /**
     * Offset of the dose grid origin from the image origin, set by setAxialBox. Every lookup by
     * PivotPoint subtracts it before dividing by the pixel spacing.
     */
    private double  xDiff, yDiff;
    /**
     * Isodose threshold chosen for each slot by setNivelIsodose.
     */
    private double[] isodoseSelected;
    
    private double mindiff=Double.MAX_VALUE,maxdiff=Double.MIN_VALUE;
    /**
     * Depth and table value from the most recent findDose call. Each call overwrites them, so
     * pointOffAxis, which calls findDose five times, leaves only the last call's values here.
     */
    private double dstTMR,wTMR;
    private double dstFOA,wFOA;
    
    /**
     * Body contours keyed by image slice index; each slice can hold several closed polygons.
     */
    private Map<Integer,List<List<PivotPoint>>> bodyPoints;
    private DicomObject dicomRTStructure;
    private DicomRTStructureManager structureManager;
    private double[]       dimensionSpacing;
    /**
     * One Object[7] per beam, in the layout described inside calculateBeamsConfig.
     */
    private ArrayList<Object> beamConfigList;
    private PivotPoint hotPoint;
    /** Frame, column and row of the highest dose of a read grid (slot 0). */
    private int[] hotVoxel;
    /**
     * Scale between doses and integers. It multiplies doses into the stored ints and into DVH bin
     * keys, and createGrid sets Dose Grid Scaling to its inverse.
     */
    private double roundVal=1e6;
    private boolean visualizationStyle; 
    private List<Integer>  isodoseList;
    private Map<Integer,int[]>  mapIsodoseCompare;

    /**
     * The order matters here: initConfig creates the minDose and maxDose arrays, createDicomRT
     * needs bodyPoints, structureManager and dimensionSpacing to be set first, and writeDicomRT
     * stores the freshly allocated, all-zero grid.
     */
    public DicomRTDoseManager(ProfileImageBox mainBox, Map<Integer,List<List<PivotPoint>>> bodyPoints, DicomRTStructureManager structureManager){
        super(mainBox); 
        this.bodyPoints=bodyPoints;  
        this.structureManager=structureManager;
        this.dicomRTStructure=structureManager.getDicomRTStructure();
        this.dimensionSpacing=mainBox.getDimensionSpacing();
        isodoseList = new ArrayList<>();
        hotPoint = new PivotPoint();
        initConfig();
        createDicomRT();
        writeDicomRT();
    }
    
    /**
     * Wraps an existing dose object. The grid stays empty until loadContourn reads the geometry
     * and voxels from attr.
     */
    public DicomRTDoseManager(DicomObject attr, ProfileImageBox mainBox,ImageRTLayoutManager imageLayoutManager){
        super(mainBox);
        this.dimensionSpacing=mainBox.getDimensionSpacing(); 
        this.dicomRT=attr;  
        isodoseList=new ArrayList();
        hotPoint=new PivotPoint();
        initConfig();
    }
    
    /**
     * Leaves every field at its default, so arrays and tables stay null and no configuration is
     * read.
     */
    public DicomRTDoseManager(){
        super(null); 
    }
    
    public ArrayList<Object> getBeamConfigList() {
        return beamConfigList;
    }

    /**
     * Sets up per-slot arrays and tables. The tables are read in order PDD, OA, SCP. A missing
     * file ends the reads with its exception ignored, so that table and any read after it stay
     * null.
     */
    private void initConfig(){
        visualizationStyle=true;
        this.isodoseSelected=new double[2];
        this.dvhSequence=new ArrayList<>();
        this.tsd=1000;
        this.minDose=new double[2];
        this.maxDose=new double[2]; 
        try{
            this.tmrTable=LyriaRTDosisConfig.readPDDTable();
            this.oaTableMap=LyriaRTDosisConfig.readOATable();
            this.scpTable=LyriaRTDosisConfig.readSCPTable();
        }catch(FileNotFoundException ex){
        }  
    }
    
    @Override
    public void loadContourn(){
        // Reads the geometry and voxels of a loaded dose object into the fields and pixelData,
        // then rebuilds dvhSequence from the file's DVH Sequence.
        imagePositionPatient   =dicomRT.getDoubles(2097202); // Image Position (Patient)
        imageOrientationPatient=dicomRT.getDoubles(2097207); // Image Orientation (Patient)
        // The file gives only in-plane spacing, so the slice spacing of the image stands in as the
        // third value, as createGrid also does.
        pixelSpacing          = new double[3];
        pixelSpacing[0]       =dicomRT.getDoubles(2621488)[0]; // Pixel Spacing
        pixelSpacing[1]       =dicomRT.getDoubles(2621488)[1];
        pixelSpacing[2]       =dimensionSpacing[2];
        rows                 =dicomRT.getInt(2621456,-1); // Rows
        columns              =dicomRT.getInt(2621457,-1); // Columns
        numberOfFrames       =dicomRT.getInt(2621448,-1); // Number of Frames
        doseUnits            =dicomRT.getString(805568514); // Dose Units
        doseType             =dicomRT.getString(805568516); // Dose Type
        doseSummationType    =dicomRT.getString(805568522); // Dose Summation Type
        doseGridScaling      =dicomRT.getDouble(805568526,-1); // Dose Grid Scaling
        gridFrameOffsetVector=dicomRT.getDoubles(805568524); // Grid Frame Offset Vector
        
        
        int[] pData          =dicomRT.getInts(2145386512); // Pixel Data
        // The product is taken in long so the size check cannot overflow for large grids.
        long voxels=(long)numberOfFrames*columns*rows;
        // Pixel Data must hold either one value per voxel, which fills both slots with it, or two
        // interleaved values per voxel, as writeDicomRT writes them. Any other length is rejected
        // before allocation.
        if(rows<0 || columns<0 || numberOfFrames<0 || pData==null
                || (pData.length!=voxels && pData.length!=2*voxels)){
            throw new IllegalArgumentException("Pixel Data does not match the dose grid dimensions");
        }
        this.pixelData=new double[numberOfFrames][columns][rows][2];
        // Each slot's extremes start at opposite limits so the first voxel replaces them.
        minDose[0]=Double.MAX_VALUE;
        minDose[1]=Double.MAX_VALUE;
        maxDose[0]=Double.MIN_VALUE;
        maxDose[1]=Double.MIN_VALUE;
        int t=0;
        // Stays at frame 0, column 0, row 0 if no slot-0 value exceeds the initial maximum.
        hotVoxel=new int[3];
        // Stored values times Dose Grid Scaling give the dose.
        // Frames are stored in reverse file order: file frame k goes to index numberOfFrames-k-1.
        // Within a frame the file is row-major (columns vary fastest), but the array is indexed
        // [column][row]. writeDicomRT walks the same order, so the two must change together.
        for(int k=0;k<numberOfFrames;k++){ 
            for(int j=0;j<rows;j++){
                for(int i=0;i<columns;i++){
                    pixelData[numberOfFrames-k-1][i][j][0]=pData[t++]*doseGridScaling;
                    // With one value per voxel, stepping t back makes slot 1 read the same value
                    // as slot 0. For example, a 2×2×1 grid with 4 values fills both slots
                    // identically.
                    if(pData.length==rows*columns*numberOfFrames) t--;
                    pixelData[numberOfFrames-k-1][i][j][1]=pData[t++]*doseGridScaling;
                    minDose[0]=Math.min(minDose[0],pixelData[numberOfFrames-k-1][i][j][0]);
                    // This check has to run before maxDose[0] is updated. hotVoxel moves only on a
                    // strictly higher value, so among equal maxima the first in file order wins.
                    if(pixelData[numberOfFrames-k-1][i][j][0]>maxDose[0]) hotVoxel=new int[]{numberOfFrames-k-1,i,j};
                    maxDose[0]=Math.max(maxDose[0],pixelData[numberOfFrames-k-1][i][j][0]);
                    minDose[1]=Math.min(minDose[1],pixelData[numberOfFrames-k-1][i][j][1]);
                    maxDose[1]=Math.max(maxDose[1],pixelData[numberOfFrames-k-1][i][j][1]);
                }
            }     
        }
        // Previous histograms are dropped even when the file has no DVH Sequence.
        this.dvhSequence.clear();
        DicomElement dvhSequence=dicomRT.get(805568592); // DVH Sequence
        if(dvhSequence!=null){
            for(int i=0;i<dvhSequence.countItems();i++){
                DicomObject dvhAttr=dvhSequence.getDicomObject(i);
                DVH dvh=new DVH();
                dvh.setDoseUnits(dvhAttr.getString(805568514)); // Dose Units
                dvh.setDvhType(dvhAttr.getString(805568513)); // DVH Type
                dvh.setDvhData(dvhAttr.getDoubles(805568600)); // DVH Data
                // DVH Type must be present. Differential data is turned into a cumulative curve
                // stored in doses, leaving volumes unset.
                if(dvh.getDvhType().equals("DIFFERENTIAL")){
                   dvh.setDoses(generateCDVH(dvh.getDvhData()));
                }else{
                    // Cumulative data alternates dose and volume. For example, [0,10,1,8] gives
                    // doses [0,1], volumes [10,8], minimum 8 and maximum 10.
                    double[] volumes=new double[dvh.getDvhData().length/2];
                    double[] doses=new double[dvh.getDvhData().length/2];
                    double minVolumen=Double.MAX_VALUE,maxVolumen=-1;
                    int k=0,j=0;
                    while(k<dvh.getDvhData().length){
                        doses[j]=dvh.getDvhData()[k++];
                        volumes[j]=dvh.getDvhData()[k++];
                        minVolumen=Math.min(minVolumen,volumes[j]);
                        maxVolumen=Math.max(maxVolumen,volumes[j]);
                        j++;
                    }
                    dvh.setDoses(doses);
                    dvh.setVolumes(volumes);
                    dvh.setMinimumVolume(minVolumen);
                    dvh.setMaximumVolume(maxVolumen);
                }
                dvh.setDvhDoseScaling(dvhAttr.getDouble(805568594,-1)); // DVH Dose Scaling
                dvh.setDvhMaximumDose(dvhAttr.getDouble(805568626,-1)); // DVH Maximum Dose
                dvh.setDvhMinimumDose(dvhAttr.getDouble(805568624,-1)); // DVH Minimum Dose
                dvh.setDvhMeanDose(dvhAttr.getDouble(805568628,-1)); // DVH Mean Dose
                dvh.setDvhVolumeUnits(dvhAttr.getString(805568596)); // DVH Volume Units
                // DVH Referenced ROI Sequence -> Referenced ROI Number
                dvh.setReferencedROINumber(dvhAttr.get(805568608).getDicomObject(0).getInt(805699716,-1));
                this.dvhSequence.add(dvh);
                System.out.println(dvh.getReferencedROINumber()+" "+dvh.getDoses().length);
            }
        }
    }

    public double[][][][] getPixelData() {
        return pixelData;
    }

    public double[] getImagePositionPatient() {
        return imagePositionPatient;
    }

    public double[] getPixelSpacing() {
        return pixelSpacing;
    }

    public double getDoseGridScaling() {
        return doseGridScaling;
    }

    /**
     * Computes a new histogram for every ROI from the selected slot, then replaces dvhSequence
     * with them all at once. The dose at the isocenter is scaled to roundVal units, and doseUnit
     * converts bin indices so that this dose maps to doseAsg. For example, 0.5 Gy at the isocenter
     * with roundVal 1e6 gives doseVal 500000, and with doseAsg 2 the unit is 4e-6, so bin 250000
     * reads as 1.0. A zero isocenter dose makes doseUnit infinite.
     */
    public void calculateDVH(Map<DicomRTStructureManager.ROI,Map<Integer,List<List<PivotPoint>>>> mapRoi,PivotPoint isocenter,double doseAsg,boolean isTest){
        int doseVal     = (int)Math.round(roundVal*getDoseValueOf(isocenter)[isTest ? 0 : 1]);
        double doseUnit = doseAsg/doseVal;
        List<DVH> dvhList=new ArrayList<>();
        for(Map.Entry<DicomRTStructureManager.ROI,Map<Integer,List<List<PivotPoint>>>> entry : mapRoi.entrySet()){
            DVH dvh=new DVH();
            DicomRTStructureManager.ROI roi=entry.getKey();
            dvh.setReferencedROINumber(roi.getIdRTStructure());
            Map<Integer,List<List<PivotPoint>>> points=entry.getValue();
            Map<Integer,Integer>  dvhMap = calculateDVHforROI(points,isTest);
            calculateAccumulativeDVH(dvh,dvhMap,isTest, doseUnit);
            dvhList.add(dvh);
        }
        this.dvhSequence.clear();
        this.dvhSequence.addAll(dvhList);
    }
    
    /**
     * Keys of dvhMap (doses scaled by roundVal, as calculateDVHforROI gives them) index volumes
     * directly.
     */
    public  double[][] calculateAccumulativeDVH(DVH dvh,Map<Integer,Integer> dvhMap,boolean isTest, double doseUnit){
        int    volSum    = 0;
        // One bin per roundVal unit up to the slot's maximum dose. A key above that index throws.
        // With roundVal 1e6 and a 2 Gy maximum this allocates 2,000,001 doubles.
        double[] volumes = new double[(int)Math.round(roundVal*getMaxDose()[isTest ? 0 : 1]) + 1];
        for(Map.Entry<Integer,Integer> obj : dvhMap.entrySet()){
            volumes[obj.getKey()] = obj.getValue();
            volSum                += volumes[obj.getKey()];
        }
        double[][] acc = new double[2][volumes.length];
        // These locals shadow the minDose and maxDose fields and hold bin indices, not doses.
        int minDose=Integer.MAX_VALUE,maxDose=-1;
        double meanDose=0;
        boolean firstTime=true;
        // acc[1][i] is the sum of volumes[i..end]. For example, volumes [2,3,1] give [6,4,1].
        for (int i=volumes.length-1; i>=0; i--){
            acc[1][i] = volumes[i] + (i+1<volumes.length ? acc[1][i+1] : 0); // Volume with a dose greater than or equal to ith bin
        }
        for (int i=0; i<volumes.length; i++)
        {
            // The dose axis is the bin index times doseUnit, so both result rows have the same
            // length as volumes.
            acc[0][i]=i*doseUnit; // ith bin of dose
            // Find min and max dose bins
            if(volumes[i]>0){
                 if(firstTime){
                    minDose=i;
                    firstTime=false;
                } 
                maxDose=i;
                meanDose+=i*volumes[i];
            }
        }
        // An empty map leaves volSum at 0, which makes the mean NaN, and minDose stays at
        // Integer.MAX_VALUE before scaling.
        meanDose/=volSum;

        dvh.setDoses(acc[0]);
        dvh.setVolumes(acc[1]);
        // Volumes are voxel counts, so the highest cumulative value is the ROI's total voxel
        // count.
        dvh.setMinimumVolume(0);
        dvh.setMaximumVolume(volSum);
        dvh.setDvhMinimumDose(minDose*doseUnit);
        dvh.setDvhMaximumDose(maxDose*doseUnit);
        dvh.setDvhMeanDose(meanDose*doseUnit);
        
        return acc;
    }
    
    /**
     * Counts the voxels inside the ROI contours at each dose. The result maps the dose times
     * roundVal, rounded, to a voxel count; for example, voxels of 0.25, 0.25 and 0.5 Gy give
     * {250000:2, 500000:1}. The keys of roi are used directly as pixelData frame indices, and roi
     * must not be empty, since its key range sizes the working matrix.
     */
    public  Map<Integer,Integer>  calculateDVHforROI(Map<Integer,List<List<PivotPoint>>> roi,boolean isTest){
        int h=1;
        if(isTest) h=0;
        int min=Integer.MAX_VALUE,max=-1;
        for(Integer nivel:roi.keySet()){
            min=Math.min(min,nivel);
            max=Math.max(max,nivel);
        }
        // One plane per slice between the lowest and highest ROI slice, with -1 marking voxels
        // outside the ROI.
        int[][][] matrix=new int[(max-min)+1][pixelData[0].length][pixelData[0][0].length];
        for(int i=0;i<matrix.length;i++){
             for(int j=0;j<matrix[i].length;j++){
                 for(int k=0;k<matrix[i][j].length;k++){
                     matrix[i][j][k]=-1;
                 }
             }
        }
        for(int k=min;k<=max;k++){
            List<List<PivotPoint>> bodyContour=roi.get(k);
            if(bodyContour!=null){
                for(int i=0;i<pixelData[k].length;i++){
                    for(int j=0;j<pixelData[k][i].length;j++){
                        PivotPoint point=new PivotPoint();
                        // Voxel centres (half a spacing in) are tested, unlike calculateBeamDose,
                        // which places points at voxel corners.
                        point.setX((float)(xDiff+(i+0.5)*pixelSpacing[0]));
                        point.setY((float)(yDiff+(j+0.5)*pixelSpacing[1]));
                        point.setZ(box.getZPositionFromFile(k));
                        for(List<PivotPoint> contour:bodyContour){
                            // A voxel inside several contours of a slice is recorded once, because
                            // each match writes the same value into the same cell.
                            if(SetUtil.isInsidePolygon(contour,point)){
                                matrix[k-min][i][j] = (int)Math.round(roundVal*pixelData[k][i][j][h]);
                            }
                        }
                    }
                }
            }
        }
        int vol=0;
        int dose=0,doseMax=-1,doseMin=Integer.MAX_VALUE;
        Map<Integer,Integer> map=new HashMap<>();
        for(int i=0;i<matrix.length;i++){
             for(int j=0;j<matrix[i].length;j++){
                 for(int k=0;k<matrix[i][j].length;k++){
                     if(matrix[i][j][k]!=-1){
                         vol++;
                         dose+=matrix[i][j][k];
                         doseMin=Math.min(doseMin,matrix[i][j][k]);
                         doseMax=Math.max(doseMax,matrix[i][j][k]);
                         if(!map.containsKey(matrix[i][j][k])){
                             map.put(matrix[i][j][k], 0);
                         }
                         map.put(matrix[i][j][k], map.get(matrix[i][j][k])+1);
                     }
                 }
             }
        }    
        return map;
    }
    
    /**
     * Nearest grid node to a point in image coordinates. Nodes sit at i*spacing from xDiff. For
     * example, xDiff 10, spacing 2.5 and X 22.4 give 12.4/2.5 = 4.96, so column 5. The returned
     * array is the grid's own two-slot cell, and indices outside the grid throw.
     */
    public double[] getDoseValueOf(PivotPoint point){
        int x=(int)Math.round(Math.abs(point.getX()-xDiff)/pixelSpacing[0]);
        int y=(int)Math.round(Math.abs(point.getY()-yDiff)/pixelSpacing[1]);
        int z=box.getIndexDicomFile(point.getZ(),false);
        return pixelData[z][x][y];
    }
    
    /**
     * Same lookup for a point in patient coordinates, measured from imagePositionPatient instead
     * of the xDiff offset.
     */
    public double[] getDoseValueOf(double[] point){
        double[] pp=getImagePositionPatient();
        int x=(int)Math.abs(Math.round((point[0]-pp[0])/pixelSpacing[0]));
        int y=(int)Math.abs(Math.round((point[1]-pp[1])/pixelSpacing[1]));
        int z=box.getIndexDicomFile((float)point[2],false);
        return pixelData[z][x][y];
    }
    
    /**
     * Reads the slot the box currently shows, from its isocenter image index of 0 or 1.
     */
    public double getDoseValueSelectedOf(PivotPoint point){
        return getDoseValueOf(point)[box.getIsocenterImage()];
    }
    
    public double getDoseValueSelectedOf(double[] point){
        return getDoseValueOf(point)[box.getIsocenterImage()];
    }
      
    /**
     * Builds one configuration per beam, with angles in radians. The source lies tsd from the hot
     * point on the in-plane line of slope tan(gantry), and of the two candidates the second is
     * taken when the direction from the first to the hot point matches the gantry angle within
     * 0.01. For example, gantry 0 gives candidates at hot.x∓1000 and atan2(0,1000) is 0, so the
     * source lands at hot.x+1000.
     */
    public List<Object> calculateBeamsConfig(PivotPoint hotPoint,Double[] gantryArray,Double[] collimatorArray,Double[] tableArray,Double[] weightArray,Object[] campoArray,Integer[] tablePosition,Map<Integer,List<List<PivotPoint>>> bodyPoints, List<double[]> leafList){
        beamConfigList=new ArrayList<>();
        this.hotPoint=hotPoint;
        for(int r=0;r<weightArray.length;r++){
            double m=Math.tan((gantryArray[r]));
            double b=hotPoint.getY()-m*hotPoint.getX();
            double temp=Math.sqrt((tsd*tsd)/((m*m)+1));
            double[] xArr=new double[]{hotPoint.getX()-temp,hotPoint.getX()+temp};
            double[] yArr=new double[]{hotPoint.getY()-m*temp,hotPoint.getY()+m*temp};
            double x=xArr[0],y=yArr[0];
            double ang=Math.atan2(hotPoint.getY()-yArr[0],hotPoint.getX()-xArr[0]);
            if(Math.abs(gantryArray[r]-ang)<0.01){
                x=xArr[1];
                y=yArr[1];
            }
            PivotPoint sourcePoint=new PivotPoint((float)x,(float)y,hotPoint.getZ());
            Double[] campos=(Double[])campoArray[r];
            List<PivotPoint> vertexList=new ArrayList<>();
            // Jaw extents campos[0..3] give the corners (-c0,-c2), (-c0,c3), (c1,c3), (c1,-c2) in
            // perimeter order. isInsideVertex needs that order, and findDose and pointOffAxis read
            // the edges 0→1 and 0→3.
            vertexList.add(calculateVertex(hotPoint, gantryArray[r],collimatorArray[r],-campos[0], -campos[2]));
            vertexList.add(calculateVertex(hotPoint, gantryArray[r],collimatorArray[r],-campos[0], campos[3]));
            vertexList.add(calculateVertex(hotPoint, gantryArray[r],collimatorArray[r], campos[1], campos[3]));
            vertexList.add(calculateVertex(hotPoint, gantryArray[r],collimatorArray[r], campos[1],-campos[2]));
            List<List<PivotPoint>> vList=new ArrayList<>();
            double[] leafs=leafList.get(r);
            if(leafs!=null){
                // The first half of leafs is one bank and the second half the opposite bank. Only
                // pairs open by more than 1 become a polygon. Each leaf is 10 wide and the set is
                // centred, so with 80 values, pair 0 spans y from -200 to -190.
                for(int i=0; i<leafs.length/2; i++){
                    if(Math.abs(leafs[leafs.length/2+i]-leafs[i])>1){
                        List<PivotPoint> lfVxtList=new ArrayList<>();
                        lfVxtList.add(calculateVertex(hotPoint, gantryArray[r],collimatorArray[r], leafs[i],(-leafs.length/4+i)*10));
                        lfVxtList.add(calculateVertex(hotPoint, gantryArray[r],collimatorArray[r], leafs[i],(-leafs.length/4+i+1)*10));
                        lfVxtList.add(calculateVertex(hotPoint, gantryArray[r],collimatorArray[r], leafs[leafs.length/2+i],(-leafs.length/4+i+1)*10));
                        lfVxtList.add(calculateVertex(hotPoint, gantryArray[r],collimatorArray[r], leafs[leafs.length/2+i],(-leafs.length/4+i)*10));
                        vList.add(lfVxtList);
                    }
                }
               System.out.println("");
            }
            // Fixed layout read by calculateBeamDose: [0] source point, [1] jaw sizes, [2]
            // distance from body entry to hot point, [3] table position, [4] jaw corners, [5] leaf
            // openings, [6] body entry point.
            Object[] config = new Object[7];
            config[0]=sourcePoint;
            config[1]=campos; 
            PivotPoint p=intersectionLineToBody(bodyPoints,sourcePoint,hotPoint);
            config[2]=p.distance(hotPoint);
            config[3]=tablePosition[r];
            config[4]=vertexList;
            config[5]=vList;
            config[6]=p;
            beamConfigList.add(config);
        }
        return beamConfigList;
    }
 
    /**
     * Collimator x lies along the collimator angle and y along that angle plus 90°. The combined x
     * offset goes into the XY plane along gantry+90° and the y offset into Z. For example, both
     * angles 0 with offsets (5,3) move the isocenter by about (0,5,3).
     */
    private PivotPoint calculateVertex(PivotPoint isocenter,double gantryAngle,double collimatorAngle,double collimatorX, double collimatorY){
        // Rotate the collimator offsets by the collimator angle, then place them around the isocenter by the gantry angle
        double cx_x=collimatorX*Math.cos(collimatorAngle);
        double cx_y=collimatorX*Math.sin(collimatorAngle);
        double cy_x=collimatorY*Math.cos(Math.PI/2+collimatorAngle);
        double cy_y=collimatorY*Math.sin(Math.PI/2+collimatorAngle);
        double cx=cx_x+cy_x;
        double cy=cx_y+cy_y;
        double x=cx*Math.cos(Math.PI/2+gantryAngle);
        double y=cx*Math.sin(Math.PI/2+gantryAngle);
        double z=cy;
        PivotPoint vertex=isocenter.clone();
        vertex.setX((vertex.getX()+x));
        vertex.setY((vertex.getY()+y));
        vertex.setZ((vertex.getZ()+z));
        return vertex;
    }
    
    /**
     * After sorting, l[2] is the longest side, and the triangle is obtuse when its square exceeds
     * the sum of the other two squares; for example, sides 3, 4 and 6 give 36 > 25.
     */
    private boolean isObtuseTriangle(double a,double b,double c){
        double[] l={a,b,c};
        Arrays.sort(l);
        return (Math.pow(l[2],2)>Math.pow(l[1],2)+Math.pow(l[0],2));
    }
  
    /**
     * Four times the area over the perimeter of an x by y field; for example, 10 by 20 gives
     * 800/60 ≈ 13.33. A zero sum returns 0 instead of dividing.
     */
    public double fieldEquivalentCalculation(double x,double y){
        if(x+y==0) return 0;
        return 4*x*y/(2*(x+y));
    }
    
    
    public void plotPoint(PivotPoint p,String label){
        System.out.format(Locale.ENGLISH,"%s=(%.2f,%.2f,%.2f)\n",label, p.getX(),p.getY(),p.getZ());
    }
    
    /**
     * Each PTV point is taken relative to hotPoint, passed through VectorUtil.rejectionVector with
     * the source-to-hot-point vector n, and then dotted with the two axis vectors. The two
     * products become x and y of a point with z 0. Slices are visited in ascending key order, so
     * the output follows slice order, then contour and point order.
     */
    public List<PivotPoint> bockCalculation(PivotPoint hotPoint,PivotPoint sourcePoint,PivotPoint mXPoint,PivotPoint mYPoint,Map<Integer,List<List<PivotPoint>>> ptv){
        PivotPoint n=VectorUtil.vector(sourcePoint,hotPoint);
        List<PivotPoint> rejectionList = new ArrayList<>();
        PivotPoint xAxis=VectorUtil.vector(mXPoint,hotPoint);
        PivotPoint yAxis=VectorUtil.vector(mYPoint,hotPoint);
        double minX,minY,maxX,maxY;
        minX=minY=Double.MAX_VALUE;
        maxX=maxY=Double.MIN_VALUE;
        List<Integer> nivelList=new ArrayList<>(ptv.keySet());
        Collections.sort(nivelList);
        for(int k=0;k<nivelList.size();k++){
            Integer nivel=nivelList.get(k);
            List<List<PivotPoint>> ptvPoints=ptv.get(nivel);
            for(int i=0;i<ptvPoints.size();i++){
                for(int j=0;j<ptvPoints.get(i).size();j++){
                    PivotPoint p=VectorUtil.vector(ptvPoints.get(i).get(j),hotPoint);
                    PivotPoint pp=VectorUtil.rejectionVector(p,n);
                    double pj=VectorUtil.dotProduct(pp,xAxis);
                    double rj=VectorUtil.dotProduct(pp,yAxis);
                    minX=Math.min(minX,pj);
                    minY=Math.min(minY,rj);
                    maxX=Math.max(maxX,pj);
                    maxY=Math.max(maxY,rj);
                    rejectionList.add(new PivotPoint(pj,rj,0d));
                }
            }
        }
        return rejectionList;
    }
    
    /**
     * Area test for a quadrilateral whose four vertices are in perimeter order. The fan of
     * triangles from the point around the edges sums to the polygon's own area only when the point
     * lies inside. The tolerance is 0.01 in absolute area units.
     */
    private boolean isInsideVertex(PivotPoint point,List<PivotPoint>  vertexList){
        double areaV=VectorUtil.triangleArea(vertexList.get(0),vertexList.get(1),vertexList.get(2));
        areaV+=VectorUtil.triangleArea(vertexList.get(0),vertexList.get(3),vertexList.get(2));
        double sumArea=0;
        for(int i=0;i<vertexList.size()-1;i++){
            sumArea+=VectorUtil.triangleArea(point,vertexList.get(i),vertexList.get(i+1));
        }
        sumArea+=VectorUtil.triangleArea(point,vertexList.get(vertexList.size()-1),vertexList.get(0));
        if((sumArea-areaV)<0.01){
            return true;
        }else{
            return false;
        }
    }
    
    /**
     * The product (x-high)(x-low) is at most zero between the bounds. Rounding lets small
     * overshoots count: with low 0 and high 10, x 10.04 gives 0.40, which rounds to 0.
     */
    private boolean inRange(double low, double high, double x)
    {
        return Math.round((x-high)*(x-low)) <= 0; 
    } 

    /**
     * Splits the field at the point into four sub-fields. a and b are the point's distances along
     * the two field edges from corner 0, and c and d are the remainders. The sub-field doses are
     * averaged and divided by the full-field dose, with weight 1 throughout.
     */
    public double pointOffAxis(PivotPoint point,PivotPoint nHotPoint,PivotPoint sourcePoint,Map<Integer, List<List<PivotPoint>>> bodyPoints,Double weigth,double field,List<PivotPoint>  vertexList){
        PivotPoint ad=VectorUtil.vector(vertexList.get(1),vertexList.get(0));
        double dx=VectorUtil.length(ad);
        PivotPoint bc=VectorUtil.vector(vertexList.get(3),vertexList.get(0));
        double dy=VectorUtil.length(bc);
        PivotPoint k=VectorUtil.vector(point, vertexList.get(0));
        double a=VectorUtil.length(VectorUtil.projectionVector(k,ad));
        double b=VectorUtil.length(VectorUtil.projectionVector(k,bc));
        double c=dx-a;
        double d=dy-b;
        double tmr_adxbc = findDose(point,nHotPoint,sourcePoint,bodyPoints,1d,dx,dy,vertexList);
        double tmr_2ax2b = findDose(point,nHotPoint,sourcePoint,bodyPoints,1d,2*a,2*b,vertexList);
        double tmr_2ax2c = findDose(point,nHotPoint,sourcePoint,bodyPoints,1d,2*a,2*c,vertexList);
        double tmr_2dx2b = findDose(point,nHotPoint,sourcePoint,bodyPoints,1d,2*d,2*b,vertexList);
        double tmr_2dx2c = findDose(point,nHotPoint,sourcePoint,bodyPoints,1d,2*d,2*c,vertexList);
        return (tmr_2ax2b+tmr_2ax2c+tmr_2dx2b+tmr_2dx2c)/(4*tmr_adxbc);
    }
    
    /**
     * c is how far the point lies beyond the field's X half-width. The result is half the
     * difference of the table values for equivalent fields 2c×b and (2a+2c)×b at the body depth.
     * For example, a=b=10 with the point 8 off centre gives c=3 and equivalent fields 7.5 and
     * about 14.44.
     */
    public double outsiteField(PivotPoint point,PivotPoint centralPoint,double distBody,double fieldX,double fieldY){
        double a=fieldX,b=fieldY;
        double c=Math.abs(centralPoint.getX()-point.getX())-(a/2);
        double tmr_adxbc=tmrTable.getValue(fieldEquivalentCalculation(2*c,b),distBody);
        double tmr_2ax2c=tmrTable.getValue(fieldEquivalentCalculation((2*a)+(2*c),b),distBody);
        return 0.5*(tmr_2ax2c-tmr_adxbc);
    }
    
    /**
     * Fills slot h with dose summed over all beams. beamConfigList must already come from
     * calculateBeamsConfig, with at least as many entries as weightArray, because config[0], [1],
     * [4] and [5] are read by beam index. Slot h is zeroed first, so earlier results in that slot
     * are lost.
     */
    public List<PivotPoint> calculateBeamDose(PivotPoint hotPoint,Double[] gantryArray,Double[] weightArray,Double[] campoArray,Map<Integer,List<List<PivotPoint>>> bodyPoints,boolean isTest){
        List<PivotPoint> raioList = new ArrayList<>();
        int h=1;
        if(isTest) h=0;
        for(int k=0;k<pixelData.length;k++){
            for(int i=0;i<pixelData[k].length;i++){
                for(int j=0;j<pixelData[k][i].length;j++){
                    pixelData[k][i][j][h]=0;
                }
            }
        }
        for(int r=0;r<weightArray.length;r++){
            System.out.format("Calculating beam ............. (%d/%d)\n",r+1,weightArray.length);
            Object[] config=(Object[])beamConfigList.get(r);
            PivotPoint sourcePoint=(PivotPoint)config[0];
            Double[] campos=(Double[])config[1];
            List<PivotPoint> vertexList=(List<PivotPoint>)config[4];
            List<List<PivotPoint>> vCollList=(List<List<PivotPoint>>)config[5];
            
            // Full jaw widths along each axis; these are what findDose receives as the field size.
            double x=campos[0]+campos[1];
            double y=campos[2]+campos[3];
            double dstCampo = 4*x*y/(2*(x+y));
            PivotPoint v1=VectorUtil.vector(hotPoint,vertexList.get(0));
            PivotPoint v2=VectorUtil.vector(hotPoint,vertexList.get(1));
            // The normal of the plane through the hot point and the first two jaw corners; every
            // voxel's field outline is built in the plane through that voxel with this normal.
            PivotPoint normal=VectorUtil.crossProduct(v1,v2);
            double dsh=getDoseValueOf(hotPoint)[1];
            // Only frames that also have an image slice are visited, and slices without body
            // contours get no dose.
            for(int k=0;k<box.getFiles().size() && k<pixelData.length;k++){
                List<List<PivotPoint>> bodyContour=bodyPoints.get(k);
                if(bodyContour!=null){
                    for(int i=0;i<pixelData[k].length;i++){
                        for(int j=0;j<pixelData[k][i].length;j++){
                            PivotPoint point=new PivotPoint();
                            point.setX((float)(xDiff+(i*pixelSpacing[0])));
                            point.setY((float)(yDiff+(j*pixelSpacing[1])));
                            point.setZ(box.getZPositionFromFile(k));
                            List<PivotPoint> nVertexList=new ArrayList<>();
                            for(PivotPoint vtx:vertexList){
                                // Each jaw corner is carried along its ray from the source into
                                // the voxel's plane, so the outline grows with distance from the
                                // source.
                                nVertexList.add(VectorUtil.lineIntersection(point,normal,sourcePoint,VectorUtil.vector(vtx,sourcePoint)));
                            }
                            if(isInsideVertex(point,nVertexList)){
                                for(List<PivotPoint> contour:bodyContour){
                                    if(SetUtil.isInsidePolygon(contour,point)){
                                        System.out.format("");
                                        // The central-axis point in the same plane, used by
                                        // findDose for the off-axis position and the body-entry
                                        // depth.
                                        PivotPoint nHotPoint=VectorUtil.lineIntersection(point,normal,sourcePoint,VectorUtil.vector(hotPoint,sourcePoint));
                                        
                                        double dose=findDose(point,nHotPoint,sourcePoint,bodyPoints,weightArray[r],x,y,nVertexList);
                                        boolean isInside = false;
                                        for(List<PivotPoint> vColl:vCollList){
                                            ArrayList nVtxList=new ArrayList<>();
                                            for(PivotPoint vtx:vColl){
                                                nVtxList.add(VectorUtil.lineIntersection(point,normal,sourcePoint,VectorUtil.vector(vtx,sourcePoint)));
                                            }
                                            if(isInsideVertex(point,nVtxList)){
                                                isInside = true;
                                                break;
                                            }
                                        }
                                        // When leaf openings exist and the voxel is in none of
                                        // them, only 0.0145 of the beam's dose is added; with no
                                        // openings the full dose counts.
                                        if(!isInside && !vCollList.isEmpty()){
                                            pixelData[k][i][j][h]+=0.0145*dose;    
                                        }else{
                                            pixelData[k][i][j][h]+=dose;    
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        
        // The minimum skips zero voxels while the maximum covers all of them; with no positive
        // voxel, the minimum stays at Integer.MAX_VALUE.
        minDose[h]=Integer.MAX_VALUE;
        maxDose[h]=-1;
        for(int k=0;k<pixelData.length;k++){
            for(int i=0;i<pixelData[k].length;i++){
                for(int j=0;j<pixelData[k][i].length;j++){
                    if(pixelData[k][i][j][h]>0){
                        minDose[h]=Math.min(minDose[h],pixelData[k][i][j][h]);
                    }
                    maxDose[h]=Math.max(maxDose[h],pixelData[k][i][j][h]);
                }
            }
        }
        
        return raioList;
    }  
  
   
    /**
     * Visits slices from minNivel toward maxNivel, excluding maxNivel; for example, 5 and 2 visit
     * 5, 4 and 3. Each visited slice must have contours. A contour point is kept when it passes
     * isInsideRects and lies closer than tsd to the source, and each contour gets its own list,
     * which can end up empty.
     */
    private Map<Integer,List<List<PivotPoint>>> findBodyPart(Map<Integer,List<List<PivotPoint>>> bodyPoints,PivotPoint sourcePoint,int minNivel,int maxNivel,double[] m,double[] b,boolean[] r){
        Map<Integer,List<List<PivotPoint>>> partBodyList=new HashMap<>();
        Map<Integer,Integer> posList=new HashMap<>();
        double dis=tsd;
        int a=1;
        if(minNivel>maxNivel) a=-1;
        for(int nivel=minNivel;nivel!=maxNivel;nivel+=a){
            partBodyList.put(nivel, new ArrayList<List<PivotPoint>>());
            List<List<PivotPoint>> contourNivel=bodyPoints.get(nivel);
            for(List<PivotPoint> contour:contourNivel){
                partBodyList.get(nivel).add(new ArrayList<PivotPoint>());
                int pos=partBodyList.get(nivel).size()-1;
                for(int i=0;i<contour.size();i++){
                    PivotPoint point=contour.get(i);
                    if(isInsideRects(point,null,m,b,r)){
                        if(point.distance(sourcePoint)<dis){
                            partBodyList.get(nivel).get(pos).add(point);
                        }
                    }
                }
            }
        }
        
        return partBodyList;
    }
    
    public boolean isInsideRects(PivotPoint point,PivotPoint sourcePoint,double[] m,double[] b,boolean[] r){
        return isInsideRects(point.getX(),point.getY(),m[0],m[1],b[0],b[1],r[0],r[1]) &&
               isInsideRects((float)point.distanceXY(sourcePoint),point.getZ(),m[2],m[3],b[2],b[3],r[2],r[3]);
    }
    
   
    private boolean isInsideRects(double px,double py,double m0,double m1,double b0,double b1,boolean r0,boolean r1){
        boolean isPointR1,isPointR2;
        if(r0){
            isPointR1=py>m0*px+b0;
        }else{
            isPointR1=py<m0*px+b0;
        }
        if(r1){
            isPointR2=py>m1*px+b1;
        }else{
            isPointR2=py<m1*px+b1;
        }
        return !(isPointR1 ^ isPointR2);
    }
    
    /**
     * Walks every slice from the source's slice to the target's, inclusive; when both share a
     * slice the loop runs once. For each slice whose body contour contains the target, the
     * boundary crossing toward the source is found, and the centre of gravity of those crossings
     * is returned.
     */
    public PivotPoint intersectionLineToBody(Map<Integer,List<List<PivotPoint>>> bodyPoints,PivotPoint sourcePoint,PivotPoint point){
        int pf1=box.getIndexDicomFile(sourcePoint.getZ(),false);
        int pf2=box.getIndexDicomFile(point.getZ(),false);
        List<PivotPoint> list=new ArrayList<>();
        int c=1;
        if(pf1>pf2) c=-1;
        int min=Integer.MAX_VALUE;
        int max=Integer.MIN_VALUE;
        for(int i=pf1;i!=pf2+c;i+=c){
            PivotPoint p=findPointsXY(bodyPoints.get(i),sourcePoint,point);
            if(p!=null){
                list.add(p);
                int v=box.getIndexDicomFile(p.getZ(),false);
                min=Math.min(v,min);
                max=Math.max(v,max);
            }
        }
        return SetUtil.centerOfGravity(list);
    }
    
    private PivotPoint findPointsXY(List<List<PivotPoint>> bodyPoints,PivotPoint sourcePoint,PivotPoint point){
        if(bodyPoints!=null){
            for(List<PivotPoint> pointList:bodyPoints){
                if(SetUtil.isInsidePolygon(pointList,point)){
                    return findPoint(pointList,point,sourcePoint);
                }
            }
        }
        return null;
    }
    
    /**
     * Bisection between p1 and p2 that keeps p1 on the inside. The stop test measures only XY
     * distance, while midPoint also halves Z. Starting 1000 apart takes about 11 halvings to get
     * under 0.5. If p2 is also inside, the result ends up next to p2.
     */
    private PivotPoint findPoint(List<PivotPoint> list,PivotPoint p1,PivotPoint p2){
        PivotPoint mp=p1.midPoint(p2);
        if(p1.distanceXY(p2)<0.5) return mp;
        if(SetUtil.isInsidePolygon(list,mp)) return findPoint(list, mp, p2);
        return findPoint(list, p1, mp);
    }

    private PivotPoint findPointsXZ(List<PivotPoint> pointList,PivotPoint sourcePoint,PivotPoint point){
        double distance=Double.MAX_VALUE;
        PivotPoint pMin=null;
        double min=pointList.get(0).getZ(),max=pointList.get(0).getZ();
        for(PivotPoint  p:pointList){
                System.out.println(point.distance(p)+"    ||     "+point.distanceXY(p)+"    ||     "+(point.distance(p)-point.distanceXY(p)));
            min=Math.min(min,p.getZ());
            max=Math.max(max,p.getZ());
        }
        if(distance>0.01) System.out.format("d:%.4f\n",distance);
        return pMin;
    }
    
    /**
     * Distance from A to the line through B and C: A is projected onto the unit direction from B
     * to C, and the distance to that foot is returned. For example, A(0,1,0) with B at the origin
     * and C(2,0,0) gives 1. Equal B and C divide by zero.
     */
    private static double computeDistance(PivotPoint A, PivotPoint B, PivotPoint C) { 
        double dst=C.distance(B);
        PivotPoint d=new PivotPoint();
        d.setX((C.getX() - B.getX())/dst);
        d.setY((C.getY() - B.getY())/dst);
        d.setZ((C.getZ() - B.getZ())/dst);
        PivotPoint v=new PivotPoint();
        v.setX((A.getX() - B.getX()));
        v.setY((A.getY() - B.getY()));
        v.setZ((A.getZ() - B.getZ()));
        double t = (v.getX() * d.getX()) + (v.getY() * d.getY()) + (v.getZ() * d.getZ());
        PivotPoint p=new PivotPoint();
        p.setX(B.getX() + (t * d.getX()));
        p.setY(B.getY() + (t * d.getY()));
        p.setZ(B.getZ() + (t * d.getZ()));
        return p.distance(A);
    }
    
    /**
     * Foot of the perpendicular from A onto the line through B and C, computed as in
     * computeDistance; for example, A(3,4,0) on the X axis gives (3,0,0).
     */
    private static PivotPoint projectionVector(PivotPoint A, PivotPoint B, PivotPoint C) { 
        double dst=C.distance(B);
        PivotPoint d=new PivotPoint();
        d.setX((C.getX() - B.getX())/dst);
        d.setY((C.getY() - B.getY())/dst);
        d.setZ((C.getZ() - B.getZ())/dst);
        PivotPoint v=new PivotPoint();
        v.setX((A.getX() - B.getX()));
        v.setY((A.getY() - B.getY()));
        v.setZ((A.getZ() - B.getZ()));
        double t = (v.getX() * d.getX()) + (v.getY() * d.getY()) + (v.getZ() * d.getZ());
        PivotPoint p=new PivotPoint();
        p.setX(B.getX() + (t * d.getX()));
        p.setY(B.getY() + (t * d.getY()));
        p.setZ(B.getZ() + (t * d.getZ()));
        return p; 
    } 
    
    /**
     * Solves u² − (x²+y²)u + s²x²y² = 0, then for each root r takes the real solutions of t² = r
     * and t² = −r and keeps distinct positive ones. For example, x=y=s=1 gives the double root 1
     * and returns [1.0]. When the outer roots are complex, vv stays all zero and the list is
     * empty.
     */
    public List<Double> calculateRadioSquircle(double  x,double y,double a,double b,double s){
        double[] v=calculateValuesAlgebra(1,-(x*x+y*y),(s*s*x*x*y*y));
        double[][] vv=new double[4][4];
        if(v[2]==0){
            vv[0]=calculateValuesAlgebra(1,0,v[0]);
            vv[1]=calculateValuesAlgebra(1,0,-v[0]);
            vv[2]=calculateValuesAlgebra(1,0,v[1]);
            vv[3]=calculateValuesAlgebra(1,0,-v[1]);
        }
        List<Double> rpta=new ArrayList<>();
        for(int i=0;i<vv.length;i++){
            if(vv[i][3]==0){
                if(!rpta.contains(vv[i][0]) && vv[i][0]>0) rpta.add(vv[i][0]);
                if(!rpta.contains(vv[i][1]) && vv[i][1]>0) rpta.add(vv[i][1]);
            }
        }
        return rpta;
        
    }
    
    /**
     * v[0] and v[1] are the two roots. When the discriminant is negative, v[2] and v[3] hold the
     * real and imaginary parts, so v[3]==0 marks real roots.
     */
    public double[] calculateValuesAlgebra(double a,double b,double c){
        // a must be non-zero. With a negative discriminant, v[0] and v[1] become the real part
        // plus and minus the imaginary part; for example, a=1, b=0, c=1 gives v[3]=1, v[0]=1 and
        // v[1]=-1.
        double[] v=new double[4];
        double d=(b*b)-4*a*c;
        if(d<0){
            d=-d;
            v[2]=-b/(2*a);
            v[3]=Math.sqrt(d)/(2*a);
        }
        v[0]=(-b+Math.sqrt(d))/(2*a);
        v[1]=(-b-Math.sqrt(d))/(2*a);
        return v;
    }
     
    /**
     * Returns weight × depth factor × off-axis factor, with both factors being table values
     * divided by 100. The depth is measured from where the source-to-point ray enters the body,
     * while the off-axis lookup uses the depth of the central-axis point. It also stores the
     * depth, off-axis distance and both factors in fields.
     */
    public double findDose(PivotPoint point,PivotPoint nHotPoint,PivotPoint sourcePoint, Map<Integer,List<List<PivotPoint>>> bodyPoints,double weight,double fieldx, double fieldy,List<PivotPoint>  vertexList){
        double trayFactor=1;
        double calibrationFactor=1;
        double dstCampo = fieldEquivalentCalculation(fieldx,fieldy);
        PivotPoint pHotBody=intersectionLineToBody(bodyPoints,sourcePoint,nHotPoint);
        PivotPoint pBody=intersectionLineToBody(bodyPoints,sourcePoint,point);
        this.dstTMR=pBody.distance(point);
        this.wTMR=tmrTable.getValue(dstCampo, dstTMR)/100;
        /** Parametro 3 OA*/
        
        PivotPoint pm=vertexList.get(0).midPoint(vertexList.get(1));
        // pm and pm2 are the midpoints of edges 0–1 and 0–3, so v and v2 run from the central axis
        // to the two field half-width points.
        PivotPoint pm2=vertexList.get(0).midPoint(vertexList.get(3));
        PivotPoint v=VectorUtil.vector(nHotPoint,pm);
        PivotPoint v2 = VectorUtil.vector(nHotPoint,pm2);
        PivotPoint u=VectorUtil.vector(nHotPoint,point);
        PivotPoint proj=VectorUtil.projectionVector(u,v);
        PivotPoint rej=VectorUtil.rejectionVector(u, v);
        double x= VectorUtil.length(proj)/VectorUtil.length(v);
        double y= VectorUtil.length(rej)/VectorUtil.length(v2);
        double s=Math.pow(x*x+y*y-x*x*y*y,1);
        // The normalised radius is x² + y² − x²y², with x and y the point's fractions of each
        // half-width. It is 0 on the axis and 1 at an edge midpoint or a corner, and it is scaled
        // by |v| to give the off-axis distance.
        s=Math.pow(VectorUtil.length(v2),2)*Math.pow(VectorUtil.length(proj),2)+Math.pow(VectorUtil.length(v),2)*Math.pow(VectorUtil.length(rej),2)-Math.pow(VectorUtil.length(proj),2)*Math.pow(VectorUtil.length(rej),2);
        s=s/(Math.pow(VectorUtil.length(v),2)*Math.pow(VectorUtil.length(v2),2));
        dstFOA=s*VectorUtil.length(v);
        this.wFOA=getOAValue(dstCampo,dstFOA,pHotBody.distance(nHotPoint))/100;
                       
        /** Parametro 4 Factor de dispersion */
        double scp=1;
        Math.pow(1000d/point.distance(sourcePoint),2);
        
        /** Parametro 4 Fuera de campo*/
        double oax=1;
        
        return weight*wTMR*wFOA;
    }
    
    
    /**
     * Off-axis value (table x = depth, y = off-axis position) of the table of field, interpolated
     * between the two table fields around it. The map must be non-empty.
     */
    public double getOAValue(double field,double raio,double depth){
        // Keys are sorted and scanned for the first one at or above field. For example, with keys
        // {5,10,20} and field 13, i is 2 and r is 0.3, so the result lies 30 % of the way from the
        // 10 table to the 20 table. A field at or below the smallest key uses that key's table.
        Integer[] fieldArray=oaTableMap.keySet().toArray(new Integer[]{});
        Arrays.sort(fieldArray);
        int i=0;
        while(i<fieldArray.length && field>fieldArray[i]){
            i++;
        }
        // Beyond the largest field, that field's table is used.
        if(i==fieldArray.length) return oaTableMap.get(fieldArray[fieldArray.length-1]).getValue(depth,-raio);
        if(Math.abs(fieldArray[i]-field)<0.01){
            DoseTable oaTable=oaTableMap.get(fieldArray[i]);
            return oaTable.getValue(depth,-raio);
        }else if(i>0){
            // field lies between fieldArray[i-1] and fieldArray[i]
            DoseTable oaTableMin=oaTableMap.get(fieldArray[i-1]);
            DoseTable oaTableMax=oaTableMap.get(fieldArray[i]);
            double valMin=oaTableMin.getValue(depth,-raio);
            double valMax=oaTableMax.getValue(depth,-raio);
            double r=(field-fieldArray[i-1])/(fieldArray[i]-fieldArray[i-1]);
            return valMin+(r*(valMax-valMin));
        }else{
            DoseTable oaTable=oaTableMap.get(fieldArray[i]);
            double val=oaTable.getValue(depth,-raio);
            return val;
        }
    }
    
    /**
     * This getter and the three below return values from the most recent findDose call.
     */
    public double getTMRDistance(){
        return dstTMR;
    }
    
    public double getTMRValue(){
        return wTMR;
    }
    
    public double getFOADistance(){
        return dstFOA;
    }
    
    public double getFOAValue(){
        return wFOA;
    }

    public DicomObject getDicomRTDose() {
        return dicomRT;
    }

    public double getRoundVal() {
        return roundVal;
    }

    /**
     * writeDicomRT scales by the current roundVal while Dose Grid Scaling keeps the 1/roundVal
     * that createGrid set, so the two agree only if roundVal is left unchanged in between. DVH bin
     * keys change scale with it as well.
     */
    public void setRoundVal(double roundVal) {
        this.roundVal = roundVal;
    }
    
    @Override
    public void createDicomRT(){
        // Copies patient and study identifiers from the image header, fills fixed values and new
        // instance and series UIDs, and then writes the geometry. createGrid has to run before
        // those puts because they read the fields it sets.
        DicomObject dicom = mainBox.getDicomHeader();
        dicomRT = new BasicDicomObject();
        dicomRT.putString(524293,VR.CS,"ISO_IR 192"); // Specific Character Set
        dicomRT.putDate(524306,VR.DA,new Date()); // Instance Creation Date
        dicomRT.putDate(524307,VR.TM,new Date()); // Instance Creation Time
        dicomRT.putString(524310,VR.UI,"1.2.840.10008.5.1.4.1.1.481.2"); // SOP Class UID
        dicomRT.putString(524312,VR.UI,UIDUtils.createUID()); // SOP Instance UID
        dicomRT.putString(524320,VR.DA,dicom.getString(524320)); // Study Date
        dicomRT.putString(524336,VR.TM,dicom.getString(524336)); // Study Time
        dicomRT.putString(524368,VR.SH,dicom.getString(524368)); // Accession Number
        dicomRT.putString(524384,VR.CS,"RTDOSE"); // Modality
        dicomRT.putString(524400,VR.LO,"LYRIA PACS"); // Manufacturer
        dicomRT.putNull(524432,VR.PN); // Referring Physician's Name
        dicomRT.putString(528400,VR.SH,"BRACHY"); // Station Name
        dicomRT.putString(528432,VR.LO,dicom.getString(528432)); // Study Description
        dicomRT.putString(528446,VR.LO,"LYRIA RadOnc Dose"); // Series Description
        dicomRT.putString(528528,VR.LO,"LYRIA RT"); // Manufacturer's Model Name
        dicomRT.putString(1048592,VR.PN,dicom.getString(1048592)); // Patient's Name
        dicomRT.putString(1048608,VR.LO,dicom.getString(1048608)); // Patient ID
        dicomRT.putString(1048624,VR.DA,dicom.getString(1048624)); // Patient's Birth Date
        dicomRT.putString(1048626,VR.TM,dicom.getString(1048626)); // Patient's Birth Time
        dicomRT.putString(1048640,VR.CS,dicom.getString(1048640)); // Patient's Sex
        dicomRT.putString(1576960,VR.LO,"00000000000"); // Device Serial Number
        dicomRT.putString(1576992,VR.LO,"00000000000"); // Software Versions
        dicomRT.putString(2097165,VR.UI,dicom.getString(2097165)); // Study Instance UID
        dicomRT.putString(2097166,VR.UI,UIDUtils.createUID()); // Series Instance UID
        dicomRT.putString(2097168,VR.IS,dicom.getString(2097168)); // Study ID
        dicomRT.putInt(2097169,VR.IS,1); // Series Number
        dicomRT.putInt(2097171,VR.IS,1); // Instance Number
        createGrid();
        dicomRT.putDoubles(2097202,null,imagePositionPatient); // Image Position (Patient)
        dicomRT.putDoubles(2097207,null,imageOrientationPatient); // Image Orientation (Patient)
        dicomRT.putDoubles(2621488,null,Arrays.copyOf(pixelSpacing,2)); // Pixel Spacing
        dicomRT.putInt(2621456,null,rows); // Rows
        dicomRT.putInt(2621457,null,columns); // Columns
        dicomRT.putInt(2621448,null,numberOfFrames); // Number of Frames
        dicomRT.putString(805568514,null,doseUnits); // Dose Units
        dicomRT.putString(805568516,null,doseType); // Dose Type
        dicomRT.putString(805568522,null,doseSummationType); // Dose Summation Type
        dicomRT.putDouble(805568526,null,doseGridScaling); // Dose Grid Scaling
        dicomRT.putDoubles(805568524,null,gridFrameOffsetVector); // Grid Frame Offset Vector
        DicomElement refStrSetSeq = dicomRT.putSequence(806092896); // Referenced Structure Set Sequence
        DicomObject strSet=new BasicDicomObject();
        // dicomRTStructure must be non-null here, because its SOP class and instance UIDs become
        // the reference.
        strSet.putString(528720,VR.UI,dicomRTStructure.getString(524310)); // Referenced SOP Class UID
        strSet.putString(528725,VR.UI,dicomRTStructure.getString(524312)); // Referenced SOP Instance UID
        refStrSetSeq.addDicomObject(strSet);
        // The DVH Sequence is created empty.
        dicomRT.putSequence(805568592); // DVH Sequence
        dicomRT.putString(131088,VR.UI,"1.2.840.10008.1.2"); // Transfer Syntax UID
        dicomRTFile=getDicomRTStructureFile(dicomRT);        
    }
    
    /**
     * Builds a grid with 2.5 spacing that covers the bounding box of all body points, centred on
     * it and shifted by the structure origin. For example, x from 0 to 101 gives ceil(40.4)=41
     * columns and xmin = 50.5−51.25 = −0.75. There is one frame per image slice.
     */
    private void createGrid(){
        // The third value is the slice spacing, as loadContourn gives it; only two are written.
        pixelSpacing=new double[]{2.5,2.5,dimensionSpacing[2]};
        imageOrientationPatient=new double[]{1,0,0,0,1,0};
        // An empty bodyPoints leaves these at ±Float.MAX_VALUE and the grid size meaningless, so
        // at least one contour point is needed.
        double xmin=Float.MAX_VALUE,ymin=Float.MAX_VALUE,zmin=Float.MAX_VALUE;
        double xmax=-Float.MAX_VALUE,ymax=-Float.MAX_VALUE,zmax=-Float.MAX_VALUE;
        for(List<List<PivotPoint>> pList:bodyPoints.values()){
            for(List<PivotPoint> list:pList){
                for(PivotPoint point:list){
                    xmin=Math.min(xmin,point.getX());
                    ymin=Math.min(ymin,point.getY());
                    zmin=Math.min(zmin,point.getZ());
                    xmax=Math.max(xmax,point.getX());
                    ymax=Math.max(ymax,point.getY());
                    zmax=Math.max(zmax,point.getZ());
                }
            }
        }
        int x=(int)Math.ceil((xmax-xmin)/pixelSpacing[0]);
        // Centres the whole-voxel grid on the bounding box, so the extra part of the last voxel is
        // split evenly on both sides.
        xmin=(float)((xmax+xmin)/2.0-(pixelSpacing[0])*x/2.0);
        xmin+=structureManager.getOrigin()[0];
        int y=(int)Math.ceil((ymax-ymin)/pixelSpacing[1]);
        ymin=(float)((ymax+ymin)/2.0-(pixelSpacing[1])*y/2.0);
        ymin+=structureManager.getOrigin()[1];
        rows=y;
        columns=x;
        // One frame per image slice: frame k is slice k, as the look-ups index it. The file holds
        // them in reverse order (writeDicomRT), so the first file frame is the last slice.
        numberOfFrames=mainBox.getFiles().size();
        // The grid origin is the last slice, and each offset is relative to it. For example,
        // slices at 0, 3 and 6 give offsets [0, -3, -6] with z0 at base plus 6.
        double z0=mainBox.getImagePositionPatient()[2]+mainBox.getZPositionFromFile(numberOfFrames-1);
        imagePositionPatient=new double[]{xmin,ymin,z0};
        gridFrameOffsetVector=new double[numberOfFrames];
        for(int k=0;k<numberOfFrames;k++){
            gridFrameOffsetVector[k]=mainBox.getZPositionFromFile(numberOfFrames-k-1)-mainBox.getZPositionFromFile(numberOfFrames-1);
        }
        doseUnits="GY";
        doseType="PHYSICAL";
        doseSummationType="PLAN";
        // Stored integers times this scaling give the dose back, matching the roundVal factor in
        // writeDicomRT.
        doseGridScaling=1/roundVal;
        // A new all-zero grid with both slots, sized to the new rows, columns and frames.
        pixelData=new double[numberOfFrames][columns][rows][2];
    }
    
    @Override
    public void writeDicomRT(){
        // Two ints per voxel, which is the interleaved layout loadContourn accepts.
        int[] pData = new int[numberOfFrames*columns*rows*2];
        int t = 0;
        for(int k=0;k<numberOfFrames;k++){ 
            for(int j=0;j<rows;j++){
                for(int i=0;i<columns;i++){
                    // Each voxel is written as two interleaved ints, slot 0 then slot 1, scaled by
                    // roundVal (Dose Grid Scaling is 1/roundVal). Math.round gives a long and the
                    // cast to int wraps, so with roundVal 1e6 only doses up to about 2147 survive.
                    pData[t++] = (int)Math.round(roundVal*pixelData[numberOfFrames-k-1][i][j][0]);
                    pData[t++] = (int)Math.round(roundVal*pixelData[numberOfFrames-k-1][i][j][1]);
                }
            }
        }
        dicomRT.putInts(2145386512,null,pData); // Pixel Data
        // The file is written only when dicomRTFile is set. An IOException is printed and rethrown
        // unchecked, so callers see the failure.
        try{
            if(dicomRTFile!=null){
                DicomUtils.writeDicomObject(dicomRT,dicomRTFile);
            }
        }catch (IOException ex){
            System.err.println(ex);
            throw new UncheckedIOException(ex);
        }
    }
  
    
    /**
    * Generate a CDVH from the dvh differential table.
    *
    * @param dvhData The differential dvh from dicom rt structure set.
    * @return -> list the points of the cdvh curve.
    */
    private double[] generateCDVH(double[] dvhData) {
        // The input alternates a bin dose width and a volume. cumdose[k] is the sum of widths
        // before bin k, times 100, which is the lower edge of the bin, and cumvol[k] is the volume
        // from bin k onward. Below the first bin's edge, every step is filled with the total
        // volume. For example, [1,2,1,3] gives cumdose [0,100], cumvol [5,3] and 100 leading
        // entries of 5, followed by MathUtil.interp results at unit steps from 100 to 200.
        double dose[]   = new double[dvhData.length/2];
        double volume[] = new double[dvhData.length/2];
        int j=0;
        for (int i = 0; i < dvhData.length; i++) {
            if(i%2==0){
                dose[j]=dvhData[i];
            }else{
                volume[j++]=dvhData[i];
            }
        }
        int mindose = (int)(dose[0]*100);
        int maxdose=(int)(100*DoubleStream.of(dose).sum());  
        double maxvol = DoubleStream.of(volume).sum();
        double[] missingdose = new double[mindose];
        for (int i = 0; i < missingdose.length; i++) {
            missingdose[i] = maxvol;
        }
        double[] cumvol = new double[dose.length];
        double[] cumdose = new double[dose.length];
        for (int k = 0; k < dose.length; k++){
            cumvol[k] = DoubleStream.of(Arrays.copyOfRange(volume, k, volume.length)).sum();
            cumdose[k] = DoubleStream.of(Arrays.copyOfRange(dose,0, k)).sum()*100;
        }
        double[] interpdose = MathUtil.arange(mindose,maxdose+1,1);
        double[] interpcumvol = MathUtil.interp(interpdose, cumdose, cumvol);
        return MathUtil.concat(missingdose, interpcumvol);
    }
    
    /**
     * cdvh[i] is the sum of ddvh from i onward, and the last bin gets no entry; for example,
     * [2,3,1] gives [6,4]. The input needs at least one value.
     */
    public double[] getCDVH(double[] ddvh){
        double[] cdvh = new double[ddvh.length-1];
        for (int i = 0; i < cdvh.length; i++){
            cdvh[i] = DoubleStream.of(Arrays.copyOfRange(ddvh, i, ddvh.length)).sum();
        }
        return cdvh;
    }
            

    /**
    * Get the patient to pixel LUT.
    */
    public static double[][] getPatientToPixelLUT(DicomObject attr) {   
        // Only the diagonal terms of the pixel-to-patient matrix are used: column i maps to
        // position x + i·orientation[0]·spacing[0], and row j to position y +
        // j·orientation[4]·spacing[1]. For example, x −100 with spacing 2 gives −100, −98 and so
        // on.
        double di=attr.getDoubles(2621488)[0]; // Pixel Spacing
        double dj=attr.getDoubles(2621488)[1];
        double[] orientation=attr.getDoubles(2097207); // Image Orientation (Patient)
        double[] position=attr.getDoubles(2097202); // Image Position (Patient)
        double[][] m= {{orientation[0]*di, orientation[3]*dj, 0, position[0]},
                       {orientation[1]*di, orientation[4]*dj, 0, position[1]},
                       {orientation[2]*di, orientation[5]*dj, 0, position[2]},
                       {0, 0, 0, 1}};
        int columns = attr.getInt(2621457, 0); // Columns
        double[] x = new double[columns];
        for (int i = 0; i < columns; i++) {
            x[i] = m[0][0] * i + m[0][3];
        }
        int rows = attr.getInt(2621456, 0); // Rows
        double[] y = new double[rows];
        for (int i = 0; i < rows; i++) {
            y[i] = m[1][1] * i + m[1][3];
        }
        return new double[][]{x, y};
    }
            
    public double[][][] getDoseGrid(int z){
        // Picks the file frame whose plane, the offset times orientation[0] plus the origin z,
        // lies closest to z, keeping the first on ties. It returns that slice's live
        // [column][row][slot] array.
        double imagepatpos = imagePositionPatient[2];
        double orientation = imageOrientationPatient[0];
        double[] planes = new double[this.gridFrameOffsetVector.length];
        double nearest = Double.MAX_VALUE;
        int frame = 0;
        for(int i=0;i<planes.length;i++){
            planes[i] = (orientation*(gridFrameOffsetVector[i]))+imagepatpos;
            if(Math.abs(planes[i]-z)<nearest){
                nearest = Math.abs(planes[i]-z);
                frame = i;
            }
        }
        // pixelData holds the file's frames in reverse order (loadContourn).
        return pixelData[numberOfFrames-frame-1];
    }
    
    public static double[][] getDoseGridPixelData(DicomObject imgAttr,double[][] pixlut, double[][] doselut) {        
        // Converts dose-grid coordinates into image pixel units from the first image pixel. Any
        // "p" in Patient Position flips both axes, and "ff" flips x. For example, "HFP" flips
        // both, "FFS" only x, and "FFP" only y. Patient Position must be present.
        double[] spacing = imgAttr.getDoubles(2621488); // Pixel Spacing
        String patientPosition = imgAttr.getString(1593600); // Patient Position
        int prone = patientPosition.toLowerCase().contains("p") ? -1 : 1;
        int feetfirst =patientPosition.toLowerCase().contains("ff") ? -1 : 1;
        // Adjust the dose grid axes for the pixel spacing and patient position
        double[] x = new double[doselut[0].length];
        double[] y = new double[doselut[1].length];
        for (int i = 0; i < doselut[0].length; i++) {
            x[i] = ((doselut[0][i] - pixlut[0][0]) * prone * feetfirst) / spacing[0];
        }
        for (int i = 0; i < doselut[1].length; i++) {
            y[i] = ((doselut[1][i] - pixlut[1][0]) * prone) / spacing[1];
        }
        return new double[][] {x, y};
    }

    public List<DVH> getDvhSequence() {
        return dvhSequence;
    }

    public int getRows() {
        return rows;
    }

    public int getColumns() {
        return columns;
    }

    public int getNumberOfFrames() {
        return numberOfFrames;
    }

    public double[] getMinDose() {
        return minDose;
    }

    public double[] getMaxDose() {
        return maxDose;
    }

    /**
     * Must be called before any lookup by PivotPoint, because it sets box and the offset between
     * the dose grid and image origins (and, for a read grid, the hot point). minDose and maxDose
     * must already be set, for setNivelIsodose.
     */
    public void setAxialBox(ProfileImageBox ax) {
        this.box=ax;
        // xDiff and yDiff are the dose origin minus the image origin.
        float[] pp=this.box.getDicomHeader().getFloats(2097202); // Image Position (Patient)
        xDiff=getImagePositionPatient()[0]-pp[0];
        yDiff=getImagePositionPatient()[1]-pp[1];
        // A read grid has no beams: its hot point (the 100 % of the isodoses) is its highest dose.
        if(hotVoxel!=null) hotPoint=new PivotPoint(xDiff+hotVoxel[1]*pixelSpacing[0],yDiff+hotVoxel[2]*pixelSpacing[1],box.getZPositionFromFile(hotVoxel[0]));
        // Starts both isodose thresholds at each slot's minimum dose.
        setNivelIsodose(0);
    }

    public int changeImage(){
        // Toggles the shown slot between 0 and 1, which assumes the box holds one of those values.
        box.setIsocenterImage(1-box.getIsocenterImage());
        return box.getIsocenterImage();
    }
    
    public void setNivelIsodose(double value){
        // Each threshold is the slot's minimum plus value times its range; for example, 0.5 with a
        // range of 0 to 4 gives 2.
        for(int i=0;i<2;i++){
            double range=maxDose[i]-minDose[i];
            this.isodoseSelected[i]=minDose[i]+range*value;
        }
    }
    
    public double getIsodoseSelected(int index){
        return isodoseSelected[index];
    }

    public double getMinDoseSelected() {
        return minDose[box.getIsocenterImage()];
    }
    
    public double getMaxDoseSelected() {
        return maxDose[box.getIsocenterImage()];
    }

    public Map<Integer,int[]> compareIsodose(PivotPoint pIso){
        // The reference dose is the cell at pIso. For each configured percentage t, every voxel
        // counts against t % of that reference in each slot: [0] for slot 0 only, [1] for both,
        // [2] for slot 1 only. For example, t 50 with reference [2,4] uses thresholds 1 and 2. The
        // result replaces the stored mapIsodoseCompare.
        int x=(int)Math.round(Math.abs(pIso.getX()-xDiff)/pixelSpacing[0]);
        int y=(int)Math.round(Math.abs(pIso.getY()-yDiff)/pixelSpacing[1]);
        int z=box.getIndexDicomFile(pIso.getZ(),false);
        double[] dose=pixelData[z][x][y];
        getMinDose();
        mapIsodoseCompare=new HashMap<>();
        for(int t:LyriaRTConfigUtil.isodoseList){
            mapIsodoseCompare.put(t,new int[3]);
            for(int k=0;k<pixelData.length;k++){ 
                for(int i=0;i<pixelData[k].length;i++){
                    for(int j=0;j<pixelData[k][i].length;j++){
                        boolean a=pixelData[k][i][j][0]>=(1*dose[0]*t)/100;
                        boolean b=pixelData[k][i][j][1]>=(1*dose[1]*t)/100;
                        if(a && b){
                            mapIsodoseCompare.get(t)[1]++;
                        }else if(a){
                            mapIsodoseCompare.get(t)[0]++;
                        }else if(b){
                            mapIsodoseCompare.get(t)[2]++;
                        }
                    }
                }   
            }
        } 
        return mapIsodoseCompare;
    }

    public Map<Integer,Map<Integer,int[]>> compareIsodoseNivel(PivotPoint pIso){
        // Same counts per slice, but here [0] means slot 1 only and [2] means slot 0 only. Slices
        // with no voxel above either threshold are left out, and the result is not stored in the
        // field.
        int x=(int)Math.round(Math.abs(pIso.getX()-xDiff)/pixelSpacing[0]);
        int y=(int)Math.round(Math.abs(pIso.getY()-yDiff)/pixelSpacing[1]);
        int z=box.getIndexDicomFile(pIso.getZ(),false);
        double[] dose=pixelData[z][x][y];
        Map<Integer,Map<Integer,int[]>> mapIsodoseCompare=new HashMap<>();
        for(int t:LyriaRTConfigUtil.isodoseList){
            Map<Integer,int[]> mapC=new HashMap<>();
            for(int k=0;k<pixelData.length;k++){ 
                int[] jac=new int[3];
                for(int i=0;i<pixelData[k].length;i++){
                    for(int j=0;j<pixelData[k][i].length;j++){
                        boolean a=pixelData[k][i][j][0]>=(1*dose[0]*t)/100;
                        boolean b=pixelData[k][i][j][1]>=(1*dose[1]*t)/100;
                        if(a && b){
                            jac[1]++;
                        }else if(b){
                            jac[0]++;
                        }else if(a){
                            jac[2]++;
                        }
                    }
                }   
                if(jac[0]+jac[1]+jac[2]>0){
                    mapC.put(k,jac);
                }
            }
            mapIsodoseCompare.put(t,mapC);
        } 
        return mapIsodoseCompare;
    }

    
    public int[] compareIsodoseNivelWithImage(PivotPoint pIso,ProfileImageBox box,int isodose,int nivel){
        // The reference dose is found through this.box, while the box argument supplies the slice
        // image and its spacing. Counts follow compareIsodoseNivel. The overlay is drawn at 50 %
        // alpha, green for both slots, yellow for slot 1 only and red for slot 0 only, then scaled
        // and placed over the slice and saved as report/<isodose>_<nivel>.png, for example
        // report/95_12.png.
        int x=(int)Math.round(Math.abs(pIso.getX()-xDiff)/pixelSpacing[0]);
        int y=(int)Math.round(Math.abs(pIso.getY()-yDiff)/pixelSpacing[1]);
        int z=this.box.getIndexDicomFile(pIso.getZ(),false);
        double[] dose=pixelData[z][x][y];
        int[] jac=new int[3];
        // One overlay pixel per voxel, so x is the column and y is the row, matching
        // pixelData[nivel][i][j].
        BufferedImage image = new BufferedImage(pixelData[nivel].length,pixelData[nivel][0].length,BufferedImage.TYPE_INT_ARGB);
        BufferedImage imgOrg = new BufferedImage(box.getDimension()[0],box.getDimension()[1],BufferedImage.TYPE_INT_ARGB);
        BufferedImage result = new BufferedImage(box.getDimension()[0],box.getDimension()[1],BufferedImage.TYPE_INT_ARGB);
        try {
            // If the slice image cannot be read, the error is logged and the overlay is drawn on
            // the blank image.
            File dicomFile=(File)box.getFiles().get(nivel);
            imgOrg = br.com.jalnomex.lyria.dicom.utils.DicomUtils.getPixelDataAsBufferedImage(dicomFile);
        } catch (IOException ex) {
            Logger.getLogger(SetUtil.class.getName()).log(Level.SEVERE,null,ex);
        }

        for(int i=0;i<pixelData[nivel].length;i++){
            for(int j=0;j<pixelData[nivel][i].length;j++){
                boolean a=pixelData[nivel][i][j][0]>=(1*dose[0]*isodose)/100;
                boolean b=pixelData[nivel][i][j][1]>=(1*dose[1]*isodose)/100;
                if(a && b){
                    image.setRGB(i,j,ColorUtil.adjustTransparency(Color.GREEN,0.5f).getRGB());
                    jac[1]++;
                }else if(b){
                    image.setRGB(i,j,ColorUtil.adjustTransparency(Color.YELLOW,0.5f).getRGB());
                    jac[0]++;
                }else if(a){
                    image.setRGB(i,j,ColorUtil.adjustTransparency(Color.RED,0.5f).getRGB());
                    jac[2]++;
                }       
            }
        }  

        try{
            double[] dimensionSpacing=box.getDimensionSpacing();
            PivotPoint ppp=new PivotPoint(getImagePositionPatient());
            PivotPoint sizeBox=new PivotPoint(getColumns(),getRows(),getNumberOfFrames());
            PivotPoint sizeSpacing=new PivotPoint(getPixelSpacing());
            ppp.translate(new PivotPoint(box.getImagePositionPatient()));
            ppp.setZ(0);
            // The dose origin, taken relative to the image origin and divided by the image
            // spacing, gives the overlay's pixel offset. The grid's physical size over the image
            // spacing gives its drawn width and height.
            int px=(int)Math.round(ppp.getX()/dimensionSpacing[0]);
            int py=(int)Math.round(ppp.getY()/dimensionSpacing[1]);
            int pwidth=(int)Math.round((sizeBox.getX()*sizeSpacing.getX())/dimensionSpacing[0]);
            int pheight=(int)Math.round((sizeBox.getY()*sizeSpacing.getY())/dimensionSpacing[1]);
            Graphics g=result.getGraphics();
            g.drawImage(imgOrg,0,0,null);
            g.drawImage(image,px,py,pwidth,pheight,null);
            File file = new File("report",isodose+"_"+nivel+".png");
            if(file.exists()) file.delete();
            ImageIO.write(result,"PNG",file);
        } catch (IOException ex){
            Logger.getLogger(SetUtil.class.getName()).log(Level.SEVERE,null,ex);
        }
        return jac;
    }
  
    /**
     * One histogram for one ROI. doses and volumes are parallel arrays; for differential file
     * data, loadContourn puts the generateCDVH curve in doses and leaves volumes unset. As an
     * inner class, each instance belongs to a manager.
     */
    public class DVH {

        private int referencedROINumber;
        private double[] dvhData;
        private String dvhType;
        private String doseUnits;
        private String dvhVolumeUnits;
        private double dvhDoseScaling;
        private double dvhMinimumDose;
	private double dvhMaximumDose;
	private double dvhMeanDose; 	
	private double[] doses;
        private double[] volumes; 
        private double minimumVolume,maximumVolume;

        public int getReferencedROINumber() {
            return referencedROINumber;
        }

        public void setReferencedROINumber(int referencedROINumber) {
            this.referencedROINumber = referencedROINumber;
        }

        public double[] getDvhData() {
            return dvhData;
        }

        public void setDvhData(double[] dvhData) {
            this.dvhData = dvhData;
        }

        public String getDvhType() {
            return dvhType;
        }

        public void setDvhType(String dvhType) {
            this.dvhType = dvhType;
        }

        public String getDoseUnits() {
            return doseUnits;
        }

        public void setDoseUnits(String doseUnits) {
            this.doseUnits = doseUnits;
        }

        public String getDvhVolumeUnits() {
            return dvhVolumeUnits;
        }

        public void setDvhVolumeUnits(String dvhVolumeUnits) {
            this.dvhVolumeUnits = dvhVolumeUnits;
        }

        public double getDvhDoseScaling() {
            return dvhDoseScaling;
        }

        public void setDvhDoseScaling(double dvhDoseScaling) {
            this.dvhDoseScaling = dvhDoseScaling;
        }

        public double getDvhMinimumDose() {
            return dvhMinimumDose;
        }

        public void setDvhMinimumDose(double dvhMinimumDose) {
            this.dvhMinimumDose = dvhMinimumDose;
        }

        public double getDvhMaximumDose() {
            return dvhMaximumDose;
        }

        public void setDvhMaximumDose(double dvhMaximumDose) {
            this.dvhMaximumDose = dvhMaximumDose;
        }

        public double getDvhMeanDose() {
            return dvhMeanDose;
        }

        public void setDvhMeanDose(double dvhMeanDose) {
            this.dvhMeanDose = dvhMeanDose;
        }

        /**
         * Private, but loadContourn and calculateAccumulativeDVH can call it because they are in
         * the enclosing class.
         */
        private void setDoses(double[] doses) {
            this.doses = doses;
        }
        
        public double[] getDoses() {
            return doses;
        }

        public double[] getVolumes() {
            return volumes;
        }

        public void setVolumes(double[] volumes) {
            this.volumes = volumes;
        }

        public double getMinimumVolume() {
            return minimumVolume;
        }

        public void setMinimumVolume(double minimumVolume) {
            this.minimumVolume = minimumVolume;
        }

        public double getMaximumVolume() {
            return maximumVolume;
        }

        public void setMaximumVolume(double maximumVolume) {
            this.maximumVolume = maximumVolume;
        }

        @Override
        public boolean equals(Object obj) {
            if(obj instanceof DVH){
                return this.referencedROINumber==((DVH)obj).referencedROINumber;
            }
            return false;
        }
        
    }
    
    /**
     * Set by calculateBeamsConfig, or by setAxialBox from the highest voxel of a read grid.
     */
    public PivotPoint getHotPoint() {
        return hotPoint;
    }

    public void changeVisualizationStyle() {
        visualizationStyle=!visualizationStyle;
    }
    
    public boolean getVisualizationStyle(){
        return visualizationStyle;
    }

    public void setNivelIsodoseList(List<Integer> isodoseList){
        this.isodoseList=isodoseList;
    }
    
    public List<Integer> getIsodoseList()
    {
        return isodoseList;
    }

    public int getNumberOfColumns() {
        return this.columns;
    }
   
    public int getNumberOfRows() {
        return this.rows;
    }
    
    public static void main(String[] args) throws IOException{
        // Prints VectorUtil.crossProduct and angleBetweenVectors in both argument orders for two
        // fixed points, then ends the JVM with System.exit.
        PivotPoint p1=new PivotPoint(25.99,0,2.9);
        PivotPoint p2=new PivotPoint(-.5,0,-54);
        System.out.println(VectorUtil.crossProduct(p1,p2)+" : "+VectorUtil.crossProduct(p2,p1));
        System.out.println(Math.toDegrees(VectorUtil.angleBetweenVectors(p1,p2))+" : "+Math.toDegrees(VectorUtil.angleBetweenVectors(p2, p1)));
        
        System.exit(0);
        try{
            LyriaConfig.setDefaultOS(0);
            LyriaLanguage.loadLanguage();
        }catch(Exception e){
            String message = "Error loading language configuration files.\n"+e.getMessage();
            JOptionPane.showMessageDialog(null,message,"Lyria PACS - Error",JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
            return;
        }
        GUILog.init();
        List<DicomObject> attributeList = new ArrayList<>();
        String[] pathArr={
                            "dcm\\archive\\2019\\76c3dce8\\26058850\\c85a18e1",
                            "dcm\\archive\\2019\\76c3dce8\\7976630\\512a46dd",
                            "dcm\\archive\\2019\\76c3dce8\\7976630\\32bc24bc",
                            "dcm\\archive\\2019\\76c3dce8\\7976630\\144e029b",
                            "dcm\\archive\\2019\\76c3dce8\\7976630\\f5dfe07a",
                            "dcm\\archive\\2019\\76c3dce8\\7976630\\d771be59",
                            "dcm\\archive\\2019\\76c3dce8\\4473aa71\\a8256d42",
                            "dcm\\archive\\2019\\76c3dce8\\b5b08dda\\1610e53",
                            "dcm\\archive\\2019\\76c3dce8\\43c31c13\\8bf8ca27",
                            "dcm\\archive\\2019\\76c3dce8\\fdd86095\\c7bd22e3",
                            "dcm\\archive\\2019\\76c3dce8\\1dc33f22\\92c61142"
                         };
        for(String path:pathArr){
            attributeList.add(DicomUtils.getDicomObject(new File(path)));
        }
        new GUIRTViewerFrame(attributeList);
    }

}
