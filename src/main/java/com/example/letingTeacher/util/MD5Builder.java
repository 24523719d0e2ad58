/*
 * Computes MD5 digests of a file or of a string's UTF-8 bytes and renders the 16-byte result as 32
 * lowercase hex characters through byteToHexString.
 */
package com.example.letingTeacher.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Builder {
	static char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7',
			'8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	/**
	 * Reads the file in 2048-byte chunks, so a large file is never held in memory whole; any
	 * failure, such as a missing file, is printed and the method returns null.
	 */
	public static String getMD5(File file) {
		FileInputStream fis = null;
		String resultString = null;

		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			fis = new FileInputStream(file);
			byte[] buf = new byte[2048];
			int length = -1;

			while ((length = fis.read(buf)) != -1) {
				md.update(buf, 0, length);
			}

			byte[] resultBytes = md.digest();
			resultString = byteToHexString(resultBytes);

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return resultString;
	}

	public static String getMD5(String content)
			throws UnsupportedEncodingException {
		String result = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] byteOfContent = md.digest(content.getBytes("UTF-8"));
			result = byteToHexString(byteOfContent);
		} catch (NoSuchAlgorithmException e) {

			e.printStackTrace();

		}

		return result;
	}

	/**
	 * Expects exactly the 16 bytes of an MD5 digest. The shift and mask act on the sign-extended
	 * byte: for byte -1 both nibbles come out as 15, so it writes "ff".
	 */
	private static String byteToHexString(byte[] bytes) {

		char[] str = new char[16 * 2];
		int k = 0;
		for (int i = 0; i < 16; i++) {
			byte byte0 = bytes[i];
			str[(k++)] = hexDigits[(byte0 >>> 4 & 0xF)];
			str[(k++)] = hexDigits[(byte0 & 0xF)];
		}

		return new String(str);
	}

}
