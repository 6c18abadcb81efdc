package br.com.jalnomex.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The viewer's saved annotation state: a map of Java-serialised objects by key ("ink", "text",
 * "mensuration", "block"), kept in memory and stored in one cache file, which is uploaded and
 * downloaded as a whole (FTP or REST).
 */
public class SerializableUtil {

	private static final Logger logger = LoggerFactory.getLogger(SerializableUtil.class);

	/**
	 * The cache file (one file, despite the name), in the temporary folder.
	 */
	public static File SERIALIZABLE_CACHE_DIR = new File(System.getProperty("java.io.tmpdir"), "lyria-annotations.ser");

	private static Map<String, Object> map = new HashMap<>();

	/**
	 * The classes a saved state is made of: the annotations and the JDK and geometry classes they
	 * hold. The state comes from a server, so any other class is refused before it is built.
	 */
	public static final ObjectInputFilter FILTER = ObjectInputFilter.Config.createFilter("java.lang.*;java.util.*;java.math.*;"
			+ "java.text.*;java.awt.**;org.apache.batik.ext.awt.geom.*;br.com.jalnomex.lyria.viewer.image.annotation.*;!*");

	public static synchronized Object findObject(String key) {
		return map.get(key);
	}

	public static synchronized void putObject(String key, Object value) {
		map.put(key, value);
	}

	/**
	 * Stores the current map in the cache file. A write error is logged.
	 */
	public static synchronized void write() {
		write(map);
	}

	/**
	 * Stores the given map (keyed objects, as received from the server) in the cache file, in
	 * place of what it held; read() then loads it. A write error is logged.
	 */
	public static synchronized void write(Object keyedObjects) {
		if (!(keyedObjects instanceof Map)) {
			throw new IllegalArgumentException("Not a map of keyed objects: " + keyedObjects);
		}
		File parent = SERIALIZABLE_CACHE_DIR.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(SERIALIZABLE_CACHE_DIR))) {
			out.writeObject(new HashMap<>((Map<?, ?>) keyedObjects));
		} catch (IOException e) {
			logger.error("Cannot write annotation cache {}", SERIALIZABLE_CACHE_DIR, e);
		}
	}

	/**
	 * Replaces the map with the cache file's content. A missing or empty file (no saved state
	 * yet) gives an empty map; so does an unreadable one, or one holding a class that FILTER
	 * refuses, which is logged.
	 */
	@SuppressWarnings("unchecked")
	public static synchronized void read() {
		map = new HashMap<>();
		if (!SERIALIZABLE_CACHE_DIR.isFile() || SERIALIZABLE_CACHE_DIR.length() == 0) {
			return;
		}
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(SERIALIZABLE_CACHE_DIR))) {
			in.setObjectInputFilter(FILTER);
			map.putAll((Map<String, Object>) in.readObject());
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			logger.error("Cannot read annotation cache {}", SERIALIZABLE_CACHE_DIR, e);
		}
	}
}
