/*
 * Shows a study's series as a scrollable grid of thumbnail buttons and asks listeners, through JMX
 * notifications, to load the series a button stands for. Series reach the panel by three paths: a
 * WADO query that downloads the first instance of each series, a C-MOVE retrieval from a PACS, or
 * a DICOMDIR file set that is already on disk. The WADO and PACS paths end by reloading the study
 * from the DICOMDIR handler. That reload, in getInstancesFromDicomdir, sizes a button pool to the
 * series count, fills each button on an executor thread and then auto-loads the first one or two
 * series. Clicks and synthetic events all pass through actionPerformed, which broadcasts
 * "load-series" with the study and series UIDs. The button pool, the progress dialog, the UID
 * fields and the loading counter are shared by the caller thread, worker threads and the Swing
 * thread.
 */
package br.com.sellefen.lyria.dvd;

import br.com.jalnomex.lyria.config.LyriaAE;
import br.com.jalnomex.lyria.config.LyriaLanguage;
import br.com.jalnomex.lyria.config.LyriaSourceAEs;
import br.com.jalnomex.lyria.dicom.service.CQueryRetrieveSCUService;
import br.com.jalnomex.lyria.dicom.service.ServicesUID;
import br.com.jalnomex.lyria.dicom.utils.DicomUtils;
import br.com.jalnomex.lyria.dicom.utils.LyriaDicomDirHandler;
import br.com.jalnomex.lyria.gui.custom.DicomJList;
import br.com.jalnomex.lyria.utils.DownloadFromWadoUtil;
import br.com.jalnomex.lyria.utils.ThreadUtils;
import br.com.jalnomex.lyria.viewer.dicom.LyriaViewerStorageService;
import br.com.jalnomex.lyria.viewer.service.FileSet;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;

import javax.imageio.ImageIO;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationListener;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.util.UIDUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Panel to display a list of series icons.
 *
 */
public class GUIViewerSeriesPanel extends JScrollPane implements ActionListener, NotificationListener
{

    /**
     * Used by sendCMoveRequest to log a failed association release and a failed retrieval.
     */
    private static Logger log = LoggerFactory.getLogger(GUIViewerSeriesPanel.class);

    private static final long serialVersionUID = 1L;

    // notification
    private NotificationBroadcasterSupport broadcaster;

    /**
     * Series Button Pool
     */
    private Vector<SeriesButton> buttonPool;

    /**
     * Holds the series buttons inside the scroll viewport; createButtonPool empties and refills
     * this same panel on every load.
     */
    private JPanel buttonPanel;
    /**
     * Shared progress dialog, created by the retrieval methods or handed in through setProgress.
     * Worker threads retitle it and each load path disposes it when done.
     */
    private GUIInProgress progress;
    /**
     * Written by showErrorMessage and read by the dialog it schedules, and by the interruption
     * handler in retrieveInstancesFromDicomdir(String, FileSetStudy).
     */
    private String errorMessage;
    /**
     * Study being loaded. Each retrieval overwrites it; sendCMoveRequest also sets it per series,
     * and getInstancesFromDicomdir takes it from the file set.
     */
    private String studyIUID;
    /**
     * Series UID of the last series processed, overwritten once per loop iteration.
     */
    private String seriesIUID;

    // query/retrieve settings
    private String remoteAET;
    /**
     * Remote endpoint for C-MOVE, copied from the source AE list at index server.
     */
    private String remoteHost;
    private int remotePort;

    /**
     * Number of series in the last query or file set; it sizes the pools and appears in progress
     * titles as the denominator.
     */
    private int seriesCount;
    private DicomJList worklist;
    /**
     * Index into the configured source AEs for WADO and Q/R requests; it stays 0 until
     * setServerIndex is called.
     */
    private int server;
    /**
     * Last file-set study passed to retrieveInstancesFromDicomdir(String, FileSetStudy), returned
     * by getFileSetStudy.
     */
    private FileSet.FileSetStudy fileset;

    // loading index
    private int loadingIndex = 0;
    /**
     * Total instance count found by the WADO query, shown in the download dialog title.
     */
    private int instanceCount = 0;
    /**
     * One counter per button, shaped [seriesCount][1]; createButtonPool allocates it and
     * setSerieInstanceCount increments it.
     */
    private int serieInstaceCount[][];
    /**
     * Synchronized so that executor threads bumping the counter at the same time each get a
     * distinct value. With set true it pre-increments and returns the new value, so after a reset
     * to 0 three calls return 1, 2 and 3. With false it only reads.
     */
    synchronized int loadingIndex(boolean set)
    {
        if (set)
        {
            this.loadingIndex++;
            return loadingIndex;
        }
        return loadingIndex;
    }

    /**
     * Creates a new instance of the series panel
     */
    public GUIViewerSeriesPanel()
    {
        // Must exist before addNotificationListener or sendNotification is called.
        broadcaster = new NotificationBroadcasterSupport();
        // Gives the scroll pane a 175 by 175 pixel preferred size; the buttons scroll inside it.
        setPreferredSize(new Dimension(175, 175));
        buttonPanel = new JPanel();
        // The buttons scroll because buttonPanel is the viewport's view.
        setViewportView(buttonPanel);
    }

    /**
     * Callback for handling actions related to the buttons
     *
     * @param e
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Events from any other source are ignored.
        if (e.getSource() instanceof SeriesButton)
        {
            SeriesButton b = (SeriesButton) e.getSource();

            // returns (studyUID,seriesUID[,"replace"])
            Vector<String> uids = new Vector<String>(1, 1);
            // Either UID is null if the button has not yet been filled by createNewSeriesButton.
            uids.add(b.getStudyInstanceUID());
            uids.add(b.getSeriesInstanceUID());
            
            // The test is true when "loading" is absent (indexOf gives -1) or at position 0.
            // "FirstButton-123" gives -1, so "replace" is added. "series-button-123-loading" gives
            // 17, so it is not.
            if(e.getActionCommand().indexOf("loading") < 1)
            {
                uids.add("replace");
            }
            // Listeners receive a Vector of two strings, or three when "replace" was added.
            this.sendNotification("load-series", uids);
        }
    }

    /**
     * Notification callback
     *
     * @param notification
     * @param handback
     */
    @Override
    public void handleNotification(Notification notification, Object handback)
    {
        // The message decides the user-data type: a DicomObject header for "enable-series-button",
        // and a String for every other message, which the cast below relies on.
        String message = notification.getMessage();
        if (message.equals("enable-series-button"))
        {
            DicomObject header = (DicomObject) notification.getUserData();
            // Every button whose study and series UIDs both match the header is enabled. Unfilled
            // buttons with null UIDs are skipped, and the pool must already exist.
            for (int i = 0; i < buttonPool.size(); i++)
            {
                SeriesButton b = buttonPool.get(i);
                if (b.getStudyInstanceUID() != null && b.getSeriesInstanceUID() != null && b.getStudyInstanceUID().equals(header.getString(Tag.StudyInstanceUID)) && b.getSeriesInstanceUID().equals(header.getString(Tag.SeriesInstanceUID)))
                {
                    b.setEnabled(true);
                }
            }
        }
        else
        {
            // Messages from the Q/R service, registered as a log listener in sendCMoveRequest,
            // arrive here and are forwarded to the GUI log.
            String msg = (String) notification.getUserData();
            GUILog.log("[Q/R Service] " + msg);
        }
    }

    /**
     * Adds an instance of NotificationListener on this bean
     *
     * @param listener NotificationListener instance
     */
    public void addNotificationListener(NotificationListener listener)
    {
        // No filter and no handback, so every notification this panel sends reaches the listener.
        broadcaster.addNotificationListener(listener, null, null);
    }

    /**
     * Invokes this method to send notification
     *
     * @param message Notification message
     * @param userData User data
     */
    public void sendNotification(String message, Object userData)
    {
        // In this four-argument constructor the third argument is the sequence number, so the
        // current time in milliseconds is passed as the sequence number. The type is
        // "series#panel" and the source is this panel.
        Notification notification = new Notification("series#panel", this, System.currentTimeMillis(), message);
        notification.setUserData(userData);
        // NotificationBroadcasterSupport created with no executor calls listeners on the sending
        // thread. That can be the Swing thread for clicks, or a loader or worker thread for
        // synthetic events.
        broadcaster.sendNotification(notification);
    }

    /**
     * Sends a C-FIND through the worklist field to source AE 0, not the one chosen by server. It
     * requires that field to have been assigned.
     */
    private void doCFindQuery(Properties filter)
    {
        worklist.setLocalDicomConnection(LyriaAE.getAE(), LyriaAE.getHostname(), LyriaAE.getPort());
        worklist.setRemoteDicomConnection(LyriaSourceAEs.getAE(0), LyriaSourceAEs.getHostname(0), LyriaSourceAEs.getPort(0));
        worklist.setDatabaseQuery(false);
        worklist.sendCFindRequest(filter);
    }

    /**
     * Adds series images from the DICOMDIR
     */
    public void retrieveInstancesFromDicomdir(String studyUID) throws IOException
    {
        // Kept so that the background thread below can rerun the same load.
        studyIUID = studyUID;
            
        // Called only for its side effect of preparing the handler; the static getters below rely
        // on it.
        LyriaDicomDirHandler.LyriaDicomDirHandlerInstance();
        // An empty UID switches to loading every study of the static file set instead of one
        // study.
        if (!studyUID.isEmpty())
        {
            // Builds and fills the button pool for this study on the calling thread before the
            // download thread starts.
            this.retrieveInstancesFromDicomdir(studyIUID, LyriaDicomDirHandler.getFileSetStudy(studyUID));
            // Downloads any file-set images missing on disk. If any of them arrived, the whole load
            // runs again, which starts this thread again. The progress dialog closes and the first
            // series shows after a pass that fetches nothing.
            new Thread(new Runnable()
            {

                @Override
                public void run()
                {
                    // downloadDicomMissed scans the whole file set, not just this study, so files
                    // missing from other studies also keep the loop going.
                    boolean donwloaded = downloadDicomMissed();
                    if (donwloaded)
                    {
                        try
                        {
                            // The rerun rebuilds the button pool and starts another instance of
                            // this thread.
                            GUIViewerSeriesPanel.this.retrieveInstancesFromDicomdir(GUIViewerSeriesPanel.this.studyIUID);
                        } catch (IOException ex)
                        {
                            java.util.logging.Logger.getLogger(GUIViewerSeriesPanel.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                    else
                    {
                        // progress is non-null here because the two-argument call above creates it
                        // when missing. displayFirstSeries needs at least one button in the pool.
                        progress.dispose();
                        displayFirstSeries();
                    }
                }
            }).start();
        }
        else
        {
            // The empty-UID branch loads every study of every patient in turn, with no background
            // download pass.
            FileSet fileset = LyriaDicomDirHandler.getStaticFileSet();

            for (int i = 0; i < fileset.getPatientsCount(); i++)
            {

                for (int j = 0; j < fileset.getPatient(i).getStudiesCount(); j++)
                {
                    String stdUID = fileset.getPatient(i).getStudy(j).getStudyUID();
                    // studyIUID is empty here, but getInstancesFromDicomdir replaces it with each
                    // study's own UID.
                    retrieveInstancesFromDicomdir(studyIUID, LyriaDicomDirHandler.getFileSetStudy(stdUID));
                }
            }
            // When the file set holds no studies, the two-argument call never runs, so no dialog
            // was created and progress can still be null.
            if (progress != null)
            {
                progress.dispose();
            }
        }

    }

    /**
     * Adds series images from server
     */
    public void retrieveInstancesFromWado(String studyIUID) throws IOException, InterruptedException
    {
        // The count restarts at zero so that the totals of an earlier retrieval do not carry over.
        this.studyIUID = studyIUID;
        instanceCount = 0;

        // A new dialog replaces any earlier one held in the field.
        progress = new GUIInProgress(LyriaLanguage.getString("lyria.gui.GUISearchPanel.messageDialog.queryAndView"));
        progress.setAlwaysOnTop(true);

        // A local list, separate from the worklist field, aimed at the source AE chosen by server.
        DicomJList worklist = new DicomJList();
        worklist.setLocalDicomConnection(LyriaAE.getAE(), LyriaAE.getHostname(), LyriaAE.getPort());
        worklist.setRemoteDicomConnection(LyriaSourceAEs.getAE(server), LyriaSourceAEs.getHostname(server), LyriaSourceAEs.getPort(server));
        worklist.setDatabaseQuery(false);
        worklist.setProgressBar(progress);
        // One inner list of instance objects per series.
        List<List<DicomObject>> query = new ArrayList<>();
        // Keys are passed as alternating attribute name and value.
        String[] matchingKeys =
        {
            "", ""
        };

        matchingKeys[0] = "StudyInstanceUID";
        matchingKeys[1] = studyIUID;

        // The array built above always has two entries, so this branch is taken.
        if (matchingKeys.length == 2)
        {
            // Level 2 returns one object per series; the study and series UIDs of each are read
            // below.
            List<DicomObject> queryS = worklist.queryFindInstances(2, matchingKeys);

            // On a null result the progress dialog created above is closed.
            if (queryS == null)
            {
                progress.dispose();
                return;
            }

            for (int i = 0; i < queryS.size(); i++)
            {
                DicomObject dcm = queryS.get(i);
                // A fresh four-entry array narrows the level-3 instance query to one series. For
                // example, three series with 10, 20 and 5 instances give instanceCount 35 and
                // seriesCount 3.
                matchingKeys = new String[4];
                matchingKeys[0] = "StudyInstanceUID";
                matchingKeys[1] = dcm.getString(Tag.StudyInstanceUID);
                matchingKeys[2] = "SeriesInstanceUID";
                matchingKeys[3] = dcm.getString(Tag.SeriesInstanceUID);
                query.add(worklist.queryFindInstances(3, matchingKeys));
                // Adds to the instanceCount field, which is reset to zero at the start of each retrieval.
                instanceCount += query.get(query.size() - 1).size();
            }
        }
        else
        {
            query.add(worklist.queryFindInstances(3, matchingKeys));
            instanceCount += query.get(query.size() - 1).size();
        }
        // With zero series there is nothing to download, so the dialog is closed.
        seriesCount = query.size();
        if (seriesCount == 0)
        {
            progress.dispose();
            return;
        }

        // Downloading runs off the caller, which returns at once while the dialog stays open.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // The title shows the instance total computed above.
                progress.setTitle("Fazendo Downloads de " + instanceCount + " imagens");
                List<Map<DicomObject, File>> estudoStrutura = new ArrayList<>();
                for (int i = 0; i < query.size(); i++)
                {
                    Map<DicomObject, File> map = new HashMap<>();
                    for (int j = 0; j < query.get(i).size(); j++)
                    {
                        DicomObject dcm = query.get(i).get(j);
                        // Copies the SOP class UID into the media-storage attribute so each
                        // file-map entry carries it.
                        dcm.putString(Tag.MediaStorageSOPClassUID, null, dcm.getString(Tag.SOPClassUID));
                        // Maps each instance to the local path where storage will place it.
                        map.put(dcm, LyriaViewerStorageService.getPathfromDicom(dcm));
                    }
                    estudoStrutura.add(map);
                }
                // Registers the expected paths, grouped per series, so that the later DICOMDIR
                // load can find them.
                LyriaDicomDirHandler.addFileOnFileMap(estudoStrutura);

                // One thread per series; seriesCount is at least 1 here because of the early
                // return above.
                ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(seriesCount);
                for (int i = 0; i < query.size(); i++)
                {
                    // Only the first instance of each series is fetched here; a series with no
                    // instances is skipped. The remaining files are fetched later by
                    // downloadDicomMissed.
                    if (query.get(i).isEmpty()) continue;
                    final DicomObject dcm = query.get(i).get(0);
                    Runnable r = new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            File file = null;
                            // Allows at most two attempts. After a failed first try, --qnt becomes
                            // 1 and the loop retries. After a second failure it becomes 0 and the
                            // loop stops with file still null.
                            int qnt = 2;
                            do
                            {
                                file = DownloadFromWadoUtil.wadoDownloadItems(dcm, server);
                            }
                            while(file == null && --qnt > 0);
                        }
                    };
                    executor.submit(r);
                }
                // shutdown stops new submissions; the empty loop then spins on this thread until
                // every download task has ended.
                executor.shutdown();
                while (!executor.isTerminated())
                {

                }
                // Reloads from the DICOMDIR on a new thread; that load then starts the download
                // pass for the remaining files.
                new Thread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        try
                        {
                            GUIViewerSeriesPanel.this.retrieveInstancesFromDicomdir(studyIUID);
                        } catch (IOException ex)
                        {
                            java.util.logging.Logger.getLogger(GUIViewerSeriesPanel.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }).start();

            }
        }).start();
    }

    /**
     * Collects every file-set image whose path does not exist as a minimal DicomObject holding its
     * study, series and SOP instance UIDs. All of them are requested in one batch from the server.
     * For example, 5 missing and 2 arriving returns true and triggers a rerun; 0 arriving returns
     * false.
     */
    private boolean downloadDicomMissed()
    {
        List<DicomObject> missedList = new ArrayList<>();
        List<File> missedFiles = new ArrayList<>();
        FileSet fileset = LyriaDicomDirHandler.getStaticFileSet();

        for (int i = 0; i < fileset.getPatientsCount(); i++)
        {
            for (int j = 0; j < fileset.getPatient(i).getStudiesCount(); j++)
            {
                String stdUID = fileset.getPatient(i).getStudy(j).getStudyUID();
                for (int k = 0; k < fileset.getPatient(i).getStudy(j).getSeriesCount(); k++)
                {
                    String sryUID = fileset.getPatient(i).getStudy(j).getSerie(k).getSerieUID();
                    for (int l = 0; l < fileset.getPatient(i).getStudy(j).getSerie(k).getImagesCount(); l++)
                    {
                        FileSet.FileSetImage fsImage = fileset.getPatient(i).getStudy(j).getSerie(k).getImage(l);
                        // The stored path is trimmed before the existence check.
                        File file = new File(fsImage.getImagePath().trim());
                        if (!file.exists())
                        {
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
        // Writes the missing count to standard output.
        System.out.println("Missed:" + missedList.size());
        // The batch is sent even when the list is empty.
        DownloadFromWadoUtil.donwloadWadoFiles(missedList, server, null);
        // Reports whether any missing file arrived, so a pass that fetched nothing ends the loop.
        missedFiles.removeIf(f -> !f.exists());
        return missedFiles.size() != 0;
    }

    /**
     * Fetches one instance over WADO using the three UIDs of dcmRqs and the host and WADO port of
     * the server index. The response is stored through the viewer storage service, and the stored
     * file is returned. A missing response or a storage IOException returns null. GetDicomWado
     * calls this.
     */
    public File wadoDownloadItems( DicomObject dcmRqs)
    {

        Map<String, String> uidMap = new HashMap<String, String>();
        String fsPath = "";
        if (!uidMap.containsKey(dcmRqs.getString(Tag.StudyInstanceUID)))
        {
            uidMap.put(dcmRqs.getString(Tag.StudyInstanceUID), UIDUtils.createUID());
        }

        if (!uidMap.containsKey(dcmRqs.getString(Tag.SeriesInstanceUID)))
        {
            uidMap.put(dcmRqs.getString(Tag.SeriesInstanceUID), UIDUtils.createUID());
        }

        if (!uidMap.containsKey(dcmRqs.getString(Tag.SOPInstanceUID)))
        {
            uidMap.put(dcmRqs.getString(Tag.SOPInstanceUID), UIDUtils.createUID());
        }

        String euid = dcmRqs.getString(Tag.StudyInstanceUID);
        String suid = dcmRqs.getString(Tag.SeriesInstanceUID);
        int seriesCount = dcmRqs.getInt(Tag.SeriesNumber);
        String iuid = dcmRqs.getString(Tag.SOPInstanceUID);
        // Host and port are concatenated into the format string, and the three %s slots take the
        // study, series and object UIDs in that order.
        String uri = String.format("http://" + LyriaSourceAEs.getHostname(server) + ":" + LyriaSourceAEs.getWadoPort(server)
                + "/lyriaViewer-web/wado?requestType=WADO&studyUID=%s&seriesUID=%s&objectUID=%s&contentType=application/dicom", euid, suid, iuid);
        DicomObject dcm = DicomUtils.dicomHttpRequest(uri);
        if (dcm != null)
        {
            try
            {
                seriesCount = dcm.getInt(Tag.SeriesNumber);

                // Save dicom
                fsPath = LyriaViewerStorageService.storeDicomInstance(dcm, true);
            
                // The File points at the path that storeDicomInstance reported.
                return new File(fsPath);
            } catch (IOException ex)
            {
                java.util.logging.Logger.getLogger(GUIViewerSeriesPanel.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return null;
    }

    /**
     * Adds series images from server
     */
    public void retrieveInstancesFromPACS(final String studyUID) throws IOException
    {
        // Kept for sendCMoveRequest, which builds its query from this field.
        this.studyIUID = studyUID;

        progress = new GUIInProgress(LyriaLanguage.getString("lyria.gui.GUIViewerSeriesPanel.progress.loading"));
        // The retrieval, the dialog close and the DICOMDIR reload run in that order on one
        // background thread.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                sendCMoveRequest();
                progress.dispose();
                try
                {
                    retrieveInstancesFromDicomdir(studyUID);
                } catch (IOException ex)
                {
                    java.util.logging.Logger.getLogger(GUIViewerSeriesPanel.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }).start();
        // The caller pauses one second after starting the thread.
        ThreadUtils.sleep(1000);

    }

    public void retrieveInstancesFromDatabase(String studyUID)
    {
        // Records the study and opens a progress dialog; the caller then pauses for one second.
        this.studyIUID = studyUID;
        progress = new GUIInProgress(LyriaLanguage.getString("lyria.gui.GUIViewerSeriesPanel.progress.loading"));

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
            }
        }).start();
        ThreadUtils.sleep(1000);
    }

    /**
     * Adds series images from the given DICOMDIR study
     */
    public void retrieveInstancesFromDicomdir(String studyUID, FileSet.FileSetStudy fs)
    {
        try
        {
            // Stored so that getFileSetStudy returns the study currently shown.
            fileset = fs;
            studyIUID = studyUID;

            // An existing dialog, such as one passed through setProgress, is retitled rather than
            // replaced.
            if (this.progress != null)
            {
                progress.setTitle(LyriaLanguage.getString("lyria.gui.GUIImport.importing"));
            }
            else
            {
                progress = new GUIInProgress(LyriaLanguage.getString("lyria.gui.GUIImport.importing"));
            }

            // Blocks until every button is filled and the auto-load of the first series has run.
            this.getInstancesFromDicomdir(fileset);

        } catch (InterruptedException ex)
        {
            // The dialog shows the last message stored by showErrorMessage.
            progress.dispose();
            GUIMessageDlg.showErrorMessage(GUIViewerSeriesPanel.this, errorMessage);
            java.util.logging.Logger.getLogger(GUIViewerSeriesPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public FileSet.FileSetStudy getFileSetStudy()
    {
        return fileset;
    }

    /**
     * Displays first series in the list
     */
    public void displayFirstSeries()
    {
        // The millisecond time truncated to int serves as both the event id and the command
        // suffix.
        int id = (int) System.currentTimeMillis();

        ActionEvent e = null;
        SeriesButton b = null;

        // get(0) throws when the pool is empty, so at least one series must exist.
        b = buttonPool.get(0);
        e = new ActionEvent(b, id, "FirstButton-" + (id));
        // Dispatched directly on this thread rather than through a click.
        actionPerformed(e);

        // The second series is shown only when the opening layout has room for it (more than two
        // series) and once its button has been filled with a study UID. Both synthetic commands
        // lack "loading", so each notification carries "replace".
        if (buttonPool.size() > 2 && buttonPool.get(1).getStudyInstanceUID() != null)
        {
            // A fresh id, which may equal the first when both calls fall in the same millisecond.
            id = (int) System.currentTimeMillis();
            b = buttonPool.get(1);
            e = new ActionEvent(b, id, "SecondButton-" + (id));
            actionPerformed(e);

        }
    }

    private void showErrorMessage(String message)
    {
        // The message goes through a field, so a later call before the Swing thread runs replaces
        // the text shown.
        errorMessage = message;
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                // Shown on the Swing thread with no parent component.
                GUIMessageDlg.showErrorMessage(null, errorMessage);
            }
        });
    }

    /**
     * Queries the study's series, then moves each series to this application through one Q/R
     * service, with the storage service receiving the instances. Each series gets its own listen,
     * open, query, move, close and stop cycle. The first failure ends the loop as an IOException,
     * which the handler at the end turns into a closed dialog, a log entry and an error dialog.
     */
    private void sendCMoveRequest()
    {
        try
        {
            DicomJList worklist = new DicomJList();
            worklist.setLocalDicomConnection(LyriaAE.getAE(), LyriaAE.getHostname(), LyriaAE.getPort());
            worklist.setRemoteDicomConnection(LyriaSourceAEs.getAE(server), LyriaSourceAEs.getHostname(server), LyriaSourceAEs.getPort(server));
            worklist.setDatabaseQuery(false);
            worklist.setProgressBar(progress);
            List<DicomObject> query = new ArrayList<>();
            List<List<DicomObject>> list = new ArrayList<>();
            String[] matchingKeys =
            {
                "", ""
            };

            matchingKeys[0] = "StudyInstanceUID";
            matchingKeys[1] = studyIUID;
            // Both counters restart, so the progress title and the loader indexes count from zero
            // for this retrieval.
            instanceCount = 0;
            loadingIndex = 0;

            if (matchingKeys.length != 2)
            {
                return;
            }

            List<DicomObject> queryS = worklist.queryFindInstances(2, matchingKeys);

            // A null series list skips the transfer and falls through to closing the dialog.
            if (queryS != null)
            {
                seriesCount = queryS.size();

                remoteAET = LyriaSourceAEs.getAE(server);
                remoteHost = LyriaSourceAEs.getHostname(server);
                remotePort = LyriaSourceAEs.getPort(server);
                // The title starts at [0/N], where N is the series count.
                progress.setTitle(LyriaLanguage.getString("lyria.gui.GUIViewerSeriesPanel.progress.loading") + "[" + 0 + "/" + seriesCount + "]");
                CQueryRetrieveSCUService service = new CQueryRetrieveSCUService(LyriaAE.getAE());
                // The service's log messages arrive through handleNotification and are forwarded
                // to the GUI log.
                service.addLogListener(this);
                service.setLocalHost(LyriaAE.getHostname());
                service.setLocalPort(LyriaAE.getPort());
                // The move destination is the local AE, so the remote sends the instances to this
                // application's own listener at the local host and port.
                service.setMoveDestination(LyriaAE.getAE());
                service.setCalledAET(remoteAET, false);
                service.setRemoteHost(remoteHost);
                service.setRemotePort(remotePort);

                // Receives the instances the remote pushes during the move.
                LyriaViewerStorageService storageService = new LyriaViewerStorageService(ServicesUID.STORE_CUIDS);
                service.registerStorageService(storageService);
                for (int i = 0; i < queryS.size(); i++)
                {
                    // Shows how many series have finished so far, read without incrementing.
                    progress.setTitle(LyriaLanguage.getString("lyria.gui.GUIViewerSeriesPanel.progress.loading") + "[" + loadingIndex(false) + "/" + seriesCount + "]");
                    final DicomObject dcm = queryS.get(i);
                    matchingKeys = new String[4];
                    matchingKeys[0] = "StudyInstanceUID";
                    matchingKeys[1] = dcm.getString(Tag.StudyInstanceUID);
                    matchingKeys[2] = "SeriesInstanceUID";
                    matchingKeys[3] = dcm.getString(Tag.SeriesInstanceUID);
                    // The fields track the series in progress, and the loader check below compares
                    // studyIUID against the pool.
                    studyIUID = dcm.getString(Tag.StudyInstanceUID);
                    seriesIUID = dcm.getString(Tag.SeriesInstanceUID);
                    ArrayList<String> keys = new ArrayList<>();
                    keys.add("StudyInstanceUID");
                    keys.add(studyIUID);
                    keys.add("SeriesInstanceUID");
                    keys.add(seriesIUID);
                    
                    // Uses the same level number as the series query above, with keys narrowed to
                    // one series.
                    service.setQueryLevel(2);
                    service.addMatchingKeys(keys.toArray());
                    service.configureTransferCapability();
                    boolean opened = false;
                    
                    try
                    {
                        try
                        {
                            // A BindException from an already bound port is ignored and the
                            // retrieval goes on.
                            service.startListening();
                        } catch (BindException e)
                        {
                            // No Action required
                        }
                        GUILog.log("[Q/R Service] Service started listening");

                        service.open();
                        // The flag records that an association is open, so the error path releases
                        // it only when needed.
                        opened = true;
                        GUILog.log("[Q/R Service] Connected to [" + service.getCalledAET() + "@" + service.getRemoteHost() + ":" + service.getRemotePort() + "]");

                        Vector<DicomObject> items = service.query();
                        // Every item the query returned is passed to the move.
                        service.move(items);

                        // The association is released and the listener stopped after each series,
                        // so the next iteration starts fresh.
                        service.close();
                        opened = false;
                        GUILog.log("[Q/R Service] Released connection to [" + service.getCalledAET() + "]");

                        service.stopListening();
                        GUILog.log("[Q/R Service] Service stopped listening");

                    } catch (Exception e)
                    {
                        // Cleanup closes the association only if open succeeded, always stops the
                        // listener, and rethrows with the original message.
                        if (opened)
                        {
                            try
                            {
                                service.close();
                            } catch (Exception ce)
                            {
                                log.error("Error releasing connection", ce);
                            }
                        }
                        service.stopListening();
                        throw new IOException("Error performing Q/R. " + e.getMessage());
                    }

                    // The shared counter advances once per retrieved series. It is shared with
                    // getInstancesFromDicomdir and reset at the start of each retrieval. Only
                    // the first two series start a loader for pool index localIndex, after a
                    // 500 ms pause, and only when that button already holds this study.
                    final int localIndex = loadingIndex(true) - 1;
                    ThreadUtils.sleep(500);
                    if (localIndex <= 1 && buttonPool != null && buttonPool.size() > localIndex
                            && studyIUID.equals(buttonPool.get(localIndex).getStudyInstanceUID()))
                    {
                        SeriesButtonLoader loader = new SeriesButtonLoader(localIndex);                         
                        loader.start();
                    }
                }
            }
            // Closes the dialog after all series are moved or when the query returned null.
            progress.dispose();
        } catch (IOException e)
        {
            // Closes the dialog, logs the error and shows it to the user on the Swing thread.
            progress.dispose();
            log.error("Error accessing files AET", e);
            GUILog.log("[Q/R Service] Error! Retrieve failed.\n" + e.getMessage());
            showErrorMessage(LyriaLanguage.getString("lyria.gui.GUIViewerSeriesPanel.messageDialog.errorAccessingFilesAET") + "\n" + e.getMessage());
        }
    }
    
    private void getInstancesFromDicomdir(FileSet.FileSetStudy fs) throws InterruptedException 
    {
        FileSet.FileSetStudy fsStudy = fs;
        // The series count, counter reset and study UID all come from the file set, replacing the
        // values a retrieval left.
        seriesCount = fsStudy.getSeriesCount();
        loadingIndex = 0;
        studyIUID = fsStudy.getStudyUID();
        // There is one thread per series, at least one, and the pool is sized before any task
        // runs.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(Math.max(1, seriesCount));
        // The pool must exist before any task runs, because createNewSeriesButton takes its button
        // from it.
        this.createButtonPool(seriesCount);
        // Buttons are indexed by loop position (the file set's series order). An exception in a
        // task, like a NumberFormatException from a non-numeric series number, is logged by the
        // task itself.
        for(int i=0; i < seriesCount; i++)
        {            
            // After the loop this holds the last series' UID.
            seriesIUID = fsStudy.getSerie(i).getSerieUID();
            final FileSet.FileSetSerie fss = fsStudy.getSerie(i);
            // Copied into a final local so the lambda can capture it; the button number is count +
            // 1 because createNewSeriesButton subtracts one.
            final int count = i;
            executor.submit(() ->
            {
                // The title shows how many series tasks have started, through the synchronized
                // counter.
                progress.setTitle("Starting series...[" + loadingIndex(true) + "/" + seriesCount + "]");
                try
                {
                    createNewSeriesButton(studyIUID, fss, count + 1);
                } catch (IOException | RuntimeException ex)
                {
                    java.util.logging.Logger.getLogger(GUIViewerSeriesPanel.class.getName()).log(Level.SEVERE, null, ex);
                }
            });
        }
        // The empty loop spins until every button task has finished, so the loaders below see
        // filled buttons.
        executor.shutdown();
        while (!executor.isTerminated())
        {         
        } 
        // The series the opening layout has room for (the viewer opens more than two series in
        // 1x2, fewer in 1x1) load automatically as pool indexes 0 and 1, one after the other on
        // this thread, before displayFirstSeries. The loader sends a "loading" command, so these
        // series are not replaced.
        for (int i = 0; i < (seriesCount > 2 ? 2 : 1); i++)
        {
            // run() is called directly, so each load happens on this thread rather than through
            // start().
            new SeriesButtonLoader(i).run();
        }
    }
    
    /**
     * Fills and loads a single series. index serves both as the file-set series position and as
     * the one-based button number: index 2 fills pool slot 1 from getSerie(2), and then, because 2
     * <= 2, starts a loader for slot 1.
     */
    private void getSerieFromDicomdir(FileSet.FileSetStudy fs, int index) throws InterruptedException
    {
        FileSet.FileSetStudy fsStudy = fs;
        studyIUID = fsStudy.getStudyUID();
        // The pool is sized to the full series count although only one task is submitted.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(fs.getSeriesCount());
        seriesIUID = fsStudy.getSerie(index).getSerieUID();
        // The title shows the index against the current seriesCount.
        progress.setTitle("Loading...[" + index + "/" + seriesCount + "]");
        final FileSet.FileSetSerie fss = fsStudy.getSerie(index);
            executor.submit(() ->
            {
            try
            {
                createNewSeriesButton(studyIUID, fss, index);
                if(index <= 2)
                {
                    SeriesButtonLoader loader = new SeriesButtonLoader(index - 1);                         
                    loader.start();
                }
            } catch (IOException ex)
            {
                java.util.logging.Logger.getLogger(GUIViewerSeriesPanel.class.getName()).log(Level.SEVERE, null, ex);
            }
        });        
        executor.shutdown();
        while (!executor.isTerminated())
        {}        
    }
    
    /**
     * Fills pool button buttonIndex-1 with a thumbnail and a two-line label for the given series.
     * The thumbnail is read from the first image's file when its type is "IMAGE" and the file
     * exists; otherwise it is a drawn black square with the type text. A series number that is not
     * numeric throws NumberFormatException.
     */
    private void createNewSeriesButton(String stdUID, FileSet.FileSetSerie fs, int buttonIndex) throws IOException
    {
        FileSet.FileSetSerie fsSerie = fs;
        BufferedImage image = null;
        int qtdImg = fs.getImagesCount();
        int numSer = Integer.parseInt(fs.getSerieNumber());
        // Reads the first image, so the series must contain at least one image.
        String instanceType = fs.getImage(0).getInstanceType();
        File file = new File(fs.getImage(0).getImagePath());
        if(instanceType.equals("IMAGE") && file.exists())
        {
            image = ImageIO.read(file);
        }
        else
        {
            // placeholder thumbnail showing the instance type
            image = new BufferedImage(256, 256, BufferedImage.TYPE_BYTE_GRAY);
            Graphics2D g = (Graphics2D) image.getGraphics();
            g.setColor(Color.black);
            g.setFont(new Font("Arial", Font.BOLD, 14));
            g.fillRect(0, 0, 256, 256);
            g.setColor(Color.white);
            g.drawString(instanceType, 10, 30);
        }
        // Scaled to 100 by 100 to fit inside the 104 by 145 button, with room left for the label
        // below.
        Image icon = image.getScaledInstance(100, 100, Image.SCALE_DEFAULT);
        // buttonIndex is one-based, so 1 fills pool slot 0.
        SeriesButton b = buttonPool.get(buttonIndex-1);
        b.addActionListener(this);
        b.setStudyInstanceUID(stdUID);
        b.setSeriesInstanceUID(fsSerie.getSerieUID());
        b.setIcon(new ImageIcon(icon));        
        String series = LyriaLanguage.getString("lyria.gui.GUIViewerSeriesPanel.series");
        // The label uses HTML for two lines; for example series 3 with 120 images gives the
        // localized series word and 3, with Frames(120) below.
        b.setText("<html>" + series + " " + numSer + "<br>" + "Frames(" + qtdImg + ")</html>");
        b.setHorizontalTextPosition(SwingConstants.CENTER);
        b.setVerticalTextPosition(SwingConstants.BOTTOM);
        // Revalidation lets the panel lay out the updated icon and text.
        buttonPanel.revalidate();
    }
    
    /**
     * Same filling as the overload above, but from explicit values; it always reads the thumbnail
     * from filePath.
     */
    private void createNewSeriesButton(String stdUID, String serieUID, String filePath, int numSer, int qtdImg, int buttonIndex) throws IOException
    {
        BufferedImage image = null;
        image = ImageIO.read(new File(filePath));

        Image icon = image.getScaledInstance(100, 100, Image.SCALE_DEFAULT);
        SeriesButton b = buttonPool.get(buttonIndex-1);
        b.addActionListener(this);
        b.setStudyInstanceUID(stdUID);
        b.setSeriesInstanceUID(serieUID);
        b.setIcon(new ImageIcon(icon));

        String series = LyriaLanguage.getString("lyria.gui.GUIViewerSeriesPanel.series");
        b.setText("<html>" + series + " " + numSer + "<br>" + "Frames(" + qtdImg + ")</html>");

        b.setHorizontalTextPosition(SwingConstants.CENTER);
        b.setVerticalTextPosition(SwingConstants.BOTTOM);
        buttonPanel.revalidate();

    }

    /**
     * Removes every old button and builds seriesCount empty ones. Buttons are added in order, so
     * pool index and on-screen position match. It also allocates one instance counter per button.
     */
    private void createButtonPool(int seriesCount)
    {
        buttonPanel.removeAll();
        buttonPool = new Vector<>();
        serieInstaceCount = new int[seriesCount][1];
        for (int i = 0; i < seriesCount; i++)
        {
            SeriesButton b = new SeriesButton();
            // Every button gets the same 104 by 145 size, which leaves room for the 100-pixel icon
            // plus the label.
            b.setPreferredSize(new Dimension(104, 145));
            buttonPool.add(b);
            buttonPanel.add(b);
        }
    }
    
    /**
     * The argument is a one-based button number and is also shown as the series number. The
     * counter is post-incremented, so the first call shows Frames(0), the second Frames(1), and so
     * on.
     */
    public void setSerieInstanceCount(int seriesCount)
    {
        SeriesButton b = buttonPool.get(seriesCount-1);
        String series = LyriaLanguage.getString("lyria.gui.GUIViewerSeriesPanel.series");
        b.setText("<html>" + series + " " + seriesCount + " <br>" + "Frames(" + serieInstaceCount[seriesCount-1][0]++ + ")</html>");
        b.revalidate();
    }
 
    /**
     * A button that carries the study and series UIDs it loads. Both stay null until
     * createNewSeriesButton fills them, and handleNotification and displayFirstSeries treat null
     * as "not filled yet".
     */
    private class SeriesButton extends JButton
    {

        private static final long serialVersionUID = 1L;
        private String studyInstanceUID = null;
        private String seriesInstanceUID = null;

        /**
         * Creates a instance of SeriesButton object
         */
        public SeriesButton()
        {
        }

        /**
         * Sets Study Instance UID of the button control
         *
         * @param iuid Study Instance UID
         */
        public void setStudyInstanceUID(String iuid)
        {
            studyInstanceUID = iuid;
        }

        /**
         * Gets Study Instance UID of the button control
         *
         * @return String value of Study Instance UID
         */
        public String getStudyInstanceUID()
        {
            return studyInstanceUID;
        }

        /**
         * Sets Series Instance UID of the button control
         *
         * @param iuid Series Instance UID
         */
        public void setSeriesInstanceUID(String iuid)
        {
            seriesInstanceUID = iuid;
        }

        /**
         * Gets Series Instance UID of the button control
         *
         * @return String value of Series Instance UID
         */
        public String getSeriesInstanceUID()
        {
            return seriesInstanceUID;
        }

    }
    
    /**
     * Triggers a load of one pool slot through actionPerformed, with a command containing
     * "loading", so the resulting notification omits "replace".
     */
    private class SeriesButtonLoader implements Runnable
    {

        /**
         * Zero-based pool index.
         */
        private int loadIndex;

        public SeriesButtonLoader(int index)
        {
            loadIndex = index;
        }

        /**
         * Runs on a new thread. getInstancesFromDicomdir calls run() directly instead, to load
         * synchronously.
         */
        public void start()
        {
            new Thread(this).start();
        }

        @Override
        public void run()
        {
            int id = (int) System.currentTimeMillis();
            // An index beyond the pool is ignored.
            if(buttonPool.size() > this.loadIndex)
            {                    
                SeriesButton b = buttonPool.get(this.loadIndex);
                // The command is "series-button-<id>-loading", where "loading" sits past position
                // 0.
                ActionEvent e = new ActionEvent(b, id, "series-button-" + id + "-loading");
                actionPerformed(e);
            }
        }
    }
    
    /**
     * Returns the count set by the last query or file-set load.
     */
    public int getSeriesCount(){
        return this.seriesCount;
    }
    
    /**
     * Must be called before a WADO or PACS retrieval for that retrieval to use a source other than
     * index 0.
     */
    public void setServerIndex(int index)
    {
        server = index;
    }
    
    /**
     * A dialog set here is retitled, not replaced, by the DICOMDIR load. The WADO, PACS and
     * database paths create their own.
     */
    public void setProgress(GUIInProgress progress)
    {
        this.progress = progress;
    }
    
    /**
     * Downloads one instance through wadoDownloadItems, updates the progress title with the
     * position it was built with, and returns the requested object's instance number. Its own
     * loadingIndex and instanceCount fields hide the outer ones.
     */
    public class GetDicomWado implements Callable<Integer>
    {
        int loadingIndex;
        int instanceCount;
        DicomObject dcmObj;

        
        public GetDicomWado(DicomObject dcmObj, int loadingIndex, int instanceCount)
        {
            this.loadingIndex = loadingIndex;
            this.instanceCount = instanceCount;
            this.dcmObj = dcmObj;
        }

        @Override
        public Integer call() throws Exception 
        {
            wadoDownloadItems(dcmObj);
            // The progress text and "position/total" are joined with no separator.
            progress.setTitle(LyriaLanguage.getString("lyria.gui.GUIViewerSeriesPanel.progress.loading") + "" + loadingIndex + "/" + instanceCount);
            // The instance number comes from the request object, not from the downloaded one.
            return dcmObj.getInt(Tag.InstanceNumber);
        }
    
    }

}
