/*
 * Provides a Swing settings panel for editing a list of printer entries (AE title, host, port,
 * description) that are stored in cfg/pacs-printers.xml. The constructor builds the table and
 * loads the file, which fills both the table model and the static LyriaPrinterAEs registry. It
 * then builds the form and buttons. Add, edit and delete change only the table model. Save writes
 * every row to the file, reloads it so the registry matches what was written, and then broadcasts
 * a notification so listeners can refresh their printer lists. Both printerAes and tableModel are
 * static, so each new panel replaces the ones used by earlier panels.
 */
package br.com.sellefen.lyria.dvd;

import br.com.jalnomex.lyria.config.LyriaLanguage;
import br.com.jalnomex.lyria.config.LyriaPrinterAEs;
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

public class GUISettingsPrinters extends JPanel implements ActionListener {
  private static Logger log = LoggerFactory.getLogger(GUISettingsPrinters.class);
  
  private static final long   serialVersionUID = 1L;
  /**
   * Static registry that loadConfig rebuilds. It is replaced by a new instance each time a panel
   * is constructed.
   */
  private static LyriaPrinterAEs printerAes;
  private NotificationBroadcasterSupport broadcaster;
  private JPanel topPanel;
  private JPanel centerPanel;
  private JPanel bottomPanel;
  private JButton addButton;
  private JButton editButton;
  private JButton delButton;
  private JButton saveButton;
  private JTextField printerAETitle;
  private JTextField printerHostname;
  private JTextField printerPort;
  private JTextField printerDescription;
  private JTable table;

  /**
   * Static table model, so its rows are shared by every panel. It is recreated by each createTable
   * call.
   */
  private static DefaultTableModel tableModel;
  /**
   * True while a row has been pulled out into the form by edit and not yet re-added. Save is
   * refused in that state so that the row is not lost from the file.
   */
  private boolean editable = false;

  public GUISettingsPrinters() {
    super();
    setLayout(new BorderLayout());
    broadcaster = new NotificationBroadcasterSupport();
    printerAes = new LyriaPrinterAEs();

    // The table model must exist before loadConfig adds rows to it. The buttons must be created
    // before getForm, which adds them to its button strip.
    createTable();
    loadConfig();

    topPanel = new JPanel(new BorderLayout());
    centerPanel = new JPanel(new BorderLayout());
    bottomPanel = new JPanel(new BorderLayout());

    addButton = GUIUtils.createNewJButton(LyriaLanguage.getString("lyria.gui.GUISettingsPrinters.addButton"), 80, 25, null, null, null, this);
    editButton = GUIUtils.createNewJButton(LyriaLanguage.getString("lyria.gui.GUISettingsPrinters.editButton"), 80, 25, null, null, null, this);	
    delButton = GUIUtils.createNewJButton(LyriaLanguage.getString("lyria.gui.GUISettingsPrinters.deleteButton"), 80, 25, null, null, null, this);	
    saveButton = GUIUtils.createNewJButton(LyriaLanguage.getString("lyria.gui.GUISettingsPrinters.saveButton"), 80, 25, null, null, null, this);

    topPanel.add(getForm(), BorderLayout.NORTH);

    centerPanel.add(new JScrollPane(table), BorderLayout.CENTER);

    add(topPanel, BorderLayout.NORTH);
    add(centerPanel, BorderLayout.CENTER);
    add(bottomPanel, BorderLayout.SOUTH);
  }

  public void actionPerformed(ActionEvent e) {
    if (e.getSource().equals(addButton)) {
      // addItem returns nothing, so success is detected by comparing the row count before and
      // after. A validation failure leaves the count unchanged.
      int rows = tableModel.getRowCount();
      addItem();
      // Cleared only when the form passed validation and a row was added.
      if (tableModel.getRowCount() > rows) {
        editable = false;
      }
    } else if (e.getSource().equals(editButton)) {
      editItem();
    } else if (e.getSource().equals(delButton)) {
      deleteItem();
    } else if (e.getSource().equals(saveButton)) {
      if (editable) {
        GUIMessageDlg.showErrorMessage(this, LyriaLanguage.getString("lyria.gui.GUISettingsPrinters.messageDialog.beforeSave"));
      } else {
        save();
        GUIMessageDlg.showInformationMessage(this, LyriaLanguage.getString("lyria.gui.GUISettingsPrinters.messageDialog.saveSuccess"));
      }
    }
  }
  
  private void createTable() {
    Vector<Object> columnNames = new Vector<Object>();
    columnNames.add(LyriaLanguage.getString("lyria.gui.GUISettingsPrinters.column.aeTitle"));
    columnNames.add(LyriaLanguage.getString("lyria.gui.GUISettingsPrinters.column.host"));
    columnNames.add(LyriaLanguage.getString("lyria.gui.GUISettingsPrinters.column.port"));
    columnNames.add(LyriaLanguage.getString("lyria.gui.GUISettingsPrinters.column.description"));
    
    // Cells are read-only, so every change goes through the form and the add, edit and delete
    // buttons.
    tableModel = new DefaultTableModel() {
      private static final long serialVersionUID = 1L;

      public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
      }
    };
    tableModel.setColumnIdentifiers(columnNames);
    table = new JTable(tableModel);
  }	

  private JPanel getForm() {
    printerAETitle = new JTextField(20);
    printerHostname = new JTextField(20);
    printerPort = new JTextField(20);
    printerDescription = new JTextField(20);
    
    JPanel form = new JPanel(new BorderLayout());
    form.setBorder(BorderFactory.createTitledBorder(LyriaLanguage.getString("lyria.gui.GUISettingsPrinters.groupBox")));
    JPanel group = new JPanel();
    group.setPreferredSize(new Dimension(460, 250));

    JPanel p = new JPanel(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets(0, 0, 4, 0);
    c.gridx = 0;
    c.gridy = 0;
    // The localized column names are reused as field labels with a literal "PACS " prefix. Labels
    // sit in grid column 0 and fields in column 1, one row per field.
    p.add(LabelUtils.createFieldLabel("PACS "+LyriaLanguage.getString("lyria.gui.GUISettingsPrinters.column.aeTitle")), c);
    c.gridx = 1;
    c.gridy = 0;
    p.add(printerAETitle, c);
    c.gridx = 0;
    c.gridy = 1;
    p.add(LabelUtils.createFieldLabel("PACS "+LyriaLanguage.getString("lyria.gui.GUISettingsPrinters.column.host")), c);
    c.gridx = 1;
    c.gridy = 1;
    p.add(printerHostname, c);
    c.gridx = 0;
    c.gridy = 2;
    p.add(LabelUtils.createFieldLabel("PACS "+LyriaLanguage.getString("lyria.gui.GUISettingsPrinters.column.port")), c);
    c.gridx = 1;
    c.gridy = 2;
    p.add(printerPort, c);
    c.gridx = 0;
    c.gridy = 3;
    p.add(LabelUtils.createFieldLabel("PACS "+LyriaLanguage.getString("lyria.gui.GUISettingsPrinters.column.description")), c);
    c.gridx = 1;
    c.gridy = 3;
    p.add(printerDescription, c);
    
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
    printerAETitle.setText("");
    printerHostname.setText("");
    printerPort.setText("");
    printerDescription.setText("");
  }
  
  private void addItem() {
    // Nothing is added unless GUIUtils accepts the AE title, host and port fields. The description
    // is not validated. Values are trimmed before they are stored.
    if (!GUIUtils.validadeNetworkAppEntity(printerAETitle, printerHostname, printerPort, "")) {
      return;
    }
    Vector<Object> row = new Vector<Object>();
    row.add(printerAETitle.getText().trim());
    row.add(printerHostname.getText().trim());
    row.add(printerPort.getText().trim());
    row.add(printerDescription.getText().trim());
    tableModel.addRow(row);
    // The form is cleared only after a successful add, so rejected input stays in the fields for
    // correction.
    clearFields();
  }
  
  private void editItem() {
    // Only one row can be pulled out at a time. While editable is true, or when nothing is
    // selected (the selected row is -1), edit does nothing.
    if (!editable && table.getSelectedRow() >= 0) {
      int row = table.getSelectedRow();
      printerAETitle.setText((String)tableModel.getValueAt(row,0));
      printerHostname.setText((String)tableModel.getValueAt(row,1));
      printerPort.setText((String)tableModel.getValueAt(row,2));
      printerDescription.setText((String)tableModel.getValueAt(row,3));
      // The selected row is copied into the form and then removed. The edited values return to the
      // table only through add, which also clears editable.
      deleteItem();
      editable = true;
    }
  }
  
  private void deleteItem() {
    // Deletes nothing when there is no selection.
    if (table.getSelectedRow() >= 0) {
      tableModel.removeRow(table.getSelectedRow());
    }
  }

  private void loadConfig() {
    try {
      // The table and the registry are emptied first, so a reload replaces the rows rather than
      // appending to them.
      tableModel.setRowCount(0);
      printerAes.clear();
      Document document = XMLUtils.readFile(new File("cfg/pacs-printers.xml"));

      NodeList printers = document.getElementsByTagName("printer");
      for (int i = 0; i < printers.getLength(); i++) {
        Vector<Object> row = new Vector<Object>();	
        Node node = printers.item(i);
        if (node.getNodeType() == Node.ELEMENT_NODE) {
          Element e = (Element) node;
          // A missing tag, or an empty one other than description, gives no child here, which
          // throws. The catch below then stops the load, keeping the printers read so far.
          Node n = e.getElementsByTagName("aetitle").item(0).getFirstChild();
          String value = n.getTextContent();
          row.add(value);
          n = e.getElementsByTagName("hostname").item(0).getFirstChild();
          value = n.getTextContent();
          row.add(value);
          n = e.getElementsByTagName("port").item(0).getFirstChild();
          value = n.getTextContent();
          row.add(value);
          // The description is read from the element itself rather than from its first child, so
          // an empty description tag yields an empty string instead of an exception.
          n = e.getElementsByTagName("description").item(0);
          value = n.getTextContent();
          row.add(value);
        }
        // A port that is not numeric throws here, before addRow. That printer is then missing from
        // both the table and the registry, and the catch below ends the load.
        printerAes.setupNewPrinter((String)row.get(0), (String)row.get(1), Integer.parseInt((String)row.get(2)), (String)row.get(3));
        tableModel.addRow(row);
      }
    } catch (Exception e) {
      GUIMessageDlg.showErrorMessage(this, LyriaLanguage.getString("lyria.gui.GUISettingsPrinters.messageDialog.errorLoad")+ "\n"+ e.getMessage());
      log.error("Error loading PACS printers", e);
    }
  }

  private void save() {
    try {
      Element printer;
      Element aetitle;
      Element hostname;
      Element port;
      Element description;
      String value;
      Text elementValue;

      Document document = XMLUtils.createNewDocument("pacs-printers");

      for (int i=0; i<tableModel.getRowCount(); i++) {
        printer = document.createElement("printer");
        value = (String)tableModel.getValueAt(i,0);
        aetitle = document.createElement("aetitle");
        // Each value is trimmed again on write. Values loaded from the file were not trimmed, so
        // saving normalizes them.
        elementValue = document.createTextNode(value.trim());
        aetitle.appendChild(elementValue);
        value = (String)tableModel.getValueAt(i,1);
        hostname = document.createElement("hostname");
        elementValue = document.createTextNode(value.trim());
        hostname.appendChild(elementValue);
        value = (String)tableModel.getValueAt(i,2);
        port = document.createElement("port");
        elementValue = document.createTextNode(value.trim());
        port.appendChild(elementValue);
        value = (String)tableModel.getValueAt(i,3);
        description = document.createElement("description");
        elementValue = document.createTextNode(value.trim());
        description.appendChild(elementValue);

        printer.appendChild(aetitle);
        printer.appendChild(hostname);
        printer.appendChild(port);
        printer.appendChild(description);
        // Each printer element is appended under the first child of the new document, which is
        // created with the name "pacs-printers".
        document.getFirstChild().appendChild(printer);
      }
      XMLUtils.writeFile(document, new File("cfg/pacs-printers.xml"));
    } catch (Exception e) {
      GUIMessageDlg.showErrorMessage(this, LyriaLanguage.getString("lyria.gui.GUISettingsPrinters.messageDialog.errorSave") + "\n"+ e.getMessage());
      log.error("Error saving PACS printers", e);
      // On failure the method returns before reloading and notifying, so the registry and
      // listeners keep the previously loaded printers.
      return;
    }
    // The file is reloaded so the registry reflects exactly what was written. Only after that are
    // listeners notified, so they read the updated registry.
    loadConfig();
    sendNotification();
  }

  /**
   * Reads only the static LyriaPrinterAEs, not this panel's table. It returns one combo item per
   * registered printer in index order, or an empty array when none are registered.
   */
  public static Object[] getAETitles() {
    ArrayList<Object> aeTitles = new ArrayList<Object>();
    
    for (int i = 0; i < LyriaPrinterAEs.getItemCount(); i++) {
      Object item = GUIUtils.createComboItem(LyriaPrinterAEs.getAE(i));
      aeTitles.add(item);
    }
    
    return aeTitles.toArray();
  }	

  public void addNotificationListener(NotificationListener listener){
    // With a null filter and null handback, the listener receives every notification this panel
    // sends.
    broadcaster.addNotificationListener(listener, null, null);
  }
  
  public void sendNotification(){
    // The current time in milliseconds is passed as the notification's sequence number. Listeners
    // can match on the type "settings#printers".
    Notification notification = new Notification("settings#printers", this, System.currentTimeMillis(),"update printer combo");
    broadcaster.sendNotification(notification);
  }
}
