package br.com.jalnomex.lyria.dicom.utils;

import br.com.jalnomex.lyria.config.LyriaAE;
import br.com.jalnomex.lyria.viewer.service.FileSet;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.util.UIDUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeFactory;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.CodeStringAttribute;
import com.pixelmed.dicom.DicomDirectory;
import com.pixelmed.dicom.DicomDirectoryRecord;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.FileMetaInformation;
import com.pixelmed.dicom.SOPClass;
import com.pixelmed.dicom.SequenceAttribute;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.TransferSyntax;
import com.pixelmed.dicom.UniqueIdentifierAttribute;

/**
 * A DICOMDIR and the FileSet (patient, study, series, instance) it lists. An instance works on
 * one DICOMDIR: createDicomDir + addFilesVector + close writes a new one (export), openRO + dump
 * reads one (import). The static members keep the local archive's DICOMDIR
 * (storage directory/archive/DICOMDIR), which lists the instances the viewer has stored or
 * expects, so that a study is found there before it is fetched again.
 * The records are kept and written by pixelmed's DicomDirectory.
 */
public class LyriaDicomDirHandler {

	private static final Logger logger = LoggerFactory.getLogger(LyriaDicomDirHandler.class);

	private static final String DICOMDIR = "DICOMDIR";

	private static final int IMAGE_TYPE = 0x00080008;
	private static final AttributeTag FILE_SET_DESCRIPTOR_FILE_ID = new AttributeTag(0x0004, 0x1141);
	private static final AttributeTag DESCRIPTOR_FILE_CHARSET = new AttributeTag(0x0004, 0x1142);

	/** Attributes copied from an object into the records made for it. */
	private static final int[] RECORD_TAGS = {
		Tag.PatientID, Tag.PatientName, Tag.PatientBirthDate, Tag.PatientSex,
		Tag.StudyInstanceUID, Tag.StudyID, Tag.StudyDate, Tag.StudyTime, Tag.AccessionNumber,
		Tag.StudyDescription, Tag.SeriesInstanceUID, Tag.SeriesNumber, Tag.Modality,
		Tag.SeriesDescription, Tag.SOPClassUID, Tag.SOPInstanceUID, Tag.InstanceNumber,
		IMAGE_TYPE, Tag.MediaStorageSOPClassUID, Tag.MediaStorageSOPInstanceUID,
		Tag.TransferSyntaxUID,
	};

	/** The local archive's handler; null until first asked for and after deleteInstance/finish. */
	private static LyriaDicomDirHandler instance;

	private final File dicomdirFile;
	private DicomDirectory directory;
	private String fileSetID = "";
	private String fileSetUID;
	private String[] descriptorFileID;
	private String descriptorCharset;
	private boolean readOnly;
	private boolean checkDuplicate = true;
	private boolean modified;
	/** When set, dump puts only this study in the FileSet. */
	private String studyFilter;
	private FileSet fileSet = new FileSet();
	private Vector<File> filesVector = new Vector<File>();
	/** SOP Instance UIDs of every instance record, for the duplicate check. */
	private Set<String> instances = new HashSet<String>();

	/**
	 * @param file the DICOMDIR file, or the folder holding it
	 */
	public LyriaDicomDirHandler(File file) {
		this.dicomdirFile = file.isDirectory() ? dicomdirIn(file) : file;
	}

	/** The DICOMDIR in a folder, whatever the case of its name. */
	private static File dicomdirIn(File folder) {
		String[] names = folder.list();
		if (names != null) {
			for (String name : names) {
				if (name.equalsIgnoreCase(DICOMDIR)) {
					return new File(folder, name);
				}
			}
		}
		return new File(folder, DICOMDIR);
	}

	/**
	 * Starts a new, empty DICOMDIR and writes it.
	 *
	 * @param fileSetID File-set ID (up to 16 characters), may be null
	 * @param fileSetUID UID of the file set (the DICOMDIR's SOP instance); null makes one
	 * @param descriptorFile File-set descriptor file inside the file-set folder, may be null
	 * @param descriptorCharset character set of the descriptor file, may be null
	 */
	public void createDicomDir(String fileSetID, String fileSetUID, File descriptorFile,
			String descriptorCharset) throws IOException {
		this.fileSetID = fileSetID == null ? "" : fileSetID;
		this.fileSetUID = fileSetUID;
		this.descriptorFileID = descriptorFile == null ? null : fileID(descriptorFile);
		this.descriptorCharset = descriptorCharset;
		directory = new DicomDirectory();
		instances.clear();
		readOnly = false;
		write();
	}

	/**
	 * With the check on (the default), a file whose instance the DICOMDIR lists already is
	 * skipped quietly; with it off, it is tried and refused by the directory, with a warning.
	 */
	public void setCheckDuplicate(boolean checkDuplicate) {
		this.checkDuplicate = checkDuplicate;
	}

	/**
	 * Adds a patient/study/series/instance record path for each file, referenced by its path
	 * relative to the DICOMDIR's folder. Files that cannot be read or lie outside that folder are
	 * skipped with a warning.
	 */
	public void addFilesVector(Vector<File> files) throws IOException {
		checkWritable();
		for (File file : files) {
			try {
				AttributeList list = new AttributeList();
				list.read(file, TagFromName.PixelData);
				addRecords(list, file);
			} catch (DicomException | IOException e) {
				logger.warn("Not added to " + dicomdirFile + ": " + file + ". " + e.getMessage());
			}
		}
	}

	/** Opens an existing DICOMDIR; close() then leaves it unchanged. */
	public void openRO() throws IOException {
		open(true);
	}

	private void open(boolean readOnly) throws IOException {
		AttributeList list = new AttributeList();
		try {
			list.read(dicomdirFile);
			SequenceAttribute records = (SequenceAttribute) list.get(TagFromName.DirectoryRecordSequence);
			// pixelmed takes no directory without records
			directory = records != null && records.getNumberOfItems() == 0 ? new DicomDirectory()
					: new DicomDirectory(list);
		} catch (DicomException e) {
			throw new IOException("Not a DICOMDIR: " + dicomdirFile + ". " + e.getMessage(), e);
		}
		fileSetID = Attribute.getSingleStringValueOrEmptyString(list, TagFromName.FileSetID);
		fileSetUID = Attribute.getSingleStringValueOrNull(list, TagFromName.MediaStorageSOPInstanceUID);
		String[] desc = Attribute.getStringValues(list, FILE_SET_DESCRIPTOR_FILE_ID);
		descriptorFileID = desc == null || desc.length == 0 ? null : desc;
		descriptorCharset = Attribute.getSingleStringValueOrNull(list, DESCRIPTOR_FILE_CHARSET);
		instances.clear();
		collectInstances((DicomDirectoryRecord) directory.getRoot());
		this.readOnly = readOnly;
		if (!readOnly && ((DicomDirectoryRecord) directory.getRoot()).getChildCount() > 0) {
			// pixelmed's directory read from a file takes no new records: rebuild it from its records
			DicomDirectoryRecord root = (DicomDirectoryRecord) directory.getRoot();
			directory = new DicomDirectory();
			try {
				rebuild(root, new AttributeList());
			} catch (DicomException e) {
				throw new IOException("Cannot reopen " + dicomdirFile + ". " + e.getMessage(), e);
			}
		}
		modified = false;
	}

	/** Adds one instance record path for each record below parent that references a file. */
	private void rebuild(DicomDirectoryRecord parent, AttributeList above) throws DicomException, IOException {
		for (int i = 0; i < parent.getChildCount(); i++) {
			DicomDirectoryRecord record = (DicomDirectoryRecord) parent.getChildAt(i);
			AttributeList list = new AttributeList();
			list.putAll(above);
			list.putAll(record.getAttributeList());
			String[] fileID = Attribute.getStringValues(list, TagFromName.ReferencedFileID);
			if (fileID != null && fileID.length > 0) {
				copy(list, TagFromName.ReferencedSOPInstanceUIDInFile, TagFromName.SOPInstanceUID);
				copy(list, TagFromName.ReferencedSOPClassUIDInFile, TagFromName.SOPClassUID);
				directory.addAttributeListFromDicomFileToDirectory(list, String.join("/", fileID));
			}
			list.remove(TagFromName.ReferencedFileID);
			rebuild(record, list);
		}
	}

	private static void copy(AttributeList list, AttributeTag from, AttributeTag to) throws DicomException {
		Attribute a = new UniqueIdentifierAttribute(to);
		a.addValue(Attribute.getSingleStringValueOrEmptyString(list, from));
		list.put(a);
	}

	private void collectInstances(DicomDirectoryRecord parent) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			DicomDirectoryRecord record = (DicomDirectoryRecord) parent.getChildAt(i);
			String iuid = value(record.getAttributeList(), TagFromName.ReferencedSOPInstanceUIDInFile);
			if (!iuid.isEmpty()) {
				instances.add(iuid);
			}
			collectInstances(record);
		}
	}

	/**
	 * Reads the records into the FileSet and the list of referenced files, and logs the tree.
	 */
	public void dump() {
		FileSet set = new FileSet();
		Vector<File> files = new Vector<File>();
		if (directory != null) {
			DicomDirectoryRecord root = (DicomDirectoryRecord) directory.getRoot();
			for (int p = 0; p < root.getChildCount(); p++) {
				dumpPatient(set, files, (DicomDirectoryRecord) root.getChildAt(p));
			}
			if (logger.isDebugEnabled()) {
				logger.debug("DICOMDIR " + dicomdirFile + "\n" + directory);
			}
		}
		fileSet = set;
		filesVector = files;
	}

	private void dumpPatient(FileSet set, Vector<File> files, DicomDirectoryRecord patient) {
		AttributeList pl = patient.getAttributeList();
		FileSet.FileSetPatient fsPatient = null;
		for (int s = 0; s < patient.getChildCount(); s++) {
			DicomDirectoryRecord study = (DicomDirectoryRecord) patient.getChildAt(s);
			AttributeList sl = study.getAttributeList();
			String studyUID = value(sl, TagFromName.StudyInstanceUID);
			if (studyFilter != null && !studyFilter.equals(studyUID)) {
				continue;
			}
			if (fsPatient == null) {
				// patients show only with a study that passes the filter
				set.addPatient(value(pl, TagFromName.PatientID), value(pl, TagFromName.PatientName));
				fsPatient = set.getPatient(set.getPatientsCount() - 1);
			}
			fsPatient.addStudy(studyUID, value(sl, TagFromName.StudyID));
			FileSet.FileSetStudy fsStudy = fsPatient.getStudy(fsPatient.getStudiesCount() - 1);
			for (int r = 0; r < study.getChildCount(); r++) {
				DicomDirectoryRecord series = (DicomDirectoryRecord) study.getChildAt(r);
				AttributeList rl = series.getAttributeList();
				fsStudy.addSerie(value(rl, TagFromName.SeriesInstanceUID),
						number(value(rl, TagFromName.SeriesNumber)));
				dumpInstances(files, fsStudy.getSerie(fsStudy.getSeriesCount() - 1), series);
			}
		}
	}

	/** Every record below the series that references a file. */
	private void dumpInstances(Vector<File> files, FileSet.FileSetSerie fsSerie, DicomDirectoryRecord parent) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			DicomDirectoryRecord record = (DicomDirectoryRecord) parent.getChildAt(i);
			AttributeList il = record.getAttributeList();
			Attribute fileID = il.get(TagFromName.ReferencedFileID);
			if (fileID != null && fileID.getVM() > 0) {
				try {
					File file = resolve(fileID.getStringValues());
					fsSerie.addImage(value(il, TagFromName.ReferencedSOPInstanceUIDInFile),
							number(value(il, TagFromName.InstanceNumber)), file.getPath(),
							value(il, TagFromName.DirectoryRecordType));
					files.add(file);
				} catch (DicomException e) {
					logger.warn("Unreadable record in " + dicomdirFile + ": " + e.getMessage());
				}
			}
			dumpInstances(files, fsSerie, record);
		}
	}

	public FileSet getFileSet() {
		return fileSet;
	}

	/** The files the records reference, as absolute paths. */
	public Vector<File> getFilesVector() {
		return filesVector;
	}

	/** Writes the DICOMDIR if it was changed, and releases it. */
	public void close() throws IOException {
		if (directory != null && !readOnly && modified) {
			write();
		}
		directory = null;
	}

	private void checkWritable() throws IOException {
		if (directory == null || readOnly) {
			throw new IOException("DICOMDIR not open for writing: " + dicomdirFile);
		}
	}

	/** Adds the records for one instance; false when it is listed already. */
	private boolean addRecords(AttributeList list, File file) throws IOException, DicomException {
		String iuid = Attribute.getSingleStringValueOrNull(list, TagFromName.SOPInstanceUID);
		if (checkDuplicate && iuid != null && instances.contains(iuid)) {
			logger.debug("Already in " + dicomdirFile + ": " + iuid);
			return false;
		}
		String[] id = fileID(file);
		directory.addAttributeListFromDicomFileToDirectory(list, String.join("/", id));
		if (iuid != null) {
			instances.add(iuid);
		}
		modified = true;
		return true;
	}

	/** The file ID components of a file inside the DICOMDIR's folder. */
	private String[] fileID(File file) throws IOException {
		Path base = dicomdirFile.getAbsoluteFile().getParentFile().toPath().normalize();
		Path path = file.getAbsoluteFile().toPath().normalize();
		if (!path.startsWith(base) || path.equals(base)) {
			throw new IOException(file + " is outside the file-set folder " + base);
		}
		Path rel = base.relativize(path);
		String[] id = new String[rel.getNameCount()];
		for (int i = 0; i < id.length; i++) {
			id[i] = rel.getName(i).toString();
		}
		return id;
	}

	/**
	 * The file a file ID names. File IDs are upper case, while this program names its files in
	 * lower case (hex hashes): each component is matched without regard to case, and one that
	 * matches no existing file is taken in lower case.
	 */
	private File resolve(String[] fileID) {
		File file = dicomdirFile.getAbsoluteFile().getParentFile();
		for (String component : fileID) {
			File exact = new File(file, component);
			if (exact.exists()) {
				file = exact;
				continue;
			}
			File found = null;
			String[] names = file.list();
			if (names != null) {
				for (String name : names) {
					if (name.equalsIgnoreCase(component)) {
						found = new File(file, name);
						break;
					}
				}
			}
			file = found != null ? found : new File(file, component.toLowerCase());
		}
		return file;
	}

	/**
	 * Writes the records with pixelmed, then sets the file-set identification in the written
	 * file. The directory record offsets count from the start of the file, so they are moved by
	 * the size the header changed by.
	 */
	private void write() throws IOException {
		File parent = dicomdirFile.getAbsoluteFile().getParentFile();
		if (!parent.isDirectory() && !parent.mkdirs()) {
			throw new IOException("Cannot create folder " + parent);
		}
		try {
			AttributeList list;
			long written;
			if (((DicomDirectoryRecord) directory.getRoot()).getChildCount() == 0) {
				// pixelmed writes no directory without records
				list = emptyDicomdir();
				written = -1;
			} else {
				directory.write(dicomdirFile.getPath());
				written = dicomdirFile.length();
				list = new AttributeList();
				list.read(dicomdirFile);
				setLastRootRecord(list);
			}
			put(list, TagFromName.FileSetID, fileSetID);
			if (descriptorFileID != null) {
				put(list, FILE_SET_DESCRIPTOR_FILE_ID, descriptorFileID);
				if (descriptorCharset != null) {
					put(list, DESCRIPTOR_FILE_CHARSET, descriptorCharset);
				}
			}
			if (fileSetUID != null) {
				FileMetaInformation.addFileMetaInformation(list, SOPClass.MediaStorageDirectoryStorage,
						fileSetUID, TransferSyntax.ExplicitVRLittleEndian, null);
			} else {
				fileSetUID = Attribute.getSingleStringValueOrNull(list, TagFromName.MediaStorageSOPInstanceUID);
			}
			list.write(dicomdirFile, TransferSyntax.ExplicitVRLittleEndian, true, true);
			long delta = dicomdirFile.length() - written;
			if (written >= 0 && delta != 0) {
				shiftOffsets(list, delta);
				list.write(dicomdirFile, TransferSyntax.ExplicitVRLittleEndian, true, true);
			}
			modified = false;
		} catch (DicomException e) {
			throw new IOException("Cannot write " + dicomdirFile + ". " + e.getMessage(), e);
		}
	}

	/**
	 * Points the offset of the last root record at the last record of the root's chain (pixelmed
	 * writes the last record of the file there).
	 */
	private static void setLastRootRecord(AttributeList list) throws DicomException {
		SequenceAttribute records = (SequenceAttribute) list.get(TagFromName.DirectoryRecordSequence);
		Map<Long, AttributeList> byOffset = new HashMap<Long, AttributeList>();
		for (int i = 0; i < records.getNumberOfItems(); i++) {
			byOffset.put(records.getItem(i).getByteOffset(), records.getItem(i).getAttributeList());
		}
		long last = Attribute.getSingleLongValueOrDefault(list,
				TagFromName.OffsetOfTheFirstDirectoryRecordOfTheRootDirectoryEntity, 0);
		AttributeList record = byOffset.get(last);
		while (record != null) {
			long next = Attribute.getSingleLongValueOrDefault(record, TagFromName.OffsetOfTheNextDirectoryRecord, 0);
			if (next == 0) {
				break;
			}
			last = next;
			record = byOffset.get(next);
		}
		Attribute a = list.get(TagFromName.OffsetOfTheLastDirectoryRecordOfTheRootDirectoryEntity);
		a.removeValues();
		a.addValue(last);
	}

	/** A DICOMDIR without records: no offsets, an empty record sequence. */
	private static AttributeList emptyDicomdir() throws DicomException {
		AttributeList list = new AttributeList();
		put(list, TagFromName.FileSetID, "");
		for (AttributeTag tag : new AttributeTag[] {
				TagFromName.OffsetOfTheFirstDirectoryRecordOfTheRootDirectoryEntity,
				TagFromName.OffsetOfTheLastDirectoryRecordOfTheRootDirectoryEntity,
				TagFromName.FileSetConsistencyFlag }) {
			Attribute a = AttributeFactory.newAttribute(tag);
			a.addValue(0);
			list.put(a);
		}
		list.put(new SequenceAttribute(TagFromName.DirectoryRecordSequence));
		FileMetaInformation.addFileMetaInformation(list, SOPClass.MediaStorageDirectoryStorage,
				UIDUtils.createUID(), TransferSyntax.ExplicitVRLittleEndian, null);
		return list;
	}

	private static void shiftOffsets(AttributeList list, long delta) throws DicomException {
		shift(list, TagFromName.OffsetOfTheFirstDirectoryRecordOfTheRootDirectoryEntity, delta);
		shift(list, TagFromName.OffsetOfTheLastDirectoryRecordOfTheRootDirectoryEntity, delta);
		SequenceAttribute records = (SequenceAttribute) list.get(TagFromName.DirectoryRecordSequence);
		for (int i = 0; records != null && i < records.getNumberOfItems(); i++) {
			AttributeList record = records.getItem(i).getAttributeList();
			shift(record, TagFromName.OffsetOfTheNextDirectoryRecord, delta);
			shift(record, TagFromName.OffsetOfReferencedLowerLevelDirectoryEntity, delta);
		}
	}

	/** Moves a non-zero offset; 0 means "no record" and stays. */
	private static void shift(AttributeList list, AttributeTag tag, long delta) throws DicomException {
		Attribute a = list.get(tag);
		if (a != null && a.getVM() > 0) {
			long offset = a.getSingleLongValueOrDefault(0);
			if (offset != 0) {
				a.removeValues();
				a.addValue(offset + delta);
			}
		}
	}

	/** Sets a CS attribute (the file-set identification attributes are all CS). */
	private static void put(AttributeList list, AttributeTag tag, String... values) throws DicomException {
		Attribute a = new CodeStringAttribute(tag);
		for (String v : values) {
			a.addValue(v);
		}
		list.put(a);
	}

	private static String value(AttributeList list, AttributeTag tag) {
		return Attribute.getSingleStringValueOrEmptyString(list, tag).trim();
	}

	/** FileSet orders by number: a missing or unreadable one counts as 0. */
	private static String number(String value) {
		try {
			return String.valueOf(Integer.parseInt(value.trim()));
		} catch (NumberFormatException e) {
			return "0";
		}
	}

	/** pixelmed attributes of the object's identifying tags, the records are made from. */
	private static AttributeList toAttributeList(DicomObject dcm) throws DicomException {
		AttributeList list = new AttributeList();
		for (int tag : RECORD_TAGS) {
			String[] values = dcm.getStrings(tag);
			if (values == null || values.length == 0) {
				continue;
			}
			Attribute a = AttributeFactory.newAttribute(new AttributeTag(tag >>> 16, tag & 0xFFFF));
			for (String v : values) {
				a.addValue(v);
			}
			list.put(a);
		}
		return list;
	}

	// ---- the local archive's DICOMDIR ----

	/** The local archive's handler, opening or starting its DICOMDIR on the first call. */
	public static synchronized LyriaDicomDirHandler LyriaDicomDirHandlerInstance() {
		if (instance == null) {
			File archive = new File(LyriaAE.getStorageDirectory(), "archive");
			instance = new LyriaDicomDirHandler(new File(archive, DICOMDIR));
			try {
				if (instance.dicomdirFile.isFile()) {
					instance.open(false);
				} else {
					instance.directory = new DicomDirectory();
					instance.fileSetID = "LYRIAPACS";
				}
			} catch (IOException e) {
				logger.error("Archive DICOMDIR unreadable, starting a new one", e);
				instance.directory = new DicomDirectory();
				instance.fileSetID = "LYRIAPACS";
				instance.readOnly = false;
			}
			instance.dump();
		}
		return instance;
	}

	/**
	 * The local archive's handler, with its FileSet narrowed to the study studyUID (all studies
	 * when it is null or empty).
	 */
	public static synchronized LyriaDicomDirHandler LyriaDicomDirHandlerInstance(String studyUID) {
		LyriaDicomDirHandler handler = LyriaDicomDirHandlerInstance();
		handler.studyFilter = studyUID == null || studyUID.isEmpty() ? null : studyUID;
		handler.dump();
		return handler;
	}

	/** The archive's FileSet (patients, studies, series, instances with their paths). */
	public static synchronized FileSet getStaticFileSet() {
		return LyriaDicomDirHandlerInstance().fileSet;
	}

	/** The study studyUID of the archive's FileSet; null when the archive does not list it. */
	public static synchronized FileSet.FileSetStudy getFileSetStudy(String studyUID) {
		FileSet set = getStaticFileSet();
		for (int p = 0; p < set.getPatientsCount(); p++) {
			FileSet.FileSetPatient patient = set.getPatient(p);
			for (int s = 0; s < patient.getStudiesCount(); s++) {
				if (patient.getStudy(s).getStudyUID().equals(studyUID)) {
					return patient.getStudy(s);
				}
			}
		}
		return null;
	}

	/**
	 * Lists instances in the archive's DICOMDIR before their files arrive: one map per series, of
	 * each instance's attributes (UIDs, numbers, SOP class) and the archive file it will be
	 * stored in. Instances listed already are left as they are.
	 */
	public static synchronized void addFileOnFileMap(List<Map<DicomObject, File>> series) {
		LyriaDicomDirHandler handler = LyriaDicomDirHandlerInstance();
		for (Map<DicomObject, File> map : series) {
			for (Map.Entry<DicomObject, File> e : map.entrySet()) {
				try {
					handler.addRecords(toAttributeList(e.getKey()), e.getValue());
				} catch (DicomException | IOException ex) {
					logger.warn("Not listed in the archive DICOMDIR: " + e.getValue() + ". " + ex.getMessage());
				}
			}
		}
		handler.dump();
	}

	/** Discards the archive's DICOMDIR: the file and the handler. The archived files stay. */
	public static synchronized void deleteInstance() {
		File file = instance != null ? instance.dicomdirFile
				: new File(new File(LyriaAE.getStorageDirectory(), "archive"), DICOMDIR);
		instance = null;
		if (file.isFile() && !file.delete()) {
			logger.warn("Cannot delete " + file);
		}
	}

	/** Writes the archive's DICOMDIR if it changed, and releases the handler. */
	public static synchronized void finish() {
		if (instance == null) {
			return;
		}
		try {
			instance.close();
		} catch (IOException e) {
			logger.error("Cannot write the archive DICOMDIR", e);
		}
		instance = null;
	}
}
