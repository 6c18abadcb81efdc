/*
 * Sets the DICOM window center and width with left-button drags on the canvas. For each change,
 * frame 0 is decoded again through the DICOM image reader with the window as read parameters,
 * passed through the chosen color mapping, and set on the canvas. The expected order is: construct
 * with the canvas, which creates the reader; setDicomHeader; setImageInputStream, which picks the
 * starting window and the drag limits; then setEnabled(true) to attach the listeners. Releasing
 * the mouse stores the window in savedCenter and savedWidth. setImageInputStream prefers those
 * values, so a window carries over to the next image until resetWindowLevel clears it.
 */
package br.com.jalnomex.lyria.viewer.image.controller;

import br.com.sellefen.lyria.dvd.GUIMessageDlg;
import br.com.jalnomex.lyria.viewer.canvas.DocumentCanvas;
import br.com.jalnomex.utils.ColorLut;
import br.com.jalnomex.utils.ColorMapping;
import br.com.jalnomex.utils.ColorMappingInterface;
import br.com.jalnomex.utils.ColorUtil;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.IOException;

import javax.imageio.ImageReader;
import javax.imageio.stream.FileImageInputStream;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.image.VOIUtils;
import org.dcm4che2.imageio.plugins.dcm.DicomImageReadParam;
import org.dcm4che2.imageioimpl.plugins.dcm.DicomImageReaderSpi;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller para manipulacao do nivel e extensao (windowing e leveling).
 */
public class WindowLevelController {

	private static Logger log = LoggerFactory.getLogger(WindowLevelController.class);

	private DocumentCanvas canvas;
	private Point lastPoint;
	private MouseListener mouseListener;
	private MouseMotionListener mouseMotionListener;
	private boolean isWindowing = false;
	private DicomObject dicomHeader;
	private ImageReader reader;
	private float centerValue = 0;
	private float widthValue = 0;
	private int highBit = 0;
	/**
	 * Divisor that scales drag distance to pixel values. It is at least 1 once an input stream has
	 * been set.
	 */
	private int windowFactor = 1;
	private int minWindowWidth = 0;
	private int maxWindowWidth = 0;
	private int minWindowCenter = 0;
	private int maxWindowCenter = 0;
	// Color Mapping
	private ColorMappingInterface colorMapping;
	/**
	 * A saved value of 0 means none is saved. A window saved as exactly 0 therefore falls back to
	 * the header.
	 */
	private float savedWidth = 0;
	private float savedCenter = 0;

	/**
	 * This constructor leaves the reader and canvas unset. Only the canvas constructor makes the
	 * controller usable.
	 */
	public WindowLevelController(){
		savedWidth = 0;
	}

	public WindowLevelController(DocumentCanvas canvas) {
		this();
		try {
			// If the reader cannot be created, an error dialog is shown and the constructor
			// returns before the canvas and listeners are stored.
			reader = new DicomImageReaderSpi().createReaderInstance();			
		} catch (IOException e) {
			GUIMessageDlg.showErrorMessage(null,"Could not initialize Window/Level controller.\n" + e.getMessage());
			e.printStackTrace();
			return;
		}
		this.canvas = canvas;
		initializeListeners();
	}

	private void initializeListeners() {
		mouseListener = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON1) {
					lastPoint = new Point(e.getX(), e.getY());
					isWindowing = true;					
					// Passes the press on to the parent's first mouse listener. The parent must
					// have at least one, or the array index throws.
					canvas.getParent().getMouseListeners()[0].mousePressed(e);					
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				// A release of any button stores the current window for later images.
				isWindowing = false;
				savedWidth = widthValue;
				savedCenter = centerValue;
			}
		};

		mouseMotionListener = new MouseMotionAdapter() {
			@Override
			public void mouseDragged(MouseEvent e) {
				if (isWindowing) {
					processWindowLevel(e.getX(), e.getY());
				}
			}
		};
	}

	/**
	 * Set the control enabled/disabled
	 * @param enabled
	 */
	public void setEnabled(boolean enabled) {
		if (enabled) {
			canvas.addMouseListener(mouseListener);
			canvas.addMouseMotionListener(mouseMotionListener);
			canvas.setCustomCursor("/img/cursor-windowing.png", "Windowing");
		} else {
			canvas.removeMouseListener(mouseListener);
			canvas.removeMouseMotionListener(mouseMotionListener);
			canvas.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}

	/**
	 * Set DICOM header
	 * @param header - DICOM header
	 */
	public void setDicomHeader(DicomObject header) {
		dicomHeader = header;
	}

	/**
	 * set Color Mapping
	 * @param colorMapping
	 */

	public void setColorMapping(ColorMappingInterface colorMapping) {

		this.colorMapping = colorMapping;
			// Renders again at once with the current window, so the reader must already have its
			// input.
			try {
				DicomImageReadParam param = new DicomImageReadParam();
				
				param.setWindowCenter(centerValue);
				param.setWindowWidth(widthValue);
				
				BufferedImage newImage = reader.read(0, param);
				
				BufferedImage convertedImage = applyColorMapping(newImage);
				
				apply( convertedImage );
			} catch (IOException e) {
				GUIMessageDlg.showErrorMessage(null,"Could not initialize Window/Level controller.\n" + e.getMessage());
				e.printStackTrace();
				return;
			}
	}

	/**
	 * Set the image input stream
	 * @param input - DICOM image input stream
	 */
	public void setImageInputStream(FileImageInputStream input) {
		int[] minMax;
		DicomImageReadParam param;
		Raster raster;

		reader.setInput(input);
		
        // Without window tags in the header the window starts at the pixel range (below).
        boolean headerWindow = dicomHeader.contains(Tag.WindowCenter) && dicomHeader.contains(Tag.WindowWidth);
        {
            // Saved values take priority over the header values.
            centerValue = savedCenter != 0 ? savedCenter : dicomHeader.getFloat(Tag.WindowCenter);
            widthValue = savedWidth != 0 ? savedWidth : dicomHeader.getFloat(Tag.WindowWidth);
            highBit = dicomHeader.getInt(Tag.HighBit);
            
            param = new DicomImageReadParam();
            param.setWindowCenter(centerValue);
            param.setWindowWidth(widthValue);
            
            raster = null;
            
            try {
            	// If reading the raster fails, the method returns and the drag limits from the
            	// previous image stay in place.
            	raster = reader.readRaster(0, param);
            } catch (IOException e) {
            	GUIMessageDlg.showErrorMessage(null,"Could not initialize Window/Level controller.\n" + e.getMessage());
    			e.printStackTrace();            
    			return;
            }
            
            minMax = VOIUtils.calcMinMax(dicomHeader, raster);
            // Without header tags or a saved width, the window covers the pixel range. For
            // example, min 0 and max 4095 give center 2047.5 and width 4095.
            if (!headerWindow && savedWidth == 0) {
            	centerValue = (minMax[0] + minMax[1]) / 2f;
            	widthValue = minMax[1] - minMax[0];
            }
            
            // Integer division: max 4095 with 512 columns gives 7. A maximum smaller than the
            // column count gives 0, which is raised to 1 because processWindowLevel divides by it.
            windowFactor = minMax[1] / dicomHeader.getInt(Tag.Columns);

            if (windowFactor == 0)
            	windowFactor = 1;

            minWindowWidth = 1;
            // Width may range from 1 up to twice the maximum plus 1, for example 8191 for a
            // maximum of 4095.
            maxWindowWidth = minMax[1] * 2 + 1;

            if ( (centerValue >= 0) && (widthValue >= 0) ) {
            	minWindowCenter = 0;
            	maxWindowCenter = minMax[1] / 2;
            } else {
            	// For a negative window the range starts at minus half of 2^highBit. For example,
            	// highBit 11 gives -1024, and the upper limit is -1024 + max.
            	double min = (Math.pow(2, highBit) / 2) * -1;
            	minWindowCenter = (int) min;
            	maxWindowCenter = (int) min + minMax[1];
            }
        }
		
	}

	/**
	 * Process the Window/Level
	 * @param xPos - X position
	 * @param yPos - Y position
	 */
	public void processWindowLevel(int xPos, int yPos) {
		// Only the larger axis counts. Horizontal drags change the width, and vertical drags
		// change the center, with downward lowering it. The step is diff + windowFactor * max(1,
		// diff / windowFactor). For example, diffX 20 with factor 7 gives 20 + 7*2 = 34. Equal
		// deltas, including no movement, take the center branch, and with no movement the center
		// still rises by windowFactor.
		int diffX = Math.abs(xPos - lastPoint.x);
		int diffY = Math.abs(yPos - lastPoint.y);
		int scale;
		int newValue;

		if (diffX > diffY) {
			scale = (diffX / windowFactor) < 1 ? 1 : (diffX / windowFactor);
			newValue = diffX + (windowFactor * scale);

			if (xPos > lastPoint.x)
				widthValue += newValue;
			else
				widthValue -= newValue;
		} else {
			scale = (diffY / windowFactor) < 1 ? 1 : (diffY / windowFactor);
			newValue = diffY + (windowFactor * scale);

			if (yPos > lastPoint.y) {
				centerValue -= newValue;
			} else {
				centerValue += newValue;
			}
		}

		// A value outside its limits snaps to the nearer bound. A header center that starts
		// outside the range snaps on the first drag.
		if (widthValue >= minWindowWidth && widthValue <= maxWindowWidth) {
		} else {
			widthValue = widthValue > maxWindowWidth ? maxWindowWidth : minWindowWidth;
		}

		if (centerValue >= minWindowCenter && centerValue <= maxWindowCenter) {
		} else {
			centerValue = centerValue > maxWindowCenter ? maxWindowCenter : minWindowCenter;
		}

		// Moving the reference point makes each drag event apply only the movement since the
		// previous event.
		lastPoint = new Point(xPos, yPos);

		DicomImageReadParam param = new DicomImageReadParam();
		param.setWindowCenter(centerValue);
		param.setWindowWidth(widthValue);
		applyWindowLevel(param);

	}

	/**
	 * The values are neither clamped nor stored as saved. Only a mouse release saves them.
	 */
	public void setWindowLevel(float centerValue, float widthValue){
		this.centerValue = centerValue;
		this.widthValue = widthValue;
		DicomImageReadParam param = new DicomImageReadParam();
		param.setWindowCenter(centerValue);
		param.setWindowWidth(widthValue);
		applyWindowLevel(param);
	}

	private void applyWindowLevel(DicomImageReadParam param) {
		try {
			// Each change decodes frame 0 again from the reader's input.
			BufferedImage newImage = reader.read(0, param);
			BufferedImage adjusted = applyColorMapping(newImage);
			apply(adjusted);
		} catch (IOException e) {
			GUIMessageDlg.showErrorMessage(null,"Could not initialize Window/Level controller.\n" + e.getMessage());
			e.printStackTrace();            
			return;
		}
	}

	private void apply(BufferedImage img){
		canvas.setImage(img);
		canvas.repaint();
	}

	/**
	 * Reset the Window/Level to the original data
	 */
	public void resetWindowLevel() {
		// Clearing the saved values makes setImageInputStream take the window from the header or
		// the pixel range.
		savedCenter = savedWidth = 0;
		// Only re-renders when the reader has input. The header's window is read again, so the
		// next drag starts from it.
		if (reader.getInput() != null){
			FileImageInputStream input = (FileImageInputStream) reader.getInput();
			try {
				// The reader takes the stream position as the data set start.
				input.seek(0);
			} catch (IOException e) {
				log.warn("Could not rewind the image for Window/Level reset", e);
			}
			setImageInputStream(input);
			// Renders with the window that setImageInputStream has just chosen.
			setWindowLevel(centerValue, widthValue);
		}
	}

	/**
	 * Get the current window width
	 * return Window width
	 */
	public float getWindowWidth() {
		return widthValue;
	}

	/**
	 * Set the window width
	 * @param savedWidth - Window width
	 */
	public void setWindowWidth(float savedWidth) {
		// Like setWindowCenter, this does not render. The value is used at the next drag,
		// setColorMapping or setWindowLevel call.
		this.widthValue = savedWidth;
	}

	/**
	 * Get the current window center
	 * @return Window center
	 */
	public float getWindowCenter() {
		return centerValue;
	}

	/**
	 * Set the window center
	 * @param savedCenter - Window center
	 */
	public void setWindowCenter(float savedCenter) {
		this.centerValue = savedCenter;
	}


	private BufferedImage applyColorMapping ( BufferedImage image ) 
	{
		// Values of the ColorMapping enum go through the switch. Any other mapping is cast to
		// ColorLut, so setColorMapping must run before the first render, because a null mapping
		// reaches c.getLut().
		if ( colorMapping instanceof ColorMapping )
		{
			ColorMapping c = (ColorMapping) colorMapping;
			switch ( c )
	        {
				case ORIGINAL:
	            	return image;
	            case HOT_COULD:
	            	return ColorUtil.applyColorHotCould( image );
	            // These four values share one routine, which receives the enum value to choose its
	            // variant.
	            case NO_BLACK:
	        	case REDScale:
	        	case GREENScale:
	        	case BlueScale:
	            	return ColorUtil.applyDeleteBlack( image , c);
	            default:
	            	return image;
	        }
		}else
		{
			ColorLut c = (ColorLut) colorMapping;
			return ColorUtil.applyLUT ( image , c.getLut() );
		}
                    
	}
	

}
