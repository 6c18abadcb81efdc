/*
 * Checks three FileUtils helpers on files in a JUnit temporary folder: byte-for-byte comparison,
 * copying and deleting a folder tree, and turning size text into a byte count.
 */
package br.com.jalnomex.lyria.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilsTest {

	@Test
	void comparesFilesByteForByte(@TempDir File dir) throws Exception {
		File a = new File(dir, "a");
		File b = new File(dir, "b");
		Files.write(a.toPath(), new byte[] { 1, 2, 3 });
		Files.write(b.toPath(), new byte[] { 1, 2, 3 });
		assertTrue(FileUtils.isFileBinaryEqual(a, b));
		Files.write(b.toPath(), new byte[] { 1, 2, 4 });
		assertFalse(FileUtils.isFileBinaryEqual(a, b));
		// An empty file against a three-byte one must count as different, so the lengths are
		// compared and not only the bytes they share.
		Files.write(b.toPath(), new byte[0]);
		assertFalse(FileUtils.isFileBinaryEqual(a, b));
		// A file that does not exist gives false rather than an exception.
		assertFalse(FileUtils.isFileBinaryEqual(a, new File(dir, "missing")));
	}

	@Test
	void copiesAndDeletesFolderTrees(@TempDir File dir) throws Exception {
		File src = new File(dir, "dvd/sub");
		src.mkdirs();
		Files.write(new File(src, "f.txt").toPath(), new byte[] { 7 });
		File dst = new File(dir, "iso");
		// Copying dvd to iso recreates its sub folder, so the file is looked for at iso/sub/f.txt.
		FileUtils.copyDirectory(new File(dir, "dvd"), dst);
		assertTrue(FileUtils.isFileBinaryEqual(new File(src, "f.txt"), new File(dst, "sub/f.txt")));
		// deleteDirectory returns true and removes the top folder itself, not only what it holds.
		assertTrue(FileUtils.deleteDirectory(dst));
		assertFalse(dst.exists());
	}

	@Test
	void translatesSizeTextToBytes() {
		// Units are binary: 10GB is 10 << 30 bytes and 1.5 gb is 1536 << 20 bytes, with any case
		// and a space allowed before the unit; a bare number is already in bytes.
		assertEquals(10L << 30, FileUtils.traslateSize("10GB"));
		assertEquals(1536L << 20, FileUtils.traslateSize("1.5 gb"));
		assertEquals(2048L, FileUtils.traslateSize("2048"));
		// Text with no number fails with NumberFormatException instead of giving a default size.
		assertThrows(NumberFormatException.class, () -> FileUtils.traslateSize("ten"));
	}
}
