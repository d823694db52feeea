/*
 * Pins down the text and byte conversions in Codec that holdings, packets and charts depend on.
 * These cover price text to cent digits and back, a market prefix from a code, padded fixed
 * fields, big-endian integers, the '@' record separator, eight-character line chunks and merging
 * chart points into bars. Every test calls static Codec methods on literal inputs, so none of them
 * needs the emulator or the server.
 */
package obrano.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

import obrano.net.MinlinePoint;

/** The rules the portfolio, code entry and charts rest on. */
public class CodecTest {

	@Test
	public void priceStringsBecomeCentDigits() {
		// A whole number gains two zero cents, and "12." with an empty fraction gives the same
		// 1200.
		assertEquals("1200", Codec.formatPriceCents("12"));
		assertEquals("1200", Codec.formatPriceCents("12."));
		// A single fractional digit is padded to two, so 12.5 becomes 1250.
		assertEquals("1250", Codec.formatPriceCents("12.5"));
		// Digits past the second are dropped, not rounded: 12.345 gives 1234, not 1235.
		assertEquals("1234", Codec.formatPriceCents("12.345"));
	}

	@Test
	public void centsAreShownWithTwoDecimals() {
		assertEquals("0.00", Codec.formatCents(0));
		// A negative amount keeps its sign before the leading zero, so -5 reads -0.05.
		assertEquals("-0.05", Codec.formatCents(-5));
		assertEquals("123.45", Codec.formatCents(12345));
		// insertDecimalPoint works on digit strings: an empty one reads as zero, and short ones
		// are padded on the left, so 7 becomes 0.07.
		assertEquals("0.00", Codec.insertDecimalPoint(""));
		assertEquals("0.07", Codec.insertDecimalPoint("7"));
		assertEquals("12.34", Codec.insertDecimalPoint("1234"));
		assertEquals("0.00", Codec.formatCentsLong(0));
		assertEquals("48498.06", Codec.formatCentsLong(4849806));
		assertEquals("-0.12", Codec.formatCentsLong(-12));
	}

	@Test
	public void marketCodesFollowTheCodePrefix() {
		// 000001 maps to SH like 600000, so the market does not follow the first digit alone.
		assertEquals("SH", Codec.marketCode("600000"));
		assertEquals("SH", Codec.marketCode("000001"));
		assertEquals("SZ", Codec.marketCode("200002"));
		// A 300 prefix gets no market code, yet marketName still returns a name for it.
		assertEquals("", Codec.marketCode("300001"));
		assertEquals("SH900901", Codec.withMarketPrefix("900901"));
		assertEquals("\u6df1\u5e02", Codec.marketName("300001"));
	}

	@Test
	public void fixedFieldsArePaddedLeftOrCut() {
		byte[] packet = new byte[12];
		// Six characters are right-aligned in an eight-wide field at offset 2, with spaces in
		// front, and the call returns the next offset, 2 + 8 = 10.
		assertEquals(10, Codec.writeFixedString(packet, 2, "600000", 8));
		assertEquals("  600000", new String(packet, 2, 8));
		// A width below the text length keeps the first characters and drops the rest.
		assertEquals("SH60", Codec.padLeft("SH600000", 4));
		// Four bytes are written and the next offset 6 returned; reading them back gives -2, so
		// the sign survives.
		assertEquals(6, Codec.writeInt(packet, 2, -2));
		assertEquals(-2, Codec.readInt(packet, 2));
		// Reading is big-endian: bytes 1 and 2 give 1 * 256 + 2 = 258.
		assertEquals(258, Codec.readShort(new byte[] { 1, 2 }, 0));
	}

	@Test
	public void unicodeFieldsKeepTheirLength() {
		// Three big-endian two-byte units: a CJK character, 'A' and a zero unit.
		byte[] data = { 0x4e, 0x0a, 0, 0x41, 0, 0 };
		// The zero unit comes back as a space, so the string keeps one character per two bytes.
		assertEquals("\u4e0aA ", Codec.readUnicodeString(data, 0, 6));
	}

	@Test
	public void recordsSplitAndJoinAtTheSeparator() {
		// A holding record has seven fields: market, code, then five numbers.
		Vector parts = Codec.splitAtSeparator("SH@600000@1000@200@0@0@0");
		assertEquals(Arrays.asList("SH", "600000", "1000", "200", "0", "0", "0"), parts);
		assertEquals("SH@600000@1000@200@0@0@0", Codec.joinAtSeparator(parts));
		// An empty string splits into one empty field rather than none.
		assertEquals(Arrays.asList(""), Codec.splitAtSeparator(""));
		assertEquals("", Codec.joinAtSeparator(new Vector()));
	}

	@Test
	public void textIsCutIntoLinesOfEight() {
		assertEquals(Arrays.asList("12345678", "12345678", "1234"), Codec.splitIntoChunks("12345678123456781234", 0, 0));
		// Empty text yields no lines at all, unlike splitAtSeparator.
		assertEquals(0, Codec.splitIntoChunks("", 0, 0).size());
	}

	@Test
	public void pointsMergeInGroups() {
		Vector points = new Vector();
		for (int i = 0; i < 7; i++) {
			MinlinePoint p = new MinlinePoint();
			p.time = i;
			p.price = 100 + 10 * i;
			p.volume = i + 1;
			points.addElement(p);
		}
		// A group size of 3 over seven points leaves a short last group: points 0-2, 3-5 and 6
		// alone give three bars.
		Vector bars = Codec.mergeBars(points, 3);
		assertEquals(3, bars.size());
		MinlinePoint first = (MinlinePoint) bars.elementAt(0);
		// A merged bar takes the time of its last point and the summed volume 1 + 2 + 3 = 6, while
		// its price of 110 is neither the first nor the last point's price.
		assertEquals(2, first.time);
		assertEquals(110, first.price);
		assertEquals(6, first.volume);
		MinlinePoint last = (MinlinePoint) bars.elementAt(2);
		assertEquals(6, last.time);
		assertEquals(160, last.price);
		assertEquals(7, last.volume);
		// A group size of zero, like an empty input, returns the very same Vector.
		assertSame(points, Codec.mergeBars(points, 0));
		Vector none = new Vector();
		assertSame(none, Codec.mergeBars(none, 2));
	}
}
