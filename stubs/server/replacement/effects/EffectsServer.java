// A replacement of the photo-effects SDK's pack server (R1Net.HOST_ROOT, the setting effects.api) and of its
// offers server, for the tests and the start run (no part of the app): a small HTTP server on the JDK's
// com.sun.net.httpserver. It answers the SDK's calls from its data file stubs/server/effects-data.json: the
// application manifest (GET applications/<token>/manifest.json, all five pack arrays; the items of packs that
// are not downloaded by themselves come with the pack), pack details (GET packs/<id>.json, free packs only),
// receipts of purchased packs (POST packs/<id>/receipts with the store's purchase JSON, checked against the
// packs it sells), completed offers (GET completed_offers?userId=), log entries (GET log_entries?event=), the
// packs' showcase pages and their assets (GET assets/<name>: solid-colour PNGs, or a file beside the data).
// Test-only address: GET receipts (the receipts it has taken).
package replacement.effects;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;

import replacement.backend.BackendServer;

public class EffectsServer {

	private final File _Dir;
	private final JsonObject _Data;
	private final JsonArray _Receipts = new JsonArray();
	private HttpServer _Http;

	EffectsServer(File data) throws Exception {
		_Dir = data.getParentFile();
		_Data = new JsonParser().parse(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
	}

	/** Starts a server with the data file on the given port (0 = a free port). */
	public static EffectsServer start(int port) {
		try {
			EffectsServer s = new EffectsServer(DataFile());
			s._Http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
			s._Http.createContext("/", s::Handle);
			s._Http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "effects"); t.setDaemon(true); return t; }));
			s._Http.start();
			return s;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The address the SDK's setting effects.api takes (with its trailing slash). */
	public String root() {
		return "http://localhost:" + _Http.getAddress().getPort() + "/";
	}

	public static void main(String[] args) {
		System.out.println("Effects server at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8809).root());
	}

	/** The data file: system property effects.data, or stubs/server/effects-data.json in the working dir or above. */
	static File DataFile() {
		if (System.getProperty("effects.data") != null) return new File(System.getProperty("effects.data"));
		for (File d = new File(System.getProperty("user.dir")).getAbsoluteFile(); d != null; d = d.getParentFile()) {
			File f = new File(d, "stubs/server/effects-data.json");
			if (f.isFile()) return f;
		}
		throw new IllegalStateException("stubs/server/effects-data.json not found");
	}

	private void Handle(HttpExchange x) {
		int status = 200;
		String type = "application/json; charset=utf-8";
		byte[] out = new byte[0];
		try {
			String path = x.getRequestURI().getPath().substring(1), query = x.getRequestURI().getRawQuery();
			String root = "http://" + x.getRequestHeaders().getFirst("Host") + "/";
			String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String text = null;
			synchronized (this) {
				JsonObject manifest = _Data.getAsJsonObject("manifest");
				boolean known = _Data.get("token").getAsString().equals(Param(query, "token"));
				if (path.equals("applications/" + _Data.get("token").getAsString() + "/manifest.json")) {
					text = Manifest(manifest).toString();
				} else if (path.matches("packs/[^/]+\\.json") && known) {
					JsonObject pack = Pack(manifest, path.substring(6, path.length() - 5));
					// a paid pack only comes with a receipt
					if (pack != null && pack.get("paid").getAsBoolean()) status = 403;
					else if (pack != null) text = pack.toString();
				} else if (path.matches("packs/[^/]+/receipts") && known && x.getRequestMethod().equals("POST")) {
					JsonObject pack = Pack(manifest, path.split("/")[1]);
					JsonObject receipt = new JsonParser().parse(body).getAsJsonObject();
					if (pack == null || !Valid(pack, receipt)) status = 403;
					else {
						receipt.addProperty("pack", pack.get("product_id").getAsString());
						receipt.addProperty("device_id", Param(query, "device_id"));
						_Receipts.add(receipt);
						text = pack.toString();
					}
				} else if (path.equals("completed_offers")) {
					JsonArray offers = new JsonArray();
					for (JsonElement o : _Data.getAsJsonArray("completed_offers"))
						if (o.getAsJsonObject().get("userId").getAsString().equals(Param(query, "userId"))) offers.add(o);
					text = offers.toString();
				} else if (path.equals("log_entries")) {
					JsonObject entry = new JsonObject();
					for (String p : query == null ? new String[0] : query.split("&"))
						if (p.indexOf('=') > 0) entry.addProperty(p.substring(0, p.indexOf('=')), Param(query, p.substring(0, p.indexOf('='))));
					_Data.getAsJsonArray("log_entries").add(entry);
					text = "{}";
				} else if (path.equals("receipts")) {
					text = _Receipts.toString();
				} else if (path.startsWith("showcase/") && Pack(manifest, path.substring(9).replace(".html", "")) != null) {
					JsonObject pack = Pack(manifest, path.substring(9).replace(".html", ""));
					type = "text/html; charset=utf-8";
					out = ("<html><body><h2>" + pack.get("name").getAsString() + "</h2><p>" + pack.get("description").getAsString()
							+ "</p></body></html>").getBytes(StandardCharsets.UTF_8);
				} else if (path.startsWith("assets/") && _Data.getAsJsonObject("assets").has(path.substring(7))) {
					String asset = _Data.getAsJsonObject("assets").get(path.substring(7)).getAsString();
					type = "application/octet-stream";
					out = asset.startsWith("#") ? BackendServer.Png(128, asset) : Files.readAllBytes(new File(_Dir, asset).toPath());
				}
			}
			// the data names assets by their path on this server
			if (text != null) out = text.replace("\"assets/", "\"" + root + "assets/").getBytes(StandardCharsets.UTF_8);
			else if (out.length == 0 && status == 200) status = 404;
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
		}
		try {
			x.getResponseHeaders().set("Content-Type", type);
			x.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
			try (OutputStream o = x.getResponseBody()) { o.write(out); }
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			x.close();
		}
	}

	/** The manifest as the SDK loads it: packs that are not downloaded by themselves without their items. */
	private static JsonObject Manifest(JsonObject manifest) {
		JsonObject m = new JsonObject();
		for (java.util.Map.Entry<String, JsonElement> e : manifest.entrySet()) {
			if (!e.getValue().isJsonArray()) { m.add(e.getKey(), e.getValue()); continue; }
			JsonArray packs = new JsonArray();
			for (JsonElement p : e.getValue().getAsJsonArray()) {
				JsonObject pack = new JsonObject();
				for (java.util.Map.Entry<String, JsonElement> f : p.getAsJsonObject().entrySet())
					if (!f.getKey().equals("items") || p.getAsJsonObject().get("auto_download").getAsBoolean()) pack.add(f.getKey(), f.getValue());
				packs.add(pack);
			}
			m.add(e.getKey(), packs);
		}
		return m;
	}

	private static JsonObject Pack(JsonObject manifest, String productId) {
		for (java.util.Map.Entry<String, JsonElement> e : manifest.entrySet())
			if (e.getValue().isJsonArray())
				for (JsonElement p : e.getValue().getAsJsonArray())
					if (p.getAsJsonObject().get("product_id").getAsString().equals(productId)) return p.getAsJsonObject();
		return null;
	}

	/** A receipt counts for a paid pack it sells: its store product, purchased (state 0), with a purchase token. */
	private static boolean Valid(JsonObject pack, JsonObject receipt) {
		return pack.get("paid").getAsBoolean() && receipt.has("productId") && receipt.has("purchaseToken")
				&& receipt.get("productId").getAsString().equals(pack.get("store_id").getAsString())
				&& receipt.has("purchaseState") && receipt.get("purchaseState").getAsInt() == 0
				&& !receipt.get("purchaseToken").getAsString().equals("");
	}

	private static String Param(String query, String name) {
		for (String p : query == null ? new String[0] : query.split("&")) {
			int eq = p.indexOf('=');
			if (eq > 0 && p.substring(0, eq).equals(name)) return URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8);
		}
		return "";
	}
}
