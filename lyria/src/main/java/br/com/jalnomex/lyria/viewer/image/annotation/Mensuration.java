/*
 * Holds the ordered list of Measure objects, which can be added, read by index, iterated or
 * cleared, plus a number formatter.
 */
package br.com.jalnomex.lyria.viewer.image.annotation;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Mensuration implements Iterable<Measure>, Serializable{
    private List<Measure> measures;
    /**
     * Default-locale formatter capped at two fraction digits, so 3.14159 formats as 3.14 with the
     * locale's decimal separator.
     */
    NumberFormat nf = NumberFormat.getInstance();

	public Mensuration(){
		this.measures = new ArrayList<Measure>();
            // Formatação para exibir o número na tela em duas casas decimais
        nf.setMaximumFractionDigits(2);

    }

	public void addMeasure(Measure measure) {
		measures.add(measure);
	}

	public Iterator<Measure> iterator() {
		return measures.iterator();
	}
	
	public Measure getMeasure(int i){
		return measures.get(i);
	}

        public int getMeasuresCount(){
		return measures.size();
	}


    public void clear() {
        measures.clear();
    }


}
