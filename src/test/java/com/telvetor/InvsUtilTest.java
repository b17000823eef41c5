/*
 * Plain JUnit tests of InvsUtil, run without Robolectric.
 */
package com.telvetor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class InvsUtilTest {

	@Test
	public void buildsFramesWithChecksum() {
		byte[] bat = InvsUtil.getCmdData(8, null);
		// Worked: header aaaaaa9669, length 0003, body 50 00, and checksum 00^03^50^00 = 53.
		assertEquals("aaaaaa96690003500053", InvsUtil.bytesToHexString(bat, 0, bat.length));
		byte[] find = InvsUtil.getCmdData(4, null);
		assertArrayEquals(new byte[] {(byte) 0xaa, (byte) 0xaa, (byte) 0xaa, (byte) 0x96, 0x69, 0, 1, 1}, find);
		// XOR over the length, body and checksum is 0 for a good frame.
		assertEquals(0, InvsUtil.ChkSum(bat, 5, bat.length - 5));
		assertEquals("0f10", InvsUtil.bytesToHexString(new byte[] {0x0f, 0x10, 0x11}, 0, 2));
	}

	@Test
	public void mapsNationCodes() {
		String[][] cases = {{"01", "汉"}, {"56", "基诺"}, {"97", "其他"}, {"98", "外国血统中国籍人士"},
				{"94", InvsConst.Nation[0]}, {"60", InvsConst.Nation[0]}};
		for (String[] c : cases) {
			byte[] buf = new byte[1300];
			System.arraycopy("1".getBytes(StandardCharsets.UTF_16LE), 0, buf, 44, 2);
			// Sex goes at byte 44 and the nation code at 46, as UTF-16LE digits. This matches a
			// whole answer frame: 7 header, 3 status and 4 length bytes, then the 30-byte name.
			System.arraycopy(c[0].getBytes(StandardCharsets.UTF_16LE), 0, buf, 46, 4);
			assertEquals(c[0], c[1], InvsUtil.IdCardByte2String(buf).nation);
		}
	}
}
