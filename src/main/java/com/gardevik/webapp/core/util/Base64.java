package com.gardevik.webapp.core.util;

import java.io.UnsupportedEncodingException;

/**
 * Base64 of text and bytes, standard alphabet with padding and no line breaks. Text is taken and
 * given back as UTF-8.
 */
public class Base64 {

	private static final String CHARSET = "UTF-8";

	/**
	 * 将字符串编码为Base64
	 */
	public static String encodeToString(String text) {
		try {
			return encodeToString(text.getBytes(CHARSET));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 将字节编码为Base64
	 */
	public static String encodeToString(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	/**
	 * 将Base64解码为字节
	 */
	public static byte[] decode(String base64) {
		return android.util.Base64.decode(base64, android.util.Base64.DEFAULT);
	}

	/**
	 * 将Base64解码为字符串
	 */
	public static String decodeToString(String base64) {
		try {
			return new String(decode(base64), CHARSET);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
