/*
 * Represents a 3D point with tolerance-based equality, Euclidean and planar distances, in-place
 * translation, midpoints and conversion to and from polar coordinates in the XY plane. The inner
 * comparator combines translate and the polar conversion to order points by their angle around a
 * chosen center.
 */
package br.com.jalnomex.lyria.rt;

import java.util.Comparator;
import java.util.Locale;

public class PivotPoint {
	
	private double x, y, z;
	
	public PivotPoint() {
		this(0, 0, 0);
	}
	
	public PivotPoint(double px, double py, double pz) {
		this.x = px;
		this.y = py;
		this.z = pz;
	}
	
	/**
	 * Copies only an array of exactly three values; any other length leaves the point at (0,0,0).
	 */
	public PivotPoint(double[] pos) {
		if (pos.length == 3) {
			this.x = pos[0];
			this.y = pos[1];
			this.z = pos[2];
		}
	}

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public double getZ() {
        return z;
    }

    public void setZ(double z) {
        this.z = z;
    }

    /**
     * Two points are equal when their 3D distance is below 0.1, so equality is not transitive:
     * (0,0,0) equals (0.06,0,0), which equals (0.12,0,0), but the first and last are 0.12 apart.
     */
    @Override
	public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof PivotPoint))
            return false;

        PivotPoint other = (PivotPoint) obj;

        return this.distance(other) < 0.1;
	}

	@Override
	public int hashCode() {
		// Points that equals treats as equal may have different coordinates, so all points share one hash code.
		return 0;
	}
	
	@Override
	public String toString() {
		// Locale.ENGLISH keeps a dot as the decimal separator, giving for example
		// (1.50,-2.00,0.00).
		return String.format(Locale.ENGLISH, "(%.2f,%.2f,%.2f)", x, y, z);
	}

    public void translate(PivotPoint origin) {
        this.x -= origin.x;
        this.y -= origin.y;
        this.z -= origin.z;
    }

    public double distance(PivotPoint p) {
        return Math.sqrt(Math.pow(this.x - p.x, 2) + Math.pow(this.y - p.y, 2) + Math.pow(this.z - p.z, 2));
    }

    public PivotPoint clone() {
        return new PivotPoint(this.x, this.y, this.z);
    }

    public double[] convertPointToArray(){
        return new double[]{this.x, this.y, this.z};
    }

    /**
     * Uses only the argument, not this point, and ignores z; atan2 gives theta in radians from -π
     * to π, so (0,-2) maps to r=2 and theta=-π/2.
     */
    public double[] convertPivotPointToPolarCoord(PivotPoint p){
        double r = Math.sqrt(Math.pow(p.getX(), 2) + Math.pow(p.getY(), 2));
        double theta = Math.atan2(p.getY(), p.getX());

        return new double[]{r, theta};
    }

    public PivotPoint convertPolarCoordToPivotPoint(double r, double tetha, double z){
        PivotPoint p = new PivotPoint();
        p.setX(r * Math.cos(tetha));
        p.setY(r * Math.sin(tetha));
        p.setZ(z);
        return p;
    }

    /**
     * Being an inner class, it needs an enclosing PivotPoint instance to be created. compare works
     * on clones, so the points being sorted are not moved, and it orders them by ascending angle
     * around gravityCenter.
     */
    public class PivotPointComparator implements Comparator<PivotPoint>{
        private PivotPoint gravityCenter;

        public PivotPointComparator(PivotPoint gravityCenter){
            this.gravityCenter = gravityCenter;
        }

        @Override
        public int compare(PivotPoint o1, PivotPoint o2) {
            PivotPoint p1 = o1.clone();
            p1.translate(this.gravityCenter);
            PivotPoint p2 = o2.clone();
            p2.translate(this.gravityCenter);

            return Double.compare(convertPivotPointToPolarCoord(p1)[1], convertPivotPointToPolarCoord(p2)[1]);
        }
    }

    public PivotPoint midPoint(PivotPoint point){
        PivotPoint p = new PivotPoint();
        p.setX((this.x + point.x)/2.0);
        p.setY((this.y + point.y)/2.0);
        p.setZ((this.z + point.z)/2.0);
        return p;
    }

    /**
     * Distance in the XY plane only; z is ignored.
     */
    public double distanceXY(PivotPoint p) {
        return Math.sqrt(Math.pow(this.x - p.x, 2) + Math.pow(this.y - p.y, 2));
    }

    /**
     * Prints a sample point, its polar form and the point rebuilt from that polar form.
     */
    public static void main(String[] args){
        PivotPoint p = new PivotPoint(-4.5396881103515625, -26.615554809570312,-4.57763671875E-5);
        System.out.println("original: " + p);
        double[] pc = p.convertPivotPointToPolarCoord(p);
        System.out.println("polar coord: " + pc[0] + ", " + pc[1]);
        System.out.println("point: " + p.convertPolarCoordToPivotPoint(pc[0], pc[1], p.getZ()));


    }

}
