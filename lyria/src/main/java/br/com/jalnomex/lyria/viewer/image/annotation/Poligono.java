/*
 * A polygon annotation stored as a list of vertex Points, with the image identifier, timing, color
 * and erase and modify flags. getShape turns the current vertices into a java.awt.Polygon on each
 * call. A vertex is edited in place by first choosing its index with setSelectedPoint(int) and
 * then moving it with setSelectedPoint(Point).
 */
package br.com.jalnomex.lyria.viewer.image.annotation;

import java.awt.Color;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Shape;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Poligono implements Cloneable, Serializable {

    private List<Point> points;
    
    private String iuid;
    private Date startCreationTime;
    private Date endCreationTime;
    private Date deletionTime;
	private String userId;
	private Color color;
    private boolean erase;
    private boolean modify;
    private int selectedPoint;

    public Poligono(){
          this.points = new ArrayList<Point>();
          this.erase = false;
          this.modify = false;
    }


     /**
      * Returns the live list, so changes made by the caller alter this polygon directly.
      */
     public List<Point> getPoints(){
       return points;
   }
        public void setPoints(List<Point> p){
            this.points = p;
        }

        public String getSOPInstanceUID() {
        return iuid;
    }

    public void setSOPInstanceUID(String iuid) {
        this.iuid = iuid;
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

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

    public void setErased() {
        this.erase = true;
    }

    public boolean isErased() {
        return this.erase;
    }

    public void setModify(boolean value){
        this.modify = value;
    }

    public boolean isModify(){
        return this.modify;
    }

    /**
     * Builds an axis-aligned rectangle from two opposite corners and replaces all vertices.
     * Example: first (10,20) and last (50,80) give (10,20), (10,80), (50,80), (50,20) in that
     * order. New Point objects are made so later vertex moves do not alter the arguments.
     */
    public void setRectangle(Point firstPoint, Point lastPoint){
        Point p1 = new Point(firstPoint);
        Point p2 = new Point(firstPoint.x, lastPoint.y);
        Point p3 = new Point(lastPoint);
        Point p4 = new Point(lastPoint.x, firstPoint.y);

        this.points.clear();
        this.points.add(p1);this.points.add(p2);this.points.add(p3);this.points.add(p4);
    }

    public Shape getShape(){
        // Coordinates are read from the current list on each call; an empty list yields a Polygon
        // with no vertices.
        int[] x = new int[this.getPoints().size()];
        int[] y = new int[this.getPoints().size()];
        for(int i=0; i< y.length;i++){x[i] = this.getPoints().get(i).x; y[i] = this.getPoints().get(i).y;}
        return new Polygon(x,y,x.length);
    }

    public void setSelectedPoint(int i){
        this.selectedPoint = i;
    }

    /**
     * Moves the vertex at the stored index in place; the index defaults to 0, and an index past
     * the end throws IndexOutOfBoundsException.
     */
    public void setSelectedPoint(Point p){
        this.getPoints().get(this.selectedPoint).x = p.x;
        this.getPoints().get(this.selectedPoint).y = p.y;
    }

}
