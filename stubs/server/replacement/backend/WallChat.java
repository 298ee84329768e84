// A replacement of the app's backend server, for the tests and the start run: the wall and the chat. One
// store of messages: chat messages between two accounts with their delivery state (stored, delivered to
// the recipient's device, read), their attachments, and the public wall (postings, comments, check-ins,
// new places and events) with likes and reports.
package replacement.backend;

import replacement.backend.BackendServer.Fail;
import replacement.backend.BackendServer.Reply;
import replacement.backend.BackendServer.Req;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

class WallChat {

	/** Every key a message object carries ("" where nothing is stored). */
	static final String[] FIELDS = ("identifier,sender_id,sender_name,recipient_id,topcount,comment_count,ilike,created_at,payload,"
			+ "publicUser,textPayload,htmlPayload,additionalinfo,sender_payload,nickname,message_type,category_id,deleted,duration,"
			+ "location,street,city,poi_id,is_public,distance,expiration_date,poi_name,child_id,woizz_type_id,extended_recipient_id,"
			+ "extended_recipient_type,ifollow,reported,reportType,justFetched,stampId,i_customerstatus,i_parent,checkedIn,checkedOut,"
			+ "locationId,geo_lat,geo_lng,status,favorite_position,request_message,guid,deliverydate,bubblebackgroundid,template_ids,"
			+ "hash,deeplink").split(",");
	/** NearoxMessage field -> stored key. */
	static final String[][] SENT = { { "Text", "textPayload" }, { "WoizzTypeId", "woizz_type_id" }, { "StampId", "stampId" },
			{ "Duration", "duration" }, { "Location", "location" }, { "Street", "street" }, { "City", "city" }, { "GeoLat", "geo_lat" },
			{ "GeoLng", "geo_lng" }, { "Guid", "guid" }, { "Expiration", "expiration_date" }, { "Deliverydate", "deliverydate" },
			{ "AdditionalInfo", "additionalinfo" } };
	static final double LOCAL = 50000;

	static class Msg {
		final Map<String, String> F = new LinkedHashMap<String, String>();
		final Map<String, byte[]> Files = new HashMap<String, byte[]>();
		/** Chat: 1 stored, 3 delivered to the recipient's device, 4 read (the app's "delivered": MessageStatus "3"). */
		int State = 1;
		boolean Blocked;
		final Set<String> HiddenFor = new HashSet<String>(), Likes = new LinkedHashSet<String>();
		final Map<String, String> Reports = new HashMap<String, String>();

		String Get(String key) { return F.containsKey(key) ? F.get(key) : ""; }
		long Id() { return Long.parseLong(F.get("identifier")); }
		boolean Public() { return Get("is_public").equals("1"); }
		boolean Comment() { return !Get("i_parent").equals(""); }
		boolean Deleted() { return Get("deleted").equals("true"); }
	}

	final BackendServer S;
	/** All messages by id, oldest first. */
	final Map<String, Msg> Messages = new LinkedHashMap<String, Msg>();

	WallChat(BackendServer s) {
		S = s;
		long now = BackendServer.Now();
		List<Map<String, Object>> seeds = new ArrayList<Map<String, Object>>(BackendServer.List(S.Data, "wall"));
		seeds.sort(Comparator.comparingDouble(e -> -BackendServer.Number(BackendServer.S(e.get("minutesAgo")))));
		for (Map<String, Object> e : seeds) {
			Msg m = Seed(e, null, now);
			for (Object liker : e.get("likes") instanceof List ? (List<?>)e.get("likes") : new ArrayList<Object>()) m.Likes.add(BackendServer.S(liker));
			for (Map<String, Object> c : BackendServer.List(e, "comments")) Seed(c, m, now);
		}

		S.On("PostMessage", false, r -> {
			Map<String, Object> sent = r.Obj(0);
			String type = Field(sent, "MessageType"), parentId = Field(sent, "CommentForMessage"), to = Field(sent, "RecipientId");
			boolean wall = type.equals("userposting");
			Msg parent = Messages.get(parentId);
			if (!parentId.equals("") && (parent == null || !parent.Public())) throw new Fail(404);
			if (!wall && (!S.Live(S.Customer(to), "user") || to.equals(r.Id()))) throw new Fail(404);
			if (Field(sent, "WoizzTypeId").equals("10") && !S.Misc.StampAllowed(r.Id(), Field(sent, "StampId"))) throw new Fail(404);
			Msg m = New(r.Me, BackendServer.Now());
			for (String[] k : SENT) m.F.put(k[1], Field(sent, k[0]));
			if (m.Get("woizz_type_id").equals("")) m.F.put("woizz_type_id", "1");
			m.F.put("message_type", type);
			m.F.put("recipient_id", wall && to.equals("") ? r.Id() : to);
			m.F.put("is_public", wall ? "1" : "0");
			m.F.put("publicUser", wall ? "1" : "0");
			m.F.put("i_parent", parentId);
			if (wall && !to.equals("") && !to.equals(r.Id())) {
				m.F.put("extended_recipient_id", to);
				m.F.put("extended_recipient_type", S.Customer(to) == null ? "" : S.Customer(to).get("customer_type"));
			}
			byte[] image = BackendServer.Base64Bytes(sent.get("Image")), audio = BackendServer.Base64Bytes(sent.get("Audio"));
			byte[] amr = BackendServer.Base64Bytes(sent.get("AudioAmr")), video = BackendServer.Base64Bytes(sent.get("Video"));
			List<String> payload = new ArrayList<String>();
			if (image != null) {
				m.Files.put("image", image);
				m.Files.put("imagethumb", image);
				payload.add("image,imagethumb");
			}
			if (audio != null || amr != null) {
				m.Files.put("audio", audio != null ? audio : amr);
				m.Files.put("audio_mp3", audio != null ? audio : amr);
				m.Files.put("audio_amr", amr != null ? amr : audio);
				payload.add("audio,audio_amr");
			}
			if (video != null) {
				m.Files.put("video", video);
				m.Files.put("poster_pic", BackendServer.Png(240, "#505050"));
				payload.add("video,poster_pic");
			}
			m.F.put("payload", payload.isEmpty() ? "text" : BackendServer.Csv(payload));
			m.Blocked = !wall && S.Places.Has(to, r.Id(), "block");
			Map<String, Object> result = new LinkedHashMap<String, Object>();
			result.put("message_id", m.F.get("identifier"));
			result.put("created", String.valueOf(BackendServer.Parse(m.F.get("created_at")) / 1000));
			return result;
		});
		S.On("MessagesFull", false, r -> {
			List<Object> list = new ArrayList<Object>();
			for (Msg m : Chat(r)) {
				if (m.Get("recipient_id").equals(r.Id()) && m.State < 3) m.State = 3;
				list.add(View(r.Me, m, false));
			}
			return list;
		});
		S.On("MessagesFullIds", false, r -> {
			List<String> ids = new ArrayList<String>();
			for (Msg m : Chat(r)) ids.add(m.F.get("identifier"));
			return BackendServer.Csv(ids);
		});
		S.On("MessageStatus", false, r -> {
			List<String> only = r.Count() > 0 && r.Arg(0) != null ? BackendServer.Ids(r.Str(0)) : null;
			List<Object> list = new ArrayList<Object>();
			for (Msg m : Messages.values()) {
				if (m.Public() || !m.Get("sender_id").equals(r.Id()) || (only != null && !only.contains(m.F.get("identifier")))) continue;
				Map<String, Object> row = Places.Row("Message_id", m.F.get("identifier"));
				row.put("Status", m.State >= 4 ? "3" : "1");
				list.add(row);
			}
			return list;
		});
		S.On("PostMessageReceived", false, r -> {
			Msg m = Messages.get(r.Text(0));
			if (m == null || m.Public() || !m.Get("recipient_id").equals(r.Id())) throw new Fail(404);
			m.State = 4;
			return null;
		});
		S.On("DeleteMessage", false, r -> {
			Delete(r, r.Text(0));
			return null;
		});
		S.On("DeleteMessages", false, r -> {
			for (String id : BackendServer.Ids(r.Str(0))) Delete(r, id);
			return null;
		});
		S.On("PublicWallMessages", false, r -> {
			String me = r.Id();
			List<Msg> wall = Wall(r.Me, null);
			int size;
			if (r.Count() >= 6) {
				size = r.Int(0);
				Predicate<Msg> keep = Range(r.Text(1), r.Text(2));
				if (r.Bool(4)) keep = keep.and(m -> Local(r.Me, m));
				if (r.Bool(5)) keep = keep.and(m -> m.Get("sender_id").equals(me) || m.Get("recipient_id").equals(me) || S.Places.Has(me, m.Get("sender_id"), "follow"));
				wall.removeIf(keep.negate());
			} else {
				size = r.Int(1);
				Predicate<Msg> keep = Range("", r.Text(3));
				if (r.Text(0).equals("local")) keep = keep.and(m -> Local(r.Me, m));
				Msg first = Messages.get(r.Text(2));
				if (first != null) keep = keep.and(m -> m.Id() < first.Id());
				wall.removeIf(keep.negate());
				if (first != null && !first.Deleted()) wall.add(0, first);
			}
			return Views(r, BackendServer.Page(wall, 0, size));
		});
		S.On("MyWallMessages", false, r -> {
			List<Msg> wall = Wall(r.Me, Range("", r.Text(2)).and(m -> m.Get("sender_id").equals(r.Id()) || m.Get("recipient_id").equals(r.Id())));
			return Views(r, BackendServer.Page(wall, 0, r.Int(0)));
		});
		S.On("PublicWallComments", false, r -> {
			List<Msg> list = new ArrayList<Msg>();
			for (Msg m : Newest()) {
				if (m.Get("i_parent").equals(r.Text(1)) && !m.Deleted() && Shown(r.Me, m) && Range(r.Text(2), "").test(m)) list.add(m);
			}
			return Views(r, BackendServer.Page(list, 0, r.Int(0)));
		});
		S.On("PublicWallMessagesRefresh", false, r -> {
			List<Object> list = new ArrayList<Object>();
			for (String id : BackendServer.Ids(r.Str(0))) {
				Msg m = Messages.get(id);
				Map<String, Object> row = Places.Row("identifier", id);
				if (m == null || !m.Public()) {
					row.put("deleted", "true");
				} else {
					Map<String, Object> v = View(r.Me, m, false);
					for (String k : new String[] { "comment_count", "reported", "reportType", "deleted", "ifollow", "ilike", "topcount", "checkedIn", "checkedOut" }) row.put(k, v.get(k));
					if (!Shown(r.Me, m)) row.put("deleted", "true");
					row.put("followcount", String.valueOf(S.Places.Count(m.Get("sender_id"), "follow")));
				}
				list.add(row);
			}
			return list;
		});
		S.On("GetPublicMessages", false, r -> {
			String kind = r.Text(0), profile = r.Text(1);
			List<Msg> wall = Wall(r.Me, Range(r.Text(3), "").and(m -> (m.Get("sender_id").equals(profile) || m.Get("poi_id").equals(profile)
					|| m.Get("extended_recipient_id").equals(profile)) && m.Get("message_type").equals("checkin") == kind.equals("checkin")));
			return Views(r, BackendServer.Page(wall, 0, r.Int(2)));
		});
		S.On("FlagMessage", false, r -> {
			Msg m = Wallable(r.Text(0));
			if (r.Text(1).equals("top")) m.Likes.add(r.Id());
			else if (r.Text(1).equals("report")) m.Reports.put(r.Id(), r.Text(2));
			else throw new Fail(404);
			return null;
		});
		S.On("DeleteFlagMessage", false, r -> {
			Msg m = Wallable(r.Text(0));
			if (r.Text(1).equals("top")) m.Likes.remove(r.Id());
			if (r.Text(1).equals("report")) m.Reports.remove(r.Id());
			return null;
		});
		S.On("GetMessageFlagProfiles", false, r -> {
			Msg m = Wallable(r.Text(1));
			List<Object> list = new ArrayList<Object>();
			for (String id : r.Text(0).equals("report") ? m.Reports.keySet() : m.Likes) if (S.Live(S.Customer(id), "")) list.add(Places.Row("profile_id", id));
			return list;
		});

		S.OnGet("attachment", (r, parts) -> {
			Msg m = parts.length < 3 ? null : Messages.get(parts[1]);
			if (m == null) return null;
			if (parts[2].equals("vstream")) {
				return m.Get("additionalinfo").equals("") ? null : new Reply("text/plain; charset=utf-8", m.Get("additionalinfo").getBytes(StandardCharsets.UTF_8));
			}
			byte[] data = m.Files.get(parts[2]);
			return data == null ? null : new Reply(BackendServer.Mime(data), data);
		});
	}

	// ---- store ------------------------------------------------------------------------------

	Msg New(Map<String, String> sender, long at) {
		Msg m = new Msg();
		m.F.put("identifier", S.NewMessageId());
		m.F.put("sender_id", sender.get("identifier"));
		m.F.put("created_at", BackendServer.Iso(at));
		m.F.put("deleted", "false");
		Messages.put(m.F.get("identifier"), m);
		return m;
	}

	private Msg Seed(Map<String, Object> e, Msg parent, long now) {
		Msg m = New(S.Customer(BackendServer.S(e.get("sender_id"))), now - 60000L * (long)BackendServer.Number(BackendServer.S(e.get("minutesAgo"))));
		for (Map.Entry<String, Object> f : BackendServer.Flat(e).entrySet()) {
			if (!f.getKey().equals("minutesAgo") && !f.getKey().equals("likes") && !f.getKey().equals("comments") && !f.getKey().equals("imageColor")) m.F.put(f.getKey(), f.getValue().toString());
		}
		m.F.put("is_public", "1");
		m.F.put("publicUser", "1");
		if (!m.F.containsKey("message_type")) m.F.put("message_type", "userposting");
		if (parent != null) m.F.put("i_parent", parent.F.get("identifier"));
		m.F.put("payload", "text");
		if (e.get("imageColor") != null) {
			m.Files.put("image", BackendServer.Png(480, e.get("imageColor").toString()));
			m.Files.put("imagethumb", BackendServer.Png(120, e.get("imageColor").toString()));
			m.F.put("payload", "image,imagethumb");
		}
		return m;
	}

	/** A wall entry of a place: a check-in, a new place or event. */
	void AddEntry(Map<String, String> sender, String type, Map<String, String> poi) {
		Msg m = New(sender, BackendServer.Now());
		m.F.put("message_type", type);
		m.F.put("is_public", "1");
		m.F.put("publicUser", "1");
		m.F.put("payload", "text");
		m.F.put("recipient_id", sender.get("identifier"));
		m.F.put("poi_id", poi.get("identifier"));
		m.F.put("locationId", poi.get("identifier"));
		m.F.put("poi_name", poi.get("nickname"));
		m.F.put("category_id", poi.get("category_id"));
		m.F.put("location", poi.get("nickname"));
		for (String k : new String[] { "street", "city", "geo_lat", "geo_lng" }) m.F.put(k, poi.containsKey(k) ? poi.get(k) : "");
		m.F.put("textPayload", poi.get("nickname"));
	}

	private static String Field(Map<String, Object> sent, String key) {
		return sent.get(key) == null ? "" : BackendServer.S(sent.get(key)).trim();
	}

	List<Msg> Newest() {
		List<Msg> list = new ArrayList<Msg>(Messages.values());
		java.util.Collections.reverse(list);
		return list;
	}

	boolean Expired(Msg m) {
		long until = BackendServer.Parse(m.Get("expiration_date"));
		return until > 0 && until < BackendServer.Now();
	}

	/** Not deleted or expired, from a live account the viewer has not blocked (nor been blocked by). */
	boolean Shown(Map<String, String> viewer, Msg m) {
		return !Expired(m) && S.Live(S.Customer(m.Get("sender_id")), "") && !S.Places.Hidden(viewer.get("identifier"), m.Get("sender_id"));
	}

	/** The viewer's chat messages, newest first: received (a or b), sent (b); only the idCsv ones if it is given; newer than sinceId. */
	List<Msg> Chat(Req r) {
		boolean received = r.Bool(0) || r.Bool(1), sent = r.Bool(1);
		List<String> only = r.Arg(3) == null ? null : BackendServer.Ids(r.Str(3));
		long since = (long)BackendServer.Number(r.Text(2));
		List<Msg> list = new ArrayList<Msg>();
		for (Msg m : Newest()) {
			if (m.Public() || m.HiddenFor.contains(r.Id()) || Expired(m) || m.Id() <= since) continue;
			boolean mine = m.Get("sender_id").equals(r.Id()), toMe = m.Get("recipient_id").equals(r.Id()) && !m.Blocked;
			if (only != null ? (mine || toMe) && only.contains(m.F.get("identifier")) : (mine && sent) || (toMe && received)) list.add(m);
		}
		return list;
	}

	/** Wall entries (no comments) the viewer may see, newest first, that pass the filter. */
	List<Msg> Wall(Map<String, String> viewer, Predicate<Msg> keep) {
		List<Msg> list = new ArrayList<Msg>();
		for (Msg m : Newest()) {
			if (m.Public() && !m.Comment() && !m.Deleted() && Shown(viewer, m) && (keep == null || keep.test(m))) list.add(m);
		}
		return list;
	}

	static Predicate<Msg> Range(String olderThan, String newerThan) {
		long older = (long)BackendServer.Number(olderThan), newer = (long)BackendServer.Number(newerThan);
		return m -> (older <= 0 || m.Id() < older) && m.Id() > newer;
	}

	boolean Local(Map<String, String> viewer, Msg m) {
		double d = BackendServer.Distance(viewer.get("geo_lat"), viewer.get("geo_lng"), m.Get("geo_lat"), m.Get("geo_lng"));
		if (d < 0) d = BackendServer.Distance(viewer, S.Customer(m.Get("sender_id")));
		return d >= 0 && d <= LOCAL;
	}

	Msg Wallable(String id) {
		Msg m = Messages.get(id);
		if (m == null || !m.Public()) throw new Fail(404);
		return m;
	}

	/** A wall entry is marked deleted (by its sender, the owner of the wall or of the commented entry); a chat message is hidden for the caller. */
	void Delete(Req r, String id) {
		Msg m = Messages.get(id);
		if (m == null) throw new Fail(404);
		if (m.Public()) {
			Msg parent = Messages.get(m.Get("i_parent"));
			if (!m.Get("sender_id").equals(r.Id()) && !m.Get("recipient_id").equals(r.Id()) && (parent == null || !parent.Get("sender_id").equals(r.Id()))) throw new Fail(401);
			m.F.put("deleted", "true");
		} else if (m.Get("sender_id").equals(r.Id()) || m.Get("recipient_id").equals(r.Id())) {
			m.HiddenFor.add(r.Id());
		} else {
			throw new Fail(404);
		}
	}

	/** The customer's wall entries. */
	int Activity(String id) {
		int n = 0;
		for (Msg m : Messages.values()) if (m.Public() && !m.Comment() && !m.Deleted() && m.Get("sender_id").equals(id)) n++;
		return n;
	}

	List<Object> Views(Req r, List<Msg> list) {
		List<Object> views = new ArrayList<Object>();
		for (Msg m : list) views.add(View(r.Me, m, true));
		return views;
	}

	/** A message as the viewer sees it: every FIELDS key as a string, the sender's profile under "profile" if asked. */
	Map<String, Object> View(Map<String, String> viewer, Msg m, boolean profile) {
		String me = viewer.get("identifier"), from = m.Get("sender_id");
		Map<String, String> sender = S.Customer(from);
		Map<String, Object> v = new LinkedHashMap<String, Object>();
		for (String k : FIELDS) v.put(k, "");
		v.putAll(m.F);
		v.put("sender_name", sender == null ? "" : sender.get("nickname"));
		v.put("nickname", v.get("sender_name"));
		v.put("sender_payload", S.Accounts.Payload(from));
		v.put("i_customerstatus", sender == null ? "0" : sender.get("status_id"));
		v.put("topcount", String.valueOf(m.Likes.size()));
		int comments = 0;
		for (Msg c : Messages.values()) if (c.Get("i_parent").equals(m.F.get("identifier")) && !c.Deleted()) comments++;
		v.put("comment_count", String.valueOf(comments));
		v.put("ilike", m.Likes.contains(me) ? "true" : "false");
		v.put("ifollow", S.Places.Has(me, from, "follow") ? "true" : "false");
		v.put("reported", m.Reports.containsKey(me) ? "1" : "0");
		v.put("reportType", m.Reports.containsKey(me) ? m.Reports.get(me) : "");
		v.put("justFetched", "false");
		if (v.get("poi_id").equals("")) v.put("poi_id", "0");
		boolean there = S.Places.CheckedIn(m.Get("poi_id")).contains(from);
		v.put("checkedIn", there ? "true" : "false");
		v.put("checkedOut", m.Get("message_type").equals("checkin") && !there ? "true" : "false");
		double d = BackendServer.Distance(viewer.get("geo_lat"), viewer.get("geo_lng"), m.Get("geo_lat"), m.Get("geo_lng"));
		if (d < 0) d = BackendServer.Distance(viewer, sender);
		v.put("distance", d < 0 ? "" : String.valueOf(Math.round(d)));
		if (!m.Public()) {
			boolean mine = from.equals(me);
			v.put("status", mine ? (m.State >= 4 ? "read" : "send") : (m.State >= 4 ? "" : "new"));
		}
		if (profile && sender != null) v.put("profile", S.Accounts.View(viewer, sender));
		return v;
	}
}
