// Stand-in for dcm4che2 2.0.x (org.dcm4che2.util.DateUtils): parses DICOM DA, TM and DT values into
// java.util.Date in the local time zone. With end = true, missing parts take their largest value
// (end of a day, hour or minute), for range queries.
package org.dcm4che2.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

	/** DA "yyyyMMdd" (also the old "yyyy.MM.dd"): that day at 00:00, or its last millisecond if end. */
	public static Date parseDA(String s, boolean end) {
		Calendar c = Calendar.getInstance();
		c.clear();
		String d = digits(s, 8);
		c.set(Integer.parseInt(d.substring(0, 4)), Integer.parseInt(d.substring(4, 6)) - 1,
				Integer.parseInt(d.substring(6, 8)));
		if (end) {
			c.add(Calendar.DATE, 1);
			c.add(Calendar.MILLISECOND, -1);
		}
		return c.getTime();
	}

	/** TM "HH[mm[ss[.ffffff]]]" (also "HH:mm:ss"): that time on 1 Jan 1970. */
	public static Date parseTM(String s, boolean end) {
		Calendar c = Calendar.getInstance();
		c.clear();
		setTime(c, s.trim(), end);
		return c.getTime();
	}

	/** DT "yyyyMMdd[HH[mm[ss[.ffffff]]]]" (a trailing UTC offset is ignored). */
	public static Date parseDT(String s, boolean end) {
		String t = s.trim();
		int tz = Math.max(t.indexOf('+', 1), t.indexOf('-', 1));
		if (tz > 0) {
			t = t.substring(0, tz);
		}
		if (t.length() < 8) {
			throw new IllegalArgumentException("bad DT value: " + s);
		}
		Calendar c = Calendar.getInstance();
		c.setTime(parseDA(t.substring(0, 8), false));
		if (t.length() > 8) {
			setTime(c, t.substring(8), end);
		} else if (end) {
			c.add(Calendar.DATE, 1);
			c.add(Calendar.MILLISECOND, -1);
		}
		return c.getTime();
	}

	private static void setTime(Calendar c, String s, boolean end) {
		String t = s.replace(":", "");
		int dot = t.indexOf('.');
		String whole = dot >= 0 ? t.substring(0, dot) : t;
		if (whole.length() < 2 || whole.length() > 6 || whole.length() % 2 != 0 || !whole.matches("\\d+")) {
			throw new IllegalArgumentException("bad TM value: " + s);
		}
		int[] f = { 0, end ? 59 : 0, end ? 59 : 0 };
		for (int i = 0; i < whole.length() / 2; i++) {
			f[i] = Integer.parseInt(whole.substring(2 * i, 2 * i + 2));
		}
		int ms = end && dot < 0 ? 999 : 0;
		if (dot >= 0) {
			String frac = (t.substring(dot + 1) + "000").substring(0, 3);
			ms = frac.matches("\\d{3}") ? Integer.parseInt(frac) : 0;
		}
		c.set(Calendar.HOUR_OF_DAY, f[0]);
		c.set(Calendar.MINUTE, f[1]);
		c.set(Calendar.SECOND, f[2]);
		c.set(Calendar.MILLISECOND, ms);
	}

	private static String digits(String s, int n) {
		String d = s.trim().replace(".", "").replace("-", "");
		if (d.length() != n || !d.matches("\\d+")) {
			throw new IllegalArgumentException("bad DA value: " + s);
		}
		return d;
	}
}
