/*
 * Extends the image layout for radiotherapy contour work. It keeps a list of every added box apart
 * from the displayed vector, so views can be hidden and shown again. All added boxes share one
 * pivot and one pair of volume-corner points, updated in place. Pivot moves, contour changes and
 * cube changes are passed on to the boxes in that list. A box's main-window button cycles the
 * display between that box in front, a single view and the full set, while drawing and volume
 * tools are forwarded to the ProfileImageBox instances.
 */
package br.com.jalnomex.lyria.viewer.image;

import br.com.jalnomex.dicom.DicomRTStructureManager;
import br.com.jalnomex.dicom.DicomRTStructureManager.GoBackListener;
import br.com.jalnomex.dicom.DicomRTStructureManager.ROI;
import br.com.jalnomex.lyria.config.LyriaRTConfigUtil;
import br.com.jalnomex.lyria.rt.PivotMoveListener;
import br.com.jalnomex.lyria.rt.PivotPoint;
import br.com.jalnomex.lyria.viewer.image.ProfileImageBox.SliceOrientation;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JPanel;

@SuppressWarnings("serial")
public class ImageRTLayoutManager extends ImageLayoutManager implements
		PivotMoveListener {

	/**
	 * classe em thread responsável pelo ciclo de vida da rotina de
	 * atualização...
	 * 
	 */
	class UpdateTask extends TimerTask {
		ImageRTLayoutManager irtlm;

		/**
		 * construtor da classe
		 * 
		 * @param irtlmParam
		 *            gerenciador de layout a atualizar
		 */
		public UpdateTask(ImageRTLayoutManager irtlmParam) {
			irtlm = irtlmParam;
		}

		public void run() {
		}
	}

	private PivotPoint pivot;
	private ImageRTLayoutListener imageRTLayoutListener;
	/**
	 * Every box added through addImageBox, whether or not it is currently shown.
	 * onClickInMainWindowButton hides and restores boxes through the superclass, so this list is
	 * left unchanged.
	 */
	private List<AbstractImageBox> activeImageBoxList;
	private PivotPoint pVolumeInitialPoint;
	private PivotPoint pVolumeEndPoint;
	private int qtdCores;
	public DicomRTStructureManager roiModel;
	private ROI contour;
	public static List<PivotPoint>[] pList2;
	private Timer timer;

	public ImageRTLayoutManager() {
		super(); // construtor da classe mãe
		LyriaRTConfigUtil.load();

		configureLayout(1, 1);
		pivot = new PivotPoint();

		activeImageBoxList = new ArrayList<AbstractImageBox>();
		pVolumeInitialPoint = new PivotPoint();
		pVolumeEndPoint = new PivotPoint();
		if (activeImageBoxList.size() >= 4) {
			timer = new Timer(true);
			timer.scheduleAtFixedRate(new UpdateTask(this), (long) 5000, (long) 3000); // a cada 3s
		}
	}

	/**
	 * Picks the arrangement from the number of shown boxes: 3 gives one large view plus two
	 * stacked on the right, 4 gives a 2x2 grid, and 1 gives a single view. Any other count keeps
	 * the current layout but still revalidates and repaints.
	 */
	public void configureLayout() {		
		if(getImageBoxVector().size()==3)
			configureLayout3Views();
		else
		if (this.getImageBoxVector().size() == 4) {
			configureLayout(2, 2);
		} else if (this.getImageBoxVector().size() == 1) {			
			configureLayout(1, 1);
		}

		getCenterPanel().revalidate();
		getCenterPanel().repaint();
	}

	private void configureLayout3Views() {			
		viewportCount = 3;
		// Must run first: it refills paneis, whose first three containers are reused below after
		// the panel is cleared.
		this.layoutBoxes(viewportCount);
			
		getCenterPanel().removeAll();
										
		layout = new BorderLayout();
		getCenterPanel().setLayout(layout);
		
		Component box1 = paneis.get(0);
		Component box2 = paneis.get(1);
		Component box3 = paneis.get(2);
		
		getCenterPanel().add(box1, BorderLayout.CENTER);
		
		JPanel panel = new JPanel(new GridLayout(2,1));
		Dimension d = getCenterPanel().getSize();
		
		// The side column asks for a third of the width and half of the height. For example, a
		// 900x600 panel gives 300x300.
		panel.setPreferredSize(new Dimension(Math.abs(d.width/3),Math.abs(d.height/2))); 
		panel.add(box2);
		panel.add(box3);
		
		getCenterPanel().add(panel, BorderLayout.EAST);
		
	}

	/**
	 * 
	 * @param ghost
	 */
	public void ghostContour(boolean ghost) {
		// Only the first axial box is affected. Each entry is cast to ProfileImageBox.
		for (AbstractImageBox box : activeImageBoxList) {
			ProfileImageBox bx = (ProfileImageBox) box;
			if (bx.getOrientation().equals(SliceOrientation.AXIAL)) {
				bx.ghostContour(ghost);
				break;
			}

		}
	}

	public void setImageRTLayoutListener(
			ImageRTLayoutListener imageRTLayoutListener) {
		this.imageRTLayoutListener = imageRTLayoutListener;
	}
	
	/**
	 * Containers built by the last layoutBoxes call, in vector order.
	 */
	private List<JPanel> paneis = new ArrayList<JPanel>();
	
	@Override
	public void layoutBoxes(int boxCount) {
		paneis.clear();
		this.getCenterPanel().removeAll();
		
		for (int i = 0; i < boxCount; i++) {
			ImageBox box = null;
			
			if (i >= this.getImageBoxVector().size()) {
				box = this.getEmptyBox();
				this.getImageBoxVector().add(box);
			} else box = (ImageBox) this.getImageBoxVector().get(i);
			
			JPanel container = new JPanel(new BorderLayout());
			container.add(box, BorderLayout.CENTER);
			this.getCenterPanel().add(container);
			paneis.add(container);
		}
		
		this.getCenterPanel().revalidate();
	}

	@Override
	public void addImageBox(AbstractImageBox box) {

		super.addImageBox(box);
		setPivotFeatures(box);
		// Boxes get the shared pivot before they are tracked, so every tracked box already points
		// at the shared points.
		activeImageBoxList.add(box);

	}

	@Override
	public void removeImageBox(AbstractImageBox box) {
		super.removeImageBox(box);
		activeImageBoxList.remove(box);
	}

	@Override
	public void replaceImageBox(AbstractImageBox box) {
		// Pivot features are set before the superclass installs the box.
		setPivotFeatures(box);
		super.replaceImageBox(box);
	}

	@Override
	public void onPivotMove(final ProfileImageBox actualBox) {
		for (int i = 0; i < activeImageBoxList.size(); i++) {
			final ProfileImageBox box = (ProfileImageBox) activeImageBoxList
					.get(i);
			// One thread per box, so repaints run off the caller's thread in no set order. The
			// thread for actualBox does nothing.
			new Thread(new Runnable() {
				public void run() {
					if (!box.equals(actualBox)) {
						box.repaintPivot();
					}
				}
			}).start();
		}
	}

	@Override
	public void refreshVolumeCube(ProfileImageBox aThis) {
		for (int i = 0; i < activeImageBoxList.size(); i++) {
			if (activeImageBoxList.get(i) instanceof ProfileImageBox) {
				ProfileImageBox box = (ProfileImageBox) activeImageBoxList
						.get(i);
				if (!box.equals(aThis))
					box.refreshVolumeCube();
			}

		}

	}

	@Override
	public void onClickInMainWindowButton(ProfileImageBox actualBox) {

		// A lone box has no other views to switch to.
		if (activeImageBoxList.size() == 1) {
			return;
		}

		actualBox.enableToolsController(0);

		// Only one box is shown: bring back every hidden active box, in active-list order.
		if (getImageBoxVector().size() == 1) {
			for (AbstractImageBox box : activeImageBoxList) {
				if (!getImageBoxVector().contains(box)) {

					super.addImageBox(box);
				}
			}
		} else {
			// The clicked box is already in front: hide the others for a single view. Otherwise it
			// is swapped into slot 0, which configureLayout3Views places in the center. For
			// example, with three boxes shown, a first click on the second box moves it to the
			// center, a second click leaves it alone, and a third click shows all three again.
			if (getImageBoxVector().indexOf(actualBox) == 0) {
				for (AbstractImageBox box : activeImageBoxList) {
					if (!box.equals(actualBox)) {
						super.removeImageBox(box);
					}
				}
			} else {
				Collections.swap(getImageBoxVector(), 0,
						getImageBoxVector().indexOf(actualBox));
			}
		}

		// The layout follows the new vector size, then the shown boxes are brought in line with
		// the shared pivot, contours and cube.
		configureLayout();
		onPivotMove(actualBox);
		onContourChange(true);
		refreshVolumeCube(actualBox);
	}

	@Override
	public void resetImage() {
		// Resets every shown box, not only the selected ones.
		for (int i = 0; i < getImageBoxVector().size(); i++) {
			((AbstractImageBox) getImageBoxVector().get(i)).resetImage();
		}
	}

	protected void setPivotFeatures(AbstractImageBox box) {

		ProfileImageBox pBox = (ProfileImageBox) box;

		// Adding an axial box resets the shared pivot and volume for all boxes.
		if (pBox.getOrientation().equals(SliceOrientation.AXIAL)) {
			setDefaultPivotPoint(pBox);
			setDefultVolume(pBox);
		}
		// Every box holds the same pivot and volume objects, so a change made through one box is
		// seen by all.
		pBox.setPivot(pivot);
		pBox.setPivotMoveListener(this);

		pBox.setpVolumeEndPoint(pVolumeEndPoint);
		pBox.setpVolumeInitialPoint(pVolumeInitialPoint);

	}

	private void setDefaultPivotPoint(ProfileImageBox pBox) {

		// Centre pixel by integer division. For example, 512 rows by 512 cols gives (256, 256),
		// and 511 rows gives 255. Only x and y are set, and the pivot's z is left as it was.
		PivotPoint pp = pBox.convertPixelToSizePoint(pBox.getRows() / 2,
				pBox.getCols() / 2, 0.0);

		pivot.setX(pp.getX());
		pivot.setY(pp.getY());

	}

	public void setDefultVolume(ProfileImageBox pBox) {

		// Default cube between pixel (100,100,1) and (150,150,10). Fields are set in place so the
		// boxes' references stay valid.
		PivotPoint pp = pBox.convertPixelToSizePoint(100.0, 100.0, 1.0);

		pVolumeInitialPoint.setX(pp.getX());
		pVolumeInitialPoint.setY(pp.getY());
		pVolumeInitialPoint.setZ(pp.getZ());

		pp = pBox.convertPixelToSizePoint(150.0, 150.0, 10.0);

		pVolumeEndPoint.setX(pp.getX());
		pVolumeEndPoint.setY(pp.getY());
		pVolumeEndPoint.setZ(pp.getZ());

	}

	@Override
	public void onContourChange(boolean contourHasChange) {

		// Without a model no contours are repainted, but the listener is still notified.
		if (roiModel != null) {

			final List<ROI> drawingObjects = roiModel
					.getSelectedToVisualizationElements();

			if (drawingObjects != null) {

				for (int i = 0; i < activeImageBoxList.size(); i++) {
					final ProfileImageBox box = (ProfileImageBox) activeImageBoxList
							.get(i);
					// Repaints run on their own threads, so the listener below may be called
					// before they finish.
					new Thread(new Runnable() {
						public void run() {
							box.repaintContours(drawingObjects);
						}
					}).start();
				}
			}
		}

		if (imageRTLayoutListener != null)
			imageRTLayoutListener.onContourChanged();
	}

	public List<AbstractImageBox> getActiveImageBoxList() {
		return activeImageBoxList;

	}

	public void setModel(DicomRTStructureManager listModel) {
		this.roiModel = listModel;
		// Going back or up in the structure model repaints the contours.
		roiModel.setGoBackListener(new GoBackListener() {

			@Override
			public void afterGoBackPress() {

				onContourChange(true);

			}

			@Override
			public void afterGoUpPress() {
				onContourChange(true);

			}

		});
	}

	public void drawing(ROI contourn, boolean on) {
		ProfileImageBox box = null;
		// Applies to every shown ProfileImageBox. When turned off, controllers are disabled
		// instead.
		for (int i = 0; i < this.getImageBoxVector().size(); i++) {
			if (getImageBoxVector().get(i) instanceof ProfileImageBox) {

				box = (ProfileImageBox) this.getImageBoxVector().get(i);
				if (on)
					box.startDrawing(contourn);
				else
					box.disableControllers();

			}

		}

	}

	public void pointLinking(ROI contourn, boolean on) {
		ProfileImageBox box = null;
		for (int i = 0; i < this.getImageBoxVector().size(); i++) {
			if (getImageBoxVector().get(i) instanceof ProfileImageBox) {

				box = (ProfileImageBox) this.getImageBoxVector().get(i);
				if (on)
					box.startPointLink(contourn);
				else
					box.disableControllers();

			}

		}

	}

	public void drawingHandFree(ROI roi) {
		ProfileImageBox box = null;
		for (int i = 0; i < this.getImageBoxVector().size(); i++) {
			if (getImageBoxVector().get(i) instanceof ProfileImageBox) {

				box = (ProfileImageBox) this.getImageBoxVector().get(i);
				box.startFreeDrawing(roi);

			}

		}
	}
	
	/**
	 * @param contourn
	 *            contorno a ser desenhado
	 * @param designVolumeCube
	 */
	public void designVolumeCube(ROI contourn, boolean designVolumeCube) {
		// Casts slot 0 before the loop, so the vector must not be empty and its first box must be
		// a ProfileImageBox.
		ProfileImageBox box = (ProfileImageBox) this.getImageBoxVector().get(0);
		for (int i = 0; i < this.getImageBoxVector().size(); i++) {
			if (getImageBoxVector().get(i) instanceof ProfileImageBox) {

				box = (ProfileImageBox) this.getImageBoxVector().get(i);
				box.setContourn(contourn);
				box.designVolumeCube(designVolumeCube);
				contour = contourn;
			}

		}
	}

	/**
	 * 
	 * @param contourn
	 */
	public void designVolumeByColorTone(ROI contourn) {
		// Only the first shown box gets this operation.
		ProfileImageBox box = (ProfileImageBox) this.getImageBoxVector().get(0);

		box.setContourn(contourn);
		box.designVolumeByColorTone();
		contour = contourn;

	}

	/**
	 * 
	 * @param contourn
	 */
	public void designSimilarColorInCircle(ROI contourn) {
		ProfileImageBox box = (ProfileImageBox) this.getImageBoxVector().get(0);
		box.setContourn(contourn);
		box.designSimilarColorInCircle();
		contour = contourn;

	}

	/**
	 * Returns the shared live object, so changing it moves the cube corner in every box.
	 */
	public PivotPoint getpVolumeInitialPoint() {
		return pVolumeInitialPoint;
	}

	public PivotPoint getpVolumeEndPoint() {
		return pVolumeEndPoint;
	}

	public static void main(String[] args) throws Exception {
	}

}
