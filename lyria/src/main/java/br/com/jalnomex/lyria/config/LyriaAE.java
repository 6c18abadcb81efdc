/*
 * Holds the viewer's network, storage and display settings in static fields with built-in
 * defaults, so one set is shared across the whole process. setup replaces the network and storage
 * values in one call. Theme, font and storage directory also have their own setters.
 */
package br.com.jalnomex.lyria.config;

import javax.swing.SwingUtilities;

public class LyriaAE {
	
	/**
	 * These defaults apply until setup or a setter changes them.
	 */
	private static String theme = "HiFi";
	private static String viewerAE = "LYRIA_VIEWER";
	private static String viewerHost = "localhost";
	private static int viewerPort = 3104;
	private static String description = "LyriaViewer Project";
	/**
	 * Null until setup or setStorageDirectory supplies a path.
	 */
	private static String storageDirectory = null;
	private static long storageSize = 0;
	private static long deleteFullSize = 0;
	private static String fontType = "Tahoma"; 
	private static int fontSize = 12; 
	
	/**
	 * Each argument except desc is stored as given, nulls included. A null desc keeps the previous
	 * description. Font settings are not touched.
	 */
	public static void setup(String theme, 
							 String aeTitle, 
							 String hostname, 
							 int port, 
							 String desc, 
							 String storageDir, 
							 long storageSize, 
							 long deleteFullSize) {
		LyriaAE.theme = theme;
		LyriaAE.viewerAE = aeTitle;
		LyriaAE.viewerHost = hostname;
		LyriaAE.viewerPort = port;
		LyriaAE.storageDirectory = storageDir;
		LyriaAE.storageSize = storageSize;
		LyriaAE.deleteFullSize = deleteFullSize;
		if (desc != null) {
			LyriaAE.description = desc;
		}
	}
	
	public static void setTheme(String theme){
		LyriaAE.theme = theme;

		SwingUtilities.invokeLater(new Runnable() {			
			@Override
			public void run() {
			}
		});
	}
	
	public static String getTheme(){
		return theme;
	}
	
	public static String getAE() {
		return viewerAE;
	}
	
	public static String getHostname() {
		return viewerHost;
	}
	
	public static int getPort() {
		return viewerPort;
	}
		
	public static String getDescription() {
		return description;
	}
	
	public static String getStorageDirectory() {
		return storageDirectory;
	}
	
	public static void setStorageDirectory(String storageDirectory) {
		LyriaAE.storageDirectory = storageDirectory;
	}

	public static long getStorageSize() {
		return storageSize;
	}
	
	public static long getDeleteFullSize() {
		return deleteFullSize;
	}

	public static String getFontType() {
		return fontType;
	}

	public static void setFontType(String fontType) {
		LyriaAE.fontType = fontType;
	}

	public static int getFontSize() {
		return fontSize;
	}

	public static void setFontSize(int fontSize) {
		LyriaAE.fontSize = fontSize;
	}
	
}
