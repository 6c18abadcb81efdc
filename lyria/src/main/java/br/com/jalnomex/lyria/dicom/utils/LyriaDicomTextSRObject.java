package br.com.jalnomex.lyria.dicom.utils;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Creates a new DICOM Basic TextSR object with a list of selected studies
 * 
 */
public class LyriaDicomTextSRObject {
	private Vector<Integer> studiesPk;

	private Vector<File> files;

	private Vector<Integer> pkVector;

	private String text;

	private int instance_text = 1;

	/**
	 * Keeps the caller's vector by reference. The pk and file vectors start empty.
	 */
	public LyriaDicomTextSRObject(Vector<Integer> studiesPk) throws SQLException, IOException {
		this.studiesPk = studiesPk;
		this.pkVector = new Vector<Integer>();
		this.files = new Vector<File>();
	}

	/**
	 * Returns the live vector, not a copy.
	 */
	public Vector<File> getFileVector() {
		return files;
	}

}
