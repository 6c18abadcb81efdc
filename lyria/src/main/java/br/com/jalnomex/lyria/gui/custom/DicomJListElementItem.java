/*
 * A list row that carries the DICOM identifiers of one entry: patient ID and name, study, series
 * and instance UIDs, SOP class, transfer syntax and file path. It also holds a two-cell button
 * panel with a check box and, when the query level is below 3, an expand or collapse icon.
 * setExpanded and setSelected store their flag and then rebuild the panel, and each rebuild
 * creates a fresh check box from the inherited selected flag. The nested DicomJListHeader is a
 * separate labelled panel with an image, styled white on dark gray.
 */
package br.com.jalnomex.lyria.gui.custom;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DicomJListElementItem extends DicomJListElement {

	private static final long serialVersionUID = 1L;
	
	private JCheckBox checkBox;
	private JLabel labelToggle;
	private JPanel buttonPanel;
	private boolean expanded = false;
	private String patientID;
	private String patientName;
	private String studyIUID;
	private String seriesIUID;
	private String sopIUID;
	private String sopClassUID;
	private String transferSyntaxUID;
	private String instanceFilePath;

	public DicomJListElementItem(int idValue, int queryLevelValue,
			JLabel imageValue, JLabel imageAnonymousValue, JLabel imageHasReportValue, String textValue) {
		super(idValue, queryLevelValue, imageValue, imageAnonymousValue, imageHasReportValue, textValue);
		// One row and two columns, for the check box and the toggle icon.
		buttonPanel = new JPanel(new GridLayout(1,2));
		buttonPanel.setPreferredSize(new Dimension(50, 23));
		// Creates the first check box, so checkBox is non-null once construction returns.
		updateButtonPanel();
	}
	
	public DicomJListElementItem(String ptID, String ptName, String stID, 
			String sID, String siID, String classUID, String tsUID, String filePath,
			int queryLevelValue, JLabel imageValue, JLabel imageAnonymousValue, JLabel imageHasReportValue, String textValue)
	{
		// Items built from identifiers always get id 0 and rely on the UIDs to tell them apart.
		this(0, queryLevelValue, imageValue, imageAnonymousValue, imageHasReportValue, textValue);
		patientID = ptID;
		patientName = ptName;
		studyIUID = stID;
		seriesIUID = sID;
		sopIUID = siID;
		sopClassUID = classUID;
		transferSyntaxUID = tsUID;
		instanceFilePath = filePath;
	}

	/**
	 * Discards the old check box and toggle label and builds new ones, so the panel always
	 * reflects the current selected and expanded flags.
	 */
	private void updateButtonPanel()
	{
		remove(buttonPanel);
		buttonPanel.removeAll();
		checkBox = new JCheckBox();
		checkBox.setSelected(selected);
		buttonPanel.add(checkBox);
		// Only levels below 3 get a toggle icon: a level-2 item shows one, while a level-3 item
		// shows only the check box in the first cell.
		if (queryLevel < 3)
		{
			// An expanded item shows the collapse image, and a collapsed item shows the expand
			// image.
			if (expanded)
				labelToggle = new JLabel(new ImageIcon(DicomJListElementItem.class.getResource("/img/tree-collapse.gif")));
			else
				labelToggle = new JLabel(new ImageIcon(DicomJListElementItem.class.getResource("/img/tree-expand.gif")));
			buttonPanel.add(labelToggle);			
		}
		buttonPanel.repaint();
		this.addButtonPanel(buttonPanel);
		this.repaint();
	}
	
	public void setExpanded(boolean expandedValue)
	{
		expanded = expandedValue;
		updateButtonPanel();
	}
	
	public boolean isExpanded()
	{
		return expanded;
	}

	public void setSelected(boolean selectedValue)
	{
		this.selected = selectedValue;
		updateButtonPanel();
	}
	
	public void setBgColor(Color color)
	{
		this.setBackgroundColor(color);
		// This colors the check box that exists at call time. A later rebuild replaces it with a
		// new default-colored box.
		checkBox.setBackground(color);
		buttonPanel.setBackground(color);
	}
	
	public void setFgColor(Color color)
	{
		this.setForegroundColor(color);
	}
	
	public int getID()
	{
		return id;
	}
	
	public int getQueryLevel()
	{
		return queryLevel;
	}
	
	public String getPatientID()
	{
		return patientID;
	}
	
	public String getPatientName()
	{
		return patientName;
	}
	
	public void setStudyIUID(String value)
	{
		studyIUID = value;
	}
	
	public String getStudyIUID()
	{
		return studyIUID;
	}

	public String getSeriesIUID()
	{
		return seriesIUID;
	}
	
	public String getSopInstanceUID()
	{
		return sopIUID;
	}
	
	public void setSopClassUID(String sopClass)
	{
		sopClassUID = sopClass;
	}

	public String getSopClassUID()
	{
		return sopClassUID;
	}

	public void setTransferSyntaxUID(String value) 
	{
		transferSyntaxUID = value;
	}
	
	public String getTransferSyntaxUID()
	{
		return transferSyntaxUID;
	}

	public void setInstanceFilePath(String filePath) 
	{
		instanceFilePath = filePath;
	}
	
	public String getInstanceFilePath()
	{
		return instanceFilePath;
	}
	

	/**
	 * A non-static inner class, so an instance needs an enclosing DicomJListElementItem. It places
	 * the image on the west side and a Tahoma 11 label in the center.
	 */
	public class DicomJListHeader extends JPanel
	{
		private static final long serialVersionUID = 1L;
		private JLabel label;

		public DicomJListHeader(JLabel imageValue, String textValue)
		{
			this.setLayout(new BorderLayout());
			this.label   = new JLabel(textValue);
			label.setFont(new Font("Tahoma", Font.PLAIN, 11));
			this.add(imageValue, BorderLayout.WEST);
			this.add(label, BorderLayout.CENTER);
			setFgColor(Color.WHITE);
			setBgColor(Color.darkGray);
		}
		
		public void setFgColor(Color color)
		{
			// The label is colored separately because it does not take the panel's foreground
			// color.
			label.setForeground(color);
			setForeground(color);
		}
		
		public void setBgColor(Color color)
		{
			setBackground(color);
		}
	}
}
