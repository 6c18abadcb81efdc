/*
 * Builds a Swing form for editing a structure region's type, name and display color, and converts
 * between the form fields and the stored region name. One constructor starts an empty form; the
 * other fills it from an existing region, splitting a PTV name into name, dose and session fields
 * when the PTV naming option is on. updateScreen rebuilds the grid whenever the type changes, so
 * the dose and session rows appear only for PTV under that option. Callers should check
 * areFieldsOK before reading getRoiName, which joins those fields back into one encoded name.
 */
package br.com.sellefen.lyria.dvd;

import br.com.jalnomex.dicom.DicomRTStructureManager.ROI;
import br.com.jalnomex.dicom.DicomRTStructureManager.ROI.RoiType;
import br.com.jalnomex.lyria.config.LyriaLanguage;
import br.com.jalnomex.lyria.config.LyriaRTConfigUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Listens to its own color button and type combo; listeners for the clear button come from outside
 * through addClearDataButtonActionListener.
 */
public class RoiGUI extends JPanel implements ActionListener {

	private JLabel colorLabel;
	
	private JButton colorButton;
	
	private JButton clearDataButton;
	
	private JComboBox<RoiType> roiTypeCombo;
	
	private JTextField roiName;
	
	private JTextField doseTotal;
	
	private JTextField sessionsQuantity;
	
	private JLabel doseTotalLabel;
	
	private JLabel sessionsQuantityLabel;
	
	public RoiGUI() {
		
		setPreferredSize(new Dimension(400, 150));
		
		this.colorLabel = new JLabel();
		this.colorButton = new JButton(LyriaLanguage.getString("lyria.gui.GUIRTViewer.other.color"));
		this.clearDataButton = new JButton(LyriaLanguage.getString("lyria.gui.GUIRTViewer.other.clear"));
		// Hidden for a new region and made visible only by the constructor that loads an existing
		// one.
		this.clearDataButton.setVisible(false);
		this.colorButton.addActionListener(this);
		
		this.roiTypeCombo = new JComboBox<>(RoiType.values());
		// Changing the selected type fires actionPerformed, which rebuilds the layout so the PTV
		// rows appear or disappear.
		this.roiTypeCombo.addActionListener(this);
		this.roiName = new JTextField();
		this.doseTotal = new JTextField();
		this.sessionsQuantity = new JTextField();
		
		this.doseTotalLabel = new JLabel(String.format("%s:", LyriaLanguage.getString("lyria.gui.GUIRTView.contourDialog.doseTotal")));
		this.sessionsQuantityLabel = new JLabel(String.format("%s:", LyriaLanguage.getString("lyria.gui.GUIRTView.contourDialog.sessionsQuantity")));
		
		// Opaque so its background shows as the color swatch; getColor reads that background back.
		this.colorLabel.setOpaque(true);
		
		updateScreen();
	}
	
	public RoiGUI(ROI roi) {
		
		this();
		
		this.roiTypeCombo.setSelectedItem(roi.getRoiType());

		// PTV names are encoded as <name>_<dose>cG_<sessions>
		if (this.roiTypeCombo.getSelectedItem().equals(RoiType.PTV) && LyriaRTConfigUtil.PTV_NOME_Specification && roi.getRoiName().contains("_")) {
			final String[] roiDiv = roi.getRoiName().trim().split("_");
			// Example: "Prostate_7000cG_35" splits into Prostate, 7000cG and 35, and dropping the
			// last two characters of the middle part removes the cG suffix, leaving 7000. Names
			// with fewer than three parts, or a middle part shorter than two characters, go whole
			// into the name field.
			if (roiDiv.length >= 3 && roiDiv[1].length() >= 2) {
				this.roiName.setText(roiDiv[0]);
				this.doseTotal.setText(roiDiv[1].substring(0, roiDiv[1].length() - 2));
				this.sessionsQuantity.setText(roiDiv[2]);
			}else{
				this.roiName.setText(roi.getRoiName());
			}
		}else{
			this.roiName.setText(roi.getRoiName());
		}
		
		this.colorLabel.setBackground(roi.getColor());
		
		this.clearDataButton.setVisible(true);
		
		// Rebuilds again so the now-visible clear button and any PTV rows for the loaded type are
		// laid out.
		updateScreen();
	}
	
	private void updateScreen() {
		
		// Clears every child first so repeated calls, from both constructors and each type change,
		// don't add duplicate rows.
		removeAll();
		
		// Zero rows with two columns lets the grid grow by label-field pairs; the clear button
		// ends up alone in the last row.
		setLayout(new GridLayout(0, 2, 5, 5));
		
		add(new JLabel(String.format("%s:", LyriaLanguage.getString("lyria.gui.GUIRTView.contourDialog.roiType"))));
		add(this.roiTypeCombo);
		add(new JLabel(String.format("%s:", LyriaLanguage.getString("lyria.gui.GUIRTView.contourDialog.roiName"))));
		add(this.roiName);
		if (this.roiTypeCombo.getSelectedItem().equals(RoiType.PTV) && LyriaRTConfigUtil.PTV_NOME_Specification) {
			add(this.doseTotalLabel);
			add(this.doseTotal);
			add(this.sessionsQuantityLabel);
			add(this.sessionsQuantity);
		}
		add(this.colorButton);
		add(this.colorLabel);
		add(this.clearDataButton);
		
		revalidate();
		repaint();
	}
	
	/**
	 * Lets the owner decide what clearing does; this panel adds no handler of its own.
	 */
	public void addClearDataButtonActionListener(final ActionListener actionListener) {
		this.clearDataButton.addActionListener(actionListener);
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		
		if (e.getSource().equals(this.colorButton)) {
			
			// A null result means the dialog was cancelled, so the swatch keeps its old color.
			final Color newColor = JColorChooser.showDialog(this, LyriaLanguage.getString("lyria.gui.GUIRTViewer.selectColor"), this.colorLabel.getBackground());
			if (newColor != null) {
				this.colorLabel.setBackground(newColor);
			}
			
		}else if (e.getSource().equals(this.roiTypeCombo)) {
			
			updateScreen();
		}
	}
	
	public String getRoiName() {
		if (this.roiTypeCombo.getSelectedItem().equals(RoiType.PTV) && LyriaRTConfigUtil.PTV_NOME_Specification) {
			// Throws NumberFormatException on non-integer text, so areFieldsOK should pass first.
			// Example: name " Prostate ", dose "7000", sessions "35" gives Prostate_7000cG_35, the
			// form the loading constructor splits apart.
			final int doseTotal = Integer.parseInt(this.doseTotal.getText().trim());
			final int sessions = Integer.parseInt(this.sessionsQuantity.getText().trim());
			return String.format("%s%s%dcG%s%d", this.roiName.getText().trim(), "_", doseTotal, "_", sessions);
		}else{
			return this.roiName.getText().trim();
		}
	}

	public RoiType getRoiType() {
		return (RoiType) this.roiTypeCombo.getSelectedItem();
	}
	
	public Color getColor() {
		return this.colorLabel.getBackground();
	}
	
	public boolean areFieldsOK() {
		// A blank or spaces-only name fails.
		boolean ok = !this.roiName.getText().trim().isEmpty() && this.roiTypeCombo.getSelectedItem() != null;
		if (this.roiTypeCombo.getSelectedItem().equals(RoiType.PTV) && LyriaRTConfigUtil.PTV_NOME_Specification) {
			// Dose and sessions are checked only when their rows are shown.
			ok = ok && isInteger(this.doseTotal.getText().trim()) && isInteger(this.sessionsQuantity.getText().trim());
		}
		return ok;
	}
	
	private static boolean isInteger(final String text) {
		try {
			Integer.parseInt(text);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
	
	/**
	 * Loads the language strings, shows the form in an OK/Cancel dialog and prints whether the
	 * entered fields are valid, whichever button is pressed.
	 */
	public static void main(String[] args) {
		try {
			LyriaLanguage.loadLanguage();
		} catch (Exception e) {
			final String message = "Error loading configuration files.\n" + e.getMessage();
			JOptionPane.showMessageDialog(null, message, "Lyria PACS - Error", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
			return;
		}
		RoiGUI gui = new RoiGUI();
		JOptionPane.showConfirmDialog(null, gui, "lyria.gui.GUIRTViewer.palette.setOperation.message", JOptionPane.OK_CANCEL_OPTION);
		System.out.println(gui.areFieldsOK());
	}
}
