package br.com.sellefen.lyria.dvd;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.jalnomex.lyria.config.LyriaLanguage;
import br.com.jalnomex.lyria.config.LyriaSourceAEs;

/**
 * The shipped /cfg/pacs-sources.xml and /cfg/printer-config.xml, read by their screens. A load
 * error would open a modal dialog, hence the timeouts.
 */
class ShippedSettingsTest {

	@BeforeAll
	static void language() throws Exception {
		LyriaLanguage.loadLanguage();
	}

	@Test
	void sourcesPointAtTheLocalPacs() {
		// Constructed with true, the panel fills the static LyriaSourceAEs, which the asserts
		// read; the panel itself is not kept.
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> new GUISettingsSources(true));
		assertEquals(1, LyriaSourceAEs.getItemCount());
		assertEquals("ORTHANC", LyriaSourceAEs.getAE(0));
		assertEquals("127.0.0.1", LyriaSourceAEs.getHostname(0));
		assertEquals(4242, LyriaSourceAEs.getPort(0));
		assertTrue(LyriaSourceAEs.isStorage(0));
		assertTrue(LyriaSourceAEs.isWado(0));
		assertEquals(8088, LyriaSourceAEs.getWadoPort(0));
	}

	@Test
	void printSetupReadsTheFilmSettings() {
		// Built and loaded inside the timeout and returned from it, so the getters below run only
		// on a loaded setup.
		GUIPrintSetup setup = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
			GUIPrintSetup s = new GUIPrintSetup();
			s.loadConfig();
			return s;
		});
		assertEquals("Magazine", setup.getDestination());
		// Orientation is read through a static getter, unlike the other settings.
		assertEquals("Portrait", GUIPrintSetup.getOrientation());
		assertEquals("14IN x 17IN", setup.getFilmSize());
		assertEquals("Replicate", setup.getMagnification());
		assertArrayEquals(new int[] {1, 1}, setup.initializeColsRows());
		// Disposed after the checks so its window does not outlive the test.
		setup.dispose();
	}
}
