package br.com.jalnomex.lyria.viewer.image.controller;

import br.com.jalnomex.lyria.viewer.canvas.DocumentCanvas;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * MagniferController class modifies the display of DocumentCanvas creating a new canvas whose display is magnifier. The magnifier creates a new letterbox on the canvas to show a new magnifier display.
 * 
 */
public class MagnifierController {

    /**
     * Magnification is a percent (200 is 2x, 800 is 8x) changed in steps of 50; size is a percent
     * of the canvas from 10 to 50 in steps of 1.
     */
    private final static int MIN_MAGNIFICATION = 200;
    private final static int MAX_MAGNIFICATION = 800;
    private final static int MIN_SIZE = 10;
    private final static int MAX_SIZE = 50;

    private int magnificationValue = MIN_MAGNIFICATION;
    private int magnifierSize = 30;

    /**
     * Magnifier rectangle that show magnifier display
     */
    private Rectangle magnifierWindow;

    /**
     * Rectangle used to magnifier
     */
    private Rectangle magnifiedArea;

    private DocumentCanvas canvas;

    private MouseListener mouseListener;
    private MouseMotionListener mouseMotionListener;
    private KeyListener keyListener;

    private Point magnifierPoint = new Point();

    private boolean cursorHidden = false;

    /**
     * Only the canvas constructor creates this list and the listeners.
     */
    private List<int[]> capturedMagnifications;

    public MagnifierController() {
    }

    public MagnifierController(DocumentCanvas canvas) {
        this.canvas = canvas;
        capturedMagnifications = new ArrayList<int[]>();
        initializeListeners();
    }

    private void initializeListeners() {
        mouseListener = new MouseAdapter() {
            // An exit leaves the lens at the edge instead of at the last point inside.
            public void mouseExited(MouseEvent e) {
                moveMagnifier(e.getX(), e.getY());
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                // Focus is needed for the arrow keys to reach the key listener.
                MagnifierController.this.canvas.requestFocus();
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                captureMagnification();
            }
        };
        mouseMotionListener = new MouseMotionAdapter() {
            public void mouseMoved(MouseEvent e) {
                moveMagnifier(e.getX(), e.getY());
            }
        };
        keyListener = new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                int code = e.getKeyCode();
                switch (code) {
                    case KeyEvent.VK_LEFT:
                        decreaseSize();
                        break;
                    case KeyEvent.VK_UP:
                        increaseMagnification();
                        break;
                    case KeyEvent.VK_RIGHT:
                        increaseSize();
                        break;
                    case KeyEvent.VK_DOWN:
                        decreaseMagnification();
                        break;
                }
            }
        };

    }

    /**
     * Negociate the magnifier status in DocumentCanvas
     */
    public void setEnabled(boolean enabled) {
        if (enabled) {
            canvas.addMouseListener(mouseListener);
            canvas.addMouseMotionListener(mouseMotionListener);
            canvas.addKeyListener(keyListener);
            hideCursor();

            // Areas are computed only on the first enable; a later canvas resize is picked up only
            // when size or magnification changes.
            if (magnifierWindow == null && magnifiedArea == null) {
                magnifierWindow = new Rectangle();
                magnifiedArea = new Rectangle();
                calculateAreas();
            }
        }
        else {
            canvas.removeMouseListener(mouseListener);
            canvas.removeMouseMotionListener(mouseMotionListener);
            canvas.removeKeyListener(keyListener);
            showCursor();
            canvas.repaint();
        }
    }

    /**
     * Move the magnifier letterbox to a new position on the document.
     * 
     * @param x New x coordinate of the magnifier.
     * @param y New y coordinate of the magnifier.
     */
    private void moveMagnifier(int x, int y) {
        magnifierPoint.x = x;
        magnifierPoint.y = y;

        // Outside the canvas with the cursor already shown nothing happens; the first exit shows
        // the cursor and pins the lens at the clamped point.
        if (canvas.contains(magnifierPoint)) {
            if (!cursorHidden) {
                hideCursor();
            }
            calculatePositions(magnifierPoint.x, magnifierPoint.y);
            applyMagnifying();
        }
        else if (cursorHidden) {
            showCursor();
            // Keeping the clamped point makes later size or zoom keys recenter the lens there.
            magnifierPoint = canvas.transformIntoAValidPoint(magnifierPoint);
            calculatePositions(magnifierPoint.x, magnifierPoint.y);
            applyMagnifying();
        }
    }

    /**
     * Increase the magnifier window size.
     */
    private void increaseSize() {
        if (magnifierSize < MAX_SIZE) {
            magnifierSize++;
            calculateAreas();
            moveMagnifier(magnifierPoint.x, magnifierPoint.y);
        }
    }

    /**
     * Decrease the magnifier window size.
     */
    private void decreaseSize() {
        if (magnifierSize > MIN_SIZE) {
            magnifierSize--;
            calculateAreas();
            moveMagnifier(magnifierPoint.x, magnifierPoint.y);
        }
    }

    /**
     * Increase the magnifier value. This value is equal the fraction of magnified area on the magnifier window.
     */
    private void increaseMagnification() {
        if (magnificationValue < MAX_MAGNIFICATION) {
            // The check comes before the step, so from 200 it stops exactly at 800 after 12 steps.
            magnificationValue += 50;
            calculateAreas();
            moveMagnifier(magnifierPoint.x, magnifierPoint.y);
        }
    }

    /**
     * Decrease the magnifier value. This value is equal the fraction of magnified area on the magnifier window.
     */
    private void decreaseMagnification() {
        if (magnificationValue > MIN_MAGNIFICATION) {
            magnificationValue -= 50;
            calculateAreas();
            moveMagnifier(magnifierPoint.x, magnifierPoint.y);
        }
    }

    /**
     * Hide the cursor by loading an image with transparent pixels as a cursor.
     */
    private void hideCursor() {
        // The image is loaded by a relative file name from the working directory.
        Image cursorImage = Toolkit.getDefaultToolkit().getImage("xparent.gif");
        Cursor blankCursor = Toolkit.getDefaultToolkit().createCustomCursor(cursorImage, new Point(0, 0), "");

        canvas.setCursor(blankCursor);
        cursorHidden = true;
    }

    /**
     * Show the cursor on the canvas.
     */
    private void showCursor() {
        canvas.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        cursorHidden = false;
    }

    /**
     * Update the window, and magnifed narea of the magnifer to the new coordinate point.
     * 
     * @param x New x coordinate of the magnifier.
     * @param y New y coordinate of the magnifier.
     */
    private void calculatePositions(int x, int y) {
        // Centers both rectangles on the pointer, using integer halves.
        magnifierWindow.x = x - magnifierWindow.width / 2;
        magnifierWindow.y = y - magnifierWindow.height / 2;

        magnifiedArea.x = x - magnifiedArea.width / 2;
        magnifiedArea.y = y - magnifiedArea.height / 2;
    }

    /**
     * Calculate the size of the window and the magnified area of the magnifier.
     */
    private void calculateAreas() {
        // Sizes are percents of the canvas, e.g. a 1000x800 canvas at size 30 gives a 300x240
        // window, and at 200 a 150x120 area that is scaled back up to 300x240.
        magnifierWindow.width = (int) (canvas.getWidth() * (magnifierSize / 100.0f));
        magnifierWindow.height = (int) (canvas.getHeight() * (magnifierSize / 100.0f));

        magnifiedArea.width = (int) ((float) magnifierWindow.getWidth() / (magnificationValue / 100.0f));
        magnifiedArea.height = (int) ((float) magnifierWindow.getHeight() / (magnificationValue / 100.0f));
    }

    /**
     * Magnifier the image of the coordinates of the magnified area. The final result image is copied by the image of the magnifier window.
     * 
     * @param image The base image.
     * @return The new image magnified by the magnifier.
     */
    private BufferedImage magnify(BufferedImage image) {
        BufferedImage img;
        Rectangle realMagnifiedArea = getRealMagnifiedArea(image);

        if (magnifiedArea.equals(realMagnifiedArea)) {
            // getSubimage shares the source raster, but the scale op below writes a new image, so
            // the zoom itself leaves the source untouched.
            img = image.getSubimage(magnifiedArea.x, magnifiedArea.y, magnifiedArea.width, magnifiedArea.height);
        }
        else {
            BufferedImage realImg = image.getSubimage(realMagnifiedArea.x, realMagnifiedArea.y, realMagnifiedArea.width, realMagnifiedArea.height);
            // Part of the area lies outside the image: the rest is filled black and the in-image
            // part is copied at its offset, e.g. area x = -20 gives real x = 0 drawn 20 pixels in.
            // An image of TYPE_CUSTOM makes this constructor throw IllegalArgumentException.
            img = new BufferedImage(magnifiedArea.width, magnifiedArea.height, image.getType());
            Graphics2D g2d = (Graphics2D) img.getGraphics();
            g2d.setColor(Color.BLACK);
            g2d.fillRect(0, 0, img.getWidth(), img.getHeight());
            g2d.drawImage(realImg, realMagnifiedArea.x - magnifiedArea.x, realMagnifiedArea.y - magnifiedArea.y, realMagnifiedArea.width, realMagnifiedArea.height, null);
            g2d.dispose();
        }

        AffineTransform scale = new AffineTransform();
        scale.scale(magnificationValue / 100.0, magnificationValue / 100.0);
        AffineTransformOp scaleOp = new AffineTransformOp(scale, AffineTransformOp.TYPE_BICUBIC);
        img = scaleOp.filter(img, null);

        // The lens and its border are drawn on the passed image itself, which is changed and
        // returned.
        Graphics2D g2d = (Graphics2D) image.getGraphics();
        g2d.drawImage(img, magnifierWindow.x, magnifierWindow.y, magnifierWindow.width, magnifierWindow.height, null);
        g2d.setColor(Color.darkGray);
        g2d.drawRect(magnifierWindow.x, magnifierWindow.y, magnifierWindow.width, magnifierWindow.height);
        g2d.dispose();

        return image;
    }

    /**
     * Adjust the magnified area limits according to the document image size. This is done if the magnified area limits exceeds the dimensions of the image.
     * 
     * @param image The document image.
     * @return The magnified area limited to the image.
     */
    private Rectangle getRealMagnifiedArea(BufferedImage image) {
        Rectangle rect = new Rectangle(magnifiedArea);

        if (magnifiedArea.x < 0) {
            rect.x = 0;
        }
        else if (magnifiedArea.x + magnifiedArea.width >= image.getWidth()) {
            // Trims the width to end at the image edge, e.g. image 1000 wide, x 900, width 150
            // gives 100.
            rect.width = image.getWidth() - magnifiedArea.x;
        }

        if (magnifiedArea.y < 0) {
            rect.y = 0;
        }
        else if (magnifiedArea.y + magnifiedArea.height >= image.getHeight()) {
            rect.height = image.getHeight() - magnifiedArea.y;
        }

        return rect;
    }

    /**
     * Magniefied area of the image to draw on the canvas.
     */
    private void applyMagnifying() {
        // Drawn straight onto the canvas Graphics, so a repaint removes the lens; disabling
        // repaints for that reason.
        BufferedImage image = canvas.getModifiedBufferedImage();
        image = magnify(image);
        Graphics2D g2d = (Graphics2D) canvas.getGraphics();
        g2d.drawImage(image, 0, 0, image.getWidth(), image.getHeight(), null);
        g2d.dispose();
    }

    /**
     * @param img Buffered image to magnify.
     * 
     * @return Magnified image.
     */
    public BufferedImage applyMagnifying(BufferedImage img) {
        return magnify(img);
    }

    /**
     * Keeps each parameter of the magnify area to use on the print.
     */
    private void captureMagnification() {
        // Layout: 0 magnification, 1-4 area x, y, width, height, 5 size, 6-9 window x, y, width,
        // height.
        int[] magnification = new int[10];

        magnification[0] = magnificationValue;

        magnification[1] = magnifiedArea.x;
        magnification[2] = magnifiedArea.y;
        magnification[3] = magnifiedArea.width;
        magnification[4] = magnifiedArea.height;

        magnification[5] = magnifierSize;

        magnification[6] = magnifierWindow.x;
        magnification[7] = magnifierWindow.y;
        magnification[8] = magnifierWindow.width;
        magnification[9] = magnifierWindow.height;

        capturedMagnifications.add(magnification);
    }

    /**
     * Clear all magnify areas to print
     */
    public void resetMagnifications() {
        capturedMagnifications.clear();
    }
}
