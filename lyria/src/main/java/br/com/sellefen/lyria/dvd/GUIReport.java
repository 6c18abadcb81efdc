/*
 * A Swing frame for writing text reports for one study. The user types text and a description, and
 * Add stores them. A single-column table lists the stored descriptions. Load moves a stored report
 * back into the editor, and Remove deletes one. Registered listeners get notifications of type
 * "text#report" through a shared broadcaster: "report-start" once the frame is laid out, and
 * "report-stop" when Save is pressed or the window is closed without cancelling. The two vectors
 * and the table rows are kept index-aligned by every action that changes them.
 */
package br.com.sellefen.lyria.dvd;

import br.com.jalnomex.lyria.config.LyriaLanguage;
import br.com.jalnomex.lyria.gui.custom.AbstractJFrame;
import br.com.jalnomex.lyria.utils.GUIUtils;
import br.com.jalnomex.lyria.utils.LabelUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Vector;

import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationListener;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.StyleContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GUIReport extends AbstractJFrame implements ActionListener {
	private static Logger log = LoggerFactory.getLogger(GUIReport.class);
	private static final long serialVersionUID = 1L;
	/**
	 * Listeners added through addNotificationListener receive the "report-start" and "report-stop"
	 * messages sent through this.
	 */
	private NotificationBroadcasterSupport broadcaster;
	private DefaultStyledDocument document;
	private JTextPane textPane;
	/**
	 * Parallel to descriptions: entry i of each belongs to the same stored report and to row i of
	 * the table. Every add and remove touches both at the same index.
	 */
	private Vector<String> reports;
	private Vector<String> descriptions;
	/**
	 * Holds the editor text last read; each action rereads the editor before testing it, so a
	 * stale value is never checked.
	 */
	private String content;
	private String studyUID;
	private int studyPk;
	private JButton btnNew, btnLoad, btnAdd, btnRemove, btnSave;
	private JTextField patientIDField;
	private JTextField patientNameField;
	private JTextField accessionNumberField;
	private JTextField reportDescriptionField;
	private JToolBar toolbar;
	private JLabel statusLabel;
	private DefaultTableModel tableModel;
	private JTable table;;
	/**
	 * Set true by add, load and remove whenever the stored list changes; terminate reads it.
	 */
	private boolean mustSave;

	public GUIReport(String studyIUID) {
		super(LyriaLanguage.getString("lyria.gui.GUIReport.frameTitle"));

		// The frame does not close by itself, so the close button goes through terminate via the
		// window listener. That lets the user cancel the close to keep unsaved text.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout());
		addWindowListener(getWindowListener());

		broadcaster = new NotificationBroadcasterSupport();
		studyUID = studyIUID;
		// Starts with room for one entry and grows by one slot each time it fills.
		reports = new Vector<>(1, 1);
		descriptions = new Vector<>(1, 1);
		mustSave = false;

		StyleContext sc = new StyleContext();
		document = new DefaultStyledDocument(sc);
		textPane = new JTextPane(document);
		textPane.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 14));
		textPane.setEditable(true);

		btnNew = GUIUtils.createNewJButton("", 40, 40, "/img/report-new-document.png", "New Report", null, this);
		btnLoad = GUIUtils.createNewJButton("", 40, 40, "/img/report-load-document.png", "Load Report", null, this);
		btnAdd = GUIUtils.createNewJButton("", 40, 40, "/img/report-add-document.png", "Add", null, this);
		btnRemove = GUIUtils.createNewJButton("", 40, 40, "/img/report-remove-document.png", "Remove", null, this);
		btnSave = GUIUtils.createNewJButton("", 40, 40, "/img/report-save.png", "Save Reports", null, this);

		toolbar = new JToolBar(SwingConstants.HORIZONTAL);

		statusLabel = new JLabel("...");
		statusLabel.setHorizontalAlignment(SwingConstants.CENTER);
		Vector<Object> columnNames = new Vector<>();
		columnNames.add("Reports for this Study");
		// Cells are read-only, so a description changes only through the vectors and
		// updateReportList.
		tableModel = new DefaultTableModel() {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean isCellEditable(int rowIndex, int columnIndex) {
				return false;
			}
		};
		tableModel.setColumnIdentifiers(columnNames);
		table = new JTable(tableModel);
		// Single selection makes getSelectedRow name exactly the one report that Load or Remove
		// acts on.
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		toolbar.add(btnNew);
		toolbar.add(btnLoad);
		toolbar.add(btnAdd);
		toolbar.add(btnRemove);
		toolbar.add(btnSave);

		JScrollPane documentPane = new JScrollPane(textPane);
		JScrollPane tablePane = new JScrollPane(table);
		tablePane.setPreferredSize(new Dimension(150, 150));

		JPanel textGroupPanel = new JPanel(new BorderLayout());
		textGroupPanel.add(createPatientInfoForm(), BorderLayout.NORTH);
		textGroupPanel.add(documentPane, BorderLayout.CENTER);

		JPanel centerPanel = new JPanel(new BorderLayout());
		centerPanel.add(toolbar, BorderLayout.NORTH);
		centerPanel.add(textGroupPanel, BorderLayout.CENTER);
		centerPanel.add(tablePane, BorderLayout.SOUTH);
		JPanel bottomPanel = new JPanel(new BorderLayout());
		bottomPanel.add(statusLabel, BorderLayout.CENTER);

		getContentPane().add(centerPanel, BorderLayout.CENTER);
		getContentPane().add(bottomPanel, BorderLayout.SOUTH);

		setSize(new Dimension(800, 600));
		setLocationRelativeTo(null);
	}

	/**
	 * Only windowClosing does any work: it routes the close button into terminate, which may leave
	 * the frame open.
	 */
	private WindowListener getWindowListener() {

		return new WindowListener() {

			@Override
			public void windowActivated(WindowEvent e) {
			}

			@Override
			public void windowClosed(WindowEvent e) {
			}

			@Override
			public void windowClosing(WindowEvent e) {
				terminate();
			}

			@Override
			public void windowDeactivated(WindowEvent e) {
			}

			@Override
			public void windowDeiconified(WindowEvent e) {
			}

			@Override
			public void windowIconified(WindowEvent e) {
			}

			@Override
			public void windowOpened(WindowEvent e) {
			}
		};
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		if (e.getSource().equals(btnNew)) {
			content = textPane.getText();
			if (!content.trim().equals("")) {
				if (!GUIMessageDlg.showConfirmMessage(this, "Discard current report?")) {
					return;
				}
			}
			startNewReport();
		} else if (e.getSource().equals(btnLoad)) {
			loadSelectedReport();
		} else if (e.getSource().equals(btnAdd)) {
			addReport();
		} else if (e.getSource().equals(btnRemove)) {
			removeReport();
		} else if (e.getSource().equals(btnSave)) {
			sendNotification("report-stop", null);
			dispose();
		}
	}

	public void addNotificationListener(NotificationListener listener) {
		broadcaster.addNotificationListener(listener, null, null);
	}

	/**
	 * Builds a notification with type "text#report", this frame as source, the current time and
	 * the given message. userObject becomes its user data, which is null for both messages this
	 * class sends.
	 */
	public void sendNotification(String message, Object userObject) {
		Notification notification = new Notification("text#report", this, System.currentTimeMillis(), message);
		notification.setUserData(userObject);
		broadcaster.sendNotification(notification);
	}

	private JPanel createPatientInfoForm() {

		patientIDField = new JTextField(30);
		// The three patient fields are disabled so the user cannot type in them; only the
		// description field is editable.
		patientIDField.setEnabled(false);
		patientNameField = new JTextField(30);
		patientNameField.setEnabled(false);
		accessionNumberField = new JTextField(30);
		accessionNumberField.setEnabled(false);
		reportDescriptionField = new JTextField(30);
		JPanel form = new JPanel(new BorderLayout());
		form.setBorder(BorderFactory.createTitledBorder("Patient:"));
		JPanel group = new JPanel();
		group.setPreferredSize(new Dimension(460, 110));
		JPanel p = new JPanel(new GridBagLayout());
		// One constraints object is reused for every cell. Column 0 holds the labels, column 1 the
		// fields, rows 0 to 3 follow in order, and the insets add a 4-pixel gap below each cell.
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 0, 4, 0);
		c.gridx = 0;
		c.gridy = 0;
		p.add(LabelUtils.createFieldLabel("Patient ID "), c);
		c.gridx = 1;
		c.gridy = 0;
		p.add(patientIDField, c);
		c.gridx = 0;
		c.gridy = 1;
		p.add(LabelUtils.createFieldLabel("Patient Name "), c);
		c.gridx = 1;
		c.gridy = 1;
		p.add(patientNameField, c);
		c.gridx = 0;
		c.gridy = 2;
		p.add(LabelUtils.createFieldLabel("Accession No "), c);
		c.gridx = 1;
		c.gridy = 2;
		p.add(accessionNumberField, c);
		c.gridx = 0;
		c.gridy = 3;
		p.add(LabelUtils.createFieldLabel("Report Description "), c);
		c.gridx = 1;
		c.gridy = 3;
		p.add(reportDescriptionField, c);
		group.add(p);
		form.add(group, BorderLayout.WEST);

		// Focus the editor and announce the report session once the frame is laid out
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				textPane.requestFocus();
				// Sent from here, so it fires once per form build; the constructor builds the form
				// exactly once.
				sendNotification("report-start", null);
			}
		});
		return form;
	}

	/**
	 * Clears the editor and the description and resets content; stored reports are left untouched.
	 */
	private void startNewReport() {
		reportDescriptionField.setText("");
		reportDescriptionField.requestFocus();
		textPane.setText("");
		content = "";
	}

	/**
	 * Needs at least one row and a selection, then confirms before replacing non-blank editor
	 * text. The selected report then moves out of the list into the editor. For example, with rows
	 * A, B and C and B selected, B's text and description fill the editor and the table is rebuilt
	 * as A and C.
	 */
	private void loadSelectedReport() {
		if (tableModel.getRowCount() <= 0) {
			GUIMessageDlg.showInformationMessage(this, "No report added.");
			return;
		}
		if (table.getSelectedRow() < 0) {
			GUIMessageDlg.showInformationMessage(this, "No report selected.");
			return;
		}
		content = textPane.getText();
		if (!content.trim().equals("")) {
			if (!GUIMessageDlg.showConfirmMessage(this, "Discard current report?")) {
				return;
			}
		}
		// The index is read once and used for the table and both vectors, which keeps the three
		// aligned.
		int index = table.getSelectedRow();
		tableModel.removeRow(index);
		content = reports.get(index);
		reportDescriptionField.setText(descriptions.get(index));
		reports.remove(index);
		descriptions.remove(index);
		updateReportList();
		textPane.setText(content);
		textPane.requestFocus();
		mustSave = true;
	}

	/**
	 * Requires both non-blank text and a non-blank description, and stores trimmed copies: editor
	 * text "  note \n" is stored as "note". The editor is then cleared and the table rebuilt from
	 * descriptions.
	 */
	private void addReport() {
		content = textPane.getText();
		if (content.trim().equals("")) {
			GUIMessageDlg.showInformationMessage(this, "There is no text in the report.");
			return;
		}
		if (reportDescriptionField.getText().trim().equals("")) {
			GUIMessageDlg.showInformationMessage(this, "Report description missing.");
			return;
		}
		reports.add(content.trim());
		descriptions.add(reportDescriptionField.getText().trim());
		mustSave = true;
		startNewReport();
		updateReportList();
	}

	/**
	 * Uses the same guards as loadSelectedReport, then asks for confirmation. The report at the
	 * selected index is deleted from the table and from both vectors.
	 */
	private void removeReport() {
		if (tableModel.getRowCount() <= 0) {
			GUIMessageDlg.showInformationMessage(this, "No report added.");
			return;
		}
		if (table.getSelectedRow() < 0) {
			GUIMessageDlg.showInformationMessage(this, "No report selected.");
			return;
		}
		boolean del = GUIMessageDlg.showConfirmMessage(null, "Are you sure to delete the selected report?");
		if (!del) {
			return;
		}
		int index = table.getSelectedRow();
		tableModel.removeRow(index);
		reports.remove(index);
		descriptions.remove(index);
		reportDescriptionField.requestFocus();
		mustSave = true;
		updateReportList();
	}

	private void updateReportList() {

		// setRowCount(0) drops every row. One row per description is then added in vector order,
		// so row i again matches index i of both vectors.
		tableModel.setRowCount(0);
		for (int i = 0; i < descriptions.size(); i++) {
			Vector<String> row = new Vector<>(1, 1);// Vector to add "a row"
			row.add(descriptions.get(i)); // adding col 1, row 1
			tableModel.addRow(row); // add to the JTable ( Note: tableModel
									// is a DefaultTableModel )
		}

		table.repaint();
	}

	/**
	 * Runs when the window is closed. Only non-blank editor text triggers the discard prompt;
	 * stored reports do not. Declining the prompt returns and leaves the frame open. Otherwise
	 * "report-stop" is sent to listeners and the frame is disposed.
	 */
	public void terminate() {
		content = textPane.getText();
		if (!content.trim().equals("")) {
			if (!GUIMessageDlg.showConfirmMessage(null, "Discard current report?")) {
				return;
			}
		}
		if (mustSave) {
		}
		sendNotification("report-stop", null);
		dispose();
	}
}
