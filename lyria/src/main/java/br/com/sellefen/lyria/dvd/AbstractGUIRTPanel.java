/*
 * Builds the shared Swing frame for radiotherapy viewer panels: a toolbar of image tools, pop-up
 * menus for annotation, measurement and window/level presets, and a tree of structure ROIs whose
 * clicks switch contour visibility. Toolbar buttons and menu items report to actionPerformed or
 * itemStateChanged. Those call the subclass's deselectAll, then disable the controllers on the
 * image boxes held by imageLayoutManager and enable the chosen one. clearActions returns every box
 * to no active tool and unselects the toggle buttons. The structure manager is also the tree's
 * model, and its structure events re-expand the tree. imageLayoutManager is not assigned here, so
 * a subclass must set it before any handler runs.
 */
package br.com.sellefen.lyria.dvd;

import br.com.jalnomex.dicom.DicomRTDoseManager;
import br.com.jalnomex.dicom.DicomRTPlanManager;
import br.com.jalnomex.dicom.DicomRTStructureManager;
import br.com.jalnomex.lyria.config.LyriaLanguage;
import br.com.jalnomex.lyria.config.LyriaRTConfigUtil;
import br.com.jalnomex.lyria.utils.GUIUtils;
import br.com.jalnomex.lyria.viewer.image.AbstractImageBox;
import br.com.jalnomex.lyria.viewer.image.ImageRTLayoutListener;
import br.com.jalnomex.lyria.viewer.image.ImageRTLayoutManager;
import br.com.jalnomex.lyria.viewer.image.ProfileImageBox;
import br.com.jalnomex.utils.ColorMapping;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("serial")
public abstract class AbstractGUIRTPanel extends JPanel implements ActionListener, ItemListener, KeyListener, ImageRTLayoutListener, TreeModelListener {

	protected static Logger log = LoggerFactory.getLogger(GUIRTStructurePanel.class);

	/**
	 * Held for subclasses; nothing in this class reads or writes it.
	 */
	protected DicomRTStructureManager templateStructureManager;
	protected DicomRTDoseManager dicomRTDoseManager;
	/**
	 * Also serves as the TreeModel of contourTree once set through setDicomRTStructureManager; the
	 * click handlers dereference it, so tree clicks before that setter would fail.
	 */
	protected DicomRTStructureManager dicomRTStructureManager;
	protected DicomRTPlanManager dicomRTPlanManager;
	
	/**
	 * Never assigned in this class; every toolbar, menu, tree and key handler dereferences it.
	 */
	protected ImageRTLayoutManager imageLayoutManager;
	protected GUIViewerSeriesPanel seriesPanel;
	protected ProfileImageBox axialProfileImage;
	protected ProfileImageBox coronalProfileImage;
	protected ProfileImageBox sagittalProfileImage;
	
	protected JTree contourTree;
	/**
	 * The tree's cell renderer; the root-click handler asks it whether the root currently reads as
	 * selected.
	 */
	protected DicomRTRenderer dicomRTReader;
	
	/**
	 * Receives the magnifier, colour remap, drag and pivot toggle buttons at creation;
	 * itemStateChanged keeps them mutually exclusive and clearActions unselects them all.
	 */
	protected List<JToggleButton> toolbarButtonList;
	
	/**
	 * Filled by createToolBar but not added to this panel here, so a subclass decides where it
	 * goes.
	 */
	protected JToolBar toolbar; 
	
	private JButton toolbarWLButton;
	private JPopupMenu wlPopUpMenu;
	private JMenuItem wlMenuItem;
	private JToggleButton toolbarMagnifierButton;
	private JButton toolbarAnnotationButton;
	private JButton toolbarMeasureButton;
	private JButton toolbarZoomInButton;
	private JButton toolbarZoomOutButton;
	private JButton toolbarZoomOriginalButton;
	private JButton toolbarZoomToFitButton;
	private JToggleButton toolbarColorRemapButton;
	private JButton toolbarMouseButton;
	private JToggleButton toolbarDragButton;
	private JButton toolbarOverlayButton;

	/**
	 * Starts false and flips on each overlay button press; the new value is passed straight to
	 * imageLayoutManager.enableOverlay.
	 */
	private boolean overlayEnabled;

	private JPopupMenu annotationPopUpMenu;
	private JMenuItem annotationInsertMenuItem;
	private JMenuItem annotationEraseMenuItem;
	private JMenuItem annotationModifyMenuItem;

	private JPopupMenu mensurationPopUpMenu;
	private JMenuItem mensurationLengthMenuItem;
	private JMenuItem mensurationAngleMenuItem;
	private JMenuItem mensurationAreaRectMenuItem;
	private JMenuItem mensurationAreaQuadMenuItem;
	private JMenuItem mensurationAreaCircleMenuItem;
	private JMenuItem mensurationAreaEllipseMenuItem;
	private JMenuItem mensurationEraseMenuItem;
	private JMenuItem mensurationRotateMenuItem;

	private JButton toolbarResetButton;
	/**
	 * Created empty and not added to the layout here; subclasses fill and place it.
	 */
	protected JTabbedPane westTabbedPanel;
	private JToggleButton toolbarPivotMoveButton;
	
	
	public AbstractGUIRTPanel() {
		super();
		setLayout(new BorderLayout());
		
		// Must run before createWLPopUp, which builds one menu item per key of
		// LyriaRTConfigUtil.windowPresentMap.
		LyriaRTConfigUtil.load();
		createToolBar();
		
		createMeasurePopUp();
		createAnnotationPopUp();
		createWLPopUp();
		
		// Lets Escape reach keyPressed; the tree handlers below move focus back to this panel so
		// the key keeps working after tree use.
		addKeyListener(this);
		overlayEnabled = false;
		contourTree = new JTree();
		
		// Single selection keeps one selected ROI at a time, matching setSelectedROI taking one
		// ROI.
		contourTree.getSelectionModel().setSelectionMode
		(TreeSelectionModel.SINGLE_TREE_SELECTION);
    
		dicomRTReader = new DicomRTRenderer();
		contourTree.setCellRenderer(dicomRTReader);
		// Fixed row height of 35 pixels for every row drawn by the renderer.
		contourTree.setRowHeight(35);
		
		contourTree.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent me) {
				// Returns null when the click lands outside any row, so clicks on empty tree space
				// are ignored.
				TreePath tp = contourTree.getPathForLocation(me.getX(),me.getY());
				if (tp == null) return;
				Object nodeInfo = tp.getLastPathComponent();
				// A left click on an ROI both selects it and forces it visible; any other button
				// on an ROI toggles visibility only, and only the non-left branch handles the root
				// node.
				if(SwingUtilities.isLeftMouseButton(me)) {
					if (nodeInfo instanceof DicomRTStructureManager.ROI) {
						DicomRTStructureManager.ROI dcm = (DicomRTStructureManager.ROI)nodeInfo;
						dicomRTStructureManager.setSelectedROI(dcm);
						dicomRTStructureManager.setSelectedToVisualization(dcm
								, true);
						imageLayoutManager.onContourChange(true);
						// Focus moves to the panel so that Escape afterwards reaches keyPressed
						// instead of the tree.
						setFocusable(true);
						requestFocusInWindow();
						// The change event is fired after the selection is stored, so listeners
						// see the new state.
						dicomRTStructureManager.fireTreeStructureChange(dcm);

						// Any active image tool is dropped after a tree action.
						clearActions();
					}
				} else {
					if (nodeInfo instanceof DicomRTStructureManager.ROI) {
						DicomRTStructureManager.ROI dcm = (DicomRTStructureManager.ROI)nodeInfo;
						// Flips the flag: a visible ROI becomes hidden and a hidden one visible.
						dicomRTStructureManager.setSelectedToVisualization(dcm
								,!dicomRTStructureManager.isSelectedToVisualization(dcm));
						imageLayoutManager.onContourChange(true);
						setFocusable(true);
						requestFocusInWindow();
						dicomRTStructureManager.fireTreeStructureChange(dcm);
						
						clearActions();
					} else if (nodeInfo instanceof String) {
						// clicking the root toggles all contours off or all contours with data on
						DicomRTStructureManager.ROI old = null;
						if (dicomRTReader.isRootSelected()) {
							for (DicomRTStructureManager.ROI roi : dicomRTStructureManager.getSelectedToVisualizationElements()) {
								dicomRTStructureManager.setSelectedToVisualization(roi, false);
								old = roi;
							}
						} else {
							// Turning on uses only ROIs that have data, so entries without
							// contours stay hidden.
							for (DicomRTStructureManager.ROI roi : dicomRTStructureManager.getElementsWithData()) {
								dicomRTStructureManager.setSelectedToVisualization(roi, true);
								old = roi;
							}
						}
						imageLayoutManager.onContourChange(true);
						setFocusable(true);
						requestFocusInWindow();
						dicomRTStructureManager.fireTreeStructureChange(old);
						clearActions();
					}
				}
			}
		});
		
		contourTree.addFocusListener(new FocusListener() {
			
			@Override
			public void focusLost(FocusEvent e) {
			}
			
			@Override
			public void focusGained(FocusEvent e) {
				// Each time the tree gains focus, focus is passed at once to the panel, keeping
				// key events on this panel's listener.
				setFocusable(true);
				requestFocusInWindow();
			}
		});
		
		westTabbedPanel = new JTabbedPane();
		
	}

	/**
	 * Each button is 40 by 40 pixels with an icon, a tooltip-style text from LyriaLanguage and
	 * this panel as its listener. Only the toggle buttons are handed toolbarButtonList. The order
	 * of the toolbar.add calls sets the on-screen order; the zoom and drag group comes last,
	 * followed by a separator.
	 */
	protected void createToolBar() {
		toolbarButtonList = new ArrayList<JToggleButton>();
		
		toolbarMouseButton = GUIUtils.createNewJButton("", 40, 40, "/img/toolbar-mouse-cursor.png"
				, LyriaLanguage.getString("lyria.gui.GUIRTViewer.palette.selection")
				, null, this);
	
		toolbarOverlayButton = GUIUtils.createNewJButton("", 40, 40, "/img/toolbar-overlay.png"
				, LyriaLanguage.getString("lyria.gui.GUIViewer.toolbar.overlay")
				, null
				, this);
		toolbarWLButton = GUIUtils.createNewJButton("", 40, 40, "/img/toolbar-window-level.png"
				, LyriaLanguage.getString("lyria.gui.GUIViewer.toolbar.windowLevel")
				, null, this);
		toolbarMagnifierButton = GUIUtils.createNewJToggleButton("", 40, 40, "/img/toolbar-magnifier.png"
				, LyriaLanguage.getString("lyria.gui.GUIViewer.toolbar.magnifier")
				, null
				, this, toolbarButtonList);
		toolbarAnnotationButton = GUIUtils.createNewJButton("", 40, 40, "/img/toolbar-annotation.png"
				, LyriaLanguage.getString("lyria.gui.GUIViewer.toolbar.annotation")
				, null
				, this);
		toolbarMeasureButton = GUIUtils.createNewJButton("", 40, 40, "/img/toolbar-measure.png"
				, LyriaLanguage.getString("lyria.gui.GUIViewer.toolbar.mensuration")
				, null
				, this);

		toolbarZoomInButton = GUIUtils.createNewJButton("", 40, 40, "/img/toolbar-zoom-in.png"
				, LyriaLanguage.getString("lyria.gui.GUIViewer.toolbar.zoomIn")
				, null, this);
		toolbarZoomOutButton = GUIUtils.createNewJButton("", 40, 40, "/img/toolbar-zoom-out.png"
				, LyriaLanguage.getString("lyria.gui.GUIViewer.toolbar.zoomOut")
				, null, this);
		toolbarZoomOriginalButton = GUIUtils.createNewJButton("", 40, 40, "/img/toolbar-zoom-original.png"
				, LyriaLanguage.getString("lyria.gui.GUIViewer.toolbar.original")
				, null, this);
		toolbarZoomToFitButton = GUIUtils.createNewJButton("", 40, 40, "/img/toolbar-zoom-fit.png"
				, LyriaLanguage.getString("lyria.gui.GUIViewer.toolbar.fitToView")
				, null, this);
		toolbarColorRemapButton = GUIUtils.createNewJToggleButton("", 40, 40, "/img/toolbar-color-remap.png"
				, LyriaLanguage.getString("lyria.gui.GUIViewer.toolbar.colorRemap")
				, null, this, toolbarButtonList);

		toolbarDragButton = GUIUtils.createNewJToggleButton("", 40, 40, "/img/toolbar-zoom-move.png"
				, LyriaLanguage.getString("lyria.gui.GUIViewer.toolbar.drag")
				, null, this, toolbarButtonList);

		toolbarResetButton = GUIUtils.createNewJButton("", 40, 40, "/img/toolbar-reset.png"
				, LyriaLanguage.getString("lyria.gui.GUIViewer.toolbar.reset")
				, null, this);

		toolbarPivotMoveButton = GUIUtils.createNewJToggleButton("", 40, 40, "/img/meeting-point.png"
				, LyriaLanguage.getString("lyria.gui.GUIViewer.toolbar.pivotMove")
				, null, this, toolbarButtonList);

		
		toolbar = new JToolBar();
		toolbar.add(toolbarMouseButton);
		toolbar.add(toolbarResetButton);
		toolbar.add(toolbarOverlayButton);
		toolbar.add(toolbarWLButton);
		toolbar.add(toolbarMeasureButton);
		toolbar.add(toolbarMagnifierButton);
		toolbar.add(toolbarAnnotationButton);
		toolbar.add(toolbarColorRemapButton);
		toolbar.add(toolbarPivotMoveButton);
		
		toolbar.add(toolbarZoomInButton);
		toolbar.add(toolbarZoomOutButton);
		toolbar.add(toolbarZoomOriginalButton);
		toolbar.add(toolbarZoomToFitButton);
		toolbar.add(toolbarDragButton);
		toolbar.addSeparator();
		
	}


	/**
	 * The first item enables the window/level controller with the original colour mapping. One
	 * item per key of windowPresentMap follows, labelled with the key itself; actionPerformed
	 * later matches a click back to its preset by comparing the item text with those keys.
	 */
	public void createWLPopUp() {

		wlPopUpMenu = new JPopupMenu();
		wlMenuItem = new JMenuItem(LyriaLanguage.getString("lyria.gui.GUIViewer.toolbar.windowLevel")
				, new ImageIcon(AbstractGUIRTPanel.class.getResource("/img/toolbar-window-level.png")));
		
		wlMenuItem.addActionListener(this);
		wlPopUpMenu.add(wlMenuItem);

		// The menu order follows the iteration order of windowPresentMap's key set.
		Set<String> keys = LyriaRTConfigUtil.windowPresentMap.keySet();
		for (String present : keys) {
			JMenuItem item = new JMenuItem(present);
			item.addActionListener(this);
			wlPopUpMenu.add(item);
		}
	}
	
	/**
	 * All eight items report to actionPerformed, which maps each to a fixed pair of arguments for
	 * enableMensurationController on every image box.
	 */
	public void createMeasurePopUp() {
		
		mensurationPopUpMenu = new JPopupMenu();
		mensurationLengthMenuItem = new JMenuItem(LyriaLanguage.getString("lyria.gui.GUIViewer.popUpMenu.mensuration.lenght")
				, new ImageIcon(AbstractGUIRTPanel.class.getResource("/img/toolbar-measure-length.png")));
		mensurationAngleMenuItem = new JMenuItem(LyriaLanguage.getString("lyria.gui.GUIViewer.popUpMenu.mensuration.angle")
				, new ImageIcon(AbstractGUIRTPanel.class.getResource("/img/toolbar-measure-angle.png")));
		mensurationAreaRectMenuItem = new JMenuItem(LyriaLanguage.getString("lyria.gui.GUIViewer.popUpMenu.mensuration.areaRect")
				, new ImageIcon(AbstractGUIRTPanel.class.getResource("/img/toolbar-measure-arect.png")));
		mensurationAreaQuadMenuItem = new JMenuItem(LyriaLanguage.getString("lyria.gui.GUIViewer.popUpMenu.mensuration.areaQuad")
				, new ImageIcon(AbstractGUIRTPanel.class.getResource("/img/toolbar-measure-aquad.png")));
		mensurationAreaCircleMenuItem = new JMenuItem(LyriaLanguage.getString("lyria.gui.GUIViewer.popUpMenu.mensuration.areaCircle")
				, new ImageIcon(AbstractGUIRTPanel.class.getResource("/img/toolbar-measure-acircle.png")));
		mensurationAreaEllipseMenuItem = new JMenuItem(LyriaLanguage.getString("lyria.gui.GUIViewer.popUpMenu.mensuration.areaEllipse")
				, new ImageIcon(AbstractGUIRTPanel.class.getResource("/img/toolbar-measure-aellipse.png")));
		mensurationEraseMenuItem = new JMenuItem(LyriaLanguage.getString("lyria.gui.GUIViewer.popUpMenu.mensuration.erase")
				, new ImageIcon(AbstractGUIRTPanel.class.getResource("/img/toolbar-eraser.png")));
		mensurationRotateMenuItem = new JMenuItem(LyriaLanguage.getString("lyria.gui.GUIViewer.popUpMenu.mensuration.rotate")
				, new ImageIcon(AbstractGUIRTPanel.class.getResource("/img/toolbar-measure-rotate.png")));
		
		mensurationLengthMenuItem.addActionListener(this);
		mensurationAngleMenuItem.addActionListener(this);
		mensurationAreaRectMenuItem.addActionListener(this);
		mensurationAreaQuadMenuItem.addActionListener(this);
		mensurationAreaCircleMenuItem.addActionListener(this);
		mensurationAreaEllipseMenuItem.addActionListener(this);
		mensurationEraseMenuItem.addActionListener(this);
		mensurationRotateMenuItem.addActionListener(this);
		
		mensurationPopUpMenu.add(mensurationLengthMenuItem);
		mensurationPopUpMenu.add(mensurationAngleMenuItem);
		mensurationPopUpMenu.add(mensurationAreaRectMenuItem);
		mensurationPopUpMenu.add(mensurationAreaQuadMenuItem);
		mensurationPopUpMenu.add(mensurationAreaCircleMenuItem);
		mensurationPopUpMenu.add(mensurationAreaEllipseMenuItem);
		mensurationPopUpMenu.add(mensurationEraseMenuItem);
		mensurationPopUpMenu.add(mensurationRotateMenuItem);
	}

	/**
	 * The insert, modify and erase items map in actionPerformed to text controller modes 0, 2 and
	 * 1 on every image box.
	 */
	public void createAnnotationPopUp() {
		
		annotationPopUpMenu = new JPopupMenu();
		annotationInsertMenuItem = new JMenuItem(LyriaLanguage.getString("lyria.gui.GUIViewer.popUpMenu.annotation.insert")
				, new ImageIcon(AbstractGUIRTPanel.class.getResource("/img/toolbar-annotation-add.png")));
		annotationModifyMenuItem = new JMenuItem(LyriaLanguage.getString("lyria.gui.GUIViewer.popUpMenu.annotation.modify")
				, new ImageIcon(AbstractGUIRTPanel.class.getResource("/img/toolbar-annotation-edit.png")));
		annotationEraseMenuItem = new JMenuItem(LyriaLanguage.getString("lyria.gui.GUIViewer.popUpMenu.annotation.erase")
				, new ImageIcon(AbstractGUIRTPanel.class.getResource("/img/toolbar-eraser.png")));

		annotationInsertMenuItem.addActionListener(this);
		annotationModifyMenuItem.addActionListener(this);
		annotationEraseMenuItem.addActionListener(this);

		annotationPopUpMenu.add(annotationInsertMenuItem);
		annotationPopUpMenu.add(annotationModifyMenuItem);
		annotationPopUpMenu.add(annotationEraseMenuItem);
	}

	/**
	 * The manager becomes the tree's model, and this panel listens to it so later
	 * treeStructureChanged events re-expand the tree. The argument must not be null, since it is
	 * dereferenced at once.
	 */
	public void setDicomRTStructureManager(DicomRTStructureManager dicomRTStructureManager) {
		this.dicomRTStructureManager = dicomRTStructureManager;
		contourTree.setModel(dicomRTStructureManager);
		dicomRTStructureManager.addTreeModelListener(this);
		// Expanding from row 0 to the current row count opens the root; expandAllNodes then
		// follows any rows this adds.
		expandAllNodes(contourTree, 0, contourTree.getRowCount());
	}
	
	public void setDicomRTDoseManager(DicomRTDoseManager dicomRTDoseManager) {
		this.dicomRTDoseManager = dicomRTDoseManager;
	}

	public void setDicomRTPlanManager(DicomRTPlanManager dicomRTPlanManager) {
		this.dicomRTPlanManager = dicomRTPlanManager;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {

		deselectAll();
		
		// The selection button is also what Escape triggers through doClick.
		if(e.getSource().equals(toolbarMouseButton)) {
			clearActions();
			return;
		}
		
		if(e.getSource().equals(toolbarResetButton)) {
			
			// Controllers are disabled before the reset and controller 0 of the tools group is
			// enabled afterwards on the current box only; clearActions then disables every box
			// again.
			imageLayoutManager.getCurrentImageBox().disableControllers();
			imageLayoutManager.resetImage();
			imageLayoutManager.getCurrentImageBox().enableToolsController(0);
			
			clearActions();
			return;
		}

		if(e.getSource().equals(toolbarOverlayButton)) {
			overlayEnabled = !overlayEnabled;
			imageLayoutManager.enableOverlay(overlayEnabled);
			return;
		}

		if (e.getSource().equals(this.toolbarAnnotationButton)) {
			// The popup is shown later on the event thread, 40 pixels below the button's top-left
			// corner, which is the button's height.
			SwingUtilities.invokeLater(new Runnable() {
				
				@Override
				public void run() {
					annotationPopUpMenu.show(toolbarAnnotationButton, 0, 40);
				}
			});
			return;
		}
		
		if (e.getSource().equals(annotationInsertMenuItem)) {
			// Annotation mode applies to every image box, not only the current one.
			for (int i=0; i<imageLayoutManager.getImageBoxCount(); i++) {
				imageLayoutManager.getImageBox(i).disableControllers();
				imageLayoutManager.getImageBox(i).enableTextController(0);
			}
			return;
		}
		
		if (e.getSource().equals(annotationEraseMenuItem)) {
			for (int i=0; i<imageLayoutManager.getImageBoxCount(); i++) {
				imageLayoutManager.getImageBox(i).disableControllers();
				imageLayoutManager.getImageBox(i).enableTextController(1);
			}
			return;
		}
		
		if (e.getSource().equals(this.annotationModifyMenuItem)) {
			for(int i=0; i<imageLayoutManager.getImageBoxCount(); i++) {
				imageLayoutManager.getImageBox(i).disableControllers();
				imageLayoutManager.getImageBox(i).enableTextController(2);
			}
			return;
		}
		
		if(e.getSource().equals(this.toolbarMeasureButton)) {
			SwingUtilities.invokeLater(new Runnable() {
				
				@Override
				public void run() {
					mensurationPopUpMenu.show(toolbarMeasureButton, 0, 40);
				}
			});
			return;
		}

		// Arguments traced from the menu wiring: length (0,0), angle (0,1), rectangle (0,2),
		// ellipse (0,3), quad (0,4), circle (0,5), erase (1,0), rotate (2,0).
		if (e.getSource().equals(mensurationLengthMenuItem)) {
			for (int i=0; i<imageLayoutManager.getImageBoxCount(); i++) {
				imageLayoutManager.getImageBox(i).disableControllers();
				imageLayoutManager.getImageBox(i).enableMensurationController(0, 0);
			}
			return;
		}
		
		if (e.getSource().equals(mensurationAngleMenuItem)) {
			for (int i=0; i<imageLayoutManager.getImageBoxCount(); i++) {
				imageLayoutManager.getImageBox(i).disableControllers();
				imageLayoutManager.getImageBox(i).enableMensurationController(0, 1);
			}
			return;
		}
		
		if (e.getSource().equals(mensurationAreaCircleMenuItem)) {
			for (int i=0; i<imageLayoutManager.getImageBoxCount(); i++) {
				imageLayoutManager.getImageBox(i).disableControllers();
				imageLayoutManager.getImageBox(i).enableMensurationController(0, 5);
			}
			return;
		}

		if (e.getSource().equals(mensurationAreaRectMenuItem)) {
			for (int i=0; i<imageLayoutManager.getImageBoxCount(); i++) {
				imageLayoutManager.getImageBox(i).disableControllers();
				imageLayoutManager.getImageBox(i).enableMensurationController(0, 2);
			}
			return;
		}
		
		if (e.getSource().equals(mensurationAreaEllipseMenuItem)) {
			for (int i=0; i<imageLayoutManager.getImageBoxCount(); i++) {
				imageLayoutManager.getImageBox(i).disableControllers();
				imageLayoutManager.getImageBox(i).enableMensurationController(0, 3);
			}
			return;
		}
		
		if (e.getSource().equals(mensurationAreaQuadMenuItem)) {
			for (int i=0; i<imageLayoutManager.getImageBoxCount(); i++) {
				imageLayoutManager.getImageBox(i).disableControllers();
				imageLayoutManager.getImageBox(i).enableMensurationController(0, 4);
			}
			return;
		}
		
		if (e.getSource().equals(mensurationEraseMenuItem)) {
			for (int i=0; i<imageLayoutManager.getImageBoxCount(); i++) {
				imageLayoutManager.getImageBox(i).disableControllers();
				imageLayoutManager.getImageBox(i).enableMensurationController(1, 0);
			}
			return;
		}

		if (e.getSource().equals(mensurationRotateMenuItem)) {
			for (int i=0; i<imageLayoutManager.getImageBoxCount(); i++) {
				imageLayoutManager.getImageBox(i).disableControllers();
				imageLayoutManager.getImageBox(i).enableMensurationController(2, 0);
			}
			return;
		}

		// Zoom acts only on the current box. It fits the image to the viewport first, then enables
		// zoom controller 2, 3, 4 or 5 for in, out, original or fit.
		if(e.getSource().equals(toolbarZoomInButton)) {
			imageLayoutManager.getCurrentImageBox().disableControllers();
			imageLayoutManager.getCurrentImageBox().fitToViewport();
			imageLayoutManager.getCurrentImageBox().enableZoomController(2);
			return;
		}
		if(e.getSource().equals(toolbarZoomOutButton)) {
			imageLayoutManager.getCurrentImageBox().disableControllers();
			imageLayoutManager.getCurrentImageBox().fitToViewport();
			imageLayoutManager.getCurrentImageBox().enableZoomController(3);
			return;
		}
		if(e.getSource().equals(toolbarZoomOriginalButton)) {
			imageLayoutManager.getCurrentImageBox().disableControllers();
			imageLayoutManager.getCurrentImageBox().fitToViewport();
			imageLayoutManager.getCurrentImageBox().enableZoomController(4);
			return;
		}
		if(e.getSource().equals(toolbarZoomToFitButton)) {
			imageLayoutManager.getCurrentImageBox().disableControllers();
			imageLayoutManager.getCurrentImageBox().fitToViewport();
			imageLayoutManager.getCurrentImageBox().enableZoomController(5);
			return;
		}
		
		
		// This fixed item is checked before the preset loop, so a preset key with the same text as
		// this item would never be applied as a preset.
		if(e.getSource().equals(wlMenuItem)) {
			for(int i=0; i<imageLayoutManager.getImageBoxCount(); i++) {
				imageLayoutManager.getImageBox(i).disableControllers();
				imageLayoutManager.getImageBox(i).enableWindowLevelController(ColorMapping.ORIGINAL);
			}
			return;
		}

		
		if (e.getSource().equals(this.toolbarWLButton)) {
			SwingUtilities.invokeLater(new Runnable() {
				
				@Override
				public void run() {
					wlPopUpMenu.show(toolbarWLButton, 0, 40);
				}
			});
			return;
		}
		

		// remaining menu items are the window/level presets
		if (e.getSource() instanceof JMenuItem) {
			// Every named menu item was handled above, so any JMenuItem reaching here is compared
			// by text with the preset keys; if none matches, nothing happens.
			JMenuItem item = (JMenuItem) e.getSource();
			Set<String> keys = LyriaRTConfigUtil.windowPresentMap.keySet();
			for (String present : keys) {
				if (item.getText().equals(present)) {
					// Presets act only on active boxes that are ProfileImageBox instances. The
					// controller is enabled so setWLPreset has a window/level controller to act
					// on, then disabled again so no tool stays active after the preset.
					for (AbstractImageBox aib:getImageLayoutManager().getActiveImageBoxList()) {
						if (aib instanceof ProfileImageBox) {
							ProfileImageBox pib = (ProfileImageBox) aib;
							pib.disableControllers();
							pib.enableWindowLevelController(ColorMapping.ORIGINAL);
							pib.setWLPreset(LyriaRTConfigUtil.windowPresentMap.get(present));
							pib.disableControllers();
						}
					}
					return;
				}
			}
		}


		
	}
	
	/**
	 * Subclass hook run at the start of both event handlers, before any tool is switched.
	 */
	public abstract void deselectAll();

	/**
	 * Item events come from the toggle buttons. On a selection, every other toggle in
	 * toolbarButtonList is unselected, so at most one tool stays on. Each branch then enables or
	 * clears its mode on the image boxes.
	 */
	public void itemStateChanged(ItemEvent e) {

		deselectAll();
		
		if(e.getStateChange() == ItemEvent.SELECTED) {
			for (JToggleButton btn :toolbarButtonList) {
				if (!btn.equals(e.getSource())) {
					btn.setSelected(false);
				}
			}
		}

		// Selected turns dragging on for every box; unselected turns it off. In both cases
		// controllers are disabled first.
		if(e.getSource().equals(toolbarDragButton)) {
			if (toolbarDragButton.isSelected()) {
				for(int i=0; i<this.imageLayoutManager.getImageBoxCount(); i++) {
					imageLayoutManager.getImageBox(i).disableControllers();
					imageLayoutManager.getImageBox(i).setDragging(true);
				}
			} else {
				for(int i=0; i<this.imageLayoutManager.getImageBoxCount(); i++) {
					imageLayoutManager.getImageBox(i).disableControllers();
					imageLayoutManager.getImageBox(i).setDragging(false);
				}
			}
			return;
		}

		// This branch has no return, but the checks that follow test other sources and do not
		// match.
		if(e.getSource().equals(toolbarPivotMoveButton)) {
			// Pivot move applies only to ProfileImageBox instances. Unselecting the button disables
			// the controllers of every box.
			if (toolbarPivotMoveButton.isSelected()) {
				
				for(int i=0; i<this.imageLayoutManager.getImageBoxCount(); i++) {
					imageLayoutManager.getImageBox(i).disableControllers();
					if (imageLayoutManager.getImageBox(i) instanceof ProfileImageBox) {
						ProfileImageBox box = (ProfileImageBox) imageLayoutManager.getImageBox(i);
						box.enablePivotMove();
					}
				}
			} else {
				for(int i=0; i<this.imageLayoutManager.getImageBoxCount(); i++) {
					imageLayoutManager.getImageBox(i).disableControllers();
				}
			}
		}

		// Runs on both selection and deselection and acts only on the current box, enabling the
		// window/level controller with the HOT_COULD mapping.
		if(e.getSource().equals(toolbarColorRemapButton)) {
			imageLayoutManager.getCurrentImageBox().disableControllers();
			imageLayoutManager.getCurrentImageBox().enableWindowLevelController(ColorMapping.HOT_COULD);
			return;
		}
		
		
		// Same pattern as drag: selected enables the magnifier on every box, unselected only
		// disables their controllers.
		if (e.getSource().equals(toolbarMagnifierButton)) {
			if (toolbarMagnifierButton.isSelected()) {
				for (int i=0; i<imageLayoutManager.getImageBoxCount(); i++) {
					imageLayoutManager.getImageBox(i).disableControllers();
					imageLayoutManager.getImageBox(i).enableMagnifierController();
				}
			} else {
				for(int i=0; i<this.imageLayoutManager.getImageBoxCount(); i++) {
					imageLayoutManager.getImageBox(i).disableControllers();
				}
			}
			return;
		}
		
	}
	
	/**
	 * Resets all tool state: toggles unselected, every box's controllers disabled and dragging
	 * stopped. Called after tree clicks, the selection and reset buttons, Escape and
	 * operationFinished.
	 */
	protected void clearActions() {

		for (JToggleButton btn :toolbarButtonList) {
			btn.setSelected(false);
		}
		
		for(int i=0; i<this.imageLayoutManager.getImageBoxCount(); i++) {
			imageLayoutManager.getImageBox(i).disableControllers();
			imageLayoutManager.getImageBox(i).setDragging(false);
		}

	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	@Override
	public void keyPressed(KeyEvent e) {
		if(e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			// doClick goes through actionPerformed, so Escape gets the same deselectAll and
			// clearActions as pressing the selection button.
			toolbarMouseButton.doClick();
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	/**
	 * Called by the layout manager when an image operation ends; it drops the tool so the next
	 * operation has to be chosen again.
	 */
	@Override
	public void operationFinished() {
		clearActions();
	}


	/**
	 * Only redraws the tree, so renderer state such as visibility and root selection shows the
	 * latest contour change.
	 */
	@Override
	public void onContourChanged() {
		contourTree.revalidate();
		contourTree.repaint();
	}

	/**
	 * Expanding a row inserts its children below it, so the row count grows while the loop runs.
	 * When the count differs from the one passed in, the method recurses over the new rows until a
	 * pass adds none. Example: a collapsed root with three ROIs gives count 1; expanding row 0
	 * makes it 4, so rows 1 to 3 are visited. If expanding those adds no rows, the count stays 4
	 * and recursion stops.
	 */
	protected void expandAllNodes(JTree tree, int startingIndex, int rowCount){
		for(int i=startingIndex;i<rowCount;++i){
			tree.expandRow(i);
		}

    if(tree.getRowCount()!=rowCount){
      expandAllNodes(tree, rowCount, tree.getRowCount());
    }
	}
	

	@Override
	public void treeNodesChanged(TreeModelEvent e) {
	}

	@Override
	public void treeNodesInserted(TreeModelEvent e) {
	}

	@Override
	public void treeNodesRemoved(TreeModelEvent e) {
	}

	/**
	 * Any structure change from the model collapses nothing the user chose: the whole tree is
	 * expanded again from row 0.
	 */
	@Override
	public void treeStructureChanged(TreeModelEvent e) {
		expandAllNodes(contourTree, 0, contourTree.getRowCount());
	}

	/**
	 * Used by the preset branch of actionPerformed to reach the active image boxes.
	 */
	public ImageRTLayoutManager getImageLayoutManager() {
		return imageLayoutManager;
	}

}
