/*
 * Builds a Swing settings panel for the viewer's local network entity and storage settings, plus
 * boxes for database-server actions and a license dialog. The seven text fields are static, so the
 * static loadConfig can fill them from the lyria-viewer.xml configuration and push the parsed
 * values into LyriaAE and LyriaConfig. The constructor calls loadConfig before laying out the
 * panels. Pressing save validates the fields and checks the requested storage size against the
 * disk. It then calls save, which writes the fields back to cfg/lyria-viewer.xml, and reloads
 * them.
 */
package br.com.sellefen.lyria.dvd;

import br.com.jalnomex.lyria.config.LyriaAE;
import br.com.jalnomex.lyria.config.LyriaConfig;
import br.com.jalnomex.lyria.config.LyriaLanguage;
import br.com.jalnomex.lyria.utils.FileUtils;
import br.com.jalnomex.lyria.utils.GUIUtils;
import br.com.jalnomex.lyria.utils.LabelUtils;
import br.com.jalnomex.lyria.utils.XMLUtils;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class GUISettingsViewer extends JPanel implements ActionListener, Runnable {

	private static Logger log = LoggerFactory.getLogger(GUISettingsViewer.class);
	private static final long serialVersionUID = 1L;

	// variaveis do JPanel para estruturar os componentes
	private JPanel topPanel;
	private JPanel centerPanel;
	private JPanel bottomPanel;

	// campos locais
	private JButton saveButton;

	private JButton regenerateDbButton;
	private JButton restartDbButton;
	private JLabel dbServerStatus;

	/**
	 * Being static, each field is one component shared by every instance and by loadConfig. Swing
	 * gives a component only one parent, so building a second panel moves these fields into it.
	 */
	private static JTextField viewerAETitle = new JTextField(20);
	private static JTextField viewerHostname = new JTextField(20);
	private static JTextField viewerPort = new JTextField(20);
	private static JTextField viewerDescription = new JTextField(20);
	private static JTextField viewerStorageDir = new JTextField(20);
	private static JTextField viewerStorageSize = new JTextField(20);
	private static JTextField viewerDeleteFull = new JTextField(20);

	private JButton licenseButton;

	private static GUIInProgress progress;

	// variável para armazenar a versão do viewer
	private String version = "";

	public GUISettingsViewer() {
		this.setLayout(new BorderLayout());
		// Runs before the layout so the fields already hold the stored values. If loading fails,
		// an error dialog is shown and the panel is still built with whatever text the fields had.
		loadConfig();
		topPanel = new JPanel(new BorderLayout());
		centerPanel = new JPanel(new BorderLayout());
		bottomPanel = new JPanel(new BorderLayout());

		// cria os botoes
		saveButton = GUIUtils.createNewJButton(LyriaLanguage.getString("lyria.gui.GUISettingsViewer.saveButton"), 80,
				25, null, null, null, GUISettingsViewer.this);
		regenerateDbButton = GUIUtils.createNewJButton(LyriaLanguage.getString("lyria.gui.GUISettingsViewer.regenerateButton"),
				180, 25, null, null, null, this);
		restartDbButton = GUIUtils.createNewJButton(LyriaLanguage.getString("lyria.gui.GUISettingsViewer.restartButton"), 180,
				25, null, null, null, GUISettingsViewer.this);
		// The label starts in the online state; only setDatabaseStatusOnline changes it
		// afterwards.
		dbServerStatus = new JLabel(LyriaLanguage.getString("lyria.gui.GUISettingsViewer.dbStatusOnline"), new ImageIcon(
				"/img/db-server-online.png"), JLabel.LEFT);

		// boton licenciamento
		licenseButton = GUIUtils.createNewJButton(LyriaLanguage.getString("lyria.gui.GUISettingsViewer.licenseButton"), 180, 25,
				null, null, null, this);

		// agrega a tela e as opções adicionais
		JPanel p = new JPanel(new BorderLayout());

		// The database box sits above the license box in one sub-panel; bottomPanel is added but
		// stays empty.
		p.add(getDbForm(), BorderLayout.NORTH);
		p.add(getLicForm(), BorderLayout.CENTER);

		topPanel.add(getForm(), BorderLayout.NORTH);
		centerPanel.add(p, BorderLayout.CENTER);

		this.add(topPanel, BorderLayout.NORTH);
		this.add(centerPanel, BorderLayout.CENTER);
		this.add(bottomPanel, BorderLayout.SOUTH);

	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource().equals(saveButton)) {
			File f = null;
			// Verifica se montou no Linux ou Windows
			String storageDir = LyriaAE.getStorageDirectory();
			// Picks the root of the currently loaded storage directory: "C:\images" gives "C:\",
			// while any path starting with "/" gives "/". The value comes from LyriaAE, not from
			// the text field, so a newly typed directory is checked against the disk of the last
			// loaded one.
			if (!storageDir.startsWith("/")) {
				f = new File(storageDir.substring(0, 3));
			} else {
				f = new File("/");
			}

			// verifica se os campos estão corretos
			if (!GUIUtils.validadeNetworkAppEntity(viewerAETitle, viewerHostname, viewerPort, "[" + LyriaAE.getAE() + "]")) {
				return;
			}

			// getTotalSpace is the partition's capacity in bytes, or 0 when the path names no
			// partition. The field text is first translated by FileUtils.traslateSize. With a
			// capacity of 0, any positive size takes the error branch.
			if (f.getTotalSpace() < FileUtils.traslateSize(viewerStorageSize.getText().trim())) {
				GUIMessageDlg.showErrorMessage(null, LyriaLanguage.getString("lyria.gui.GUISettingsViewer.messageDialog.errorSize"));
			} else {
				// Reloading after saving pushes the new values into LyriaAE and LyriaConfig.
				// loadConfig reads the file save writes, cfg/lyria-viewer.xml.
				save();
				loadConfig();
				GUIMessageDlg.showInformationMessage(null, LyriaLanguage.getString("lyria.gui.GUISettingsViewer.messageDialog.saveInfo"));
			}
		} else if (e.getSource().equals(restartDbButton)) {
			// The label is switched to offline before the background thread starts.
			setDatabaseStatusOnline(false);
			new Thread(this).start();
		} else if (e.getSource().equals(licenseButton)) {
			// The dialog is application-modal and shows itself in its constructor, so this call
			// returns only after the dialog is closed.
			new AboutDialog(null, "Lyria PACS");
		}
	}

	/**
	 * Não executa nenhuma ação.
	 */
	@Override
	public void run() {
	}

	/**
	 * Gera o layout dos componentes para a configuração local do Viewer.
	 *
	 * @return JPanel com os componentes.
	 */
	private JPanel getForm() {
		JPanel form = new JPanel(new BorderLayout());
		form.setBorder(BorderFactory.createTitledBorder(LyriaLanguage.getString("lyria.gui.GUISettingsViewer.groupBox.title")));
		JPanel group = new JPanel();
		// The fixed preferred size reserves room for seven label and field rows plus the save
		// button row.
		group.setPreferredSize(new Dimension(500, 295));
		JPanel p = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		// The same constraints object is reused for every add, so the horizontal fill and the
		// 4-pixel gap below each row apply to all cells.
		c.insets = new Insets(0, 0, 4, 0);

		// Column 0 holds the labels and column 1 the fields. Rows 0 to 6 set the order of AE
		// title, hostname, port, description, directory, size and delete threshold.
		c.gridx = 0;
		c.gridy = 0;
		p.add(LabelUtils.createFieldLabel(LyriaLanguage.getString("lyria.gui.GUISettingsViewer.aeTitle") + " "), c);
		c.gridx = 1;
		c.gridy = 0;
		p.add(viewerAETitle, c);

		c.gridx = 0;
		c.gridy = 1;
		p.add(LabelUtils.createFieldLabel(LyriaLanguage.getString("lyria.gui.GUISettingsViewer.hostname") + " "), c);
		c.gridx = 1;
		c.gridy = 1;
		p.add(viewerHostname, c);

		c.gridx = 0;
		c.gridy = 2;
		p.add(LabelUtils.createFieldLabel(LyriaLanguage.getString("lyria.gui.GUISettingsViewer.port") + " "), c);
		c.gridx = 1;
		c.gridy = 2;
		p.add(viewerPort, c);

		c.gridx = 0;
		c.gridy = 3;
		p.add(LabelUtils.createFieldLabel(LyriaLanguage.getString("lyria.gui.GUISettingsViewer.description") + " "), c);
		c.gridx = 1;
		c.gridy = 3;
		p.add(viewerDescription, c);

		c.gridx = 0;
		c.gridy = 4;
		p.add(LabelUtils.createFieldLabel(LyriaLanguage.getString("lyria.gui.GUISettingsViewer.directory") + " "), c);
		c.gridx = 1;
		c.gridy = 4;
		p.add(viewerStorageDir, c);

		c.gridx = 0;
		c.gridy = 5;
		p.add(LabelUtils.createFieldLabel(LyriaLanguage.getString("lyria.gui.GUISettingsViewer.directorySize") + " "), c);
		c.gridx = 1;
		c.gridy = 5;
		p.add(viewerStorageSize, c);

		c.gridx = 0;
		c.gridy = 6;
		p.add(LabelUtils.createFieldLabel(LyriaLanguage.getString("lyria.gui.GUISettingsViewer.deleteFull") + " "), c);
		c.gridx = 1;
		c.gridy = 6;
		p.add(viewerDeleteFull, c);

		JPanel btnp = new JPanel();
		btnp.add(saveButton);

		group.add(p);
		group.add(btnp);

		// Placing the group WEST keeps it at its preferred width instead of stretching across the
		// panel.
		form.add(group, BorderLayout.WEST);
		return form;
	}

	/**
	 * Gera o layout dos componentes para acesso a administracao do banco de resultados.
	 *
	 * @return JPanel com os componentes.
	 */
	private JPanel getDbForm() {
		JPanel form = new JPanel(new BorderLayout());
		form.setBorder(BorderFactory.createTitledBorder(LyriaLanguage
				.getString("lyria.gui.GUISettingsViewer.groupBox.dbServer")));
		JPanel group = new JPanel();
		// Stacks one column: restart button, regenerate button, a blank spacer row and the status
		// label.
		group.setPreferredSize(new Dimension(300, 150));
		JPanel p = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 0, 4, 0);

		c.gridx = 0;
		c.gridy = 0;
		p.add(restartDbButton, c);

		c.gridx = 0;
		c.gridy = 1;
		p.add(regenerateDbButton, c);

		c.gridx = 0;
		c.gridy = 2;
		// The single-space label only adds vertical space between the buttons and the status.
		p.add(new JLabel(" "), c);

		c.gridx = 0;
		c.gridy = 3;
		p.add(dbServerStatus, c);

		group.add(p);
		form.add(group, BorderLayout.WEST);
		return form;
	}

	private JPanel getLicForm() {
		// Builds a titled box that holds only the license button, laid out the same way as the
		// other two boxes.
		JPanel form = new JPanel(new BorderLayout());
		form.setBorder(BorderFactory.createTitledBorder(LyriaLanguage
				.getString("lyria.gui.GUISettingsViewer.groupBox.license")));
		JPanel group = new JPanel();
		group.setPreferredSize(new Dimension(200, 130));
		JPanel p = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 0, 4, 0);

		c.gridx = 0;
		c.gridy = 0;
		p.add(licenseButton, c);

		group.add(p);
		form.add(group, BorderLayout.WEST);
		return form;
	}

	/**
	 * The icons are classpath resources bundled with the application.
	 */
	private void setDatabaseStatusOnline(boolean online) {
		// Swaps both the icon and the localized text, then repaints so the change shows at once.
		if (online) {
			dbServerStatus.setIcon(new ImageIcon(getClass().getResource("/img/db-server-online.png")));
			dbServerStatus.setText(LyriaLanguage.getString("lyria.gui.GUISettingsViewer.dbStatusOnline"));
		} else {
			dbServerStatus.setIcon(new ImageIcon(getClass().getResource("/img/db-server-offline.png")));
			dbServerStatus.setText(LyriaLanguage.getString("lyria.gui.GUISettingsViewer.dbStatusOffline"));
		}
		dbServerStatus.repaint();
	}

	/**
	 * Application-modal dialog with an empty read-only text area in a titled, scrollable box and
	 * an OK button. It is made visible from its own constructor.
	 */
	private class AboutDialog extends JDialog implements ActionListener {

		private static final long serialVersionUID = 1L;

		private JButton btnOk;

		private JTextArea textArea;

		public AboutDialog(GUIViewer frame, String title) {
			super(frame, title);

			this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			this.getContentPane().setLayout(new BorderLayout());

			btnOk = GUIUtils.createNewJButton("OK", 80, 25, null, null, null, AboutDialog.this);

			textArea = new JTextArea(10, 1);
			textArea.setEditable(false);

			JPanel top = new JPanel();
			JPanel center = new JPanel(new BorderLayout());
			center.setBorder(BorderFactory.createTitledBorder("Lyria PACS:"));
			center.add(new JScrollPane(textArea), BorderLayout.CENTER);
			JPanel bottom = new JPanel();
			bottom.add(btnOk);

			this.getContentPane().add(top, BorderLayout.NORTH);
			this.getContentPane().add(center, BorderLayout.CENTER);
			this.getContentPane().add(bottom, BorderLayout.SOUTH);

			this.setSize(500, 400);
			this.setLocationRelativeTo(null);
			// Because the dialog is modal, setVisible blocks here until the dialog is disposed.
			this.setVisible(true);

		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (e.getSource().equals(btnOk)) {
				dispose();
			}
		}
	}

	/**
	 * Carrega as configurações pré-determinadas nos arquivos de configuração do Lyria Viewer.
	 */
	public static void loadConfig() {
		// Every failure is caught below, including a missing required element, an empty element
		// and a non-numeric port or font size.
		try {
			// A file saved in the working directory's cfg/ wins over the shipped one.
			Document document = XMLUtils.readIS(XMLUtils.openConfig("lyria-viewer.xml"));
			// The theme is optional: with no local-theme element it becomes the empty string.
			// Every other element read below is required.
			String theme = document.getElementsByTagName("local-theme").item(0) == null ? "" : document.getElementsByTagName(
					"local-theme").item(0).getFirstChild().getTextContent().trim();
			Node node = document.getElementsByTagName("os").item(0).getFirstChild();
			// 1 = Linux, 2 = Mac, 0 = Windows
			int os = node.getTextContent().equals("LINUX") ? 1 : node.getTextContent().equals("MAC") ? 2 : 0;
			LyriaConfig.setDefaultOS(os);
			LyriaAE.setTheme(theme);
			// An element with no text has no first child, so getTextContent then throws a
			// NullPointerException and control goes to the catch block.
			node = document.getElementsByTagName("local-aetitle").item(0).getFirstChild();
			viewerAETitle.setText(node.getTextContent());
			node = document.getElementsByTagName("local-hostname").item(0).getFirstChild();
			viewerHostname.setText(node.getTextContent());
			node = document.getElementsByTagName("local-port").item(0).getFirstChild();
			viewerPort.setText(node.getTextContent());
			node = document.getElementsByTagName("storage-directory").item(0).getFirstChild();
			viewerStorageDir.setText(node.getTextContent());
			// Reads the element itself rather than its first child, so an empty description
			// element yields "" instead of an exception.
			node = document.getElementsByTagName("description").item(0);
			viewerDescription.setText(node.getTextContent());
			node = document.getElementsByTagName("storage-directory-size").item(0).getFirstChild();
			viewerStorageSize.setText(node.getTextContent());
			node = document.getElementsByTagName("size-delete-full").item(0).getFirstChild();
			viewerDeleteFull.setText(node.getTextContent());
			// The fields are already filled at this point. If parseInt fails on the port, for
			// example "abc", the fields show the new text but LyriaAE keeps its previous values.
			// Surrounding spaces are trimmed first, so "104 " parses as 104.
			LyriaAE.setup(theme, viewerAETitle.getText().trim(), viewerHostname.getText().trim(), Integer.parseInt(viewerPort
					.getText().trim()), viewerDescription.getText().trim(), viewerStorageDir.getText().trim(), FileUtils
					.traslateSize(viewerStorageSize.getText().trim()), FileUtils.traslateSize(viewerDeleteFull.getText().trim()));
			// The font settings are applied after setup, so a missing font element fails only
			// after the network and storage values are applied.
			LyriaAE.setFontType(document.getElementsByTagName("local-fontType").item(0).getFirstChild().getTextContent());
			LyriaAE.setFontSize(Integer.parseInt(document.getElementsByTagName("local-fontSize").item(0).getFirstChild()
					.getTextContent()));
		} catch (Exception e) {
			// Uses no parent component because the method is static and can run before any panel
			// exists.
			GUIMessageDlg.showErrorMessage(null,
					LyriaLanguage.getString("lyria.gui.GUISettingsViewer.messageDialog.errorLoading") + "\n" + e.getMessage());
			log.error("Error loading Viewer information", e);
		}
	}

	/**
	 * Salva as configurações pré-determinadas nos arquivos de configuração do Lyria Viewer.
	 */
	public void save() {
		try {
			// XMLUtils creates the document with its root element; dicom-config is attached to
			// that root further down.
			Document document = XMLUtils.createNewDocument("lyria-viewer");
			Element dicomConfig = document.createElement("dicom-config");
			// parametro para reconhecer o SO
			Element os = document.createElement("os");
			// Inverse of the mapping in loadConfig, so 1, 2 and 0 round-trip as LINUX, MAC and
			// WINDOWS.
			Text value = document.createTextNode(LyriaConfig.getDefaultOS() == 1 ? "LINUX" : LyriaConfig
					.getDefaultOS() == 2 ? "MAC" : "WINDOWS");
			os.appendChild(value);
			// parametros locais do Viewer
			Element aetitle = document.createElement("local-aetitle");
			value = document.createTextNode(viewerAETitle.getText().trim());
			aetitle.appendChild(value);
			Element hostname = document.createElement("local-hostname");
			value = document.createTextNode(viewerHostname.getText().trim());
			hostname.appendChild(value);
			Element port = document.createElement("local-port");
			value = document.createTextNode(viewerPort.getText().trim());
			port.appendChild(value);
			Element storageDir = document.createElement("storage-directory");
			value = document.createTextNode(viewerStorageDir.getText().trim());
			storageDir.appendChild(value);
			Element description = document.createElement("description");
			value = document.createTextNode(viewerDescription.getText().trim());
			description.appendChild(value);
			Element storage_directory_size = document.createElement("storage-directory-size");
			value = document.createTextNode(viewerStorageSize.getText().trim());
			storage_directory_size.appendChild(value);
			Element size_delete_full = document.createElement("size-delete-full");
			value = document.createTextNode(viewerDeleteFull.getText().trim());
			size_delete_full.appendChild(value);
			Element fontSize = document.createElement("local-fontSize");
			value = document.createTextNode(Integer.toString(LyriaAE.getFontSize()));
			fontSize.appendChild(value);
			Element fontType = document.createElement("local-fontType");
			value = document.createTextNode(LyriaAE.getFontType());
			fontType.appendChild(value);

			Element theme = document.createElement("local-theme");
			// Stores the name of the currently active look and feel, not the theme value read by
			// loadConfig.
			theme.appendChild(document.createTextNode(UIManager.getLookAndFeel().getName()));
			// The append order fixes the order of the written elements. loadConfig looks elements
			// up by tag name, so that order does not affect reading.
			dicomConfig.appendChild(theme);
			dicomConfig.appendChild(os);
			dicomConfig.appendChild(fontType);
			dicomConfig.appendChild(fontSize);
			dicomConfig.appendChild(aetitle);
			dicomConfig.appendChild(hostname);
			dicomConfig.appendChild(port);
			dicomConfig.appendChild(storageDir);
			dicomConfig.appendChild(description);
			dicomConfig.appendChild(storage_directory_size);

			dicomConfig.appendChild(size_delete_full);
			document.getFirstChild().appendChild(dicomConfig);
			// The relative path resolves against the process's working directory, and the write
			// replaces the whole file.
			XMLUtils.writeFile(document, new File("cfg/lyria-viewer.xml"));
		} catch (Exception e) {
			GUIMessageDlg.showErrorMessage(this, LyriaLanguage.getString("lyria.gui.GUISettingsViewer.messageDialog.errorSaving")
					+ "\n" + e.getMessage());
			log.error("Error saving Viewer information", e);
		}
	}

	/**
	 * Deletes depth-first, because File.delete removes a directory only when it is empty.
	 */
	private static void deleteDirectory(File dir) {

		if (dir.exists()) {
			File[] files = dir.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDirectory(files[i]);
				} else {
					files[i].delete();
				}
			}
		}
		// On a missing directory this delete just returns false; no exception is thrown.
		dir.delete();
	}

}
