/*
 * Keeps one query level and one instance UID in static fields that every instance shares.
 * Constructing an instance resets them to level 1 and null.
 */
package br.com.jalnomex.lyria.gui.custom;

public class DicomJListQuery {
	private static int queryLevel;
	private static String instanceUID;
	
	public DicomJListQuery() {
		queryLevel = 1;
		instanceUID = null;
	}

	public static void setQueryLevel(int level, String uid) {
		queryLevel = level;
		instanceUID = uid;
	}
}
