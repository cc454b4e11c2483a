package app.maintenance;

import admin.AppConfig;

import app.file.DateUtil;
import app.file.StringUtil;

public class DateFormats {

	/**
	 * true selects dayDateFormat, false selects monthDateFormat from AppConfig.
	 */
	public static String getDayPattern(boolean isLongDay) {
		if (isLongDay) {
			return AppConfig.getInstance().dayDateFormat;
		}
		else {
			return AppConfig.getInstance().monthDateFormat;
		}
	}

	public static String getMinutePattern(boolean isLongDay) {
		if (isLongDay) {
			return AppConfig.getInstance().dayDateFormat + " HH:mm";
		}
		else {
			return AppConfig.getInstance().monthDateFormat + " HH:mm";
		}
	}

	/**
	 * Converts stored yyyyMMdd text to the display pattern; empty input gives an empty string.
	 */
	public static String toDayString(String elderDate) {
		String outcome = "";
		if (!StringUtil.isEmpty(elderDate)) {
			outcome = DateUtil.convert("yyyyMMdd", getDayPattern(true), elderDate);
		}
		return outcome;
	}

	public static String toMinuteString(String elderDate) {
		String outcome = "";
		if (!StringUtil.isEmpty(elderDate)) {
			outcome = DateUtil.convert("yyyyMMddHHmm", getMinutePattern(true), elderDate);
		}
		return outcome;
	}

	/**
	 * Same as toMinuteString but uses monthDateFormat.
	 */
	public static String toAltMinuteString(String elderDate) {
		String outcome = "";
		if (!StringUtil.isEmpty(elderDate)) {
			outcome = DateUtil.convert("yyyyMMddHHmm", getMinutePattern(false), elderDate);
		}
		return outcome;
	}

	/**
	 * Reverse of toDayString; empty input is returned unchanged rather than turned into an empty
	 * string.
	 */
	public static String toDisplayDay(String dbDate) {
		String outcome = dbDate;
		if (!StringUtil.isEmpty(dbDate)) {
			outcome = DateUtil.convert(getDayPattern(true), "yyyyMMdd", dbDate);
		}
		return outcome;
	}

	public static String toDisplayMinute(String dbDate) {
		String outcome = dbDate;
		if (!StringUtil.isEmpty(dbDate)) {
			outcome = DateUtil.convert(getMinutePattern(true), "yyyyMMddHHmm", dbDate);
		}
		return outcome;
	}

}
