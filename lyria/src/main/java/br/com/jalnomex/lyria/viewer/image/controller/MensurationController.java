/*
 * Lets a user measure on the image of a DocumentCanvas with the mouse: straight lengths, angles,
 * and the areas of rectangles, ellipses, squares and circles, which can also be erased or rotated
 * after they are drawn. Press, drag and release events call startMeasure, drawMeasureObject and
 * finishMeasure in insert mode, eraseMeasure in erase mode, and startRotateMeasure, rotateMeasure
 * and finishRotateMeasure in rotate mode. These steps share working fields such as firstPoint,
 * lastPoint, realMeasure, mensureUnit and capture. Canvas distances are turned into millimetres
 * with the pixel spacing of the DICOM header, so setDicomHeader has to be called before any value
 * is computed. Finished measures go into one Mensuration collection that paintMeasures redraws,
 * scaled to the current canvas size and filtered by the current SOP instance UID.
 */
package br.com.jalnomex.lyria.viewer.image.controller;

import br.com.sellefen.lyria.dvd.GUIViewer;
import br.com.jalnomex.lyria.config.LyriaAE;
import br.com.jalnomex.lyria.config.LyriaLanguage;
import br.com.jalnomex.lyria.utils.ShapeUtils;
import br.com.jalnomex.lyria.viewer.canvas.DocumentCanvas;
import br.com.jalnomex.lyria.viewer.image.annotation.Measure;
import br.com.jalnomex.lyria.viewer.image.annotation.Mensuration;
import br.com.jalnomex.utils.SerializableUtil;
import br.com.jalnomex.utils.UserDataUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Iterator;

import org.apache.batik.ext.awt.geom.Polyline2D;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

/**
 * Holds one drawing session's working state; a value persists only through the Mensuration it adds
 * measures to.
 */
public class MensurationController {

	/**
	 * Values for operationMode; the listeners ignore any other value, so events then only reach
	 * the parent viewer.
	 */
	public static final int INSERT_MODE = 0;
	public static final int ERASE_MODE = 1;
	public static final int ROTATE_MODE = 2;

	// mensuration
	private int mensurationType; // current mensuration type
	private int operationMode; // current operation mode
	private Mensuration mensuration; // currently active mensuration
	/**
	 * Measure being built in insert mode or grabbed in rotate mode; finishMeasure sets it to null
	 * once it is committed.
	 */
	private Measure measure;
	private Color color; // current color
	private int thickness; // current width
	/**
	 * Font for the value labels that paintMeasures draws; setFontSize replaces it with an Arial
	 * font of the new size.
	 */
	Font font = new Font(LyriaAE.getFontType(), Font.PLAIN, LyriaAE.getFontSize());

	// tool
	private DocumentCanvas canvas; // attached draw canvas'
	/**
	 * Set by a left press inside the canvas in insert mode and cleared when a measure is
	 * committed; startMeasure, drawMeasureObject and finishMeasure do nothing while it is false.
	 * For an angle it stays true from the first press until the second segment is released.
	 */
	private boolean capture = false;
	private MouseListener mouseListener;
	private MouseMotionListener mouseMotionListener;
	private KeyListener keyListener;
	/**
	 * Anchor and current point of the shape being drawn or rotated; for an angle, firstPoint moves
	 * to the vertex after the first segment.
	 */
	private Point firstPoint;
	private Point lastPoint;
	/**
	 * Label position last computed by findTextPointLocate; finishMeasure copies it into the
	 * measure.
	 */
	private Point valueMensureTextPoint;
	/**
	 * Last computed value; the conversion helpers reset it to 0 and the caller then assigns their
	 * result.
	 */
	private double realMeasure;
	private NumberFormat nf;
	/**
	 * getRealLengthMeasure and getRealAngleMeasure compare this with == against string literals,
	 * so only values that are the same literals set in startMeasure select their branches.
	 */
	private String mensureUnit;
	/**
	 * True once the first segment of an angle is stored and the second segment is awaited.
	 */
	private boolean angleControl = false;

	// rotate
	private int rotateControlIndex = -1;
	/**
	 * Pivot of the current rotation in canvas pixels.
	 */
	private int rotateCenterx = 0;
	private int rotateCentery = 0;
	/**
	 * Copy of the grabped measure's shape taken at the press; every drag rotates this copy, so the
	 * angle counts from the grab and does not add up drag by drag.
	 */
	private Shape rotateShape;
	private DicomObject dicomHeader;
	/**
	 * Rotation used only to test which way the pointer turned; afft is the rotation actually
	 * applied to the shape.
	 */
	private AffineTransform afftUpright = new AffineTransform();
	private AffineTransform afft = new AffineTransform();
	/**
	 * The grab point turned 90 degrees about the pivot, a reference that tells the two directions
	 * of turning apart.
	 */
	private Point pAuxRotate;

	/**
	 * Set while the mouse is dragged so paintMeasures can redraw the preview at dragPoint after a
	 * repaint has cleared it.
	 */
	private boolean isDragging ;
	private Point dragPoint  ;
	/**
	 * UID that is stamped on new measures and that decides which stored measures paintMeasures
	 * shows.
	 */
	private String sopInstance ;

	/**
	 * Leaves canvas null and neither registers listeners nor loads stored measures, so setEnabled
	 * and painting need the canvas constructor instead.
	 */
	public MensurationController() {
		mensuration = new Mensuration();
		nf = NumberFormat.getInstance(LyriaLanguage.getLocale());
		nf.setMaximumFractionDigits(2);
	}

	/**
	 * Listeners are built before load, and load may then replace the empty Mensuration with one
	 * already stored under the shared key.
	 */
	public MensurationController(DocumentCanvas c) {
		this.canvas = c;
		mensuration = new Mensuration();
		nf = NumberFormat.getInstance(LyriaLanguage.getLocale());
		nf.setMaximumFractionDigits(2);
		initializeListeners();

		load();
	}

	/**
	 * Takes the stored collection if one exists, otherwise keeps the new empty one, and registers
	 * it either way.
	 */
	public void load() {
		Object mensurationObject = SerializableUtil.findObject("mensuration");
		if (mensurationObject != null)
			mensuration = (Mensuration) mensurationObject;
		// Stored at once, so every box of the layout shares one collection.
		write();

		// certificar que cada mensuration criada tenha seu usuário, para obterem
		// a cor correta, ao serem selecionados
		Iterator<Measure> iterator = mensuration.iterator();
		while (iterator.hasNext()) {
			Measure measure = iterator.next();
			// Integer.parseInt throws NumberFormatException if a stored user id is not a decimal
			// integer, which stops the load loop.
			int userId = Integer.parseInt(measure.getUserId());
			UserDataUtils.addUser(userId);

		}
	}

	/**
	 * Stores under the same key that load reads, replacing whatever was stored there.
	 */
	public void write() {
		SerializableUtil.putObject("mensuration", mensuration);
	}

	/**
	 * Only setDicomHeader calls this, with the header's SOP instance UID.
	 */
	private void setSOPInstanceUID(String iuid) {
		this.sopInstance = iuid ;
	}

	public void setOperationMode(int mode) {
		operationMode = mode;
	}

	public void setMensurationType(int type) {
		mensurationType = type;
	}

	public void setColor(Color c) {
		this.color = c;
	}

	public Color getColor() {
		return this.color;
	}

	public void setThickness(int width) {
		this.thickness = width;
	}

	public int getThickness() {
		return this.thickness;
	}

	public void setMensureUnit(String u) {
		mensureUnit = u;
	}

	public String getMensureUnit() {
		return mensureUnit;
	}

	/**
	 * Builds the three listeners once; setEnabled adds them to the canvas or removes them from it.
	 */
	private void initializeListeners() {
		mouseListener = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				// Only the left button starts a mode action, but every press, of any button, is
				// passed on to the first mouse listener of the canvas's parent afterwards.
				if (e.getButton() == MouseEvent.BUTTON1) {
					isDragging = false ;
					switch (operationMode) {
					case INSERT_MODE:
						// segundo segmento do angulo
						if((mensurationType==1) && (angleControl)){
							isDragging = true ;
							dragPoint = new Point(e.getX(),e.getY());
							drawMeasureObject(new Point(e.getX(),e.getY()), null);
							canvas.repaint() ;
							break ;
						}
						// A press outside the canvas leaves capture unchanged, so no new measure
						// begins.
						if(canvas.contains(new Point(e.getX(),e.getY()))){						
							capture = true ;
							startMeasure(e.getX(), e.getY());
						}
						break;
					case ERASE_MODE:
						eraseMeasure(e.getX(), e.getY());
						break;
					case ROTATE_MODE:
						if(canvas.contains(new Point(e.getX(),e.getY()))){
							startRotateMeasure(e.getX(), e.getY());
						}
						break;
					}
				}
				// Passando o mouse press para o viewer:
				canvas.getParent().getMouseListeners()[0].mousePressed(e);
			}

			// Any button's release ends the step; finishMeasure itself ignores the call when
			// capture is false.
			public void mouseReleased(MouseEvent e) {
				isDragging = false ;
				switch (operationMode) {
				case INSERT_MODE:
					finishMeasure(e.getX(), e.getY());
					canvas.repaint();
					break;
				case ROTATE_MODE:
					// Only a press that grabbed a measure set this index, so a release after a
					// miss leaves the measure unchanged.
					if (rotateControlIndex > -1)
						finishRotateMeasure();
					break;
				}
			}
		};
		mouseMotionListener = new MouseMotionAdapter() {
			// The drag point is stored before the mode switch so paintMeasures can repaint the
			// preview; the preview is first drawn straight onto canvas graphics and then followed
			// by a repaint.
			public void mouseDragged(MouseEvent e) {
				isDragging = true ;
				dragPoint = new Point(e.getX(),e.getY());
				switch (operationMode) {
				case INSERT_MODE:
					if(canvas.contains(new Point(e.getX(),e.getY()))){						
						drawMeasureObject(new Point(e.getX(), e.getY()), null);
						canvas.repaint() ;
					}
					break;
				case ROTATE_MODE:
					if (canvas.contains(new Point(e.getX(),e.getY())) & rotateControlIndex > -1)
						rotateMeasure(e.getX(), e.getY());
					break;
				}
			}
		};
		keyListener = new KeyAdapter() {
			// Ctrl with minus shrinks the label font by one point and Ctrl with plus or equals
			// grows it; no bound is applied to the size.
			public void keyPressed(KeyEvent e) {
				if(e.isControlDown() && e.getKeyCode()== KeyEvent.VK_MINUS){
					setFontSize(getFontSize()-1);				
				}else if(e.isControlDown() && ((e.getKeyCode()==KeyEvent.VK_ADD)||(e.getKeyCode()==KeyEvent.VK_EQUALS))){
					setFontSize(getFontSize()+1);
				}
			}
		};
	}
	
	/**
	 * Creates a Measure whose type code equals mensurationType, stamps the start time and current
	 * user id, records the anchor and picks the unit; a type outside 0 to 5 changes nothing.
	 */
	private synchronized void startMeasure(int x, int y) {
		if(capture){  
			Date now = new Date();
			switch (mensurationType) {  
			case 0: // Linear
				firstPoint = new Point(x, y);
				// Sharing one Point object is harmless because lastPoint is later reassigned,
				// never changed in place.
				lastPoint = firstPoint;
				measure = new Measure(0, color, thickness);         
				measure.setStartCreationTime(now);
				measure.setUserId(GUIViewer.userId+"");
				measure.setFirstPointMensure(firstPoint);
				// Lengths are kept in millimetres; the area units make getRealLengthMeasure return
				// centimetres, so the product of two lengths comes out in square centimetres.
				mensureUnit = "mm";
				break;
	
			case 1: // Angle
				firstPoint = new Point(x, y);
				// The angle's polyline gets its first vertex at the press point.
				lastPoint = new Point(x, y);
				measure = new Measure(1, color, thickness);         
				measure.setStartCreationTime(now);
				measure.setUserId(GUIViewer.userId+"");
				measure.setFirstPointMensure(firstPoint);
				((Polyline2D) measure.getShape()).addPoint(new Point(x, y));
				// With this unit getRealAngleMeasure returns degrees rather than radians.
				mensureUnit = "\u00ba";
				break;
	
			case 2: // Rect
				firstPoint = new Point(x, y);
				lastPoint = firstPoint;
				measure = new Measure(2, color, thickness);         
				measure.setStartCreationTime(now);
				measure.setUserId(GUIViewer.userId+"");
				measure.setFirstPointMensure(firstPoint);
				mensureUnit = "cm\u00b2";
				break; 
	
			case 3: // Ellipse
				firstPoint = new Point(x, y);
				lastPoint = firstPoint;
				measure = new Measure(3, color, thickness);         
				measure.setStartCreationTime(now);
				measure.setUserId(GUIViewer.userId+"");
				measure.setFirstPointMensure(firstPoint);				 
				mensureUnit = "cm\u00b2";
				break; 		 
	
			case 4: // Square
				firstPoint = new Point(x, y);
				lastPoint = firstPoint;
				measure = new Measure(4, color, thickness);         
				measure.setStartCreationTime(now);
				measure.setUserId(GUIViewer.userId+"");
				measure.setFirstPointMensure(firstPoint);		 
				mensureUnit = "cm\u00b2";
				break;
	
			case 5: // Circle
				firstPoint = new Point(x, y);
				lastPoint = firstPoint;
				measure = new Measure(5, color, thickness);         
				measure.setStartCreationTime(now);
				measure.setUserId(GUIViewer.userId+"");
				measure.setFirstPointMensure(firstPoint); 
				mensureUnit = "cm\u00b2";
				break;
				}
			} 
	}

	/**
	 * Draws the shape from firstPoint to p, sets realMeasure and draws its label. With a null
	 * Graphics it draws on a fresh canvas context and disposes it; paintMeasures passes its own
	 * context instead, which this method leaves open.
	 */
	private void drawMeasureObject(Point p, Graphics2D g) {
		if(capture){
			// Remembered so that only a context created here is disposed at the end.
			boolean ownGraphics = (g == null);
			if(g == null){
				g = (Graphics2D) canvas.getGraphics();
			}
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(color);
			g.setStroke(new BasicStroke(thickness));
			// Set before the switch because the quadrant tests and value calculations read
			// lastPoint.
			lastPoint = p;
			switch (mensurationType) { 
			case 0: // Linear
				g.setColor(color);
				g.setStroke(new BasicStroke(thickness));
				g.drawLine(firstPoint.x, firstPoint.y, p.x, p.y);
				realMeasure = getRealLengthMeasure(firstPoint, lastPoint);
				paintRealMensureText(g,findTextPointLocate(firstPoint,lastPoint,realMeasure),realMeasure);
				break;
	
			case 1: // Angle
				g.setColor(color);
				g.setStroke(new BasicStroke(thickness));
				g.drawLine(firstPoint.x, firstPoint.y, p.x, p.y);
				if(angleControl){
					// The pending angle is the last measure in the collection, and its first point
					// is the far end of the first arm; the angle is measured at the vertex
					// firstPoint.
					Point px = mensuration.getMeasure(mensuration.getMeasuresCount()-1).getFirstPointMensure();
					realMeasure = getRealAngleMeasure(px, firstPoint, lastPoint);
					paintRealMensureText(g,findTextPointLocate(firstPoint,lastPoint,realMeasure),realMeasure);
				}
				break;
	
			case 2: // Rect
				// The four branches make the width and height positive for each drag direction; a
				// drag with equal x or equal y matches none, so nothing is drawn while the area
				// still comes out as 0. Example: anchor (10,10) and p (4,20) take the second
				// branch and draw drawRect(4,10,6,10).
				if ((firstPoint.x < lastPoint.x) & (firstPoint.y < lastPoint.y)){    
					g.drawRect(firstPoint.x, firstPoint.y, p.x - firstPoint.x, p.y - firstPoint.y);
				}else if((firstPoint.x > lastPoint.x) & (firstPoint.y < lastPoint.y)){                    
					g.drawRect(p.x, firstPoint.y, firstPoint.x - p.x, p.y - firstPoint.y);
				}else if((firstPoint.x > lastPoint.x) & (firstPoint.y > lastPoint.y)){                   	
					g.drawRect(p.x, p.y, firstPoint.x - p.x, firstPoint.y - p.y);
				}else if((firstPoint.x < lastPoint.x) & (firstPoint.y > lastPoint.y)){            	
					g.drawRect(firstPoint.x, p.y, p.x - firstPoint.x, firstPoint.y - p.y);
				}
				// The area is taken from the horizontal and vertical extents between the two
				// points, whatever the drag direction.
				realMeasure = getRealAreaRectMeasure(firstPoint, lastPoint);
				paintRealMensureText(g,findTextPointLocate(firstPoint,lastPoint,realMeasure),realMeasure);
				break;
	
			case 3: // Ellipse
				if ((firstPoint.x < lastPoint.x) & (firstPoint.y < lastPoint.y)){           	
					g.drawOval(firstPoint.x, firstPoint.y, p.x - firstPoint.x, p.y - firstPoint.y);
				}else if((firstPoint.x > lastPoint.x) & (firstPoint.y < lastPoint.y)){                 	
					g.drawOval(p.x, firstPoint.y, firstPoint.x - p.x, p.y - firstPoint.y);
				}else if((firstPoint.x > lastPoint.x) & (firstPoint.y > lastPoint.y)){            	
					g.drawOval(p.x, p.y, firstPoint.x - p.x, firstPoint.y - p.y);
				}else if((firstPoint.x < lastPoint.x) & (firstPoint.y > lastPoint.y)){           	
					g.drawOval(firstPoint.x, p.y, p.x - firstPoint.x, firstPoint.y - p.y);
				}
				realMeasure = getRealAreaEllipseMeasure(firstPoint, lastPoint);
				paintRealMensureText(g,findTextPointLocate(firstPoint,lastPoint,realMeasure),realMeasure);
				break; 
	
			case 4: // Square
				if ((firstPoint.x < lastPoint.x) & (firstPoint.y < lastPoint.y)){           	
					// A square uses the shorter of the two drag extents as its side. Example:
					// anchor (0,0) and p (30,20) give 30 > 20, so drawRect(0,0,20,20), and the
					// area is measured to (20,20).
					if (p.x - firstPoint.x > p.y - firstPoint.y) {
						g.drawRect(firstPoint.x, firstPoint.y, p.y - firstPoint.y , p.y - firstPoint.y); 
						realMeasure = getRealAreaRectMeasure(firstPoint, new Point (firstPoint.x + (p.y - firstPoint.y), p.y));
						paintRealMensureText(g,findTextPointLocate(firstPoint,new Point (firstPoint.x + (p.y - firstPoint.y), p.y),realMeasure),realMeasure);
					}else {
						g.drawRect(firstPoint.x, firstPoint.y, p.x - firstPoint.x , p.x - firstPoint.x); 
						realMeasure = getRealAreaRectMeasure(firstPoint, new Point (p.x, firstPoint.y + (p.x - firstPoint.x)));
						paintRealMensureText(g,findTextPointLocate(firstPoint,new Point (p.x, firstPoint.y + (p.x - firstPoint.x)),realMeasure),realMeasure);
					}
				}else if((firstPoint.x > lastPoint.x) & (firstPoint.y < lastPoint.y)){
					if (firstPoint.x - p.x > p.y - firstPoint.y) {
						g.drawRect(firstPoint.x - (p.y - firstPoint.y), firstPoint.y, p.y - firstPoint.y , p.y - firstPoint.y);
						realMeasure = getRealAreaRectMeasure(firstPoint, new Point (firstPoint.x - (p.y - firstPoint.y), p.y));
						paintRealMensureText(g,findTextPointLocate(firstPoint,new Point (firstPoint.x - (p.y - firstPoint.y), p.y),realMeasure),realMeasure);
					}else {
						g.drawRect(p.x, firstPoint.y, firstPoint.x - p.x , firstPoint.x - p.x);
						realMeasure = getRealAreaRectMeasure(firstPoint, new Point (p.x, firstPoint.y -(p.x - firstPoint.x)));
						paintRealMensureText(g,findTextPointLocate(firstPoint,new Point (p.x, firstPoint.y -(p.x - firstPoint.x)),realMeasure),realMeasure);
					}
				}else if((firstPoint.x > lastPoint.x) & (firstPoint.y > lastPoint.y)){			
					// Only the absolute extents enter getRealLengthMeasure, so the corner passed
					// here gives the same area as the drawn square.
					if (firstPoint.x - p.x > firstPoint.y - p.y) {
						g.drawRect(firstPoint.x - (firstPoint.y - p.y), p.y, firstPoint.y - p.y , firstPoint.y - p.y);
						realMeasure = getRealAreaRectMeasure(firstPoint, new Point (firstPoint.x + (p.y - firstPoint.y), p.y));
						paintRealMensureText(g,findTextPointLocate(firstPoint,new Point (firstPoint.x + (p.y - firstPoint.y), p.y),realMeasure),realMeasure);
					}else {
						g.drawRect(p.x, firstPoint.y - (firstPoint.x - p.x), firstPoint.x - p.x , firstPoint.x - p.x);
						realMeasure = getRealAreaRectMeasure(firstPoint, new Point (p.x, firstPoint.y - (firstPoint.x - p.x)));
						paintRealMensureText(g,findTextPointLocate(firstPoint,new Point (p.x, firstPoint.y - (firstPoint.x - p.x)),realMeasure),realMeasure);
					}
				}else if((firstPoint.x < lastPoint.x) & (firstPoint.y > lastPoint.y)){
					if ( p.x - firstPoint.x > firstPoint.y - p.y) {
						g.drawRect(firstPoint.x, p.y, firstPoint.y - p.y , firstPoint.y - p.y);
						realMeasure = getRealAreaRectMeasure(firstPoint, new Point (firstPoint.x + firstPoint.y - p.y, p.y));
						paintRealMensureText(g,findTextPointLocate(firstPoint,new Point (firstPoint.x + firstPoint.y - p.y, p.y),realMeasure),realMeasure);
					}else {				
						g.drawRect(firstPoint.x, firstPoint.y - (p.x - firstPoint.x), p.x - firstPoint.x , p.x - firstPoint.x); 
						realMeasure = getRealAreaRectMeasure(firstPoint, new Point (p.x, firstPoint.y - (p.x - firstPoint.x)));
						paintRealMensureText(g,findTextPointLocate(firstPoint,new Point (p.x, firstPoint.y - (p.x - firstPoint.x)),realMeasure),realMeasure);
					}
				}
				break;
	
			// Same side choice as the square, drawn as an oval, with area π times the square of
			// half the side.
			case 5: // Circle
				if ((firstPoint.x < lastPoint.x) & (firstPoint.y < lastPoint.y)){
					if (p.x - firstPoint.x > p.y - firstPoint.y) {
						g.drawOval(firstPoint.x, firstPoint.y, p.y - firstPoint.y , p.y - firstPoint.y); 
						realMeasure = getRealAreaEllipseMeasure(firstPoint, new Point (firstPoint.x + (p.y - firstPoint.y), p.y));
						paintRealMensureText(g,findTextPointLocate(firstPoint,new Point (firstPoint.x + (p.y - firstPoint.y), p.y),realMeasure),realMeasure);
					}else {
						g.drawOval(firstPoint.x, firstPoint.y, p.x - firstPoint.x , p.x - firstPoint.x); 
						realMeasure = getRealAreaEllipseMeasure(firstPoint, new Point (p.x, firstPoint.y + (p.x - firstPoint.x)));
						paintRealMensureText(g,findTextPointLocate(firstPoint,new Point (p.x, firstPoint.y + (p.x - firstPoint.x)),realMeasure),realMeasure);
					}
				}else if((firstPoint.x > lastPoint.x) & (firstPoint.y < lastPoint.y)){          	
					if (firstPoint.x - p.x > p.y - firstPoint.y) {
						g.drawOval(firstPoint.x - (p.y - firstPoint.y), firstPoint.y, p.y - firstPoint.y , p.y - firstPoint.y);
						realMeasure = getRealAreaEllipseMeasure(firstPoint, new Point (firstPoint.x - (p.y - firstPoint.y), p.y));
						paintRealMensureText(g,findTextPointLocate(firstPoint,new Point (firstPoint.x - (p.y - firstPoint.y), p.y),realMeasure),realMeasure);
					}else {
						g.drawOval(p.x, firstPoint.y, firstPoint.x - p.x , firstPoint.x - p.x); 
						realMeasure = getRealAreaEllipseMeasure(firstPoint, new Point (p.x, firstPoint.y -(p.x - firstPoint.x)));
						paintRealMensureText(g,findTextPointLocate(firstPoint,new Point (p.x, firstPoint.y -(p.x - firstPoint.x)),realMeasure),realMeasure);
					}
				}else if((firstPoint.x > lastPoint.x) & (firstPoint.y > lastPoint.y)){
					if (firstPoint.x - p.x > firstPoint.y - p.y) {
						g.drawOval(firstPoint.x - (firstPoint.y - p.y), p.y, firstPoint.y - p.y , firstPoint.y - p.y);
						realMeasure = getRealAreaEllipseMeasure(firstPoint, new Point (firstPoint.x + (p.y - firstPoint.y), p.y));
						paintRealMensureText(g,findTextPointLocate(firstPoint,new Point (firstPoint.x + (p.y - firstPoint.y), p.y),realMeasure),realMeasure);
					}else {
						g.drawOval(p.x, firstPoint.y - (firstPoint.x - p.x), firstPoint.x - p.x , firstPoint.x - p.x);
						realMeasure = getRealAreaEllipseMeasure(firstPoint, new Point (p.x, firstPoint.y - (firstPoint.x - p.x)));
						paintRealMensureText(g,findTextPointLocate(firstPoint,new Point (p.x, firstPoint.y - (firstPoint.x - p.x)),realMeasure),realMeasure);
					}
				}else if((firstPoint.x < lastPoint.x) & (firstPoint.y > lastPoint.y)){
					if ( p.x - firstPoint.x > firstPoint.y - p.y) {
						g.drawOval(firstPoint.x, p.y, firstPoint.y - p.y , firstPoint.y - p.y);
						realMeasure = getRealAreaEllipseMeasure(firstPoint, new Point (firstPoint.x + firstPoint.y - p.y, p.y));
						paintRealMensureText(g,findTextPointLocate(firstPoint,new Point (firstPoint.x + firstPoint.y - p.y, p.y),realMeasure),realMeasure);
					}else {
						g.drawOval(firstPoint.x, firstPoint.y - (p.x - firstPoint.x), p.x - firstPoint.x , p.x - firstPoint.x); 
						realMeasure = getRealAreaEllipseMeasure(firstPoint, new Point (p.x, firstPoint.y - (p.x - firstPoint.x)));
						paintRealMensureText(g,findTextPointLocate(firstPoint,new Point (p.x, firstPoint.y - (p.x - firstPoint.x)),realMeasure),realMeasure);
					}
				}
				break;
			}
			// Only a context created at the top of this method is disposed.
			if(ownGraphics){
				g.dispose();
			}
		}
	}
	
	/**
	 * Draws the value formatted by nf with up to two fraction digits, followed by the current
	 * unit.
	 */
	private void paintRealMensureText(Graphics2D g, Point p, double value){
		if(g == null){
			g = (Graphics2D) canvas.getGraphics();
		}
		g.setColor(color);
		g.drawString(nf.format(value)+ mensureUnit, p.x, p.y);
	}
	
	/**
	 * Starts from the integer midpoint of the two points, moves it 10 px down for down-left or
	 * up-right drags and when it is near the top edge, moves it up near the bottom edge, and moves
	 * it left by an estimated text width near the right edge. All three cases apply the same
	 * rules, so a type outside 0 to 5 is the only one that changes the result, leaving it at
	 * (0,0).
	 */
	private Point findTextPointLocate(Point firstPoint, Point lastPoint, double value){
		Point textp = new Point();
		int numberChar = nf.format(value).length();
		// Text width is estimated at 12 px per formatted character. Example: "12.5" is 48 px wide,
		// so on a 500 px canvas a midpoint x of 470 exceeds 452 and moves left to 422.
		int valueTextLength = numberChar * 12 ;
		switch (mensurationType) {
		case 0: // Linear
			int newx = firstPoint.x + ( lastPoint.x - firstPoint.x)/2;
			int newy = firstPoint.y + ( lastPoint.y - firstPoint.y)/2;
			textp.setLocation(newx, newy);
							
			// Each later test rebuilds the position from the plain midpoint, so the last matching
			// rule wins rather than the shifts adding up.
			if((firstPoint.x > lastPoint.x) & (firstPoint.y < lastPoint.y)){
				textp.setLocation(firstPoint.x + ( lastPoint.x - firstPoint.x)/2, firstPoint.y + ( lastPoint.y - firstPoint.y)/2 + 10);				
			}
			if((firstPoint.x < lastPoint.x) & (firstPoint.y > lastPoint.y)){
				textp.setLocation(firstPoint.x + ( lastPoint.x - firstPoint.x)/2, firstPoint.y + ( lastPoint.y - firstPoint.y)/2 + 10);
			}
			if (textp.y < 10){
				textp.setLocation(firstPoint.x + ( lastPoint.x - firstPoint.x)/2, firstPoint.y + ( lastPoint.y - firstPoint.y)/2 + 10);
			}
			if((textp.y > canvas.getHeight() - 10) & (firstPoint.y > lastPoint.y) & (firstPoint.x < lastPoint.x)){
				textp.setLocation(firstPoint.x + ( lastPoint.x - firstPoint.x)/2 - 10, firstPoint.y + ( lastPoint.y - firstPoint.y)/2 - 10);
			}
			if((textp.y > canvas.getHeight() - 10) & (firstPoint.y < lastPoint.y) & (firstPoint.x > lastPoint.x)){
				textp.setLocation(firstPoint.x + ( lastPoint.x - firstPoint.x)/2, firstPoint.y + ( lastPoint.y - firstPoint.y)/2 - 10);
			}
			// The midpoint uses integer division, for example (0,0) to (101,51) gives (50,25).
			if (textp.x > canvas.getWidth() - valueTextLength){
				textp.setLocation(firstPoint.x + ( lastPoint.x - firstPoint.x)/2 - valueTextLength, firstPoint.y + ( lastPoint.y - firstPoint.y)/2);
			}			
			break;

		case 1: // Angle
			textp.setLocation(firstPoint.x + ( lastPoint.x - firstPoint.x)/2, firstPoint.y + ( lastPoint.y - firstPoint.y)/2);
			if((firstPoint.x > lastPoint.x) & (firstPoint.y < lastPoint.y)){
				textp.setLocation(firstPoint.x + ( lastPoint.x - firstPoint.x)/2, firstPoint.y + ( lastPoint.y - firstPoint.y)/2 + 10);				
			}
			if((firstPoint.x < lastPoint.x) & (firstPoint.y > lastPoint.y)){
				textp.setLocation(firstPoint.x + ( lastPoint.x - firstPoint.x)/2, firstPoint.y + ( lastPoint.y - firstPoint.y)/2 + 10);
			}
			if (textp.y < 10){
				textp.setLocation(firstPoint.x + ( lastPoint.x - firstPoint.x)/2, firstPoint.y + ( lastPoint.y - firstPoint.y)/2 + 10);
			}
			if((textp.y > canvas.getHeight() - 10) & (firstPoint.y > lastPoint.y) & (firstPoint.x < lastPoint.x)){
				textp.setLocation(firstPoint.x + ( lastPoint.x - firstPoint.x)/2 - 10, firstPoint.y + ( lastPoint.y - firstPoint.y)/2 - 10);
			}
			if((textp.y > canvas.getHeight() - 10) & (firstPoint.y < lastPoint.y) & (firstPoint.x > lastPoint.x)){
				textp.setLocation(firstPoint.x + ( lastPoint.x - firstPoint.x)/2, firstPoint.y + ( lastPoint.y - firstPoint.y)/2 - 10);
			}
			if (textp.x > canvas.getWidth() - valueTextLength){
				textp.setLocation(firstPoint.x + ( lastPoint.x - firstPoint.x)/2 - valueTextLength, firstPoint.y + ( lastPoint.y - firstPoint.y)/2);
			}
			
			break;

		case 2: // Rect
		case 3: // Ellipse
		case 4: // Square
		case 5: // Circle
			textp.setLocation(firstPoint.x + ( lastPoint.x - firstPoint.x)/2, firstPoint.y + ( lastPoint.y - firstPoint.y)/2);
			if((firstPoint.x > lastPoint.x) & (firstPoint.y < lastPoint.y)){
				textp.setLocation(firstPoint.x + ( lastPoint.x - firstPoint.x)/2, firstPoint.y + ( lastPoint.y - firstPoint.y)/2 + 10);				
			}
			if((firstPoint.x < lastPoint.x) & (firstPoint.y > lastPoint.y)){
				textp.setLocation(firstPoint.x + ( lastPoint.x - firstPoint.x)/2, firstPoint.y + ( lastPoint.y - firstPoint.y)/2 + 10);
			}
			if (textp.y < 10){
				textp.setLocation(firstPoint.x + ( lastPoint.x - firstPoint.x)/2, firstPoint.y + ( lastPoint.y - firstPoint.y)/2 + 10);
			}
			if((textp.y > canvas.getHeight() - 10) & (firstPoint.y > lastPoint.y) & (firstPoint.x < lastPoint.x)){
				textp.setLocation(firstPoint.x + ( lastPoint.x - firstPoint.x)/2 - 10, firstPoint.y + ( lastPoint.y - firstPoint.y)/2 - 10);
			}
			if((textp.y > canvas.getHeight() - 10) & (firstPoint.y < lastPoint.y) & (firstPoint.x > lastPoint.x)){
				textp.setLocation(firstPoint.x + ( lastPoint.x - firstPoint.x)/2, firstPoint.y + ( lastPoint.y - firstPoint.y)/2 - 10);
			}
			if (textp.x > canvas.getWidth() - valueTextLength){
				textp.setLocation(firstPoint.x + ( lastPoint.x - firstPoint.x)/2 - valueTextLength, firstPoint.y + ( lastPoint.y - firstPoint.y)/2);
			}
			
			break;
		}
		// Also stored in the field, so the call in paintMeasures overwrites the position that
		// drawing last left there.
		valueMensureTextPoint = textp ;
		return valueMensureTextPoint;
	} 
 
	/**
	 * Commits the shape being drawn to the collection together with its value, unit, label
	 * position, end time and the canvas size at that moment, which paintMeasures later scales
	 * from.
	 */
	private synchronized void finishMeasure(int x, int y) {
			if(capture){			
			// Stamped before the empty-drag test, so even a measure that is not committed carries
			// the current UID.
			measure.setSOPInstanceUID(sopInstance);
			// A click without a drag commits nothing and leaves capture set; the next left press
			// inside the canvas starts a new measure anyway.
			if ((firstPoint.x == lastPoint.x) & (firstPoint.y == lastPoint.y)){}
			else{
				Date now = new Date();                
				switch (mensurationType) {   
				case 0: // Linear
					// For a line the source shape is the shape itself; paintMeasures replaces it
					// with the scaled ends.
					measure.setShape(new Line2D.Double(firstPoint, lastPoint));
					measure.setEndCreationTime(now);
					measure.setMeasureUnit(mensureUnit);
					measure.setValueMeasure(realMeasure);
					measure.setValueMensureTextPoint(valueMensureTextPoint);
					measure.setSourceShape(measure.getShape());
					Dimension d = new Dimension(canvas.getWidth(), canvas.getHeight());
					measure.getShapeScaleFactor().setCanvasOldDimension(d);
					mensuration.addMeasure(measure);
					measure = null; 
					capture = false ;
					break;
	
				case 1: // Angle
					// First release of an angle: adds the release point to the polyline, moves
					// firstPoint to the vertex and adds the measure already, without value or end
					// time, so it is painted while the second arm is drawn. capture stays true.
					if (angleControl == false){          	
						((Polyline2D) measure.getShape()).addPoint(new Point(x, y));
						firstPoint = lastPoint ;          	 
						measure.setMeasureUnit(mensureUnit);
						measure.setSourceShape(measure.getShape());
						Dimension canvasSize = new Dimension(canvas.getWidth(), canvas.getHeight());
						measure.getShapeScaleFactor().setCanvasOldDimension(canvasSize);						
						mensuration.addMeasure(measure);
						angleControl = true ;			
					}else{          	
						((Polyline2D) mensuration.getMeasure(mensuration.getMeasuresCount()-1).getShape()).addPoint(new Point(x, y));
						mensuration.getMeasure(mensuration.getMeasuresCount()-1).setEndCreationTime(now);
						mensuration.getMeasure(mensuration.getMeasuresCount()-1).setMeasureUnit(mensureUnit);
						mensuration.getMeasure(mensuration.getMeasuresCount()-1).setValueMeasure(realMeasure);
						mensuration.getMeasure(mensuration.getMeasuresCount()-1).setValueMensureTextPoint(valueMensureTextPoint);
						mensuration.getMeasure(mensuration.getMeasuresCount()-1).setSourceShape(mensuration.getMeasure(mensuration.getMeasuresCount()-1).getShape());
						Dimension canvasSize = new Dimension(canvas.getWidth(), canvas.getHeight());
						measure.getShapeScaleFactor().setCanvasOldDimension(canvasSize);	
						measure = null;
						capture = false ;
						angleControl = false ;
					}
					break;
	
				case 2: // Rect
					// Same quadrant rule as the preview; with equal x or equal y, no branch
					// matches and setShape is not called.
					if ((firstPoint.x < lastPoint.x) & (firstPoint.y < lastPoint.y)){    
						measure.setShape(new Rectangle2D.Double(firstPoint.x, firstPoint.y, lastPoint.x - firstPoint.x, lastPoint.y - firstPoint.y));
					}else if((firstPoint.x > lastPoint.x) & (firstPoint.y < lastPoint.y)){                    
						measure.setShape(new Rectangle2D.Double(lastPoint.x, firstPoint.y, firstPoint.x - lastPoint.x, lastPoint.y - firstPoint.y));
					}else if((firstPoint.x > lastPoint.x) & (firstPoint.y > lastPoint.y)){                    
						measure.setShape(new Rectangle2D.Double(lastPoint.x, lastPoint.y, firstPoint.x - lastPoint.x, firstPoint.y - lastPoint.y));
					}else if((firstPoint.x < lastPoint.x) & (firstPoint.y > lastPoint.y)){            	
						measure.setShape(new Rectangle2D.Double(firstPoint.x, lastPoint.y, lastPoint.x - firstPoint.x, firstPoint.y - lastPoint.y));
					}
					measure.setEndCreationTime(now);
					measure.setValueMeasure(realMeasure);
					measure.setMeasureUnit(mensureUnit);
					measure.setValueMensureTextPoint(valueMensureTextPoint);					
					measure.setSourceShape(measure.getShape());
					mensuration.addMeasure(measure);
					Dimension canvasSize = new Dimension(canvas.getWidth(), canvas.getHeight());
					measure.getShapeScaleFactor().setCanvasOldDimension(canvasSize);
					measure = null;
					capture = false ;
					break;
	
				case 3: // Ellipse
					if ((firstPoint.x < lastPoint.x) & (firstPoint.y < lastPoint.y)){           	
						measure.setShape(new Ellipse2D.Double(firstPoint.x, firstPoint.y, lastPoint.x - firstPoint.x, lastPoint.y - firstPoint.y));
					}else if((firstPoint.x > lastPoint.x) & (firstPoint.y < lastPoint.y)){                 	
						measure.setShape(new Ellipse2D.Double(lastPoint.x, firstPoint.y, firstPoint.x - lastPoint.x, lastPoint.y - firstPoint.y));
					}else if((firstPoint.x > lastPoint.x) & (firstPoint.y > lastPoint.y)){            	
						measure.setShape(new Ellipse2D.Double(lastPoint.x, lastPoint.y, firstPoint.x - lastPoint.x, firstPoint.y - lastPoint.y));
					}else if((firstPoint.x < lastPoint.x) & (firstPoint.y > lastPoint.y)){           	
						measure.setShape(new Ellipse2D.Double(firstPoint.x, lastPoint.y, lastPoint.x - firstPoint.x, firstPoint.y - lastPoint.y));
					}
					measure.setEndCreationTime(now);
					measure.setValueMeasure(realMeasure);
					measure.setValueMensureTextPoint(valueMensureTextPoint);
					measure.setMeasureUnit(mensureUnit);
					measure.setSourceShape(measure.getShape());
					mensuration.addMeasure(measure);
					Dimension canvasSize1 = new Dimension(canvas.getWidth(), canvas.getHeight());
					measure.getShapeScaleFactor().setCanvasOldDimension(canvasSize1);
					measure = null;
					capture = false ;
					break; 
	
				case 4: // Square
					// The side is the shorter drag extent, as in the preview. Example: anchor
					// (0,0) and release (30,20) give a 20 by 20 square at (0,0).
					if ((firstPoint.x < lastPoint.x) & (firstPoint.y < lastPoint.y)){           	
						if (lastPoint.x - firstPoint.x > lastPoint.y - firstPoint.y) {
							measure.setShape(new Rectangle2D.Double(firstPoint.x, firstPoint.y, lastPoint.y - firstPoint.y , lastPoint.y - firstPoint.y));
						}else {
							measure.setShape(new Rectangle2D.Double(firstPoint.x, firstPoint.y, lastPoint.x - firstPoint.x , lastPoint.x - firstPoint.x));
						}
					}else if((firstPoint.x > lastPoint.x) & (firstPoint.y < lastPoint.y)){
						if (firstPoint.x - lastPoint.x > lastPoint.y - firstPoint.y) {
							measure.setShape(new Rectangle2D.Double(firstPoint.x - (lastPoint.y - firstPoint.y), firstPoint.y, lastPoint.y - firstPoint.y , lastPoint.y - firstPoint.y));
						}else {
							measure.setShape(new Rectangle2D.Double(lastPoint.x, firstPoint.y, firstPoint.x - lastPoint.x , firstPoint.x - lastPoint.x));
						}
					}else if((firstPoint.x > lastPoint.x) & (firstPoint.y > lastPoint.y)){					
						if (firstPoint.x - lastPoint.x > firstPoint.y - lastPoint.y) {
							measure.setShape(new Rectangle2D.Double(firstPoint.x - (firstPoint.y - lastPoint.y), lastPoint.y, firstPoint.y - lastPoint.y , firstPoint.y - lastPoint.y));
						}else {
							measure.setShape(new Rectangle2D.Double(lastPoint.x, firstPoint.y - (firstPoint.x - lastPoint.x), firstPoint.x - lastPoint.x , firstPoint.x - lastPoint.x));
						}
					}else if((firstPoint.x < lastPoint.x) & (firstPoint.y > lastPoint.y)){
						if (lastPoint.x - firstPoint.x > firstPoint.y - lastPoint.y) {
							measure.setShape(new Rectangle2D.Double(firstPoint.x, lastPoint.y, firstPoint.y - lastPoint.y , firstPoint.y - lastPoint.y));
						}else {
							measure.setShape(new Rectangle2D.Double(firstPoint.x, firstPoint.y - (lastPoint.x - firstPoint.x), lastPoint.x - firstPoint.x , lastPoint.x - firstPoint.x));
						}
					}
					measure.setEndCreationTime(now);
					measure.setValueMeasure(realMeasure);
					measure.setMeasureUnit(mensureUnit);		
					measure.setValueMensureTextPoint(valueMensureTextPoint);					
					measure.setSourceShape(measure.getShape());
					mensuration.addMeasure(measure);
					Dimension canvasSize2 = new Dimension(canvas.getWidth(), canvas.getHeight());
					measure.getShapeScaleFactor().setCanvasOldDimension(canvasSize2);
					measure = null;
					capture = false ;
					break;

				case 5: // Circle
					if ((firstPoint.x < lastPoint.x) & (firstPoint.y < lastPoint.y)){           	
						if (lastPoint.x - firstPoint.x > lastPoint.y - firstPoint.y) {
							measure.setShape(new Ellipse2D.Double(firstPoint.x, firstPoint.y, lastPoint.y - firstPoint.y , lastPoint.y - firstPoint.y));
						}else {
							measure.setShape(new Ellipse2D.Double(firstPoint.x, firstPoint.y, lastPoint.x - firstPoint.x , lastPoint.x - firstPoint.x));
						}
					}else if((firstPoint.x > lastPoint.x) & (firstPoint.y < lastPoint.y)){
						if (firstPoint.x - lastPoint.x > lastPoint.y - firstPoint.y) {
							measure.setShape(new Ellipse2D.Double(firstPoint.x - (lastPoint.y - firstPoint.y), firstPoint.y, lastPoint.y - firstPoint.y , lastPoint.y - firstPoint.y));
						}else {
							measure.setShape(new Ellipse2D.Double(lastPoint.x, firstPoint.y, firstPoint.x - lastPoint.x , firstPoint.x - lastPoint.x));
						}
					}else if((firstPoint.x > lastPoint.x) & (firstPoint.y > lastPoint.y)){					
						if (firstPoint.x - lastPoint.x > firstPoint.y - lastPoint.y) {
							measure.setShape(new Ellipse2D.Double(firstPoint.x - (firstPoint.y - lastPoint.y), lastPoint.y, firstPoint.y - lastPoint.y , firstPoint.y - lastPoint.y));
						}else {
							measure.setShape(new Ellipse2D.Double(lastPoint.x, firstPoint.y - (firstPoint.x - lastPoint.x), firstPoint.x - lastPoint.x , firstPoint.x - lastPoint.x));
						}
					}else if((firstPoint.x < lastPoint.x) & (firstPoint.y > lastPoint.y)){
						if (lastPoint.x - firstPoint.x > firstPoint.y - lastPoint.y) {
							measure.setShape(new Ellipse2D.Double(firstPoint.x, lastPoint.y, firstPoint.y - lastPoint.y , firstPoint.y - lastPoint.y));
						}else {
							measure.setShape(new Ellipse2D.Double(firstPoint.x, firstPoint.y - (lastPoint.x - firstPoint.x), lastPoint.x - firstPoint.x , lastPoint.x - firstPoint.x));
						}
					} 
					measure.setEndCreationTime(now);
					measure.setValueMeasure(realMeasure);
					measure.setValueMensureTextPoint(valueMensureTextPoint);
					measure.setMeasureUnit(mensureUnit);
					measure.setSourceShape(measure.getShape());
					mensuration.addMeasure(measure);
					Dimension canvasSize3 = new Dimension(canvas.getWidth(), canvas.getHeight());
					measure.getShapeScaleFactor().setCanvasOldDimension(canvasSize3);
					measure = null;
					capture = false ;
					break;
				}  
			} 
		}
	} 

	/**
	 * Marks as erased each non-erased "paint" measure that touches the click; it does not stop at
	 * the first hit. Erased measures stay in the collection with a deletion time, and
	 * paintMeasures skips them.
	 */
	private synchronized void eraseMeasure(int x, int y) {
		// A 3 by 3 pixel box centred on the click, so thin lines can be hit.
		Rectangle eraser = new Rectangle(x - 1, y - 1, 3, 3);
        	try {
			// Any exception in the loop is printed and the canvas is not repainted.
			for (int i = mensuration.getMeasuresCount() - 1; i >= 0; i--)
				if (mensuration.getMeasure(i).intersects(eraser)
				&& (mensuration.getMeasure(i).isErased() == false)
				&& (mensuration.getMeasure(i).getBrush().equalsIgnoreCase("paint")))  {
					// Measures of any SOP instance can be marked, because the UID is not tested
					// here.
					mensuration.getMeasure(i).setErased();
					mensuration.getMeasure(i).setDeletionTime(new Date());
				}
			canvas.repaint();
		} catch (Exception e) {
			System.err.println("Falha ao apagar Medida.");
			e.printStackTrace();
		}
	}
	
	/**
	 * The measure's rotation when it was grabbed; finishRotateMeasure adds the new rotation to it.
	 */
	double startRotateAngle ;
	
	/**
	 * Grabs the last added non-erased "paint" measure under the press, copies its shape, picks the
	 * pivot and builds the reference point, then sets rotateControlIndex so drags and the release
	 * act on it.
	 */
	private synchronized void startRotateMeasure(int x, int y) {
		try {          
			Rectangle rotate = new Rectangle(x - 1, y - 1, 3, 3);
			// Walking from the end picks the most recently added measure, and the break stops at
			// the first hit.
			for (int i = mensuration.getMeasuresCount() - 1; i >= 0; i--) {
				if (mensuration.getMeasure(i).intersects(rotate)
				&& (mensuration.getMeasure(i).isErased() == false)
				&& (mensuration.getMeasure(i).getBrush().equalsIgnoreCase("paint"))) {         
					measure = mensuration.getMeasure(i); 
					firstPoint = new Point(x, y);
					lastPoint = firstPoint ;
					mensureUnit = "rad";

					// mensureUnit "rad" was set above, so the angles rotateMeasure computes are
					// radians, as setToRotation expects.
					rotateShape = new Path2D.Double(measure.getShape());
					valueMensureTextPoint = measure.getValueMensureTextPoint();

					startRotateAngle = measure.getRotateDegree();

					switch(mensuration.getMeasure(i).getTypeShape()){						
					case 2: // Rect
					case 4: // Square
						// Rect and Square rotate about the top-left corner of their source shape,
						// the others (Ellipse, Circle, Line, Angle) about the centre of their
						// bounds. The cast needs the source shape to be that class, which
						// finishMeasure and paintMeasures ensure.
						rotateCenterx = (int) ((Rectangle2D)measure.getSourceShape()).getX();; 
						rotateCentery = (int) ((Rectangle2D)measure.getSourceShape()).getY();; 
						break ;
					default:
						rotateCenterx = (int) measure.getSourceShape().getBounds2D().getCenterX();; 
						rotateCentery = (int) measure.getSourceShape().getBounds2D().getCenterY();; 
						break ;
					}

					// Gerar uma transformação POINT UPRIGHT
					afftUpright.setToRotation(Math.PI/2, rotateCenterx,rotateCentery);
					// Example: with the pivot at (0,0) and the grab at (10,0), a quarter turn puts
					// this point at (0,10) in screen coordinates.
					pAuxRotate = new Point() ;
					pAuxRotate.setLocation(afftUpright.transform(firstPoint, null));
					rotateControlIndex = i ; 

					break;
				}
			}
		} catch (Exception e) {
			System.err.println("Falha ao rotacionar o objeto de medição !");
			e.printStackTrace();
		}
	}

	/**
	 * acos only yields 0 to π, so the method also measures the angle from the reference point to
	 * the pointer and turns afftUpright by it. getScaleY of a rotation is its cosine, which is
	 * non-negative when the pointer lies within 90 degrees of the reference, so θ is used;
	 * otherwise 2π − θ is used. Example: a turn of π/4 away from the reference becomes 7π/4.
	 */
	private synchronized void rotateMeasure(int x, int y) {
		double rotateAngleAux = 0 ;
		lastPoint = new Point(x, y) ;

		// Giro de up right, para que a angulação tenha 360 graus.
		afftUpright.setToRotation(getRealAngleMeasure(pAuxRotate, new Point(rotateCenterx,rotateCentery), lastPoint), rotateCenterx,rotateCentery);

		// The turn measured from the grab point around the pivot, between 0 and π.
		rotateAngleAux = getRealAngleMeasure(firstPoint, new Point(rotateCenterx,rotateCentery), lastPoint);
		// A cosine of zero or more means the pointer turned towards the reference side.
		if( afftUpright.getScaleY() >= 0 ){
			afft.setToRotation(rotateAngleAux, rotateCenterx,rotateCentery);
			measure.setRotate(rotateAngleAux);
		}else{
			afft.setToRotation((2 * Math.PI)- rotateAngleAux, rotateCenterx,rotateCentery);
			measure.setRotate((2 * Math.PI)- rotateAngleAux);
		}
		// Always rotates the copy taken at the grab, so only the total angle of the current drag
		// matters.
		Path2D.Double auxShape = (Path2D.Double) afft.createTransformedShape(rotateShape);
		measure.setShape(new Path2D.Double(auxShape));

		// Only rectangles and squares move their label with the rotation, and only while the moved
		// label stays inside the canvas.
		if(measure.getTypeShape() == 2 || measure.getTypeShape() == 4){
			Point valeuTextPointAux = new Point();
			valeuTextPointAux.setLocation(afft.transform(valueMensureTextPoint, null));
			if(canvas.contains(valeuTextPointAux)){
				measure.setValueMensureTextPoint(valeuTextPointAux);
			}
		}

		canvas.repaint();
	}

	/**
	 * Clears the grab so later drags do nothing, then stores the grab-time rotation plus the
	 * measure's current rotation, wrapped past 360.
	 */
	private synchronized void finishRotateMeasure (){
		rotateControlIndex = - 1 ;
		double finishRotateAngle = startRotateAngle + measure.getRotateDegree();   

		// A sum of exactly 360 is kept as 360; for example 300 plus 100 gives 400, stored as 40.
		if(finishRotateAngle > 360){
			measure.setRotateDegree(finishRotateAngle%360);
		}else{
			measure.setRotateDegree(finishRotateAngle);
		} 
	}


	/**
	 * Always resets the colour to pink and the thickness to 1, enabling or not, so any colour or
	 * thickness set before this call is lost.
	 */
	public void setEnabled(boolean b) {     
		// The RGB triple (255, 20, 147).
		setColor(new Color(0xFF, 0x14, 0x93)) ;
		setThickness(1) ;
		if (b) {
			canvas.addMouseListener(mouseListener);
			canvas.addMouseMotionListener(mouseMotionListener);
			canvas.addKeyListener(keyListener);			
			canvas.setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
		} else {
			canvas.removeMouseListener(mouseListener);
			canvas.removeMouseMotionListener(mouseMotionListener);
			canvas.removeKeyListener(keyListener);			
			canvas.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}


	/**
	 * Redraws the drag preview, then each measure of the current SOP instance that is neither
	 * erased nor an "erase" brush, in its user's colour and scaled to the current canvas, with its
	 * value label.
	 */
	public void paintMeasures(Graphics g) {
		Graphics2D g2d = (Graphics2D) g;

		// Direct drawing during a drag is cleared by repaint, so the preview is drawn again here
		// with this context.
		if(isDragging){
			Point pd = new Point(dragPoint.x, dragPoint.y);
			if(canvas.contains(pd)){
				drawMeasureObject(pd, g2d);
			}
		}
		Measure m = null ;
		for (int i = 0; i < mensuration.getMeasuresCount(); i++) {
			m = mensuration.getMeasure(i);		
			// getSOPInstanceUID().equals throws if a stored measure has no UID.
			if (m.getSOPInstanceUID().equals(this.sopInstance) && !m.getBrush().equalsIgnoreCase("erase") && !m.isErased()) {	
				// The colour comes from the user's entry that load registered, not from the
				// measure's own colour.
				g2d.setColor(UserDataUtils.getColor(Integer.parseInt(m.getUserId())));
				g2d.setStroke(new BasicStroke(m.getThickness()));	

				Shape s = m.getShape();
				double xp = s.getBounds2D().getMinX();
				double yp = s.getBounds2D().getMinY();
				double iw = s.getBounds2D().getWidth();
				double ih = s.getBounds2D().getHeight();

				// Canvas size when the measure was committed; it is never updated here, so every
				// paint scales from the stored shape and scales do not compound.
				double oldCanvasWidth = m.getShapeScaleFactor().getCanvasOldDimension().getWidth();
				double oldCanvasHeight = m.getShapeScaleFactor().getCanvasOldDimension().getHeight();

				double scale = 1.00 ;
				// Only the width change is used, for both axes. Example: committed on a 400 px
				// wide canvas and now 600 px gives (600 − 400) / 400 + 1 = 1.5.
				if ((canvas.getWidth() != oldCanvasWidth) || (canvas.getHeight() != oldCanvasHeight)){
					scale = ((canvas.getWidth() - oldCanvasWidth) / oldCanvasWidth) + 1.00;
				}	
				// The shape is resized to its scaled bounds, then moved so that its top-left
				// corner goes from xp to xp times the scale.
				s = ShapeUtils.scaleShape(s, iw * scale, ih * scale);
				AffineTransform  at = AffineTransform.getTranslateInstance(xp*scale - xp,yp*scale - yp);
				s = at.createTransformedShape(s);
				// Corners of the scaled bounds, truncated to int, used for the source shapes and
				// the label position.
				Point p1 = new Point((int)s.getBounds2D().getMinX(), (int)s.getBounds2D().getMinY());	
				Point p2 = new Point((int)s.getBounds2D().getMaxX(), (int)s.getBounds2D().getMaxY());
				switch(m.getTypeShape()){
					case 0: // Straight: its own two ends, not a diagonal of the bounds
						// currentSegment puts the MOVETO point and then the LINETO point in the
						// first two slots of each array.
						double[] a = new double[6], b = new double[6];
						PathIterator ends = s.getPathIterator(null);
						ends.currentSegment(a);
						ends.next();
						ends.currentSegment(b);
						m.setSourceShape(new Line2D.Double(a[0], a[1], b[0], b[1]));
						break ;
					case 2: // Rect	
					case 4: // Square	
						m.setSourceShape(new Rectangle2D.Double(p1.x, p1.y, p2.x - p1.x, p2.y - p1.y));
						break ;
					case 3: // Ellipse
					case 5: // Circle	
						m.setSourceShape(new Ellipse2D.Double(p1.x, p1.y, p2.x - p1.x, p2.y - p1.y));
						break ;
				}
				g2d.draw(s);

				// angulo ainda sem o segundo segmento: sem texto
				if(m.getTypeShape()== 1 && angleControl && m.getEndCreationTime() == null){
					g2d.drawString("", 0, 0);	
				}
				else if(m.getTypeShape() == 1 && m.getMeasureUnit() == null){
					g2d.drawString("", 0, 0);	
				}
				else{
					// The label follows the scaled bounds and not the text point stored in the
					// measure.
					g2d.setFont(font);
					Point pv = findTextPointLocate(p1,p2, m.getValueMeasure());
					g2d.drawString(nf.format(m.getValueMeasure())+ m.getMeasureUnit(), pv.x, pv.y);					
				}
			}
		} 
	}

	/**
	 * Clears the shared collection itself, so every holder of it sees the change.
	 */
	public void clearMensuration() {
		mensuration.clear();
	} 

	public String parseMensurationToString() {
		return mensuration.toString();
	}

	/**
	 * Returns the live collection, not a copy made here.
	 */
	public Mensuration getMensuration() {
		return mensuration;
	}

	/**
	 * Does not call write, so the shared store keeps the previous collection until write is
	 * called.
	 */
	public void setMensuration(Mensuration mensuration) {
		this.mensuration = mensuration;
	} 
	// Conversões de Medidas:

	// Passar medida em pixel screen para real (mm)
	private double getRealLengthMeasure(Point aCanvas, Point bCanvas) {

		// Scales canvas pixels to image pixels per axis, takes the distance, multiplies by the
		// pixel spacing in mm and divides by 10 for cm units. Example: a 500 px canvas showing a
		// 1000 px image turns 100 canvas px into 200 image px; at spacing 0.5 that is 100 mm, or
		// 10 under an area unit.
		realMeasure = 0.0 ;					
		// dimensões do canvas
		double canvasWidth = canvas.getWidth();	
		double canvasHeight = canvas.getHeight();
		//	dimensões Reais da imagem
		double realWidth = canvas.getImage().getWidth();
		double realHeight = canvas.getImage().getHeight();
		//	escala de conversão de pixels - from canvas to real
		double scalePixelx = realWidth / canvasWidth;
		double scalePixely = realHeight / canvasHeight;	 
		//	medidas convertidas de janela para real		
		AffineTransform  at = AffineTransform.getScaleInstance (scalePixelx,scalePixely);
		Point2D ptaReal = at.transform(aCanvas, null);
		Point2D ptbReal= at.transform(bCanvas, null);
		double result = ptaReal.distance(ptbReal);
		result = result * getPixelSpacingValue(); // mm	

		// Reference comparison with the literals set in startMeasure.
		if((mensureUnit == "cm")||(mensureUnit == "cm\u00b2"))
			result = result/10;

		return result;
	}

	/**
	 * Width from the horizontal projection and height from the vertical one. Example: 3 cm by 2 cm
	 * gives 6 cm².
	 */
	public double getRealAreaRectMeasure(Point aCanvas, Point bCanvas) {
		realMeasure = 0.0 ;
		double Width  = getRealLengthMeasure(aCanvas, new Point(bCanvas.x,aCanvas.y));
		double Height = getRealLengthMeasure(aCanvas, new Point(aCanvas.x,bCanvas.y));
		return Width*Height;  
	}  

	/**
	 * Area of the ellipse inscribed in the box: π times the half width times the half height.
	 * Example: 3 cm by 2 cm gives π × 1.5 × 1 ≈ 4.71 cm².
	 */
	public double getRealAreaEllipseMeasure(Point aCanvas, Point bCanvas) {
		realMeasure = 0.0 ;
		double Width  = getRealLengthMeasure(aCanvas, new Point(bCanvas.x,aCanvas.y));
		double Height = getRealLengthMeasure(aCanvas, new Point(aCanvas.x,bCanvas.y));
		return Math.PI*(Width/2)*(Height/2) ;      
	} 

	/**
	 * Angle at vertex b between the arms to a and c, from the dot product over the product of the
	 * arm lengths.
	 */
	public double getRealAngleMeasure(Point aCanvas, Point bCanvas, Point cCanvas) {
		realMeasure = 0.0 ;
		double dist1 = bCanvas.distance(aCanvas);
		double dist2 = bCanvas.distance(cCanvas);
		double angle = 0 ;

		// Example: a (10,0), b (0,0), c (0,10) give a dot product of 0, so π/2, or 90 in degrees;
		// a zero-length arm gives 0/0, so NaN.
		angle = Math.acos(( (aCanvas.x - bCanvas.x) * (cCanvas.x - bCanvas.x) + (aCanvas.y - bCanvas.y) * (cCanvas.y - bCanvas.y) ) / (dist1 * dist2)); // calculo em radiano
		if (mensureUnit == "\u00ba")
			angle = (180 * angle) / Math.PI ;

		return angle ;      
	} 

	/**
	 * Gives millimetres per image pixel from PixelSpacing, else from ImagerPixelSpacing, else from
	 * the screen resolution; only the first entry is used for both axes.
	 */
	private double getPixelSpacingValue(){

		String[] pixelSpacing = dicomHeader.getStrings(Tag.PixelSpacing);

		// dicomHeader must already be set by setDicomHeader, because it is read here without a
		// check.
		if(pixelSpacing == null){
			pixelSpacing = dicomHeader.getStrings(Tag.ImagerPixelSpacing);
		}

		// Fallback: screen pixels are 25.4/dpi mm, scaled by canvas size over image size. Example:
		// at 96 dpi, a 500 px canvas for a 1000 px image gives about 0.132 mm.
		if(pixelSpacing == null){
			int dpi = Toolkit.getDefaultToolkit().getScreenResolution();
			double realWidth = canvas.getWidth() * (25.4/dpi) / canvas.getImage().getWidth();
			double realHeight = canvas.getHeight() * (25.4/dpi) / canvas.getImage().getHeight();
			pixelSpacing = new String[2];
			pixelSpacing[0] = String.valueOf(realWidth);
			pixelSpacing[1] = String.valueOf(realHeight);
		}

		// Any value that cannot be parsed gives a spacing of 1.0.
		if(pixelSpacing[0] != null){
			String v = pixelSpacing[0];
			// Only an uppercase E is split by hand; a string with a lowercase e goes straight to
			// Double.parseDouble.
			if (!v.contains("E")){
				// o valor está montando
				try{
					return Double.parseDouble(v);
				}catch(Exception ex){
					return 1.00;
				}
			}else{// o valor está em potencia: EX: 2.9E-6
				// 1º Separe no E e obter o 2.9 e o -6
				String values[] = v.split("E");
				// 2º Gerar um double com value[0]
				try{
					double x = Double.parseDouble(values[0]);
					// Example: "2.9E-6" splits into 2.9 and 6, giving 2.9 × 10^-6.
					if(values[1].contains("-")){
						int p = Integer.parseInt(values[1].replace("-",""));
						return x * Math.pow(10, p * -1);
					}else if(values[1].contains("+")){
						int p = Integer.parseInt(values[1].replace("+",""));
						return x * Math.pow(10, p );
					}else{
						// An exponent with no sign, such as "1E5", gives 1.0 here.
						return 1.00;
					}
				}catch(Exception ex){
					return 1.00;
				}
			}
		}else{
			return 1.00;
		}
	}

	/**
	 * The header's SOP instance UID is then stamped on new measures and selects which stored
	 * measures are painted.
	 */
	public void setDicomHeader(DicomObject dh) {
		this.dicomHeader = dh;
		this.setSOPInstanceUID(dicomHeader.getString(Tag.SOPInstanceUID));
	}

	/**
	 * Always switches the family to Arial, replacing the configured font type.
	 */
	public void setFontSize(int size){
		font = new Font("Arial",Font.PLAIN, size);
	}

	public int getFontSize(){
		return font.getSize();	
	}

	public void setFont(Font font) {
		this.font = font ;	
	}	

	// fim metodos de convesao
}
