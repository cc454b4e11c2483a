/*
 * Converts dates between database strings in compact digit forms (yyyyMMdd, yyyyMMddHHmm) and
 * display strings whose patterns come from AppConfig's day or month format. When
 * StringUtil.isEmpty reports the input empty, the to-display helpers return "" while the
 * to-database helpers return the input unchanged.
 */
package app.maintenance;

import admin.AppConfig;

import app.file.DateUtil;
import app.file.StringUtil;

public class DateFormats {

	/**
	 * True selects dayDateFormat and false selects monthDateFormat.
	 */
	public static String getDayPattern(boolean isLongDay) {
		if (isLongDay) {
			return AppConfig.getInstance().dayDateFormat;
		}
		else {
			return AppConfig.getInstance().monthDateFormat;
		}
	}

	/**
	 * Appends " HH:mm" to the same base pattern, so minute strings keep the chosen day or month
	 * layout.
	 */
	public static String getMinutePattern(boolean isLongDay) {
		if (isLongDay) {
			return AppConfig.getInstance().dayDateFormat + " HH:mm";
		}
		else {
			return AppConfig.getInstance().monthDateFormat + " HH:mm";
		}
	}

	public static String toDayString(String dbDate) {
		String outcome = "";
		if (!StringUtil.isEmpty(dbDate)) {
			outcome = DateUtil.convert("yyyyMMdd", getDayPattern(true), dbDate);
		}
		return outcome;
	}

	public static String toMinuteString(String dbDate) {
		String outcome = "";
		if (!StringUtil.isEmpty(dbDate)) {
			outcome = DateUtil.convert("yyyyMMddHHmm", getMinutePattern(true), dbDate);
		}
		return outcome;
	}

	/**
	 * Unlike toMinuteString, this uses the month-format variant.
	 */
	public static String toAltMinuteString(String dbDate) {
		String outcome = "";
		if (!StringUtil.isEmpty(dbDate)) {
			outcome = DateUtil.convert("yyyyMMddHHmm", getMinutePattern(false), dbDate);
		}
		return outcome;
	}

	/**
	 * Reverses toDayString by parsing with the display pattern and emitting yyyyMMdd.
	 */
	public static String toDbDay(String displayDate) {
		String outcome = displayDate;
		if (!StringUtil.isEmpty(displayDate)) {
			outcome = DateUtil.convert(getDayPattern(true), "yyyyMMdd", displayDate);
		}
		return outcome;
	}

	public static String toDbMinute(String displayDate) {
		String outcome = displayDate;
		if (!StringUtil.isEmpty(displayDate)) {
			outcome = DateUtil.convert(getMinutePattern(true), "yyyyMMddHHmm", displayDate);
		}
		return outcome;
	}

}
