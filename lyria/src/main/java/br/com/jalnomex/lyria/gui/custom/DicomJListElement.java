package br.com.jalnomex.lyria.gui.custom;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel for one list row: the optional indent sits WEST, and the icons and the HTML label sit in
 * the center group.
 */
public class DicomJListElement extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Shared by all elements. The indent panel always uses listBgColor, so the selection color
	 * never fills the indent.
	 */
	public static Color listBgColor = Color.white;
	
	public static Color listSelectedBgColor = Color.white;

	private JLabel label;
	private JPanel groupPanel;
	private JPanel centerPanel;
	private JPanel leftPanel;
	private JPanel buttonPanel;
	private JPanel iconPanel;

	protected boolean selected;
	protected int queryLevel;
	protected int id;

	/**
	 * Creates a new DicomJListElement
	 * 
	 * @param queryLevel
	 *            : 1 = study, 2 = series, 3 = instance
	 * @param image
	 *            : JLabel.
	 * @param imageAnonymous
	 *            : JLabel.
	 * @param imageHasReport
	 *            : JLabel.
	 * @param text
	 *            : Label.
	 */
	public DicomJListElement(int id, int queryLevel, JLabel image,
			JLabel imageAnonymous, JLabel imageHasReport, String text) {
		super();

		this.setLayout(new BorderLayout());

		selected = false;
		label = new JLabel(text);
		label.setFont(new Font("Tahoma", 0, 11));

		groupPanel = new JPanel(new BorderLayout());
		centerPanel = new JPanel(new BorderLayout());

		iconPanel = new JPanel();
		iconPanel.add(image);
		iconPanel.add(imageAnonymous);
		iconPanel.add(imageHasReport);

		centerPanel.add(iconPanel, BorderLayout.WEST);
		centerPanel.add(label, BorderLayout.CENTER);

		groupPanel.add(centerPanel, BorderLayout.CENTER);

		add(groupPanel, BorderLayout.CENTER);

		this.queryLevel = queryLevel;
		this.id = id;
	}

	/**
	 * Add a identation panel to move to the right an elementList
	 */
	public void addSeriesIndent() {
		// Series rows use this 50 px indent and instance rows the 100 px one below. Both go to
		// WEST, so only one indent is laid out per element.
		leftPanel = new JPanel();
		leftPanel.setPreferredSize(new Dimension(50, 22));
		
		add(leftPanel, BorderLayout.WEST);
	}
	
	/**
	 * Add a identation panel to move to the right an elementList
	 */
	public void addInstanceIndent() {
		leftPanel = new JPanel();
		leftPanel.setPreferredSize(new Dimension(100, 22));
		
		add(leftPanel, BorderLayout.WEST);
	}
	
	/**
	 * Adds a panel to the left of the control.
	 */
	public void addButtonPanel(JPanel p) {
		buttonPanel = p;
		groupPanel.add(buttonPanel, BorderLayout.WEST);
	}

	/**
	 * Returns the ID
	 */
	public int getID() {
		return id;
	}

	/**
	 * Returns the Query level
	 */
	public int getQueryLevel() {
		return queryLevel;
	}

	/**
	 * Sets the Selected value
	 * 
	 * @param selected
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * Returns the Selected value
	 */
	public boolean isSelected() {
		return selected;
	}

	/**
	 * Needs addButtonPanel to have been called first, because buttonPanel is not null-checked,
	 * unlike leftPanel.
	 */
	public void setForegroundColor(Color color) {
		label.setForeground(color);
		
		if(leftPanel != null){
			leftPanel.setForeground(color);
		}
		
		buttonPanel.setForeground(color);
		centerPanel.setForeground(color);
		iconPanel.setForeground(color);
		
		setForeground(color);
	}

	public void setBackgroundColor(Color color) {
		if(leftPanel != null){
			leftPanel.setBackground(listBgColor);
		}
		
		buttonPanel.setBackground(color);
		centerPanel.setBackground(color);
		iconPanel.setBackground(color);
		
		setBackground(color);
	}
}
