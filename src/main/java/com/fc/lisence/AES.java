/*
 * Converts text to and from Base64 AES ciphertext: the plain text is encoded as UTF-8, and the
 * ciphertext is Base64 with no line breaks. Encrypt and Decrypt share one cipher factory, so a
 * string passes through both only if the same key is used.
 */
package com.fc.lisence;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 授权数据加解密：AES，密钥为 16 个字符，密文为 Base64 文本
 */
public class AES {

	public static String Encrypt(String text, String key) throws Exception {
		byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8));
		return Base64.encodeToString(encrypted, Base64.NO_WRAP);
	}

	public static String Decrypt(String text, String key) throws Exception {
		byte[] decrypted = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(text, Base64.NO_WRAP));
		return new String(decrypted, StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// The key's UTF-8 bytes are the AES key, so they must number 16, 24 or 32, or init throws.
		// ECB takes no IV, so the key alone fixes the result: the same text and key always give
		// the same ciphertext.
		cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
		return cipher;
	}
}
