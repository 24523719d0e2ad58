package com.example.letingTeacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.example.letingTeacher.base64.Base64;
import com.example.letingTeacher.base64.MsgUnit;
import com.example.letingTeacher.util.CustomerHttpClient;
import com.example.letingTeacher.util.MD5Builder;
import com.example.letingTeacher.util.ParseXML;
import com.example.letingTeacher.util.RequestData;
import com.example.letingTeacher.util.TransCode;
import com.example.letingTeacher.util.ZipCompress;
import com.example.letingTeacher.util.ZipDecompress;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.Test;

import stubserver.StandInServer;

/** The request/reply encoding, MD5 and ParseXML that every job's request rests on. */
public class ProtocolTest extends AppTestCase {
	/**
	 * The 13 leading Base64 characters that ZipCompress's encoding leaves off and ZipDecompress
	 * puts back, as the compression test below checks.
	 */
	static final String HEAD = "H4sIAAAAAAAAA";
	/**
	 * Mixes CJK, an accented letter, the euro sign, a four-byte emoji, an XML entity and digits,
	 * so the round trip covers every UTF-8 length.
	 */
	static final String TEXT = "<a>乐听老师 ü € 😀 &amp; 1234567890</a>";

	/**
	 * Returns result.flag of the login reply for account 13800000000 with the given password, sent
	 * as its MD5 hex.
	 */
	private String loginFlag(String password) throws Exception {
		String in = new JSONObject().put("account", "13800000000").put("password", MD5Builder.getMD5(password)).toString();
		String reply = CustomerHttpClient.sendPost(RequestData.getBase64ZipXml("dev", TransCode.TEACHER_LOGIN, "1", "13800000000", in));
		String json = new MsgUnit(reply).getOutputDataNode().getText();
		return new JSONObject(json).getJSONObject("result").getString("flag");
	}

	@Test
	public void requestsReachTheServerAndRepliesDecode() throws Exception {
		assertEquals("0", loginFlag("123456"));
		assertEquals("-1", loginFlag("654321"));
		// A server started on port 0 and stopped at once yields a base URL with nothing listening;
		// sendPost must then return null rather than throw.
		StandInServer gone = StandInServer.start(0);
		gone.stop();
		CustomerHttpClient.SERVER = gone.baseUrl();
		assertNull(CustomerHttpClient.sendPost("x"));
	}

	@Test
	public void compressionRoundTripsAndDropsTheFixedHeader() throws Exception {
		String enc = ZipCompress.zipCompressBase64Encoding(TEXT);
		assertEquals(TEXT, ZipDecompress.zipDecompressBase64Decoding(enc));
		String full = Base64.encodeBase64String(ZipCompress.zipCompress(TEXT));
		// The cut is made in the Base64 text, not in the bytes: 13 characters × 6 bits = 78 bits,
		// so it covers gzip header bytes 0–8 and the top 6 bits of byte 9.
		assertEquals(full.length() - 13, enc.length());
		assertTrue(full.endsWith(enc));
		// the 13th character also holds the OS byte's top bits: 0 on Android, 255 on newer JDKs
		assertTrue(full, full.startsWith(HEAD.substring(0, 12)));
		// a reply as the server sends it (Android header) lacks exactly HEAD; decoding restores it
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream gz = new GZIPOutputStream(bytes);
		gz.write(TEXT.getBytes(StandardCharsets.UTF_8));
		gz.close();
		byte[] b = bytes.toByteArray();
		// Byte 9 of a gzip header is its OS field; zeroing it builds the header that the comment
		// above calls Android's.
		b[9] = 0;
		String android = Base64.encodeBase64String(b);
		assertTrue(android.startsWith(HEAD));
		assertEquals(TEXT, ZipDecompress.zipDecompressBase64Decoding(android.substring(13)));
		// Null and empty input give null both ways instead of an empty string.
		assertNull(ZipCompress.zipCompress(null));
		assertNull(ZipCompress.zipCompress(""));
		assertNull(ZipDecompress.zipDecompressBase64Decoding(null));
		assertNull(ZipDecompress.zipDecompressBase64Decoding(""));
	}

	@Test
	public void malformedRepliesAreIOExceptions() throws Exception {
		// Each of the four must make the MsgUnit constructor throw IOException: text that is not
		// Base64, two undecodable payloads, and a TransData with an empty BaseInfo and no
		// OutputData.
		String[] replies = { "not base64 !!", "AAAAAAAAAAAA", ZipCompress.zipCompressBase64Encoding("not xml <"),
				ZipCompress.zipCompressBase64Encoding("<TransData><BaseInfo/></TransData>") };
		for (String reply : replies) {
			try {
				new MsgUnit(reply);
				fail("accepted " + reply);
			} catch (IOException expected) {
			}
		}
		String xml = "<TransData><BaseInfo><a>1</a></BaseInfo><OutputData>{\"x\":\"&lt;\"}</OutputData></TransData>";
		// The &lt; entity in OutputData comes back as a plain < through both MsgUnit and ParseXML.
		assertEquals("{\"x\":\"<\"}", new MsgUnit(ZipCompress.zipCompressBase64Encoding(xml)).getOutputDataNode().getText());
		assertEquals("{\"x\":\"<\"}", ParseXML.parseXml(xml));
		// ParseXML returns the string "error" when OutputData is absent, where MsgUnit throws.
		assertEquals("error", ParseXML.parseXml("<TransData><BaseInfo><a>1</a></BaseInfo></TransData>"));
	}

	@Test
	public void md5GivesKnownDigestsOfTextAndFiles() throws Exception {
		// Digests are 32 lowercase hex characters; the empty string still gets the standard
		// empty-input digest.
		assertEquals("e10adc3949ba59abbe56e057f20f883e", MD5Builder.getMD5("123456"));
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5Builder.getMD5(""));
		File file = File.createTempFile("md5", ".txt");
		file.deleteOnExit();
		// 5000 bytes cycling '1' to '6' give a file whose digest must equal that of the same bytes
		// as a string.
		byte[] data = new byte[5000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) ('1' + i % 6);
		}
		Files.write(file.toPath(), data);
		assertEquals(MD5Builder.getMD5(new String(data, StandardCharsets.US_ASCII)), MD5Builder.getMD5(file));
		Files.write(file.toPath(), "123456".getBytes(StandardCharsets.US_ASCII));
		assertEquals("e10adc3949ba59abbe56e057f20f883e", MD5Builder.getMD5(file));
		// A file that does not exist gives null.
		assertNull(MD5Builder.getMD5(new File(file.getPath() + ".missing")));
	}
}
