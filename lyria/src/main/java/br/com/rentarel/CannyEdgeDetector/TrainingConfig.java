/*
 * Compares contours from several RT structure sets against a reference set over one CT series and
 * renders overlays of the results. main builds one ProfileImageBox from the CT folder, loads the
 * reference set and each listed set onto that box, and scores every same-named ROI on every slice
 * level present in either set with a Jaccard index. Scores collect in a map keyed by reference
 * ROI, then level, then compared set. A second pass averages each level's scores and hands the
 * sets with positive scores to generateImage, which draws the CT slice with each set's outline
 * through plotContours. main2 and addFiles form a separate path that rewrites one tag in every
 * DICOM file under a folder.
 */
package br.com.rentarel.CannyEdgeDetector;

import br.com.sellefen.lyria.dvd.GUILog;
import br.com.jalnomex.dicom.DicomRTStructureManager;
import br.com.jalnomex.lyria.config.LyriaConfig;
import br.com.jalnomex.lyria.config.LyriaLanguage;
import br.com.jalnomex.lyria.dicom.utils.DicomUtils;
import br.com.jalnomex.lyria.rt.Contour;
import br.com.jalnomex.lyria.rt.PivotPoint;
import br.com.jalnomex.lyria.utils.SetUtil;
import br.com.jalnomex.lyria.viewer.image.ProfileImageBox;
import br.com.jalnomex.utils.ColorUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class TrainingConfig {

    public static void main(String[] args) throws IOException {
        try {
            // Language files load first; on failure a dialog shows the message and main stops
            // before any DICOM work.
            LyriaConfig.setDefaultOS(0);
            LyriaLanguage.loadLanguage();
          } catch (Exception e) {
            String message = "Error loading language configuration files.\n" + e.getMessage();
            JOptionPane.showMessageDialog(null, message, "Lyria PACS - " + "Error",  JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
            return;
          }
        GUILog.init();

    	String ct = "C:\\Users\\user\\Downloads\\export-24_10_20\\export-5a0928ba\\archive\\5a0928ba\\67869118";
    	Vector<File> ctVector = new Vector<File>();
    	// The CT path must be an existing directory, since listFiles returns null otherwise.
    	for (File file : new File(ct).listFiles()) {
    		ctVector.add(file);
    	}
    	// The header is the highest slice's: ctBox shows that slice first and takes its header,
    	// which must be the one its slice positions are measured from.
    	DicomObject dicomHeader = null;
    	for (File file : ctVector) {
    		DicomObject d = DicomUtils.getDicomObject(file);
    		// Ties keep the file met first, and listFiles gives no fixed order.
    		if (dicomHeader == null || d.getDoubles(Tag.ImagePositionPatient)[2] > dicomHeader.getDoubles(Tag.ImagePositionPatient)[2])
    			dicomHeader = d;
    	}
    	String rtStruct = "C:\\Users\\user\\Downloads\\export-24_10_20\\export-5a0928ba\\archive\\5a0928ba\\2f2c9ca6\\2f2c9ca6";
    	DicomObject rtStructDicom = DicomUtils.getDicomObject(new File(rtStruct));
    	System.out.println("---"+rtStructDicom.getString(524312));
    	String path_c = "C:\\Users\\user\\Downloads\\export-24_10_20";
    	
    	// Names of files under path_c, each holding a structure set compared with the reference
    	// m1.
    	String arr[] = {"27", "30", "61", "62", "67", "70", "71", "76", "80", "82", "84"};
    	ProfileImageBox ctBox = new ProfileImageBox(ctVector, ProfileImageBox.SliceOrientation.AXIAL, dicomHeader);
    	// Every manager is built on the same ctBox, so all contours map onto one pixel grid.
    	DicomRTStructureManager m1 = new DicomRTStructureManager(rtStructDicom, ctBox);
    	   System.out.println("M1");
    	// Seeded with every ROI m1 reports having data, which the map.get(roi1) calls below rely
    	// on.
    	Map<DicomRTStructureManager.ROI, Map<Integer, Map<DicomRTStructureManager, Double>>> map = new HashMap<>();
    	for(DicomRTStructureManager.ROI roi : m1.getElementsWithData()) {
    		map.put(roi, new HashMap<>());
    	}
    	for (int i = 0 ; i < arr.length; i++) {
    		String path = arr[i];
    		
    		DicomObject dcm = DicomUtils.getDicomObject(new File(path_c,path));
    		DicomRTStructureManager m2 = new DicomRTStructureManager(dcm, ctBox);
    		System.out.println(new File(path_c,path));
    		List<Integer> list =new ArrayList<>();
	    	for(DicomRTStructureManager.ROI roi1 : m1.getElementsWithData()) {
	    		for (DicomRTStructureManager.ROI roi2 : m2.getElementsWithData()) {
	    			// ROIs pair by exact name; the ROI named BODY is never scored.
	    			if (roi1.getRoiName().equals(roi2.getRoiName()) && !roi1.getRoiName().equals("BODY")) {
	    				Map<Integer, List<Contour>> contourPoints1 = m1.getAllPlotPoints(roi1);
	    				Map<Integer, List<Contour>> contourPoints2 = m2.getAllPlotPoints(roi2);
	    				// Union of slice levels, so a level contoured in only one set is still
	    				// scored against an empty list.
	    				Set<Integer> keys = new HashSet<>(contourPoints1.keySet());
	    				keys.addAll(contourPoints2.keySet());
	    				System.out.println("roi: "+ roi1.getRoiName());
	    				ArrayList<Integer> keysList =  new ArrayList<>(keys);
	    				Collections.sort(keysList);
	    				for (int nivel : keysList) {
	    					List<Contour> nivelPoints1 = contourPoints1.get(nivel);
	    					if (nivelPoints1==null)
	    						nivelPoints1 = new ArrayList<>();
	    					List<Contour> nivelPoints2 = contourPoints2.get(nivel);
	    					if (nivelPoints2==null)
	    						nivelPoints2 = new ArrayList<>();
	    					int [] areaAnalysis = SetUtil.compareArea(nivelPoints1, nivelPoints2, ctBox);
	    					// Jaccard index: shared area over the union of both areas
	    					double jcdArea = 1.0 * (areaAnalysis [1]) / ( areaAnalysis [0] + areaAnalysis [1] + areaAnalysis [2]);
	    					System.out.println(nivel+";"+areaAnalysis[0]+";"+areaAnalysis[1]+";"+areaAnalysis[2]);
	    					if (!map.get(roi1).containsKey(nivel)) 	map.get(roi1).put(nivel, new HashMap<>());
	    					// Entries are keyed by the manager object m2, so each compared file
	    					// gets its own score per level.
	    					map.get(roi1).get(nivel).put(m2, jcdArea);
	    				}
	    	    	}
	    		}
	    	}
    	}
    	for (Map.Entry<DicomRTStructureManager.ROI, Map<Integer, Map<DicomRTStructureManager, Double>>> entry : map.entrySet()) {
    		DicomRTStructureManager.ROI key = entry.getKey();
    		Map<Integer, Map<DicomRTStructureManager, Double>> value = entry.getValue();
    		System.out.println("ROI: "+ key.getRoiName());

        	for (Map.Entry<Integer, Map<DicomRTStructureManager, Double>> entry1 : value.entrySet()) {
        		Integer key1 = entry1.getKey();
        		Map<DicomRTStructureManager, Double> value1 = entry1.getValue();
        		boolean printar = true;
        		if (printar) {
        			System.out.println(key1 +": ");
            		List<DicomRTStructureManager> list = new ArrayList<>();
            		double jc = 0.0;
            		
	            	for (Map.Entry<DicomRTStructureManager, Double> entry2 : value1.entrySet()) {
	            		String key2 = entry2.getKey().getDicomRTStructureFile().getCanonicalPath();
	            		Double value2 = entry2.getValue();
	            		// Zero scores skip the overlay and the sum but still count in the divisor
	            		// below; NaN passes this test.
	            		if (value2<=0) continue;
	            		System.out.println(value2+"-"+key2);
	            		list.add(entry2.getKey());
	            		jc+=value2;
	            	}
	            	jc = jc / value1.entrySet().size();
	            	// Scores 0.8, 0 and 0.6 average 1.4/3 ≈ 0.467, so the file name carries 467.
	            	generateImage(m1,list, key, key1, (int)Math.round(jc * 1000));
        		}
        		
           	}
    		
    	}
    }
    
	/**
	 * Writes roi_count_level_jaccard.png into the compare folder: the reference box's CT slice at
	 * that level, overlaid with the outline of the same-named ROI from each manager in c, drawn in
	 * that ROI's colour.
	 */
	public static void generateImage(DicomRTStructureManager m1, Collection<DicomRTStructureManager> c, DicomRTStructureManager.ROI roi, int nivel, int jaccard) {
		String path = "C:\\Users\\user\\Downloads\\compare3";
		File file = new File(path,String.format("%s_%d_%d_%d.png", roi.getRoiName(),
	            c.size(), nivel, jaccard));
		ProfileImageBox box = m1.getMainBox();
		
		BufferedImage image = new BufferedImage(box.getDimension()[0],box.getDimension()[1], BufferedImage.TYPE_INT_ARGB);
		Graphics g = image.getGraphics();
		
		BufferedImage ct = box.getImageWithFilter(nivel);
		g.drawImage(ct, 0, 0, null);
        for (DicomRTStructureManager dicomRTStructureManager : c) {
            DicomRTStructureManager.ROI selected = null;
            // Takes the first structure whose name matches; a manager without one adds nothing to
            // the image.
            for (DicomRTStructureManager.ROI roiS : dicomRTStructureManager.getStructures()) {
                if (roi.getRoiName().equals(roiS.getRoiName())) {
                	selected = roiS;
                	break;
                }
            }
            if (selected != null) {
                for (Contour cnt : dicomRTStructureManager.getPlotPoints(selected, nivel)) {
                    plotContours(null, g, cnt.getPointsOuter(), selected, 1.0f, 1.0f, false, box, selected.getColor());
                }
            }
        }
            // An older image with the same name is deleted first; write failures are logged, not
            // thrown.
            if (file.exists()) {
                file.delete();
            }
            try {
                ImageIO.write(image, "PNG", file);
            }
            catch (IOException ex) {
                Logger.getLogger(TrainingConfig.class.getName()).log(Level.SEVERE, null, ex);
            }
	}
	/**
	 * Converts contour coordinates to pixels by dividing by the box's spacing, then outlines the
	 * polygon and fills it only when fillContour is set.
	 */
	private static void plotContours(final Map<List<PivotPoint>, DicomRTStructureManager.ROI> map, final Graphics g, final List<PivotPoint> contourList, final DicomRTStructureManager.ROI item, final float stroke, final float transparency, final boolean fillContour, final ProfileImageBox box, final Color color) {
	    final int scale = 1;
	    Graphics2D gContour = (Graphics2D)g;
	    gContour.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	    gContour.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
	    gContour.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
	    List<Point> pointsPixelList = new ArrayList<>();
	    for (final PivotPoint pp : contourList) {
	      // With spacing 0.5, a point at x 25.0 lands on pixel 50; rounding can merge neighbouring
	      // points.
	      pointsPixelList.add(new Point((int)Math.round(scale * pp.getX() / box.getDimensionSpacing()[0]), (int)Math.round(scale * pp.getY() / box.getDimensionSpacing()[1])));
	    }
	    int[] xPoints = new int[pointsPixelList.size()];
	    int[] yPoints = new int[pointsPixelList.size()];
	    for (int i = 0; i < pointsPixelList.size(); ++i) {
	      xPoints[i] = pointsPixelList.get(i).x;
	      yPoints[i] = pointsPixelList.get(i).y;
	    }
	    float[] dash1 = { 100.0f, 0.0f };
	    final Path2D.Float contourShape = new Path2D.Float();
	    final int pointListSize = contourList.size();
	    gContour.setColor(ColorUtil.adjustTransparency(color, 1.0f));
	    final Polygon p = new Polygon(xPoints, yPoints, xPoints.length);
	    final Area polygon = new Area(p);
	    gContour.setColor(ColorUtil.adjustTransparency(color, 1.0f));
	    gContour.setStroke(new BasicStroke(stroke));
	    gContour.draw(polygon);
	    if (fillContour) {
	      gContour.setColor(ColorUtil.adjustTransparency(color, transparency));
	      gContour.fill(polygon);
	    }
	  }
    public static void main2(String[] args) throws IOException {
    	String path = "D:\\dicomFull\\CASOS MONACO 14092018\\dicomImporta";
    	for (File file : addFiles(null,new File(path))) {
	    	DicomObject dicom = new BasicDicomObject();
	    	// Edits a fresh copy of each dataset and writes it to tmp under the same name; tmp
	    	// lies inside the scanned folder, so a later run would also pick up these outputs.
	    	DicomUtils.getDicomObject(file).copyTo(dicom);
			  int tag = 131088;
			   dicom.remove(tag);
			   dicom.putString(131088, null, "1.2.840.10008.1.2");
	         DicomUtils.writeDicomObject(dicom, new File(path+"\\tmp",file.getName()));
    	}
   	 return;
    }
    
	/**
	 * Depth-first walk: a non-directory, the starting File included, is added itself, and a
	 * directory adds only its contents, so a folder holding a.dcm and sub/b.dcm yields both files;
	 * a null list starts a new one.
	 */
	public static List<File> addFiles(List<File> files, File dir) {
		if (files == null) {
			files = new LinkedList<File>();
		}
		if (!dir.isDirectory()) {
			files.add(dir);
			return files;
		}
		for (File file : dir.listFiles())
			addFiles(files, file);
		return files;
	} 

}
