package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * Stand-in for the app's server, written from the app's callers (RequestData, ZipCompress,
 * ZipDecompress, MsgUnit, parseJsonUtils and the screens that send each TransCode); tests and the
 * start command run the app against it. It keeps live state seeded from stubs/server/seed.json
 * (path from the system property leting.seed) and listens on 127.0.0.1 only.
 *
 * POST (any path): the app protocol. The body is the TransData XML gzipped, Base64-encoded and
 * stripped of its first 13 characters; the reply is encoded the same way and carries the JSON
 * answer in OutputData. The answers themselves are in {@link Codes}.
 * GET /pic/NAME.png: a small placeholder PNG (the same one for every name).
 * GET /update/version: {"versionCode","versionName","url"} of the newest version in the state.
 * GET /update/letingTeacher.apk: the package bytes (a small zip). Anything else: 404.
 */
public class StandInServer {
	/** Base64 of GZIPOutputStream's fixed 10-byte header; the app drops and restores it. */
	static final String GZIP_HEAD = "H4sIAAAAAAAAA";

	/** The whole live state (teachers, students, orders, applications, comments, wallet, ...). */
	public final JSONObject state;

	private final HttpServer http;
	private final ExecutorService pool;
	private final Codes codes;
	private final String baseUrl;
	private final byte[] png = placeholderPng(48);
	private final byte[] apk = packageBytes();
	private volatile boolean verbose;

	private StandInServer(JSONObject state, HttpServer http, ExecutorService pool) {
		this.state = state;
		this.http = http;
		this.pool = pool;
		this.baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		this.codes = new Codes(state, baseUrl);
	}

	/** Starts a server with fresh state from the seed; port 0 = any free port. */
	public static StandInServer start(int port) throws IOException {
		JSONObject state = loadSeed();
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		ExecutorService pool = Executors.newFixedThreadPool(4, new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "stand-in-server");
				t.setDaemon(true);
				return t;
			}
		});
		final StandInServer server = new StandInServer(state, http, pool);
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				try {
					server.handle(ex);
				} finally {
					ex.close();
				}
			}
		});
		http.setExecutor(pool);
		http.start();
		return server;
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/** "http://127.0.0.1:PORT/" */
	public String baseUrl() {
		return baseUrl;
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** Runs until killed: port from args[0] (default 8686). */
	public static void main(String[] args) throws Exception {
		StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8686);
		server.verbose = true;
		System.out.println("StandInServer listening on " + server.baseUrl());
		Thread.currentThread().join();
	}

	private static JSONObject loadSeed() throws IOException {
		File file = new File(System.getProperty("leting.seed", "stubs/server/seed.json"));
		if (!file.isFile()) {
			throw new IOException("seed not found: " + file.getAbsolutePath()
					+ " (run from /work/main or set -Dleting.seed)");
		}
		try {
			JSONObject state = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			for (Iterator<String> it = state.keys(); it.hasNext();) {
				if (it.next().startsWith("_")) {
					it.remove();
				}
			}
			Codes.normalize(state);
			return state;
		} catch (JSONException e) {
			throw new IOException("seed is not valid JSON: " + file, e);
		}
	}

	// ---- HTTP

	private void handle(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
		if ("POST".equals(method)) {
			post(ex);
		} else if (!"GET".equals(method)) {
			send(ex, 405, "text/plain", "method not allowed".getBytes(StandardCharsets.UTF_8));
		} else if (path.matches("/pic/[^/]+\\.png")) {
			send(ex, 200, "image/png", png);
		} else if (path.equals("/update/version")) {
			String json;
			synchronized (state) {
				JSONObject v = state.optJSONObject("version");
				try {
					json = new JSONObject().put("versionCode", v == null ? 1 : v.optInt("versionCode", 1))
							.put("versionName", v == null ? "" : v.optString("versionName"))
							.put("url", baseUrl + "update/letingTeacher.apk").toString().replace("\\/", "/");
				} catch (JSONException e) {
					throw new IOException(e);
				}
			}
			send(ex, 200, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/update/letingTeacher.apk")) {
			send(ex, 200, "application/vnd.android.package-archive", apk);
		} else {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	private void post(HttpExchange ex) throws IOException {
		String xml;
		try {
			xml = decode(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim());
		} catch (IOException | IllegalArgumentException e) {
			send(ex, 400, "text/plain", ("bad request: " + e).getBytes(StandardCharsets.UTF_8));
			return;
		}
		String[] f = fields(xml, "TransType", "TransCode", "SubTransCode", "UserName", "InputData");
		String answer;
		JSONObject result;
		synchronized (state) {
			JSONObject in = inputData(f[4]);
			JSONObject reply = in == null ? Codes.fail("请求数据格式错误") : codes.answer(f[1].trim(), f[3].trim(), f[0], in);
			answer = reply.toString();
			result = reply.optJSONObject("result");
		}
		if (verbose) {
			System.out.println(Codes.now() + " " + f[1] + " " + f[4] + " -> " + answer);
		}
		String reply = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><TransData><BaseInfo>"
				+ "<TransType>" + esc(f[0]) + "</TransType><TransCode>" + esc(f[1]) + "</TransCode>"
				+ "<SubTransCode>" + esc(f[2]) + "</SubTransCode><UserName>" + esc(f[3]) + "</UserName>"
				+ "<Password></Password><ResultCode>" + esc(result.optString("flag")) + "</ResultCode>"
				+ "<ResultMsg>" + esc(result.optString("msg")) + "</ResultMsg></BaseInfo>"
				+ "<OutputData>" + esc(answer) + "</OutputData></TransData>";
		send(ex, 200, "text/plain; charset=UTF-8", encode(reply).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	// ---- the app's encoding

	/** Restores the dropped 13 characters, decodes Base64 (line breaks tolerated), gunzips. */
	static String decode(String body) throws IOException {
		byte[] gz = Base64.getMimeDecoder().decode(GZIP_HEAD + body);
		try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(gz))) {
			return new String(readAll(in), StandardCharsets.UTF_8);
		}
	}

	/** Gzips, Base64-encodes without line breaks and drops the first 13 characters. */
	static String encode(String xml) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (OutputStream gz = new GZIPOutputStream(bytes)) {
			gz.write(xml.getBytes(StandardCharsets.UTF_8));
		}
		byte[] b = bytes.toByteArray();
		// Header byte 9 is the OS: Android (the app's runtime) writes 0, newer JDKs 255. With 0 the
		// dropped characters are exactly GZIP_HEAD, which the app puts back.
		b[9] = 0;
		String text = Base64.getEncoder().encodeToString(b);
		if (!text.startsWith(GZIP_HEAD)) {
			throw new IOException("unexpected gzip header: " + text.substring(0, 13));
		}
		return text.substring(GZIP_HEAD.length());
	}

	/**
	 * The texts of the named elements, "" when absent. Parsed as XML (no DTDs, no external
	 * entities); RequestData inserts its values unescaped, so text that is not well-formed XML
	 * (e.g. an introduction containing "&" or "<") falls back to taking the text between the tags.
	 */
	static String[] fields(String xml, String... names) {
		String[] out = new String[names.length];
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			f.setXIncludeAware(false);
			f.setExpandEntityReferences(false);
			DocumentBuilder b = f.newDocumentBuilder();
			b.setErrorHandler(new ErrorHandler() {
				public void warning(SAXParseException e) {
				}

				public void error(SAXParseException e) throws SAXParseException {
					throw e;
				}

				public void fatalError(SAXParseException e) throws SAXParseException {
					throw e;
				}
			});
			Document doc = b.parse(new InputSource(new StringReader(xml)));
			for (int i = 0; i < names.length; i++) {
				NodeList nodes = doc.getElementsByTagName(names[i]);
				out[i] = nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
			}
		} catch (Exception e) {
			for (int i = 0; i < names.length; i++) {
				Matcher m = Pattern.compile("<" + names[i] + ">(.*)</" + names[i] + ">", Pattern.DOTALL).matcher(xml);
				out[i] = m.find() ? m.group(1) : "";
			}
		}
		return out;
	}

	/**
	 * InputData as JSON; numbers may come unquoted ({"account":13800000000}), and a value left
	 * empty by string building ({"account":,"userid":}) counts as "". Null when unreadable.
	 */
	static JSONObject inputData(String text) {
		text = text.trim();
		if (text.isEmpty()) {
			return new JSONObject();
		}
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			try {
				return new JSONObject(text.replaceAll(":\\s*(?=[,}])", ":\"\""));
			} catch (JSONException e2) {
				return null;
			}
		}
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) != -1;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	// ---- served files

	/** A size x size RGB PNG: a blue-grey disc (a head) on a light background. */
	static byte[] placeholderPng(int size) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			double c = (size - 1) / 2.0, r = size * 0.42;
			for (int y = 0; y < size; y++) {
				raw.write(0); // filter: none
				for (int x = 0; x < size; x++) {
					boolean in = (x - c) * (x - c) + (y - c) * (y - c) <= r * r;
					raw.write(in ? 0x60 : 0xEE);
					raw.write(in ? 0x7D : 0xEE);
					raw.write(in ? 0x8B : 0xEE);
				}
			}
			ByteArrayOutputStream idat = new ByteArrayOutputStream();
			try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
				z.write(raw.toByteArray());
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
			ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
			DataOutputStream h = new DataOutputStream(ihdr);
			h.writeInt(size);
			h.writeInt(size);
			h.write(new byte[] { 8, 2, 0, 0, 0 }); // 8 bit, RGB, deflate, no filter, no interlace
			chunk(png, "IHDR", ihdr.toByteArray());
			chunk(png, "IDAT", idat.toByteArray());
			chunk(png, "IEND", new byte[0]);
			return png.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
		DataOutputStream out = new DataOutputStream(png);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.writeInt(data.length);
		out.write(t);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}

	/** The update package: a small zip (about 4 KB) standing in for letingTeacher.apk. */
	static byte[] packageBytes() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
				zip.putNextEntry(new ZipEntry("README.txt"));
				zip.write("Stand-in update package of letingTeacher 1.1 (versionCode 2).\n".getBytes(StandardCharsets.UTF_8));
				zip.putNextEntry(new ZipEntry("payload.bin"));
				byte[] payload = new byte[4096];
				new Random(2).nextBytes(payload);
				zip.write(payload);
			}
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
