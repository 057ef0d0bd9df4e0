/*
 * Formats and parses timestamps with three shared SimpleDateFormat patterns and turns elapsed
 * times into short readable strings.
 */
package com.quasadex.app.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

	private static final SimpleDateFormat SDF1 = new SimpleDateFormat(
			"yyyy-MM-dd");
	private static final SimpleDateFormat SDF2 = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	/**
	 * Locale.US keeps the MMM month abbreviation in English whatever the device language.
	 */
	private static final SimpleDateFormat SDF2Eng = new SimpleDateFormat(
			"HH:mm:ss MMM dd yyyy", Locale.US);
	private static final long ONE_HOUR = 1000 * 60 * 60;
	/**
	 * 86,400,000 ms, which still fits in int arithmetic before widening to long.
	 */
	private static final long ONE_DAY = 1000 * 60 * 60 * 24;
	private static final long ONE_MINUTE = 1000 * 60;

	public static String getCurrentTimeString() {
		return getTimeString(System.currentTimeMillis());
	}

	public static String getTimeString(long time) {
		return getTimeString(new Date(time));
	}

	public static String getTimeString(Date date) {
		return SDF1.format(date);

	}

	public static String getCurrentTimeString2() {
		return getTimeString2(System.currentTimeMillis());
	}

	public static String getTimeString2(long time) {
		return getTimeString2(new Date(time));
	}

	public static String getEngTimeString2(long time) {
		return SDF2Eng.format(new Date(time));

	}

	public static String getTimeString2(Date date) {

		return SDF2.format(date);

	}

	/**
	 * Returns 0, the epoch, when str is null or does not match yyyy-MM-dd; the exception is only
	 * printed.
	 */
	public static long getTimeByString(String str) {
		long time = 0;
		try {
			time = SDF1.parse(str).getTime();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return time;
	}

	public static long getTimeByString2(String str) {
		long time = 0;
		try {
			time = SDF2.parse(str).getTime();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return time;
	}

	/**
	 * Days appear only when nonzero, hours and minutes always: "1565" gives 1565/1440 = 1 day,
	 * 1565/60%24 = 2 hours and 1565%60 = 5 minutes, so "1d2h5m", while "90" gives "1h30m"; a
	 * non-numeric string gives null.
	 */
	public static String getPlainStringByMins(String minutes) {
		String s = null;
		try {
			int minutes_integer = Integer.valueOf(minutes);
			int day_integer = minutes_integer / 24 / 60;
			int hour_integer = minutes_integer / 60 % 24;
			int minute_integer = minutes_integer % 60;
			StringBuilder sb = new StringBuilder();
			if (day_integer != 0)
				sb.append(day_integer + "d");
			sb.append(hour_integer + "h");
			sb.append(minute_integer + "m");
			s = sb.toString();
		} catch (NumberFormatException e) {

		}
		return s;
	}
	
	/**
	 * Shows "just now" under a minute, whole minutes under an hour, whole hours under a day, then
	 * the yyyy-MM-dd date; 2.5 hours ago gives 9,000,000 / 3,600,000 = 2 hours. A future
	 * updateTime has a negative difference and lands in "just now".
	 */
	public static String getUpdateTimeString(long updateTime) {
		long currentTime = System.currentTimeMillis();
		
		if (currentTime - updateTime < ONE_MINUTE) {
			return "刚刚";
		} else if (currentTime - updateTime < ONE_HOUR) {
			return String.valueOf((currentTime - updateTime) / ONE_MINUTE) + "分钟之前";
		} else if (currentTime - updateTime < ONE_DAY) {
			return String.valueOf((currentTime - updateTime) / ONE_HOUR) + "小时之前";
		} else {
			return DateUtil.getTimeString(updateTime);
		}
	}

}
