/*
 * Renders each node of a JTree whose model is a DicomRTStructureManager as one shared panel
 * holding a colour swatch label and a checkbox. String nodes get a checkbox that is ticked when
 * any element is selected for visualization. RoiType nodes show only their text in the label. ROI
 * nodes show their name, a swatch outlined in the ROI colour and filled only when the model says
 * the ROI is not empty, and extra emphasis when it is the model's selected ROI. Because the same
 * components paint every row, each call first resets the border, background and visibility left
 * over from the previous row.
 */
package br.com.sellefen.lyria.dvd;

import br.com.jalnomex.dicom.DicomRTStructureManager;
import br.com.jalnomex.dicom.DicomRTStructureManager.ROI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

public class DicomRTRenderer implements TreeCellRenderer {

	/**
	 * JTree paints this one panel for every row, so anything set for one row stays until the next
	 * call changes it.
	 */
	private JPanel panelNode = new JPanel();
	private JLabel colorLabel;
	private JCheckBox nodeCheckBox = new JCheckBox();
	private boolean rootSelected;

	public DicomRTRenderer() {
		// An alpha of 0 makes the background fully transparent, so the tree's own background shows
		// through.
		nodeCheckBox.setBackground(new Color(0, 0, 0, 0));
		colorLabel = new JLabel();
		colorLabel.setOpaque(true);
		panelNode.add(colorLabel);
		panelNode.add(nodeCheckBox);
		panelNode.setBackground(new Color(0, 0, 0, 0));
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
			boolean leaf, int row, boolean hasFocus) {

		// Without this reset, a ROI row's red border, swatch fill or hidden label would carry over
		// onto the next String or RoiType row.
		colorLabel.setVisible(true);
		colorLabel.setBorder(null);
		colorLabel.setBackground(new Color(0, 0, 0, 0));
		panelNode.setBorder(null);

		if (value instanceof String) {
			// The cast requires the tree's model to be a DicomRTStructureManager; any other model
			// throws ClassCastException here.
			DicomRTStructureManager model = (DicomRTStructureManager) tree.getModel();
			nodeCheckBox.setEnabled(true);
			nodeCheckBox.setVisible(true);
			nodeCheckBox.setText(value.toString());
			nodeCheckBox.setFont(nodeCheckBox.getFont().deriveFont(Font.PLAIN, 12));
			colorLabel.setText("     ");// 5 spaces
			colorLabel.setVisible(false);
			// The root is ticked when at least one element is selected for visualization; the
			// value is also kept for isRootSelected.
			rootSelected = model.getSelectedToVisualizationElements().size() > 0;
			nodeCheckBox.setSelected(rootSelected);
		} else if (value instanceof ROI.RoiType) {
			// A type row has no checkbox, and its label keeps the transparent, borderless look set
			// by the reset above.
			nodeCheckBox.setEnabled(false);
			nodeCheckBox.setVisible(false);
			colorLabel.setText(value.toString());

		} else if (value instanceof ROI) {
			DicomRTStructureManager model = (DicomRTStructureManager) tree.getModel();
			ROI roi = (ROI) value;

			// The selected ROI is drawn in bold 14 pt with a red matte border that is 5 px wide on
			// the left and 1 px elsewhere.
			if (roi.equals(model.getSelectedROI())) {
				nodeCheckBox.setFont(nodeCheckBox.getFont().deriveFont(Font.BOLD, 14));
				panelNode.setBorder(BorderFactory.createMatteBorder(1, 5, 1, 1, Color.red));
			} else
				nodeCheckBox.setFont(nodeCheckBox.getFont().deriveFont(Font.PLAIN, 12));

			nodeCheckBox.setText(roi.getRoiName());
			nodeCheckBox.setEnabled(true);
			nodeCheckBox.setVisible(true);
			colorLabel.setText("     ");// 5 spaces
			colorLabel.setBorder(BorderFactory.createLineBorder(roi.getColor()));
			// An empty ROI shows only the coloured outline; a non-empty one is also filled with
			// its colour.
			if (!model.isRoiEmpty(roi)) {
				colorLabel.setBackground(roi.getColor());
			}
			nodeCheckBox.setSelected(model.isSelectedToVisualization(roi));
		}
		panelNode.setEnabled(tree.isEnabled());
		return panelNode;
	}

	/**
	 * Gives the value from the last String node painted; it stays false until such a node has been
	 * rendered.
	 */
	public boolean isRootSelected() {
		return rootSelected;
	}

}
