/*
 * Wraps every backend call in typed static methods. Each public method hands its arguments to
 * Request, which encodes them with ToJson and POSTs them to APIPREFIX/name. Request then reads the
 * "result" member into an Answer. Call turns exceptions into null. Status, Number, Flag, Text, Map
 * and Rows each shape an Answer into an int, boolean, String, HashMap or list of HashMap rows, and
 * Customers and Messages turn those rows into model objects. GETs go through Get. Open adds the
 * session and device headers from CommonBase only to addresses under APIPREFIX. Only the session
 * methods let exceptions through.
 */
package com.fenvebex.common;

import android.content.SharedPreferences;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Backend calls. Each call is POST {APIPREFIX}/{name} with the body {"args":[...]} (the Java
 * arguments in order) and answers {"result": ...}; the HTTP status is the call's status code.
 * Files and other addresses are plain GETs. Every call except SessionInit logs its errors and
 * returns null, false, -1 or an empty list instead of throwing.
 */
@SuppressWarnings("unchecked")
public class NearoxApi {

	private static final String TAG = "NearoxApi";

	/**
	 * One answer: the HTTP status and the raw "result" value (JSONObject, JSONArray, String,
	 * Number, Boolean or null).
	 */
	private static class Answer {
		/**
		 * Request sets this from getResponseCode before it returns any Answer.
		 */
		int Status = -1;
		/**
		 * Stays null when the body is empty, does not start with "{", or has no "result" member. A
		 * JSON null result arrives as JSONObject.NULL, not as null.
		 */
		Object Result = null;

		/**
		 * Any 2xx counts, so 200 and 204 are both success and 304 is not.
		 */
		boolean Ok() {
			return Status >= 200 && Status < 300;
		}
	}

	// ---------------------------------------------------------------- session, registration, account

	/**
	 * With (null, null) the stored credentials are used: the Facebook id and token when the
	 * account is a Facebook account, else e-mail and password; without any "421" is returned.
	 */
	public static String SessionInit(String email, String password) throws Exception {
		// Stored credentials are read only when both arguments are null. If just one is null, it
		// is sent as a JSON null.
		if (email == null && password == null) {
			SharedPreferences prefs = CommonBase.AppSettings;
			// The SessionInit_Facebook call is chosen only when the fb_account flag is set and a
			// stored id exists. The stored token may still be an empty string.
			if (prefs.getBoolean("fb_account", false) && !prefs.getString("nearoxFacebookId", "").equals(""))
				return Session("SessionInit_Facebook", prefs.getString("nearoxFacebookId", ""), prefs.getString("nearoxFacebookToken", ""));
			email = prefs.getString("nearoxEmail", "");
			password = prefs.getString("nearoxPassword", "");
			// "421" is returned without any request, in the same text form Session gives for a
			// non-200 status, so callers handle both alike.
			if (email.equals("") || password.equals(""))
				return "421";
		}
		// Credentials passed in are used as given and are not stored here.
		return Session("SessionInit", email, password);
	}

	/**
	 * Logs in the account bound to this device (device headers only).
	 */
	public static String SessionInit() throws Exception {
		// Sends {"args":[]}, so the account is identified only by the headers Open adds.
		return Session("SessionInit");
	}

	public static String SessionInit_Facebook(String facebookId, String facebookToken) {
		try {
			// Unlike SessionInit, this overload logs a failed request and returns null instead of
			// throwing.
			return Session("SessionInit_Facebook", facebookId, facebookToken);
		} catch (Exception e) {
			CommonBase.DebugLog(TAG, e);
		}
		return null;
	}

	/**
	 * The new customer id. Register takes every positive value for an id, so a refusal comes back
	 * as -2 (415, e-mail in use), -1 (409, nickname taken) or the negated status.
	 */
	public static int Register(String email, String password) {
		Answer a = Call("Register", email, password);
		if (a == null)
			return -1;
		// The refusal statuses are checked before Ok, so each one maps to its fixed code rather
		// than to its negated status. For example, 500 gives -500.
		if (a.Status == 415)
			return -2;
		if (a.Status == 409)
			return -1;
		if (!a.Ok())
			return -a.Status;
		try {
			// Takes a JSON number, or text that parses as one: "123" gives 123. A null or
			// non-numeric result throws here and ends as -1.
			return a.Result instanceof Number ? ((Number) a.Result).intValue() : Integer.parseInt(a.Result.toString().trim());
		} catch (Exception e) {
			CommonBase.DebugLog(TAG, e);
		}
		return -1;
	}

	/** The HTTP status, so that a refusal (409, 415) is not taken for a new customer id. */
	public static int Register(String email, String nickname, String facebookId, String facebookToken) {
		// The raw status: 200 on success, 409 or 415 on refusal, -1 when the request failed.
		return Status("Register", email, nickname, facebookId, facebookToken);
	}

	public static int PostNewProfile(String email, String nickname, String facebookId, String facebookToken, String city, String gender, String country) {
		return Status("PostNewProfile", email, nickname, facebookId, facebookToken, city, gender, country);
	}

	public static int PostNewDemoProfile(String nickname, String city, String country, String lat, String lng, String gender) {
		return Status("PostNewDemoProfile", nickname, city, country, lat, lng, gender);
	}

	public static int SendPasswordReset(String email) {
		return Status("SendPasswordReset", email);
	}

	public static int SetNickname(String nickname) {
		return Status("SetNickname", nickname);
	}

	public static boolean PostSetEmail(String email) {
		// Flag is true only on a 2xx whose result prints as "true".
		return Flag("PostSetEmail", email);
	}

	public static boolean PostSetPassword(String password) {
		return Flag("PostSetPassword", password);
	}

	/**
	 * True when the server answered the delete with success.
	 */
	public static boolean DeleteMyProfile() {
		Answer a = Call("DeleteMyProfile");
		// Only the status decides; any result body is ignored.
		return a != null && a.Ok();
	}

	public static void UpdateAPN(String registrationId) {
		// The answer, and any failure, is dropped once Call has logged it.
		Call("UpdateAPN", registrationId);
	}

	// ---------------------------------------------------------------- own profile and settings

	/**
	 * Sends CommonBase.MyProfile (its non-null public fields) as the only argument.
	 */
	public static void PostProfile() {
		try {
			// Fields sends the profile as one JSON object argument. A null MyProfile or a
			// reflection error is logged here, and nothing is sent.
			Call("PostProfile", Fields(CommonBase.MyProfile));
		} catch (Exception e) {
			CommonBase.DebugLog(TAG, e);
		}
	}

	public static int CurrentPosition(String lat, String lng, String city, String countryIso) {
		// On 2xx this is the result number; otherwise it is the HTTP status itself. A 2xx answer
		// with result 5 gives 5, and a 404 gives 404.
		return Number("CurrentPosition", lat, lng, city, countryIso);
	}

	public static boolean PostCustomerProperty(String key, String value) {
		return Flag("PostCustomerProperty", key, value);
	}

	public static boolean PostBirthday(String birthday) {
		return Flag("PostBirthday", birthday);
	}

	public static boolean PostAdditionalInfo(String info) {
		return Flag("PostAdditionalInfo", info);
	}

	public static boolean SetStatus(String statusId) {
		return Flag("SetStatus", statusId);
	}

	public static ArrayList<HashMap<String, Object>> GetStatus() {
		return Rows("GetStatus");
	}

	public static ArrayList<HashMap<String, Object>> GetInterests(boolean all) {
		return Rows("GetInterests", all);
	}

	public static HashMap<String, Object> GetSettings() {
		return Map("GetSettings");
	}

	public static void PostSettings(String key, String value) {
		Call("PostSettings", key, value);
	}

	public static void PushBlackout(String start, String stop) {
		Call("PushBlackout", start, stop);
	}

	public static HashMap<String, Object> GetClientSettings() {
		return Map("GetClientSettings");
	}

	public static HashMap<String, Object> StoreInfo() {
		return Map("StoreInfo");
	}

	public static void PostProfileImage(String type, String position, byte[] data) {
		// Request sends the byte[] as a Base64 string.
		Call("PostProfileImage", type, position, data);
	}

	public static void PostProfileImage(String identifier, String type, String position, byte[] data) {
		Call("PostProfileImage", identifier, type, position, data);
	}

	public static void DeleteProfileImage(String type, String position) {
		Call("DeleteProfileImage", type, position);
	}

	/**
	 * A null position goes out as a JSON null, so the argument keeps its place in the array.
	 */
	public static void PostUpdateProfilePayloadPics(Integer oldPosition, Integer newPosition) {
		Call("PostUpdateProfilePayloadPics", oldPosition, newPosition);
	}

	public static HashMap<String, Object> GetProfileAuthenticityStatus(String profileId) {
		return Map("GetProfileAuthenticityStatus", profileId);
	}

	public static HashMap<String, Object> GetProfileAuthenticitiystatus(String profileId) {
		// Makes the same GetProfileAuthenticityStatus call.
		return GetProfileAuthenticityStatus(profileId);
	}

	// ---------------------------------------------------------------- profiles, lists, flags

	/**
	 * FenvebexCustomer items; null asks for the own profile, a CSV for those profiles.
	 */
	public static ArrayList ExtendedProfile(String identifiers) {
		// Null becomes a JSON null argument. Customers returns null when the call or its status
		// fails.
		return Customers("ExtendedProfile", identifiers);
	}

	/**
	 * HashMap items; null asks for the own profile.
	 */
	public static ArrayList Profile(String identifiers) {
		// Rows keeps only the object elements of the result array.
		return Rows("Profile", identifiers);
	}

	/**
	 * The nearby list ("user") carries the proximity filter the app keeps as a last argument.
	 */
	public static ArrayList<FenvebexCustomer> ProximityProfiles(int size, int offset, String listMode, String search, String termId, boolean includeUnauthentic) {
		// Comparing the literal to listMode also handles a null listMode, which takes the shorter
		// argument list.
		if ("user".equals(listMode))
			return Customers("ProximityProfiles", size, offset, listMode, search, termId, includeUnauthentic, ProximityFilter());
		return Customers("ProximityProfiles", size, offset, listMode, search, termId, includeUnauthentic);
	}

	/**
	 * The active tab (pref ACTIVE_PROXIMITY_FILTER), the online-only switch (pref
	 * ACTIVE_PROXIMITY_FILTER_ONLYONLINE, by default "Y" at position ranking "2", as CommunityUsers
	 * shows it), the custom filter of NearoxSync.GetFilter() and the position the list is seen from.
	 */
	private static JSONObject ProximityFilter() {
		// Exceptions below are caught after the put calls that already ran, so a failure keeps the
		// keys set before it.
		JSONObject filter = new JSONObject();
		try {
			HashMap location = CommonBase.GetLocation(false);
			// Used only when the online preference is unset. It is "Y" only when the location's
			// ranking is the string "2", and "N" when there is no location.
			String online = location != null && "2".equals(location.get("ranking")) ? "Y" : "N";
			filter.put("filter", CommonBase.AppSettings.getString("ACTIVE_PROXIMITY_FILTER", CommonBase.DefaultProximityFilter));
			filter.put("onlyonline", CommonBase.AppSettings.getString("ACTIVE_PROXIMITY_FILTER_ONLYONLINE", online));
			// Whatever GetFilter returns is wrapped in a new JSONObject. If that throws, "filter"
			// and "onlyonline" are still sent.
			filter.put("custom", new JSONObject(CommonBase.CurrentSync.GetFilter()));
			// Without a location the object has no geo keys at all, rather than null ones.
			if (location != null) {
				filter.put("geo_lat", location.get("geo_lat"));
				filter.put("geo_lng", location.get("geo_lng"));
			}
		} catch (Exception e) {
			CommonBase.DebugLog(TAG, e);
		}
		return filter;
	}

	public static ArrayList<FenvebexCustomer> ProximityProfiles(int size, int offset, String listMode, String search, String termId, boolean includeUnauthentic, long arg6, String arg7, String arg8, String lat, String lng, boolean nosort) {
		// All thirteen arguments go through in order. The long and the booleans are encoded as a
		// JSON number and booleans.
		return Customers("ProximityProfiles", size, offset, listMode, search, termId, includeUnauthentic, arg6, arg7, arg8, lat, lng, nosort);
	}

	public static ArrayList<FenvebexCustomer> Recommendations(String type) {
		return Customers("Recommendations", type);
	}

	public static ArrayList<FenvebexCustomer> PublicChannels(int start, int size) {
		return Customers("PublicChannels", start, size);
	}

	public static ArrayList<FenvebexCustomer> PublicChannels(int start, int size, String categoryId) {
		return Customers("PublicChannels", start, size, categoryId);
	}

	public static ArrayList<HashMap<String, Object>> GetCategories() {
		return Rows("GetCategories");
	}

	public static ArrayList<HashMap<String, Object>> GetCategories(String type) {
		return Rows("GetCategories", type);
	}

	/**
	 * The result object as it came, e.g. {"statuses":[...]}.
	 */
	public static JSONObject GetCustomerOnlineStatuses(String identifiers) {
		Answer a = Call("GetCustomerOnlineStatuses", identifiers);
		// A result that is not a JSON object gives null even on 2xx.
		return a != null && a.Ok() && a.Result instanceof JSONObject ? (JSONObject) a.Result : null;
	}

	public static ArrayList<HashMap<String, Object>> GetFlagProfiles(String flag) {
		return Rows("GetFlagProfiles", flag);
	}

	public static void FlagProfile(String profileId, String flag, String value) {
		Call("FlagProfile", profileId, flag, value);
	}

	public static void FlagProfile(String profileId, String flag, String reportType, String text) {
		// Both overloads use the call name FlagProfile. The server tells them apart only by how
		// many arguments there are, three or four.
		Call("FlagProfile", profileId, flag, reportType, text);
	}

	public static void DeleteFlagProfile(String profileId, String flag) {
		Call("DeleteFlagProfile", profileId, flag);
	}

	// ---------------------------------------------------------------- chat

	/**
	 * Success only on 200, with message_id and created (epoch seconds) from the result; null when
	 * the request itself fails.
	 */
	public static PostMessageResult PostMessage(NearoxMessage message) {
		try {
			// The message's non-null public fields form one JSON object argument.
			Answer a = Call("PostMessage", Fields(message));
			if (a != null)
				return new PostMessageResult(a.Status, a.Status == 200 ? (HashMap<String, Object>) FromJson(a.Result) : null);
		} catch (Exception e) {
			CommonBase.DebugLog(TAG, e);
		}
		return null;
	}

	/**
	 * HashMap items, newest first.
	 */
	public static ArrayList MessagesFull(boolean received, boolean both, String sinceId, String identifiers) {
		return Rows("MessagesFull", received, both, sinceId, identifiers);
	}

	public static String MessagesFullIds(boolean received, boolean both, String sinceId, String identifiers) {
		// Text turns the result into a string. A JSON null or an error status gives null.
		return Text("MessagesFullIds", received, both, sinceId, identifiers);
	}

	public static ArrayList MessageStatus() {
		return Rows("MessageStatus");
	}

	public static ArrayList MessageStatus(String identifiers) {
		return Rows("MessageStatus", identifiers);
	}

	public static void PostMessageReceived(String messageId) {
		Call("PostMessageReceived", messageId);
	}

	public static void DeleteMessage(String messageId) {
		Call("DeleteMessage", messageId);
	}

	public static void DeleteMessages(String identifiers) {
		Call("DeleteMessages", identifiers);
	}

	public static DownloadResult GetMessageAttachment(String messageId, String kind) {
		// The parts are inserted as given. Because the address starts with APIPREFIX, Open adds
		// the session headers.
		return Get(CommonBase.APIPREFIX + "/attachment/" + messageId + "/" + kind);
	}

	public static DownloadResult DownloadProfileImage(String type, int position, String customerId) {
		// The path order differs from the parameter order: ("t", 2, "99") gives
		// APIPREFIX/image/99/t/2.
		return Get(CommonBase.APIPREFIX + "/image/" + customerId + "/" + type + "/" + position);
	}

	public static InputStream DownloadProfileImageToStream(String type, int position, String customerId) {
		// Stream gives null unless the status is exactly 200, even when another 2xx carried data.
		return Stream(DownloadProfileImage(type, position, customerId));
	}

	// ---------------------------------------------------------------- public wall

	public static ArrayList<FenvebexMessage> PublicWallMessages(int size, String olderThanId, String newerThanId, String arg3, boolean local, boolean myWall) {
		// Messages returns null on failure; only GetPublicMessages below turns that into an empty
		// list.
		return Messages("PublicWallMessages", size, olderThanId, newerThanId, arg3, local, myWall);
	}

	public static ArrayList<FenvebexMessage> PublicWallMessages(String mode, int size, String messageId, String newerThanId) {
		return Messages("PublicWallMessages", mode, size, messageId, newerThanId);
	}

	public static ArrayList<FenvebexMessage> MyWallMessages(int size, String arg1, String newerThanId) {
		return Messages("MyWallMessages", size, arg1, newerThanId);
	}

	public static ArrayList<FenvebexMessage> PublicWallComments(int size, String messageId, String olderThanId) {
		return Messages("PublicWallComments", size, messageId, olderThanId);
	}

	/**
	 * Never null.
	 */
	public static ArrayList<FenvebexRefreshMessage> PublicWallMessagesRefresh(String identifiers) {
		ArrayList<FenvebexRefreshMessage> list = new ArrayList<FenvebexRefreshMessage>();
		// Rows returns null on failure, and then the empty list created above is returned.
		ArrayList<HashMap<String, Object>> rows = Rows("PublicWallMessagesRefresh", identifiers);
		if (rows != null) {
			for (HashMap<String, Object> row : rows) {
				FenvebexRefreshMessage m = new FenvebexRefreshMessage();
				// Str prints each value as text; a missing key leaves the field null.
				m.identifier = Str(row, "identifier");
				m.topcount = Str(row, "topcount");
				m.followcount = Str(row, "followcount");
				m.comment_count = Str(row, "comment_count");
				m.ilike = Str(row, "ilike");
				m.deleted = Str(row, "deleted");
				m.ifollow = Str(row, "ifollow");
				m.reported = Str(row, "reported");
				m.reportType = Str(row, "reportType");
				m.checkedIn = Str(row, "checkedIn");
				m.checkedOut = Str(row, "checkedOut");
				list.add(m);
			}
		}
		return list;
	}

	/**
	 * Never null.
	 */
	public static ArrayList<FenvebexMessage> GetPublicMessages(String kind, String profileId, String limit, String beforeId, boolean arg4, boolean reload) {
		ArrayList<FenvebexMessage> list = Messages("GetPublicMessages", kind, profileId, limit, beforeId, arg4, reload);
		// Replaces the null that Messages gives on failure.
		return list != null ? list : new ArrayList<FenvebexMessage>();
	}

	public static void FlagMessage(String messageId, String flag, String value) {
		Call("FlagMessage", messageId, flag, value);
	}

	public static void DeleteFlagMessage(String messageId, String flag) {
		Call("DeleteFlagMessage", messageId, flag);
	}

	public static ArrayList<HashMap<String, Object>> GetMessageFlagProfiles(String flag, String messageId) {
		return Rows("GetMessageFlagProfiles", flag, messageId);
	}

	// ---------------------------------------------------------------- POIs, check-ins, visitors, RankMe, galleries

	public static void CheckLocation(String poiId, String mode, String time) {
		Call("CheckLocation", poiId, mode, time);
	}

	public static ArrayList<HashMap<String, Object>> PostLocation(String street, String city, String country, String lat, String lng, String locale, String name, String url, String categoryId) {
		// Unlike most Post calls, this one returns the result rows.
		return Rows("PostLocation", street, city, country, lat, lng, locale, name, url, categoryId);
	}

	public static ArrayList<HashMap<String, Object>> PostEvent(String street, String city, String country, String lat, String lng, String locale, String name, String url, String locationName, Integer year, Integer month, Integer day, Integer hour, Integer minute) {
		// Null Integer parts go out as JSON nulls in their places.
		return Rows("PostEvent", street, city, country, lat, lng, locale, name, url, locationName, year, month, day, hour, minute);
	}

	public static ArrayList<HashMap<String, Object>> GetCheckins(String poiId, String limit, String offset) {
		return Rows("GetCheckins", poiId, limit, offset);
	}

	public static ArrayList GetPublicCheckins(int profileId, int limit) {
		// The int arguments go out as JSON numbers. The String overload below sends a single text
		// argument under the same call name.
		return Rows("GetPublicCheckins", profileId, limit);
	}

	public static ArrayList<HashMap<String, Object>> GetPublicCheckins(String nextUrl) {
		return Rows("GetPublicCheckins", nextUrl);
	}

	public static void PostVisitors(String profileId) {
		Call("PostVisitors", profileId);
	}

	public static ArrayList<HashMap<String, Object>> GetVisitors(String profileId) {
		return Rows("GetVisitors", profileId);
	}

	public static void DeleteVisitors() {
		Call("DeleteVisitors");
	}

	public static ArrayList<HashMap<String, Object>> GetLatestProfilePics(String limit, String offset) {
		return Rows("GetLatestProfilePics", limit, offset);
	}

	public static ArrayList GetProfilePicsRanking(String limit, String offset) {
		return Rows("GetProfilePicsRanking", limit, offset);
	}

	public static boolean PostRankMeScore(String profileId, String position, String score) {
		// True only when the result prints as "true".
		return Flag("PostRankMeScore", profileId, position, score);
	}

	public static ArrayList<HashMap<String, Object>> ProximityGalleries(int offset, int size) {
		return Rows("ProximityGalleries", offset, size);
	}

	public static void PostReportImage(String imageId) {
		Call("PostReportImage", imageId);
	}

	public static void PostMarkFace(String imageId) {
		Call("PostMarkFace", imageId);
	}

	public static void PostClearFace(String imageId) {
		Call("PostClearFace", imageId);
	}

	// ---------------------------------------------------------------- banners, goodies, radio, misc

	public static ArrayList<HashMap<String, Object>> GetBanners(int count, String arg1, String placement) {
		return Rows("GetBanners", count, arg1, placement);
	}

	public static ArrayList<HashMap<String, Object>> GetGoodies() {
		return Rows("GetGoodies");
	}

	public static HashMap<String, Object> PurchaseInApp(String sku, String purchase) {
		// Map returns null unless the 2xx result is a JSON object.
		return Map("PurchaseInApp", sku, purchase);
	}

	public static void FeatureRequest(String feature) {
		Call("FeatureRequest", feature);
	}

	public static ArrayList<HashMap<String, Object>> RemoteVouchers() {
		return Rows("RemoteVouchers");
	}

	public static ArrayList<HashMap<String, Object>> GetRadiostations() {
		return Rows("GetRadiostations");
	}

	/**
	 * The result object as it came: Artitst, Title, CoverUrl.
	 */
	public static JSONObject RadioStation(String channelId) {
		Answer a = Call("RadioStation", channelId);
		// Non-object results and error statuses give null.
		return a != null && a.Ok() && a.Result instanceof JSONObject ? (JSONObject) a.Result : null;
	}

	public static String GetMotd() {
		return Text("GetMotd");
	}

	public static String PostTrace(Date created, String type, String name, String info, boolean debugLog) {
		// The Date goes out as a UTC text stamp; see ToJson.
		return Text("PostTrace", created, type, name, info, debugLog);
	}

	public static int PostCrashlog(String appVersion, String exception, File crashlog) {
		// The file is read whole and sent as Base64. A missing file throws inside Request, and the
		// result is -1.
		return Number("PostCrashlog", appVersion, exception, crashlog);
	}

	public static void PostError(String line) {
		Call("PostError", line);
	}

	/**
	 * Plain GET; ResponseCode -1 and no Data when the request fails.
	 */
	public static DownloadResult DownloadWebData(String url) {
		// Get logs its own failures, so this never throws.
		return Get(url);
	}

	/**
	 * GET into a new temporary file; null unless the answer is 200.
	 */
	public static File DownloadWebDataToFile(String url) {
		try {
			// Get never returns null, so d can be read at once.
			DownloadResult d = Get(url);
			// Only exactly 200 writes a file; another 2xx with data gives null.
			if (d.ResponseCode == 200 && d.Data != null) {
				File file = CommonBase.GetTempFile();
				FileOutputStream out = new FileOutputStream(file);
				out.write(d.Data);
				out.close();
				return file;
			}
		} catch (Exception e) {
			CommonBase.DebugLog(TAG, e);
		}
		return null;
	}

	public static InputStream DownloadWebDataToStream(String url) {
		return Stream(Get(url));
	}

	// ---------------------------------------------------------------- request helpers

	/**
	 * The one request: POST {APIPREFIX}/{method} with {"args":[...]} and the session and device
	 * headers; reads {"result": ...} also from error answers.
	 */
	private static Answer Request(String method, Object... args) throws Exception {
		// Each argument is converted by ToJson and keeps its place, so the server reads the
		// arguments by position.
		JSONArray list = new JSONArray();
		for (Object arg : args)
			list.put(ToJson(arg));
		JSONObject body = new JSONObject();
		body.put("args", list);
		// Open adds the session and device headers here, because this address starts with
		// APIPREFIX.
		HttpURLConnection con = Open(CommonBase.APIPREFIX + "/" + method);
		try {
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = con.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			Answer a = new Answer();
			// getResponseCode sends the request and waits for the answer, within the timeouts Open
			// set.
			a.Status = con.getResponseCode();
			// Statuses of 400 and above carry their body on the error stream. That stream can be
			// null, which is read as empty text.
			InputStream in = a.Status >= 400 ? con.getErrorStream() : con.getInputStream();
			String text = in != null ? new String(ReadAll(in), "UTF-8").trim() : "";
			// Only a body that starts with "{" is parsed, so plain text or an array leaves Result
			// null. Malformed JSON throws out of Request.
			if (text.startsWith("{"))
				a.Result = new JSONObject(text).opt("result");
			return a;
		} finally {
			// Disconnecting in finally releases the connection even when writing or parsing threw.
			con.disconnect();
		}
	}

	/**
	 * GET of any address; the session and device headers go only to APIPREFIX. Data only on 2xx.
	 */
	private static DownloadResult Get(String url) {
		try {
			HttpURLConnection con = Open(url);
			try {
				int status = con.getResponseCode();
				// The body is read only on 2xx. A 404 gives (null, 404), and any exception gives
				// (null, -1) below.
				byte[] data = status >= 200 && status < 300 ? ReadAll(con.getInputStream()) : null;
				return new DownloadResult(data, status);
			} finally {
				con.disconnect();
			}
		} catch (Exception e) {
			CommonBase.DebugLog(TAG, e);
		}
		return new DownloadResult(null, -1);
	}

	private static HttpURLConnection Open(String url) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		// The connect timeout is 15 seconds and the read timeout 60. A timeout surfaces as an
		// exception, which the callers above catch.
		con.setConnectTimeout(15000);
		con.setReadTimeout(60000);
		// The identity headers go only to backend addresses, so other hosts fetched through Get
		// never get the session id.
		if (CommonBase.APIPREFIX != null && url.startsWith(CommonBase.APIPREFIX)) {
			String session = CommonBase.CurrentSession != null ? CommonBase.CurrentSession.SessionId() : null;
			// Without a session the header is still sent, with an empty value.
			con.setRequestProperty("X-Authentication-Id", session != null ? session : "");
			con.setRequestProperty("X-Device-Id", CommonBase.DeviceGUID != null ? CommonBase.DeviceGUID : "");
			con.setRequestProperty("X-Device-Udid", CommonBase.DeviceUDID != null ? CommonBase.DeviceUDID : "");
		}
		return con;
	}

	/**
	 * Session id on 200, else the status as text ("421", ...). Throws, so that NearoxSession sees
	 * an UnknownHostException.
	 */
	private static String Session(String method, Object... args) throws Exception {
		Answer a = Request(method, args);
		// A 401 gives "401". A 200 whose result is not a string gives "200". Exceptions from
		// Request are not caught here.
		return a.Status == 200 && a.Result instanceof String ? (String) a.Result : String.valueOf(a.Status);
	}

	/**
	 * Request that logs its failure and gives null.
	 */
	private static Answer Call(String method, Object... args) {
		try {
			return Request(method, args);
		} catch (Exception e) {
			CommonBase.DebugLog(TAG, e);
		}
		return null;
	}

	/**
	 * The HTTP status, -1 on failure.
	 */
	private static int Status(String method, Object... args) {
		Answer a = Call(method, args);
		// Any status, error or not, is returned as is. Only a failed request gives -1.
		return a != null ? a.Status : -1;
	}

	/**
	 * The result number on 2xx, else the HTTP status; -1 on failure.
	 */
	private static int Number(String method, Object... args) {
		Answer a = Call(method, args);
		if (a == null)
			return -1;
		if (!a.Ok())
			return a.Status;
		try {
			// A number, or numeric text such as "7", gives its int. A null result throws and ends
			// as -1.
			return a.Result instanceof Number ? ((Number) a.Result).intValue() : Integer.parseInt(a.Result.toString().trim());
		} catch (Exception e) {
			CommonBase.DebugLog(TAG, e);
		}
		return -1;
	}

	private static boolean Flag(String method, Object... args) {
		Answer a = Call(method, args);
		// String.valueOf makes Boolean.TRUE "true", while "TRUE" or 1 would give false.
		return a != null && a.Ok() && "true".equals(String.valueOf(a.Result));
	}

	private static String Text(String method, Object... args) {
		Answer a = Call(method, args);
		// Numbers and objects come back as their text: 42 gives "42", and an object gives its JSON
		// text.
		return a != null && a.Ok() && a.Result != null && a.Result != JSONObject.NULL ? a.Result.toString() : null;
	}

	private static HashMap<String, Object> Map(String method, Object... args) {
		try {
			Answer a = Call(method, args);
			// Non-object results, even on 2xx, fall through to null.
			if (a != null && a.Ok() && a.Result instanceof JSONObject)
				return (HashMap<String, Object>) FromJson(a.Result);
		} catch (Exception e) {
			CommonBase.DebugLog(TAG, e);
		}
		return null;
	}

	/**
	 * The result array as HashMap rows; null on failure or an error status.
	 */
	private static ArrayList<HashMap<String, Object>> Rows(String method, Object... args) {
		try {
			Answer a = Call(method, args);
			if (a != null && a.Ok() && a.Result instanceof JSONArray) {
				ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
				// Elements that are not objects, such as numbers, strings, nested arrays and JSON
				// nulls, are skipped.
				for (Object row : (ArrayList<Object>) FromJson(a.Result))
					if (row instanceof HashMap)
						rows.add((HashMap<String, Object>) row);
				// An empty result array gives an empty list, not null.
				return rows;
			}
		} catch (Exception e) {
			CommonBase.DebugLog(TAG, e);
		}
		return null;
	}

	/**
	 * Rows as customers. The HashMap constructor skips city, so it is set here before Update
	 * works out distance and status texts.
	 */
	private static ArrayList<FenvebexCustomer> Customers(String method, Object... args) {
		ArrayList<HashMap<String, Object>> rows = Rows(method, args);
		if (rows == null)
			return null;
		// The rows are gathered in a wrapper, so that UpdateUsers runs once over the whole list
		// after every city is set.
		FenvebexCustomerWrapper wrapper = new FenvebexCustomerWrapper();
		wrapper.users = new ArrayList<FenvebexCustomer>();
		for (HashMap<String, Object> row : rows)
			wrapper.users.add(Customer(row));
		wrapper.UpdateUsers();
		return wrapper.users;
	}

	private static FenvebexCustomer Customer(HashMap<String, Object> row) {
		FenvebexCustomer c = new FenvebexCustomer(row);
		// This overwrites city even when the row has none, which leaves it null.
		c.city = Str(row, "city");
		return c;
	}

	/**
	 * Rows as wall messages (the rows hold no nulls, see FromJson); a nested "profile" gets its
	 * city and Update as customers do.
	 */
	private static ArrayList<FenvebexMessage> Messages(String method, Object... args) {
		ArrayList<HashMap<String, Object>> rows = Rows(method, args);
		if (rows == null)
			return null;
		ArrayList<FenvebexMessage> list = new ArrayList<FenvebexMessage>();
		for (HashMap<String, Object> row : rows) {
			FenvebexMessage m = new FenvebexMessage(row);
			// Only a profile that arrived as an object gets its city. Update runs after the city
			// is set, so it sees the value.
			if (m.Profile != null && row.get("profile") instanceof HashMap) {
				m.Profile.city = Str((HashMap<String, Object>) row.get("profile"), "city");
				m.Profile.Update();
			}
			list.add(m);
		}
		return list;
	}

	private static String Str(HashMap<String, Object> row, String key) {
		Object value = row.get(key);
		return value != null ? value.toString() : null;
	}

	private static InputStream Stream(DownloadResult d) {
		// Exactly 200 with data gives a stream; anything else gives null.
		return d.ResponseCode == 200 && d.Data != null ? new ByteArrayInputStream(d.Data) : null;
	}

	private static byte[] ReadAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		// Reads until read returns -1 (or 0), then closes the input itself, so callers must not
		// reuse the stream.
		while ((n = in.read(buffer)) > 0)
			out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}

	/**
	 * Argument encoding: null, strings, numbers and booleans as they are; byte[] and File content
	 * as Base64; Date as yyyy-MM-dd'T'HH:mm:ss'Z' in UTC; JSONObject (from Fields) as it is.
	 */
	private static Object ToJson(Object value) throws Exception {
		// JSONObject.NULL keeps the argument's place in the array, where a plain null would not.
		if (value == null)
			return JSONObject.NULL;
		if (value instanceof byte[])
			return Base64.encodeToString((byte[]) value, Base64.NO_WRAP);
		if (value instanceof File)
			return Base64.encodeToString(ReadAll(new FileInputStream((File) value)), Base64.NO_WRAP);
		if (value instanceof Date) {
			// Locale.US and UTC give a fixed text form: the Date at epoch 0 becomes
			// "1970-01-01T00:00:00Z".
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			return format.format((Date) value);
		}
		// Other values, such as JSONObject, JSONArray and numbers, are put into the array as they
		// are.
		return value;
	}

	/**
	 * An object's public fields under their Java names: strings, numbers, booleans, byte[] as
	 * Base64; null and other fields left out.
	 */
	private static JSONObject Fields(Object object) throws Exception {
		JSONObject json = new JSONObject();
		// getFields lists the public fields, inherited ones included. Fields that are not public
		// are never sent.
		for (Field field : object.getClass().getFields()) {
			Object value = field.get(object);
			// Static fields and null values are skipped, so a null field is left out rather than
			// sent as a JSON null.
			if (Modifier.isStatic(field.getModifiers()) || value == null)
				continue;
			if (value instanceof byte[])
				json.put(field.getName(), ToJson(value));
			else if (value instanceof String || value instanceof Number || value instanceof Boolean)
				json.put(field.getName(), value);
		}
		return json;
	}

	/**
	 * JSON to Java: objects to HashMap, arrays to ArrayList; JSON null members are dropped, as
	 * FenvebexMessage(HashMap) fails on a present null.
	 */
	private static Object FromJson(Object value) throws Exception {
		if (value instanceof JSONObject) {
			JSONObject json = (JSONObject) value;
			HashMap<String, Object> map = new HashMap<String, Object>();
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Object item = json.get(key);
				// A member holding JSON null is left out of the map, so a later get on that key
				// returns null and containsKey is false.
				if (item != JSONObject.NULL)
					map.put(key, FromJson(item));
			}
			return map;
		}
		if (value instanceof JSONArray) {
			JSONArray json = (JSONArray) value;
			ArrayList<Object> list = new ArrayList<Object>();
			// Array elements are converted in order. A JSON null element becomes a Java null and
			// stays in the list.
			for (int i = 0; i < json.length(); i++)
				list.add(FromJson(json.get(i)));
			return list;
		}
		// Scalars such as String, Number and Boolean pass through unchanged. Only JSONObject.NULL
		// becomes null.
		return value == JSONObject.NULL ? null : value;
	}
}
