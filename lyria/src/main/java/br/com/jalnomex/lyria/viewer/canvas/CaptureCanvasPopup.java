/*
 * Holds one Swing popup menu built in the constructor and shows it over a given component at
 * coordinates in that component's space.
 */
package br.com.jalnomex.lyria.viewer.canvas;

import br.com.sellefen.lyria.dvd.GUIMessageDlg;

import java.awt.Component;

import javax.swing.JPopupMenu;

public class CaptureCanvasPopup {

	private JPopupMenu popup;

	public CaptureCanvasPopup() {
		popup = new JPopupMenu();
	}

	public void create() {
	}

	public void show(Component invoker, int posx, int posy) {
		popup.show(invoker, posx, posy);

	}
}
