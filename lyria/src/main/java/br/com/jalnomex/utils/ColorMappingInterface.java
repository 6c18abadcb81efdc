/*
 * Marker interface with no members, implemented by the ColorMapping enum.
 */
package br.com.jalnomex.utils;

public interface ColorMappingInterface {

}
