package br.com.jalnomex.lyria.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File helpers of the program (not commons-io, which some classes use fully qualified).
 */
public class FileUtils {

	private static final Logger logger = LoggerFactory.getLogger(FileUtils.class);

	private static final Pattern SIZE = Pattern.compile("(\\d+(?:[.,]\\d+)?)\\s*([KMGT]?)(?:I?B)?");

	/**
	 * Copies the contents of src into dst (created when missing), folders recursively.
	 */
	public static void copyDirectory(File src, File dst) throws IOException {
		if (!src.isDirectory()) {
			throw new IOException("Not a directory: " + src.getPath());
		}
		if (!dst.isDirectory() && !dst.mkdirs()) {
			throw new IOException("Cannot create directory: " + dst.getPath());
		}
		File[] children = src.listFiles();
		if (children == null) {
			throw new IOException("Cannot list directory: " + src.getPath());
		}
		for (File child : children) {
			File target = new File(dst, child.getName());
			if (child.isDirectory()) {
				copyDirectory(child, target);
			} else {
				Files.copy(child.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
						StandardCopyOption.COPY_ATTRIBUTES);
			}
		}
	}

	/**
	 * Copies srcFile into the folder destDir under the same name, replacing an older copy.
	 */
	public static void copy(File srcFile, File destDir) throws IOException {
		if (!destDir.isDirectory() && !destDir.mkdirs()) {
			throw new IOException("Cannot create directory: " + destDir.getPath());
		}
		Files.copy(srcFile.toPath(), new File(destDir, srcFile.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Deletes the file or folder with everything in it. True when nothing is left, also when it
	 * did not exist.
	 */
	public static boolean deleteDirectory(File dir) {
		if (!dir.exists()) {
			return true;
		}
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDirectory(child);
			}
		}
		if (!dir.delete()) {
			logger.warn("Cannot delete {}", dir.getPath());
			return false;
		}
		return true;
	}

	/**
	 * Size text to bytes, in steps of 1024: "500MB", "10 GB", "1.5T", "2048" (bytes). Case and
	 * a trailing "B" or "iB" are free. Anything else throws NumberFormatException.
	 */
	public static long traslateSize(String size) {
		Matcher m = SIZE.matcher(size.trim().toUpperCase(Locale.ROOT));
		if (!m.matches()) {
			throw new NumberFormatException("Not a size: \"" + size + "\"");
		}
		double value = Double.parseDouble(m.group(1).replace(',', '.'));
		int power = m.group(2).isEmpty() ? 0 : "KMGT".indexOf(m.group(2)) + 1;
		return (long) (value * Math.pow(1024, power));
	}

	/**
	 * True when both files have the same bytes. A missing or unreadable file gives false.
	 */
	public static boolean isFileBinaryEqual(File first, File second) {
		if (!first.isFile() || !second.isFile()) {
			return false;
		}
		try {
			return Files.mismatch(first.toPath(), second.toPath()) == -1L;
		} catch (IOException e) {
			logger.error("Cannot compare {} and {}", first.getPath(), second.getPath(), e);
			return false;
		}
	}
}
