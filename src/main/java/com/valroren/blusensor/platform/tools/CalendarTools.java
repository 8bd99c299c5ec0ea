package com.valroren.blusensor.platform.tools;

import java.util.Calendar;

/**
 * Date comparisons on calendars that look at the date only, never at the time of day.
 */
public class CalendarTools {

	/**
	 * True when day falls on a later date than ref. The same date at a later hour is not after.
	 */
	public static boolean isAfterDay(Calendar day, Calendar ref) {
		if (day.get(Calendar.YEAR) != ref.get(Calendar.YEAR)) {
			return day.get(Calendar.YEAR) > ref.get(Calendar.YEAR);
		}
		return day.get(Calendar.DAY_OF_YEAR) > ref.get(Calendar.DAY_OF_YEAR);
	}
}
