/*
 * Builds a full-screen study viewer window with three parts: a scrolling toolbar at the top, a
 * series panel at the bottom and an image layout grid in the centre, and this frame is the action
 * listener for every button and menu item. The constructor chooses how the series panel fetches
 * the study from the retrieve option. actionPerformed then sends each event either to the current
 * image box or to every box in the layout. Notifications from the series panel and the report
 * window update the title, load series into boxes and toggle the report button. Closing the window
 * runs terminate, which writes annotations, saves and sends the viewer state, then disposes the
 * frame; main parses the command line and picks the student constructor or the plain one.
 */
package br.com.sellefen.lyria.dvd;

import br.com.jalnomex.lyria.config.LutConfig;
import br.com.jalnomex.lyria.config.LyriaConfig;
import br.com.jalnomex.lyria.config.LyriaLanguage;
import br.com.jalnomex.lyria.config.LyriaRTConfigUtil;
import br.com.jalnomex.dicom.DicomRTStructureManager;
import br.com.jalnomex.lyria.dicom.service.PrintSCUService;
import br.com.jalnomex.lyria.dicom.utils.DicomUtils;
import br.com.jalnomex.lyria.dicom.utils.LyriaDicomDirHandler;
import br.com.jalnomex.lyria.gui.custom.AbstractJFrame;
import br.com.jalnomex.lyria.print.PrintImageLayoutManager;
import br.com.jalnomex.lyria.utils.GUIUtils;
import br.com.jalnomex.lyria.viewer.canvas.CaptureCanvas;
import br.com.jalnomex.lyria.viewer.image.AbstractImageBox;
import br.com.jalnomex.lyria.viewer.image.ImageBox;
import br.com.jalnomex.lyria.viewer.image.ImageLayoutManager;
import br.com.jalnomex.lyria.viewer.image.ProfileImageBox;
import br.com.jalnomex.lyria.viewer.service.FileSet;
import br.com.jalnomex.utils.ColorLut;
import br.com.jalnomex.utils.ColorMapping;
import br.com.jalnomex.utils.FTPUtil;
import br.com.jalnomex.utils.RestClientUtil;
import br.com.jalnomex.utils.SIPRAD_MODE;
import br.com.jalnomex.utils.SerializableUtil;
import br.com.jalnomex.utils.UserDataUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;

import javax.imageio.ImageIO;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The frame listens to its own controls, receives notifications from the series panel and the
 * report window, and draws the layout's images when print2Win hands it to a PrinterJob.
 */
public class GUIViewer extends AbstractJFrame implements ActionListener, NotificationListener, Printable {
    private static Logger log = LoggerFactory.getLogger(GUIViewer.class);
    private static final long serialVersionUID = 1L;
    /**
     * Values accepted as retrieveOption; the constructor's switch starts retrieval only for PACS,
     * DICOMDIR, WADO and DB, so RETRIEVE_FROM_FILE, like any other value, starts none there.
     */
    public static final int RETRIEVE_FROM_PACS = 0;
    public static final int RETRIEVE_FROM_DB = 1;
    public static final int RETRIEVE_FROM_DICOMDIR = 2;
    public static final int RETRIEVE_FROM_WADO = 3;
    public static final int RETRIEVE_FROM_FILE = 4;
    /**
     * Progress window shown while the RT structure set is built; the task queued in the RT branch
     * of actionPerformed disposes it.
     */
    private GUIInProgress progress;
    private JToolBar toolbar;
    private JButton toolbarWLButton, toolbarInkButton, toolbarMagnifierButton, toolbarZoomButton, toolbarAnnotationButton, toolbarMeasureButton, toolbarAnnotationBlockButton, toolbarZoomInButton, toolbarZoomOutButton, toolbarZoomOriginalButton, toolbarZoomToFitButton;
    private JButton toolbarColorRemapButton;
    private JPopupMenu colorPopUpMenu;
    /**
     * Maps each LUT menu item to its lookup table, so actionPerformed can find the table from the
     * event source alone; createColorPopUp fills it.
     */
    private Map<JMenuItem, ColorLut> colorPopUpMenuMap;
    private JMenuItem colorRemapMenuItem;
    private JButton toolbarFlipHButton, toolbarFlipVButton, toolbarLeftRotateButton, toolbarRightRotateButton, toolbarInvertButton, toolbarHistogramEQButton, toolbarResetButton, toolbarSeriesButton, toolbarLayoutButton, toolbarMouseButton;
    private JButton toolbarBlurButton, toolbarSharpenButton, toolbarEdgeButton;
    private JPopupMenu annotationBlockPopUpMenu;
    private JPopupMenu mensurationPopUpMenu;
    private JMenuItem annotationBlockMenuItem, annotationBlockEraseMenuItem, annotationBlockModifyMenuItem, mensurationLengthMenuItem, mensurationAngleMenuItem, mensurationAreaRectMenuItem, mensurationAreaQuadMenuItem, mensurationAreaCircleMenuItem, mensurationAreaEllipseMenuItem, mensurationEraseMenuItem, mensurationRotateMenuItem;
    private JPopupMenu inkPopUpMenu;
    private JMenuItem inkBrushMenuItem, inkOptionMenuItem, inkEraseMenuItem;
    /**
     * Brush colour and thickness start as red and 2, are replaced by the ink options dialog, and
     * are handed to every box's ink controller.
     */
    private Color inkColor;
    private int inkThickness;
    private JPopupMenu annotationPopUpMenu;
    private JPopupMenu printPopUpMenu;
    private JMenuItem optionsPrintMenuItem, dicomPrintMenuItem, windowsPrintMenuItem, annotationInsertMenuItem, annotationEraseMenuItem, annotationModifyMenuItem, annotationSizeBigger, annotationSizeLower;
    private JPopupMenu layoutPopUpMenu;
    private JMenuItem layout1x1MenuItem, layout1x2MenuItem, layout1x3MenuItem, layout2x2MenuItem, layout2x3MenuItem, layout3x3MenuItem;
    private JButton toolbarOverlayButton;
    /**
     * Starts true, matching the overlay button that createToolBar marks as selected; each press of
     * the button flips it.
     */
    private boolean overlayEnabled;
    private JButton toolbarUndoButton, toolbarSpeechButton, toolbarReportButton;
    /**
     * Set to null by terminate, so it must not be used after the window has closed.
     */
    private ImageLayoutManager imageLayoutManager;
    private GUIViewerSeriesPanel seriesPanel;
    private String studyIUID;
    private JButton toolbarDragButton, toolbarKeyButton, toolbarAdvancedButton, toolbarPrintButton, toolbarBurnButton;
    /**
     * Read by createToolBar to disable buttons and by the close handler to decide whether the JVM
     * exits, so it must be set before createToolBar runs.
     */
    private int retrieveType;
    /**
     * Replaced on each call to loadSeriesDicomdir with the series panel's current file set.
     */
    private FileSet.FileSetStudy fsStudy;
    private GUIPrintSetup setupGUI;
    private JButton sipradButton;
    /**
     * Set only by the student constructor; when it is null, terminate publishes the state through
     * FTP instead of REST.
     */
    private RestClientUtil client;
    /**
     * Static and shared by every instance; it stays -1 until a constructor that takes an id sets
     * it.
     */
    public static long userId = -1;

    /**
     * Builds the menus and the toolbar, then the series panel and layout manager. It starts
     * retrieval through the series panel, sizes the grid from the series count, lays out the frame
     * at screen size, shows it, and loads the print setup last. severIndex is handed to the series
     * panel before retrieval so the fetch uses that server.
     */
    public GUIViewer(String studyUID, int retrieveOption, int severIndex)
            throws IOException, InterruptedException {
        // The long run of spaces pushes the trailing text toward the right of the title bar;
        // handleNotification rebuilds the same pattern with the patient name between the two
        // parts.
        super(LyriaLanguage.getString("lyria.gui.GUIViewer.frameTitle")
                + "                                                                                                                                                                            "
                + "Copyright: ACME -- acme.example (00) 0000-0000");

        getContentPane().setLayout(new BorderLayout());
        addWindowListener(getWindowListener());
        // Must come before createToolBar, which disables buttons when the value is
        // RETRIEVE_FROM_DICOMDIR.
        this.retrieveType = retrieveOption;
        // All menus exist before the frame becomes visible, so a button press can always find its
        // pop-up; createColorPopUp also loads the LUT list from LutConfig.
        createToolBar();
        createLayoutPopUp();
        createMeasurePopUp();
        createColorPopUp();
        createInkPopUp();
        createAnnotationPopUp();
        createPrintPopUp();
        createAnnotationBlockPopUp();
        // Defaults for the brush until the ink options dialog changes them.
        this.inkColor = Color.red;
        this.inkThickness = 2;

        this.studyIUID = studyUID;
        this.seriesPanel = new GUIViewerSeriesPanel();
        // The panel reports patient selection, series loading and exit requests to
        // handleNotification.
        this.seriesPanel.addNotificationListener(this);
        // The index is set before the switch below, so retrieval uses the chosen server.
        this.seriesPanel.setServerIndex(severIndex);
        this.seriesPanel.setVisible(true);
        // The layout manager exists before the series panel starts loading series into it.
        imageLayoutManager = new ImageLayoutManager();
        // The panel listens to the layout manager, the reverse of the link set up just above.
        imageLayoutManager.addNotificationListener(seriesPanel);
        // The study UID is handed to the series panel's loader for the chosen source; an unmatched
        // option leaves the panel empty.
        switch (retrieveOption) {
            case RETRIEVE_FROM_DICOMDIR:
                seriesPanel.retrieveInstancesFromDicomdir(studyIUID);
                break;
            case RETRIEVE_FROM_PACS:
                seriesPanel.retrieveInstancesFromPACS(studyIUID);
                break;
            case RETRIEVE_FROM_WADO:
                seriesPanel.retrieveInstancesFromWado(studyIUID);
                break;
            case RETRIEVE_FROM_DB:
                seriesPanel.retrieveInstancesFromDatabase(studyIUID);
                break;
        }
        overlayEnabled = true;

        // The series count at this point picks the starting grid. For example, 3 series give a 1x2
        // grid of two boxes, and 2 series give a single 1x1 box.
        if (seriesPanel.getSeriesCount() > 2)
            imageLayoutManager.configureLayout(1, 2);
        else {
            imageLayoutManager.configureLayout(1, 1);
        }

        // The toolbar sits in a scroll pane 70 pixels high, so a row of buttons wider than the
        // screen can still be reached.
        JScrollPane toolbarscroll = new JScrollPane(toolbar);

        toolbarscroll.setPreferredSize(new Dimension(100, 70));

        getContentPane().add(toolbarscroll, "North");
        getContentPane().add(this.seriesPanel, "South");
        getContentPane().add(imageLayoutManager, "Center");

        // The frame takes the whole screen size, and that size is also its maximum.
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        setMaximumSize(screen);
        int width = (int) (screen.getWidth());
        int height = (int) (screen.getHeight());
        setSize(width, height);
        setLocationRelativeTo(null);
        setVisible(true);
        // Both print actions use this setup: the options item shows it, and DICOM printing reads
        // it.
        // The printers' settings panel loads the printer AEs the setup lists.
        new GUISettingsPrinters();
        // One setup object is created here and reused: the options menu item shows it, and DICOM
        // printing passes it to GUIPrint.
        this.setupGUI = new GUIPrintSetup();
        this.setupGUI.loadConfig();
        this.setupGUI.initializeColsRows();
    }

    /**
     * First builds the full window through the plain three-argument constructor. It then records
     * alunoId as the static userId, registers it with UserDataUtils, and fetches the saved state
     * map over REST. A non-null map is written to the local cache, the cache is read back, and
     * every box reloads its annotations. Any exception is printed and the viewer stays open
     * without that state. If RestClientUtil itself throws, client stays null and terminate later
     * uses FTP.
     */
    private GUIViewer(String studyUIDs, int retrieveType, int server, long tarefaId, long alunoId) throws IOException, InterruptedException {
        this(studyUIDs, retrieveType, server);
        GUIViewer.userId = alunoId;
        // The long id is narrowed to int here, so only its low 32 bits reach UserDataUtils.
        UserDataUtils.addUser((int) alunoId);
        try {
            // client is assigned before the map is fetched, so a failure in getSerializableMap
            // still leaves REST upload on for terminate.
            client = new RestClientUtil(1, tarefaId, alunoId, SIPRAD_MODE.Training_Student);
            Object obj = client.getSerializableMap();
            if (obj != null)
                SerializableUtil.write(obj);
            // The read runs even when the map was null, so the boxes then load whatever the local
            // cache already holds.
            SerializableUtil.read();
            // Boxes loaded before the state arrived take it now.
            for (int i = 0; i < imageLayoutManager.getImageBoxCount(); i++)
                imageLayoutManager.getImageBox(i).loadAnnotations();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plain-user path: the window always uses server index 0, and the static userId is set only
     * after the window is built and retrieval has started.
     */
    private GUIViewer(String studyUIDs, int retrieveType, long userId) throws IOException, InterruptedException {
        this(studyUIDs, retrieveType, 0);
        GUIViewer.userId = userId;
    }

    /**
     * Only windowClosing does any work; the other six callbacks are empty.
     */
    private WindowListener getWindowListener() {
        WindowListener listener = new WindowListener() {
            @Override
            public void windowActivated(WindowEvent e) {
            }

            @Override
            public void windowClosed(WindowEvent e) {
            }

            @Override
            public void windowClosing(WindowEvent e) {
                // terminate saves annotations and state and disposes the frame. Next the DICOMDIR
                // handler is finished. The JVM exits with status 0 only for DICOMDIR or WADO
                // sessions, so for PACS or DB the process keeps running.
                try {
                    terminate();
                    LyriaDicomDirHandler.finish();
                    if (retrieveType == RETRIEVE_FROM_DICOMDIR || retrieveType == RETRIEVE_FROM_WADO) {
                        System.exit(0);
                    }
                } catch (IOException eio) {
                    log.error("Error closing GUIViewer", eio);
                    LyriaDicomDirHandler.finish();
                    System.exit(1);
                }
            }

            @Override
            public void windowDeactivated(WindowEvent e) {
            }

            @Override
            public void windowDeiconified(WindowEvent e) {
            }

            @Override
            public void windowIconified(WindowEvent e) {
            }

            @Override
            public void windowOpened(WindowEvent e) {
            }

        };
        return listener;
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        if (imageLayoutManager.getCurrentImageBox() != null) {
            // Controllers are switched off before undo, so no active tool acts on the restored
            // image.
            if (e.getSource().equals(toolbarUndoButton)) {
                imageLayoutManager.getCurrentImageBox().disableControllers();
                imageLayoutManager.getCurrentImageBox().undoOperation();
                return;
            } else if (e.getSource().equals(this.toolbarColorRemapButton)) {
                // The menu is shown on a later turn of the event queue, after the button's own
                // click processing has finished.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        colorPopUpMenu.show(toolbarColorRemapButton, 0, 40);
                    }
                });
                return;
            } else if (e.getSource().equals(this.colorRemapMenuItem)) {
                imageLayoutManager.getCurrentImageBox().disableControllers();
                // This fixed remap item always uses ColorMapping.HOT_COULD; the LUT items handled
                // near the end pass their own table instead.
                imageLayoutManager.getCurrentImageBox().enableWindowLevelController(ColorMapping.HOT_COULD);
                return;
            } else if (e.getSource().equals(toolbarZoomButton)) {
                imageLayoutManager.getCurrentImageBox().disableControllers();
                imageLayoutManager.getCurrentImageBox().fitToViewport();
                imageLayoutManager.getCurrentImageBox().enableZoomController(1);
                return;
            } else if (e.getSource().equals(toolbarZoomInButton)) {
                imageLayoutManager.getCurrentImageBox().disableControllers();
                imageLayoutManager.getCurrentImageBox().fitToViewport();
                imageLayoutManager.getCurrentImageBox().enableZoomController(2);
                return;
            } else if (e.getSource().equals(toolbarZoomOutButton)) {
                imageLayoutManager.getCurrentImageBox().disableControllers();
                imageLayoutManager.getCurrentImageBox().fitToViewport();
                imageLayoutManager.getCurrentImageBox().enableZoomController(3);
                return;
            } else if (e.getSource().equals(toolbarZoomOriginalButton)) {
                if (imageLayoutManager != null) {
                    imageLayoutManager.getCurrentImageBox().disableControllers();
                    imageLayoutManager.getCurrentImageBox().enableZoomController(4);
                }
                return;
            } else if (e.getSource().equals(toolbarZoomToFitButton)) {
                imageLayoutManager.getCurrentImageBox().disableControllers();
                imageLayoutManager.getCurrentImageBox().fitToViewport();
                imageLayoutManager.getCurrentImageBox().enableZoomController(5);
                return;
            } else if (e.getSource().equals(toolbarFlipHButton)) {
                imageLayoutManager.getCurrentImageBox().disableControllers();
                imageLayoutManager.getCurrentImageBox().enableToolsController(6);
                return;
            } else if (e.getSource().equals(toolbarFlipVButton)) {
                imageLayoutManager.getCurrentImageBox().disableControllers();
                imageLayoutManager.getCurrentImageBox().enableToolsController(7);
                return;
            } else if (e.getSource().equals(toolbarLeftRotateButton)) {
                imageLayoutManager.getCurrentImageBox().disableControllers();
                imageLayoutManager.getCurrentImageBox().enableToolsController(8);
                return;
            } else if (e.getSource().equals(toolbarRightRotateButton)) {
                imageLayoutManager.getCurrentImageBox().disableControllers();
                imageLayoutManager.getCurrentImageBox().enableToolsController(9);
                return;
            } else if (e.getSource().equals(toolbarBlurButton)) {
                imageLayoutManager.getCurrentImageBox().disableControllers();
                imageLayoutManager.getCurrentImageBox().enableFiltersController(0);
                return;
            } else if (e.getSource().equals(toolbarSharpenButton)) {
                imageLayoutManager.getCurrentImageBox().disableControllers();
                imageLayoutManager.getCurrentImageBox().enableFiltersController(1);
                return;
            } else if (e.getSource().equals(toolbarEdgeButton)) {
                imageLayoutManager.getCurrentImageBox().disableControllers();
                imageLayoutManager.getCurrentImageBox().enableFiltersController(2);
                return;
            } else if (e.getSource().equals(toolbarInvertButton)) {
                imageLayoutManager.getCurrentImageBox().disableControllers();
                imageLayoutManager.getCurrentImageBox().enableToolsController(10);
                return;
            } else if (e.getSource().equals(toolbarHistogramEQButton)) {
                imageLayoutManager.getCurrentImageBox().disableControllers();
                imageLayoutManager.getCurrentImageBox().enableToolsController(11);
                return;
            } else if (e.getSource().equals(toolbarResetButton)) {
                imageLayoutManager.getCurrentImageBox().disableControllers();
                imageLayoutManager.resetImage();
                imageLayoutManager.getCurrentImageBox().enableToolsController(0);
                return;
            }
        }

        // Returns every box to plain selection by switching off all controllers and dragging.
        if (e.getSource().equals(toolbarMouseButton)) {
            for (int i = 0; i < imageLayoutManager.getImageBoxCount(); i++) {
                imageLayoutManager.getImageBox(i).disableControllers();
                imageLayoutManager.getImageBox(i).setDragging(false);
            }
            return;
        } else if (e.getSource().equals(toolbarDragButton)) {
            for (int i = 0; i < imageLayoutManager.getImageBoxCount(); i++) {
                imageLayoutManager.getImageBox(i).disableControllers();
                imageLayoutManager.getImageBox(i).setDragging(true);
            }
            return;
        } else if (e.getSource().equals(toolbarSeriesButton)) {
            toolbarSeriesButton.setSelected(!seriesPanel.isVisible());
            seriesPanel.setVisible(!seriesPanel.isVisible());
            imageLayoutManager.revalidate();

            return;
        } else if (e.getSource().equals(toolbarLayoutButton)) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    layoutPopUpMenu.show(toolbarLayoutButton, 0, 40);
                }
            });
            return;
        } else if (e.getSource().equals(layout1x1MenuItem)) {
            imageLayoutManager.configureLayout(1, 1);
            for (int i = 1; i < imageLayoutManager.getImageBoxCount(); i++)
                imageLayoutManager.getImageBox(i).close();
            return;
        } else if (e.getSource().equals(layout1x2MenuItem)) {
            imageLayoutManager.configureLayout(1, 2);
            for (int i = 2; i < imageLayoutManager.getImageBoxCount(); i++)
                imageLayoutManager.getImageBox(i).close();
            return;
        } else if (e.getSource().equals(layout1x3MenuItem)) {
            imageLayoutManager.configureLayout(1, 3);
            for (int i = 3; i < imageLayoutManager.getImageBoxCount(); i++)
                imageLayoutManager.getImageBox(i).close();
            return;
        } else if (e.getSource().equals(layout2x2MenuItem)) {
            imageLayoutManager.configureLayout(2, 2);
            for (int i = 4; i < imageLayoutManager.getImageBoxCount(); i++)
                imageLayoutManager.getImageBox(i).close();
            return;
        } else if (e.getSource().equals(layout2x3MenuItem)) {
            imageLayoutManager.configureLayout(2, 3);
            for (int i = 6; i < imageLayoutManager.getImageBoxCount(); i++)
                imageLayoutManager.getImageBox(i).close();
            return;
        } else if (e.getSource().equals(layout3x3MenuItem)) {
            imageLayoutManager.configureLayout(3, 3);
            return;
        } else if (e.getSource().equals(toolbarOverlayButton)) {
            overlayEnabled = !overlayEnabled;
            toolbarOverlayButton.setSelected(overlayEnabled);
            imageLayoutManager.enableOverlay(overlayEnabled);
            return;
        } else if (e.getSource().equals(toolbarWLButton)) {
            for (int i = 0; i < imageLayoutManager.getImageBoxCount(); i++) {
                imageLayoutManager.getImageBox(i).disableControllers();
                imageLayoutManager.getImageBox(i).enableWindowLevelController(ColorMapping.ORIGINAL);
            }
            return;
        } else if (e.getSource().equals(toolbarInkButton)) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    inkPopUpMenu.show(toolbarInkButton, 0, 40);
                }
            });
            return;
        } else if (e.getSource().equals(inkBrushMenuItem)) {
            for (int i = 0; i < imageLayoutManager.getImageBoxCount(); i++) {
                imageLayoutManager.getImageBox(i).disableControllers();
                imageLayoutManager.getImageBox(i).enableInkController(0, inkColor, inkThickness);
            }
            return;
        } else if (e.getSource().equals(inkOptionMenuItem)) {
            GUIColorChooser c = new GUIColorChooser();
            inkColor = c.getColor();
            inkThickness = c.getThickness();
            c.dispose();

            for (int i = 0; i < imageLayoutManager.getImageBoxCount(); i++) {
                imageLayoutManager.getImageBox(i).disableControllers();
                imageLayoutManager.getImageBox(i).enableInkController(0, inkColor, inkThickness);
            }
            return;
        } else if (e.getSource().equals(inkEraseMenuItem)) {
            for (int i = 0; i < imageLayoutManager.getImageBoxCount(); i++) {
                imageLayoutManager.getImageBox(i).disableControllers();
                imageLayoutManager.getImageBox(i).enableInkController(1, null, 0);
            }
            return;
        } else if (e.getSource().equals(toolbarAnnotationButton)) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    annotationPopUpMenu.show(toolbarAnnotationButton, 0, 40);
                }
            });
            return;
        } else if (e.getSource().equals(annotationInsertMenuItem)) {
            for (int i = 0; i < imageLayoutManager.getImageBoxCount(); i++) {
                imageLayoutManager.getImageBox(i).disableControllers();
                imageLayoutManager.getImageBox(i).enableTextController(0);
            }
            return;
        } else if (e.getSource().equals(annotationEraseMenuItem)) {
            for (int i = 0; i < imageLayoutManager.getImageBoxCount(); i++) {
                imageLayoutManager.getImageBox(i).disableControllers();
                imageLayoutManager.getImageBox(i).enableTextController(1);
            }
            return;
        } else if (e.getSource().equals(annotationModifyMenuItem)) {
            for (int i = 0; i < imageLayoutManager.getImageBoxCount(); i++) {
                imageLayoutManager.getImageBox(i).disableControllers();
                imageLayoutManager.getImageBox(i).enableTextController(2);
            }
            return;
        }
        // These two font-size tests have no return, so the event goes on through the later tests;
        // none of those tests match these items.
        if (e.getSource().equals(annotationSizeLower)) {
            for (int i = 0; i < imageLayoutManager.getImageBoxCount(); i++) {
                imageLayoutManager.getImageBox(i).getCanvas().decreaseAnnotationFontSize();
            }
        }
        if (e.getSource().equals(annotationSizeBigger)) {
            for (int i = 0; i < imageLayoutManager.getImageBoxCount(); i++) {
                imageLayoutManager.getImageBox(i).getCanvas().increaseAnnotationFontSize();
            }
        }
        if (e.getSource().equals(toolbarMeasureButton)) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    mensurationPopUpMenu.show(toolbarMeasureButton, 0, 40);
                }
            });
            return;
        } else if (e.getSource().equals(toolbarAnnotationBlockButton)) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    annotationBlockPopUpMenu.show(toolbarAnnotationBlockButton, 0, 40);
                }
            });
            return;
        } else if (e.getSource().equals(mensurationLengthMenuItem)) {
            for (int i = 0; i < imageLayoutManager.getImageBoxCount(); i++) {
                imageLayoutManager.getImageBox(i).disableControllers();
                imageLayoutManager.getImageBox(i).enableMensurationController(0, 0);
            }
            return;
        } else if (e.getSource().equals(mensurationAngleMenuItem)) {
            for (int i = 0; i < imageLayoutManager.getImageBoxCount(); i++) {
                imageLayoutManager.getImageBox(i).disableControllers();
                imageLayoutManager.getImageBox(i).enableMensurationController(0, 1);
            }
            return;
        } else if (e.getSource().equals(mensurationAreaCircleMenuItem)) {
            for (int i = 0; i < imageLayoutManager.getImageBoxCount(); i++) {
                imageLayoutManager.getImageBox(i).disableControllers();
                imageLayoutManager.getImageBox(i).enableMensurationController(0, 5);
            }
            return;
        } else if (e.getSource().equals(mensurationAreaRectMenuItem)) {
            for (int i = 0; i < imageLayoutManager.getImageBoxCount(); i++) {
                imageLayoutManager.getImageBox(i).disableControllers();
                imageLayoutManager.getImageBox(i).enableMensurationController(0, 2);
            }
            return;
        } else if (e.getSource().equals(mensurationAreaEllipseMenuItem)) {
            for (int i = 0; i < imageLayoutManager.getImageBoxCount(); i++) {
                imageLayoutManager.getImageBox(i).disableControllers();
                imageLayoutManager.getImageBox(i).enableMensurationController(0, 3);
            }
            return;
        } else if (e.getSource().equals(mensurationAreaQuadMenuItem)) {
            for (int i = 0; i < imageLayoutManager.getImageBoxCount(); i++) {
                imageLayoutManager.getImageBox(i).disableControllers();
                imageLayoutManager.getImageBox(i).enableMensurationController(0, 4);
            }
            return;
        } else if (e.getSource().equals(mensurationEraseMenuItem)) {
            for (int i = 0; i < imageLayoutManager.getImageBoxCount(); i++) {
                imageLayoutManager.getImageBox(i).disableControllers();
                imageLayoutManager.getImageBox(i).enableMensurationController(1, 0);
            }
            return;
        } else if (e.getSource().equals(mensurationRotateMenuItem)) {
            for (int i = 0; i < imageLayoutManager.getImageBoxCount(); i++) {
                imageLayoutManager.getImageBox(i).disableControllers();
                imageLayoutManager.getImageBox(i).enableMensurationController(2, 0);
            }
            return;
        } else if (e.getSource().equals(toolbarMagnifierButton)) {
            for (int i = 0; i < imageLayoutManager.getImageBoxCount(); i++) {
                imageLayoutManager.getImageBox(i).disableControllers();
                imageLayoutManager.getImageBox(i).enableMagnifierController();
            }
            return;
        } else if (e.getSource().equals(annotationBlockMenuItem)) {
            for (int i = 0; i < imageLayoutManager.getImageBoxCount(); i++) {
                imageLayoutManager.getImageBox(i).disableControllers();
                imageLayoutManager.getImageBox(i).enableAnnotationBlockController(0);
            }
            return;
        } else if (e.getSource().equals(annotationBlockEraseMenuItem)) {
            for (int i = 0; i < imageLayoutManager.getImageBoxCount(); i++) {
                imageLayoutManager.getImageBox(i).disableControllers();
                imageLayoutManager.getImageBox(i).enableAnnotationBlockController(1);
            }
            return;
        } else if (e.getSource().equals(annotationBlockModifyMenuItem)) {
            for (int i = 0; i < imageLayoutManager.getImageBoxCount(); i++) {
                imageLayoutManager.getImageBox(i).disableControllers();
                imageLayoutManager.getImageBox(i).enableAnnotationBlockController(2);
            }
            return;
        } else if (e.getSource().equals(toolbarKeyButton)) {
            try {
                Vector<CaptureCanvas> keyImages = new Vector<CaptureCanvas>();
                for (int i = 0; i < imageLayoutManager.getImageBoxCount(); i++)
                    keyImages.addAll(((ImageBox) imageLayoutManager.getImageBox(i)).getKeyImages());
                new GUIKeyImages(studyIUID, keyImages);
            } catch (Exception ex) {
                log.error("Error opening key images frame", ex);
            }
            return;
        } else if (e.getSource().equals(toolbarSpeechButton)) {
            new GUIAudioRecorder(studyIUID);
            return;
        } else if (e.getSource().equals(toolbarReportButton)) {
            GUIReport guiReport = new GUIReport(studyIUID);
            guiReport.addNotificationListener(this);
            guiReport.setVisible(true);
            return;
        } else if (e.getSource().equals(toolbarAdvancedButton)) {
            openAdvancedViewer();
            return;
        } else if (e.getSource().equals(toolbarPrintButton)) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    printPopUpMenu.show(toolbarPrintButton, 0, 40);
                }
            });
            return;
        } else if (e.getSource().equals(toolbarBurnButton)) {
            try {
                // The disc holds every file of the study.
                Vector<File> fs = new Vector<File>();
                FileSet.FileSetStudy study = seriesPanel.getFileSetStudy();
                for (int i = 0; i < study.getSeriesCount(); i++)
                    for (int j = 0; j < study.getSerie(i).getImagesCount(); j++)
                        fs.add(new File(study.getSerie(i).getImage(j).getImagePath()));
                GUIGenerateISO iso = new GUIGenerateISO();
                iso.setFilesVector(fs);
                iso.setVisible(true);
            } catch (Exception ex) {
                GUIMessageDlg.showErrorMessage(null,
                        LyriaLanguage
                                .getString("lyria.gui.GUISearchPanel.messageDialog.errorCreatingISO")
                                + "\n" + ex.getMessage());
                log.error("Error creating ISO file", ex);
            }
        }
        if (e.getSource().equals(this.optionsPrintMenuItem)) {
            this.setupGUI.setVisible(true);
            return;
        } else if (e.getSource().equals(this.dicomPrintMenuItem)) {
            PrintSCUService printSCU = new PrintSCUService("PRINTER_SCU");
            for (int i = 0; i < imageLayoutManager.getImageBoxCount(); i++) {
                // Every box in the layout must be an ImageBox for this cast, and for the cast in
                // the RT branch below. Empty "NONE" placeholders have no file to print.
                ImageBox current = (ImageBox) imageLayoutManager.getImageBox(i);
                if (current.getSeriesInstanceUID().equals("NONE"))
                    continue;
                printSCU.addFiles(current.getFile(0));
            }
            GUIPrint.printDICOM(printSCU, setupGUI);
        }
        // print2Win shows the system print dialog and then calls back into print for the page.
        if (e.getSource().equals(this.windowsPrintMenuItem)) {
            print2Win();
        }
        // LUT items are found through the map built in createColorPopUp. The image is reset first,
        // and then window/level starts on the current box with the chosen table.
        if (colorPopUpMenuMap.containsKey(e.getSource())) {
            imageLayoutManager.getCurrentImageBox().disableControllers();
            imageLayoutManager.resetImage();
            imageLayoutManager.getCurrentImageBox().enableWindowLevelController(colorPopUpMenuMap.get(e.getSource()));
            return;
        } else if (e.getSource().equals(this.sipradButton)) {
            boolean hasBoxSelected = false;
            for (AbstractImageBox box : this.imageLayoutManager.getImageBoxVector()) {
                if (box.isSelected()) {
                    final ImageBox imgBox = (ImageBox) box;
                    // The progress window is created before the task is queued, so it is up while
                    // the structure set is built.
                    this.progress = new GUIInProgress("Creando DicomRT");
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            LyriaRTConfigUtil.load();
                            // (0020,000D) Study Instance UID
                            String studyUID = imgBox.getDicomHeader().getString(2097165);
                            // (0008,0018) SOP Instance UID
                            String sopIUID = imgBox.getDicomHeader().getString(524312);
                            // A new structure set on the image's axial series, opened in the RT viewer.
                            ProfileImageBox axial = new ProfileImageBox(DicomUtils.findAxialProfile(studyUID, sopIUID), ProfileImageBox.SliceOrientation.AXIAL);
                            new GUIRTViewerFrame(new DicomRTStructureManager(axial, 0, new ArrayList<String>()).getDicomRTStructure(), false);
                            progress.dispose();
                            // dispose does not raise windowClosing, so terminate is not run on
                            // this path.
                            dispose();
                        }
                    });
                    hasBoxSelected = true;
                }
            }
            if (!hasBoxSelected) {
                GUIMessageDlg.showInformationMessage(null, LyriaLanguage.getString("lyria.gui.GUISearchPanel.messageDialog.noBoxSelected"));
            }
        }
    }

    @Override
    public void handleNotification(Notification notification, Object handback) {

        String message = notification.getMessage();
        if (message.equals("select-patient-info")) {
            String patientName = (String) notification.getUserData();
            // The title is rebuilt only when it does not already hold the name, but repaint runs
            // either way.
            if (!getTitle().contains(patientName)) {
                setTitle(LyriaLanguage.getString("lyria.gui.GUIViewer.frameTitle")
                        + "                                                                                                                                                                            "
                        + patientName
                        + "                                                                                                            Copyright: ACME -- acme.example (00) 0000-0000");
            }
            repaint();
            return;
        } else if (message.equals("load-series")) {
            // The user data is a vector of UIDs: study first, series second. An exact size of 3
            // means replace the current box, so [study, series] adds a box and [study, series,
            // anything] replaces one.
            Vector<String> uids = (Vector<String>) notification.getUserData();
            String stduid = uids.get(0);
            String seruid = uids.get(1);
            boolean replace = (uids.size() == 3);
            loadSeriesDicomdir(stduid, seruid, replace);
            repaint();
            return;
        } else if (message.equals("report-start")) {
            toolbarReportButton.setEnabled(false);
            return;
        } else if (message.equals("report-stop")) {
            toolbarReportButton.setEnabled(true);
            return;

        }
        if (message.endsWith("exit")) {
            System.exit(0);
        }
    }

    /**
     * Creates every toolbar button with this frame as the last argument to
     * GUIUtils.createNewJButton. actionPerformed matches buttons by reference, so each one must be
     * stored in its field. Most buttons are 25 by 25, with larger 40 by 40 buttons for
     * measurement, annotation blocks and the RT view. Buttons that need a server or files are
     * disabled for DICOMDIR sessions, and then all are added to the toolbar in display order.
     */
    private void createToolBar() {

        toolbarMouseButton = GUIUtils.createNewJButton("", 25, 25, "/img/toolbar-mouse-cursor.png", LyriaLanguage.getString("lyria.gui.GUIViewer.toolbar.selection"), null, this);
        toolbarSeriesButton = GUIUtils.createNewJButton("", 25, 25, "/img/toolbar-series.png", LyriaLanguage.getString("lyria.gui.GUIViewer.toolbar.series"), null, this);
        toolbarLayoutButton = GUIUtils.createNewJButton("", 25, 25, "/img/toolbar-layout-3x3.png", LyriaLanguage.getString("lyria.gui.GUIViewer.toolbar.layout"), null, this);
        toolbarOverlayButton = GUIUtils.createNewJButton("", 25, 25, "/img/toolbar-overlay.png", LyriaLanguage.getString("lyria.gui.GUIViewer.toolbar.overlay"), null, this);
        toolbarWLButton = GUIUtils.createNewJButton("", 25, 25, "/img/toolbar-window-level.png", LyriaLanguage.getString("lyria.gui.GUIViewer.toolbar.windowLevel"), null, this);
        toolbarInkButton = GUIUtils.createNewJButton("", 25, 25, "/img/toolbar-ink.png", LyriaLanguage.getString("lyria.gui.GUIViewer.toolbar.ink"), null, this);
        toolbarMagnifierButton = GUIUtils.createNewJButton("", 25, 25, "/img/toolbar-magnifier.png", LyriaLanguage.getString("lyria.gui.GUIViewer.toolbar.magnifier"), null, this);
        toolbarAnnotationButton = GUIUtils.createNewJButton("", 25, 25, "/img/toolbar-annotation.png", LyriaLanguage.getString("lyria.gui.GUIViewer.toolbar.annotation"), null, this);
        toolbarMeasureButton = GUIUtils.createNewJButton("", 40, 40, "/img/toolbar-measure.png", LyriaLanguage.getString("lyria.gui.GUIViewer.toolbar.mensuration"), null, this);
        toolbarAnnotationBlockButton = GUIUtils.createNewJButton("", 40, 40, "/img/toolbar_annotation_menu.png", LyriaLanguage.getString("lyria.gui.GUIViewer.toolbar.annotation"), null, this);

        toolbarZoomButton = GUIUtils.createNewJButton("", 25, 25, "/img/toolbar-zoom.png", LyriaLanguage.getString("lyria.gui.GUIViewer.toolbar.zoom"), null, this);
        toolbarZoomInButton = GUIUtils.createNewJButton("", 25, 25, "/img/toolbar-zoom-in.png", LyriaLanguage.getString("lyria.gui.GUIViewer.toolbar.zoomIn"), null, this);
        toolbarZoomOutButton = GUIUtils.createNewJButton("", 25, 25, "/img/toolbar-zoom-out.png", LyriaLanguage.getString("lyria.gui.GUIViewer.toolbar.zoomOut"), null, this);
        toolbarZoomOriginalButton = GUIUtils.createNewJButton("", 25, 25, "/img/toolbar-zoom-original.png", LyriaLanguage.getString("lyria.gui.GUIViewer.toolbar.original"), null, this);
        toolbarZoomToFitButton = GUIUtils.createNewJButton("", 25, 25, "/img/toolbar-zoom-fit.png", LyriaLanguage.getString("lyria.gui.GUIViewer.toolbar.fitToView"), null, this);
        toolbarColorRemapButton = GUIUtils.createNewJButton("", 25, 25, "/img/toolbar-color-remap.png",
                LyriaLanguage.getString("lyria.gui.GUIViewer.toolbar.colorRemap"), null, this);

        toolbarFlipHButton = GUIUtils.createNewJButton("", 25, 25, "/img/toolbar-flip-h.png", LyriaLanguage.getString("lyria.gui.GUIViewer.toolbar.horizontalFlip"), null, this);
        toolbarFlipVButton = GUIUtils.createNewJButton("", 25, 25, "/img/toolbar-flip-v.png", LyriaLanguage.getString("lyria.gui.GUIViewer.toolbar.verticalFlip"), null, this);
        toolbarLeftRotateButton = GUIUtils.createNewJButton("", 25, 25, "/img/toolbar-rotate-left.png", LyriaLanguage.getString("lyria.gui.GUIViewer.toolbar.leftRotate"), null, this);
        toolbarRightRotateButton = GUIUtils.createNewJButton("", 25, 25, "/img/toolbar-rotate-right.png", LyriaLanguage.getString("lyria.gui.GUIViewer.toolbar.rightRotate"), null, this);
        toolbarInvertButton = GUIUtils.createNewJButton("", 25, 25, "/img/toolbar-invert.png", LyriaLanguage.getString("lyria.gui.GUIViewer.toolbar.invert"), null, this);
        toolbarBlurButton = GUIUtils.createNewJButton("", 25, 25, "/img/toolbar-blur.png", LyriaLanguage.getString("lyria.gui.GUIViewer.toolbar.blur"), null, this);
        toolbarSharpenButton = GUIUtils.createNewJButton("", 25, 25, "/img/toolbar-sharpen.png", LyriaLanguage.getString("lyria.gui.GUIViewer.toolbar.sharpen"), null, this);
        toolbarEdgeButton = GUIUtils.createNewJButton("", 25, 25, "/img/toolbar-edge.png", LyriaLanguage.getString("lyria.gui.GUIViewer.toolbar.edgeDetection"), null, this);
        toolbarHistogramEQButton = GUIUtils.createNewJButton("", 25, 25, "/img/toolbar-histogram.png", LyriaLanguage.getString("lyria.gui.GUIViewer.toolbar.histogram"), null, this);
        toolbarResetButton = GUIUtils.createNewJButton("", 25, 25, "/img/toolbar-reset.png", LyriaLanguage.getString("lyria.gui.GUIViewer.toolbar.reset"), null, this);

        toolbarUndoButton = GUIUtils.createNewJButton("", 25, 25, "/img/toolbar-undo.png", LyriaLanguage.getString("lyria.gui.GUIViewer.toolbar.undo"), null, this);
        toolbarSpeechButton = GUIUtils.createNewJButton("", 25, 25, "/img/toolbar-microphone.png", LyriaLanguage.getString("lyria.gui.GUIViewer.toolbar.speech"), null, this);
        toolbarReportButton = GUIUtils.createNewJButton("", 25, 25, "/img/toolbar-report.png", LyriaLanguage.getString("lyria.gui.GUIViewer.toolbar.report"), null, this);

        toolbarDragButton = GUIUtils.createNewJButton("", 25, 25, "/img/toolbar-zoom-move.png", LyriaLanguage.getString("lyria.gui.GUIViewer.toolbar.drag"), null, this);
        toolbarKeyButton = GUIUtils.createNewJButton("", 25, 25, "/img/toolbar-key-images.png", LyriaLanguage.getString("lyria.gui.GUIViewer.toolbar.keyImages"), null, this);

        // This tooltip is fixed text rather than a language key, so it does not follow the loaded
        // language.
        toolbarAdvancedButton = GUIUtils.createNewJButton("", 25, 25, "/img/search-toolbar-advanced.png", "Advanced Viewer", null, this);

        toolbarPrintButton = GUIUtils.createNewJButton("", 25, 25, "/img/search-toolbar-printer.png", LyriaLanguage.getString("lyria.gui.GUISearchPanel.printButton"), null, this);

        // Selected from the start to match overlayEnabled, which the constructor sets to true.
        toolbarOverlayButton.setSelected(true);

        toolbarBurnButton = GUIUtils.createNewJButton("", 25, 25, "/img/export-cdrecord-burn.png", LyriaLanguage.getString("lyria.gui.GUISearchPanel.export.burnMenuItem"), null, this);

        // The RT button takes its label as button text and has no tooltip, unlike the icon-only
        // buttons above.
        sipradButton = GUIUtils.createNewJButton(LyriaLanguage.getString("lyria.gui.GUIViewer.toolbar.rtView"), 40, 40,
                "/img/rt-toolbar-view.png", null, null, this);

        // A DICOMDIR session disables key images, speech, report, the advanced viewer, print and
        // burn.
        if (retrieveType == RETRIEVE_FROM_DICOMDIR) {
            toolbarKeyButton.setEnabled(false);
            toolbarSpeechButton.setEnabled(false);
            toolbarReportButton.setEnabled(false);
            toolbarAdvancedButton.setEnabled(false);
            toolbarPrintButton.setEnabled(false);
            toolbarBurnButton.setEnabled(false);
        }

        // The order of the add calls is the order the buttons appear on screen, with the RT button
        // last.
        toolbar = new JToolBar();

        toolbar.add(toolbarMouseButton);
        toolbar.add(toolbarSeriesButton);
        toolbar.add(toolbarResetButton);
        toolbar.add(toolbarLayoutButton);
        toolbar.add(toolbarOverlayButton);
        toolbar.add(toolbarWLButton);
        toolbar.add(toolbarColorRemapButton);
        toolbar.add(toolbarInkButton);
        toolbar.add(toolbarAnnotationButton);
        toolbar.add(toolbarMeasureButton);
        toolbar.add(toolbarAnnotationBlockButton);
        toolbar.add(toolbarMagnifierButton);
        toolbar.add(toolbarZoomButton);
        toolbar.add(toolbarZoomInButton);
        toolbar.add(toolbarZoomOutButton);
        toolbar.add(toolbarZoomOriginalButton);
        toolbar.add(toolbarZoomToFitButton);
        toolbar.add(toolbarDragButton);
        toolbar.add(toolbarFlipHButton);
        toolbar.add(toolbarFlipVButton);
        toolbar.add(toolbarLeftRotateButton);
        toolbar.add(toolbarRightRotateButton);
        toolbar.add(toolbarBlurButton);
        toolbar.add(toolbarSharpenButton);
        toolbar.add(toolbarEdgeButton);
        toolbar.add(toolbarInvertButton);
        toolbar.add(toolbarHistogramEQButton);
        toolbar.add(toolbarKeyButton);
        toolbar.add(toolbarKeyButton);
        toolbar.add(toolbarSpeechButton);
        toolbar.add(toolbarReportButton);
        toolbar.add(toolbarAdvancedButton);
        toolbar.add(toolbarPrintButton);
        toolbar.add(toolbarBurnButton);

        toolbar.add(sipradButton);
    }

    /**
     * Builds one menu item for each fixed grid size, each with a matching icon, and
     * actionPerformed receives their clicks.
     */
    public void createLayoutPopUp() {
        layoutPopUpMenu = new JPopupMenu();

        layout1x1MenuItem = new JMenuItem("(1x1)", new ImageIcon(readImage("/img/toolbar-layout-1x1.png")));
        layout1x2MenuItem = new JMenuItem("(1x2)", new ImageIcon(readImage("/img/toolbar-layout-1x2.png")));
        layout1x3MenuItem = new JMenuItem("(1x3)", new ImageIcon(readImage("/img/toolbar-layout-1x3.png")));
        layout2x2MenuItem = new JMenuItem("(2x2)", new ImageIcon(readImage("/img/toolbar-layout-2x2.png")));
        layout2x3MenuItem = new JMenuItem("(2x3)", new ImageIcon(readImage("/img/toolbar-layout-2x3.png")));
        layout3x3MenuItem = new JMenuItem("(3x3)", new ImageIcon(readImage("/img/toolbar-layout-3x3.png")));

        layout1x1MenuItem.addActionListener(this);
        layout1x2MenuItem.addActionListener(this);
        layout1x3MenuItem.addActionListener(this);
        layout2x2MenuItem.addActionListener(this);
        layout2x3MenuItem.addActionListener(this);
        layout3x3MenuItem.addActionListener(this);

        layoutPopUpMenu.add(layout1x1MenuItem);
        layoutPopUpMenu.add(layout1x2MenuItem);
        layoutPopUpMenu.add(layout1x3MenuItem);
        layoutPopUpMenu.add(layout2x2MenuItem);
        layoutPopUpMenu.add(layout2x3MenuItem);
        layoutPopUpMenu.add(layout3x3MenuItem);
    }

    /**
     * The fixed remap item comes first, followed by one item for each LUT in LutConfig.lutList
     * after loadLutFilters. If the list is null, only the fixed item is shown and the map stays
     * empty.
     */
    public void createColorPopUp() {
        colorPopUpMenu = new JPopupMenu();

        colorRemapMenuItem = new JMenuItem(LyriaLanguage.getString("lyria.gui.GUIViewer.toolbar.colorRemap"));

        colorRemapMenuItem.addActionListener(this);

        colorPopUpMenu.add(colorRemapMenuItem);
        // The map is created before the null check, so actionPerformed's containsKey lookup always
        // has a map to search.
        colorPopUpMenuMap = new HashMap<>();
        LutConfig.loadLutFilters();

        if (LutConfig.lutList == null) {
            return;
        }

        for (ColorLut entry : LutConfig.lutList) {
            JMenuItem item1 = new JMenuItem(entry.getName());
            item1.addActionListener(this);
            colorPopUpMenu.add(item1);
            this.colorPopUpMenuMap.put(item1, entry);
        }
    }

    /**
     * Reuses the measurement rectangle, erase and scale labels and icons for the three annotation
     * block actions.
     */
    public void createAnnotationBlockPopUp() {
        annotationBlockPopUpMenu = new JPopupMenu();

        annotationBlockMenuItem = new JMenuItem(LyriaLanguage.getString("lyria.gui.GUIViewer.popUpMenu.mensuration.areaRect"),
                new ImageIcon(readImage("/img/toolbar-measure-arect.png")));
        annotationBlockEraseMenuItem = new JMenuItem(LyriaLanguage.getString("lyria.gui.GUIViewer.popUpMenu.mensuration.erase"),
                new ImageIcon(readImage("/img/toolbar-eraser.png")));
        annotationBlockModifyMenuItem = new JMenuItem(LyriaLanguage.getString("lyria.gui.GUIViewer.popUpMenu.mensuration.scale"),
                new ImageIcon(readImage("/img/scaleT.png")));

        annotationBlockMenuItem.addActionListener(this);
        annotationBlockEraseMenuItem.addActionListener(this);
        annotationBlockModifyMenuItem.addActionListener(this);

        annotationBlockPopUpMenu.add(annotationBlockMenuItem);
        annotationBlockPopUpMenu.add(annotationBlockEraseMenuItem);
        annotationBlockPopUpMenu.add(annotationBlockModifyMenuItem);
    }

    /**
     * Eight measurement items, each with its own icon; actionPerformed turns each into a pair of
     * mensuration codes.
     */
    public void createMeasurePopUp() {
        mensurationPopUpMenu = new JPopupMenu();
        mensurationLengthMenuItem = new JMenuItem(LyriaLanguage.getString("lyria.gui.GUIViewer.popUpMenu.mensuration.lenght"),
                new ImageIcon(readImage("/img/toolbar-measure-length.png")));
        mensurationAngleMenuItem = new JMenuItem(LyriaLanguage.getString("lyria.gui.GUIViewer.popUpMenu.mensuration.angle"),
                new ImageIcon(readImage("/img/toolbar-measure-angle.png")));
        mensurationAreaRectMenuItem = new JMenuItem(LyriaLanguage.getString("lyria.gui.GUIViewer.popUpMenu.mensuration.areaRect"),
                new ImageIcon(readImage("/img/toolbar-measure-arect.png")));
        mensurationAreaQuadMenuItem = new JMenuItem(LyriaLanguage.getString("lyria.gui.GUIViewer.popUpMenu.mensuration.areaQuad"),
                new ImageIcon(readImage("/img/toolbar-measure-aquad.png")));
        mensurationAreaCircleMenuItem = new JMenuItem(LyriaLanguage.getString("lyria.gui.GUIViewer.popUpMenu.mensuration.areaCircle"),
                new ImageIcon(readImage("/img/toolbar-measure-acircle.png")));
        mensurationAreaEllipseMenuItem = new JMenuItem(LyriaLanguage.getString("lyria.gui.GUIViewer.popUpMenu.mensuration.areaEllipse"),
                new ImageIcon(readImage("/img/toolbar-measure-aellipse.png")));
        mensurationEraseMenuItem = new JMenuItem(LyriaLanguage.getString("lyria.gui.GUIViewer.popUpMenu.mensuration.erase"),
                new ImageIcon(readImage("/img/toolbar-eraser.png")));
        mensurationRotateMenuItem = new JMenuItem(LyriaLanguage.getString("lyria.gui.GUIViewer.popUpMenu.mensuration.rotate"),
                new ImageIcon(readImage("/img/toolbar-measure-rotate.png")));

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
     * Loads an image from the classpath and returns null after printing the trace if reading
     * fails. A missing resource gives a null stream, and ImageIO.read throws
     * IllegalArgumentException for null input, which this method does not catch.
     */
    private Image readImage(String path) {
        try (InputStream in = getClass().getResourceAsStream(path)) {
            return ImageIO.read(in);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Brush, options and erase items; actionPerformed applies each to every box.
     */
    public void createInkPopUp() {

        inkPopUpMenu = new JPopupMenu();

        inkBrushMenuItem = new JMenuItem(LyriaLanguage.getString("lyria.gui.GUIViewer.popUpMenu.ink.brush"),
                new ImageIcon(readImage("/img/toolbar-ink-brush.png")));
        inkOptionMenuItem = new JMenuItem(LyriaLanguage.getString("lyria.gui.GUIViewer.popUpMenu.ink.options"),
                new ImageIcon(readImage("/img/toolbar-ink-options.png")));
        inkEraseMenuItem = new JMenuItem(LyriaLanguage.getString("lyria.gui.GUIViewer.popUpMenu.ink.erase"),
                new ImageIcon(readImage("/img/toolbar-eraser.png")));

        inkBrushMenuItem.addActionListener(this);
        inkOptionMenuItem.addActionListener(this);
        inkEraseMenuItem.addActionListener(this);

        inkPopUpMenu.add(inkBrushMenuItem);
        inkPopUpMenu.add(inkOptionMenuItem);
        inkPopUpMenu.add(inkEraseMenuItem);
    }

    /**
     * The menu order differs from the creation order: insert, modify, larger, smaller, then erase.
     */
    public void createAnnotationPopUp() {

        annotationPopUpMenu = new JPopupMenu();

        annotationInsertMenuItem = new JMenuItem(LyriaLanguage.getString("lyria.gui.GUIViewer.popUpMenu.annotation.insert"),
                new ImageIcon(readImage("/img/toolbar-annotation-add.png")));
        annotationModifyMenuItem = new JMenuItem(LyriaLanguage.getString("lyria.gui.GUIViewer.popUpMenu.annotation.modify"),
                new ImageIcon(readImage("/img/toolbar-annotation-edit.png")));
        annotationEraseMenuItem = new JMenuItem(LyriaLanguage.getString("lyria.gui.GUIViewer.popUpMenu.annotation.erase"),
                new ImageIcon(readImage("/img/toolbar-eraser.png")));
        annotationSizeBigger = new JMenuItem(LyriaLanguage.getString("lyria.gui.GUIViewer.popUpMenu.annotation.increase"),
                new ImageIcon(readImage("/img/tree-expand.gif")));
        annotationSizeLower = new JMenuItem(LyriaLanguage.getString("lyria.gui.GUIViewer.popUpMenu.annotation.decrease"),
                new ImageIcon(readImage("/img/tree-collapse.gif")));

        annotationInsertMenuItem.addActionListener(this);
        annotationModifyMenuItem.addActionListener(this);
        annotationEraseMenuItem.addActionListener(this);
        annotationSizeBigger.addActionListener(this);
        annotationSizeLower.addActionListener(this);

        annotationPopUpMenu.add(annotationInsertMenuItem);
        annotationPopUpMenu.add(annotationModifyMenuItem);
        annotationPopUpMenu.add(annotationSizeBigger);
        annotationPopUpMenu.add(annotationSizeLower);
        annotationPopUpMenu.add(annotationEraseMenuItem);
    }

    /**
     * Options, DICOM print and system print items, shown under the print button.
     */
    public void createPrintPopUp() {
        printPopUpMenu = new JPopupMenu();

        optionsPrintMenuItem = new JMenuItem(LyriaLanguage.getString("lyria.gui.GUIPrint.toolbar.options"),
                new ImageIcon(readImage("/img/settings.png")));
        dicomPrintMenuItem = new JMenuItem(LyriaLanguage.getString("lyria.gui.GUIPrint.toolbar.dicomPrint"),
                new ImageIcon(readImage("/img/printer.png")));
        windowsPrintMenuItem = new JMenuItem(LyriaLanguage.getString("lyria.gui.GUIPrint.toolbar.win32Print"),
                new ImageIcon(readImage("/img/transfer.png")));

        optionsPrintMenuItem.addActionListener(this);
        dicomPrintMenuItem.addActionListener(this);
        windowsPrintMenuItem.addActionListener(this);

        printPopUpMenu.add(optionsPrintMenuItem);
        printPopUpMenu.add(dicomPrintMenuItem);
        printPopUpMenu.add(windowsPrintMenuItem);

    }

    /**
     * The order here matters. Annotations are written for every box first, and only then is the
     * state serialized and sent. A student session (client set) uploads through REST. Otherwise
     * the cache directory is published by FTP under the study UID and the connection is closed.
     * Any exception from serializing or sending is logged, and closing always continues. An
     * IOException from writeAnnotations propagates before anything is sent.
     */
    public void terminate() throws IOException {
        for (AbstractImageBox box : imageLayoutManager.getImageBoxVector()) {
            box.writeAnnotations();
        }
        try {
            SerializableUtil.write();
            if (client != null)
                client.writeDicomStudent(SerializableUtil.SERIALIZABLE_CACHE_DIR, -1.0);
            else {
                try {
                    FTPUtil.publishFile(SerializableUtil.SERIALIZABLE_CACHE_DIR, studyIUID);
                } finally {
                    FTPUtil.close();
                }
            }
        } catch (Exception e) {
            log.error("Error saving viewer state", e);
        }
        // The references are dropped before dispose, so the panel and layout are not used again
        // once the window has closed.
        seriesPanel = null;

        imageLayoutManager = null;

        dispose();
    }

    /**
     * Builds a new box for the series and returns early if the layout already has a box with that
     * series UID. It adds every image path of the matching series from the panel's file set and
     * reorders the files. It shows image 0, then either replaces and selects the current box or
     * adds a new one. The study UID argument is not read.
     */
    private void loadSeriesDicomdir(String stdUID, String serUID, boolean replace) {
        fsStudy = seriesPanel.getFileSetStudy();
        ImageBox box = new ImageBox();
        box.setSeriesInstanceUID(serUID);
        // The duplicate test needs only the series UID, which is why it is set before any files
        // are added.
        if (imageLayoutManager.boxSeriesUIDExists(box))
            return;
        for (int i = 0; i < fsStudy.getSeriesCount(); i++)
            if (fsStudy.getSerie(i).getSerieUID().equals(serUID)) {
                for (int j = 0; j < fsStudy.getSerie(i).getImagesCount(); j++) {
                    box.addFile(new File(fsStudy.getSerie(i).getImage(j).getImagePath()));
                }
                // Reordering comes before showImage(0), so the first image shown is the first one
                // after sorting.
                box.reorderFiles();
            }
        box.showImage(0);
        if (replace) {
            imageLayoutManager.replaceImageBox(box);
            imageLayoutManager.selectImageBox(box);
        } else {
            imageLayoutManager.addImageBox(box);
        }
        // The new box is marked selected, and its key image button is turned off for series loaded
        // this way.
        box.setSelected(true);
        box.enableKeyImageButton(false);
        box.revalidate();
        box.repaint();
    }

    private void openAdvancedViewer() {
    }

    /**
     * Loads OS, language and viewer settings, and a failure there is shown in a dialog while
     * startup goes on. It opens the log window and splash, sets decorated frames and dialogs, and
     * does the rest on the event thread. A failure on the event thread prints the error, finishes
     * the DICOMDIR handler and exits with status 0.
     */
    public static void main(String[] args) {
        try {
            LyriaConfig.setDefaultOS(0);
            LyriaLanguage.loadLanguage();
            GUISettingsViewer.loadConfig();

        } catch (Exception e) {
            String message = "Error loading language configuration files.\n" + e.getMessage();
            JOptionPane.showMessageDialog(null, message, "Lyria PACS - Error", JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
        }

        GUILog guiLog = new GUILog();
        GUISplash.showSplash();
        GUISplash.setStatus(LyriaLanguage.getString("lyria.gui.GUISearchPanel.messageDialog.queryAndView") +
                "  Copyright: ACME -- acme.example (00) 0000-0000");

        JFrame.setDefaultLookAndFeelDecorated(true);
        JDialog.setDefaultLookAndFeelDecorated(true);

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    // A failure to set the splash status ends the program before any arguments are
                    // parsed.
                    GUISplash.setStatus(LyriaLanguage.getString("lyria.gui.GUISplash.status.interface") + "Copyright: ACME -- acme.example (00) 0000-0000");
                } catch (Exception e) {
                    System.out.println("Substance failed to initialize.\n" + e.getMessage());
                    System.exit(0);
                }
                try {
                    String studyUIDs = "";
                    long tarefaId = 0;
                    long alunoId = 0;
                    int retrieveType = RETRIEVE_FROM_PACS;
                    int server = 0;
                    // Any argument switches to WADO, and args[0] is the study UID. For ["1.2.3",
                    // "42", "77"], neither option contains SERVER, so server is 0, alunoId is 42
                    // and tarefaId is 77. For ["1.2.3", "SERVER_3"], the character at index 7
                    // gives server 3, and both ids stay 0.
                    if (args.length > 0) {
                        retrieveType = RETRIEVE_FROM_WADO;
                        // Only the single character at index 7 is parsed, so an option shorter
                        // than eight characters or with a non-digit there throws, and the outer
                        // catch ends the program.
                        server = args.length > 1 ? (args[1].toUpperCase().contains("SERVER") ? Integer.parseInt(args[1].substring(7, 8)) : 0) : 0;
                        // A server option in args[2] overrides one in args[1]; otherwise the
                        // earlier value is kept.
                        server = args.length > 2 ? (args[2].toUpperCase().contains("SERVER") ? Integer.parseInt(args[2].substring(7, 8)) : 0) : server;

                        studyUIDs = args[0];
                        // args[1] is read as the user id and args[2] as the task id, when given
                        // and not a server option; each must then parse as long.
                        alunoId = args.length > 1 && !args[1].toUpperCase().contains("SERVER") ? Long.parseLong(args[1]) : 0;
                        tarefaId = args.length > 2 && !args[2].toUpperCase().contains("SERVER") ? Long.parseLong(args[2]) : 0;

                        // More than four arguments are passed whole to GUISettingsSources;
                        // otherwise it gets true.
                        if (args.length > 4)
                            new GUISettingsSources(args);
                        else
                            new GUISettingsSources(true);
                    } else {
                        new GUISettingsSources(true);
                    }

                    // The condition reduces to "no UID, or the handler finds the study". For
                    // example, no arguments start as PACS and end as DICOMDIR.
                    LyriaDicomDirHandler.LyriaDicomDirHandlerInstance(studyUIDs);
                    if (studyUIDs.isEmpty() || (!studyUIDs.isEmpty() && LyriaDicomDirHandler.getFileSetStudy(studyUIDs) != null))
                        retrieveType = RETRIEVE_FROM_DICOMDIR;

                    // With tarefaId 0, the plain path reads the local cache, logs in to FTP and
                    // downloads the study's state into the cache directory. It reads the cache
                    // again, registers the user and opens the plain viewer with server index 0, so
                    // a parsed server value is not used. A non-zero tarefaId opens the student
                    // viewer with that server.
                    if (tarefaId == 0) {
                        SerializableUtil.read();
                        FTPUtil.login();
                        FTPUtil.downloadFile(studyUIDs, SerializableUtil.SERIALIZABLE_CACHE_DIR);
                        SerializableUtil.read();
                        // Going through a string means an alunoId outside the int range throws
                        // NumberFormatException here, which the outer catch turns into an exit.
                        UserDataUtils.addUser(Integer.parseInt(alunoId + ""));
                        new GUIViewer(studyUIDs, retrieveType, alunoId);
                    } else {
                        new GUIViewer(studyUIDs, retrieveType, server, tarefaId, alunoId);
                    }
                    GUISplash.closeSplash();
                } catch (Exception e) {
                    System.out.println("Error reading files.\n" + e.getMessage());
                    e.printStackTrace();
                    LyriaDicomDirHandler.finish();
                    System.exit(0);
                }
            }
        });
    }

    /**
     * Printing runs only if the user confirms the system dialog. A finished job shows an
     * information box, and a PrinterException shows an error box.
     */
    public void print2Win() {
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintable(this);
        boolean ok = job.printDialog();
        if (ok) {
            try {
                job.print();
                JOptionPane.showMessageDialog(null, "Finalizado", "Lyria PACS - Info", JOptionPane.INFORMATION_MESSAGE);
            } catch (PrinterException ex) {
				/* The job did not successfully complete */
                JOptionPane.showMessageDialog(null, "Erro", "Lyria PACS - Info", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    @Override
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {

        if (pageIndex > 0) { /* We have only one page, and 'page' is zero-based */
            return NO_SUCH_PAGE;
        }
        int header = 100;
        int topmargin = 20;
        int leftmargin = 20;

        int fator = 0;

        // Drawing starts at the printable area's corner.
        graphics.translate((int) pageFormat.getImageableX(), (int) pageFormat.getImageableY());
        double pageHeight = pageFormat.getImageableHeight();
        // The usable width loses both side margins. For example, 500 becomes 500 - 40 = 460, the
        // maxWidth.
        double pageWidth = pageFormat.getImageableWidth() - (leftmargin * 2);

        // Each box gets an equal share of the height under the header, less the gap between
        // images, and the whole usable width.
        int maxHeight = ((int) pageHeight - header - topmargin) / imageLayoutManager.getImageBoxCount() - topmargin;

        int maxWidth = (int) pageWidth;
        int pos = leftmargin;
        int line = topmargin + header;
        int col = 1;

        // Placeholder entries are skipped in the loop, so their slots stay null.
        BufferedImage[] images = new BufferedImage[imageLayoutManager.getImageBoxCount()];

        double sizePercentual;
        for (int i = 0; i < imageLayoutManager.getImageBoxCount(); i++) {
            // Empty "NONE" placeholders have no image to draw.
            if (imageLayoutManager.getImageBox(i).getSeriesInstanceUID().equals("NONE"))
                continue;
            images[i] = imageLayoutManager.getImageBox(i).getCanvas().getModifiedBufferedImage();
            // The smaller of the two ratios is used, so the image fits both limits. For example, a
            // 1000x500 image with maxWidth 460 and maxHeight 173 gives ratios 0.46 and 0.346, so
            // it is drawn at 346x173.
            if (maxWidth / (double) images[i].getWidth() < maxHeight / (double) images[i].getHeight()) {
                sizePercentual = maxWidth / (double) images[i].getWidth();
            } else {
                sizePercentual = maxHeight / (double) images[i].getHeight();
            }
            double sizeWidth = images[i].getWidth() * sizePercentual;
            double sizeHeigth = images[i].getHeight() * sizePercentual;
            // Each image is drawn scaled into its share starting at (pos, line). pos stays at the
            // left margin, and line starts at 120 (header 100 plus top margin 20).
            graphics.drawImage(images[i], pos, line, (int) sizeWidth, (int) sizeHeigth, null);

            // Because pos always equals leftmargin, every image moves line down by its share,
            // maxHeight + topmargin. For example, with maxHeight 200, line goes 120, 340, 560.
            line = (pos == leftmargin) ? (line + maxHeight + topmargin) : line;
            col = (pos == leftmargin) ? 1 : (col + 1);
        }

        // The logo is read as a classpath resource, the way readImage does.
        URL f = getClass().getResource("/img/logo.png");
        try {
            // The logo is scaled to 130 points wide with its aspect ratio kept, and drawn at (20,
            // 20) inside the header band. A missing resource makes ImageIO.read throw
            // IllegalArgumentException, which is caught and logged along with read errors.
            BufferedImage logo = ImageIO.read(f);
            sizePercentual = 130.0d / logo.getWidth();
            graphics.drawImage(logo, (int) 20, 20, (int) 130, (int) (logo.getHeight() * sizePercentual), null);
        } catch (IOException | IllegalArgumentException ex) {
            java.util.logging.Logger.getLogger(PrintImageLayoutManager.class.getName()).log(Level.SEVERE, null, ex);
        }

        Graphics2D g2 = (Graphics2D) graphics;
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

        Font f1 = new Font("sansserif", Font.PLAIN, 15);

        // Page 0 always exists, even when every box was a placeholder and nothing but the logo was
        // drawn.
        return PAGE_EXISTS;
    }

}
