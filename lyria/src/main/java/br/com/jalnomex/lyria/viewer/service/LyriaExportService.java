/*
 * Exports DICOM files on a background thread into a new timestamped folder. export takes the
 * destination from its argument or from a folder chooser. For each file it reads the DICOM object
 * and writes it under patient, study and series folders, and processFileFormat may then convert it
 * to an image or a video frame. Afterwards it can write a DICOMDIR over the written files and
 * encode the video. The worker thread shares instance fields with the rest of the class. Listeners
 * receive "iso:scanning" for each file and "dicom-export-done" with the destination.
 */
package br.com.jalnomex.lyria.viewer.service;

import br.com.sellefen.lyria.dvd.GUIInProgress;
import br.com.sellefen.lyria.dvd.GUIMessageDlg;
import br.com.jalnomex.lyria.config.LyriaLanguage;
import br.com.jalnomex.lyria.dicom.utils.DicomUtils;
import br.com.jalnomex.lyria.dicom.utils.LyriaDicomDirHandler;
import br.com.jalnomex.lyria.gui.custom.ExportFileChooser;
import br.com.jalnomex.lyria.utils.DateUtils;
import br.com.jalnomex.lyria.utils.FFMpegVideoEncoder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationListener;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LyriaExportService {
	
	private static Logger log = LoggerFactory.getLogger(LyriaExportService.class);

    /**
     * Listeners are added without a filter or handback, so each one receives every notification
     * this service sends.
     */
    private NotificationBroadcasterSupport broadcaster;
    private GUIInProgress                    progress;

    private Vector<File>             expFiles;
    private Vector<File>             dcmdirFiles;
    
    private File                     expDestination;

    private boolean                  showMessageDialog;
    
    private boolean                  createDicomdir;

    /**
     * 0 keeps plain DICOM files; any other value makes processFileFormat convert. Only the chooser
     * path assigns it, so an export given an explicit destination keeps the type from the last
     * chooser run, or 0.
     */
    private int exportFileType;
    /**
     * Created on the first type-5 file, fed each frame, then encoded and dropped at the end of a
     * run.
     */
    private FFMpegVideoEncoder mpegEncoder;
    private int recurso;
    
    public LyriaExportService() {
        showMessageDialog(true);
        broadcaster = new NotificationBroadcasterSupport();
        createDicomdir = false;
        dcmdirFiles = new Vector<File>(1, 1);
        exportFileType = 0;
    }

    public void addNotificationListener(NotificationListener listener) {
        broadcaster.addNotificationListener(listener, null, null);
    }

    public void sendNotification(String message, Object userObject) {
        // The timestamp fills the sequence-number argument, so notifications sent in the same
        // millisecond share it.
        Notification notification = new Notification("export#service", this, System.currentTimeMillis(), message);
        notification.setUserData(userObject);
        broadcaster.sendNotification(notification);
    }

    public void showMessageDialog(boolean show) {
        this.showMessageDialog = show;
    }

    /**
     * Null until a run picks a destination, and null again after a run whose chooser was cancelled
     * or rejected.
     */
    public File getDestinationDirectory() {
        return expDestination;
    }
    
    /**
     * Process the Files for Export in Background 
     * @param files
     * @param destination
     * @param isDicomdir true If will create a DICOMDIR otherwise should be false
     */
    public void export(final Vector<File> files, final File destination, final boolean isDicomdir) throws SQLException {
            // export returns at once; all the work, dialogs included, runs on this new thread.
            new Thread(new Runnable() {

                @Override
				public void run() {
                	createDicomdir = isDicomdir;
                    expDestination = null;

                    String dat = DateUtils.datetime2string(new Date());
                    // Strips slashes and colons and turns spaces into underscores so the date-time
                    // text can serve as a folder name, e.g. "a/b c:d" becomes "ab_cd".
                    dat = dat.replace("/", "").replace(":", "").replace(" ", "_");
                    final String now = "lyria_exp_" + dat;

                    //	SHOW DIALOG CHOOSER
                    if (destination == null) {
                        ExportFileChooser fc = new ExportFileChooser(LyriaLanguage.getString("lyria.gui.GUISearchPanel.export.fileChooser.title"));

                        // Every early return happens before the progress window exists, so no
                        // "dicom-export-done" is sent for a cancelled or rejected choice.
                        if (!fc.showDialog()) {
                            return;
                        } else if (!fc.getSelectedFile().exists()) {
                            GUIMessageDlg.showErrorMessage(null, LyriaLanguage.getString("lyria.gui.GUISearchPanel.export.fileChooser.directoryNotExist"));
                            return;
                        } else if (!fc.getSelectedFile().isDirectory()) {
                            GUIMessageDlg.showErrorMessage(null, LyriaLanguage.getString("lyria.gui.GUISearchPanel.export.fileChooser.invalidDirectory"));
                            return;
                        } else if ((fc.getExportFileType() != 0) && (createDicomdir)) {
                            GUIMessageDlg.showErrorMessage(null, LyriaLanguage.getString("lyria.gui.GUISearchPanel.export.fileChooser.invalidFileFormat"));
                            return;
                        }

                        //	SET DIRECTORY TO EXPORT WITH DATETIME
                        File selected = fc.getSelectedFile();
                        exportFileType = fc.getExportFileType();
                        expDestination = new File(selected, now);
                    } else {
                        expDestination = new File(destination, now);
                    }

                    // expFiles is the caller's vector itself, so clearing it after the loop
                    // empties the caller's list too.
                    expFiles = files;

                    try {
                        progress = new GUIInProgress(LyriaLanguage.getString("lyria.gui.GUISearchPanel.export.progress.exporting"));

                        //	CREATE NEW DICOM DIRECTORY AND EXPORT FILES AND DICOMDIR FILE
                        dcmdirFiles = new Vector<File>(1, 1);
                        
                        String patientID = "";
                        for (int i = 0; i < expFiles.size(); i++) {

                        	sendNotification("iso:scanning", null);
                        	progress.setTitle(LyriaLanguage.getString("lyria.gui.GUISearchPanel.export.progress.exporting") + "[" + (i + 1) + "/" + expFiles.size() + "]");

                            File f = expFiles.get(i);
                       
                        	DicomObject ds = DicomUtils.getDicomObject(f);
                        	

                			String paths = null;
                			String studyUID = null;
                			String seriesUID = null;
                			String instanceUID = null;

                			if(createDicomdir){

                				// Hex hash codes keep each path part to at most 8 characters, the
                				// DICOM limit for file ID components. Files lacking a study, series
                				// or instance UID are skipped; an empty patient ID is valid.
                				if (ds.getString(Tag.StudyInstanceUID) == null || ds.getString(Tag.SeriesInstanceUID) == null
                						|| ds.getString(Tag.SOPInstanceUID) == null) {
                					log.error("Skipping file without study, series or instance tag: " + f);
                					continue;
                				}
                				patientID = Integer.toHexString(ds.getString(Tag.PatientID, "").hashCode()) + "/";
                				studyUID = Integer.toHexString(ds.getString(Tag.StudyInstanceUID).hashCode()) + "/";
                				seriesUID = Integer.toHexString(ds.getString(Tag.SeriesInstanceUID).hashCode()) + "/";
                				instanceUID = Integer.toHexString(ds.getString(Tag.SOPInstanceUID).hashCode());
                				
                				paths = patientID + studyUID + seriesUID;
                			}
                			else{
                				if (ds.getString(Tag.SOPInstanceUID) == null) {
                					log.error("Skipping file without instance tag: " + f);
                					continue;
                				}
                				// Without a DICOMDIR, UIDs serve as raw folder and file names, and
                				// the patient hash is written in decimal, possibly with a minus
                				// sign. A missing study or series UID becomes a folder named
                				// "null".
                				patientID = ds.getString(Tag.PatientID, "").hashCode() + "/";
                				studyUID = ds.getString(Tag.StudyInstanceUID) + "/";
                				seriesUID = ds.getString(Tag.SeriesInstanceUID) + "/";
                				instanceUID = ds.getString(Tag.SOPInstanceUID);
                				paths = patientID + studyUID + seriesUID;
                			}


                            // Path parts come from tag values inside the file, so the
                            // canonical-path check drops any file whose name would resolve outside
                            // expDestination.
                            File filePath = new File(expDestination, paths);
                        	File dicomFile = new File(filePath, instanceUID);
                        	if (!isInsideDirectory(expDestination, dicomFile)) {
                        		log.error("Skipping file with a path outside the export directory: " + f);
                        		continue;
                        	}
                			filePath.mkdirs();
                			// Each file is listed before it is written, so the DICOMDIR covers
                			// every file that reached this point.
                			dcmdirFiles.add(dicomFile);
        
                			// Save DICOM File
                            DicomUtils.writeDicomObject(ds, dicomFile);
                			
                			// Convert to other file format
                			processFileFormat(dicomFile);
                        }

                        if (createDicomdir) {
                        	progress.setTitle(LyriaLanguage.getString("lyria.gui.GUISearchPanel.export.progress.creatingDicomdir"));
                        	File dicomdir = new File(expDestination + "/DICOMDIR");
                            // The DICOMDIR sits at the root of the export folder with file-set ID
                            // "LYRIAPACS"; close runs in finally so the file is released even if
                            // adding entries fails.
                            LyriaDicomDirHandler dcmdir = new LyriaDicomDirHandler(dicomdir);

                            try {
                        	dcmdir.createDicomDir("LYRIAPACS", null, null, null);
                        	dcmdir.setCheckDuplicate(false);

                            dcmdir.addFilesVector(dcmdirFiles);
                            } finally {
                            dcmdir.close();                            
                            }
						}
                    } catch (FileNotFoundException e) {
                    	log.error("Error exporting", e);
                    } catch (IOException e) {
                       	log.error("Error exporting", e);
					}
                    
                    progress.setTitle(LyriaLanguage.getString("lyria.gui.GUICDRecord.groupBox.progress.burning"));
                    expFiles.clear();
                    expFiles = null;
                    
                    dcmdirFiles.clear();
                    dcmdirFiles = null;

                    // Encode the video once all files are converted
                    if(exportFileType == 5 && mpegEncoder != null) mpegEncoder.encode(expDestination+".mp4");
                    mpegEncoder = null;
                    
                    sendNotification("dicom-export-done", getDestinationDirectory());
                    progress.dispose();
                    if (showMessageDialog) {
                    }
                }
            }).start();
    }
    
    /**
     * Canonical paths resolve ".." and symbolic links, and the appended separator keeps a sibling
     * such as "out2" from matching the prefix "out". E.g. "out/../etc" resolves outside the base
     * and fails the check.
     */
    private static boolean isInsideDirectory(File base, File file) throws IOException {
    	String basePath = base.getCanonicalPath() + File.separator;
    	return file.getCanonicalPath().startsWith(basePath);
    }

    private void processFileFormat(File dicomFile) throws IOException{
    	// Types: 1 jpg, 2 bmp, 3 png, 4 tif, 5 video frames. Any other non-zero value still
    	// deletes the DICOM file. When ImageIO has no writer for the image, write returns
    	// false and the DICOM file is kept.
    	if (exportFileType != 0) {
			BufferedImage image = DicomUtils.getPixelDataAsBufferedImage(dicomFile, 0.0F, 0.0F);
			File newFile = null;
			boolean written = true;
			
			switch (exportFileType) {
				case 1:
					// Each converted file takes the DICOM file's name with an extension appended,
					// e.g. "X.png" beside "X".
					newFile = new File(dicomFile.getPath() + ".jpg");
					// The JPEG writer at hand (the JDK's) is baseline; no lossless one is installed.
					written = ImageIO.write(image, "jpeg", newFile);
					break;
				case 2:
					newFile = new File(dicomFile.getPath() + ".bmp");
					written = ImageIO.write(image, "bmp", newFile);
					break;
				case 3:
					newFile = new File(dicomFile.getPath() + ".png");
					written = ImageIO.write(image, "png", newFile);
					break;
				case 4:
					newFile = new File(dicomFile.getPath() + ".tif");
					written = ImageIO.write(image, "tiff", newFile);
					break;
				case 5:
					if(mpegEncoder == null) mpegEncoder = new FFMpegVideoEncoder();
					// Type 5 writes no image, so written stays true and the DICOM file is deleted
					// right after exportDicom returns.
					mpegEncoder.exportDicom(dicomFile);
					break;
				default:
					break;
			}
			
			// Remove the converted DICOM file
			if (written) dicomFile.delete();
		}
    }
}
