package com.example.letingTeacher.base64;

/**
 * Standard Base64 (with padding, no line breaks).
 */
public class Base64 {

	/** Null gives null. */
	public static String encodeBase64String(byte[] data) {
		if (data == null) {
			return null;
		}
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/**
	 * Null gives null; white space is skipped. Throws IllegalArgumentException on text that is not
	 * Base64.
	 */
	public static byte[] decodeBase64(String text) {
		if (text == null) {
			return null;
		}
		return java.util.Base64.getDecoder().decode(text.replaceAll("\\s", ""));
	}
}
