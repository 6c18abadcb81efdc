/*
 * Holds one closed outline as an outer point list plus zero or more inner point lists that count
 * as holes, and builds such contours from raw point lists. parser keeps the keys of its input map
 * and passes each group of lists to pointsToContour, which compares every list with every other
 * and uses SetUtil.isPolygonInsidePolygon to decide which lists are holes of which. The accessors
 * hand out the stored lists directly, so ContourUtils edits a contour by mutating or replacing
 * them.
 */
package br.com.jalnomex.lyria.rt;

import br.com.jalnomex.lyria.utils.SetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Contour {

    private List<PivotPoint> pointsOuter;
    private List<List<PivotPoint>> pointsInner;

    /**
     * The hole list starts as an empty ArrayList, so addChildren and callers that add to
     * getPointsInner work without a setter call.
     */
    public Contour(List<PivotPoint> points) {
        this.pointsOuter = points;
        this.pointsInner = new ArrayList<>();
    }

    public Contour(List<PivotPoint> pointsOuter, List<List<PivotPoint>> pointsInner) {
        this.pointsOuter = pointsOuter;
        this.pointsInner = pointsInner;
    }

    public boolean hasHoles() {
        return (pointsInner.size() > 0);
    }

    public void addChildren(List<PivotPoint> points) {
        pointsInner.add(points);
    }

    /**
     * @return the pointsOuter
     */
    public List<PivotPoint> getPointsOuter() {
        return pointsOuter;
    }

    /**
     * @param pointsOuter the pointsOuter to set
     */
    public void setPointsOuter(List<PivotPoint> pointsOuter) {
        this.pointsOuter = pointsOuter;
    }

    /**
     * @return the pointsInner
     */
    public List<List<PivotPoint>> getPointsInner() {
        return pointsInner;
    }

    /**
     * @param pointsInner the pointsInner to set
     */
    public void setPointsInner(List<List<PivotPoint>> pointsInner) {
        this.pointsInner = pointsInner;
    }

    @Override
    public Contour clone() {
        // Copies the outer list and the list of holes, but each hole list and every PivotPoint
        // stay shared with this contour, so editing a point or a hole affects both.
        return new Contour(new ArrayList<PivotPoint>(pointsOuter), new ArrayList<List<PivotPoint>>(pointsInner));
    }

    public static Map<Integer, List<Contour>> parser(Map<Integer, List<List<PivotPoint>>> contourSequenceMap) {
        Map<Integer, List<Contour>> map = new HashMap<>();

        for (Map.Entry<Integer, List<List<PivotPoint>>> pointMap : contourSequenceMap.entrySet()) {
            map.put(pointMap.getKey(), pointsToContour(pointMap.getValue()));
        }

        return map;
    }

    /**
     * With no input lists the loops do not run and the result is empty; with one list the result
     * is a single contour without holes.
     */
    private static List<Contour> pointsToContour(List<List<PivotPoint>> lstOfPoints) {
        List<Contour> contours = new ArrayList<>();
        if (lstOfPoints.size() == 1) {
            contours.add(new Contour(lstOfPoints.get(0)));
            return contours;
        }

        // Keys are matched by List.equals, which compares points with the 0.1 tolerance of
        // PivotPoint.equals.
        Map<List<PivotPoint>, List<List<PivotPoint>>> mapInheritance = new HashMap<>();

        for (int i = 0; i < lstOfPoints.size() - 1; i++) {
            for (int j = i + 1; j < lstOfPoints.size(); j++) {
                List<PivotPoint> list_i = lstOfPoints.get(i);
                List<PivotPoint> list_j = lstOfPoints.get(j);

                // When isPolygonInsidePolygon(list_i, list_j) holds, list_i is recorded as a hole
                // of list_j; the second test handles the opposite nesting.
                if (SetUtil.isPolygonInsidePolygon(list_i,list_j)) {
                    // a existe dentro de b
                    // a eh hole de b
                    if (!mapInheritance.containsKey(list_j)) {
                        mapInheritance.put(list_j, new ArrayList<>());
                    }
                    mapInheritance.get(list_j).add(list_i);
                } else if (SetUtil.isPolygonInsidePolygon(list_j,list_i)) {
                    // b existe dentro de a
                    // b eh hole de a
                    if (!mapInheritance.containsKey(list_i)) {
                        mapInheritance.put(list_i, new ArrayList<>());
                    }
                    mapInheritance.get(list_i).add(list_j);
                }else {
                    // a e b sao contornos diferentes (nao tem relacao)
                    if(!mapInheritance.containsKey(list_i))
                        mapInheritance.put(list_i, new ArrayList<>());
                    if(!mapInheritance.containsKey(list_j))
                        mapInheritance.put(list_j, new ArrayList<>());
                }
            }
        }

        // Each key becomes one Contour in HashMap iteration order, not input order; a list that
        // was only ever added as a hole and never as a key gets no contour of its own.
        for (Map.Entry<List<PivotPoint>, List<List<PivotPoint>>> entry : mapInheritance.entrySet()) {
            List<PivotPoint> key = entry.getKey();
            List<List<PivotPoint>> value = entry.getValue();
            contours.add(new Contour(key, value));
        }

        return contours;
    }

}
