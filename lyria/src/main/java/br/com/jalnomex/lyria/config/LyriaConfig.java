package br.com.jalnomex.lyria.config;

public class LyriaConfig {
	
	public static final int WINDOWS = 0;
	public static final int LINUX   = 1;
	public static final int MAC     = 2;
	
	/**
	 * Starts at 0, which is WINDOWS, until setDefaultOS is called.
	 */
	private static int defaultOS;

	/**
	 * Sets the default operating system
	 * @param os
	 */
	public static void setDefaultOS(int os){
		defaultOS = os;
	}
	
	/**
	 * Returns the operating system that the application is being executed
	 * @return the current operating system
	 */
	public static int getDefaultOS(){
		return defaultOS;
	}
}
