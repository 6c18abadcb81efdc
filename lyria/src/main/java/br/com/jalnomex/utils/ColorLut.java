package br.com.jalnomex.utils;

/**
 * A named colour look-up table: row i holds the red, green and blue (0..255) that grey level i
 * becomes. LutConfig reads them from /lut/*.
 */
public class ColorLut implements ColorMappingInterface {

	private final String name;
	private final int[][] lut;

	public ColorLut(String name, int[][] lut) {
		this.name = name;
		this.lut = lut;
	}

	public String getName() {
		return name;
	}

	public int[][] getLut() {
		return lut;
	}
}
