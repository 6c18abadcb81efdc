/*
 * Vector arithmetic on PivotPoint values treated as X, Y, Z triples. Most methods build a new
 * PivotPoint from the components of their arguments. Projection and rejection are derived from the
 * angle given by angleBetweenVectors together with length, unitVector and scale, and plane and
 * triangle helpers build on the dot and cross products.
 */
package br.com.jalnomex.lyria.utils;

import br.com.jalnomex.lyria.rt.PivotPoint;

public class VectorUtil {

    public static PivotPoint vector(PivotPoint u, PivotPoint v) {
        // The result is u.clone() after translate(v), so its meaning rests on
        // PivotPoint.translate.
        PivotPoint k = u.clone();

        k.translate(v);
        return k;
    }

    /*PROJECTION OF U ONTO V*/
    public static PivotPoint projectionVector(PivotPoint u, PivotPoint v) {
        // With length as the Euclidean norm, u=(3,4,0) and v=(1,0,0) give 5·cos(atan2(4,3)) = 3,
        // so (3,0,0); the rejection is then (0,4,0), and its scalar 5·0.8 = 4.
        return scale(unitVector(v), length(u) * Math.cos(angleBetweenVectors(u, v)));
    }
    
    /*PROJECTION OF U ONTO V*/
    public static double projectionScalar(PivotPoint u, PivotPoint v) {
        return length(u) * Math.cos(angleBetweenVectors(u, v));
    }

    /*U MINUS PROJECTION OF U ONTO V*/
    public static PivotPoint rejectionVector(PivotPoint u, PivotPoint v) {
        return addOrSubst(u, projectionVector(u, v), false);
    }
    /*U MINUS PROJECTION OF U ONTO V*/
    public static double rejectionScalar(PivotPoint u, PivotPoint v) {
        return length(u) * Math.sin(angleBetweenVectors(u, v));
    }

    public static double angleBetweenVectors(PivotPoint u, PivotPoint v) {

        //Calculate the angle with atan2(cp,dp)
        //where cp and dp are cross-product and dot-product
        double angle = Math.atan2(VectorUtil.length(VectorUtil.crossProduct(u, v)), VectorUtil.dotProduct(u, v));

        //Adjust angle to be in [0,2*pi] range
        if (angle < 0) {
            return 2 * Math.PI + angle;
        } else {
            return angle;
        }
    }

    /**
     * Scalar triple product n·(u×v): zero when the three vectors are coplanar, its sign showing
     * which side of the plane of u and v holds n.
     */
    public static double determinant(PivotPoint u, PivotPoint v, PivotPoint n) {
        return VectorUtil.dotProduct(n, VectorUtil.crossProduct(u, v));
    }

    /*A POSITIVE DOT PRODUCT DENOTES ANGLE LESS THAN 90 DEGREES 0<=C<PI/2*/
    public static double dotProduct(PivotPoint u, PivotPoint v) {
        return u.getX() * v.getX() + u.getY() * v.getY() + u.getZ() * v.getZ();
    }

    /*CROSS PRODUCT BETWEEN 2 VECTOR GIVES A VECTOR PERPENDICULAR TO BOTH
     * If a, b, and c are coplanar, then a · c = 0 (since in this case a is perpendicular to c)
     * U X V= |U||V|SIN(ANGLE)
     */
    public static PivotPoint crossProduct(PivotPoint u, PivotPoint v) {

        PivotPoint k = new PivotPoint();

        // (1,0,0)×(0,1,0) gives (0,0,1); swapping the arguments flips the sign.
        k.setX(u.getY() * v.getZ() - v.getY() * u.getZ());
        k.setY(v.getX() * u.getZ() - u.getX() * v.getZ());
        k.setZ(u.getX() * v.getY() - v.getX() * u.getY());

        return k;

    }

   
    
    public static double length(PivotPoint u) {
        return u.distance(new PivotPoint());
    }
    
    
    
    public static PivotPoint unitVector(PivotPoint u) {
        
        // A zero-length u makes each component a double division by zero, giving NaN rather than
        // an exception.
        double length=length(u);
        PivotPoint v=new PivotPoint();
        v.setX(u.getX()/length);
        v.setY(u.getY()/length);
        v.setZ(u.getZ()/length);
        
        return v;

    }
    
   
   
    public static PivotPoint scale(PivotPoint u,double c) {
        PivotPoint v=new PivotPoint();
        v.setX(u.getX()*c);
        v.setY(u.getY()*c);
        v.setZ(u.getZ()*c);
        return v;

    }
    
    
    public static PivotPoint addOrSubst(PivotPoint u, PivotPoint v, boolean isAdd) {

        PivotPoint k = new PivotPoint();
        
        // The sign factor makes the same formula give u minus v when isAdd is false.
        int scalar=-1;
        if(isAdd){
            scalar=1;
        }
        k.setX(u.getX() + scalar *v.getX());
        k.setY(u.getY() + scalar *v.getY());
        k.setZ(u.getZ() + scalar *v.getZ());
        return k;

    }
    
    
    
    public static PivotPoint lineIntersection(PivotPoint planePoint, PivotPoint planeNormal, 
                                              PivotPoint linePoint, PivotPoint lineDirection){
        // An exactly zero n·d means the line is parallel to the plane, so null is returned.
        // Otherwise, with plane normal (0,0,1) through the origin and the line from (1,1,5) along
        // (0,0,-1), t = (0-5)/-1 = 5, giving (1,1,0).
        if(VectorUtil.dotProduct(planeNormal,lineDirection)==0){
            return null;
        }
        double t = (VectorUtil.dotProduct(planeNormal,planePoint) - VectorUtil.dotProduct(planeNormal,linePoint)) / VectorUtil.dotProduct(planeNormal,lineDirection);
        return addOrSubst(linePoint, scale(lineDirection,t),true);
    }
    
    /**
     * Foot of the perpendicular from A onto the line through B and C: d is the unit direction from
     * B to C, t the component of A−B along d, and the result B + t·d. For A=(1,1,0), B=(0,0,0),
     * C=(2,0,0) it is (1,0,0).
     */
    private static PivotPoint projectionVector(PivotPoint A, PivotPoint B, PivotPoint C){
        
        double dst=C.distance(B);
        
        PivotPoint d=new PivotPoint();
        d.setX((C.getX()-B.getX())/dst);
        d.setY((C.getY()-B.getY())/dst);
        d.setZ((C.getZ()-B.getZ())/dst);
        
        PivotPoint v=new PivotPoint();
        v.setX(A.getX()-B.getX());
        v.setY(A.getY()-B.getY());
        v.setZ(A.getZ()-B.getZ());
        
        double t=(v.getX()*d.getX())+(v.getY()*d.getY())+(v.getZ()*d.getZ());
        
        PivotPoint p=new PivotPoint();
        p.setX(B.getX()+t*d.getX());
        p.setY(B.getY()+t*d.getY());
        p.setZ(B.getZ()+t*d.getZ());
        return p;
    }
    
    
    
    
    public static double triangleArea(PivotPoint v1,PivotPoint v2,PivotPoint v3){
       // Half the cross-product length of the two edge vectors.
       return 0.5*VectorUtil.length(VectorUtil.crossProduct(VectorUtil.vector(v2, v1), VectorUtil.vector(v3, v1)));      
    }
    
    public static void main(String[] args) {
        
        PivotPoint font=new PivotPoint(799.41, -766.63, 202.50);
        PivotPoint hot =new PivotPoint(0.00, 0.00, 10.00);
        PivotPoint v1=new PivotPoint(0, 10, 0);
        PivotPoint v2=new PivotPoint(256.110,74.390,252.50);

        PivotPoint op=VectorUtil.vector(hot, v1);
        PivotPoint oq=VectorUtil.vector(hot, v2);
        PivotPoint n=VectorUtil.crossProduct(op, oq);
 
        PivotPoint m=VectorUtil.vector(v1, font);
        
        VectorUtil.angleBetweenVectors(hot, v1);
        System.out.println(Math.toDegrees(VectorUtil.angleBetweenVectors(hot, v1))+" : "+Math.toDegrees(VectorUtil.angleBetweenVectors(v1, hot)));
        
        
        PivotPoint no=new PivotPoint(549.41, -333.62, 202.50);
 
        PivotPoint k=VectorUtil.lineIntersection(no, n, v1, m);
        
        VectorUtil.angleBetweenVectors(no, k);
        
        
        System.out.println("");
        // A right triangle with legs of 2, whose area is 2.
        System.out.println("a"+VectorUtil.triangleArea(new PivotPoint(0, 0, 0),new PivotPoint(0, 2, 0), new PivotPoint(2, 0, 0)));
    }
}
