/*
 * Formats and parses dates with strict SimpleDateFormat patterns, creating a new formatter on each
 * call, and works out whole-day differences. Empty or unparseable input gives DEFAULT_DATE.
 * dateDiffDays drops the time of day by formatting each date to a day-month-year string and
 * parsing it back before subtracting.
 */
package com.sydedex.hh.utils;

import android.text.TextUtils;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	public static final String PATTERN_DATETIME = "yyyy-MM-dd HH:mm:ss";
	public static final String PATTERN_DATE_DASH = "dd-MM-yyyy";
	public static final String PATTERN_DATE_SLASH = "dd/MM/yyyy";
	
	public static String toDateTimeString(Date date) {
		if (date == null) {
			return "";
		}
		SimpleDateFormat format = new SimpleDateFormat(PATTERN_DATETIME);
		format.setLenient(false);
		return format.format(date);
	}
	
	public static String toDateString(Date date, String fmt) {
		if (date == null) {
			return "";
		}
		SimpleDateFormat format = new SimpleDateFormat(fmt);
		format.setLenient(false);
		return format.format(date);
	}
	
	public static String toDateString(Date date) {
		return toDateString(date, PATTERN_DATE_DASH);
	}
	
	/**
	 * Returned in place of empty or unparseable input; the deprecated constructor counts years
	 * from 1900 and months from zero.
	 */
	public static final Date DEFAULT_DATE = new Date(0, 0, 1);

	public static Date toDate(String input) {
		if(TextUtils.isEmpty(input)) {
			return DEFAULT_DATE;
		}
		// Inputs shorter than 12 characters are treated as dates only: a dash selects dd-MM-yyyy
		// and a slash selects dd/MM/yyyy; anything longer, or short with neither, is parsed as
		// yyyy-MM-dd HH:mm:ss.
		return toDate(input,
				input.length() < 12 ? (
						input.contains("-") ? PATTERN_DATE_DASH : (
								input.contains("/") ? PATTERN_DATE_SLASH : PATTERN_DATETIME)
				)
				: PATTERN_DATETIME );
	}
	
	public static Date toDate(String input, String pattern) {
		Date date = DEFAULT_DATE;
		if(!TextUtils.isEmpty(input)) {
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			format.setLenient(false);
			try {
				date = format.parse(input);
			} catch (ParseException e) {
				e.printStackTrace();
				Log.d(DateUtil.class.getName(), "pattern: " + pattern + ", input: " + input);
			}
		}
		return date;
	}
	
	public static Date removeTime(Date dt){
		return toDate(toDateString(dt, PATTERN_DATE_DASH), PATTERN_DATE_DASH);
	}
	
	public static int dateDiffDays(Date date1,Date date2) {
		Date dt1 = removeTime(date1);
		Date dt2 = removeTime(date2);
		return dateDiffDays(dt1.getTime(), dt2.getTime());
	}
	
	public static int dateDiffDays(long time1, long time2) {		// ms since epoch
		long diffInMillisecond = time1 - time2;
		// Integer division truncates toward zero, so times 36 hours apart give 1 and -36 hours
		// give -1.
		return (int) (diffInMillisecond / (1000 * 60 * 60 * 24));
	}
}
