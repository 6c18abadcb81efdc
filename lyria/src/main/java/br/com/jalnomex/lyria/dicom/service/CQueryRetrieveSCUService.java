package br.com.jalnomex.lyria.dicom.service;

import br.com.jalnomex.lyria.dicom.device.BasicServiceDevice;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationListener;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.UIDDictionary;
import org.dcm4che2.data.VR;
import org.dcm4che2.net.DimseRSP;
import org.dcm4che2.net.NoPresentationContextException;
import org.dcm4che2.net.TransferCapability;
import org.dcm4che2.net.service.DicomService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;

/**
 * Query/Retrieve SCU (Study Root): C-FIND at study, series or image level with the matching keys
 * set, and C-MOVE of the results to a destination AE, on the association opened by open(). For
 * the moved objects to reach this application, the destination is its own AE title: a storage
 * service is registered on the local AE, which listens (startListening) while the move runs.
 */
public class CQueryRetrieveSCUService extends BasicServiceDevice {

	private static final Logger logger = LoggerFactory.getLogger(CQueryRetrieveSCUService.class);

	/** Study Root Query/Retrieve Information Model - FIND */
	private static final String FIND_CUID = "1.2.840.10008.5.1.4.1.2.2.1";
	/** Study Root Query/Retrieve Information Model - MOVE */
	private static final String MOVE_CUID = "1.2.840.10008.5.1.4.1.2.2.2";

	private static final String[] LEVELS = { null, "STUDY", "SERIES", "IMAGE" };

	private static final int QUERY_RETRIEVE_LEVEL = 0x00080052;
	private static final int MODALITIES_IN_STUDY = 0x00080061;
	private static final int NUMBER_OF_STUDY_RELATED_SERIES = 0x00201206;
	private static final int NUMBER_OF_STUDY_RELATED_INSTANCES = 0x00201208;
	private static final int NUMBER_OF_SERIES_RELATED_INSTANCES = 0x00201209;

	/** Patient and study attributes returned at every level. */
	private static final int[] STUDY_KEYS = {
		Tag.PatientID, Tag.PatientName, Tag.PatientBirthDate, Tag.PatientSex,
		Tag.StudyInstanceUID, Tag.StudyID, Tag.StudyDate, Tag.StudyTime,
		Tag.AccessionNumber, Tag.StudyDescription };
	private static final int[] STUDY_LEVEL_KEYS = {
		MODALITIES_IN_STUDY, NUMBER_OF_STUDY_RELATED_SERIES, NUMBER_OF_STUDY_RELATED_INSTANCES };
	/** Series attributes returned at series and image level. */
	private static final int[] SERIES_KEYS = {
		Tag.SeriesInstanceUID, Tag.SeriesNumber, Tag.Modality, Tag.SeriesDescription,
		Tag.BodyPartExamined, Tag.InstitutionName };
	private static final int[] SERIES_LEVEL_KEYS = { NUMBER_OF_SERIES_RELATED_INSTANCES };
	private static final int[] IMAGE_KEYS = { Tag.SOPInstanceUID, Tag.SOPClassUID, Tag.InstanceNumber };

	/** Medium priority */
	private static final int PRIORITY = 0;

	private int queryLevel = 1;
	private String moveDestination;
	private final Map<Integer, String> matchingKeys = new LinkedHashMap<Integer, String>();
	private DicomService storageService;

	private final NotificationBroadcasterSupport logNotificationBroadcaster = new NotificationBroadcasterSupport();

	public CQueryRetrieveSCUService(String aet) {
		super(aet);
	}

	public void addLogListener(NotificationListener listener) {
		logNotificationBroadcaster.addNotificationListener(listener, null, null);
	}

	private void sendLogNotification(String message) {
		logger.info(message);
		Notification notification = new Notification("cqr#service", this, System.currentTimeMillis(), message);
		logNotificationBroadcaster.sendNotification(notification);
	}

	/** The AE title the C-MOVE sends the objects to. */
	public void setMoveDestination(String aet) {
		this.moveDestination = aet;
	}

	/**
	 * Registers the C-STORE SCP that receives the moved objects on the local AE, replacing one
	 * registered before. configureTransferCapability then accepts the storage SOP classes.
	 */
	public void registerStorageService(DicomService service) {
		if (storageService != null) {
			ae.unregister(storageService);
		}
		ae.register(service);
		storageService = service;
	}

	/**
	 * @param level 1 study, 2 series, 3 image
	 */
	public void setQueryLevel(int level) {
		if (level < 1 || level >= LEVELS.length) {
			throw new IllegalArgumentException("Query level must be 1 (study), 2 (series) or 3 (image): " + level);
		}
		this.queryLevel = level;
	}

	/**
	 * Sets the matching keys, replacing the earlier ones: pairs of an attribute keyword and its
	 * value, e.g. {"StudyInstanceUID", uid, "PatientName", "DOE*"}. A null or empty value asks for
	 * the attribute without matching on it. Unknown keywords are left out.
	 */
	public void addMatchingKeys(Object[] keys) {
		matchingKeys.clear();
		for (int i = 0; i + 1 < keys.length; i += 2) {
			String name = String.valueOf(keys[i]);
			AttributeTag tag = AttributeList.getDictionary().getTagFromName(name);
			if (tag == null) {
				logger.warn("Unknown matching key " + name + ", left out");
				continue;
			}
			matchingKeys.put(tag.getGroup() << 16 | tag.getElement(),
					keys[i + 1] == null ? "" : String.valueOf(keys[i + 1]));
		}
	}

	/**
	 * Proposes Study Root FIND and MOVE as SCU; accepts Verification and, with a storage service
	 * registered, the storage SOP classes as SCP. Call it before open().
	 */
	public void configureTransferCapability() {
		Vector<TransferCapability> tc = new Vector<TransferCapability>();
		tc.add(new TransferCapability(FIND_CUID, ServicesUID.NATIVE_LE_TS, TransferCapability.SCU));
		tc.add(new TransferCapability(MOVE_CUID, ServicesUID.NATIVE_LE_TS, TransferCapability.SCU));
		tc.add(new TransferCapability(UID.VerificationSOPClass, ServicesUID.NATIVE_LE_TS, TransferCapability.SCP));
		if (storageService != null) {
			for (String cuid : ServicesUID.STORE_CUIDS) {
				tc.add(new TransferCapability(cuid, ServicesUID.NON_RETIRED_LE_TS, TransferCapability.SCP));
			}
		}
		setTransferCapability(tc.toArray(new TransferCapability[tc.size()]));
	}

	/**
	 * C-FIND at the query level with the matching keys, on the open association. Each result
	 * holds the matching keys and the attributes the lists of the viewer show at that level.
	 */
	public Vector<DicomObject> query() throws IOException, InterruptedException {
		String tsuid = transferSyntax(FIND_CUID);
		DicomObject keys = keys();
		sendLogNotification("C-Find " + LEVELS[queryLevel] + " level to [" + getCalledAET() + "]");
		Vector<DicomObject> results = new Vector<DicomObject>();
		DimseRSP rsp = association.cfind(FIND_CUID, PRIORITY, keys, tsuid);
		while (rsp.next()) {
			DicomObject cmd = rsp.getCommand();
			int status = cmd.getInt(Tag.Status);
			if (isPending(status)) {
				if (rsp.getDataset() != null) {
					results.add(rsp.getDataset());
				}
			} else if (status != 0) {
				throw new IOException("C-Find failed, status [" + Integer.toHexString(status) + "] "
						+ cmd.getString(Tag.ErrorComment, ""));
			}
		}
		sendLogNotification("C-Find returned " + results.size() + " result(s)");
		return results;
	}

	/**
	 * C-MOVE of each item (a query result) at the query level to the move destination, on the
	 * open association, waiting for each move to end. A failed move throws; one that ends with
	 * failed sub-operations (warning status) is logged.
	 */
	public void move(Vector<DicomObject> items) throws IOException, InterruptedException {
		if (moveDestination == null) {
			throw new IOException("No move destination set");
		}
		String tsuid = transferSyntax(MOVE_CUID);
		String level = LEVELS[queryLevel];
		for (DicomObject item : items) {
			DicomObject keys = new BasicDicomObject();
			keys.putString(QUERY_RETRIEVE_LEVEL, VR.CS, level);
			keys.putString(Tag.StudyInstanceUID, VR.UI, item.getString(Tag.StudyInstanceUID));
			if (queryLevel >= 2) {
				keys.putString(Tag.SeriesInstanceUID, VR.UI, item.getString(Tag.SeriesInstanceUID));
			}
			if (queryLevel >= 3) {
				keys.putString(Tag.SOPInstanceUID, VR.UI, item.getString(Tag.SOPInstanceUID));
			}
			String what = level + " " + item.getString(level.equals("STUDY") ? Tag.StudyInstanceUID
					: level.equals("SERIES") ? Tag.SeriesInstanceUID : Tag.SOPInstanceUID);
			sendLogNotification("C-Move " + what + " to [" + moveDestination + "]");
			DimseRSP rsp = association.cmove(MOVE_CUID, PRIORITY, keys, tsuid, moveDestination);
			DicomObject cmd = null;
			while (rsp.next()) {
				cmd = rsp.getCommand();
			}
			if (cmd == null) {
				throw new IOException("C-Move of " + what + ": no response");
			}
			int status = cmd.getInt(Tag.Status);
			String counts = " (completed " + cmd.getInt(Tag.NumberOfCompletedSuboperations)
					+ ", failed " + cmd.getInt(Tag.NumberOfFailedSuboperations)
					+ ", warning " + cmd.getInt(Tag.NumberOfWarningSuboperations) + ")";
			if (status == 0) {
				sendLogNotification("C-Move done" + counts);
			} else if ((status & 0xF000) == 0xB000) {
				sendLogNotification("C-Move done with failures, status [" + Integer.toHexString(status) + "]" + counts);
			} else {
				throw new IOException("C-Move of " + what + " failed, status [" + Integer.toHexString(status) + "] "
						+ cmd.getString(Tag.ErrorComment, "") + counts);
			}
		}
	}

	private static boolean isPending(int status) {
		return status == 0xFF00 || status == 0xFF01;
	}

	/** A transfer syntax the peer accepted for cuid on the open association. */
	private String transferSyntax(String cuid) throws IOException {
		if (association == null) {
			throw new IOException("Not connected to [" + getCalledAET() + "]: open() first");
		}
		TransferCapability tc = association.getTransferCapabilityAsSCU(cuid);
		if (tc == null) {
			throw new NoPresentationContextException(UIDDictionary.getDictionary().prompt(cuid)
					+ " not supported by " + getCalledAET());
		}
		return tc.getTransferSyntax()[0];
	}

	/** The C-FIND identifier: level, the return keys of the level, then the matching keys. */
	private DicomObject keys() {
		DicomObject keys = new BasicDicomObject();
		keys.putString(QUERY_RETRIEVE_LEVEL, VR.CS, LEVELS[queryLevel]);
		addReturnKeys(keys, STUDY_KEYS);
		if (queryLevel == 1) {
			addReturnKeys(keys, STUDY_LEVEL_KEYS);
		} else {
			addReturnKeys(keys, SERIES_KEYS);
			addReturnKeys(keys, queryLevel == 2 ? SERIES_LEVEL_KEYS : IMAGE_KEYS);
		}
		for (Map.Entry<Integer, String> key : matchingKeys.entrySet()) {
			keys.putString(key.getKey(), null, key.getValue());
		}
		return keys;
	}

	private static void addReturnKeys(DicomObject keys, int[] tags) {
		for (int tag : tags) {
			keys.putNull(tag, null);
		}
	}
}
