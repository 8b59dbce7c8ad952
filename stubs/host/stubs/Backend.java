// Stands in for the app's remote back ends: one local HTTP server answering every stub host from stubs/data.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONObject;

public class Backend {

	private static HttpServer server;

	public static synchronized void start() {
		if (server != null) return;
		try {
			HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("www.evvero.com"), 80), 50);
			s.createContext("/", Backend::serve);
			s.setExecutor(Executors.newFixedThreadPool(4, r -> {
				Thread t = new Thread(r, "stub-backend");
				t.setDaemon(true);
				return t;
			}));
			s.start();
			server = s;
		} catch (BindException e) {
			// already running in this JVM (loaded by another class loader)
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static void serve(HttpExchange ex) throws IOException {
		Reply reply;
		String host = "", path = "";
		try {
			URI uri = ex.getRequestURI();
			host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
			path = uri.getRawPath().replaceAll("/{2,}", "/");
			if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
			Map<String, String> query = parseQuery(uri.getRawQuery());
			reply = route(host, path, query);
		} catch (Exception e) {
			e.printStackTrace();
			reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		if (reply == null) reply = Reply.notFound();
		System.out.println("[stub] " + ex.getRequestMethod() + " " + host + ex.getRequestURI().getRawPath()
				+ (ex.getRequestURI().getRawQuery() != null ? "?" + ex.getRequestURI().getRawQuery() : "") + " -> " + reply.status);
		try (InputStream in = ex.getRequestBody()) {
			in.readAllBytes();
		}
		ex.getResponseHeaders().set("Content-Type", reply.contentType);
		ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(reply.body);
		}
	}

	private static Reply route(String host, String path, Map<String, String> query) {
		switch (host) {
			case "www.evvero.com":
			case "www.sbstransit.com.sg":
				return GeoBackend.handle(host, path, query);
			case "www.mapsite.example":
			case "www.mapservice.example":
			case "www.webservice.example":
				return Catalogue.handle(host, path, query);
			default:
				// www.app-server.example (decom/get_static, get_alert) is refused: that expiry check stays in force
				return null;
		}
	}

	static Map<String, String> parseQuery(String raw) {
		Map<String, String> query = new LinkedHashMap<String, String>();
		if (raw == null) return query;
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				value = URLDecoder.decode(value, "UTF-8");
			} catch (Exception e) {
				// not encoded: keep as sent
			}
			query.put(key, value);
		}
		return query;
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static JSONObject data(String fileName) {
		try {
			return new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("stubs.dir", "stubs"), "data", fileName)), StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static String dataset(int total, List<Map<String, Object>> rows) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><dataset total=\"" + total + "\">");
		for (Map<String, Object> row : rows) {
			sb.append("<data>");
			for (Map.Entry<String, Object> e : row.entrySet())
				sb.append('<').append(e.getKey()).append('>').append(esc(String.valueOf(e.getValue()))).append("</").append(e.getKey()).append('>');
			sb.append("</data>");
		}
		return sb.append("</dataset>").toString();
	}

	public static class Reply {
		public int status;
		public String contentType;
		public byte[] body;

		public Reply(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}

		public static Reply xml(String s) {
			return new Reply(200, "text/xml; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
		}

		public static Reply json(String s) {
			return new Reply(200, "application/json; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
		}

		public static Reply notFound() {
			return new Reply(404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
		}

		/** A w x h PNG filled with one ARGB colour. */
		public static Reply png(int w, int h, int argb) {
			byte[] raw = new byte[h * (1 + w * 4)];
			for (int y = 0, i = 0; y < h; y++) {
				raw[i++] = 0; // filter: none
				for (int x = 0; x < w; x++) {
					raw[i++] = (byte) (argb >> 16);
					raw[i++] = (byte) (argb >> 8);
					raw[i++] = (byte) argb;
					raw[i++] = (byte) (argb >>> 24);
				}
			}
			Deflater deflater = new Deflater();
			deflater.setInput(raw);
			deflater.finish();
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			while (!deflater.finished()) z.write(buf, 0, deflater.deflate(buf));
			deflater.end();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
			chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 6).put((byte) 0).put((byte) 0).put((byte) 0).array());
			chunk(out, "IDAT", z.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return new Reply(200, "image/png", out.toByteArray());
		}

		private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
			CRC32 crc = new CRC32();
			crc.update(type.getBytes(StandardCharsets.US_ASCII));
			crc.update(data);
			out.write(ByteBuffer.allocate(4).putInt(data.length).array(), 0, 4);
			out.write(type.getBytes(StandardCharsets.US_ASCII), 0, 4);
			out.write(data, 0, data.length);
			out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array(), 0, 4);
		}
	}
}
