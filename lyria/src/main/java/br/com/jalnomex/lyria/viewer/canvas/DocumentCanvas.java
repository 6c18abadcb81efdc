/*
 * Draws a medical image on a Swing panel and layers radiotherapy overlays on top of it. The image
 * is scaled either to fit the panel or by a fixed zoom, a DDR image is blended over it with its
 * own opacity, and subclasses then paint annotations and extensions. After that come ROI contours,
 * ghost contours, point-linking marks, a brush circle or drawing polygon, a 3D volume box and a
 * crosshair. Setters store state that paintComponent reads, and the scale is recomputed on every
 * paint. Contour coordinates become pixels as coordinate / dimensionSpac[i] * scale, so
 * setDimensionSpacing must run before any contour, polygon, brush or linking overlay is painted.
 */
package br.com.jalnomex.lyria.viewer.canvas;

import br.com.jalnomex.dicom.DicomRTStructureManager;
import br.com.jalnomex.dicom.DicomRTStructureManager.ROI;
import br.com.jalnomex.lyria.config.LyriaRTConfigUtil;
import br.com.jalnomex.lyria.rt.Contour;
import br.com.jalnomex.lyria.rt.PivotPoint;
import br.com.jalnomex.lyria.utils.SetUtil;
import br.com.jalnomex.lyria.viewer.image.ProfileImageBox;
import br.com.jalnomex.utils.ColorUtil;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.swing.JPanel;

import org.dcm4che2.data.DicomObject;

/**
 * The canvas showing images.
 * 
 */
public abstract class DocumentCanvas extends JPanel {

	private static final long serialVersionUID = 1L;

	/** Original image */
	private BufferedImage image;

	/** Image to process */
	private BufferedImage processedImage;

	/** Image scaled */
	private BufferedImage scaled;

	/** DDR image */
	private BufferedImage ddrImage;

	/** Correct the zoom to fit the page to viewport */
	private boolean zoomFitToViewport = true;

	/** How much to zoom the document */
	private double zoomScale = 1.0;

	/** Scale applied to fit the document to the viewport */
	public static double scaleFit = 1.0;

	/** Scale applied to fit the document of this canvas to its viewport */
	private double canvasScaleFit = 1.0;

	/** pixel spacing X */
	private double imagePixelSpacingX = 1.0;

	/** pixel spacing Y */
	private double imagePixelSpacingY = 1.0;
	
	/** pixel spacing as text */
	private String imagePixelSpacing = "1/1";
    
    /**
     * Opacity of the main image composite, where 1.0 is opaque.
     */
    private float alpha = 1.0f;
    /**
     * Opacity used when the DDR image is composited over the main image.
     */
    private float alphaDDR = 1.0f;
    private boolean drawAxis = false;
    /**
     * Crosshair position in unscaled image pixels; paintComponent multiplies it by scale.
     */
    private int xAxis;
    private int yAxis;
    /**
     * Effective image-to-screen factor set by recalculateScale; it stays 0 until an image exists
     * and a paint has run.
     */
    private double scale;
	/**
	 * Contours of this ROI are drawn last with a thicker stroke so they appear above the others.
	 */
	private ROI selectedROI;
	private Map<List<Contour>, ROI> contourObjects;
	/**
	 * Contours drawn as thin unfilled outlines under the real contours.
	 */
	private Map<List<Contour>, ROI> ghostPoints;
	/**
	 * Divisors that turn contour coordinates into image pixels: index 0 for x and index 1 for y.
	 */
	private double[] dimensionSpac;
	/**
	 * Polygon being drawn; null selects the brush circle, and an empty list draws nothing.
	 */
	private List<PivotPoint> polygon;
	private boolean polygonDraw;
	/**
	 * Corners of the 3D volume box in unscaled image pixels; both must be non-null while
	 * drawVolume3D is set.
	 */
	private Point pInitial;
	private Point pEnd;
	private boolean drawVolume3D;
	/**
	 * Static, so one colour is shared by every canvas.
	 */
	private static Color drawingColor;
	/**
	 * Brush centre in contour coordinates; it is static and written from outside, so every canvas
	 * draws the same centre.
	 */
	public static double circunferenceCenterX;
	public static double circunferenceCenterY;
	/**
	 * The brush and polygon overlays are only drawn for AXIAL slices.
	 */
	private ProfileImageBox.SliceOrientation orientation;
	/**
	 * While true, the contour overlay is skipped.
	 */
	private boolean stored = false;
	private int resolution;
	private boolean isPointLinking = false;
	/**
	 * Points of the current linking stroke in contour coordinates, drawn as dots joined by
	 * segments.
	 */
	private ArrayList<PivotPoint> pointsToLink = new ArrayList<>();
	/**
	 * Set by closePointLinking; the next paint draws the points once more and then clears them.
	 */
	private boolean closePointLinking = false;

	/**
	 * recalculateScale has no effect here because no image is set yet. Subclass
	 * initializeControllers code runs before the subclass's own field initializers.
	 */
	public DocumentCanvas() {
		
		recalculateScale();
		initializeControllers();
	}

	/**
	 * Creates a new document canvas showing the provided image.
	 * @param image the image to show
	 */
	public DocumentCanvas(Dimension dimension, BufferedImage image) {
		
		// This runs before the image is assigned, so it does nothing; the real scale is computed
		// on the first paint.
		recalculateScale();

		this.image = image;
		this.processedImage = image;

		initializeControllers();
	}

	/**
	 * Inform the controllers to register listeners so they can operate.
	 */
	public abstract void initializeControllers(); 


    /**
     * Takes the smaller of the two ratios so the whole image fits. Example: a panel of 800x600
     * with a 512x512 image gives 1.5625 and 1.171875, so the result is 1.171875.
     */
    private double getScale(int panelWidth, int panelHeight, int imageWidth, int imageHeight) {
        double xScale =(double)  panelWidth / imageWidth;
        double yScale = (double) panelHeight / imageHeight;
        double scale = Math.min(xScale, yScale);
        return scale;
    }
    
    public void setAlpha(float alpha){
        this.alpha = alpha;
    }
    
    public void setAlphaDDR(float alpha){
        this.alphaDDR = alpha;
    }

	/**
	 * Re-calculate the scale (of the image) considering the new image or
	 * viewport size.
	 */
	public void recalculateScale() {

		if (processedImage != null) {

			if (zoomFitToViewport) {
				
				int pw = getWidth();
				int ph = getHeight();
				int iw = processedImage.getWidth();
				int ih = processedImage.getHeight();
		        scaleFit = getScale(pw, ph, iw, ih);
		        canvasScaleFit = scaleFit;
		        scale = scaleFit;
				
			} else {
				scale = zoomScale;
			}
		}
	}
   	/**
   	 * Returns true when every point of maybeInternal lies inside some other list with the same ROI
   	 * name. Lists are matched by identity, so the list itself is skipped. An empty maybeInternal
   	 * counts as internal when another list with that name exists.
   	 */
   	boolean isInternal(List<PivotPoint> maybeInternal, ROI roi, Map<List<PivotPoint>, ROI> map) {
		for (Entry<List<PivotPoint>, ROI> entry : map.entrySet()) {
			if (entry.getValue().getRoiName().equals(roi.getRoiName())){
				List<PivotPoint> l = entry.getKey();
				if (l != maybeInternal) {
					boolean internal = true;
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
			}
		}
		return false;
	}

	/**
	 * Collects each list of the named ROI that lies inside another list of that ROI. Each
	 * candidate rescans the whole map, so the cost grows with the square of the number of lists.
	 */
	List<List<PivotPoint>> findHoles(ROI roi, Map<List<PivotPoint>, ROI> map) {
		List<List<PivotPoint>> holes = new ArrayList<>();
		for (Entry<List<PivotPoint>, ROI> entry : map.entrySet()) {
			if (entry.getValue().getRoiName().equals(roi.getRoiName())){
				List<PivotPoint> l = entry.getKey();
				if (isInternal(l, roi, map)) {
					holes.add(l);
				}
			}
		}
		return holes;
	}

	@Override
    public void paintComponent(Graphics g) {

        super.paintComponent(g);

        if (processedImage != null) {

        	Graphics2D g2 = (Graphics2D) g;

        	g2.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BICUBIC);

        	// Re-calculate scale when the viewport is resized
        	recalculateScale();

        	// The image is not resampled here; the transform below performs the scaling.
        	scaled = processedImage;
            AffineTransform at = new AffineTransform();
            at.scale(scale, scale);
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
            g2.drawRenderedImage(scaled, at);
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alphaDDR));
            g2.drawRenderedImage(ddrImage, at);
            
            
            // Resets the composite so the overlays after this line are drawn without the image
            // alpha.
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));

            paintAnnotations(g);
            paintExtensions(g);
            
            if (isPointLinking) {
        		Graphics2D gArea = (Graphics2D) g;
        		gArea.setColor(drawingColor);
        		getZoomScale();
        		// fillOval takes a top-left corner, so subtracting half the diameter centres the
        		// dot. Example: x = 25, spacing 0.5 and scale 2 gives 100 px, so the oval starts
        		// at 95.
        		int diam = 10;
        		if (pointsToLink.size()==1){
        			PivotPoint p = pointsToLink.get(0);
        			gArea.fillOval((int)(p.getX() * scale / dimensionSpac[0] - (diam / 2)), (int)(p.getY() * scale / dimensionSpac[1] - (diam / 2)), diam, diam);
        		} else if (pointsToLink.size() > 1) {
        			// Each segment joins point i to point i + 1, and only point i gets a dot, so
        			// the last point is dotted after the loop.
        			for (int i = 0; i < pointsToLink.size() - 1; i++) {
        				PivotPoint actual = pointsToLink.get(i);
        				PivotPoint next = pointsToLink.get(i+1);
        				
        				int actualX = (int)(actual.getX() * scale / dimensionSpac[0]);
        				int actualY = (int)(actual.getY() * scale / dimensionSpac[1]);
        				
        				int nextX = (int)(next.getX() * scale / dimensionSpac[0]);
        				int nextY = (int)(next.getY() * scale / dimensionSpac[1]);
        				
        				gArea.drawLine(actualX, actualY, nextX, nextY);
        				actualX = (int)(actual.getX() * scale / dimensionSpac[0] - (diam / 2));
        				actualY = (int)(actual.getY() * scale / dimensionSpac[1] - (diam / 2));
            			gArea.fillOval(actualX, actualY, diam, diam);
        			}
        			PivotPoint lastPoint = pointsToLink.get(pointsToLink.size() - 1);
        			gArea.fillOval((int)(lastPoint.getX() * scale / dimensionSpac[0] - 5), (int)(lastPoint.getY() * scale / dimensionSpac[1] - 5), 10, 10);
        		}
        	}
            
            // Clearing after the drawing above means the final linked points are still shown once.
            if (closePointLinking) {
            	pointsToLink.clear();
            	closePointLinking = false;
            }
            
            if (ghostPoints != null) {
            	// Each contour gets a single-entry map, zero fill transparency and no fill, so
            	// ghosts appear as outlines only.
            	for (Entry<List<Contour>, ROI> entry : ghostPoints.entrySet()) {
    				for (Contour lst : entry.getKey()) {
    					Map<Contour, ROI> map = new HashMap<>();
    					map.put(lst, entry.getValue());
    					plotContours(map, g, lst, entry.getValue(), LyriaRTConfigUtil.GHOST_STROKE.floatValue(), 0f, false);
    				}
    			}
    		}
            
            if ((contourObjects != null) && (!stored)) {
            	List<Contour> selectedRoiPoints = new ArrayList<>(); 
    			Map<Contour, ROI> map =  new HashMap<>();
    			// Unselected ROIs are drawn as they are met, in map order, while contours of the
    			// selected ROI are held back and drawn afterwards on top.
    			for (Entry<List<Contour>, ROI> entry : contourObjects.entrySet()) {
    				for (Contour contour : entry.getKey()) {
	    				map.put(contour, entry.getValue());
	    				if (!entry.getValue().equals(selectedROI)) {
		    				plotContours(map, g, contour, entry.getValue(), LyriaRTConfigUtil.CONTOUR_STROKE.floatValue(), 0.15f, LyriaRTConfigUtil.isFillNotSelected());
	    				} else {
	    					selectedRoiPoints.add(contour);
	    				}
    				}
    			}
    			
    			// Selected contours use one extra pixel of stroke and a fill alpha of 0.5 instead
    			// of 0.15.
    			for (Contour contour : selectedRoiPoints) {
					plotContours(map, g, contour, selectedROI, LyriaRTConfigUtil.CONTOUR_STROKE.floatValue() + 1f, 0.5f, LyriaRTConfigUtil.isFillSelected());
				}
    		}
            
            if (polygonDraw && (this.polygon == null) && (orientation == ProfileImageBox.SliceOrientation.AXIAL  )) {
        		Graphics2D gArea = (Graphics2D) g;
        		gArea.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    			gArea.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
        		
    			if (DicomRTStructureManager.eraserClicked) { 
        			gArea.setColor(ColorUtil.adjustTransparency(new Color(150, 150, 150), 0.5f));
        		} else {
        			gArea.setColor(drawingColor);
        		}
        		gArea.setStroke(new BasicStroke(3));
        		// The diameter uses only the x spacing, so the brush stays circular. Example:
        		// DIAMETER 10, spacing 0.5 and scale 1.5 give 30 px, and a centre x of 50 gives a
        		// left edge of (50 - 5) / 0.5 * 1.5 = 135.
        		double diamD = (1.0 * LyriaRTConfigUtil.DIAMETER.intValue() / dimensionSpac[0] * scale);
        		int diam = (int) Math.round(diamD);
        		double rad = diamD / 2;
        		double xD = (1.0 * (circunferenceCenterX - (1.0 * LyriaRTConfigUtil.DIAMETER.intValue() / 2)) / dimensionSpac[0] * scale);
        		int x = (int) Math.round(xD);
        		double yD = (1.0 * (circunferenceCenterY - (1.0 * LyriaRTConfigUtil.DIAMETER.intValue() / 2)) / dimensionSpac[1] * scale);
        		int y = (int) Math.round(yD);
        		// When the eraser is active or Ctrl is held, the brush is shown as translucent
        		// grey; otherwise it uses the drawing colour at half alpha.
        		if ((!DicomRTStructureManager.eraserClicked) && (!LyriaRTConfigUtil.isCtrlButtonPressed)) {
        			gArea.setColor(ColorUtil.adjustTransparency(drawingColor, 0.5f));
        		} else {
    				gArea.setColor(ColorUtil.adjustTransparency(new Color(150, 150, 150), 0.5f));
        		}
    			gArea.drawOval(x, y, diam, diam);
    			gArea.fillOval(x, y, diam, diam);
        	} else if (polygonDraw && (this.polygon != null) && ((this.polygon.size()) > 0) && (orientation == ProfileImageBox.SliceOrientation.AXIAL)) {
        		Graphics2D gArea = (Graphics2D) g;
        		gArea.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    			gArea.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
    			// The outline is opaque in drawing mode and grey when erasing or when Ctrl is
    			// held.
    			if ((!DicomRTStructureManager.eraserClicked) && (!LyriaRTConfigUtil.isCtrlButtonPressed)) {
        			gArea.setColor(drawingColor);
        		} else {
        			gArea.setColor(ColorUtil.adjustTransparency(new Color(150, 150, 150), 0.5f));
        		}
        		gArea.setStroke(new BasicStroke(3));
        		int[][] polygon = new int[2][this.polygon.size()];
        		for (int i = 0; i < this.polygon.size(); i++) {
	        		// Converts each vertex to screen pixels with the same spacing-and-scale rule
	        		// as the contours.
	        		polygon[0][i] = (int) Math.round(this.polygon.get(i).getX() * scale / dimensionSpac[0]);
	        		polygon[1][i] = (int) Math.round(this.polygon.get(i).getY() * scale / dimensionSpac[1]);
        		}
        		gArea.drawPolygon(polygon[0], polygon[1], polygon[0].length);
        		if ((!DicomRTStructureManager.eraserClicked) && (!LyriaRTConfigUtil.isCtrlButtonPressed)) {
        			gArea.setColor(ColorUtil.adjustTransparency(drawingColor, 0.25f));
        		} else {
        			gArea.setColor(ColorUtil.adjustTransparency(new Color(150, 150, 150), 0.5f));
        		}
        		// In drawing mode the fill uses a quarter of the alpha, so the image stays visible
        		// under the outline.
        		gArea.fillPolygon(polygon[0], polygon[1], polygon[0].length);
        		// The polygon is consumed: an empty list blocks both branches until
        		// setDrawingPolygon or setPolygonDraw is called again.
        		this.polygon = new ArrayList<>();
            }
            
            if (drawVolume3D) {
            	Graphics2D gAxis = (Graphics2D) g;
				gAxis.setStroke(new BasicStroke(1.0f));
				gAxis.setColor(Color.CYAN);
            	// Picks as p1 whichever corner is nearer the origin by distance from (0, 0). The
            	// box coordinates are image pixels multiplied by scale, with no spacing division.
            	double d1 = Math.sqrt(pInitial.x * pInitial.x + pInitial.y * pInitial.y);
            	double d2 = Math.sqrt(pEnd.x * pEnd.x + pEnd.y * pEnd.y);
            	Point p1;
            	Point p2;
            	
            	if ((d1 < d2)) {
            		p1 = pInitial;
            		p2 = pEnd;
            	} else {
            		p1 = pEnd;
            		p2 = pInitial;
            	}
            	int x = p1.x;
            	int y = p1.y;
            	int w = p2.x - p1.x;
            	int h = p2.y - p1.y;
            	gAxis.draw(new Rectangle2D.Double(x*scale, y*scale, w*scale, h*scale));
            	
            	gAxis.setStroke(new BasicStroke(2.0f));
            	gAxis.setColor(Color.WHITE);
            	// Handles are squares of side 2 * s * scale, centred on the corners and edge
            	// midpoints with integer midpoints. Example: p1 (10, 10), p2 (30, 50) and scale 2
            	// put the top-middle handle at (34, 14) with side 12.
            	int s = 3;
            	gAxis.draw(new Rectangle2D.Double(((p1.x + p2.x)/2-s)*scale, ((p1.y + p2.y)/2-s)*scale,2*s*scale,2*s*scale));
            	gAxis.draw(new Rectangle2D.Double((p1.x-s)*scale, (p1.y-s)*scale,2*s*scale,2*s*scale));
            	gAxis.draw(new Rectangle2D.Double((p2.x-s)*scale, (p2.y-s)*scale,2*s*scale,2*s*scale));
            	gAxis.draw(new Rectangle2D.Double((p1.x-s)*scale, (p2.y-s)*scale,2*s*scale,2*s*scale));
            	gAxis.draw(new Rectangle2D.Double((p2.x-s)*scale, (p1.y-s)*scale,2*s*scale,2*s*scale));
            	gAxis.draw(new Rectangle2D.Double(((p1.x + p2.x)/2-s)*scale, (p1.y-s)*scale,2*s*scale,2*s*scale));
            	gAxis.draw(new Rectangle2D.Double(((p1.x + p2.x)/2-s)*scale, (p2.y-s)*scale,2*s*scale,2*s*scale));
            	gAxis.draw(new Rectangle2D.Double((p1.x-s)*scale, ((p1.y + p2.y)/2-s)*scale,2*s*scale,2*s*scale));
            	gAxis.draw(new Rectangle2D.Double((p2.x-s)*scale, ((p1.y + p2.y)/2-s)*scale,2*s*scale,2*s*scale));
            }

            if (drawAxis) {
            	int x = (int) Math.round(xAxis*scale);
            	int y = (int) Math.round(yAxis*scale);
            	int r1 = 10;
            	int r2 = 3;

            	Graphics2D gAxis = (Graphics2D) g;
            	gAxis.setColor(Color.green);
            	// Four green 6 by 10 markers at the panel edges show where the crosshair lines
            	// meet the borders.
            	Rectangle rec = new Rectangle(x - r2, 0, 2 * r2, r1);
            	gAxis.draw(rec); 
            	gAxis.fill(rec);

            	rec = new Rectangle(x - r2, this.getHeight() - r1, 2 * r2, r1);
            	gAxis.draw(rec); 
            	gAxis.fill(rec);

            	rec = new Rectangle(0, y - r2, r1, 2 * r2);
            	gAxis.draw(rec); 
            	gAxis.fill(rec);

            	rec = new Rectangle(this.getWidth() - r1, y - r2, r1, 2 * r2);
            	gAxis.draw(rec); 
            	gAxis.fill(rec);


            	//Linha em corte
            	float array[] = {10f};
            	// Dashes are 10 px on and 10 px off, starting 2 px into the pattern.
            	Stroke s = new BasicStroke(1.0f, 
            			BasicStroke.CAP_BUTT,
            			BasicStroke.JOIN_MITER, 
            			1.0f, array, 2.0f);

            	gAxis.setStroke(s);
            	gAxis.setColor(Color.cyan);
            	gAxis.drawLine(x, 0, x, this.getHeight());
            	gAxis.drawLine(0, y, this.getWidth(), y);
            }

        }
    }

    // Paints the original image stretched to the canvas size
    private void paintDocument(Graphics g) {
    	// Stretches the original image to the panel, ignoring zoom, aspect ratio and overlays.
    	g.drawImage(image, 0, 0, getWidth(), getHeight(), null);
    }

    public abstract boolean applyOperations(Graphics g);

    /**
     * Paint the annotations performed by the document editor tool.
     */
    public abstract void paintAnnotations(Graphics g);

    /**
     * Paint extra information extensions such as cursor hovering helpers and lens.
     */
    public abstract void paintExtensions(Graphics g);

    /**
     * @param dimension the new document canvas size
     */
    public void setDimension(Dimension dimension) {
    	// Only the preferred size changes; the layout manager decides the real size.
    	super.setPreferredSize(dimension);
    }

    /**
     * @return the document canvas preferred size
     */
    public Dimension getDimension() {
    	return super.getPreferredSize();
    }

    /**
     * @return the scale applied to fit the image to the canvas
     */
    public double getScaleFit() {
    	return this.canvasScaleFit;
    }

    public void setZoomFitToViewport(boolean enabled) {
    	// Either mode resets zoomScale to 1.0, so any custom zoom must be set afterwards.
    	this.zoomFitToViewport = enabled;
    	this.zoomScale = 1.0;
    }

    public void setZoomScale(double scale) {
    	// Called first because setZoomFitToViewport resets zoomScale to 1.0.
    	setZoomFitToViewport(false);
    	this.zoomScale = scale;
    }

    public double getZoomScale() {
    	return this.zoomScale;
    }

    /**
     * 
     * @param image that will be set as the current image of the canvas
     */
    public void setImage(BufferedImage image) {
    	// Both fields point at the same image. The scale is recomputed on the next paint, not
    	// here.
    	this.image = image;
    	this.processedImage = image;
    }

    public void setDDRImage(BufferedImage image) {
    	this.ddrImage = image;
    }
    
    public BufferedImage getImage() {
    	return this.image;
    }
    
    public BufferedImage getImageToProcess() {
    	return this.processedImage;
    }

    public BufferedImage getCleanBufferedImage() {
    	// getGraphics returns null when the panel is not displayable, so this requires a shown
    	// component.
    	Graphics2D g2d = (Graphics2D) getGraphics();
    	GraphicsConfiguration gc = g2d.getDeviceConfiguration();
    	g2d.dispose();
    	BufferedImage bi = gc.createCompatibleImage(getWidth(), getHeight());
    	Graphics biGraphics = bi.getGraphics();
    	paintDocument(biGraphics);
    	biGraphics.dispose();
    	return bi;
    }

    /**
     * @return the buffered image as painted by the canvas
     */
    public BufferedImage getModifiedBufferedImage() {
    	Graphics2D g2d = (Graphics2D) getGraphics();
    	GraphicsConfiguration gc = g2d.getDeviceConfiguration();
    	g2d.dispose();
    	BufferedImage bi = gc.createCompatibleImage(getWidth(), getHeight());
    	Graphics biGraphics = bi.getGraphics();
    	// Calls paintComponent directly, so overlays are included but borders and children are
    	// not. It also consumes the drawing polygon and any pending closePointLinking, exactly as
    	// a screen paint does.
    	paintComponent(biGraphics);
    	biGraphics.dispose();
    	return bi;
    }

    @Override
    public boolean contains(Point p) {
    	// The bounds are half-open: x equal to the width is outside.
    	if (p.x < getWidth() && p.y < getHeight() && p.x >= 0 && p.y >= 0) {
    		return true;
    	}
    	return false;
    }
    
	/**
	 * Clamps each axis into the panel separately. Example: (-5, 900) on an 800x600 panel becomes
	 * (0, 599).
	 */
	public Point transformIntoAValidPoint(Point invalidPoint) {
		Point validPoint = new Point();
		if (invalidPoint.x >= getWidth()) {
			validPoint.x = getWidth() - 1;
		} else if (invalidPoint.x < 0) {
			validPoint.x = 0;
		} else {
			validPoint.x = invalidPoint.x;
		}
		
		if (invalidPoint.y >= getHeight()) {
			validPoint.y = getHeight() - 1;
		} else if (invalidPoint.y < 0) {
			validPoint.y = 0;
		} else {
			validPoint.y = invalidPoint.y;
		}

		return validPoint;
	}
    
    public abstract void restore();
    
    public abstract void setDicomHeader(DicomObject dicomHeader);
    
    public abstract DicomObject getDicomHeader();
    
    public abstract void setCustomCursor(String cursorName, String cursorPath);
    
    public void setxAxis(int xAxis){
    	this.xAxis = xAxis;
    }
    
    public void setyAxis(int yAxis){
    	this.yAxis = yAxis;
    }

	public void setDrawAxis(boolean drawAxis) {
		this.drawAxis = drawAxis;
	}
	
	public double getScale() {
		return this.scale;
	}
	
	public void setOrientation(ProfileImageBox.SliceOrientation orientation) {
		this.orientation = orientation;
	}

	public void setContours(Map<List<Contour>, ROI> contourObjects) {
		this.contourObjects = contourObjects;
	}

	public void setSelectedRoi(ROI selectedROI) {
		this.selectedROI = selectedROI;
	}
	
	public void setGhostContours(Map<List<Contour>, ROI> ghostPoints) {
		this.ghostPoints = ghostPoints;
	}

	public void setDrawingPolygon(List<PivotPoint> polygon) {
		// Switches to polygon mode; the polygon is drawn and consumed on the next paint.
		this.polygonDraw = true;
		this.polygon = polygon;
	}
	
	public void setPolygonDraw(boolean polygonDraw) {
		this.polygonDraw = polygonDraw;
		// A null polygon selects the brush circle when drawing mode is on.
		this.polygon = null;
	}

	public void setDrawVolume3D(boolean drawVolume3D) {
		this.drawVolume3D = drawVolume3D;
	}
	
	public void setAreaForVolume3D(Point pInitial, Point pEnd) {
		this.pInitial = pInitial;
		this.pEnd = pEnd;
	}

	public static void setDrawingColor(Color color) {
		// Static, so this changes the colour on every canvas.
		DocumentCanvas.drawingColor = color;
	}
	
    public String getImagePixelSpacing() {
		return imagePixelSpacing;
	}

	public void setImagePixelSpacing(double[] imagePixelSpacing) {
		// A null array is ignored, and the array needs at least two entries. The text becomes, for
		// example, "0.5/0.5". Painting uses dimensionSpac, not these values.
		if (imagePixelSpacing != null) {
			this.imagePixelSpacingX = imagePixelSpacing[0];
			this.imagePixelSpacingY = imagePixelSpacing[1];
			this.imagePixelSpacing = imagePixelSpacing[0] + "/" + imagePixelSpacing[1];
		}
	}
	
	public double getImagePixelSpacingX() {
		return imagePixelSpacingX;
	}

	public void setImagePixelSpacingX(double imagePixelSpacingX) {
		this.imagePixelSpacingX = imagePixelSpacingX;
	}

	public double getImagePixelSpacingY() {
		return imagePixelSpacingY;
	}

	public void setImagePixelSpacingY(double imagePixelSpacingY) {
		this.imagePixelSpacingY = imagePixelSpacingY;
	}

	/**
	 * Rounds each point to screen pixels and drops any point equal to an earlier one, even one
	 * that is not adjacent. Example: at spacing 1 and scale 1, x = 10.2 and x = 9.8 with the same
	 * y both round to 10, so the second is dropped.
	 */
	private static Polygon convertToPolygon(List<PivotPoint> points, double scale, double[] dimensionSpac) {
		List<Point> lPoints = new ArrayList<>();
		for (int i = 0; i < points.size(); i++) {
			PivotPoint pp = points.get(i);
			Point p = new Point((int)Math.round(pp.getX() * scale / dimensionSpac[0]),
					(int)Math.round(pp.getY() * scale / dimensionSpac[1]));
			if (!lPoints.contains(p))
				lPoints.add(p);
		}
		int[] xHolePoints = new int[lPoints.size()];
		int[] yHolePoints = new int[lPoints.size()];
		for (int i = 0; i < lPoints.size(); i++) {
			Point p = lPoints.get(i);
			xHolePoints[i] = p.x;
			yHolePoints[i] = p.y;
		}
		return new Polygon(xHolePoints, yHolePoints, xHolePoints.length);
	}
	
	/**
	 * The hole-subtracted Area is always built, but it is returned only when the contour reports
	 * holes; otherwise the plain outer polygon is used.
	 */
	private Shape getShapeToPlot(Contour contour) {
		Polygon p = convertToPolygon(contour.getPointsOuter(), scale, dimensionSpac);
		Area polygon = new Area(p);
		for (List<PivotPoint> hole : contour.getPointsInner()) {
			Polygon holePolygon = convertToPolygon(hole, scale, dimensionSpac);
			Area holeArea = new Area(holePolygon);
			polygon.subtract(holeArea);
		}
		if (contour.hasHoles()) {
			return polygon;
		}
		return p;
	}
	
	/**
	 * Draws a dot at each point and connects the points, then closes the loop back to the first
	 * point. points must be non-empty, because the closing line reads the first and last points.
	 * Math.abs turns negative pixel coordinates into positive ones.
	 */
	private void drawPoliline(Graphics gContour, List<PivotPoint> points, Color color) {
		Point pl = null;
		Point pi = null;
		for (PivotPoint pp : points) {
			gContour.setColor(color);
			Point p = new Point((int) Math.abs(Math.round(pp.getX() * scale / dimensionSpac[0])),
					(int) Math.abs(Math.round(pp.getY() * scale / dimensionSpac[1])));
			int k = 3;
			gContour.fillOval(p.x - k, p.y - k, 2*k, 2*k);
			if (pl != null) {
				gContour.drawLine(pl.x, pl.y, p.x, p.y);
			} else {
				pi = p;
			}
			pl = p;
		}
		gContour.drawLine(pl.x, pl.y, pi.x, pi.y);
	}
	
	/**
	 * Draws the contour outline at full opacity with the given stroke width, then fills it at the
	 * given transparency when fillContour is true.
	 */
	private void plotContours(Map<Contour, ROI> map, Graphics g, Contour contour, ROI roi, float stroke, float transparency, boolean fillContour) {    	    	

		Color color = roi.getColor();
		
		Graphics2D gContour = (Graphics2D) g;
		gContour.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		gContour.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		gContour.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);

		gContour.setColor(ColorUtil.adjustTransparency(color, 1f));

		// SEGMENTATION
		Shape polygon = getShapeToPlot(contour);

		gContour.setColor(ColorUtil.adjustTransparency(color, 1f));
		gContour.setStroke(new BasicStroke(stroke));
		gContour.draw(polygon);

		// Fill the painting
		if (fillContour) {
			gContour.setColor(ColorUtil.adjustTransparency(color, transparency));
			gContour.fill(polygon);
		}
	}

	/**
	 * For AXIAL slices, a list lying inside another list of the same ROI is skipped as a hole. Any
	 * other list is drawn with every hole of that ROI subtracted. For other orientations, only 7
	 * px dots are drawn, each with its top-left corner at a point.
	 */
	private void plotContours(Map<List<PivotPoint>, ROI> map, Graphics g, List<PivotPoint> l, ROI roi, float stroke, float transparency, boolean fillContour) {    	    	

		List<List<PivotPoint>> holes = findHoles(roi, map);

		Color color = roi.getColor();

		Graphics2D gContour2D = (Graphics2D) g;

		gContour2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		gContour2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		gContour2D.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);

		List<Point> pointsPixelList = new ArrayList<>();

		for (PivotPoint pp : l) {
			// Math.abs folds negative pixel coordinates onto positive ones.
			pointsPixelList.add(new Point((int) Math.abs(Math.round(pp.getX() * scale / dimensionSpac[0])),
					(int) Math.abs(Math.round(pp.getY() * scale / dimensionSpac[1]))));
		}

		int[] xPoints = new int[pointsPixelList.size()];
		int[] yPoints = new int[pointsPixelList.size()];
		for (int i = 0; i < pointsPixelList.size(); i++) {
			xPoints[i] = pointsPixelList.get(i).x;
			yPoints[i] = pointsPixelList.get(i).y;
		}

		float dash1[] = {100.0f, 0.0f};

		new Path2D.Float();

		l.size();

		gContour2D.setColor(ColorUtil.adjustTransparency(color, 1f));

		if (orientation != null && orientation.equals(ProfileImageBox.SliceOrientation.AXIAL)) {
			if (!isInternal(l, roi, map))	{
				// SEGMENTATION
				Polygon p = new Polygon(xPoints, yPoints, xPoints.length);
				Area polygon = new Area(p);

				
				for (List<PivotPoint> hole : holes) {
					List<Point> pointHoleList = new ArrayList<>();
					for (PivotPoint pp : hole) {
						pointHoleList.add(new Point((int)Math.round(pp.getX() * scale / dimensionSpac[0]),
								(int)Math.round(pp.getY() * scale / dimensionSpac[1])));
					}
					int[] xHolePoints = new int[pointHoleList.size()];
					int[] yHolePoints = new int[pointHoleList.size()];
					for (int i = 0; i < pointHoleList.size(); i++) {
						xHolePoints[i] = pointHoleList.get(i).x;
						yHolePoints[i] = pointHoleList.get(i).y;
					}
					Polygon holePolygon = new Polygon(xHolePoints, yHolePoints, xHolePoints.length);
					Area holeArea = new Area(holePolygon);
					polygon.subtract(holeArea);
				}

				gContour2D.setColor(ColorUtil.adjustTransparency(color, 1f));
				gContour2D.setStroke(new BasicStroke(stroke));
				gContour2D.draw(polygon);

				// Fill the painting
				if (fillContour) {
					gContour2D.setColor(ColorUtil.adjustTransparency(color, transparency));
					gContour2D.fill(polygon);
				}
			}
		} else {
			// Desenha so os pontos 
			for (int i = 0; i < xPoints.length; i++) {
				gContour2D.fillOval(xPoints[i], yPoints[i], 7, 7);
			}
		}
	}

	/**
	 * Draws 6 px dots whose top-left corners sit on the given pixels, in the given colour at full
	 * opacity.
	 */
	public void drawPoints(Graphics2D gContour2D, int[] xPoints, int[] yPoints, Color color) {
		gContour2D.setColor(ColorUtil.adjustTransparency(new Color(100, 100, 255), 0.9f)); 
		gContour2D.setColor(ColorUtil.adjustTransparency(color, 1f));
		for (int i = 0; i < xPoints.length; i++) {
			gContour2D.fillOval(xPoints[i], yPoints[i], 6, 6);
		}
	}

	public void setResolution(int resolution) {
		this.resolution = resolution;
	}

	public void isPointLinking(boolean b) {
		// Turning linking off clears the collected points at once, unlike closePointLinking, which
		// waits for a paint.
		this.isPointLinking = b;
		if (!b) pointsToLink.clear();
	}
	
	public void addPointToLink(PivotPoint p) {
		this.pointsToLink.add(p);
	}
	
	public void closePointLinking() {
		this.closePointLinking  = true;
	}

	/**
	 * Returns the live list, so changes made by callers show up in the next paint.
	 */
	public ArrayList<PivotPoint> getPointsToLink() {
		return pointsToLink;
	}

	public void setDimensionSpacing(double[] dimensionSpacing) {
		// The array reference is stored as given.
		this.dimensionSpac = dimensionSpacing;
	}

}
