/*
 * Lists the color mapping choices; the constants carry no data or behavior.
 */
package br.com.jalnomex.utils;

public enum ColorMapping implements ColorMappingInterface {
	ORIGINAL, HOT_COULD, NO_BLACK, REDScale, GREENScale, BlueScale
}
