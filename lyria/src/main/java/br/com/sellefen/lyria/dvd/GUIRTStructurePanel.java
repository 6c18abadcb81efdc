package br.com.sellefen.lyria.dvd;

import br.com.sellefen.lyria.rest.TarefaRest;
import br.com.jalnomex.dicom.DicomRTDoseManager;
import br.com.jalnomex.dicom.DicomRTStructureManager;
import br.com.jalnomex.dicom.DicomRTStructureManager.ROI;
import br.com.jalnomex.lyria.config.LyriaAE;
import br.com.jalnomex.lyria.config.LyriaLanguage;
import br.com.jalnomex.lyria.config.LyriaRTConfigUtil;
import br.com.jalnomex.lyria.config.LyriaSourceAEs;
import br.com.jalnomex.lyria.gui.custom.GUIInProgressStopException;
import br.com.jalnomex.lyria.rt.Contour;
import br.com.jalnomex.lyria.rt.PivotPoint;
import br.com.jalnomex.lyria.utils.GUIUtils;
import br.com.jalnomex.lyria.utils.MRPGenerator;
import br.com.jalnomex.lyria.utils.SetUtil;
import br.com.jalnomex.lyria.utils.XMLUtils;
import br.com.jalnomex.lyria.viewer.image.AbstractImageBox;
import br.com.jalnomex.lyria.viewer.image.ImageBox;
import br.com.jalnomex.lyria.viewer.image.ImageRTLayoutManager;
import br.com.jalnomex.lyria.viewer.image.ProfileImageBox;
import br.com.jalnomex.lyria.viewer.image.ProfileImageBoxActionListener;
import br.com.jalnomex.lyria.viewer.service.LyriaTransferService;
import br.com.jalnomex.utils.RestClientUtil;
import br.com.jalnomex.utils.SIPRAD_MODE;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javafx.util.Pair;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.UIManager;

import org.dcm4che2.data.DicomObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Structure-set tab of the RT viewer: the axial series with its coronal and sagittal
 * reconstructions, the contour tree, and the contouring tools that act on the selected ROI of the
 * structure manager.
 */
@SuppressWarnings("serial")
public class GUIRTStructurePanel extends AbstractGUIRTPanel implements ProfileImageBoxActionListener, MessageListener {

	/**
	 * Sum of the Jaccard indices that JaccardThread adds up, one per compared slice.
	 */
	public static double media;

	/**
	 * One list of result rows {ROI, InstanceNumber, "xx.xx %"} per JaccardThread, indexed by its
	 * thread id.
	 */
	public static List<String[]>[] threadResults;

	private long tarefaId;
	private long alunoId;
	private SIPRAD_MODE mode;
	private GUIRTViewerFrame parent;

	/**
	 * Evaluations left to the student: -1 means unlimited, 0 none.
	 */
	private int numberEvaluation = -1;
	private List<ROI> originalRois;

	private JButton templatesButton;
	private JButton newRoiButton;
	private JButton editRoiButton;
	private JButton setOperationButton;
	private JToggleButton brushButton;
	private JToggleButton eraserButton;
	private JButton increaseAreaButton;
	private JButton decreaseAreaButton;
	private JLabel diameterLabel;
	private JToggleButton freePencilButton;
	private JToggleButton pointLinkButton;
	private JToggleButton sameToneAreaButton;
	private JToggleButton sameToneVolumeButton;
	private JToggleButton deleteVolumeButton;
	private JButton bodyButton;
	private JButton interpolateButton;
	private JToggleButton ghostButton;
	private JButton replicateUpButton;
	private JButton replicateDownButton;
	private JButton undoButton;
	private JButton redoButton;
	private JButton trainingButton;
	private JButton sendButton;
	private JLabel doseLabel;

	/**
	 * The drawing tools: at most one is selected, and it draws on the selected ROI.
	 */
	private List<JToggleButton> drawingButtonList;
	private Map<TarefaRest.ToolsControl, List<JComponent>> toolsMap;
	private List<JComponent> editComponentList;

	private JTextArea resultsArea;
	private JScrollPane resultsScrollPane;
	private JTextArea descriptionArea;
	private JScrollPane descriptionScrollPane;

	/**
	 * Depth of itemStateChanged calls in progress. deselectAll only deselects the drawing buttons
	 * when it is 0: inside an item event, the base class already keeps the toggles exclusive, and
	 * deselecting there would undo the selection being made.
	 */
	private int itemEventDepth;

	/**
	 * True while the volume box is drawn on the boxes.
	 */
	private boolean volumeBoxShown;

	public GUIRTStructurePanel(ImageBox axialBox) {
		super();

		axialProfileImage = new ProfileImageBox(axialBox, ProfileImageBox.SliceOrientation.AXIAL);
		coronalProfileImage = generateProfile(axialProfileImage, ProfileImageBox.SliceOrientation.CORONAL);
		sagittalProfileImage = generateProfile(axialProfileImage, ProfileImageBox.SliceOrientation.SAGITTAL);

		// The axial box goes first, so it takes the large centre slot of the three-view layout.
		imageLayoutManager = new ImageRTLayoutManager();
		imageLayoutManager.addImageBox(axialProfileImage);
		if (coronalProfileImage != null) {
			imageLayoutManager.addImageBox(coronalProfileImage);
		}
		if (sagittalProfileImage != null) {
			imageLayoutManager.addImageBox(sagittalProfileImage);
		}
		imageLayoutManager.configureLayout();
		// The three-view layout sizes its right column from the centre panel, which has no size
		// until the panel is shown: it is laid out again once the panel has one.
		imageLayoutManager.getCenterPanel().addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				e.getComponent().removeComponentListener(this);
				imageLayoutManager.configureLayout();
			}
		});
		// Contour changes reach the tree, and finished operations clear the tools.
		imageLayoutManager.setImageRTLayoutListener(this);

		// Only the axial box has the tool menu and the dose messages, but every box reports.
		for (AbstractImageBox box : imageLayoutManager.getActiveImageBoxList()) {
			((ProfileImageBox) box).setProfileImageBoxActionListener(this);
			((ProfileImageBox) box).addMessageListener(this);
		}

		createRTToolBar();

		resultsArea = new JTextArea();
		resultsArea.setEditable(false);
		resultsScrollPane = new JScrollPane(resultsArea);
		descriptionArea = new JTextArea();
		descriptionArea.setEditable(false);
		descriptionArea.setLineWrap(true);
		descriptionArea.setWrapStyleWord(true);
		descriptionScrollPane = new JScrollPane(descriptionArea);

		westTabbedPanel.addTab(LyriaLanguage.getString("lyria.gui.GUIRTView.contour"), new JScrollPane(contourTree));
		westTabbedPanel.setPreferredSize(new Dimension(250, 0));

		add(toolbar, BorderLayout.NORTH);
		add(westTabbedPanel, BorderLayout.WEST);
		add(imageLayoutManager, BorderLayout.CENTER);
	}

	/**
	 * Builds the coronal or sagittal box of an axial series, or returns null when the
	 * reconstruction cannot be written. The DRR of that orientation is cached first, since the
	 * new box only reads it from the cache.
	 */
	public static ProfileImageBox generateProfile(ProfileImageBox axial, ProfileImageBox.SliceOrientation orientation) {
		MRPGenerator generator = new MRPGenerator(axial);
		try {
			generator.generateDRR(orientation);
		} catch (IOException ex) {
			log.error("Cannot build the " + orientation + " DRR", ex);
		}
		try {
			return generator.generateProfile(orientation);
		} catch (IOException ex) {
			log.error("Cannot build the " + orientation + " reconstruction", ex);
			return null;
		}
	}

	/**
	 * Appends the contouring tools after the separator of the base toolbar. The drawing tools are
	 * toggles kept exclusive with the base ones through toolbarButtonList.
	 */
	private void createRTToolBar() {
		drawingButtonList = new ArrayList<JToggleButton>();

		templatesButton = GUIUtils.createNewJButton("", 40, 40, "/img/report-new-document.png"
				, LyriaLanguage.getString("lyria.gui.GUIRTViewer.palette.templates"), null, this);
		newRoiButton = GUIUtils.createNewJButton("", 40, 40, "/img/add.png"
				, LyriaLanguage.getString("lyria.gui.GUIRTViewer.palette.newRoi"), null, this);
		editRoiButton = GUIUtils.createNewJButton("", 40, 40, "/img/toolbar-ink-options.png"
				, LyriaLanguage.getString("lyria.gui.GUIRTViewer.palette.editRoi"), null, this);
		setOperationButton = GUIUtils.createNewJButton("", 40, 40, "/img/scaleT.png"
				, LyriaLanguage.getString("lyria.gui.GUIRTViewer.palette.setOperation"), null, this);

		brushButton = GUIUtils.createNewJToggleButton("", 40, 40, "/img/toolbar-ink-brush.png"
				, LyriaLanguage.getString("lyria.gui.GUIViewer.popUpMenu.ink.brush"), null, this, toolbarButtonList);
		eraserButton = GUIUtils.createNewJToggleButton("", 40, 40, "/img/toolbar-eraser.png"
				, LyriaLanguage.getString("lyria.gui.GUIViewer.popUpMenu.ink.erase"), null, this, toolbarButtonList);
		freePencilButton = GUIUtils.createNewJToggleButton("", 40, 40, "/img/pen_16.png"
				, LyriaLanguage.getString("lyria.gui.GUIRTViewer.palette.freePencil"), null, this, toolbarButtonList);
		pointLinkButton = GUIUtils.createNewJToggleButton("", 40, 40, "/img/point-link_16.png"
				, LyriaLanguage.getString("lyria.gui.GUIRTViewer.palette.pointLink"), null, this, toolbarButtonList);
		sameToneAreaButton = GUIUtils.createNewJToggleButton("", 40, 40, "/img/paint-roller_16.png"
				, LyriaLanguage.getString("lyria.gui.GUIRTViewer.palette.sameToneArea"), null, this, toolbarButtonList);
		sameToneVolumeButton = GUIUtils.createNewJToggleButton("", 40, 40, "/img/paint-roller-volume.png"
				, LyriaLanguage.getString("lyria.gui.GUIRTViewer.palette.sameToneVolume"), null, this, toolbarButtonList);
		deleteVolumeButton = GUIUtils.createNewJToggleButton("", 40, 40, "/img/delete-volume.png"
				, LyriaLanguage.getString("lyria.gui.GUIRTViewer.palette.deleteVolume"), null, this, toolbarButtonList);
		drawingButtonList.addAll(Arrays.asList(brushButton, eraserButton, freePencilButton, pointLinkButton
				, sameToneAreaButton, sameToneVolumeButton, deleteVolumeButton));

		// Clicking the volume-box toggle off deletes the selected ROI inside the box. An action
		// event comes only from the user's click, not from the toggle being cleared by other tools.
		deleteVolumeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!deleteVolumeButton.isSelected()) {
					deleteVolume();
				}
			}
		});

		// Brush size, undo and redo keep the current drawing tool, so they do not go through
		// actionPerformed, which starts with deselectAll.
		ActionListener keepToolListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (dicomRTStructureManager == null) {
					return;
				}
				if (e.getSource().equals(increaseAreaButton)) {
					dicomRTStructureManager.increaseArea();
					updateDiameterLabel();
				} else if (e.getSource().equals(decreaseAreaButton)) {
					dicomRTStructureManager.decreaseArea();
					updateDiameterLabel();
				} else if (e.getSource().equals(undoButton)) {
					dicomRTStructureManager.goBackStep();
				} else if (e.getSource().equals(redoButton)) {
					dicomRTStructureManager.goUpStep();
				}
			}
		};
		increaseAreaButton = GUIUtils.createNewJButton("", 40, 40, "/img/brush-increase.png"
				, LyriaLanguage.getString("lyria.gui.GUIRTViewer.palette.increaseArea"), null, keepToolListener);
		decreaseAreaButton = GUIUtils.createNewJButton("", 40, 40, "/img/brush-decrease.png"
				, LyriaLanguage.getString("lyria.gui.GUIRTViewer.palette.decreaseArea"), null, keepToolListener);
		undoButton = GUIUtils.createNewJButton("", 40, 40, "/img/toolbar-undo.png"
				, LyriaLanguage.getString("lyria.gui.GUIViewer.toolbar.undo"), null, keepToolListener);
		redoButton = GUIUtils.createNewJButton("", 40, 40, "/img/toolbar-redo.png"
				, LyriaLanguage.getString("lyria.gui.GUIRTViewer.palette.redo"), null, keepToolListener);
		diameterLabel = new JLabel();
		updateDiameterLabel();

		// The ghost contours (neighbour slices) are a display option, not a drawing tool, so the
		// toggle is neither exclusive nor cleared by the other tools.
		ghostButton = GUIUtils.createNewJToggleButton("", 40, 40, "/img/ghost.png"
				, LyriaLanguage.getString("lyria.gui.GUIRTViewer.palette.ghost"), null, new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent e) {
						if (dicomRTStructureManager != null) {
							imageLayoutManager.ghostContour(ghostButton.isSelected());
						}
					}
				}, null);

		bodyButton = GUIUtils.createNewJButton("", 40, 40, "/img/body.png"
				, LyriaLanguage.getString("lyria.gui.GUIRTViewer.palette.body"), null, this);
		interpolateButton = GUIUtils.createNewJButton("", 40, 40, "/img/rsz_interpolate_icon_16.png"
				, LyriaLanguage.getString("lyria.gui.GUIRTViewer.palette.interpolate"), null, this);
		replicateUpButton = GUIUtils.createNewJButton("", 40, 40, "/img/replicate-up.png"
				, LyriaLanguage.getString("lyria.gui.GUIRTViewer.palette.replicateUp"), null, this);
		replicateDownButton = GUIUtils.createNewJButton("", 40, 40, "/img/replicate-down.png"
				, LyriaLanguage.getString("lyria.gui.GUIRTViewer.palette.replicateDown"), null, this);
		trainingButton = GUIUtils.createNewJButton("", 40, 40, "/img/training.png"
				, LyriaLanguage.getString("lyria.gui.GUIRTViewer.palette.training"), null, this);
		sendButton = GUIUtils.createNewJButton("", 40, 40, "/img/server-send.png"
				, LyriaLanguage.getString("lyria.gui.GUISearchPanel.sendButton"), null, this);
		doseLabel = new JLabel();

		toolsMap = new EnumMap<TarefaRest.ToolsControl, List<JComponent>>(TarefaRest.ToolsControl.class);
		toolsMap.put(TarefaRest.ToolsControl.INK_BRUSH, Arrays.<JComponent>asList(brushButton, eraserButton, increaseAreaButton, decreaseAreaButton, diameterLabel));
		toolsMap.put(TarefaRest.ToolsControl.FREE_PENCIL, Arrays.<JComponent>asList(freePencilButton));
		toolsMap.put(TarefaRest.ToolsControl.POINT_LINK, Arrays.<JComponent>asList(pointLinkButton));
		toolsMap.put(TarefaRest.ToolsControl.BODY_GENERATION, Arrays.<JComponent>asList(bodyButton));
		toolsMap.put(TarefaRest.ToolsControl.SAME_TONE_VOLUME, Arrays.<JComponent>asList(sameToneVolumeButton));
		toolsMap.put(TarefaRest.ToolsControl.DELETE_VOLUME, Arrays.<JComponent>asList(deleteVolumeButton));
		toolsMap.put(TarefaRest.ToolsControl.SAME_TONE_AREA, Arrays.<JComponent>asList(sameToneAreaButton));
		toolsMap.put(TarefaRest.ToolsControl.INTERPOLATE, Arrays.<JComponent>asList(interpolateButton));
		toolsMap.put(TarefaRest.ToolsControl.GHOST_TOOL, Arrays.<JComponent>asList(ghostButton));
		toolsMap.put(TarefaRest.ToolsControl.SCALE_TOOL, Arrays.<JComponent>asList(setOperationButton));
		toolsMap.put(TarefaRest.ToolsControl.REPLICAT_UP, Arrays.<JComponent>asList(replicateUpButton));
		toolsMap.put(TarefaRest.ToolsControl.REPLICATE_DOWN, Arrays.<JComponent>asList(replicateDownButton));

		// Everything that changes the structure set; disabled for a read-only structure set.
		editComponentList = new ArrayList<JComponent>(Arrays.<JComponent>asList(templatesButton, newRoiButton, editRoiButton, setOperationButton
				, increaseAreaButton, decreaseAreaButton, bodyButton, interpolateButton, replicateUpButton, replicateDownButton
				, undoButton, redoButton));
		editComponentList.addAll(drawingButtonList);

		toolbar.add(templatesButton);
		toolbar.add(newRoiButton);
		toolbar.add(editRoiButton);
		toolbar.add(setOperationButton);
		toolbar.add(brushButton);
		toolbar.add(eraserButton);
		toolbar.add(decreaseAreaButton);
		toolbar.add(diameterLabel);
		toolbar.add(increaseAreaButton);
		toolbar.add(freePencilButton);
		toolbar.add(pointLinkButton);
		toolbar.add(sameToneAreaButton);
		toolbar.add(sameToneVolumeButton);
		toolbar.add(deleteVolumeButton);
		toolbar.add(bodyButton);
		toolbar.add(interpolateButton);
		toolbar.add(replicateUpButton);
		toolbar.add(replicateDownButton);
		toolbar.add(ghostButton);
		toolbar.addSeparator();
		toolbar.add(undoButton);
		toolbar.add(redoButton);
		toolbar.addSeparator();
		toolbar.add(trainingButton);
		toolbar.add(sendButton);
		toolbar.add(doseLabel);

		// Shown by enableTrainingButton once a template is set, and by setDicomRTDoseManager.
		trainingButton.setVisible(false);
		doseLabel.setVisible(false);
	}

	private void updateDiameterLabel() {
		diameterLabel.setText(" " + LyriaRTConfigUtil.DIAMETER + " ");
	}

	/**
	 * Besides the tree, each box gets the manager, since the boxes draw and edit its contours. A
	 * read-only manager (setOnlyVisualization before this call) disables the editing tools.
	 */
	@Override
	public void setDicomRTStructureManager(DicomRTStructureManager dicomRTStructureManager) {
		super.setDicomRTStructureManager(dicomRTStructureManager);
		for (AbstractImageBox box : imageLayoutManager.getActiveImageBoxList()) {
			((ProfileImageBox) box).setDicomRTManager(dicomRTStructureManager);
		}
		for (JComponent component : editComponentList) {
			component.setEnabled(!dicomRTStructureManager.isOnlyVisualization());
		}
		imageLayoutManager.onContourChange(true);
	}

	@Override
	public void setDicomRTDoseManager(DicomRTDoseManager dicomRTDoseManager) {
		super.setDicomRTDoseManager(dicomRTDoseManager);
		for (AbstractImageBox box : imageLayoutManager.getActiveImageBoxList()) {
			((ProfileImageBox) box).setDicomRTManager(dicomRTDoseManager);
		}
		doseLabel.setVisible(true);
	}

	/**
	 * A click on a box with a dose manager sends the clicked point; the dose there is shown on the
	 * toolbar.
	 */
	@Override
	public void sendMessage(Object msg) {
		if (dicomRTDoseManager != null && msg instanceof PivotPoint) {
			doseLabel.setText(String.format(" %.2f ", dicomRTDoseManager.getDoseValueSelectedOf((PivotPoint) msg)));
		}
	}

	@Override
	public void deselectAll() {
		if (itemEventDepth == 0 && drawingButtonList != null) {
			for (JToggleButton btn : drawingButtonList) {
				btn.setSelected(false);
			}
		}
		stopDrawing();
	}

	/**
	 * Leaves every drawing mode of the boxes; the volume box is hidden.
	 */
	private void stopDrawing() {
		DicomRTStructureManager.eraserClicked = false;
		if (imageLayoutManager == null) {
			return;
		}
		imageLayoutManager.drawing(null, false);
		if (volumeBoxShown) {
			volumeBoxShown = false;
			imageLayoutManager.designVolumeCube(null, false);
		}
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		itemEventDepth++;
		try {
			super.itemStateChanged(e);
		} finally {
			itemEventDepth--;
		}

		if (e.getStateChange() != ItemEvent.SELECTED || !drawingButtonList.contains(e.getSource())) {
			return;
		}
		ROI roi = getSelectedRoi();
		if (roi == null) {
			((JToggleButton) e.getSource()).setSelected(false);
			return;
		}

		if (e.getSource().equals(brushButton) || e.getSource().equals(eraserButton)) {
			// The eraser is the brush with the static eraser flag set: the manager then removes
			// the painted area instead of adding it.
			DicomRTStructureManager.eraserClicked = e.getSource().equals(eraserButton);
			imageLayoutManager.drawing(roi, true);
		} else if (e.getSource().equals(freePencilButton)) {
			imageLayoutManager.drawingHandFree(roi);
		} else if (e.getSource().equals(pointLinkButton)) {
			imageLayoutManager.pointLinking(roi, true);
		} else if (e.getSource().equals(sameToneAreaButton)) {
			imageLayoutManager.designSimilarColorInCircle(roi);
		} else if (e.getSource().equals(sameToneVolumeButton)) {
			// The box is adjusted in any view; the next press on the axial box seeds the volume.
			volumeBoxShown = true;
			imageLayoutManager.designVolumeCube(roi, true);
			imageLayoutManager.designVolumeByColorTone(roi);
		} else if (e.getSource().equals(deleteVolumeButton)) {
			volumeBoxShown = true;
			imageLayoutManager.designVolumeCube(roi, true);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		super.actionPerformed(e);

		if (e.getSource().equals(trainingButton)) {
			evaluate();
			return;
		}
		if (e.getSource().equals(sendButton)) {
			sendToPACS();
			return;
		}
		if (e.getSource().equals(templatesButton)) {
			openTemplates();
			return;
		}
		if (dicomRTStructureManager == null) {
			return;
		}
		if (e.getSource().equals(newRoiButton)) {
			newRoi();
			return;
		}
		ROI roi = null;
		if (e.getSource().equals(editRoiButton) || e.getSource().equals(interpolateButton)
				|| e.getSource().equals(replicateUpButton) || e.getSource().equals(replicateDownButton)) {
			roi = getSelectedRoi();
			if (roi == null) {
				return;
			}
		}
		if (e.getSource().equals(editRoiButton)) {
			editRoi(roi);
		} else if (e.getSource().equals(setOperationButton)) {
			setOperation();
		} else if (e.getSource().equals(bodyButton)) {
			generateBody();
		} else if (e.getSource().equals(interpolateButton)) {
			interpolate(roi);
		} else if (e.getSource().equals(replicateUpButton) || e.getSource().equals(replicateDownButton)) {
			// isUp copies the current slice's contours to the slice above (index - 1).
			dicomRTStructureManager.makeBackUP(roi);
			dicomRTStructureManager.replicateContour(e.getSource().equals(replicateUpButton), roi, axialProfileImage.getSliderValue());
			imageLayoutManager.onContourChange(true);
		}
	}

	/**
	 * The tool menu of a box starts the same tools as the toolbar, if the task allows them.
	 */
	@Override
	public void operationPerformed(ProfileImageBox box, OperationType type) {
		switch (type) {
		case INK_OPERATION:
			selectTool(brushButton);
			break;
		case ERASER_OPERATION:
			selectTool(eraserButton);
			break;
		case FREE_PENCIL_OPERATION:
			selectTool(freePencilButton);
			break;
		case POINT_LINK_OPERATION:
			selectTool(pointLinkButton);
			break;
		case SAME_TONE_OPERATION:
			selectTool(sameToneAreaButton);
			break;
		case INTERPOLATION_OPERATION:
			if (interpolateButton.isVisible() && interpolateButton.isEnabled()) {
				interpolateButton.doClick();
			}
			break;
		case UPDATE_DIAMETER:
			updateDiameterLabel();
			break;
		}
	}

	private void selectTool(JToggleButton button) {
		if (button.isVisible() && button.isEnabled()) {
			button.setSelected(true);
		}
	}

	/**
	 * The tools act on the manager's selected ROI; without one a message is shown and null
	 * returned.
	 */
	private ROI getSelectedRoi() {
		ROI roi = dicomRTStructureManager == null ? null : dicomRTStructureManager.getSelectedROI();
		if (roi == null) {
			JOptionPane.showMessageDialog(this, LyriaLanguage.getString("lyria.gui.GUIRTViewer.palette.noRoiSelected"));
		}
		return roi;
	}

	private void newRoi() {
		RoiGUI roiGUI = new RoiGUI();
		int resp = JOptionPane.showConfirmDialog(this, roiGUI, LyriaLanguage.getString("lyria.gui.GUIRTViewer.palette.newRoi")
				, JOptionPane.OK_CANCEL_OPTION);
		if (resp != JOptionPane.OK_OPTION || !roiGUI.areFieldsOK()) {
			return;
		}
		ROI roi = dicomRTStructureManager.generateROI();
		roi.setRoiName(roiGUI.getRoiName());
		roi.setRoiType(roiGUI.getRoiType());
		// The dialog shows the label's own background until a colour is chosen; then the random
		// colour of the new ROI is kept.
		if (!roiGUI.getColor().equals(UIManager.getColor("Label.background"))) {
			roi.setColor(roiGUI.getColor());
		}
		dicomRTStructureManager.addRoi(roi);
		dicomRTStructureManager.setSelectedROI(roi);
		dicomRTStructureManager.setSelectedToVisualization(roi, true);
		dicomRTStructureManager.writeDicomRT();
		imageLayoutManager.onContourChange(true);
	}

	private void editRoi(final ROI oldRoi) {
		RoiGUI roiGUI = new RoiGUI(oldRoi);
		roiGUI.addClearDataButtonActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// clearContour keeps a backup, so the clearing can be undone.
				dicomRTStructureManager.clearContour(oldRoi);
				dicomRTStructureManager.writeDicomRT();
				imageLayoutManager.onContourChange(true);
			}
		});
		int resp = JOptionPane.showConfirmDialog(this, roiGUI, LyriaLanguage.getString("lyria.gui.GUIRTViewer.palette.editRoi")
				, JOptionPane.OK_CANCEL_OPTION);
		if (resp != JOptionPane.OK_OPTION || !roiGUI.areFieldsOK()) {
			return;
		}
		// Same id, so the new ROI takes the old one's place and contours.
		ROI roi = dicomRTStructureManager.generateROI(oldRoi.getIdRTStructure());
		roi.setRoiName(roiGUI.getRoiName());
		roi.setRoiType(roiGUI.getRoiType());
		roi.setColor(roiGUI.getColor());
		dicomRTStructureManager.updateRoi(oldRoi, roi);
		dicomRTStructureManager.setSelectedROI(roi);
		imageLayoutManager.onContourChange(true);
	}

	/**
	 * The operations of the dialog, each ROI grown by its margins, give the new contours of the
	 * destination ROI, which replace its old ones. With "clipped body", the result is cut to the
	 * body outline shrunk by the given spacing.
	 */
	private void setOperation() {
		ROI[] rois = dicomRTStructureManager.getStructures().toArray(new ROI[0]);
		RoiOperationsGUI operationsGUI = new RoiOperationsGUI(dicomRTStructureManager, rois);
		int resp = JOptionPane.showConfirmDialog(this, operationsGUI, LyriaLanguage.getString("lyria.gui.GUIRTViewer.palette.setOperation.message")
				, JOptionPane.OK_CANCEL_OPTION);
		if (resp != JOptionPane.OK_OPTION || operationsGUI.getOperationROIList().isEmpty()) {
			return;
		}
		Map<Integer, List<Contour>> result = dicomRTStructureManager.applyListOperations(operationsGUI.getOperationROIList());

		double space = operationsGUI.getClippedBodySpace();
		ROI body = dicomRTStructureManager.getBody();
		if (space >= 0 && body != null) {
			Map<Integer, List<Contour>> bodyPoints = dicomRTStructureManager.copyScaleROI(dicomRTStructureManager.getAllPlotPoints(body)
					, -space, -space, -space, -space, 0, 0);
			result = dicomRTStructureManager.applySetOperation(result, bodyPoints, SetUtil.SetOperation.INTERSECION);
		}

		ROI destiny = operationsGUI.getRoiDestiny();
		dicomRTStructureManager.beforeOperation();
		dicomRTStructureManager.clearContour(destiny);
		dicomRTStructureManager.copyScaleROI(result, destiny, 0, 0, 0, 0, 0, 0);
		dicomRTStructureManager.afterOperation();
		dicomRTStructureManager.setSelectedROI(destiny);
		dicomRTStructureManager.setSelectedToVisualization(destiny, true);
		dicomRTStructureManager.fireTreeStructureChange(destiny);
		imageLayoutManager.onContourChange(true);
	}

	/**
	 * Fills the slices missing between contoured slices of the ROI, for gaps of at most
	 * LyriaRTConfigUtil.INTERPOLATION_MAX_NIVEL slices.
	 */
	private void interpolate(ROI roi) {
		if (dicomRTStructureManager.isRoiEmpty(roi)) {
			return;
		}
		dicomRTStructureManager.makeBackUP(roi);
		dicomRTStructureManager.interpolateNivel(roi, false);
		imageLayoutManager.onContourChange(true);
	}

	/**
	 * Deletes the selected ROI inside the volume box, on every slice the box spans.
	 */
	private void deleteVolume() {
		ROI roi = dicomRTStructureManager == null ? null : dicomRTStructureManager.getSelectedROI();
		if (roi == null) {
			return;
		}
		dicomRTStructureManager.makeBackUP(roi);
		dicomRTStructureManager.beforeOperation();
		dicomRTStructureManager.performDeleteVolume(axialProfileImage, roi
				, imageLayoutManager.getpVolumeInitialPoint(), imageLayoutManager.getpVolumeEndPoint());
		dicomRTStructureManager.afterOperation();
		imageLayoutManager.onContourChange(true);
	}

	/**
	 * Adds the body ROI when the structure set has none, and outlines the body inside the volume
	 * box.
	 */
	private void generateBody() {
		dicomRTStructureManager.generateBody(dicomRTStructureManager.getBody());
		ROI body = dicomRTStructureManager.getBody();
		dicomRTStructureManager.makeBackUP(body);
		try {
			dicomRTStructureManager.performCannyEdgeDetection(axialProfileImage, body
					, imageLayoutManager.getpVolumeInitialPoint(), imageLayoutManager.getpVolumeEndPoint());
		} catch (GUIInProgressStopException ex) {
			log.info("Body outline interrupted");
		}
		dicomRTStructureManager.setSelectedROI(body);
		dicomRTStructureManager.setSelectedToVisualization(body, true);
		dicomRTStructureManager.fireTreeStructureChange(body);
		imageLayoutManager.onContourChange(true);
	}

	/**
	 * Compares each ROI of the task with the template ROI of the same name (case ignored), on every
	 * slice where either has contours, and returns the mean Jaccard index of those slices, or -1
	 * when there is nothing to compare. The rows are left in threadResults.
	 * <p>
	 * One JaccardThread per ROI runs on this thread.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private double compareWithTemplate() {
		media = 0;
		threadResults = new List[1];
		threadResults[0] = new ArrayList<String[]>();
		if (templateStructureManager == null || dicomRTStructureManager == null) {
			return -1;
		}
		int count = 0;
		for (ROI roi : dicomRTStructureManager.getStructures()) {
			ROI template = findRoi(templateStructureManager.getStructures(), roi.getRoiName());
			if (template == null || (originalRois != null && findRoi(originalRois, roi.getRoiName()) == null)) {
				continue;
			}
			Map<Integer, List<Contour>> contourPoints1 = dicomRTStructureManager.getAllPlotPoints(roi);
			Map<Integer, List<Contour>> contourPoints2 = templateStructureManager.getAllPlotPoints(template);
			Set<Integer> nivelSet = new TreeSet<Integer>(contourPoints1.keySet());
			nivelSet.addAll(contourPoints2.keySet());
			ArrayList<Pair<String, Pair<Integer, Integer>>> nivelList = new ArrayList<Pair<String, Pair<Integer, Integer>>>();
			for (int nivel : nivelSet) {
				nivelList.add(new Pair<String, Pair<Integer, Integer>>(roi.getRoiName(), new Pair<Integer, Integer>(nivel, nivelList.size())));
			}
			// Slice results are kept per ROI name until an edit of that slice drops them.
			Map<String, Map<Integer, Float>> compareStored = dicomRTStructureManager.getRoiModifiedMap();
			if (!compareStored.containsKey(roi.getRoiName().toUpperCase())) {
				compareStored.put(roi.getRoiName().toUpperCase(), new HashMap<Integer, Float>());
			}
			new JaccardThread(nivelList, 1, contourPoints1, contourPoints2, compareStored, roi, axialProfileImage, 0, axialProfileImage).run();
			count += nivelList.size();
		}
		return count == 0 ? -1 : media / count;
	}

	private ROI findRoi(Iterable<ROI> rois, String name) {
		for (ROI roi : rois) {
			if (roi.getRoiName() != null && roi.getRoiName().equalsIgnoreCase(name)) {
				return roi;
			}
		}
		return null;
	}

	/**
	 * Shows the comparison with the template in a tab, and counts one evaluation.
	 */
	private void evaluate() {
		if (numberEvaluation == 0) {
			JOptionPane.showMessageDialog(this, LyriaLanguage.getString("lyria.gui.GUIRTViewer.palette.training.noEvaluation"));
			return;
		}
		double mean = compareWithTemplate();
		if (numberEvaluation > 0) {
			numberEvaluation--;
		}
		StringBuilder text = new StringBuilder();
		for (String[] line : threadResults[0]) {
			text.append(String.format("%s\t%s\t%s%n", line[0], line[1], line[2]));
		}
		if (mean >= 0) {
			text.append(String.format("%n%s: %.2f %%%n", LyriaLanguage.getString("lyria.gui.GUIRTViewer.palette.training.mean"), 100.0 * mean));
		}
		resultsArea.setText(text.toString());
		if (westTabbedPanel.indexOfComponent(resultsScrollPane) < 0) {
			westTabbedPanel.addTab(LyriaLanguage.getString("lyria.gui.GUIRTViewer.palette.training"), resultsScrollPane);
		}
		westTabbedPanel.setSelectedComponent(resultsScrollPane);
	}

	/**
	 * Saves the structure set and uploads it to the task with its score: the mean Jaccard index
	 * against the template, in percent, or -1 without a template. In Open mode there is no task,
	 * and a read-only structure set has nothing new: both only save locally. Returns false when the
	 * upload fails.
	 */
	public boolean publishRT() {
		if (dicomRTStructureManager == null) {
			return false;
		}
		dicomRTStructureManager.writeDicomRT();
		if (mode == SIPRAD_MODE.Open || dicomRTStructureManager.isOnlyVisualization()) {
			return true;
		}
		double score = -1;
		if (templateStructureManager != null) {
			double mean = compareWithTemplate();
			if (mean >= 0) {
				score = 100.0 * mean;
			}
		}
		RestClientUtil client = new RestClientUtil(1, tarefaId, alunoId, mode);
		return client.writeDicomStudent(dicomRTStructureManager.getDicomRTStructureFile(), score);
	}

	/**
	 * Sends the structure set file by C-STORE to source 1 of the configured sources, the one the
	 * transfer dialog and the task server use; the result is shown when the transfer ends.
	 */
	private void sendToPACS() {
		if (dicomRTStructureManager == null || LyriaSourceAEs.getItemCount() < 2) {
			JOptionPane.showMessageDialog(this, LyriaLanguage.getString("lyria.gui.GUIRTViewer.palette.workflow.error"));
			return;
		}
		dicomRTStructureManager.writeDicomRT();
		Vector<File> files = new Vector<File>();
		files.add(dicomRTStructureManager.getDicomRTStructureFile());

		LyriaTransferService transfer = new LyriaTransferService();
		transfer.addNotificationListener(new TransferNotificationListener(this));
		transfer.setRemoteAE(LyriaSourceAEs.getAE(1));
		transfer.setRemoteHost(LyriaSourceAEs.getHostname(1));
		transfer.setRemotePort(LyriaSourceAEs.getPort(1));
		transfer.setFilesToTransfer(files);
		transfer.transfer(LyriaAE.getAE());
	}

	/**
	 * Opens the templates window on the templates of cfg/lyria-rt-templates.xml, each listed by its
	 * name attribute; its OK button calls newStructureSet.
	 */
	private void openTemplates() {
		try {
			NodeList templates = XMLUtils.readIS(XMLUtils.openConfig("lyria-rt-templates.xml")).getElementsByTagName("template");
			String[] names = new String[templates.getLength()];
			for (int i = 0; i < names.length; i++) {
				names[i] = ((Element) templates.item(i)).getAttribute("name");
			}
			new TemplatesPanel(names, templates, this);
		} catch (Exception ex) {
			log.error("Cannot read the structure templates", ex);
		}
	}

	/**
	 * Replaces the structure set with a new one on this series, holding the structures ticked in
	 * the template window.
	 */
	public void newStructureSet(ArrayList<TemplateResult> templateResult) {
		DicomRTStructureManager manager = new DicomRTStructureManager(axialProfileImage, 0, templateResult);
		manager.addImageRTLayoutManager(imageLayoutManager);
		setDicomRTStructureManager(manager);
	}

	public void setRestConfig(long tarefaId, long alunoId, SIPRAD_MODE mode) {
		this.tarefaId = tarefaId;
		this.alunoId = alunoId;
		this.mode = mode;
	}

	/**
	 * The template is the reference structure set of the Jaccard comparison; it is read only and
	 * may be null.
	 */
	public void setDicomTemaplate(DicomObject template) {
		if (template == null) {
			templateStructureManager = null;
			return;
		}
		templateStructureManager = new DicomRTStructureManager(template, axialProfileImage);
		templateStructureManager.setOnlyVisualization(true);
	}

	/**
	 * 1 shows the evaluation button, if there is a template to compare with; any other value hides
	 * it.
	 */
	public void enableTrainingButton(int enable) {
		trainingButton.setVisible(enable == 1 && templateStructureManager != null);
	}

	public void setParent(GUIRTViewerFrame parent) {
		this.parent = parent;
	}

	public void setMode(SIPRAD_MODE mode) {
		this.mode = mode;
	}

	public void setNumberEvaluation(int numberEvaluation) {
		this.numberEvaluation = numberEvaluation;
	}

	/**
	 * The task's ROIs: only these are compared with the template.
	 */
	public void setOriginalRois(List<ROI> originalRois) {
		this.originalRois = originalRois;
	}

	/**
	 * Shows only the tools of the list; null shows them all.
	 */
	public void setVisibleTools(List<TarefaRest.ToolsControl> tools) {
		for (Map.Entry<TarefaRest.ToolsControl, List<JComponent>> entry : toolsMap.entrySet()) {
			for (JComponent component : entry.getValue()) {
				component.setVisible(tools == null || tools.contains(entry.getKey()));
			}
		}
	}

	public void setEstudyDescription(String descricao, String descricaoEstudo) {
		descriptionArea.setText(String.format("%s%n%n%s", descricao == null ? "" : descricao, descricaoEstudo == null ? "" : descricaoEstudo));
		if (westTabbedPanel.indexOfComponent(descriptionScrollPane) < 0) {
			westTabbedPanel.addTab(LyriaLanguage.getString("lyria.gui.GUIRTViewer.palette.description"), descriptionScrollPane);
		}
	}

	/**
	 * The other series is drawn over the axial box.
	 */
	public void setFusionDicom(ImageBox fusionBox) {
		axialProfileImage.setFusion(fusionBox);
	}

}
