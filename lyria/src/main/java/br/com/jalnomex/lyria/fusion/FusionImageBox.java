/*
 * Shows the CT slices as a red-mapped base image and paints the matching MR slice over it in
 * green, blended by a second slider. showImage draws the CT slice with the CT box's window, while
 * paintExtensions picks the MR slice from the z offset between pivot and fusionPoint and places
 * its corner at fusionPoint. Dragging shifts fusionPoint and tells fusionMoveListener, while the
 * main slider moves the pivot's slice. paintExtensions and mouse drags read fusionPoint, so
 * setFusionPoint must be called before the box is painted or dragged.
 */
package br.com.jalnomex.lyria.fusion;

import br.com.jalnomex.lyria.config.LutConfig;
import br.com.jalnomex.lyria.config.LyriaLanguage;
import br.com.jalnomex.lyria.dicom.utils.DicomUtils;
import br.com.jalnomex.lyria.rt.PivotPoint;
import br.com.jalnomex.lyria.utils.GUIUtils;
import br.com.jalnomex.lyria.viewer.image.ProfileImageBox;
import br.com.jalnomex.utils.ColorMapping;
import br.com.jalnomex.utils.ColorUtil;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;

import org.dcm4che2.util.UIDUtils;

public class FusionImageBox extends ProfileImageBox {
	private ProfileImageBox mrBox;

	private ProfileImageBox ctBox;

	private FusionMoveListener fusionMoveListener;

	private PivotPoint fusionPoint;

	private boolean dragging;

	/**
	 * x position of the up image
	 **/
	private int xPosImageUp;

	/**
	 * y position of the up image
	 **/
	private int yPosImageUp;

	private Point prevPoint;

	private JButton mainWindowButton;
	
	private JSlider sliderAlpha;

	/**
	 * Creates a FusionImageBox showing the CT series with the MR series
	 * drawn over it
	 * 
	 * @param orientation
	 *            slice orientation of this box
	 */
	public FusionImageBox(ProfileImageBox ctBox, ProfileImageBox mrBox, SliceOrientation orientation) {
		super(orientation);
		this.mrBox = mrBox;
		this.ctBox = ctBox;
		
		// The slices this box steps through are the CT files.
		files.addAll(ctBox.getFiles());

		// Starts with the CT header; showImage replaces it with the header of each shown slice.
		dicomHeader = ctBox.getDicomHeader();

		// Only set here, so every drag moves the fusion point.
		dragging = true;

		this.mainWindowButton = GUIUtils.createNewJButton("", 16, 16, "/img/home.png",
				LyriaLanguage.getString("lyria.viewer.image.ImageBox.btnKey"), 
				null, this);
		
		// Inverted, so the vertical slider's minimum sits at the top.
		this.sliderAlpha = new JSlider(JSlider.VERTICAL);
		sliderAlpha.setInverted(true);
		// 75 fits the default 0..100 range before the range is widened to 0..255. At 75 the MR
		// layer is drawn at (255-75)/255 ≈ 0.71 opacity and the canvas alpha is 75/255 ≈ 0.29.
		sliderAlpha.setValue(75);
		sliderAlpha.setMinimum(0);
		sliderAlpha.setMaximum(255);
		sliderAlpha.addChangeListener(this);
		
		// Replaces the inherited buttons with the home button, the slice slider and the alpha
		// slider.
		this.getButtonsPanel().removeAll();
		this.getButtonsPanel().add(this.mainWindowButton);
		this.getButtonsPanel().add(slider);
		this.getButtonsPanel().add(sliderAlpha);
		this.getButtonsPanel().repaint();
		
		setDefaults();
		// The fused view gets its own new series UID.
		setSeriesInstanceUID(UIDUtils.createUID());
		
		// With no CT files the failure is logged and isLoadingFiles is cleared, so alpha
		// changes still repaint.
		showImage(0);
		setSelected(true);
		enableKeyImageButton(false);
	}

	public void setFusionMoveListener(FusionMoveListener fusionMoveListener) {
		this.fusionMoveListener = fusionMoveListener;
	}

	public void setFusionPoint(PivotPoint fusionPoint) {
		this.fusionPoint = fusionPoint;
	}

	public PivotPoint getFusionPoint() {
		return fusionPoint;
	}

	@Override
	public void setPivot(PivotPoint pivot) {
		super.setPivot(pivot);  
		// Slider values are indices into the CT file list: 40 files give 0..39.
		slider.setMinimum(0);
		slider.setMaximum(files.size()-1);
	}

	@Override
	public void paintExtensions(Graphics ghx) {
		Graphics2D g = (Graphics2D) ghx;

		// Blank 50x50 transparent image, drawn scaled in place of the MR slice when loading it
		// throws an IOException or an out-of-range index.
		BufferedImage imgUp = new BufferedImage(50,50,BufferedImage.TYPE_INT_ARGB);
		try {
			// The MR slice follows the pivot's z distance from fusionPoint.
			File mrFile = (File) mrBox.getFiles()
					.get(mrBox.getIndexDicomFile(getzAxis(pivot) - getzAxis(fusionPoint), false));
			float c = mrBox.getCanvas().getCurrentWindowCenterWidth()[0];
			float w = mrBox.getCanvas().getCurrentWindowCenterWidth()[1];
			// The LUT list is reloaded on each paint; its third entry is applied after the green
			// mapping.
			LutConfig.loadLutFilters();
			imgUp = ColorUtil.applyLUT(ColorUtil.applyDeleteBlack(DicomUtils.getPixelDataAsBufferedImage(mrFile, c, w), 
					ColorMapping.GREENScale), LutConfig.lutList.get(2).getLut());
		} catch (IOException e) {
			System.err.println(e);
		} catch (ArrayIndexOutOfBoundsException e) {
			System.err.println(e);
		}

		//Imagem MR
		double realWidth = mrBox.getDimension()[0] * mrBox.getDimensionSpacing()[0];
		double realHeight = mrBox.getDimension()[1] * mrBox.getDimensionSpacing()[1];

		// MR extent in millimetres (pixels × spacing) divided by CT spacing gives its size in CT
		// pixels, then canvas scale: 256 px × 1.0 mm = 256 mm, / 0.5 mm = 512, × 1.5 = 768 screen
		// pixels.
		int widthUpScaled = (int) Math.floor((getCanvas().getScale() * realWidth)/ctBox.getDimensionSpacing()[0]);
		int heightUpScaled = (int) Math.floor((getCanvas().getScale() * realHeight)/ctBox.getDimensionSpacing()[1]);
		
		// Screen position of fusionPoint; with both offsets set to 0 it is the MR image's top-left
		// corner.
		int isoXBackScaled = (int) Math.round(getCanvas().getScale() * getxAxis(fusionPoint));
		int isoYBackScaled = (int) Math.round(getCanvas().getScale() * getyAxis(fusionPoint));

		xPosImageUp = 0;
		yPosImageUp = 0;

		// Opacity falls as the alpha slider rises: 0 draws the MR fully opaque, 255 makes it
		// invisible.
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (1.0f * (255-sliderAlpha.getValue()) / 255.0f)));
		g.drawImage(imgUp, isoXBackScaled - xPosImageUp, isoYBackScaled - yPosImageUp,
				widthUpScaled, heightUpScaled, null);
	    
		// Restores full opacity so later painting is not faded.
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
	}

	@Override
	public void showImage(int index) {
		// Fused slices are treated as single frames; the play button is enabled again below only
		// for multiframe files.
		playButton.setEnabled(false);
		pauseButton.setEnabled(false);
		stopButton.setEnabled(false);

		isMultiframe = false;
		isMultiframeLooping = false;
		isMultiframeLoopingPaused = false;

		numberOfFrames = 0;
		currentFrame = 0;
		// While true, stateChanged ignores alpha slider moves.
		isLoadingFiles = true;

		try {
			File dicomFile = files.get(index);

			dicomHeader = DicomUtils.getDicomObject(
					files.get(index),
					org.dcm4che2.data.Tag.PixelData);

			getCanvas().setDicomHeader(dicomHeader);
			getCanvas().updateOverlay();
			getCanvas().initializePopupMenu();
			
			//Multiframe check
			if (DicomUtils.isMultiframe(dicomFile)) {
				playButton.setEnabled(true);
				pauseButton.setEnabled(false);
				stopButton.setEnabled(false);
			}
			boolean validImage = false;
			BufferedImage image = null;
			try {
				// The CT box's current window center and width are reused, so both views match.
				float c = ctBox.getCanvas().getCurrentWindowCenterWidth()[0];
				float w = ctBox.getCanvas().getCurrentWindowCenterWidth()[1];
				image = ColorUtil.applyDeleteBlack(DicomUtils.getPixelDataAsBufferedImage(dicomFile, c, w), ColorMapping.REDScale);
				validImage = true;
			} catch(Exception e) {
				// A slice without readable pixels is still shown, as a 256x256 black placeholder
				// with text.
				System.out.println(e);
				image = new BufferedImage(256, 256, BufferedImage.TYPE_BYTE_GRAY);
				Graphics2D g = (Graphics2D) image.getGraphics();
				g.setColor(Color.black);
				g.setFont(new Font("Arial",Font.BOLD,14));
				g.fillRect(0, 0, 256, 256);
				g.setColor(Color.white);
				g.drawString("NO PIXEL DATA", 10, 30);
			}

			// The canvas alpha is the complement of the MR overlay's opacity.
			getCanvas().setAlpha((1.0f * sliderAlpha.getValue() / 255.0f));
			getCanvas().setImage(image);
			getCanvas().setPreferredSize(new Dimension(image.getWidth(), image.getHeight()));
			getCanvas().repaint();
			
			enableButtons(true);
			isLoadingFiles = false;
		} catch (Exception e) {
			System.err.println(e);
			isLoadingFiles = false;
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		super.actionPerformed(e);
		// The home button is passed to pivotMoveListener, if one is set.
		if (e.getSource().equals(mainWindowButton)) {
			if (pivotMoveListener != null) {
				pivotMoveListener.onClickInMainWindowButton(this);
			}
		} 
	}

	@Override
	public void mousePressed(MouseEvent e) {
		super.mousePressed(e);
		Point point = e.getPoint();
		// Drag deltas are measured from this point.
		prevPoint = point;
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		//get change delta on point where pressed
		Point point = e.getPoint();
		// Screen-pixel deltas are divided by the scale before being added to fusionPoint, since
		// drawing multiplies fusionPoint by the scale.
		double scale = getCanvas().getScale();
		int dx = (int) ((point.x - prevPoint.x) / scale);
		int dy = (int) ((point.y - prevPoint.y) / scale);

		if(dragging) {
			updateIsocenter(new Point(dx, dy));
			// prevPoint advances by the scaled-back whole step, not to the mouse point, so
			// truncated pixels carry into the next event: at scale 2 a 5 px move gives dx 2,
			// prevPoint moves 4, and 1 px remains.
			prevPoint = new Point(prevPoint.x + (int) Math.round(dx * scale),
					prevPoint.y + (int) Math.round(dy * scale));
		}      
		canvas.repaint();
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		Point p = e.getPoint();
		// A click moves the pivot to the clicked point through pivotMove.
		PivotPoint pp = getPivotPointFromPoint(p.x, p.y, -1, pivot);
		pivotMove(pp.getX(), pp.getY(), pp.getZ());
		if (fusionMoveListener != null) {
		}
	}
    
	@Override
	public void mouseEntered(MouseEvent e) {
		super.mouseEntered(e);
	}
    
	/**
	 * Overridden without calling super, so the base class's exit handling does not run here.
	 */
	@Override
	public void mouseExited(MouseEvent e) {
	}

	/**
	 * Overridden without calling super, so the base class's move handling does not run here.
	 */
	@Override
	public void mouseMoved(MouseEvent e) {
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		super.stateChanged(e);
	    if (e.getSource().equals(sliderAlpha)) {
	    	// Alpha changes during showImage are dropped; showImage sets the canvas alpha itself.
	    	if (isLoadingFiles) { return; }
	    	revalidate();
	    	repaint();
	    } else if (e.getSource().equals(slider) && pivot != null) {
	    	// Slider moves change the pivot's slice through sliderValue (none before the layout
	    	// gives the box its pivot: setDefaults narrows the slider's range while building).
	    	PivotPoint pp = getPivotPointFromPoint(-1, -1, sliderValue, pivot);
	    	pivotMove(pp.getX(), pp.getY(), pp.getZ());
	    }
	}

	private void updateIsocenter(Point p) {
		// fusionPoint moves in image pixels; the listener hears of it only after both axes are
		// updated.
		setxAxis(getxAxis(fusionPoint) + p.x, fusionPoint);
		setyAxis(getyAxis(fusionPoint) + p.y, fusionPoint);

		if (fusionMoveListener != null) {
			fusionMoveListener.pointMoved(this);
		}
	}
}
