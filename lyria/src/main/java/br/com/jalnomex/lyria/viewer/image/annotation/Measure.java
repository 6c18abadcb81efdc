/*
 * Describes one measurement annotation on an image: its kind (a length, an angle or one of four
 * area forms), the geometry it is drawn with, the measured value and unit, styling, timing and a
 * rotation kept in radians. The constructor picks an empty java.awt.geom shape for the kind.
 * Later, intersects hit-tests against sourceShape, or against shape once the figure is rotated, so
 * callers must set those shapes before hit-testing. Measures are cloned shallowly and share their
 * shapes, dates and scale factor with the copy.
 */
package br.com.jalnomex.lyria.viewer.image.annotation;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.Date;

import org.apache.batik.ext.awt.geom.Polyline2D;

public class Measure implements Cloneable, Serializable{
    
    /**
     * Kinds of measurement; the value stored in typeShape chooses both the empty shape built by
     * the constructor and the cast used by intersects.
     */
    public static final int LENGTH = 0;
    public static final int ANGLE = 1;
    public static final int AREARECT = 2;
    public static final int AREAELLIPSE = 3;
    public static final int AREAQUAD = 4;
    public static final int AREACIRCLE = 5;
        
    public static final String MILIMETER = "mm";
    public static final String CENTIMETER = "cm";
    public static final String MILIMETER2 = "mm²";
    public static final String CENTIMETER2 = "cm²";   
    public static final String DEGREE = "º";
    public static final String RADIAN = "rad";
        
    public static final int SMALL_THICKNESS = 1;
    public static final int MEDIUM_THICKNESS = 2;
    public static final int LARGE_THICKNESS = 4;
    
    /**
     * Brush names; every new measure starts with the paint brush and is not erased.
     */
    public static final String PAINT_BRUSH = "paint";
    public static final String ERASE_BRUSH = "erase";
	
    private int typeShape;
    private Shape sourceShape;
    private Shape shape;
    /**
     * Rotation angle in radians, starting at 0.0; any non-zero value switches intersects from
     * sourceShape to the rotated shape for rectangles, quads and ellipses.
     */
    private double rotate;
    
    private Date startCreationTime;
    private Date endCreationTime;
    private Date deletionTime;
	private String userId;
        private Color color;
    private int thickness;
	private String brush;
    private boolean erase;
    private double valueMeasure;
    private Point valueMensureTextPoint;
    private String measureUnit;
    private Point firstPointMensure;
    
    private ShapeScaleFactor scaleFactor;
    
    private String sopInstance;
    
	public Measure(int typeShape, Color color, int thickness) {

        this.brush = PAINT_BRUSH;
        this.erase = false;
	// AREAQUAD reuses the rectangle shape of AREARECT and AREACIRCLE reuses the ellipse shape of
	// AREAELLIPSE. A type outside 0 to 5 leaves shape null while typeShape still stores it.
	switch(typeShape){
		case LENGTH:
                    this.shape = new Line2D.Double();
                break;
        	case ANGLE:
                    this.shape = new Polyline2D();
                break;
                case AREARECT:
                    this.shape = new Rectangle2D.Double();
                break;
                case AREAELLIPSE:
                    this.shape = new Ellipse2D.Double();
                break;
                case AREAQUAD:
                    this.shape = new Rectangle2D.Double();
                break;
                case AREACIRCLE:
                    this.shape = new Ellipse2D.Double();
                break;
                    }
        // Each measure gets its own scale factor, whose dimensions stay unset (-1) until the
        // canvas sizes are recorded on it.
        this.scaleFactor = new ShapeScaleFactor();
        this.typeShape = typeShape;
        this.color = color;
        this.thickness = thickness;
	this.rotate = 0.0;
        this.sopInstance = null;               
        }

    public Shape getShape(){
        return shape;
    }
     public void setShape(Shape shape){
        this.shape = shape;
    }
     public ShapeScaleFactor getShapeScaleFactor(){
        return this.scaleFactor;   
     }
   public void setSourceShape(Shape s){
        this.sourceShape = s;
    }
    public Shape getSourceShape(){
        return this.sourceShape;
    }
    public void setTypeShape(int type){
        this.typeShape = type;
    }
    public int getTypeShape(){
        return this.typeShape;
    }
    public Date getStartCreationTime() {
		return startCreationTime;
	}

	public void setStartCreationTime(Date startCreationTime) {
		this.startCreationTime = startCreationTime;
	}

	public Date getEndCreationTime() {
		return endCreationTime;
	}

	public void setEndCreationTime(Date endCreationTime) {
		this.endCreationTime = endCreationTime;
	}

	public Date getDeletionTime() {
		return deletionTime;
	}

	public void setDeletionTime(Date deletionTime) {
		this.deletionTime = deletionTime;
	}

	/**
	 * Retorna o tempo de curso de desenho da medida em milisegundos.
	 */
	public long getDuration() {
		// Both times must be set first or this throws NullPointerException; a start at 1000 ms and
		// an end at 3500 ms give 2500.
		return endCreationTime.getTime() - startCreationTime.getTime();
	}

	public String getBrush() {
		return brush;
	}

	public void setBrush(String brush) {
		this.brush = brush;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public int getThickness() {
		return thickness;
	}
	
	public void setThickness(int thickness) {
		this.thickness = thickness;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
        public void setValueMensureTextPoint(Point valueMensureTextPoint){
            this.valueMensureTextPoint = valueMensureTextPoint;
        }
        public Point getValueMensureTextPoint(){
            return this.valueMensureTextPoint;
        }
    public void setValueMeasure(double measure){
            this.valueMeasure = measure;
        }
        public double getValueMeasure(){
            return this.valueMeasure;
        }
        public void setMeasureUnit(String unit){
            this.measureUnit = unit;
        }
        public String getMeasureUnit(){
            return this.measureUnit;
        }
        public void setFirstPointMensure(Point p){
            firstPointMensure = p;
        }
        public Point getFirstPointMensure(){
            return firstPointMensure;
        }
    
	public void setRotate(double rotate){
		this.rotate = rotate;
	}

	public double getRotate(){
		return this.rotate;
	}

	public void setRotateDegree(double rotateDegree){
		// Converts degrees to radians, e.g. 90 becomes π/2 ≈ 1.5708; getRotateDegree applies the
		// inverse.
		this.rotate = (rotateDegree * Math.PI) / 180.0;
	}

	public double getRotateDegree(){
		return (this.rotate * 180.0) / Math.PI;
	}

    public void setErased() {
        this.erase = true;
    }

	public boolean isErased() {
		return this.erase;
	}

	public boolean intersects(Rectangle r) {
		
		// Unrotated shapes are tested through sourceShape with a cast fixed by typeShape.
		// sourceShape must already hold the matching Line2D, Polyline2D, Rectangle2D.Double or
		// Ellipse2D.Double, or a ClassCastException or NullPointerException follows.
		switch(typeShape){
			case LENGTH:
				return ((Line2D)this.sourceShape).intersects(r);
			case ANGLE:
				return ((Polyline2D)this.sourceShape).intersects(r);
			case AREARECT:
			case AREAQUAD:
				// The exact comparison with 0.0 means any rotation, however small, makes the test
				// use shape, which must then be a Path2D.
				if (rotate == 0.0)
					return ((Rectangle2D.Double)this.sourceShape).intersects(r);
				return ((Path2D)this.shape).intersects(r);
			case AREAELLIPSE:
				if (rotate == 0.0)
					return ((Ellipse2D.Double)this.sourceShape).intersects(r);
				return ((Path2D)this.shape).intersects(r);
			case AREACIRCLE:
				// Circles are always tested unrotated, through sourceShape, whatever rotate holds.
				return ((Ellipse2D.Double)this.sourceShape).intersects(r);
		}

		// Reached only for a typeShape outside the six kinds, which then never intersects.
		return false;
	}
       
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone copies fields by reference, so the clone shares shape, sourceShape, the
		// Date and Point objects and the scale factor. Setters that assign a new object leave the
		// original untouched, but changing a shared object in place affects both.
		return super.clone();
	}
        public void setSOPInstanceUID(String iuid){
        this.sopInstance = iuid;
    }
    public String getSOPInstanceUID(){
        return this.sopInstance;
    }
}
