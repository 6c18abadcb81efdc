/*
 * Turns JMX notifications into message boxes over the given panel: the exact message
 * "done;Transfer" shows the localized done text, any message containing "error;" shows the error
 * text, and all other messages are ignored.
 */
package br.com.sellefen.lyria.dvd;

import br.com.jalnomex.lyria.config.LyriaLanguage;

import javax.management.Notification;
import javax.management.NotificationListener;
import javax.swing.JOptionPane;

class TransferNotificationListener implements NotificationListener{
	
	final GUIRTStructurePanel panel;
    
    TransferNotificationListener(GUIRTStructurePanel panel) {
    	this.panel = panel;
    }
	
	public void handleNotification(Notification notification, Object handback) {
		if(notification.getMessage().equals("done;Transfer")) {
			JOptionPane.showMessageDialog(panel, LyriaLanguage.getString("lyria.gui.GUIRTViewer.palette.workflow.done"));
		} else if(notification.getMessage().contains("error;")) {
			JOptionPane.showMessageDialog(panel, LyriaLanguage.getString("lyria.gui.GUIRTViewer.palette.workflow.error"));
		}
	}

}
