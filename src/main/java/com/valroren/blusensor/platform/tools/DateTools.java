/*
 * Parses and formats dates with a fixed set of shared SimpleDateFormat patterns, and shifts dates
 * by a day or a month. Every parse and format goes through dateFromString or stringFromDate, which
 * lock the format object, so the display helpers only pick a pattern. formatDisplayDay and
 * formatDisplayDayMonthName chain a parse with the ISO day pattern into a display format.
 */
package com.valroren.blusensor.platform.tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTools {
	
	// ISO 8601 based formats. A SimpleDateFormat is not thread-safe, so the methods below lock the
	// format they use: the log import runs in the background while live values come in.
	public static final SimpleDateFormat DATE_FORMAT_ISO8601 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	public static final SimpleDateFormat DATE_FORMAT_ISO8601_DAY_HOUR_SECONDS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static final SimpleDateFormat DATE_FORMAT_ISO8601_DAY_HOUR = new SimpleDateFormat("yyyy-MM-dd HH");
	public static final SimpleDateFormat DATE_FORMAT_ISO8601_DAY = new SimpleDateFormat("yyyy-MM-dd");
	public static final SimpleDateFormat DATE_FORMAT_ISO8601_MONTH = new SimpleDateFormat("yyyy-MM");
	public static final SimpleDateFormat DATE_FORMAT_ISO8601_YEAR = new SimpleDateFormat("yyyy");

	// format to be displayed
	public static final SimpleDateFormat DATE_FORMAT_DISPLAY = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	public static final SimpleDateFormat DATE_FORMAT_DISPLAY_NOSEC = new SimpleDateFormat("dd.MM.yyyy HH:mm");
	public static final SimpleDateFormat DATE_FORMAT_DISPLAY_DETAILED = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss:SSS");
	public static final SimpleDateFormat DATE_FORMAT_DISPLAY_DAY = new SimpleDateFormat("dd.MM.yyyy");
	/**
	 * Like every format here, this one is built with the default locale, so month names from MMM
	 * and MMMM follow the device language.
	 */
	public static final SimpleDateFormat DATE_FORMAT_DISPLAY_DAY_NAME = new SimpleDateFormat("dd.MMM");
	public static final SimpleDateFormat DATE_FORMAT_DISPLAY_TIME = new SimpleDateFormat("HH:mm:ss");
	public static final SimpleDateFormat DATE_FORMAT_DISPLAY_TIME_SHORT = new SimpleDateFormat("HH:mm");
	public static final SimpleDateFormat DATE_FORMAT_DISPLAY_TIME_DETAILED = new SimpleDateFormat("HH:mm:ss.SSS");
	public static final SimpleDateFormat DATE_FORMAT_DISPLAY_MONTH = new SimpleDateFormat("MMMM yyyy");
	public static final SimpleDateFormat DATE_FORMAT_DISPLAY_MONTH_NAME = new SimpleDateFormat("MMMM");
	public static final SimpleDateFormat DATE_FORMAT_DISPLAY_YEAR = new SimpleDateFormat("yyyy");
	public static final SimpleDateFormat DATE_FORMAT_DISPLAY_DAY_MONTH = new SimpleDateFormat("dd.MMMM yyyy");
	
	// methods to display dates
	
	public static Date dateFromString(String dateString) {
		// Returns null instead of throwing when the text does not match the millisecond ISO
		// pattern.
		Date date = null;
		try {
			synchronized (DATE_FORMAT_ISO8601) { date = DATE_FORMAT_ISO8601.parse(dateString); }
		} catch (ParseException pe) {
		}
		return date;
	}
	
	public static Date dateFromString(String dateString, SimpleDateFormat format) {
		Date date = null;
		try {
			// The lock is taken on the format object passed in, so callers sharing one of the
			// constants above are serialised with each other.
			synchronized (format) { date = format.parse(dateString); }
		} catch (ParseException pe) {
		}
		return date;
	}
	
	public static String stringFromDate(Date date) {
		synchronized (DATE_FORMAT_ISO8601) { return DATE_FORMAT_ISO8601.format(date); }
	}
	
	public static String stringFromDate(Date date, SimpleDateFormat format) {
		// Formatting a null date throws rather than returning null.
		synchronized (format) { return format.format(date); }
	}
	
	/**
	 * Format day in format "dd.MM.yyyy" (the input unchanged if errors).
	 */
	public static String formatDisplayDay(String value) {
		try {
			// An unparseable value makes dateFromString return null, formatting that null throws,
			// and the catch then keeps the original input.
			value = stringFromDate(dateFromString(value, DateTools.DATE_FORMAT_ISO8601_DAY), DateTools.DATE_FORMAT_DISPLAY_DAY);
		} catch (Exception e) {
		}
		return value;
	}
	
	
	/**
	 * Format day in format "dd.MMMM yyyy" (the input unchanged if errors).
	 */
	public static String formatDisplayDayMonthName(String value) {
		try {
			value = stringFromDate(dateFromString(value, DateTools.DATE_FORMAT_ISO8601_DAY), DateTools.DATE_FORMAT_DISPLAY_DAY_MONTH);
		} catch (Exception e) {
		}
		return value;
	}
	
	/**
	 * Display a month as "MMMM yyyy".
	 */
	public static String formatDisplayMonth(String value) {
		// Unlike the two methods above, nothing is caught here, so an unparseable month lets the
		// exception from formatting a null Date reach the caller.
		return stringFromDate(dateFromString(value, DateTools.DATE_FORMAT_ISO8601_MONTH), DateTools.DATE_FORMAT_DISPLAY_MONTH);
	}


	public static String formatDisplayDayNameFromDate(Date value) {
		return stringFromDate(value, DateTools.DATE_FORMAT_DISPLAY_DAY_NAME);
	}
	
	public static String formatDisplayDayFromDate(Date value) {
		return stringFromDate(value, DateTools.DATE_FORMAT_DISPLAY_DAY);
	}
	
	public static String formatDisplayTimeShortFromDate(Date value) {
		return stringFromDate(value, DateTools.DATE_FORMAT_DISPLAY_TIME_SHORT);
	}
	
	public static String stringDayHoursFromDate(Date value) {
		// Uses an ISO pattern rather than a display one, giving day and hour as text that sorts in
		// time order.
		return stringFromDate(value, DateTools.DATE_FORMAT_ISO8601_DAY_HOUR);
	}
	
	public static String formatDisplayMonthNameFromDate(Date value) {
		return stringFromDate(value, DateTools.DATE_FORMAT_DISPLAY_MONTH_NAME);
	}
	
	public static String formatDisplayFromDate(Date value) {
		return stringFromDate(value, DateTools.DATE_FORMAT_DISPLAY);
	}
	
	public static String formatDisplayDetailedFromDate(Date value) {
		return stringFromDate(value, DateTools.DATE_FORMAT_DISPLAY_DETAILED);
	}
	
	public static String formatDisplayTimeDetailedFromDate(Date value) {
		return stringFromDate(value, DateTools.DATE_FORMAT_DISPLAY_TIME_DETAILED);
	}

	// common methods
	
	public static String intDigits(int value) {
		String digits;
		// Any value below 10 gets a leading zero, so 5 becomes "05" while 12 stays "12".
		if (value < 10) {
			digits = "0" + value;
		} else {
			digits = "" + value;
		}
		return digits;
	}
	
	public static Date previousDay(Date d) {
		// Calendar.getInstance uses the default time zone, and add carries into larger fields, so
		// stepping back from the first day of a month lands on the last day of the previous one.
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		cal.add(Calendar.DATE, -1);
		return cal.getTime();
	}
	
	public static Date previousMonth(Date d) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		// Adding months keeps the day of month where it fits and clamps it to the shorter month's
		// last day otherwise.
		cal.add(Calendar.MONTH, -1);
		return cal.getTime();
	}
	
	public static Date nextDay(Date d) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		// Same carry rule as previousDay, applied forwards.
		cal.add(Calendar.DATE, 1);
		return cal.getTime();
	}
	
	public static Date nextMonth(Date d) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		cal.add(Calendar.MONTH, 1);
		return cal.getTime();
	}
}
