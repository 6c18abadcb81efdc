/*
 * Lets the user draw, erase and reshape rectangle annotations on a DocumentCanvas. The listeners,
 * attached by setEnabled(true), act by operationMode: in insert mode a press starts a Poligono, a
 * drag rubber-bands a rectangle and a release stores it in the shared Block; erase mode flags
 * polygons under a 3x3 box; modify mode grabs a vertex within 5 units and drags it. Points are
 * kept in image coordinates (canvas coordinates divided by the canvas scale) and scaled back in
 * paintBlocks. setDicomHeader must precede an insert-mode release, because finishBlock reads the
 * header.
 */
package br.com.jalnomex.lyria.viewer.image.controller;

import br.com.sellefen.lyria.dvd.GUIViewer;
import br.com.jalnomex.lyria.viewer.canvas.DocumentCanvas;
import br.com.jalnomex.lyria.viewer.image.annotation.Block;
import br.com.jalnomex.lyria.viewer.image.annotation.Poligono;
import br.com.jalnomex.utils.SerializableUtil;
import br.com.jalnomex.utils.UserDataUtils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.util.Date;
import java.util.Iterator;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class AnnotationBlockController {

	public static final int INSERT_MODE = 0;
	public static final int ERASE_MODE = 1;
	public static final int MODIFY_MODE = 2;
	private int mensurationType;
	private int operationMode;

	private DocumentCanvas canvas;
	private Block block;
	
	private Poligono poligono;
	private DicomObject dicomHeader;
	private Color color;

	/**
	 * Set by an insert-mode press inside the canvas and cleared by a release after movement. It
	 * gates startBlock, drawBlockObject and finishBlock.
	 */
	private boolean capture = false;
	private MouseListener mouseListener;
	private MouseMotionListener mouseMotionListener;
	private KeyListener keyListener;
	
	private boolean isDragging;
	
	private int scaleControlIndex = -1;
	private int translateControlIndex = -1;
	private int rotateControlIndex = -1;
	
	/**
	 * In insert mode both points are canvas coordinates. startModifyBlock stores firstPoint in
	 * image coordinates.
	 */
	private java.awt.Point firstPoint;
	private java.awt.Point lastPoint;
	
	private String sopInstance;
	private int blockPos;
	private int blockPoint;
	
	/**
	 * Builds the listeners without attaching them. load may replace this empty Block with a stored
	 * one.
	 */
	public AnnotationBlockController(DocumentCanvas canvas) {
		this.canvas = canvas;
		this.block = new Block();
		initializeListeners();
		load();
	}
	
	@SuppressWarnings("unchecked")
	public void load() {
		Object mensurationObject = SerializableUtil.findObject("block");
		if (mensurationObject != null) {
			block = (Block) mensurationObject;
		}
		// Stored at once, so every box of the layout shares one collection.
		write();
		
		System.out.println("block: " + block.getBlockCount());
		
		// Every stored user id must be a decimal integer string, or parseInt throws
		// NumberFormatException. startBlock writes it as GUIViewer.userId + "".
		for (Iterator<Poligono> iterator = (Iterator<Poligono>) block.iterator(); iterator.hasNext();) {
			Poligono pol = iterator.next();
			int userId = Integer.parseInt(pol.getUserId());
			UserDataUtils.addUser(userId);
		}
	}
	
	public void write() {
		SerializableUtil.putObject("block", block);
	}

	private void initializeListeners() {
		mouseListener = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON1) { // Only Left Mouse Button
					switch (operationMode) {
						case INSERT_MODE:
							if (canvas.contains(new java.awt.Point(e.getX(), e.getY()))) {
								capture = true;
								setColor(UserDataUtils.getColor((int)GUIViewer.userId));
								startBlock(e.getX(), e.getY());
							}
							break;
						case ERASE_MODE:
							eraseBlock(e.getX(), e.getY());
							break;
						case MODIFY_MODE:
							if (canvas.contains(new java.awt.Point(e.getX(), e.getY()))) {
								startModifyBlock(e.getX(), e.getY());
								return;
							}
							break;
					}
				}
				// Passes the press on to the parent's first mouse listener, so the parent needs at
				// least one. Only a modify-mode press inside the canvas returns before this point.
				canvas.getParent().getMouseListeners()[0].mousePressed(e);
			}
			public void mouseReleased(MouseEvent e) {
				isDragging = false;
				switch (operationMode) {
				case INSERT_MODE:
					// Runs on every insert-mode release, and finishBlock does nothing unless
					// capture is set. The rectangle ends at the last drag point, not at the
					// release point.
					finishBlock(e.getX(), e.getY());
					canvas.repaint();
					break;
				}
			}
		};
		
		mouseMotionListener = new MouseMotionAdapter() {
			public void mouseDragged(MouseEvent e) {
				// The rubber band is painted straight onto the canvas graphics and never stored,
				// so this queued repaint wipes the previous one.
				canvas.repaint();
				isDragging = true;
				switch (operationMode) {
				case INSERT_MODE:
					if (canvas.contains(new java.awt.Point(e.getX(), e.getY()))) {
						Graphics2D g = (Graphics2D) canvas.getGraphics();
						drawBlockObject(new java.awt.Point(e.getX(), e.getY()), g);
						if (g != null)
							g.dispose();
						return;
					}
				// Outside the canvas, insert mode falls through to here, and the same contains
				// test then fails, so nothing happens.
				case MODIFY_MODE:
					// Only a press that picked a vertex leaves a block to modify.
					if (poligono != null && canvas.contains(new java.awt.Point(e.getX(), e.getY()))) {
						modifyBlockEnable(e.getX(), e.getY());
						Graphics2D g = (Graphics2D) canvas.getGraphics();
						modifyBlock(new java.awt.Point(e.getX(), e.getY()), g);
						if (g != null)
							g.dispose();
					}
				}
			}
			public void mouseMoved(MouseEvent e) {
				super.mouseMoved(e);
				canvas.repaint();
				switch (operationMode) {
				case MODIFY_MODE:
					if (canvas.contains(new java.awt.Point(e.getX(), e.getY())))
						modifyBlockEnable(e.getX(), e.getY());
					break;
				}
			}
		};
		
		keyListener = new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (
					(e.isControlDown() && e.getKeyCode() == KeyEvent.VK_MINUS) || 
					(!e.isControlDown()) || 
					(e.getKeyCode() == KeyEvent.VK_ADD || e.getKeyCode() == KeyEvent.VK_EQUALS)) {

				}
			}
		};
		
	}
	
	/**
	 * Calling this with true twice adds every listener twice.
	 */
	public void setEnabled(boolean b) {
		if (b) {
			canvas.addMouseListener(mouseListener);
			canvas.addMouseMotionListener(mouseMotionListener);
			canvas.addKeyListener(keyListener);
			canvas.setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
		}
		else {
			canvas.removeMouseListener(mouseListener);
			canvas.removeMouseMotionListener(mouseMotionListener);
			canvas.removeKeyListener(keyListener);
			canvas.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}
	
	private void setSOPInstanceUID(String iuid) {
		this.sopInstance = iuid;
		
	}


	public void setColor(Color c) {
		this.color = c;
	}
	
	public void setOperationMode(int operationMode) {
		this.operationMode = operationMode;
	}
	
	public void clearAnnotations() {
		block.clear();
	}
	
	/**
	 * The header must be non-null. Its instance id decides which polygons paintBlocks draws.
	 */
	public void setDicomHeader(DicomObject header) {
		this.dicomHeader = header;
		setSOPInstanceUID(this.dicomHeader.getString(Tag.SOPInstanceUID));
	}
	
	// APANHAR DADOS DE CONTROLE
	
	private synchronized void startBlock(int x, int y) {
		// The polygon gets its color, start time and author here, but joins the block only in
		// finishBlock.
		if (capture) {
			Date now = new Date();
			firstPoint = new java.awt.Point(x, y);
			lastPoint = firstPoint;
			poligono = new Poligono();
			poligono.setColor(color);
			poligono.setStartCreationTime(now);
			poligono.setUserId(GUIViewer.userId + "");
		}
	}
	
	// ERASER	
	private synchronized void eraseBlock(int x, int y) {
	    // Checks a 3x3 box in image coordinates: at scale 2 a click at (40,60) becomes (20,30),
	    // giving x 19 to 21 and y 29 to 31. Every polygon it touches is flagged, and an already
	    // erased one keeps its first deletion time.
	    Point p = convertPoint(new java.awt.Point(x, y));
		Rectangle eraser = new Rectangle(p.x - 1, p.y - 1, 3, 3);
		try {
				for (int i = block.getBlockCount() - 1; i >= 0; i--) {
					if (block.getBlock(i).getShape().intersects(eraser)) {
						if (!block.getBlock(i).isErased()) {
							block.getBlock(i).setErased();
							block.getBlock(i).setDeletionTime(new Date());
						}
					}
				}
			canvas.repaint();
		}
		catch (Exception e) {
			System.err.println("Falha ao apagar Medida.");
			e.printStackTrace();
		}
	}
	
	/**
	 * Turns the two corners into a positive width and height for drawRect: a first point (50,50)
	 * and p (30,80) give drawRect(30,50,20,30). When p shares an x or y with firstPoint, no branch
	 * matches and nothing is drawn, though lastPoint still moves.
	 */
	private void drawBlockObject(java.awt.Point p, Graphics2D g) {
		if (capture) {
			if (g == null)
				g = (Graphics2D) canvas.getGraphics();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(color);
			
			lastPoint = p;
			if ((firstPoint.x < lastPoint.x) & (firstPoint.y < lastPoint.y)){
				g.drawRect(firstPoint.x, firstPoint.y, p.x - firstPoint.x, p.y - firstPoint.y); 
			}
			else if ((firstPoint.x > lastPoint.x) & (firstPoint.y < lastPoint.y)) {
				g.drawRect(p.x, firstPoint.y, firstPoint.x - p.x, p.y - firstPoint.y);
				
			}
			else if ((firstPoint.x > lastPoint.x) & (firstPoint.y > lastPoint.y)) {
				g.drawRect(p.x, p.y, firstPoint.x - p.x, firstPoint.y - p.y);
			}
			else if ((firstPoint.x < lastPoint.x) & (firstPoint.y > lastPoint.y)) {
				g.drawRect(firstPoint.x, p.y, p.x - firstPoint.x, firstPoint.y - p.y);
				
			}

		}
	}
	
	private synchronized void finishBlock(int x, int y) {
		if (capture) {			
			poligono.setSOPInstanceUID(dicomHeader.getString(Tag.SOPInstanceUID));
			// A release without any drag leaves capture set and the polygon unstored, and the next
			// press's startBlock replaces it.
			if (!((firstPoint.x == lastPoint.x) & (firstPoint.y == lastPoint.y))) {
				Date now = new Date();
				poligono.setRectangle(convertPoint(firstPoint), convertPoint(lastPoint));
				poligono.setEndCreationTime(now);
				block.add(poligono);
				poligono = null;
				capture = false;
			}
		}
	}
	
	/**
	 * Divides by the canvas scale and rounds, so at scale 2 the point (40,60) becomes (20,30).
	 * disconvertPoint multiplies it back.
	 */
	private Point convertPoint(java.awt.Point p){
		Point point = new Point();
		point.x = (int) Math.round(p.x/canvas.getScale());
		point.y = (int) Math.round(p.y/canvas.getScale());
		return point;
	}

	private java.awt.Point disconvertPoint(Point p){
		java.awt.Point point = new java.awt.Point();
		point.x = (int) Math.round(p.x*canvas.getScale());
		point.y = (int) Math.round(p.y*canvas.getScale());
		return point;
	}
	
	/**
	 * Sets modify on every unerased polygon touching a 3x3 box and clears it on all others, so
	 * paintBlocks draws vertex handles only for hovered polygons.
	 */
	private synchronized void modifyBlockEnable(int x, int y) {
	    Point p = convertPoint(new java.awt.Point(x, y));
		Rectangle eraser = new Rectangle(p.x - 1, p.y - 1, 3, 3);
		try {
				for (int i = block.getBlockCount() - 1; i >= 0; i--) {
					if (block.getBlock(i).getShape().intersects(eraser) && !block.getBlock(i).isErased()) {
						block.getBlock(i).setModify(true);
					}else{
						block.getBlock(i).setModify(false);						
					}
				}
		}
		catch (Exception e) {
			System.err.println("Falha ao apagar Medida.");
			e.printStackTrace();
		}
	}
	
	/**
	 * Moves the vertex chosen in startModifyBlock to the drag point in image coordinates, and the
	 * repaint queued by mouseDragged then shows it.
	 */
	private synchronized void modifyBlock(java.awt.Point p, Graphics2D g) {
		if (g == null)
			g = (Graphics2D) canvas.getGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(color);
		lastPoint = p;
		poligono.setSelectedPoint(convertPoint(p));
	}
	
	/**
	 * Uses a 10x10 box in image coordinates: p (20,30) covers x 15 to 24 and y 25 to 34. Every
	 * matching unerased polygon is flagged and given a selected vertex. Because i runs downward,
	 * the polygon with the lowest index ends up in poligono.
	 */
	private synchronized void startModifyBlock(int x, int y) {
		int r = 5;
		java.awt.Point p = convertPoint(new java.awt.Point(x, y));
		java.awt.Rectangle eraser = new java.awt.Rectangle(p.x - r, p.y - r, r*2, r*2); 
		poligono = null;
		try {
			for (int i = block.getBlockCount() - 1; i >= 0; i--) {
				for (int j = 0; j < block.getBlock(i).getPoints().size(); j++) {
					java.awt.Point point = block.getBlock(i).getPoints().get(j);
					if (eraser.contains(point)) {
						if (!block.getBlock(i).isErased()) {
							block.getBlock(i).setModify(true);
							block.getBlock(i).setSelectedPoint(j);
							poligono = block.getBlock(i);
							firstPoint = convertPoint(new java.awt.Point(x, y));
							blockPos = i;
							blockPoint = j;
						}
					}
				}
			}
			canvas.repaint();
		}
		catch (Exception e) {
			System.err.println("Falha ao apagar Medida.");
			e.printStackTrace();
		}
	}
	
	//FUNÇÃO DE DESENHO
	
	public void paintBlocks(Graphics g) {
		// Draws only the unerased polygons of the current instance, each in its author's color
		// rather than the color passed to startBlock. Each polygon's instance id must be non-null,
		// because equals is called on it.
		Graphics2D g2d = (Graphics2D)g;
		Poligono m = null;
		
		for (int i=0;i< block.getBlockCount();i++){
			m = block.getBlock(i);
			if (m.getSOPInstanceUID().equals(sopInstance) && !m.isErased()){
					g2d.setColor(UserDataUtils.getColor(Integer.parseInt(m.getUserId())));
					int[] xs = new int[m.getPoints().size()];
					int[] ys = new int[m.getPoints().size()];
					for (int j=0;j<ys.length;j++){
						xs[j] = disconvertPoint(m.getPoints().get(j)).x;
						ys[j] = disconvertPoint(m.getPoints().get(j)).y;
					}
					Shape s = new Polygon(xs, ys, xs.length);
					g2d.draw(s);
					
					// Handles are circles of radius 5 in canvas pixels, drawn around each scaled
					// vertex.
					if (m.isModify()){
						int r = 5;
						for (Point p: m.getPoints()){
							p = disconvertPoint(p);
							 g2d.drawOval(p.x - r, p.y - r, r*2, r*2);
						}
					}
			}
		}
	}
	
}
