/*
 * Checks CDataFormConv's conversions between bytes, hex text and numbers, where multi-byte values
 * are little-endian unless the method name ends in B.
 */
package com.example.ionanalyzelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CDataFormConvTest {
	private final CDataFormConv dc = new CDataFormConv();

	@Test
	public void hexTextOfBytes() {
		// The cast makes 0xab the negative byte -85, yet the hex text must still read "ab", with
		// no sign-extended digits.
		byte[] bytes = {0x12, 0x34, (byte)0xab};
		assertEquals("ab3412", dc.bytesToHexStringL(bytes));
		assertEquals("1234ab", dc.bytesToHexStringB(bytes));
	}

	@Test
	public void numbersFromHexAreSignExtendedByLength() {
		// The digit count picks the width: 2, 4 and 8 digits read as byte, short and int, so all-f
		// input gives -1, while 3 digits or non-hex text give 0.
		assertEquals(-1, dc.StringToInt("ff"));
		assertEquals(-1, dc.StringToInt("ffff"));
		assertEquals(-1, dc.StringToInt("ffffffff"));
		assertEquals(0x7f12, dc.StringToInt("7f12"));
		assertEquals(0, dc.StringToInt("fff"));
		assertEquals(0, dc.StringToInt("zz"));
		assertEquals(0x1234L, dc.StringToLong("1234"));
		assertEquals(-1L, dc.StringToLong("ffffffffffffffff"));
	}

	@Test
	public void littleEndianEncoding() {
		assertArrayEquals(new byte[]{0x78, 0x56, 0x34, 0x12}, dc.intToBytesL(0x12345678));
		// Each element takes its own 4 bytes in array order, so -2 appears as fe ff ff ff after
		// the 01 00 00 00 of 1.
		assertArrayEquals(new byte[]{1, 0, 0, 0, (byte)0xfe, (byte)0xff, (byte)0xff, (byte)0xff}, dc.intToBytesL(new int[]{1, -2}));
		assertArrayEquals(new byte[]{0x34, 0x12}, dc.shortToBytesL((short)0x1234));
		assertArrayEquals(new byte[]{1, 0, (byte)0xff, (byte)0xff}, dc.shortToBytesL(new short[]{1, -1}));
		// Two bytes are read as a signed little-endian short and returned unscaled: 00 80 is
		// 0x8000, the most negative value.
		assertEquals(-32768.0, dc.WaveDataToDoubleL(new byte[]{0x00, (byte)0x80}), 0.0);
		assertEquals(32767.0, dc.WaveDataToDoubleL(new byte[]{(byte)0xff, 0x7f}), 0.0);
	}
}
