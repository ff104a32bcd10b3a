package com.gardevik.webapp.core.util;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the nonce of a request into the "sign" header: AES (ECB, PKCS5 padding) with the app's
 * own 128-bit key. The result is Base64-encoded by the caller, so the server can decrypt it with
 * the same key and compare it with the "nonce" header.
 */
public class CipherUtil {

	private static final String ALGORITHM = "AES";
	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
	/**
	 * 应用自己的密钥（16字节）
	 */
	private static final byte[] KEY = { 'G', 'a', 'r', 'd', 'e', 'v', 'i', 'k', 'G', 't', 'x', 'l', 'S',
			'i', 'g', 'n' };

	/**
	 * 加密
	 */
	public static byte[] encryption(byte[] data) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, ALGORITHM));
		return cipher.doFinal(data);
	}
}
