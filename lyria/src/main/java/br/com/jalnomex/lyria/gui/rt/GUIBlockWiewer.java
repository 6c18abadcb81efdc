/*
 * Shows each named list of PivotPoints in its own tab of a window. Each tab plots the points in
 * red, the model origin as a blue dot, and a green outline from
 * DicomRTStructureManager.concaveHull. A panel computes its block's bounding box once when it is
 * built, and on each paint maps model coordinates to pixels with one shared scale factor. The
 * frame also implements Printable, so a print job can render the whole content pane onto a single
 * page.
 */
package br.com.jalnomex.lyria.gui.rt;

import br.com.jalnomex.dicom.DicomRTStructureManager;
import br.com.jalnomex.lyria.rt.PivotPoint;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * The window makes itself visible at the end of the constructor, so creating one puts it on
 * screen.
 */
public class GUIBlockWiewer extends JFrame implements Printable {

    private final Map<String,List<PivotPoint>> blockMap;

    public GUIBlockWiewer(Map<String,List<PivotPoint>> blockMap) {
        this.blockMap = blockMap;
        this.getContentPane().setLayout(new BorderLayout());

        JTabbedPane tabbedPane = new JTabbedPane();

        // Tabs are added in the map's iteration order, and each is labelled "Tab " plus its key;
        // for example, key "3" gives "Tab 3".
        for (Iterator<Map.Entry<String, List<PivotPoint>>> iterator = blockMap.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, List<PivotPoint>> block = iterator.next();
            String key = block.getKey();
            List<PivotPoint> value = block.getValue();
            GUIBlockPanel component = new GUIBlockPanel(value);
            tabbedPane.addTab("Tab " + key, component);
        }

        this.getContentPane().add (tabbedPane);
        // Scroll layout keeps every tab on one row with arrows, rather than wrapping rows as the
        // tab count grows.
        tabbedPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);

        this.setSize (500, 500);
        this.setVisible (true);
    }

    @Override
    public int print(Graphics grphcs, PageFormat pf, int i) throws PrinterException {
        // One page: the window's content (tabs and the shown block), scaled into the printable area.
        if (i > 0) {
            return NO_SUCH_PAGE;
        }
        Graphics2D g = (Graphics2D) grphcs;
        g.translate(pf.getImageableX(), pf.getImageableY());
        // The smaller of the two ratios lets the content fit on the page without distorting it;
        // for example, a 468x648 printable area and a 500x472 pane give min(0.936, 1.373) = 0.936.
        double scale = Math.min(pf.getImageableWidth() / getContentPane().getWidth(), pf.getImageableHeight() / getContentPane().getHeight());
        g.scale(scale, scale);
        getContentPane().printAll(g);
        return PAGE_EXISTS;
    }

    private class GUIBlockPanel extends JPanel {

        /**
         * Held by reference; the bounds below are computed only once, in the constructor, and are
         * not recomputed on paint.
         */
        private final List<PivotPoint> block;
        private double minX;
        private double minY;
        private double maxX;
        private double maxY;
        /**
         * Pixel margins kept clear on each side, for x and then y.
         */
        private final int[] margin = new int[]{ 20, 20 };

        private GUIBlockPanel(List<PivotPoint> block) {
            super (new GridLayout(1,1));
            this.block = block;

            // The seeds make the first point set both min and max; -Double.MAX_VALUE is used
            // because Double.MIN_VALUE is the smallest positive value, not the most negative.
            minX = Double.MAX_VALUE;
            minY = Double.MAX_VALUE;
            maxX = -Double.MAX_VALUE;
            maxY = -Double.MAX_VALUE;
            for (int i=0; i<block.size(); i++) {
                PivotPoint p = block.get(i);
                minX = Math.min (minX, p.getX());
                minY = Math.min (minY, p.getY());
                maxX = Math.max(maxX, p.getX());
                maxY = Math.max(maxY, p.getY());
            }
            this.repaint();
        }

        @Override
        protected void paintComponent(Graphics grphcs) {
            super.paintComponent(grphcs);
            Graphics2D g=(Graphics2D)grphcs;

            // Drawable area inside the margins; a 500-pixel-wide panel leaves 460.
            int width = this.getWidth()-(2*margin[0]);
            int height = this.getHeight()-(2*margin[1]);

            double diffX = maxX - minX;
            double diffY = maxY - minY;
            // Model units per pixel, taken from the larger of the X and Y ratios so the block fits;
            // e.g. diffX 100 on a 500-wide panel gives width 460 and dx about 0.217 when X dominates.
            double dx = Math.max(1.0*diffX/width, 1.0*diffY/height);

            int[] x = new int[block.size()];
            int[] y = new int[block.size()];

            g.setColor(Color.red);
            for (int i=0; i<x.length; i++) {
                PivotPoint p = block.get(i);
                // Both axes divide by the same dx, which keeps the block's aspect ratio, and y is
                // not flipped, so larger model y is drawn lower; for example, x = minX + 50 with
                // dx 0.217 gives 20 + 230 = 250.
                x[i] = margin[0] + (int)Math.round((p.getX()-minX)/dx);
                y[i] = margin[1] + (int)Math.round((p.getY()-minY)/dx);
                // A 2x2 dot whose corner sits one pixel up and left of the mapped point.
                g.drawOval(x[i]-1, y[i]-1, 2, 2);
                g.fillOval(x[i]-1, y[i]-1, 2, 2);
            }

            g.setColor(Color.blue);
            // The model origin (0,0) goes through the same mapping, so it may fall outside the
            // margins when the block does not contain it; the oval's top-left is placed 2 pixels
            // above the origin's y.
            g.drawOval(margin[0]+(int)Math.round((0-minX)/dx), margin[1]+(int)Math.round((0-minY)/dx)-2, 4, 4 );
            g.fillOval(margin[0]+(int)Math.round((0-minX)/dx), margin[1]+(int)Math.round((0-minY)/dx)-2, 4, 4 );

            // The hull is recomputed from the block on every repaint.
            List<PivotPoint> cnt = DicomRTStructureManager.concaveHull(block);
            g.setColor(Color.green);
            // The hull ring repeats its first vertex, so it can hold one more point than the block.
            x = new int[cnt.size()];
            y = new int[cnt.size()];
            for (int i=0; i<cnt.size(); i++) {
                PivotPoint p = cnt.get(i);
                x[i] = margin[0] + (int)Math.round((p.getX()-minX)/dx);
                y[i] = margin[1] + (int)Math.round((p.getY()-minY)/dx);
            }
            // drawPolygon closes the outline by joining the last vertex back to the first.
            g.drawPolygon(x, y, cnt.size());
        }
    }
}
