/*
 * Loads the shipped language and expects Locale.US. It then scans every main source file for keys
 * passed literally to LyriaLanguage.getString. Keys that the code builds from enum constant names
 * are added to that set. Every key must resolve, and three messages are checked after formatting
 * with arguments.
 */
package br.com.jalnomex.lyria.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import br.com.sellefen.lyria.rest.TarefaRest;

/** The shipped language settings and bundle, read through LyriaLanguage. */
class LyriaLanguageTest {

	/**
	 * Uses the basedir system property when it is set and falls back to the current folder.
	 */
	private static final Path SOURCES = Paths.get(System.getProperty("basedir", "."), "src/main/java");

	@Test
	void everyKeyTheCodeNamesResolves() throws Exception {
		LyriaLanguage.loadLanguage();
		assertEquals(Locale.US, LyriaLanguage.getLocale());

		Set<String> keys = new TreeSet<>();
		String all = readSources();
		// Captures only a string literal passed straight to getString; keys built at run time
		// never match, hence the additions below.
		Matcher m = Pattern.compile("LyriaLanguage\\s*\\.\\s*getString\\s*\\(\\s*\"([^\"]+)\"\\s*\\)").matcher(all);
		while (m.find()) {
			keys.add(m.group(1));
		}
		// A floor on the count, so that a wrong path or pattern cannot leave nothing to check and
		// pass.
		assertTrue(keys.size() > 250, "keys found: " + keys.size());
		// Keys built from a prefix and an enum constant's name
		for (TarefaRest.TipoAvaliacao t : TarefaRest.TipoAvaliacao.values()) {
			keys.add("lyria.gui.GUIRTViewerFrame.activity." + t);
		}
		// Reads the constant names from the source text of enum RoiType, up to the first ';' or
		// '}', and trims each one after splitting on commas.
		Matcher roiTypes = Pattern.compile("enum\\s+RoiType\\s*\\{([^;}]*)").matcher(all);
		assertTrue(roiTypes.find());
		for (String c : roiTypes.group(1).split(",")) {
			keys.add("lyria.gui.GUIRTView.roiType." + c.trim());
		}

		List<String> missing = new ArrayList<>();
		for (String key : keys) {
			try {
				LyriaLanguage.getString(key);
			} catch (MissingResourceException e) {
				// Collects every absent key, so a single failure lists them all.
				missing.add(key);
			}
		}
		assertEquals(List.of(), missing);

		// The callers format these with String.format.
		assertEquals("3 / 7", LyriaLanguage.getString("lyria.gui.GUIInProgress.progress.taskUpdate").formatted(3, 7));
		assertEquals("Downloading 3 of 7", LyriaLanguage.getString("lyria.gui.GUISearchPanel.messageDialog.download").formatted(3, 7));
		assertTrue(LyriaLanguage.getString("lyria.gui.GUIRTViewer.workflow.visualization")
				.formatted(TarefaRest.TipoAvaliacao.PROVA).contains("PROVA"));
	}

	private static String readSources() throws IOException {
		// try-with-resources closes the walk stream.
		try (Stream<Path> files = Files.walk(SOURCES)) {
			List<Path> java = files.filter(p -> p.toString().endsWith(".java")).collect(Collectors.toList());
			StringBuilder sb = new StringBuilder();
			for (Path p : java) {
				// Each file is read as UTF-8 and followed by a newline, so text from two files
				// never runs together.
				sb.append(new String(Files.readAllBytes(p), StandardCharsets.UTF_8)).append('\n');
			}
			return sb.toString();
		}
	}
}
