/*
 * Holds an ordered list of Text annotations and finds them by point: each lookup walks the list
 * from last to first and tests Text.contains.
 */
package br.com.jalnomex.lyria.viewer.image.annotation;

import java.awt.Color;
import java.awt.Point;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TextAnnotation implements Iterable<Text>, Serializable {

	private List<Text> texts;

	public TextAnnotation() {
		texts = new ArrayList<Text>();
	}

	public void addText(Text text) {
		texts.add(text);
	}

    public void setText(int index, Text newTexts) {
		// Replaces the text at index, which must already exist, else IndexOutOfBoundsException.
		texts.set(index, newTexts);
	}
	public Iterator<Text> iterator() {
		return texts.iterator();
	}

	public Text getText(int i){
		return texts.get(i);
	}

	public int getTextsCount(){
		return texts.size();
	}

	public void clear(){
		texts.clear();
	}

	/**
	 * Remove todos os textos que contêm um determinado ponto.
	 */
	public boolean removeTextContainingPoint(Point point) {

		boolean textExcluded = false;

		// Walking backwards keeps unvisited indices valid after a removal, so every text
		// containing the point is removed.
		for (int i = texts.size() -1; i >= 0; i--) {

			if (this.texts.get(i).contains(point)) {

				this.texts.remove(i);
				textExcluded = true;
			}
		}
		return textExcluded;
	}

	public Text getTextContainingPoing(Point p) {

		Text t = null;

		// Each match overwrites t, so the result is the lowest-index match, the earliest added.
		// With matches at 0 and 2 it returns index 0, and it returns null when none match.
		for (int i = texts.size() -1; i >= 0; i--) {

			if (this.texts.get(i).contains(p))

				t = texts.get(i);
		}

		return t;
	}

	/**
	 * Edita todos os textos que contêm o ponto.
	 */
	public void modifyTextsContainingPoint(Point p, String fontType, int fontStyle,
			int fontSize, Color textColor) {

		for (int i = texts.size() -1; i >= 0; i--) {

			if (this.texts.get(i).contains(p)){

				this.texts.get(i).setFontType(fontType);
				this.texts.get(i).setFontStyle(fontStyle);
				this.texts.get(i).setFontSize(fontSize);
				this.texts.get(i).setColor(textColor);
			}
		}
	}
}
