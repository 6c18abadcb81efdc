/*
 * Holds a reference to the caller's vector of study UID strings, set through setStudyUIDSVector,
 * so later changes to that vector show through the field.
 */
package br.com.jalnomex.lyria.viewer.service;

import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LyriaAnonymizer {

	private static Logger log = LoggerFactory.getLogger(LyriaAnonymizer.class);
	private Vector<String> studyUIDSVector;
	public LyriaAnonymizer() {
		super();
	}
	
	
	public void setStudyUIDSVector(Vector<String> studyUIDs) {

		studyUIDSVector=studyUIDs;
		
	}
}
