package br.com.jalnomex.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SerializableUtilTest {

	private final File saved = SerializableUtil.SERIALIZABLE_CACHE_DIR;

	@AfterEach
	void restore() {
		// the cache is static: leave it empty for the other tests
		SerializableUtil.write(new HashMap<String, Object>());
		SerializableUtil.read();
		SerializableUtil.SERIALIZABLE_CACHE_DIR = saved;
	}

	@Test
	void annotationCacheSurvivesAnEmptyDownloadAndAWriteReadCycle(@TempDir File dir) throws Exception {
		File cache = new File(dir, "cache");
		cache.createNewFile(); // an empty cache, as an empty remote copy leaves it
		SerializableUtil.SERIALIZABLE_CACHE_DIR = cache;
		SerializableUtil.putObject("ink", "stale");
		SerializableUtil.read();
		assertNull(SerializableUtil.findObject("ink"));

		SerializableUtil.putObject("text", new ArrayList<>(Arrays.asList("a", "b")));
		SerializableUtil.write();
		SerializableUtil.putObject("text", "changed in memory");
		SerializableUtil.read();
		assertEquals(Arrays.asList("a", "b"), SerializableUtil.findObject("text"));

		// a map received from the server replaces the cache
		Map<String, Object> remote = new HashMap<>();
		remote.put("remote", 42);
		SerializableUtil.write(remote);
		SerializableUtil.read();
		assertEquals(42, SerializableUtil.findObject("remote"));
		assertNull(SerializableUtil.findObject("text"));

		// a downloaded cache holding a class that annotations are not made of is refused whole
		remote.put("file", new File("x"));
		SerializableUtil.write(remote);
		SerializableUtil.read();
		assertNull(SerializableUtil.findObject("remote"));
	}
}
