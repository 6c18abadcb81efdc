/*
 * Keeps the study keys it is given and starts empty vectors for audio bytes, primary keys and
 * files, which callers read back through the two getters.
 */
package br.com.jalnomex.lyria.dicom.utils;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Creates a new DICOM Basic Voice object with a list of selected studies
 * 
 */
public class LyriaDicomBasicVoice {
	private Vector<Integer> studiesVector;

	private Vector<byte[]> audioVector;

	private Vector<File> files;

	private Vector<Integer> pkVector;

	private byte audio[];

	private int instance_wave = 1;


	/**
	 * Stores the caller's vector itself, so later changes the caller makes to it are seen here.
	 */
	public LyriaDicomBasicVoice(Vector<Integer> studies)
			throws SQLException, IOException {
		this.studiesVector = studies;
		this.audioVector = new Vector<byte[]>();
		this.pkVector = new Vector<Integer>();
		this.files = new Vector<File>(); 
	}

	/**
	 * Hands out the live vector, so callers can fill it in place.
	 */
	public Vector<Integer> getPkAudio() {
		return pkVector;
	}

	public Vector<File> getFileVector() {
		return files;
	}

}
