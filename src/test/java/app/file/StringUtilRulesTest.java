/*
 * Checks the StringUtil helpers that turn request text into offsets, numbers, bit sets and display
 * strings, each called directly on fixed inputs, with no state shared between the tests.
 */
package app.file;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.BitSet;

import org.junit.Test;

public class StringUtilRulesTest {

	@Test
	public void pageOffsetIsZeroBasedFromOnePage() {
		// Pages are 1-based: with 25 rows per page, page 1 starts at row 0 and page 3 at (3 - 1) *
		// 25 = 50, while page 0 gives 0 rather than -25.
		assertEquals(0, StringUtil.getOffset(25, 1));
		assertEquals(50, StringUtil.calcOffset(25, 3));
		assertEquals(0, StringUtil.toOffset(25, 0));
	}

	@Test
	public void numbersFallBackToZero() {
		assertEquals(4693, StringUtil.toInt("4.6.9.3".replaceAll("\\.", "")));
		// Surrounding whitespace is dropped before parsing, and text that is not a number, or
		// null, yields 0 instead of an exception.
		assertEquals(12, StringUtil.toInt(" 12\n"));
		assertEquals(0, StringUtil.toInt("abc"));
		assertEquals(0, StringUtil.safeParseInt(null));
		assertEquals(5_000_000_000L, StringUtil.toNumber("5000000000"));
		// The value comes first, then the bounds: 1 is raised to the minimum 5, and 200,000,000 is
		// lowered to the maximum 100,000,000.
		assertEquals(5, StringUtil.clamp(1, 5, 10));
		assertEquals(100_000_000L, StringUtil.clamp(200_000_000L, 0L, 100_000_000L));
	}

	@Test
	public void categoryListsAndBitSets() {
		BitSet bs = StringUtil.toBitSet("3, 7,ALL,0");
		// Tokens are trimmed, the non-numeric ALL is skipped, and the set prints in ascending bit
		// order whatever the input order was.
		assertEquals("0,3,7", StringUtil.bitsToString(bs));
		assertTrue(StringUtil.parseBitSet("").isEmpty());
		assertEquals("3,7", StringUtil.join(new String[] {"3", "7"}, ","));
		String[] toks = {" a ", "b "};
		StringUtil.trimAll(toks);
		assertEquals(Arrays.asList("a", "b"), Arrays.asList(toks));
	}

	@Test
	public void textHelpersNeverReturnNull() {
		assertEquals("", StringUtil.truncate(null, 5));
		assertEquals("abc", StringUtil.truncate("abcdef", 3));
		assertTrue(StringUtil.isEmpty(null));
		assertFalse(StringUtil.isEmpty(" "));
		assertTrue(StringUtil.isBlank(" "));
		assertEquals("", StringUtil.null2str(null));
		assertEquals("&lt;b&gt;&amp;", StringUtil.escapeHtml("<b>&"));
		assertEquals("cd", StringUtil.safeSubstring("abcd", 2, 99));
		assertEquals("AAAA", StringUtil.typeName(28));
		assertTrue(StringUtil.isHashed("a94a8fe5ccb19ba61c4c0873d391e987982fbbd3"));
		assertFalse(StringUtil.isHashed("secret"));
	}
}
