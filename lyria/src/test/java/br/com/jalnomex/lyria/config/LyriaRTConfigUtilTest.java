/*
 * Calls LyriaRTConfigUtil.load and checks the static values it fills from the shipped file:
 * isodose levels, window presets, mode, body name and the PTV naming flag.
 */
package br.com.jalnomex.lyria.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Point;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The shipped /cfg/lyria-rt-viewer.xml, read through LyriaRTConfigUtil.load. */
class LyriaRTConfigUtilTest {

	@Test
	void loadGivesTheShippedValues() {
		LyriaRTConfigUtil.load();
		// Both are empty until the file is read.
		assertEquals(List.of(95, 80, 50), LyriaRTConfigUtil.isodoseList);
		// Presets map a name to a Point; this one holds −600 and 1500 for "Lung".
		assertEquals(new Point(-600, 1500), LyriaRTConfigUtil.windowPresentMap.get("Lung"));
		assertEquals(4, LyriaRTConfigUtil.windowPresentMap.size());
		assertEquals(LyriaRTModeEnum.Intermediate, LyriaRTConfigUtil.MODE);
		assertEquals("BODY", LyriaRTConfigUtil.BODY_NAME);
		assertEquals(false, LyriaRTConfigUtil.PTV_NOME_Specification);
	}
}
