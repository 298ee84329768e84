/*
 * Moves data between a remote API, reached through static calls on NearoxApi, and the app's local
 * SQLite database, reached through CommonBase.DatabaseHelper. It also fills shared static state on
 * CommonBase, such as MyProfile, ClientSettings, the wall message lists and NewMessageCount. Sync
 * runs the full refresh sequence; the wall, event and location builders merge cached lists with
 * newly fetched pages and insert banner placeholders every ProximityAdRowInterval items. Nearly
 * every method catches all exceptions, logs them through CommonBase.DebugLog and returns a
 * fallback (null, an empty collection, false or -1) instead of throwing. Many methods read
 * CommonBase.ClientSettings and CommonBase.MyProfile, so SyncSettings and SyncProfile must have
 * filled them before those methods give results.
 */
package com.fenvebex.common;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import com.fenvebex.service.AppService;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The context is the only per-instance state. Everything else lives in CommonBase statics or the
 * database, so separate instances created with different contexts still read and write the same
 * messages, contacts, filters and positions.
 */
public class NearoxSync {

	/**
	 * Used only to resolve string resources: the conversation section headers in GetConversations
	 * and the name of the synthetic current-position entry in GetPositions. A null context makes
	 * those lookups throw inside their catch blocks.
	 */
	private android.content.Context _Context = null;
	
	public NearoxSync(android.content.Context context) {
		_Context = context;
	}
	
	/**
	 * Turns an absent map entry into an empty string and anything else into its toString form.
	 * Missing keys in a server message therefore become "" in the stored row rather than being
	 * left out of the bind array.
	 */
	private String GetFieldValueOrEmpty(Object value) {
		return value == null ? "" : value.toString();
	}
	
	/**
	 * Returns up to ten messages waiting to be sent, oldest first, with any attached audio, image
	 * or video files loaded into memory. The result is an empty list when nothing is queued and
	 * null when anything in the read fails.
	 */
	public ArrayList<NearoxMessage> GetEnqueuedMessages() {
		ArrayList<NearoxMessage> enqueuedMessages = new ArrayList<NearoxMessage>();
		try {
			// Only initialises the shared timestamp when it has never been set; an existing value
			// is left alone, unlike SaveMessage, which always moves it to now.
			if (CommonBase.LastMessageReceived == null) CommonBase.LastMessageReceived = new Date(); 
			SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			// Rows keep their 'enqueued' status here, so calling again returns the same ten rows
			// until their status is changed elsewhere. The LIMIT means a backlog of 25 queued rows
			// needs at least three rounds of read-then-update to drain.
			Cursor cursor = db.rawQuery("SELECT * FROM messages WHERE status = 'enqueued' ORDER BY created_at ASC LIMIT 10;", null);
			while (cursor.moveToNext()) {
				NearoxMessage m = new NearoxMessage();
				m.City = cursor.getString(cursor.getColumnIndex("city"));
				m.CreatedAt = cursor.getString(cursor.getColumnIndex("created_at"));
				m.Duration = cursor.getString(cursor.getColumnIndex("duration"));
				m.Expiration = cursor.getString(cursor.getColumnIndex("expiration_date"));
				m.GeoLat = cursor.getString(cursor.getColumnIndex("geo_lat"));
				m.GeoLng = cursor.getString(cursor.getColumnIndex("geo_lng"));
				m.City = cursor.getString(cursor.getColumnIndex("city"));
				m.Street = cursor.getString(cursor.getColumnIndex("street"));
				m.Guid = cursor.getString(cursor.getColumnIndex("guid"));
				m.Location = cursor.getString(cursor.getColumnIndex("location"));
				m.MessageType = cursor.getString(cursor.getColumnIndex("message_type"));
				m.RecipientId = cursor.getString(cursor.getColumnIndex("recipient_id"));
				m.SenderId = cursor.getString(cursor.getColumnIndex("sender_id"));
				m.StampId = cursor.getString(cursor.getColumnIndex("stampId"));
				m.Street = cursor.getString(cursor.getColumnIndex("street"));
				m.Text = cursor.getString(cursor.getColumnIndex("textPayload"));
				m.WoizzTypeId = cursor.getString(cursor.getColumnIndex("woizz_type_id"));
				// retrycount is the only column read as an int; the other fields stay as the
				// strings SQLite returns, including coordinates and dates.
				m.RetryCount = cursor.getInt(cursor.getColumnIndex("retrycount"));
				m.CommentForMessage = cursor.getString(cursor.getColumnIndex("commentForMessage"));
				m.AdditionalInfo = cursor.getString(cursor.getColumnIndex("additionalinfo"));
				m.AudioPath = cursor.getString(cursor.getColumnIndex("local_audio"));
				m.AudioAmrPath = cursor.getString(cursor.getColumnIndex("local_audio"));
				m.VideoPath = cursor.getString(cursor.getColumnIndex("local_video"));
				m.ImagePath = cursor.getString(cursor.getColumnIndex("local_image"));
				
				// Each media path is read only when non-empty, and the whole file is loaded as
				// bytes. If any read throws, the catch below replaces the whole batch with null,
				// so one unreadable file blocks all ten messages from being returned.
				if (m.AudioPath != null && !m.AudioPath.equals("")) {
					m.Audio = CommonBase.ReadFile(new File(m.AudioPath));
				}
				if (m.ImagePath != null && !m.ImagePath.equals("")) {
					m.Image = CommonBase.ReadFile(new File(m.ImagePath));
				}
				if (m.VideoPath != null && !m.VideoPath.equals("")) {
					m.Video = CommonBase.ReadFile(new File(m.VideoPath));
				}
				
				enqueuedMessages.add(m);
			}
			cursor.close();
		} catch (Exception ex) {
			// Null marks a failed read, which callers can tell apart from an empty list meaning
			// nothing is queued.
			enqueuedMessages = null;
			CommonBase.DebugLog(null, ex);
		}
		return enqueuedMessages;
	}
	
	/**
	 * Casts every element to a map before saving it. The cast sits outside SaveMessage's own
	 * catch, so a non-map element throws to the caller. A null list is skipped quietly.
	 */
	private void SaveMessages(ArrayList messages) {
		if (messages != null) {
			for (Object oMsg : messages) {
				HashMap msg = (HashMap)oMsg;
				SaveMessage(msg);
			}
		}
	}
	
	/**
	 * Inserts one message row into the messages table unless a row with the same identifier
	 * already exists. Messages with an empty identifier are treated as locally created outgoing
	 * messages and are always inserted, even when earlier rows also have an empty identifier.
	 * Failures are logged and nothing is returned.
	 */
	public void SaveMessage(HashMap<String,Object> message) {
		String query = "", insert = "";
		try {
			// Set at the start, so the shared "last received" time moves forward even when the
			// message turns out to be a duplicate or the insert fails.
			CommonBase.LastMessageReceived = new Date(); 
			query = "SELECT id FROM messages WHERE identifier = ?;";
			// The column list, the placeholder list and the bind array below each hold 45 entries
			// in the same order: 10, 10, 7, 9 and 9 per line. Adding or removing a column means
			// changing all three in step, or values land in the wrong columns.
			insert = "INSERT INTO messages (";
			insert += "identifier, created_at, duration, geo_lat, geo_lng, location, sender_id, recipient_id, payload, street, ";
			insert += "city, status, poi_id, category_id, is_public, distance, expiration_date, poi_name, topcount, child_id, ";
			insert += "favorite_position, request_message, guid, message_type, woizz_type_id, extended_recipient_type, deliverydate, ";
			insert += "ilike, reported, reportType, publicUser, comment_count, bubblebackgroundid, template_ids, hash, deeplink, ";
			insert += "textPayload, sender_name, justFetched, stampId, local_image, local_audio, local_video, commentForMessage, additionalinfo";
			// created_at passes through SQLite's DATETIME, which normalises a parsable time string
			// to 'YYYY-MM-DD HH:MM:SS' and yields NULL for text it cannot parse. GetConversations
			// later parses that normalised form.
			insert += ") VALUES (?, DATETIME(?), ?, ?, ?, ?, ?, ?, ?, ?, ";
			insert += "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ";
			insert += "?, ?, ?, ?, ?, ?, ?, ";
			insert += "?, ?, ?, ?, ?, ?, ?, ?, ?, ";
			insert += "?, ?, ?, ?, ?, ?, ?, ?, ?);";
			// The identifier key must be present: calling toString on a missing value throws, and
			// the catch skips the save. The same holds for textPayload in the bind array, which
			// also calls toString directly instead of relying on GetFieldValueOrEmpty alone.
			boolean isSendMessage = (message.get("identifier").toString().equals(""));
			SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			Cursor cursor = db.rawQuery(query, new String[] { message.get("identifier").toString() });
			// Insert when sending, or when the lookup found no row. For example, an incoming
			// message with identifier "123" that is already stored makes moveToFirst return true,
			// so only the "already exists" line is logged and the table is unchanged.
			if (isSendMessage || (cursor != null && !cursor.moveToFirst())) {
				db.execSQL(insert,new String[] { 
				GetFieldValueOrEmpty(message.get("identifier")),
				GetFieldValueOrEmpty(message.get("created_at")),
				GetFieldValueOrEmpty(message.get("duration")),
				GetFieldValueOrEmpty(message.get("geo_lat")),
				GetFieldValueOrEmpty(message.get("geo_lng")),
				GetFieldValueOrEmpty(message.get("location")),
				GetFieldValueOrEmpty(message.get("sender_id")),
				GetFieldValueOrEmpty(message.get("recipient_id")),
				GetFieldValueOrEmpty(message.get("payload")),
				GetFieldValueOrEmpty(message.get("street")),
				GetFieldValueOrEmpty(message.get("city")),
				GetFieldValueOrEmpty(message.get("status")),
				GetFieldValueOrEmpty(message.get("poi_id")),
				GetFieldValueOrEmpty(message.get("category_id")),
				GetFieldValueOrEmpty(message.get("is_public")),
				GetFieldValueOrEmpty(message.get("distance")),
				GetFieldValueOrEmpty(message.get("expiration_date")),
				GetFieldValueOrEmpty(message.get("poi_name")),
				GetFieldValueOrEmpty(message.get("topcount")),
				GetFieldValueOrEmpty(message.get("child_id")),
				GetFieldValueOrEmpty(message.get("favorite_position")),
				GetFieldValueOrEmpty(message.get("request_message")),
				GetFieldValueOrEmpty(message.get("guid")),
				GetFieldValueOrEmpty(message.get("message_type")),
				GetFieldValueOrEmpty(message.get("woizz_type_id")),
				GetFieldValueOrEmpty(message.get("extended_recipient_type")),
				GetFieldValueOrEmpty(message.get("deliverydate")),
				GetFieldValueOrEmpty(message.get("ilike")),
				GetFieldValueOrEmpty(message.get("reported")),
				GetFieldValueOrEmpty(message.get("reportType")),
				GetFieldValueOrEmpty(message.get("publicUser")),
				GetFieldValueOrEmpty(message.get("comment_count")),
				GetFieldValueOrEmpty(message.get("bubblebackgroundid")),
				GetFieldValueOrEmpty(message.get("template_ids")),
				GetFieldValueOrEmpty(message.get("hash")),
				GetFieldValueOrEmpty(message.get("deeplink")),
				GetFieldValueOrEmpty(message.get("textPayload").toString()),
				GetFieldValueOrEmpty(message.get("sender_name")),
				GetFieldValueOrEmpty(message.get("justFetched")),
				GetFieldValueOrEmpty(message.get("stampId")),
				GetFieldValueOrEmpty(message.get("local_image")),
				GetFieldValueOrEmpty(message.get("local_audio")),
				GetFieldValueOrEmpty(message.get("local_video")),
				GetFieldValueOrEmpty(message.get("commentForMessage")),
				GetFieldValueOrEmpty(message.get("additionalinfo"))
				});
				Log.v("NearoxMessaging", "SAVED NEW MESSAGE " + message.get("identifier").toString());
			} else {
				Log.v("Sync", "Message already exists: " + message.get("identifier").toString());
			}
			cursor.close();
		} catch (Exception ex) {
			CommonBase.DebugLog(null, ex);
		}
	}
	
	/**
	 * Same loop as SaveMessages, but each map goes to the publicmessages table through
	 * SavePublicMessage; a null list does nothing.
	 */
	public void SavePublicMessages(ArrayList messages) {
		if (messages != null) {
			for (Object oMsg : messages) {
				HashMap msg = (HashMap)oMsg;
				SavePublicMessage(msg);
			}
		}
	}
	
	/**
	 * Same duplicate-check-then-insert flow as SaveMessage, against the publicmessages table. The
	 * column list has no commentForMessage, so the counts here are 44 columns, 44 placeholders and
	 * 44 bind values, and they must stay aligned. It also shares SaveMessage's requirement that
	 * identifier and textPayload are present.
	 */
	public void SavePublicMessage(HashMap<String,Object> message) {
		String query = "", insert = "";
		try {
			CommonBase.LastMessageReceived = new Date(); 
			query = "SELECT id FROM publicmessages WHERE identifier = ?;";
			insert = "INSERT INTO publicmessages (";
			insert += "identifier, created_at, duration, geo_lat, geo_lng, location, sender_id, recipient_id, payload, street, ";
			insert += "city, status, poi_id, category_id, is_public, distance, expiration_date, poi_name, topcount, child_id, ";
			insert += "favorite_position, request_message, guid, message_type, woizz_type_id, extended_recipient_type, deliverydate, ";
			insert += "ilike, reported, reportType, publicUser, comment_count, bubblebackgroundid, template_ids, hash, deeplink, ";
			insert += "textPayload, sender_name, justFetched, stampId, local_image, local_audio, local_video, additionalinfo";
			insert += ") VALUES (?, DATETIME(?), ?, ?, ?, ?, ?, ?, ?, ?, ";
			insert += "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ";
			insert += "?, ?, ?, ?, ?, ?, ?, ";
			insert += "?, ?, ?, ?, ?, ?, ?, ?, ?, ";
			insert += "?, ?, ?, ?, ?, ?, ?, ?);";
			boolean isSendMessage = (message.get("identifier").toString().equals(""));
			SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			Cursor cursor = db.rawQuery(query, new String[] { message.get("identifier").toString() });
			// As in SaveMessage, an empty identifier always inserts, and a non-empty one inserts
			// only when no publicmessages row carries it.
			if (isSendMessage || (cursor != null && !cursor.moveToFirst())) {
				db.execSQL(insert,new String[] { 
						GetFieldValueOrEmpty(message.get("identifier")),
						GetFieldValueOrEmpty(message.get("created_at")),
						GetFieldValueOrEmpty(message.get("duration")),
						GetFieldValueOrEmpty(message.get("geo_lat")),
						GetFieldValueOrEmpty(message.get("geo_lng")),
						GetFieldValueOrEmpty(message.get("location")),
						GetFieldValueOrEmpty(message.get("sender_id")),
						GetFieldValueOrEmpty(message.get("recipient_id")),
						GetFieldValueOrEmpty(message.get("payload")),
						GetFieldValueOrEmpty(message.get("street")),
						GetFieldValueOrEmpty(message.get("city")),
						GetFieldValueOrEmpty(message.get("status")),
						GetFieldValueOrEmpty(message.get("poi_id")),
						GetFieldValueOrEmpty(message.get("category_id")),
						GetFieldValueOrEmpty(message.get("is_public")),
						GetFieldValueOrEmpty(message.get("distance")),
						GetFieldValueOrEmpty(message.get("expiration_date")),
						GetFieldValueOrEmpty(message.get("poi_name")),
						GetFieldValueOrEmpty(message.get("topcount")),
						GetFieldValueOrEmpty(message.get("child_id")),
						GetFieldValueOrEmpty(message.get("favorite_position")),
						GetFieldValueOrEmpty(message.get("request_message")),
						GetFieldValueOrEmpty(message.get("guid")),
						GetFieldValueOrEmpty(message.get("message_type")),
						GetFieldValueOrEmpty(message.get("woizz_type_id")),
						GetFieldValueOrEmpty(message.get("extended_recipient_type")),
						GetFieldValueOrEmpty(message.get("deliverydate")),
						GetFieldValueOrEmpty(message.get("ilike")),
						GetFieldValueOrEmpty(message.get("reported")),
						GetFieldValueOrEmpty(message.get("reportType")),
						GetFieldValueOrEmpty(message.get("publicUser")),
						GetFieldValueOrEmpty(message.get("comment_count")),
						GetFieldValueOrEmpty(message.get("bubblebackgroundid")),
						GetFieldValueOrEmpty(message.get("template_ids")),
						GetFieldValueOrEmpty(message.get("hash")),
						GetFieldValueOrEmpty(message.get("deeplink")),
						GetFieldValueOrEmpty(message.get("textPayload").toString()),
						GetFieldValueOrEmpty(message.get("sender_name")),
						GetFieldValueOrEmpty(message.get("justFetched")),
						GetFieldValueOrEmpty(message.get("stampId")),
						GetFieldValueOrEmpty(message.get("local_image")),
						GetFieldValueOrEmpty(message.get("local_audio")),
						GetFieldValueOrEmpty(message.get("local_video")),
						GetFieldValueOrEmpty(message.get("additionalinfo"))
				});
				Log.v("NearoxMessaging", "SAVED NEW PUBLICMESSAGE " + message.get("identifier").toString());
			} else {
				Log.v("Sync", "Message already exists: " + message.get("identifier").toString());
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception ex) {
			CommonBase.DebugLog(null, ex);
		}
	}
			
	private void SaveContacts(ArrayList contacts) {
		if (contacts != null) {
			for (Object oCon : contacts) {
				HashMap<String,Object> contact = (HashMap<String,Object>)oCon;
				SaveContact(contact);
			}
		}
	}
	
	/**
	 * Upserts one contact keyed by identifier. An existing row gets its message count and
	 * last-message fields overwritten, while its nickname and created_at stay as they were. A new
	 * row is inserted with created_at set to the current time and the given nickname.
	 */
	private void SaveContact(HashMap<String,Object> contact) {
		try {
			SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			String select = "SELECT id FROM contacts WHERE identifier=?;";
			String insert = "INSERT INTO contacts (";
			insert += "created_at, identifier, nickname, messagecount, lastmessage_id, lastmessage_at, lastmessage_txt";
			insert += ") VALUES (DATETIME('now'), ?, ?, ?, ?, ?, ?);";
			String update = "UPDATE contacts SET messagecount=?, lastmessage_id=?, lastmessage_at=?, lastmessage_txt=? WHERE id=?;";
			// An absent identifier is looked up as "", so a contact map without one matches or
			// creates a row with an empty identifier.
			Cursor cursor = db.rawQuery(select, new String[]{ GetFieldValueOrEmpty(contact.get("identifier")) });
			if (cursor != null && cursor.moveToFirst()) {
				String id = cursor.getString(0);
				db.execSQL(update, new String[]{ 
				GetFieldValueOrEmpty(contact.get("messagecount")),
				GetFieldValueOrEmpty(contact.get("lastmessage_id")),
				GetFieldValueOrEmpty(contact.get("lastmessage_at")),
				GetFieldValueOrEmpty(contact.get("lastmessage_txt")),
				id
				});
			} else {
				db.execSQL(insert,new String[]{ 
				GetFieldValueOrEmpty(contact.get("identifier")),
				GetFieldValueOrEmpty(contact.get("nickname")),
				GetFieldValueOrEmpty(contact.get("messagecount")),
				GetFieldValueOrEmpty(contact.get("lastmessage_id")),
				GetFieldValueOrEmpty(contact.get("lastmessage_at")),
				GetFieldValueOrEmpty(contact.get("lastmessage_txt"))
				});
			}
			if (cursor != null) {
				cursor.close();
			}
			Log.v("NearoxMessaging", "SAVED NEW CONTACT " + contact.get("identifier").toString());
		} catch (Exception ex) {
			CommonBase.DebugLog(null, ex);
		}
	}
	
	/**
	 * Fetches one page of public channels and tags each as TYPE_CHANNEL for the wall adapter. The
	 * location lookup must return geo_lat and geo_lng, or toString throws and the result is null.
	 * A null list from the API also throws in the loop and yields null.
	 */
	public ArrayList GetPublicWallChannels(int startindex, int size) {
		SQLiteDatabase db;
		ArrayList<FenvebexCustomer> customers = null;
		ArrayList newMessages = new ArrayList();
		String lat, lng;
		try {
			db = CommonBase.DatabaseHelper.getWritableDatabase();
			Map<String, Object> location = CommonBase.GetLocation(false);
			lat = location.get("geo_lat").toString();
			lng = location.get("geo_lng").toString();
			customers = NearoxApi.PublicChannels(startindex, size);
			for (FenvebexCustomer c : customers) {
				c.WallType = PublicWallTypes.TYPE_CHANNEL;
				newMessages.add(c);
			}
			return newMessages;
		} catch (Exception e) {
			newMessages = null;
			CommonBase.DebugLog(null, e);
		}
		return newMessages;
	}
	
	/**
	 * Category-filtered version of the call above. Here a null API result skips the loop and falls
	 * through to return the still-empty list, so callers get an empty list rather than null in
	 * that case.
	 */
	public ArrayList GetPublicWallChannels(String categoryId, int startindex, int size) {
		SQLiteDatabase db;
		ArrayList<FenvebexCustomer> customers = null;
		ArrayList newMessages = new ArrayList();
		String lat, lng;
		try {
			db = CommonBase.DatabaseHelper.getWritableDatabase();
			Map<String, Object> location = CommonBase.GetLocation(false);
			lat = location.get("geo_lat").toString();
			lng = location.get("geo_lng").toString();
			customers = NearoxApi.PublicChannels(startindex, size, categoryId);
			if (customers != null) {
				for (FenvebexCustomer c : customers) {
					c.WallType = PublicWallTypes.TYPE_CHANNEL;
					newMessages.add(c);
				}
				return newMessages;
			}
		} catch (Exception e) {
			newMessages = null;
			CommonBase.DebugLog(null, e);
		}
		return newMessages;
	}
	
	/**
	 * Loads one page of comments on messageId, starting after offsetMessageId, tags each as
	 * TYPE_COMMENT, and then attaches sender profiles fetched in a single batched call. A failure
	 * anywhere, including in the profile call, returns null rather than the comments without
	 * profiles.
	 */
	public ArrayList<FenvebexMessage> GetPublicWallComments(String messageId, int size, String offsetMessageId) {
		SQLiteDatabase db;
		ArrayList<FenvebexMessage> publicmessages = null;
		String lat, lng;
		ArrayList<FenvebexMessage> newMessages = new ArrayList<FenvebexMessage>();
		try {
			db = CommonBase.DatabaseHelper.getWritableDatabase();
			Map<String, Object> location = CommonBase.GetLocation(false);
			lat = location.get("geo_lat").toString();
			lng = location.get("geo_lng").toString();

			String profilesString = "";
			ArrayList<FenvebexCustomer> profiles = new ArrayList<FenvebexCustomer>();
			
			publicmessages = NearoxApi.PublicWallComments(size, messageId, offsetMessageId);
			// Sender ids are gathered into one comma-separated string so a single ExtendedProfile
			// request serves every comment. For example, comments by senders 5 and 9 give "5,9,"
			// and then "5,9" once the trailing comma is cut below.
			for (FenvebexMessage msg : publicmessages) {
				if (!profiles.contains(msg.sender_id)) {
					profilesString += msg.sender_id + ",";
				}
				msg.WallType = PublicWallTypes.TYPE_COMMENT;
				newMessages.add(msg);
			}
			if (profilesString.endsWith(",")) {
				profilesString = profilesString.substring(0, profilesString.length() - 1);
			}
			
			profiles = NearoxApi.ExtendedProfile(profilesString);
			// Each comment gets the profile whose identifier equals its sender_id. If no profile
			// matches, Profile stays unset; if several match, the last one in the profile list
			// wins.
			for (Object oMsg : newMessages) {
				FenvebexMessage msg = (FenvebexMessage)oMsg;
				for (FenvebexCustomer profile : profiles) {
					if (msg.sender_id.equals(profile.identifier)) {
						msg.Profile = profile;
					}
				}
			}
			
			return newMessages;
		} catch (Exception e) {
			newMessages = null;
			CommonBase.DebugLog(null, e);
		}
		return newMessages;
	}
	
	/**
	 * Map-based wall builder. It starts from CommonBase.MyWallMessages, fetches the next page, and
	 * adds a banner entry (a map with type 7) once the running count reaches the configured
	 * interval. Existing entries must be maps with an Integer "type", or the casts throw and null
	 * is returned.
	 */
	public ArrayList GetMyWall(boolean refresh, int size, String ticks) {
		SQLiteDatabase db;
		ArrayList<FenvebexMessage> publicmessages = null;
		String lat, lng;
		ArrayList newMessages = new ArrayList();
		try {
			db = CommonBase.DatabaseHelper.getWritableDatabase();
			Map<String, Object> location = CommonBase.GetLocation(false);
			lat = location.get("geo_lat").toString();
			lng = location.get("geo_lng").toString();
			if (CommonBase.MyWallMessages != null) {
				newMessages.addAll(CommonBase.MyWallMessages);
			}
			HashMap<String, Object> bannerDummy;
			// ProximityAdRowInterval comes from ClientSettings, so SyncSettings must have run; a
			// missing key or non-numeric text throws and the method returns null.
			int bannerPlace = Integer.parseInt(CommonBase.ClientSettings.get("ProximityAdRowInterval").toString());
			int counter = 0;
			// Check how many messages/advertisement exists on current wall
			int messages = 0, ads = 0, bannerDiff = 0;
			// Counting starts at index 1, so the first existing entry is counted neither as a
			// message nor as an ad.
			for (int i = 1; i < newMessages.size(); i++) {
				HashMap<String, Object> wm = (HashMap<String, Object>)newMessages.get(i);
				if (((Integer)wm.get("type")).intValue() == 7) ads++; else messages++;
			}
			// Adjust offset for banner
			bannerDiff = messages - (ads * bannerPlace);
			
			publicmessages = NearoxApi.MyWallMessages(size, null, ticks);
			for (FenvebexMessage msg : publicmessages) {
				newMessages.add(msg);
				counter++;			
				// counter is not reset after a banner is added, so this method inserts at most one
				// banner per call.
				if (counter + bannerDiff == bannerPlace) {
					bannerDummy = new HashMap<String, Object>();
					bannerDummy.put("type", 7);
					newMessages.add(bannerDummy);
				}
			}
			return newMessages;
		} catch (Exception e) {
			newMessages = null;
			CommonBase.DebugLog(null, e);
		}
		return newMessages;
	}
	
	/**
	 * Same single-banner logic as the map-based wall above, but on typed messages marked
	 * TYPE_BANNER, fetching the "local" wall. The cached LocalWallMessages are included only when
	 * ticks is non-null.
	 */
	public ArrayList<FenvebexMessage> GetLocalWall(boolean refresh, int size, String ticks) {
		SQLiteDatabase db;
		ArrayList<FenvebexMessage> publicmessages = null;
		String lat, lng;
		ArrayList<FenvebexMessage> newMessages = new ArrayList<FenvebexMessage>();
		try {
			db = CommonBase.DatabaseHelper.getWritableDatabase();
			Map<String, Object> location = CommonBase.GetLocation(false);
			lat = location.get("geo_lat").toString();
			lng = location.get("geo_lng").toString();
			if (ticks != null) {
				newMessages.addAll(CommonBase.LocalWallMessages);
			}
			int bannerPlace = Integer.parseInt(CommonBase.ClientSettings.get("ProximityAdRowInterval").toString());
			int counter = 0;
			// Check how many messages/advertisement exists on current wall
			int messages = 0, ads = 0, bannerDiff = 0;
			for (int i = 1; i < newMessages.size(); i++) {
				if (newMessages.get(i).WallType == PublicWallTypes.TYPE_BANNER) ads++; else messages++;
			}
			// Adjust offset for banner
			bannerDiff = messages - (ads * bannerPlace);
			
			publicmessages = NearoxApi.PublicWallMessages("local", size, null, ticks);
			for (FenvebexMessage msg : publicmessages) {
				newMessages.add(msg);
				counter++;			
				if (counter + bannerDiff == bannerPlace) {
					newMessages.add(new FenvebexMessage(PublicWallTypes.TYPE_BANNER));
				}
			}
			return newMessages;
		} catch (Exception e) {
			newMessages = null;
			CommonBase.DebugLog(null, e);
		}
		return newMessages;
	}
	
	public ArrayList<FenvebexMessage> RefreshPublicWall() {
		SQLiteDatabase db;
		String lat, lng;
		ArrayList<FenvebexMessage> newMessages = new ArrayList<FenvebexMessage>();
		try {
			db = CommonBase.DatabaseHelper.getWritableDatabase();
			Map<String, Object> location = CommonBase.GetLocation(false);
			lat = location.get("geo_lat").toString();
			lng = location.get("geo_lng").toString();		  
		    String refreshIds = "";			    

		    for (FenvebexMessage wm : CommonBase.PublicWallMessages) {	    	  
		    	// Banner and both recommendation entries are left out, so only feed messages
		    	// contribute identifiers to the comma-separated list.
		    	if (wm.WallType != PublicWallTypes.TYPE_BANNER && wm.WallType != PublicWallTypes.TYPE_RECOMMENDATIONS_USER && wm.WallType != PublicWallTypes.TYPE_RECOMMENDATIONS_POI) {
		    	  refreshIds += wm.identifier + ",";  
		    	}
		    }
		    if (!refreshIds.equals("")) {
		    	refreshIds.substring(0, refreshIds.length() - 1);
		    }
			
			return newMessages;
		} catch (Exception e) {
			newMessages = null;
			CommonBase.DebugLog(null, e);
		}
		return newMessages;
	}
	
	/**
	 * Builds the public wall in one of three modes. With ticks set, it refreshes: the two
	 * recommendation cards, then newer messages, then the earlier items re-checked against the
	 * server. With only offsetMessageId set, it pages: the whole cached wall followed by the next
	 * page. With neither set, it loads the first page: two recommendation cards followed by fresh
	 * messages. Slots 0 and 1 of CommonBase.PublicWallMessages must hold the user and POI
	 * recommendation cards, because they are read by index.
	 */
	public ArrayList<FenvebexMessage> GetPublicWall(String offsetMessageId, String ticks, boolean refreshrecommendations) {
		SQLiteDatabase db;
		ArrayList<FenvebexMessage> publicmessages = null;
		String lat, lng;
		ArrayList<FenvebexMessage> newMessages = new ArrayList<FenvebexMessage>();
		try {
			db = CommonBase.DatabaseHelper.getWritableDatabase();
			Map<String, Object> location = CommonBase.GetLocation(false);
			lat = location.get("geo_lat").toString();
			lng = location.get("geo_lng").toString();
			int bannerPlace = Integer.parseInt(CommonBase.ClientSettings.get("ProximityAdRowInterval").toString());
			int counter = 0, messages = 0, ads = 0, bannerDiff = 0;
			
			if (ticks != null) {
				// The user card is fetched again when refreshrecommendations is set, or when it is
				// missing, has no profile list, has fewer than the seven slots
				// GetRecommendationsMessage fills for users, or has an empty first slot. A card
				// with seven slots whose first slot is filled is reused as it is.
				if (refreshrecommendations || CommonBase.PublicWallMessages.get(0) == null || CommonBase.PublicWallMessages.get(0).Profiles == null || CommonBase.PublicWallMessages.get(0).Profiles.size() < 7 || CommonBase.PublicWallMessages.get(0).Profiles.get(0) == null) {
					newMessages.add(GetRecommendationsMessage(CommonBase.PublicWallMessages.get(0)));
				} else {
					newMessages.add(CommonBase.PublicWallMessages.get(0));
				}
				// The POI card follows the same rule with a threshold of three, matching the three
				// slots GetRecommendationsMessage fills for that type.
				if (refreshrecommendations || CommonBase.PublicWallMessages.get(1) == null || CommonBase.PublicWallMessages.get(1).Profiles == null || CommonBase.PublicWallMessages.get(1).Profiles.size() < 3 || CommonBase.PublicWallMessages.get(1).Profiles.get(0) == null) {
					newMessages.add(GetRecommendationsMessage(CommonBase.PublicWallMessages.get(1)));
				} else {
					newMessages.add(CommonBase.PublicWallMessages.get(1));
				}
			} else {
				if (offsetMessageId != null) {
					newMessages.addAll(CommonBase.PublicWallMessages);
					// Check how many messages/advertisement exists on current wall
					for (int i = 2; i < newMessages.size(); i++) {
						if (Integer.valueOf(newMessages.get(i).WallType) == PublicWallTypes.TYPE_BANNER) ads++; else messages++;
					}
				} else {
					if (refreshrecommendations || CommonBase.PublicWallMessages.get(0) == null || CommonBase.PublicWallMessages.get(0).Profiles == null || CommonBase.PublicWallMessages.get(0).Profiles.size() < 7 || CommonBase.PublicWallMessages.get(0).Profiles.get(0) == null) {
						newMessages.add(GetRecommendationsMessage(CommonBase.PublicWallMessages.get(0)));
					} else {
						newMessages.add(CommonBase.PublicWallMessages.get(0));
					}
					if (refreshrecommendations || CommonBase.PublicWallMessages.get(1) == null || CommonBase.PublicWallMessages.get(1).Profiles == null || CommonBase.PublicWallMessages.get(1).Profiles.size() < 3 || CommonBase.PublicWallMessages.get(1).Profiles.get(0) == null) {
						newMessages.add(GetRecommendationsMessage(CommonBase.PublicWallMessages.get(1)));
					} else {
						newMessages.add(CommonBase.PublicWallMessages.get(1));
					}
				}
				// bannerDiff is computed only outside refresh mode; with ticks set it stays 0. For
				// example, with an interval of 4, a cached feed of 6 messages and 1 banner gives 6
				// - 4 = 2, so the first new banner appears after 2 fetched messages.
				bannerDiff = messages - (ads * bannerPlace);
			}
			
			// Pages are fixed at nine messages. The last two flags are false here, while
			// GetLocalWall passes true, false and GetMyWall passes false, true; those flags are
			// the only difference between the three walls' API calls.
			publicmessages = NearoxApi.PublicWallMessages(9, offsetMessageId, ticks, null, false, false);
			if (publicmessages != null) {
				for (Object oMsg : publicmessages) {
					FenvebexMessage msg = (FenvebexMessage)oMsg;
					newMessages.add(msg);
					counter++;			
					// After the first banner, counter and bannerDiff are both reset, so later
					// banners fall every bannerPlace fetched messages.
					if (counter + bannerDiff == bannerPlace) {
						newMessages.add(new FenvebexMessage(PublicWallTypes.TYPE_BANNER));
						counter = 0;
						bannerDiff = 0;
					}
				}
			}
			
			// In refresh mode the newer messages fetched above come first, and the items already
			// on the wall are appended after them once their counters are updated.
			if (ticks != null) {
				/* REFRESH MESSAGES */
			    String refreshIds = "";			    
			    ArrayList<FenvebexMessage> temp = new ArrayList<FenvebexMessage>();
			    // Old banners are dropped here and new ones are inserted below, so banner spacing
			    // follows the rebuilt list rather than the old one.
			    for (FenvebexMessage wm : CommonBase.PublicWallMessages) {	
			    	if (wm.WallType != PublicWallTypes.TYPE_BANNER) {
			    		temp.add(wm);
			    		if (wm.identifier != null) {
			    			refreshIds += wm.identifier + ",";
			    		}
			    	}
			    }
			    if (!refreshIds.equals("")) {
			    	refreshIds = refreshIds.substring(0, refreshIds.length() - 1);
			    	
			    	counter = 0;
			    	// One request refreshes all known ids at once. Each returned record is matched
			    	// to a wall item by identifier, and its comment, report, delete, follow, like
			    	// and top values overwrite the item's fields.
			    	ArrayList<FenvebexRefreshMessage> refreshMessages = NearoxApi.PublicWallMessagesRefresh(refreshIds);
			    	for (FenvebexMessage tm : temp) {
			    		boolean added = false, deleted = false;
			    		for (FenvebexRefreshMessage rm : refreshMessages) {
			    			if (tm.identifier != null && tm.identifier.equals(rm.identifier)) {
			    				tm.comment_count = rm.comment_count;
			    				tm.reported = rm.reported;
			    				tm.reportType = rm.reportType;
			    				tm.deleted = rm.deleted;
			    				tm.ifollow = rm.ifollow;
			    				tm.ilike = rm.ilike;
			    				tm.topcount = rm.topcount;
			    				// Items the server reports as deleted ("true") are left out of the
			    				// new list. deleted is copied from the refresh record, so that
			    				// record must carry a non-null value for the comparison to work.
			    				if (!tm.deleted.equals("true")) { 
			    					newMessages.add(tm); 
			    				} else { 
			    					deleted = true; 
			    				}
			    				added = true;
			    				break;
			    			}
			    		}			    		
			    		// Items with no matching refresh record are kept as they were. The
			    		// recommendation cards are skipped because they were already placed at the
			    		// start of the list.
			    		if (!deleted && !added && tm.WallType != PublicWallTypes.TYPE_RECOMMENDATIONS_USER && tm.WallType != PublicWallTypes.TYPE_RECOMMENDATIONS_POI) {
			    			newMessages.add(tm); 
			    		}
			    		// Every non-recommendation item counts toward banner spacing, including
			    		// ones just dropped as deleted. With an interval of 3, old items A, B
			    		// (deleted) and C put a banner right after C even though only A and C were
			    		// re-added.
			    		if (tm.WallType != PublicWallTypes.TYPE_RECOMMENDATIONS_USER && tm.WallType != PublicWallTypes.TYPE_RECOMMENDATIONS_POI) {
			    			counter++;
			    		}
			    		if (counter == bannerPlace) {
			    			newMessages.add(new FenvebexMessage(PublicWallTypes.TYPE_BANNER));
			    			counter = 0;
			    		}			    	  
			    	}
			    }
			}
			
			// A result with one to four entries gets one banner at the end. For example, the two
			// recommendation cards plus one message give three entries, and a banner becomes the
			// fourth.
			if (newMessages.size() > 0 && newMessages.size() < 5) {
				newMessages.add(new FenvebexMessage(PublicWallTypes.TYPE_BANNER));
			}
			
		} catch (Exception e) {
			newMessages = null;
			CommonBase.DebugLog(null, e);
		}
		return newMessages;
	}
	
	/**
	 * Fills the given card's Profiles with a fixed number of recommendation slots: seven for a
	 * user card and three for any other type, padding with null when the API returns fewer. For
	 * example, two user recommendations give [r0, r1, null, null, null, null, null]. The input
	 * object itself is changed and returned. On failure, such as a null API list, null is returned
	 * instead.
	 */
	public FenvebexMessage GetRecommendationsMessage(FenvebexMessage input) {
		ArrayList<FenvebexCustomer> recommendations = null;
		try {
			if (input.WallType == PublicWallTypes.TYPE_RECOMMENDATIONS_USER) {
				recommendations = NearoxApi.Recommendations("user");
				input.Profiles = new ArrayList<FenvebexCustomer>();	
				input.Profiles.add(recommendations.size() > 0 ? recommendations.get(0) : null);
				input.Profiles.add(recommendations.size() > 1 ? recommendations.get(1) : null);
				input.Profiles.add(recommendations.size() > 2 ? recommendations.get(2) : null);
				input.Profiles.add(recommendations.size() > 3 ? recommendations.get(3) : null);
				input.Profiles.add(recommendations.size() > 4 ? recommendations.get(4) : null);
				input.Profiles.add(recommendations.size() > 5 ? recommendations.get(5) : null);
				input.Profiles.add(recommendations.size() > 6 ? recommendations.get(6) : null);
			}else {
				recommendations = NearoxApi.Recommendations("poi");	
				input.Profiles = new ArrayList<FenvebexCustomer>();	
				input.Profiles.add(recommendations.size() > 0 ? recommendations.get(0) : null);
				input.Profiles.add(recommendations.size() > 1 ? recommendations.get(1) : null);
				input.Profiles.add(recommendations.size() > 2 ? recommendations.get(2) : null);				
			}
		} catch (Exception e) {
			CommonBase.DebugLog("NearoxSync", e);
			input = null;
		}
		return input;
	}
	
	/**
	 * Produces the two recommendation cards for the top of the public wall. With no cached wall it
	 * creates empty user and POI cards without any network call; otherwise it refreshes the cached
	 * cards at slots 0 and 1, which must exist.
	 */
	public ArrayList<FenvebexMessage> GetPublicWallStartUp() {
		ArrayList<FenvebexMessage> newMessages = new ArrayList<FenvebexMessage>();
		FenvebexMessage msgRecommendationUser = null, msgRecommendationPoi = null;
		try {
			if (CommonBase.PublicWallMessages == null) {
		        msgRecommendationUser = new FenvebexMessage(PublicWallTypes.TYPE_RECOMMENDATIONS_USER);
		        msgRecommendationUser.Profiles = new ArrayList<FenvebexCustomer>();
		        newMessages.add(msgRecommendationUser);
		        msgRecommendationPoi = new FenvebexMessage(PublicWallTypes.TYPE_RECOMMENDATIONS_POI);
		        msgRecommendationPoi.Profiles = new ArrayList<FenvebexCustomer>();
		        newMessages.add(msgRecommendationPoi);
			} else {
				msgRecommendationUser = GetRecommendationsMessage(CommonBase.PublicWallMessages.get(0));
				newMessages.add(msgRecommendationUser);
				msgRecommendationPoi = GetRecommendationsMessage(CommonBase.PublicWallMessages.get(1));
				newMessages.add(msgRecommendationPoi);
			}
		} catch (Exception e) {
			newMessages = null;
			CommonBase.DebugLog(null, e);
		}
		return newMessages;
	}
	
	/**
	 * Typed version of the personal wall, built like GetPublicWall's paging and refresh logic but
	 * without recommendation cards. With offsetMessageId set, the cached MyWallMessages come first
	 * and are counted from index 1 for banner placement; with ticks set, the cached items are
	 * re-checked against the server after the new page.
	 */
	public ArrayList<FenvebexMessage> GetMyWall(String offsetMessageId, String ticks) {
		SQLiteDatabase db;
		ArrayList<FenvebexMessage> publicmessages = null;
		String lat, lng;
		ArrayList<FenvebexMessage> newMessages = new ArrayList<FenvebexMessage>();
		try {
			db = CommonBase.DatabaseHelper.getWritableDatabase();
			Map<String, Object> location = CommonBase.GetLocation(false);
			lat = location.get("geo_lat").toString();
			lng = location.get("geo_lng").toString();
			int bannerPlace = Integer.parseInt(CommonBase.ClientSettings.get("ProximityAdRowInterval").toString());
			int counter = 0, messages = 0, ads = 0, bannerDiff = 0;
			
			if (offsetMessageId != null) {
				newMessages.addAll(CommonBase.MyWallMessages);
				for (int i = 1; i < newMessages.size(); i++) {
					if (Integer.valueOf(newMessages.get(i).WallType) == PublicWallTypes.TYPE_BANNER) ads++; else messages++;
				}
				// Same spacing arithmetic as elsewhere: with an interval of 5, 7 cached messages
				// and 1 banner give bannerDiff 2, so the first banner comes after 3 new messages.
				bannerDiff = messages - (ads * bannerPlace);
			}
			
			publicmessages = NearoxApi.PublicWallMessages(9, offsetMessageId, ticks, null, false, true);
			if (publicmessages != null) {
				for (Object oMsg : publicmessages) {
					FenvebexMessage msg = (FenvebexMessage)oMsg;
					newMessages.add(msg);
					counter++;			
					if (counter + bannerDiff == bannerPlace) {
						newMessages.add(new FenvebexMessage(PublicWallTypes.TYPE_BANNER));
						counter = 0;
						bannerDiff = 0;
					}
				}
			}
			
			if (ticks != null) {
				// RefreshMessages
			    String refreshIds = "";			    
			    ArrayList<FenvebexMessage> temp = new ArrayList<FenvebexMessage>();
			    for (FenvebexMessage wm : CommonBase.MyWallMessages) {	
			    	if (wm.WallType != PublicWallTypes.TYPE_BANNER) {
			    		temp.add(wm);
			    		if (wm.identifier != null) {
			    			refreshIds += wm.identifier + ",";
			    		}
			    	}
			    }
			    if (!refreshIds.equals("")) {
			    	refreshIds = refreshIds.substring(0, refreshIds.length() - 1);
			    	
			    	counter = 0;
			    	ArrayList<FenvebexRefreshMessage> refreshMessages = NearoxApi.PublicWallMessagesRefresh(refreshIds);
			    	// For each cached item, a matching refresh record updates its counters, and
			    	// the item is re-added only when the server does not mark it deleted. Items
			    	// with no record are re-added unless they are recommendation cards. Spacing is
			    	// counted over all non-recommendation items.
			    	for (FenvebexMessage tm : temp) {
			    		boolean added = false;
			    		for (FenvebexRefreshMessage rm : refreshMessages) {
			    			if (tm.identifier != null && tm.identifier.equals(rm.identifier)) {
			    				tm.comment_count = rm.comment_count;
			    				tm.reported = rm.reported;
			    				tm.reportType = rm.reportType;
			    				tm.deleted = rm.deleted;
			    				tm.ifollow = rm.ifollow;
			    				tm.ilike = rm.ilike;
			    				tm.topcount = rm.topcount;
			    				if (!tm.deleted.equals("true")) { 
			    					newMessages.add(tm); 
			    				}
			    				added = true;
			    				break;
			    			}
			    		}			    		
			    		if (!added && tm.WallType != PublicWallTypes.TYPE_RECOMMENDATIONS_USER && tm.WallType != PublicWallTypes.TYPE_RECOMMENDATIONS_POI) {
			    			newMessages.add(tm); 
			    		}
			    		if (tm.WallType != PublicWallTypes.TYPE_RECOMMENDATIONS_USER && tm.WallType != PublicWallTypes.TYPE_RECOMMENDATIONS_POI) {
			    			counter++;
			    		}
			    		if (counter == bannerPlace) {
			    			newMessages.add(new FenvebexMessage(PublicWallTypes.TYPE_BANNER));
			    			counter = 0;
			    		}			    	  
			    	}
			    }
			}
			
			// As on the public wall, a short result of one to four entries gets one trailing
			// banner.
			if (newMessages.size() > 0 && newMessages.size() < 5) {
				newMessages.add(new FenvebexMessage(PublicWallTypes.TYPE_BANNER));
			}
			
		} catch (Exception e) {
			newMessages = null;
			CommonBase.DebugLog(null, e);
		}
		return newMessages;
	}
	
	/**
	 * Local-area wall, built with the same logic as the typed GetMyWall. It uses
	 * CommonBase.LocalWallMessages as its cache and passes true, false as the last two API flags.
	 */
	public ArrayList<FenvebexMessage> GetLocalWall(String offsetMessageId, String ticks) {
		SQLiteDatabase db;
		ArrayList<FenvebexMessage> publicmessages = null;
		String lat, lng;
		ArrayList<FenvebexMessage> newMessages = new ArrayList<FenvebexMessage>();
		try {
			db = CommonBase.DatabaseHelper.getWritableDatabase();
			Map<String, Object> location = CommonBase.GetLocation(false);
			lat = location.get("geo_lat").toString();
			lng = location.get("geo_lng").toString();
			int bannerPlace = Integer.parseInt(CommonBase.ClientSettings.get("ProximityAdRowInterval").toString());
			int counter = 0, messages = 0, ads = 0, bannerDiff = 0;
			
			if (offsetMessageId != null) {
				newMessages.addAll(CommonBase.LocalWallMessages);
				for (int i = 1; i < newMessages.size(); i++) {
					if (Integer.valueOf(newMessages.get(i).WallType) == PublicWallTypes.TYPE_BANNER) ads++; else messages++;
				}
				bannerDiff = messages - (ads * bannerPlace);
			}
			
			publicmessages = NearoxApi.PublicWallMessages(9, offsetMessageId, ticks, null, true, false);
			if (publicmessages != null) {
				for (Object oMsg : publicmessages) {
					FenvebexMessage msg = (FenvebexMessage)oMsg;
					newMessages.add(msg);
					counter++;			
					if (counter + bannerDiff == bannerPlace) {
						newMessages.add(new FenvebexMessage(PublicWallTypes.TYPE_BANNER));
						counter = 0;
						bannerDiff = 0;
					}
				}
			}
			
			if (ticks != null) {
				// RefreshMessages
			    String refreshIds = "";			    
			    ArrayList<FenvebexMessage> temp = new ArrayList<FenvebexMessage>();
			    for (FenvebexMessage wm : CommonBase.LocalWallMessages) {	
			    	if (wm.WallType != PublicWallTypes.TYPE_BANNER) {
			    		temp.add(wm);
			    		if (wm.identifier != null) {
			    			refreshIds += wm.identifier + ",";
			    		}
			    	}
			    }
			    if (!refreshIds.equals("")) {
			    	refreshIds = refreshIds.substring(0, refreshIds.length() - 1);
			    	
			    	counter = 0;
			    	ArrayList<FenvebexRefreshMessage> refreshMessages = NearoxApi.PublicWallMessagesRefresh(refreshIds);
			    	for (FenvebexMessage tm : temp) {
			    		boolean added = false;
			    		for (FenvebexRefreshMessage rm : refreshMessages) {
			    			if (tm.identifier != null && tm.identifier.equals(rm.identifier)) {
			    				tm.comment_count = rm.comment_count;
			    				tm.reported = rm.reported;
			    				tm.reportType = rm.reportType;
			    				tm.deleted = rm.deleted;
			    				tm.ifollow = rm.ifollow;
			    				tm.ilike = rm.ilike;
			    				tm.topcount = rm.topcount;
			    				if (!tm.deleted.equals("true")) { 
			    					newMessages.add(tm); 
			    				}
			    				added = true;
			    				break;
			    			}
			    		}			    		
			    		if (!added && tm.WallType != PublicWallTypes.TYPE_RECOMMENDATIONS_USER && tm.WallType != PublicWallTypes.TYPE_RECOMMENDATIONS_POI) {
			    			newMessages.add(tm); 
			    		}
			    		if (tm.WallType != PublicWallTypes.TYPE_RECOMMENDATIONS_USER && tm.WallType != PublicWallTypes.TYPE_RECOMMENDATIONS_POI) {
			    			counter++;
			    		}
			    		if (counter == bannerPlace) {
			    			newMessages.add(new FenvebexMessage(PublicWallTypes.TYPE_BANNER));
			    			counter = 0;
			    		}			    	  
			    	}
			    }
			}
			
			if (newMessages.size() > 0 && newMessages.size() < 5) {
				newMessages.add(new FenvebexMessage(PublicWallTypes.TYPE_BANNER));
			}
			
		} catch (Exception e) {
			newMessages = null;
			CommonBase.DebugLog(null, e);
		}
		return newMessages;
	}
	
	/**
	 * Runs a complete refresh. The status dictionary and both category lists come first, then the
	 * profile, messages, delivery states, contacts and client settings, then the boolean settings
	 * and store key. The order matters: SyncContacts and GetConversations read
	 * MyProfile.identifier, which SyncProfile sets; delivery states update rows that SyncMessages
	 * has just saved; and the wall builders need the ClientSettings that SyncSettings assigns.
	 */
	@SuppressWarnings("unchecked")
	public void Sync(boolean fullsync, boolean clearBeforeSync) {
		// These three calls go through the shared CommonBase.CurrentSync instance rather than this
		// one. Since all state is static, either instance gives the same result.
		CommonBase.Statuse = CommonBase.CurrentSync.GetStatusDictionary();
		CommonBase.CurrentSync.GetCategories();
		CommonBase.CurrentSync.GetChannelCategories();
		SyncProfile();
		SyncMessages(fullsync, clearBeforeSync);
		SyncMessageStatus();
		// fullsync is passed as the drop flag, so a full sync empties the contacts table and
		// rebuilds it from the counterparts found in messages.
		SyncContacts(fullsync);
		SyncSettings();
		CommonBase.Settings_2 = NearoxApi.GetSettings();
		try {
			if (CommonBase.AllowStoreAccess) {
				HashMap<String, Object> storeinfo = NearoxApi.StoreInfo();
				if (storeinfo != null) {
					try {
						// The encrypted key text must be present, or toString throws, the inner
						// catch logs it, and GooglePublicKey keeps its earlier value.
						String base64String = storeinfo.get("PublicKeyEncrypted").toString();
						String base64Pubkey = storeinfo.get("PublicKey").toString();
						String bytes = null;
						if (base64String != null && !base64String.equals("")) {
							// Flag 0 is Base64.DEFAULT. The decoded bytes are read as UTF-8 text;
							// if decoding yields nothing usable, the raw string from the server is
							// stored instead.
							bytes = new String(Base64.decode(base64String, 0),"UTF-8");
						}
						if (bytes == null || bytes.equals("")) {
							bytes = base64String;
						}
						CommonBase.GooglePublicKey = bytes;
					} catch (Exception e) {
						CommonBase.DebugLog("NearoxSync", e);
					}
				}
			}
		} catch (Exception e) {
			CommonBase.DebugLog("Save Store Info", e);
		}
		try {
			SharedPreferences.Editor editor = CommonBase.AppSettings.edit();
			// Every server setting is stored as a boolean, true only for the exact text "true", so
			// "True" or "1" becomes false. A null value throws part-way through, and the puts made
			// so far are never committed; a null settings map commits nothing.
			for (Map.Entry<String, Object> setting : CommonBase.Settings_2.entrySet()) {
				editor.putBoolean(setting.getKey(), setting.getValue().toString().equals("true") ? true : false);
			}
			editor.commit();
		} catch (Exception e) {
			CommonBase.DebugLog("Sync Settings", e);
		}
	}
	
	/**
	 * Asks the server for message states and marks as delivered every local message whose state
	 * record has Status "3". For example, records for ids 5 (status 3), 6 (status 1) and 8 (status
	 * 3) give "5,8", which becomes "IN (?,?)" bound to "5" and "8". No matching records means no
	 * update. A null list from the API throws and is logged.
	 */
	public void SyncMessageStatus() {
		SQLiteDatabase db;
		String query = "";
		try {
			ArrayList messageStatus = NearoxApi.MessageStatus();
			db = CommonBase.DatabaseHelper.getWritableDatabase();
			String idCSV = ""; // "1,2,3"
			for (Object oStatus : messageStatus) {
				HashMap<String, Object> status = (HashMap<String, Object>)oStatus;
				// Each record must carry Status and Message_id; a missing key throws and stops the
				// whole update, including ids collected so far.
				if (status != null && status.get("Status").toString().equals("3")) {
					idCSV += (idCSV.length() > 0) ? "," : "";
					idCSV += status.get("Message_id").toString();
				}
			}
			if (idCSV.length() > 0) {
				// One placeholder per delivered message id
				String[] ids = idCSV.split(",");
				String placeholders = "";
				for (int i = 0; i < ids.length; i++) {
					placeholders += (i > 0) ? ",?" : "?";
				}
				query = "UPDATE messages SET status='delivered' WHERE identifier IN (" + placeholders + ");";
				db.execSQL(query, ids);
			}
		} catch (Exception ex) {
			CommonBase.DebugLog(null, ex);
		}
	}
	
	/**
	 * Same delivery update as SyncMessageStatus, but it asks only about local rows still marked
	 * 'send', passing their identifiers to the API as one comma-separated string.
	 */
	public void SyncSendMessageStatus() {
		SQLiteDatabase db;
		String query = "";
		try {
			String msgIds = "";
			db = CommonBase.DatabaseHelper.getWritableDatabase();
			// GROUP_CONCAT over zero rows still returns one row holding NULL, so moveToFirst
			// succeeds and msgIds becomes null. The check below then returns before any API call.
			Cursor cursor = db.rawQuery("SELECT GROUP_CONCAT(identifier) FROM messages WHERE status = 'send';", null);
			if (cursor.moveToFirst()) {
				msgIds = cursor.getString(0);
				cursor.close();
			}
			if (msgIds == null || msgIds.equals("")) return;
			ArrayList messageStatus = NearoxApi.MessageStatus(msgIds);
			if (messageStatus != null) {
				String idCSV = ""; // "1,2,3"
				for (Object oStatus : messageStatus) {
					HashMap<String, Object> status = (HashMap<String, Object>)oStatus;
					if (status != null && status.get("Status").toString().equals("3")) {
						idCSV += (idCSV.length() > 0) ? "," : "";
						idCSV += status.get("Message_id").toString();
					}
				}
				if (idCSV.length() > 0) {
					// One placeholder per delivered message id
					String[] ids = idCSV.split(",");
					String placeholders = "";
					for (int i = 0; i < ids.length; i++) {
						placeholders += (i > 0) ? ",?" : "?";
					}
					query = "UPDATE messages SET status='delivered' WHERE identifier IN (" + placeholders + ");";
					db.execSQL(query, ids);
				}
			}
		} catch (Exception ex) {
			CommonBase.DebugLog(null, ex);
		}
	}
	
	/**
	 * Fetches messages into the local table. A full sync optionally clears the table, gets every
	 * message id and downloads the messages in batches. An incremental sync downloads only
	 * messages after the highest stored identifier, or everything when the table is empty. It
	 * returns the last batch in full mode, the new messages in incremental mode, an empty list
	 * when nothing arrived, and null on failure.
	 */
	public ArrayList SyncMessages(boolean full, boolean drop) {
		SQLiteDatabase db;
		Cursor cursor;
		String lastMessageId = "";
		ArrayList newMessages = new ArrayList();
		try {
			if (CommonBase.LastMessageReceived == null) CommonBase.LastMessageReceived = new Date(); 
			db = CommonBase.DatabaseHelper.getWritableDatabase();
			if (full) {
				if (drop) {
					db.execSQL("DELETE FROM messages;");
				}
				// ERMITTLE ALLE MESSAGEIDS
				String idString = NearoxApi.MessagesFullIds(false, true, null, null);
				int cnt = 0;
				String idList = "";
				for (String id : idString.split(",")) {
					cnt++;
					idList += id + ",";
					// A batch is sent when cnt passes 10, so each holds 11 ids. For example, 25
					// ids give two batches of 11 here and a tail batch of 3 below.
					if (cnt > 10) {
						if (idList.endsWith(",")) {
							idList = idList.substring(0, idList.length() - 1);
						}
						ArrayList messages = NearoxApi.MessagesFull(false, true, null, idList);
						// newMessages is replaced on every batch, so after a full sync it holds
						// only the final batch, not every downloaded message.
						newMessages = messages;
						Log.v("NearoxSync", "SyncMessages(FULL): " + (messages == null ? "(NULL)" : String.valueOf(messages.size())));
						SaveMessages(messages);
						cnt = 0;
						idList = "";
					}
				}
				if (cnt > 0) {
					if (idList.endsWith(",")) {
						idList = idList.substring(0, idList.length() - 1);
					}
					ArrayList messages = NearoxApi.MessagesFull(false, true, null, idList);
					newMessages = messages;
					Log.v("NearoxSync", "SyncMessages(FULL): " + (messages == null ? "(NULL)" : String.valueOf(messages.size())));
					SaveMessages(messages);
				}
			} else {
				// CAST makes the newest identifier compare numerically, so "100" beats "99"; plain
				// text order would pick "99" and fetch messages that are already stored.
				cursor = db.rawQuery("SELECT identifier FROM messages ORDER BY CAST(identifier as integer) DESC LIMIT 1;", null);
				if (cursor.moveToFirst()) {
					lastMessageId = cursor.getString(0);
					cursor.close();
					ArrayList messages = NearoxApi.MessagesFull(true, false, lastMessageId, null);
					if (messages != null && messages.size() > 0) {
						newMessages = messages;
						Log.v("NearoxSync", "SyncMessages: " + String.valueOf(messages.size()));
						SaveMessages(messages);
					}
				} else {	
					ArrayList messages = NearoxApi.MessagesFull(true, false, null, null);
					if (messages != null && messages.size() > 0) {
						newMessages = messages;
						Log.v("NearoxSync", "SyncMessages: " + String.valueOf(messages.size()));
						SaveMessages(messages);
					}
				}
				if (cursor != null) {
					cursor.close();
				}
			}
			// Recomputed after the saves, so the shared new-message count includes the rows just
			// inserted with status 'new'.
			CommonBase.NewMessageCount = GetNewMessageCount();			
		} catch (Exception ex) {
			newMessages = null;
			CommonBase.DebugLog(null, ex);
		}
		return newMessages;
	}

	public void SyncNewMessageCount() {
		try {
			CommonBase.NewMessageCount = GetNewMessageCount();
		} catch (Exception ex) {
			CommonBase.DebugLog(null, ex);
		}
	}
	
	/**
	 * Counts rows with status 'new'. COUNT always yields one row, so the result is the count, or 0
	 * when the query or the parse fails.
	 */
	public int GetNewMessageCount() {
		SQLiteDatabase db;
		Cursor cursor;
		int newMessageCount = 0;
		try {
			db = CommonBase.DatabaseHelper.getWritableDatabase();
			cursor = db.rawQuery("SELECT COUNT(id) FROM messages WHERE status = 'new';", null);
			if (cursor.moveToFirst()) {
				String strCount = cursor.getString(0);
				cursor.close();
				newMessageCount = Integer.parseInt(strCount);
			}
		} catch (Exception ex) {
			CommonBase.DebugLog(null, ex);
		}
		return newMessageCount;
	}
	
	/**
	 * Fetches a conversation again starting from its latest stored message and saves what comes
	 * back. Identifiers already stored are skipped by SaveMessages. A profile with no stored
	 * messages triggers no request.
	 */
	public void ResyncMessage(String profileId) {
		SQLiteDatabase db;
		Cursor cursor;
		String lastMessageId = null;
		try {
			db = CommonBase.DatabaseHelper.getWritableDatabase();
			cursor = db.rawQuery("SELECT identifier FROM messages WHERE sender_id=? or recipient_id=? ORDER BY identifier DESC LIMIT 1;", new String[]{profileId, profileId});
			if (cursor.moveToFirst()) {
				lastMessageId = cursor.getString(0);
			} 
			if (lastMessageId != null) {
				ArrayList messages = NearoxApi.MessagesFull(false, true, lastMessageId, null);
				SyncMessageStatus();
				Log.v("NearoxSync", "ReSyncMessages(): " + (messages == null ? "(NULL)" : String.valueOf(messages.size())));
				SaveMessages(messages);
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception ex) {
			CommonBase.DebugLog(null, ex);
		}
	}
	
	/**
	 * The server is told about the read first; if that call throws, the local row keeps status
	 * 'new'. Setting status to '' takes the message out of every 'new' count in this class.
	 */
	public void SetMessageRead(String identifier) {
		SQLiteDatabase db;
		try {
			Log.v("Sync", "SetMessageRead: " + identifier);
			NearoxApi.PostMessageReceived(identifier);
			db = CommonBase.DatabaseHelper.getWritableDatabase();
			db.execSQL("UPDATE messages SET status = '' WHERE identifier = ?;", new String[] { identifier });
		} catch (Exception ex) {
			CommonBase.DebugLog(null, ex);
		}
	}
	
	/**
	 * Returns the newest message by created_at as a small map, plus the conversation partner's id
	 * and remote profile. The partner is the recipient when the own profile sent the message and
	 * the sender otherwise. With no messages the map is empty. If the profile lookup returns an
	 * empty list, get(0) throws and the map keeps only the fields set before it.
	 */
	public HashMap<String, Object> GetLastMessage() {
		SQLiteDatabase db;
		Cursor cursor;
		HashMap<String, Object> lastmessage = new HashMap<String, Object>();
		try {
			db = CommonBase.DatabaseHelper.getWritableDatabase();
			String query = "SELECT * FROM messages ORDER BY created_at DESC LIMIT 1;";
			cursor = db.rawQuery(query, null);
			String contactId = "";
			if (cursor.moveToFirst()) {
				lastmessage.put("identifier", cursor.getString(cursor.getColumnIndex("identifier")));
				lastmessage.put("textPayload", cursor.getString(cursor.getColumnIndex("textPayload")));
				lastmessage.put("sender_id", cursor.getString(cursor.getColumnIndex("sender_id")));
				lastmessage.put("recipient_id", cursor.getString(cursor.getColumnIndex("recipient_id")));
				if (cursor.getString(cursor.getColumnIndex("sender_id")).equals(CommonBase.MyProfile.identifier)) {
					contactId = cursor.getString(cursor.getColumnIndex("recipient_id"));
				} else {
					contactId = cursor.getString(cursor.getColumnIndex("sender_id"));
				}
				lastmessage.put("contact_id", contactId);
			}
			if (!contactId.equals("")) {
				lastmessage.put("Profile", NearoxApi.ExtendedProfile(contactId).get(0));
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
		return lastmessage;
	}
	
	public void FlagContacts() {
		Cursor c_contacts;
		SQLiteDatabase db;
		try {
			db = CommonBase.DatabaseHelper.getWritableDatabase();
			// AND binds tighter than UNION ALL here: the message_type filter applies only to the
			// recipient half, so senders of check-in messages are still included. The outer
			// DISTINCT removes ids that appear on both sides.
			String query_contacts = "SELECT DISTINCT * FROM (SELECT DISTINCT sender_id FROM messages UNION ALL SELECT DISTINCT recipient_id FROM messages WHERE message_type != 'checkin');";
			String myIdentifier = CommonBase.MyProfile.identifier;
			c_contacts = db.rawQuery(query_contacts, null);
			if (c_contacts != null) {
				while (c_contacts.moveToNext()) {
					String contactId = c_contacts.getString(0);
					// The own id is skipped, so only other profiles receive the "directory" flag
					// call.
					if (!contactId.equals(myIdentifier)) {
						NearoxApi.FlagProfile(contactId, "directory", "0");
					}
				}
			}
			if (c_contacts != null) {
				c_contacts.close();
			}
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
	}
	
	/**
	 * Runs the same "directory" flag call as FlagContacts for one profile id, passed as the first
	 * execute argument, on a background thread. It always returns false, and the pre- and
	 * post-execute hooks do nothing.
	 */
	public class AsyncFlagContact extends AsyncTask<Object, Void, Object> {
		
		@Override
		protected Object doInBackground(Object... arg0) {
			try {
				NearoxApi.FlagProfile(arg0[0].toString(), "directory", "0");
			} catch (Exception e) {
				CommonBase.DebugLog(null, e);
			}
			return false;
		}

		@Override
		protected void onPreExecute() {
		
		}
		
		@Override
		protected void onPostExecute(Object result) {
			
		}
	}
	
	/**
	 * Adds a contact row for every message counterpart that is not yet in the contacts table and
	 * is not the own profile, fetching each profile with its own ExtendedProfile call. It returns
	 * how many rows were inserted. For example, messages with A and B and an existing contact A
	 * lead to exactly one request, for B. When drop is set, the table is emptied first, so every
	 * counterpart is re-added.
	 */
	private int SyncContacts(boolean drop) {
		SQLiteDatabase db;
		Cursor c_newcontacts;
		int newContactCount = 0;
		try {
			db = CommonBase.DatabaseHelper.getWritableDatabase();
			if (drop) {
				db.execSQL("DELETE FROM contacts;");
			}
			String query_newcontacts = "SELECT DISTINCT contactId FROM ( ";
			query_newcontacts += "SELECT DISTINCT sender_id as contactId FROM messages UNION ALL SELECT DISTINCT recipient_id as contactId FROM messages WHERE message_type != 'checkin' ";
			query_newcontacts += ") WHERE contactId NOT IN (SELECT identifier FROM contacts) AND contactId != ?;";
			// messagecount and lastmessage_id are bound as "", and lastmessage_at as DATETIME(''),
			// which SQLite evaluates to NULL, so new contacts start without last-message data.
			String query_insert = "INSERT INTO contacts (created_at, identifier, messagecount, lastmessage_id, lastmessage_at, nickname, payload, profileauthenticitylevel) VALUES (DATETIME('now'), ?, ?, ?, DATETIME(?), ?, ?, ?);";
			c_newcontacts = db.rawQuery(query_newcontacts, new String[]{ CommonBase.MyProfile.identifier });
			if (c_newcontacts != null) {
				while (c_newcontacts.moveToNext()) {
					String contactId = c_newcontacts.getString(0);
					if (!contactId.equals(CommonBase.MyProfile.identifier)) {
						ArrayList<FenvebexCustomer> contactResponse = NearoxApi.ExtendedProfile(contactId);
						// Counterparts the server returns no profile for are skipped and are tried
						// again on the next run, since they are still missing from contacts.
						if (contactResponse != null && contactResponse.size() > 0) {
							FenvebexCustomer prof = contactResponse.get(0);
							db.execSQL(query_insert, 
							new String[]{
								contactId, "", "", "", prof.nickname, prof.payload, prof.profileauthenticitylevel
							});
							newContactCount++;
						}
					}
				}
			}
			if (c_newcontacts != null) {
				c_newcontacts.close();
			}
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
		return newContactCount;
	} 
	
	/**
	 * Loads the own profile and applies its side effects. Once the email is confirmed it clears
	 * the demo and activation flags. It stores the identifier once, and stores the profile city
	 * with geocoded coordinates. It then reloads positions, which also sets the selected position,
	 * and deletes the own cached profile images from disk and from the cache table.
	 */
	public void SyncProfile() {
		SQLiteDatabase db;
		Cursor cursor;
		ArrayList<FenvebexCustomer> profiles = null;
		try {
			profiles = NearoxApi.ExtendedProfile(null);
			if (profiles != null) {
				// An empty profile list throws here, and the outer catch leaves MyProfile as it
				// was before.
				CommonBase.MyProfile = profiles.get(0);
				// Deaktiviere Demomodus, wenn der Client aktiviert ist
				if (CommonBase.MyProfile.emailConfirmed.equals("true")) {
					// Both reads default to true, so missing keys count as still set, and the
					// first confirmed sync writes both as false.
					if (CommonBase.AppSettings.getBoolean("nearoxDemoMode", true) || CommonBase.AppSettings.getBoolean("waitingForActivation", true)) {
						SharedPreferences.Editor editor = CommonBase.AppSettings.edit();
						editor.putBoolean("nearoxDemoMode", false);
						editor.putBoolean("waitingForActivation", false);
						editor.commit();
					}
				}
				try {				
					// The identifier is written only when the key is missing or empty, so a later
					// sync never overwrites a stored value.
					if (!CommonBase.AppSettings.contains("nearoxIdentifier") || CommonBase.AppSettings.getString("nearoxIdentifier", "").equals("")) {				
						SharedPreferences.Editor editor = CommonBase.AppSettings.edit();
						editor.putString("nearoxIdentifier", CommonBase.MyProfile.identifier);
						editor.commit();
					}
					// If geocoding fails or returns no lat or lng, the inner catch skips the
					// commit, so the city name is not stored either; the rest of SyncProfile still
					// runs.
					if (!CommonBase.MyProfile.city.equals("")) {
						SharedPreferences.Editor editor = CommonBase.AppSettings.edit();
						editor.putString("nearoxCity", CommonBase.MyProfile.city);
						HashMap<String, Object> city = CommonBase.Geocode(CommonBase.MyProfile.city);
						editor.putString("nearoxCityLat", city.get("lat").toString());
						editor.putString("nearoxCityLng", city.get("lng").toString());
						editor.commit();
					}
				} catch (Exception e) {
					CommonBase.DebugLog(null, e); 
				}			
                // Called for its side effect: GetPositions sets CommonBase.CurrentSelectedPosition
                // from the stored position marked 'Y'.
                GetPositions();
                String identifier = CommonBase.MyProfile.identifier;
				File path = new File(CommonBase.AppCacheDir,CommonBase.AppPackageName);
				db = CommonBase.DatabaseHelper.getWritableDatabase();
				cursor = db.rawQuery("SELECT * FROM cache_profileimages WHERE i_customer=?;", new String[]{identifier});
				while (cursor.moveToNext()) {
					try {
						// Cached files are named profile_<imagetype>_<identifier>_<position>.png
						// under the app cache directory. Errors are swallowed per file, so one bad
						// row does not stop the others.
						File f = new File(path, "profile_" + cursor.getString(cursor.getColumnIndex("imagetype")) + "_" + identifier + "_" + cursor.getString(cursor.getColumnIndex("position")) + ".png");
						if (f.exists()) f.delete();
					} catch (Exception e) {}
				}
                // Table rows are removed after the file loop, because the loop reads imagetype and
                // position from those rows.
                db.execSQL("DELETE FROM cache_profileimages WHERE i_customer=?;", new String[]{identifier});
				if (CommonBase.MyProfile == null) {
					CommonBase.DebugLog("Sync", "Profil konnte nicht geladen werden!");
                } 
                if (cursor != null) {
                	cursor.close();
				}
			} else {
				CommonBase.DebugLog("Sync", "Profil konnte nicht geladen werden!");
			}
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
	}

	/**
	 * Returns the first profile the API gives for the identifier, or null when the API returns
	 * null, the list is empty or the call fails.
	 */
	public FenvebexCustomer GetProfile(String identifier) {
		ArrayList<FenvebexCustomer> responseProfiles = null;
		try {
			responseProfiles = NearoxApi.ExtendedProfile(identifier);
			if (responseProfiles != null) {
				return responseProfiles.get(0);
			} else {
				return null;
			}
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
		return null;
	}
	
	/**
	 * Changes the own profile's comma-separated interest list and saves it to the server. The
	 * local copy in MyProfile is updated only when the server accepts the change. For a radio
	 * choice, every interest in the chosen one's radio group is removed first and the chosen one
	 * is added only when checked. For example, "1,4,7" with group {4,5,6} and 5 checked becomes
	 * "1,7,5".
	 */
	public boolean UpdateProfileInterests(String interestid, boolean checked, boolean isradio) {
		try {
			String[] currentInterests = CommonBase.MyProfile.interests.split(",");	
			ArrayList<String> newInterests = new ArrayList<String>();
			if (isradio) {
				ArrayList<String> elementsToRemove = new ArrayList<String>();
				Cursor cursor;
				SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
				// The subquery finds the radio group of the chosen interest, and the outer query
				// lists every interest in that group, the chosen one included, so the removal
				// below clears the whole group.
				cursor = db.rawQuery("SELECT interestid FROM cache_interests WHERE radiogroup IN (SELECT radiogroup FROM cache_interests WHERE interestid = ?);", new String[]{interestid});
				while (cursor.moveToNext()) {
					elementsToRemove.add(cursor.getString(cursor.getColumnIndex("interestid")));
				}
				if (cursor != null) {
					cursor.close();
				}	
				for (String e : currentInterests) {
					if (!elementsToRemove.contains(e)) {
						newInterests.add(e);
					}
				}	
				if (checked) newInterests.add(interestid);
			} else {
				if (checked) {
					for (String e : currentInterests) {
						newInterests.add(e);
					}	
					newInterests.add(interestid);
				} else {
					for (String e : currentInterests) {
						if (!e.equals(interestid)) {
							newInterests.add(e);
						}
					}	
				}
			}
			String newInterestCSV = "";
			for (String e : newInterests) {
				newInterestCSV += e;
				newInterestCSV += ",";
			}
			if (newInterestCSV.endsWith(",")) newInterestCSV = newInterestCSV.substring(0, newInterestCSV.length() - 1);
			// On a false reply from the server the method returns false and MyProfile.interests
			// keeps its old value.
			if (NearoxApi.PostCustomerProperty("interests", newInterestCSV) == true) {
				CommonBase.MyProfile.interests = newInterestCSV;
				return true;
			}
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
		return false;
	}

	/**
	 * Returns the remote profiles of all stored contacts, fetched in one request with their
	 * identifiers joined by commas. The result is whatever the API returns for that list; on an
	 * exception the empty list is kept.
	 */
	public ArrayList GetContacts() {
		Cursor cursor;
		SQLiteDatabase db;
		ArrayList<FenvebexCustomer> contacts = new ArrayList<FenvebexCustomer>();
		try {
			db = CommonBase.DatabaseHelper.getWritableDatabase();
			String select = "SELECT identifier FROM contacts;";
			String profileCsv = "";
			cursor = db.rawQuery(select, null);
			while (cursor.moveToNext()) {
				if (profileCsv != "") profileCsv += ",";
				profileCsv += cursor.getString(0);
			}
			contacts = NearoxApi.ExtendedProfile(profileCsv);
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
		return contacts;
	}

	/**
	 * Counts unread messages received from one sender, excluding check-ins. It returns -1 when the
	 * query fails, so callers can tell an error apart from zero.
	 */
	public int GetConversationNewMessageCount(String identifier) {
		Cursor cursor;
		SQLiteDatabase db;
		Integer nResult = -1;
		try {
			db = CommonBase.DatabaseHelper.getWritableDatabase();
			cursor = db.rawQuery("SELECT COUNT(id) FROM messages WHERE message_type != 'checkin' AND status = 'new' and sender_id = ?;", 
					new String[]{ identifier });
			if (cursor != null && cursor.moveToFirst()) {
				nResult = cursor.getInt(0);
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
		return nResult;
	}
	
	/**
	 * True only when a contacts row exists for the identifier and its id text is non-empty; false
	 * on no row or on any failure.
	 */
	public boolean IsContact(String identifier) {
		Cursor c;
		SQLiteDatabase db;
		try {
			db = CommonBase.DatabaseHelper.getWritableDatabase();
			String query_select = "SELECT id FROM contacts WHERE identifier=?;";
			c = db.rawQuery(query_select, new String[]{ identifier });
			if (c != null && c.moveToFirst()) {
				if (!c.getString(0).equals("")) {
					c.close();
					return true;
				}
			}
			if (c != null) {
				c.close();
			}
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
		return false;
	}
	
	/**
	 * Refreshes one contact by deleting its row and inserting it again with the profile's current
	 * nickname, payload and authenticity level. For the own profile the delete still runs but
	 * nothing is inserted, so it never appears as a contact.
	 */
	public void SyncContact(FenvebexCustomer profile) {
		SQLiteDatabase db;
		try {
			db = CommonBase.DatabaseHelper.getWritableDatabase();
			String query_delete = "DELETE FROM contacts WHERE identifier=?;";
			db.execSQL(query_delete, new String[]{ profile.identifier });
			String query_insert = "INSERT INTO contacts (created_at, identifier, messagecount, lastmessage_id, lastmessage_at, nickname, payload, profileauthenticitylevel) VALUES (DATETIME('now'), ?, ?, ?, DATETIME(?), ?, ?, ?);";
			if (!profile.identifier.equals(CommonBase.MyProfile.identifier)) {
				db.execSQL(query_insert, 
				new String[]{
					profile.identifier, "", "", "", profile.nickname, profile.payload, profile.profileauthenticitylevel 
				});
			}
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
	}
	
	/**
	 * Builds the conversation list: one map per contact with its latest message and message
	 * counts, split under section headers for new, today, yesterday and older. First it runs
	 * SyncContacts(false), so counterparts found only in messages get contact rows. At the end
	 * each map gets its profile from ProfileCache.
	 */
	public ArrayList GetConversations() {
		Cursor cursor;
		ArrayList conversations = new ArrayList();
		SQLiteDatabase db;
		try {
			TimeZone tzUTC = TimeZone.getTimeZone("UTC");
			Date today = new Date(), yesterday = new Date();
			Date lastMessage;
			db = CommonBase.DatabaseHelper.getWritableDatabase();
			HashMap<String, Object> conv;
			SyncContacts(false);
			String query = "SELECT c.id, c.identifier as i_contact, c.nickname, c.payload, c.profileauthenticitylevel, IFNULL(mc.messagecount,'0') as messagecount, IFNULL(mcn.newmessagecount,'0') as newmessagecount, ";
					query += "m.identifier as i_message, m.payload as messagepayload, m.woizz_type_id, m.sender_id, m.textPayload, m.created_at as message_at, m.status, m.stampId, m.local_image, m.local_audio, m.local_video, m.geo_lat, m.geo_lng FROM contacts as c ";
					// m joins every message to or from the contact, and the m.id condition below
					// keeps only the newest one. mc counts all messages the contact sent, and mcn
					// counts those still 'new'.
					query += "LEFT JOIN messages as m ON m.sender_id = c.identifier OR m.recipient_id = c.identifier ";
					query += "LEFT JOIN (SELECT COUNT(id) as messagecount, sender_id FROM messages GROUP BY sender_id) as mc ON mc.sender_id = c.identifier ";
					query += "LEFT JOIN (SELECT COUNT(id) as newmessagecount, sender_id FROM messages WHERE status='new' GROUP BY sender_id) as mcn ON mcn.sender_id = c.identifier ";
					// The type filter is checked against that newest message, so a contact whose
					// latest message is a posting or recommendation drops out of the list
					// entirely.
					query += "WHERE message_type NOT IN ('userposting', 'userrecommendation') and m.id = (SELECT id FROM messages WHERE sender_id=c.identifier OR recipient_id = c.identifier ";
					query += "ORDER BY created_at DESC LIMIT 1) ";
					query += "GROUP BY c.identifier ORDER BY newmessagecount ASC, message_at DESC;";
			
			HashMap<String, String> groups = new HashMap<String, String>();
			SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			curFormater.setTimeZone(tzUTC);
			String proflist = "";
			cursor = db.rawQuery(query,null);
			while (cursor.moveToNext()) {
				if (!cursor.getString(cursor.getColumnIndex("i_contact")).toString().equals(CommonBase.MyProfile.identifier)) {
					conv = new HashMap<String, Object>();
					
					// Columns read with toString must be non-NULL; a NULL one throws and ends the
					// loop. The three local media columns are stored without toString, so they may
					// be null.
					conv.put("id", cursor.getString(cursor.getColumnIndex("id")).toString());
					conv.put("identifier", cursor.getString(cursor.getColumnIndex("i_contact")).toString());
					conv.put("payload", cursor.getString(cursor.getColumnIndex("payload")).toString());
					conv.put("nickname", cursor.getString(cursor.getColumnIndex("nickname")).toString());
					conv.put("messagecount", cursor.getString(cursor.getColumnIndex("messagecount")).toString());
					conv.put("newmessagecount", cursor.getString(cursor.getColumnIndex("newmessagecount")).toString());
					conv.put("i_message", cursor.getString(cursor.getColumnIndex("i_message")).toString());
					conv.put("sender_id", cursor.getString(cursor.getColumnIndex("sender_id")).toString());
					conv.put("textPayload", cursor.getString(cursor.getColumnIndex("textPayload")).toString());
					conv.put("local_image", cursor.getString(cursor.getColumnIndex("local_image")));
					conv.put("local_audio", cursor.getString(cursor.getColumnIndex("local_audio")));
					conv.put("local_video", cursor.getString(cursor.getColumnIndex("local_video")));
					conv.put("message_at", cursor.getString(cursor.getColumnIndex("message_at")).toString());
					conv.put("status", cursor.getString(cursor.getColumnIndex("status")).toString());
					conv.put("messagepayload", cursor.getString(cursor.getColumnIndex("messagepayload")).toString());
					conv.put("woizz_type_id", cursor.getString(cursor.getColumnIndex("woizz_type_id")).toString());
					conv.put("stampId", cursor.getString(cursor.getColumnIndex("stampId")).toString());
					conv.put("profileauthenticitylevel", cursor.getString(cursor.getColumnIndex("profileauthenticitylevel")).toString());

					conv.put("geo_lat", cursor.getString(cursor.getColumnIndex("geo_lat")).toString());
					conv.put("geo_lng", cursor.getString(cursor.getColumnIndex("geo_lng")).toString());

					// Collects the sender of each latest message so ProfileCache can load all
					// those profiles in one call before the per-row lookups below.
					proflist += conv.get("sender_id").toString() + ",";
					
					Integer newmessages = cursor.getInt(cursor.getColumnIndex("newmessagecount"));
					// Any conversation with unread messages goes under the "new" header. Each
					// header is added once, the first time its group is met, so header order
					// follows the query's row order.
					if (newmessages > 0) {
						if (groups.containsKey("new")) {
							conversations.add(conv);
						} else {
							groups.put("new", _Context.getResources().getString(R.string.chat_new));
							conversations.add(new SectionItem(_Context.getResources().getString(R.string.chat_new),SectionItem.ConverationsSections.NEW));
							conversations.add(conv);
						}						
					} else {
						// message_at uses SQLite's DATETIME format, read as UTC to match how
						// SaveMessage stores created_at through DATETIME(?).
						if (cursor.getString(cursor.getColumnIndex("message_at")).toString() != null)	lastMessage = curFormater.parse(cursor.getString(cursor.getColumnIndex("message_at")).toString()); else lastMessage = new Date();
						// today is the local midnight starting this day, and yesterday is 24 hours
						// before it. A message from 23:30 on the previous day is earlier than
						// today but later than yesterday, so it lands in the yesterday group.
						today = new Date(); today.setHours(0); today.setMinutes(0); today.setSeconds(0);
						yesterday = new Date(); yesterday.setHours(0); yesterday.setMinutes(0); yesterday.setSeconds(0);
						yesterday = new Date(yesterday.getTime() - (long)1000 * 60 * 60 * 24);
						
						if (lastMessage.getTime() > today.getTime()) {            
							if (groups.containsKey("0")) {
								conversations.add(conv);
							} else {
								groups.put("0", _Context.getResources().getString(R.string.date_today));
								conversations.add(new SectionItem(_Context.getResources().getString(R.string.date_today),SectionItem.ConverationsSections.TODAY));
								conversations.add(conv);
							}						   
						} else if (lastMessage.getTime() > yesterday.getTime()) {     
							if (groups.containsKey("1")) {
								conversations.add(conv);
							} else {
								groups.put("1", _Context.getResources().getString(R.string.date_yesterday));
								conversations.add(new SectionItem(_Context.getResources().getString(R.string.date_yesterday),SectionItem.ConverationsSections.YESTERDAY));
								conversations.add(conv);
							}
						} else {
							// The group keys "new", "0", "1" and "8" only mark which headers have
							// been added; their map values are never read.
							if (groups.containsKey("8")) {
								conversations.add(conv);
							} else {
								groups.put("8", "");
								conversations.add(new SectionItem(_Context.getResources().getString(R.string.date_older),SectionItem.ConverationsSections.OLDER));
								conversations.add(conv);
							}						  
						}
					}
				}
			}
			if (cursor != null) {
				cursor.close();
			}
			ProfileCache.GetProfiles(proflist, false, false);
			// The class check skips SectionItem header entries, so only conversation maps get a
			// "profile" entry.
			for (Object o : conversations) {
				if (o != null && o.getClass().equals(HashMap.class)) {
					HashMap<String, Object> m = (HashMap<String, Object>)o;
					m.put("profile", ProfileCache.GetProfile(m.get("identifier").toString(), false, false));
				}
			}
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
		return conversations;
	}

	/**
	 * Liefert zurück, ob es noch ältere Nachrichten mit diesem Chat gibt.
	 * Kriterien: Älter als 2 Wochen und gelesen.
	 * @param convProfileId
	 */
	public boolean HasChatOlderMessages(String convProfileId) {
		// Counts the messages in the chat that are not a check-in, posting or recommendation, have
		// not expired, are dated more than 14 days back and are not 'new'. These are the rows
		// GetChat's 14-day filter leaves out. The expiry test accepts an empty value, the fixed
		// placeholder timestamp, or a date after today.
		Cursor cursor;
		boolean result = false;
		SQLiteDatabase db;
		try {
			String query = "SELECT COUNT(identifier) FROM messages ";
			query += "WHERE message_type NOT IN ('checkin', 'userposting', 'userrecommendation') AND ";
			query += "(expiration_date == '' OR expiration_date == '0001-01-01T00:00:00Z' OR date(expiration_date) > date('now'))  AND ";
			query += "(sender_id = ? OR recipient_id = ?) AND ";
			query += "date(created_at) < date('now', '-14 day') AND ";
			query += "status <> 'new';";
			
			String sCount = "0";
			db = CommonBase.DatabaseHelper.getWritableDatabase();
			cursor = db.rawQuery(query, new String[]{convProfileId, convProfileId});
			if (cursor != null) {
				while (cursor.moveToNext()) {
					sCount = cursor.getString(0);
				}
			}
			if (cursor != null) {
				cursor.close();
			}
			// COUNT always returns a row, so sCount is normally numeric; any value above zero
			// means older messages exist.
			if (!sCount.equals("")) {
				Integer count = Integer.parseInt(sCount);
				if (count>0) {
					result = true;
				}
			}
		} catch (Exception e) {
			CommonBase.DebugLog("NearoxSync", e); 
		}
		return result;
	}
	
	/**
	 * Liefert zurück, ob der Account kein Prime hat und nach dem 1. Juni 2014 angelegt wurde.
	 */
	public boolean AccountDoesntHasPrimeAndIsOlderThanLimit() {
		boolean result = false;
		try {
			// created_timestamp holds seconds since the epoch and is multiplied by 1000 for
			// Calendar. A missing or non-numeric value throws and the method returns false.
			long created = Long.parseLong(CommonBase.MyProfile.created_timestamp);
			Calendar c = new GregorianCalendar();
			c.setTimeInMillis(created*1000);
			// Festlegen des Bezugsdatums
			Calendar limitC = new GregorianCalendar();
			// Only year, month and day are set, so the reference moment keeps the current time of
			// day and shifts within that day depending on when this runs.
			limitC.set(2014, 5, 1); // 1. Juni 2014
			// With a prime subscription the result stays false whatever the creation time; without
			// one it is true only when the account was created after the reference moment.
			if (!CommonBase.HasPrime()) {
				result = c.after(limitC);			
			}
		} catch (Exception e) {
			CommonBase.DebugLog("NearoxSync", e); 
		}
		return result;
	}

	/**
	 * Returns every message of one chat except check-ins, postings, recommendations and expired
	 * rows, newest first, each as a map from column name to its string value. When
	 * AccountDoesntHasPrimeAndIsOlderThanLimit is true, only messages from the last 14 days or
	 * still 'new' are returned.
	 */
	public ArrayList GetChat(String customer, int fetch_offset) {
		Cursor cursor;
		ArrayList messages = new ArrayList();
		SQLiteDatabase db;
		try {
			db = CommonBase.DatabaseHelper.getWritableDatabase();		
			
			boolean primeFilter = AccountDoesntHasPrimeAndIsOlderThanLimit();
			
			CommonBase.DebugLog("NearoxSync", "## ACCOUNT CREATED: " + CommonBase.MyProfile.created + " - USING CHAT FILTER: " + (primeFilter ? "Y" : "N"));
			
			String identifier = CommonBase.MyProfile.identifier;
			String query = "SELECT * FROM messages WHERE message_type NOT IN ('checkin', 'userposting', 'userrecommendation') AND (expiration_date == '' OR expiration_date == '0001-01-01T00:00:00Z' OR date(expiration_date) > date('now'))  AND (sender_id = ? OR recipient_id = ?) ";
					// For example, with the filter on, a message created 20 days ago with status
					// '' is left out, while the same message with status 'new' is still shown.
					query += (primeFilter ? " AND (datetime(created_at) > date('now', '-14 day') or status='new')" : "");
					// id DESC breaks ties between messages with the same created_at, putting the
					// later insert first.
					query += " ORDER BY created_at DESC, id DESC;";
			cursor = db.rawQuery(query, new String[]{customer, customer});
			if (cursor != null) {
				while (cursor.moveToNext()) {    
					HashMap<String, Object> message = new HashMap<String, Object>();
					for (String clm : cursor.getColumnNames()) {
						message.put(clm,cursor.getString(cursor.getColumnIndex(clm)));
					}
					messages.add(message);
				}
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
		return messages;
	}
	
	/**
	 * Liefert den StampId des letzten Message an den gesuchten Profile zurück
	 * @param customerId
	 */
	public String GetLastSendStamp(String customerId) {
		Cursor cursor;
		SQLiteDatabase db;
		String lastSendStamp = null;
		try {
			// Asking about the own profile always returns null. Otherwise the result is the
			// stampId of the latest message sent by the own profile to that customer that has a
			// non-empty stamp, or null if there is none.
			if(customerId.equals(CommonBase.MyProfile.identifier)) {
				return null;
			} else {
				db = CommonBase.DatabaseHelper.getWritableDatabase();
				cursor = db.rawQuery("SELECT stampId FROM messages WHERE sender_id = ? AND recipient_id = ? AND stampId IS NOT NULL AND stampId <> '' ORDER BY created_at DESC LIMIT 1;", new String[]{CommonBase.MyProfile.identifier, customerId});
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						lastSendStamp = cursor.getString(0);
					}
				}
				if (cursor != null) {
					cursor.close();
				}
			}
		} catch (Exception e) {
			CommonBase.DebugLog("NearoxSync", e);
		}
		return lastSendStamp;
	}
	
	/**
	 * Removes a whole chat locally and, unless hideonly is set, on the server too. It first runs
	 * an incremental message sync so that messages which arrived in the meantime are included. The
	 * contact row is deleted along with the messages. If no message in the chat has a non-empty
	 * identifier, nothing is deleted.
	 */
	public void DeleteChat(String customerId, boolean hideonly) {
		Cursor cursor;
		SQLiteDatabase db;
		try {
			SyncMessages(false, false);
			db = CommonBase.DatabaseHelper.getWritableDatabase();
			String identifier = CommonBase.MyProfile.identifier;
			String ids = "";
			cursor = db.rawQuery("SELECT identifier FROM messages WHERE sender_id = ? OR recipient_id = ? ORDER BY created_at DESC;", new String[]{customerId, customerId});
			if (cursor != null) {
				while (cursor.moveToNext()) {    			
					if (!cursor.getString(0).equals("")) {
						ids += cursor.getString(0) + ",";
					}
				}
				if (!ids.equals("")) {
					if (ids.endsWith(",")) {
						ids = ids.substring(0, ids.length() - 1);
					}
					String isCustomer = customerId;
					if (!hideonly) {
						// The server delete is sent before the local deletes; if it throws, the
						// catch skips all local deletes and the chat stays on the device.
						NearoxApi.DeleteMessages(ids);
					}
					// One placeholder per message id
					String[] idArray = ids.split(",");
					String placeholders = "";
					for (int i = 0; i < idArray.length; i++) {
						placeholders += (i > 0) ? ",?" : "?";
					}
					// Deletes by the collected identifiers, one placeholder each; for example
					// "7,9" becomes "IN (?,?)" bound to "7" and "9".
					db.execSQL("DELETE FROM messages WHERE identifier IN (" + placeholders + ");", idArray);
					// This also removes the chat's rows with an empty identifier, such as outgoing
					// messages saved by SaveMessage, which the identifier list above skipped.
					db.execSQL("DELETE FROM messages WHERE sender_id = ? OR recipient_id = ?;", new String[]{isCustomer, isCustomer});
					db.execSQL("DELETE FROM contacts WHERE identifier = ?;", new String[]{isCustomer});
				}
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}		
	}
	
	public void DeleteMessages(String identifiers) {
	}
	
	/**
	 * The local row is deleted first, so it stays deleted even if the server call after it fails.
	 */
	public void DeleteMessage(String identifier) {
		SQLiteDatabase db;
		try {
			db = CommonBase.DatabaseHelper.getWritableDatabase();		
			db.execSQL("DELETE FROM messages WHERE identifier = ?;", new String[]{identifier});
			NearoxApi.DeleteMessage(identifier);
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
	}
	
	/**
	 * Reports whether an unexpired local subscription matches. Only the first non-null argument is
	 * used, checked in the order productId, subscribedTo, subscriptionType. For "prime", a stored
	 * test code equal to "2" followed by the own identifier makes the result true whatever the
	 * table holds.
	 */
	public boolean IsSubscriptedTo(String productId, String subscribedTo, String subscriptionType) {
		Cursor cursor;
		SQLiteDatabase db;
		boolean result = false;
		try {
			if (subscriptionType!=null && subscriptionType.equals("prime")) {
				if (CommonBase.AppSettings.getString("primeTestCode", "").equals("2"+CommonBase.MyProfile.identifier)) {
					result = true;
				}
			}
			db = CommonBase.DatabaseHelper.getWritableDatabase();
			cursor = null;
			if (productId!=null) {
				// expire is stored as 'YYYY-MM-DD HH:MM:SS' and compared as text with today's bare
				// date. A row expiring at any time later today starts with the same date and is
				// longer, so it sorts after today and still counts as active.
				cursor = db.rawQuery("SELECT id FROM subscriptions WHERE product_id = ? AND expire > date('now');", new String[]{productId});
			} else if (subscribedTo!=null) {
				cursor = db.rawQuery("SELECT id FROM subscriptions WHERE subscribed_to = ? AND expire > date('now');", new String[]{subscribedTo});
			} else if (subscriptionType!=null) {
				cursor = db.rawQuery("SELECT id FROM subscriptions WHERE type = ? AND expire > date('now');", new String[]{subscriptionType});
			}
			if (cursor != null) {
				while(cursor.moveToNext()) {
					if (cursor.getString(0)!=null && !cursor.getString(0).equals("")) {
						result = true;
					}
				}
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			CommonBase.DebugLog("NearoxSync", e); 
		}
		
		return result;
	}
	
	private void ClearLocalSubscriptions() {
		SQLiteDatabase db;
		try {
			db = CommonBase.DatabaseHelper.getWritableDatabase();
			db.execSQL("DELETE FROM subscriptions;",new String[] {});
		} catch (Exception e) {
			CommonBase.DebugLog("NearoxSync", e);
		}
	}
	
	/**
	 * Stores one server subscription. Any type containing "prime" is stored as "prime", so
	 * IsSubscriptedTo with "prime" matches every prime variant. Name, SubscribedTo, Type and
	 * ValidThru must all be present, or toString throws and the row is skipped.
	 */
	private void AddLocalSubscription(HashMap<String, Object> subscription) {
		SQLiteDatabase db;
		try {
			db = CommonBase.DatabaseHelper.getWritableDatabase();
			String query_insert = "INSERT INTO subscriptions (product_id, subscribed_to, type, expire) VALUES (?, ?, ?, DATETIME(?, 'unixepoch'));";
			SimpleDateFormat formatIn = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"); 
			SimpleDateFormat formatOut = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
			String type = subscription.get("Type").toString();
			if (type.contains("prime")) type = "prime";
			db.execSQL(query_insert, new String[]{
				subscription.get("Name").toString(),
				subscription.get("SubscribedTo").toString(),
				type,
				String.valueOf(formatIn.parse(subscription.get("ValidThru").toString()).getTime() / 1000) 
			});
		} catch (Exception e) {
			CommonBase.DebugLog("NearoxSync", e);
		}
	}
	
	/**
	 * The in-memory subscription map is always reset to empty. The table is replaced only when the
	 * settings contain ActiveSubscriptions; without that key the stored rows stay.
	 */
	private void SyncSubscriptions(HashMap<String, Object> settings) {
		ArrayList subscriptions = null;
		try {
			CommonBase.Subscriptions = new HashMap<>();
			subscriptions = (ArrayList)settings.get("ActiveSubscriptions");
			if (subscriptions != null) {
				ClearLocalSubscriptions();
				for (Object oSub : subscriptions) {
					HashMap<String, Object> sub = (HashMap<String, Object>)oSub;
					AddLocalSubscription(sub);
				}
			}
		} catch (Exception e) {
			CommonBase.DebugLog("NearoxSync", e);
		}
	}
	
	/**
	 * Loads client settings from the server, refreshes local subscriptions from them, and only
	 * then publishes them as CommonBase.ClientSettings.
	 */
	public void SyncSettings() {
		HashMap<String, Object> result = null;
		try {
			result = NearoxApi.GetClientSettings();		
			// Each toString throws when its key is missing, which jumps to the catch. A response
			// lacking any of these thirteen keys therefore leaves ClientSettings and the
			// subscription table as they were.
			result.get("TextTemplates").toString();
			result.get("TimeShift").toString();
			result.get("ColorFlags").toString();
			result.get("PinProtection").toString();
			result.get("ProfileFlow").toString();
			result.get("PayloadSwipe").toString();
			result.get("AdMode").toString();
			result.get("CheckHash").toString();
			result.get("ProximityAdRowInterval").toString();
			result.get("InHouseAdInterval").toString();
			result.get("ShowVideoButton").toString();
			result.get("AskForGender").toString();
			result.get("InHouseAdRefreshInterval").toString();
			SyncSubscriptions(result);
			CommonBase.ClientSettings = result;
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
	}

	/**
	 * Lädt das Profil neu vom Server
	 * @param customerId
	 */
	public void UpdateCachedProfile(String customerId) {
		try {
			FenvebexCustomer p = GetProfile(customerId);
			if (CommonBase.ContactProfiles!=null) {
				for (Object o : CommonBase.ContactProfiles) {
					if (((FenvebexCustomer)o).identifier.equals(customerId)) {
					}
                }
			}
			if (CommonBase.VisitorProfiles!=null) {
                for (Object o : CommonBase.VisitorProfiles) {
                	if (((FenvebexCustomer)o).identifier.equals(customerId)) {
					}
				}
			}
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
	}
	
	/**
	 * Returns every stored filter as a key-to-value map; the map is empty when the table is empty
	 * or the query fails.
	 */
	public HashMap<String, Object> GetFilter() {
		Cursor cursor;
		HashMap<String, Object> filter = new HashMap<String, Object>();
		SQLiteDatabase db;
		try {
			db = CommonBase.DatabaseHelper.getWritableDatabase();
			cursor = db.rawQuery("SELECT * FROM filter;",new String[] {});
			if (cursor != null) {   
				while(cursor.moveToNext()){
					filter.put(cursor.getString(cursor.getColumnIndex("filterkey")),cursor.getString(cursor.getColumnIndex("filtervalue")));
				}
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
		return filter;
	}
	
	/**
	 * Liefert einen konkreten Filter
	 * @param key
	 */
	public String GetFilter(String key) {
		Cursor cursor;
		String filtervalue = null;
		SQLiteDatabase db;
		try {
			db = CommonBase.DatabaseHelper.getWritableDatabase();
			cursor = db.rawQuery("SELECT * FROM filter WHERE filterkey=?;",new String[]{key});
			if (cursor != null && cursor.moveToFirst()) {   
				filtervalue = cursor.getString(0);
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
		return filtervalue;
	}
	
	/**
	 * Liefert einen MD5 Hash der Filter zurück
	 * 
	 * @return String
	 */
	public String GetFilterHash() {
		Cursor cursor;
		String filter = "";
		SQLiteDatabase db;
		try {
			db = CommonBase.DatabaseHelper.getWritableDatabase();
			cursor = db.rawQuery("SELECT * FROM filter;",new String[] {});
			if (cursor != null) {   
				while(cursor.moveToNext()){
					filter += cursor.getString(cursor.getColumnIndex("filterkey")) + ":" + cursor.getString(cursor.getColumnIndex("filtervalue")) + ";";
				}
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
		return CommonBase.md5(filter);
	}
	
	/**
	 * Applies a filter map to the table. An empty map clears every filter. A null or empty value
	 * deletes that key, and any other value updates the key's row or inserts one. Keys not in the
	 * map are left untouched.
	 */
	public void UpdateFilter(HashMap<String, Object> filter) {
		String query = "", query_update = "", query_insert = "", query_delete = "";
		SQLiteDatabase db;
		try {
			query_update = "UPDATE \"filter\" SET filtervalue=? WHERE filterkey=?;";
			query_insert = "INSERT INTO \"filter\" (filtervalue, filterkey) VALUES (?,?);";
			query_delete = "DELETE FROM \"filter\" WHERE filterkey=?;";
			db = CommonBase.DatabaseHelper.getWritableDatabase();
			if (filter.size() == 0) {
				db.execSQL("DELETE FROM \"filter\";", new String[]{});
			} else {
				for (String key : filter.keySet()) {
					if (filter.get(key) == null || filter.get(key).toString().equals("")) {
						db.execSQL(query_delete,new String[] { key });
					} else {
						Cursor cursor = db.rawQuery("SELECT filtervalue FROM filter WHERE filterkey=?;",new String[] { key });
						// An existing row for the key selects the update, otherwise the insert.
						// Both statements take the value first and the key second, so one bind
						// array serves either.
						query = cursor.moveToFirst() ? query_update : query_insert;
						db.execSQL(query,new String[] { filter.get(key).toString(), key });
						if (cursor != null) {
							cursor.close();
						}
					}
				}
			}
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
	}

	public void ClearNickFilter() {
		String query_delete = "";
		SQLiteDatabase db;
		try {
			query_delete = "DELETE FROM \"filter\" WHERE filterkey=?;";
			db = CommonBase.DatabaseHelper.getWritableDatabase();
			db.execSQL(query_delete, new String[]{"nick"});
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
	}
	
	/**
	 * Changes the comma-separated interest list stored under the filter key 'interests' and
	 * returns the new list as an array, or null on failure. Unlike UpdateProfileInterests, a radio
	 * choice always adds the chosen interest whatever the checked flag says, and the result is
	 * stored only locally.
	 */
	public String[] UpdateFilterInterests(String interestid, boolean checked, boolean isradio) {
		Cursor cursor;
		SQLiteDatabase db;
		try {
			db = CommonBase.DatabaseHelper.getWritableDatabase();
			cursor = db.rawQuery("SELECT filtervalue FROM filter WHERE filterkey='interests';", new String[]{});
			String query_insert = "INSERT INTO filter (filtervalue, filterkey) VALUES (?, ?);";
			String query_update = "UPDATE filter SET filtervalue=? WHERE filterkey=?;";
			String query = query_insert;
			String currentInterestCSV = "";
			
			if (cursor.moveToFirst()) {
				query = query_update;
				currentInterestCSV = cursor.getString(0);
			}
			
			// An empty stored value splits into a single "", which the checked branch skips, so
			// checking interest 7 on an empty filter stores "7" rather than ",7".
			String[] currentInterests = currentInterestCSV.split(",");	
			ArrayList<String> newInterests = new ArrayList<String>();
			
			if (isradio) {
				ArrayList<String> elementsToRemove = new ArrayList<String>();
				cursor = db.rawQuery("SELECT interestid FROM cache_interests WHERE radiogroup IN (SELECT radiogroup FROM cache_interests WHERE interestid = ?);", new String[]{interestid});
				while (cursor.moveToNext()) {
					elementsToRemove.add(cursor.getString(cursor.getColumnIndex("interestid")));
				}	
				for (String e : currentInterests) {
					if (!elementsToRemove.contains(e)) {
						newInterests.add(e);
					}
				}	
				newInterests.add(interestid);
			} else {
				if (checked) {
					for (String e : currentInterests) {
						if (!e.equals("")) {
							newInterests.add(e);
						}
					}	
					newInterests.add(interestid);
				} else {
					for (String e : currentInterests) {
						if (!e.equals(interestid)) {
							newInterests.add(e);
						}
					}	
				}
			}
			
			String newInterestCSV = "";
			for (String e : newInterests) {
				newInterestCSV += e;
				newInterestCSV += ",";
			}
			if (newInterestCSV.endsWith(",")) {
				newInterestCSV = newInterestCSV.substring(0, newInterestCSV.length() - 1);
			}
			
			db.execSQL(query, new String[] {
				newInterestCSV, "interests"
			});
			
			if (cursor != null) {
				cursor.close();
			}
			
			return newInterests.toArray(new String[newInterests.size()]);
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
		return null;
	}
	
	public void ResetFilter() {
		SQLiteDatabase db;
		try {
			db = CommonBase.DatabaseHelper.getWritableDatabase();
			db.execSQL("DELETE FROM \"filter\";");
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
	}

	/**
	 * Returns the selectable positions. The first entry is a synthetic "current position" with Id
	 * "0", selected unless a stored row is marked 'Y'; the stored rows follow, each as a map from
	 * column name to value. A stored row marked 'Y' also becomes
	 * CommonBase.CurrentSelectedPosition.
	 */
	public ArrayList<HashMap<String, Object>> GetPositions() {
		SQLiteDatabase db;
		Cursor cursor;
		ArrayList<HashMap<String, Object>> positions = new ArrayList<HashMap<String, Object>>();
		try {
			HashMap<String, Object> currentPosition = new HashMap<String, Object>();
			currentPosition.put("name", _Context.getResources().getString(R.string.nearby_current_position));
			currentPosition.put("geo_lat", "");
			currentPosition.put("geo_lng", "");
			currentPosition.put("city", "");
			currentPosition.put("street", "");
			currentPosition.put("selected", "Y");
			currentPosition.put("visible", "Y");
			currentPosition.put("Id", "0");
			positions.add(currentPosition);
			db = CommonBase.DatabaseHelper.getWritableDatabase();	
			cursor = db.rawQuery("SELECT * FROM positions;", new String[]{});
			while (cursor.moveToNext()) {
				HashMap position = new HashMap<String, Object>();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					position.put(cursor.getColumnName(i), cursor.getString(i));
					if (cursor.getColumnName(i).equals("selected") && cursor.getString(i).equals("Y")) {
						currentPosition.put("selected", "N");
					}
				}
				if (position.get("selected").toString().equals("Y")) {
					CommonBase.CurrentSelectedPosition = position;
				}
				positions.add(position);
			}
			cursor.close();
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}		
		return positions;
	}
	
	/**
	 * Adds a position unless one already matches, and returns the id of the matching or new row,
	 * or null on failure. Matching uses LIKE with wildcards on both sides, so stored values that
	 * merely contain the new city and street count as a match. SQLite's LIKE ignores ASCII case,
	 * and '%' or '_' inside the input act as wildcards.
	 */
	public String AddPosition(HashMap<String, Object> position) {
		SQLiteDatabase db;
		String query = "", query_check = "", query_insert = "";
		String insertId = null;
		try {
			db = CommonBase.DatabaseHelper.getWritableDatabase();
			query_check = "SELECT id FROM positions WHERE city like ? and street like ? LIMIT 1;";
			Cursor c_check = db.rawQuery(query_check, new String[] { 
					"%" + position.get("city").toString() + "%",
					"%" + position.get("street").toString() + "%"
			});
			if (c_check.moveToFirst()) {
				insertId = c_check.getString(0);
				c_check.close();
			} else {
				if (c_check != null) {
					c_check.close();
				}	
				query_insert = "INSERT INTO positions (name, geo_lat, geo_lng, selected, city, street) VALUES (?, ?, ?, ?, ?, ?);";
				// New positions are always stored unselected; selecting one goes through
				// SelectPosition.
				db.execSQL(query_insert, new String[] { 
						position.get("name").toString(),
						position.get("geo_lat").toString(),
						position.get("geo_lng").toString(),
						"N",
						(position.get("city") != null ? position.get("city").toString() : position.get("name").toString()),
						(position.get("street") != null ? position.get("street").toString() : "")
						});
				// MAX(id) read right after the insert serves as the new row's id, assuming no
				// other insert runs between the two statements.
				query = "SELECT MAX(id) FROM positions;";
				Cursor c = db.rawQuery(query,new String[] {});
				if (c != null && c.moveToFirst()) {
					insertId = c.getString(0);
				}
				if (c != null) {
					c.close();
				}
				CommonBase.DebugLog("AddPosition", "AddPosition - Name: " + position.get("name").toString() + " / " + "Lat: " + 
						position.get("geo_lat").toString() + " / " + "Lng: " +
						position.get("geo_lng").toString() + " / " + "City: " + 
						position.get("city").toString() + " / " + "Street: " + 
						position.get("street").toString()
						);
			}
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
		return insertId;
	}

	/**
	 * Overwrites a stored position's fields by the "id" key. selected is always written as 'N', so
	 * updating the selected position also unselects it.
	 */
	public void UpdatePosition(HashMap<String, Object> position) {
		SQLiteDatabase db;
		String query = "";
		try {
			db = CommonBase.DatabaseHelper.getWritableDatabase();
			query = "UPDATE positions SET name=?, geo_lat=?, geo_lng=?, selected=?, city=?, street=? WHERE id=?;";
			db.execSQL(query, new String[] { 
					position.get("name").toString(),
					position.get("geo_lat").toString(),
					position.get("geo_lng").toString(),
					"N",
					(position.get("city") != null ? position.get("city").toString() : position.get("name").toString()),
					(position.get("street") != null ? position.get("street").toString() : ""),
					position.get("id").toString()
			});
		} catch (Exception e) {
			CommonBase.DebugLog("NearoxSync UpdatePosition", e);
		}
	}
	
	/**
	 * If the removed position was selected, the synthetic current-position entry is selected
	 * first. That clears all flags and notifies the service before the row is deleted by the "Id"
	 * key.
	 */
	public void RemovePosition(HashMap<String, Object> position) {
		SQLiteDatabase db;
		String query = "";
		try {
			if (position.get("selected").toString().equals("Y")) {
				HashMap<String, Object> currentPosition = new HashMap<String, Object>();
				currentPosition.put("Id", "0");
				SelectPosition(currentPosition);
			}
			db = CommonBase.DatabaseHelper.getWritableDatabase();
			query = "DELETE FROM positions WHERE id=?;";
			db.execSQL(query, new String[]{ position.get("Id").toString()});
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
	}
	
	/**
	 * Selects a position by clearing every flag and then setting one. Id "0" stands for the
	 * device's current location: it clears all flags and leaves CurrentSelectedPosition null. Both
	 * paths then reset the profile-list location and ask AppService to upload the selection.
	 */
	public void SelectPosition(HashMap<String, Object> position) {
		SQLiteDatabase db;
		try {
			CommonBase.CurrentSelectedPosition = position;
			db = CommonBase.DatabaseHelper.getWritableDatabase();
			if (position.get("Id").toString().equals("0")) {
				db.execSQL("UPDATE positions SET selected='N';");
				CommonBase.CurrentSelectedPosition = null;
			} else {
				db.execSQL("UPDATE positions SET selected='N';");
				String query = "UPDATE positions SET selected='Y' WHERE Id=?;";
				db.execSQL(query, new String[]{ position.get("Id").toString() });
			}
			ProfileListObject.ResetLocation();
			AppService.NotifyService(AppService.CMD_UPLOADSELECTEDPOSITION, "");
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
	}
	
	/**
	 * Returns "lat,lng", for example "1.5,2.25". It uses the device location when nothing is
	 * selected, and the selected position's stored coordinates otherwise. There is no catch here,
	 * so a null CurrentLocation throws to the caller.
	 */
	public String GetSelectedPositionString() {
		String latlng;
		if (CommonBase.CurrentSelectedPosition == null) {
			latlng = String.valueOf(CommonBase.CurrentLocation.getLatitude()) + "," + String.valueOf(CommonBase.CurrentLocation.getLongitude());
		} else {
			latlng = CommonBase.CurrentSelectedPosition.get("geo_lat").toString() + "," + CommonBase.CurrentSelectedPosition.get("geo_lng").toString();
		}
		return latlng;
	}
	
	/**
	 * Loads ten events from the given offset, sorts them, puts a day header string before the
	 * first event of each day, and adds a banner placeholder every ProximityAdRowInterval events.
	 * Slot 0 of the result holds the number of events fetched, not counting headers and banners,
	 * and slot 1 holds the mixed list. On failure, slots not yet set stay null.
	 */
	public Object[] GetEvents(String search, int offset) {
		HashMap<String, Object> bannerDummy;
		Object[] eventsResult = new Object[2];
		try {
			final ArrayList events = new ArrayList();
			ArrayList<FenvebexCustomer> rawEvents = NearoxApi.ProximityProfiles(10, offset, "events", search, null, true);
			// Liste nach Datum sortieren
			HashMap<Date, String> dateGroups = new HashMap<Date, String>();
			final SimpleDateFormat dateTimeFormater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat outputFormater = new SimpleDateFormat("EEEE, dd. LLLL yyyy", (CommonBase.DeviceLocale.equals("de") ? Locale.GERMANY : Locale.ENGLISH));
			// The birthday field is parsed as the event's date and time. Events on the same
			// calendar day are ordered premium-level "1" first, then by time; events on different
			// days are ordered by time. A parse failure makes compare return 0.
			Collections.sort(rawEvents, new Comparator<Object>() {
			    public int compare(Object o1, Object o2) {
			    	try {
			    		FenvebexCustomer ev1 = (FenvebexCustomer)o1;
			    		FenvebexCustomer ev2 = (FenvebexCustomer)o2;
			    	
				    	Date dt1 = dateTimeFormater.parse(ev1.birthday);
				    	Date dt2 = dateTimeFormater.parse(ev2.birthday);
				    	
				    	if (dt1.getDate() == dt2.getDate() && 
				    		dt1.getMonth() == dt2.getMonth() &&
				    		dt1.getYear() == dt2.getYear()) {
				    		if (ev1.premiumLevel != null && ev1.premiumLevel.equals("1") && (ev2.premiumLevel != null && ev2.premiumLevel.equals("1"))) {
				    			return (dateTimeFormater.parse(ev1.birthday).getTime() >= dateTimeFormater.parse(ev2.birthday).getTime()) ? 1 : -1;	
				    		} else if (ev1.premiumLevel != null && ev1.premiumLevel.equals("1")) {
				    			return -1;
				    		} else if (ev2.premiumLevel != null && ev2.premiumLevel.equals("1")) {
				    			return 1;
				    		} else {
				    			return dt1.before(dt2) ? -1 : 1;
				    		}
				    	} else {
				    		return (dateTimeFormater.parse(ev1.birthday).getTime() >= dateTimeFormater.parse(ev2.birthday).getTime()) ?  1 : -1;
				    	}
			    	} catch (ParseException e) {
			    		CommonBase.DebugLog(null, e);
			    }
			    return 0;
			    }					    
			});
			// Day keys come from the first yyyy-MM-dd part of the value parsed in UTC, while the
			// sort parses the full value in the default zone. Grouping uses the date text exactly
			// as written.
			dateFormater.setTimeZone(TimeZone.getTimeZone("UTC"));
			int bannerPlace = Integer.parseInt(CommonBase.ClientSettings.get("ProximityAdRowInterval").toString());
			int counter = 0;
			// One map object is created and added at every banner position, so all banner slots in
			// the list are the same instance.
			bannerDummy = new HashMap<String, Object>();
			for (Object oEvent : rawEvents) {
				FenvebexCustomer event = (FenvebexCustomer)oEvent;
				Date eventDate = dateFormater.parse(event.birthday);
				if (!dateGroups.containsKey(eventDate)) {
					// A header reads as the weekday name, in German when the device locale is "de"
					// and English otherwise, followed by a comma and the default-locale medium
					// date.
					String evDateString = DateFormat.getDateInstance().format(eventDate);
					outputFormater = new SimpleDateFormat("EEEE", (CommonBase.DeviceLocale.equals("de") ? Locale.GERMANY : Locale.ENGLISH));
					evDateString = outputFormater.format(eventDate) + ", " + evDateString;
					dateGroups.put(eventDate, evDateString);
					events.add(evDateString);
				}
				events.add(event);	
				counter++;			
				if (counter == bannerPlace) {
					events.add(bannerDummy);
					counter = 0;
				}
			}
			eventsResult[0] = rawEvents.size();
			eventsResult[1] = events;
			return eventsResult;
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
		return eventsResult;
	}
	
	/**
	 * Location-based version of GetEvents that passes lat, lng and nosort to the API. Its sort
	 * still runs whatever nosort says, putting any premium-level "1" event first and the rest by
	 * time, without grouping by day. The weekday header here uses the default locale.
	 */
	public Object[] GetEvents(String search, String lat, String lng, int offset, boolean nosort) {
		HashMap<String, Object> bannerDummy;
		Object[] eventsResult = new Object[2];
		try {
			final ArrayList events = new ArrayList();
			ArrayList<FenvebexCustomer> rawEvents = NearoxApi.ProximityProfiles(10, offset, "events", search, null, true, 1L, null, null, lat, lng, nosort);
			// Liste nach Datum sortieren
			HashMap<Date, String> dateGroups = new HashMap<Date, String>();
			final SimpleDateFormat dateTimeFormater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat outputFormater = new SimpleDateFormat("EEEE, dd. LLLL yyyy", (CommonBase.DeviceLocale.equals("de") ? Locale.GERMANY : Locale.ENGLISH));
			Collections.sort(rawEvents, new Comparator<Object>() {
			    public int compare(Object o1, Object o2) {
			    	try {
			    		FenvebexCustomer ev1 = (FenvebexCustomer)o1;
			    		FenvebexCustomer ev2 = (FenvebexCustomer)o2;
				    	if (ev1.premiumLevel != null && ev1.premiumLevel.equals("1")) {
				    		return -1;
				    	} else if (ev2.premiumLevel != null && ev2.premiumLevel.equals("1")) {
				    		return 1;
				    	} else {
				    		return (dateTimeFormater.parse(ev1.birthday).getTime() >= dateTimeFormater.parse(ev2.birthday).getTime()) ? 1 : -1;
				    	}
			    	} catch (ParseException e) {
			    		CommonBase.DebugLog(null, e);
			    	}
			    	return 0;
			    }					    
			});
			dateFormater.setTimeZone(TimeZone.getTimeZone("UTC"));
			int bannerPlace = Integer.parseInt(CommonBase.ClientSettings.get("ProximityAdRowInterval").toString());
			int counter = 0;
			bannerDummy = new HashMap<String, Object>();
			for (Object oEvent : rawEvents) {
				FenvebexCustomer event = (FenvebexCustomer)oEvent;
				Date eventDate = dateFormater.parse(event.birthday);
				if (!dateGroups.containsKey(eventDate)) {
					String evDateString = DateFormat.getDateInstance().format(eventDate);
					outputFormater = new SimpleDateFormat("EEEE");
					evDateString = outputFormater.format(eventDate) + ", " + evDateString;
					dateGroups.put(eventDate, evDateString);
					events.add(evDateString);
				}
				events.add(event);	
				counter++;			
				if (counter == bannerPlace) {
					events.add(bannerDummy);
					counter = 0;
				}
			}
			eventsResult[0] = rawEvents.size();
			eventsResult[1] = events;
			return eventsResult;
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
		return eventsResult;
	}
	
	/**
	 * Specials version of the event list. It returns only the flat list of headers, specials and
	 * banners, with no count slot. Dates are parsed with a literal 'Z' suffix and sorted strictly
	 * by time, and headers use the long pattern with weekday, day, month and year.
	 */
	public ArrayList GetSpecials(String search, int offset) {
		HashMap<String, Object> bannerDummy;
		final ArrayList events = new ArrayList();
		try {
			ArrayList<FenvebexCustomer> rawEvents = NearoxApi.ProximityProfiles(10, offset, "specials", search, null, true);
			// Liste nach Datum sortieren
			HashMap<Date, String> dateGroups = new HashMap<Date, String>();
			final SimpleDateFormat dateTimeFormater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat outputFormater = new SimpleDateFormat("EEEE, dd. LLLL yyyy", (CommonBase.DeviceLocale.equals("de") ? Locale.GERMANY : Locale.ENGLISH));
			Collections.sort(rawEvents, new Comparator<Object>() {
			    public int compare(Object o1, Object o2) {
			    	try {
			    		FenvebexCustomer ev1 = (FenvebexCustomer)o1;
			    		FenvebexCustomer ev2 = (FenvebexCustomer)o2;
			    		return (dateTimeFormater.parse(ev1.birthday).getTime() < dateTimeFormater.parse(ev2.birthday).getTime()) ? - 1 : 1;
			    	} catch (ParseException e) {
			    		CommonBase.DebugLog(null, e);
			    	}
			    	return 0;
			    }					    
			});
			dateFormater.setTimeZone(TimeZone.getTimeZone("UTC"));
			int bannerPlace = Integer.parseInt(CommonBase.ClientSettings.get("ProximityAdRowInterval").toString());
			int counter = 0;
			bannerDummy = new HashMap<String, Object>();
			for (Object oEvent : rawEvents) {
				FenvebexCustomer event = (FenvebexCustomer)oEvent;
				Date eventDate = dateFormater.parse(event.birthday);
				if (!dateGroups.containsKey(eventDate)) {
					dateGroups.put(eventDate, outputFormater.format(eventDate));
					events.add(outputFormater.format(eventDate));
				}
				events.add(event);	
				counter++;			
				if (counter == bannerPlace) {
					events.add(bannerDummy);
					counter = 0;
				}
			}
			return events;
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
		return events;
	}
	
	/**
	 * Adds a banner placeholder after every ProximityAdRowInterval locations. For example, an
	 * interval of 3 and seven locations give L1 L2 L3 B L4 L5 L6 B L7. Slot 0 holds the number of
	 * locations before banners were added.
	 */
	public Object[] GetLocations(String search, int offset) {
		HashMap<String, Object> bannerDummy;
		Object[] locationsResult = new Object[2];
		try {
			final ArrayList locations = new ArrayList();
			ArrayList<FenvebexCustomer> rawLocations = NearoxApi.ProximityProfiles(10, offset, "poi", search, null, true);
			// Banner einsetzen
			bannerDummy = new HashMap<String, Object>();
			int bannerPlace = Integer.parseInt(CommonBase.ClientSettings.get("ProximityAdRowInterval").toString());
			int counter = 0;
			for (Object o : rawLocations) {
				locations.add(o);
				counter++;			
				if (counter == bannerPlace) {
					locations.add(bannerDummy);
					counter = 0;
				}
			}
			locationsResult[0] = rawLocations.size();
			locationsResult[1] = locations;
			return locationsResult;
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
		return locationsResult;
	}
	
	/**
	 * Same banner insertion as the search-only version, with coordinates and the nosort flag
	 * passed through to the API.
	 */
	public Object[] GetLocations(String search, String lat, String lng, int offset, boolean nosort) {
		HashMap<String, Object> bannerDummy;
		Object[] locationsResult = new Object[2];
		try {
			final ArrayList locations = new ArrayList();
			ArrayList<FenvebexCustomer> rawLocations = NearoxApi.ProximityProfiles(10, offset, "poi", search, null, true, 1L, null, null, lat, lng, nosort);
			bannerDummy = new HashMap<String, Object>();
			int bannerPlace = Integer.parseInt(CommonBase.ClientSettings.get("ProximityAdRowInterval").toString());
			int counter = 0;
			for (Object o : rawLocations) {
				locations.add(o);
				counter++;			
				if (counter == bannerPlace) {
					locations.add(bannerDummy);
					counter = 0;
				}
			}
			locationsResult[0] = rawLocations.size();
			locationsResult[1] = locations;
			return locationsResult;
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
		return locationsResult;
	}
	
	/**
	 * Returns the API's channel list as it is; the empty initial list is replaced by whatever the
	 * call returns, which may be null.
	 */
	public ArrayList GetScouts(String search, int offset) {
		ArrayList<FenvebexCustomer> scouts = new ArrayList<FenvebexCustomer>();
		try {
			scouts = NearoxApi.ProximityProfiles(10, offset, "channels", search, null, true);
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
		return scouts;
	}
	
	public ArrayList GetGalleries(int offset) {
		ArrayList galleries = new ArrayList();
		try {
			galleries = NearoxApi.ProximityGalleries(offset, 10);
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
		return galleries;
	}
	
	public ArrayList GetOffers(int offset) {
		ArrayList<FenvebexCustomer> offers = new ArrayList<FenvebexCustomer>();
		try {
			offers = NearoxApi.ProximityProfiles(10, offset, "offers", null, null, true);
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
		return offers;
	}	
	
	/**
	 * Loads a page of public check-ins and adds to each the location profile it points to and its
	 * distance from the current device location. All location profiles are fetched in one request.
	 * Check-ins without a matching profile are returned unchanged.
	 */
	public ArrayList GetCheckins(String nextUrl) {
		ArrayList checkins = new ArrayList();
		try {
			String profilesToLoad = "";
			checkins = NearoxApi.GetPublicCheckins(nextUrl);
			for (HashMap o : (ArrayList<HashMap<String, Object>>)checkins) {
				profilesToLoad += o.get("locationId").toString() + ",";
			}
			if (profilesToLoad.endsWith(",")) profilesToLoad = profilesToLoad.substring(0, profilesToLoad.length() - 1);
			ArrayList loadedProfiles = NearoxApi.Profile(profilesToLoad);
			for (HashMap o : (ArrayList<HashMap<String, Object>>)checkins) {
				HashMap locationProfile = null;
				for (HashMap p : (ArrayList<HashMap<String, Object>>)loadedProfiles) {
					if (p.get("identifier").toString().equals(o.get("locationId").toString())) {
						locationProfile = p;
					}
				}
				if (locationProfile != null) {
					double lat = Double.parseDouble(o.get("geo_lat").toString());
					double lng = Double.parseDouble(o.get("geo_lng").toString());
					Location profileLocation = new Location("reverseGeocoded");
					profileLocation.setLatitude(lat);
					profileLocation.setLongitude(lng);
					// Location.distanceTo returns metres as a float, and GetCountryDistance turns
					// that number into the display string.
					float distance = CommonBase.CurrentLocation.distanceTo(profileLocation);
					String distanceString = CommonBase.GetCountryDistance(String.valueOf(distance));
					o.put("distanceString", distanceString);
					o.put("locationProfile", locationProfile);
				}
			}
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
		return checkins;
	}
	
	/**
	 * Parses a payload of ';'-separated records, each made of ','-separated attributes, into a map
	 * keyed by the integer in each record's second attribute. The first record at a position is
	 * stored as its attribute list, and later records at the same position are appended into that
	 * list as nested lists. For example "a,1,x;b,1,y;c,2,z" gives {1: [a, 1, x, [b, 1, y]], 2: [c,
	 * 2, z]}. A payload without ';' gives an empty map.
	 */
	public HashMap<Integer, ArrayList> TransformPayloads(String payload) {
		final HashMap<Integer, ArrayList> payloads = new HashMap<Integer, ArrayList>();
		try {			
			if (payload.length() > 0 && payload.contains(";")) {
				String[] payloadsSplits = payload.split(";");		
				for (String p : payloadsSplits) {
					try {
						if (!CommonBase.isNullOrBlank(p)) {
							final ArrayList attributeArray = new ArrayList();
							if (p.length() > 0 && p.contains(",")) {
								String[] pAttributes = p.split(",");	
								for (String pa : pAttributes) {						
									attributeArray.add(pa);
								}
							}
							// A record without a comma leaves attributeArray empty, so get(1)
							// throws; the inner catch skips just that record.
							final Integer pos = Integer.parseInt(attributeArray.get(1).toString());
							if (payloads.containsKey(pos)) {
								ArrayList atts = (ArrayList)payloads.get(pos);
								atts.add(attributeArray);
								payloads.put(pos, atts);
							} else {
								payloads.put(pos, attributeArray);
							}
						}
					} catch(Exception e) {
						CommonBase.DebugLog(null, e);
					}
				}
			}
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}		
		return payloads;
	}
	
	/**
	 * Inserts an event directly into the platform calendar provider, using the fixed calendar id
	 * 2, the device's time zone and a fixed length of three hours (3 × 60 × 60 × 1000 = 10,800,000
	 * ms after eventtime, which is in epoch milliseconds). A failure, such as missing calendar
	 * permission, is only logged.
	 */
	public void AddCalendarEntry(Context ctx, String title, String description, String eventLocation, long eventtime) {
		try {
			String calUriString = "content://com.android.calendar/events";
			ContentValues values = new ContentValues();
			values.put("calendar_id", 2);
			values.put("title", title);
			values.put("description", description);
			values.put("eventLocation", eventLocation);
			values.put("eventTimezone", TimeZone.getDefault().getID());
			values.put("dtstart", eventtime);
			values.put("dtend", eventtime + 3 * 60 * 60 * 1000);
			values.put("allDay", 0);
			values.put("eventStatus", 1);
			ctx.getContentResolver().insert(Uri.parse(calUriString),values);
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
	}
	
	public ArrayList GetRankMeProfiles(int limit, int offset) {
		ArrayList list = new ArrayList();
		try {
			ArrayList newPics = NearoxApi.GetLatestProfilePics(String.valueOf(limit), String.valueOf(offset));
			String profileToLoad = "";
			for (Object o : newPics) {
				HashMap<String, Object> pic = (HashMap<String, Object>)o;
				// Each id is wrapped in commas before the contains test, so id "2" is not taken as
				// already present in "12,3,".
				if (!("," + profileToLoad).contains("," + pic.get("ICustomer").toString() + ",")) {
					profileToLoad += pic.get("ICustomer").toString() + ",";
				}
			}
			if (profileToLoad.endsWith(",")) profileToLoad = profileToLoad.substring(0, profileToLoad.length() - 1);
			ArrayList<FenvebexCustomer> profiles = NearoxApi.ExtendedProfile(profileToLoad);
			// Every picture adds the profile that matches its customer, so a customer with several
			// pictures appears once per picture, each time as the same profile object.
			for (Object o : newPics) {
				HashMap<String, Object> pic = (HashMap<String, Object>)o;
				for (Object op : profiles) {
					FenvebexCustomer p = (FenvebexCustomer)op;
					if (p.identifier.equals(pic.get("ICustomer").toString())) {
						p.RankMe_Position = pic.get("Position").toString();
						p.RankMe_Score = pic.get("Score").toString();
						list.add(p);
						break;
					}
				}
			}
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
		return list;
	}
	
	/**
	 * Like GetRankMeProfiles, but each profile is added once, and the list is then sorted
	 * ascending by RankMe_Position parsed as an int. Position and score are assigned before the
	 * duplicate check, so a repeated customer's fields end up holding the values from its last
	 * picture. A non-numeric position makes compare return 0.
	 */
	public ArrayList<FenvebexCustomer> GetRankMeRankingProfiles(int limit, int offset) {
		ArrayList<FenvebexCustomer> list = new ArrayList<FenvebexCustomer>();
		try {
			ArrayList newPics = NearoxApi.GetProfilePicsRanking(String.valueOf(limit), String.valueOf(offset));
			String profileToLoad = "";
			for (Object o : newPics) {
				HashMap<String, Object> pic = (HashMap<String, Object>)o;
				if (!("," + profileToLoad).contains("," + pic.get("ICustomer").toString() + ",")) {
					profileToLoad += pic.get("ICustomer").toString() + ",";
				}
			}
			if (profileToLoad.endsWith(",")) profileToLoad = profileToLoad.substring(0, profileToLoad.length() - 1);
			ArrayList<String> profileIds = new ArrayList<String>();
			ArrayList<FenvebexCustomer> profiles = NearoxApi.ExtendedProfile(profileToLoad);
			for (Object o : newPics) {
				HashMap<String, Object> pic = (HashMap<String, Object>)o;
				for (FenvebexCustomer p : profiles) {
					if (p.identifier.equals(pic.get("ICustomer").toString())) {
						p.RankMe_Position = pic.get("Position").toString();
						p.RankMe_Score = pic.get("Score").toString();
						if (!profileIds.contains(p.identifier)) {
							list.add(p);
							profileIds.add(p.identifier);
						}
						break;
					}
				}
			}
			Collections.sort(list, new Comparator<Object>() {
			    public int compare(Object o1, Object o2) {
			    	try {
			    		FenvebexCustomer p1 = (FenvebexCustomer)o1;
			    		FenvebexCustomer p2 = (FenvebexCustomer)o2;
			    		int pos1 = Integer.parseInt(p1.RankMe_Position);
			    		int pos2 = Integer.parseInt(p2.RankMe_Position);
			    		return pos1 > pos2 ? 1 : pos1 == pos2 ? 0 : -1;
			    	} catch(Exception e) {
			    		CommonBase.DebugLog(null, e);
			    	}
			    	return 0;
			    }					    
			});
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
		return list;
	}

	/**
	 * Delegates with tryCache false.
	 */
	public ProfileListObject FillProfilesList(boolean reset, int size, String listMode, String term, String termId, boolean includeUnauthentic, boolean showadverts, boolean includelimiter, ProfileListObject existingList) {
		return FillProfilesList(reset, size, listMode, term, termId, includeUnauthentic, showadverts, includelimiter, false, existingList);
	}
	
	/**
	 * Delegates with three columns.
	 */
	public ProfileListObject FillProfilesList(boolean reset, int size, String listMode, String term, String termId, boolean includeUnauthentic, boolean showadverts, boolean includelimiter, boolean tryCache, ProfileListObject existingList) {
		return FillProfilesList(reset, size, listMode, term, termId, includeUnauthentic, showadverts, includelimiter, tryCache, existingList, 3);
	}
	
	/**
	 * Loads the next page of profiles for a list mode into a ProfileListObject and returns it, or
	 * null on failure. reset starts a fresh list. The paging offset is the list's current
	 * ProfileCount. "rankme", "checkins" and "messagelikes" each have their own source; every
	 * other mode uses proximity profiles.
	 */
	public ProfileListObject FillProfilesList(boolean reset, int size, String listMode, String term, String termId, boolean includeUnauthentic, boolean showadverts, boolean includelimiter, boolean tryCache, ProfileListObject existingList, int columnCount) {
		try {
			ArrayList<FenvebexCustomer> profiles = null;
			
			if (reset) {
				existingList = new ProfileListObject();
			}		
			
			existingList.IsCached = false;
		    
			if (listMode.equals("rankme")) {
				profiles = GetRankMeRankingProfiles(size, existingList.ProfileCount);
			} else if (listMode.equals("checkins")) {
				ArrayList checkins = NearoxApi.GetCheckins(termId,String.valueOf(size),String.valueOf(existingList.ProfileCount));
				String profilesString = "";
				for (Object oCheckin : checkins) {
					HashMap<String, Object> checkin = (HashMap<String, Object>)oCheckin;
					profilesString += checkin.get("ICustomer").toString() + ",";	
				}
				if (profilesString.endsWith(",")) {
					profilesString = profilesString.substring(0, profilesString.length() - 1);
				}
				if (!profilesString.equals("")) {
					profiles = NearoxApi.ExtendedProfile(profilesString);
				}
			} else if (listMode.equals("messagelikes")) {
				ArrayList profileIds = NearoxApi.GetMessageFlagProfiles("top", termId);
				String profileIdList = "";
				for (Object oid : profileIds) {
					HashMap<String, Object> id = (HashMap<String, Object>)oid;
					profileIdList += id.get("profile_id").toString() + ",";
				}
				if (profileIdList.endsWith(",")) {
					profileIdList = profileIdList.substring(0, profileIdList.length() - 1);
				}
				profiles = NearoxApi.ExtendedProfile(profileIdList);
			} else if (existingList.ProfileCount == 0 && listMode.equals("user") && tryCache && (CommonBase.AppSettings.getString("CACHE_PROXIMITY_FILTER", CommonBase.DefaultProximityFilter).equals(CommonBase.AppSettings.getString("ACTIVE_PROXIMITY_FILTER", CommonBase.DefaultProximityFilter)))) {
				profiles = NearoxApi.ProximityProfiles(size, existingList.ProfileCount, listMode, term, termId, includeUnauthentic);
			} else {
				profiles = NearoxApi.ProximityProfiles(size, existingList.ProfileCount, listMode, term, termId, includeUnauthentic);
				if (existingList.ProfileCount == 0 && listMode.equals("user")) {	
					SharedPreferences.Editor editor = CommonBase.AppSettings.edit();
					editor.putString("CACHE_PROXIMITY_FILTER", CommonBase.AppSettings.getString("ACTIVE_PROXIMITY_FILTER", CommonBase.DefaultProximityFilter));
					editor.commit();
				}
			}		
			
			int bannerPlace = Integer.parseInt(CommonBase.ClientSettings.get("ProximityAdRowInterval").toString()) * columnCount; 					
			
			if (showadverts) {
				// AddProfilesWithBanners gets columnCount × 5 as its banner interval, for example
				// 15 with the default three columns.
				existingList.AddProfilesWithBanners(profiles, Math.round(columnCount * 5), columnCount);
			}
			
			existingList.FetchedDate = new Date();
			return existingList;
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
		return null;
	}
	
	/**
	 * Liefert zurück
	 * String[3] mit
	 * 0 -> Message ID
	 * 1 -> Art des Bildes als ID
	 * 2 -> Dateipfad
	 * @param customer
	 * @param allchats vollständige Informationen aller Chats laden
	 */
	public ArrayList<String[]> GetPreviousChatImages(String customer, boolean bothdirections, boolean allchats, int offset) {
		ArrayList<String[]> images = new ArrayList<String[]>();
		try {
			SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			Cursor c;
			if (allchats) {
				c = db.rawQuery("SELECT local_image, local_video, identifier FROM messages WHERE payload like '%image%' OR payload like '%video%' OR local_image <> '' OR local_video <> '' ORDER BY created_at DESC LIMIT ?,24;", new String[]{String.valueOf(offset)});
			} else if (bothdirections) {
				c = db.rawQuery("SELECT local_image, local_video, identifier FROM messages WHERE (sender_id=? OR recipient_id=?) AND (payload like '%image%' OR payload like '%video%' OR local_image <> '' OR local_video <> '') ORDER BY created_at DESC LIMIT ?,24;", new String[]{customer, customer, String.valueOf(offset)});
			} else {
				c = db.rawQuery("SELECT local_image, local_video, identifier FROM messages WHERE recipient_id=? AND local_image <> '' ORDER BY created_at DESC LIMIT ?,24;", new String[]{customer, String.valueOf(offset)});
			}
			if (c != null) {   
				while(c.moveToNext()){
					String[] image = new String[3];
					String local_image = c.getString(c.getColumnIndex("local_image"));
					String local_video = c.getString(c.getColumnIndex("local_video"));
					String identifier = c.getString(c.getColumnIndex("identifier"));
					// A local image wins and its file path is returned. A local video returns the
					// message id in place of a path. Otherwise the entry is "payload_image" with a
					// null path, for media named only in the payload.
					if (!local_image.trim().equals("")) {
						image[0] = identifier;
						image[1] = "local_image";
						image[2] = local_image; 
					} else if (!local_video.trim().equals("")) {
						image[0] = identifier;
						image[1] = "payload_video";
						image[2] = identifier; 
					} else {
						image[0] = identifier;
						image[1] = "payload_image";
					}
					images.add(image);
				}
			}
			if (c != null) {
				c.close();
			}
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
		return images;
	}
	
	public void AddPreviousChatImage(String uri) {
		try {
			SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			db.execSQL("INSERT INTO previous_chatimages (created, localuri) VALUES (DATETIME('now'), ?);", new String[]{ uri });
			Log.v("Sync", "Saved previous Chat image: " + uri);
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
	}
	
	public void RecoverAccount(String secId) {
	}
	
	/**
	 * Replaces the stored status names with the server's list and returns it as a map. The table
	 * is emptied before the loop, so a failure part-way through leaves it partly filled and
	 * returns the names collected so far.
	 */
	public HashMap<String, String> SyncStatusDictionary() {
		SQLiteDatabase db;
		ArrayList statuse;
		HashMap<String, String> resultDict = new HashMap<String, String>();
		try {
			db = CommonBase.DatabaseHelper.getWritableDatabase();
			statuse = NearoxApi.GetStatus();
			db.execSQL("DELETE FROM statuses;", new String[]{});
			for (Object s : statuse) {
				String StatusId = ((HashMap<String, Object>)s).get("StatusId").toString();
				String StatusName = ((HashMap<String, Object>)s).get("StatusName").toString();
				db.execSQL("INSERT INTO statuses (StatusId, StatusName) VALUES (?, ?);", new String[]{StatusId, StatusName});
				resultDict.put(StatusId, StatusName);
			}
			return resultDict;
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
		return resultDict;
	}
	
	/**
	 * Reads status names from the local table and fetches them from the server, caching them as it
	 * goes, only when the table is empty.
	 */
	public HashMap<String, String> GetStatusDictionary() {
		SQLiteDatabase db;
		Cursor c;
		ArrayList statuse;
		HashMap<String, String> resultDict = new HashMap<String, String>();
		try {
			db = CommonBase.DatabaseHelper.getWritableDatabase();
			c = db.rawQuery("SELECT StatusId, StatusName FROM statuses;", new String[]{});
			if (c != null) {
				while (c.moveToNext()) {
					resultDict.put(
						c.getString(c.getColumnIndex("StatusId")), 
						c.getString(c.getColumnIndex("StatusName")));
				}
			}
			if (c != null) {
				c.close();
			}
			if (resultDict.size() == 0) {
				statuse = NearoxApi.GetStatus();
				for (Object s : statuse) {
					String StatusId = ((HashMap<String, Object>)s).get("StatusId").toString();
					String StatusName = ((HashMap<String, Object>)s).get("StatusName").toString();
					db.execSQL("INSERT INTO statuses (StatusId, StatusName) VALUES (?, ?);", new String[]{StatusId, StatusName});
					resultDict.put(StatusId, StatusName);
				}
				return resultDict;
			}
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
		return resultDict;
	}
	
	public void GetCategories() {
		try {
			CommonBase.Categories = NearoxApi.GetCategories();
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
	}
	
	public void GetChannelCategories() {
		try {
			CommonBase.ChannelCategories = NearoxApi.GetCategories("channel");
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
	}
	
	/**
	 * Finds a channel category by identifier, loading the list from the server once if none is
	 * cached; it returns null when none matches.
	 */
	public HashMap<String, Object> GetChannelCategory(String identifier) {
		HashMap<String, Object> category = null;
		try {
			if (CommonBase.ChannelCategories == null) {
				CommonBase.ChannelCategories = NearoxApi.GetCategories("channel");
			}
			for (Object oCategory : CommonBase.ChannelCategories) {
				category = (HashMap<String, Object>)oCategory;
				if (category.get("identifier").toString().equals(identifier)) {
					return category;
				}
			}
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
		return null;
	}
	
	public ArrayList GetCategories(String type) {
		ArrayList categories = null;
		try {
			categories = NearoxApi.GetCategories(type);
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
		return categories;
	}
	
	/**
	 * Same lazy load and linear search as GetChannelCategory, but over the general categories
	 * list.
	 */
	public HashMap<String, Object> GetCategory(String identifier) {
		HashMap<String, Object> category = null;
		try {
			if (CommonBase.Categories == null) {
				CommonBase.Categories = NearoxApi.GetCategories();
			}
			for (Object oCategory : CommonBase.Categories) {
				category = (HashMap<String, Object>)oCategory;
				if (category.get("identifier").toString().equals(identifier)) {
					return category;
				}
			}
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
		return null;
	}
	
	/**
	 * Downloads an image, decodes the bytes into a bitmap and adds it to the device's image
	 * gallery through MediaStore, with empty title and description. It uses
	 * CommonBase.CurrentActivity for the content resolver.
	 */
	public void SaveGalleryImage(String url) {		
		try {
			DownloadResult d = NearoxApi.DownloadWebData(url);			
			MediaStore.Images.Media.insertImage(CommonBase.CurrentActivity.getContentResolver(), BitmapFactory.decodeByteArray(d.Data, 0, d.Data.length),"","");
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}		
	}
	
	/**
	 * Returns the server's voucher list, with "used" set to "Y" on each voucher whose identifier
	 * appears in the local vouchers table. Other vouchers get no "used" key at all.
	 */
	public ArrayList GetVouchers() {
		ArrayList usedVouchers = new ArrayList();
		try {
			ArrayList srvVouchers = NearoxApi.RemoteVouchers();
			ArrayList<String> usedVouchersId = new ArrayList<String>();
			SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			Cursor cursor = null;
			cursor = db.rawQuery("SELECT * FROM vouchers;",null);
			while (cursor.moveToNext()) {
				usedVouchersId.add(cursor.getString(cursor.getColumnIndex("identifier")));
			}
			cursor.close();
			for (Object oSrvVoucher : srvVouchers) {
				HashMap<String, Object> srvVoucher = (HashMap<String, Object>)oSrvVoucher;
				if (usedVouchersId.contains(srvVoucher.get("voucherIdentifier").toString())) {
					srvVoucher.put("used", "Y");
				}
				usedVouchers.add(srvVoucher);
			}
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
		return usedVouchers;
	}
	
	public void SaveVoucherUsed(String identifier) {
		try {
			SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			db.execSQL("INSERT INTO vouchers (identifier, used) VALUES (?, DATETIME('now'));", new String[]{ identifier });
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
	}

    public void KillMessage(String messageIdentifier) {
		try {
			// Setzt das Expirydate des Message auf HEUTE, damit die Message sofort verschwindet
			SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			// date('now') fails the date(expiration_date) > date('now') test used by GetChat and
			// HasChatOlderMessages, so the message drops out of both at once.
			db.execSQL("UPDATE messages SET expiration_date = date('now') WHERE identifier = ?;", new String[]{ messageIdentifier });
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
    }
	
	/**
	 * Liefert die Anzahl der neuen Nachrichten für einen Chat zurück
	 * @param identifier
	 */
	public int GetProfileNewMessageCount(String identifier) {
		Cursor cursor;
		SQLiteDatabase db;
		int newMessages = 0;
		try {
			db = CommonBase.DatabaseHelper.getWritableDatabase();
			String query = "SELECT COUNT(id) FROM messages WHERE status='new' and sender_id=?;";
			cursor = db.rawQuery(query,new String[] { identifier });
			if (cursor != null && cursor.moveToFirst()) {
				newMessages = cursor.getInt(0);
				cursor.close();
			} else {
				if (cursor != null) {
					cursor.close();
				}
			}
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
		return newMessages;
	}
	
	/**
	 * Does the same reset whatever the old and new version strings are.
	 */
	public void UpdateApp(String oldVersion, String newVersion) {
		try {
			// Reset Profile Counter
			SharedPreferences.Editor editor = CommonBase.AppSettings.edit();
			editor.putLong("nearoxProfileCounter", 0);
			editor.commit();
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
	}
	
	/**
	 * Returns cached interests ordered by their numeric group sort order, each as a map from
	 * column name to value. onlyuser limits the list to the own profile's interests, a non-null
	 * filterCsv limits it to the listed ids, and otherwise all interests are returned. Duplicate
	 * interest ids keep only their first row.
	 */
	public ArrayList GetInterests(String filterCsv, boolean onlyuser) {
		ArrayList list = new ArrayList();
		try {
			Cursor cursor;
			SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();			
			if (onlyuser) { 
				// One placeholder per interest of the own profile
				String[] myInterests = CommonBase.MyProfile.interests.split(",");
				String placeholders = "";
				for (int i = 0; i < myInterests.length; i++) {
					placeholders += (i > 0) ? ",?" : "?";
				}
				cursor = db.rawQuery("SELECT * FROM cache_interests WHERE interestid IN (" + placeholders + ") ORDER BY CAST(groupsortorder as integer) ASC;", myInterests);
			} else {
				if (filterCsv == null) {
					cursor = db.rawQuery("SELECT * FROM cache_interests ORDER BY CAST(groupsortorder as integer) ASC;", new String[]{  });
				} else {
					// One placeholder per interest of the filter
					String[] filterIds = filterCsv.split(",");
					String placeholders = "";
					for (int i = 0; i < filterIds.length; i++) {
						// Filter ids are trimmed, so " 4, 7" binds as "4" and "7".
						filterIds[i] = filterIds[i].trim();
						placeholders += (i > 0) ? ",?" : "?";
					}
					cursor = db.rawQuery("SELECT * FROM cache_interests WHERE interestid IN (" + placeholders + ") ORDER BY CAST(groupsortorder as integer) ASC;", filterIds);
				}
			}
			ArrayList<String> existing = new ArrayList<String>();
			while (cursor.moveToNext()) {
				HashMap<String, Object> interest = new HashMap<String, Object>();	    	
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					interest.put(cursor.getColumnName(i), cursor.getString(i));
				}
				if (!existing.contains(interest.get("interestid").toString())) {
					list.add(interest);
					existing.add(interest.get("interestid").toString());
				}
			}
			cursor.close();
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
		return list;
	}
	
	/**
	 * Merges every row with the id into one map, later rows overwriting earlier values; it returns
	 * null when no row matches.
	 */
	private HashMap<String, Object> GetInterest(String interestId) {
		HashMap<String, Object> interest = null;
		try {
			Cursor cursor;
			SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();			
			cursor = db.rawQuery("SELECT * FROM cache_interests WHERE interestid =?;", new String[]{ interestId });
			while (cursor.moveToNext()) {
				if (interest == null) {
					interest = new HashMap<String, Object>();
				}
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					interest.put(cursor.getColumnName(i), cursor.getString(i));
				}
			}
			cursor.close();
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
		return interest;
	}

	public String GetInterestName(String interestId) {
		String name = null;
		try {
			Cursor cursor;
			SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();			
			cursor = db.rawQuery("SELECT name FROM cache_interests WHERE interestid = ?;", new String[]{ interestId });
			if (cursor.moveToFirst()) {
				name = cursor.getString(0);
			} else {
				cursor.close();
			}
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
		return name;
	}
	
	/**
	 * Replaces the cached interests with the server list. The table is emptied before the list is
	 * read, so a null or failing list leaves it empty or partly filled. group is written in
	 * brackets because it is an SQL keyword.
	 */
	public void SyncInterests() {
		try {
			SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			String query;
			ArrayList interests = NearoxApi.GetInterests(true);
			db.execSQL("DELETE FROM cache_interests;");
			for (Object i : interests) {
				HashMap<String, Object> interest = (HashMap<String, Object>)i;
				query = "INSERT INTO cache_interests (created, interestid, name, [group], radiogroup, groupsortorder) VALUES (DATETIME('now'), ?, ?, ?, ?, ?);";
				db.execSQL(query, new String[]{ 
					interest.get("InterestId").toString(), interest.get("Name").toString(), interest.get("Group").toString(), interest.get("RadioGroup").toString(), interest.get("GroupSortOrder").toString() });
			}
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
	} 
}
