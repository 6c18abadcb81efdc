/*
 * Creates form field labels whose component orientation is right to left, which layouts and
 * alignments that honour orientation follow.
 */
package br.com.jalnomex.lyria.utils;

import java.awt.ComponentOrientation;

import javax.swing.JLabel;

public class LabelUtils {

	public static JLabel createFieldLabel(String text) {
		JLabel label = new JLabel(text);
		label.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
		return label;
	}
	
}
