package br.com.jalnomex.lyria.config;

import java.text.DecimalFormat;

/**
* Represents a dose filter design object, using an X-Y table to hold dose
* correction factors.
*/

public class DoseTable {
	
	/**
	 * x and y must be ascending. m is indexed as m[xIndex][yIndex].
	 */
	private double[] x;
	private double[] y;
	private double[][] m;
	
	public final static double SCP = 0.0;
	public final static double SC = 10.0;
	public final static double SP = 20.0;
	
	public DoseTable() { }
	
	/**
	 * The arrays are kept by reference, so later changes made by the caller show up in lookups.
	 */
	public void setData(double[] x, double[] y, double[][] m) {
		this.x = x;
		this.y = y;
		this.m = m;
	}
	
	/** Returns the X-Y table dose correction factor for the given values,
	 * clamped to the table range
	 */
	public double getValue(double valX, double valY) {
		int i = 0; 
		int j = 0;
		
		valX = valX < x[0] ? x[0] : valX;
		valX = valX > x[x.length - 1] ? x[x.length - 1] : valX;
		// Finds the first i in 1..length-1 with valX <= x[i]. For x={0,10,20} and valX=15, i=2.
		for (i = 1; i < x.length; i++) {
			if (valX <= x[i]) {
				break;
			}
		}

		valY = valY < y[0] ? y[0] : valY;
		valY = valY > y[y.length - 1] ? y[y.length - 1] : valY;
		// j is the upper bracketing column, and y is not interpolated. For y={0,5} and valY=3,
		// column 1 is used.
		for (j = 1; j < y.length; j++) {
			if (valY <= y[j]) {
				break;
			}
		}
		
		// Returned when i or j falls outside m, for example when x has a single entry.
		double weight = 0.01;
	
		try {
			// linear interpolation along x
			weight = m[i - 1][j] + (valX - x[i - 1]) * (m[i][j] - m[i - 1][j]) / (x[i] - x[i - 1]);
		} catch( ArrayIndexOutOfBoundsException e) {
			// Do nothing, let the default weight value be used.
		}

		return weight;
	}

	public void printData() {
		System.out.print("XXXXXXX  ");
		DecimalFormat df = new DecimalFormat("-000.00;+000.00");
		for (int i = 0; i < y.length; i++) {
			System.out.format("%s  ", df.format(y[i]));
		}
		System.out.println("");
		// Rows are prefixed with x[i], so x needs at least m.length entries.
		for (int i = 0; i < m.length; i++) {
			System.out.format("%s  ", df.format(x[i]));
			for (int j = 0; j < m[i].length; j++) {
				System.out.format("%s  ", df.format(m[i][j]));
			}
			System.out.println("");
		}
		System.out.println("");
	}
}
