/*
 * Prepares an installation before its first run, using the install.path system property as the
 * root. It rewrites etc/log4j.properties so the file appender points at log/lyria-log.log. It then
 * copies three native JAI ImageIO DLLs into the running JRE's bin folder. main runs the log4j step
 * first and stops on its failure before any copy.
 */
package br.com.jalnomex.lyria.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class FirstInit {
	
	public void setupJAI(String installpath) throws IOException {
		
		String home = System.getProperty("java.home");
		// The JRE's own bin folder; copying into it needs write access there.
		File binDir = new File(home + "/bin");	
		
		System.out.println("Setting up JAI-ImageIO...");		
		System.out.println("-> home: " + binDir.getPath());	
		
		FileUtils.copy(new File(installpath + "/lib/jai/clib_jiio_sse2.dll"), binDir);
		System.out.println("-> adding lib: clib_jiio_sse2.dll");
		FileUtils.copy(new File(installpath + "/lib/jai/clib_jiio_util.dll"), binDir);
		System.out.println("-> adding lib: clib_jiio_util.dll");
		FileUtils.copy(new File(installpath + "/lib/jai/clib_jiio.dll"), binDir);
		System.out.println("-> adding lib: clib_jiio.dll");
		System.out.println("-> done!");
		
	}
	
	public void initLog4jProperties(String installpath) throws FileNotFoundException, IOException {
		
		File logPath = new File(installpath + "/log/lyria-log.log");
		File log4jFile = new File(installpath + "/etc/log4j.properties");		
		
		System.out.println("Setting up Log4j...");		
		System.out.println("-> log: " + logPath.getPath());				
		
		Properties p = new Properties();		
		try (FileInputStream in = new FileInputStream(log4jFile)) {
			p.load(in);
		}
		// Windows separators become forward slashes, e.g. C:\lyria\log\lyria-log.log turns into
		// C:/lyria/log/lyria-log.log.
		p.put("log4j.appender.fileout.File", logPath.getPath().replace("\\", "/"));		
		try (FileOutputStream out = new FileOutputStream(log4jFile)) {
			// store rewrites the whole file, so comments in the loaded file are lost and this
			// header plus a timestamp are written.
			p.store(out, "LYRIA PACS LOG FILE");
		}
		
		System.out.println("-> configuring file...");	
		System.out.println("-> done!");
		
	}
	
	public static void main(String[] args) {		
		
		FirstInit init = new FirstInit();
		
		// If the property is absent the string is null and every path starts with "null/".
		String installpath = System.getProperty("install.path"); 
		
		try {
			init.initLog4jProperties(installpath);
		} catch (Exception e) {			
			e.printStackTrace();
			return;
		}
		
		try {
			init.setupJAI(installpath);
		} catch (IOException e) {			
			e.printStackTrace();
			return;
		}
		
	}

}
