/*
 * Builds a popup menu once, at construction, with one item for each source AE marked as storage.
 * Each label shows the AE's list index i, its description and its AE title. Clicking an item
 * passes its position among storage entries only, not i, to the subclass's sendSelectedItems. For
 * example, if entries 0 and 2 are storage, the labels show 0 and 2 but the clicks pass 0 and 1.
 */
package br.com.jalnomex.lyria.gui.custom;

import br.com.jalnomex.lyria.config.LyriaLanguage;
import br.com.jalnomex.lyria.config.LyriaSourceAEs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public abstract class SendPopUpMenu
implements ActionListener {
	private JPopupMenu sendPopUpMenu = null;
	
	public SendPopUpMenu() {
		createPopUp();
	}
	
	private void createPopUp() {
		sendPopUpMenu = new JPopupMenu();
		int j=0;
		for (int i=0; i<LyriaSourceAEs.getItemCount(); i++) {
			if (LyriaSourceAEs.isStorage(i)) {
				String itemDesc = LyriaLanguage.getString("lyria.gui.GUISearchPanel.send.to") + i;
				itemDesc += ": " + LyriaSourceAEs.getDescription(i);
				itemDesc += " (" + LyriaSourceAEs.getAE(i) + ")";
				JMenuItem menuItem = new JMenuItem(itemDesc, new ImageIcon(SendPopUpMenu.class.getResource("/img/search-toolbar-send.png")));
				// The item's position among storage entries is kept in its name
				menuItem.setName(j + ":MenuItem");
				menuItem.addActionListener(this);
				sendPopUpMenu.add(menuItem);
				j += 1;
			}
		}
	}
	
	public JPopupMenu getSendPopUpMenu() {
		return sendPopUpMenu;
	}
	
	public abstract void sendSelectedItems(int index);
	
	public void actionPerformed(ActionEvent e) {
		JMenuItem m = (JMenuItem) e.getSource();
		// Splits "j:MenuItem" to recover the storage position that createPopUp wrote into the
		// item's name.
		String[] name = m.getName().split(":");
		int index = Integer.parseInt(name[0]);
		sendSelectedItems(index);
	}
}
