package br.com.jalnomex.utils.exception;

import br.com.jalnomex.lyria.rt.PivotPoint;

import java.util.List;

/**
 * Thrown by SetUtil.union when the two contours do not join into one (the union has several
 * separate parts). Unchecked: the brush code catches it where it can bridge the gap.
 */
public class UnionException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UnionException(List<List<PivotPoint>> parts) {
		super("Union gives " + parts.size() + " separate contours");
	}
}
