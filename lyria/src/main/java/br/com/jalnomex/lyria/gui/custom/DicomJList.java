package br.com.jalnomex.lyria.gui.custom;

import br.com.sellefen.lyria.dvd.GUIInProgress;
import br.com.sellefen.lyria.dvd.GUILog;
import br.com.sellefen.lyria.dvd.GUIMessageDlg;
import br.com.jalnomex.lyria.config.LyriaLanguage;
import br.com.jalnomex.lyria.dicom.service.CQueryRetrieveSCUService;

import java.net.BindException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.management.Notification;
import javax.management.NotificationListener;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.net.service.DicomService;
import org.dcm4che2.util.DateUtils;

/**
 * Checkable list of DICOM query results in three levels: study rows, then series and instance rows
 * inserted under an expanded parent. It also receives the Q/R service notifications and writes
 * them to the GUI log.
 */
public class DicomJList extends AbstractDicomJList implements
		NotificationListener {
	private static final long serialVersionUID = 1L;

	private Properties queryFilter;
	private CQueryRetrieveSCUService service;
	private Vector<DicomObject> items;
	private boolean useDatabaseQuery = false;

	// column definitions for each query level
	private Vector<Integer> studyColumnTags = new Vector<Integer>();
	private Vector<Object> studyColumnWidth;
	private Vector<String> studyColumnNames;
	private Vector<Integer> seriesColumnTags;
	private Vector<Object> seriesColumnWidth;
	private Vector<String> seriesColumnNames;
	private Vector<Integer> instanceColumnTags;
	private Vector<Object> instanceColumnWidth;
	private Vector<String> instanceColumnNames;

	private GUIInProgress progress;

	public DicomJList() {
		// create study columns vector
		super();
		// Tags, names and widths are matched by position: entry i of each vector describes one
		// column. Any addition must keep all three in the same order and length.
		studyColumnTags.add(new Integer(0x00100020)); // Patient ID
		studyColumnTags.add(new Integer(0x00100010)); // Patient Name
		studyColumnTags.add(new Integer(0x00080050)); // Accession Number
		studyColumnTags.add(new Integer(0x00080020)); // Study Date
		studyColumnTags.add(new Integer(0x00080030)); // Study Time
		studyColumnTags.add(new Integer(0x00081030)); // Study Description
		studyColumnTags.add(new Integer(0x00200010)); // Study ID
		studyColumnTags.add(new Integer(0x00100030)); // Patient Birth Date
		studyColumnTags.add(new Integer(0x00080061)); // Modalities In Study
		studyColumnTags.add(new Integer(0x00201206)); // Number Of Study Related Series
		studyColumnTags.add(new Integer(0x00201208)); // Number Of Study Related Instances
		studyColumnTags.add(new Integer(0x0020000D)); // Study Instance UID

		studyColumnNames = new Vector<String>();
		studyColumnNames.add(LyriaLanguage
				.getString("lyria.gui.GUISearchPanel.sourceField.patientId"));
		studyColumnNames.add(LyriaLanguage
				.getString("lyria.gui.GUISearchPanel.sourceField.patientName"));
		studyColumnNames
				.add(LyriaLanguage
						.getString("lyria.gui.GUISearchPanel.sourceField.accessionNumber"));
		studyColumnNames
				.add(LyriaLanguage
						.getString("lyria.gui.GUISearchPanel.sourceField.studyDate"));
		studyColumnNames
				.add(LyriaLanguage
						.getString("lyria.gui.GUISearchPanel.sourceField.studyTime"));
		studyColumnNames
				.add(LyriaLanguage
						.getString("lyria.gui.GUISearchPanel.sourceField.studyDescription"));
		studyColumnNames
				.add(LyriaLanguage
						.getString("lyria.gui.GUISearchPanel.sourceField.studyId"));
		studyColumnNames
				.add(LyriaLanguage
						.getString("lyria.gui.GUISearchPanel.sourceField.patientBirth"));
		studyColumnNames
				.add(LyriaLanguage
						.getString("lyria.gui.GUISearchPanel.sourceField.modality.border"));
		studyColumnNames
				.add(LyriaLanguage
						.getString("lyria.gui.GUISearchPanel.sourceField.studySeries"));
		studyColumnNames
				.add(LyriaLanguage
						.getString("lyria.gui.GUISearchPanel.sourceField.studyInstances"));
		studyColumnNames
				.add(LyriaLanguage
						.getString("lyria.gui.GUISearchPanel.sourceField.studyInstancesUID"));

		// create series columns vectors
		seriesColumnTags = new Vector<Integer>();
		// Same positional pairing as the study columns: each tag here needs a name at the same
		// index below.
		seriesColumnTags.add(new Integer(0x00200011)); // Series Number
		seriesColumnTags.add(new Integer(0x00080060)); // Modality
		seriesColumnTags.add(new Integer(0x00180015)); // Body Part Examined
		seriesColumnTags.add(new Integer(0x00080080)); // Institution Name
		seriesColumnTags.add(new Integer(0x00201209)); // Number Of Series Related Instances
		seriesColumnTags.add(new Integer(0x0020000E)); // Series Instance UID
		// TODO: make language file for all different languages.
		seriesColumnNames = new Vector<String>();
		seriesColumnNames.add("Series Number");
		seriesColumnNames.add("Modality");
		seriesColumnNames.add("Body Part");
		seriesColumnNames.add("Institution");
		seriesColumnNames.add("Num.Instances");
		seriesColumnNames.add("Series Instance UID");

		// create instance columns vectors
		instanceColumnTags = new Vector<Integer>();
		instanceColumnTags.add(new Integer(0x00200013)); // Instance Number
		instanceColumnTags.add(new Integer(0x00080018)); // SOP Instance UID
		instanceColumnNames = new Vector<String>();
		instanceColumnNames.add("Instance Number");
		instanceColumnNames.add("Instance UID");
	}

	@Override
	public void handleNotification(Notification notification, Object handback) {
		String message = notification.getMessage();
		GUILog.log("[Q/R Service] " + message);
	}

	public void setProgressBar(GUIInProgress progress) {
		this.progress = progress;
	}

	/**
	 * Sets the Local PACS connection parameters
	 * 
	 * @param aeTitle
	 * @param hostname
	 * @param port
	 */
	public void setLocalDicomConnection(String aeTitle, String hostname, int port) {
		// This creates a new service, so it must run before the other setters here, which use it.
		// Calling it again drops the remote settings and the storage registration made on the
		// previous service.
		service = new CQueryRetrieveSCUService(aeTitle);
		service.addLogListener(this);
		service.setLocalHost(hostname);
		service.setLocalPort(port);
		// The move destination is the local AE title, so C-Move sends the retrieved objects back
		// to this application.
		service.setMoveDestination(aeTitle);
	}

	/**
	 * Sets the Remote PACS connection parameters
	 * 
	 * @param aeTitle
	 * @param hostname
	 * @param port
	 */
	public void setRemoteDicomConnection(String aeTitle, String hostname,
			int port) {
		service.setCalledAET(aeTitle, false);
		service.setRemoteHost(hostname);
		service.setRemotePort(port);
	}

	/**
	 * Registers the C-Store SCP service to the service SCU
	 * 
	 * @param dicomService
	 */
	public void registerStorageService(DicomService dicomService) {
		service.registerStorageService(dicomService);
	}

	/**
	 * Sets the flag to use database queries instead of network queries
	 * 
	 * @param queryDatabase
	 */
	public void setDatabaseQuery(boolean queryDatabase) {
		this.useDatabaseQuery = queryDatabase;
	}

	/**
	 * Send a C-Find request to the remote PACS
	 * 
	 * @param filter
	 */
	public void sendCFindRequest(Properties filter) {
		queryFilter = filter;
		addStudies(queryFilter);
	}

	/**
	 * Send a C-Move request to the remote PACS
	 * 
	 */
	public void sendCMoveRequest() {
		Vector<DicomJListElementItem> items = this.getCheckedItems();
		ArrayList<String> keys = new ArrayList<String>();

		// for each selected item
		for (int i = 0; i < items.size(); i++) {
			DicomJListElementItem checkedItem = items.get(i);
			keys.clear();

			// set the matching keys
			switch (checkedItem.getQueryLevel()) {
			case 1:
				keys.add("StudyInstanceUID");
				keys.add(checkedItem.getStudyIUID());
				service.setQueryLevel(1);
				break;
			case 2:
				keys.add("StudyInstanceUID");
				keys.add(checkedItem.getStudyIUID());
				keys.add("SeriesInstanceUID");
				keys.add(checkedItem.getSeriesIUID());
				service.setQueryLevel(2);
				break;
			case 3:
				keys.add("StudyInstanceUID");
				keys.add(checkedItem.getStudyIUID());
				keys.add("SeriesInstanceUID");
				keys.add(checkedItem.getSeriesIUID());
				keys.add("SOPInstanceUID");
				keys.add(checkedItem.getSopInstanceUID());
				service.setQueryLevel(3);
				break;
			}

			// add the keys to the service
			service.addMatchingKeys(keys.toArray());

			// send C-Move request
			this.doCMove();
		}
	}

	/**
	 * Runs a C-Find with the level and keys already set on the service. It returns false on an
	 * error or an empty result. In both cases the progress dialog is closed and items is left null
	 * or empty.
	 */
	private boolean doCFind() {
		// Cleared first so a failed query does not leave the previous results in place.
		items = null;

		service.configureTransferCapability();

		try {
			// start listening
			try {
				service.startListening();
			} catch (BindException e) {
				// if service already listening
				// ignore exception
			}

			GUILog.log("[Q/R Service] Service started listening");
			service.open();
			GUILog.log("[Q/R Service] Connected to [" + service.getCalledAET()
					+ "@" + service.getRemoteHost() + ":"
					+ service.getRemotePort() + "]");

			// call the query function
			items = service.query();

			// release
			service.close();
			GUILog.log("[Q/R Service] Released connection to ["
					+ service.getCalledAET() + "]");
			service.stopListening();
			GUILog.log("[Q/R Service] Service stopped listening");
		} catch (Exception e) {
			// The listener is stopped on failure too, so it is not left running after an error.
			try {
				service.close();
			} catch (Exception ce) {
				// association may not have been opened
			}
			service.stopListening();

			if (progress != null)
				progress.dispose();

			GUILog.log("[Q/R Service] Error! Query failed for AET ["
					+ service.getCalledAET() + "]. " + e.getMessage());
			GUIMessageDlg
					.showErrorMessage(null, "Query failed for AET ["
							+ service.getCalledAET() + "].\n" + e.getMessage());
			return false;
		}

		GUILog.log("[Q/R Service] Query returned [" + items.size()
				+ "] results.");

		if (items != null) {
			// An empty result counts as failure, so callers add no header for it.
			if (items.size() <= 0) {
				if (progress != null)
					progress.dispose();
				return false;
			} else if (progress != null) {
				progress.setTitle("[Q/R Service] Query returned ["
						+ items.size() + "] results.");
			}
		}

		return true;
	}

	/**
	 * Unlike doCFind, a BindException from startListening is not ignored here and is reported as a
	 * failed retrieve.
	 */
	private boolean doCMove() {
		service.configureTransferCapability();

		try {
			// start listening
			service.startListening();

			GUILog.log("[Q/R Service] Service started listening");
			service.open();
			GUILog.log("[Q/R Service] Connected to [" + service.getCalledAET()
					+ "@" + service.getRemoteHost() + ":"
					+ service.getRemotePort() + "]");

			// The C-Find result for the current keys is what gets moved. This reuses the items
			// field that the list-building methods read.
			items = service.query();
			service.move(items);

			// release
			service.close();
			GUILog.log("[Q/R Service] Released connection to ["
					+ service.getCalledAET() + "]");
			service.stopListening();
			GUILog.log("[Q/R Service] Service stopped listening");
		} catch (Exception e) {
			try {
				service.close();
			} catch (Exception ce) {
				// association may not have been opened
			}
			service.stopListening();
			GUILog.log("[Q/R Service] Error! Retrieve failed. "
					+ e.getMessage());

			if (progress != null)
				progress.dispose();

			GUIMessageDlg.showErrorMessage(null, "Retrieve failed.\n"
					+ e.getMessage());
			return false;
		}

		return true;
	}

	/**
	 * Sends a C-Find request for instance level attributes.
	 * 
	 * @param level
	 * @param keys
	 * @return the query results
	 */
	public Vector<DicomObject> queryFindInstances(int level, String[] keys) {
		// Returns the shared items field: null if the query threw before returning results, an
		// empty vector if nothing matched.
		service.setQueryLevel(level);
		service.addMatchingKeys(keys);
		this.doCFind();

		return items;
	}

	@Override
	protected void addStudies(Properties filter) {
		// Modalities are not sent as a matching key; filterModality applies them locally after the
		// results arrive. Other entries become name, value pairs as in sendCMoveRequest.
		ArrayList<String> keys = new ArrayList<String>();
		Enumeration<Object> keyEnumeration = filter.keys();
		while (keyEnumeration.hasMoreElements()) {

			String key = (String) keyEnumeration.nextElement();

			if (!key.equals("ModalitiesInStudy")) {
				keys.add(key);
				// Values are read from queryFilter, which sendCFindRequest sets to the object
				// passed here.
				keys.add(queryFilter.getProperty(key));
			}
		}

		if (useDatabaseQuery) {
			// return data from local database cache
			DicomJListQuery.setQueryLevel(1, null);
		} else {
			// send dicom C-Find request
			service.setQueryLevel(1);
			service.addMatchingKeys(keys.toArray());
		}

		if (!doCFind())
			return;

		// compute sizes for each study column
		studyColumnWidth = new Vector<Object>();
		computeColumnWidths(studyColumnWidth, studyColumnTags, studyColumnNames);

		addHeaderElement(createStudyHeader(this.studyColumnNames,
				this.studyColumnWidth));

		for (int i = 0; i < items.size(); i++) {
			DicomObject obj = items.get(i);

			// filterModality returns true for studies to hide.
			if (!filterModality(obj))
				addElement(createStudyItem(obj, studyColumnNames,
						studyColumnTags, studyColumnWidth));
		}
	}

	@Override
	protected void addSeries(DicomJListElement element, int index) {
		String studyIUID = ((DicomJListElementItem) element).getStudyIUID();
		String keys[] = new String[2];
		keys[0] = "StudyInstanceUID";
		keys[1] = studyIUID;

		if (useDatabaseQuery) {
			DicomJListQuery.setQueryLevel(2, studyIUID);
		} else {
			service.setQueryLevel(2);
			service.addMatchingKeys(keys);
		}

		if (!doCFind()) {
			return;
		}

		// compute the width of each series column
		seriesColumnWidth = new Vector<Object>();
		computeColumnWidths(seriesColumnWidth, seriesColumnTags,
				seriesColumnNames);

		// The header goes at the clicked row's position and the series rows follow from index + 1,
		// so they appear directly under the study.
		insertElementAt(createSeriesHeader(seriesColumnNames, seriesColumnWidth), index);

		int aux = index + 1;
		for (int i = 0; i < items.size(); i++) {
			DicomObject obj = items.get(i);

			DicomJListElementItem seriesItem = createSeriesItem(obj,
					seriesColumnNames, seriesColumnTags, seriesColumnWidth);
			// Children start with the parent's checked state at the time of expansion.
			seriesItem.setSelected(element.isSelected());
			seriesItem.addSeriesIndent();
			insertElementAt(seriesItem, aux);
			aux++;
		}
	}

	@Override
	protected void addInstances(DicomJListElement element, int index) {
		String studyIUID = ((DicomJListElementItem) element).getStudyIUID();
		String seriesIUID = ((DicomJListElementItem) element).getSeriesIUID();
		String keys[] = new String[4];
		keys[0] = "StudyInstanceUID";
		keys[1] = studyIUID;
		keys[2] = "SeriesInstanceUID";
		keys[3] = seriesIUID;

		if (useDatabaseQuery) {
			DicomJListQuery.setQueryLevel(3, seriesIUID);
		} else {
			service.setQueryLevel(3);
			service.addMatchingKeys(keys);
		}

		if (!doCFind())
			return;

		instanceColumnWidth = new Vector<Object>();
		computeColumnWidths(instanceColumnWidth, instanceColumnTags,
				instanceColumnNames);
		insertElementAt(createInstanceHeader(instanceColumnNames,
				instanceColumnWidth), index);

		int aux = index + 1;
		for (int i = 0; i < items.size(); i++) {
			DicomObject obj = items.get(i);

			DicomJListElementItem instanceItem = createInstanceItem(obj,
					instanceColumnNames, instanceColumnTags,
					instanceColumnWidth);
			instanceItem.setSelected(element.isSelected());
			instanceItem.addInstanceIndent();
			insertElementAt(instanceItem, aux);
			aux++;
		}
	}

	@Override
	protected void handleInstanceSelection() {
	}

	/**
	 * Filter attributes based on modality
	 * 
	 * @param obj
	 *            : DicomObject.
	 * @return true or false if filter apply
	 */
	public boolean filterModality(DicomObject obj) {
		// Returns true to hide a study. A missing filter or a missing Modalities In Study keeps
		// it. The filter is a semicolon list, and any entry found as a substring keeps the study.
		// With "CT;MR", "CT" is kept and "US" hidden. An empty filter value splits into one empty
		// entry, which matches everything.
		if (queryFilter.getProperty("ModalitiesInStudy") == null)
			return false;

		// Modalities In Study
		if (obj.getString(0x00080061) == null)
			return false;

		String mis = obj.getString(0x00080061);
		String mod[] = queryFilter.getProperty("ModalitiesInStudy").split(";");

		for (int k = 0; k < mod.length; k++) {
			if (mis.indexOf(mod[k]) >= 0) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Appends one width per tag: 8 pixels per character of the longest of the column name and that
	 * column's values. For "Study ID" (8 characters) and a longest value of 5 characters, the
	 * width is 64. With no items the inner loop never runs and the width is 0, but doCFind already
	 * rejects empty results.
	 */
	private void computeColumnWidths(Vector<Object> width,
			Vector<Integer> tags, Vector<String> names) {
		String current = "";
		String bigger = "";

		for (int i = 0; i < tags.size(); i++) {

			for (int j = 0; j < items.size(); j++) {

				DicomObject obj = items.get(j);

				int tag = tags.get(i).intValue();

				current = (obj.getString(tag) == null) ? "" : obj
						.getString(tag);

				if (current.length() > bigger.length()) {
					bigger = current;
				}

				if (names.get(i).length() > bigger.length()) {
					bigger = names.get(i);
				}
			}

			width.add(bigger.length() * 8);
			current = "";
			bigger = "";
		}
	}

	/**
	 * @return new Study header.
	 */
	private DicomJListElementHeader createStudyHeader(
			Vector<String> columnNames, Vector<Object> columnWidths) {
		JLabel image = getHeaderImage("/img/folder-study.png");
		String headerText = getHeaderText(columnNames, columnWidths);
		// Id 0 and level 1. The blank labels take the place of the two extra icon slots that study
		// rows use.
		DicomJListElementHeader element = new DicomJListElementHeader(
				0, 1, image, new JLabel(
						"         "), new JLabel("         "), headerText);
		return element;

	}

	/**
	 * @return new Series header.
	 */
	private DicomJListElementHeader createSeriesHeader(
			Vector<String> columnNames, Vector<Object> columnWidths) {
		JLabel image = getHeaderImage("/img/folder-series-image.png");
		String headerText = getHeaderText(columnNames, columnWidths);
		DicomJListElementHeader element = new DicomJListElementHeader(
				0, 2, image, new JLabel(""),
				new JLabel(""), headerText);

		element.addSeriesIndent();

		return element;

	}

	/**
	 * @return new Instance header.
	 */
	private DicomJListElementHeader createInstanceHeader(
			Vector<String> columnNames, Vector<Object> columnWidths) {
		JLabel image = getHeaderImage("/img/folder-image.png");
		String headerText = getHeaderText(columnNames, columnWidths);
		DicomJListElementHeader element = new DicomJListElementHeader(
				0, 3, image, new JLabel(""),
				new JLabel(""), headerText);

		element.addInstanceIndent();

		return element;
	}

	/**
	 * Returns a new centered JLabel with an ImageIcon and the text on the left.
	 * 
	 * @param imgPath
	 *            represent the classpath resource path of the image.
	 * @return new JLabel.
	 */
	private JLabel getHeaderImage(String imgPath) {
		JLabel label = new JLabel("  ", new ImageIcon(getClass().getResource(imgPath)),
				SwingConstants.CENTER);
		label.setHorizontalTextPosition(SwingConstants.LEFT);

		return label;
	}

	/**
	 * Returns the text related to a header
	 * 
	 * @param columnNames
	 *            represent the values of the studies header.
	 * @param columnWidths
	 *            represent the correspondent width for each item.
	 * @return header text.
	 */
	private String getHeaderText(Vector<String> columnNames,
			Vector<Object> columnWidths) {
		// Produces one HTML table row whose cell widths match getItemText, so the header and the
		// rows line up.
		String header = "<html><table><tr>";
		for (int i = 0; i < columnNames.size(); i++) {
			if (i == 0)
				header += "<td width=" + columnWidths.get(i) + ">"
						+ columnNames.get(i) + "</td>";
			else
				header += "<td width=" + columnWidths.get(i) + ">"
						+ columnNames.get(i) + "</td>";
		}

		header += "</tr></table></html>";

		return header;

	}

	/**
	 * Creates a study list item.
	 * 
	 * @param item
	 *            : DicomObject.
	 * @return DicomJListElementItem value.
	 */
	private DicomJListElementItem createStudyItem(DicomObject item,
			Vector<String> columnNames, Vector<Integer> columnTags,
			Vector<Object> columnWidths) {
		JLabel image = null;
		JLabel imageAnonymous = new JLabel("         ");
		JLabel imageHasReport = new JLabel("         ");

		// Patient Sex picks the second icon: a male or female image, or blank padding for any
		// other value, including a missing one. The value is trimmed so padded codes still match.
		image = getItemImage("/img/folder-study.png");

		// Patient Sex
		String patSex = (item.getString(0x00100040) == null) ? "" : item
				.getString(0x00100040).trim();

		// TODO: other states for features of the item of study
		imageAnonymous = (patSex.equals("M")) ? getItemImage("/img/folder-male.png")
				: (patSex.equals("F")) ? getItemImage("/img/folder-female.png")
						: new JLabel("         ");

		String info = getItemText(item, columnNames, columnTags, columnWidths);

		// Patient ID, Patient Name, Study Instance UID
		DicomJListElementItem element = new DicomJListElementItem(
				item.getString(0x00100020),
				item.getString(0x00100010),
				item.getString(0x0020000D), null, null, null, null,
				null, 1, image,
				imageAnonymous, imageHasReport, info);
		return element;
	}

	private DicomJListElementItem createSeriesItem(DicomObject item,
			Vector<String> columnNames, Vector<Integer> columnTags,
			Vector<Object> columnWidths) {
		JLabel image = getItemImage("/img/folder-series-image.png");
		String info = getItemText(item, columnNames, columnTags, columnWidths);
		// Patient ID, Patient Name, Study Instance UID, Series Instance UID
		DicomJListElementItem element = new DicomJListElementItem(
				item.getString(0x00100020),
				item.getString(0x00100010),
				item.getString(0x0020000D),
				item.getString(0x0020000E), null, null, null, null,
				2, image,
				new JLabel(""), new JLabel(""), info);
		return element;

	}

	private DicomJListElementItem createInstanceItem(DicomObject item,
			Vector<String> columnNames, Vector<Integer> columnTags,
			Vector<Object> columnWidths) {
		JLabel image = getItemImage("/img/folder-image.png");
		String info = getItemText(item, columnNames, columnTags, columnWidths);
		// Patient ID, Patient Name, Study/Series/SOP Instance UIDs
		DicomJListElementItem element = new DicomJListElementItem(
				item.getString(0x00100020),
				item.getString(0x00100010),
				item.getString(0x0020000D),
				item.getString(0x0020000E),
				item.getString(0x00080018), null, null, null,
				3, image, new JLabel(""),
				new JLabel(""), info);
		return element;
	}

	/**
	 * Returns the image configuration for an item.
	 * 
	 * @param imgPath
	 *            represent the classpath resource path of the image.
	 * @return new JLabel.
	 */
	private JLabel getItemImage(String imgPath) {
		JLabel image = new JLabel("  ", new ImageIcon(getClass().getResource(imgPath)),
				SwingConstants.CENTER);
		image.setHorizontalTextPosition(SwingConstants.LEFT);

		return image;

	}

	/**
	 * @return Return a String with the value of an item.
	 */
	private String getItemText(DicomObject item, Vector<String> columnNames,
			Vector<Integer> columnTags, Vector<Object> columnWidths) {
		// Builds the row's HTML cells with the same widths as its header. Non-empty dates and
		// times are reformatted for the default locale, dates as MEDIUM and study time as SHORT.
		// Empty values stay empty.
		String value = "";

		String info = "<html><table><tr>";
		for (int j = 0; j < columnNames.size(); j++) {
			int tag = columnTags.get(j).intValue();

			value = (item.getString(tag) == null) ? "" : item.getString(tag);

			if (!value.equals("")) {
				Locale locale = Locale.getDefault();

				switch (tag) {
				// Convert Date format: Study Date, Patient Birth Date
				case 0x00080020:
				case 0x00100030:
					Date date = DateUtils.parseDA(value, false);
					value = DateFormat.getDateInstance(DateFormat.MEDIUM,
							locale).format(date);
					break;
				// Study Time
				case 0x00080030:
					Date time = DateUtils.parseTM(value, false);
					value = DateFormat.getTimeInstance(DateFormat.SHORT, locale)
							.format(time);
					break;

				// Institution Name
				case 0x00080080:
					value = item.getString(0x00080080);
					break;
				// Patient Name
				case 0x00100010:
					value = item.getString(0x00100010);
					break;
				default:
					value = (item.getString(tag) == null) ? "" : item
							.getString(tag);
				}
			}

			info += "<td width=" + columnWidths.get(j) + ">" + value + "</td>";
		}

		info += "</tr></table></html>";

		return info;
	}
}
