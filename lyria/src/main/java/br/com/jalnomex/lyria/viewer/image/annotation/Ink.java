/*
 * Keeps a drawing's traces as an append-only history. Erasing or restyling never removes a Trace:
 * the original is marked erased and copies made with clone are appended. Both edit methods pick
 * only traces that hit the rectangle, are not yet erased and have the brush "paint" in any letter
 * case, so erase records and already erased traces are skipped.
 */
package br.com.jalnomex.lyria.viewer.image.annotation;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class Ink implements Iterable<Trace>, Serializable {

	private List<Trace> traces;

	public Ink() {
		traces = new ArrayList<Trace>();
	}

	public void addTrace(Trace trace) {
		traces.add(trace);
	}

	public Iterator<Trace> iterator() {
		return traces.iterator();
	}
	
	public Trace getTrace(int i){
		return traces.get(i);
	}
	
	public int getTracesCount(){
		return traces.size();
	}
	
	public void clear(){
		traces.clear();
	}
	
	/**
	 * Apaga todos os traços que intersectam um determinado rect.
	 * 
	 * @throws CloneNotSupportedException
	 */
	public boolean removeTracesThatIntersects(Rectangle rect) throws CloneNotSupportedException {

		boolean traceExcluded = false;

		// The index starts at the size taken before any append, so copies added inside the loop
		// sit above i and are never revisited. Example: with three traces where only index 1
		// matches, a copy lands at index 3 with brush "erase", index 1 is marked erased and true
		// is returned.
		for (int i = traces.size() -1; i >= 0; i--) {

			if (traces.get(i).intersects(rect)
					&& !traces.get(i).isErased()
					&& traces.get(i).getBrush().equalsIgnoreCase("paint")) {

				traces.add((Trace) traces.get(i).clone());
				traces.get(traces.size() -1).setBrush("erase");
				traces.get(traces.size() -1).setStartCreationTime(new Date());
				traces.get(traces.size() -1).setEndCreationTime(new Date());
				traces.get(i).setErased();
				traceExcluded = true;
			}
		}

		return traceExcluded;
	}
	
	public void modifyTracesThatIntersects(Rectangle rect, Color color, int thickness)
	throws CloneNotSupportedException {

		for (int i = traces.size() -1; i >= 0; i--) {

			if (traces.get(i).intersects(rect)
					&& !traces.get(i).isErased()
					&& traces.get(i).getBrush().equalsIgnoreCase("paint")) {

				// Two copies are appended for each match. The first is an "erase" record stamped
				// with the current time and the second carries the new color and thickness. The
				// original is marked erased only after both are taken.
				traces.add((Trace) traces.get(i).clone());
				traces.get(traces.size() -1).setBrush("erase");
				traces.get(traces.size() -1).setStartCreationTime(new Date());
				traces.get(traces.size() -1).setEndCreationTime(new Date());

				traces.add((Trace) traces.get(i).clone());
				traces.get(traces.size() -1).setColor(color);
				traces.get(traces.size() -1).setThickness(thickness);
				traces.get(i).setErased();
			}
		}
	}
}
