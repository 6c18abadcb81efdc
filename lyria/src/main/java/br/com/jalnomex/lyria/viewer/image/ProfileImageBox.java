/*
 * Shows one DICOM series in an axial, coronal or sagittal view and lets the user edit RT structure
 * contours on it, with optional overlay, DRR and dose drawing. Constructors load the files, sort
 * them by descending z where they sort at all, then call setDefaults to derive spacing, dimensions
 * and per-slice z offsets. The getxAxis, getyAxis and getzAxis family maps patient coordinates
 * onto the view's horizontal, vertical and depth axes, and getPivotPointFromPoint and
 * convertPointToPixel convert between screen, pixel and patient space through it. A shared pivot
 * point links the views: slider and mouse handlers move it through pivotMove, which repaints and
 * tells the PivotMoveListener. Mouse handlers branch on mode flags set by the start and design
 * methods and pass finished point lists to the DicomRTStructureManager, while paintExtensions
 * draws the fused overlay, dose colouring or isodose lines, and the free-pencil trace over the
 * canvas.
 */
package br.com.jalnomex.lyria.viewer.image;

import br.com.sellefen.lyria.dvd.GUIDicomHeader;
import br.com.sellefen.lyria.dvd.GUIInProgress;
import br.com.sellefen.lyria.dvd.MessageListener;
import br.com.jalnomex.dicom.AbstractDicomRTManager;
import br.com.jalnomex.dicom.DicomRTDoseManager;
import br.com.jalnomex.dicom.DicomRTStructureManager;
import br.com.jalnomex.lyria.config.LutConfig;
import br.com.jalnomex.lyria.config.LyriaLanguage;
import br.com.jalnomex.lyria.config.LyriaRTConfigUtil;
import br.com.jalnomex.lyria.dicom.utils.DicomUtils;
import br.com.jalnomex.lyria.gui.custom.GUIInProgressListener;
import br.com.jalnomex.lyria.gui.custom.GUIInProgressStopException;
import br.com.jalnomex.lyria.gui.custom.PerformTaskUpdatedListener;
import br.com.jalnomex.lyria.rt.Contour;
import br.com.jalnomex.lyria.rt.PivotMoveListener;
import br.com.jalnomex.lyria.rt.PivotPoint;
import br.com.jalnomex.lyria.utils.BoxUtil;
import br.com.jalnomex.lyria.utils.GUIUtils;
import br.com.jalnomex.lyria.utils.MRPGenerator;
import br.com.jalnomex.lyria.utils.SetUtil;
import br.com.jalnomex.lyria.utils.VectorUtil;
import br.com.jalnomex.lyria.viewer.canvas.CanvasListener;
import br.com.jalnomex.lyria.viewer.canvas.CaptureCanvas;
import br.com.jalnomex.lyria.viewer.canvas.DocumentCanvas;
import br.com.jalnomex.utils.ColorUtil;
import br.com.jalnomex.utils.exception.UnionException;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;
import java.util.logging.Level;

import javafx.geometry.Point3D;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.metal.MetalSliderUI;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfileImageBox extends ImageBox implements CanvasListener {
	
    private static Logger log = LoggerFactory.getLogger(ProfileImageBox.class);
	
	/**
	 * Progress dialog for the similar-tone volume task started in mousePressed; its callbacks
	 * reach this field, so it must be assigned before start is called.
	 */
	private GUIInProgress progress;
    
	private JButton mainWindowButton;
    private JButton visualDicomButton;
    /**
     * Origin of the series, read by setDefaults from the header slice; setFusion and the dose
     * drawing combine it with the origins of other objects.
     */
    protected double imagePositionPatient[];
    private boolean isDrawingVolumeCube;
    private PivotPoint pVolumeInitialPoint;
    private PivotPoint pVolumeEndPoint;
    private boolean isVolumeByColorTone;
    private boolean similarColorInCircle;
    /**
     * Last brush circle or similar-tone region, in patient coordinates, produced by
     * circleAreaPerform, circleAreaPerformBrush or watershedAreaPerform.
     */
    private List<PivotPoint> pListGenerated;
	/**
	 * Outline built up during one brush or similar-tone stroke: mousePressed resets it in those
	 * modes, drags merge regions into it, and mouseReleased hands it to the structure manager for
	 * the current slice.
	 */
	private List<PivotPoint> concaved;
    private List<Integer> listIsodosePer;
    private boolean isFreeDrawing;
    /**
     * Raw screen points of the free-pencil stroke, begun on press and converted to patient points
     * on release; it is null between strokes, which paintExtensions checks before drawing the
     * trace.
     */
    private ArrayList<Point> freeDrawingList;

    /**
     * Offset between the overlay series and this one; paintExtensions subtracts its depth from the
     * pivot depth to choose the overlay slice, and uses its other two axes to place the overlay
     * image.
     */
    private PivotPoint fusionPoint;
    /**
     * Overlay series wrapped in its own axial box, so its slice lookup, geometry and modality come
     * from the same code as this box.
     */
    private ProfileImageBox axialMRImage;
    /**
     * Turns the overlay drawing in paintExtensions on or off; it is only meaningful once
     * axialMRImage and fusionPoint are set.
     */
    private boolean rmImage;
    private List<PivotPoint> drawList;

    /**
     * Builds the overlay from a fusion object. Its ImagePositionPatient becomes the offset, and
     * its ReferencedSOPInstanceUID values, joined with backslashes, are opened as a file path. If
     * that file cannot be read, the error is logged and no overlay is built. A value of 1 in the
     * tag read below makes the overlay use the series in reverse file order.
     */
    public void setFusionDicom(DicomObject fusionObject) {
        double[] fusionP = fusionObject.getDoubles(Tag.ImagePositionPatient);
        fusionPoint = new PivotPoint(fusionP);
        String path = String.join("\\", fusionObject.getStrings(Tag.ReferencedSOPInstanceUID));
        ImageBox axialMR = null;
        try {
            axialMR = BoxUtil.findImageBox(DicomUtils.getDicomObject(new File(path)));
        } catch (IOException ex) {
            java.util.logging.Logger.getLogger(DicomRTStructureManager.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }
        boolean invertedRM =fusionObject.getInt(805961920)==1;
        this.axialMRImage = new ProfileImageBox(axialMR, SliceOrientation.AXIAL, invertedRM);
    }

    public void setFusion(ImageBox axialMR) {
        axialMRImage = new ProfileImageBox(axialMR, SliceOrientation.AXIAL, false);
        fusionPoint = new PivotPoint(axialMRImage.imagePositionPatient);
        fusionPoint.translate(new PivotPoint(this.imagePositionPatient));
        System.out.println("fusion: "+fusionPoint);
        this.repaintButtonsPanel();
        this.rmImage = true;
    }

    /**
     * DRR for coronal and sagittal boxes, generated by the first showImage call and reused by
     * every later one.
     */
    private BufferedImage ddrImage = null;
    
    public void showRMImage(boolean rmImage) {
        this.rmImage = rmImage;
        revalidate();
        repaint();
    }

	/**
	 * Swaps the sign of p's z when z lies outside the series z range but -z lies inside it.
	 * Example: zPositions running from 0 to -30 and z = 12 give min -30 and max 0, so z becomes
	 * -12. It reads zPositions, which setDefaults fills only for axial boxes.
	 */
	public void verifyZposition(PivotPoint p) {
		double min = Math.min(this.zPositions[0], this.zPositions[this.zPositions.length - 1]);
		double max = Math.max(this.zPositions[0], this.zPositions[this.zPositions.length - 1]);
		if (p.getZ() < min || p.getZ() > max) {
			if(-p.getZ() >= min && -p.getZ() <= max) {
				p.setZ(-p.getZ());
			}
		}
	}

	/**
	 * Stores the flag that repaintContoursAxial checks before passing the neighbouring-slice ghost
	 * contours to the canvas, then repaints the visible ROIs so the change shows at once.
	 */
	public void ghostContour(boolean op) {
		ghostEnable = op;
		repaintContours(dicomRTStructureManager.getSelectedToVisualizationElements());
	}
	
	public void setWLPreset(Point pnt) {
		getCanvas().setWLPreset(pnt);
	}

    public static enum SliceOrientation {
        AXIAL, CORONAL, SAGITTAL, v3D
    };

    public static SliceOrientation orient;

	/**
	 * Which edges of the volume rectangle a drag moves. mousePressed can pick several at once: a
	 * corner grab adds one X and one Y status, and a grab at the centre adds DraggVolume.
	 */
	public enum VolumeDefinitionStatus {
		ModifyInitialX,
		ModifyInitialY,
		ModifyEndX,
		ModifyEndY,
		DraggVolume,
	}
	
	/**
	 * Grab tolerance, in image pixels, around the rectangle's corners, edge midpoints and centre.
	 */
	private int intervalVolumDef = 5;
	/**
	 * Rectangle centre and corner copies taken when a centre drag starts. mouseDragged offsets the
	 * live corners from these copies, so each event sets an absolute position rather than adding
	 * to the last one.
	 */
	private PivotPoint pm;
	private PivotPoint pVolumeInitialPointBackup;
	private PivotPoint pVolumeEndPointBackup;
	private boolean ghostEnable = false;
	/**
	 * Previous brush position. mouseMoved and mouseDragged update it, and the gap bridge in
	 * mouseDragged builds a strip from it to the current position.
	 */
	private PivotPoint prev = new PivotPoint(-1, -1, -1);

    /**
     * Both sliders run from 0 to 10 after setDefaults; sliderDDR / 10 is the opacity used for the
     * DRR and for the overlay image.
     */
    protected JSlider sliderDDR;
    protected JSlider sliderRays;
    protected JCheckBox raysCheck;
    protected boolean showDDR = false;
	
    /**
     * Point-link mode: firstPointToLink is the first click of the open polygon, and a later click
     * close to it closes the polygon.
     */
    private boolean isPointLinking;
    private PivotPoint firstPointToLink;
    
    private String modality;

    protected PivotMoveListener pivotMoveListener;

    /**
     * Shared cursor point in patient coordinates. The axis getters without arguments read it, so
     * it must be set before repaintPivot, the mouse handlers or paintExtensions run.
     */
    protected PivotPoint pivot;

    protected DicomRTStructureManager dicomRTStructureManager;
    
    protected DicomRTDoseManager dicomRTDoseManager;

    /**
     * Columns, rows and slice count. For axial boxes the slice count is recomputed from the z span
     * divided by the slice spacing.
     */
    protected int dimension[];

    /**
     * Pixel spacing in X and Y, then slice spacing. For axial boxes the third value becomes the
     * most frequent gap between consecutive files, which is negative when files run from higher to
     * lower z.
     */
    protected double dimensionSpacing[];

    private SliceOrientation orientation;

    /**
     * Axial only: z of each file minus z of the header slice, in file order; getIndexDicomFile and
     * verifyZposition search it.
     */
    private double zPositions[];
    /**
     * The header setDefaults took the geometry from (zPositions count from its slice). Showing a
     * slice replaces dicomHeader with that slice's header.
     */
    private DicomObject seriesHeader;

    private boolean isDrawing;

    /**
     * Pivot-move mode, set by enablePivotMove; while it is on, any click moves the pivot instead
     * of dragging or sending messages.
     */
    private boolean isPivotMove;

    /**
     * Set by mousePressed when the press lands near the pivot's crosshair line at an image edge,
     * and cleared on release; while either is set, a drag moves the pivot along one axis.
     */
    private boolean isRulerXMoving;

    private boolean isRulerYMoving;

    private DicomRTStructureManager.ROI contour;

    /**
     * Index into the last dimension of the dose pixel data and into the min and max dose arrays.
     */
    protected int isocenterImage;

    private List<MessageListener> messageListeners;

	private JPopupMenu wlPopUpMenu;
	private JMenuItem wlMenuItemInk;
	private JMenuItem wlMenuItemPoint;
	private JMenuItem wlMenuItemFreePencil;
	private JMenuItem wlMenuItemRoller;
	private JMenuItem wlMenuItemEraser;
	private JMenuItem wlMenuItemInterpolation;
	private JSlider wlPopUpslider;
	private ProfileImageBoxActionListener profileImageBoxActionListener;
    /**
     * Tolerance on z when matching a position to a slice: positions within 0.05 of a slice's z
     * count as that slice.
     */
    private final float limitNivel = 0.05f;


    private boolean showBeams;

    /**
     * Edges chosen by the last press in volume-cube mode, applied in order by every following
     * drag.
     */
    private List<VolumeDefinitionStatus> volumDefList;
    
    /**
     * Sets up the canvas, mode flags, DDR and rays sliders and header buttons; geometry stays
     * unset until setDefaults, which the file-loading constructors call afterwards.
     */
    public ProfileImageBox(SliceOrientation orientation) {

        this.orientation = orientation;

        canvas.setDrawAxis(true);
        canvas.setOrientation(orientation);
        canvas.addCanvasListener(this);
        this.dimensionSpacing = new double[3];
        this.dimension = new int[3];
        this.isDrawing = false;
        this.isPointLinking = false;
        this.firstPointToLink = null;
        this.isFreeDrawing = false;
        this.isDrawingVolumeCube = false;
        this.isVolumeByColorTone = false;
        this.similarColorInCircle = false;

        this.isPivotMove = false;
        this.isRulerXMoving = false;
        this.isRulerYMoving = false;
        this.isocenterImage=0;
        
        this.showBeams = true;

        this.sliderDDR = new JSlider(SwingConstants.VERTICAL);
        this.sliderRays = new JSlider(SwingConstants.VERTICAL);
        this.raysCheck = new JCheckBox();
        this.raysCheck.setSelected(true);
        this.raysCheck.setEnabled(true);
        this.sliderDDR.setInverted(false);
        this.sliderRays.setInverted(false);
        this.sliderDDR.setValue(0);
        this.sliderRays.setValue(0);
        // The box listens to both sliders and the check box, so stateChanged and actionPerformed
        // see every change to them.
        this.sliderDDR.addChangeListener(this);
        this.sliderRays.addChangeListener(this);
        this.raysCheck.addActionListener(this);


        sliderDDR.setPreferredSize(new Dimension(30, 60));
        sliderRays.setPreferredSize(new Dimension(30, 60));
        sliderDDR.setBackground(new Color(155, 140, 215));
        sliderRays.setBackground(new Color(155, 140, 215));

        if (this.orientation == SliceOrientation.AXIAL) {
        }
        this.messageListeners = new ArrayList<MessageListener>();

        this.mainWindowButton = GUIUtils.createNewJButton("", 16, 16,
                "/img/home.png", LyriaLanguage.getString(
                        "lyria.viewer.image.ImageBox.btnKey"), null, this);
        this.visualDicomButton = GUIUtils.createNewJButton("", 16, 16,
                "/img/log.png", LyriaLanguage.getString(
                        "lyria.viewer.image.ImageBox.btnHeader"), null, this);
        repaintButtonsPanel();
            
        // Hooks paintExtensions into the canvas's painting, so overlay, dose and free-pencil
        // drawings are redrawn whenever the canvas paints.
        canvas.addCanvasListener(new CanvasListener() {
			@Override
			public void paintExtensions(Graphics g){
				ProfileImageBox.this.paintExtensions(g);
			}
		});
        this.rmImage = false;
    }

    /**
     * Rebuilds the panel from scratch, so it can run again when an overlay or dose manager
     * arrives. Coronal and sagittal boxes always get the DDR label and slider; an axial box gets
     * the same slider, labelled with the overlay modality, only once axialMRImage is set; the rays
     * check box and slider appear only with a dose manager.
     */
    private void repaintButtonsPanel() {
        getButtonsPanel().removeAll();
        getButtonsPanel().add(mainWindowButton);
        getButtonsPanel().add(visualDicomButton);
            
        if(orientation.equals(SliceOrientation.CORONAL) || orientation.equals(SliceOrientation.SAGITTAL)){
            JLabel ddrLabel = new JLabel("<html><body>D<br>D<br>R</body></html>");
            ddrLabel.setForeground(new Color(102, 69, 213));
            ddrLabel.setFont(new Font("Sans Serif",1,10));
            getButtonsPanel().add(ddrLabel);
            getButtonsPanel().add(sliderDDR);
        } else if(axialMRImage!=null) {
            JLabel ddrLabel = new JLabel(String.format("<html><body>%s</body></html>",axialMRImage.getModality()));
            ddrLabel.setForeground(new Color(102, 69, 213));
            ddrLabel.setFont(new Font("Sans Serif",1,10));
            getButtonsPanel().add(ddrLabel);
            getButtonsPanel().add(sliderDDR);
        }
        if(dicomRTDoseManager!=null) {

            getButtonsPanel().add(raysCheck);
            JLabel rayLabel = new JLabel("<html><body>R<br>A<br>Y<br>S</body></html>");
            rayLabel.setForeground(new Color(102, 69, 213));
            rayLabel.setFont(new Font("Sans Serif",1,10));
            getButtonsPanel().add(rayLabel);
            getButtonsPanel().add(sliderRays);
        } 
        getButtonsPanel().repaint();
    }

    /**
     * Copies the series files of another box, sorts them, takes the first file's header as the
     * series header, then derives geometry and shows the first slice.
     */
    public ProfileImageBox(ImageBox imageBox, SliceOrientation orientation) {
        this(orientation);
        this.firstPointToLink = null;
        setSeriesInstanceUID(imageBox.getSeriesInstanceUID());
        this.files.addAll(imageBox.files);
        Collections.sort(files, new Comparator<File>() {

            @Override
            public int compare(File o1, File o2) {
                try {
                    DicomObject dcm1 = br.com.jalnomex.lyria.dicom.utils.DicomUtils.getDicomObject(o1);
                    DicomObject dcm2 = br.com.jalnomex.lyria.dicom.utils.DicomUtils.getDicomObject(o2);
                    // Descending ImagePositionPatient z: the highest slice comes first. A file
                    // that cannot be read compares equal to every other file.
                    return new Double(dcm2.getDoubles(Tag.ImagePositionPatient)[2]).compareTo(
                            dcm1.getDoubles(Tag.ImagePositionPatient)[2]);
                } catch (IOException e) {
                    return 0;
                }
            }
        });

        try {
            // After sorting, the first file is the highest slice, so zPositions computed in
            // setDefaults start at 0 and count downward from it.
            this.dicomHeader = br.com.jalnomex.lyria.dicom.utils.DicomUtils.getDicomObject(files.firstElement());
        } catch (IOException ex) {
            java.util.logging.Logger.getLogger(ProfileImageBox.class.getName())
                    .log(Level.SEVERE, null, ex);
        }
        setDefaults();
        // showImage(0) must follow setDefaults, because coronal and sagittal boxes build their DRR
        // there from the geometry just computed.
        this.showImage(0);
        this.setSelected(true);
        enableKeyImageButton(false);
        System.out.println("orientation:"+orientation);
        System.out.println("dimension:"+Arrays.toString(dimension));
        System.out.println("dimensionSpacing:"+Arrays.toString(dimensionSpacing));
    }

    public void showDDRImage() {
        
    }

    @Override
    public void showImage(int index) {
        // The base class shows the slice first; then coronal and sagittal boxes add the DRR layer.
        super.showImage(index);
        
        try {
            if(orientation!=SliceOrientation.AXIAL){
                // The DRR is generated once from the whole series by MRPGenerator, and the canvas
                // is sized to it and given the header's pixel spacing; later calls only update its
                // opacity.
                if(ddrImage == null) {
                    MRPGenerator mpr = new MRPGenerator(this);
                    ddrImage = mpr.generateDRR(orientation);
                    getCanvas().setDDRImage(ddrImage);
                    getCanvas().setPreferredSize(new Dimension(ddrImage.getWidth(), ddrImage.getHeight()));
                    getCanvas().setMaximumSize(new Dimension(ddrImage.getWidth(), ddrImage.getHeight()));
                    getCanvas().setImagePixelSpacing(this.dicomHeader.getDoubles(Tag.PixelSpacing));
                }
                
                // Slider 0 to 10 maps to opacity 0.0 to 1.0, so value 7 gives 0.7.
                getCanvas().setAlphaDDR(sliderDDR.getValue()/10.0f);
            }
            getCanvas().repaint();
        } catch (Exception ex) {
            // Any failure while building or showing the DRR is printed and swallowed, so the plain
            // slice still shows.
            ex.printStackTrace();
        }
    }
    
    
    /**
     * Unlike the other constructors, takes the header as given instead of reading the first sorted
     * file, and shows no slice; zPositions are then measured from this header's z.
     */
    public ProfileImageBox(Vector<File> files, SliceOrientation profile,
            DicomObject dicomHeader) throws IOException {
         this(profile);

         this.dicomHeader = dicomHeader;
         this.files.addAll(files);
         Collections.sort(this.files, new Comparator<File>() {
         	@Override
         	public int compare(File o1, File o2) {
         		try {
         			DicomObject dcm1 = br.com.jalnomex.lyria.dicom.utils.DicomUtils.getDicomObject(o1);
         			DicomObject dcm2 = br.com.jalnomex.lyria.dicom.utils.DicomUtils.getDicomObject(o2);
         			return new Double(dcm2.getDoubles(Tag.ImagePositionPatient)[2])
         					.compareTo(dcm1.getDoubles(Tag.ImagePositionPatient)[2]);
         		} catch (IOException e) {
         			return 0;
         		}
         	}
         });
        setDefaults();
        System.out.println("orientation:"+orientation);
        System.out.println("dimension:"+Arrays.toString(dimension));
        System.out.println("dimensionSpacing:"+Arrays.toString(dimensionSpacing));
        enableKeyImageButton(false);
    }

    /**
     * Used for overlays: keeps the other box's file order, reversed on request, without sorting by
     * z, so the first file after any reversal becomes the header and the origin of zPositions.
     */
    public ProfileImageBox(ImageBox axial, SliceOrientation orientation, boolean inverted) {
        this(orientation);

        this.files.addAll(axial.files);
        if(inverted){
            Collections.reverse(files);
        }
        try {
            this.dicomHeader = br.com.jalnomex.lyria.dicom.utils.DicomUtils.getDicomObject(files.firstElement());
        } catch (IOException ex) {
            java.util.logging.Logger.getLogger(ProfileImageBox.class.getName()).log(Level.SEVERE, null, ex);
        }
        setDefaults();
        this.showImage(0);
        this.setSelected(true);
        enableKeyImageButton(false);
    }
        
    public void setContourn(DicomRTStructureManager.ROI contourn) {
        this.contour = contourn;
    }

    public void showAxis(boolean hide) {
        canvas.setDrawAxis(hide);
    }

    /**
     * Re-sorts the current files by descending z and recomputes geometry; call it after files are
     * added or replaced.
     */
    public void updateDefaults() {
        Collections.sort(files, new Comparator<File>() {

            @Override
            public int compare(File o1, File o2) {
                try {
                    DicomObject dcm1 = br.com.jalnomex.lyria.dicom.utils.DicomUtils.getDicomObject(o1);
                    DicomObject dcm2 = br.com.jalnomex.lyria.dicom.utils.DicomUtils.getDicomObject(o2);
                    return new Double(dcm2.getDoubles(Tag.ImagePositionPatient)[2]).compareTo(
                            dcm1.getDoubles(Tag.ImagePositionPatient)[2]);
                } catch (IOException e) {
                    return 0;
                }
            }
        });

        setDefaults();
    }

    /**
     * Reads geometry from dicomHeader into the series fields; dicomHeader must be set and files
     * loaded before the call.
     */
    protected void setDefaults() {
        seriesHeader = dicomHeader;
        canvas.setOrientation(orientation);
        canvas.setOrientationSkeleton(orientation);
        modality = dicomHeader.getString(Tag.Modality);
        imagePositionPatient = dicomHeader.getDoubles(Tag.ImagePositionPatient);
        setSeriesInstanceUID(dicomHeader.getString(Tag.SeriesInstanceUID));
        // Spacing starts from PixelSpacing and SliceThickness; axial boxes then replace the slice
        // spacing with the measured gap between slices.
        dimensionSpacing[0] = dicomHeader.getDoubles(Tag.PixelSpacing)[0]; // X
        dimensionSpacing[1] = dicomHeader.getDoubles(Tag.PixelSpacing)[1]; // Y
        dimensionSpacing[2] = dicomHeader.getDouble(Tag.SliceThickness);

        dimension[0] = dicomHeader.getInt(Tag.Columns);
        dimension[1] = dicomHeader.getInt(Tag.Rows);
        // Non-axial boxes keep the file count as depth and compute slice positions as index times
        // slice spacing.
        dimension[2] = files.size();
        
        if (this.orientation.equals(SliceOrientation.AXIAL)) {
            zPositions = new double[files.size()];
            try {
                for(int i = 0; i < files.size(); i ++){
                    DicomObject dObj = br.com.jalnomex.lyria.dicom.utils.DicomUtils.getDicomObject(this.files.get(i));
                    // Each offset is relative to the header's z: header at 100 and files at 100,
                    // 97, 94 give 0, -3, -6.
                    zPositions[i] = 
                            dObj.getFloats(Tag.ImagePositionPatient)[2]-dicomHeader.getFloats(Tag.ImagePositionPatient)[2];
                }
            } catch (IOException ex) {
                // If any file can't be read, offsets fall back to index times SliceThickness;
                // index 0 keeps 0 and any values already read are overwritten from index 1.
                for(int i = 1; i < this.files.size(); i ++){
                    zPositions[i] = 
                            this.dimensionSpacing[2] * i;
                }
            }
            
            try {
                // most frequent distance between consecutive slices
                Map<Double,Integer> dimMap = new HashMap<Double, Integer>();
                
                // Counts each z difference between consecutive files. Differences -3, -3, -2.5
                // give -3 twice and -2.5 once.
                for (int i=1; i<getFiles().size(); i++) {
                    DicomObject d1 = br.com.jalnomex.lyria.dicom.utils.DicomUtils.getDicomObject(files.get(i-1));
                    DicomObject d2 = br.com.jalnomex.lyria.dicom.utils.DicomUtils.getDicomObject(files.get(i));
                    
                    final double sl1 = d1.getFloats(Tag.ImagePositionPatient)[2];
                    final double sl2 = d2.getFloats(Tag.ImagePositionPatient)[2];

                    if (!dimMap.containsKey(sl2-sl1)) {
                        dimMap.put(sl2-sl1, 0);
                    }
                    dimMap.replace(sl2-sl1, dimMap.get(sl2-sl1)+1);
                }
                
                // The entry with the highest count wins. On a tie, the first such entry met in
                // HashMap order is kept, since only a strictly higher count replaces it.
                double maxKey = 0;
                int maxVal = -1;
                for (Map.Entry<Double, Integer> entry : dimMap.entrySet()) {
                    if (entry.getValue()>maxVal) {
                        maxVal=entry.getValue();
                        maxKey=entry.getKey();
                    }
                }
                
                // With a single file no difference is counted, so the slice spacing becomes 0;
                // dimension[2] is then 1, because 0/0 is NaN and casts to 0.
                this.dimensionSpacing[2]=maxKey;
               
                DicomObject d1 = br.com.jalnomex.lyria.dicom.utils.DicomUtils.getDicomObject(files.firstElement());
                DicomObject d2 = br.com.jalnomex.lyria.dicom.utils.DicomUtils.getDicomObject(files.lastElement());
                
                final double sl1 = d1.getFloats(Tag.ImagePositionPatient)[2];
                final double sl2 = d2.getFloats(Tag.ImagePositionPatient)[2];
                
                this.dimension[0] = dicomHeader.getInt(Tag.Columns, 0); // X
                this.dimension[1] = dicomHeader.getInt(Tag.Rows, 0); // Y
                // Depth is the z span over the spacing plus one: first 100, last 70, spacing -3
                // give |30/-3| + 1 = 11 slices, which can differ from the file count when slices
                // are missing.
                this.dimension[2] = (int)Math.abs((sl1-sl2)/this.dimensionSpacing[2])+1;
            } catch (IOException ex) { }
        }
        // The slice slider covers every file index, from 0 to the file count minus 1.
        slider.setMinimum(0);
        slider.setMaximum(files.size() - 1);

        sliderDDR.setMinimum(0);
        sliderDDR.setMaximum(10);
        sliderRays.setMinimum(0);
        sliderRays.setMaximum(10);
    }

    public void setPivotMoveListener(PivotMoveListener pivotMoveListener) {
        this.pivotMoveListener = pivotMoveListener;
    }

    public void setPivot(PivotPoint pivot) {
        this.pivot = pivot;
    }
    
    public void setpVolumeEndPoint (PivotPoint pVolumeEndPoint) {
    	this.pVolumeEndPoint = pVolumeEndPoint;
    }
	
    public void setpVolumeInitialPoint (PivotPoint pVolumeInitialPoint) {
    	this.pVolumeInitialPoint = pVolumeInitialPoint;
    }
    
    /**
     * View axes to patient axes: horizontal is X for axial and coronal and Y for sagittal,
     * vertical is Y for axial and Z otherwise, and depth is Z, Y or X. A v3D box returns -1 here,
     * and the setters leave the point unchanged.
     */
    protected double getxAxis(PivotPoint point) {
        switch (orientation) {
            case CORONAL:
                return point.getX();
            case SAGITTAL:
                return point.getY();
            case AXIAL:
                return point.getX();
        }
        return -1;
    }

    protected void setxAxis(double x, PivotPoint point) {
        switch (orientation) {
            case CORONAL:
                point.setX(x);
                break;
            case SAGITTAL:
                point.setY(x);
                break;
            case AXIAL:
                point.setX(x);
                break;
        }
    }

    /**
     * Pivot position along the view's horizontal axis, in patient units.
     */
    public double getxAxis() {
        return getxAxis(pivot);
    }

    protected double getyAxis(PivotPoint point) {
        switch (orientation) {
            case CORONAL:
                return point.getZ();
            case SAGITTAL:
                return point.getZ();
            case AXIAL:
                return point.getY();
        }
        return -1;
    }

    protected void setyAxis(double y, PivotPoint point) {
        switch (orientation) {
            case CORONAL:
                point.setZ(y);
                break;
            case SAGITTAL:
                point.setZ(y);
                break;
            case AXIAL:
                point.setY(y);
                break;
        }
    }

    public double getyAxis() {
        return getyAxis(pivot);
    }

    protected double getzAxis(PivotPoint point) {
        switch (orientation) {
            case CORONAL:
                return point.getY();
            case SAGITTAL:
                return point.getX();
            case AXIAL:
                return point.getZ();
        }
        return -1;
    }

    protected void setzAxis(double z, PivotPoint point) {
        switch (orientation) {
            case CORONAL:
                point.setY(z);
                break;
            case SAGITTAL:
                point.setX(z);
                break;
            case AXIAL:
                point.setZ(z);
                break;
        }
    }

    public double getzAxis() {
        return getzAxis(pivot);
    }

    /**
     * Returns the index of the slice at the given z position; with
     * exactPosition, -1 when no slice lies within limitNivel of it.
     */
    public int getIndexDicomFile(double zPosition, boolean exactPosition) {
        // Non-axial depth is a regular grid: z 7.5 with spacing 2.5 gives index 3.
        if (!orientation.equals(SliceOrientation.AXIAL)) {
            return (int) Math.floor(Math.abs(zPosition / dimensionSpacing[2]));
        }
        int pos=0;
        // Advances while the target still lies beyond slice pos in the series direction and is not
        // within limitNivel of it. With offsets 0, -3, -6, -9, target -3 stops at 1 and -4 stops
        // at 2. The loop reads zPositions[1], so an axial box needs at least two slices here.
        while (pos < zPositions.length-1&&!((zPosition -zPositions[pos]<0)^(zPositions[1]-zPositions[0]<0)) && !(Math.abs(zPositions[pos] - zPosition) < limitNivel)) {
            pos++;
        }
        // With exactPosition the found slice must lie within limitNivel of the target: with the
        // offsets above, target -4 stops at -6 and returns -1.
        if(exactPosition && Math.abs(zPositions[pos] - zPosition) > limitNivel){
            return -1;
        }
        return pos;
    }

    /**
     * Inverse of getIndexDicomFile: index -1 maps back to -1, axial boxes return the stored
     * offset, and other boxes return index times slice spacing.
     */
    public double getZPositionFromFile(int index) {
        if (index == -1) {
            return -1;
        }
        if (!orientation.equals(SliceOrientation.AXIAL)) {
            return index * dimensionSpacing[2];
        }
        return zPositions[index];
    }

    /**
     * Sets the shared pivot, repaints this view, then tells the listener; onContourChange(false)
     * lets other views refresh without treating it as an edit.
     */
    protected void pivotMove(double x, double y, double z) {
        pivot.setX(x);
        pivot.setY(y);
        pivot.setZ(z);

        repaintPivot();
        if (pivotMoveListener != null) {
            pivotMoveListener.onPivotMove(this);
            pivotMoveListener.onContourChange(false);
        }
    }

    /**
     * Turns the pivot into a slice index and canvas pixels, moves the slider and shows that slice,
     * then places the crosshair. Example: pivot x 40 mm with 0.8 mm spacing gives column 50.
     */
    public void repaintPivot() {
        int z = getIndexDicomFile(getzAxis(), false);
        int x = (int) Math.round(getxAxis() / dimensionSpacing[0]);
        int y = (int) Math.round(getyAxis() / dimensionSpacing[1]);
        this.sliderValue = z;
        slider.setValue(sliderValue);
        showImage(sliderValue);

        canvas.setxAxis(x);
        canvas.setyAxis(y);
        canvas.repaint();
    }

    List<Point3D> sortPoints3D(List<Point3D> list) {
        List<Point3D> sorted = new ArrayList<Point3D>();

        return list;
    }

    /**
     * Passes the canvas the contours of the current slice for each visible ROI, plus the selected
     * ROI's neighbouring slices as ghosts when ghostEnable is set.
     */
    void repaintContoursAxial(Collection<DicomRTStructureManager.ROI> drawingObjects) {
        Map<List<Contour>, DicomRTStructureManager.ROI> contourMap = new HashMap<List<Contour>, DicomRTStructureManager.ROI>();
        Map<List<Contour>, DicomRTStructureManager.ROI> ghostPoints = new HashMap<List<Contour>, DicomRTStructureManager.ROI>();
        
        DicomRTStructureManager.ROI ghostUp = new DicomRTStructureManager.ROI();
        ghostUp.setRoiName("up");
        ghostUp.setColor(Color.CYAN);
        ghostPoints.put(new ArrayList<Contour>(),ghostUp);
        
        DicomRTStructureManager.ROI ghostDown = new DicomRTStructureManager.ROI();
        ghostDown.setRoiName("down");
        ghostDown.setColor(Color.magenta);
        ghostPoints.put(new ArrayList<Contour>(),ghostDown);
        
        if (dicomRTStructureManager == null) {
            return;
        }
        for (DicomRTStructureManager.ROI contour : drawingObjects) {
            Color color = contour.getColor();
            if (!contour.equals(dicomRTStructureManager.getSelectedROI())) {
                color = ColorUtil.adjustTransparency(color, 0.6f);
            }
            // Plot points are keyed by slice index, the same index getIndexDicomFile returns for
            // the pivot depth.
            Map<Integer, List<Contour>> contourPoints = dicomRTStructureManager.getAllPlotPoints(contour);
            // An ROI with no plot points at all is still sent, with an empty contour list.
            if (contourPoints.size() == 0) {
                contourMap.put(new ArrayList<Contour>(), contour);
            }
            int pActual = getIndexDicomFile(getzAxis(), false);
            // Only the selected ROI gets ghosts: the slice below is drawn with the "down" ROI and
            // the slice above with the "up" ROI.
            if(contour.equals(dicomRTStructureManager.getSelectedROI())){
                if (contourPoints.containsKey(pActual-1)){
                    ghostPoints.put(contourPoints.get(pActual-1),ghostDown);
                }

                if (contourPoints.containsKey(pActual+1)){
                    ghostPoints.put(contourPoints.get(pActual+1),ghostUp);
                }
            }
            // ROIs with nothing on the current slice are left out of the map.
            if (contourPoints.get(pActual) == null) {
                continue;
            }
            contourMap.put(contourPoints.get(pActual), contour);
        }
        canvas.setDimensionSpacing(dimensionSpacing);
        canvas.setContours(contourMap);
        canvas.setSelectedRoi(this.dicomRTStructureManager.getSelectedROI());
        if(ghostEnable){
            canvas.setGhostContours(ghostPoints);
        } else{
            canvas.setGhostContours(null);
        }
        canvas.repaint();
    }

    /**
     * Returns the point with the smallest y. The start value sits at y = Integer.MAX_VALUE, so an
     * empty list returns that start point.
     */
    PivotPoint findMinY(List<PivotPoint> list) {
        PivotPoint minY = new PivotPoint(0, Integer.MAX_VALUE, 0);
        for (PivotPoint p : list) {
            if (p.getY() < minY.getY()) {
                minY = p;
            }
        }
        return minY;
    }

    /**
     * Truncates each coordinate to int: 3.9 becomes 3 and -3.9 becomes -3.
     */
    List<Point> convertToPoint(List<PivotPoint> list) {
        List<Point> points = new ArrayList<Point>();
        for (PivotPoint p : list) {
            points.add(new Point((int) p.getX(), (int) p.getY()));
        }
        return points;
    }

    /**
     * Planar distance: z is ignored.
     */
    float dist(Point p1, Point p2) {
        return (float) Math.sqrt((p1.x - p2.x) * (p1.x - p2.x)
                + (p1.y - p2.y) * (p1.y - p2.y));
    }

    float dist(PivotPoint p1, PivotPoint p2) {
        return (float) Math.sqrt((p1.getX() - p2.getX()) * (p1.getX() - p2.getX())
                + (p1.getY() - p2.getY()) * (p1.getY() - p2.getY()));
    }

    /**
     * Index of the nearest point other than p itself and other than points at the same spot; -1
     * when no such point exists.
     */
    int minDist(Point p, List<Point> list) {
        float min = Float.MAX_VALUE;
        int minInd = -1;
        for (int i = 0; i < list.size(); i++) {
            float dist = dist(p, list.get(i));
            if (p != list.get(i) && dist < min && dist != 0) {
                min = dist;
                minInd = i;
            }
        }
        return minInd;
    }

    /**
     * Greedy nearest-neighbour ordering from the first point, emptying the input list. Example:
     * (0,0), (10,0), (1,0) becomes (0,0), (1,0), (10,0). When only points at the same spot as the
     * last one remain, they are appended as they are.
     */
    List<Point> sort(List<Point> list) {
        List<Point> ordered = new ArrayList<Point>();
        if (!list.isEmpty()) {
            Point actual;
            ordered.add(list.get(0));
            list.remove(0);
            while (!list.isEmpty()) {
                actual = ordered.get(ordered.size() - 1);
                int minDist = minDist(actual, list);
                if (minDist != -1) {
                    ordered.add(list.get(minDist));
                    list.remove(minDist);
                } else {
                    ordered.addAll(list);
                    list.clear();
                }
            }
        }
        return ordered;
    }

    List<Point> removeDups(List<Point> list) {
        for (int i = 0; i < list.size() - 1; i++) {
            Point temp1 = list.get(i);
            for (int j = i + 1; j < list.size(); j++) {
                Point temp2 = list.get(j);
                if (i != j && temp1.x == temp2.x && temp1.y == temp2.y) {
                    list.remove(list.get(j));
                    j--;
                }
            }
        }
        return list;
    }

    /**
     * Works on a copy, so the input list is left unchanged; points within 3 units of an earlier
     * point are removed from the copy.
     */
    List<Point> removeVeryClose(List<Point> list) {
        List<Point> newList = new ArrayList<Point>();
        for (int i = 0; i < list.size(); i++) {
            newList.add(list.get(i));
        }

        for (int i = 0; i < list.size() - 1; i++) {
            for (int j = i + 1; j < list.size(); j++) {
                if (dist(list.get(i), list.get(j)) <= 3) {
                    newList.remove(list.get(j));
                }
            }
        }
        return newList;
    }

    /**
     * Builds each ROI's outline on a coronal or sagittal plane through the pivot from the axial
     * contours. For every contour, the points nearest the plane give a segment per slice; segments
     * that overlap across consecutive slices are chained into one shape, and each shape is closed
     * with a concave hull.
     */
    void repaintContoursCoronal(Collection<DicomRTStructureManager.ROI> drawingObjects) {
        // Plane normal: Y for coronal, X for sagittal.
        PivotPoint n = new PivotPoint(0, 1, 0);
        if(this.orientation.equals(SliceOrientation.SAGITTAL))
            n = new PivotPoint(1, 0, 0);
        Map<List<Contour>, DicomRTStructureManager.ROI> contourMap = new HashMap<List<Contour>, DicomRTStructureManager.ROI>();
        // Contour points farther than 10 units from the plane along the normal are ignored.
        double separation=10;


        if (dicomRTStructureManager == null) {
            return;
        }
        for (DicomRTStructureManager.ROI contour : drawingObjects) {
            Color color = contour.getColor();
            if (!contour.equals(dicomRTStructureManager.getSelectedROI())) {
                color = ColorUtil.adjustTransparency(color, 0.6f);
            }
            Map<Integer, List<Contour>> contourPoints = dicomRTStructureManager.getAllPlotPoints(contour);
            // ROIs without plot points still get an empty contour entry and skip the projection.
            if (contourPoints.size() == 0) {
                contourMap.put(new ArrayList<Contour>(), contour);
                continue;
            }


            // Slice index to the segments found on that slice, one segment per contour that
            // crosses the plane.
            Map<Integer,List<List<PivotPoint>>> contourPoints2 = new HashMap<>();

            for (Integer nivel : contourPoints.keySet()) {
                for (Contour ctr:  contourPoints.get(nivel)) {
                    List<PivotPoint>lst = new ArrayList<>();
                    List<PivotPoint> closestPoints = new ArrayList<PivotPoint>();


                    PivotPoint p_i=null;
                    PivotPoint p_f=null;

                    for (PivotPoint p : ctr.getPointsOuter()) {
                        final double z = getIndexDicomFile(getzAxis(p), true);
                        final double zActual = getIndexDicomFile(getzAxis(), false);
                        final int x = (int) Math.abs(getxAxis(p) / dimensionSpacing[0]);
                        final int y = (int) Math.abs(getyAxis(p) / dimensionSpacing[1]);

                        double dst = Math.abs(z - zActual);
                        PivotPoint pp = VectorUtil.vector(p,this.pivot);
                        // The signed distance along the normal between p and the pivot; the
                        // distance from z computed just above is replaced by it.
                        dst = VectorUtil.dotProduct(n,pp);


                        if (Math.abs(dst) < separation) {
                            // Near points are moved onto the plane and stored as view x, view y
                            // and the signed distance, which later ranks how close each one was.
                            PivotPoint mpp = VectorUtil.addOrSubst(p,VectorUtil.scale(n,dst),false);

                            mpp=new PivotPoint(getxAxis(mpp), getyAxis(mpp) , dst);
                            // p_i and p_f track the leftmost and rightmost kept points, which
                            // decide where the contour is split into left and right halves.
                            if (p_i==null) {
                                p_i=mpp;
                                p_f=mpp;
                            } else {
                                if (mpp.getX() < p_i.getX()) {
                                    p_i=mpp;
                                }
                                if (mpp.getX() > p_f.getX()) {
                                    p_f = mpp;
                                }
                            }
                            closestPoints.add(mpp);
                        }

                    }
                    // A contour with no point near the plane adds nothing.
                    if (p_i==null) {
                        continue;
                    }
                    // Splits the kept points at the middle of their horizontal span, so each half
                    // holds one side of the crossing.
                    double pm = (p_i.getX()+p_f.getX())/2;
                    List<PivotPoint> l_i = new ArrayList<>();
                    List<PivotPoint> l_f = new ArrayList<>();

                    for (PivotPoint p : closestPoints) {
                        if (p.getX() < pm) {
                            l_i.add(p);
                        } else {
                            l_f.add(p);
                        }
                    }

                    // A crossing needs points on both sides; from each side the point with the
                    // smallest distance to the plane becomes a segment end, the left end first.
                    if (l_i.size()>0 && l_f.size()>0) {
                        Comparator c = new Comparator<PivotPoint>() {
                            public int compare(PivotPoint o1, PivotPoint o2) {
                                return Double.compare(Math.abs(o1.getZ()), Math.abs(o2.getZ()));
                            }
                        };

                        Collections.sort(l_i, c);
                        Collections.sort(l_f, c);

                        PivotPoint pi1 = l_i.get(0);
                        PivotPoint pi2 = l_f.get(0);

                        lst.add(new PivotPoint(pi1.getX(), pi1.getY(),0));
                        lst.add(new PivotPoint(pi2.getX(), pi2.getY(),0));

                        // Interior points scale with the ends' x sum: x 40 and 110 give
                        // round(150/50) = 3 points, spaced (110-40)/4 = 17.5 apart at x 57.5, 75
                        // and 92.5.
                        int intervals = (int)Math.round((pi1.getX()+pi2.getX())/50);
                        for (int i = 0; i < intervals; i++) {
                            double x = Math.abs((pi1.getX()-pi2.getX())/(intervals+1));
                            x = Math.min(pi1.getX(), pi2.getX()) + (i+1)*x;

                            double y = Math.abs((pi1.getY()-pi2.getY())/(intervals+1));
                            y = Math.min(pi1.getY(), pi2.getY()) + (i+1)*y;

                            PivotPoint p = new PivotPoint(x,y,0);
                            lst.add(p);
                        }

                        if (!contourPoints2.containsKey(nivel)) {
                            contourPoints2.put(nivel, new ArrayList<List<PivotPoint>>());
                        }
                        contourPoints2.get(nivel).add(lst);
                    }
                }
            }
            // Walks slice indices in ascending order. temp_lstContInEdition holds shapes still
            // growing, each a map from slice index to segment; lstContReady holds shapes already
            // finished.
            int lastNivel=-1;
            List<Map<Integer,List<PivotPoint>>> temp_lstContInEdition = new ArrayList<>();
            List<List<PivotPoint>> lstContReady=new ArrayList<>();
            for ( Integer nivel :new TreeSet<Integer>( contourPoints2.keySet() ).toArray(new Integer[]{})) {


                // A gap means the previous slice was not the one just below this one, so no shape
                // can continue across it.
                boolean gap = nivel!=lastNivel+1 && lastNivel!=-1;
                for (List<PivotPoint> lst : contourPoints2.get(nivel)) {
                    // At a gap, the first segment closes every open shape and starts a new one
                    // alone; later segments on the same slice then find no shape ending on
                    // lastNivel and also start new ones.
                    if (gap) {
                        for (Map<Integer,List<PivotPoint>> map: temp_lstContInEdition) {
                            List<PivotPoint> nlst = new ArrayList<>();
                            for (List<PivotPoint> value : map.values()) {
                                nlst.addAll(value);
                            }
                            // Closing a shape adds a copy of its top slice's segment shifted 0.5
                            // up and of its bottom slice's segment shifted 0.5 down, so even a
                            // one-slice shape has height for the hull.
                            int max =  Collections.max(map.keySet());
                            for ( PivotPoint pp : map.get(max)) {
                                PivotPoint npp = pp.clone();
                                npp.translate(new PivotPoint(0,0.5,0));
                                nlst.add(npp);
                            }
                            int min =  Collections.min(map.keySet());
                            for (PivotPoint pp : map.get(min)) {
                                PivotPoint npp = pp.clone();
                                npp.translate(new PivotPoint(0,-0.5,0));
                                nlst.add(npp);
                            }

                            lstContReady.add(nlst);

                        }
                        temp_lstContInEdition.clear();
                        Map<Integer,List<PivotPoint>> map = new HashMap<>();
                        map.put(nivel,lst);
                        temp_lstContInEdition.add(map);
                        gap = false;
                        continue;
                    }
                    double distMax=0;
                    Map<Integer,List<PivotPoint>> selected=null;

                    for (int j=0;j<temp_lstContInEdition.size();j++) {
                        Map<Integer,List<PivotPoint>> mp = temp_lstContInEdition.get(j);
                        List<PivotPoint> lstExisted=mp.get(lastNivel);
                        if (lstExisted!=null) {
                            // Horizontal overlap of the two segments: left ends 10 and 20 with
                            // right ends 50 and 40 give 40 - 20 = 20. Zero or negative means no
                            // overlap.
                            double dst = -Math.max(lst.get(0).getX(), lstExisted.get(0).getX())
                                    +Math.min(lst.get(1).getX(), lstExisted.get(1).getX());
                            if (dst>distMax) {
                                distMax=dst;
                                selected=mp;
                            }
                        }
                    }
                    // A segment overlapping no shape on the previous slice starts a new shape.
                    if (selected==null) {
                        Map<Integer,List<PivotPoint>> map = new HashMap<>();
                        map.put(nivel,lst);
                        temp_lstContInEdition.add(map);
                        continue;
                    }

                    // The segment joins the shape it overlaps most.
                    selected.put(nivel,lst);
                }
                lastNivel=nivel;
            }

            // Shapes still open after the last slice are closed the same way.
            for (Map<Integer,List<PivotPoint>> map: temp_lstContInEdition) {
                List<PivotPoint> nlst = new ArrayList<>();
                for (List<PivotPoint> value : map.values()) {
                    nlst.addAll(value);
                }
                int max =  Collections.max(map.keySet());
                for ( PivotPoint pp : map.get(max)) {
                    PivotPoint npp = pp.clone();
                    npp.translate(new PivotPoint(0,0.5,0));
                    nlst.add(npp);
                }
                int min =  Collections.min(map.keySet());
                for (PivotPoint pp : map.get(min)) {
                    PivotPoint npp = pp.clone();
                    npp.translate(new PivotPoint(0,-0.5,0));
                    nlst.add(npp);
                }

                lstContReady.add(nlst);
            }


            for (List<PivotPoint> list :lstContReady) {
                try {
                    // Each shape becomes one contour through the concave hull with parameter 45; a
                    // shape the hull fails on is reported and skipped, and the other shapes still
                    // draw.
                    list = DicomRTStructureManager.concaveHull(list,45);
                    List<Contour> list2 = new ArrayList<Contour>();
                    list2.add(new Contour(list));

                    contourMap.put(list2, contour);
                } catch(IndexOutOfBoundsException e){
                    System.err.println("err" + e);
                }
            }
        }
        // The canvas is given spacing and orientation again before the contours, since the points
        // are in this view's axes.
        canvas.setDimensionSpacing(dimensionSpacing);
        canvas.setOrientation(orientation);
        canvas.setOrientationSkeleton(orientation);
        canvas.setContours(contourMap);
        canvas.repaint();
    }

    void repaintContours(Collection<DicomRTStructureManager.ROI> drawingObjects) {
        if (orientation.equals(SliceOrientation.AXIAL)) {
            repaintContoursAxial(drawingObjects);
        } else {
            repaintContoursCoronal(drawingObjects);
        }
    }
    
    /**
     * Stores the isodose percentages and redraws the current slice.
     */
    void repaintIsodose(List<Integer> listPercentage){
        this.listIsodosePer = listPercentage;
        showImage(sliderValue);
    }

    /**
     * Converts a screen point into patient coordinates; a coordinate given
     * as -1 is taken from pp.
     */
    public PivotPoint getPivotPointFromPoint(int x_i, int y_i, int z_i, PivotPoint pp) {
        // Screen to patient: subtract the canvas origin, add half a pixel for the pixel centre,
        // then scale by spacing over zoom. Example: x 110, canvas x 10, spacing 0.8, zoom 2 gives
        // (100 + 0.5) * 0.4 = 40.2.
        double x = x_i - getCanvas().getX();
        double y = y_i - getCanvas().getY();
        double z = getZPositionFromFile(z_i);

        x = x + 0.5;
        y = y + 0.5;
        x = x*(dimensionSpacing[0]/canvas.getScale());
        y = y*(dimensionSpacing[1]/canvas.getScale());
        
        double xNew = 0;
        double yNew = 0;
        double zNew = 0;
        
        // Screen x, screen y and slice index fill the patient axes this view shows; any of them
        // given as -1 leaves that axis as in pp, so (-1, -1, slice) moves only the depth.
        switch (orientation) {
            case CORONAL:
                xNew = (x_i==-1 ? pp.getX() : x);
                yNew = (z_i==-1 ? pp.getY() : z);
                zNew = (y_i==-1 ? pp.getZ() : y);
                break;
            case SAGITTAL:
                xNew = (z_i==-1 ? pp.getX() : z);
                yNew = (x_i==-1 ? pp.getY() : x);
                zNew = (y_i==-1 ? pp.getZ() : y);
                break;
            case AXIAL:
                xNew = (x_i==-1 ? pp.getX() : x);
                yNew = (y_i==-1 ? pp.getY() : y);
                zNew = (z_i==-1 ? pp.getZ() : z);
                break;
        }
        return new PivotPoint(xNew, yNew, zNew);
    }

    /**
     * Image pixel to patient units: column 49 with spacing 0.8 gives (49 + 0.5) * 0.8 = 39.6. z
     * goes through the slice lookup, so index -1 gives -1.
     */
    public PivotPoint convertPixelToSizePoint(double xP, double yP, double zP) {
        double x = xP;
        double y = yP;
        double z = getZPositionFromFile((int)zP);

        x = x + 0.5;
        y = y + 0.5;
        x = x*dimensionSpacing[0];
        y = y*dimensionSpacing[1];

        return new PivotPoint(x, y, z);
    }

    /**
     * Patient point to column, row and slice index on this view; coordinates are made absolute and
     * truncated, so 39.9 mm at 0.8 mm spacing gives column 49.
     */
    public int[] convertPointToPixel(PivotPoint p) {
        int[] pixel = new int[3];
        pixel[0] = (int) Math.abs(getxAxis(p) / dimensionSpacing[0]);
        pixel[1] = (int) Math.abs(getyAxis(p) / dimensionSpacing[1]);
        pixel[2] = getIndexDicomFile(getzAxis(p), false);

        return pixel;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        super.mousePressed(e);
        // Clears the redo stack of this box's structure set, and shared state in
        // DicomRTStructureManager, before any mode handles this press.
        if (dicomRTStructureManager != null)
            dicomRTStructureManager.backupUp.clear();
        // Class-level flags on DicomRTStructureManager: splitted is cleared and mousePressed set
        // on every press.
        DicomRTStructureManager.splitted=false;
        final PivotPoint p = getPivotPointFromPoint(e.getPoint().x,
                e.getPoint().y, sliderValue, pivot);
        DicomRTStructureManager.mousePressed=true;
        final DicomRTStructureManager dicomRTManager = dicomRTStructureManager;
        // Similar-tone volume mode: the press point seeds a task that grows a volume inside the
        // volume rectangle and interpolates it between slices, run under a progress dialog.
        if (isVolumeByColorTone) {
        	 int x = e.getPoint().x;
             x -= getCanvas().getX();
             x = (int) (x / canvas.getScale());
             int y = e.getPoint().y;
             y -= getCanvas().getY();
             y = (int) (y / canvas.getScale());
             final int z = sliderValue;
						 // Without a pivot listener the task is not started, but the mode is still
						 // cleared below.
						 if (pivotMoveListener != null) {
							 progress = new GUIInProgress(LyriaLanguage.getString("lyria.gui.GUIInProgress.progress.similarTone"));

							 progress.setGUIInProgressListener(new GUIInProgressListener() {
								@Override
								public void doTask() throws GUIInProgressStopException {
									log.info("[ProfileImageBox/GUIInProgress/doTask]",  "Volume ...");
									canvas.setDrawVolume3D(false);
									// Backs up the contour before the volume is added, so
									// onInterrupt can step back to this state.
									dicomRTManager.makeBackUP(contour);
									dicomRTManager.setPerformTaskUpdatedListener(new PerformTaskUpdatedListener() {
										@Override
										public void updatedMessage(int actualValue, int totalValue, String message) {
											progress.setString(String.format(LyriaLanguage.getString("lyria.gui.GUIInProgress.progress.taskUpdate"),actualValue, totalValue));
										}
									});
									// The manager receives the seed point and both rectangle
									// corners, and must report progress through the listener set
									// just before.
									dicomRTManager.onVolumeByColorToneDefined(ProfileImageBox.this,
											p, ProfileImageBox.this.pVolumeInitialPoint, ProfileImageBox.this.pVolumeEndPoint);
									dicomRTManager.interpolateNivel(contour, true);
									dicomRTManager.setPerformTaskUpdatedListener(null);
								}

								@Override
								public void onInterrupt() {
									log.info("[ProfileImageBox/GUIInProgress/interrupt]",  "Interrupt ...");
									dicomRTManager.interruptTask();
									// Interrupting stops the running task and then calls
									// goBackStep, pairing with the makeBackUP at the start of
									// doTask.
									dicomRTStructureManager.goBackStep();
								}

								@Override
								public void onFinish() {
									log.info("[ProfileImageBox/GUIInProgress/finish]",  "Volume ...");
									// On completion the listener is told the contour was edited,
									// and both volume modes end.
									pivotMoveListener.onContourChange(true);
									isVolumeByColorTone = false;
									isDrawingVolumeCube = false;
								}
							});
							 
            	 progress.start();
             }
             
             // Cleared as soon as the task is started, so the next press does not start it again.
             isVolumeByColorTone = false;
        }
        else if (!isDrawing && !similarColorInCircle || orientation != SliceOrientation.AXIAL) {
        	// Free pencil on axial views: backs up the contour and starts the stroke at the press
        	// point.
        	if (isFreeDrawing && orientation == SliceOrientation.AXIAL) {
                canvas.setDrawAxis(false);
                dicomRTStructureManager.makeBackUP(contour);
                freeDrawingList = new ArrayList<Point>();
                freeDrawingList.add(e.getPoint());
            }
            else if (isDrawingVolumeCube) {
                PivotPoint pp;
                Point pnt = e.getPoint();
                int x, y;
                pp = getPivotPointFromPoint(pnt.x, pnt.y, -1, pivot);
                x = (int) Math.abs(getxAxis(pp) / dimensionSpacing[0]);
                y = (int) Math.abs(getyAxis(pp) / dimensionSpacing[1]);

                final int p1x = (int)Math.abs(getxAxis(pVolumeInitialPoint) / dimensionSpacing[0]);
				final int p1y = (int)Math.abs(getyAxis(pVolumeInitialPoint) / dimensionSpacing[1]);
				final int p2x = (int)Math.abs(getxAxis(pVolumeEndPoint) / dimensionSpacing[0]);
				final int p2y = (int)Math.abs(getyAxis(pVolumeEndPoint) / dimensionSpacing[1]);
				final double pmx = 1.0*(p1x+p2x)/2.0;
				final double pmy = 1.0*(p1y+p2y)/2.0;					
				volumDefList = new ArrayList<VolumeDefinitionStatus>();
				
				// Near the left edge at its top, bottom or middle: the initial X follows the drag.
				// The else-if makes the left edge win when both X edges are within reach.
				if((Math.abs(x-p1x) <= intervalVolumDef && Math.abs(y-p1y) <= intervalVolumDef) ||
					(Math.abs(x-p1x) <= intervalVolumDef && Math.abs(y-p2y) <= intervalVolumDef) ||
					(Math.abs(x-p1x) <= intervalVolumDef && Math.abs(y-pmy) <= intervalVolumDef)) {
					volumDefList.add(VolumeDefinitionStatus.ModifyInitialX);				
				}
				else if((Math.abs(x-p2x) <= intervalVolumDef && Math.abs(y-p1y) <= intervalVolumDef) ||
					(Math.abs(x-p2x) <= intervalVolumDef && Math.abs(y-p2y) <= intervalVolumDef) ||
					(Math.abs(x-p2x) <= intervalVolumDef && Math.abs(y-pmy) <= intervalVolumDef)) {
					volumDefList.add(VolumeDefinitionStatus.ModifyEndX);				
				}

				// Near the top or bottom edge at its left end, right end or middle; the top edge
				// is checked first.
				if((Math.abs(x-p1x) <= intervalVolumDef && Math.abs(y-p1y) <= intervalVolumDef) ||
					(Math.abs(x-p2x) <= intervalVolumDef && Math.abs(y-p1y) <= intervalVolumDef) ||
					(Math.abs(x-pmx) <= intervalVolumDef && Math.abs(y-p1y) <= intervalVolumDef)) {
					volumDefList.add(VolumeDefinitionStatus.ModifyInitialY);				
				}
				else if((Math.abs(x-p1x) <= intervalVolumDef && Math.abs(y-p2y) <= intervalVolumDef) ||
					(Math.abs(x-p2x) <= intervalVolumDef && Math.abs(y-p2y) <= intervalVolumDef) ||
					(Math.abs(x-pmx) <= intervalVolumDef && Math.abs(y-p2y) <= intervalVolumDef)) {
					volumDefList.add(VolumeDefinitionStatus.ModifyEndY);				
				}
				
				// Near the centre: the whole rectangle moves, and the centre and both corners are
				// saved as the base for every drag event.
				if(Math.abs(x - pmx) <= intervalVolumDef && Math.abs(y - pmy) <= intervalVolumDef) { 
					volumDefList.add(VolumeDefinitionStatus.DraggVolume);
	                pm = pVolumeInitialPoint.midPoint(pVolumeEndPoint);
	                pVolumeInitialPointBackup = pVolumeInitialPoint.clone();
	                pVolumeEndPointBackup = pVolumeEndPoint.clone();
				}			
			}
        }
        else {
            canvas.setDrawAxis(false);
            this.concaved = new ArrayList<PivotPoint>();
            dicomRTStructureManager.makeBackUP(contour);
        }
        PivotPoint pp;
        Point pnt = e.getPoint();
        int x, y;
        pp = getPivotPointFromPoint(pnt.x, pnt.y, -1, pivot);
        x = (int) Math.abs(getxAxis(pp) / dimensionSpacing[0]);
        y = (int) Math.abs(getyAxis(pp) / dimensionSpacing[1]);
        int pvt_x, pvt_y;

        pvt_x = (int) Math.abs(getxAxis() / dimensionSpacing[0]);
        pvt_y = (int) Math.abs(getyAxis() / dimensionSpacing[1]);
        // Canvas size in image pixels, so the ruler checks below compare like with like.
        int width = (int) Math.abs(getCanvas().getWidth() / getCanvas().getScale());
        int height = (int) Math.abs(getCanvas().getHeight() / getCanvas().getScale());
        // Grab tolerance of 10 screen pixels in image pixels: zoom 2 gives 5.
        double limit = 10 / getCanvas().getScale();

        // A press close to the pivot's column and near the top or bottom edge grabs the vertical
        // ruler line; otherwise one close to the pivot's row near the left or right edge grabs the
        // horizontal one. This runs in every mode.
        if (Math.abs(pvt_x - x) < limit && (Math.abs(y - height) < limit || Math.abs(y) < limit)) {
            isRulerXMoving = true;
        } 
        else if (Math.abs(pvt_y - y) < limit && (Math.abs(x - width) < limit || Math.abs(x) < limit)) {
            isRulerYMoving = true;
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        super.mouseReleased(e);
        // After a volume-cube drag the pivot moves to the rectangle centre, so the other views
        // follow the edited volume.
        if(isDrawingVolumeCube){
            PivotPoint pp = new PivotPoint((pVolumeInitialPoint.getX()+pVolumeEndPoint.getX())/2,
                    (pVolumeInitialPoint.getY()+pVolumeEndPoint.getY())/2,
                    (pVolumeInitialPoint.getZ()+pVolumeEndPoint.getZ())/2);
            pivotMove(pp.getX(), pp.getY(), pp.getZ());
        }
        else if (isFreeDrawing && orientation == SliceOrientation.AXIAL) {
            List<PivotPoint> ppList = new ArrayList<PivotPoint>();
            for (Point p : freeDrawingList) {
                ppList.add(getPivotPointFromPoint(p.x, p.y, sliderValue, pivot));
            }
            try {
                dicomRTStructureManager.makeBackUP(contour);
                dicomRTStructureManager.addGeneratedPoints(contour, ppList,
                        br.com.jalnomex.lyria.dicom.utils.DicomUtils.getDicomObject(files.get(sliderValue)));
                canvas.setDrawAxis(true);
                pivotMoveListener.onContourChange(true);
                freeDrawingList =null;
            } catch (IOException ex) {
                java.util.logging.Logger.getLogger(ProfileImageBox.class.getName()).log(Level.SEVERE, null, ex);
            }
        }  else if (!isDrawing && !similarColorInCircle 
                || orientation != SliceOrientation.AXIAL) 
        {
            if (isRulerXMoving || isRulerYMoving) {
                isRulerXMoving = false;
                isRulerYMoving = false;
            }
        } else {
            try {
                dicomRTStructureManager.addGeneratedPoints(contour, this.concaved,
                        br.com.jalnomex.lyria.dicom.utils.DicomUtils.getDicomObject(files.get(sliderValue)));
            } catch (IOException ex) {
            }
            canvas.setDrawAxis(true);
            pivotMoveListener.onContourChange(true);

        }
    }
    
    /**
     * Planar distance between two pivot points; z is ignored.
     */
    double distance(PivotPoint p1, PivotPoint p2) {
        return Math.sqrt(Math.pow(p1.getX() - p2.getX(), 2) + Math.pow(p1.getY() - p2.getY(), 2));
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        super.mouseClicked(e);
        Point p = e.getPoint();
        PivotPoint pp = getPivotPointFromPoint(p.x, p.y, -1, pivot);
        // Right-click on an axial view opens the tool popup. It is shown later because
        // createWLPopUp lays it out first, and its width and height then centre it above the
        // click.
        if(SwingUtilities.isRightMouseButton(e) && this.orientation==SliceOrientation.AXIAL){
            createWLPopUp();
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    wlPopUpMenu.show(getCanvas(), p.x-getCanvas().getX()-wlPopUpMenu.getWidth()/2,
                            p.y-getCanvas().getY()-wlPopUpMenu.getHeight());
                }
            });
        } else if (isPointLinking && orientation == SliceOrientation.AXIAL) {
            canvas.addPointToLink(pp);
            if(firstPointToLink==null){
                System.out.println("first point is null, setting");
                firstPointToLink = pp;
            }
            else {
                System.out.println("distance = "+distance(pp, firstPointToLink));
                // Closing radius is 5 divided by the zoom, so zooming in shrinks it.
                if(distance(pp, firstPointToLink) < 5.0/canvas.getZoomScale()){
                    System.out.println("MENOR QUE 3333333333333333333333");
                    System.out.println("CONTOUR: "+contour.getRoiName());
                    // The closing click is dropped from the polygon before it is saved, so the
                    // first vertex is not repeated.
                    canvas.getPointsToLink().remove(
                            canvas.getPointsToLink().get(canvas.getPointsToLink().size()-1));
                    try {
                        dicomRTStructureManager.makeBackUP(contour);
                        dicomRTStructureManager.addGeneratedPoints(contour, canvas.getPointsToLink(),
                                br.com.jalnomex.lyria.dicom.utils.DicomUtils.getDicomObject(files.get(sliderValue)));
                    } catch (IOException ex) {
                        java.util.logging.Logger.getLogger(ProfileImageBox.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    canvas.closePointLinking();
                    firstPointToLink=null;
                    repaintContours(dicomRTStructureManager.getSelectedToVisualizationElements());
                }
            }
        } else if (!isPivotMove && (!SwingUtilities.isLeftMouseButton(e) || e.getClickCount() != 2)) {
            if (isDrawing) {
                mousePressed(e);
                mouseDragged(e);
                mouseReleased(e);
            }
            // The click is also passed to mouseDragged, which may drag-scroll or move a grabbed
            // ruler.
            mouseDragged(e);
            // With a dose manager, every message listener receives the clicked point in patient
            // coordinates.
            if(dicomRTDoseManager!=null && messageListeners.size()>0){
                for (MessageListener messageListener : messageListeners) {
                    double[] point = 
                            this.dicomRTStructureManager == null ? null
                            : new double[]{pp.getX()+this.dicomRTStructureManager.getOrigin()[0],pp.getY()};
                    messageListener.sendMessage(pp); 
                }
            }
        } else {
            pivotMove(pp.getX(), pp.getY(), pp.getZ());
        }
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        super.mouseMoved(e);
        Point p = e.getPoint();
        PivotPoint pp = getPivotPointFromPoint(p.x, p.y, sliderValue, pivot);
        // Brush preview: computes the circle at the cursor and stores the position as prev, so the
        // next drag can bridge from it.
        if (isDrawing && orientation == SliceOrientation.AXIAL) {
            circleAreaPerform(pp);
            this.prev.setX(pp.getX());
            this.prev.setY(pp.getY());
            this.prev.setZ(pp.getZ());
            canvas.setPolygonDraw(true);
        }
        // Similar-tone preview: the region around the cursor becomes the canvas's drawing polygon,
        // centred on the cursor through the static fields on DocumentCanvas. Column 0 and row 0
        // are excluded by the x > 0 and y > 0 test.
        if(similarColorInCircle && orientation == SliceOrientation.AXIAL){            
            int[] px = convertPointToPixel(pp);
            int x = px[0], y = px[1], z = px[2];
            if (pivotMoveListener != null && x>0 && y>0) {
                DocumentCanvas.circunferenceCenterX=pp.getX();
				DocumentCanvas.circunferenceCenterY=pp.getY();
				canvas.setDrawingPolygon(watershedAreaPerform(x, y, z));
                canvas.repaint();
            }
        }
        canvas.repaint();
    }

    /**
     * Merges a brush circle at p into the stroke outline and re-hulls it. The union throws
     * UnionException, which mouseDragged catches to bridge the gap.
     */
    private List<PivotPoint> circleAreaPerformBrush(PivotPoint p) {
        this.pListGenerated = dicomRTStructureManager.generateSpherePoints(p,
                this.dimensionSpacing[0],orientation);
        concaved = DicomRTStructureManager.concaveHull(SetUtil.union(this.concaved, this.pListGenerated));
        concaved = SetUtil.fillPointsPolyline(concaved,true);
        return concaved;
    }
    
    /**
     * Planar midpoint; z is taken from p1 alone.
     */
    private PivotPoint midPoint(PivotPoint p1, PivotPoint p2){
    	PivotPoint mid = new PivotPoint();
    	mid.setX((p1.getX()+p2.getX())/2.0);
    	mid.setY((p1.getY()+p2.getY())/2.0);
    	mid.setZ(p1.getZ());
    	return mid;
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        Point p = e.getPoint();
        PivotPoint pp = getPivotPointFromPoint(p.x, p.y, sliderValue, pivot);
        
        // Brush stroke on an axial view, only when a pivot listener is set.
        if (isDrawing && orientation == SliceOrientation.AXIAL) {
            if (pivotMoveListener != null) {
                try {
                    drawList = circleAreaPerformBrush(pp);
                } catch (UnionException ue){
                    // bridge the gap between the previous and the current brush position
                    double angle = Math.atan2(pp.getY() - prev.getY(), pp.getX() - prev.getX())+Math.PI/2;
                    // Brush radius in patient units: DIAMETER 10 with spacing 0.8 gives 4.
                    double radius = LyriaRTConfigUtil.DIAMETER * dimensionSpacing[0] / 2;
                    // Line through the current centre, across the stroke direction; it meets the
                    // brush circle at the two points on either side of the stroke.
                    double b = pp.getY()-Math.tan(angle)*pp.getX();
                    PivotPoint np = new PivotPoint(pp.getX()+1,Math.tan(angle)*(pp.getX()+1)+b,pp.getZ());
                    
                    // The two crossing points at each end of the stroke give the four corners of a
                    // strip from prev to the current position.
                    PivotPoint[] intersectionPoints1 = 
                            DicomRTStructureManager.intersectionCircleLine(pp,radius,np);
                    
                    b = prev.getY()-Math.tan(angle)*prev.getX();
                    np = new PivotPoint(prev.getX()+1,Math.tan(angle)*(prev.getX()+1)+b,prev.getZ());
                    
                    PivotPoint[] intersectionPoints2 = 
                        DicomRTStructureManager.intersectionCircleLine(prev,radius,np);
                    
                    List<PivotPoint> rectanglePoints = new ArrayList<PivotPoint>();
                    rectanglePoints.add(intersectionPoints1[0]);
                    rectanglePoints.add(intersectionPoints1[1]);
                    rectanglePoints.add(intersectionPoints2[0]);
                    rectanglePoints.add(intersectionPoints2[1]);
                    
                    // Fills the strip's edges with evenly spaced points so the hull follows its
                    // outline.
                    SetUtil.interpolatePointsEvenly(intersectionPoints1[1], 
                            intersectionPoints1[0], rectanglePoints);
                    
                    SetUtil.interpolatePointsEvenly(intersectionPoints1[0],
                            intersectionPoints2[0], rectanglePoints);
                    
                    SetUtil.interpolatePointsEvenly(intersectionPoints2[0], 
                            intersectionPoints2[1], rectanglePoints);
                    
                    SetUtil.interpolatePointsEvenly(intersectionPoints1[1], 
                            intersectionPoints2[1], rectanglePoints);
                    
                    rectanglePoints =DicomRTStructureManager.concaveHull(rectanglePoints);
                    this.concaved = DicomRTStructureManager.concaveHull(SetUtil.union(this.concaved, rectanglePoints));
                    this.concaved = SetUtil.fillPointsPolyline(this.concaved,true);

                    // With the strip merged into the outline, the drag is handled again so the
                    // circle at the current position can be added.
                    mouseDragged(e);
                }
                
                canvas.setDrawingPolygon(drawList);
                this.prev.setX(pp.getX());
                this.prev.setY(pp.getY());
                this.prev.setZ(pp.getZ());
                canvas.repaint();
            }
        }
        else {
            // Outside brush drawing, the rest of this handler (volume cube, similar tone, free
            // pencil, rulers) runs only while isCineMode or isDragging is set.
            if ((isCineMode || isDragging) == false) {
                return;
            }
            if (isDragging) {
                dragScroll(e);
            }
        }
        
		if (isDrawingVolumeCube == true) {
			pp = getPivotPointFromPoint(p.x, p.y, -1, pivot);
			// The mouse is snapped to whole image pixels, and edges are set to pixel times
			// spacing, so the rectangle stays on the pixel grid.
			int x = (int) Math.abs(getxAxis(pp) / dimensionSpacing[0]);
			int y = (int) Math.abs(getyAxis(pp) / dimensionSpacing[1]);
			for (VolumeDefinitionStatus defStatus : volumDefList) {
				switch (defStatus) {
				case ModifyInitialX:
					this.setxAxis((double) x * this.dimensionSpacing[0], pVolumeInitialPoint);
					break;
				case ModifyInitialY:
					this.setyAxis((double) y * this.dimensionSpacing[1], pVolumeInitialPoint);
					break;
				case ModifyEndX:
					this.setxAxis((double) x * this.dimensionSpacing[0], pVolumeEndPoint);
					break;
				case ModifyEndY:
					this.setyAxis((double) y * this.dimensionSpacing[1], pVolumeEndPoint);
					break;
				// Centre drag: the offset is measured from the saved centre and applied to the
				// saved corners. Example: centre x 40, mouse at 44 gives dx -4, so both corners
				// move 4 to the right of their saved places.
				case DraggVolume: 
					double dx = this.getxAxis(pm) - ((double) x * this.dimensionSpacing[0]);
					double dy = this.getyAxis(pm) - ((double) y * this.dimensionSpacing[1]);
					this.setxAxis(this.getxAxis(pVolumeEndPointBackup) - dx, pVolumeEndPoint);
	                this.setyAxis(this.getyAxis(pVolumeEndPointBackup) - dy, pVolumeEndPoint);
	                this.setxAxis(this.getxAxis(pVolumeInitialPointBackup) - dx, pVolumeInitialPoint);
	                this.setyAxis(this.getyAxis(pVolumeInitialPointBackup) - dy, pVolumeInitialPoint);										
					break;
				}
			}	    	

			// Redraws the rectangle here, then lets the listener update the other views.
			refreshVolumeCube();

			if(this.pivotMoveListener!=null){
				this.pivotMoveListener.refreshVolumeCube(this);
			}
		}
		
        // Similar-tone drag: each region under the cursor is appended to the outline, which is
        // re-hulled and shown.
        if (similarColorInCircle && orientation == SliceOrientation.AXIAL) {
            int[] px = convertPointToPixel(pp);
            int x = px[0], y = px[1], z = px[2];
            if (pivotMoveListener != null && x>0 && y>0) {
            	this.concaved.addAll(watershedAreaPerform(x, y, z));
            	this.concaved = DicomRTStructureManager.concaveHull(this.concaved);
            	canvas.setDrawingPolygon(this.concaved);
                canvas.repaint();
            }
        }
        // Free pencil keeps raw screen points; they are converted to patient points only on
        // release.
        if (isFreeDrawing && orientation == SliceOrientation.AXIAL) {
            freeDrawingList.add(p);
            getCanvas().repaint();
        }

        // The vertical ruler changes only the horizontal axis, and the horizontal ruler only the
        // vertical axis; the other coordinates come from the pivot.
        if (isRulerXMoving) {
            pp = getPivotPointFromPoint(p.x, -1, -1, pivot);
            pivotMove(pp.getX(), pp.getY(), pp.getZ());
        }
        if (isRulerYMoving) {
            pp = getPivotPointFromPoint(-1, p.y, -1, pivot);
            pivotMove(pp.getX(), pp.getY(), pp.getZ());
        }

    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        // Ctrl-wheel while brushing resizes the brush by 1 per event: wheel up grows it to at most
        // 100, wheel down shrinks it to at least 1. The size is saved and listeners told;
        // otherwise the base class handles the wheel.
        if(isDrawing&&e.isControlDown()){
            int notches = e.getWheelRotation();
            if (notches < 0) {
                LyriaRTConfigUtil.DIAMETER = Math.min(100, LyriaRTConfigUtil.DIAMETER + 1);
            } else {
                LyriaRTConfigUtil.DIAMETER = Math.max(1, LyriaRTConfigUtil.DIAMETER - 1);
            }
            LyriaRTConfigUtil.save();
            this.revalidate();
            this.repaint();
            if(this.profileImageBoxActionListener!=null)
                this.profileImageBoxActionListener.operationPerformed(this, 
                                        ProfileImageBoxActionListener.OperationType.UPDATE_DIAMETER);
        } else {
            super.mouseWheelMoved(e);
        }
    }

    /**
     * Moves the pivot one slice up or down. Axial boxes stop at the last index; the lower end is
     * not checked here.
     */
    public void moveSlide(boolean isUp) {
        final int op = isUp ? 1 : -1;
        if (orientation == SliceOrientation.AXIAL && sliderValue + op >= zPositions.length) {
            return;
        }
        final PivotPoint pp = getPivotPointFromPoint(-1, -1, sliderValue + op,
                pivot);
        pivotMove(pp.getX(), pp.getY(), pp.getZ());
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        super.stateChanged(e);
        
        // Rays slider changes also go to updateSlidersInfo.
        if (e.getSource().equals(sliderRays)) {
            this.updateSlidersInfo();
        }
        
        // Any slider change, including the DDR and rays sliders, moves the pivot to the current
        // slice index and syncs the other views.
        if (pivot != null) {
            final PivotPoint pp = getPivotPointFromPoint(-1, -1, sliderValue,
                    pivot);
            pivotMove(pp.getX(), pp.getY(), pp.getZ());
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        super.actionPerformed(e);
        // The header viewer shows the dose object when a dose manager is set, otherwise the
        // structure set.
        if (e.getSource().equals(visualDicomButton)) {
            if(dicomRTDoseManager!=null) {
                new GUIDicomHeader(dicomRTDoseManager.getDicomRTDose());
            } else if(dicomRTStructureManager!=null) {
                new GUIDicomHeader(dicomRTStructureManager.getDicomRTStructure()); 
            }
        }
         
        if (e.getSource().equals(mainWindowButton)) {
            if (this.pivotMoveListener != null) {
                this.pivotMoveListener.onClickInMainWindowButton(this);
            }
        }
        
        if (e.getSource().equals(this.raysCheck)) {
            this.updateRaysCheckInfo();
        }
        
        // Popup tool items do nothing here; each is forwarded as its operation type to the action
        // listener, when one is set.
        if (e.getSource().equals(wlMenuItemInk)) {
            if (profileImageBoxActionListener != null)
                profileImageBoxActionListener.operationPerformed(this, 
                                            ProfileImageBoxActionListener.OperationType.INK_OPERATION);
        } else if (e.getSource().equals(wlMenuItemPoint)) {
            if (profileImageBoxActionListener != null)
                profileImageBoxActionListener.operationPerformed(this, 
                                            ProfileImageBoxActionListener.OperationType.POINT_LINK_OPERATION);
        } else if (e.getSource().equals(wlMenuItemFreePencil)) {
            if (profileImageBoxActionListener != null)
                profileImageBoxActionListener.operationPerformed(this, 
                                            ProfileImageBoxActionListener.OperationType.FREE_PENCIL_OPERATION);
        } else if (e.getSource().equals(wlMenuItemRoller)) {
            if (profileImageBoxActionListener != null)
                profileImageBoxActionListener.operationPerformed(this, 
                                            ProfileImageBoxActionListener.OperationType.SAME_TONE_OPERATION);
        } else if (e.getSource().equals(wlMenuItemEraser)) {
            if (profileImageBoxActionListener != null)
                profileImageBoxActionListener.operationPerformed(this, 
                                            ProfileImageBoxActionListener.OperationType.ERASER_OPERATION);
        } else if (e.getSource().equals(wlMenuItemInterpolation)) {
            if (profileImageBoxActionListener != null)
                profileImageBoxActionListener.operationPerformed(this, 
                                            ProfileImageBoxActionListener.OperationType.INTERPOLATION_OPERATION);
        }
    }

    /**
     * Preview only: stores the brush circle at p in pListGenerated without touching the stroke
     * outline.
     */
    private void circleAreaPerform(PivotPoint p) {
        pListGenerated = dicomRTStructureManager.generateSpherePoints(p, dimensionSpacing[0], orientation);
    }
    
    private List<PivotPoint> watershedAreaPerform(int x, int y, int z) {
    	System.out.println("watershedAreaPerform");
        DicomRTStructureManager dicomRTManager = dicomRTStructureManager;
        // The manager returns pixel columns in row 0 and rows in row 1; each pair becomes a
        // patient point on the shown slice, whatever z was passed in.
        int aa[][] = dicomRTManager.onAreaBySimilarColorInCircle(this, x, y, z, dicomRTManager.getDiameterArea());
        List<PivotPoint> pList = new ArrayList<PivotPoint>();
        for (int i = 0; i < aa[0].length; i++) {
            x = aa[0][i];
            y = aa[1][i];
            z = sliderValue;
            pList.add(convertPixelToSizePoint(x, y, z));
        }
        // Fewer than four points give an empty region; otherwise the points are hulled and filled,
        // and the result is also kept in pListGenerated.
        if(pList.size()>3){
           pListGenerated = DicomRTStructureManager.concaveHull(pList);
           pListGenerated = SetUtil.fillPointsPolyline(pListGenerated,false);
           return pListGenerated;
        }
        return new ArrayList<PivotPoint>();
    }

    public BufferedImage getImageWithFilter(int index) {
        File dicomFile = files.get(index);
        BufferedImage image = null;
        try {
            // Renders the slice with the canvas's current window centre and width, so the result
            // matches what is shown. On any failure it returns a blank 256 by 256 grey image.
            double c = getCanvas().getCurrentWindowCenterWidth()[0];
            double w = getCanvas().getCurrentWindowCenterWidth()[1];
            image = DicomUtils.getPixelDataAsBufferedImage(
                    dicomFile, (float) c, (float) w);

        } catch (Exception e) {
            image = new BufferedImage(256, 256, BufferedImage.TYPE_BYTE_GRAY);
        }
        return image;
    }

    public int[] getDimension() {
        return dimension;
    }

    public double[] getDimensionSpacing() {
        return dimensionSpacing;
    }

    public Vector<File> getFiles() {
        return files;
    }

    public int getSliderValue() {
        return sliderValue;
    }

    /**
     * The series' header that the box's coordinates refer to, whatever slice is shown (the shown
     * slice's header is the canvas's).
     */
    @Override
    public DicomObject getDicomHeader() {
        return seriesHeader != null ? seriesHeader : super.getDicomHeader();
    }

    /**
     * Dispatches on the manager type. A dose manager also rebuilds the buttons panel to add the
     * rays controls; other types are ignored.
     */
    public void setDicomRTManager(AbstractDicomRTManager dicomRTStructureManager) {
        if(dicomRTStructureManager instanceof DicomRTStructureManager){
            this.dicomRTStructureManager = (DicomRTStructureManager) dicomRTStructureManager;
        } else if(dicomRTStructureManager instanceof DicomRTDoseManager){
            this.dicomRTDoseManager = (DicomRTDoseManager) dicomRTStructureManager;
            repaintButtonsPanel();
        }
    }

    /**
     * Starts brush mode for the given ROI and draws with its colour.
     */
    public void startDrawing(DicomRTStructureManager.ROI contourn) {
        this.isDrawing = true;
        this.contour = contourn;
        CaptureCanvas.setDrawingColor(contour.getColor());
    }

    /**
     * Starts point linking for the given ROI; the canvas is also told, so it can show the open
     * polygon.
     */
    void startPointLink(DicomRTStructureManager.ROI contourn) {
        this.isPointLinking = true;
        this.contour = contourn;
        CaptureCanvas.setDrawingColor(contour.getColor());
        this.canvas.isPointLinking(true);
    }

    public void startFreeDrawing(DicomRTStructureManager.ROI roi) {
        this.isFreeDrawing = true;
        this.contour = roi;
        CaptureCanvas.setDrawingColor(contour.getColor());
    }
    
    @Override
    public void disableControllers(){
        super.disableControllers();
        this.isDrawing=false;
        this.isPointLinking=false;
        this.canvas.isPointLinking(false);
        this.isFreeDrawing=false;
        this.similarColorInCircle=false;
        this.isVolumeByColorTone=false;
        this.isDrawingVolumeCube=false;
        this.firstPointToLink=null;
        disablePivotMove();
    }
    
    public void disablePivotMove() {
        this.isPivotMove = false;
        getCanvas().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }

    public void enablePivotMove() {
        this.isPivotMove = true;
        getCanvas().setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
    }
    
    /**
     * Turning the volume cube on backs up the contour first. Both corner points must already be
     * set, since refreshVolumeCube converts them.
     */
    void designVolumeCube (boolean designVolume) {
    	this.isDrawingVolumeCube = designVolume;
    	canvas.setDrawVolume3D(designVolume);
    	if(designVolume == true) {
    		dicomRTStructureManager.makeBackUP(contour);
    	}
    	refreshVolumeCube();
    }
    
    /**
     * Converts both corners to image pixels and gives them to the canvas as the rectangle.
     */
    public void refreshVolumeCube() {
		int[] p1 = convertPointToPixel(pVolumeInitialPoint);
		int[] p2 = convertPointToPixel(pVolumeEndPoint);
		canvas.setAreaForVolume3D(new Point(p1[0], p1[1]), new Point(p2[0], p2[1]));
		canvas.repaint();    	
    }
    
    /**
     * Arms similar-tone volume mode on the selected ROI; the next press runs the volume task once.
     */
    void designVolumeByColorTone () {
    	this.isVolumeByColorTone = true;
    	canvas.setDrawVolume3D(true);
        this.contour = dicomRTStructureManager.getSelectedROI();
        CaptureCanvas.setDrawingColor(contour.getColor());
    }
    
    /**
     * Arms similar-tone brushing on the selected ROI; mouseMoved previews the region and drags add
     * it to the outline.
     */
    void designSimilarColorInCircle() {
    	this.similarColorInCircle = true;
        this.contour = dicomRTStructureManager.getSelectedROI();
        CaptureCanvas.setDrawingColor(contour.getColor());
    }

    public SliceOrientation getOrientation() {
        return orientation;
    }

    public int getIsocenterImage() { return isocenterImage; }

    public void setIsocenterImage(int isocenterImage) { this.isocenterImage = isocenterImage; }

    public void addMessageListener(MessageListener messageListener){
        messageListeners.add(messageListener);
    }

    public double[] getImagePositionPatient() {
        return imagePositionPatient;
    }
    
    /**
     * The stored pixel of the slice is mapped with rescale slope (1 when absent) and intercept:
     * sample 1000, slope 1 and intercept -1024 give -24.
     */
    public double getHounsfieldUnit(PivotPoint p){
        int[] pixel = convertPointToPixel(p);
        DicomObject dcm = null;
        try {
            dcm = br.com.jalnomex.lyria.dicom.utils.DicomUtils.getDicomObject(files.get(pixel[2]));
        } catch (IOException ex) {
            java.util.logging.Logger.getLogger(ProfileImageBox.class.getName()).log(Level.SEVERE, null, ex);
            return Double.NaN;
        }
        // Pixel data is read as one row-major array: row 10, column 5 with 512 columns gives index
        // 10 * 512 + 5 = 5125.
        int sv = dcm.getInts(Tag.PixelData)[pixel[1]*dcm.getInt(Tag.Columns)+pixel[0]];
        double m = dcm.getDouble(Tag.RescaleSlope, 1);
        double b = dcm.getDouble(Tag.RescaleIntercept);
        double modPixelValue = m*sv+b;
        return modPixelValue;
    }

    @Override
    public void paintExtensions(Graphics graphics){
        Graphics2D g = (Graphics2D) graphics;
        // The overlay slice is the one at the pivot depth minus the fusion offset (overlay origin
        // minus this origin), in the overlay series. PT and PET slices are coloured with the third
        // loaded LUT. If the slice cannot be read or its index is out of range, a blank 50 by 50
        // image is drawn instead.
        if(rmImage){
            BufferedImage imgUp = new BufferedImage(50,50,BufferedImage.TYPE_INT_ARGB);
            try {
                File mrFile = (File) axialMRImage.getFiles().get(
                        axialMRImage.getIndexDicomFile(getzAxis(pivot)-getzAxis(fusionPoint),false));
                imgUp = br.com.jalnomex.lyria.dicom.utils.DicomUtils.getPixelDataAsBufferedImage(mrFile);
                if(axialMRImage.getModality().equals("PT")||axialMRImage.getModality().equals("PET")) {
                    LutConfig.loadLutFilters();
                    imgUp= ColorUtil.applyLUT(imgUp, LutConfig.lutList.get(2).getLut());
                }
            } catch (IOException e) {
                System.err.println(e);
            } catch (ArrayIndexOutOfBoundsException e){
                System.err.println(e);
            }

            // The overlay's size in patient units, turned into this box's pixels at the current
            // zoom: 256 columns at 1.0 spacing over this spacing 0.5 at zoom 1 gives 512 pixels.
            double realWidth = axialMRImage.getDimension()[0]*axialMRImage.getDimensionSpacing()[0];
            double realHeight = axialMRImage.getDimension()[1]*axialMRImage.getDimensionSpacing()[1];
            
            int widthUpScaled = (int)Math.floor(
                    getCanvas().getScale()*realWidth/getDimensionSpacing()[0]);
            int heightUpScaled = (int)Math.floor(
                    getCanvas().getScale()*realHeight/getDimensionSpacing()[1]);
            
            // The overlay's top-left corner is the fusion offset plus half an overlay pixel,
            // converted to canvas pixels.
            int isoXBackScaled=(int)Math.round(
                    getCanvas().getScale()*(getxAxis(fusionPoint)+axialMRImage.getDimensionSpacing()[0]/2)/getDimensionSpacing()[0]);
            int isoYBackScaled=(int)Math.round(
                    getCanvas().getScale()*(getyAxis(fusionPoint)+axialMRImage.getDimensionSpacing()[1]/2)/getDimensionSpacing()[1]);
            
            // Overlay opacity is the DDR slider over 10; the composite is reset to opaque
            // afterwards so later drawing is unaffected.
            g.setComposite(
                    AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1F*sliderDDR.getValue()/10));
            g.drawImage(imgUp, isoXBackScaled, isoYBackScaled, widthUpScaled, heightUpScaled, null);
            g.setComposite(
                    AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1F));
        }
        if(this.dicomRTDoseManager!=null){
            // Dose grid size as columns, rows and frames, read through the view's axis getters
            // like a point.
            PivotPoint sizeBox = new PivotPoint(dicomRTDoseManager.getColumns(), 
                    dicomRTDoseManager.getRows(),
                    dicomRTDoseManager.getNumberOfFrames());
            PivotPoint sizeSpacing = new PivotPoint(dicomRTDoseManager.getPixelSpacing());
            // Dose grid origin combined with this series' origin; z is cleared, so each voxel's
            // depth comes from its frame index alone.
            PivotPoint ppp = new PivotPoint(dicomRTDoseManager.getImagePositionPatient());
            ppp.translate(new PivotPoint(this.imagePositionPatient));
            ppp.setZ(0);

            BufferedImage img = new BufferedImage((int) getxAxis(sizeBox), (int) getyAxis(sizeBox), BufferedImage.TYPE_INT_ARGB);
            double z = this.getIndexDicomFile(getzAxis(), false);
            // A dose voxel is drawn when its slice index is within 1 of the shown slice on axial
            // views and within 4 on the others.
            int separation = 4;
            if(orientation.equals(SliceOrientation.AXIAL)){
                separation = 1;
            }
            double ds = 0;

                // Reference dose at the hot point; the colour scale and the isodose thresholds are
                // relative to it.
                ds = this.dicomRTDoseManager.getDoseValueSelectedOf(this.dicomRTDoseManager.getHotPoint());

            double[][][][] pixelData = this.dicomRTDoseManager.getPixelData();
            Map<Integer, List<PivotPoint>> isoPointMap = new HashMap<Integer, List<PivotPoint>>();
            for(int k=0; k<pixelData.length; k++){
                for(int i=0; i<pixelData[k].length; i++){
                    for(int j=0; j<pixelData[k][i].length; j++){
                        PivotPoint p = new PivotPoint(ppp.getX()+(i*this.dicomRTDoseManager.getPixelSpacing()[0]),
                        ppp.getY()+(j*this.dicomRTDoseManager.getPixelSpacing()[1]),
                        ppp.getZ()+(k*this.dicomRTDoseManager.getPixelSpacing()[2]));
                        double zActual = this.getIndexDicomFile(getzAxis(p), false);
                        // Voxels at the shown depth are either painted into the dose image or
                        // grouped by rounded dose value for isodose lines, depending on the
                        // visualization style.
                        if (Math.abs(z - zActual) < separation) {
                            double pixelVal = pixelData[k][i][j][isocenterImage];
                            if (this.dicomRTDoseManager.getVisualizationStyle()) {
                                PivotPoint pPos = new PivotPoint(i, j, k);
                                plotHotMap(pPos, pixelVal, ds, img);
                            } else {
                                    // Dose is grouped by round(roundVal * dose): with roundVal 10,
                                    // a dose of 1.94 goes under key 19.
                                    int key = (int)Math.round(this.dicomRTDoseManager.getRoundVal()*pixelVal);
                                    if (!isoPointMap.containsKey(key)) {
                                        isoPointMap.put(key, new ArrayList<PivotPoint>());
                                    }
                                    
                                    isoPointMap.get(key).add(new PivotPoint(getxAxis(p), getyAxis(p),0));
                            }
                        }
                    }
                }
            }
            Graphics2D g2 = g;
            RenderingHints rh =
                    new RenderingHints(RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON);

            g2.setRenderingHints(rh);
            // The dose image is placed at its origin and scaled from dose spacing to this box's
            // pixels: 100 columns at 2.5 spacing over this spacing 0.8 at zoom 1 gives 313 pixels.
            int x = (int) Math.round(this.canvas.getScale()*getxAxis(ppp)/this.dimensionSpacing[0]);
            int y = (int) Math.round(this.canvas.getScale()*getyAxis(ppp)/this.dimensionSpacing[1]);
            int width = (int) Math.round(this.canvas.getScale() 
                    * (getxAxis(sizeBox) * getxAxis(sizeSpacing)) / this.dimensionSpacing[0]);
            int height = (int) Math.round(this.canvas.getScale() 
                    * (getyAxis(sizeBox) * getyAxis(sizeSpacing)) / this.dimensionSpacing[1]);

            g2.drawImage(img, x, y, width, height, null);
            if(!this.dicomRTDoseManager.getVisualizationStyle()) {
                // One line per isodose percentage: all points whose dose key reaches that share of
                // the reference dose are hulled into a polygon.
                for (int nvl : this.dicomRTDoseManager.getIsodoseList()) {
                    
                    List<PivotPoint> cntr = new ArrayList<PivotPoint>();
                    for (Integer key : isoPointMap.keySet()) {
                        // Threshold example: roundVal 10, reference 2.0 and level 95 give 19, so
                        // keys 19 and above are included.
                        if (key >= 1.0*this.dicomRTDoseManager.getRoundVal() * ds * nvl / 100) {
                            cntr.addAll(isoPointMap.get(key));
                        }
                    }
                    
                    cntr = DicomRTStructureManager.concaveHull(cntr);
                    int[] xPoints= new int[cntr.size()];
                    int[] yPoints= new int[cntr.size()];
                    
                    g2.setColor(ColorUtil.getColorHotColdMap(nvl, 0.0, 100.0, 110.0));
                    g2.setStroke(new BasicStroke(2));
                    
                    for (int i = 0; i < cntr.size(); i++) {
                        // Points are in patient units and scaled to canvas pixels before drawing.
                        xPoints[i]=(int)Math.round(cntr.get(i).getX()*this.canvas.getScale()/this.dimensionSpacing[0]);
                        yPoints[i]=(int)Math.round(cntr.get(i).getY()*this.canvas.getScale()/this.dimensionSpacing[1]);
                    }
                    
                    g2.drawPolygon(xPoints,yPoints,cntr.size());
                }
            }
            
            // With beams shown, the hot point is marked with a white ring of radius 6 and
            // thickness 3, outlined in black.
            if (this.showBeams && dicomRTDoseManager.getHotPoint() != null) {
                int[] pHot = {(int)Math.round(this.canvas.getScale()*getxAxis(dicomRTDoseManager.getHotPoint())/this.dimensionSpacing[0]),
                        (int)Math.round(this.canvas.getScale()*getyAxis(dicomRTDoseManager.getHotPoint())/this.dimensionSpacing[1]) };

                Shape ring = createRingShape((double)pHot[0], (double)pHot[1], 6d, 3d);
                g2.setColor(Color.WHITE);
                g2.fill(ring);
                g2.setColor(Color.BLACK);
                g2.draw(ring);
            }
        }
        // The free-pencil trace is drawn in canvas-relative coordinates: a 6 by 6 square at the
        // start point and a polyline through the whole stroke.
        if (isFreeDrawing && freeDrawingList != null) {
            Point p = freeDrawingList.get(0);
            g.setColor(contour.getColor());
            g.drawRect(p.x - 3 - getCanvas().getX(), p.y - 3 - getCanvas().getY(), 6, 6);
            int[] xLine = new int[freeDrawingList.size()];
            int[] yLine = new int[freeDrawingList.size()];
            for (int i = 0; i < freeDrawingList.size(); i++) {
                p = freeDrawingList.get(i);
                xLine[i] = p.x - getCanvas().getX();
                yLine[i] = p.y - getCanvas().getY();
            }
            g.drawPolyline(xLine, yLine, freeDrawingList.size());
        }
    }

    /**
     * Ring as the outer circle minus the inner one. Example: centre (100,100), outer 6, thickness
     * 3 give circles spanning 94 to 106 and 97 to 103.
     */
    private Shape createRingShape(double centerX,double centerY,double outerRadius,double thickness) {
        Ellipse2D outer = new Ellipse2D.Double(centerX - outerRadius, centerY - outerRadius, outerRadius + outerRadius,outerRadius + outerRadius);
        Ellipse2D inner = new Ellipse2D.Double(centerX - outerRadius + thickness,centerY - outerRadius + thickness,outerRadius + outerRadius - thickness - thickness,outerRadius + outerRadius - thickness - thickness);
        Area area = new Area(outer);
        area.subtract(new Area(inner));

        return area;
    }

    /**
     * Only voxels with positive dose at or above the selected isodose are coloured. The colour
     * scale runs from the minimum through ds to the maximum dose for index isocenterImage.
     */
    private void plotHotMap(PivotPoint pPos, double pixelVal, double ds, BufferedImage img) {
        if(pixelVal >= this.dicomRTDoseManager.getIsodoseSelected(this.isocenterImage) && pixelVal > 0) {
            // pPos holds dose grid indices, so the voxel lands on the image pixel given by its
            // view axes.
            img.setRGB((int) getxAxis(pPos), (int) getyAxis(pPos),
                ColorUtil.getColorHotColdMap(
                            Math.round(this.dicomRTDoseManager.getRoundVal() * pixelVal),
                            this.dicomRTDoseManager.getRoundVal() * this.dicomRTDoseManager.getMinDose()[this.isocenterImage],
                            this.dicomRTDoseManager.getRoundVal() * ds,
                            this.dicomRTDoseManager.getRoundVal() * this.dicomRTDoseManager.getMaxDose()[this.isocenterImage]).getRGB());
        }
    }

    protected void updateSlidersInfo(){

    }
    protected void updateRaysCheckInfo(){

    }

    public int getRows() {
        return rows;
    }

    public int getCols() {
        return cols;
    }

    public int getResolution() {
        return resolution;
    }

    public String getModality() {
        return modality;
    }

    public ProfileImageBox getAxialMRImage() {
        return axialMRImage;
    }
    
    /**
     * Lays the six tools out in one row, each 1 pixel right of the previous one. In brush or
     * similar-tone mode the diameter slider goes below the ink item and sets the menu size;
     * otherwise the last tool does.
     */
    private void definePopUpLayout() {
		SpringLayout layout = (SpringLayout) wlPopUpMenu.getLayout();
		int space = 1;

		layout.putConstraint(SpringLayout.WEST, wlMenuItemInk, space, SpringLayout.WEST, wlPopUpMenu);
		layout.putConstraint(SpringLayout.NORTH, wlMenuItemInk, space, SpringLayout.NORTH, wlPopUpMenu);

		layout.putConstraint(SpringLayout.WEST, wlMenuItemPoint, space, SpringLayout.EAST, wlMenuItemInk);
		layout.putConstraint(SpringLayout.NORTH, wlMenuItemPoint, space, SpringLayout.NORTH, wlPopUpMenu);

		layout.putConstraint(SpringLayout.WEST, wlMenuItemFreePencil, space, SpringLayout.EAST, wlMenuItemPoint);
		layout.putConstraint(SpringLayout.NORTH, wlMenuItemFreePencil, space, SpringLayout.NORTH, wlPopUpMenu);

		layout.putConstraint(SpringLayout.WEST, wlMenuItemRoller, space, SpringLayout.EAST, wlMenuItemFreePencil);
		layout.putConstraint(SpringLayout.NORTH, wlMenuItemRoller, space, SpringLayout.NORTH, wlPopUpMenu);

		layout.putConstraint(SpringLayout.WEST, wlMenuItemEraser, space, SpringLayout.EAST, wlMenuItemRoller);
		layout.putConstraint(SpringLayout.NORTH, wlMenuItemEraser, space, SpringLayout.NORTH, wlPopUpMenu);

		layout.putConstraint(SpringLayout.WEST, wlMenuItemInterpolation, space, SpringLayout.EAST, wlMenuItemEraser);
		layout.putConstraint(SpringLayout.NORTH, wlMenuItemInterpolation, space, SpringLayout.NORTH, wlPopUpMenu);
		
		if(isDrawing||similarColorInCircle){
			layout.putConstraint(SpringLayout.WEST, wlPopUpslider, space, SpringLayout.WEST, wlPopUpMenu);
			layout.putConstraint(SpringLayout.NORTH, wlPopUpslider, space, SpringLayout.SOUTH, wlMenuItemInk);
			layout.putConstraint(SpringLayout.EAST, wlPopUpMenu, 5, SpringLayout.EAST, wlPopUpslider);
			layout.putConstraint(SpringLayout.SOUTH, wlPopUpMenu, 5, SpringLayout.SOUTH, wlPopUpslider);
		} else {
			layout.putConstraint(SpringLayout.EAST, wlPopUpMenu, 5, SpringLayout.EAST, wlMenuItemInterpolation);
			layout.putConstraint(SpringLayout.SOUTH, wlPopUpMenu, 5, SpringLayout.SOUTH, wlMenuItemInterpolation);
		}
	}
    
	/**
	 * Rebuilds the popup on every call, so the slider appears only while brush or similar-tone
	 * mode is on.
	 */
	public void createWLPopUp (){
		wlPopUpMenu = new JPopupMenu();
		wlPopUpMenu.setLayout(new SpringLayout());
		
		wlMenuItemInk = new JMenuItem(new ImageIcon(ProfileImageBox.class.getResource("/img/toolbar-ink-brush_16.png")));
		wlMenuItemPoint = new JMenuItem(new ImageIcon(ProfileImageBox.class.getResource("/img/point-link_16.png")));
		wlMenuItemFreePencil = new JMenuItem(new ImageIcon(ProfileImageBox.class.getResource("/img/pen_16.png")));
		wlMenuItemRoller = new JMenuItem(new ImageIcon(ProfileImageBox.class.getResource("/img/paint-roller_16.png")));
		wlMenuItemEraser = new JMenuItem(new ImageIcon(ProfileImageBox.class.getResource("/img/eraser3_16.png")));
		wlMenuItemInterpolation = new JMenuItem(new ImageIcon(ProfileImageBox.class.getResource("/img/rsz_interpolate_icon_16.png")));
		wlMenuItemInk.addActionListener(this);
		wlMenuItemPoint.addActionListener(this);
		wlMenuItemFreePencil.addActionListener(this);
		wlMenuItemRoller.addActionListener(this);
		wlMenuItemEraser.addActionListener(this);
		wlMenuItemInterpolation.addActionListener(this);
		
		wlPopUpMenu.add(wlMenuItemInk);
		wlPopUpMenu.add(wlMenuItemPoint);
		wlPopUpMenu.add(wlMenuItemFreePencil);
		wlPopUpMenu.add(wlMenuItemRoller);
		wlPopUpMenu.add(wlMenuItemEraser);
		wlPopUpMenu.add(wlMenuItemInterpolation);
		
		if(isDrawing||similarColorInCircle) {
			wlPopUpslider = new JSlider(SwingConstants.HORIZONTAL, 0, 100, 
										LyriaRTConfigUtil.DIAMETER);
			
			// A click in the track jumps the slider straight to the clicked value instead of
			// stepping by blocks.
			wlPopUpslider.setUI(new MetalSliderUI(){
	            @Override protected void scrollDueToClickInTrack(int direction) {
	                int value = slider.getValue();
	                if (slider.getOrientation() == JSlider.HORIZONTAL) {
	                    value = this.valueForXPosition(slider.getMousePosition().x);
	                } else if (slider.getOrientation() == JSlider.VERTICAL) {
	                    value = this.valueForYPosition(slider.getMousePosition().y);
	                }
	                slider.setValue(value);
	            }
	        });
				
			// Each slider move sets and saves the brush diameter, refreshes the canvas preview,
			// and tells the action listener.
			wlPopUpslider.addChangeListener(new ChangeListener(){
				@Override
				public void stateChanged(ChangeEvent e){				    
					LyriaRTConfigUtil.DIAMETER=wlPopUpslider.getValue();
                    LyriaRTConfigUtil.save();
                    getCanvas().setPolygonDraw(true);
                    getCanvas().revalidate();
					getCanvas().repaint();
					if(profileImageBoxActionListener!=null)
						profileImageBoxActionListener.operationPerformed(ProfileImageBox.this, 
											ProfileImageBoxActionListener.OperationType.UPDATE_DIAMETER);
				}
			});
			wlPopUpMenu.add(wlPopUpslider);
		}
		definePopUpLayout();
		// Showing and then hiding the menu lays it out, so it has a width and height when
		// mouseClicked centres it above the click.
		wlPopUpMenu.show(null,0,0);
		wlPopUpMenu.setVisible(false);
	}

	public void setProfileImageBoxActionListener(ProfileImageBoxActionListener profileImageBoxActionListener) {
		this.profileImageBoxActionListener = profileImageBoxActionListener;
	}
	
	
}
