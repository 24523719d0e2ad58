/*
 * Reverses ZipCompress: prepends a fixed prefix to the Base64 text, decodes it, and gunzips the
 * bytes back into a UTF-8 string.
 */
package com.example.letingTeacher.util;

import com.example.letingTeacher.base64.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class ZipDecompress {

	/**
	 * Null input returns null. Bytes that are not a gzip stream make the GZIPInputStream
	 * constructor throw IOException before the try, so the finally block does not run for them.
	 */
	public static String zipDecompress(byte[] compressedStr) throws IOException {
		if (compressedStr == null) {
			return null;
		}

		String decompressed = null;
		ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
		ByteArrayInputStream in = new ByteArrayInputStream(compressedStr, 0,
				compressedStr.length);
		GZIPInputStream ginzip = new GZIPInputStream(in);
		try {
			byte[] buffer = new byte[1024];
			int offset = -1;
			while ((offset = ginzip.read(buffer, 0, buffer.length)) != -1) {
				out.write(buffer, 0, offset);
			}
			out.flush();
			decompressed = out.toString("UTF-8");
		} catch (IOException e) {
			throw e;
		} finally {
			in.close();
			ginzip.close();
			out.close();
		}
		return decompressed;
	}
	
	public static String zipDecompressBase64Decoding(String base64str) throws IOException {
		String result = null;
		if(base64str==null || base64str.length()==0){
			return null;
		}
		// Prepends a fixed 13-character string, the same length that zipCompressBase64Encoding
		// cuts off; input from elsewhere must also lack exactly those 13 leading characters.
		byte[] gzip = Base64.decodeBase64(String.format("H4sIAAAAAAAAA%s",base64str));
		result = ZipDecompress.zipDecompress(gzip);
		return  result;
	}
}
