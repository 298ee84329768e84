// A replacement of the app's backend server, for the tests and the start run: places and lists. Proximity
// lists with distances, recommendations, channels, categories, interests and statuses, the profile flags
// (follow, block, directory, top, known, matching), visitors, POIs, events and check-ins, RankMe pictures
// and scores, and galleries.
package replacement.backend;

import replacement.backend.BackendServer.Fail;
import replacement.backend.BackendServer.Reply;
import replacement.backend.BackendServer.Req;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Places {

	static final List<String> FLAGS = Arrays.asList("follow", "top", "known", "block", "directory", "matching");
	/** How many of its visitors an account without Prime sees; "new" members joined within NEW_DAYS. */
	static final int VISITOR_LIMIT = 5, NEW_DAYS = 14;
	/** POI categories with a list mode of their own; the other POIs are "poi". */
	static final Map<String, String> POI_MODES = new HashMap<String, String>();
	static {
		POI_MODES.put("events", "5");
		POI_MODES.put("specials", "10");
		POI_MODES.put("offers", "11");
	}

	final BackendServer S;
	/** "from|to|flag" -> value ("" when the app sent none). */
	final Map<String, String> Flags = new LinkedHashMap<String, String>();
	/** "visitor|visited" -> time of the last visit, oldest first. */
	final Map<String, Long> Visits = new LinkedHashMap<String, Long>();
	/** POI id -> the users checked in there now. */
	final Map<String, List<String>> CheckIns = new HashMap<String, List<String>>();
	/** Every check-in: ICustomer, poi, time. */
	final List<Map<String, String>> CheckinLog = new ArrayList<Map<String, String>>();
	/** "rater|profile|position" -> score 0..3. */
	final Map<String, Integer> Ratings = new LinkedHashMap<String, Integer>();
	/** "imageId|customer": the gallery photos members marked as showing themselves. */
	final Set<String> Faces = new HashSet<String>();

	Places(BackendServer s) {
		S = s;
		for (Map<String, Object> f : BackendServer.List(S.Data, "flags")) {
			Flags.put(f.get("from") + "|" + f.get("to") + "|" + f.get("flag"), BackendServer.S(f.get("value")));
		}
		for (Map<String, Object> f : BackendServer.List(S.Data, "ratings")) {
			Ratings.put(f.get("rater") + "|" + f.get("profile") + "|" + BackendServer.S(f.get("position")), (int)BackendServer.Number(BackendServer.S(f.get("score"))));
		}
		for (Map<String, Object> f : BackendServer.List(S.Data, "checkins")) CheckIn(BackendServer.S(f.get("customer")), BackendServer.S(f.get("poi")));

		S.On("ProximityProfiles", false, r -> {
			String mode = r.Text(2), search = r.Text(3).toLowerCase(), term = r.Text(4).equals("") ? r.Id() : r.Text(4), me = r.Id();
			// nosort (11) asks for the server's own order, which for the places around a point is the nearest first.
			boolean unauthentic = r.Bool(5), around = r.Count() >= 12, sort = true;
			// The nearby list ("user") comes with the app's proximity filter and the position it is seen from.
			Map<String, Object> filter = r.Count() == 7 ? r.Obj(6) : null;
			Map<String, String> from = r.Me;
			if (around && !r.Text(9).equals("")) {
				from = new HashMap<String, String>();
				from.put("geo_lat", r.Text(9));
				from.put("geo_lng", r.Text(10));
			} else if (filter != null && filter.get("geo_lat") != null) {
				from = new HashMap<String, String>();
				from.put("geo_lat", BackendServer.S(filter.get("geo_lat")));
				from.put("geo_lng", BackendServer.S(filter.get("geo_lng")));
			}
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			if (mode.equals("visitors") || mode.equals("visits")) {
				list = Visited(me, mode.equals("visitors"));
				// Without Prime an account sees only its latest visitors.
				if (mode.equals("visitors") && !S.Misc.Prime(me)) list = BackendServer.Page(list, 0, VISITOR_LIMIT);
				sort = false;
			} else {
				for (Map<String, String> c : S.Customers.values()) if (Fits(mode, c, me, term) && (filter == null || Filtered(filter, c, me))) list.add(c);
			}
			if (mode.equals("highlight")) {
				list.sort(Comparator.comparingInt((Map<String, String> c) -> -Count(c.get("identifier"), "top"))
						.thenComparingDouble(c -> -BackendServer.Number(AverageTop(c.get("identifier")))));
				sort = false;
			}
			list.removeIf(c -> Hidden(me, c.get("identifier"))
					|| (!unauthentic && "user".equals(c.get("customer_type")) && Level(c) < 10)
					|| (!search.equals("") && !c.get("nickname").toLowerCase().contains(search)));
			if (sort) Sort(list, from);
			List<Object> views = Views(r, BackendServer.Page(list, r.Int(1), r.Int(0)));
			// "visits" rows carry the time of my own visit to that member
			if (mode.equals("visits")) for (Object o : views) {
				Map<String, Object> v = (Map<String, Object>)o;
				String at = LastVisit(me, BackendServer.S(v.get("identifier")));
				v.put("lastVisit", at);
				v.put("last_visited", at);
			}
			return views;
		});
		S.On("Recommendations", false, r -> {
			boolean poi = r.Text(0).equals("poi");
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			for (Map<String, String> c : S.Customers.values()) {
				if (poi ? S.Live(c, "poi") : S.Live(c, "user") && c != r.Me && !Has(r.Id(), c.get("identifier"), "follow") && !Hidden(r.Id(), c.get("identifier"))) list.add(c);
			}
			Sort(list, r.Me);
			return Views(r, BackendServer.Page(list, 0, poi ? 3 : 7));
		});
		S.On("PublicChannels", false, r -> {
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			for (Map<String, String> c : S.Customers.values()) {
				if (S.Live(c, "channel") && (r.Count() < 3 || r.Text(2).equals("") || r.Text(2).equals(c.get("category_id")))) list.add(c);
			}
			return Views(r, BackendServer.Page(list, r.Int(0), r.Int(1)));
		});
		S.On("GetCategories", false, r -> {
			List<Object> list = new ArrayList<Object>();
			for (Map<String, Object> c : BackendServer.List(S.Data, "categories")) {
				if (r.Text(0).equals("") || r.Text(0).equals(c.get("type"))) list.add(BackendServer.Flat(c));
			}
			return list;
		});
		S.On("GetStatus", false, r -> Seeds("statuses"));
		S.On("GetInterests", false, r -> Seeds("interests"));
		S.On("GetFlagProfiles", false, r -> {
			List<Object> list = new ArrayList<Object>();
			for (String key : Flags.keySet()) {
				String[] k = key.split("\\|");
				if (k[0].equals(r.Id()) && k[2].equals(r.Text(0))) list.add(Row("profile_id", k[1]));
			}
			return list;
		});
		S.On("FlagProfile", false, r -> {
			if (r.Text(1).equals("report")) {
				S.Misc.Report("profile", r.Id(), r.Text(0), r.Text(2), r.Text(3));
				return null;
			}
			if (S.Customer(r.Text(0)) == null || !FLAGS.contains(r.Text(1))) throw new Fail(404);
			Flags.put(r.Id() + "|" + r.Text(0) + "|" + r.Text(1), r.Text(2));
			return null;
		});
		S.On("DeleteFlagProfile", false, r -> {
			Flags.remove(r.Id() + "|" + r.Text(0) + "|" + r.Text(1));
			return null;
		});
		S.On("CheckLocation", false, r -> {
			Map<String, String> poi = S.Customer(r.Text(0));
			if (r.Text(1).equals("checkin")) {
				if (!S.Live(poi, "poi")) throw new Fail(404);
				CheckIn(r.Id(), r.Text(0));
				S.Wall.AddEntry(r.Me, "checkin", poi);
			} else if (r.Text(1).equals("checkout")) {
				for (Map.Entry<String, List<String>> e : CheckIns.entrySet()) {
					if (poi == null || e.getKey().equals(r.Text(0))) e.getValue().remove(r.Id());
				}
			} else {
				throw new Fail(404);
			}
			return null;
		});
		S.On("PostLocation", false, r -> {
			Map<String, String> poi = NewPoi(r, r.Text(8));
			S.Wall.AddEntry(r.Me, "poicreation", poi);
			return Views(r, Arrays.asList(poi));
		});
		S.On("PostEvent", false, r -> {
			Map<String, String> poi = NewPoi(r, "5");
			java.util.Calendar start = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
			start.clear();
			start.set(r.Int(9), r.Int(10) - 1, r.Int(11), r.Int(12), r.Int(13));
			String at = BackendServer.Format("yyyy-MM-dd'T'HH:mm:ss").format(start.getTime());
			poi.put("birthday", at);
			poi.put("eventDateStart", at);
			poi.put("locationName", r.Text(8));
			S.Wall.AddEntry(r.Me, "eventadd", poi);
			return Views(r, Arrays.asList(poi));
		});
		S.On("GetCheckins", false, r -> {
			List<Object> list = new ArrayList<Object>();
			for (String id : BackendServer.Page(CheckedIn(r.Text(0)), r.Int(2), r.Int(1))) list.add(Row("ICustomer", id));
			return list;
		});
		S.On("GetPublicCheckins", false, r -> {
			String id = r.Text(0), url = r.Text(0);
			int offset = 0, limit = r.Int(1);
			if (r.Count() < 2) {
				Matcher m = Pattern.compile("id=(\\d+)").matcher(url);
				id = m.find() ? m.group(1) : r.Id();
				m = Pattern.compile("offset=(\\d+)").matcher(url);
				offset = m.find() ? Integer.parseInt(m.group(1)) : 0;
				m = Pattern.compile("limit=(\\d+)").matcher(url);
				limit = m.find() ? Integer.parseInt(m.group(1)) : 10;
			}
			List<Object> list = new ArrayList<Object>();
			for (int i = CheckinLog.size() - 1; i >= 0; i--) {
				Map<String, String> c = CheckinLog.get(i), poi = S.Customer(c.get("poi"));
				if (!c.get("ICustomer").equals(id) || poi == null) continue;
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				row.put("ICustomer", id);
				row.put("locationId", poi.get("identifier"));
				row.put("identifier", poi.get("identifier"));
				row.put("name", poi.get("nickname"));
				row.put("category_id", poi.get("category_id"));
				row.put("geo_lat", poi.get("geo_lat"));
				row.put("geo_lng", poi.get("geo_lng"));
				row.put("created_at", c.get("time"));
				list.add(row);
			}
			return BackendServer.Page(list, offset, limit);
		});
		S.On("PostVisitors", false, r -> {
			if (S.Customer(r.Text(0)) == null) throw new Fail(404);
			// A visit counts only while the visitor shows itself as visitor (setting settingShowVisitors).
			if (!r.Text(0).equals(r.Id()) && !"false".equals(S.Accounts.SettingsOf(r.Id()).get("settingShowVisitors"))) {
				Visits.remove(r.Id() + "|" + r.Text(0));
				Visits.put(r.Id() + "|" + r.Text(0), BackendServer.Now());
			}
			return null;
		});
		S.On("GetVisitors", false, r -> {
			List<Object> list = new ArrayList<Object>();
			for (Map<String, String> c : Visited(r.Id(), true)) {
				Map<String, Object> row = Row("ICustomer", c.get("identifier"));
				row.put("Visited", LastVisit(c.get("identifier"), r.Id()));
				list.add(row);
			}
			return list;
		});
		S.On("DeleteVisitors", false, r -> {
			Visits.keySet().removeIf(k -> k.endsWith("|" + r.Id()));
			return null;
		});
		S.On("GetLatestProfilePics", false, r -> {
			List<Map<String, Object>> pics = Pictures(r.Id(), true);
			pics.sort(Comparator.comparingLong((Map<String, Object> p) -> -(Long)p.get("at")));
			for (Map<String, Object> p : pics) p.remove("at");
			return BackendServer.Page(pics, r.Int(1), r.Int(0));
		});
		S.On("GetProfilePicsRanking", false, r -> {
			List<Map<String, Object>> pics = Pictures(r.Id(), false);
			pics.removeIf(p -> { p.remove("at"); return BackendServer.Number((String)p.get("Score")) <= 0; });
			pics.sort(Comparator.comparingDouble((Map<String, Object> p) -> -BackendServer.Number((String)p.get("Score"))));
			for (int i = 0; i < pics.size(); i++) pics.get(i).put("Position", String.valueOf(i + 1));
			return BackendServer.Page(pics, r.Int(1), r.Int(0));
		});
		S.On("PostRankMeScore", false, r -> {
			int score = r.Int(2);
			String picture = r.Text(0) + "/image/" + r.Int(1);
			if (score < 0 || score > 3 || !S.Accounts.Images.containsKey(picture) || r.Text(0).equals(r.Id())) return false;
			Ratings.put(r.Id() + "|" + r.Text(0) + "|" + r.Int(1), score);
			return true;
		});
		// Photo galleries of places, nearest first; their pages hand GalleryWebViewer its nearox:// commands.
		S.On("ProximityGalleries", false, r -> {
			List<Map<String, Object>> galleries = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> g : BackendServer.List(S.Data, "galleries")) if (S.Live(Place(g), "")) galleries.add(g);
			galleries.sort(Comparator.comparingDouble(g -> BackendServer.Distance(r.Me, Place(g)) < 0 ? Double.MAX_VALUE : BackendServer.Distance(r.Me, Place(g))));
			List<Object> list = new ArrayList<Object>();
			for (Map<String, Object> g : galleries) {
				Map<String, Object> row = Row("galleryId", BackendServer.S(g.get("galleryId")));
				row.put("galleryName", BackendServer.S(g.get("galleryName")));
				row.put("galleryCover", r.Prefix + "/gallery/" + row.get("galleryId") + "/image/0");
				row.put("galleryRecordDate", BackendServer.Iso(BackendServer.Now() - (long)BackendServer.Number(BackendServer.S(g.get("minutesAgo"))) * 60000));
				row.put("nickname", Place(g).get("nickname"));
				row.put("userid", Place(g).get("identifier"));
				row.put("identifier", Place(g).get("identifier"));
				list.add(row);
			}
			return BackendServer.Page(list, r.Int(0), r.Int(1));
		});
		for (String kind : new String[] { "PostReportImage", "PostMarkFace", "PostClearFace" }) {
			S.On(kind, false, r -> {
				S.Misc.Report(kind, r.Id(), r.Text(0), "", "");
				if (kind.equals("PostMarkFace")) Faces.add(r.Text(0) + "|" + r.Id());
				if (kind.equals("PostClearFace")) Faces.remove(r.Text(0) + "|" + r.Id());
				return null;
			});
		}
		// {api}/gallery/{id}/image/{n}: a photo; {api}/gallery/Mobile/Gallery?id={id} and {api}/gallery/gallery/{id}: the page.
		S.OnGet("gallery", (r, parts) -> {
			if (parts.length == 4 && parts[2].equals("image")) {
				List<Object> images = Images(Gallery(parts[1]));
				int n = (int)BackendServer.Number(parts[3]);
				return n < 0 || n >= images.size() ? null : new Reply("image/png", BackendServer.Png(320, BackendServer.S(images.get(n))));
			}
			Map<String, Object> g = Gallery(parts.length == 3 && parts[1].equals("gallery") ? parts[2] : r.Param("id"));
			if (g == null) return null;
			String id = BackendServer.S(g.get("galleryId"));
			StringBuilder html = new StringBuilder("<html><body><h1>" + StoreMisc.Xml(g.get("galleryName")) + "</h1>");
			for (int i = 0; i < Images(g).size(); i++) {
				String image = r.Prefix + "/gallery/" + id + "/image/" + i, imageId = id + "-" + i;
				boolean marked = Faces.contains(imageId + "|" + r.Id());
				html.append("<p><img src=\"" + image + "\"><br><a href=\"nearox://SaveImage/" + image + "\">Save</a> <a href=\"nearox://ReportImage/" + imageId + "\">Report</a>");
				if (r.Me != null) html.append(" <a href=\"nearox://" + (marked ? "ClearFace/" : "MarkFace/") + imageId + "\">" + (marked ? "Not me" : "That's me") + "</a>");
				html.append("</p>");
			}
			return new Reply("text/html; charset=utf-8", html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
		});
	}

	// ---- lists ------------------------------------------------------------------------------

	boolean Fits(String mode, Map<String, String> c, String me, String term) {
		String id = c.get("identifier");
		switch (mode) {
			case "user": return S.Live(c, "user") && !id.equals(me);
			case "highlight": return S.Live(c, "user") && !id.equals(me) && Count(id, "top") > 0;
			case "follow": return S.Live(c, "") && Has(id, term, "follow");
			case "matching": return S.Live(c, "user") && !id.equals(me) && Matching(me, id).equals("9");
			case "channels": return S.Live(c, "channel");
			case "poi": return S.Live(c, "poi") && !POI_MODES.containsValue(c.get("category_id"));
			default: return POI_MODES.containsKey(mode) && S.Live(c, "poi") && POI_MODES.get(mode).equals(c.get("category_id"));
		}
	}

	/**
	 * The nearby list's tab and filter as the app sends them: filter all|online|follow|followers|new|matching|custom,
	 * onlyonline Y|N (active in the last 10 minutes; not for custom) and the custom fields (age_, height_, weight_
	 * from/to, gender, status, onlywithpic, onlyonline = active in the last 24 hours, interests = all of a CSV).
	 */
	@SuppressWarnings("unchecked")
	boolean Filtered(Map<String, Object> filter, Map<String, String> c, String me) {
		String id = c.get("identifier"), tab = BackendServer.S(filter.get("filter"));
		long idle = BackendServer.Now() - BackendServer.Parse(c.get("lastactivity"));
		if (!tab.equals("custom") && "Y".equals(BackendServer.S(filter.get("onlyonline"))) && idle >= 600000L) return false;
		switch (tab) {
			case "online": return idle < 600000L;
			case "follow": case "flags": return Has(me, id, "follow");
			case "followers": return Has(id, me, "follow");
			case "new": return BackendServer.Now() / 1000 - (long)BackendServer.Number(c.get("created_timestamp")) < NEW_DAYS * 86400L;
			case "matching": return Matching(me, id).equals("9");
			case "custom": break;
			default: return true;
		}
		Map<String, Object> f = filter.get("custom") instanceof Map ? (Map<String, Object>)filter.get("custom") : new HashMap<String, Object>();
		String[][] ranges = { { "age", Accounts.Age(c.get("birthday")) }, { "height", c.get("height") }, { "weight", c.get("weight") } };
		for (String[] range : ranges) {
			if (f.get(range[0] + "_from") == null) continue;
			double v = BackendServer.Number(range[1]);
			if (range[1] == null || range[1].equals("") || v < BackendServer.Number(BackendServer.S(f.get(range[0] + "_from"))) || v > BackendServer.Number(BackendServer.S(f.get(range[0] + "_to")))) return false;
		}
		if (f.get("gender") != null && !BackendServer.S(f.get("gender")).equals(c.get("gender"))) return false;
		if (f.get("status") != null && !BackendServer.S(f.get("status")).equals(c.get("status_id"))) return false;
		if ("Y".equals(BackendServer.S(f.get("onlywithpic"))) && S.Accounts.Slots(id).isEmpty()) return false;
		if ("Y".equals(BackendServer.S(f.get("onlyonline"))) && idle >= 86400000L) return false;
		List<String> interests = BackendServer.Ids(c.get("interests"));
		for (String interest : BackendServer.Ids(BackendServer.S(f.get("interests")))) if (!interests.contains(interest)) return false;
		return true;
	}

	/** Nearest first from the given position; customers without a position last. */
	static void Sort(List<Map<String, String>> list, Map<String, String> from) {
		list.sort(Comparator.comparingDouble(c -> {
			double d = BackendServer.Distance(from, c);
			return d < 0 ? Double.MAX_VALUE : d;
		}));
	}

	List<Object> Views(Req r, List<Map<String, String>> list) {
		List<Object> views = new ArrayList<Object>();
		for (Map<String, String> c : list) views.add(S.Accounts.View(r.Me, c));
		return views;
	}

	Map<String, Object> Gallery(String id) {
		for (Map<String, Object> g : BackendServer.List(S.Data, "galleries")) if (BackendServer.S(g.get("galleryId")).equals(id)) return g;
		return null;
	}

	Map<String, String> Place(Map<String, Object> gallery) {
		return S.Customer(BackendServer.S(gallery.get("identifier")));
	}

	@SuppressWarnings("unchecked")
	static List<Object> Images(Map<String, Object> gallery) {
		return gallery != null && gallery.get("images") instanceof List ? (List<Object>)gallery.get("images") : new ArrayList<Object>();
	}

	List<Object> Seeds(String key) {
		List<Object> list = new ArrayList<Object>();
		for (Map<String, Object> e : BackendServer.List(S.Data, key)) list.add(BackendServer.Flat(e));
		return list;
	}

	static Map<String, Object> Row(String key, String value) {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		row.put(key, value);
		return row;
	}

	Map<String, String> NewPoi(Req r, String category) {
		if (r.Text(6).equals("")) throw new Fail(404);
		Map<String, String> poi = S.NewCustomer("poi");
		String[] keys = { "street", "city", "country", "geo_lat", "geo_lng", "mainLanguage", "nickname", "info_url" };
		for (int i = 0; i < keys.length; i++) poi.put(keys[i], r.Text(i));
		poi.put("category_id", category);
		poi.put("createdby", r.Id());
		return poi;
	}

	// ---- flags, visits, check-ins, pictures -------------------------------------------------

	boolean Has(String from, String to, String flag) {
		return Flags.containsKey(from + "|" + to + "|" + flag);
	}

	/** Blocked in either direction. */
	boolean Hidden(String me, String other) {
		return Has(me, other, "block") || Has(other, me, "block");
	}

	String FlagStatus(String from, String to) {
		List<String> set = new ArrayList<String>();
		for (String f : FLAGS) if (!f.equals("matching") && Has(from, to, f)) set.add(f);
		return BackendServer.Csv(set);
	}

	/** "9" both like each other, "5" the viewer likes, "7" the other likes the viewer, else "0". */
	String Matching(String me, String id) {
		boolean mine = Has(me, id, "matching"), theirs = Has(id, me, "matching");
		return mine && theirs ? "9" : mine ? "5" : theirs ? "7" : "0";
	}

	/** How many live accounts set the flag on the customer. */
	int Count(String to, String flag) {
		int n = 0;
		for (String key : Flags.keySet()) {
			String[] k = key.split("\\|");
			if (k[1].equals(to) && k[2].equals(flag) && S.Live(S.Customer(k[0]), "")) n++;
		}
		return n;
	}

	String AverageTop(String to) {
		double sum = 0;
		int n = 0;
		for (Map.Entry<String, String> e : Flags.entrySet()) {
			String[] k = e.getKey().split("\\|");
			if (k[1].equals(to) && k[2].equals("top") && BackendServer.Number(e.getValue()) > 0) { sum += BackendServer.Number(e.getValue()); n++; }
		}
		return n == 0 ? "0" : String.format(Locale.US, "%.1f", sum / n);
	}

	int Level(Map<String, String> c) {
		return Math.max(S.Accounts.FirstLevel(c), (int)BackendServer.Number(c.get("profileauthenticitylevel")));
	}

	/** Visitors of the account (or the accounts it visited), the latest first. */
	List<Map<String, String>> Visited(String me, boolean visitors) {
		List<String> keys = new ArrayList<String>(Visits.keySet());
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		// Visits are kept in the order they happened: the later of two at the same millisecond comes first.
		java.util.Collections.reverse(keys);
		keys.sort(Comparator.comparingLong(k -> -Visits.get(k)));
		for (String key : keys) {
			String[] k = key.split("\\|");
			Map<String, String> c = S.Customer(visitors ? k[0] : k[1]);
			if ((visitors ? k[1] : k[0]).equals(me) && S.Live(c, "")) list.add(c);
		}
		return list;
	}

	String LastVisit(String from, String to) {
		Long at = Visits.get(from + "|" + to);
		return at == null ? Accounts.NEVER : BackendServer.Iso(at);
	}

	void CheckIn(String customer, String poi) {
		for (List<String> there : CheckIns.values()) there.remove(customer);
		if (!CheckIns.containsKey(poi)) CheckIns.put(poi, new ArrayList<String>());
		CheckIns.get(poi).add(customer);
		Map<String, String> c = new HashMap<String, String>();
		c.put("ICustomer", customer);
		c.put("poi", poi);
		c.put("time", BackendServer.Iso(BackendServer.Now()));
		CheckinLog.add(c);
	}

	List<String> CheckedIn(String poi) {
		List<String> ids = new ArrayList<String>();
		for (String id : CheckIns.containsKey(poi) ? CheckIns.get(poi) : new ArrayList<String>()) if (S.Live(S.Customer(id), "")) ids.add(id);
		return ids;
	}

	/** The users' pictures (slot of an "image"): ICustomer, Position (slot), Score (sum), at; unrated by me only if asked. */
	List<Map<String, Object>> Pictures(String me, boolean unratedOnly) {
		List<Map<String, Object>> pics = new ArrayList<Map<String, Object>>();
		for (Map.Entry<String, Long> e : S.Accounts.ImageTimes.entrySet()) {
			String[] k = e.getKey().split("/");
			if (!k[1].equals("image") || k[0].equals(me) || !S.Live(S.Customer(k[0]), "user") || Hidden(me, k[0])) continue;
			if (unratedOnly && Ratings.containsKey(me + "|" + k[0] + "|" + k[2])) continue;
			int score = 0;
			for (Map.Entry<String, Integer> rating : Ratings.entrySet()) if (rating.getKey().endsWith("|" + k[0] + "|" + k[2])) score += rating.getValue();
			Map<String, Object> p = Row("ICustomer", k[0]);
			p.put("Position", k[2]);
			p.put("Score", String.valueOf(score));
			p.put("at", e.getValue());
			pics.add(p);
		}
		return pics;
	}
}
