/*
 * Holds strings in a vector addressed by one-based positions, so position 1 maps to vector index
 * 0.
 */
package br.com.jalnomex.lyria.config;

import java.util.Vector;

public class LyriaObject {
	public Vector<String> valor;
	
	public LyriaObject(){
		valor = new Vector<String>();
	}
		
	public String getString(int i) {
		return valor.get(i-1);
	}
	
	public void putString(int i, String value) {
		valor.add(i-1, value);
	}

}
