/*
 * Reads dose tables from files under the working directory and turns each into a DoseTable through
 * setData(x, y, m), where m[i][j] holds the value for x[i] and y[j]. Tab-separated files in cfg go
 * through parseData. The .ASC files in rtData/0 go through parseDataASC, which splits them into
 * measurement blocks keyed by Info; each reader sorts the blocks by field size, then depth, and
 * lays them out on a grid. Every method reads its file from scratch, and there is no caching or
 * shared state.
 */
package br.com.jalnomex.lyria.config;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

public class LyriaRTDosisConfig {

	/**
	 * A missing file throws FileNotFoundException carrying its absolute path; an existing file
	 * goes straight to parseData.
	 */
	public static DoseTable readTMRTable() throws FileNotFoundException {
		File file = new File("cfg", "TMR.txt");
		if(!file.exists()) {
			throw new FileNotFoundException(file.getAbsolutePath().toString());
		}
		return parseData(readFile(file));
	}
	/**
	 * Tries a fixed set of areas and skips missing files, so the map may be empty; each table is
	 * keyed by its area, for example OA10.txt under 10.
	 */
	public static Map<Integer, DoseTable> readFOATable() throws FileNotFoundException { 
		int[] areaArray = {  5,  10,  15,  20,  25,  30,  40};
		Map<Integer, DoseTable> mapOA = new HashMap<>();
		for (int area : areaArray) {
			File file = new File("cfg", "OA"+area+".txt");
			if(!file.exists()) {
				continue;
			}
	        mapOA.put(area, parseData(readFile(file)));
		}
	    return mapOA;
    }
	public static DoseTable readSCPTable() throws FileNotFoundException { 
		File file = new File("cfg", "SCP.txt");
		if(!file.exists()) {
			throw new FileNotFoundException(file.getAbsolutePath().toString());
		}
	    return parseData(readFile(file));
    }
	public static DoseTable readPDDTable() throws FileNotFoundException { 
		File file = new File("rtData/0", "P06_Open_PDP.ASC");
		if(!file.exists()) {
			throw new FileNotFoundException(file.getAbsolutePath().toString());
		}
		// Info does not override equals or hashCode, so each block is its own key even when two
		// blocks carry the same values.
		Map<Info, List<String>> map = parseDataASC(readFile(file));
		double[] x = new double[map.size()];
		Info[] infoArray = map.keySet().toArray(new Info[0]);
		Arrays.sort(infoArray);
		// Each row is one block's field size and each column one point; the column axis and its
		// length come from the first sorted block.
		double[] y = new double[infoArray[0].getPoints()];
		double[][] m = new double[x.length][y.length];
		for (int i = 0; i < infoArray.length; i++) {
			x[i] = infoArray[i].getFieldSize();
			List<String> data = map.get(infoArray[i]);
			for (int j = 0; j < data.size(); j++) {
				String med = data.get(j).trim();
				// The first and last characters of each trimmed line are dropped and the rest
				// split on single spaces; for inner text "0 0 15 98.5", y gets 15 and m gets 98.5.
				String[] medArr = med.substring(1,med.length()-1).split(" ");
				if (i == 0) {
					// Only the first block fills the axis, and later blocks reuse it.
					y[j] = Double.parseDouble(medArr[2]);
				}
				m[i][j] = Double.parseDouble(medArr[3]);
			}
		}
		DoseTable table = new DoseTable();
		table.setData(x, y, m);
	    return table;
    }
	/**
	 * Builds one table per field size, with a row per depth and a column per point across the
	 * first half of each profile.
	 */
	public static Map<Integer, DoseTable> readOATable() throws FileNotFoundException { 
		File file = new File("rtData/0", "P06_Open_Crossline.ASC");
		if(!file.exists()) {
			throw new FileNotFoundException(file.getAbsolutePath().toString());
		}
		Map<Info, List<String>> map = parseDataASC(readFile(file));
		Info[] infoArray = map.keySet().toArray(new Info[0]);
		Arrays.sort(infoArray);
		// Counts the blocks sharing the smallest field size; every table is given that many rows,
		// for example three depths there give three rows per table.
		int cont = 1;
		for (int i = 1; i < infoArray.length; i++) {
			if (infoArray[0].getFieldSize() == infoArray[i].getFieldSize()) {
				cont++;
			}
		}
		Map<Integer, DoseTable> doseTableList = new HashMap<>();
		{
			double[] x = new double[cont];
			// (points+1)/2 keeps the first half of the profile, rounding up: 41 points give 21
			// columns.
			double[] y = new double[(infoArray[0].getPoints()+1)/2];
			double[][] m = new double[x.length][y.length];
			// ii is the row within the current table; setting it to -1 at a group change lets the
			// loop increment start the next table at row 0.
			for (int i = 0, ii = 0; i < infoArray.length; i++,ii++) {
				x[ii] = infoArray[i].getDepth();
				List<String> data = map.get(infoArray[i]);
				for (int j = 0; j < y.length; j++) {
					String med = data.get(j).trim();
					String[] medArr = med.substring(1,med.length()-1).split(" ");
					if (ii == 0) {
						y[j] = Double.parseDouble(medArr[0]);
					}
					m[ii][j] = Double.parseDouble(medArr[3]);
				}
				// The last block has no successor to compare with, so the loop stops here and the
				// final table is stored after it.
				if (i == infoArray.length-1) {
					break;
				}
				// a new field size starts a new table
				if (infoArray[i+1].getFieldSize() != infoArray[i].getFieldSize()) {
					DoseTable table = new DoseTable();
					table.setData(x, y, m);
					doseTableList.put(infoArray[i].getFieldSize(), table);
					x = new double[cont];
					y = new double[(infoArray[i+1].getPoints()+1)/2];
					m = new double[x.length][y.length];
					ii = -1;
				}
			}
			DoseTable table = new DoseTable();
			table.setData(x, y, m);
			// The last group's table is keyed by the field size of the final sorted block.
			doseTableList.put(infoArray[infoArray.length-1].getFieldSize(), table);
		}
		
	    return doseTableList;
	}
	/**
	 * Puts every block in one table, a row per sorted block with its depth as x, with shorter
	 * profiles centred within the longest.
	 */
	public static DoseTable readOADiagonalTable() throws FileNotFoundException { 
		File file = new File("rtData/0", "P06_Diagonal.ASC");
		if(!file.exists()) {
			throw new FileNotFoundException(file.getAbsolutePath().toString());
		}
		Map<Info, List<String>> map = parseDataASC(readFile(file));
		double[] x = new double[map.size()];
		Info[] infoArray = map.keySet().toArray(new Info[0]);
		Arrays.sort(infoArray);
		// Column count comes from the last sorted block, the largest field size at the greatest
		// depth: 61 points give 31 columns.
		double[] y = new double[(infoArray[infoArray.length-1].getPoints()+1)/2];
		double[][] m = new double[x.length][y.length];
		for (int i = 0; i < infoArray.length; i++) {
			x[i] = infoArray[i].getDepth();
			List<String> data = map.get(infoArray[i]);
			// Centres shorter profiles: with 61 points at the end and 41 here, diff is 10, so this
			// block's 21 half-profile values fill columns 10 to 30.
			int diff = (infoArray[infoArray.length-1].getPoints() - infoArray[i].getPoints()) / 2;
			for (int j = 0; j < (data.size()+1)/2; j++) {
				String med = data.get(j).trim();
				String[] medArr = med.substring(1,med.length()-1).split(" ");
				// A column's coordinate comes from the first block that reaches it, with 0 taken
				// as unset.
				if (y[j+diff] == 0) {
					y[j+diff] = Double.parseDouble(medArr[0]);
				}
				m[i][j+diff] = Double.parseDouble(medArr[3]);
			}
		}
		DoseTable table = new DoseTable();
		table.setData(x, y, m);
	    return table;
	}
	
	
	/**
	 * Reads every line into memory and closes the scanner afterwards.
	 */
	private static List<String> readFile(File file) throws FileNotFoundException {
		Scanner sc = new Scanner(file);
		List<String> lineList = new ArrayList<>();
		while(sc.hasNextLine()) {
			lineList.add(sc.nextLine());
		}
		sc.close();
        return lineList;
    }
	
	/**
	 * The first line is a header whose first cell is skipped; each later line gives an x value
	 * from its first cell and the matrix row from the cells after it, and cells missing from a row
	 * stay 0.
	 */
	private static DoseTable parseData(List<String> data) {
		double[] x = new double[data.size()-1];
		String[] head = data.get(0).split("\t");
		double[] y = new double[head.length-1];
		double[][] m = new double[x.length][y.length];
		for (int i = 1; i < head.length; i++) {
			String wrd = head[i].trim().toUpperCase();
			// Parses the text after the first X and multiplies by 10, so "10x10" gives 100; with
			// no X, indexOf returns -1 and the whole cell is parsed.
			y[i-1] = Double.parseDouble(wrd.substring(wrd.indexOf("X")+1))*10;
		}
		for (int i = 1; i < data.size(); i++) {
			head = data.get(i).split("\t");
			// A first cell of 2.5 becomes x = 25.
			x[i-1] = Double.parseDouble(head[0].trim())*10;
			for (int j = 1; j < head.length; j++) {
				m[i-1][j-1] = Double.parseDouble(head[j].trim());
			}
		}
		DoseTable table = new DoseTable();
		table.setData(x,y,m);
		return table;
	}
	/**
	 * Blocks run from $STOM to $ENOM. An empty line is not taken as a header or metadata line.
	 */
	private static Map<Info,List<String>> parseDataASC(List<String> data) {
		int num = 0;
		// The count starts after the sixth character, so "$NUMS 3" gives 3; it is only printed and
		// does not limit how many blocks are read.
		if (data.get(0).contains("$NUMS")) {
			num = Integer.parseInt(data.get(0).substring(6));
			System.out.format("Reading %d tables\n", num);
		}
		int inPos = -1;
		Map<Info,List<String>> blockMap = new HashMap<>();
		Info info = null;
		for (int i = 1; i < data.size(); i++) {
			String str = data.get(i);
			if (str.contains("$STOM")) {
				inPos = i+1;
				info = new Info();
			}
			else if (str.contains("$ENOM")) {
				// Stores the lines from the current start position up to this marker under the
				// block's Info.
				blockMap.put(info,new ArrayList<>(data.subList(inPos, i)));
			}
			else if (str.contains("%FLSZ")) {
				// Takes the text between the first space and the first '*', so "%FLSZ 100*100"
				// gives 100.
				info.setFieldSize(Integer.parseInt(str.substring(str.indexOf(" ")+1, str.indexOf("*"))));//FLSZ
			}
			else if (str.contains("%PNTS")) {
				info.setPoints(Integer.parseInt(str.substring(str.indexOf(" ")+1)));//PNTS
			}
			else if (str.contains("%DPTH")) {
				info.setDepth(Integer.parseInt(str.substring(str.indexOf(" ")+1)));//DPTH
			}
			// Runs after the chain above, so a %FLSZ, %PNTS or %DPTH line also moves the start;
			// block data begins after the last line starting with a space, '#' or '%'.
			if (!str.isEmpty() && (str.charAt(0) == ' ' || str.charAt(0) == '#' || str.charAt(0) == '%')) {
				inPos = i+1;
			}
		}
		return blockMap;
	}
	/**
	 * Sort key for ASC blocks: field size first, then depth, both ascending. Only fieldSize,
	 * points and depth are filled by the parser.
	 */
	private static class Info implements Comparable<Info> {

		private int fieldSize;

		private String opd;

		private int points;

		private int step;

		private int ssd;

		private int depth;

		public Info() {
			
		}

		/**
         * @return the fieldSize
         */
        public int getFieldSize() {
        	return fieldSize;
        }

		/**
         * @param fieldSize the fieldSize to set
         */
        public void setFieldSize(int fieldSize) {
        	this.fieldSize = fieldSize;
        }

		/**
         * @return the opd
         */
        public String getOpd() {
        	return opd;
        }

		/**
         * @param opd the opd to set
         */
        public void setOpd(String opd) {
        	this.opd = opd;
        }

		/**
         * @return the points
         */
        public int getPoints() {
        	return points;
        }

		/**
         * @param points the points to set
         */
        public void setPoints(int points) {
        	this.points = points;
        }

		/**
         * @return the step
         */
        public int getStep() {
        	return step;
        }

		/**
         * @param step the step to set
         */
        public void setStep(int step) {
        	this.step = step;
        }

		/**
         * @return the ssd
         */
        public int getSsd() {
        	return ssd;
        }

		/**
         * @param ssd the ssd to set
         */
        public void setSsd(int ssd) {
        	this.ssd = ssd;
        }

		/**
         * @return the depth
         */
        public int getDepth() {
        	return depth;
        }

		/**
         * @param depth the depth to set
         */
        public void setDepth(int depth) {
        	this.depth = depth;
        }

		@Override
        public int compareTo(Info o) {
            // Ascending by field size, with depth breaking ties.
            int sComp = new Integer(getFieldSize()).compareTo(new Integer(o.getFieldSize()));
            if (sComp != 0) {
            	return sComp;
            }
            return new Integer(getDepth()).compareTo(new Integer(o.getDepth()));
        }
	}

	/**
	 * Loads the ASC tables and prints values from the off-axis table keyed 400 next to the
	 * diagonal table.
	 */
	public static void main(String[] args) throws FileNotFoundException {
		readPDDTable();
		Map<Integer, DoseTable> tablesOA = readOATable();
		DoseTable oaDiag = readOADiagonalTable();
		System.out.println(oaDiag.getValue(15, 0));
		System.out.println("-------------------------");
		DoseTable oa = tablesOA.get(400);
		// Runs x1 from 0 down to -300 in steps of 20, giving 16 points.
		for (int i = 0,j = 0; i >= -300; i-=20,j++) {
			int x1 = i;
			double y1 = oa.getValue(15, x1);
			// For x1 = -100: (80000*10000 - 100000000) / 1600000000 = 0.4375, so x2 = 87.5.
			double s = 80000.0*x1*x1 - (double) x1*x1*x1*x1;
			s /= 1600000000;
			double x2 = 200*s;
			double y2 = oaDiag.getValue(15, -x2);
			System.out.format(Locale.ENGLISH, "A%d = (%d,0,%.2f) B%d = (%.2f,%.2f,%.2f)\n",j,x1,y1,j,x2,x2,y2);
		}
	}
}
