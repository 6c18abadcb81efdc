package br.com.jalnomex.lyria.viewer.image.annotation;

import java.awt.BasicStroke;
import java.io.Serializable;

/**
 * Marks the stroke Serializable. BasicStroke itself is not, so its width, cap and join are not
 * written by default serialization.
 */
public class MyBasicStroke extends BasicStroke implements Serializable{

	public MyBasicStroke(float width, int cap, int join) {
		super(width, cap, join);
	}

}
