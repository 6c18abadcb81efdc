/*
 * Builds the Swing window in which a radiotherapy structure set is viewed or contoured over an
 * axial image series, and holds the program's entry point. Each constructor first runs before() to
 * create the shared state: the status bar, tab pane, panel list and series map. It then fills the
 * tabs from one source, which is a list of DICOM objects, one structure set, a DICOMDIR study or a
 * folder, and ends with after() to lay out and show the frame. For DICOMDIR studies, verifySeries
 * sorts each series into an image box keyed by series UID and remembers the structure set. The
 * mode then picks openFrameContourOpen, openFrameContour, or selectAxialBox followed by openFrame,
 * and the last two fetch the task and saved structure sets over REST. A background thread then
 * downloads missing instances and, if any arrive, replaces the frame with a fresh one.
 */
package br.com.sellefen.lyria.dvd;

import br.com.sellefen.lyria.rest.TarefaRest;
import br.com.jalnomex.dicom.DicomRTDoseManager;
import br.com.jalnomex.dicom.DicomRTPlanManager;
import br.com.jalnomex.dicom.DicomRTStructureManager;
import br.com.jalnomex.lyria.config.LyriaConfig;
import br.com.jalnomex.lyria.config.LyriaLanguage;
import br.com.jalnomex.lyria.config.LyriaRTConfigUtil;
import br.com.jalnomex.lyria.config.LyriaSourceAEs;
import br.com.jalnomex.lyria.dicom.utils.DicomUtils;
import br.com.jalnomex.lyria.dicom.utils.LyriaDicomDirHandler;
import br.com.jalnomex.lyria.gui.custom.AbstractJFrame;
import br.com.jalnomex.lyria.utils.DownloadFromWadoUtil;
import br.com.jalnomex.lyria.utils.LogConfigUtil;
import br.com.jalnomex.lyria.utils.MRPGenerator;
import br.com.jalnomex.lyria.utils.TrainingConfigUtils;
import br.com.jalnomex.lyria.viewer.image.ImageBox;
import br.com.jalnomex.lyria.viewer.image.ProfileImageBox;
import br.com.jalnomex.lyria.viewer.service.FileSet;
import br.com.jalnomex.utils.RestClientUtil;
import br.com.jalnomex.utils.SIPRAD_MODE;
import br.com.jalnomex.utils.UserDataUtils;
import br.com.jalnomex.utils.exception.HTTPResponseException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import net.sf.image4j.codec.ico.ICODecoder;

import org.apache.log4j.Logger;
import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class GUIRTViewerFrame extends AbstractJFrame {

    private static Logger logger = Logger.getLogger(GUIRTViewerFrame.class);
    /**
     * Holds one tab per structure panel; it is created in before() and placed in the frame by
     * after().
     */
    private JTabbedPane tabbedpane;
    /**
     * Every structure panel that was built; in the list constructor an empty list means nothing
     * can be shown and the frame is dropped.
     */
    private List<AbstractGUIRTPanel> rtPanelList;
    //Barra de status (informacoes em tempo real sobre o download de imagens)
    private GUIStatusBar statusBar;
    /**
     * Image series from the DICOMDIR or folder, keyed by SeriesInstanceUID; selectAxialBox removes
     * the series it picks so that the rest can supply the fusion box.
     */
    private Map<String, ImageBox> boxesMap;

    /**
     * Set by the list constructor and the contouring flows; the dose manager is only built when
     * the list holds an RTDOSE.
     */
    private DicomRTDoseManager dicomRTDoseManager = null;
    private DicomRTPlanManager dicomRTPlanManager = null;
    private DicomRTStructureManager dicomRTStructureManager = null;

    /**
     * The series the structures are drawn on; every panel is built from it, and after() takes the
     * window title from its first file.
     */
    private ImageBox axialBox = null;
    /**
     * A second series overlaid on the axial one; only selectAxialBox sets it, and openFrame passes
     * it to the panel.
     */
    private ImageBox fusionBox = null;
    /**
     * The last RTSTRUCT met while scanning the DICOMDIR or folder, with its file; a later
     * structure set replaces an earlier one.
     */
    private DicomObject dicomRTStruct = null;
    private File dicomRTStructFile = null;
    /**
     * Task, student and server index come from the command line; the folder constructor leaves
     * them at zero and mode at null.
     */
    private long tarefaId;
    private long alunoId;
    private int server;
    private SIPRAD_MODE mode;
    /**
     * The panel that is published when the window closes or the exam time runs out; the download
     * thread also hides and shows its toolbar.
     */
    private GUIRTStructurePanel rtStructPanel;

    /**
     * Prepares what every constructor needs: the icon, close handling, status bar, and the empty
     * tab pane, panel list and series map. It must run before any step that adds to rtPanelList,
     * boxesMap or tabbedpane, because those are created here.
     */
    private void before() {
        try (InputStream icoStream = getClass().getResourceAsStream("/img/viewer-app.ico")) {
            // Uses the first image decoded from the ICO resource; a read failure only prints the
            // trace.
            ImageIcon icon = new ImageIcon(ICODecoder.read(icoStream).get(0));

            setIconImage(icon.getImage());
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // after() replaces this with HIDE_ON_CLOSE, so from then on the listener below decides how
        // the process ends.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        getContentPane().setLayout(new BorderLayout());
        setResizable(false);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {

                // With OK_CANCEL_OPTION the OK button returns OK_OPTION, which has the same value
                // 0 as YES_OPTION, so the check below matches OK.
                int resp = JOptionPane.showConfirmDialog(GUIRTViewerFrame.this, LyriaLanguage.getString("lyria.gui.GUIRTViewer.workflow.publish.close.body"), LyriaLanguage.getString("lyria.gui.GUIRTViewer.workflow.publish.close.title"), JOptionPane.OK_CANCEL_OPTION);
                // Publishing happens only on OK with a panel present. Cancel, or no panel, skips
                // it, and the frame is disposed and the process exits in every case.
                if (resp == JOptionPane.YES_OPTION && rtStructPanel != null) {
                    boolean published = rtStructPanel.publishRT();
                    if (!published) {
                        JOptionPane.showMessageDialog(GUIRTViewerFrame.this, LyriaLanguage.getString("lyria.gui.GUIRTViewer.workflow.publish.close.ko"));
                        // A failed publish shows the error and runs this same prompt again, so the
                        // user can retry or choose Cancel.
                        windowClosing(e);
                    } else {
                        JOptionPane.showMessageDialog(GUIRTViewerFrame.this, LyriaLanguage.getString("lyria.gui.GUIRTViewer.workflow.publish.close.ok"));
                    }
                }
                logger.info(String.format("[SIPRAD/Contour] [%s] [%s]", "SIPRAD", "end"));
                System.out.println("Closed");
                e.getWindow().dispose();
                System.exit(0);
            }
        });

        // Starts as OFFLINE; retrieveInstancesFromDicomdir switches it to DOWNLOADING and the
        // download thread sets ONLINE.
        statusBar = new GUIStatusBar();
        statusBar.setOnlineMessage(GUIStatusBar.StatusSIPRAD.OFFLINE);

        GUILog.log(LyriaLanguage.getString("lyria.gui.GUILog.title"));
        rtPanelList = new ArrayList<>();
        DicomRTDoseManager dicomRTDoseManager = null;
        DicomRTPlanManager dicomRTPlanManager = null;
        DicomRTStructureManager dicomRTStructureManager = null;
        DicomObject fusionObject = null;
        ImageBox axialBox = null;
        GUIRTStructurePanel rtStructPanel = null;
        boxesMap = new HashMap<>();

        tabbedpane = new JTabbedPane();

    }

    /**
     * Lays out the tab pane above the status bar, sets the icons and size, shows the frame and
     * titles it from the axial series. Each constructor calls it last, after the tabs exist.
     */
    private void after() {

        JPanel globalPanelCenter = new JPanel(new BorderLayout());
        JPanel globalPanelBottom = new JPanel(new BorderLayout());

        globalPanelCenter.add(tabbedpane, BorderLayout.CENTER);
        globalPanelBottom.add(statusBar, BorderLayout.SOUTH);

        add(globalPanelCenter, BorderLayout.CENTER);
        add(globalPanelBottom, BorderLayout.SOUTH);

        /**
         * Load image icons.
         */
        try {

            // Classpath resources bundled with the application. Any failure is ignored and the
            // icon set in before() stays.
            BufferedImage icon16 = ImageIO.read(GUIRTViewerFrame.class.getResource("/img/app-icon-small.png"));
            BufferedImage icon32 = ImageIO.read(GUIRTViewerFrame.class.getResource("/img/app-icon-big.png"));

            ArrayList<java.awt.Image> icons = new ArrayList<>();

            icons.add(icon16);
            icons.add(icon32);

            this.setIconImages(icons);

        } catch (Exception ex) {
        }

        /**
         * Set frame size and display.
         */
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        this.setMaximumSize(screen);
        int width = (int) screen.getWidth();
        // Leaves 50 pixels of the screen height free; on a 1920x1080 screen the frame is 1920 by
        // 1030 and centred.
        int height = (int) (screen.getHeight() - 50);
        this.setSize(width, height);
        this.setLocationRelativeTo(null);
        this.setVisible(true);
        // From here a close only hides the frame and fires the listener from before(), which
        // itself disposes the frame and exits.
        this.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);

        // The title joins PatientID and PatientName from the first file of the axial series as "ID
        // - NAME". It is skipped when no axial box was found or the read failed.
        if (axialBox != null) {
            File file = axialBox.getFile(0);
            DicomObject dcm = null;
            try {
                dcm = DicomUtils.getDicomObject(file, Tag.PixelData);
            } catch (IOException ex) {
                java.util.logging.Logger.getLogger(GUIRTViewerFrame.class.getName()).log(Level.SEVERE, null, ex);
            }
            if (dcm != null) {
                this.setTitle(String.format("%s - %s", dcm.getString(Tag.PatientID), dcm.getString(Tag.PatientName)));
            }
        }
    }

    /**
     * Builds one structure tab per RTSTRUCT in the list and attaches the list's dose and plan to
     * all of them. If the list holds no RTSTRUCT it shows a message and drops the frame.
     */
    public GUIRTViewerFrame(List<DicomObject> attributeList) {

        before();
        System.out.println(attributeList.size());
        // The study's RTDOSE, handed to the panels once they exist.
        DicomObject doseAttributes = null;
        for (DicomObject attributes : attributeList) {

            // Modality decides the role of each object; any other modality is ignored.
            if (attributes.getString(Tag.Modality).equals("RTSTRUCT")) {
                if (axialBox == null) {
                    String stdUID = attributes.getString(Tag.StudyInstanceUID);
                    // Follows the first item of each nested sequence and reads the
                    // ReferencedSOPInstanceUID of the third item (index 2) of the innermost one,
                    // so that sequence needs at least three items. The axial series is looked up
                    // once and shared by every later RTSTRUCT.
                    String instUID = attributes.get(0x3006_0010).getDicomObject(0).get(0x3006_0012).getDicomObject(0).get(0x3006_0014).getDicomObject(0).get(0x3006_0016).getDicomObject(2).getString(Tag.ReferencedSOPInstanceUID);
                    axialBox = DicomUtils.findAxialProfile(stdUID, instUID);
                }
                // Each RTSTRUCT gets its own panel and tab, and the rtStructPanel field ends up on
                // the last one.
                rtStructPanel = new GUIRTStructurePanel(axialBox);
                dicomRTStructureManager = new DicomRTStructureManager(attributes, rtStructPanel.axialProfileImage);
                dicomRTStructureManager.addImageRTLayoutManager(rtStructPanel.getImageLayoutManager());
                rtStructPanel.setDicomRTStructureManager(dicomRTStructureManager);

                //Add na lista;
                rtPanelList.add(rtStructPanel);
                tabbedpane.addTab("Struct", new ImageIcon(getClass().getResource("/img/search.png")), rtStructPanel);

            } else if (attributes.getString(Tag.Modality).equals("RTDOSE")) {
                // An RTDOSE is shown on the panels' boxes, and it locates the axial series. It
                // follows either a direct structure-set reference or a plan that points to one. The
                // first axial box found, from any modality, is kept.
                doseAttributes = attributes;
                if (axialBox == null && attributes.contains(0x300C_0060)) {
                    String stdUID = attributes.getString(Tag.StudyInstanceUID);
                    String instUIDstruct = attributes.get(0x300C_0060).getDicomObject(0).getString(Tag.ReferencedSOPInstanceUID);
                    DicomObject dicomStruct = DicomUtils.findDicom(instUIDstruct);
                    // Unlike the RTSTRUCT case, this chain reads the first item (index 0) of the
                    // innermost sequence.
                    String instUID = dicomStruct.get(0x3006_0010).getDicomObject(0).get(0x3006_0012).getDicomObject(0).get(0x3006_0014).getDicomObject(0).get(0x3006_0016).getDicomObject(0).getString(Tag.ReferencedSOPInstanceUID);
                    axialBox = DicomUtils.findAxialProfile(stdUID, instUID);
                } else if (axialBox == null && attributes.contains(0x300C_0002)) {
                    String stdUID = attributes.getString(Tag.StudyInstanceUID);
                    String instUIDstruct = attributes.get(0x300C_0002).getDicomObject(0).getString(Tag.ReferencedSOPInstanceUID);
                    DicomObject dicomPlan = DicomUtils.findDicom(instUIDstruct);
                    // The plan's own reference leads on to the structure set, whose chain is then
                    // walked as above.
                    instUIDstruct = dicomPlan.get(0x300C_0060).getDicomObject(0).getString(Tag.ReferencedSOPInstanceUID);
                    DicomObject dicomStruct = DicomUtils.findDicom(instUIDstruct);
                    String instUID = dicomStruct.get(0x3006_0010).getDicomObject(0).get(0x3006_0012).getDicomObject(0).get(0x3006_0014).getDicomObject(0).get(0x3006_0016).getDicomObject(0).getString(Tag.ReferencedSOPInstanceUID);
                    axialBox = DicomUtils.findAxialProfile(stdUID, instUID);

                }

            } else if (attributes.getString(Tag.Modality).equals("RTPLAN")) {
                // A later RTPLAN replaces an earlier one, so only the last plan manager reaches
                // the panels.
                dicomRTPlanManager = new DicomRTPlanManager(attributes);
                dicomRTPlanManager.loadContourn();
                // The plan's MLC leaves, one tab per gantry angle.
                Map<Double, DicomRTPlanManager.BeamLimitingDevicePosition> mlcMap = GUIMLCViewer.mlcMap(dicomRTPlanManager);
                // The viewer window is opened only when the plan gives at least one angle.
                if (!mlcMap.isEmpty()) {
                    new GUIMLCViewer(mlcMap);
                }
            }
        }

        // Without a structure panel the frame is disposed and after() is never reached, so it is
        // never shown.
        if (rtPanelList.isEmpty()) {
            JOptionPane.showMessageDialog(GUIRTViewerFrame.this, LyriaLanguage.getString("lyria.gui.GUIRTView.noComponents"));
            this.dispose();
            return;
        }
        // Only the last RTDOSE in the list is used. It draws on the first panel's axial profile
        // image and layout manager, and all panels share the one manager.
        if (doseAttributes != null) {
            ProfileImageBox doseBox = rtPanelList.get(0).axialProfileImage;
            dicomRTDoseManager = new DicomRTDoseManager(doseAttributes, doseBox, rtPanelList.get(0).getImageLayoutManager());
            dicomRTDoseManager.loadContourn();
            dicomRTDoseManager.setAxialBox(doseBox);
            dicomRTDoseManager.setNivelIsodoseList(LyriaRTConfigUtil.isodoseList);
        }
        // Every panel gets the same dose and plan managers, whenever those exist.
        for (AbstractGUIRTPanel panel : rtPanelList) {
            if (dicomRTDoseManager != null) {
                panel.setDicomRTDoseManager(dicomRTDoseManager);
            }
            if (dicomRTPlanManager != null) {
                panel.setDicomRTPlanManager(dicomRTPlanManager);
            }
        }
        after();
    }

    /**
     * Opens one structure set in a single tab. With create set, it first copies the structure set
     * to a new file, records that path under "admin" in TrainingConfigUtils and carries on with
     * the copy.
     */
    GUIRTViewerFrame(DicomObject attributes, boolean create) {
        if (create) {
            String stdUID = attributes.getString(Tag.StudyInstanceUID);
            String instUID = attributes.get(0x3006_0010).getDicomObject(0).get(0x3006_0012).getDicomObject(0).get(0x3006_0014).getDicomObject(0).get(0x3006_0016).getDicomObject(2).getString(Tag.ReferencedSOPInstanceUID);
            axialBox = DicomUtils.findAxialProfile(stdUID, instUID);

            // This manager works on its own ProfileImageBox only to produce the duplicate; the
            // panel below gets a manager of its own.
            dicomRTStructureManager = new DicomRTStructureManager(attributes, new ProfileImageBox(axialBox, ProfileImageBox.SliceOrientation.AXIAL));

            String path = dicomRTStructureManager.duplicateDicom();

            TrainingConfigUtils.INSTANCE.add("admin", path);
            try {
                // If reading the copy fails, the error is logged and the original attributes are
                // kept.
                attributes = DicomUtils.getDicomObject(new File(path));
            } catch (IOException ex) {
                java.util.logging.Logger.getLogger(GUIRTViewerFrame.class.getName()).log(Level.SEVERE, null, ex);
            }

        }

        // before() leaves the axialBox field as the create step set it, so a box found there is
        // reused and the lookup below is skipped.
        before();
        if (axialBox == null) {
            String stdUID = attributes.getString(Tag.StudyInstanceUID);
            String instUID = attributes.get(0x3006_0010).getDicomObject(0).get(0x3006_0012).getDicomObject(0).get(0x3006_0014).getDicomObject(0).get(0x3006_0016).getDicomObject(2).getString(Tag.ReferencedSOPInstanceUID);
            axialBox = DicomUtils.findAxialProfile(stdUID, instUID);
        }

        GUIRTStructurePanel rtStructPanel = new GUIRTStructurePanel(axialBox);
        dicomRTStructureManager = new DicomRTStructureManager(attributes, rtStructPanel.axialProfileImage);

        dicomRTStructureManager.addImageRTLayoutManager(rtStructPanel.getImageLayoutManager());
        rtStructPanel.setDicomRTStructureManager(dicomRTStructureManager);
        rtPanelList.add(rtStructPanel);
        tabbedpane.addTab("Struct", new ImageIcon(getClass().getResource("/img/search.png")), rtStructPanel);

        after();

    }

    /**
     * Opens a study already recorded in the local DICOMDIR. Only retrieveOption 2 loads anything;
     * any other value gives a frame with no tabs.
     */
    public GUIRTViewerFrame(String studyUID, int retrieveOption, int severIndex, long alunoId, long tarefaId, SIPRAD_MODE mode) throws IOException, InterruptedException {
        this.alunoId = alunoId;
        this.tarefaId = tarefaId;
        this.server = severIndex;
        this.mode = mode;
        before();

        switch (retrieveOption) {
            case 2: {//Retrieve from DICOMDIR
                retrieveInstancesFromDicomdir(studyUID);
                break;
            }
            default:
                break;
        }
        after();
    }

    /**
     * Opens every DICOM file under a folder. Files are grouped into series, image series become
     * boxes, and the structure set opens through openFrameContourOpen.
     */
    public GUIRTViewerFrame(File directory) {
        before();

        List<File> list = new ArrayList<>();
        listFilesForFolder(directory, list);

        Map<String, List<File>> map = new HashMap<>();
        for (final File file : list) {

            // Files that cannot be read as DICOM are skipped silently.
            try {
                DicomObject dcm = DicomUtils.getDicomObject(file);
                if (!map.containsKey(dcm.getString(Tag.SeriesInstanceUID))) {
                    map.put(dcm.getString(Tag.SeriesInstanceUID), new ArrayList<>());
                }
                map.get(dcm.getString(Tag.SeriesInstanceUID)).add(file);
            } catch (IOException ex) {

            }

        }
        for (Map.Entry<String, List<File>> entry : map.entrySet()) {
            String key = entry.getKey();
            List<File> lista = entry.getValue();
            // Sorts each series by SliceLocation, lowest first. Each comparison reads both files
            // again, and a read failure counts the two files as equal.
            Collections.sort(lista, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    try {
                        DicomObject dcm1 = DicomUtils.getDicomObject(o1);
                        DicomObject dcm2 = DicomUtils.getDicomObject(o2);
                        return Double.compare(dcm1.getDouble(Tag.SliceLocation), dcm2.getDouble(Tag.SliceLocation));
                    } catch (IOException ex) {
                        java.util.logging.Logger.getLogger(GUIRTViewerFrame.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    return 0;
                }
            });

            DicomObject dcm = null;
            try {
                dcm = DicomUtils.getDicomObject(lista.get(0));
            } catch (IOException ex) {
                java.util.logging.Logger.getLogger(GUIRTViewerFrame.class.getName()).log(Level.SEVERE, null, ex);
            }
            // A series whose first file can no longer be read is left out.
            if (dcm == null) continue;
            // Only CT, PT and MR series become image boxes. For an RTSTRUCT series its first file
            // is kept, and any other modality is dropped.
            if (dcm.getString(Tag.Modality).equals("CT") || dcm.getString(Tag.Modality).equals("PT") || dcm.getString(Tag.Modality).equals("MR")) {
                if (!boxesMap.containsKey(dcm.getString(Tag.SeriesInstanceUID))) {
                    ImageBox box = new ImageBox();
                    for (File file : lista) {
                        box.addFile(file);
                    }
                    boxesMap.put(dcm.getString(Tag.SeriesInstanceUID), box);
                }
            } else if (dcm.getString(Tag.Modality).equals("RTSTRUCT")) {
                this.dicomRTStruct = dcm;
                this.dicomRTStructFile = lista.get(0);

            }

        }

        // Needs the RTSTRUCT found above, because getBoxFromMap reads dicomRTStruct directly;
        // tarefaId, alunoId and mode are still 0, 0 and null here.
        this.openFrameContourOpen();

        after();
    }

    /**
     * Depth-first walk that appends every regular file below folder to list, entering each
     * subfolder when it is met; folder must be a directory that can be listed.
     */
    public void listFilesForFolder(final File folder, List<File> list) {
        for (final File fileEntry : folder.listFiles()) {
            if (fileEntry.isDirectory()) {
                listFilesForFolder(fileEntry, list);
            } else {
                list.add(fileEntry);
            }
        }
    }

    /**
     * Read DICOMDIR and retrieve the patients, studies, series and instances
     *
     * @param studyUID Study UID
     * @throws IOException IO Exception
     */
    public void retrieveInstancesFromDicomdir(String studyUID) throws IOException {
        //Carregar as categorias por SérieUID
        statusBar.setOnlineMessage(GUIStatusBar.StatusSIPRAD.DOWNLOADING);
        FileSet fileset = LyriaDicomDirHandler.getStaticFileSet();

        // An empty study UID with no patients in the DICOMDIR leaves nothing to open, so the error
        // is shown, the handler removed and the program ends.
        if (studyUID.isEmpty() && fileset.getPatientsCount() == 0) {
            JOptionPane.showMessageDialog(GUIRTViewerFrame.this, LyriaLanguage.getString("lyria.gui.DownloadFromWadoUtil.erro.message"), LyriaLanguage.getString("lyria.gui.DownloadFromWadoUtil.erro.title"), JOptionPane.ERROR_MESSAGE);
            LyriaDicomDirHandler.deleteInstance();
            System.exit(0);
        }
        // Every series of every patient and study in the file set is checked, not only the series
        // of studyUID.
        for (int i = 0; i < fileset.getPatientsCount(); i++) {
            for (int j = 0; j < fileset.getPatient(i).getStudiesCount(); j++) {
                String stdUID = fileset.getPatient(i).getStudy(j).getStudyUID();
                for (int k = 0; k < fileset.getPatient(i).getStudy(j).getSeriesCount(); k++) {
                    verifySeries(stdUID, fileset.getPatient(i).getStudy(j).getSerie(k));
                }

            }

        }
        // Open shows the stored structure set and Contouring starts from the server or a chosen
        // series. Every other mode goes through selectAxialBox and openFrame.
        switch (mode) {
            case Open: {
                openFrameContourOpen();
                break;
            }
            case Contouring: {
                openFrameContour();
                break;
            }
            default: {
                selectAxialBox();
                openFrame();
                break;
            }
        }
        // Runs once the panel is in place. The toolbar is hidden while missing instances are
        // fetched and shown again at the end.
        new Thread(new Runnable() {
            @Override
            public void run() {
                GUIRTViewerFrame.this.rtStructPanel.toolbar.setVisible(false);
                boolean downloaded = downloadDicomMissed();
                if (downloaded) {
                    statusBar.setOnlineMessage(GUIStatusBar.StatusSIPRAD.DOWNLOADING);
                    // Auxiliary images are generated from the axial profile before the frame is
                    // rebuilt.
                    MRPGenerator.generateAuxiliarImages(rtStructPanel.axialProfileImage);
                    if (rtStructPanel != null) {
                        // The new frame rebuilds everything from the DICOMDIR and runs this same
                        // check. The chain stops once a pass finds no missing file, or the
                        // download brings none of them.
                        try {
                            new GUIRTViewerFrame("", 2, server, alunoId, tarefaId, mode);
                        } catch (IOException ex) {
                            java.util.logging.Logger.getLogger(GUIRTViewerFrame.class.getName()).log(Level.SEVERE, null, ex);
                        } catch (InterruptedException ex) {
                            java.util.logging.Logger.getLogger(GUIRTViewerFrame.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        // The old frame is disposed after the new one is built, and disposing it
                        // also stops its exam timer.
                        GUIRTViewerFrame.this.dispose();
                    }

                }
                statusBar.setOnlineMessage(GUIStatusBar.StatusSIPRAD.ONLINE);
                GUIRTViewerFrame.this.rtStructPanel.toolbar.setVisible(true);
            }
        }).start();
    }

    /**
     * Collects every file-set image whose path is not on disk and asks DownloadFromWadoUtil to
     * fetch them from the chosen server by study, series and SOP instance UID. It then checks the
     * disk again.
     */
    private boolean downloadDicomMissed() {
        List<DicomObject> missedList = new ArrayList<>();
        List<File> missedFiles = new ArrayList<>();
        FileSet fileset = LyriaDicomDirHandler.getStaticFileSet();
        for (int i = 0; i < fileset.getPatientsCount(); i++) {
            for (int j = 0; j < fileset.getPatient(i).getStudiesCount(); j++) {
                String stdUID = fileset.getPatient(i).getStudy(j).getStudyUID();
                for (int k = 0; k < fileset.getPatient(i).getStudy(j).getSeriesCount(); k++) {
                    String sryUID = fileset.getPatient(i).getStudy(j).getSerie(k).getSerieUID();
                    //Listar todas
                    for (int l = 0; l < fileset.getPatient(i).getStudy(j).getSerie(k).getImagesCount(); l++) {
                        FileSet.FileSetImage fsImage = fileset.getPatient(i).getStudy(j).getSerie(k).getImage(l);
                        File file = new File(fsImage.getImagePath().trim());
                        if (!file.exists()) {
                            // Each request carries only these three UIDs.
                            DicomObject dcm = new BasicDicomObject();
                            dcm.putString(Tag.StudyInstanceUID, null, stdUID);
                            dcm.putString(Tag.SeriesInstanceUID, null, sryUID);
                            dcm.putString(Tag.SOPInstanceUID, null, fsImage.getImageUID());
                            missedList.add(dcm);
                            missedFiles.add(file);

                        }
                    }
                }

            }

        }
        System.out.println("Missed:" + missedList.size());
        // Called even when missedList is empty; the loop below then finds nothing and returns
        // false.
        DownloadFromWadoUtil.donwloadWadoFiles(missedList, server, statusBar);

        // True when the download brought any of the missing files. The caller uses it only to
        // decide whether to reload.
        for (File file : missedFiles) {
            if (file.exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Select the possible series to open
     *
     * @param stdUID Study UID
     * @param fss Series
     */
    private void verifySeries(String stdUID, FileSet.FileSetSerie fss) {
        // An empty series has no first image to read.
        if (fss.getImagesCount() == 0) {
            return;
        }
        File file = null;
        try {

            file = new File(fss.getImage(0).getImagePath().trim());

            DicomObject dcm = DicomUtils.getDicomObject(file);

            if (dcm.getString(Tag.Modality).equals("CT") || dcm.getString(Tag.Modality).equals("PT") || dcm.getString(Tag.Modality).equals("MR")) {

                // A series met twice keeps its first box.
                if (!boxesMap.containsKey(fss.getSerieUID())) {
                    ImageBox box = new ImageBox();
                    for (int l = 0; l < fss.getImagesCount(); l++) {
                        box.addFile(new File(fss.getImage(l).getImagePath().trim()));
                    }
                    boxesMap.put(fss.getSerieUID(), box);
                }

            } else if (dcm.getString(Tag.Modality).equals("RTSTRUCT")) {
                this.dicomRTStruct = dcm;
                this.dicomRTStructFile = file;

            }

        } catch (IOException ex) {
            // An unreadable first image drops the whole series; the trace is printed and the scan
            // goes on.
            ex.printStackTrace();
        }

    }

    /**
     * Opens the structure set found in the DICOMDIR or folder on the series it references.
     * dicomRTStruct must be set and its series must be in boxesMap, because the panel is built on
     * the box that getBoxFromMap returns.
     */
    private void openFrameContourOpen() {
        logger.info(String.format("[SIPRAD/Open] [%s] [%s]", "SIPRAD CONTOUR", "start"));
        this.axialBox = getBoxFromMap(dicomRTStruct);
        rtStructPanel = new GUIRTStructurePanel(axialBox);
        rtStructPanel.setRestConfig(tarefaId, alunoId, mode);
        dicomRTStructureManager = new DicomRTStructureManager(dicomRTStructFile, dicomRTStruct, rtStructPanel.axialProfileImage);

        dicomRTStructureManager.addImageRTLayoutManager(rtStructPanel.getImageLayoutManager());
        rtStructPanel.setDicomRTStructureManager(dicomRTStructureManager);
        rtStructPanel.setDicomTemaplate(dicomRTStruct);
        rtStructPanel.enableTrainingButton(1);
        rtStructPanel.setParent(this);
        rtStructPanel.setMode(mode);
        rtPanelList.add(rtStructPanel);
        tabbedpane.addTab(LyriaLanguage.getString("lyria.gui.GUIRT.struct"), new ImageIcon(getClass().getResource("/img/search.png")), rtStructPanel);

    }

    /**
     * Chooses which structure set the student contours and on which series. It tries a copy saved
     * on the server first, then the local set if the user reuses it, and otherwise a new empty set
     * on a series the user picks. A local or new set is sent with writeDicomStudent and 0d before
     * the panel is built.
     */
    private void openFrameContour() {
        logger.info(String.format("[SIPRAD/Contour] [%s] [%s]", "SIPRAD CONTOUR", "start"));
        //Se abrir apenas o RTSTRUCT ja salvo.
        RestClientUtil client = new RestClientUtil(1, tarefaId, alunoId, mode);
        DicomObject dcm = null;

        try {
            // A status other than 401, or 500 and above, leaves dcm null and continues as if
            // nothing were saved.
            dcm = client.getDicom();
        } catch (HTTPResponseException ex) {
            if (ex.getHttpStatus() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                JOptionPane.showMessageDialog(GUIRTViewerFrame.this, LyriaLanguage.getString("lyria.gui.GUIRTViewerFrame.erro.user.message"), LyriaLanguage.getString("lyria.gui.GUIRTViewerFrame.erro.user.title"), JOptionPane.ERROR_MESSAGE);
                System.exit(0);
            } else if (ex.getHttpStatus() >= 500) {
                JOptionPane.showMessageDialog(GUIRTViewerFrame.this, LyriaLanguage.getString("lyria.gui.GUIRTViewerFrame.erro.message"), LyriaLanguage.getString("lyria.gui.GUIRTViewerFrame.erro.title"), JOptionPane.ERROR_MESSAGE);
                System.exit(0);
            }
        }

        if (dcm != null) {
            this.axialBox = getBoxFromMap(dcm);
        } else {
            //verifica se dicomRTStruct não está null
            if (this.dicomRTStruct != null) {
                // showOptionDialog returns the index of the button pressed, so YES_OPTION (0) is
                // the first, reuse, button. The other button, or closing the dialog, leaves
                // axialBox null and leads to the series picker.
                int confirm = JOptionPane.showOptionDialog(GUIRTViewerFrame.this, LyriaLanguage.getString("lyria.gui.GUIRTViewerFrame.choose.message"), LyriaLanguage.getString("lyria.gui.GUIRTViewerFrame.choose.title"), JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE, null, new Object[]{LyriaLanguage.getString("lyria.gui.GUIRTViewerFrame.choose.op.reusar"), LyriaLanguage.getString("lyria.gui.GUIRTViewerFrame.choose.op.novo")}, null);
                if (confirm == JOptionPane.YES_OPTION) {
                    this.axialBox = getBoxFromMap(dicomRTStruct);
                }
            }
            // Also reached when the reused structure set references a series that is not in
            // boxesMap.
            if (this.dicomRTStruct == null || axialBox == null) {
                JPanel panel = new JPanel(new BorderLayout());
                GUISelectBox gsb = new GUISelectBox();
                gsb.fillBoxes(new ArrayList<ImageBox>(boxesMap.values()));
                panel.add(gsb);
                int confirm = JOptionPane.showConfirmDialog(GUIRTViewerFrame.this, panel, LyriaLanguage.getString("lyria.gui.GUIRTViewerFrame.chooseBox"), JOptionPane.OK_CANCEL_OPTION);
                // Cancel, or no selection, ends the program after removing the DICOMDIR handler.
                if (confirm != JOptionPane.YES_OPTION || gsb.getSelectedBox() == null) {
                    JOptionPane.showMessageDialog(GUIRTViewerFrame.this, LyriaLanguage.getString("lyria.gui.GUIRTViewerFrame.erro.message"), LyriaLanguage.getString("lyria.gui.GUIRTViewerFrame.erro.title"), JOptionPane.ERROR_MESSAGE);
                    LyriaDicomDirHandler.deleteInstance();
                    System.exit(0);
                }
                // Clearing dicomRTStruct makes the step below create a new empty structure set
                // instead of reusing the local one.
                this.dicomRTStruct = null;
                this.axialBox = gsb.getSelectedBox();
            }
        }

        // axialBox is null here only when the series of the server copy is not in boxesMap.
        if (axialBox != null) {
            rtStructPanel = new GUIRTStructurePanel(axialBox);
            rtStructPanel.setRestConfig(tarefaId, alunoId, mode);

            if (dcm != null) {
                File dicomRTStructFileNovo = DicomRTStructureManager.getDicomRTStructureFile(dcm);
                dicomRTStructureManager = new DicomRTStructureManager(dicomRTStructFileNovo, dcm, rtStructPanel.axialProfileImage);

            } else if (dcm == null && dicomRTStruct == null) {
                //Criar um dicomRTStruct default no rtStructPanel.axialProfileImage
                dicomRTStructureManager = new DicomRTStructureManager(rtStructPanel.axialProfileImage, 0, new ArrayList<String>());
                client.writeDicomStudent(dicomRTStructureManager.getDicomRTStructureFile(), 0d);
            } else if (dcm == null && dicomRTStruct != null) {
                // The reused local file is sent to the server before its manager is built.
                client.writeDicomStudent(this.dicomRTStructFile, 0d);
                dicomRTStructureManager = new DicomRTStructureManager(dicomRTStructFile, dicomRTStruct, rtStructPanel.axialProfileImage);
            }

            dicomRTStructureManager.addImageRTLayoutManager(rtStructPanel.getImageLayoutManager());
            rtStructPanel.setDicomRTStructureManager(dicomRTStructureManager);
            rtStructPanel.setDicomTemaplate(dicomRTStruct);
            rtStructPanel.enableTrainingButton(1);

            rtStructPanel.setParent(this);
            rtStructPanel.setMode(mode);
            rtPanelList.add(rtStructPanel);
            tabbedpane.addTab(LyriaLanguage.getString("lyria.gui.GUIRT.struct"), new ImageIcon(getClass().getResource("/img/search.png")), rtStructPanel);
        } else {
            JOptionPane.showMessageDialog(GUIRTViewerFrame.this, LyriaLanguage.getString("lyria.gui.GUIRTViewerFrame.erro.message"), LyriaLanguage.getString("lyria.gui.GUIRTViewerFrame.erro.title"), JOptionPane.ERROR_MESSAGE);
            LyriaDicomDirHandler.deleteInstance();
            System.exit(0);
        }

    }

    /**
     * Takes the series UID from the first item at each level of
     * ReferencedFrameOfReferenceSequence, RTReferencedStudySequence and
     * RTReferencedSeriesSequence. It returns that series' box, or null when boxesMap lacks it.
     * Each level must be present with at least one item.
     */
    private ImageBox getBoxFromMap(DicomObject rtStruct) {
        DicomElement rfrs = rtStruct.get(Tag.ReferencedFrameOfReferenceSequence);
        DicomElement rtRefStudy = rfrs.getDicomObject(0).get(Tag.RTReferencedStudySequence);
        DicomElement rtRefSerie = rtRefStudy.getDicomObject(0).get(Tag.RTReferencedSeriesSequence);
        DicomObject serRef = rtRefSerie.getDicomObject(0);
        String serUID = serRef.getString(Tag.SeriesInstanceUID);
        if (boxesMap.containsKey(serUID)) {
            return boxesMap.get(serUID);
        }

        return null;
    }

    private void selectAxialBox() {
        // The first file whose SOP instance UID the structure set references picks the axial
        // series. Files not on disk are skipped. If nothing matches, axialBox stays null and
        // openFrame ends the program, as it does without a structure set.
        if (this.dicomRTStruct == null) {
            return;
        }
        String stdUID = this.dicomRTStruct.getString(Tag.StudyInstanceUID);
        // Walks the first item of each nested sequence down to the innermost one, and each item of
        // that sequence gives one referenced SOP instance UID.
        DicomElement contorImgSeq = this.dicomRTStruct.get(0x3006_0010).getDicomObject(0).get(0x3006_0012).getDicomObject(0).get(0x3006_0014).getDicomObject(0).get(0x3006_0016);
        List<String> uidList = new ArrayList<>();
        if (contorImgSeq != null) {
            for (int i = 0; i < contorImgSeq.countItems(); i++) {
                uidList.add(contorImgSeq.getDicomObject(i).getString(Tag.ReferencedSOPInstanceUID));
            }
        }

        // Series are tried in HashMap order, and the files of a series in box order.
        for (Map.Entry<String, ImageBox> entry : boxesMap.entrySet()) {
            String suid = entry.getKey();
            ImageBox box = entry.getValue();
            for (int i = 0; i < box.fileCount(); i++) {
                File file = box.getFile(i);
                if (file.exists()) {
                    DicomObject dcm = null;
                    try {
                        dcm = DicomUtils.getDicomObject(file, Tag.PixelData);
                    } catch (IOException ex) {
                        java.util.logging.Logger.getLogger(GUIRTViewerFrame.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    if (dcm != null && uidList.contains(dcm.getString(Tag.SOPInstanceUID))) {
                        axialBox = box;
                        // The map changes during iteration, which is why the method returns at
                        // once afterwards. When several series remain, which one becomes fusionBox
                        // follows HashMap order.
                        boxesMap.remove(suid);

                        if (boxesMap.size() > 0) {
                            fusionBox = boxesMap.values().iterator().next();
                        }
                        return;
                    }
                }
            }
        }
    }

    /**
     * Builds the structure panel for the remaining modes from the task and the structure sets held
     * on the server. A professor edits either the local template or the copy already on the
     * server. A student gets a copy of the template cut down to the names in tarefa.getOars(), and
     * the task's dates and evaluation type set editing, attempts and the exam timer.
     */
    private void openFrame() {
        logger.info(String.format("[SIPRAD/Contour] [%s] [%s]", "SIPRAD", "start"));
        RestClientUtil client = new RestClientUtil(1, tarefaId, alunoId, mode);
        TarefaRest tarefa = client.getTarefa();
        // A student cannot go on without the task.
        if (tarefa == null && mode == SIPRAD_MODE.Training_Student) {
            JOptionPane.showMessageDialog(GUIRTViewerFrame.this, LyriaLanguage.getString("lyria.gui.DownloadFromWadoUtil.erro.message"), LyriaLanguage.getString("lyria.gui.DownloadFromWadoUtil.erro.title"), JOptionPane.ERROR_MESSAGE);
            System.exit(0);
        }
        DicomObject dcm = null;
        try {
            dcm = client.getDicom();
        } catch (HTTPResponseException ex) {
            // HTTP 204 leaves dcm null, which later makes a fresh copy of the template. Any other
            // failure ends a student session, while other modes only print it.
            if (ex.getHttpStatus() != HttpURLConnection.HTTP_NO_CONTENT && this.mode == SIPRAD_MODE.Training_Student) {
                JOptionPane.showMessageDialog(GUIRTViewerFrame.this, LyriaLanguage.getString("lyria.gui.GUIRTViewerFrame.erro.message"), LyriaLanguage.getString("lyria.gui.GUIRTViewerFrame.erro.title"), JOptionPane.ERROR_MESSAGE);
                System.exit(0);
            }
            System.out.println(ex);
        }

        Date now = new Date();
        // All three are needed to go on, except that a professor may have no task. If any is
        // missing, the program ends after removing the DICOMDIR handler.
        if (this.axialBox == null || this.dicomRTStruct == null || (tarefa == null && this.mode != SIPRAD_MODE.Training_Professor)) {
            System.err.println("axialBox:" + axialBox);
            System.err.println("dicomRTStruct:" + dicomRTStruct);
            System.err.println("tarefa:" + tarefa);
            JOptionPane.showMessageDialog(GUIRTViewerFrame.this, LyriaLanguage.getString("lyria.gui.DownloadFromWadoUtil.erro.message"), LyriaLanguage.getString("lyria.gui.DownloadFromWadoUtil.erro.title"), JOptionPane.ERROR_MESSAGE);
            LyriaDicomDirHandler.deleteInstance();
            System.exit(0);
            return;
        }

        rtStructPanel = new GUIRTStructurePanel(axialBox);
        rtStructPanel.setRestConfig(tarefaId, alunoId, mode);

        Boolean onlyVisualization = false;
        if (mode == SIPRAD_MODE.Training_Professor) {

            try {
                // Asks for the professor's structure set for the study of the axial image. 204
                // shows the blocked message, 500 and above show the error, and any failure ends
                // the program.
                dcm = client.getDicomFromProfessor(rtStructPanel.axialProfileImage.getDicomHeader().getString(Tag.StudyInstanceUID));
            } catch (HTTPResponseException ex) {

                if (ex.getHttpStatus() == HttpURLConnection.HTTP_NO_CONTENT) {
                    JOptionPane.showMessageDialog(GUIRTViewerFrame.this, LyriaLanguage.getString("lyria.gui.DownloadFromWadoUtil.dicom.blocked"), LyriaLanguage.getString("lyria.gui.DownloadFromWadoUtil.dicom.blocked.title"), JOptionPane.ERROR_MESSAGE);
                } else if (ex.getHttpStatus() >= 500) {
                    JOptionPane.showMessageDialog(GUIRTViewerFrame.this, LyriaLanguage.getString("lyria.gui.GUIRTViewerFrame.erro.message"), LyriaLanguage.getString("lyria.gui.GUIRTViewerFrame.erro.title"), JOptionPane.ERROR_MESSAGE);
                }
                System.exit(0);
            }
            if (dcm != null) {
                // OK, which has the same value as YES_OPTION, takes the server copy; Cancel keeps
                // the local template.
                int response = JOptionPane.showConfirmDialog(this, LyriaLanguage.getString("lyria.gui.DownloadFromWadoUtil.dicom.existed"), LyriaLanguage.getString("lyria.gui.DownloadFromWadoUtil.dicom.existed.title"), JOptionPane.OK_CANCEL_OPTION);
                if (response == JOptionPane.YES_OPTION) {
                    dicomRTStruct = dcm;
                }
            }
            dicomRTStructFile = DicomRTStructureManager.getDicomRTStructureFile(dicomRTStruct);

            dicomRTStructureManager = new DicomRTStructureManager(dicomRTStructFile, dicomRTStruct, rtStructPanel.axialProfileImage);
            dicomRTStructureManager.addImageRTLayoutManager(rtStructPanel.getImageLayoutManager());
            // onlyVisualization is still false here, so the professor always edits, and the set is
            // written at once.
            dicomRTStructureManager.setOnlyVisualization(onlyVisualization);
            dicomRTStructureManager.writeDicomRT();
            rtStructPanel.setDicomRTStructureManager(dicomRTStructureManager);

        } else {

            // A task with no lock date, or one already past, is view-only and sets the evaluation
            // count to -1.
            if (tarefa.getDataTravadoAsDate() == null || tarefa.getDataTravadoAsDate().before(now)) {
                onlyVisualization = true;
                rtStructPanel.setNumberEvaluation(-1);
            } else {
                switch (tarefa.getTipoAvaliacao()) {
                    case LIMITADO:
                        // Remaining attempts; for example, 3 allowed and 1 used gives 2.
                        rtStructPanel.setNumberEvaluation(tarefa.getNumeroAvaliacao() - tarefa.getNumeroTentativas());
                        break;
                    case PROVA:
                        // An exam never edited gets 0 evaluations and starts its timer for
                        // getTempoProva minutes; once it has been edited it can only be viewed.
                        if (tarefa.getUltimaEdicaoAsDate() == null) {
                            rtStructPanel.setNumberEvaluation(0);
                            showTimer(tarefa.getTempoProva());
                        } else {
                            rtStructPanel.setNumberEvaluation(-1);
                            onlyVisualization = true;
                        }
                        break;
                    case TREINAMENTO:
                        rtStructPanel.setNumberEvaluation(-1);
                        break;
                }
            }
            // A non-modal notice names the evaluation type and is hidden by a Swing timer after
            // 5000 ms, so it does not block the setup below.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    JOptionPane pane = new JOptionPane(LyriaLanguage.getString("lyria.gui.GUIRTViewerFrame.activity." + tarefa.getTipoAvaliacao()), JOptionPane.INFORMATION_MESSAGE);
                    JDialog dialog = pane.createDialog(GUIRTViewerFrame.this, LyriaLanguage.getString("lyria.gui.GUIRTViewerFrame.activity"));
                    dialog.setModal(false);

                    dialog.setVisible(true);

                    new Timer(5000, new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            dialog.setVisible(false);
                        }
                    }).start();

                }
            }).start();

            //Apagar todas as rois não existentes
            dicomRTStructureManager = new DicomRTStructureManager(dicomRTStructFile, dicomRTStruct, rtStructPanel.axialProfileImage);
            // This manager is only read and trimmed for the task, so it is set to view-only.
            dicomRTStructureManager.setOnlyVisualization(true);
            List<DicomRTStructureManager.ROI> roisToDelete = new ArrayList<>();
            // An ROI is kept only when its name equals one of tarefa.getOars(), ignoring case; for
            // example, "Heart" is kept when the task lists "HEART". Deletions are gathered first
            // and applied after the loop, so the list being iterated is never changed.
            for (DicomRTStructureManager.ROI roi : dicomRTStructureManager.getStructures()) {
                boolean exist = false;
                for (String oar : tarefa.getOars()) {
                    if (roi.getRoiName().toUpperCase().equals(oar.toUpperCase())) {
                        exist = true;
                        break;
                    }
                }
                if (!exist) {
                    roisToDelete.add(roi);
                }
            }
            for (DicomRTStructureManager.ROI roi : roisToDelete) {
                System.out.println("deleting.." + roi.getRoiName());
                dicomRTStructureManager.deleteRoi(roi);
            }
            dicomRTStructureManager.updateDicomRT();

            // Two copies of the trimmed ROIs. orgRois is used up below to find what the student's
            // copy lacks, and orginalRois stays whole for the panel.
            List<DicomRTStructureManager.ROI> orgRois = new ArrayList<>(dicomRTStructureManager.getStructures());

            List<DicomRTStructureManager.ROI> orginalRois = new ArrayList<>(dicomRTStructureManager.getStructures());
            File dicomRTStructFileNovo = null;
            DicomObject dicomRTStructNovo = null;
            //Se não existe dicom duplica
            if (dcm == null) {
                dicomRTStructFileNovo = new File(dicomRTStructureManager.duplicateDicom());
                try {
                    dicomRTStructNovo = DicomUtils.getDicomObject(dicomRTStructFileNovo);
                } catch (IOException ex) {
                    java.util.logging.Logger.getLogger(GUIRTViewerFrame.class.getName()).log(Level.SEVERE, null, ex);
                }
            } else {
                dicomRTStructNovo = dcm;
                dicomRTStructFileNovo = DicomRTStructureManager.getDicomRTStructureFile(dcm);
            }
            //Se existe apenas lê
            dicomRTStructureManager = new DicomRTStructureManager(dicomRTStructFileNovo, dicomRTStructNovo, rtStructPanel.axialProfileImage);
            dicomRTStructureManager.addImageRTLayoutManager(rtStructPanel.getImageLayoutManager());
            //Tratar nomes de acordo com a tarefa.
            for (DicomRTStructureManager.ROI roi : dicomRTStructureManager.getStructures()) {
                // indexOf matches with ROI.equals. A match takes the template's name when its own
                // name differs and is then removed from orgRois, so whatever remains is missing
                // from the student's copy.
                int index = orgRois.indexOf(roi);
                if (index != -1) {
                    DicomRTStructureManager.ROI rightRoi = orgRois.get(index);
                    if (!roi.getRoiName().equals(rightRoi.getRoiName())) {
                        roi.setRoiName(rightRoi.getRoiName());
                        System.out.printf("Atualizou %d %s\n", roi.getIdRTStructure(), roi.getRoiName());
                    }
                    orgRois.remove(roi);

                }
            }

            // Template ROIs that the student's copy lacks are added, so the copy holds every ROI
            // of the trimmed template.
            for (DicomRTStructureManager.ROI roi : orgRois) {
                dicomRTStructureManager.addRoi(roi);
            }
            // The access level chosen above is applied only now, once the copy is complete.
            dicomRTStructureManager.setOnlyVisualization(onlyVisualization);
            rtStructPanel.setOriginalRois(orginalRois);
            rtStructPanel.setDicomRTStructureManager(dicomRTStructureManager);
            rtStructPanel.setDicomTemaplate(dicomRTStruct);
            rtStructPanel.enableTrainingButton(1);

            rtStructPanel.setVisibleTools(tarefa.getAvailableTools());
            rtStructPanel.setEstudyDescription(tarefa.getDescricao(), tarefa.getDescricaoEstudo());
        }

        rtStructPanel.setMode(mode);
        rtStructPanel.setParent(this);
        // A fusion series exists only when selectAxialBox left another series in boxesMap.
        if (fusionBox != null) {
            rtStructPanel.setFusionDicom(fusionBox);
        }

        rtPanelList.add(rtStructPanel);

        tabbedpane.addTab("Struct", new ImageIcon(getClass().getResource("/img/search.png")), rtStructPanel);
        // View-only sessions show a red banner in the status bar and a dialog naming the
        // evaluation type.
        if (dicomRTStructureManager.isOnlyVisualization()) {
            statusBar.setMessage(String.format("<html><font size=\"5\" color=\"red\" align=\"center\">%s</font></html>", LyriaLanguage.getString("lyria.gui.GUIRTViewer.workflow.visualization.title")));
            JOptionPane.showMessageDialog(GUIRTViewerFrame.this, String.format(LyriaLanguage.getString("lyria.gui.GUIRTViewer.workflow.visualization"), tarefa.getTipoAvaliacao()), LyriaLanguage.getString("lyria.gui.GUIRTViewer.workflow.visualization.title"), JOptionPane.ERROR_MESSAGE);

        }
    }

    public long getTarefaId() {
        return tarefaId;
    }

    public void setTarefaId(long tarefaId) {
        this.tarefaId = tarefaId;
    }

    public long getAlunoId() {
        return alunoId;
    }

    public void setAlunoId(long alunoId) {
        this.alunoId = alunoId;
    }

    public void setMode(SIPRAD_MODE mode) {
        this.mode = mode;
    }

    /**
     * Set once the ten-minute warning has been shown, so each frame shows it at most once.
     */
    boolean firstT = false;
    // The exam's countdown runs from the first open, across reloaded frames.
    private static LocalDateTime examStart;
    /**
     * The countdown of this frame, which dispose stops.
     */
    private Timer examTimer;

    @Override
    public void dispose() {
        if (examTimer != null) {
            examTimer.stop();
        }
        super.dispose();
    }

    /**
     * Starts a 500 ms Swing timer that counts down numeroAvaliacao minutes from examStart and
     * shows the time left in the status bar. It warns once at ten minutes and publishes the
     * structure set when time is up.
     */
    private void showTimer(int numeroAvaliacao) {
        if (examStart == null) {
            examStart = LocalDateTime.now();
        }
        // Copied into a local so the listener reads a fixed start time.
        LocalDateTime startTime = examStart;
        Duration duration = Duration.ofMinutes(numeroAvaliacao);
        Timer timer = new Timer(500, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Timer timer = (Timer) e.getSource();
                LocalDateTime now = LocalDateTime.now();
                Duration runningTime = Duration.between(startTime, now);
                Duration timeLeft = duration.minus(runningTime);
                //Avisa faltando 10 min...
                if (timeLeft.toMinutes() == 10 && !firstT) {
                    firstT = true;
                    JOptionPane.showMessageDialog(GUIRTViewerFrame.this, LyriaLanguage.getString("lyria.gui.GUIRTViewerFrame.timer.last10Time"));
                }
                // At zero the timer stops and the work is published. Success closes the program;
                // failure only shows the message, and the timer stays stopped.
                if (timeLeft.isZero() || timeLeft.isNegative()) {
                    // Clamping keeps the display from showing a negative time.
                    timeLeft = Duration.ZERO;
                    timer.stop();
                    if (rtStructPanel != null) {
                        boolean published = rtStructPanel.publishRT();
                        if (!published) {
                            JOptionPane.showMessageDialog(GUIRTViewerFrame.this, LyriaLanguage.getString("lyria.gui.GUIRTViewer.workflow.publish.close.ko"));
                        } else {
                            JOptionPane.showMessageDialog(GUIRTViewerFrame.this, LyriaLanguage.getString("lyria.gui.GUIRTViewer.workflow.publish.close.ok"));

                            GUIRTViewerFrame.this.dispose();
                            System.exit(0);
                        }

                    }

                }
                statusBar.setMessage(String.format("<html><p>%s: <font size=\"5\" color=\"red\" align=\"center\">%s</font></p></html>",
                        LyriaLanguage.getString("lyria.gui.GUIRTViewerFrame.timer.leftTime"),
                        format(timeLeft)));

            }
        });
        timer.start();
        examTimer = timer;

    }

    /**
     * Splits a duration into two-digit hours, minutes and seconds. 5430 s gives 1 hour, then 30
     * minutes from the rest, then 30000 ms / 1000 = 30 s, shown as "01h 30m 30s". showTimer clamps
     * to zero first, so it never passes a negative duration.
     */
    private String format(Duration duration) {
        long hours = duration.toHours();
        long mins = duration.minusHours(hours).toMinutes();
        long seconds = duration.minusHours(hours).minusMinutes(mins).toMillis() / 1000;

        return String.format("%02dh %02dm %02ds", hours, mins, seconds);
    }

    /**
     * Main method.
     *
     */
    public static void main(String[] args) {
        System.out.println(Arrays.toString(args));

        // A failure while loading configuration or language is shown in a dialog, and startup goes
        // on.
        try {
            LyriaConfig.setDefaultOS(0);
            LyriaLanguage.loadLanguage();
            GUISettingsViewer.loadConfig();
        } catch (Exception e) {
            String message = "Error loading language configuration files.\n" + e.getMessage();
            JOptionPane.showMessageDialog(null, message, "Lyria PACS - Error", JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
        }
        new GUILog();
        GUISplash.showSplash();
        GUISplash.setStatus(LyriaLanguage.getString("lyria.gui.GUISearchPanel.messageDialog.queryAndView") + "  " + "Copyright: Acme Medical -- acme-medical.example (00) 0000-0000");

        // Decorations are set before any frame or dialog is built in afterSplash.
        JFrame.setDefaultLookAndFeelDecorated(true);
        JDialog.setDefaultLookAndFeelDecorated(true);

        // The rest runs on the Swing event thread.
        SwingUtilities.invokeLater(afterSplash(args));
    }

    /**
     * What main runs on the event thread once the licence check has passed: opens the case the
     * arguments name.
     */
    static Runnable afterSplash(final String[] args) {
        return new Runnable() {
            @Override
            public void run() {
                /**
                 * Initiate JFrame.
                 */
                try {
                    GUISplash.setStatus(LyriaLanguage.getString("lyria.gui.GUISplash.status.interface") + "Copyright: Acme Medical -- acme-medical.example (00) 0000-0000");
                } catch (Exception ex) {
                    System.out.println("Substance failed to initialize.\n" + ex.getMessage());
                    System.exit(0);
                }

                new GUISettingsSources(true);

                try {
                    String studyUIDs = "";
                    long tarefaId = 0;
                    long alunoId = 0;
                    int retrieveType = 0;
                    int server = 0;
                    SIPRAD_MODE mode = SIPRAD_MODE.Training_Student;

                    // A single argument is a folder to open from disk; that path uses no task data
                    // from the server.
                    if (args.length == 1) {
                        new GUIRTViewerFrame(new File(args[0]));
                        GUISplash.closeSplash();
                        return;
                    } else if (args.length > 0) {
                        retrieveType = 3;//Wado

                        /* args[0] -> study UIDs;
                        args[1] -> AlunoId;
                        args[2] -> TarefaId;
                        args[3] -> SIPRAD_MODE;
                        args[4..] -> source settings (optional) */
                        server = (args.length > 1) ? (args[1].toUpperCase().contains("SERVER") ? Integer.parseInt(args[1].substring(7, 8)) : 0) : 0;
                        // An argument that contains SERVER, in any case, gives the server index as
                        // its single character at position 7, so "SERVER_3" gives 3; args[2] takes
                        // precedence over args[1].
                        server = (args.length > 2) ? (args[2].toUpperCase().contains("SERVER") ? Integer.parseInt(args[2].substring(7, 8)) : 0) : server;
                        studyUIDs = args[0];
                        alunoId = Long.parseLong(args[1]);
                        tarefaId = Long.parseLong(args[2]);
                        mode = SIPRAD_MODE.valueOf(args[3]);
                        LogConfigUtil.initLogConfigUtil(alunoId, tarefaId);
                        // The student id goes through its decimal string to an int, so it must fit
                        // in an int.
                        UserDataUtils.addUser(Integer.parseInt(alunoId+""));

                        if (args.length > 4) {
                            // Copies args[4] to args[8] into slots 3 to 7 of an eight-slot array
                            // and leaves slots 0 to 2 null, so this branch needs at least nine
                            // arguments. The last configured source then becomes the server.
                            String[] args2 = new String[8];
                            for (int i = 3; i < args2.length; i++) {
                                args2[i] = args[i + 1];
                            }
                            new GUISettingsSources(args2);
                            server = LyriaSourceAEs.getItemCount() - 1;
                        } else {
                            new GUISettingsSources(true);
                        }

                    }

                    // The DICOMDIR handler is set up for the study UIDs before the program decides
                    // where to read from.
                    LyriaDicomDirHandler.LyriaDicomDirHandlerInstance(studyUIDs);

                    // Local data is used when no study was given or the DICOMDIR already holds it;
                    // otherwise retrieveType stays 3 and the study is downloaded first.
                    if (studyUIDs.isEmpty() || (!studyUIDs.isEmpty() && LyriaDicomDirHandler.getFileSetStudy(studyUIDs) != null)) {

                        retrieveType = 2;

                    }

                    if (retrieveType == 3) {
                        // The handler is cleared and created again empty, so the download fills a
                        // new DICOMDIR.
                        LyriaDicomDirHandler.deleteInstance();
                        LyriaDicomDirHandler.finish();
                        LyriaDicomDirHandler.LyriaDicomDirHandlerInstance();

                        // Final copies for the listener below, which can only capture effectively
                        // final values.
                        final long alId = alunoId;
                        final long tfId = tarefaId;
                        final int srv = server;
                        final SIPRAD_MODE md = mode;
                        DownloadFromWadoUtil downloadFromWadoUtil = new DownloadFromWadoUtil(server);
                        downloadFromWadoUtil.setDownloadListener(new DownloadFromWadoUtil.DownloadListening() {
                            @Override
                            public void started(String studyIUID) {
                                // Not implemented
                            }

                            @Override
                            public void stoped(String studyIUID) {
                                // Not implemented
                            }

                            @Override
                            public void addedDicomSeries(List<DicomObject> imagemVector) {
                                // Not implemented
                            }

                            @Override
                            public void ended(String studyIUID) {
                                // When the download ends, the frame is built from the DICOMDIR, as
                                // in the local case.
                                try {
                                    GUIRTViewerFrame viewer = new GUIRTViewerFrame("", 2, srv, alId, tfId, md);
                                    viewer.setAlunoId(alId);
                                    viewer.setTarefaId(tfId);
                                    viewer.setMode(md);
                                } catch (IOException ex) {
                                    java.util.logging.Logger.getLogger(GUIRTViewerFrame.class.getName()).log(Level.SEVERE, null, ex);
                                } catch (InterruptedException ex) {
                                    java.util.logging.Logger.getLogger(GUIRTViewerFrame.class.getName()).log(Level.SEVERE, null, ex);
                                }
                            }
                        });
                        downloadFromWadoUtil.retrieveInstancesFromWado(studyUIDs);

                    } else {
                        new GUIRTViewerFrame(studyUIDs, retrieveType, server, alunoId, tarefaId, mode);
                    }

                    GUISplash.closeSplash();
                } catch (Exception ex) {
                    // Any failure while opening ends the program after closing and removing the
                    // DICOMDIR handler.
                    ex.printStackTrace();
                    System.out.println("Error reading files.\n" + ex.getMessage());
                    LyriaDicomDirHandler.finish();
                    LyriaDicomDirHandler.deleteInstance();
                    System.exit(0);
                }
            }
        };
    }

}
