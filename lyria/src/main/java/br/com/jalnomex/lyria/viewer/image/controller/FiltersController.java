/*
 * Applies blur, sharpen or edge 3x3 convolutions to the image the canvas hands over for
 * processing, writes each result back into that same image and then repaints. setEnabled(true,
 * BLUR_FILTER) first shows the modal SliderBlur dialog, and its blurCount sets the number of blur
 * passes. applyFilter must run before setBlur, setSharpen or setEdge, because they read the image
 * field it fills.
 */
package br.com.jalnomex.lyria.viewer.image.controller;

import br.com.jalnomex.lyria.viewer.canvas.DocumentCanvas;
import br.com.jalnomex.lyria.viewer.image.SliderBlur;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

public class FiltersController {

	public final static int BLUR_FILTER = 0;
	public final static int SHARPEN_FILTER = 1;
	public final static int EDGE_FILTER = 2;
	
	private DocumentCanvas canvas;
	private BufferedImage image;
	private SliderBlur slider;

	public FiltersController(DocumentCanvas canvas) {
		this.canvas = canvas;
		initializeListeners();
	}
	
	private void initializeListeners() {
		slider = new SliderBlur();
	}
	
	public void setEnabled(boolean enabled, int option) {
		// Cleared on every call, and applyFilter loads it again.
		image = null;
		if (enabled) {
			if (option == BLUR_FILTER) {
				slider.setModal(true);
				// The dialog is modal, so this call blocks until it closes.
				slider.setVisible(true);
			}
			applyFilter(option);
		}
		else if (!enabled) {
			if (option == BLUR_FILTER)
				slider.dispose();
		}
	}
	
	/**
	 * Filters the canvas image in place; blur makes slider.blurCount / 2 passes (integer division,
	 * so 5 gives 2).
	 */
	public void applyFilter(int option) {
		image = canvas.getImageToProcess();
		switch (option) {
		case BLUR_FILTER:
			for (int i=0; i<slider.blurCount/2; i++)
				image = setBlur(image);
			break;
		case SHARPEN_FILTER:
			setSharpen();
			break;
		case EDGE_FILTER:
			setEdge();
			break;
		}
		applyFilters();
	}

	public void applyFilters() {
		canvas.repaint();
	}
	
	/**
	 * Reads and writes the image field, so each pass in applyFilter blurs the result of the one
	 * before. Each pixel becomes the mean of its 3x3 neighbourhood: a center of 90 with eight
	 * neighbours at 0 gives 10.
	 */
	public BufferedImage setBlur(BufferedImage img) {
		float ninth = 1.0f / 9.0f;
		float[] blurKernel = { ninth, ninth, ninth, ninth, ninth, ninth, ninth, ninth, ninth };
		
		ConvolveOp op = new ConvolveOp(new Kernel(3, 3, blurKernel));
		BufferedImage imgBlur = new BufferedImage(image.getWidth(), image.getHeight(), image.getType());
		op.filter(image, imgBlur);
		Graphics2D g2;
		// ConvolveOp cannot write into its own source, so the result goes to a copy and is then
		// drawn back to change the canvas image in place.
		g2 = (Graphics2D)image.getGraphics(); 
		g2.drawImage(imgBlur, 0, 0, null);
		g2.dispose();
		return image;
	}
	
	public void setSharpen() {
		// The weights sum to 1, so flat areas stay as they are (all 100 gives 500 - 400 = 100).
		// EDGE_NO_OP keeps the border pixels unchanged.
		float[] sharpKernel = { 0, -1, 0, -1, 5, -1, 0, -1, 0 };
		
		ConvolveOp op = new ConvolveOp(new Kernel(3, 3, sharpKernel), ConvolveOp.EDGE_NO_OP, null);
		BufferedImage imgSharpen = new BufferedImage(image.getWidth(), image.getHeight(), image.getType());
		op.filter(image, imgSharpen);
		Graphics2D g2;
		g2 = (Graphics2D)image.getGraphics(); 
		g2.drawImage(imgSharpen, 0, 0, null);
		g2.dispose();
	}
	
	public void setEdge() {
		// The weights sum to 0, so a flat area of 100 becomes 0 and only changes in brightness
		// remain.
		float[] edgeKernel = { 0, -1, 0, -1, 4, -1, 0, -1, 0 };
		
		ConvolveOp op = new ConvolveOp(new Kernel(3, 3, edgeKernel));
		BufferedImage imgEdge = new BufferedImage(image.getWidth(), image.getHeight(), image.getType());
		op.filter(image, imgEdge);
		Graphics2D g2;
		g2 = (Graphics2D)image.getGraphics(); 
		g2.drawImage(imgEdge, 0, 0, null);
		g2.dispose();
	}
	
}
