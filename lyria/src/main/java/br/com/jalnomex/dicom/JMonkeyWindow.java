/*
 * An empty class, with no fields or methods, so nothing in it runs.
 */
package br.com.jalnomex.dicom;

public class JMonkeyWindow
{
}
