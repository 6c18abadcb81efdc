/*
 * Imports DICOM files from a folder tree or a DICOMDIR by sending them over a loopback
 * association: the constructor starts a storage SCP on the host and port from LyriaAE, and points
 * a C-STORE SCU at that same address and AE title. A scan fills the shared files vector and
 * registers each SOP class and transfer syntax pair on the SCU; for a folder this is addFile with
 * checkImportantDicomTags, for a DICOMDIR it is the handler's file list. A background thread then
 * processes each queued file: importDirectory sends it, while importDirectory2BD rewrites it in
 * place through importFile. Progress and results reach the GUI through GUILog, a GUIInProgress
 * window and JMX notifications whose messages have the form "kind;text". The volatile holdOn and
 * stopImport flags let the UI pause or abort the worker loop, and every run ends by stopping the
 * SCP and unregistering its storage service.
 */
package br.com.jalnomex.lyria.viewer.service;

import br.com.sellefen.lyria.dvd.GUIInProgress;
import br.com.sellefen.lyria.dvd.GUILog;
import br.com.jalnomex.lyria.config.LyriaAE;
import br.com.jalnomex.lyria.dicom.device.BasicServiceDevice;
import br.com.jalnomex.lyria.dicom.service.CStoreSCUService;
import br.com.jalnomex.lyria.dicom.service.ServicesUID;
import br.com.jalnomex.lyria.dicom.utils.DicomUtils;
import br.com.jalnomex.lyria.dicom.utils.LyriaDicomDirHandler;
import br.com.jalnomex.lyria.utils.ThreadUtils;
import br.com.jalnomex.lyria.viewer.dicom.LyriaViewerStorageService;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.util.Vector;
import java.util.logging.Level;

import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationListener;
import javax.swing.SwingUtilities;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.net.TransferCapability;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LyriaImportService {
    private static Logger log = LoggerFactory.getLogger(LyriaImportService.class);
    private NotificationBroadcasterSupport broadcaster;
    private Notification notification;
    /**
     * Reset at the start of each import and incremented only by the worker thread; callers should
     * read them after the "done;import" notification.
     */
    private int totalImported, totalFailed;
    private File importDir;
    private BasicServiceDevice scp;
    /**
     * Queue of files to process; the scan fills it, the DICOMDIR path replaces it, and it may hold
     * patched copies written under tmp/ in place of originals.
     */
    private Vector<File> files;
    /**
     * Volatile because the UI thread sets these while the worker polls them; isDicomdir chooses
     * between scanning the folder and using the preloaded list, and nothing shown clears it once
     * set.
     */
    private volatile boolean holdOn, stopImport, isDicomdir;
    /**
     * Values written into files that lack patient or study data; importDirectory sets them before
     * its worker scans, so the scan must not run before that call.
     */
    private String missingPatientID, missingPatientName, missingStudyID;
    private LyriaViewerStorageService storageService;
    private CStoreSCUService scu;
    private GUIInProgress progress;
    /**
     * "ALL" disables filtering; any other value must appear as a substring of the file's Modality
     * tag.
     */
    private String modalityFilter;
    /**
     * Built by the DICOMDIR methods; null until one of them succeeds.
     */
    private FileSet fileset;
    
    public LyriaImportService() throws IOException {
        scp = new BasicServiceDevice("LYRIA-IMPSCP");
        storageService = new LyriaViewerStorageService(ServicesUID.STORE_CUIDS);
        scp.getNetworkApplicationEntity().register(storageService);
        scp.setLocalHost(LyriaAE.getHostname());
        scp.setLocalPort(LyriaAE.getPort());
        // One slot for Verification plus one per storage class; with 10 storage classes the array
        // has 11 slots and the loop fills indexes 1 to 10.
        int tcsize = 1+ServicesUID.STORE_CUIDS.length;
        TransferCapability[] transferCap = new TransferCapability[tcsize];
        transferCap[0] = new TransferCapability(UID.VerificationSOPClass, ServicesUID.NATIVE_LE_TS, TransferCapability.SCP);
        int index = 0;
        for(int i = 0; i < ServicesUID.STORE_CUIDS.length; i++) {
            index++;
            transferCap[index] = new TransferCapability(ServicesUID.STORE_CUIDS[i], ServicesUID.NON_RETIRED_LE_TS, TransferCapability.SCP);
        }
        scp.getNetworkApplicationEntity().setTransferCapability(transferCap);
        // A BindException is ignored because the port is taken by an existing listener, so
        // construction goes on and the SCU targets that address.
        try {
            scp.startListening();
        } catch(BindException e) {
            //already created the listener
        } catch(Exception e) {
            // Any other start failure stops the listener and is rethrown as IOException, so the
            // caller gets no half-started service.
            scp.stopListening();
            throw new IOException("Error performing StorageSCP. "+e.getMessage());
        }

        broadcaster = new NotificationBroadcasterSupport();
        // The SCU calls the SCP's own AE title at the same host and port, so each file sent is
        // received by storageService in this process.
        scu = new CStoreSCUService("LYRIA-IMP");
        scu.setCalledAET("LYRIA-IMPSCP", false);
        scu.setRemoteHost(LyriaAE.getHostname());
        scu.setRemotePort(LyriaAE.getPort());
        files = new Vector<File>(1, 1);
        holdOn = false;
        stopImport = false;
        isDicomdir = false;
        modalityFilter = "ALL";
    }

    /**
     * Stops listening on both devices before closing them; an InterruptedException is logged and
     * not rethrown.
     */
    public void stopService() {
        try {
            scu.stopListening();
            scp.stopListening();
            if (scu != null) {
                scu.close();
            }
            if (scp != null) {
                scp.close();
            }
        } catch (InterruptedException ex) {
            java.util.logging.Logger.getLogger(LyriaImportService.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    public void addNotificationListener(NotificationListener listener) {
        broadcaster.addNotificationListener(listener, null, null);
    }

    /**
     * Posted to the Swing event thread so listeners can update components; the sequence number is
     * the current time in ms and the source is the Runnable; messages are "error;…",
     * "info;Imported: path", "info;Failed: path" or "done;import".
     */
    public void sendNotification(final String message) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                notification = new Notification("import#service", this, System.currentTimeMillis(), message);
                broadcaster.sendNotification(notification);
            }
        });
    }

    public int getTotalImported() {
        return totalImported;
    }

    public int getTotalFailed() {
        return totalFailed;
    }

    /**
     * While true, the worker hides the progress window and polls every 500 ms before its next
     * file; a stop request is only seen after this is cleared.
     */
    public void holdOn(boolean enabled) {
        this.holdOn = enabled;
    }

    /**
     * Checked once per file before it is processed, so the file in progress still finishes.
     */
    public void stopImport() {
        this.stopImport = true;
    }

    public void setModalityFilter(String modalityFilter) {
        this.modalityFilter = modalityFilter;
    }

    /**
     * Recursive; a directory whose listFiles returns null adds nothing.
     */
    private void addFile(File file) {
        //file can only be a folder or a dicom image
        if(file.isDirectory()) {
            File[] f = file.listFiles();
            for(int i = 0; f != null && i < f.length; i++)
                addFile(f[i]);
        } else {
            //first make sure its a valid dicom file and contains important tags
            try {
                if(DicomUtils.isDicomFile(file)) {
                    String[] uids = checkImportantDicomTags(file);
                    // An empty SOP class slot means the modality filter rejected the file, which
                    // is skipped without a log entry or transfer capability.
                    if("".equals(uids[0]))
                        return;
                    // Registers the pair read from the original header, even when a patched copy
                    // is queued instead.
                    scu.addTransferCapability(uids[0], uids[1]);
                    //only add the original file if no modified copy was queued
                    if(uids[2].equals(""))
                        files.add(file);
                } else GUILog.log("[Import Service] Invalid Dicom file [" + file.getPath() + "]");
            } catch (IOException e) {
                // Read or write failures are logged and the file is skipped; the scan continues
                // with the next file.
                GUILog.log("[Import Service] Invalid Dicom file [" + file.getPath() + "]");
                log.error("Invalid Dicom file", e);
            }
        }
    }
    
    /**
     * Returns {SOP class UID, transfer syntax UID, marker}, all "" when the filter rejects the
     * file; for example filter "CT" rejects Modality "MR"; the marker becomes "tempFile" when a
     * patched copy was queued.
     */
    private String[] checkImportantDicomTags(File file) throws IOException {
        DicomObject header = DicomUtils.getDicomObject(file, Tag.PixelData);
        String[] uids = new String[]{"","",""};
        if(modalityFilter.equals("ALL") || (header.getString(Tag.Modality) != null && header.getString(Tag.Modality).contains(modalityFilter))){
            uids[0] = header.getString(Tag.SOPClassUID);
            uids[1] = header.getString(Tag.TransferSyntaxUID);
            uids[2] = "";
            //need to update the tag attributes?
            if(header.getString(Tag.PatientID) == null ||
                    header.getString(Tag.PatientName) == null ||
                    header.getString(Tag.StudyID) == null) {
                //yes, so go ahead...
                DicomObject ds = DicomUtils.getDicomObject(file);
                // The full object is read here, since it is rewritten to disk below.
                GUILog.log("[Import Service] Missing patient or study information on file [" + file.getName() + "]");
                log.warn("Missing patient or study information on file [" + file.getName() + "]");
                // Blank values are replaced only when at least one of the three tags was missing
                // from the header: a file with PatientID "  " but name and study ID present is
                // queued unchanged.
                if(ds.getString(Tag.PatientID) == null) {
                     ds.putString(Tag.PatientID, null, missingPatientID);
                } else if(ds.getString(Tag.PatientID).trim().equals(""))
                    ds.putString(Tag.PatientID, null, missingPatientID);
                if(ds.getString(Tag.PatientName) == null) {
                    ds.putString(Tag.PatientName, null, missingPatientName);
                } else if(ds.getString(Tag.PatientName).trim().equals(""))
                    ds.putString(Tag.PatientName, null, missingPatientName);
                if(ds.getString(Tag.StudyID) == null) {
                    ds.putString(Tag.StudyID, null, missingStudyID);
                } else if(ds.getString(Tag.StudyID).trim().equals(""))
                    ds.putString(Tag.StudyID, null, missingStudyID);
                //..now save it in temp...
                File tempDir = new File("tmp/");
                // The copy goes to tmp/ relative to the working directory; the time suffix
                // separates copies of same-named files from different folders.
                File tempFile = new File(tempDir, file.getName()+"_"+System.currentTimeMillis()+".dcm");
                DicomUtils.writeDicomObject(ds, tempFile);
                //..and flag it to be imported instead of the other file
                uids[2] = "tempFile";
                // The copy, not the original, is imported; addFile then skips the original because
                // the marker is no longer empty.
                files.add(tempFile);
            }
        }//end if modality filter
        return uids;
    }
    
    /**
     * Replaces files with the DICOMDIR's referenced files and then starts the import; the handler
     * is closed in finally even when dump fails, and any failure is reported as an "error;"
     * notification with no import started.
     */
    public void importDicomdir(File directory) {
        isDicomdir = true;
        try{
            LyriaDicomDirHandler dcmdir = new LyriaDicomDirHandler(directory);
            dcmdir.openRO();
            try {
                dcmdir.dump();
                fileset = dcmdir.getFileSet();
                files = dcmdir.getFilesVector();
            } finally {
                dcmdir.close();
            }
            importDirectory(directory);
        } catch (Exception e) {
            System.out.println("ERRO");
            GUILog.log("[Import Service] Error importing DICOMDIR. " + e.getMessage());
            sendNotification("error;" + e.getMessage());
            log.error("Error importing DICOMDIR", e);  
        }
    }

   /**
    * Builds only the fileset for getFileSetStudy, leaving files untouched and starting no import;
    * isDicomdir still becomes true, so a later importDirectory uses the current list instead of
    * scanning.
    */
   public void importDicomdirViewer(File directory) {
        isDicomdir = true;
        try{
            LyriaDicomDirHandler dcmdir = new LyriaDicomDirHandler(directory);
            dcmdir.openRO();
            try {
                dcmdir.dump();
                fileset = dcmdir.getFileSet();
            } finally {
                dcmdir.close();
            }
        } catch (Exception e) {
            System.out.println("ERRO");
            GUILog.log("[Import Service] Error importing DICOMDIR. " + e.getMessage());
            sendNotification("error;" + e.getMessage());
            log.error("Error importing DICOMDIR", e);
        } 
    }

    public void importDirectory(File directory) {
        totalFailed = 0;
        totalImported = 0;
        importDir = directory;
        // Placeholder patient ID: the hex form of the hash of the current time string, at most
        // eight hex digits, shared by every patched file in this run.
        missingPatientID = Integer.toHexString(String.valueOf(System.currentTimeMillis()).hashCode());
        missingPatientName = "ANONYMOUS";
        missingStudyID = "1";
        GUILog.log("[Import Service] Import started...");
        GUILog.log("[Import Service] Importing directory [" + importDir.getPath() + "]");
        // The window is created on the calling thread; the worker then changes its title and
        // visibility.
        progress = new GUIInProgress("Scanning...");
            // Scanning and sending run on a new thread so this call returns at once; completion is
            // signalled by "done;import".
            new Thread(new Runnable() {
                public void run() {
                    //if using dicomdir, add the importable files to the tcs
                    if(isDicomdir) {
                        // DICOMDIR items are only read for their UIDs, without filtering or
                        // patching; an unreadable item is logged but stays in the list and fails
                        // when sent.
                        for(int i = 0; i < files.size(); i++) {
                            try {
                                DicomObject obj = DicomUtils.getDicomObject(files.get(i), Tag.PixelData);
                                scu.addTransferCapability(obj.getString(Tag.SOPClassUID), obj.getString(Tag.TransferSyntaxUID));
                            } catch (IOException e) {
                                GUILog.log("[Import Service] Could not read DICOMDIR item ["+files.get(i).getPath()+"]");
                                log.error("Could not read DICOMDIR item", e);
                            }
                        }
                    } else addFile(importDir);//if not dicomdir, search for files to import
                    // Runs after all pairs are registered and before open, so the association
                    // proposes every pair found.
                    scu.initTransferCapability();

                    try{
                        scu.open();
                        for(int i = 0; i < files.size(); i++) {
                            ThreadUtils.sleep(5);//show the gui
                            progress.setTitle("Importing... ["+(i+1)+"/"+files.size()+"]");
                            if(holdOn) {//pause
                                progress.setVisible(false);
                                while(holdOn) {
                                    ThreadUtils.sleep(500);
                                }
                            } else progress.setVisible(true);//resume
                            // Stopping closes the association and leaves the loop, so the counters
                            // hold partial totals.
                            if(stopImport) {//abort import process
                                scu.close();
                                break;
                            }
                            try {
                                DicomObject response = scu.sendFile(null, files.get(i));
                                // Status 0x0110 (processing failure) counts as failed and 0x0000
                                // as imported; other statuses, such as warnings, count as neither,
                                // so the totals can be less than files.size().
                                if(response.getInt(Tag.Status) == 0x0110) {
                                    totalFailed++;
                                    GUILog.log("[Import Service] Error importing Dicom file ["+files.get(i).getName()+"]. "+response.getString(Tag.ErrorComment));
                                    sendNotification("info;Failed: "+files.get(i).getPath());
                                }
                                if(response.getInt(Tag.Status) == 0x0000) {
                                    totalImported++;
                                    GUILog.log("[Import Service] Dicom file imported successfully ["+files.get(i).getName()+"]");
                                    sendNotification("info;Imported: "+files.get(i).getPath());
                                }
                            } catch(Exception e) {
                                // A failure on one file is counted and the loop moves to the next
                                // file.
                                totalFailed++;
                                GUILog.log("[Import Service] Error importing Dicom file ["+files.get(i).getName()+"]. "+e.getMessage());
                                log.error("Error importing Dicom file", e);
                            }
                        }//end for files.size()
                        scu.close();
                    } catch(Exception e) {
                        // Reached when opening the association fails, in which case no file is
                        // counted.
                        GUILog.log("[Import Service] Error importing Dicom file. "+e.getMessage());
                        sendNotification("error;" + e.getMessage());
                        log.error("Error importing Dicom file", e);
                    }
                    GUILog.log("[Import Service] Import finished. ("+totalImported+") successful, ("+totalFailed+") failed");
                    // The SCP stops and its storage service is unregistered after every run,
                    // including failed ones; only the constructor shown here starts it.
                    scp.stopListening();
                    scp.getNetworkApplicationEntity().unregister(storageService);
                    progress.dispose();
                    sendNotification("done;import");
                }
            }).start();
    }

    /**
     * Same flow as importDirectory but with no association: each file goes through importFile,
     * though the scan still registers transfer capabilities on the SCU.
     */
    public void importDirectory2BD(File directory) {
        totalFailed = 0;
        totalImported = 0;
        importDir = directory;
        missingPatientID = Integer.toHexString(String.valueOf(System.currentTimeMillis()).hashCode());
        missingPatientName = "ANONYMOUS";
        missingStudyID = "1";
        GUILog.log("[Import Service] Import started...");
        GUILog.log("[Import Service] Importing directory [" + importDir.getPath() + "]");
        progress = new GUIInProgress("Scanning...");
            new Thread(new Runnable() {
                public void run() {
                    //if using dicomdir, add the importable files to the tcs
                    if(isDicomdir) {
                        for(int i = 0; i < files.size(); i++) {
                            try {
                                DicomObject obj = DicomUtils.getDicomObject(files.get(i), Tag.PixelData);
                                scu.addTransferCapability(obj.getString(Tag.SOPClassUID), obj.getString(Tag.TransferSyntaxUID));
                            } catch (IOException e) {
                                GUILog.log("[Import Service] Could not read DICOMDIR item ["+files.get(i).getPath()+"]");
                                log.error("Could not read DICOMDIR item", e);
                            }
                        }
                    } else addFile(importDir);//if not dicomdir, search for files to import

                    try{
                        for(int i = 0; i < files.size(); i++) {
                            ThreadUtils.sleep(5);//show the gui
                            progress.setTitle("Importing... ["+(i+1)+"/"+files.size()+"]");
                            if(holdOn) {//pause
                                progress.setVisible(false);
                                while(holdOn) {
                                    ThreadUtils.sleep(500);
                                }
                            } else progress.setVisible(true);//resume
                            if(stopImport) {//abort import process
                                // No association was opened, so the loop simply ends.
                                break;
                            }
                            try {
                                int response = importFile(files.get(i));
                                // 272 is 0x0110, which importFile returns when reading or writing
                                // fails; other values count as neither imported nor failed.
                                if(response == 272) {
                                    totalFailed++;
                                    GUILog.log("[Import Service] Error importing Dicom file ["+files.get(i).getName()+"]. erro de leitura do arquivo");
                                    sendNotification("info;Failed: "+files.get(i).getPath());
                                }
                                if(response == 277) {
                                    totalFailed++;
                                    GUILog.log("[Import Service] Error importing Dicom file ["+files.get(i).getName()+"]. erro ao inserir no banco de dados");
                                    sendNotification("info;Failed: "+files.get(i).getPath());
                                }
                                if(response == 0) {
                                    totalImported++;
                                    GUILog.log("[Import Service] Dicom file imported successfully ["+files.get(i).getName()+"]");
                                    sendNotification("info;Imported: "+files.get(i).getPath());
                                }
                            } catch(Exception e) {
                                totalFailed++;
                                GUILog.log("[Import Service] Error importing Dicom file ["+files.get(i).getName()+"]. "+e.getMessage());
                                log.error("Error importing Dicom file", e);
                            }
                        }//end for files.size()

                    } catch(Exception e) {
                        GUILog.log("[Import Service] Error importing Dicom file. "+e.getMessage());
                        sendNotification("error;" + e.getMessage());
                        log.error("Error importing Dicom file", e);
                    }
                    GUILog.log("[Import Service] Import finished. ("+totalImported+") successful, ("+totalFailed+") failed");
                    scp.stopListening();
                    scp.getNetworkApplicationEntity().unregister(storageService);
                    progress.dispose();
                    sendNotification("done;import");
                }
            }).start();
    }

    public FileSet getFileSet() {
        return fileset;
    }
    
    /**
     * The break leaves only the inner loop, so a match under a later patient replaces an earlier
     * one; the study is then returned only if its first image of its first series is listable or
     * readable, otherwise null, as also when no fileset exists.
     */
    public FileSet.FileSetStudy getFileSetStudy(String studyUID) {
        FileSet.FileSetStudy study = null;
        if (fileset != null) {
            for (int i = 0; i < fileset.getPatientsCount(); i++) {
               for (int j = 0; j < fileset.getPatient(i).getStudiesCount(); j++) {
                   if (studyUID.equals(fileset.getPatient(i).getStudy(j).getStudyUID())) {
                       study = fileset.getPatient(i).getStudy(j);
                       break;
                   }
               }            
            }
            if(study != null) {
                File firstImage = new File(study.getSerie(0).getImage(0).getImagePath());
                if(firstImage.isDirectory() && firstImage.list() == null) {
                    return null;
                } else if (!firstImage.canRead()) {
                    return null;
                }
            }
            return study;
        } else {
            return null;
        }
    }

    
    /**
     * Reads the whole object and writes it back to the same path; returns 0 on success or 0x0110
     * (272) when either step throws IOException.
     */
    public int importFile(File file) {
        try {
            DicomObject dcm = DicomUtils.getDicomObject(file);
            br.com.jalnomex.lyria.dicom.utils.DicomUtils.writeDicomObject(dcm, file);
        } catch (IOException ex) {
            log.error(ex.getMessage());
            return 0x0110;
        }
        return 0;
    }
}
