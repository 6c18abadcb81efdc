/*
 * Fetches a study from a remote DICOM source in stages: a series-level query by study UID, an
 * instance-level query for each series, and registration of each instance's expected local path
 * with LyriaDicomDirHandler. HTTP WADO downloads then run on a pool of ten threads.
 * retrieveInstancesFromWado does all of this on its own thread and reports progress in a
 * GUIInProgress dialog. When a listener is set, it calls addedDicomSeries, started and ended in
 * that order. donwloadWadoFiles downloads a given list on the caller's thread, and both use
 * wadoDownloadItems, which stores each fetched object and returns its file.
 */
package br.com.jalnomex.lyria.utils;

import br.com.sellefen.lyria.dvd.GUIInProgress;
import br.com.sellefen.lyria.dvd.GUIStatusBar;
import br.com.sellefen.lyria.dvd.GUIViewerSeriesPanel;
import br.com.jalnomex.lyria.config.LyriaAE;
import br.com.jalnomex.lyria.config.LyriaLanguage;
import br.com.jalnomex.lyria.config.LyriaSourceAEs;
import br.com.jalnomex.lyria.dicom.utils.DicomUtils;
import br.com.jalnomex.lyria.dicom.utils.LyriaDicomDirHandler;
import br.com.jalnomex.lyria.gui.custom.DicomJList;
import br.com.jalnomex.lyria.viewer.dicom.LyriaViewerStorageService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.util.UIDUtils;

public class DownloadFromWadoUtil {

    /**
     * Index into LyriaSourceAEs that selects the remote host, port and WADO port.
     */
    private int server;
    private GUIInProgress progress;

    /**
     * Shared by the download tasks of one retrieveInstancesFromWado call: the total shown in the
     * progress text and the count of finished tasks.
     */
    private int instanceCount = 0;
    private int loadingIndex = 0;

    public interface DownloadListening {
        void started(String studyIUID);
        void stoped(String studyIUID);
        void addedDicomSeries(List<DicomObject> objects);
        void ended(String studyIUID);
    }
    private DownloadListening downloadListener;

    public DownloadFromWadoUtil(int server) {
        this.server = server;
    }

    public void setDownloadListener(DownloadListening downloadListener) {
        this.downloadListener = downloadListener;
    }

    /**
     * Returns at once, because all querying and downloading happens on a new thread; callers learn
     * of completion through the listener's ended callback.
     */
    public void retrieveInstancesFromWado(String studyIUID) throws IOException, InterruptedException {
        progress = new GUIInProgress(LyriaLanguage.getString("lyria.gui.GUISearchPanel.messageDialog.queryAndView"));
        new Thread(new Runnable() {
            @Override
            public void run() {
                DicomJList worklist = new DicomJList();
                worklist.setLocalDicomConnection(LyriaAE.getAE(), LyriaAE.getHostname(), LyriaAE.getPort());
                worklist.setRemoteDicomConnection(LyriaSourceAEs.getAE(server), LyriaSourceAEs.getHostname(server), LyriaSourceAEs.getPort(server));
                worklist.setDatabaseQuery(false);
                worklist.setProgressBar(progress);

                List<List<DicomObject>> query = new ArrayList<>();
                String[] matchingKeys = {"", ""};
                matchingKeys[0] = "StudyInstanceUID";
                matchingKeys[1] = studyIUID;

                if (matchingKeys.length == 2) {
                    // query level 2: series
                    List<DicomObject> queryS = worklist.queryFindInstances(2, matchingKeys);
                    if (queryS == null || queryS.size() == 0) {
                        JOptionPane.showMessageDialog(progress,
                                LyriaLanguage.getString("lyria.gui.DownloadFromWadoUtil.erro.message"),
                                LyriaLanguage.getString("lyria.gui.DownloadFromWadoUtil.erro.title"), JOptionPane.ERROR_MESSAGE);
                        System.exit(0);
                        return;
                    }

                    if (downloadListener != null) {
                        downloadListener.addedDicomSeries(queryS);
                    }

                    for (int i = 0; i < queryS.size(); i++) {
                        DicomObject dcm = queryS.get(i);
                        // A fresh four-key array for each series narrows the level 3 query to that
                        // study and series.
                        matchingKeys = new String[4];
                        matchingKeys[0] = "StudyInstanceUID";
                        matchingKeys[1] = dcm.getString(Tag.StudyInstanceUID);
                        matchingKeys[2] = "SeriesInstanceUID";
                        matchingKeys[3] = dcm.getString(Tag.SeriesInstanceUID);

                        // query level 3: instances
                        Vector<DicomObject> imgVetor = worklist.queryFindInstances(3,
                                matchingKeys);
                        query.add(imgVetor);
                    }
                } else {
                    Vector<DicomObject> imgVetor = worklist.queryFindInstances(3, matchingKeys);
                    query.add(imgVetor);
                }

                // Orders the per-series lists from fewest to most instances, so smaller series are
                // registered and submitted first.
                Collections.sort(query, (o1, o2) -> Integer.compare(o1.size(), o2.size()));

                if (downloadListener != null) {
                    downloadListener.started(studyIUID);
                }

                List<Map<DicomObject, File>> estudoStrutura = new ArrayList<Map<DicomObject, File>>();
                for (int i = 0; i < query.size(); i++) {
                    Map<DicomObject, File> map = new HashMap<DicomObject, File>();
                    for (int j = 0; j < query.get(i).size(); j++) {
                        DicomObject dcm = query.get(i).get(j);
                        // Writes the SOP class into MediaStorageSOPClassUID of the queried object
                        // itself, before its local path is computed and registered.
                        dcm.putString(Tag.MediaStorageSOPClassUID, null, dcm.getString(Tag.SOPClassUID));
                        map.put(dcm, LyriaViewerStorageService.getPathfromDicom(dcm));
                    }
                    estudoStrutura.add(map);
                }

                LyriaDicomDirHandler.addFileOnFileMap(estudoStrutura);
                progress.setTitle(
                        LyriaLanguage.getString("lyria.gui.GUISearchPanel.messageDialog.queryAndView"));

                // Reset on each call; the total is the number of series lists.
                instanceCount = query.size();
                loadingIndex = 0;
                ThreadPoolExecutor executor =
                        (ThreadPoolExecutor) Executors.newFixedThreadPool(10);
                for (int i = 0; i < query.size(); i++) {
                    // Only the first instance of each series is downloaded. A series with no
                    // instances is skipped.
                    if (query.get(i).isEmpty()) {
                        continue;
                    }
                    final DicomObject dcm = query.get(i).get(0);
                    executor.submit(new Runnable() {

                        @Override
                        public void run() {
                            File file = null;
                            // Allows up to two attempts: qnt starts at 2, a failed first call
                            // makes it 1 and retries, and a failed second call makes it 0 and
                            // stops. The counter below advances whether or not a file was stored.
                            int qnt = 2;
                            do {
                                file = wadoDownloadItems(dcm, server);
                            } while (file == null && --qnt > 0);
                            int index;
                            // Pool threads finish concurrently, so the increment runs under the
                            // outer instance's lock to give each task a distinct index.
                            synchronized (DownloadFromWadoUtil.this) {
                                index = ++loadingIndex;
                            }
                            progress.setString(String.format(
                                    LyriaLanguage.getString("lyria.gui.GUISearchPanel.messageDialog.download"),
                                    index, instanceCount));
                        }
                    });
                }
                // shutdown stops new tasks from being accepted, and the empty loop then polls
                // until every task has finished. This blocks the background thread until then, so
                // the dialog is closed and ended is fired only afterwards.
                executor.shutdown();
                while (!executor.isTerminated()) {}
                progress.dispose();

                if (downloadListener != null) {
                    downloadListener.ended(studyIUID);
                }
            }
        }).start();
    }


    /**
     * Blocks the caller until every item has been tried, and an empty list returns at once.
     * statusBar may be null, in which case no progress is shown.
     */
    public static void donwloadWadoFiles(List<DicomObject> dcmList, int server, GUIStatusBar statusBar) {
        if (dcmList.size() == 0) {
            return;
        }

        ThreadPoolExecutor executor =
                (ThreadPoolExecutor) Executors.newFixedThreadPool(10);

        // Each call counts its own downloads in a local counter.
        final AtomicInteger done = new AtomicInteger();
        for (DicomObject dicom : dcmList) {
            final DicomObject dcm = dicom;
            executor.submit(new Runnable() {

                @Override
                public void run() {
                    File file = null;
                    int qnt = 2;
                    // Same two-attempt retry as in retrieveInstancesFromWado; the k/n message,
                    // such as 3/10, counts finished items, failed ones included.
                    do {
                        file = wadoDownloadItems(dcm, server);
                    } while (file == null && --qnt > 0);

                    if (statusBar != null) {
                        statusBar.setStatusProgressMessage(String.format("%d/%d", done.incrementAndGet(), dcmList.size()));
                    }
                }
            });
        }

        executor.shutdown();
        while (!executor.isTerminated()) {}
    }

    /**
     * Builds a WADO request from the study, series and SOP instance UIDs of dcmRqs, fetches it
     * with DicomUtils.dicomHttpRequest and stores it through LyriaViewerStorageService. Returns
     * the stored file, or null when no object came back or storing threw an IOException, which is
     * logged.
     */
    public static File wadoDownloadItems(DicomObject dcmRqs, int server) {

        Map<String, String> uidMap = new HashMap<String, String>();

        String fsPath = "";
        if (!uidMap.containsKey(dcmRqs.getString(Tag.StudyInstanceUID))) {
            uidMap.put(dcmRqs.getString(Tag.StudyInstanceUID), UIDUtils.createUID());
        }
        if (!uidMap.containsKey(dcmRqs.getString(Tag.SeriesInstanceUID))) {
            uidMap.put(dcmRqs.getString(Tag.SeriesInstanceUID), UIDUtils.createUID());
        }
        if (!uidMap.containsKey(dcmRqs.getString(Tag.SOPInstanceUID))) {
            uidMap.put(dcmRqs.getString(Tag.SOPInstanceUID), UIDUtils.createUID());
        }

        String euid = dcmRqs.getString(Tag.StudyInstanceUID);
        String suid = dcmRqs.getString(Tag.SeriesInstanceUID);
        String iuid = dcmRqs.getString(Tag.SOPInstanceUID);

        // Plain http to the server's hostname on its WADO port, asking for the object as
        // application/dicom.
        String uri = String.format(
                "http://" + LyriaSourceAEs.getHostname(server) + ":" + LyriaSourceAEs.getWadoPort(server) + "/lyriaViewer-web/wado?requestType=WADO&studyUID=%s&seriesUID=%s&objectUID=%s&contentType=application/dicom", euid, suid,
                iuid);

        DicomObject dcm = DicomUtils.dicomHttpRequest(uri);
        if (dcm != null) {
            try {
                fsPath = LyriaViewerStorageService.storeDicomInstance(dcm, true);
                return new File(fsPath);
            } catch (IOException ex) {
                Logger.getLogger(GUIViewerSeriesPanel.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return null;
    }
}
