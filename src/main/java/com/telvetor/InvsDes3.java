/*
 * A single static helper wraps the JCE DESede cipher to encrypt data under a 16-byte key.
 */
package com.telvetor;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Triple DES in CBC mode with a 16-byte key (K1 K2, K1 again as the third key).
 */
public class InvsDes3 {

	// iv 为 null 时用全零, 数据按 PKCS5 填充
	public static byte[] des3EncodeCBC(byte[] key, byte[] iv, byte[] data) throws Exception {
		byte[] key24 = new byte[24];
		// K1 K2 come from bytes 0..15 and K3 repeats bytes 0..7. A key under 16 bytes throws, and
		// bytes past 16 are ignored.
		System.arraycopy(key, 0, key24, 0, 16);
		System.arraycopy(key, 0, key24, 16, 8);
		if (iv == null)
			iv = new byte[8];

		Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(key24)), new IvParameterSpec(iv));
		return cipher.doFinal(data);
	}
}
