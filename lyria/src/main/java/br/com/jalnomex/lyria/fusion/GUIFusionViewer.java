package br.com.jalnomex.lyria.fusion;

import br.com.sellefen.lyria.dvd.GUILog;
import br.com.sellefen.lyria.dvd.GUIRTStructurePanel;
import br.com.sellefen.lyria.dvd.GUIRTViewerFrame;
import br.com.sellefen.lyria.dvd.GUIViewerSeriesPanel;
import br.com.jalnomex.lyria.config.LyriaConfig;
import br.com.jalnomex.lyria.config.LyriaLanguage;
import br.com.jalnomex.lyria.dicom.utils.DicomUtils;
import br.com.jalnomex.lyria.gui.custom.AbstractJFrame;
import br.com.jalnomex.lyria.rt.PivotPoint;
import br.com.jalnomex.lyria.utils.BoxUtil;
import br.com.jalnomex.lyria.utils.GUIUtils;
import br.com.jalnomex.lyria.viewer.image.AbstractImageBox;
import br.com.jalnomex.lyria.viewer.image.ImageBox;
import br.com.jalnomex.lyria.viewer.image.ImageRTLayoutListener;
import br.com.jalnomex.lyria.viewer.image.ImageRTLayoutManager;
import br.com.jalnomex.lyria.viewer.image.ProfileImageBox;
import br.com.jalnomex.utils.ColorMapping;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class which extends the default Lyria JFrame and implements the fusion
 * viewer. This class has nine views: the CT volume, the MR volume and the
 * fusion between both volumes, each in the axial, coronal and sagittal planes.
 */
public class GUIFusionViewer extends AbstractJFrame implements ActionListener, ItemListener, ImageRTLayoutListener,
        FusionMoveListener {

    private static Logger log = LoggerFactory.getLogger(GUIFusionViewer.class);

    /** User interface toolbar. */
    private JToolBar toolbar;

    /** User interface windowing button. */
    private JToggleButton toolbarWLButton;

    /** User interface magnifier button. */
    private JToggleButton toolbarMagnifierButton;

    /** User interface annotation text insert button. */
    private JButton toolbarAnnotationButton;

    /** User interface measure popup-menu button. */
    private JButton toolbarMeasureButton;

    /** User interface zoom in button. */
    private JButton toolbarZoomInButton;

    /** User interface zoom out button. */
    private JButton toolbarZoomOutButton;

    /** User interface original zoom button. */
    private JButton toolbarZoomOriginalButton;

    /** User interface scale to fit button. */
    private JButton toolbarZoomToFitButton;

    /** User interface color remapping button. */
    private JToggleButton toolbarColorRemapButton;

    /** User interface mouse button. */
    private JButton toolbarMouseButton;

    /** User interface drag button. */
    private JToggleButton toolbarDragButton;

    /** User interface overlay data display button. */
    private JButton toolbarOverlayButton;

    /** Flag indicating if the display of overlay data is enabled. */
    private boolean overlayEnabled;

    /** User interface annotation text insert popup-menu. */
    private JPopupMenu annotationPopUpMenu;

    /** User interface annotation insert menu item. */
    private JMenuItem annotationInsertMenuItem;

    /** User interface annotation erase menu item. */
    private JMenuItem annotationEraseMenuItem;

    /** User interface annotation modify menu item. */
    private JMenuItem annotationModifyMenuItem;

    /** User interface measure mensuration popup-menu. */
    private JPopupMenu mensurationPopUpMenu;

    /** User interface length measure menu item. */
    private JMenuItem mensurationLengthMenuItem;

    /** User interface angle measure menu item. */
    private JMenuItem mensurationAngleMenuItem;

    /** User interface rectangular area measure menu item. */
    private JMenuItem mensurationAreaRectMenuItem;

    /** User interface quadrilateral area measure menu item. */
    private JMenuItem mensurationAreaQuadMenuItem;

    /** User interface circular area measure menu item. */
    private JMenuItem mensurationAreaCircleMenuItem;

    /** User interface elliptical area measure menu item. */
    private JMenuItem mensurationAreaEllipseMenuItem;

    /** User interface erase measure menu item. */
    private JMenuItem mensurationEraseMenuItem;

    /** User interface rotate measure menu item. */
    private JMenuItem mensurationRotateMenuItem;

    /** User interface reset button. */
    private JButton toolbarResetButton;

    /** User interface image layout manager (grid). */
    private ImageRTLayoutManager imageLayoutManager;

    /** User interface series panel. */
    private GUIViewerSeriesPanel seriesPanel;

    /**
     * Holds only the toolbar toggle buttons, filled in createToolBar.
     */
    private List<JToggleButton> toolbarButtonList;
    private PivotPoint fusionPoint;

    private ImageRTLayoutManager rtLayoutManagerFusion;
    /**
     * Assigned once in the constructor; each holds the axial, coronal and sagittal boxes of one
     * volume.
     */
    private final ImageRTLayoutManager rtLayoutManagerCT;
    private final ImageRTLayoutManager rtLayoutManagerMR;

    /**
     * Constructor of class, creates the UI and loads the menu itens and actions.
     * 
     * @param dicomCT    {@link DicomObject} of the CT series.
     * @param invertedCT whether the CT volume is inverted.
     * @param dicomMR    {@link DicomObject} of the MR series.
     * @param invertedRM whether the MR volume is inverted.
     */
    public GUIFusionViewer(DicomObject dicomCT, boolean invertedCT, DicomObject dicomMR, boolean invertedRM) {
        super(LyriaLanguage.getString("lyria.gui.GUIViewer.frameTitle")
                + "                                                                                                                                                                            Copyright: ACME Imaging -- acme-imaging.example (00) 0000-0000");

        /** Creates main layout. */
        getContentPane().setLayout(new BorderLayout());

        /** By default the overlay data is displayed. */
        this.overlayEnabled = true;

        /** Creates series panel. */
        this.seriesPanel = new GUIViewerSeriesPanel();
        /** Hides series panel. */
        this.seriesPanel.setVisible(false);

        /** Creates viewer grid image layout manager. */
        this.imageLayoutManager = new ImageRTLayoutManager();

        /** Adds notification listener to image layout manager. */
        this.imageLayoutManager.addNotificationListener(this.seriesPanel);

        // Three rows by three columns. The nine addImageBox calls below add one plane at a time as
        // CT, fusion, MR, so the count must stay at nine to fill the grid.
        this.imageLayoutManager.configureLayout(3, 3);

        this.rtLayoutManagerCT = new ImageRTLayoutManager();
        // The coronal and sagittal boxes are generated from the axial profile box, so it must be
        // built first; the inverted flag is given only to the axial box.
        ImageBox axialCT = BoxUtil.findImageBox(dicomCT);
        ProfileImageBox axialCTImage = new ProfileImageBox(axialCT, ProfileImageBox.SliceOrientation.AXIAL, invertedCT);
        ProfileImageBox coronalCTImage = GUIRTStructurePanel.generateProfile(axialCTImage, ProfileImageBox.SliceOrientation.CORONAL);
        ProfileImageBox sagittalCTImage = GUIRTStructurePanel.generateProfile(axialCTImage, ProfileImageBox.SliceOrientation.SAGITTAL);
        this.rtLayoutManagerCT.addImageBox(axialCTImage);
        this.rtLayoutManagerCT.addImageBox(coronalCTImage);
        this.rtLayoutManagerCT.addImageBox(sagittalCTImage);

        // Same construction as the CT volume, for the MR series.
        this.rtLayoutManagerMR = new ImageRTLayoutManager();
        ImageBox axialMR = BoxUtil.findImageBox(dicomMR);
        ProfileImageBox axialMRImage = new ProfileImageBox(axialMR, ProfileImageBox.SliceOrientation.AXIAL, invertedRM);
        ProfileImageBox coronalMRImage = GUIRTStructurePanel.generateProfile(axialMRImage, ProfileImageBox.SliceOrientation.CORONAL);
        ProfileImageBox sagittalMRImage = GUIRTStructurePanel.generateProfile(axialMRImage, ProfileImageBox.SliceOrientation.SAGITTAL);
        this.rtLayoutManagerMR.addImageBox(axialMRImage);
        this.rtLayoutManagerMR.addImageBox(coronalMRImage);
        this.rtLayoutManagerMR.addImageBox(sagittalMRImage);

        // One PivotPoint is shared by all three fusion boxes, so a move made in any plane is seen
        // by the other two; pointMoved then repaints them.
        fusionPoint = new PivotPoint();
        this.rtLayoutManagerFusion = new ImageRTLayoutManager();
        // Each fusion box pairs the CT and MR boxes of the same orientation; the orientation
        // argument must match the two boxes passed in.
        FusionImageBox axialFusionImage = new FusionImageBox(axialCTImage, axialMRImage, ProfileImageBox.SliceOrientation.AXIAL);
        FusionImageBox coronalFusionImage = new FusionImageBox(coronalCTImage, coronalMRImage, ProfileImageBox.SliceOrientation.CORONAL);
        FusionImageBox sagittalFusionImage = new FusionImageBox(sagittalCTImage, sagittalMRImage,
                ProfileImageBox.SliceOrientation.SAGITTAL);
        this.rtLayoutManagerFusion.addImageBox(axialFusionImage);
        this.rtLayoutManagerFusion.addImageBox(coronalFusionImage);
        this.rtLayoutManagerFusion.addImageBox(sagittalFusionImage);
        axialFusionImage.setFusionPoint(this.fusionPoint);
        coronalFusionImage.setFusionPoint(this.fusionPoint);
        sagittalFusionImage.setFusionPoint(this.fusionPoint);

        // This frame receives pointMoved from every fusion box.
        axialFusionImage.setFusionMoveListener(this);
        coronalFusionImage.setFusionMoveListener(this);
        sagittalFusionImage.setFusionMoveListener(this);

        this.imageLayoutManager.addImageBox(axialCTImage);
        this.imageLayoutManager.addImageBox(axialFusionImage);
        this.imageLayoutManager.addImageBox(axialMRImage);

        this.imageLayoutManager.addImageBox(coronalCTImage);
        this.imageLayoutManager.addImageBox(coronalFusionImage);
        this.imageLayoutManager.addImageBox(coronalMRImage);

        this.imageLayoutManager.addImageBox(sagittalCTImage);
        this.imageLayoutManager.addImageBox(sagittalFusionImage);
        this.imageLayoutManager.addImageBox(sagittalMRImage);

        /** Creates application tool bar. */
        createToolBar();

        /** Creates measure popup menu. */
        createMeasurePopUp();

        /** Creates annotation popup menu. */
        createAnnotationPopUp();

        /** Adds tool bar to application frame. */
        getContentPane().add(this.toolbar, BorderLayout.NORTH);
        /** Adds series panel to application frame. */
        getContentPane().add(this.seriesPanel, BorderLayout.SOUTH);
        /** Adds image layout (grid) manager to main panel and occupies non-used space. */
        getContentPane().add(this.imageLayoutManager, BorderLayout.CENTER);

        /** Gets screen resolution and sets application frame width and height accordingly. */
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // The frame takes 80% of the screen in each direction, truncated by the cast; a 1920x1080
        // screen gives 1536x864.
        int width = (int) (screen.getWidth() / 1.25);
        int height = (int) (screen.getHeight() / 1.25);
        setSize(width, height);
        // A null reference component centres the frame on the screen.
        setLocationRelativeTo(null);

        setVisible(true);

        setFocusable(true);

        requestFocusInWindow();

        // The click runs actionPerformed at once (createToolBar passed this frame as the button's
        // listener), which flips overlayEnabled from true to false, so the frame opens with
        // overlay turned off. It relies on createToolBar having run and on the grid being filled.
        this.toolbarOverlayButton.doClick();
    }

    /**
     * Creates annotation text popup menu.
     */
    public void createAnnotationPopUp() {
        /** Creates annotation popup menu. */
        this.annotationPopUpMenu = new JPopupMenu();
        /** Creates annotation insert menu item and sets its text and icon. */
        this.annotationInsertMenuItem = new JMenuItem(LyriaLanguage.getString("lyria.gui.GUIViewer.popUpMenu.annotation.insert"), new ImageIcon(getClass().getResource("/img/toolbar-annotation-add.png")));
        /** Creates annotation modify menu item and sets its text and icon. */
        this.annotationModifyMenuItem = new JMenuItem(LyriaLanguage.getString("lyria.gui.GUIViewer.popUpMenu.annotation.modify"), new ImageIcon(getClass().getResource("/img/toolbar-annotation-edit.png")));
        /** Creates annotation erase menu item and sets its text and icon. */
        this.annotationEraseMenuItem = new JMenuItem(LyriaLanguage.getString("lyria.gui.GUIViewer.popUpMenu.annotation.erase"), new ImageIcon(getClass().getResource("/img/toolbar-eraser.png")));
        /**
         * Sets ActionListener for the annotation insert, modify and erase buttons.
         */
        this.annotationInsertMenuItem.addActionListener(this);
        this.annotationModifyMenuItem.addActionListener(this);
        this.annotationEraseMenuItem.addActionListener(this);
        /**
         * Adds annotation insert, modify and erase buttons to text insert popup menu.
         */
        this.annotationPopUpMenu.add(this.annotationInsertMenuItem);
        this.annotationPopUpMenu.add(this.annotationModifyMenuItem);
        this.annotationPopUpMenu.add(this.annotationEraseMenuItem);
    }

    /**
     * Creates measure popup menu.
     */
    public void createMeasurePopUp() {
        /** Creates measure popup menu. */
        this.mensurationPopUpMenu = new JPopupMenu();
        /** Creates measure length menu item and sets its text. */
        this.mensurationLengthMenuItem = new JMenuItem(LyriaLanguage.getString("lyria.gui.GUIViewer.popUpMenu.mensuration.lenght"), new ImageIcon(getClass().getResource("/img/toolbar-measure-length.png")));
        /** Creates measure angle menu item and sets its text. */
        this.mensurationAngleMenuItem = new JMenuItem(LyriaLanguage.getString("lyria.gui.GUIViewer.popUpMenu.mensuration.angle"), new ImageIcon(getClass().getResource("/img/toolbar-measure-angle.png")));
        /** Creates measure area rectangle menu item and sets its text. */
        this.mensurationAreaRectMenuItem = new JMenuItem(LyriaLanguage.getString("lyria.gui.GUIViewer.popUpMenu.mensuration.areaRect"), new ImageIcon(getClass().getResource("/img/toolbar-measure-arect.png")));
        /** Creates measure area quadrilateral menu item and sets its text. */
        this.mensurationAreaQuadMenuItem = new JMenuItem(LyriaLanguage.getString("lyria.gui.GUIViewer.popUpMenu.mensuration.areaQuad"), new ImageIcon(getClass().getResource("/img/toolbar-measure-aquad.png")));
        /** Creates measure area circle menu item and sets its text. */
        this.mensurationAreaCircleMenuItem = new JMenuItem(LyriaLanguage.getString("lyria.gui.GUIViewer.popUpMenu.mensuration.areaCircle"), new ImageIcon(getClass().getResource("/img/toolbar-measure-acircle.png")));
        /** Creates measure area ellipse menu item and sets its text. */
        this.mensurationAreaEllipseMenuItem = new JMenuItem(LyriaLanguage.getString("lyria.gui.GUIViewer.popUpMenu.mensuration.areaEllipse"), new ImageIcon(getClass().getResource("/img/toolbar-measure-aellipse.png")));
        /** Creates measure erase menu item and sets its text. */
        this.mensurationEraseMenuItem = new JMenuItem(LyriaLanguage.getString("lyria.gui.GUIViewer.popUpMenu.mensuration.erase"), new ImageIcon(getClass().getResource("/img/toolbar-eraser.png")));
        /** Creates measure rotate menu item and sets its text. */
        this.mensurationRotateMenuItem = new JMenuItem(LyriaLanguage.getString("lyria.gui.GUIViewer.popUpMenu.mensuration.rotate"), new ImageIcon(getClass().getResource("/img/toolbar-measure-rotate.png")));
        /** Sets ActionListener for the measure length menu item. */
        this.mensurationLengthMenuItem.addActionListener(this);
        /** Sets ActionListener for the measure angle menu item. */
        this.mensurationAngleMenuItem.addActionListener(this);
        /** Sets ActionListener for the measure area rectangle menu item. */
        this.mensurationAreaRectMenuItem.addActionListener(this);
        /** Sets ActionListener for the measure area quadrilateral menu item. */
        this.mensurationAreaQuadMenuItem.addActionListener(this);
        /** Sets ActionListener for the measure area circle menu item. */
        this.mensurationAreaCircleMenuItem.addActionListener(this);
        /** Sets ActionListener for the measure area ellipse menu item. */
        this.mensurationAreaEllipseMenuItem.addActionListener(this);
        /** Sets ActionListener for the measure erase menu item. */
        this.mensurationEraseMenuItem.addActionListener(this);
        /** Sets ActionListener for the measure rotate menu item. */
        this.mensurationRotateMenuItem.addActionListener(this);
        /** Adds menu items to the popup menu. */
        this.mensurationPopUpMenu.add(this.mensurationLengthMenuItem);
        this.mensurationPopUpMenu.add(this.mensurationAngleMenuItem);
        this.mensurationPopUpMenu.add(this.mensurationAreaRectMenuItem);
        this.mensurationPopUpMenu.add(this.mensurationAreaQuadMenuItem);
        this.mensurationPopUpMenu.add(this.mensurationAreaCircleMenuItem);
        this.mensurationPopUpMenu.add(this.mensurationAreaEllipseMenuItem);
        this.mensurationPopUpMenu.add(this.mensurationEraseMenuItem);
        this.mensurationPopUpMenu.add(this.mensurationRotateMenuItem);
    }

    /**
     * Creates application tool bar.
     */
    private void createToolBar() {
        // The list must exist before the toggle buttons are created, since each one is passed it.
        // It ends up holding only the four toggle buttons (window level, magnifier, colour remap,
        // drag), which clearActions and itemStateChanged keep mutually exclusive.
        this.toolbarButtonList = new ArrayList<>();
        this.toolbarMouseButton = GUIUtils.createNewJButton("", 40, 40, "/img/toolbar-mouse-cursor.png", LyriaLanguage.getString("lyria.gui.GUIRTViewer.palette.selection"), null, this);
        this.toolbarOverlayButton = GUIUtils.createNewJButton("", 40, 40, "/img/toolbar-overlay.png", LyriaLanguage.getString("lyria.gui.GUIViewer.toolbar.overlay"), null, this);
        this.toolbarWLButton = GUIUtils.createNewJToggleButton("", 40, 40, "/img/toolbar-window-level.png", LyriaLanguage.getString("lyria.gui.GUIViewer.toolbar.windowLevel"), null, this, this.toolbarButtonList);
        this.toolbarMagnifierButton = GUIUtils.createNewJToggleButton("", 40, 40, "/img/toolbar-magnifier.png", LyriaLanguage.getString("lyria.gui.GUIViewer.toolbar.magnifier"), null, this, this.toolbarButtonList);
        this.toolbarAnnotationButton = GUIUtils.createNewJButton("", 40, 40, "/img/toolbar-annotation.png", LyriaLanguage.getString("lyria.gui.GUIViewer.toolbar.annotation"), null, this);
        this.toolbarMeasureButton = GUIUtils.createNewJButton("", 40, 40, "/img/toolbar-measure.png", LyriaLanguage.getString("lyria.gui.GUIViewer.toolbar.mensuration"), null, this);
        this.toolbarZoomInButton = GUIUtils.createNewJButton("", 40, 40, "/img/toolbar-zoom-in.png", LyriaLanguage.getString("lyria.gui.GUIViewer.toolbar.zoomIn"), null, this);
        this.toolbarZoomOutButton = GUIUtils.createNewJButton("", 40, 40, "/img/toolbar-zoom-out.png", LyriaLanguage.getString("lyria.gui.GUIViewer.toolbar.zoomOut"), null, this);
        this.toolbarZoomOriginalButton = GUIUtils.createNewJButton("", 40, 40, "/img/toolbar-zoom-original.png", LyriaLanguage.getString("lyria.gui.GUIViewer.toolbar.original"), null, this);
        this.toolbarZoomToFitButton = GUIUtils.createNewJButton("", 40, 40, "/img/toolbar-zoom-fit.png", LyriaLanguage.getString("lyria.gui.GUIViewer.toolbar.fitToView"), null, this);
        this.toolbarColorRemapButton = GUIUtils.createNewJToggleButton("", 40, 40, "/img/toolbar-color-remap.png", LyriaLanguage.getString("lyria.gui.GUIViewer.toolbar.colorRemap"), null, this, this.toolbarButtonList);
        this.toolbarDragButton = GUIUtils.createNewJToggleButton("", 40, 40, "/img/toolbar-zoom-move.png", LyriaLanguage.getString("lyria.gui.GUIViewer.toolbar.drag"), null, this, this.toolbarButtonList);
        this.toolbarResetButton = GUIUtils.createNewJButton("", 40, 40, "/img/toolbar-reset.png", LyriaLanguage.getString("lyria.gui.GUIViewer.toolbar.reset"), null, this);

        // Buttons appear in the order they are added here, not the order they were created above.
        this.toolbar = new JToolBar();
        this.toolbar.add(this.toolbarMouseButton);
        this.toolbar.add(this.toolbarResetButton);
        this.toolbar.add(this.toolbarOverlayButton);
        this.toolbar.add(this.toolbarWLButton);
        this.toolbar.add(this.toolbarColorRemapButton);
        this.toolbar.add(this.toolbarAnnotationButton);
        this.toolbar.add(this.toolbarMeasureButton);
        this.toolbar.add(this.toolbarMagnifierButton);
        this.toolbar.add(this.toolbarZoomInButton);
        this.toolbar.add(this.toolbarZoomOutButton);
        this.toolbar.add(this.toolbarZoomOriginalButton);
        this.toolbar.add(this.toolbarZoomToFitButton);
        this.toolbar.add(this.toolbarDragButton);
    }

    /**
     * Removes all flags for the multiple operations, cleaning all the data on loaded
     * images.
     */
    private void clearActions() {
        // Deselecting a selected toggle fires an ItemEvent back into itemStateChanged, whose
        // branches act on the source whatever the state; deselecting the drag button there calls
        // setDragging(false) on every box. The loop below runs afterwards and resets the
        // non-fusion boxes again.
        for (JToggleButton btn : this.toolbarButtonList) {
            btn.setSelected(false);
        }

        for (int i = 0; i < this.imageLayoutManager.getImageBoxCount(); i++) {
            // Fusion boxes are skipped, so their controllers and dragging state survive a reset;
            // only CT and MR boxes are cleared and repainted.
            if( !(this.imageLayoutManager.getImageBox(i) instanceof FusionImageBox)) {
                this.imageLayoutManager.getImageBox(i).disableControllers();
                this.imageLayoutManager.getImageBox(i).setDragging(false);
                this.imageLayoutManager.getImageBox(i).repaint();
            }
        }
    }

    /**
     * Implements the acction performed when an event as a mouse click is
     * performed.
     */
    public void actionPerformed(ActionEvent e) {
        // Each branch returns, so one event triggers exactly one action.
        if (e.getSource().equals(this.toolbarMouseButton)) {
            clearActions();
            return;
        }

        // Only the selected box's controllers are reset before the whole grid is reset.
        if (e.getSource().equals(this.toolbarResetButton)) {
            /** Resets the default settings and puts the mouse button as active. */
            this.imageLayoutManager.getCurrentImageBox().disableControllers();
            this.imageLayoutManager.resetImage();
            this.imageLayoutManager.getCurrentImageBox().enableToolsController(0);
            clearActions();
            return;
        }

        if (e.getSource().equals(this.toolbarOverlayButton)) {
            /**
             * Changes the overlay flag and sets it either enabled or disabled accordingly.
             */
            this.overlayEnabled = !this.overlayEnabled;
            // Each click inverts the flag and applies the new value to every box in the grid.
            this.imageLayoutManager.enableOverlay(this.overlayEnabled);
            return;
        }

        if (e.getSource().equals(this.toolbarAnnotationButton)) {
            /** Shows the annotation popup menu. */
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    /**
                     * Adjusts the components on the screen to show the popup menu below the
                     * Annotation button.
                     */
                    annotationPopUpMenu.show(toolbarAnnotationButton, 0, 40);
                }
            });
            return;
        }

        if (e.getSource().equals(this.annotationInsertMenuItem)) {
            // Annotation modes go to all nine boxes, fusion boxes included; text controller modes
            // are 0 insert, 1 erase, 2 modify.
            for (int i = 0; i < this.imageLayoutManager.getImageBoxCount(); i++) {
                /** Disables any other controller being used. */
                this.imageLayoutManager.getImageBox(i).disableControllers();
                /**
                 * Enables the text controller in insert mode.
                 */
                this.imageLayoutManager.getImageBox(i).enableTextController(0);
            }
            return;
        }

        if (e.getSource().equals(this.annotationEraseMenuItem)) {
            for (int i = 0; i < this.imageLayoutManager.getImageBoxCount(); i++) {
                /** Disables any other controller being used. */
                this.imageLayoutManager.getImageBox(i).disableControllers();
                /**
                 * Enables the text controller in erase mode.
                 */
                this.imageLayoutManager.getImageBox(i).enableTextController(1);
            }
            return;
        }

        if (e.getSource().equals(this.annotationModifyMenuItem)) {
            for (int i = 0; i < this.imageLayoutManager.getImageBoxCount(); i++) {
                /** Disables any other controller being used. */
                this.imageLayoutManager.getImageBox(i).disableControllers();
                /**
                 * Enables the text controller in modify mode.
                 */
                this.imageLayoutManager.getImageBox(i).enableTextController(2);
            }
            return;
        }

        if (e.getSource().equals(this.toolbarMeasureButton)) {
            /** Shows the measure popup menu. */
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    /**
                     * Adjusts the components on the screen to show the popup menu below the
                     * measure button.
                     */
                    mensurationPopUpMenu.show(toolbarMeasureButton, 0, 40);
                }
            });
            return;
        }

        // The first argument is 0 for the drawing items, 1 for erase and 2 for rotate; for
        // drawing, the second picks the shape: 0 length, 1 angle, 2 rectangle, 3 ellipse, 4
        // quadrilateral, 5 circle. The menu order differs from this numbering.
        if (e.getSource().equals(this.mensurationLengthMenuItem)) {
            for (int i = 0; i < this.imageLayoutManager.getImageBoxCount(); i++) {
                /** Disables any other controller being used. */
                this.imageLayoutManager.getImageBox(i).disableControllers();
                /**
                 * Enables the mensuration controller to perform the length measure.
                 */
                this.imageLayoutManager.getImageBox(i).enableMensurationController(0, 0);
            }
            return;
        }

        if (e.getSource().equals(this.mensurationAngleMenuItem)) {
            for (int i = 0; i < this.imageLayoutManager.getImageBoxCount(); i++) {
                /** Disables any other controller being used. */
                this.imageLayoutManager.getImageBox(i).disableControllers();
                /**
                 * Enables the mensuration controller to perform the angle measure.
                 */
                this.imageLayoutManager.getImageBox(i).enableMensurationController(0, 1);
            }
            return;
        }

        if (e.getSource().equals(this.mensurationAreaCircleMenuItem)) {
            for (int i = 0; i < this.imageLayoutManager.getImageBoxCount(); i++) {
                /** Disables any other controller being used. */
                this.imageLayoutManager.getImageBox(i).disableControllers();
                /**
                 * Enables the mensuration controller to perform the circle area measure.
                 */
                this.imageLayoutManager.getImageBox(i).enableMensurationController(0, 5);
            }
            return;
        }

        if (e.getSource().equals(this.mensurationAreaRectMenuItem)) {
            for (int i = 0; i < this.imageLayoutManager.getImageBoxCount(); i++) {
                /** Disables any other controller being used. */
                this.imageLayoutManager.getImageBox(i).disableControllers();
                /**
                 * Enables the mensuration controller to perform the rectangle area measure.
                 */
                this.imageLayoutManager.getImageBox(i).enableMensurationController(0, 2);
            }
            return;
        }

        if (e.getSource().equals(this.mensurationAreaEllipseMenuItem)) {
            for (int i = 0; i < this.imageLayoutManager.getImageBoxCount(); i++) {
                /** Disables any other controller being used. */
                this.imageLayoutManager.getImageBox(i).disableControllers();
                /**
                 * Enables the mensuration controller to perform the area ellipse measure.
                 */
                this.imageLayoutManager.getImageBox(i).enableMensurationController(0, 3);
            }
            return;
        }

        if (e.getSource().equals(this.mensurationAreaQuadMenuItem)) {
            for (int i = 0; i < this.imageLayoutManager.getImageBoxCount(); i++) {
                /** Disables any other controller being used. */
                this.imageLayoutManager.getImageBox(i).disableControllers();
                /**
                 * Enables the mensuration controller to perform the quadrilateral area measure.
                 */
                this.imageLayoutManager.getImageBox(i).enableMensurationController(0, 4);
            }
            return;
        }

        if (e.getSource().equals(this.mensurationEraseMenuItem)) {
            for (int i = 0; i < this.imageLayoutManager.getImageBoxCount(); i++) {
                /** Disables any other controller being used. */
                this.imageLayoutManager.getImageBox(i).disableControllers();
                /**
                 * Enables the mensuration controller to perform the erase measure.
                 */
                this.imageLayoutManager.getImageBox(i).enableMensurationController(1, 0);
            }
            return;
        }

        if (e.getSource().equals(this.mensurationRotateMenuItem)) {
            for (int i = 0; i < this.imageLayoutManager.getImageBoxCount(); i++) {
                /** Disables any other controller being used. */
                this.imageLayoutManager.getImageBox(i).disableControllers();
                /**
                 * Enables the mensuration controller to perform the measure rotate.
                 */
                this.imageLayoutManager.getImageBox(i).enableMensurationController(2, 0);
            }
            return;
        }

        // Zoom in, out and fit reset the scale with fitToViewport before enabling the zoom
        // controller, so each starts from the fitted scale; zoom codes are 2 in, 3 out, 4
        // original, 5 fit.
        if (e.getSource().equals(this.toolbarZoomInButton)) {
            /** Disables any other controller being used. */
            this.imageLayoutManager.getCurrentImageBox().disableControllers();
            /** Resets image scale to fit viewport. */
            this.imageLayoutManager.getCurrentImageBox().fitToViewport();
            /** Enables zooming controller to perform scaling In. */
            this.imageLayoutManager.getCurrentImageBox().enableZoomController(2);
            return;
        }

        if (e.getSource().equals(this.toolbarZoomOutButton)) {
            /** Disables any other controller being used. */
            this.imageLayoutManager.getCurrentImageBox().disableControllers();
            /** Resets image scale to fit viewport. */
            this.imageLayoutManager.getCurrentImageBox().fitToViewport();
            /**
             * Enables zooming controller to perform scaling Out.
             */
            this.imageLayoutManager.getCurrentImageBox().enableZoomController(3);
            return;
        }

        // Unlike the other zoom actions, this one keeps the current scale instead of fitting
        // first.
        if (e.getSource().equals(this.toolbarZoomOriginalButton)) {
            /** Disables any other controller being used. */
            this.imageLayoutManager.getCurrentImageBox().disableControllers();
            /**
             * Enables zooming controller to perform default scaling action.
             */
            this.imageLayoutManager.getCurrentImageBox().enableZoomController(4);
            return;
        }

        if (e.getSource().equals(this.toolbarZoomToFitButton)) {
            /** Disables any other controller being used. */
            this.imageLayoutManager.getCurrentImageBox().disableControllers();
            /** Resets image scale to fit viewport. */
            this.imageLayoutManager.getCurrentImageBox().fitToViewport();
            /**
             * Enables zooming controller to perform scale to fit viewport action.
             */
            this.imageLayoutManager.getCurrentImageBox().enableZoomController(5);
            return;
        }
    }

    /**
     * Handles state changes of the toolbar toggle buttons.
     */
    public void itemStateChanged(ItemEvent e) {
        /**
         * When a toggle button gets selected, deselects all the other ones.
         */
        if (e.getStateChange() == 1) {
            // Runs only for ItemEvent.SELECTED (value 1). Each setSelected(false) here fires a
            // DESELECTED event back into this method, which skips this loop but still reaches the
            // branches below.
            for (JToggleButton btn : this.toolbarButtonList) {
                if (!btn.equals(e.getSource())) {
                    btn.setSelected(false);
                }
            }
        }

        // Reached on both selection and deselection of the drag button, and applies to all nine
        // boxes, fusion boxes included.
        if (e.getSource().equals(this.toolbarDragButton)) {
            for (int i = 0; i < this.imageLayoutManager.getImageBoxCount(); i++) {
                this.imageLayoutManager.getImageBox(i).disableControllers();
                this.imageLayoutManager.getImageBox(i).setDragging(e.getStateChange() == ItemEvent.SELECTED);
            }
            return;
        }

        // Window level applies to CT and MR boxes only, with the original colour mapping; fusion
        // boxes are left as they are.
        if (e.getSource().equals(this.toolbarWLButton)) {
            for (int i = 0; i < this.imageLayoutManager.getImageBoxCount(); i++) {
                if( !(this.imageLayoutManager.getImageBox(i) instanceof FusionImageBox)) {
                    this.imageLayoutManager.getImageBox(i).disableControllers();
                    this.imageLayoutManager.getImageBox(i).enableWindowLevelController(ColorMapping.ORIGINAL);
                    this.imageLayoutManager.getImageBox(i).repaint();
                }
            }
            return;
        }

        // Colour remapping affects only the selected box, using the HOT_COULD mapping.
        if (e.getSource().equals(this.toolbarColorRemapButton)) {
            this.imageLayoutManager.getCurrentImageBox().disableControllers();
            this.imageLayoutManager.getCurrentImageBox().enableWindowLevelController(ColorMapping.HOT_COULD);
            return;
        }

        // The magnifier applies to every box, fusion boxes included.
        if (e.getSource().equals(this.toolbarMagnifierButton)) {
            for (int i = 0; i < this.imageLayoutManager.getImageBoxCount(); i++) {
                this.imageLayoutManager.getImageBox(i).disableControllers();
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    this.imageLayoutManager.getImageBox(i).enableMagnifierController();
                }
            }
            return;
        }
    }

    /**
     * Called when a box finishes an operation; puts every toggle and non-fusion box back to the
     * plain cursor state.
     */
    @Override
    public void operationFinished() {
        clearActions();
    }

    /**
     * Contour changes need no action in this viewer.
     */
    @Override
    public void onContourChanged() {
    }

    @Override
    public void pointMoved(FusionImageBox box) {
        System.out.println(box.getFusionPoint());
        // All fusion boxes are repainted because they draw the same shared point; the CT and MR
        // boxes are not repainted here.
        for(AbstractImageBox b : this.rtLayoutManagerFusion.getImageBoxVector()) {
            b.repaint();
        }
    }  
    
    /**
     * Standalone launcher; it opens a GUIRTViewerFrame built from the listed objects rather than
     * this fusion viewer.
     */
    public static void main(String[] args) throws IOException {

        /**
         * As Lyria could run in various operational systems' defaults directories must
         * be used for configuration files and stored data.
         */
        try {
            // The OS defaults must be set before the language files are loaded, since they decide
            // the configuration directories.
            LyriaConfig.setDefaultOS(0);

            LyriaLanguage.loadLanguage();
        } catch (Exception e) {
            // Any failure here shows an error dialog and returns before any viewer is built.
            String message = "Error loading language configuration files.\n" + e.getMessage();
            JOptionPane.showMessageDialog(null, message, "Lyria PACS - Error", JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
            return;
        }

        // Logging is initialised only after configuration and language loaded successfully.
        GUILog.init();

        // Relative paths with backslash separators, resolved against the working directory.
        DicomObject fusionCT = DicomUtils.getDicomObject(new File("dcm\\archive\\2018\\abd1ca65\\abde1071\\3b824d4f"));
        DicomObject fusionMR = DicomUtils.getDicomObject(new File("dcm\\archive\\2018\\9ee28781\\42b19c8b\\44aa3077"));
        
        double[] fusionPoint = {116,120,32};
        fusionPoint = new double[] {112,118,58};
        // Built by hand and added last to the list, after the objects read from disk; the point
        // goes in ImagePositionPatient as three doubles.
        DicomObject fusion = new BasicDicomObject();
        fusion.putString(Tag.Modality, null, "1.2.840.10008.6.1.105");
        fusion.putDoubles(Tag.ImagePositionPatient, null, fusionPoint);
        fusion.putString(Tag.ReferencedSOPInstanceUID, null, "dcm\\archive\\2018\\9ee28781\\42b19c8b\\44aa3077");
        fusion.putInt(Tag.BeamNumber, null, 1);

        List<DicomObject> attributeList = new ArrayList<DicomObject>();

        String[] pathArr = {"dcm\\archive\\2018\\abd1ca65\\aa345b21\\a09133de"};
        
        
        for(String path : pathArr) {
            attributeList.add(DicomUtils.getDicomObject(new File(path)));
        }
        attributeList.add(fusion);
        
        new GUIRTViewerFrame(attributeList);
        
    }

    
}
