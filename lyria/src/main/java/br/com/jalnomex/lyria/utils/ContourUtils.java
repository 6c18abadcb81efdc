/*
 * Edits contours with point sets through SetUtil. addPoints grows a contour in place, and
 * removePoints either cuts a hole into a contour or splits it into new contours. verifyContours
 * merges every group of contours whose outer outlines intersect. joinContours keeps only the union
 * of the outer outlines, so the holes of merged contours are dropped.
 */
package br.com.jalnomex.lyria.utils;

import br.com.jalnomex.lyria.rt.Contour;
import br.com.jalnomex.lyria.rt.PivotPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContourUtils {

    /**
     * Does nothing and returns false unless the points intersect the outer outline. Otherwise the
     * outline becomes the union, each hole touching the points shrinks to the difference and is
     * dropped if nothing is left, and untouched holes are kept in a new hole list.
     */
    public static boolean addPoints(Contour contour, List<PivotPoint> points){
        if(SetUtil.existIntersection(contour.getPointsOuter(), points)){
            contour.setPointsOuter(SetUtil.union(contour.getPointsOuter(), points));
            List<List<PivotPoint>> innerP  = new ArrayList<>();

            for(List<PivotPoint> pointL: contour.getPointsInner()){
                if (SetUtil.existIntersection(pointL, points)){
                    List pnts = SetUtil.difference(pointL, points);
                    if(!pnts.isEmpty()){
                        innerP.add(pnts);
                    }
                }else{
                    innerP.add(pointL);
                }
            }
            contour.setPointsInner(innerP);
            return true;
        }
        return false;
    }

    /**
     * When the points miss the outer outline, returns a one-element list holding the unchanged
     * contour.
     */
    public static List<Contour> removePoints(Contour contour, List<PivotPoint> points){
        List<Contour> contours = new ArrayList<>();

        if(SetUtil.existIntersection(contour.getPointsOuter(),points)){
            // A removed region inside the outline becomes a hole of this same, mutated contour: it
            // is merged by union into every hole it touches, or added as a new hole when it
            // touches none.
            if(SetUtil.isPolygonInsidePolygon(points, contour.getPointsOuter())) {
                if (contour.getPointsInner().isEmpty()) {
                    contour.getPointsInner().add(points);
                } else {
                    boolean modified = false;
                    for (int i = 0; i < contour.getPointsInner().size(); i++) {
                        List<PivotPoint> pts = contour.getPointsInner().get(i);
                        if (SetUtil.existIntersection(pts, points)) {
                            contour.getPointsInner().set(i, SetUtil.union(pts, points));
                            modified = true;
                        }
                    }
                    if(!modified){
                        contour.getPointsInner().add(points);
                    }
                }
                contours.add(contour);
            }else{
                // Otherwise SetUtil.diff cuts the outline and each piece becomes a new contour
                // without holes.
                for(List<PivotPoint> pts: SetUtil.diff(contour.getPointsOuter(),points)){
                    Contour ctr = new Contour(pts);
                    contours.add(ctr);
                }
            }
        }else{
            contours.add(contour);
        }
        return contours;
    }

    /**
     * Replaces entries of the given list with joined contours while it works. Example with three
     * contours where 0 meets 1 and 1 meets 2: la=[0,1] and lb=[1,2]; pair 0 joins 0 and 1, the
     * fold adds 2 and removes pair (1,2), and the one result is the union of all three.
     */
    public static List<Contour> verifyContours(List<Contour> contours){
        List<Contour> contoursN = new ArrayList<Contour>();
        List<Integer> la = new ArrayList<>();
        List<Integer> lb = new ArrayList<>();

        // la and lb hold each intersecting pair with la[k] < lb[k], ordered by first index, then
        // by second.
        for(int i = 0; i < contours.size()-1; i++){
            for(int j = i+1; j<contours.size(); j++){
                Contour c1 = contours.get(i);
                Contour c2 = contours.get(j);

                if(SetUtil.existIntersection(c1.getPointsOuter(), c2.getPointsOuter())){
                    la.add(i);
                    lb.add(j);
                }
            }
        }

        Set<Integer> set = new HashSet<>(la);  //Create a set with no duplicates including both lists
        set.addAll(lb);  //Create a set with no duplicates including both lists
        List<Integer> listWithoutDuplicates = new ArrayList<>(set);  //Create a list without duplicates by taking the set

        for(int i = 0; i< contours.size(); i++) {
            if(!listWithoutDuplicates.contains(i)) {
                contoursN.add(contours.get(i));
            }
        }

        for(int i =0; i < la.size(); i++){
            contours.set(la.get(i),joinContours(contours.get(la.get(i)),contours.get(lb.get(i))));
            Set<Integer> group = new HashSet<>(Arrays.asList(la.get(i), lb.get(i)));
            for(int j = i+1; j < la.size(); j++){
                // Pairs that touch a contour of this group are folded in and removed, so chains
                // like 0-1, 1-2 and 2-3 join into one contour. The search starts again after each
                // fold, because an earlier pair may touch the contour just added.
                if(group.contains(la.get(j)) || group.contains(lb.get(j))){
                    int other = group.contains(la.get(j)) ? lb.get(j) : la.get(j);
                    if(group.add(other)){
                        contours.set(la.get(i),joinContours(contours.get(la.get(i)),contours.get(other)));
                    }
                    la.remove(j);
                    lb.remove(j);
                    j = i;
                }
            }

            boolean endUnions = true;
            for(int k = i+1; k < la.size(); k++){
                if(la.get(k).equals(la.get(i))){
                    endUnions = false;
                    break;
                }
            }
            // A joined contour is emitted only when no later pair still starts at the same index,
            // so it is not added before all its unions are done.
            if(endUnions){
                contoursN.add(contours.get(la.get(i)));
            }
        }
        return contoursN;
    }

    private static Contour joinContours(Contour c1, Contour c2){
        List<PivotPoint> points = SetUtil.union(c1.getPointsOuter(), c2.getPointsOuter());
        return new Contour(points);
    }

}
