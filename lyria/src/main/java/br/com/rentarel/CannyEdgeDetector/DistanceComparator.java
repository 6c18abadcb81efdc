/*
 * Pluggable cost between two elements; TSClassificator sums it along the cheapest warping path.
 */
package br.com.rentarel.CannyEdgeDetector;

public interface DistanceComparator<T> {
    public double distance(T a, T b);
}
