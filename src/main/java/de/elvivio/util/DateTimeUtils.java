/*
 * Tells whether a date falls on the current, previous or next calendar day, in the default time
 * zone, by comparing the year and day-of-year of two Calendar instances.
 */
package de.elvivio.util;

import java.util.Calendar;
import java.util.Date;

public class DateTimeUtils {
	
	public static boolean isToday(Date date) {
		Calendar today = Calendar.getInstance();
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return today.get(Calendar.YEAR) == cal.get(Calendar.YEAR) &&
				today.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR);
	}
	
	public static boolean isYesterday(Date date) {
		Calendar yesterday = Calendar.getInstance();
		// add rolls over year boundaries, so on January 1 this gives December 31 of the previous
		// year, and both fields still match that date.
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return yesterday.get(Calendar.YEAR) == cal.get(Calendar.YEAR) &&
				yesterday.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR);
	}

	public static boolean isTomorrow(Date date) {
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_YEAR, 1);
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return tomorrow.get(Calendar.YEAR) == cal.get(Calendar.YEAR) &&
				tomorrow.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR);
	}
	
}
