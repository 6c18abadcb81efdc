package br.com.jalnomex.lyria.fusion;

// an interface marking an object interested in moves of the fusion point of a FusionImageBox
public interface FusionMoveListener {

	/**
	 * Called after every drag step, so possibly many times per drag, with the box's fusionPoint
	 * already updated.
	 */
	public void pointMoved(FusionImageBox fusionImageBox);
}
