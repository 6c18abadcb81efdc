package br.com.jalnomex.lyria.viewer.image.annotation;

import java.awt.BasicStroke;
import java.io.Serializable;

/**
 * Marks the stroke Serializable. BasicStroke itself is not, so its width, cap and join are kept
 * in fields of this class and a read stroke is rebuilt from them.
 */
public class MyBasicStroke extends BasicStroke implements Serializable{

	private final float strokeWidth;
	private final int strokeCap, strokeJoin;

	public MyBasicStroke(float width, int cap, int join) {
		super(width, cap, join);
		strokeWidth = width;
		strokeCap = cap;
		strokeJoin = join;
	}

	private Object readResolve() {
		return new MyBasicStroke(strokeWidth, strokeCap, strokeJoin);
	}

}
