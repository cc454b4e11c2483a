/*
 * Pins DateUtil's rules on live and fixed dates: epoch-second clocks, signed second offsets,
 * strict parsing that gives "" or 0 on bad input, and day differences taken as first minus second.
 */
package app.file;

import static org.junit.Assert.*;

import org.junit.Test;

public class DateUtilRulesTest {

	@Test
	public void nowIsEpochSecondsAndOffsetsAreSigned() {
		long sys = System.currentTimeMillis() / 1000;
		// Allows one second, since the two reads can fall on either side of a second boundary.
		assertTrue(Math.abs(DateUtil.now() - sys) <= 1);
		String past = DateUtil.timeBefore("yyyyMMddHHmm", -7200);
		String now = DateUtil.formatNow("yyyyMMddHHmm");
		assertTrue(past.compareTo(now) < 0);
		assertEquals(DateUtil.now() / 60, DateUtil.currentMinute());
	}

	@Test
	public void convertIsStrictAndGivesEmptyOnBadInput() {
		assertEquals("2024/03/01 13:05", DateUtil.convert("yyyyMMddHHmm", "yyyy/MM/dd HH:mm", "202403011305"));
		assertEquals("202403011305", DateUtil.strftimeNewFmt("2024/03/01 13:05", "yyyy/MM/dd HH:mm", "yyyyMMddHHmm"));
		assertEquals("", DateUtil.convert("yyyyMMdd", "yyyy-MM-dd", "2024x"));
		// 2024 is a leap year, so 29 February is valid; month 13 in the next case is not.
		assertEquals(1, DateUtil.checkDate("yyyyMMddHHmm", "202402291200"));
		assertEquals(0, DateUtil.checkDate("yyyyMMddHHmm", "202413011200"));
		assertEquals(0, DateUtil.checkDate("yyyyMMddHHmm", ""));
	}

	@Test
	public void daysBetweenIsFirstMinusSecond() {
		// 16 March minus 1 March gives 15; 29 February minus 1 March gives -1.
		assertEquals(15, DateUtil.daysBetween("yyyyMMdd", "20240316", "20240301"));
		assertEquals(-1, DateUtil.daysBetween("yyyyMMdd", "20240229", "20240301"));
		// The argument is seconds: 86400 s becomes a Date at 86,400,000 ms.
		assertEquals(86_400_000L, DateUtil.formatTime(86400).getTime());
		assertEquals(DateUtil.formatNowWithOffset("yyyyMMdd", -86400), DateUtil.strftimeAdd("yyyyMMdd", -1));
	}
}
