/*
 * Receives DICOM C-STORE requests and writes each received instance into a file archive below the
 * storage directory. It also offers a static entry point that stores an in-memory object in the
 * same way. onCStoreRQ reads the data stream into bytes and hashes them with MD5 for logging. It
 * parses the bytes back into a DicomObject, runs two validation steps, then passes the unchanged
 * bytes to storeInstanceToArchive through storeInstance. The archive path comes from hash codes of
 * the study, series and instance UIDs. getPathfromDicom rebuilds the same path without creating
 * directories, and storeDicomInstance uses it to skip files already present.
 */
package br.com.jalnomex.lyria.viewer.dicom;

import br.com.sellefen.lyria.dvd.GUILog;
import br.com.jalnomex.lyria.config.LyriaAE;
import br.com.jalnomex.lyria.dicom.service.CStoreSCPService;
import br.com.jalnomex.lyria.dicom.utils.DicomUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Calendar;

import org.apache.commons.codec.digest.DigestUtils;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.DicomServiceException;
import org.dcm4che2.net.PDVInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LyriaViewerStorageService extends CStoreSCPService{
	
	private static Logger log = LoggerFactory.getLogger(LyriaViewerStorageService.class);
	
	public LyriaViewerStorageService(String[] sopClasses) {
		super(sopClasses);
	}

	
	/**
	 * Validation failures return normally with the check's status put into rsp, and storage
	 * failures put 0x0110 into rsp. A DicomServiceException raised outside the inner catches is
	 * logged and rethrown as a new one with status 0x110. IOException passes through as declared.
	 */
	protected void onCStoreRQ(Association as, int pcid, DicomObject rq,
			PDVInputStream dataStream, String tsuid, DicomObject rsp)
			throws DicomServiceException, IOException {
		
		String instancePath = null;
		try 
		{
			GUILog.log("[C-Store SCP] C-Store received from " + as.getCallingAET());
			
			if (GUILog.debug())
				GUILog.log("[C-Store SCP][DEBUG]\nCommand [\n" + rq + "]");

			String cuid = rq.getString(Tag.AffectedSOPClassUID);
			String iuid = rq.getString(Tag.AffectedSOPInstanceUID);
			// The whole instance is held in memory so that the same buffer can be hashed, parsed
			// for checking and written to disk byte for byte.
			byte[] instanceBytes = DicomUtils.toByteArray(dataStream, cuid, iuid,tsuid);
			String instanceHash = DigestUtils.md5Hex(instanceBytes);
			// The checks below compare this parsed dataset against the Affected UIDs of the
			// command rq.
			DicomObject ds = DicomUtils.toDicomObject(instanceBytes);

			// A failed check is logged and the handler returns normally with the check's status;
			// the exception is not passed on, so the instance is only skipped.
			try {
				checkSOPInstanceUID(rq, ds);
			} catch (DicomServiceException e) {
				String message = "Skipped. Instance [" + iuid + "] " + e.getMessage();
				GUILog.log("[C-Store SCP] " + message);
				log.warn("C-Store SCP Warning: " + message);
				rsp.putInt(Tag.Status, VR.US, e.getStatus());
				return;
			}
			
			try {
				checkPatientIdAndName(rq, ds);
			} catch (DicomServiceException e) {
				String message = "Skipped. Instance [" + iuid + "] " + e.getMessage();
				GUILog.log("[C-Store SCP] " + message);
				log.warn("C-Store SCP Warning: " + message);
				rsp.putInt(Tag.Status, VR.US, e.getStatus());
				return;
			}
			
			// Storage errors are logged and answered with a processing failure, not rethrown.
			try {
				storeInstance(instanceBytes, ds, instanceHash,cuid, iuid);
			} catch (Exception e) {
				GUILog.log("[C-Store SCP] Error: " + e.getMessage());
				log.error("C-Store SCP Error", e);
				rsp.putInt(Tag.Status, VR.US, 0x0110);
			}

		} catch (DicomServiceException e) {
			e.printStackTrace();
			
			deleteFailedStorage(instancePath);
			GUILog.log("[C-Store SCP] Error: " + e.getMessage());
			GUILog.log("[C-Store SCP] Released connection to " + as.getCallingAET());
			
			log.error("C-Store SCP Error", e);
			
			// The original exception's status is replaced by 0x110; only its message is carried
			// over.
			throw new DicomServiceException(rq, 0x110, e.getMessage());
		}
	}

	private boolean instanceExists(String instanceHash)
	{
		boolean exists = false;
		return exists;
	}
	
	/**
	 * Checks run in a fixed order, and the first failure wins. A missing class, instance, study or
	 * series UID gives 0x118. After that, an instance UID that differs from the command gives
	 * 0x112, and a class UID that differs gives 0x118.
	 */
	private void checkSOPInstanceUID(DicomObject rq, DicomObject ds) throws DicomServiceException 
	{
		String cuid = checkNotNull(rq, ds.getString(Tag.SOPClassUID), "Missing SOP Class UID (0008,0016)");
		String iuid = checkNotNull(rq, ds.getString(Tag.SOPInstanceUID), "Missing SOP Instance UID (0008,0018)");
		checkNotNull(rq, ds.getString(Tag.StudyInstanceUID), "Missing Study Instance UID (0020,000D)");
		checkNotNull(rq, ds.getString(Tag.SeriesInstanceUID), "Missing Series Instance UID (0020,000E)");
	
		if (!rq.getString(Tag.AffectedSOPInstanceUID).equals(iuid)) {
			throw new DicomServiceException(rq, 0x112, "SOP Instance UID in Dataset [" + iuid
					+ "] differs from Affected SOP Instance UID ["
					+ rq.getString(Tag.AffectedSOPInstanceUID) + "]");
		}
		
		if (!rq.getString(Tag.AffectedSOPClassUID).equals(cuid)) {
			throw new DicomServiceException(rq, 0x118,"SOP Class UID in Dataset differs from Affected SOP Class UID");
		}
	}

	/**
	 * Returns the value so that callers can check and assign in one step.
	 */
	private String checkNotNull(DicomObject rq, String val, String msg) throws DicomServiceException {
		if (val == null)
			throw new DicomServiceException(rq, 0x118, msg);
		return val;
	}
	
	/**
	 * Patient ID, Patient Name and Study ID are tested in that order, and the first missing one
	 * raises 0x110. The dataset's instance UID is used only in the message.
	 */
	private void checkPatientIdAndName(DicomObject rq, DicomObject ds) throws DicomServiceException {
		String patientId = ds.getString(Tag.PatientID);
		String patientName = ds.getString(Tag.PatientName);
		String studyID = ds.getString(Tag.StudyID);
		String iuid = ds.getString(Tag.SOPInstanceUID);
		if (patientId == null) {
			String message = "Instance [" + iuid + "]"
				+ ". Object without Patient ID";
			throw new DicomServiceException(rq, 0x110, message);
		}
		if (patientName == null) {
			String message = "Instance [" + iuid + "]"
				+ ". Object without Patient Name";
			throw new DicomServiceException(rq, 0x110, message);
		}
		if (studyID == null) {
			String message = "Instance [" + iuid + "]"
				+ ". Object without Study ID";
			throw new DicomServiceException(rq, 0x110, message);
		}
	}


	/**
	 * Writing is delegated to storeInstanceToArchive; hash, cuid and iuid are only logged.
	 */
	private void storeInstance(byte[] byteData, DicomObject ds,
			String hash, String cuid, String iuid)
			throws IOException, SQLException {
		String instancePath = storeInstanceToArchive(byteData, ds);
		GUILog.log("[C-Store SCP] Instance stored successfully");
		GUILog.log("[C-Store SCP] - MD5 [" + hash + "]");
		GUILog.log("[C-Store SCP] - SOP Class [" + cuid + "]");
		GUILog.log("[C-Store SCP] - SOP Instance [" + iuid + "]");
		GUILog.log("[C-Store SCP] - File Path [" + instancePath + "]");
	}
	
	/**
	 * If updateIfExist is false and a file exists at the computed path, that path is returned
	 * without writing and without reading the file. Otherwise a throwaway service with an empty
	 * SOP class list does the write, because storeInstanceToArchive is an instance method.
	 */
	public static String storeDicomInstance(DicomObject ds, boolean updateIfExist) throws IOException
	{
		byte [] instanceBytes = DicomUtils.toByteArray(ds);
		String hash = DigestUtils.md5Hex(instanceBytes);
		
		File existingFile = getPathfromDicom(ds);
		if (!updateIfExist && existingFile.exists())
			return existingFile.getPath();
		
		LyriaViewerStorageService service = new LyriaViewerStorageService(new String[]{});
		
		String instancePath = service.storeInstanceToArchive(instanceBytes, ds);
		
		GUILog.log("[Store local] Instance stored successfully");
		GUILog.log("[Store local] - MD5 [" + hash + "]");
		GUILog.log("[Store local] - File Path [" + instancePath + "]");
		
		return instancePath;
	}
	
	// Archive layout: archive/<study hash>/<series hash>/<instance hash>
	private String storeInstanceToArchive(byte[] byteData, DicomObject ds) throws IOException 
	{
		Calendar calendar = Calendar.getInstance();
			
		// Each path part is the hex of String.hashCode, e.g. a hash of -1 gives "ffffffff".
		// Distinct UIDs with equal hashes share a path: a file of another instance already there
		// is kept, and this store fails. A null UID throws NullPointerException.
		String studyPath = Integer.toHexString(ds.getString(Tag.StudyInstanceUID).hashCode()) + "/"; 
		String seriesPath = Integer.toHexString(ds.getString(Tag.SeriesInstanceUID).hashCode()) + "/";
		String instanceUID = Integer.toHexString(ds.getString(Tag.SOPInstanceUID).hashCode());
		String dirs = studyPath + seriesPath;
		
		// The results of mkdirs are ignored. If the directories cannot be made, the
		// FileOutputStream below fails with FileNotFoundException, which is an IOException.
		File mainPath = new File(LyriaAE.getStorageDirectory(), "archive");
		mainPath.mkdirs();
		
		File filePath = new File(mainPath, dirs);
		filePath.mkdirs();
		
		File dicomFile = new File(filePath, instanceUID);
		// File.length is 0 for a missing or empty file, so a new path goes straight to the write.
		// A file holding the same SOP Instance UID is overwritten; only a different UID stops the
		// store.
		if (dicomFile.length() > 0 && !ds.getString(Tag.SOPInstanceUID).equals(
				DicomUtils.getDicomObject(dicomFile, Tag.SOPInstanceUID + 1).getString(Tag.SOPInstanceUID)))
			throw new IOException("Archive file " + dicomFile + " holds another instance");
		// Opening truncates any existing file, and the stream is closed in finally even when write
		// throws.
		FileOutputStream fos = new FileOutputStream(dicomFile);
		try {
			fos.write(byteData);
		} finally {
			fos.close();
		}
		
		return dicomFile.getPath();
	}
	
	/**
	 * Must build exactly the path that storeInstanceToArchive writes to, or the existence check in
	 * storeDicomInstance looks at the wrong file. Unlike that method, it creates no directories.
	 */
	public static File getPathfromDicom(DicomObject ds)
	{
		String studyPath = Integer.toHexString(ds.getString(Tag.StudyInstanceUID).hashCode()) + "/"; 
		String seriesPath = Integer.toHexString(ds.getString(Tag.SeriesInstanceUID).hashCode()) + "/";
		String instanceUID = Integer.toHexString(ds.getString(Tag.SOPInstanceUID).hashCode());
		String dirs = studyPath + seriesPath;
		
		File mainPath = new File(LyriaAE.getStorageDirectory(), "archive");
		File filePath = new File(mainPath, dirs);
		File dicomFile = new File(filePath, instanceUID);
		
		return dicomFile;
	}
	

	/**
	 * File.delete fails on a directory that is not empty. So the series directory goes only if the
	 * instance was its last file, and only then is the study directory tried.
	 */
	private void deleteFailedStorage(String failedInstance) {
		if (failedInstance == null)
			return;
		File f = new File(failedInstance);
		f.delete();
		File seriesDir = f.getParentFile();
		if (seriesDir.delete()) {
			File studyDir = seriesDir.getParentFile();
			studyDir.delete(); // Delete only if study dir is empty
		}
	}
	
	public static int getNumberOfStudyInstances(String studyUID){
		int numStudyInstances = 0;
		return numStudyInstances;
	}
	
}
