/*
 * Holds an ordered, growable list of Poligono objects that callers add, read by index, iterate or
 * empty with clear.
 */
package br.com.jalnomex.lyria.viewer.image.annotation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Block implements Iterable<Poligono>,Serializable{

	private List<Poligono> polygons;

	public Block () {
		this.polygons = new ArrayList<Poligono>();
	}

	public Iterator<Poligono> iterator() {
		return polygons.iterator();
	}

	public void clear(){
		polygons.clear();
	}

	public void add(Poligono poligono){
		polygons.add(poligono);
	}

	public int getBlockCount(){
		return polygons.size();
	}

	/**
	 * Returns the polygon at position i in insertion order; an i outside 0 to getBlockCount()-1
	 * throws IndexOutOfBoundsException.
	 */
	public Poligono getBlock(int i){
		return polygons.get(i);
	}

}
