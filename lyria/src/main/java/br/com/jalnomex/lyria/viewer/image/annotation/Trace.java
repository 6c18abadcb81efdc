/*
 * Records a freehand stroke as a GeneralPath of integer points, along with its stroke width,
 * color, brush kind, author id, image instance id and creation and deletion timestamps. addPoint
 * builds the path and counts the points, and getPoint, getPointsCoordinatesAsString and intersects
 * read the path back by walking it with a PathIterator. Erasing only sets a flag, so the path
 * stays intact. clone goes through Object.clone and is therefore shallow, so a clone shares the
 * path, stroke and dates with the original.
 */
package br.com.jalnomex.lyria.viewer.image.annotation;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.io.Serializable;
import java.util.Date;

public class Trace implements Cloneable, Serializable {
	
	public static final int SMALL_THICKNESS = 1;
	public static final int MEDIUM_THICKNESS = 2;
	public static final int LARGE_THICKNESS = 4;
	
	public static final String PAINT_BRUSH = "paint";
	public static final String ERASE_BRUSH = "erase";
	
	private MyBasicStroke stroke;
	private GeneralPath shape;
	/**
	 * Grows by one on each addPoint call, and each call appends exactly one moveTo or lineTo, so
	 * this equals the number of segments that addPoint has added.
	 */
	private int pointsCount = 0;
	
	private Date startCreationTime;
	private Date endCreationTime;
	private Date deletionTime;
	
	private String userId;
	private Color color;
	
	private String brush = PAINT_BRUSH;
	private boolean erase = false;
	private ShapeScaleFactor scaleFactor = new ShapeScaleFactor(); 
	
	private String sopInstance;
	
	public Trace() {
		this(SMALL_THICKNESS, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
	}
	
	public Trace(int thickness) {
		this(thickness, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
	}
	
	/**
	 * Both other constructors end here, so every new trace starts with an empty path, the color
	 * red and no instance id.
	 */
	public Trace(int thickness, int cap, int join) {
		this.stroke = new MyBasicStroke(thickness, cap, join);
		this.shape = new GeneralPath();
		this.color = Color.RED;
		this.sopInstance = null;
	}
	
	public ShapeScaleFactor getShapeScaleFactor() {
		return scaleFactor;
	}
	
	public MyBasicStroke getStroke() {
		return stroke;
	}
	
	public GeneralPath getShape() {
		return shape;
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
	 * Returns milliseconds: a start of 1000 and an end of 3500 give 2500. Both times must be set
	 * first, or the call throws NullPointerException.
	 */
	public long getDuration() {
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
	
	/**
	 * The line width is a float, and the cast truncates any fraction.
	 */
	public int getThickness() {
		return (int) stroke.getLineWidth();
	}
	
	/**
	 * Builds a new stroke instead of changing the existing one, and carries over its current cap
	 * and join.
	 */
	public void setThickness(int thickness) {
		int cap = stroke.getEndCap();
		int join = stroke.getLineJoin();
		stroke = new MyBasicStroke(thickness, cap, join); 
	}
	
	public String getUserId() {
		return userId;
	}
	
	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * An empty path has no current point, so the first point opens the path with moveTo and each
	 * later point joins it with lineTo.
	 */
	public void addPoint(int x, int y) {
		pointsCount++;
		if (shape.getCurrentPoint() != null) {
			shape.lineTo(x, y);
		}
		else {
			shape.moveTo(x, y);
		}
	}
	
	/**
	 * One color covers the whole trace, so the last call decides it.
	 */
	public void addPoint(int x, int y, Color color) {
		addPoint(x, y);
		this.color = color;
	}
	
	public int getPointsCount() {
		return pointsCount;
	}
	
	/**
	 * Skips index segments, so index 0 is the first point. A segment that is neither moveTo nor
	 * lineTo gives null.
	 */
	public Point getPoint(int index) {
		PathIterator segments = shape.getPathIterator(null);
		float[] pointCoordinates = new float[6];
		for (int i = 0; i < index; i++) {
			segments.next();
		}
		if (segments.currentSegment(pointCoordinates) == PathIterator.SEG_LINETO | segments.currentSegment(pointCoordinates) == PathIterator.SEG_MOVETO) {
			return new Point((int) pointCoordinates[0], (int) pointCoordinates[1]);
		}
		return null;
	}
	
	/**
	 * Produces "x y" pairs joined by commas, so (3,4) then (5,6) gives "3 4,5 6". At least one
	 * point is required, because the substring call drops the last character.
	 */
	public String getPointsCoordinatesAsString() {
		StringBuffer points = new StringBuffer();
		PathIterator segments = shape.getPathIterator(null);
		float[] pointCoordinates = new float[6];
		while (!segments.isDone()) {
			if (segments.currentSegment(pointCoordinates) == PathIterator.SEG_LINETO | segments.currentSegment(pointCoordinates) == PathIterator.SEG_MOVETO) {
				points.append(((int) pointCoordinates[0]) + " " + ((int) pointCoordinates[1]) + ",");
			}
			segments.next();
		}
		return points.substring(0, points.length() - 1);
	}
	
	/**
	 * Tests each straight segment against the rectangle, and a moveTo only moves the start. A
	 * trace with a single point has no lineTo, so it never intersects.
	 */
	public boolean intersects(Rectangle rectangle) {
		PathIterator segments = shape.getPathIterator(null);
		float[] initialPoint = new float[2];
		float[] endPoint = new float[6];
		Line2D line = new Line2D.Double();
		while (!segments.isDone()) {
			if (segments.currentSegment(endPoint) == PathIterator.SEG_LINETO) {
				line.setLine(initialPoint[0], initialPoint[1], endPoint[0], endPoint[1]);
				if (line.intersects(rectangle)) {
					return true;
				}
				else {
					initialPoint[0] = endPoint[0];
					initialPoint[1] = endPoint[1];
				}
			}
			else if (segments.currentSegment(endPoint) == PathIterator.SEG_MOVETO) {
				initialPoint[0] = endPoint[0];
				initialPoint[1] = endPoint[1];
			}
			segments.next();
		}
		return false;
	}
	
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	/**
	 * Only flags the trace. Its points and path are kept.
	 */
	public void setErased() {
		erase = true;
	}
	
	public boolean isErased() {
		return erase;
	}

	public void setSOPInstanceUID(String iuid) {	
		this.sopInstance = iuid;
	}

	public String getSOPInstanceUID() {
		return	sopInstance;
	}

}
