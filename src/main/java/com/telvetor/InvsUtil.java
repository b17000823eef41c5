/*
 * Static helpers for the reader protocol: CmdData frames a payload with a header, a big-endian
 * length and an XOR checksum, getCmdData picks the payload for each command number, and ChkSum
 * checks frames. IdCardByte2String turns a received reply buffer into an InvsIdCard by reading
 * UTF-16LE text fields at fixed offsets.
 */
package com.telvetor;

import java.io.UnsupportedEncodingException;

public class InvsUtil {

	/**
	 * Treats length as an end index, not a count; for example {0x0a,0xff} with i 0 and length 2
	 * gives "0aff", and a null or empty array gives null.
	 */
	public static String bytesToHexString(byte[] src,int i,int length){
		   StringBuilder stringBuilder = new StringBuilder("");
		   if (src == null || src.length <= 0) {
		       return null;
		   }
		   if (length>src.length)
		    length=src.length;
		   for (int j = i; j < length; j++) {
		       int v = src[j] & 0xFF;
		       String hv = Integer.toHexString(v);
		       if (hv.length() < 2) {
		          stringBuilder.append(0);
		       }
		       stringBuilder.append(hv);
		   }
		   return stringBuilder.toString();
	}
	
	/**
	 * Compares the leading bytes of data with the head array one by one, and fails on the first
	 * mismatch.
	 */
	public static boolean checkHead(byte[] data) {
		byte[] head = {};
		for (int i = 0; i < head.length; i++) {
			if (data[i] != head[i])
				return false;
		}
		return true;
	}
	
	/**
	 * Two bytes make one character, so 30 bytes give up to 15; trim removes padding spaces. If
	 * decoding fails, the initial value is returned.
	 */
	private static String byte2Ucs2(byte[] buf, int pos, int len) {
		String str = "";		
		try {
			str = new String(buf, pos, len, "UTF-16LE").trim();
		} catch (UnsupportedEncodingException e) {
		}
		return str;
	}
	
	/**
	 * Fields sit at fixed offsets from 14: name 30 bytes, sex 2, nation 4, birth 16, address 70,
	 * ID number 36, issuer 30, start 16, end 16; the photo data starts at 270.
	 */
	public static InvsIdCard IdCardByte2String(byte[] buf) {
		InvsIdCard idCard = new InvsIdCard();

		int pos = 14;
		idCard.name = byte2Ucs2(buf, pos, 30);
		pos += 30;
		idCard.sex = byte2Ucs2(buf, pos, 2);
		
		pos += 2;
		// Integer.parseInt throws NumberFormatException out of this method when the field is not
		// numeric.
		switch (Integer.parseInt(idCard.sex)) {
			case 0:
				idCard.sex = "";
				break;
			case 1:
				idCard.sex = "";
				break;
			case 2:
				idCard.sex = "";
				break;
			case 9:
				idCard.sex = "";
				break;
		}
		
		idCard.nation = byte2Ucs2(buf, pos, 4);
		pos += 4;
		int iNation = Integer.parseInt(idCard.nation);
		// Codes 94 to 98 index Nation1 from 0, so 97 gives Nation1[3]. Any other code outside 1 to
		// 56 falls back to Nation[0].
		switch (iNation) {
			case 94: case 95: case 96: case 97: case 98:
				idCard.nation = InvsConst.Nation1[iNation - 94];
				break;
			default:
				if ((iNation < 1) || (iNation > 56))
					iNation = 0;
	
				idCard.nation = InvsConst.Nation[iNation];
				break;
		}
		
		idCard.birth = byte2Ucs2(buf, pos, 16);
		pos += 16;
		idCard.address = byte2Ucs2(buf, pos, 70);
		// 跳过身份证号码（36字节），稍后单独读取
		pos += 70 + 36;
		idCard.police = byte2Ucs2(buf, pos, 30);
		pos += 30;
		idCard.start = byte2Ucs2(buf, pos, 16);
		pos += 16;
		idCard.end = byte2Ucs2(buf, pos, 16);

		// The ID number is read from its own offset, which lies just after the address.
		pos = 136;
		idCard.idNo = byte2Ucs2(buf, pos, 36);

		// The buffer must hold at least 1294 bytes, and the card's wlt array at least 1024.
		System.arraycopy(buf, 270, idCard.wlt, 0, 1024);
		return idCard;
	}
	
	/**
	 * XOR of len bytes from pos; a frame that includes its own checksum byte XORs to 0.
	 */
	public static byte ChkSum(byte[] buf, int pos, int len) {
		if (len == 0)
			return 0;

		byte res = 0;		
		for (int i = 0; i < len; i++) {
			res ^= buf[i+pos];
		}
		return res;
	}
	
	public static byte[] CmdData(byte[] data) {
		byte[] retCmd = new byte[data.length + 8];
		retCmd[0] = (byte) 0xaa;
		retCmd[1] = (byte) 0xaa;
		retCmd[2] = (byte) 0xaa;
		retCmd[3] = (byte) 0x96;
		retCmd[4] = (byte) 0x69;
		// The length counts the payload plus the checksum byte; an empty payload gives length 1,
		// an 8-byte frame and checksum 0x01.
		retCmd[5] = (byte) ((data.length + 1) >> 8 & 0xff);
		retCmd[6] = (byte) ((data.length + 1) & 0xff);
		System.arraycopy(data, 0, retCmd, 7, data.length);
		// Covers the length bytes and payload; for payload {0xa0,0x03} that is 0x00^0x03^0xa0^0x03
		// = 0xa0.
		retCmd[7 + data.length] = InvsUtil.ChkSum(retCmd, 5, data.length + 2);
		return retCmd;
	}

	/**
	 * Returns null for a command number with no case here.
	 */
	public static byte[] getCmdData(int cmd, byte[] param) {
		byte[] bData = null;
		switch (cmd) {
			case 4:
				bData = CmdData(new byte[] {});
				break;
			case 5:
				bData = CmdData(new byte[] {});
				break;
			case 23:
				bData = CmdData(new byte[] {(byte) 0x80, (byte) 0x01});
				break;
			case 6:
				bData = CmdData(new byte[] {(byte) 0xa0, (byte) 0x03});
				break;
			case 22:
				bData = CmdData(new byte[] {(byte) 0xb0, (byte) 0x01});
				break;
			case 15:
				bData = CmdData(new byte[] {});
				break;
			case 11:
				bData = CmdData(new byte[] {});
				break;
			case 12:
				bData = CmdData(new byte[] {});
				break;
			case 13:
				bData = CmdData(new byte[] {});
				break;
			case 16:
				bData = CmdData(new byte[] {(byte) 0x81, (byte) 0x01});
				break;
			case 9:
				bData = CmdData(new byte[] {65, 0});
				break;
			case 8:
				bData = CmdData(new byte[] {80, 0});
				break;
			// Sends 'B' followed by every byte of the key, so a 16-byte key makes a 17-byte
			// payload.
			case 20: {
				byte[] key = new byte[param.length + 1];
				key[0] = 'B';
				System.arraycopy(param, 0, key, 1, param.length);
				bData = CmdData(key);
				break;
				}
			case 21:
				bData = CmdData(new byte[] {'C'});
				break;
			default:
				break;
			}
		return bData;
	}
}
