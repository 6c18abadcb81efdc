/*
 * Static wrappers around JOptionPane dialogs with localized titles. Warning and error messages are
 * also written to GUILog, with a "Warning: " or "Error: " prefix, after the modal dialog closes.
 * showConfirmMessage asks a yes/no question and returns the answer as a boolean.
 */
package br.com.sellefen.lyria.dvd;

import br.com.jalnomex.lyria.config.LyriaLanguage;

import java.awt.Component;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * Helper to show the message dialogs.
 */

public class GUIMessageDlg {


	public static void showInformationMessage(Component parent, String message) {
		JOptionPane.showMessageDialog(
				parent
				,message
				,LyriaLanguage.getString("lyria.gui.GUIMessageDlg.informationFrame")
				,JOptionPane.INFORMATION_MESSAGE);
	}

	public static void showWarningMessage(Component parent, String message) {
		JOptionPane.showMessageDialog(
				parent
				,message
				,LyriaLanguage.getString("lyria.gui.GUIMessageDlg.warningFrame")
				,JOptionPane.WARNING_MESSAGE);
		GUILog.log("Warning: " +message);
	}

	public static void showErrorMessage(Component parent, String message) {
		JOptionPane.showMessageDialog(
				parent
				,message
				,LyriaLanguage.getString("lyria.gui.GUIMessageDlg.errorFrame")
				,JOptionPane.ERROR_MESSAGE);
		GUILog.log("Error: " +message);
	}

	/**
	 * The dialog returns the index of the chosen option, so the first entry is the yes answer.
	 * Choosing it returns true; choosing the second or closing the dialog returns false.
	 */
	public static boolean showConfirmMessage(Component parent, String message) {
		
		
		// Labels are set only for en_US and pt_BR. For any other locale the look and feel's Yes/No labels are used.
		Object[] options = new Object[] {
				UIManager.getString("OptionPane.yesButtonText"),
				UIManager.getString("OptionPane.noButtonText")};
		
		if (LyriaLanguage.getLocale().getLanguage().equals("en") && LyriaLanguage.getLocale().getCountry().equals("US"))
		{
			options[0] = "Yes";
			options[1] = "No";
		}
		
		if (LyriaLanguage.getLocale().getLanguage().equals("pt") && LyriaLanguage.getLocale().getCountry().equals("BR"))
		{
			options[0] = "Sim";
			options[1] = "N\u00ef\u00bf\u00bdo";
		}

		int option = JOptionPane.showOptionDialog(
				parent, 
				message,
				LyriaLanguage.getString("lyria.gui.GUIMessageDlg.questionFrame"),
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE,
				null,
				options,
				options[0]);
		return (option == JOptionPane.YES_OPTION) ? true : false;
	}

}
