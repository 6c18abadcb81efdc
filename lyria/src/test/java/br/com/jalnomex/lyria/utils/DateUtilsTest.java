/*
 * Checks DateUtils' day/month/year and time formats, and that string2date trims spaces and rejects
 * impossible dates and trailing text.
 */
package br.com.jalnomex.lyria.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.ParseException;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

class DateUtilsTest {

	@Test
	void formatsAndParsesDayMonthYear() throws ParseException {
		// Calendar months count from 0, so 0 is January.
		Date date = new GregorianCalendar(2026, 0, 31, 9, 5, 7).getTime();
		assertEquals("31/01/2026", DateUtils.date2string(date));
		assertEquals("09:05:07", DateUtils.time2string(date));
		// LyriaExportService strips "/", ":" and " " to name the export folder
		assertEquals("31012026_090507", DateUtils.datetime2string(date).replace("/", "").replace(":", "").replace(" ", "_"));
		assertEquals(new GregorianCalendar(2026, 0, 31).getTime(), DateUtils.string2date(" 31/01/2026 "));
		// 31 February is rejected rather than rolled over into March.
		assertThrows(ParseException.class, () -> DateUtils.string2date("31/02/2026"));
		assertThrows(ParseException.class, () -> DateUtils.string2date("31/01/2026x"));
	}
}
