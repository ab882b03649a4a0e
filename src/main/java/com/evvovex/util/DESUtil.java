/*
 * Encrypts UTF-8 text with Triple DES in ECB mode with PKCS5 padding, and returns Base64 with no
 * line breaks.
 */
package com.evvovex.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class DESUtil {

	/**
	 * 3DES加密, 密钥取前24个字节, 结果为Base64文本
	 */
	public static String Encrypt3DES(String value, String key) throws Exception {
		// DESedeKeySpec throws InvalidKeyException when the key's UTF-8 form has fewer than 24
		// bytes.
		SecretKey secretKey = SecretKeyFactory.getInstance("DESede")
				.generateSecret(new DESedeKeySpec(key.getBytes("UTF-8")));
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		return Base64.encodeToString(cipher.doFinal(value.getBytes("UTF-8")), Base64.NO_WRAP);
	}
}
