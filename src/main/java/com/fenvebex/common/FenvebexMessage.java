/*
 * Models one wall entry whose values are kept as strings, copied from a key/value map, plus a
 * parsed creation time and an integer WallType chosen from message_type. The map constructor
 * copies each key through getField, parses created_at as UTC, maps message_type to a
 * PublicWallTypes constant, builds Profile from a nested "profile" map, and then sets _Updated.
 * Instances built with the other constructors and filled in field by field get the same derivation
 * through Update, which does its work only while _Updated is false. AsyncProfileLoad fills Profile
 * and PoiProfile later, on a background thread, through ProfileCache.
 */
package com.fenvebex.common;

import android.os.AsyncTask;
import android.util.Log;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class FenvebexMessage extends FenvebexObject implements Serializable 
{

	/**
	 * Each field below holds the toString of its map value, or null when the key is absent; counts
	 * and flags such as topcount or ilike are never converted to numbers or booleans here.
	 */
	public String sender_id;
	public String sender_name;
	public String topcount;
	public String comment_count;
	public String ilike;
	/**
	 * Derived from created_at by the map constructor or by Update; stays null if parsing fails or
	 * has not run yet.
	 */
	public Date created_at_date;
	public String created_at;
	public String payload;
	public String publicUser;
	public String textPayload;
	public String htmlPayload;
	public String additionalinfo;
	public String sender_payload;
	public String nickname; 
	public String message_type;
	public String category_id;
	public String deleted;
	public String duration;
	public String location;
	public String recipient_id;
	public String street;
	public String city;
	public String poi_id;
	public String is_public;
	public String distance;
	public String expiration_date;
	public String poi_name;
	public String child_id;
	public String woizz_type_id;
	public String extended_recipient_id;
	public String extended_recipient_type;
	public String ifollow;
	public String reported;
	public String reportType;
	public String justFetched;
	public String stampId;
	public String i_customerstatus;
	public String i_parent;
	public String checkedIn;
	public String checkedOut;
	public String locationId;
	public ArrayList<FenvebexCustomer> Profiles = null;
	/**
	 * Set from the nested "profile" map in the map constructor, or replaced by AsyncProfileLoad
	 * with the cached profile for sender_id.
	 */
	public FenvebexCustomer Profile = null;
	/**
	 * Only AsyncProfileLoad assigns this, and only when poi_id is non-empty and not "0".
	 */
	public FenvebexCustomer PoiProfile = null;
	/**
	 * True once created_at_date and WallType have been derived; Update skips all work while it is
	 * true, so a successful derivation happens at most once per instance.
	 */
	private boolean _Updated = false;


	
	
	/**
	 * Leaves every field null and WallType at the base default 0; assign created_at and
	 * message_type, then call Update, to derive the rest.
	 */
	public FenvebexMessage()
	{
		this.sender_id = null;
		this.sender_name = null;
		this.topcount = null;
		this.comment_count = null;
		this.ilike = null;
		this.created_at_date = null;
		this.created_at = null;
		this.payload = null;
		this.publicUser = null;
		this.textPayload = null;
		this.htmlPayload = null;
		this.additionalinfo = null;
		this.sender_payload = null;
		this.nickname = null; 
		this.message_type = null;
		this.category_id = null;
		this.deleted = null;
		this.duration = null;
		this.location = null;
		this.recipient_id = null;
		this.street = null;
		this.city = null;
		this.poi_id = null;
		this.is_public = null;
		this.distance = null;
		this.expiration_date = null;
		this.poi_name = null;
		this.child_id = null;
		this.woizz_type_id = null;
		this.extended_recipient_id = null;
		this.extended_recipient_type = null;
		this.ifollow = null;
		this.reported = null;
		this.reportType = null;
		this.justFetched = null;
		this.stampId = null;
		this.i_customerstatus = null;
		this.i_parent = null;
		this.checkedIn = null;
		this.checkedOut = null;
		this.locationId = null;
	}
	
	/**
	 * Same as the no-arg constructor but presets WallType; a later Update replaces it whenever
	 * message_type matches a known type.
	 */
	public FenvebexMessage(int type)
	{
		WallType = type;
		this.sender_id = null;
		this.sender_name = null;
		this.topcount = null;
		this.comment_count = null;
		this.ilike = null;
		this.created_at_date = null;
		this.created_at = null;
		this.payload = null;
		this.publicUser = null;
		this.textPayload = null;
		this.htmlPayload = null;
		this.additionalinfo = null;
		this.sender_payload = null;
		this.nickname = null; 
		this.message_type = null;
		this.category_id = null;
		this.deleted = null;
		this.duration = null;
		this.location = null;
		this.recipient_id = null;
		this.street = null;
		this.city = null;
		this.poi_id = null;
		this.is_public = null;
		this.distance = null;
		this.expiration_date = null;
		this.poi_name = null;
		this.child_id = null;
		this.woizz_type_id = null;
		this.extended_recipient_id = null;
		this.extended_recipient_type = null;
		this.ifollow = null;
		this.reported = null;
		this.reportType = null;
		this.justFetched = null;
		this.stampId = null;
		this.i_customerstatus = null;
		this.i_parent = null;
		this.checkedIn = null;
		this.checkedOut = null;
		this.locationId = null;
	}
	
	/**
	 * The steps run in order inside one try: field copies, date parse, wall-type choice, profile
	 * build, flag. An exception at any step is logged and skips every later step, so fields set
	 * earlier keep their values and _Updated stays false.
	 */
	public FenvebexMessage(HashMap<String,Object> Message)
	{

		try
		{
			// identifier is declared in the base class but is filled from the same map.
			this.identifier = getField(Message,"identifier");
			this.sender_id = getField(Message,"sender_id");
			this.sender_name = getField(Message,"sender_name");
			this.topcount = getField(Message,"topcount");
			this.comment_count = getField(Message,"comment_count");
			this.ilike = getField(Message,"ilike");
			this.created_at = getField(Message,"created_at");
			this.payload = getField(Message,"payload");
			this.publicUser = getField(Message,"publicUser");
			this.textPayload = getField(Message,"textPayload");
			this.htmlPayload = getField(Message,"htmlPayload");
			this.additionalinfo = getField(Message,"additionalinfo");
			this.sender_payload = getField(Message,"sender_payload");
			this.nickname = getField(Message,"nickname");
			this.message_type = getField(Message,"message_type");
			this.category_id = getField(Message,"category_id");
			this.deleted = getField(Message,"deleted");
			this.duration = getField(Message,"duration");
			this.location = getField(Message,"location");
			this.recipient_id = getField(Message,"recipient_id");
			this.street = getField(Message,"street");
			this.city = getField(Message,"city");
			this.poi_id = getField(Message,"poi_id");
			this.is_public = getField(Message,"is_public");
			this.distance = getField(Message,"distance");
			this.expiration_date = getField(Message,"expiration_date");
			this.poi_name = getField(Message,"poi_name");
			this.child_id = getField(Message,"child_id");
			this.woizz_type_id = getField(Message,"woizz_type_id");
			this.extended_recipient_id = getField(Message,"extended_recipient_id");
			this.extended_recipient_type = getField(Message,"extended_recipient_type");
			this.ifollow = getField(Message, "ifollow");
			this.reported = getField(Message, "reported");
			this.reportType = getField(Message, "reportType");
			this.justFetched = getField(Message, "justFetched");
			this.stampId = getField(Message, "stampId");
			this.i_customerstatus = getField(Message, "i_customerstatus");
			this.i_parent = getField(Message,"i_parent");
			this.checkedIn = getField(Message,"checkedIn");
			this.checkedOut = getField(Message,"checkedOut");
			this.locationId = getField(Message,"locationId");
			// Expects the shape yyyy-MM-ddTHH:mm:ssZ with a literal Z, read as UTC; a null or
			// differently shaped created_at throws and ends the constructor early.
			SimpleDateFormat inputFormater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			inputFormater.setTimeZone(TimeZone.getTimeZone("UTC"));
			this.created_at_date = inputFormater.parse(this.created_at);
			// A null message_type throws here; an unmatched value leaves WallType at 0 and the
			// constructor carries on.
			if (message_type.equals("newsposting"))
			{
				// nearox news
				this.WallType = PublicWallTypes.TYPE_NEWSPOSTING;
			} 
			else if (message_type.equals("userposting"))
			{
				// user posting
				this.WallType = PublicWallTypes.TYPE_USERPOSTING;
			} 
			else if (message_type.equals("visit"))
			{
				this.WallType = PublicWallTypes.TYPE_VISIT;
			} 
			else if (message_type.equals("checkin"))
			{
				// Only the exact strings "10" and "5" pick TYPE_CHECKIN_EVENT, so category_id "7"
				// gives TYPE_CHECKIN_LOCATION; a null category_id is logged and then throws on the
				// equals call below.
				Log.v("NearoxSync", "Checkin category: " + this.category_id);
				
				// categories 10 and 5 get their own wall type
				if (this.category_id.equals("10") || this.category_id.equals("5"))
					this.WallType = PublicWallTypes.TYPE_CHECKIN_EVENT;
				else
					this.WallType = PublicWallTypes.TYPE_CHECKIN_LOCATION;
				
			} 
			else if (message_type.equals("poicreation"))
			{
				this.WallType = PublicWallTypes.TYPE_POICREATION;
			} 
			else if (message_type.equals("poiposting"))
			{
				this.WallType = PublicWallTypes.TYPE_POIPOSTING;
			} 
			else if (message_type.equals("statusupdate"))
			{
				this.WallType = PublicWallTypes.TYPE_STATUSUPDATE;
			}
			else if (message_type.equals("userrecommendation"))
			{
				this.WallType = PublicWallTypes.TYPE_USERRECOMMENDATION;
			}
			else if (message_type.equals("poirecommendation"))
			{
				this.WallType = PublicWallTypes.TYPE_POIRECOMMENDATION;
			}
			else if (message_type.equals("eventupdate"))
			{
				this.WallType = PublicWallTypes.TYPE_EVENTUPDATE;
			}
			else if (message_type.equals("eventadd"))
			{
				this.WallType = PublicWallTypes.TYPE_EVENTADD;
			}
			else if (message_type.equals("profileupdate"))
			{
				this.WallType = PublicWallTypes.TYPE_PROFILEUPDATE;
			}
			else if (message_type.equals("postinglike"))
			{
				this.WallType = PublicWallTypes.TYPE_POSTINGLIKE;
			}
			else if (message_type.equals("postingcomment"))
			{
				this.WallType = PublicWallTypes.TYPE_POSTINGCOMMENT;
			}
		
			// The value under "profile" must be a HashMap; any other type throws
			// ClassCastException, which the catch logs, leaving _Updated false.
			if (Message.containsKey("profile"))
			{
				this.Profile = new FenvebexCustomer((HashMap<String,Object>)Message.get("profile"));
			}
				
			// Set last, so it is true only when every earlier step succeeded.
			this._Updated = true;
		}
		catch(Exception err)
		{
			// The exception is only logged and never rethrown, so the caller always receives an
			// instance, possibly only partly filled.
			CommonBase.DebugLog("FenvebexMessage", err);
		}

	}
	
	/**
	 * Returns the value's toString, or null when the key is absent; a key present with a null
	 * value throws NullPointerException, which the constructor's catch absorbs.
	 */
	private String getField(HashMap<String,Object> Message, String key)
	{
		return Message.containsKey(key) ? Message.get(key).toString() : null;
	}
	
	/**
	 * Derives created_at_date and WallType for instances not built from a map; created_at and
	 * message_type must be set first, and nothing happens once _Updated is true.
	 */
	public void Update()
	{
		// Any exception is silently dropped and _Updated stays false, so a later call starts again
		// from the parse.
		try
		{
			if (this._Updated==false)
			{
				// This pattern has no literal Z, but SimpleDateFormat.parse ignores trailing
				// characters, so a value ending in Z still parses here.
				SimpleDateFormat inputFormater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				inputFormater.setTimeZone(TimeZone.getTimeZone("UTC"));
				this.created_at_date = inputFormater.parse(this.created_at);
				// Same message_type-to-WallType mapping as the map constructor, including the
				// checkin category split; both copies must change together when a type is added.
				if (message_type.equals("newsposting"))
				{
					// nearox news
					this.WallType = PublicWallTypes.TYPE_NEWSPOSTING;
				} 
				else if (message_type.equals("userposting"))
				{
					// user posting
					this.WallType = PublicWallTypes.TYPE_USERPOSTING;
				} 
				else if (message_type.equals("visit"))
				{
					this.WallType = PublicWallTypes.TYPE_VISIT;
				} 
				else if (message_type.equals("checkin"))
				{
					Log.v("NearoxSync", "Checkin category: " + this.category_id);
					
					// categories 10 and 5 get their own wall type
					if (this.category_id.equals("10") || this.category_id.equals("5"))
						this.WallType = PublicWallTypes.TYPE_CHECKIN_EVENT;
					else
						this.WallType = PublicWallTypes.TYPE_CHECKIN_LOCATION;
					
				} 
				else if (message_type.equals("poicreation"))
				{
					this.WallType = PublicWallTypes.TYPE_POICREATION;
				} 
				else if (message_type.equals("poiposting"))
				{
					this.WallType = PublicWallTypes.TYPE_POIPOSTING;
				} 
				else if (message_type.equals("statusupdate"))
				{
					this.WallType = PublicWallTypes.TYPE_STATUSUPDATE;
				}
				else if (message_type.equals("userrecommendation"))
				{
					this.WallType = PublicWallTypes.TYPE_USERRECOMMENDATION;
				}
				else if (message_type.equals("poirecommendation"))
				{
					this.WallType = PublicWallTypes.TYPE_POIRECOMMENDATION;
				}
				else if (message_type.equals("eventupdate"))
				{
					this.WallType = PublicWallTypes.TYPE_EVENTUPDATE;
				}
				else if (message_type.equals("eventadd"))
				{
					this.WallType = PublicWallTypes.TYPE_EVENTADD;
				}
				else if (message_type.equals("profileupdate"))
				{
					this.WallType = PublicWallTypes.TYPE_PROFILEUPDATE;
				}
				else if (message_type.equals("postinglike"))
				{
					this.WallType = PublicWallTypes.TYPE_POSTINGLIKE;
				}
				else if (message_type.equals("postingcomment"))
				{
					this.WallType = PublicWallTypes.TYPE_POSTINGCOMMENT;
				}
				// Reached only when the parse and the type choice both succeeded.
				this._Updated = true;
			}
		}
		catch(Exception err)
		{
			
		}
	}
	
	
	
	/**
	 * params[0] must be a FenvebexMessage. It overwrites Profile and PoiProfile from a background
	 * thread and returns null.
	 */
	public class AsyncProfileLoad extends AsyncTask
	{
		
		/**
		 * Holds params[0], which may be a different message from the enclosing instance; the
		 * enclosing instance itself is never touched.
		 */
		private FenvebexMessage _Message = null;
		
		@Override
		protected Object doInBackground(Object... params) 
		{
			try
			{
				// A missing or non-message argument throws and is logged below, and no profile is
				// changed.
				_Message = (FenvebexMessage)params[0];
			
				_Message.Profile = ProfileCache.GetProfile( _Message.sender_id, false, false);
				// For example a poi_id of "0" or "" skips the lookup and keeps the previous
				// PoiProfile.
				if ((_Message.poi_id!=null)&&(!_Message.poi_id.equals("")&&(!_Message.poi_id.equals("0"))))
				{
					_Message.PoiProfile = ProfileCache.GetProfile(_Message.poi_id, false, false);
				}
			
			}
			catch(Exception err)
			{
				Log.e("Nearox -> Community", "Error: " + err.getMessage());
			}

			// onPostExecute does nothing with this, so callers see the new profiles only by
			// reading the message fields afterwards.
			return null;
		}

		@Override
		protected void onPreExecute() 
		{
			
		}  
		
		@Override
		protected void onPostExecute(Object result) 
		{
			
		}
		
	}

}
