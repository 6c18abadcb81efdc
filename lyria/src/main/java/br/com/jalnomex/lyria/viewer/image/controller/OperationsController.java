/*
 * Holds brightness, contrast, negative and zoom settings for a DocumentCanvas image, along with
 * the source rectangle that zoom shows, and redraws the canvas using them. Mouse releases zoom in
 * or out by 10 percent around the click, and drags pan the shown rectangle. Both change this state
 * and then call applyOperations. applyOperations takes the canvas's clean image, inverts it if
 * negative is set, rescales it for brightness and contrast, then crops and scales it for zoom
 * before drawing it at the origin. The listeners exist only after the canvas constructor runs, and
 * mouse handling starts once setEnabled(true) attaches them.
 */
package br.com.jalnomex.lyria.viewer.image.controller;

import br.com.jalnomex.lyria.viewer.canvas.DocumentCanvas;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.LookupOp;
import java.awt.image.RescaleOp;
import java.awt.image.ShortLookupTable;

public class OperationsController {

    /**
     * Both setters clamp brightness and contrast to this bound, and rescale also divides by it to
     * weight the brightness offset.
     */
    public static final int MAX_BRIGHTNESS_CONTRAST = 127;

    public static final int MIN_BRIGHTNESS_CONTRAST = -127;

    /**
     * Zoom is a percentage: 100 shows the image at its own size, and zoomIn/zoomOut move it in
     * steps of 10 within these bounds.
     */
    public static final int MAX_ZOOM = 800;

    public static final int MIN_ZOOM = 10;

    private int brightness = 0;

    private int contrast = 0;

    private boolean negative = false;

    private int zoom = 100;

    /**
     * Region of the source shown at the current zoom, in canvas pixel units; below 100 it is
     * larger than the canvas and centred, so its origin is negative.
     */
    private Rectangle zoomArea;

    /**
     * Last drag position; null means no pan is under way, which lets mouseReleased tell a click
     * from the end of a drag.
     */
    private Point lastPoint;

    private DocumentCanvas canvas;

    private MouseListener mouseListener;

    private MouseMotionListener mouseMotionListener;
    
    private MouseWheelListener mouseWheelListener;

    /**
     * Leaves canvas, listeners and zoomArea null, so setEnabled, the zoom methods and
     * applyOperations all need the other constructor.
     */
    public OperationsController() {}

    public OperationsController(DocumentCanvas canvas) {
        this.canvas = canvas;
        initializeListeners();
        // Starts as the full canvas, so the first click maps to source coordinates one to one; a
        // zero width or height makes calculateZoomArea use the raw click point.
        zoomArea = new Rectangle(0, 0, canvas.getWidth(), canvas.getHeight());
    }

    private void initializeListeners() {
        mouseListener = new MouseAdapter() {

            public void mouseReleased(MouseEvent e) {
                // A release outside the canvas, or one ending a drag, only clears lastPoint, so a
                // pan never also zooms.
                if (e.getX() >= 0 && e.getX() < canvas.getWidth() && e.getY() >= 0 && e.getY() < canvas.getHeight()) {
                    if (lastPoint == null) {
                        if (e.getButton() == MouseEvent.BUTTON1) {
                            zoomIn(e.getX(), e.getY());
                        } else if (e.getButton() == MouseEvent.BUTTON3) {
                            zoomOut(e.getX(), e.getY());
                        }
                    } else {
                        lastPoint = null;
                    }
                } else {
                    lastPoint = null;
                }
            }

        };

        mouseMotionListener = new MouseMotionAdapter() {

            public void mouseDragged(MouseEvent e) {
                // Drag points outside the canvas are ignored, leaving lastPoint at the last point
                // inside.
                if (e.getX() >= 0 && e.getX() < canvas.getWidth() && e.getY() >= 0 && e.getY() < canvas.getHeight()) {
                    panView(e.getX(), e.getY());
                }
            }

        };

        mouseWheelListener = new MouseWheelListener() {

            public void mouseWheelMoved(MouseWheelEvent e) {
                String message;
                int notches = e.getWheelRotation();

                if (notches < 0) {
                    message = "Mouse wheel moved UP " + -notches + " notch(es)";
                } else {
                    message = "Mouse wheel moved DOWN " + notches + " notch(es)";
                }
                
                System.out.println(message);
            }

        };
    }

    public void setEnabled(boolean b) {
        if (b) {
            canvas.addMouseListener(mouseListener);
            canvas.addMouseMotionListener(mouseMotionListener);
        } else {
            canvas.removeMouseListener(mouseListener);
            canvas.removeMouseMotionListener(mouseMotionListener);
            canvas.removeMouseWheelListener(mouseWheelListener);
        }
    }

    public void setBrightness(int brightness) {
        // Clamps to [-127, 127]; for example 200 becomes 127 and -300 becomes -127.
        if (brightness >= MIN_BRIGHTNESS_CONTRAST && brightness <= MAX_BRIGHTNESS_CONTRAST) {
            this.brightness = brightness;
        } else {
            if (brightness < MIN_BRIGHTNESS_CONTRAST) {
                this.brightness = MIN_BRIGHTNESS_CONTRAST;
            } else {
                this.brightness = MAX_BRIGHTNESS_CONTRAST;
            }
        }
    }

    public int getBrightness() {
        return brightness;
    }

    /**
     * Same clamping as setBrightness.
     */
    public void setContrast(int contrast) {
        if (contrast >= MIN_BRIGHTNESS_CONTRAST && contrast <= MAX_BRIGHTNESS_CONTRAST) {
            this.contrast = contrast;
        } else {
            if (contrast < MIN_BRIGHTNESS_CONTRAST) {
                this.contrast = MIN_BRIGHTNESS_CONTRAST;
            } else {
                this.contrast = MAX_BRIGHTNESS_CONTRAST;
            }
        }
    }

    public int getContrast() {
        return contrast;
    }

    public void setNegative(boolean negative) {
        this.negative = negative;
    }

    public boolean getNegative() {
        return negative;
    }

    public int getZoom() {
        return zoom;
    }

    /**
     * Steps of 10, so one click from 100 gives 110; the area is recentred on the click before
     * redrawing.
     */
    private void zoomIn(int x, int y) {
        if (zoom < MAX_ZOOM) {
            zoom += 10;
            calculateZoomArea(x, y);
            applyOperations();
        }
    }

    private void zoomOut(int x, int y) {
        if (zoom > MIN_ZOOM) {
            zoom -= 10;
            calculateZoomArea(x, y);
            applyOperations();
        }
    }

    /**
     * Converts the click to source coordinates through the current area, then sizes a new area as
     * canvas size divided by zoom/100 and centres it on that point. Example: 800x600 canvas, area
     * 0,0,800,600, zoom now 200, click 400,300 gives a 400x300 area at 200,150.
     */
    private void calculateZoomArea(int x, int y) {
        if (zoomArea.width != 0 && zoomArea.height != 0) {
            // With area 200,150,400x300 on an 800x600 canvas, a click at x=100 maps to 200 +
            // 0.5*100 = 250.
            x = (int)(zoomArea.x + (((float)zoomArea.width / (float)canvas.getWidth()) * x));
            y = (int)(zoomArea.y + (((float)zoomArea.height / (float)canvas.getHeight()) * y));
        }

        zoomArea.width = (int)((float)canvas.getWidth() / ((float)zoom / (float)100));
        zoomArea.height = (int)((float)canvas.getHeight() / ((float)zoom / (float)100));
        zoomArea.x = x - (zoomArea.width / 2);
        zoomArea.y = y - (zoomArea.height / 2);

        adjustZoomArea();
    }

    /**
     * The first drag event only records the point; later ones move the area opposite to the mouse,
     * so dragging right by 20 pixels moves the area left by 20 and the image follows the mouse.
     */
    private void panView(int x, int y) {
        if (zoomArea.width != 0 && zoomArea.height != 0) {
            if (lastPoint != null) {
                zoomArea.x -= (x - lastPoint.x);
                zoomArea.y -= (y - lastPoint.y);
                lastPoint.x = x;
                lastPoint.y = y;
                
                adjustZoomArea();
                applyOperations();
            } else {
                lastPoint = new Point(x, y);
            }
        }
    }

    /**
     * Above 100 the area is pushed back inside the canvas bounds, which zoom() then crops with
     * getSubimage; below 100 it is recentred; at 100 it is the whole canvas. Example: on an
     * 800-wide canvas, a 400-wide area at x=500 moves to x=400.
     */
    private void adjustZoomArea() {
        if (zoom > 100) {
            if (zoomArea.x < 0) {
                zoomArea.x = 0;
            } else if (zoomArea.x + zoomArea.width > canvas.getWidth()) {
                zoomArea.x = zoomArea.x - ((zoomArea.x + zoomArea.width) - canvas.getWidth());
            }

            if (zoomArea.y < 0) {
                zoomArea.y = 0;
            } else if (zoomArea.y + zoomArea.height > canvas.getHeight()) {
                zoomArea.y = zoomArea.y - ((zoomArea.y + zoomArea.height) - canvas.getHeight());
            }
        } else if (zoom < 100) {
            // At zoom 50 on an 800-wide canvas the width is 1600, so x = -(1600-800)/2 = -400.
            zoomArea.x = 0 - ((zoomArea.width - canvas.getWidth()) / 2);

            zoomArea.y = 0 - ((zoomArea.height - canvas.getHeight()) / 2);
        } else {
            zoomArea.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        }
    }

    /**
     * Contrast becomes a slope and brightness an added offset, filtered in place. With 8-bit
     * components maxLevel is 255: contrast 50 gives scale 255/155≈1.645 and offset ≈-82.3, while
     * contrast -50 gives scale 155/255≈0.608 and offset +50.
     */
    private BufferedImage rescale(BufferedImage image) {
        if (brightness != 0 || contrast != 0) {
            float maxLevel = (float)(Math.pow(2., image.getColorModel().getComponentSize(0)) - 1.);
            float scaleFactor = 1;
            float offset = 0;

            if (contrast > 0) {
                scaleFactor = maxLevel / (maxLevel - 2 * contrast);
                offset -= scaleFactor * contrast;
            } else if (contrast < 0) {
                scaleFactor = (maxLevel + 2 * contrast) / maxLevel;
                offset -= contrast;
            }

            // Brightness is weighted by (127 - offset)/127: with offset 0, brightness 64 adds 64;
            // with offset 50 it adds 64*77/127≈38.8.
            offset += brightness * ((MAX_BRIGHTNESS_CONTRAST - offset) / MAX_BRIGHTNESS_CONTRAST);

            // Custom-typed images are first drawn into a new TYPE_INT_RGB image, and that copy,
            // not the input, is rescaled and returned, without alpha.
            if (image.getType() == BufferedImage.TYPE_CUSTOM) {
                BufferedImage img = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
                Graphics2D g2d = (Graphics2D)img.getGraphics();
                g2d.drawImage(image, 0, 0, image.getWidth(), image.getHeight(), null);
                image = img;
            }

            RescaleOp rescaleOp = new RescaleOp(scaleFactor, offset, null);
            rescaleOp.filter(image, image);
        }

        return image;
    }

    /**
     * Builds a table mapping each level i to maxLevel - i, sized from the bit depth of component 0
     * (256 entries for 8-bit, mapping 0 to 255), and filters the image in place.
     */
    private BufferedImage invert(BufferedImage image) {
        if (negative) {
            int maxLevel = (int)(Math.pow(2., image.getColorModel().getComponentSize(0)) - 1.);
            short[] table = new short[maxLevel + 1];

            for (int i = 0; i <= maxLevel; i++) {
                table[i] = (short)(maxLevel - i);
            }

            ShortLookupTable invert = new ShortLookupTable(0, table);
            LookupOp invertOp = new LookupOp(invert, null);
            invertOp.filter(image, image);
        }

        return image;
    }

    /**
     * Above 100 the zoomArea is cropped out and enlarged bicubically, so a 400x300 area at 200
     * becomes 800x600; below 100 the whole image is shrunk bilinearly and centred on a black image
     * of the original size; at 100 the input comes back untouched.
     */
    private BufferedImage zoom(BufferedImage image) {
        if (zoom != 100) {
            int width = image.getWidth();
            int height = image.getHeight();
            int interpolationType;

            if (zoom > 100) {
                image = image.getSubimage(zoomArea.x, zoomArea.y, zoomArea.width, zoomArea.height);
                interpolationType = AffineTransformOp.TYPE_BICUBIC;
            } else {
                interpolationType = AffineTransformOp.TYPE_BILINEAR;
            }

            AffineTransform tx = new AffineTransform();
            tx.scale((double)zoom / (double)100, (double)zoom / (double)100);

            AffineTransformOp op = new AffineTransformOp(tx, interpolationType);
            image = op.filter(image, null);

            if (zoom < 100) {
                // BufferedImage cannot be constructed with TYPE_CUSTOM, so such results get an
                // ARGB image instead.
                BufferedImage img = new BufferedImage(width, height, image.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : image.getType());
                Graphics2D g2d = (Graphics2D)img.getGraphics();
                g2d.setColor(Color.BLACK);
                g2d.fillRect(0, 0, img.getWidth(), img.getHeight());
                // Centres the shrunk image: 400x300 inside 800x600 lands at 200,150.
                g2d.drawImage(image, (img.getWidth() - image.getWidth()) / 2, (img.getHeight() - image.getHeight()) / 2, image.getWidth(), image.getHeight(), null);
                image = img;
            }
        }

        return image;
    }

    /**
     * Paints straight onto a Graphics obtained from the canvas, and disposes it even if drawing
     * throws.
     */
    public void applyOperations() {
        Graphics g = canvas.getGraphics();
        try {
            applyOperations(g);
        } finally {
            if (g != null) {
                g.dispose();
            }
        }
    }

    public void applyOperations(Graphics g) {
        // Invert runs before rescale, and both filter into the image they are given; zoom then
        // crops or scales the result.
        BufferedImage image = canvas.getCleanBufferedImage();
        image = rescale(invert(image));
        image = zoom(image);
        Graphics2D g2d = (Graphics2D)g;
        g2d.drawImage(image, 0, 0, image.getWidth(), image.getHeight(), null);
    }

    public BufferedImage applyBrightnessContrastAndNegative(BufferedImage img) {
        return rescale(invert(img));
    }

    public BufferedImage applyZoom(BufferedImage img) {
    	return zoom(img);
    }

    /**
     * Restores defaults without redrawing; applyOperations must be called to show them.
     */
    public void resetOperations() {
        brightness = 0;
        contrast = 0;
        negative = false;
        zoom = 100;
        zoomArea.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
    }

}
