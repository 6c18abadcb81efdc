package br.com.jalnomex.lyria.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import br.com.sellefen.lyria.dvd.GUISettingsPrinters;

/**
 * The settings the program reads from its working folder (cfg/, rtData/): needs the tests to run
 * in the folder the program starts from.
 */
class WorkingFolderSettingsTest {

	@Test
	void doseTablesLoad() throws Exception {
		DoseTable pdd = LyriaRTDosisConfig.readPDDTable();
		assertEquals(100.0, pdd.getValue(100, 15), 0.01);
		assertEquals(67.1, pdd.getValue(100, 100), 0.01);
		Map<Integer, DoseTable> oa = LyriaRTDosisConfig.readOATable();
		assertEquals(List.of(50, 100, 200, 400), List.copyOf(new TreeSet<>(oa.keySet())));
		// Inside the 10 cm field and outside its edge, at 1.5 cm depth
		assertEquals(97.4, oa.get(100).getValue(15, -40), 0.01);
		assertEquals(7.2, oa.get(100).getValue(15, -60), 0.01);
		assertEquals(1.0, LyriaRTDosisConfig.readSCPTable().getValue(100, 100), 0.001);
	}

	@Test
	void printerPointsAtTheLocalPrintScp() throws Exception {
		LyriaLanguage.loadLanguage();
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> new GUISettingsPrinters());
		assertEquals(1, LyriaPrinterAEs.getItemCount());
		assertEquals("PRINTSCP", LyriaPrinterAEs.getAE(0));
		assertEquals("127.0.0.1", LyriaPrinterAEs.getHostname(0));
		assertEquals(10400, LyriaPrinterAEs.getPort(0));
	}
}
