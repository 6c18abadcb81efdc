/*
 * Renders each list entry by returning the entry object itself as the cell component, after
 * handing it colors for its selection state: items take the list's own colors, headers take dark
 * gray with white text unless selected, and any other value yields null.
 */
package br.com.jalnomex.lyria.gui.custom;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

public class DicomJListCellRenderer extends JPanel implements ListCellRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	public Component getListCellRendererComponent(JList list,
			Object value,
			int index,
			boolean isSelected,
			boolean cellHasFocus) {

		if (value instanceof DicomJListElementItem) {
			DicomJListElementItem item = (DicomJListElementItem) value;

			if (isSelected) {
				item.setBgColor(list.getSelectionBackground());
				item.setFgColor(list.getSelectionForeground());
			} else {
				item.setBgColor(list.getBackground());
				item.setFgColor(list.getForeground());
			}

			// No new component is built, so the colors set above are reapplied to the same object
			// on every render call.
			return item;
		} else if (value instanceof DicomJListElementHeader) {
			DicomJListElementHeader item = (DicomJListElementHeader) value;

			if (isSelected) {
				item.setBgColor(list.getSelectionBackground());
				item.setFgColor(list.getSelectionForeground());
			} else {
				item.setBgColor(Color.darkGray);
				item.setFgColor(Color.white);
			}

			return item;
		}

		return null;
	}
}
