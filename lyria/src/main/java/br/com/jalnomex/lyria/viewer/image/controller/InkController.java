package br.com.jalnomex.lyria.viewer.image.controller;

import br.com.sellefen.lyria.dvd.GUIViewer;
import br.com.jalnomex.lyria.utils.ShapeUtils;
import br.com.jalnomex.lyria.viewer.canvas.DocumentCanvas;
import br.com.jalnomex.lyria.viewer.image.annotation.Ink;
import br.com.jalnomex.lyria.viewer.image.annotation.Trace;
import br.com.jalnomex.utils.SerializableUtil;
import br.com.jalnomex.utils.UserDataUtils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.util.Date;
import java.util.Iterator;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

/**
 * Draws freehand ink traces on the DocumentCanvas with the left button, keeps them in one Ink
 * stored under the key "ink", and paints only the traces of the current SOP instance.
 */
public class InkController {
    public static final int INSERT_MODE = 0;
    public static final int ERASE_MODE = 1;
    public static final int MODIFY_MODE = 2;

    private int operationMode;

    private Ink ink;
    private Trace trace;

    private Point lastPoint;
    private Color color;
    private int thickness;

    private DocumentCanvas canvas;

    private boolean capture = false;

    private MouseListener mouseListener;
    private MouseMotionListener mouseMotionListener;

    private String sopInstance;

    private DicomObject dicomHeader;

    public InkController() {
        ink = new br.com.jalnomex.lyria.viewer.image.annotation.Ink();
    }

    /**
     * Instantiate a new Ink.
     * 
     * @param canvas DocumentCanvas which the ink will be drawed.
     */
    public InkController(DocumentCanvas canvas) {
        this();
        this.canvas = canvas;
        initializeListeners();
        load();
    }

    public void load() {
        Object savedInk = SerializableUtil.findObject("ink");
        if (savedInk != null) {
            this.ink = (Ink) savedInk;
        }
        // Stored at once, so every box of the layout shares one collection.
        write();
        Iterator<Trace> iterator = this.ink.iterator();
        while (iterator.hasNext()) {
            Trace trace = iterator.next();
            // Every author found in the saved ink is registered by integer id before paintTraces
            // looks colors up by that id; a non-numeric id throws NumberFormatException and stops
            // the load.
            int userId = Integer.parseInt(trace.getUserId());
            UserDataUtils.addUser(userId);
        }

    }

    public void write() {
        SerializableUtil.putObject("ink", ink);
    }

    /**
     * Initialize the listeners of DocumentCanvas to events of mouse click, release and drag.
     */
    private void initializeListeners() {
        mouseListener = new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // Only left-button presses start, erase or modify, while a release of any button
                // finishes a trace in progress.
                if ( e.getButton() == MouseEvent.BUTTON1 ) {
                    switch (operationMode) {
                        case INSERT_MODE:
                            startTrace(e.getX(), e.getY());
                            break;
                        case ERASE_MODE:
                            eraseTrace(e.getX(), e.getY());
                            break;
                        case MODIFY_MODE:
                            modifyTrace(e.getX(), e.getY());
                            break;
                    }
                }
                // Every press of any button is passed on to the parent's first mouse listener
                // after the ink handling; a parent with no mouse listener throws
                // ArrayIndexOutOfBoundsException.
                canvas.getParent().getMouseListeners()[0].mousePressed(e);
            }
            public void mouseReleased(MouseEvent e) {

                // The ink is written before finishTrace adds the trace, so a trace finished on
                // this release is only stored by the next write call.
                write();
                switch (operationMode) {
                    case INSERT_MODE:
                        finishTrace(e.getX(), e.getY());
                        break;
                    default:
                        break;
                }
            }
        };
        mouseMotionListener = new MouseMotionAdapter() {
            public void mouseDragged(MouseEvent e) {
                switch (operationMode) {
                    case INSERT_MODE:
                        drawTrace(e.getX(), e.getY());
                        break;
                    case ERASE_MODE:
                        eraseTrace(e.getX(), e.getY());
                        break;
                    case MODIFY_MODE:
                        modifyTrace(e.getX(), e.getY());
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Draws a trace segment to previously informed point.
     */
    private void traceSegment(Point p) {
        // Draws straight onto the canvas Graphics with the chosen color; the next repaint replaces
        // it with paintTraces' rendering.
        Graphics2D g = (Graphics2D) canvas.getGraphics();

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(color);

        g.setStroke(trace.getStroke());

        g.drawLine(lastPoint.x, lastPoint.y, p.x, p.y);
        g.dispose();
        // Advancing lastPoint after drawing lets callers record the segment end with
        // addPoint(lastPoint).
        lastPoint = p;
    }

    /**
     * Starts a new trace on the informed point.
     * 
     * @param x X coordniate to start new trace.
     * @param y Y coordniate to start new trace.
     */
    private synchronized void startTrace(int x, int y) {
        Date now = new Date();

        lastPoint = new Point(x, y);

        // A press outside the canvas leaves capture false; the trace then starts when a drag
        // enters the canvas.
        if (canvas.contains(lastPoint)) {
            capture = true;
            trace = new Trace(thickness);
            trace.setColor(color);
            trace.setStartCreationTime(now);
            trace.setUserId(GUIViewer.userId + "");
            trace.addPoint(lastPoint.x, lastPoint.y);
        }
    }

    /**
     * Draws a new line following a trace.
     * 
     * @param x X coordniate to draw line end.
     * @param y Y coordniate to draw line end.
     */
    private synchronized void drawTrace(int x, int y) {
        Point currentPoint = new Point(x, y);
        if (capture) {
            // Leaving the canvas ends the trace at the clamped edge point; coming back in starts a
            // separate trace.
            if (!canvas.contains(currentPoint)) {
                finishTrace(x, y);
            }
            else {
                traceSegment(currentPoint);
                trace.addPoint(lastPoint.x, lastPoint.y);
            }
        }
        else if (canvas.contains(currentPoint)) {
            // Starts from lastPoint, which the clamping branch below keeps on the canvas edge, so
            // the new trace begins at the border.
            this.startTrace(lastPoint.x, lastPoint.y);
        }
        else {
            lastPoint = canvas.transformIntoAValidPoint(currentPoint);
        }
    }

    /**
     * Finishs the current trace on the document and add it to the ink.
     * 
     * @param x X coordniate to draw line end.
     * @param y Y coordniate to draw line end.
     */
    private synchronized void finishTrace(int x, int y) {
        Date now = new Date();

        if (capture) {
            Point currentPoint = new Point(x, y);
            // A release outside the canvas clamps the final segment to the edge.
            if (!canvas.contains(currentPoint)) {
                currentPoint = canvas.transformIntoAValidPoint(currentPoint);
            }

            traceSegment(currentPoint);

            trace.setEndCreationTime(now);
            trace.addPoint(lastPoint.x, lastPoint.y, color);
            trace.setSOPInstanceUID(sopInstance);
            // The canvas size at finish is the reference paintTraces rescales from.
            Dimension d = new Dimension(canvas.getWidth(), canvas.getHeight());
            trace.getShapeScaleFactor().setCanvasOldDimension(d);
            ink.addTrace(trace);
            // Clearing these makes a later release or drag without a new press do nothing.
            trace = null;
            capture = false;
        }
    }

    /**
     * Erase traces that his lines are intersecting with a rectangle disposed sorrounding the point.
     * 
     * @param x X coordniate of the point which generates the rectangle.
     * @param y Y coordniate of the point which generates the rectangle.
     */
    private synchronized void eraseTrace(int x, int y) {
        // 3x3 pixel box centered on the pointer, covering x-1..x+1 and y-1..y+1.
        Rectangle eraser = new Rectangle(x - 1, y - 1, 3, 3);
        try {
            ink.removeTracesThatIntersects(eraser);

            canvas.repaint();
        }
        catch (Exception e) {
            // Exceptions are logged and swallowed so one failed erase does not stop later mouse
            // events.
            System.err.println("Falha ao apagar traço.");
            e.printStackTrace();
        }
    }

    /**
     * Modify traces that his lines are intersecting with a rectangle disposed sorrounding the point.
     * 
     * @param x X coordinate of the point which generates the rectangle.
     * @param y Y coordinate of the point which generates the rectangle.
     */
    private synchronized void modifyTrace(int x, int y) {
        try {
            Rectangle modifier = new Rectangle(x - 1, y - 1, 3, 3);
            ink.modifyTracesThatIntersects(modifier, Color.cyan, 4);

            canvas.repaint();
        }
        catch (Exception e) {
            System.err.println("Falha ao modificar traço.");
            e.printStackTrace();
        }
    }

    /**
     * Negociate the ink status in DocumentCanvas
     */
    public void setEnabled(boolean enabled) {
        if (enabled) {
            canvas.addMouseListener(mouseListener);
            canvas.addMouseMotionListener(mouseMotionListener);
            // The cursor is chosen only here, so a mode change while enabled keeps the old cursor
            // until re-enabled.
            switch (operationMode) {
                case INSERT_MODE:
                    canvas.setCustomCursor("/img/toolbar-ink-brush.png" ,"Ink");
                    break;
                default:
                    canvas.setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
                    break;
            }
        }
        else {
            canvas.removeMouseListener(mouseListener);
            canvas.removeMouseMotionListener(mouseMotionListener);
            canvas.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
    }

    /**
     * Not validated; any other value makes presses and drags do nothing, while releases still
     * write.
     */
    public void setOperationMode(int operationMode) {
        this.operationMode = operationMode;
    }

    /**
     * Paint on the graphics the traces of the ink that belong to the current SOP instance.
     * 
     * @param g Graphic which the ink will be drawn.
     */
    public void paintTraces(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        Trace savedTrace = null;

        for (int i = 0; i < ink.getTracesCount(); i++) {
            savedTrace = ink.getTrace(i);
            // Until setDicomHeader runs, sopInstance is null and no trace matches; a trace with a
            // null UID throws NullPointerException here.
            if (savedTrace.getSOPInstanceUID().equals(sopInstance)) {
                // Erase-brush traces (compared ignoring case) and erased traces stay in the ink
                // but are not drawn.
                if (!savedTrace.getBrush().equalsIgnoreCase("erase") && !savedTrace.isErased()) {
                    // The stroke color comes from the trace's author, not from the color it was
                    // drawn with.
                    g2.setColor(UserDataUtils.getColor(Integer.parseInt(savedTrace.getUserId())));
                    g2.setStroke(savedTrace.getStroke());

                    // Recalculate the shape to trace according to current image size

                    Shape shape = savedTrace.getShape();

                    double minX = shape.getBounds2D().getMinX();
                    double minY = shape.getBounds2D().getMinY();

                    double shapeWidth = shape.getBounds2D().getWidth();
                    double shapeHeight = shape.getBounds2D().getHeight();
                    double oldCanvasWidth = savedTrace.getShapeScaleFactor().getCanvasOldDimension().getWidth();
                    double oldCanvasHeight = savedTrace.getShapeScaleFactor().getCanvasOldDimension().getHeight();
                    double scale = 1.0;

                    if (canvas.getWidth() != oldCanvasWidth || canvas.getHeight() != oldCanvasHeight) {
                        // Uniform scale from the width ratio only, e.g. drawn at 800 wide and now
                        // 1000: (1000 - 800) / 800 + 1 = 1.25; a height change alone gives 1.25
                        // too only if the width changed, and an old width of 0 gives an infinite
                        // or NaN scale.
                        scale = (canvas.getWidth() - oldCanvasWidth) / oldCanvasWidth + 1;
                    }

                    shape = ShapeUtils.scaleShape(shape, shapeWidth * scale, shapeHeight * scale);
                    // Moves the shape's top-left from minX to minX * scale, e.g. 100 to 125 at
                    // 1.25, so the trace keeps its place relative to the resized image.
                    AffineTransform transform = AffineTransform.getTranslateInstance(minX * scale - minX, minY * scale - minY);
                    shape = transform.createTransformedShape(shape);

                    g2.draw(shape);
                }
            }
        }
    }

    public void setColor(Color newColor) {
        color = newColor;
    }

    public Color getColor() {
        return color;
    }

    public void setThickness(int thickness) {
        this.thickness = thickness;
    }

    public int getThickness() {
        return thickness;
    }

    /**
     * Only the in-memory ink is cleared; the stored copy changes on the next write.
     */
    public void clearInk() {
        ink.clear();
    }

    public String parseInkToString() {
        return ink.toString();
    }

    public Ink getInk() {
        return ink;
    }

    public void setInk(Ink ink) {
        this.ink = ink;
    }

    public void setDicomHeader(DicomObject header) {
        this.dicomHeader = header;
        // A null header throws NullPointerException.
        setSOPInstanceUID(dicomHeader.getString(Tag.SOPInstanceUID));
    }

    private void setSOPInstanceUID(String sopInstanceUid) {
        sopInstance = sopInstanceUid;

    }

}
