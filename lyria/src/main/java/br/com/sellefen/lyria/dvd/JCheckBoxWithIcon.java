package br.com.sellefen.lyria.dvd;

import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A check box followed by an icon (the template structure's colour) and its text. The icon may be
 * null; the text is then shown alone.
 */
public class JCheckBoxWithIcon extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JCheckBox checkBox;

	public JCheckBoxWithIcon(String text, ImageIcon icon, boolean selected) {
		super(new FlowLayout(FlowLayout.LEFT, 2, 0));
		checkBox = new JCheckBox();
		checkBox.setSelected(selected);
		JLabel label = new JLabel(text, icon, JLabel.LEFT);
		// a click on the icon or text toggles the box too
		label.setLabelFor(checkBox);
		label.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				checkBox.doClick();
			}
		});
		add(checkBox);
		add(label);
	}

	public boolean isSelected() {
		return checkBox.isSelected();
	}
}
