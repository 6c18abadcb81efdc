package br.com.jalnomex.lyria.utils;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date and time text as the program shows it: dd/MM/yyyy and HH:mm:ss. SimpleDateFormat is not
 * thread safe, so each call makes its own.
 */
public class DateUtils {

	public static final String DATE_FORMAT = "dd/MM/yyyy";
	public static final String TIME_FORMAT = "HH:mm:ss";
	public static final String DATETIME_FORMAT = DATE_FORMAT + " " + TIME_FORMAT;

	/**
	 * Parses a dd/MM/yyyy date (the licence dates); the whole text must match.
	 */
	public static Date string2date(String text) throws ParseException {
		String value = text.trim();
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
		format.setLenient(false);
		ParsePosition position = new ParsePosition(0);
		Date date = format.parse(value, position);
		if (date == null || position.getIndex() != value.length()) {
			throw new ParseException("Unparseable date: \"" + text + "\"", position.getErrorIndex());
		}
		return date;
	}

	public static String date2string(Date date) {
		return new SimpleDateFormat(DATE_FORMAT).format(date);
	}

	public static String time2string(Date date) {
		return new SimpleDateFormat(TIME_FORMAT).format(date);
	}

	public static String datetime2string(Date date) {
		return new SimpleDateFormat(DATETIME_FORMAT).format(date);
	}
}
