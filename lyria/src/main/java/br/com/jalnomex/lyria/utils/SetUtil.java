/*
 * Static geometry helpers for planar contours held as lists of PivotPoint, with parallel versions
 * of a few for java.awt.Point. They order points, test whether points lie inside polygons, measure
 * area and perimeter, densify edges, split and isolate point runs, and count overlapping pixels
 * between two sets of contours. The true polygon set operations go through performSetOperation: it
 * scales coordinates to integers for Clipper, runs the clip, scales back and densifies each
 * resulting path with fillPointsPolyline and interpolatePointsEvenly. There is no mutable shared
 * state, but clustering, fillPointsPolyline, fillAwtPointsPolyline and removePoints change the
 * lists passed to them.
 */
package br.com.jalnomex.lyria.utils;

import br.com.jalnomex.dicom.DicomRTStructureManager;
import br.com.jalnomex.lyria.config.LyriaRTConfigUtil;
import br.com.jalnomex.lyria.dicom.utils.DicomUtils;
import br.com.jalnomex.lyria.rt.Contour;
import br.com.jalnomex.lyria.rt.PivotPoint;
import br.com.jalnomex.lyria.viewer.image.ProfileImageBox;
import br.com.jalnomex.utils.ColorUtil;
import br.com.jalnomex.utils.StatisticUtil;
import br.com.jalnomex.utils.exception.UnionException;

import de.lighti.clipper.Clipper;
import de.lighti.clipper.DefaultClipper;
import de.lighti.clipper.Path;
import de.lighti.clipper.Paths;
import de.lighti.clipper.Point.LongPoint;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Stateless utility class: every member is static, and the only field is the constant scale factor
 * used for Clipper.
 */
public class SetUtil {

    /**
     * Scale between real coordinates and Clipper's integer coordinates, so three decimal places
     * survive the round trip: 12.3456 becomes 12346 and then 12.346.
     */
    private static final int constante = 1000;

    /**
     * Operations accepted by performSetOperation, each mapped there to one Clipper clip type;
     * SYMMETRICDIFFERENCE maps to XOR.
     */
    public enum SetOperation {

        UNION,
        DIFFERENCE,
        INTERSECION,
        SYMMETRICDIFFERENCE
    }

    /**
     * Greedy nearest-neighbour ordering that starts at index 0 and always moves to the closest
     * point not yet taken, so the result is a path rather than a sorted order. Lists of size 0 or
     * 1 are returned as the same instance; any larger list gets a new list.
     */
    public static List<PivotPoint> sortPointsByClosest(List<PivotPoint> list) {

        if (list.size() <= 1) {
            return list;
        }

        List<PivotPoint> sortedList = new ArrayList<PivotPoint>();
        boolean visited[] = new boolean[list.size()];
        Arrays.fill(visited, false);

        // The loop ends when findClosestIndex returns -1, which happens only once every index has
        // been visited.
        for (int i = 0; i != -1;) {
            sortedList.add(list.get(i));
            visited[i] = true;
            i = findClosestIndex(i, list, visited);
        }

        return sortedList;
    }

    public static List<Point> sortAwtPointsByClosest(List<Point> list) {

        if (list.size() <= 1) {
            return list;
        }

        List<Point> sortedList = new ArrayList<Point>();
        boolean visited[] = new boolean[list.size()];
        Arrays.fill(visited, false);

        for (int i = 0; i != -1;) {
            sortedList.add(list.get(i));
            visited[i] = true;
            i = findClosestAwtPointIndex(i, list, visited);
        }

        return sortedList;
    }

    /**
     * Linear scan over the unvisited points that returns the index of the one nearest to
     * list[index], or -1 if none is left. A strict comparison means that among equal distances the
     * lowest index wins, and a duplicate point at distance 0 is taken at once.
     */
    private static int findClosestIndex(int index, List<PivotPoint> list, boolean visited[]) {

        int i = -1;
        double dist = 0;
        double distMin = Float.MAX_VALUE;

        for (int k = 0; k < list.size(); k++) {
            if (!visited[k]) {
                dist = list.get(k).distance(list.get(index));
                if (dist < distMin) {
                    distMin = dist;
                    i = k;
                }
            }
        }

        return i;
    }

    /**
     * Same scan as findClosestIndex, for AWT points; Point.distance works in double precision.
     */
    private static int findClosestAwtPointIndex(int index, List<Point> list, boolean visited[]) {

        int i = -1;
        double dist = 0;
        double distMin = Float.MAX_VALUE;

        for (int k = 0; k < list.size(); k++) {
            if (!visited[k]) {
                dist = list.get(k).distance(list.get(index));
                if (dist < distMin) {
                    distMin = dist;
                    i = k;
                }
            }
        }

        return i;
    }

    /**
     * Realiza a união entre list1 e list2
     */
    public static List<PivotPoint> union(List<PivotPoint> list1, List<PivotPoint> list2) throws UnionException {

        // Clipper returns outer boundaries and holes as separate paths, so more than one path
        // means the union is not a single simple polygon. All pieces are handed to the caller
        // inside the exception. An empty result fails at get(0) with an index error.
        List<List<PivotPoint>> resposta = performSetOperation(SetOperation.UNION, list1, list2);
        if (resposta.size() > 1) {
            throw new UnionException(resposta);
        }
        return resposta.get(0);
    }

    /**
     * Approximate union built from vertices only: both vertex lists are joined, and entries equal
     * to vertices that lie inside the other polygon are removed. The rest is then reordered by
     * nearest neighbour. With no overlap, the plain concatenation comes back in its input order.
     */
    public static List<PivotPoint> unionK(List<PivotPoint> list1, List<PivotPoint> list2) {

        List<PivotPoint> intersection = SetUtil.intersection(list1, list2);

        List<PivotPoint> points = new ArrayList<PivotPoint>(list1);
        points.addAll(list2);
        if (intersection.size() > 0) {
            points.removeAll(intersection);
            points = sortPointsByClosest(points);
        }
        return points;
    }

    /**
     * Pools both vertex lists into a new list and hands them to
     * DicomRTStructureManager.concaveHull with the argument 3.
     */
    public static List<PivotPoint> union2(List<PivotPoint> list1, List<PivotPoint> list2) {

        List<PivotPoint> points = new ArrayList<PivotPoint>(list1);
        points.addAll(list2);
        return DicomRTStructureManager.concaveHull(points, 3);
    }

    /**
     * Vertex-based intersection: it keeps the vertices of each polygon that lie inside the other
     * and chains them by nearest neighbour. It does not compute where the edges cross, so two
     * overlapping shapes with no vertex inside each other give an empty list.
     */
    public static List<PivotPoint> intersection(List<PivotPoint> list1, List<PivotPoint> list2) {

        List<PivotPoint> points = new ArrayList<PivotPoint>();
        for (PivotPoint pivotPoint : list1) {
            if (SetUtil.isInsidePolygon(list2, pivotPoint)) {
                points.add(pivotPoint);
            }
        }

        for (PivotPoint pivotPoint : list2) {
            if (SetUtil.isInsidePolygon(list1, pivotPoint)) {
                points.add(pivotPoint);
            }
        }

        points = sortPointsByClosest(points);
        return points;
    }

    /**
     * Plain arithmetic mean of the vertices in all three coordinates, not an area centroid. For an
     * empty list, 0.0 divided by 0 gives NaN in every coordinate.
     */
    public static PivotPoint centerOfGravity(List<PivotPoint> points) {
        double x = 0.0;
        double y = 0.0;
        double z = 0.0;
        for (PivotPoint pivotPoint : points) {
            x += pivotPoint.getX();
            y += pivotPoint.getY();
            z += pivotPoint.getZ();
        }
        return new PivotPoint(x / points.size(), y / points.size(), z / points.size());
    }

    /**
     * Mean of the per-contour means, so each contour counts equally whatever its point count. A
     * 2-point contour with mean (0,0) and a 100-point contour with mean (10,0) give (5,0).
     */
    public static PivotPoint centerOfGravityNivel(List<List<PivotPoint>> points) {

        List<PivotPoint> list = new ArrayList<PivotPoint>();
        for (List<PivotPoint> listP : points) {
            list.add(centerOfGravity(listP));
        }

        return SetUtil.centerOfGravity(list);
    }

    /**
     * Applies the same unweighted averaging over each slice's contour list; the map keys are not
     * read.
     */
    public static PivotPoint centerOfGravityVolume(Map<Integer, List<List<PivotPoint>>> points) {

        List<PivotPoint> list = new ArrayList<PivotPoint>();

        for (Map.Entry<Integer, List<List<PivotPoint>>> entry : points.entrySet()) {
            list.add(centerOfGravityNivel(entry.getValue()));
        }

        return SetUtil.centerOfGravity(list);
    }

    /**
     * Checks vertices only, so an edge of poly1 may still cross outside poly2. An empty poly1
     * returns true.
     */
    public static boolean isPolygonInsidePolygon(List<PivotPoint> poly1, List<PivotPoint> poly2) {

        for (PivotPoint point : poly1) {
            if (!isInsidePolygon(poly2, point)) {
                return false;
            }
        }

        return true;
    }

    // Teste de ponto dentro de poligono por lancamento de raio
    public static boolean isInsidePolygon(List<PivotPoint> points, PivotPoint point) {

        // Fewer than three vertices cannot enclose an area, so the answer is false.
        if (points.size() < 3) {
            return false;
        }

        int nvert = points.size();
        boolean c = false;

        // Even-odd rule. A ray goes from the point towards +x, and c flips for each edge (j to i)
        // it crosses. The first test requires the edge to straddle the point's y, which also keeps
        // the divisor below from being zero. The second test compares the point's x with the x
        // where the edge meets that y. For the square (0,0),(10,0),(10,10),(0,10) and the point
        // (5,5), only edge x=10 lies to the right, so c flips once and the result is true.
        for (int i = 0, j = nvert - 1; i < nvert; j = i++) {
            if (((points.get(i).getY() > point.getY()) != (points.get(j).getY() > point.getY()))
                    && (point.getX() < (points.get(j).getX() - points.get(i).getX()) * (point.getY() - points.get(i).getY()) / (points.get(j).getY() - points.get(i).getY()) + points.get(i).getX())) {
                c = !c;
            }
        }
        return c;
    }

    /**
     * Same even-odd ray test for AWT points; getX and getY return doubles, so the crossing is not
     * rounded.
     */
    public static boolean isInsidePolygon(List<Point> points, Point point) {

        if (points.size() < 3) {
            return false;
        }

        int nvert = points.size();
        boolean c = false;

        for (int i = 0, j = nvert - 1; i < nvert; j = i++) {
            if (((points.get(i).getY() > point.getY()) != (points.get(j).getY() > point.getY()))
                    && (point.getX() < (points.get(j).getX() - points.get(i).getX()) * (point.getY() - points.get(i).getY()) / (points.get(j).getY() - points.get(i).getY()) + points.get(i).getX())) {
                c = !c;
            }
        }
        return c;
    }

    /**
     * Returns true as soon as any vertex of either polygon lies inside the other. Shapes that
     * overlap only through crossing edges are not detected.
     */
    public static boolean existIntersection(List<PivotPoint> list1, List<PivotPoint> list2) {
        for (PivotPoint pivotPoint : list1) {
            if (SetUtil.isInsidePolygon(list2, pivotPoint)) {
                return true;
            }
        }

        for (PivotPoint pivotPoint : list2) {
            if (SetUtil.isInsidePolygon(list1, pivotPoint)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the index of the unvisited point with the smallest angle around massCenter, or -1 if
     * all are visited. The angle is recomputed on every call. A point on the center gets -PI from
     * angleModulus, so it is picked before any other.
     */
    public static int minAngleNotVisited(List<PivotPoint> list, PivotPoint massCenter, boolean visited[]) {
        double minAngle = 999.0;
        int min = -1;

        for (int i = 0; i < list.size(); i++) {
            if (!visited[i]) {
                double ang = angleModulus(massCenter, list.get(i)).getAngle();
                if (ang < minAngle) {
                    minAngle = ang;
                    min = i;
                }
            }
        }

        return min;
    }

    /**
     * Selection sort by angle: one minAngleNotVisited scan per element, so the work is quadratic.
     * Since exactly list.size() picks are made, the -1 case never reaches visited[min].
     */
    public static List<PivotPoint> sortByAngle(List<PivotPoint> list, PivotPoint massCenter) {

        List<PivotPoint> ordered = new ArrayList<PivotPoint>();
        boolean visited[] = new boolean[list.size()];

        for (int i = 0; i < list.size(); i++) {
            visited[i] = false;
        }

        for (int i = 0; i < list.size(); i++) {
            int min = minAngleNotVisited(list, massCenter, visited);
            visited[min] = true;
            ordered.add(list.get(min));
        }

        return ordered;
    }

    /**
     * Returns PolarCoordinates with the angle first and the modulus second. atan2 receives x
     * first, so the angle is measured from +y towards +x and then shifted into [0, 2PI). Offsets
     * (0,1), (1,0) and (-1,0) give 0, PI/2 and 3PI/2.
     */
    public static PolarCoordinates angleModulus(PivotPoint massCenter, PivotPoint point) {

        double x = point.getX() - massCenter.getX();
        double y = point.getY() - massCenter.getY();

        double modulus = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
        // A point on the center has no direction; it gets angle -PI and modulus 0 rather than
        // dividing by zero.
        if (modulus == 0) {
            return new PolarCoordinates(-Math.PI, 0);
        }
        double normalizedX = x / modulus;
        double normalizedY = y / modulus;

        double angle = Math.atan2(normalizedX, normalizedY);
        if (angle < 0) {
            return new PolarCoordinates(Math.PI * 2 + angle, modulus);
        } else {
            return new PolarCoordinates(angle, modulus);
        }
    }

    /**
     * Averages x and y only, and takes z from the first point. An empty list fails at get(0).
     */
    public static PivotPoint massCenter(List<PivotPoint> list) {

        double x = 0;
        double y = 0;

        for (PivotPoint p : list) {
            x += p.getX();
            y += p.getY();
        }

        return new PivotPoint(x / list.size(), y / list.size(), list.get(0).getZ());
    }

    /**
     * Returns every piece of list1 minus list2, holes included as separate paths.
     */
    public static List<List<PivotPoint>> diff(List<PivotPoint> list1, List<PivotPoint> list2) {
        return SetUtil.performSetOperation(SetOperation.DIFFERENCE, list1, list2);
    }

    /**
     * Keeps only the first path Clipper returns, so any further pieces are dropped. An empty
     * difference fails at get(0).
     */
    public static List<PivotPoint> difference(List<PivotPoint> list1, List<PivotPoint> list2) {
        List<List<PivotPoint>> resposta = SetUtil.performSetOperation(SetOperation.DIFFERENCE, list1, list2);
        return resposta.get(0);
    }

    /**
     * Vertex-based difference: vertices of list1 outside list2 plus vertices of list2 inside
     * list1, chained by nearest neighbour so the inner part of list2 closes the cut.
     */
    public static List<PivotPoint> differenceN(List<PivotPoint> list1, List<PivotPoint> list2) {
        List<PivotPoint> points = new ArrayList<PivotPoint>();
        for (PivotPoint pivotPoint : list1) {
            if (!SetUtil.isInsidePolygon(list2, pivotPoint)) {
                points.add(pivotPoint);
            }
        }
        for (PivotPoint pivotPoint : list2) {
            if (SetUtil.isInsidePolygon(list1, pivotPoint)) {
                points.add(pivotPoint);
            }
        }

        points = sortPointsByClosest(points);

        return points;
    }

    /**
     * Keeps only the vertices of list1 outside list2, in their original order, with no reordering
     * and no new cut edge.
     */
    public static List<PivotPoint> difference2(List<PivotPoint> list1, List<PivotPoint> list2) {

        List<PivotPoint> points = new ArrayList<PivotPoint>();
        for (PivotPoint pivotPoint : list1) {
            if (!SetUtil.isInsidePolygon(list2, pivotPoint)) {
                points.add(pivotPoint);
            }
        }
        return points;
    }

    /**
     * Replaces list1 with its concave hull. It keeps the hull vertices outside original, then
     * appends the vertices of original that lie inside the hull, with no reordering.
     */
    public static List<PivotPoint> difference3(List<PivotPoint> list1, List<PivotPoint> list2, List<PivotPoint> original) {

        list1 = DicomRTStructureManager.concaveHull(list1);
        List<PivotPoint> points = new ArrayList<PivotPoint>();
        for (PivotPoint pivotPoint : list1) {
            if (!SetUtil.isInsidePolygon(original, pivotPoint)) {
                points.add(pivotPoint);
            }
        }
        for (PivotPoint pivotPoint : original) {
            if (SetUtil.isInsidePolygon(list1, pivotPoint)) {
                points.add(pivotPoint);
            }
        }

        return points;
    }

    /**
     * Thins the list in place and keeps every eighth element from index 0. Twenty elements leave
     * indices 0, 8 and 16, which is three.
     */
    public static void removePoints(List list) {
        int keep = 8;
        ListIterator it = list.listIterator();
        int k = 0;
        while (it.hasNext()) {
            it.next();
            if (k++ % keep != 0) {
                it.remove();
            }
        }
    }

    /**
     * Splits the contour into runs at large gaps, merges runs whose ends nearly touch, and returns
     * the run whose vertex mean is nearest to center. It adds one element to the caller's list
     * through clustering.
     */
    public static List<PivotPoint> isolateFigure2(List<PivotPoint> points, PivotPoint center) {

        List<List<PivotPoint>> groups = SetUtil.clustering(points);
        groups = SetUtil.joinCloseCluster(groups);

        int k = -1;
        double distance = Double.MAX_VALUE;

        for (int i = 0; i < groups.size(); i++) {
            List<PivotPoint> list = groups.get(i);
            PivotPoint cList = SetUtil.centerOfGravity(list);
            if (center.distance(cList) < distance) {
                distance = center.distance(cList);
                k = i;
            }
        }

        return groups.get(k);
    }

    /**
     * One merge pass. Two groups merge when any pairing of their first and last points is within
     * MIN_DISTANCE, and a group merges at most once. With A close to B and B close to C, A and B
     * merge, and C stays alone because B is already used. Merged groups come first in the result
     * and untouched groups follow in their original order. Every group must be non-empty.
     */
    public static List<List<PivotPoint>> joinCloseCluster(List<List<PivotPoint>> groups) {

        List<List<PivotPoint>> gps = new ArrayList<List<PivotPoint>>();
        boolean join[] = new boolean[groups.size()];

        for (int i = 0; i < groups.size() - 1; i++) {
            PivotPoint p11 = groups.get(i).get(0);
            PivotPoint p12 = groups.get(i).get(groups.get(i).size() - 1);
            for (int j = i + 1; j < groups.size(); j++) {
                if (!join[i] && !join[j]) {
                    PivotPoint p21 = groups.get(j).get(0);
                    PivotPoint p22 = groups.get(j).get(groups.get(j).size() - 1);

                    double distances[] = {p11.distance(p21), p11.distance(p22), p12.distance(p21), p12.distance(p22)};

                    for (double dst : distances) {
                        if (dst <= LyriaRTConfigUtil.MIN_DISTANCE.floatValue()) {
                            List<PivotPoint> grp = new ArrayList<PivotPoint>(groups.get(i));
                            grp.addAll(groups.get(j));
                            gps.add(grp);
                            join[i] = true;
                            join[j] = true;
                            break;
                        }
                    }
                }
            }
        }

        for (int i = 0; i < join.length; i++) {
            if (!join[i]) {
                gps.add(groups.get(i));
            }
        }

        return gps;
    }

    /**
     * Walks the points in order and puts each into the current group. When the gap to the next
     * point is at least MAX_DISTANCE, work moves to an earlier group if one of its ends lies
     * within MIN_DISTANCE of that next point; otherwise a new group is opened. The first point is
     * appended to the caller's list, and an empty list fails at get(0).
     */
    public static List<List<PivotPoint>> clustering(List<PivotPoint> points) {

        points.add(points.get(0));
        List<List<PivotPoint>> groups = new ArrayList<List<PivotPoint>>();

        int k = 0, j = 0;
        groups.add(new ArrayList<PivotPoint>());
        for (int i = 0; i < points.size() - 1; i++) {
            groups.get(k).add(points.get(i));
            PivotPoint p0 = points.get(i);
            PivotPoint p1 = points.get(i + 1);

            // The i < size - 2 guard stops the final step, whose next point is the appended copy
            // of the first point, from switching groups.
            if (i < points.size() - 2 && p1.distance(p0) >= LyriaRTConfigUtil.MAX_DISTANCE.floatValue()) {
                j = -1;

                for (int l = 0; l < groups.size(); l++) {
                    double d1 = groups.get(l).get(0).distance(p1);
                    double d2 = groups.get(l).get(groups.get(l).size() - 1).distance(p1);
                    // For the last point, d2 > 0 excludes a group that ends on an identical point.
                    // If several groups match, the highest index wins.
                    if (l != k && (d1 < LyriaRTConfigUtil.MIN_DISTANCE.floatValue() || (d2 < LyriaRTConfigUtil.MIN_DISTANCE.floatValue() && d2 > 0))) {
                        j = l;
                    }
                }

                if (j == -1) {
                    groups.add(new ArrayList<PivotPoint>());
                    k = groups.size() - 1;
                } else {
                    k = j;
                }
            }
        }

        return groups;
    }

    /**
     * Removes a stretch of the contour lying between two large gaps, then repeats. Each interior
     * point whose longer neighbour gap is at least MIN_DISTANCE is recorded as a break: as +i if
     * that gap runs forward and as -i if it runs backward. Its distance to center is stored at the
     * same position in vD. With fewer than two breaks the input list comes back unchanged.
     */
    public static List<PivotPoint> isolateFigure(List<PivotPoint> points, PivotPoint center) {

        double max = 0;
        int direction = 0;
        Vector<Integer> v = new Vector<Integer>();
        Vector<Double> vD = new Vector<Double>();

        for (int i = 1; i < points.size() - 1; i++) {
            PivotPoint p0 = points.get(i - 1);
            PivotPoint p1 = points.get(i);
            PivotPoint p2 = points.get(i + 1);

            if (p1.distance(p0) > p1.distance(p2)) {
                max = p1.distance(p0);
                direction = -1;
            } else {
                max = p1.distance(p2);
                direction = 1;
            }

            if (max >= LyriaRTConfigUtil.MIN_DISTANCE.floatValue()) {
                v.add(i * direction);
                vD.add(p1.distance(center));
            }
        }

        List<PivotPoint> isolateList = new ArrayList<PivotPoint>();

        if (v.size() >= 2) {
            int ps1 = -1;
            int ps0 = -1;

            // ps0 is the break nearest to center, and ps1 is the other break whose point lies
            // nearest to it. These two bound the stretch to cut.
            int ps = 0;
            for (int i = 1; i < vD.size(); i++) {
                if (vD.get(i) < vD.get(ps)) {
                    ps = i;
                }
            }
            ps0 = ps;

            PivotPoint p0 = points.get(Math.abs(v.get(ps0)));
            max = Float.MAX_VALUE;
            for (int i = 0; i < vD.size(); i++) {
                PivotPoint p1 = points.get(Math.abs(v.get(i)));
                if (p0.distance(p1) < max && i != ps0) {
                    max = p0.distance(p1);
                    ps1 = i;
                }
            }

            int pos0 = v.get(ps0);
            int pos1 = v.get(ps1);
            if (Math.abs(pos0) > Math.abs(pos1)) {
                int tmp = pos0;
                pos0 = pos1;
                pos1 = tmp;
            }

            // Only pos0's sign is kept after ordering by index. Because breaks start at i = 1, the
            // sign is never 0.
            direction = pos0;
            pos0 = Math.abs(pos0);
            pos1 = Math.abs(pos1);

            p0 = points.get(pos0);
            PivotPoint p1 = points.get(pos1);

            for (int i = 0; i < points.size(); i++) {
                // A positive direction keeps the points outside the open range (pos0, pos1); a
                // negative one keeps only those strictly inside it. With breaks +3 and -7, points
                // 0..3 and 7..end are kept and 4..6 are dropped. The breaks of dropped points are
                // removed from v and vD.
                if (!((i > pos0 && i < pos1) ^ (direction < 0))) {
                    isolateList.add(points.get(i));

                } else {
                    int index = -1;
                    if (v.contains(i)) {
                        index = v.indexOf(i);
                        v.remove(index);
                        vD.remove(index);

                    } else if (v.contains(-i)) {
                        index = v.indexOf(-i);
                        v.remove(index);
                        vD.remove(index);
                    }
                }
                // When the two break points are neighbours, nothing lies between them, so evenly
                // spaced points are inserted after index pos0 to bridge the gap.
                if (Math.abs(pos0 - pos1) == 1 && pos0 == i) {
                    List<PivotPoint> npList = new ArrayList<PivotPoint>();
                    SetUtil.interpolatePointsEvenly(p0, p1, npList);
                    isolateList.addAll(npList);
                }
            }

            // v now holds only breaks of kept points. The call repeats on the shorter list while
            // any break is left and the list has shrunk; the recursion recomputes its own breaks
            // from scratch.
            if (!v.isEmpty() && isolateList.size() != points.size()) {
                return isolateFigure(isolateList, center);
            }
        } else {
            return points;
        }

        return isolateList;
    }

    /**
     * Shoelace formula over the edges (j, i), closing edge included. abs makes the result
     * independent of winding. The unit square gives a sum of -2, so the area is 1. An empty list
     * yields 0.
     */
    public static double areaPolygon(List<PivotPoint> points) {

        double area = 0.0;
        for (int i = 0, j = points.size() - 1; i < points.size(); j = i++) {
            PivotPoint p1 = points.get(i);
            PivotPoint p2 = points.get(j);
            area += (p2.getX() + p1.getX()) * (p2.getY() - p1.getY());
        }

        return Math.abs(area / 2);
    }

    /**
     * Sum of edge lengths including the closing edge back to the first point. A single point gives
     * 0, and an empty list fails at get(0).
     */
    public static double circumferenceOfPolygon(List<PivotPoint> points) {

        double circumference = 0.0;

        List<PivotPoint> npList = new ArrayList<PivotPoint>();
        npList.addAll(points);
        npList.add(points.get(0));

        for (int i = 0; i < npList.size() - 1; i++) {
            circumference += npList.get(i).distance(npList.get(i + 1));
        }

        return circumference;
    }

    /**
     * Densifies a closed contour into a new list. Each vertex is followed by evenly spaced points
     * on its outgoing edge when that edge is longer than MIN_DISTANCE and either at most
     * MAX_DISTANCE or maxLimit is set. Lists with fewer than three points are returned as the same
     * instance, unchanged.
     */
    public static List<PivotPoint> fillPointsPolyline(List<PivotPoint> pointList, boolean maxLimit) {

        if (pointList.size() < 3) {
            return pointList;
        }

        // The first point is appended to the caller's list so the closing edge is handled too.
        // Calling again on the same list adds another copy, and the copy itself is never added to
        // fillList.
        pointList.add(pointList.get(0));
        List<PivotPoint> fillList = new ArrayList<PivotPoint>();

        PivotPoint p1 = null;
        PivotPoint p2 = null;
        List<PivotPoint> pList = new ArrayList<PivotPoint>();
        double distance = 0;

        for (int i = 0; i < pointList.size() - 1; i++) {
            p1 = pointList.get(i);
            p2 = pointList.get(i + 1);
            fillList.add(p1);

            distance = p1.distance(p2);
            if (distance > LyriaRTConfigUtil.MIN_DISTANCE.floatValue() && (distance <= LyriaRTConfigUtil.MAX_DISTANCE.floatValue() || maxLimit)) {
                pList = new ArrayList<PivotPoint>();
                SetUtil.interpolatePointsEvenly(p1, p2, pList);
                fillList.addAll(pList);
            }
        }

        return fillList;
    }

    /**
     * AWT version of fillPointsPolyline, with a fixed spacing of 0.5 in place of MIN_DISTANCE. It
     * also appends the first point to the caller's list.
     */
    public static List<Point> fillAwtPointsPolyline(List<Point> pointList, boolean maxLimit) {

        float minDist = 0.5f;
        if (pointList.size() < 3) {
            return pointList;
        }

        pointList.add(pointList.get(0));
        List<Point> fillList = new ArrayList<Point>();

        Point p1 = null;
        Point p2 = null;
        List<Point> pList = new ArrayList<Point>();
        double distance = 0;

        for (int i = 0; i < pointList.size() - 1; i++) {
            p1 = pointList.get(i);
            p2 = pointList.get(i + 1);
            fillList.add(p1);

            distance = p1.distance(p2);
            if (distance > minDist && (distance <= LyriaRTConfigUtil.MAX_DISTANCE.floatValue() || maxLimit)) {
                pList = new ArrayList<Point>();
                SetUtil.interpolateAwtPointsEvenly(p1, p2, pList, minDist);
                fillList.addAll(pList);
            }
        }

        return fillList;
    }

    /**
     * Adds floor(d / minDist) interior points at fractions i / numPoints of the segment, then
     * truncates them to int. For (0,0) to (3,0), numPoints is 7 and the x values 0.43 to 2.57
     * become 0,0,1,1,2,2, so repeated pixels are expected. Endpoints are not added.
     */
    private static void interpolateAwtPointsEvenly(Point p1, Point p2, List<Point> pointList, float minDist) {
        double distance = p1.distance(p2);
        int numPoints = (int) Math.floor(distance / minDist) + 1;

        for (int i = 1; i < numPoints; i++) {
            Point pMedium = new Point();
            pMedium.x = (int) ((i * p2.getX() + (numPoints - i) * p1.getX()) / numPoints);
            pMedium.y = (int) ((i * p2.getY() + (numPoints - i) * p1.getY()) / numPoints);

            pointList.add(pMedium);
        }
    }

    /**
     * Adds numPoints - 1 interior points spaced d / numPoints apart, which is always below
     * MIN_DISTANCE. A segment 2.5 times MIN_DISTANCE long gets two points, at 1/3 and 2/3. A
     * segment shorter than MIN_DISTANCE gets none. z comes from p1, and the endpoints are not
     * added.
     */
    public static void interpolatePointsEvenly(PivotPoint p1, PivotPoint p2, List<PivotPoint> pointList) {
        double distance = p1.distance(p2);
        int numPoints = (int) Math.floor(distance / LyriaRTConfigUtil.MIN_DISTANCE.floatValue()) + 1;

        for (int i = 1; i < numPoints; i++) {
            PivotPoint pMedium = new PivotPoint();
            pMedium.setX((i * p2.getX() + (numPoints - i) * p1.getX()) / numPoints);
            pMedium.setY((i * p2.getY() + (numPoints - i) * p1.getY()) / numPoints);
            pMedium.setZ(p1.getZ());

            pointList.add(pMedium);
        }
    }

    /**
     * Recursive midpoint subdivision. Halves are split until a piece is shorter than MIN_DISTANCE,
     * and the points are added in order from p1 to p2. A segment longer than MAX_DISTANCE gets no
     * points at all. This differs from interpolatePointsEvenly: the result here has 2^k - 1
     * points.
     */
    public static void interpolatePoints(PivotPoint p1, PivotPoint p2, List<PivotPoint> pointList) {

        double distance = p1.distance(p2);
        if (distance < LyriaRTConfigUtil.MIN_DISTANCE.floatValue() || distance > LyriaRTConfigUtil.MAX_DISTANCE.floatValue()) {
            return;
        }

        PivotPoint pMedium = new PivotPoint();
        pMedium.setX((p1.getX() + p2.getX()) / 2.0);
        pMedium.setY((p1.getY() + p2.getY()) / 2.0);
        pMedium.setZ(p1.getZ());

        SetUtil.interpolatePoints(p1, pMedium, pointList);
        pointList.add(pMedium);
        SetUtil.interpolatePoints(pMedium, p2, pointList);
    }

    /**
     * Edge lengths including the closing edge, returned as {min, max, mean, sdev} from
     * StatisticUtil in that order. A single point yields one edge from the point to itself, and an
     * empty list fails at get(0).
     */
    public static double[] statisticsDistanceInContour(List<PivotPoint> pointList) {

        List<PivotPoint> list = new ArrayList<PivotPoint>(pointList);
        list.add(pointList.get(0));
        Double distances[] = new Double[list.size() - 1];

        for (int i = 0; i < list.size() - 1; i++) {
            PivotPoint p1 = list.get(i);
            PivotPoint p2 = list.get(i + 1);

            distances[i] = p1.distance(p2);
        }

        return new double[]{StatisticUtil.min(distances), StatisticUtil.max(distances), StatisticUtil.mean(distances), StatisticUtil.sdev(distances)};
    }

    /**
     * Calcula o indice de Jaccard, medida de similaridade entre duas amostras
     * binarias
     */
    public static double jaccardIndex(boolean a[], boolean b[]) {

        int and = 0;
        int or = 0;
        for (int i = 0; i < a.length; i++) {
            and += a[i] && b[i] ? 1 : 0;
            or += (!a[i] && !b[i] ? 0 : 1);
        }

        return ((double) and / or);
    }

    /**
     * Scans every pixel of the box, maps it to contour coordinates, and counts it as {only in
     * cnt1, in both, only in cnt2}. Each counted pixel is painted half-transparent yellow, green
     * or red, the overlay is drawn over slice nivel, and the result is saved as a PNG. The cost is
     * width times height times the total vertex count of all contours.
     */
    public static int[] compareAreaImage(List<Contour> cnt1, List<Contour> cnt2, ProfileImageBox box, int nivel, String pacientName, File file) {

        int setResponse[] = new int[]{0, 0, 0};
        BufferedImage image = new BufferedImage(box.getDimension()[0], box.getDimension()[1], BufferedImage.TYPE_INT_ARGB);
        BufferedImage imgOrg = new BufferedImage(box.getDimension()[0], box.getDimension()[1], BufferedImage.TYPE_INT_ARGB);
        BufferedImage result = new BufferedImage(box.getDimension()[0], box.getDimension()[1], BufferedImage.TYPE_INT_ARGB);

        try {
            File dicomFile = (File) box.getFiles().get(nivel);
            // If reading the slice fails, imgOrg stays the blank image created above, so the PNG
            // shows the overlay alone.
            imgOrg = DicomUtils.getPixelDataAsBufferedImage(dicomFile);
        } catch (IOException ex) {
            Logger.getLogger(SetUtil.class.getName()).log(Level.SEVERE, null, ex);
        }

        boolean inside1, inside2;
        for (int i = 0; i < box.getDimension()[0]; i++) {
            for (int j = 0; j < box.getDimension()[1]; j++) {
                inside1 = false;
                inside2 = false;
                PivotPoint p = box.convertPixelToSizePoint(i, j, 0.0);
                // A pixel belongs to a side if it falls inside any of that side's outer contours;
                // overlapping contours on one side are not counted twice.
                for (Contour cnt : cnt1) {
                    inside1 = inside1 || isInsidePolygon(cnt.getPointsOuter(), p);
                }

                for (Contour cnt : cnt2) {
                    inside2 = inside2 || isInsidePolygon(cnt.getPointsOuter(), p);
                }

                if (inside1 && inside2) {
                    image.setRGB(i, j, ColorUtil.adjustTransparency(Color.GREEN, 0.5f).getRGB());
                    setResponse[1]++;

                } else if (inside1 && !inside2) {
                    image.setRGB(i, j, ColorUtil.adjustTransparency(Color.YELLOW, 0.5f).getRGB());
                    setResponse[0]++;
                } else if (!inside1 && inside2) {
                    image.setRGB(i, j, ColorUtil.adjustTransparency(Color.RED, 0.5f).getRGB());
                    setResponse[2]++;
                }
            }
        }

        try {
            Graphics g = result.getGraphics();

            g.drawImage(imgOrg, 0, 0, null);
            g.drawImage(image, 0, 0, null);
            // Any existing file is deleted before ImageIO writes the composed image.
            if (file.exists()) {
                file.delete();
            }
            ImageIO.write(result, "PNG", file);
        } catch (IOException ex) {
            Logger.getLogger(SetUtil.class.getName()).log(Level.SEVERE, null, ex);
        }

        return setResponse;
    }

    /**
     * Same per-pixel counts as compareAreaImage, in the same {only 1, both, only 2} order, without
     * building any image.
     */
    public static int[] compareArea(List<Contour> cnt1, List<Contour> cnt2, ProfileImageBox box) {

        int setResponse[] = new int[]{0, 0, 0};

        // With both sides empty no pixels are scanned. With one side empty the scan counts the
        // other side's pixels alone.
        if (cnt1.size() == 0 && cnt2.size() == 0) {
            return setResponse;
        }

        boolean inside1, inside2;
        for (int i = 0; i < box.getDimension()[0]; i++) {
            for (int j = 0; j < box.getDimension()[1]; j++) {
                inside1 = false;
                inside2 = false;
                PivotPoint p = box.convertPixelToSizePoint(i, j, 0.0);
                for (Contour cnt : cnt1) {
                    inside1 = inside1 || isInsidePolygon(cnt.getPointsOuter(), p);
                }

                for (Contour cnt : cnt2) {
                    inside2 = inside2 || isInsidePolygon(cnt.getPointsOuter(), p);
                }

                if (inside1 && inside2) {
                    setResponse[1]++;
                } else if (inside1 && !inside2) {
                    setResponse[0]++;
                } else if (!inside1 && inside2) {
                    setResponse[2]++;
                }
            }
        }

        return setResponse;
    }

    public static List<List<PivotPoint>> performSetOperation(SetOperation operation, List<PivotPoint> list1, List<PivotPoint> list2) {

        // Every output point takes z from list2's first point, so an empty list2 fails here. list1
        // is the Clipper subject and list2 the clip, which matters for DIFFERENCE.
        double z = list2.get(0).getZ();

        // STRICTLY_SIMPLE asks Clipper for output polygons without touching or self-intersecting
        // parts. Both paths are added as closed.
        DefaultClipper cp = new DefaultClipper(Clipper.STRICTLY_SIMPLE);
        cp.addPath(convertPath(list1), Clipper.PolyType.SUBJECT, true);
        cp.addPath(convertPath(list2), Clipper.PolyType.CLIP, true);

        Clipper.ClipType type = null;

        switch (operation) {
            case UNION:
                type = Clipper.ClipType.UNION;
                break;
            case DIFFERENCE:
                type = Clipper.ClipType.DIFFERENCE;
                break;
            case INTERSECION:
                type = Clipper.ClipType.INTERSECTION;
                break;
            case SYMMETRICDIFFERENCE:
                type = Clipper.ClipType.XOR;
                break;
            default:
                break;
        }

        // Clipper fills rst with outer boundaries and holes alike as separate paths, with no
        // parent links.
        Paths rst = new Paths();
        cp.execute(type, rst);

        return convertPathToList(rst, z);
    }

    /**
     * Undoes the x1000 scaling and attaches z. Each path is then densified with maxLimit set,
     * because Clipper returns only corner vertices and long straight edges would otherwise have no
     * intermediate points.
     */
    private static List<List<PivotPoint>> convertPathToList(Paths rst, double z) {

        List<List<PivotPoint>> result = new ArrayList<List<PivotPoint>>();

        for (Path pg : rst) {
            List<PivotPoint> list = new ArrayList<PivotPoint>();
            for (LongPoint ip : pg) {
                list.add(new PivotPoint(1.0 * ip.getX() / constante, 1.0 * ip.getY() / constante, z));
            }

            list = fillPointsPolyline(list, true);
            result.add(list);
        }

        return result;
    }

    /**
     * Multiplies by 1000 and rounds to the nearest integer for Clipper; z is dropped.
     */
    public static Path convertPath(List<PivotPoint> points) {

        Path path = new Path(points.size());
        for (PivotPoint p : points) {
            path.add(new LongPoint(Math.round(p.getX() * constante), Math.round(p.getY() * constante)));
        }
        return path;
    }

    public static List<Polygon> convertList(List<List<PivotPoint>> points) {

        List<Polygon> result = new ArrayList<Polygon>();

        for (List<PivotPoint> lpoints : points) {
            result.add(convert(lpoints));
        }

        return result;

    }

    /**
     * Casts each coordinate to int, which truncates towards zero (3.9 becomes 3, -2.7 becomes -2)
     * and drops z.
     */
    public static Polygon convert(List<PivotPoint> points) {

        Polygon p = new Polygon();

        for (PivotPoint pg : points) {
            p.addPoint((int) pg.getX(), (int) pg.getY());
        }

        return p;
    }

    /**
     * Demo. It draws two overlapping triangles, then the result of each SetOperation in its own
     * panel of a 2x3 grid. The five images leave one cell empty, and each result polygon gets a
     * random colour.
     */
    public static void main(String[] args) {

        List<PivotPoint> list1 = new ArrayList<PivotPoint>();
        list1.add(new PivotPoint(0, 0, 0));
        list1.add(new PivotPoint(20, 20, 0));
        list1.add(new PivotPoint(0, 40, 0));

        List<PivotPoint> list2 = new ArrayList<PivotPoint>();
        list2.add(new PivotPoint(10, 20, 0));
        list2.add(new PivotPoint(40, 40, 0));
        list2.add(new PivotPoint(40, 0, 0));

        BufferedImage imgs[] = new BufferedImage[5];

        for (int i = 0; i < imgs.length; i++) {
            imgs[i] = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        }

        JPanel panel = new JPanel(new GridLayout(2, 3));

        JLabel p = new JLabel(new ImageIcon(imgs[0]));
        Graphics g = imgs[0].getGraphics();
        g.setColor(Color.red);
        g.drawPolygon(convert(list1));
        g.setColor(Color.green);
        g.drawPolygon(convert(list2));

        panel.add(p);

        int pos = 1;
        Random rand = new Random();

        for (SetOperation op : SetOperation.values()) {
            p = new JLabel(new ImageIcon(imgs[pos]));
            g = imgs[pos].getGraphics();

            List<List<PivotPoint>> result = SetUtil.performSetOperation(op, list1, list2);

            float r1;
            float g1;
            float b1;
            for (Polygon polygon : convertList(result)) {

                r1 = rand.nextFloat();
                g1 = rand.nextFloat();
                b1 = rand.nextFloat();

                g.setColor(new Color(r1, g1, b1));
                g.drawPolygon(polygon);
            }
            p.revalidate();
            p.repaint();

            panel.add(p);
            pos++;
        }

        // The dialog blocks until it is closed, and System.exit then ends the JVM.
        JOptionPane.showMessageDialog(null, panel);
        System.exit(0);

        PivotPoint p1 = new PivotPoint(5, 5, 0);
        PivotPoint p2 = new PivotPoint(1, 1, 0);

        ArrayList pList = new ArrayList<PivotPoint>();
        SetUtil.interpolatePointsEvenly(p1, p2, pList);

        System.out.println(pList);

        System.exit(0);
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < 10; i++) {
            list.add(i + "");
        }

        ListIterator<String> it = list.listIterator();
        it.hasNext();
        for (int i = 4; i < 7; i++) {
            list.remove(i);
            System.out.println(list);
        }
    }
}
