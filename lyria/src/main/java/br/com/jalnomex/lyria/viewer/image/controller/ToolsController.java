/*
 * Implements image view tools: 90-degree rotations, horizontal and vertical flips, 8-bit
 * inversion, histogram equalization and zoom. All of these are driven by an integer option passed
 * to setEnabled. Each call with enabled true first loads the image from
 * canvas.getImageToProcess(). The flip, rotate, invert and equalize steps then write their result
 * back into that same image, and applyTools() only repaints the canvas. Zoom keeps its factor in
 * the static scale, so every instance shares it. setZoom sends the factor to the canvas, resizes
 * the canvas and revalidates it. paintScale draws the current factor as an overlay.
 */
package br.com.jalnomex.lyria.viewer.image.controller;

import br.com.jalnomex.lyria.viewer.canvas.DocumentCanvas;
import br.com.jalnomex.lyria.viewer.image.HistogramEQ;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ByteLookupTable;
import java.awt.image.LookupOp;
import java.awt.image.LookupTable;
import java.io.IOException;

/**
 * Controller para manipulacao de ferramentas (flip H/V, rotate L/R, invert, histogram EQ, zoom (presets, wheel, fit to view)).
 */
public class ToolsController {

	/**
	 * Option codes for setEnabled. Any other value reaches the default case, which only reloads
	 * the image.
	 */
	public static final int RESET_TOOLS = 0;
	public static final int MOUSE_WHEEL_ZOOM = 1;
	public static final int ZOOM_IN = 2;
	public static final int ZOOM_OUT = 3;
	public static final int ZOOM_ORIGINAL = 4;
	public static final int ZOOM_TO_FIT = 5;
	public static final int FLIP_HORIZONTAL = 6;
	public static final int FLIP_VERTICAL = 7;
	public static final int ROTATE_LEFT = 8;
	public static final int ROTATE_RIGHT = 9;
	public static final int INVERT = 10;
	public static final int HISTOGRAM_EQ = 11;

	private DocumentCanvas canvas;
	private BufferedImage image;
	private boolean isMouseWheelZoom = false;
	/**
	 * Shared zoom factor, where 1 is 100%. Every zoom path reads and writes it, and paintScale
	 * displays it.
	 */
	public static float scale = 1;
	/**
	 * Zoom step. A decrease is applied only when the result stays at or above one step, so scale
	 * never drops below deltaScale.
	 */
	public static float deltaScale = 0.1F;
	private MouseWheelListener mouseWheelListener;
	public boolean isMouseListener;
	private int diffY = 0;
	private boolean firstZoom = true;
    public static double scaleFit;

    
	/**
	 * recalculateScale runs before getScaleFit, so the stored fit value matches the canvas as it
	 * is now.
	 */
	public ToolsController(DocumentCanvas canvas) {
		this.canvas = canvas;
		initializeListeners();
		this.canvas.recalculateScale();
        scaleFit = this.canvas.getScaleFit();
	}

	private void initializeListeners() {
		mouseWheelListener = new MouseWheelListener() {
			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				// A negative rotation zooms in. Zero or positive rotation tries to zoom out, with
				// the same floor as ZOOM_OUT.
				int notches = e.getWheelRotation();
				if (notches < 0)
					scale += deltaScale;
				else if (scale - deltaScale >= deltaScale)
					scale -= deltaScale;

				// The wheel changes scale even when wheel zoom is off. Only applying it to the
				// canvas depends on isMouseWheelZoom.
				if (isMouseWheelZoom) {
					setZoom(scale);
					applyTools();
				}
			}
		};

	}

	public void setEnabled(boolean enabled, int option) {
		// The image is cleared on every call. The set* operations therefore work only after a call
		// with enabled true, which reloads it from the canvas.
		image = null;
		if (enabled) {
			image = canvas.getImageToProcess();

			switch (option) {
			case RESET_TOOLS:
				// Resetting only sets firstZoom. paintScale then hides the overlay unless wheel
				// zoom is active.
				firstZoom = true;
				break;

			case MOUSE_WHEEL_ZOOM:
				break;

			case ZOOM_IN:
				scale += deltaScale;
				setZoom(scale);
				break;

			case ZOOM_OUT:
				if (scale - deltaScale >= deltaScale)
					scale -= deltaScale;
				setZoom(scale);
				break;

			case ZOOM_ORIGINAL:
				scale = 1;
				setZoom(scale);
				break;

			case ZOOM_TO_FIT:
				firstZoom = true;

				break;

			case FLIP_HORIZONTAL:
				setFlipH();
				applyTools();
				break;

			case FLIP_VERTICAL:
				setFlipV();
				applyTools();
				break;

			case ROTATE_LEFT:
				setRotate(-90.0);
				applyTools();
				break;

			case ROTATE_RIGHT:
				setRotate(90.0);
				applyTools();
				break;

			case INVERT:
				setInvert();
				applyTools();
				break;

			case HISTOGRAM_EQ:
				setHistogramEqualization();
				applyTools();
				break;

			default:
				break;
			}
		} else {
			// Disabling any option removes the wheel listener and turns wheel zoom off.
			canvas.removeMouseWheelListener(mouseWheelListener);
			isMouseWheelZoom = false;
		}
	}

	public void applyTools() {
		canvas.repaint();
	}

	public void applyTools(BufferedImage aux) {
		
		canvas.setImage(aux);
		canvas.repaint();
	}

	public void resetTools() {
		scale = 1;
	}

	public void setFlipH() {
		// The matrix negates x, and the translation by -width shifts the result back into view.
		// Pixel column x ends up at width - x.
		AffineTransform at = new AffineTransform(new double[] { -1, 0, 0, 1 });
		at.translate(-image.getWidth(), 0);
		BufferedImage imgFlipH = new BufferedImage(image.getWidth(),
				image.getHeight(), image.getType());
		Graphics2D g2 = imgFlipH.createGraphics();
		g2.drawRenderedImage(image, at);
		// The result is built in a separate buffer and then drawn over the source image. This way
		// the source is never read while it is being overwritten.
		g2 = (Graphics2D) image.getGraphics();
		g2.drawImage(imgFlipH, 0, 0, null);
	}

	public void setFlipV() {
		// Same as the horizontal flip, applied to y: row y ends up at height - y.
		AffineTransform at = new AffineTransform(new double[] { 1, 0, 0, -1 });
		at.translate(0, -image.getHeight());
		BufferedImage imgFlipV = new BufferedImage(image.getWidth(),
				image.getHeight(), image.getType());
		Graphics2D g2 = imgFlipV.createGraphics();
		g2.drawRenderedImage(image, at);
		g2 = (Graphics2D) image.getGraphics();
		g2.drawImage(imgFlipV, 0, 0, null);
	}

	public void setInvert() {
		// The lookup table maps each 8-bit sample i to 255 - i, for example 0 to 255 and 200 to
		// 55. A single table is used for every band.
		byte invertArray[] = new byte[256];
		for (int i = 0; i < invertArray.length; i++)
			invertArray[i] = (byte) (255 - i);
		LookupTable lut = new ByteLookupTable(0, invertArray);
		LookupOp op = new LookupOp(lut, null);
		op.filter(image, image);

	}

	public void setRotate(double degrees) {
		AffineTransform at = new AffineTransform();

		// The image rotates about its centre, found with integer halves. Positive degrees turn
		// clockwise on screen. The target keeps the source width and height, so a non-square image
		// is clipped to that box.
		at.rotate(Math.toRadians(degrees), image.getWidth() / 2,
				image.getHeight() / 2);

		BufferedImage rotated = new BufferedImage(image.getWidth(),
				image.getHeight(), image.getType());
		Graphics2D g2 = rotated.createGraphics();
		g2.drawRenderedImage(image, at);
		g2 = (Graphics2D) image.getGraphics();
		g2.drawImage(rotated, 0, 0, null);
	}

	/**
	 * The parameter shadows the static scale. The canvas size is the image size times the factor,
	 * truncated. For example, 800x600 at 1.5 becomes 1200x900.
	 */
	public void setZoom(double scale) {
		canvas.setZoomScale(scale);
		canvas.repaint();
		double w = canvas.getImage().getWidth() * scale;
		double h = canvas.getImage().getHeight() * scale;
		Dimension d = new Dimension((int) w, (int) h);
		canvas.setDimension(d);
		canvas.revalidate();
	}
	
	/**
	 * The canvas handles the fit scaling itself, so the unscaled image size is set here.
	 */
	public void setZoomToFit() {
		canvas.setZoomFitToViewport(true);
		canvas.repaint();
		double w = canvas.getImage().getWidth();
		double h = canvas.getImage().getHeight();
		Dimension d = new Dimension((int) w, (int) h);
		canvas.setDimension(d);
		canvas.revalidate();
	}

	// EQ
	public void setHistogramEqualization() {
		// The steps are: grayscale values, a 256-bin histogram, the cumulative distribution, a
		// mapping table built from it and the pixel count, the remapped pixels, and finally a new
		// image drawn over the original. On IOException the trace is printed and nothing is drawn
		// back.
		try {
			HistogramEQ he = new HistogramEQ();

			int width = image.getWidth();
			int height = image.getHeight();

			int size = width * height;

			float[] grayScale = new float[size]; // pic grays scale value
			int[] histogram = new int[256]; // 256 =2^8 , histogram
			int[] cdf = new int[256]; // 256 =2^8 , cdf
			float[] equalized = new float[256]; // 256 =2^8

			float[] picEqualized = new float[size]; 

			grayScale = he.RGB2GS(image);

			histogram = he.histogram(grayScale);

			cdf = he.getCDF(histogram);

			// Equalization according to the formula
			equalized = he.equalization(cdf, size);
			// Final statistical picEqualized
			picEqualized = he.picEqualized(grayScale, equalized, width, height);

			// Draw image
			BufferedImage img = he.drawImage(picEqualized, width, height);

			image.getGraphics().drawImage(img, 0, 0, null);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void paintScale(Graphics g) {

		// The overlay is drawn only while wheel zoom is active or after firstZoom has been
		// cleared.
		if (isMouseWheelZoom || !firstZoom) {
			Graphics2D g2 = (Graphics2D) g;
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

			g2.setColor(Color.white);

			int fontSize = 14;

			Font font = new Font("Arial", Font.PLAIN, fontSize);

			g2.setColor(Color.green);
			g2.setFont(font);
			g2.drawString("Scale", 10, 70);

			g2.setColor(Color.yellow);
			// Uses the static scale with two decimals in the default locale, for example 1.2 shown
			// as 120.00 followed by %.
			String resultado = String.format("%.2f", (scale * 100F));
			g2.drawString(resultado + "%", 50, 70);

		}
	}

}
