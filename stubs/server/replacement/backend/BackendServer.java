// A replacement of the app's backend server, for the tests and the start run (no part of the app): a small
// HTTP server on the JDK's com.sun.net.httpserver. It answers every NearoxApi call (POST /api/{Method} with
// {"args":[...]}, answer {"result":...}) and the file addresses (GET /api/image/..., /attachment/..., ...) as
// /work/helpers/PROTOCOL.md fixes them, from what it has stored. This file holds the HTTP side, the dispatch,
// JSON, sessions and the shared customer table; the calls live in Accounts, WallChat, Places and StoreMisc.
// Its starting data is the one file backend-data.json in stubs/server.
package replacement.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class BackendServer {

	static final Gson JSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

	/** A call: returns the value of "result"; throws Fail for an HTTP status. */
	interface Call { Object Run(Req r) throws Exception; }

	/** A file address: gets the path parts after /api/; returns the bytes, or null for 404. */
	interface Get { Reply Run(Req r, String[] parts) throws Exception; }

	static class Fail extends RuntimeException {
		final int Status;
		Fail(int status) { super("HTTP " + status, null, false, false); Status = status; }
	}

	static class Reply {
		final String Type;
		final byte[] Data;
		final Map<String, String> Headers = new LinkedHashMap<String, String>();
		Reply(String type, byte[] data) { Type = type; Data = data; }
	}

	/** One request: its arguments, headers and the caller's account (null without a valid session). */
	static class Req {
		String SessionId = "", DeviceGuid = "", DeviceUdid = "", Prefix = "", Query = "", IcyMetaData = "";
		List<Object> Args = new ArrayList<Object>();
		Map<String, String> Me;
		int Status = 200;

		int Count() { return Args.size(); }
		Object Arg(int i) { return i < Args.size() ? Args.get(i) : null; }
		String Str(int i) { return Arg(i) == null ? null : S(Arg(i)); }
		String Text(int i) { return Arg(i) == null ? "" : S(Arg(i)).trim(); }
		long Long(int i) {
			if (Arg(i) instanceof Number) return ((Number)Arg(i)).longValue();
			try { return (long)Double.parseDouble(Text(i)); } catch (Exception e) { return 0; }
		}
		int Int(int i) { return (int)Long(i); }
		boolean Bool(int i) { return Arg(i) instanceof Boolean ? (Boolean)Arg(i) : Text(i).equalsIgnoreCase("true"); }
		@SuppressWarnings("unchecked")
		Map<String, Object> Obj(int i) { return Arg(i) instanceof Map ? (Map<String, Object>)Arg(i) : new HashMap<String, Object>(); }
		String Id() { return Me == null ? "" : Me.get("identifier"); }
		String Param(String name) {
			for (String p : Query == null ? new String[0] : Query.split("&")) {
				int eq = p.indexOf('=');
				if (eq > 0 && p.substring(0, eq).equals(name)) return URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8);
			}
			return "";
		}
	}

	private HttpServer _Http;
	private ExecutorService _Pool;
	final Map<String, Call> Calls = new HashMap<String, Call>();
	final Set<String> Open = new HashSet<String>();
	final Map<String, Get> Gets = new HashMap<String, Get>();
	final Map<String, Object> Data;
	/** Users, POIs, events and channels by identifier, each a flat string map (the stored fields). */
	final Map<String, Map<String, String>> Customers = new LinkedHashMap<String, Map<String, String>>();
	final Map<String, String> Sessions = new HashMap<String, String>();
	long NextCustomer = 100001, NextMessage = 500001;
	final Accounts Accounts;
	final WallChat Wall;
	final Places Places;
	final StoreMisc Misc;

	BackendServer(Map<String, Object> data) {
		Data = data;
		for (Map<String, Object> seed : List(data, "customers")) {
			Map<String, String> c = new LinkedHashMap<String, String>();
			for (Map.Entry<String, Object> e : seed.entrySet()) c.put(e.getKey(), S(e.getValue()));
			Customers.put(c.get("identifier"), c);
			NextCustomer = Math.max(NextCustomer, Long.parseLong(c.get("identifier")) + 1);
		}
		Accounts = new Accounts(this);
		Places = new Places(this);
		Wall = new WallChat(this);
		Misc = new StoreMisc(this);
	}

	/** Starts a server with the data file on the given port (0 = a free port). */
	public static BackendServer start(int port) {
		try {
			BackendServer s = new BackendServer(LoadData());
			s._Pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend"); t.setDaemon(true); return t; });
			s._Http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
			s._Http.createContext("/", s::Handle);
			s._Http.setExecutor(s._Pool);
			s._Http.start();
			return s;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public String apiPrefix() {
		return "http://localhost:" + _Http.getAddress().getPort() + "/api";
	}

	public void stop() {
		_Http.stop(0);
		_Pool.shutdownNow();
	}

	public static void main(String[] args) {
		BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8808);
		System.out.println("Backend server at " + s.apiPrefix());
	}

	/** The data file: system property backend.data, the classpath, or stubs/server/ under the project dir. */
	@SuppressWarnings("unchecked")
	static Map<String, Object> LoadData() throws Exception {
		String text = null;
		String path = System.getProperty("backend.data");
		if (path != null) text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
		if (text == null) {
			InputStream in = BackendServer.class.getResourceAsStream("/backend-data.json");
			if (in != null) try (InputStream i = in) { text = new String(i.readAllBytes(), StandardCharsets.UTF_8); }
		}
		// The working dir (Maven runs tests in the project dir), then the folders above the compiled classes.
		File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(), classes = null;
		try {
			classes = new File(BackendServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		} catch (Exception e) {
			// no code source under this class loader: the working dir alone
		}
		for (File d : new File[] { dir, classes }) {
			for (; text == null && d != null; d = d.getParentFile()) {
				File f = new File(d, "stubs/server/backend-data.json");
				if (f.isFile()) text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
			}
		}
		if (text == null) throw new IllegalStateException("stubs/server/backend-data.json not found");
		return (Map<String, Object>)JSON.fromJson(text, Object.class);
	}

	void On(String method, boolean open, Call call) {
		Calls.put(method, call);
		if (open) Open.add(method);
	}

	void OnGet(String first, Get get) {
		Gets.put(first, get);
	}

	private void Handle(HttpExchange x) {
		int status = 200;
		Object result = null;
		Reply reply = null;
		try {
			String path = x.getRequestURI().getPath();
			Req r = new Req();
			r.SessionId = Header(x, "X-Authentication-Id");
			r.DeviceGuid = Header(x, "X-Device-Id");
			r.DeviceUdid = Header(x, "X-Device-Udid");
			r.IcyMetaData = Header(x, "Icy-MetaData");
			r.Prefix = "http://" + (x.getRequestHeaders().getFirst("Host") != null ? x.getRequestHeaders().getFirst("Host") : "localhost:" + _Http.getAddress().getPort()) + "/api";
			r.Query = x.getRequestURI().getRawQuery();
			if (!path.startsWith("/api/")) throw new Fail(404);
			String name = path.substring(5);
			if (x.getRequestMethod().equals("GET")) {
				String[] parts = name.split("/");
				Get get = Gets.get(parts[0]);
				if (get == null) throw new Fail(404);
				synchronized (this) {
					r.Me = SessionAccount(r.SessionId);
					reply = get.Run(r, parts);
				}
				if (reply == null) throw new Fail(404);
				status = r.Status;
			} else {
				Call call = Calls.get(name);
				if (call == null) throw new Fail(404);
				byte[] body = x.getRequestBody().readAllBytes();
				Object parsed = body.length == 0 ? null : JSON.fromJson(new String(body, StandardCharsets.UTF_8), Object.class);
				if (parsed instanceof Map && ((Map<?, ?>)parsed).get("args") instanceof List) {
					r.Args.addAll((List<?>)((Map<?, ?>)parsed).get("args"));
				}
				synchronized (this) {
					r.Me = SessionAccount(r.SessionId);
					if (!Open.contains(name)) {
						if (r.Me == null) throw new Fail(401);
						if ("true".equals(r.Me.get("deactivated"))) throw new Fail(423);
					}
					if (r.Me != null) r.Me.put("lastactivity", Iso(Now()));
					result = call.Run(r);
					status = r.Status;
				}
			}
		} catch (Fail f) {
			status = f.Status;
			reply = null;
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			reply = null;
		}
		try {
			byte[] out;
			if (reply != null) {
				out = reply.Data;
				x.getResponseHeaders().set("Content-Type", reply.Type);
				for (Map.Entry<String, String> h : reply.Headers.entrySet()) x.getResponseHeaders().set(h.getKey(), h.getValue());
			} else {
				out = JsonReply(result).Data;
				x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			}
			x.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
			try (OutputStream o = x.getResponseBody()) { o.write(out); }
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			x.close();
		}
	}

	private static String Header(HttpExchange x, String name) {
		String v = x.getRequestHeaders().getFirst(name);
		return v == null ? "" : v.trim();
	}

	// ---- sessions and customers -------------------------------------------------------------

	Map<String, String> SessionAccount(String sessionId) {
		String id = Sessions.get(sessionId);
		Map<String, String> c = id == null ? null : Customers.get(id);
		return c == null || "true".equals(c.get("deleted")) ? null : c;
	}

	String NewSession(Map<String, String> c) {
		String id = UUID.randomUUID().toString().replace("-", "");
		Sessions.put(id, c.get("identifier"));
		c.put("lastactivity", Iso(Now()));
		return id;
	}

	void DropSessions(String customerId) {
		Sessions.values().removeIf(customerId::equals);
	}

	Map<String, String> NewCustomer(String type) {
		Map<String, String> c = new LinkedHashMap<String, String>();
		c.put("identifier", String.valueOf(NextCustomer++));
		c.put("customer_type", type);
		c.put("created_timestamp", String.valueOf(Now() / 1000));
		c.put("lastactivity", Iso(Now()));
		c.put("status_id", "0");
		c.put("deleted", "false");
		Customers.put(c.get("identifier"), c);
		return c;
	}

	Map<String, String> Customer(String id) {
		return id == null ? null : Customers.get(id.trim());
	}

	/** A live customer of the given type ("" = any): not deleted nor deactivated. */
	boolean Live(Map<String, String> c, String type) {
		return c != null && !"true".equals(c.get("deleted")) && !"true".equals(c.get("deactivated"))
				&& (type.equals("") || type.equals(c.get("customer_type")));
	}

	String NewMessageId() {
		return String.valueOf(NextMessage++);
	}

	// ---- helpers ----------------------------------------------------------------------------

	static long Now() {
		return System.currentTimeMillis();
	}

	/** A JSON scalar as the string the app reads: numbers without a trailing ".0". */
	static String S(Object o) {
		if (o == null) return "";
		if (o instanceof Double && (Double)o == Math.rint((Double)o) && Math.abs((Double)o) < 1e15) return String.valueOf(((Double)o).longValue());
		return o.toString();
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> List(Map<String, Object> data, String key) {
		Object o = data.get(key);
		return o instanceof List ? (List<Map<String, Object>>)o : new ArrayList<Map<String, Object>>();
	}

	/** A seed entry as a flat string map. */
	static Map<String, Object> Flat(Map<String, Object> entry) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Object> e : entry.entrySet()) m.put(e.getKey(), S(e.getValue()));
		return m;
	}

	static String Iso(long ms) {
		return Format("yyyy-MM-dd'T'HH:mm:ss'Z'").format(new Date(ms));
	}

	static SimpleDateFormat Format(String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}

	/** Milliseconds of an ISO, "yyyy-MM-dd HH:mm:ss" or "yyyy-M-d" date (UTC); -1 when it is none. */
	static long Parse(String s) {
		if (s == null || s.trim().equals("") || s.startsWith("0001")) return -1;
		for (String p : new String[] { "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" }) {
			try { return Format(p).parse(s.trim()).getTime(); } catch (Exception e) { }
		}
		return -1;
	}

	static double Number(String s) {
		try { return Double.parseDouble(s); } catch (Exception e) { return 0; }
	}

	/** Metres between two positions; -1 when one of them is unknown (0,0). */
	static double Distance(String lat1, String lng1, String lat2, String lng2) {
		double a1 = Number(lat1), o1 = Number(lng1), a2 = Number(lat2), o2 = Number(lng2);
		if ((a1 == 0 && o1 == 0) || (a2 == 0 && o2 == 0)) return -1;
		double dLat = Math.toRadians(a2 - a1), dLng = Math.toRadians(o2 - o1);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(a1)) * Math.cos(Math.toRadians(a2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371000.0 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
	}

	static double Distance(Map<String, String> a, Map<String, String> b) {
		return a == null || b == null ? -1 : Distance(a.get("geo_lat"), a.get("geo_lng"), b.get("geo_lat"), b.get("geo_lng"));
	}

	static byte[] Base64Bytes(Object o) {
		String s = o == null ? "" : o.toString();
		return s.equals("") ? null : Base64.getMimeDecoder().decode(s);
	}

	static String Hash(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static Reply JsonReply(Object result) {
		Map<String, Object> envelope = new LinkedHashMap<String, Object>();
		envelope.put("result", result);
		return new Reply("application/json; charset=utf-8", JSON.toJson(envelope).getBytes(StandardCharsets.UTF_8));
	}

	static String Csv(List<String> items) {
		return String.join(",", items);
	}

	static List<String> Ids(String csv) {
		List<String> ids = new ArrayList<String>();
		for (String s : csv == null ? new String[0] : csv.split(",")) if (!s.trim().equals("") && !ids.contains(s.trim())) ids.add(s.trim());
		return ids;
	}

	static <T> List<T> Page(List<T> list, int offset, int size) {
		int from = Math.max(0, Math.min(offset, list.size()));
		int to = size <= 0 ? list.size() : Math.min(list.size(), from + size);
		return new ArrayList<T>(list.subList(from, to));
	}

	static String Mime(byte[] data) {
		if (data.length > 3 && (data[0] & 0xff) == 0x89 && data[1] == 'P') return "image/png";
		if (data.length > 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8) return "image/jpeg";
		if (data.length > 3 && data[0] == 'R' && data[1] == 'I') return "audio/wav";
		return "application/octet-stream";
	}

	/** A plain solid-colour PNG (colour "#rrggbb"); the seed photos, stamps, banners and goodies are these. */
	public static byte[] Png(int size, String colour) {
		return Png(size, size, colour);
	}

	static byte[] Png(int width, int height, String colour) {
		try {
			int rgb = Integer.parseInt(colour.replace("#", ""), 16);
			byte[] raw = new byte[height * (1 + width * 3)];
			for (int y = 0, i = 0; y < height; y++) {
				raw[i++] = 0;
				for (int x = 0; x < width; x++) { raw[i++] = (byte)(rgb >> 16); raw[i++] = (byte)(rgb >> 8); raw[i++] = (byte)rgb; }
			}
			Deflater d = new Deflater();
			d.setInput(raw);
			d.finish();
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			while (!d.finished()) z.write(buf, 0, d.deflate(buf));
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			png.write(new byte[] { (byte)0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
			byte[] ihdr = { 0, 0, (byte)(width >> 8), (byte)width, 0, 0, (byte)(height >> 8), (byte)height, 8, 2, 0, 0, 0 };
			Chunk(png, "IHDR", ihdr);
			Chunk(png, "IDAT", z.toByteArray());
			Chunk(png, "IEND", new byte[0]);
			return png.toByteArray();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static void Chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		out.write(Int32(data.length));
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.write(Int32((int)crc.getValue()));
	}

	private static byte[] Int32(int v) {
		return new byte[] { (byte)(v >> 24), (byte)(v >> 16), (byte)(v >> 8), (byte)v };
	}
}
