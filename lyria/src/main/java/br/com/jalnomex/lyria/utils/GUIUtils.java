package br.com.jalnomex.lyria.utils;

import br.com.sellefen.lyria.dvd.GUIMessageDlg;
import br.com.jalnomex.lyria.config.LyriaLanguage;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.net.URL;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Swing factory helpers and network input validation shared by the dialogs.
 */
public class GUIUtils {
	
	/**
	 * Cria um elemento para ser inserido em combo-box;
	 * @param item texto que irá compor o item
	 * @return o item criado
	 */
	public static Object createComboItem(final String item) {
		
		final String i = item;
		
		// The combo shows the text through toString(). Equality stays by identity, so two items
		// with the same text are never equal.
		return new Object() {			
			@Override
			public String toString() { 
				return i; 
			}			
		};
		
	}
	
	/**
	 * Cria um novo JButton;
	 * @param name nome do botão
	 * @param width largura do botão
	 * @param height altura do botão
	 * @param iconPath caminho do icone
	 * @param tooltip texto da dica
	 * @param alignment alinhamento (null = centralizado)
	 * @param listener listener para o "actionPerformed"
	 * @param preferredSize true para definir o tamanho preferencial
	 * @return o botão criado
	 */
	public static JButton createNewJButton(String name, int width, int height, String iconPath, String tooltip, String alignment, ActionListener listener, boolean preferredSize) {
		
		// Here iconPath is a file system path, unlike the overload below, which looks it up as a
		// class resource. Alignment applies only when an icon is given. Any value other than
		// "left" or "right" centres.
		JButton b = new JButton(name);
		
		if (iconPath != null) {
			// Replacing the button here is why the tooltip, size and listener are applied after
			// this block.
			b = new JButton(name, new ImageIcon(iconPath));
			
			if (alignment != null) {
				b.setHorizontalAlignment(alignment.equals("left") ? SwingConstants.LEFT : (alignment.equals("right") ? SwingConstants.RIGHT : SwingConstants.CENTER));
			}
		}
		
		if (tooltip != null) {
			b.setToolTipText(tooltip);	
		}
		
		if (preferredSize) {
			b.setPreferredSize(new Dimension(width, height));
		}

		b.addActionListener(listener);
		
		return b;
	
	}
	
	/**
	 * Cria um novo JButton;
	 * @param name nome do botão
	 * @param width largura do botão
	 * @param height altura do botão
	 * @param iconPath caminho do icone
	 * @param tooltip texto da dica
	 * @param alignment alinhamento (null = centralizado)
	 * @param listener listener para o "actionPerformed"
	 * @return o botão criado
	 */
	public static JButton createNewJButton(String name, int width, int height, String iconPath, String tooltip, String alignment, ActionListener listener) {
		
		JButton b = new JButton(name);
		
		if (iconPath != null) {
			
			// A resource that is not found leaves a text-only button, and alignment is then
			// ignored.
			URL url = GUIUtils.class.getResource(iconPath);
			
			if (url != null) {
				b = new JButton(name, new ImageIcon(url));
				
				if (alignment != null) {
					b.setHorizontalAlignment(alignment.equals("left") ? SwingConstants.LEFT : (alignment.equals("right") ? SwingConstants.RIGHT : SwingConstants.CENTER));
				}
			}
		}
		
		if (tooltip != null) {
			b.setToolTipText(tooltip);	
		}
		
		// This overload always sets the preferred size.
		b.setPreferredSize(new Dimension(width, height));		
		b.addActionListener(listener);
		
		return b;
		
	}
	
	/**
	 * Cria um novo JToggleButton;
	 * @param name nome do botão
	 * @param width largura do botão
	 * @param height altura do botão
	 * @param iconPath caminho do icone
	 * @param tooltip texto da dica
	 * @param alignment alinhamento (null = centralizado)
	 * @param listener listener para o "itemStateChanged"
	 * @param list lista onde o botão criado é adicionado (pode ser null)
	 * @return o botão criado
	 */
	public static JToggleButton createNewJToggleButton(String name, int width, int height, String iconPath, String tooltip, String alignment, ItemListener listener, List<JToggleButton> list) {
		
		JToggleButton b = new JToggleButton(name);
		
		if (iconPath != null) {
			
			URL url = GUIUtils.class.getResource(iconPath);
			
			if (url != null) {
				b = new JToggleButton(name, new ImageIcon(url));
				
				if (alignment != null) {
					b.setHorizontalAlignment(alignment.equals("left") ? SwingConstants.LEFT : (alignment.equals("right") ? SwingConstants.RIGHT : SwingConstants.CENTER));
				}
			}
		}
		
		if (tooltip != null) {
			b.setToolTipText(tooltip);	
		}
		
		b.setPreferredSize(new Dimension(width, height));		
		b.addItemListener(listener);
		
		if (list != null) {
			list.add(b);
		}
		
		return b;
		
	}
	
	/**
	 * The table model must be a DefaultTableModel, or the cast throws ClassCastException.
	 * Auto-resize is switched off so the preferred widths set below are kept.
	 */
	public static void fitJTableColumnWidths(JTable table) {
		
		if (table.getAutoResizeMode() != JTable.AUTO_RESIZE_OFF) {
			table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);		
		}
		
		DefaultTableModel model = (DefaultTableModel) table.getModel();
				
		TableCellRenderer hRenderer = table.getTableHeader() .getDefaultRenderer();
		
		for (int i = 0; i < model.getColumnCount(); i++) {			
			TableColumn column = table.getColumnModel().getColumn(i);
			Component comp = hRenderer.getTableCellRendererComponent(table, column.getHeaderValue(), false, false, 0, 0);
			// Each width gets 15 px of padding. A 60 px header gives 75, a 120 px cell gives 135,
			// and the column takes the larger value, 135.
			int headerWidth = comp.getPreferredSize().width + 15;
			
			String longValue = "";
			
			try {
				for (int j = 0; j < model.getRowCount(); j++) {
					// The longest value is picked by character count, not pixel width. A null cell
					// throws here, which ends the scan of that column and keeps the longest value
					// found so far.
					String value = model.getValueAt(j, i).toString();
					
					if (value.length() > longValue.length()) {
						longValue = value;
					}
				}
			}
			catch(Exception e) {
			}
			
			// The cell is measured with the column class's renderer, using the longest string
			// found.
			comp = table.getDefaultRenderer(model.getColumnClass(i)).getTableCellRendererComponent(table, longValue, false, false, 0, i);
			int cellWidth = comp.getPreferredSize().width + 15;
			
			column.setPreferredWidth(Math.max(headerWidth, cellWidth));
		}

	}
	
	/**
	 * Checks the AE title, then the host, then the port. It shows only the first failure and
	 * returns false. The host is only checked for being non-empty.
	 */
	public static boolean validadeNetworkAppEntity(JTextField aeTitle, JTextField hostname, JTextField port, String message) {
		
		String msg = "";
		
		if (aeTitle.getText().trim().equals("")) {
			msg = LyriaLanguage.getString("lyria.utils.GUIUtils.messageDialog.enterValidAETitle");
			GUIMessageDlg.showInformationMessage(null, message + "\n" + msg);
			return false;
		} 
		else {
			String title = aeTitle.getText().trim();
			// The trimmed title may have at most 16 characters and no space, backslash or slash,
			// so "STORE SCP" is rejected.
			if ((title.length() > 16) || (title.indexOf(" ") > -1) || (title.indexOf("\\") > -1) || (title.indexOf("/") > -1)) {
				msg = LyriaLanguage.getString("lyria.utils.GUIUtils.messageDialog.aetLength");
				GUIMessageDlg.showInformationMessage(null, message + "\n" + msg);
				return false;
			}
		}
		if (hostname.getText().trim().equals("")) {		
			msg = LyriaLanguage.getString("lyria.utils.GUIUtils.messageDialog.enterValidIP");
			GUIMessageDlg.showInformationMessage(null, message + "\n" + msg);
			return false;
		} 
		else if (port.getText().trim().equals("")) {
			msg = LyriaLanguage.getString("lyria.utils.GUIUtils.messageDialog.enterValidPort");
			GUIMessageDlg.showInformationMessage(null, message + "\n" + msg);
			return false;
		} 
		else {
			try {
				// The port must parse and lie in 1..65535, so "0", "70000" and "abc" all fail.
				int p = Integer.parseInt(port.getText().trim());				
				if ((p < 1) || (p > 65535)) {
					msg = LyriaLanguage.getString("lyria.utils.GUIUtils.messageDialog.enterValidPort");
					GUIMessageDlg.showInformationMessage(null, message + "\n" + msg);
					return false;
				}
			} catch (Exception e) {
				msg = LyriaLanguage.getString("lyria.utils.GUIUtils.messageDialog.enterValidPort");
				GUIMessageDlg.showInformationMessage(null, message + "\n" + msg);
				return false;
			}
		}			
		
		return true;
		
	}
	
}
