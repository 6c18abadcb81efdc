/*
 * Rewrites chosen header tags across every image of one study. setTagsToModify stores the study
 * UID and the paired tag and value vectors, and modify must run after it. modify then reads the
 * study's image paths from the DICOMDIR file set on a background thread, writes each value into
 * each file in place, and reports the outcome through a notification sent on the Swing event
 * thread.
 */
package br.com.jalnomex.lyria.viewer.service;

import br.com.sellefen.lyria.dvd.GUIInProgress;
import br.com.sellefen.lyria.dvd.GUIMessageDlg;
import br.com.jalnomex.lyria.config.LyriaLanguage;
import br.com.jalnomex.lyria.dicom.utils.DicomUtils;
import br.com.jalnomex.lyria.dicom.utils.LyriaDicomDirHandler;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Vector;

import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationListener;
import javax.swing.SwingUtilities;

import org.dcm4che2.data.DicomObject;

public class LyriaModifyService {
    private NotificationBroadcasterSupport broadcaster;
    private Notification notification;
    private GUIInProgress progress;
    private int studyPK;
    private String studyUID;
    /**
     * Paired with newValues by index, so the tag at index i gets the value at index i. newValues
     * must be at least as long as this vector, or Vector.get throws for the missing index.
     */
    private Vector<Integer> tagsToModify;
    private Vector<String> newValues;    
    private Vector<File> files;
    
    public LyriaModifyService() {
        studyPK = -1;
        studyUID = null;
        tagsToModify = new Vector<Integer>(1, 1);
        newValues = new Vector<String>(1, 1);
        files = new Vector<File>(1, 1);
        broadcaster = new NotificationBroadcasterSupport();
    }
    
    /**
     * The caller's vectors are kept as given, not copied, so later changes the caller makes to
     * them are seen here.
     */
    public void setTagsToModify(String studyUID, Vector<Integer> tags, Vector<String> values) {
       this.studyUID = studyUID;
       this.tagsToModify = tags;
       this.newValues = values;
    }
    
    public void addNotificationListener(NotificationListener listener) {
        broadcaster.addNotificationListener(listener, null, null);
    }

    public void sendNotification(final String message) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // The notification's source is this Runnable, not the service.
                notification = new Notification("modify#service", this, System.currentTimeMillis(), message);
                broadcaster.sendNotification(notification);
                // Any message containing "error" shows the error dialog after the broadcast; every
                // other message, info and done included, shows the success dialog.
                if(message.contains("error")) {
                    // Only the text after the first ';' is shown, so "error;No files for study
                    // [x]" shows "No files for study [x]". With no ';' indexOf returns -1 and the
                    // whole message is shown.
                    GUIMessageDlg.showErrorMessage(null ,LyriaLanguage.getString("lyria.gui.GUIPreview.messageDialog.errorUpdateHeader") +  ": " + message.substring(message.indexOf(';') + 1));                   
                } else {
                    GUIMessageDlg.showInformationMessage(null, LyriaLanguage.getString("lyria.gui.GUIPreview.messageDialog.headerUpdateSuccess"));                    
                }        
            }
        });
    }

    public void modify() throws IOException, ParseException {
        System.out.println("[Modify Service] Starting...");
        // The file list is emptied at the start of each run so files from a previous run are not
        // carried over.
        files.clear();
        progress = new GUIInProgress(LyriaLanguage.getString("lyria.gui.GUIPreview.progress.loading"));
        progress.setTitle("Modificando Cabeçalho...");
        // modify returns as soon as the thread starts, and the outcome arrives only as a
        // "done;modify" or "error;..." notification.
        new Thread(new Runnable() {
            public void run() {
                // The study's files are those the archive's DICOMDIR lists for it.
                FileSet.FileSetStudy study = LyriaDicomDirHandler.getFileSetStudy(studyUID);
                // A null study adds no files, so the empty-list check below reports it as an
                // error.
                for (int i = 0; study != null && i < study.getSeriesCount(); i++) {
                    FileSet.FileSetSerie serie = study.getSerie(i);
                    for (int j = 0; j < serie.getImagesCount(); j++)
                        files.add(new File(serie.getImage(j).getImagePath()));
                }
                try {
                    if (files.isEmpty())
                        throw new IOException("No files for study [" + studyUID + "]");
                    // The first IOException ends the loop, and files already rewritten keep their
                    // new values.
                    for (File file : files) {
                        DicomObject dcm = DicomUtils.getDicomObject(file);
                        for (int i = 0; i < tagsToModify.size(); i++)
                            dcm.putString(tagsToModify.get(i), null, newValues.get(i));
                        // The modified object overwrites the original file at the same path.
                        DicomUtils.writeDicomObject(dcm, file);
                    }
                    progress.dispose();
                    sendNotification("done;modify");
                } catch (IOException e) {
                    // The progress dialog is disposed on both the success path and the error path,
                    // so it never stays open after a run.
                    progress.dispose();
                    sendNotification("error;" + e.getMessage());
                }
            }
        }).start();
    }
    
    private void updateDatabase() throws IOException {
        
    }
}
