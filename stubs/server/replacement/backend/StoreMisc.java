// A replacement of the app's backend server, for the tests and the start run: the store and the rest.
// Client settings with the account's subscriptions, store info, goodies, purchases (recorded only when the
// app reports one through PurchaseInApp) and free goodies (FeatureRequest, once), stamps, banners, radio
// stations with their streams and now-playing info, MOTD and pages, reports, traces, errors, crash logs.
package replacement.backend;

import replacement.backend.BackendServer.Fail;
import replacement.backend.BackendServer.Reply;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class StoreMisc {

	final BackendServer S;
	/** Customer id -> purchases and free goodies: Name (SKU), SubscribedTo, Type, ValidThru (ms), Token, Receipt. */
	final Map<String, List<Map<String, String>>> Purchases = new HashMap<String, List<Map<String, String>>>();
	final List<Map<String, String>> Reports = new ArrayList<Map<String, String>>();
	final List<Map<String, String>> Traces = new ArrayList<Map<String, String>>();
	final List<Map<String, String>> Crashlogs = new ArrayList<Map<String, String>>();
	final List<String> Errors = new ArrayList<String>();
	private final Map<String, String> _Pictures = new HashMap<String, String>();

	StoreMisc(BackendServer s) {
		S = s;
		// A station's picture is the image of its channel (the app loads it as a profile image).
		for (Map<String, Object> st : BackendServer.List(S.Data, "stations"))
			S.Accounts.Images.put(BackendServer.S(st.get("ChannelId")) + "/image/0", BackendServer.Png(256, BackendServer.S(st.get("color"))));

		S.On("GetClientSettings", false, r -> {
			Map<String, Object> settings = BackendServer.Flat(Seed("clientSettings"));
			List<Object> active = new ArrayList<Object>();
			for (Map<String, String> p : Active(r.Id())) {
				Map<String, Object> sub = new LinkedHashMap<String, Object>();
				sub.put("Name", p.get("Name"));
				sub.put("SubscribedTo", p.get("SubscribedTo"));
				sub.put("Type", p.get("Type"));
				sub.put("ValidThru", BackendServer.Iso(Long.parseLong(p.get("ValidThru"))));
				active.add(sub);
			}
			settings.put("ActiveSubscriptions", active);
			return settings;
		});
		S.On("StoreInfo", false, r -> BackendServer.Flat(Seed("storeInfo")));
		S.On("GetGoodies", false, r -> {
			List<Object> list = new ArrayList<Object>();
			for (Map<String, Object> g : BackendServer.List(S.Data, "goodies")) {
				Map<String, Object> out = new LinkedHashMap<String, Object>();
				for (String k : new String[] { "CategoryId", "Title", "Description", "InternalRequest", "RequestCode", "AdditionalInfo", "Button" }) out.put(k, BackendServer.S(g.get(k)));
				out.put("Picture", Picture(BackendServer.S(g.get("color"))));
				out.put("Alreadyown", Owns(r.Id(), BackendServer.S(g.get("RequestCode")), true) ? "Y" : "N");
				list.add(out);
			}
			return list;
		});
		S.On("PurchaseInApp", false, r -> {
			String sku = r.Text(0), json = r.Text(1);
			Map<String, Object> g = Goodie(sku);
			if (g == null || "Y".equals(g.get("InternalRequest"))) throw new Fail(404);
			Map<String, Object> purchase = new HashMap<String, Object>();
			try {
				Object parsed = BackendServer.JSON.fromJson(json.substring(json.indexOf('{')), Object.class);
				if (parsed instanceof Map) for (Map.Entry<?, ?> e : ((Map<?, ?>)parsed).entrySet()) purchase.put(e.getKey().toString(), e.getValue());
			} catch (Exception e) {
				throw new Fail(404);
			}
			if (purchase.get("productId") != null && !sku.equals(purchase.get("productId"))) throw new Fail(404);
			String token = purchase.get("purchaseToken") != null ? BackendServer.S(purchase.get("purchaseToken"))
					: purchase.get("orderId") != null ? BackendServer.S(purchase.get("orderId")) : BackendServer.Hash(json);
			Map<String, String> p = null;
			for (Map<String, String> old : Of(r.Id())) if (old.get("Token").equals(token)) p = old;
			if (p == null) p = Grant(r.Id(), g, token);
			Map<String, Object> result = new LinkedHashMap<String, Object>();
			result.put("PurchaseReceiptHash", p.get("Receipt"));
			result.put("Name", p.get("Name"));
			result.put("ValidThru", BackendServer.Iso(Long.parseLong(p.get("ValidThru"))));
			return result;
		});
		S.On("FeatureRequest", false, r -> {
			Map<String, Object> g = Goodie(r.Text(0));
			if (g == null || !"Y".equals(g.get("InternalRequest"))) throw new Fail(404);
			if (!Owns(r.Id(), r.Text(0), false)) Grant(r.Id(), g, "free-" + r.Text(0));
			return null;
		});
		S.On("RemoteVouchers", false, r -> S.Places.Seeds("vouchers"));
		S.On("GetBanners", false, r -> {
			List<Object> list = new ArrayList<Object>();
			for (Map<String, Object> b : BackendServer.List(S.Data, "banners")) {
				if (list.size() >= r.Int(0) || !("," + BackendServer.S(b.get("placements")) + ",").contains("," + r.Text(2) + ",")) continue;
				Map<String, Object> out = new LinkedHashMap<String, Object>();
				for (String k : new String[] { "BannerId", "BannerAction", "ActionInfo" }) out.put(k, BackendServer.S(b.get(k)));
				out.put("PicUrl", r.Prefix + "/banner/" + out.get("BannerId"));
				list.add(out);
			}
			return list;
		});
		S.On("GetRadiostations", true, r -> {
			List<Object> list = new ArrayList<Object>();
			for (Map<String, Object> st : BackendServer.List(S.Data, "stations")) {
				Map<String, Object> out = new LinkedHashMap<String, Object>();
				String id = BackendServer.S(st.get("ChannelId"));
				out.put("ChannelId", id);
				out.put("StationName", BackendServer.S(st.get("StationName")));
				out.put("StreamUrl", r.Prefix + "/radio/" + id);
				out.put("InfoUrl", r.Prefix + "/radio/" + id + "/info");
				list.add(out);
			}
			return list;
		});
		S.On("RadioStation", true, r -> {
			Map<String, Object> track = Playing(r.Text(0));
			if (track == null) throw new Fail(404);
			Map<String, Object> out = new LinkedHashMap<String, Object>();
			out.put("Artitst", BackendServer.S(track.get("artist")));
			out.put("Title", BackendServer.S(track.get("title")));
			out.put("CoverUrl", "");
			return out;
		});
		S.On("GetMotd", true, r -> {
			Map<String, Object> motd = Seed("motd");
			return !BackendServer.S(motd.get("on")).equals("true") ? "" : r.Prefix + "/motd/" + BackendServer.S(motd.get("id"));
		});
		S.On("PostTrace", true, r -> {
			Map<String, String> t = new LinkedHashMap<String, String>();
			t.put("customer", r.Id());
			t.put("date", r.Text(0));
			t.put("type", r.Text(1));
			t.put("name", r.Text(2));
			t.put("info", r.Text(3));
			Traces.add(t);
			return String.valueOf(Traces.size());
		});
		S.On("PostCrashlog", true, r -> {
			Map<String, String> c = new LinkedHashMap<String, String>();
			c.put("customer", r.Id());
			c.put("version", r.Text(0));
			c.put("exception", r.Text(1));
			byte[] log = BackendServer.Base64Bytes(r.Arg(2));
			c.put("log", log == null ? "" : new String(log, StandardCharsets.UTF_8));
			Crashlogs.add(c);
			return Crashlogs.size();
		});
		S.On("PostError", true, r -> {
			Errors.add(r.Id() + ": " + r.Text(0));
			return null;
		});

		// Test-only: the traces, errors and crash logs an account posted.
		S.OnGet("log", (r, parts) -> {
			List<Object> traces = new ArrayList<Object>(), errors = new ArrayList<Object>();
			for (Map<String, String> t : Traces) if (t.get("customer").equals(r.Param("id"))) traces.add(t);
			for (String e : Errors) if (e.startsWith(r.Param("id") + ": ")) errors.add(e.substring(r.Param("id").length() + 2));
			Map<String, Object> log = new LinkedHashMap<String, Object>();
			log.put("traces", traces);
			log.put("errors", errors);
			List<Object> crashlogs = new ArrayList<Object>();
			for (Map<String, String> c : Crashlogs) if (c.get("customer").equals(r.Param("id"))) crashlogs.add(c);
			log.put("crashlogs", crashlogs);
			return BackendServer.JsonReply(log);
		});
		// Server side, for a test: the reports an account made.
		S.OnGet("reports", (r, parts) -> {
			List<Object> list = new ArrayList<Object>();
			for (Map<String, String> rep : Reports) if (rep.get("by").equals(r.Param("by"))) list.add(rep);
			return BackendServer.JsonReply(list);
		});
		S.OnGet("stamps", (r, parts) -> {
			if (r.Me == null) throw new Fail(401);
			List<Object> list = new ArrayList<Object>();
			for (Map<String, Object> st : BackendServer.List(S.Data, "stamps")) {
				if (!StampAllowed(r.Id(), BackendServer.S(st.get("StampId")))) continue;
				Map<String, Object> row = Places.Row("StampId", BackendServer.S(st.get("StampId")));
				row.put("Name", BackendServer.S(st.get("Name")));
				list.add(row);
			}
			return BackendServer.JsonReply(list);
		});
		S.OnGet("stamp", (r, parts) -> {
			Map<String, Object> st = parts.length < 2 ? null : Find("stamps", "StampId", parts[1]);
			return st == null ? null : new Reply("image/png", BackendServer.Png(128, BackendServer.S(st.get("color"))));
		});
		S.OnGet("banner", (r, parts) -> {
			Map<String, Object> b = parts.length < 2 ? null : Find("banners", "BannerId", parts[1]);
			return b == null ? null : new Reply("image/png", BackendServer.Png(480, 80, BackendServer.S(b.get("color"))));
		});
		S.OnGet("radio", (r, parts) -> {
			Map<String, Object> st = parts.length < 2 ? null : Find("stations", "ChannelId", parts[1]);
			if (st == null) return null;
			Map<String, Object> track = Playing(parts[1]);
			if (parts.length < 3) {
				byte[] wav = Wav(220 + 110 * BackendServer.List(S.Data, "stations").indexOf(st), 2);
				if (!r.IcyMetaData.equals("1")) return new Reply("audio/wav", wav);
				// As a shoutcast server answers a player that asks for metadata: after every 8000 bytes of audio, the title playing.
				Reply icy = new Reply("audio/wav", Icy(wav, 8000, BackendServer.S(track.get("artist")) + " - " + BackendServer.S(track.get("title"))));
				icy.Headers.put("icy-metaint", "8000");
				return icy;
			}
			String xml = "<Response><Item><artist>" + Xml(track.get("artist")) + "</artist><song>" + Xml(track.get("title"))
					+ "</song><CountDown>" + BackendServer.S(track.get("left")) + "</CountDown><imageItems><image_400></image_400></imageItems></Item></Response>";
			return new Reply("text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
		});
		S.OnGet("motd", (r, parts) -> {
			Map<String, Object> motd = Seed("motd");
			// Test-only: motd?on=true|false switches the message of the day on or off.
			if (parts.length == 1 && r.Query != null && r.Query.startsWith("on=")) {
				motd.put("on", r.Query.substring(3));
				return new Reply("text/plain", r.Query.getBytes(StandardCharsets.UTF_8));
			}
			if (parts.length < 2 || !parts[1].equals(BackendServer.S(motd.get("id")))) return null;
			return new Reply("text/html; charset=utf-8", BackendServer.S(motd.get("html")).getBytes(StandardCharsets.UTF_8));
		});
		S.OnGet("page", (r, parts) -> {
			Object html = parts.length < 2 ? null : Seed("pages").get(parts[1]);
			return html == null ? null : new Reply("text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
		});
	}

	@SuppressWarnings("unchecked")
	Map<String, Object> Seed(String key) {
		return S.Data.get(key) instanceof Map ? (Map<String, Object>)S.Data.get(key) : new HashMap<String, Object>();
	}

	Map<String, Object> Find(String list, String key, String value) {
		for (Map<String, Object> e : BackendServer.List(S.Data, list)) if (BackendServer.S(e.get(key)).equals(value)) return e;
		return null;
	}

	Map<String, Object> Goodie(String requestCode) {
		return Find("goodies", "RequestCode", requestCode);
	}

	List<Map<String, String>> Of(String customer) {
		if (!Purchases.containsKey(customer)) Purchases.put(customer, new ArrayList<Map<String, String>>());
		return Purchases.get(customer);
	}

	List<Map<String, String>> Active(String customer) {
		List<Map<String, String>> active = new ArrayList<Map<String, String>>();
		for (Map<String, String> p : Of(customer)) if (Long.parseLong(p.get("ValidThru")) > BackendServer.Now()) active.add(p);
		return active;
	}

	/** Whether the account has the goodie (only while it is valid, if asked). */
	boolean Owns(String customer, String requestCode, boolean activeOnly) {
		for (Map<String, String> p : activeOnly ? Active(customer) : Of(customer)) if (p.get("Name").equals(requestCode)) return true;
		return false;
	}

	/** An active subscription of a Prime type (the app counts every type that contains "prime"). */
	boolean Prime(String customer) {
		for (Map<String, String> p : Active(customer)) if (p.get("Type").contains("prime")) return true;
		return false;
	}

	Map<String, String> Grant(String customer, Map<String, Object> goodie, String token) {
		Map<String, String> p = new LinkedHashMap<String, String>();
		String sku = BackendServer.S(goodie.get("RequestCode"));
		double days = goodie.get("ValidDays") == null ? 30 : BackendServer.Number(BackendServer.S(goodie.get("ValidDays")));
		p.put("Name", sku);
		p.put("SubscribedTo", BackendServer.S(goodie.get("SubscribedTo")));
		p.put("Type", BackendServer.S(goodie.get("Type")));
		p.put("ValidThru", String.valueOf(BackendServer.Now() + (long)(days * 86400000L)));
		p.put("Token", token);
		p.put("Receipt", BackendServer.Hash(customer + "|" + sku + "|" + token));
		Of(customer).add(p);
		return p;
	}

	/** A stamp of no package, or of a package (goodie) the account has. */
	boolean StampAllowed(String customer, String stampId) {
		Map<String, Object> st = Find("stamps", "StampId", stampId);
		return st != null && (BackendServer.S(st.get("package")).equals("") || Owns(customer, BackendServer.S(st.get("package")), true));
	}

	String Picture(String colour) {
		if (!_Pictures.containsKey(colour)) _Pictures.put(colour, Base64.getEncoder().encodeToString(BackendServer.Png(96, colour)));
		return _Pictures.get(colour);
	}

	void Report(String kind, String by, String target, String type, String text) {
		Map<String, String> rep = new LinkedHashMap<String, String>();
		rep.put("kind", kind);
		rep.put("by", by);
		rep.put("target", target);
		rep.put("type", type);
		rep.put("text", text);
		Reports.add(rep);
	}

	/** The station's track at this time (its playlist runs round the clock from the epoch), with "left" seconds. */
	Map<String, Object> Playing(String channelId) {
		Map<String, Object> st = Find("stations", "ChannelId", channelId);
		if (st == null) return null;
		List<Map<String, Object>> tracks = BackendServer.List(st, "playlist");
		long total = 0, at;
		for (Map<String, Object> t : tracks) total += (long)BackendServer.Number(BackendServer.S(t.get("seconds")));
		if (total <= 0) return new HashMap<String, Object>();
		at = BackendServer.Now() / 1000 % total;
		for (Map<String, Object> t : tracks) {
			long length = (long)BackendServer.Number(BackendServer.S(t.get("seconds")));
			if (at < length) {
				Map<String, Object> track = new HashMap<String, Object>(t);
				track.put("left", String.format("%02d:%02d", (length - at) / 60, (length - at) % 60));
				return track;
			}
			at -= length;
		}
		return new HashMap<String, Object>();
	}

	static String Xml(Object o) {
		return BackendServer.S(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** The audio with a metadata block ("StreamTitle='...';", its length in 16-byte units first) after every metaInt bytes. */
	static byte[] Icy(byte[] audio, int metaInt, String title) {
		byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
		byte[] meta = new byte[1 + (text.length + 15) / 16 * 16];
		meta[0] = (byte)((text.length + 15) / 16);
		System.arraycopy(text, 0, meta, 1, text.length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int at = 0; at < audio.length; at += metaInt) {
			out.write(audio, at, Math.min(metaInt, audio.length - at));
			if (at + metaInt <= audio.length) out.write(meta, 0, meta.length);
		}
		return out.toByteArray();
	}

	/** A short plain tone as 8-bit mono WAV: the stream of a station. */
	static byte[] Wav(int hz, int seconds) {
		int n = 8000 * seconds;
		ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		b.putInt(16).putShort((short)1).putShort((short)1).putInt(8000).putInt(8000).putShort((short)1).putShort((short)8);
		b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n);
		for (int i = 0; i < n; i++) b.put((byte)(128 + 40 * Math.sin(2 * Math.PI * hz * i / 8000.0)));
		return b.array();
	}
}
