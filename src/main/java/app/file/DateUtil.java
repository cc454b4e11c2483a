package app.file;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Time helpers. Times are epoch seconds (int) and text in SimpleDateFormat patterns, in the local
 * time zone. Where one operation is called under several names, the other names delegate to one
 * body. Nothing here throws: bad input gives "" (or 0).
 */
public class DateUtil {

	// ---------------------------------------------------------------- now in seconds

	public static int now() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	public static int nowSeconds() {
		return now();
	}

	public static int currentTimeSeconds() {
		return now();
	}

	public static int currentTime() {
		return now();
	}

	// Epoch minutes, so "% 1440" is the minute of the (UTC) day.
	public static int currentMinute() {
		return now() / 60;
	}

	// ---------------------------------------------------------------- formatting

	public static String format(String fmt, Date d) {
		try {
			// A new SimpleDateFormat is made on each call, since one instance must not be shared
			// across threads. A bad pattern gives "".
			return new SimpleDateFormat(fmt).format(d);
		} catch (Exception e) {
			return "";
		}
	}

	public static String strftime(String fmt, Date d) {
		return format(fmt, d);
	}

	// Now plus offset seconds (negative for the past).
	public static String formatNowWithOffset(String fmt, int offsetSeconds) {
		// 1000L makes the product long: 3,000,000 seconds times an int 1000 would overflow.
		return format(fmt, new Date(System.currentTimeMillis() + offsetSeconds * 1000L));
	}

	public static String formatOffset(String fmt, int offsetSeconds) {
		return formatNowWithOffset(fmt, offsetSeconds);
	}

	public static String formatRelative(String fmt, int offsetSeconds) {
		return formatNowWithOffset(fmt, offsetSeconds);
	}

	// The offset is signed: callers pass -7200 for two hours ago.
	public static String timeBefore(String fmt, int offsetSeconds) {
		return formatNowWithOffset(fmt, offsetSeconds);
	}

	public static String nowPlusSeconds(String fmt, int offsetSeconds) {
		return formatNowWithOffset(fmt, offsetSeconds);
	}

	public static String strftime(String fmt, int offsetSeconds) {
		return formatNowWithOffset(fmt, offsetSeconds);
	}

	public static String formatNow(String fmt) {
		return formatNowWithOffset(fmt, 0);
	}

	public static String now(String fmt) {
		return formatNow(fmt);
	}

	public static String format(String fmt) {
		return formatNow(fmt);
	}

	public static String today(String fmt) {
		return formatNow(fmt);
	}

	public static String strftime(String fmt) {
		return formatNow(fmt);
	}

	// Now plus val units; unit is year, month, week, day, hour, min or sec (or y, M, w, d, H/h, m, s).
	public static String strftimeAdd(String fmt, String unit, int val) {
		Calendar cal = Calendar.getInstance();
		// Calendar.add carries into higher fields and clamps the day, so one month after the 31st
		// lands on the last day of a shorter month.
		cal.add(toCalendarField(unit), val);
		return format(fmt, cal.getTime());
	}

	// Now plus val days.
	public static String strftimeAdd(String fmt, int val) {
		return strftimeAdd(fmt, "day", val);
	}

	// size values: now, now + value units, now + 2 * value units, ...
	public static String[] strftimeArr(String fmt, String unit, int value, int size) {
		// A negative size gives an empty array.
		String[] ret = new String[Math.max(size, 0)];
		for (int i = 0; i < ret.length; i++) {
			// Each item reads the clock again. With unit "day", value -1 and size 3 the result is
			// today, yesterday and the day before.
			ret[i] = strftimeAdd(fmt, unit, value * i);
		}
		return ret;
	}

	private static int toCalendarField(String unit) {
		String u = unit == null ? "" : unit;
		// "M" and "m" are checked case-sensitively before the lower-case switch, so "M" is month
		// and "m" is minute. A null or unknown unit means days.
		if (u.equals("M") || u.equalsIgnoreCase("month")) return Calendar.MONTH;
		if (u.equals("m") || u.equalsIgnoreCase("min") || u.equalsIgnoreCase("minute")) return Calendar.MINUTE;
		switch (u.toLowerCase()) {
		case "y": case "year": return Calendar.YEAR;
		case "w": case "week": return Calendar.WEEK_OF_YEAR;
		case "h": case "hour": return Calendar.HOUR_OF_DAY;
		case "s": case "sec": case "second": return Calendar.SECOND;
		default: return Calendar.DAY_OF_MONTH;
		}
	}

	// ---------------------------------------------------------------- parsing

	// Strict parse of the whole value, null when it doesn't fit the pattern.
	private static Date parse(String fmt, String value) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(fmt);
			// Non-lenient, so out-of-range fields such as month 13 fail instead of rolling over.
			sdf.setLenient(false);
			java.text.ParsePosition pos = new java.text.ParsePosition(0);
			Date d = sdf.parse(value, pos);
			// This parse doesn't throw on a mismatch. Requiring the whole value to be read rejects
			// trailing text. A null value throws, which gives null.
			return pos.getIndex() == value.length() ? d : null;
		} catch (Exception e) {
			return null;
		}
	}

	// value from fromFmt to toFmt; "" when it doesn't fit fromFmt.
	public static String convert(String fromFmt, String toFmt, String value) {
		Date d = parse(fromFmt, value);
		return d == null ? "" : format(toFmt, d);
	}

	public static String reformat(String fromFmt, String toFmt, String value) {
		return convert(fromFmt, toFmt, value);
	}

	// Note the argument order: value first.
	public static String strftimeNewFmt(String value, String fromFmt, String toFmt) {
		return convert(fromFmt, toFmt, value);
	}

	// 1 when value is a valid date in fmt, 0 when not.
	public static int checkDate(String fmt, String value) {
		return parse(fmt, value) == null ? 0 : 1;
	}

	// Whole days from b to a (a - b); 0 when either doesn't parse.
	public static int daysBetween(String fmt, String a, String b) {
		Date da = parse(fmt, a);
		Date db = parse(fmt, b);
		if (da == null || db == null) return 0;
		// Rounded so that a day of 23 or 25 hours around a clock change still counts as 1: 23 / 24
		// is 0.96, which rounds to 1.
		return (int) Math.round((da.getTime() - db.getTime()) / 86400000.0);
	}

	// ---------------------------------------------------------------- epoch seconds to Date

	public static Date toDate(int epochSeconds) {
		return new Date(epochSeconds * 1000L);
	}

	public static Date formatTime(int epochSeconds) {
		return toDate(epochSeconds);
	}

	// Digits that make generated names unique: yyMMddHHmmss of now.
	public static String timestampSuffix() {
		// Twelve digits, so names made in the same second collide.
		return formatNow("yyMMddHHmmss");
	}
}
