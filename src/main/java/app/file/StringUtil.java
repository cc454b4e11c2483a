package app.file;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.LinkedHashSet;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.xbill.DNS.Type;

/**
 * String, number and flag helpers used all over the tree. Where one operation is called under
 * several names, the other names delegate to one body. Nothing here throws: a null String is
 * treated as "" and a bad number as 0.
 */
public class StringUtil {

	// Flags are stored as these strings; raw SQL compares flag columns with 'TRUE' and 'FALSE'.
	public static final String TRUE = "TRUE";
	public static final String FALSE = "FALSE";

	// ---------------------------------------------------------------- empty / blank

	// null or "" (no trimming)
	public static boolean isEmpty(Object value) {
		// Uses toString, so any object whose text is "" counts as empty.
		return value == null || value.toString().isEmpty();
	}

	public static boolean isNotEmpty(Object value) {
		return !isEmpty(value);
	}

	// null, "" or only whitespace
	public static boolean isBlank(String value) {
		return value == null || value.trim().isEmpty();
	}

	public static boolean isNotBlank(String value) {
		return !isBlank(value);
	}

	public static boolean isZero(int value) {
		return value == 0;
	}

	public static boolean isNonZero(int value) {
		return value != 0;
	}

	// ---------------------------------------------------------------- null to ""

	public static String null2str(Object value) {
		return value == null ? "" : value.toString();
	}

	public static String nullToEmpty(Object value) {
		return null2str(value);
	}

	public static String toStr(String value) {
		return null2str(value);
	}

	public static String toText(Object value) {
		return null2str(value);
	}

	public static String asString(Object value) {
		return null2str(value);
	}

	// A BitSet shows as its comma list of set bits, anything else as its text ("" for null).
	public static String toDisplay(Object value) {
		if (value instanceof BitSet) return bitsToString((BitSet) value);
		return null2str(value);
	}

	// Cuts a received buffer at its first NUL character.
	public static String stringOf(String value) {
		String s = null2str(value);
		int pos = s.indexOf('\0');
		return pos < 0 ? s : s.substring(0, pos);
	}

	// ---------------------------------------------------------------- cutting

	// At most maxLen characters; null gives "".
	public static String truncate(String value, int maxLen) {
		if (value == null) return "";
		// A negative maxLen gives "".
		if (maxLen < 0) maxLen = 0;
		return value.length() > maxLen ? value.substring(0, maxLen) : value;
	}

	public static String left(String value, int len) {
		return truncate(value, len);
	}

	// The exception text cut to maxLen characters, ending with "..." when cut.
	public static String abbreviate(Exception e, int maxLen) {
		// StringUtils.abbreviate throws for a width below 4, hence the floor. A null exception
		// shows as "null".
		return StringUtils.abbreviate(String.valueOf(e), Math.max(maxLen, 4));
	}

	// Indices are clamped to the string, so this never throws.
	public static String safeSubstring(String value, int startIndex, int endIndex) {
		String s = null2str(value);
		int start = clamp(startIndex, 0, s.length());
		// The end is at least the start, so reversed indices give "": ("abcdef", 4, 2) gives "".
		int end = clamp(endIndex, start, s.length());
		return s.substring(start, end);
	}

	public static String safeSubstring(String value, int startIndex) {
		return safeSubstring(value, startIndex, Integer.MAX_VALUE);
	}

	// Longer than len: the first len characters followed by postfix.
	public static String safeSubStringWithPostfix(String value, int len, String postfix) {
		String s = null2str(value);
		if (s.length() <= len) return s;
		// The result can be longer than len: ("abcdef", 3, "...") gives "abc...".
		return safeSubstring(s, 0, len) + null2str(postfix);
	}

	// Inserts sep after every width characters.
	public static String breakLines(String value, String sep, int width) {
		String s = null2str(value);
		// A width of 0 or less would never advance the loop.
		if (width <= 0) return s;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i += width) {
			if (i > 0) sb.append(sep);
			// ("abcdefg", "\n", 3) gives "abc\ndef\ng", with no separator at the end.
			sb.append(s, i, Math.min(s.length(), i + width));
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- numbers

	// Trimmed text as an int, 0 when it is not a number.
	public static int toInt(String value) {
		try {
			// Null, decimals and text outside the int range all give 0.
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static int parseInt(String value) {
		return toInt(value);
	}

	public static int parseIntOrZero(String value) {
		return toInt(value);
	}

	public static int safeParseInt(String value) {
		return toInt(value);
	}

	public static long toNumber(String value) {
		try {
			return Long.parseLong(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static int intOrZero(Integer value) {
		return value == null ? 0 : value;
	}

	// Digits only, and at least one.
	public static boolean isNumeric(String value) {
		// A sign or a point is not a digit, so "-1" and "1.5" are false.
		return StringUtils.isNumeric(value);
	}

	public static int clamp(int value, int min, int max) {
		return value < min ? min : (value > max ? max : value);
	}

	public static long clamp(long value, long min, long max) {
		return value < min ? min : (value > max ? max : value);
	}

	// Row offset of a 1-based page: (page - 1) * limit, never below 0.
	public static int getOffset(int limit, int page) {
		// Limit 20 and page 3 give 40; page 0 or below gives 0.
		return Math.max(0, (page - 1) * limit);
	}

	public static int calcOffset(int limit, int page) {
		return getOffset(limit, page);
	}

	public static int computeOffset(int limit, int page) {
		return getOffset(limit, page);
	}

	public static int getStartIndex(int limit, int page) {
		return getOffset(limit, page);
	}

	public static int getStartRow(int limit, int page) {
		return getOffset(limit, page);
	}

	public static int pageOffset(int limit, int page) {
		return getOffset(limit, page);
	}

	public static int toOffset(int limit, int page) {
		return getOffset(limit, page);
	}

	// ---------------------------------------------------------------- flags

	// true for Boolean.TRUE and for "TRUE", "1", "Y", "YES", "ON" in any case.
	public static boolean toBoolean(Object value) {
		if (value instanceof Boolean) return (Boolean) value;
		// Trimmed first, so " yes " is true. Null and any other text are false.
		String s = null2str(value).trim().toUpperCase();
		return s.equals(TRUE) || s.equals("1") || s.equals("Y") || s.equals("YES") || s.equals("ON");
	}

	public static boolean isTrue(Object value) {
		return toBoolean(value);
	}

	// The stored form of a flag column: "TRUE" or "FALSE".
	public static String boolToStr(boolean value) {
		return value ? TRUE : FALSE;
	}

	public static Object toDbValue(boolean value) {
		return boolToStr(value);
	}

	public static Object toFlag(boolean value) {
		return boolToStr(value);
	}

	public static Object toDbBoolean(boolean value) {
		return boolToStr(value);
	}

	public static int boolToInt(boolean value) {
		return value ? 1 : 0;
	}

	// ---------------------------------------------------------------- bit sets

	// "1,5,28" sets bits 1, 5 and 28; items that are not numbers (e.g. "ALL") are skipped.
	public static BitSet toBitSet(String value) {
		BitSet bs = new BitSet();
		for (String s : null2str(value).split(",")) {
			int n = toInt(s);
			// toInt gives 0 for non-numbers, so bit 0 is set only by a literal "0". Negative
			// numbers are skipped, as BitSet.set would throw on them. "1, ALL, 0, -3" sets bits 0
			// and 1.
			if (n > 0 || s.trim().equals("0")) bs.set(n);
		}
		return bs;
	}

	public static BitSet parseBitSet(String value) {
		return toBitSet(value);
	}

	// The reverse of toBitSet: the set bits as a comma list.
	public static String bitsToString(BitSet bits) {
		if (bits == null) return "";
		StringBuilder sb = new StringBuilder();
		// An empty set gives "".
		for (int i = bits.nextSetBit(0); i >= 0; i = bits.nextSetBit(i + 1)) {
			if (sb.length() > 0) sb.append(',');
			sb.append(i);
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- arrays and lists

	public static String join(List<String> list, String sep) {
		return list == null ? "" : String.join(sep, list);
	}

	public static String join(String[] arr, String sep) {
		return arr == null ? "" : join(Arrays.asList(arr), sep);
	}

	// Drops repeated items, keeping the first of each in order.
	public static List<String> unique(List<String> list) {
		return new ArrayList<>(new LinkedHashSet<>(list));
	}

	// Trims every item in place (callers may ignore the result); null items become "".
	public static String[] trimAll(String[] arr) {
		// The same array is changed and returned.
		if (arr == null) return new String[0];
		for (int i = 0; i < arr.length; i++) {
			arr[i] = null2str(arr[i]).trim();
		}
		return arr;
	}

	// An empty array for null, and "" for each null item.
	public static String[] nonNull(String[] arr) {
		if (arr == null) return new String[0];
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] == null) arr[i] = "";
		}
		return arr;
	}

	public static String[] nonNullArray(String[] arr) {
		return nonNull(arr);
	}

	// ---------------------------------------------------------------- text checks

	public static String escapeHtml(String value) {
		String s = null2str(value);
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (char c : s.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			// Both quote kinds are escaped, so the result fits inside either attribute quoting.
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	// Trimmed, with control characters removed.
	public static String sanitize(String value) {
		// Removes ASCII control characters (0 to 31 and 127) before trimming.
		return null2str(value).replaceAll("\\p{Cntrl}", "").trim();
	}

	public static boolean isAscii(String value) {
		String s = null2str(value);
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) > 0x7f) return false;
		}
		return true;
	}

	public static boolean isAsciiOnly(String value) {
		return isAscii(value);
	}

	// 40 hex digits, the form DigestUtils.shaHex stores passwords in.
	public static boolean isSha1Hex(String value) {
		// The whole string must match, so surrounding spaces fail.
		return value != null && value.matches("[0-9a-fA-F]{40}");
	}

	public static boolean isHashed(String value) {
		return isSha1Hex(value);
	}

	// A date reply from the time server: yyyyMMdd with up to six more digits of time.
	public static boolean isValidResponse(String value) {
		// Trimmed first, so a trailing newline is accepted.
		return value != null && value.trim().matches("\\d{8,14}");
	}

	// ---------------------------------------------------------------- DNS types

	// DNS type number to its name, e.g. 1 gives "A" and 28 "AAAA".
	public static String typeName(int type) {
		return Type.string(type);
	}

	public static String typeToString(int type) {
		return typeName(type);
	}

	public static String typeCode(int type) {
		return typeName(type);
	}

	// ---------------------------------------------------------------- misc

	public static void sleep(long millis) {
		try {
			// An interrupt ends the sleep early and is swallowed, and the thread's interrupted
			// flag is left cleared.
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	public static void sleepMillis(long millis) {
		sleep(millis);
	}

	public static String getStackTrace(Throwable e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	// The JVM's default TLS cipher suites as a comma list, "" when they can't be read.
	public static String getCiphers() {
		try {
			// SSLContext.getDefault throws when no default context can be made.
			return String.join(",", SSLContext.getDefault().getDefaultSSLParameters().getCipherSuites());
		} catch (Exception e) {
			return "";
		}
	}
}
