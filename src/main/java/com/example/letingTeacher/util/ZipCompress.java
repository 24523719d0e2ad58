/*
 * Turns a string into gzip bytes of its UTF-8 encoding, and those bytes into a shortened Base64
 * text; main runs that conversion on a local file and prints the result's length and text.
 */
package com.example.letingTeacher.util;

import com.example.letingTeacher.base64.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.zip.GZIPOutputStream;

public class ZipCompress {
	/**
	 * Null or empty input returns null rather than an empty gzip stream. finish() must run before
	 * toByteArray so that the remaining compressed data and the gzip trailer are already in out.
	 */
	public static byte[] zipCompress(String str) throws IOException {
		if (str == null || str.length() == 0) {
			return null;
		}

		byte[] compressed = null;
		ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
		GZIPOutputStream gzip = new GZIPOutputStream(out, 2048);
		try {

			gzip.write(str.getBytes(Charset.forName("UTF-8")));
			gzip.finish();
			compressed = out.toByteArray();
		} catch (IOException e) {
			throw e;
		} finally {
			if (gzip != null) {
				gzip.close();
			}
		}
		return compressed;
	}
	
	public static String zipCompressBase64Encoding(String string) throws IOException {
		String result = null;
		byte[] gzip = ZipCompress.zipCompress(string);
		// Drops the first 13 Base64 characters, so the result is read back through
		// ZipDecompress.zipDecompressBase64Decoding, which prepends a fixed 13-character string
		// before decoding.
		result = Base64.encodeBase64String(gzip).substring(13);
		return result;
	}
	
	public static void main(String[] args) throws Exception {
		FileInputStream fis = new FileInputStream(new File("C:/1.txt"));
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
		byte[] b = new byte[1024];
		while (true) {
			int read = fis.read(b, 0, b.length);
			if (read == -1)
				break;
			baos.write(b, 0, read);
		}
		String zipCompressBase64Encoding = ZipCompress.zipCompressBase64Encoding(baos.toString("UTF-8"));
		System.out.println(zipCompressBase64Encoding.length());
		System.out.println(zipCompressBase64Encoding);
	}
}
