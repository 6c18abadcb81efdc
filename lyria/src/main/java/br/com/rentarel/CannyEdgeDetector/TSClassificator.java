/*
 * Computes a dynamic time warping distance between two sequences inside a Sakoe-Chiba band, using
 * a caller-supplied element cost. solve allocates an (N+1)x(M+1) table, fillMatrixMatrix marks
 * in-band cells -1 (not yet computed) and the rest Double.MAX_VALUE (unreachable), and dtw fills
 * the needed -1 cells by memoised recursion from the bottom-right corner. The table is a field, so
 * printMatrix only shows something after solve, and each solve rebuilds it.
 */
package br.com.rentarel.CannyEdgeDetector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TSClassificator<T> {

    private double[][] matrix;
    private int falsePositive = 0;
    private int sakoeChibaBand = 30;
    private List<T> lineA;
    private List<T> lineB;
 
    private DistanceComparator<T> comparator;
     
    public TSClassificator(List<T> lineA, List<T> lineB, DistanceComparator<T> comparator) {
        this.lineA=lineA;
        this.lineB=lineB;
        this.comparator=comparator;
    }
     
    public double solve() {
        matrix = new double[lineA.size()+1][lineB.size()+1];
        fillMatrixMatrix();
        // fill the memo on growing prefixes first to keep the recursion shallow
        for(int i=10; i>0;i--) {
            dtw(lineA, lineA.size()/i, lineB, lineB.size()/i);
        }
        return dtw(lineA, lineA.size(), lineB, lineB.size());
    }
 
     
    private void fillMatrixMatrix() {
        int N = lineA.size(), M = lineB.size();
        // With N = M = 100, T = 30*99/100 = 29 by integer division.
        int T = sakoeChibaBand * (N <= M ? N - 1 : M) / 100;
        Arrays.fill(matrix[0], Double.MAX_VALUE);
        
        for (int i = 1; i < matrix.length; i++) {
            // Row i allows columns from the diagonal shifted by -T to +T, clamped to 1..M: for N =
            // M = 100, row 50 allows 21 to 79. Column 0 is never in band.
            int minPossibleValue = (int) Math.floor(1.0 * (M - T) / (N - T) * (i - T));
            minPossibleValue = minPossibleValue <= 0 ? 1 : minPossibleValue;
            int maxPossibleValue = (int) Math.ceil(1.0 * (M - T) / (N - T) * i + T);
            maxPossibleValue = maxPossibleValue > M ? M : maxPossibleValue;

            int negativeNumber = 0;
            for (int j = 0; j < matrix[0].length; j++) {
                if (j >= minPossibleValue && j <= maxPossibleValue) {
                    matrix[i][j] = -1.0;
                    negativeNumber++;
                } else {
                    matrix[i][j] = Double.MAX_VALUE;
                }
            }
            if (negativeNumber == 0)
            	System.out.println("Matrix Incompleat:" + i +" ,type" + lineA);
        }       
        matrix[0][0] = 0.0d;
    }
     
    private double dtw(List<T> a, int i, List<T> b, int j) {
        // Any value but -1 is final, so the origin (0) and out-of-band cells end the recursion; a
        // computed cost of exactly -1 would be recomputed.
        if  (matrix[i][j] != -1) {
            return matrix[i][j];
        }
         
        T ta = a.get(i-1);
        T tb = b.get(j-1);
         
        matrix[i][j] = comparator.distance(ta, tb) + Math.min( dtw(a, i-1, b, j-1), 
                                Math.min(   dtw(a, i, b, j-1), 
                                            dtw(a, i-1, b, j))
                    );
         
        return matrix[i][j];
         
    }
    public void printMatrix() {
    	for (int i = 0 ; i < matrix.length ; i++) {
    		for (int j = 0 ; j < matrix[0].length ; j++) {
    			if (matrix[i][j] != Double.MAX_VALUE) {
    				// In-band cells never reached from the end corner are still -1 and print as
    				// -1.000.
    				System.out.format("%06.3f |",matrix[i][j]);
    			} else {
    				System.out.print("  inf  |");
    			}
    		}
    		System.out.println();
    	}
    }
     
    public static void main(String[] args) {
         
        List<Integer> l1 = new ArrayList<Integer>();
        List<Integer> l2 = new ArrayList<Integer>();
         
        // Same-index pairs differ by 1 and no pair differs by less, so the 100-cell diagonal path
        // gives distance 100.0.
        for (int i=0; i< 100; i++) {
            l1.add((int)(10*i));
            l2.add(10*i+1);
        }
         
        TSClassificator<Integer> c  = new TSClassificator<Integer>(l1, l2, new DistanceComparator<Integer>() {
			
			@Override
			public double distance(Integer a, Integer b) {
				return Math.abs(a-b);
			}
		});
         
        System.out.println("distance: " + c.solve());
        c.printMatrix();
    }
  
}
