/*
 * Shows and edits the list of PACS sources, each a label, AE title, host, port, description,
 * storage flag, WADO flag and a hidden WADO port. The full constructor builds a form above a
 * read-only table; the form's buttons move rows between form and table, and Save writes the table
 * to cfg/pacs-sources.xml. After a save, loadConfig rereads that file into both the table model
 * and the shared LyriaSourceAEs object, and a JMX notification tells listeners to refresh their
 * source combos. Two lighter constructors fill LyriaSourceAEs without building the panel, either
 * from the config file or from launch arguments.
 */
package br.com.sellefen.lyria.dvd;

import br.com.jalnomex.lyria.config.LyriaLanguage;
import br.com.jalnomex.lyria.config.LyriaSourceAEs;
import br.com.jalnomex.lyria.utils.GUIUtils;
import br.com.jalnomex.lyria.utils.LabelUtils;
import br.com.jalnomex.lyria.utils.XMLUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationListener;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class GUISettingsSources extends JPanel implements ActionListener {
	private static Logger log = LoggerFactory.getLogger(GUISettingsSources.class);
	private static final long serialVersionUID = 1L;
	/**
	 * Static, and each constructor replaces it with a new instance before filling it, so the most
	 * recently built panel decides what it holds.
	 */
	private static LyriaSourceAEs sourceAes = null;

	/**
	 * Created only by the no-argument constructor, which is the only one that can register
	 * listeners and send notifications.
	 */
	private NotificationBroadcasterSupport broadcaster = null;

	// topo
	private JPanel topPanel;
	// meio
	private JPanel centerPanel;
	// rodapé
	private JPanel bottomPanel;

	// botões
	private JButton addButton;
	private JButton editButton;
	private JButton delButton;
	private JButton saveButton;

	// campos
	private JTextField sourceLable;
	private JTextField sourceAETitle;
	private JTextField sourceHostname;
	private JTextField sourcePort;
	private JTextField sourceDescription;
	private JCheckBox sourceStorage;
	private JCheckBox sourceWado;

	// table and table model
	private JTable table;
	/**
	 * Static and reassigned by every constructor, so all instances share the model of the last one
	 * built; rows have eight entries, the eighth being the WADO port that the view hides.
	 */
	private static DefaultTableModel tableModel;

	/**
	 * True while a row has been pulled out of the table into the form by Edit and not yet put back
	 * by Add; Save and a second Edit are refused while it is set.
	 */
	private boolean editable = false;

	/**
	 * Hidden WADO port of the row pulled into the form by Edit, put back with Add.
	 */
	private String editWadoPort = null;

	/**
	 * Fills the source configuration from the config file without building any Swing components;
	 * the argument is not read.
	 */
	public GUISettingsSources(boolean aux) {

		// inicializa modelo da tabela
		tableModel = new DefaultTableModel();

		// inicializa objeto com configuração dos sources
		sourceAes = new LyriaSourceAEs();

		// carrega configuração
		loadConfig();

	}

	/**
	 * lê argumentos enviados e cria um novo source
	 */
	public GUISettingsSources(String[] args) {

		// A plain model with no columns, since no table is shown by this constructor.
		tableModel = new DefaultTableModel();

		// ler AES do arquivo JNLP
		sourceAes = new LyriaSourceAEs();

		try {

			// Arguments 3 to 7 describe one source: AE title, host, port, storage flag and WADO
			// port; the label is always "WADO", the description "JNLP Request" and the WADO flag
			// true. With exactly 8 arguments only this source is added, with 13 or more both are.
			if (args.length > 7) {
				// Only the exact text "true" turns storage on; a non-numeric port makes parseInt
				// throw, which goes to the error dialog below.
				sourceAes.setupNewSource("WADO", args[3], args[4], Integer.parseInt(args[5]), "JNLP Request",
						args[6].equals("true") ? true : false, true, Integer.parseInt(args[7]));
			}

			// Arguments 8 to 12 describe a second source in the same order as the first.
			if (args.length > 12) {
				sourceAes.setupNewSource("WADO", args[8], args[9], Integer.parseInt(args[10]), "JNLP Request",
						args[11].equals("true") ? true : false, true, Integer.parseInt(args[12]));
			}

		} catch (Exception e) {
			GUIMessageDlg.showErrorMessage(this,
					LyriaLanguage.getString("lyria.gui.GUISettingsSources.messageDialog.errorLoad") + "\n"
							+ e.getMessage());
			log.error("Error loading PACS sources", e);
		}
	}

	public GUISettingsSources() {

		super();

		// Top holds the form, center the scrolled table and bottom stays empty.
		this.setLayout(new BorderLayout());

		// cria notification broadcaster para seus listeners
		broadcaster = new NotificationBroadcasterSupport();

		// inicializa objeto com configuração dos sources
		sourceAes = new LyriaSourceAEs();

		// inicializa tabela de dados de conexão
		createTable();

		// carrega configuração
		loadConfig();

		// inicializa painéis
		topPanel = new JPanel(new BorderLayout());
		centerPanel = new JPanel(new BorderLayout());
		bottomPanel = new JPanel(new BorderLayout());

		// inicializa botões
		addButton = GUIUtils.createNewJButton(LyriaLanguage.getString("lyria.gui.GUISettingsSources.addButton"), 80, 25,
				null, null, null, this);
		editButton = GUIUtils.createNewJButton(LyriaLanguage.getString("lyria.gui.GUISettingsSources.editButton"), 80,
				25, null, null, null, this);
		delButton = GUIUtils.createNewJButton(LyriaLanguage.getString("lyria.gui.GUISettingsSources.deleteButton"), 80,
				25, null, null, null, this);
		saveButton = GUIUtils.createNewJButton(LyriaLanguage.getString("lyria.gui.GUISettingsSources.saveButton"), 80,
				25, null, null, null, this);

		topPanel.add(getForm(), BorderLayout.NORTH);
		centerPanel.add(new JScrollPane(table), BorderLayout.CENTER);

		this.add(topPanel, BorderLayout.NORTH);
		this.add(centerPanel, BorderLayout.CENTER);
		this.add(bottomPanel, BorderLayout.SOUTH);
	}

	/**
	 * Picks the action by which button fired the event.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {

		if (e.getSource().equals(addButton)) {
			addItem();

		} else if (e.getSource().equals(editButton)) {
			editItem();

		} else if (e.getSource().equals(delButton)) {
			deleteItem();

		} else if (e.getSource().equals(saveButton)) {

			// A row taken out by Edit lives only in the form until Add puts it back, so saving now
			// would write the file without it.
			if (editable) {
				GUIMessageDlg.showErrorMessage(this,
						LyriaLanguage.getString("lyria.gui.GUISettingsSources.messageDialog.beforeSave"));
			} else {
				// save shows its own error dialog when writing fails, then returns to this branch.
				save();
				GUIMessageDlg.showInformationMessage(this,
						LyriaLanguage.getString("lyria.gui.GUISettingsSources.messageDialog.saveSuccess"));
			}
		}

	}

	/**
	 * Builds the table model whose column order, indexes 0 to 7, loadConfig, save, addItem and
	 * editItem all rely on.
	 */
	private void createTable() {
		Vector columnNames = new Vector();

		columnNames.add(LyriaLanguage.getString("lyria.gui.GUISettingsSources.column.lable"));
		columnNames.add(LyriaLanguage.getString("lyria.gui.GUISettingsSources.column.aeTitle"));
		columnNames.add(LyriaLanguage.getString("lyria.gui.GUISettingsSources.column.host"));
		columnNames.add(LyriaLanguage.getString("lyria.gui.GUISettingsSources.column.port"));
		columnNames.add(LyriaLanguage.getString("lyria.gui.GUISettingsSources.column.description"));
		columnNames.add(LyriaLanguage.getString("lyria.gui.GUISettingsSources.column.storage"));
		columnNames.add(LyriaLanguage.getString("lyria.gui.GUISettingsSources.column.wado"));
		// The WADO port is kept in the model for save, but not shown.
		columnNames.add("wadoPort");

		// No cell is editable in place, so rows change only through the form and its buttons.
		tableModel = new DefaultTableModel() {
			private static final long serialVersionUID = 4037914912822019400L;

			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};

		tableModel.setColumnIdentifiers(columnNames);
		table = new JTable(tableModel);
		// Removes column 7 from the view's column model only; the model keeps the WADO port at
		// index 7 for save.
		table.removeColumn(table.getColumnModel().getColumn(7));
	}

	/**
	 * Lays out a two-column grid with labels at x 0 and their fields at x 1, one row per field,
	 * with the buttons below it.
	 */
	private JPanel getForm() {
		sourceLable = new JTextField(20);
		sourceAETitle = new JTextField(20);
		sourceHostname = new JTextField(20);
		sourcePort = new JTextField(20);
		sourceDescription = new JTextField(20);
		sourceStorage = new JCheckBox(LyriaLanguage.getString("lyria.gui.GUISettingsSources.column.storage"), false);
		sourceWado = new JCheckBox(LyriaLanguage.getString("lyria.gui.GUISettingsSources.column.wado"), false);

		JPanel form = new JPanel(new BorderLayout());
		form.setBorder(
				BorderFactory.createTitledBorder(LyriaLanguage.getString("lyria.gui.GUISettingsSources.groupBox")));

		JPanel group = new JPanel();

		group.setPreferredSize(new Dimension(460, 250));
		JPanel p = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		// Each grid row gets a 7-pixel gap below it.
		c.insets = new Insets(0, 0, 7, 0);

		c.gridx = 0;
		c.gridy = 0;
		p.add(LabelUtils.createFieldLabel(
				"PACS " + LyriaLanguage.getString("lyria.gui.GUISettingsSources.column.lable")), c);
		c.gridx = 1;
		c.gridy = 0;
		p.add(sourceLable, c);

		c.gridx = 0;
		c.gridy = 1;
		p.add(LabelUtils.createFieldLabel(
				"PACS " + LyriaLanguage.getString("lyria.gui.GUISettingsSources.column.aeTitle")), c);
		c.gridx = 1;
		c.gridy = 1;
		p.add(sourceAETitle, c);

		c.gridx = 0;
		c.gridy = 2;
		p.add(LabelUtils
				.createFieldLabel("PACS " + LyriaLanguage.getString("lyria.gui.GUISettingsSources.column.host")), c);
		c.gridx = 1;
		c.gridy = 2;
		p.add(sourceHostname, c);

		c.gridx = 0;
		c.gridy = 3;
		p.add(LabelUtils
				.createFieldLabel("PACS " + LyriaLanguage.getString("lyria.gui.GUISettingsSources.column.port")), c);
		c.gridx = 1;
		c.gridy = 3;
		p.add(sourcePort, c);

		c.gridx = 0;
		c.gridy = 4;
		p.add(LabelUtils.createFieldLabel(
				"PACS " + LyriaLanguage.getString("lyria.gui.GUISettingsSources.column.description")), c);
		c.gridx = 1;
		c.gridy = 4;
		p.add(sourceDescription, c);

		c.gridx = 0;
		c.gridy = 5;
		p.add(LabelUtils
				.createFieldLabel("PACS " + LyriaLanguage.getString("lyria.gui.GUISettingsSources.column.storage")), c);
		c.gridx = 1;
		c.gridy = 5;
		p.add(sourceStorage, c);

		c.gridx = 0;
		c.gridy = 6;
		p.add(LabelUtils.createFieldLabel("PACS " + LyriaLanguage.getString("lyria.gui.GUISettingsSources.column.wado")),
				c);
		c.gridx = 1;
		c.gridy = 6;
		p.add(sourceWado, c);

		JPanel btnp = new JPanel();
		btnp.add(addButton);
		btnp.add(editButton);
		btnp.add(delButton);
		btnp.add(saveButton);

		group.add(p);
		group.add(btnp);

		form.add(group, BorderLayout.WEST);

		return form;
	}

	private void clearFields() {
		sourceLable.setText("");
		sourceAETitle.setText("");
		sourceHostname.setText("");
		sourcePort.setText("");
		sourceDescription.setText("");
		sourceStorage.setSelected(false);
		sourceWado.setSelected(false);
	}

	/**
	 * Appends the form's values as a new last row and clears the form; the validator's result
	 * decides whether anything is added at all.
	 */
	private void addItem() {

		if (!GUIUtils.validadeNetworkAppEntity(sourceAETitle, sourceHostname, sourcePort,
				"[" + sourceAETitle.getText().trim() + "]"))
			return;

		// Text values are trimmed and the port stays a String; it is parsed only when loadConfig
		// rereads the saved file.
		Vector row = new Vector();

		row.add(sourceLable.getText().trim());
		row.add(sourceAETitle.getText().trim());
		row.add(sourceHostname.getText().trim());
		row.add(sourcePort.getText().trim());
		row.add(sourceDescription.getText().trim());
		row.add(sourceStorage.isSelected());
		row.add(sourceWado.isSelected());
		// Carries over the hidden WADO port of a row taken by Edit; for a brand-new source it is
		// null, which save writes as 0.
		row.add(editWadoPort);
		editWadoPort = null;

		tableModel.addRow(row);
		editable = false;
		clearFields();
	}

	/**
	 * Copies the selected row into the form, keeps its hidden WADO port, then removes the row so
	 * Add can put it back. Add appends, so editing row 2 of 5 leaves it last after Add.
	 */
	private void editItem() {
		// Works only when nothing is already held in the form and a row is selected.
		if (!editable && table.getSelectedRow() >= 0) {
			int row = table.getSelectedRow();

			sourceLable.setText((String) tableModel.getValueAt(row, 0));
			sourceAETitle.setText((String) tableModel.getValueAt(row, 1));
			sourceHostname.setText((String) tableModel.getValueAt(row, 2));
			sourcePort.setText((String) tableModel.getValueAt(row, 3));
			sourceDescription.setText((String) tableModel.getValueAt(row, 4));

			if ((Boolean) tableModel.getValueAt(row, 5))
				sourceStorage.setSelected(true);
			else
				sourceStorage.setSelected(false);

			sourceWado.setSelected((Boolean) tableModel.getValueAt(row, 6));
			editWadoPort = (String) tableModel.getValueAt(row, 7);

			// deleteItem removes the same selected row whose values were just copied.
			deleteItem();
			editable = true;
		}
	}

	/**
	 * Removes the selected row from the model; with no selection, getSelectedRow returns -1 and
	 * nothing happens.
	 */
	private void deleteItem() {

		if (table.getSelectedRow() >= 0) {
			tableModel.removeRow(table.getSelectedRow());
		}

	}

	/**
	 * Clears both the table and LyriaSourceAEs, then rebuilds them from the XML, one row and one
	 * source per source element, so the two stay in step.
	 */
	private void loadConfig() {

		try {

			Vector row;
			Document document;
			NodeList sources;

			tableModel.setRowCount(0);
			sourceAes.clear();

			// cfg/pacs-sources.xml under the working directory, which save writes, wins over the
			// shipped file on the classpath.
			document = XMLUtils.readIS(XMLUtils.openConfig("pacs-sources.xml"));

			// Every source element in the document is read, whatever its depth.
			sources = document.getElementsByTagName("source");

			for (int i = 0; i < sources.getLength(); i++) {
				row = new Vector();

				Node node = sources.item(i);

				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element e = (Element) node;

					// Each source needs every child element, with non-empty text except for the
					// description. A missing one gives null here, and the exception ends the whole
					// load in the catch below, skipping the remaining sources.
					Node n = e.getElementsByTagName("lable").item(0).getFirstChild();
					String value = n.getTextContent();
					row.add(value);

					n = e.getElementsByTagName("aetitle").item(0).getFirstChild();
					value = n.getTextContent();
					row.add(value);

					n = e.getElementsByTagName("hostname").item(0).getFirstChild();
					value = n.getTextContent();
					row.add(value);

					n = e.getElementsByTagName("port").item(0).getFirstChild();
					value = n.getTextContent();
					row.add(value);

					// Read from the element itself rather than its first child, so an empty
					// description gives an empty string.
					n = e.getElementsByTagName("description").item(0);
					value = n.getTextContent();
					row.add(value);

					n = e.getElementsByTagName("storage").item(0).getFirstChild();
					value = n.getTextContent();
					// Anything but "true" after trimming, "TRUE" for example, is stored as false.
					if (value.trim().equals("true"))
						row.add(true);
					else
						row.add(false);

					n = e.getElementsByTagName("wado").item(0).getFirstChild();
					value = n.getTextContent();
					row.add(value.trim().equals("true"));

					// The eighth entry is the hidden WADO port column.
					n = e.getElementsByTagName("wadoPort").item(0).getFirstChild();
					value = n.getTextContent();
					row.add(value);
				}

				// Index 5 feeds the storage argument and index 6 the WADO argument of
				// setupNewSource.
				boolean server = (boolean) row.get(5);
				boolean wado = (boolean) row.get(6);

				// adiciona source no objeto
				sourceAes.setupNewSource((String) row.get(0), (String) row.get(1), (String) row.get(2),
						Integer.parseInt((String) row.get(3)), (String) row.get(4), server, wado,
						Integer.parseInt((String) row.get(7)));

				tableModel.addRow(row);
			}

		} catch (Exception e) {
			GUIMessageDlg.showErrorMessage(this,
					LyriaLanguage.getString("lyria.gui.GUISettingsSources.messageDialog.errorLoad") + "\n"
							+ e.getMessage());
			log.error("Error loading PACS sources", e);
		}
	}

	/**
	 * Rebuilds the whole XML from the table model, writes it, then reloads and notifies listeners
	 * only if writing succeeded.
	 */
	private void save() {

		try {
			// The new document's first child is the pacs-sources root, to which each source is
			// appended below.
			Document document = XMLUtils.createNewDocument("pacs-sources");
			Element source;

			for (int i = 0; i < tableModel.getRowCount(); i++) {
				source = document.createElement("source");
				Text elementValue;

				String value = (String) tableModel.getValueAt(i, 0);
				Element lable = document.createElement("lable");
				elementValue = document.createTextNode(value.trim());
				lable.appendChild(elementValue);

				value = (String) tableModel.getValueAt(i, 1);
				Element aetitle = document.createElement("aetitle");
				elementValue = document.createTextNode(value.trim());
				aetitle.appendChild(elementValue);

				value = (String) tableModel.getValueAt(i, 2);
				Element hostname = document.createElement("hostname");
				elementValue = document.createTextNode(value.trim());
				hostname.appendChild(elementValue);

				value = (String) tableModel.getValueAt(i, 3);
				Element port = document.createElement("port");
				elementValue = document.createTextNode(value.trim());
				port.appendChild(elementValue);

				value = (String) tableModel.getValueAt(i, 4);
				Element description = document.createElement("description");
				elementValue = document.createTextNode(value.trim());
				description.appendChild(elementValue);

				Element storage = document.createElement("storage");
				// Boolean cells become the text true or false, which loadConfig turns back into
				// Booleans.
				if ((Boolean) tableModel.getValueAt(i, 5))
					elementValue = document.createTextNode("true");
				else
					elementValue = document.createTextNode("false");
				storage.appendChild(elementValue);

				Element wado = document.createElement("wado");
				if ((Boolean) tableModel.getValueAt(i, 6))
					elementValue = document.createTextNode("true");
				else
					elementValue = document.createTextNode("false");
				wado.appendChild(elementValue);

				// Child order matches the order loadConfig reads, though it looks children up by
				// tag name.
				source.appendChild(lable);
				source.appendChild(aetitle);
				source.appendChild(hostname);
				source.appendChild(port);
				source.appendChild(description);
				source.appendChild(storage);
				source.appendChild(wado);
				// A source added through the form has no WADO port: 0.
				Element wadoPort = document.createElement("wadoPort");
				wadoPort.appendChild(document.createTextNode(tableModel.getValueAt(i, 7) == null ? "0" : (String) tableModel.getValueAt(i, 7)));
				source.appendChild(wadoPort);

				document.getFirstChild().appendChild(source);

			}

			// The path is relative to the working directory, so where the program runs decides
			// which file is written.
			XMLUtils.writeFile(document, new File("cfg/pacs-sources.xml"));

		} catch (Exception e) {
			GUIMessageDlg.showErrorMessage(this,
					LyriaLanguage.getString("lyria.gui.GUISettingsSources.messageDialog.errorSave") + "\n"
							+ e.getMessage());
			log.error("Error saving PACS sources", e);
			// Returning here skips the reload and notification, so LyriaSourceAEs keeps its
			// earlier contents.
			return;
		}

		// carrega a nova configuração
		loadConfig();

		// envia notificação de alteração para que quem está ouvindo possa atualizar a
		// combo de sources
		sendNotification();
	}

	/**
	 * Builds combo items from the static LyriaSourceAEs data, so the result reflects the last load
	 * by any instance. With three sources of which one is a storage source, two items are
	 * returned, in source order.
	 */
	public static Object[] getLables() {
		ArrayList<Object> dados = new ArrayList<Object>();
		Object item = null;

		int j = 0;
		for (int i = 0; i < LyriaSourceAEs.getItemCount(); i++) {

			// somente sources que não são de storage
			if (!LyriaSourceAEs.isStorage(i)) {
				item = GUIUtils.createComboItem(LyriaSourceAEs.getLable(i));
				dados.add(item);
			}
		}

		return dados.toArray();
	}

	/**
	 * With no filter and no handback, the listener receives every notification this panel sends.
	 */
	public void addNotificationListener(NotificationListener listener) {
		broadcaster.addNotificationListener(listener, null, null);
	}

	/**
	 * The type "settings#sources" identifies a change to the source list; the current time in
	 * milliseconds serves as the sequence number.
	 */
	public void sendNotification() {
		Notification notification = new Notification("settings#sources", this, System.currentTimeMillis(),
				"update source combo");
		broadcaster.sendNotification(notification);
	}
}
