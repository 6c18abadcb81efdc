package br.com.jalnomex.lyria.utils;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Sends the log4j entries of a training session (the "[SIPRAD/...]" lines) to a file of its own,
 * log/siprad_&lt;student&gt;_&lt;task&gt;.log under the working directory, appended across runs.
 */
public class LogConfigUtil {

	private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(LogConfigUtil.class);

	private static final String LOG_DIR = "log";
	private static final String APPENDER_NAME = "siprad-session";
	private static final String PATTERN = "%d{yyyy-MM-dd HH:mm:ss} %-5p [%c{1}] %m%n";

	/**
	 * A second call moves the session log to the new student and task. A file that cannot be
	 * opened is logged and the session goes on without it.
	 */
	public static void initLogConfigUtil(long alunoId, long tarefaId) {
		File file = getLogFile(alunoId, tarefaId);
		file.getParentFile().mkdirs();
		Logger root = Logger.getRootLogger();
		try {
			FileAppender appender = new FileAppender(new PatternLayout(PATTERN), file.getPath(), true);
			appender.setName(APPENDER_NAME);
			FileAppender old = (FileAppender) root.getAppender(APPENDER_NAME);
			if (old != null) {
				root.removeAppender(old);
				old.close();
			}
			root.addAppender(appender);
		} catch (IOException e) {
			logger.error("Cannot open session log {}", file.getPath(), e);
		}
	}

	private static File getLogFile(long alunoId, long tarefaId) {
		return new File(LOG_DIR, String.format("siprad_%d_%d.log", alunoId, tarefaId));
	}
}
