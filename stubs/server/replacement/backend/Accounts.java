// A replacement of the app's backend server, for the tests and the start run: accounts and logins (device,
// e-mail and password, Facebook id), registration, the server-side e-mail confirmation and password reset
// (their mails kept in an outbox), deactivation and deletion, own profile, settings, profile images and
// the customer objects that every profile list answers with.
package replacement.backend;

import replacement.backend.BackendServer.Fail;
import replacement.backend.BackendServer.Reply;
import replacement.backend.BackendServer.Req;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

class Accounts {

	/** Every key a customer object carries ("" where nothing is stored). */
	static final String[] FIELDS = ("identifier,userid,nickname,gender,birthday,age,country,city,street,payload,geo_lat,geo_lng,"
			+ "homebase_lat,homebase_lng,lastactivity,lastVisit,lastSeen,last_visited,last_seen,flagstatus,reverseFlagStatus,matching,"
			+ "status,status_id,customer_type,user_type,category_id,checkedInUsers,activityCount,followCount,topCount,avg_top_rating,"
			+ "profileauthenticitylevel,premiumLevel,created,created_timestamp,additionalinfo,interests,weight,height,mainLanguage,"
			+ "distance,locationName,price,ticketUrl,info_url,eventDateStart,eventDateEnd,deleted,blocked,modified,statusupdateText,"
			+ "status_updated,recentlyOnline,extendedProfile,createdby,version,linkstatus,rawstatus,userlevel").split(",");
	/** Stored keys no one else sees. */
	static final Set<String> PRIVATE = new HashSet<String>(Arrays.asList("password", "resetPassword", "facebook_token",
			"device_guid", "device_udid", "apn", "email", "facebook_id", "emailConfirmed", "deactivated", "demo", "photoColor", "minutesAgo"));
	/** What PostProfile takes over from the app's MyProfile. */
	static final String[] PROFILE_KEYS = { "city", "country", "street", "geo_lat", "geo_lng", "homebase_lat", "homebase_lng", "mainLanguage", "statusupdateText" };
	static final Set<String> PROPERTIES = new HashSet<String>(Arrays.asList("interests", "gender", "weight", "height", "mainLanguage", "statusupdateText", "additionalinfo"));
	static final String[] TYPES = { "imagethumb", "image", "imagefull" };
	static final String NEVER = "0001-01-01T00:00:00Z";

	final BackendServer S;
	/** Profile images by "id/type/position", and the epoch seconds each was stored at. */
	final Map<String, byte[]> Images = new HashMap<String, byte[]>();
	final Map<String, Long> ImageTimes = new HashMap<String, Long>();
	final Map<String, Map<String, String>> Settings = new HashMap<String, Map<String, String>>();
	/** The mails the server "sent" (confirmation, password reset): to, subject, text. */
	final List<Map<String, String>> Mails = new ArrayList<Map<String, String>>();

	Accounts(BackendServer s) {
		S = s;
		long now = BackendServer.Now();
		for (Map<String, String> c : S.Customers.values()) {
			if (!c.containsKey("deleted")) c.put("deleted", "false");
			if (!c.containsKey("created_timestamp")) c.put("created_timestamp", String.valueOf(now / 1000 - 86400L * 30));
			if (!c.containsKey("status_id")) c.put("status_id", "0");
			c.put("lastactivity", BackendServer.Iso(now - 60000L * (long)BackendServer.Number(c.get("minutesAgo"))));
			if (c.containsKey("startsInDays")) {
				String start = BackendServer.Format("yyyy-MM-dd'T'HH:mm:ss").format(now + 86400000L * (long)BackendServer.Number(c.remove("startsInDays")));
				c.put("birthday", start);
				c.put("eventDateStart", start);
			}
			if (c.containsKey("photoColor")) {
				String id = c.get("identifier");
				long at = Long.parseLong(c.get("created_timestamp"));
				StoreImage(id, "imagethumb", "0", BackendServer.Png(64, c.get("photoColor")), at);
				StoreImage(id, "image", "0", BackendServer.Png(240, c.get("photoColor")), at);
				StoreImage(id, "imagefull", "0", BackendServer.Png(480, c.get("photoColor")), at);
			}
		}

		S.On("SessionInit", true, r -> {
			if (r.Count() == 0) {
				Map<String, String> c = ByDevice(r);
				if (c == null) throw new Fail(404);
				return Login(r, c);
			}
			String name = r.Text(0), secret = r.Text(1);
			Map<String, String> c = Find("facebook_id", name);
			if (c != null && !secret.equals("")) return Login(r, c);
			c = Find("email", name);
			if (c == null || secret.equals("")) throw new Fail(421);
			if (secret.equals(c.get("resetPassword"))) {
				c.put("password", c.remove("resetPassword"));
			} else if (!secret.equals(c.get("password"))) {
				throw new Fail(421);
			}
			return Login(r, c);
		});
		S.On("SessionInit_Facebook", true, r -> {
			Map<String, String> c = Find("facebook_id", r.Text(0));
			if (c == null || r.Text(1).equals("")) throw new Fail(404);
			return Login(r, c);
		});
		S.On("Register", true, r -> {
			String email = r.Text(0).toLowerCase();
			if (!ValidEmail(email)) throw new Fail(401);
			Map<String, String> other = Find("email", email);
			if (r.Count() >= 4) {
				if (other != null) throw new Fail(415);
				Map<String, String> c = NewUser(r, r.Text(1));
				c.put("email", email);
				c.put("facebook_id", r.Text(2));
				c.put("facebook_token", r.Text(3));
				c.put("emailConfirmed", "true");
				return Long.parseLong(c.get("identifier"));
			}
			if (r.Text(1).equals("")) throw new Fail(401);
			if (other != null && other != r.Me) throw new Fail(415);
			Map<String, String> c = r.Me != null ? r.Me : NewUser(r, FreeNick(email.substring(0, email.indexOf('@'))));
			c.put("email", email);
			c.put("password", r.Text(1));
			c.put("emailConfirmed", "false");
			c.remove("demo");
			Mail(email, "Confirm your e-mail address", r.Prefix + "/confirm?email=" + email);
			return Long.parseLong(c.get("identifier"));
		});
		S.On("PostNewProfile", true, r -> {
			String email = r.Text(0).toLowerCase(), nick = r.Text(1), fbId = r.Text(2);
			Map<String, String> c = Find("email", email);
			if (c != null && (fbId.equals("") || !fbId.equals(c.get("facebook_id")))) throw new Fail(415);
			if (c == null) {
				if (!ValidEmail(email)) throw new Fail(401);
				c = NewUser(r, nick);
				c.put("email", email);
				c.put("emailConfirmed", "true");
				r.Status = 201;
			} else if (!nick.equalsIgnoreCase(c.get("nickname"))) {
				CheckNick(nick, c);
				c.put("nickname", nick);
			}
			c.put("facebook_id", fbId);
			c.put("facebook_token", r.Text(3));
			c.put("city", r.Text(4));
			if (Gender(r.Text(5))) c.put("gender", r.Text(5));
			c.put("country", r.Text(6));
			Bind(r, c);
			return null;
		});
		S.On("PostNewDemoProfile", true, r -> {
			if (r.DeviceGuid.equals("") && r.DeviceUdid.equals("")) throw new Fail(401);
			Map<String, String> c = NewUser(r, r.Text(0));
			c.put("demo", "true");
			c.put("city", r.Text(1));
			c.put("country", r.Text(2));
			c.put("geo_lat", r.Text(3));
			c.put("geo_lng", r.Text(4));
			c.put("homebase_lat", r.Text(3));
			c.put("homebase_lng", r.Text(4));
			if (Gender(r.Text(5))) c.put("gender", r.Text(5));
			r.Status = 201;
			return null;
		});
		S.On("SendPasswordReset", true, r -> {
			Map<String, String> c = Find("email", r.Text(0));
			if (c == null) throw new Fail(404);
			String temp = UUID.randomUUID().toString().substring(0, 8);
			c.put("resetPassword", temp);
			Mail(c.get("email"), "Your new password", temp);
			return null;
		});
		S.On("SetNickname", false, r -> {
			// A rename to a taken nickname answers 410, as MyProfileSettings reads it (Nickreset reads 409 and 410).
			try {
				CheckNick(r.Text(0), r.Me);
			} catch (Fail f) {
				throw f.Status == 409 ? new Fail(410) : f;
			}
			r.Me.put("nickname", r.Text(0));
			return null;
		});
		S.On("PostSetEmail", false, r -> {
			String email = r.Text(0).toLowerCase();
			Map<String, String> other = Find("email", email);
			if (!ValidEmail(email) || (other != null && other != r.Me)) return false;
			if (!email.equals(r.Me.get("email"))) {
				r.Me.put("email", email);
				r.Me.put("emailConfirmed", "false");
				Mail(email, "Confirm your e-mail address", r.Prefix + "/confirm?email=" + email);
			}
			return true;
		});
		S.On("PostSetPassword", false, r -> {
			if (r.Text(0).equals("")) return false;
			r.Me.put("password", r.Text(0));
			return true;
		});
		S.On("DeleteMyProfile", false, r -> {
			r.Me.put("deleted", "true");
			r.Me.remove("device_guid");
			r.Me.remove("device_udid");
			S.DropSessions(r.Id());
			return null;
		});
		S.On("UpdateAPN", false, r -> {
			r.Me.put("apn", r.Text(0));
			return null;
		});
		S.On("PostProfile", false, r -> {
			Map<String, Object> p = r.Obj(0);
			for (String k : PROFILE_KEYS) if (p.get(k) != null) r.Me.put(k, BackendServer.S(p.get(k)));
			return null;
		});
		S.On("CurrentPosition", false, r -> {
			r.Me.put("geo_lat", r.Text(0));
			r.Me.put("geo_lng", r.Text(1));
			if (!r.Text(2).equals("")) r.Me.put("city", r.Text(2));
			if (!r.Text(3).equals("")) r.Me.put("country", r.Text(3));
			// The ranking: 1 + the other users within 25 km.
			int ranking = 1;
			for (Map<String, String> c : S.Customers.values()) {
				double d = BackendServer.Distance(r.Me, c);
				if (c != r.Me && S.Live(c, "user") && d >= 0 && d <= 25000) ranking++;
			}
			return ranking;
		});
		S.On("PostCustomerProperty", false, r -> {
			String key = r.Text(0), value = r.Text(1);
			if (!PROPERTIES.contains(key) || (key.equals("gender") && !Gender(value))) return false;
			// the app builds its interests' CSV from an empty one as ",301"
			if (key.equals("interests")) value = BackendServer.Csv(BackendServer.Ids(value));
			r.Me.put(key, value);
			return true;
		});
		S.On("PostBirthday", false, r -> {
			if (r.Text(0).startsWith("0001")) {
				r.Me.put("birthday", "");
				return true;
			}
			try {
				long at = BackendServer.Format("yyyy-M-d").parse(r.Text(0)).getTime();
				if (at > BackendServer.Now()) return false;
				r.Me.put("birthday", BackendServer.Format("yyyy-MM-dd'T'HH:mm:ss").format(at));
				return true;
			} catch (Exception e) {
				return false;
			}
		});
		S.On("PostAdditionalInfo", false, r -> {
			r.Me.put("additionalinfo", r.Text(0));
			return true;
		});
		S.On("SetStatus", false, r -> {
			boolean known = r.Text(0).equals("0");
			for (Map<String, Object> st : BackendServer.List(S.Data, "statuses")) known |= BackendServer.S(st.get("StatusId")).equals(r.Text(0));
			if (!known) return false;
			r.Me.put("status_id", r.Text(0));
			r.Me.put("status_updated", BackendServer.Iso(BackendServer.Now()));
			return true;
		});
		S.On("GetSettings", false, r -> {
			Map<String, Object> settings = new LinkedHashMap<String, Object>(SettingsOf(r.Id()));
			// Blackout reads its switch as "1"/"0", as it writes it into the app's settings
			settings.put("settingPushBlackout", "true".equals(settings.get("settingPushBlackout")) ? "1" : "0");
			return settings;
		});
		S.On("PostSettings", false, r -> {
			Map<String, String> settings = SettingsOf(r.Id());
			if (!settings.containsKey(r.Text(0))) throw new Fail(404);
			settings.put(r.Text(0), r.Text(1).equals("1") || r.Text(1).equalsIgnoreCase("true") ? "true" : "false");
			return null;
		});
		S.On("PushBlackout", false, r -> {
			Map<String, String> settings = SettingsOf(r.Id());
			settings.put("settingPushBlackoutStart", BlackoutTime(r.Text(0)));
			settings.put("settingPushBlackoutStop", BlackoutTime(r.Text(1)));
			return null;
		});
		S.On("PostProfileImage", false, r -> {
			int at = r.Count() >= 4 ? 1 : 0;
			String id = at == 1 ? r.Text(0) : r.Id();
			Map<String, String> owner = S.Customer(id);
			if (owner == null || (owner != r.Me && !r.Id().equals(owner.get("createdby")))) throw new Fail(401);
			String type = r.Text(at), position = String.valueOf(r.Int(at + 1));
			byte[] data = BackendServer.Base64Bytes(r.Arg(at + 2));
			if (data == null || !Arrays.asList(TYPES).contains(type)) throw new Fail(404);
			long stored = BackendServer.Now() / 1000;
			// A full image also gives the image and the thumbnail of its slot; an image gives the thumbnail.
			for (int i = Arrays.asList(TYPES).indexOf(type); i >= 0; i--) StoreImage(id, TYPES[i], position, data, stored);
			return null;
		});
		S.On("DeleteProfileImage", false, r -> {
			// The position is the grid's: the n-th picture in slot order, as for PostUpdateProfilePayloadPics.
			List<Integer> positions = new ArrayList<Integer>(Slots(r.Id()).keySet());
			if (r.Int(1) < 0 || r.Int(1) >= positions.size()) return null;
			String key = r.Id() + "/" + r.Text(0) + "/" + positions.get(r.Int(1));
			Images.remove(key);
			ImageTimes.remove(key);
			return null;
		});
		S.On("PostUpdateProfilePayloadPics", false, r -> {
			MoveSlot(r.Id(), r.Int(0), r.Int(1));
			return null;
		});
		S.On("GetProfileAuthenticityStatus", false, r -> {
			Map<String, String> c = S.Customer(r.Text(0));
			if (c == null) throw new Fail(404);
			Map<String, Object> a = new LinkedHashMap<String, Object>();
			a.put("FirstLevel", String.valueOf(FirstLevel(c)));
			a.put("SecondLevel", String.valueOf((int)BackendServer.Number(c.get("profileauthenticitylevel"))));
			return a;
		});
		BackendServer.Call profiles = r -> {
			List<Object> list = new ArrayList<Object>();
			if (r.Arg(0) == null) {
				Map<String, Object> own = View(r.Me, r.Me);
				own.put("email", r.Me.containsKey("email") ? r.Me.get("email") : "");
				own.put("emailConfirmed", "true".equals(r.Me.get("emailConfirmed")) ? "true" : "false");
				own.put("facebook_id", r.Me.containsKey("facebook_id") ? r.Me.get("facebook_id") : "");
				own.put("facebook_userid", own.get("facebook_id"));
				list.add(own);
			} else {
				for (String id : BackendServer.Ids(r.Str(0))) if (S.Customer(id) != null) list.add(View(r.Me, S.Customer(id)));
			}
			return list;
		};
		S.On("ExtendedProfile", false, profiles);
		S.On("Profile", false, profiles);
		S.On("GetCustomerOnlineStatuses", false, r -> {
			List<Object> statuses = new ArrayList<Object>();
			for (String id : BackendServer.Ids(r.Str(0))) {
				Map<String, String> c = S.Customer(id);
				if (!S.Live(c, "")) continue;
				Map<String, Object> v = View(r.Me, c);
				Map<String, Object> st = new LinkedHashMap<String, Object>();
				for (String k : new String[] { "identifier", "city", "lastactivity", "geo_lat", "geo_lng", "status" }) st.put(k, v.get(k));
				statuses.add(st);
			}
			Map<String, Object> result = new LinkedHashMap<String, Object>();
			result.put("statuses", statuses);
			return result;
		});

		S.OnGet("image", (r, parts) -> {
			byte[] data = parts.length < 4 ? null : Images.get(parts[1] + "/" + parts[2] + "/" + parts[3]);
			return data == null ? null : new Reply(BackendServer.Mime(data), data);
		});
		// Server-side steps a test or the start run takes: confirm an e-mail, deactivate an account, read the mails.
		S.OnGet("confirm", (r, parts) -> {
			Map<String, String> c = Find("email", r.Param("email"));
			if (c == null) return null;
			c.put("emailConfirmed", "true");
			return BackendServer.JsonReply(true);
		});
		S.OnGet("deactivate", (r, parts) -> {
			Map<String, String> c = r.Param("id").equals("") ? Find("email", r.Param("email")) : S.Customer(r.Param("id"));
			if (c == null) return null;
			c.put("deactivated", "true");
			return BackendServer.JsonReply(true);
		});
		S.OnGet("mail", (r, parts) -> {
			List<Object> mails = new ArrayList<Object>();
			for (Map<String, String> m : Mails) if (m.get("to").equalsIgnoreCase(r.Param("email"))) mails.add(m);
			return BackendServer.JsonReply(mails);
		});
		// Test-only: the push registration an account sent (UpdateAPN).
		S.OnGet("push", (r, parts) -> {
			Map<String, String> c = S.Customer(r.Param("id"));
			return c == null ? null : BackendServer.JsonReply(c.get("apn"));
		});
	}

	// ---- accounts ---------------------------------------------------------------------------

	/** A not deleted customer whose key equals the value (case ignored); null for an empty value. */
	Map<String, String> Find(String key, String value) {
		if (value == null || value.trim().equals("")) return null;
		for (Map<String, String> c : S.Customers.values()) {
			if (!"true".equals(c.get("deleted")) && value.trim().equalsIgnoreCase(c.get(key))) return c;
		}
		return null;
	}

	Map<String, String> ByDevice(Req r) {
		for (Map<String, String> c : S.Customers.values()) {
			if ("true".equals(c.get("deleted"))) continue;
			if ((!r.DeviceGuid.equals("") && r.DeviceGuid.equals(c.get("device_guid")))
					|| (!r.DeviceUdid.equals("") && r.DeviceUdid.equals(c.get("device_udid")))) return c;
		}
		return null;
	}

	/** Binds the device to the account (taking it from any other) and opens a session. */
	String Login(Req r, Map<String, String> c) {
		if ("true".equals(c.get("deactivated"))) throw new Fail(423);
		Bind(r, c);
		return S.NewSession(c);
	}

	void Bind(Req r, Map<String, String> c) {
		if (r.DeviceGuid.equals("") && r.DeviceUdid.equals("")) return;
		for (Map<String, String> other : S.Customers.values()) {
			if (r.DeviceGuid.equals(other.get("device_guid"))) other.remove("device_guid");
			if (r.DeviceUdid.equals(other.get("device_udid"))) other.remove("device_udid");
		}
		if (!r.DeviceGuid.equals("")) c.put("device_guid", r.DeviceGuid);
		if (!r.DeviceUdid.equals("")) c.put("device_udid", r.DeviceUdid);
	}

	Map<String, String> NewUser(Req r, String nick) {
		CheckNick(nick, null);
		Map<String, String> c = S.NewCustomer("user");
		c.put("nickname", nick.trim());
		c.put("geo_lat", "0");
		c.put("geo_lng", "0");
		Bind(r, c);
		return c;
	}

	/** 414 for a nickname that cannot be one, 409 when another account has it. */
	void CheckNick(String nick, Map<String, String> self) {
		String n = nick == null ? "" : nick.trim();
		if (n.length() < 2 || n.length() > 30 || n.contains(",") || n.contains(";")) throw new Fail(414);
		for (Map<String, String> c : S.Customers.values()) {
			if (c != self && "user".equals(c.get("customer_type")) && !"true".equals(c.get("deleted")) && n.equalsIgnoreCase(c.get("nickname"))) throw new Fail(409);
		}
	}

	String FreeNick(String base) {
		String nick = base.length() < 2 ? base + "user" : base;
		for (int i = 2; Find("nickname", nick) != null; i++) nick = base + i;
		return nick;
	}

	static boolean ValidEmail(String email) {
		return email.matches("[^@\\s,;]+@[^@\\s,;]+\\.[^@\\s,;]+");
	}

	static boolean Gender(String g) {
		return g.equals("m") || g.equals("f");
	}

	void Mail(String to, String subject, String text) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		m.put("to", to);
		m.put("subject", subject);
		m.put("text", text);
		Mails.add(m);
	}

	Map<String, String> SettingsOf(String id) {
		Map<String, String> settings = Settings.get(id);
		if (settings == null) {
			settings = new LinkedHashMap<String, String>();
			for (Map.Entry<String, Object> e : BackendServer.Flat(Setting()).entrySet()) settings.put(e.getKey(), e.getValue().toString());
			Settings.put(id, settings);
		}
		return settings;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> Setting() {
		return (Map<String, Object>)S.Data.get("settings");
	}

	/** "2001-01-01 H:m:00" (as Blackout sends it) as "2001-01-01THH:mm:00Z". */
	static String BlackoutTime(String s) {
		try {
			return BackendServer.Iso(BackendServer.Format("yyyy-MM-dd H:m:s").parse(s.replace('T', ' ').replace("Z", "")).getTime());
		} catch (Exception e) {
			throw new Fail(404);
		}
	}

	/** 10 for each account that flagged the customer as known, at most 100. */
	int FirstLevel(Map<String, String> c) {
		return Math.min(100, 10 * S.Places.Count(c.get("identifier"), "known"));
	}

	// ---- images -----------------------------------------------------------------------------

	void StoreImage(String id, String type, String position, byte[] data, long at) {
		Images.put(id + "/" + type + "/" + position, data);
		ImageTimes.put(id + "/" + type + "/" + position, at);
	}

	/** Slots of a customer: position -> type -> key, in position order. */
	TreeMap<Integer, Map<String, String>> Slots(String id) {
		TreeMap<Integer, Map<String, String>> slots = new TreeMap<Integer, Map<String, String>>();
		for (String key : Images.keySet()) {
			String[] k = key.split("/");
			if (!k[0].equals(id)) continue;
			if (!slots.containsKey(Integer.parseInt(k[2]))) slots.put(Integer.parseInt(k[2]), new HashMap<String, String>());
			slots.get(Integer.parseInt(k[2])).put(k[1], key);
		}
		return slots;
	}

	/** "type,position,timestamp;" for each stored image, by position. */
	String Payload(String id) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<Integer, Map<String, String>> slot : Slots(id).entrySet()) {
			for (String type : TYPES) {
				String key = slot.getValue().get(type);
				if (key != null) sb.append(type).append(',').append(slot.getKey()).append(',').append(ImageTimes.get(key)).append(';');
			}
		}
		return sb.toString();
	}

	/**
	 * Moves the from-th picture (in slot order, as the app's grid shows them, slots left free by deletions
	 * not counted) to the place of the to-th; the pictures between shift by one.
	 */
	void MoveSlot(String id, int from, int to) {
		TreeMap<Integer, Map<String, String>> slots = Slots(id);
		List<Integer> positions = new ArrayList<Integer>(slots.keySet());
		if (from == to || from < 0 || from >= positions.size() || to < 0) return;
		List<Map<String, byte[]>> pictures = new ArrayList<Map<String, byte[]>>();
		for (Map<String, String> slot : slots.values()) {
			Map<String, byte[]> p = new HashMap<String, byte[]>();
			for (Map.Entry<String, String> e : slot.entrySet()) p.put(e.getKey(), Images.remove(e.getValue()));
			pictures.add(p);
		}
		pictures.add(Math.min(to, positions.size() - 1), pictures.remove(from));
		long now = BackendServer.Now() / 1000;
		for (int i = 0; i < positions.size(); i++) {
			for (Map.Entry<String, byte[]> e : pictures.get(i).entrySet()) {
				ImageTimes.remove(id + "/" + e.getKey() + "/" + positions.get(i));
				StoreImage(id, e.getKey(), String.valueOf(positions.get(i)), e.getValue(), now);
			}
		}
	}

	// ---- the customer object ----------------------------------------------------------------

	/** A customer as the viewer sees it: every FIELDS key as a string, with the viewer's flags and distance. */
	Map<String, Object> View(Map<String, String> viewer, Map<String, String> c) {
		Map<String, Object> v = new LinkedHashMap<String, Object>();
		for (String k : FIELDS) v.put(k, "");
		for (Map.Entry<String, String> e : c.entrySet()) if (!PRIVATE.contains(e.getKey())) v.put(e.getKey(), e.getValue());
		String id = c.get("identifier"), me = viewer == null ? "" : viewer.get("identifier");
		Places p = S.Places;
		v.put("userid", id);
		v.put("payload", Payload(id));
		if (v.get("geo_lat").equals("")) v.put("geo_lat", "0");
		if (v.get("geo_lng").equals("")) v.put("geo_lng", "0");
		v.put("age", Age(c.get("birthday")));
		// "0" is what the app reads as not set
		for (String k : new String[] { "age", "height", "weight" }) if (v.get(k).equals("")) v.put(k, "0");
		v.put("flagstatus", p.FlagStatus(me, id));
		v.put("reverseFlagStatus", p.FlagStatus(id, me));
		v.put("matching", p.Matching(me, id));
		v.put("blocked", p.Has(me, id, "block") ? "true" : "false");
		v.put("followCount", String.valueOf(p.Count(id, "follow")));
		v.put("topCount", String.valueOf(p.Count(id, "top")));
		v.put("avg_top_rating", p.AverageTop(id));
		v.put("checkedInUsers", BackendServer.Csv(p.CheckedIn(id)));
		v.put("activityCount", String.valueOf(S.Wall.Activity(id)));
		v.put("profileauthenticitylevel", String.valueOf(Math.max(FirstLevel(c), (int)BackendServer.Number(c.get("profileauthenticitylevel")))));
		double d = BackendServer.Distance(viewer, c);
		v.put("distance", d < 0 ? "" : String.valueOf(Math.round(d)));
		// when this customer last visited the viewer (the profile's "last visit" row, exact with Prime)
		v.put("last_visited", p.LastVisit(id, me));
		v.put("lastVisit", p.LastVisit(id, me));
		v.put("lastSeen", c.get("lastactivity"));
		v.put("last_seen", c.get("lastactivity"));
		boolean online = BackendServer.Now() - BackendServer.Parse(c.get("lastactivity")) < 600000L;
		v.put("status", online ? "online" : "offline");
		v.put("recentlyOnline", online ? "true" : "false");
		long created = (long)BackendServer.Number(c.get("created_timestamp"));
		v.put("created", BackendServer.Iso(created * 1000));
		if (v.get("birthday").equals("")) v.put("birthday", "poi".equals(c.get("customer_type")) ? BackendServer.Format("yyyy-MM-dd'T'HH:mm:ss").format(created * 1000) : "0001-01-01");
		return v;
	}

	static String Age(String birthday) {
		long born = BackendServer.Parse(birthday);
		if (born < 0 || born > BackendServer.Now()) return "";
		java.util.Calendar b = java.util.Calendar.getInstance(), now = java.util.Calendar.getInstance();
		b.setTimeInMillis(born);
		int age = now.get(java.util.Calendar.YEAR) - b.get(java.util.Calendar.YEAR);
		if (now.get(java.util.Calendar.DAY_OF_YEAR) < b.get(java.util.Calendar.DAY_OF_YEAR)) age--;
		return String.valueOf(age);
	}
}
