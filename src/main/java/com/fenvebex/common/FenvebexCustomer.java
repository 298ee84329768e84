package com.fenvebex.common;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * User Object for all returned User Information
 *
 */
public class FenvebexCustomer extends FenvebexObject implements Serializable, Cloneable{

	
	/**
	 * Profile Ranking Position
	 */
	public String RankMe_Position;
	/**
	 * Profile Ranking Score
	 */
	public String RankMe_Score;
	/**
	 * Profile Homebase Latitude
	 */
	public String homebase_lat;
	/**
	 * Profile Homebase Longitude
	 */
	public String homebase_lng;
	/**
	 * Profile Gender
	 */
	public String gender;
	/**
	 * Profile Birthday
	 */
	public String birthday;
	/**
	 * Profile Age
	 */
	public String age;
	/**
	 * Profile Country Code
	 */
	public String country;
	/**
	 * Profile City
	 */
	public String city;
	/**
	 * Profile Payload
	 */
	public String payload;
	/**
	 * Profile Link Status
	 */
	public String linkstatus;
	/**
	 * Profile GEO Latitude
	 */
	public String geo_lat;
	/**
	 * Profile GEO Longitude
	 */
	public String geo_lng;
	/**
	 * Profile Time of last Activity
	 */
	public String lastactivity;
	/**
	 * Profile Time of last Update
	 */
	public String modified;
	/**
	 * Profile Flag Status
	 */
	public String flagstatus;
	/**
	 * Profile User id
	 */
	public String userid;
	/**
	 * Profile User Status (Validation)
	 */
	public String status;
	/**
	 * Raw Profile user Status
	 */
	public String rawstatus;
	/**
	 * Profile Version
	 */
	public String version;
	/**
	 * Profile Email
	 */
	public String email;
	/**
	 * Distance to poi
	 */
	public String distance;
	/**
	 * Profile Facebook User id
	 */
	public String facebook_userid;
	/**
	 * Profile Facebook id
	 */
	public String facebook_id;
	/**
	 * Profile Customer Type
	 */
	public String customer_type;
	/**
	 * Profile User Type
	 */
	public String user_type;
	/**
	 * Profile Address
	 */
	public String street;
	/**
	 * Profile User Level
	 */
	public String userlevel;
	/**
	 * Profile Additional Information
	 */
	public String additionalinfo;
	/**
	 * Profile User Nick Name
	 */
	public String nickname;
	/**
	 * Profile Number of checked-in Users
	 */
	public String checkedInUsers;
	/**
	 * Profile Category Id
	 */
	public String category_id;
	/**
	 * Profile Activity Count
	 */
	public String activityCount;
	/**
	 * Profile Flag is Deleted
	 */
	public String deleted;
	/**
	 * Profile Flag is Blocked
	 */
	public String blocked;
	/**
	 * Profile Wishes Text
	 */
	public String statusupdateText;
	/**
	 * Profile Main Language Information
	 */
	public String mainLanguage;
	/**
	 * Profile Weight Information
	 */
	public String weight;
	/**
	 * Profile Height Information
	 */
	public String height;
	/**
	 * Profile Matching Information
	 */
	public String matching;
	/**
	 * Profile Recently Online Information
	 */
	public String recentlyOnline;
	/**
	 * Profile Extended Information
	 */
	public String extendedProfile;
	/**
	 * Profile Interests
	 */
	public String interests;
	/**
	 * Profile Event Starting Time
	 */
	public String eventDateStart;
	/**
	 * Profile Event Ending Time
	 */
	public String eventDateEnd;
	/**
	 * Profile Flag Reverse Profile Flag
	 */
	public String reverseFlagStatus;
	/**
	 * Profile Information URL
	 */
	public String info_url;
	/**
	 * Profile Status Id
	 */
	public String status_id;
	/**
	 * Profile Status Update Text
	 */
	public String status_updated;
	/**
	 * Profile Comment Rating
	 */
	public String avg_top_rating;
	/**
	 * Profile Authenticity Level
	 */
	public String profileauthenticitylevel;
	/**
	 * Profile Location Name
	 */
	public String locationName;
	/**
	 * Profile Price Information
	 */
	public String price;
	/**
	 * Profile url to get tickets
	 */
	public String ticketUrl;
	/**
	 * Profile Created by
	 */
	public String createdby;
	/**
	 * Profile Creation Date Text
	 */
	public String created;
	/**
	 * Profile Creation Date Timestamp
	 */
	public String created_timestamp;
	/**
	 * Profile Premium Level
	 */
	public String premiumLevel;
	/**
	 * Profile Flag is Email Confirmed
	 */
	public String emailConfirmed;
	/**
	 * Profile Time of last seen
	 */
	public String lastSeen;
	/**
	 * Profile Number of last seen
	 */
	public String last_seen;
	/**
	 * Profile Time of last visited
	 */
	public String lastVisit;
	/**
	 * Profile Number of last visited
	 */
	public String last_visited;
	/**
	 * Profile Number of Follower
	 */
	public String followCount;
	/**
	 * Profile Number of Top Rating
	 */
	public String topCount;
	/**
	 * Profile Index
	 */
	public String profileIndex;
	/**
	 * Profile Status Name
	 */
	public String status_name;
	/**
	 * Profile Distance Text
	 */
	public String distance_text;
	/**
	 * Profile Time of last activity in minutes
	 */
	public int lastactivity_minutes = 0;
	/**
	 * Profile Image of last activity
	 */
	public String lastactivity_image = "";
	/**
	 * Profile Time of last visit in minutes
	 */
	public int lastVisit_minutes = 0;
	/**
	 * Profile Time of last seen in minutes
	 */
	public int lastSeen_minutes = 0;
	/**
	 * Profile Birthdate as Date Time
	 */
	public Date dtBirthday;
	/**
	 * Set once Update has filled the derived fields; while true, Update skips the work. The map
	 * constructor sets it only when "isupdated" is exactly "Y".
	 */
	public boolean IsUpdated = false;
	
	/**
	 * Static, so it is shared by every instance and replaced on each Update call.
	 */
	private static Location _CurrentLocation = null;
	public FenvebexCustomer () {
		
	}

	/**
	 * A shallow copy, so that a second RankMe entry of the same customer keeps its own picture.
	 */
	@Override
	public FenvebexCustomer clone() throws CloneNotSupportedException {
		return (FenvebexCustomer) super.clone();
	}
	
	/**
	 * A null map leaves every field null. Fields are read in order, so an exception midway leaves
	 * the later fields null. city, the homebase fields and the ranking fields are not read here.
	 */
	public FenvebexCustomer (HashMap<String, Object> msg) {
		if (msg != null) {
			try {
				IsUpdated = (this.getField(msg, "isupdated") == null ? false:
				this.getField(msg, "isupdated").equals("Y")? true : false);
				
				identifier = this.getField(msg, "identifier");
				gender = 		this.getField(msg, "gender");
				birthday = 		this.getField(msg, "birthday");
				age = 			this.getField(msg, "age");
				country = 		this.getField(msg, "country");
				payload = 		this.getField(msg, "payload");
				linkstatus = 	this.getField(msg, "linkstatus");
				geo_lat = 		this.getField(msg, "geo_lat");
				geo_lng = 		this.getField(msg, "geo_lng");
				lastactivity = 	this.getField(msg, "lastactivity");
				modified = 		this.getField(msg, "modified");
				flagstatus = 	this.getField(msg, "flagstatus");
				userid = 		this.getField(msg, "userid");
				status = 		this.getField(msg, "status");
				rawstatus = 	this.getField(msg, "rawstatus");
				version = 		this.getField(msg, "version");
				email = 		this.getField(msg, "email");
				distance = 		this.getField(msg, "distance");
				facebook_userid = this.getField(msg, "facebook_userid");
				facebook_id = 	this.getField(msg, "facebook_id");
				customer_type = this.getField(msg, "customer_type");
				user_type = 	this.getField(msg, "user_type");
				street = 		this.getField(msg, "street");
				userlevel = 	this.getField(msg, "userlevel");
				additionalinfo= this.getField(msg, "additionalinfo");
				nickname = 		this.getField(msg, "nickname");
				checkedInUsers= this.getField(msg, "checkedInUsers");
				category_id =	this.getField(msg, "category_id");
				activityCount =	this.getField(msg, "activityCount");
				deleted =		this.getField(msg, "deleted");
				blocked = 		this.getField(msg, "blocked");
				statusupdateText = this.getField(msg, "statusupdateText");
				mainLanguage =  this.getField(msg, "mainLanguage");
				weight = 		this.getField(msg, "weight");
				height = 		this.getField(msg, "height");
				matching = 		this.getField(msg, "matching");
				recentlyOnline= this.getField(msg, "recentlyOnline");
				extendedProfile= this.getField(msg, "extendedProfile");
				interests = 	this.getField(msg, "interests");
				eventDateStart= this.getField(msg, "eventDateStart");
				eventDateEnd =	this.getField(msg, "eventDateEnd");
				reverseFlagStatus =	this.getField(msg, "reverseFlagStatus");
				info_url = 		this.getField(msg, "info_url");
				status_id = 	this.getField(msg, "status_id");
				status_updated= this.getField(msg, "status_updated");
				avg_top_rating= this.getField(msg, "avg_top_rating");
				profileauthenticitylevel= this.getField(msg, "profileauthenticitylevel");
				locationName = 	this.getField(msg, "locationName");
				price = 		this.getField(msg, "price");
				ticketUrl = 	this.getField(msg, "ticketUrl");
				createdby = 	this.getField(msg, "createdby");
				created = 		this.getField(msg, "created");
				created_timestamp=this.getField(msg, "created_timestamp");
				premiumLevel = 	this.getField(msg, "premiumLevel");
				emailConfirmed= this.getField(msg, "emailConfirmed");
				lastSeen = 		this.getField(msg, "lastSeen");
				last_seen = 	this.getField(msg, "last_seen");
				lastVisit = 	this.getField(msg, "lastVisit");
				last_visited = 	this.getField(msg, "last_visited");
				followCount = 	this.getField(msg, "followCount");
				topCount = 		this.getField(msg, "topCount");
			} catch (Exception e) {
				CommonBase.DebugLog("FenvebexMessage", e);
			}
		}
	}
	
	/**
	 * A missing key or a null value gives null; any other value is turned into its toString form.
	 */
	private String getField(HashMap<String, Object> msg, String key) {
		return msg.containsKey(key) && msg.get(key) != null ? msg.get(key).toString() : null ;
	}
	
	/**
	 * A selected position takes precedence over the device location. A missing "geo_lat" or
	 * "geo_lng" entry throws, which Update's outer catch absorbs.
	 */
	private static Location CurrentLocation() {
		Location c = null;
		if (CommonBase.CurrentSelectedPosition == null) {
			c = CommonBase.CurrentLocation;
		}else {
			c = new Location("SELECTED");
			c.setLatitude(Double.parseDouble(CommonBase.CurrentSelectedPosition.get("geo_lat").toString()));
			c.setLongitude(Double.parseDouble(CommonBase.CurrentSelectedPosition.get("geo_lng").toString()));
		}
		return c;
	}
	
	/**
	 * Update Necessary Informations
	 */
	public void Update() {
		try{			
			_CurrentLocation = CurrentLocation();
			if (!this.IsUpdated) {
				this.profileIndex  = "0";
				this.status_name = CommonBase.GetStatusText(this.status_id);
				// The year-1 values are placeholders for "no birthday". Any value not in
				// yyyy-MM-ddTHH:mm:ss form throws, and the outer catch then skips the distance and
				// activity steps.
				if (this.birthday != null && !this.birthday.equals("") && !this.birthday.equals("0001-01-01") && !this.birthday.equals("0001-01-01 00:00:00")) {
					// No time zone is set, so the device default is used, unlike the UTC parsing
					// below.
					SimpleDateFormat bday_format=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					dtBirthday=bday_format.parse(birthday);
				}
	
				// A latitude or longitude of exactly 0 counts as "no location" for both the viewer
				// and the profile.
				if(_CurrentLocation != null && _CurrentLocation.getLatitude() != 0 && _CurrentLocation.getLongitude() != 0 ){
					double profile_lat;	
					double profile_lng;	
					// A null geo_lat or geo_lng counts as 0, so a profile without coordinates shows
					// its city.
					profile_lat = this.geo_lat == null ? 0 : Double.parseDouble(this.geo_lat);
					profile_lng = this.geo_lng == null ? 0 : Double.parseDouble(this.geo_lng);
					if (profile_lat != 0 && profile_lng != 0 ) {
						Location loc2 = new Location("reverseGeocoded");
						loc2.setLatitude(profile_lat);
						loc2.setLongitude(profile_lng);
						
						// Android returns metres, so distance holds text such as "1234.5".
						float distancefloat = _CurrentLocation.distanceTo(loc2);
						distance = String.valueOf(distancefloat);
						distance_text = CommonBase.GetCountryDistance(String.valueOf(distancefloat));
					}else {
						// Without profile coordinates, the city is shown in place of a distance.
						this.distance_text = this.city;
					}
				}else{
					this.distance_text = "";
				}
				try {
					if (this.lastactivity != null) {
						SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
						format.setTimeZone(TimeZone.getTimeZone("UTC"));
						Date then = format.parse(this.lastactivity);
						
						Date now = new Date();
			
						// The long division truncates before the float conversion, so 150000 ms
						// gives 2 minutes. A timestamp in the future gives a negative value and
						// falls into the first bucket.
						float minutes = (now.getTime()-then.getTime())/1000/60;
						this.lastactivity_minutes = Math.round(minutes);
						// Buckets: up to 10 minutes, up to an hour, up to 1440 minutes (one day),
						// then older.
						if (minutes <= 10.0) {
							this.lastactivity_image = "profile_ico_4";
						}else if (minutes <= 60.0){
							this.lastactivity_image = "profile_ico_2";
						}else if (minutes <= 1440){
							this.lastactivity_image = "profile_ico_3";
						}else{
							this.lastactivity_image = "profile_ico_1";
						}
					}
				}catch (Exception e) {
					// "-1" marks an unparsable lastactivity.
					this.lastactivity_image = "-1";
					CommonBase.DebugLog(null, e);
				}
				try {
					// The parse reads only the leading pattern, so the trailing "Z" is ignored.
					if (this.lastVisit != null && !this.lastVisit.equals("0001-01-01T00:00:00Z")) {
						SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
						format.setTimeZone(TimeZone.getTimeZone("UTC"));
						Date then = format.parse(this.lastVisit);
						
						Date now = new Date();
			
						float minutes = (now.getTime()-then.getTime())/1000/60;
						this.lastVisit_minutes = Math.round(minutes);
					}
				}catch (Exception e) {
					// A failure here also sets lastactivity_image to "-1".
					this.lastactivity_image = "-1";
					CommonBase.DebugLog(null, e);
				}
				try {
					if (this.lastSeen != null && !this.lastSeen.equals("0001-01-01T00:00:00Z")) {
						SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
						format.setTimeZone(TimeZone.getTimeZone("UTC"));
						Date then = format.parse(this.lastSeen);
						
						Date now = new Date();
			
						float minutes = (now.getTime()-then.getTime())/1000/60;
						this.lastSeen_minutes = Math.round(minutes);
					}
				}catch (Exception e) {
					this.lastactivity_image = "-1";
					CommonBase.DebugLog(null, e);
				}
	
			}
			// Reached only when nothing above threw, so a failed call leaves IsUpdated false and
			// the next call retries.
			this.IsUpdated = true;
		}catch (Exception ex) {
			
		}
		
	}
	
	/**
	 * Moves the birthday into the current year and compares the day of year. A null dtBirthday
	 * throws and returns false. With the lenient Calendar, 29 February matches 1 March in non-leap
	 * years.
	 */
	public boolean HasBirthday() {
		boolean isSame = true;
		try{
			Calendar today = Calendar.getInstance();
			today.setTime(new Date());

			Calendar birthday = Calendar.getInstance();
			birthday.setTime(dtBirthday);
			birthday.set(Calendar.YEAR, today.get(Calendar.YEAR));
			if (!(birthday.get(Calendar.ERA) == today.get(Calendar.ERA) && birthday.get(Calendar.YEAR) == today.get(Calendar.YEAR) && birthday.get(Calendar.DAY_OF_YEAR) == today
					.get(Calendar.DAY_OF_YEAR))) {
				isSame = false;
			}	
		}catch (Exception ex) {
			isSame = false;
			CommonBase.DebugLog("FenvebexCustomer", ex);
		}
		return isSame;
	}
	
	/**
	 * Recomputes the bucket from lastactivity instead of using Update's result. getIdentifier
	 * returns 0 when a drawable is missing, and on an exception the last value found is returned.
	 */
	public int GetLastActivityIcon(Context c) {
		int imageID = 0;
		try{
			Resources resources = c.getResources();
	
			imageID = resources.getIdentifier("profile_ico_1", "drawable", c.getPackageName());
			if (lastactivity != null) {
				SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date then = format.parse(this.lastactivity);
				
				Date now = new Date();
	
				float minutes = (now.getTime()-then.getTime())/1000/60;
				
				if (minutes <= 10.0) {
					imageID = resources.getIdentifier("profile_ico_4", "drawable", c.getPackageName());
				}else if (minutes <= 60.0){
					imageID = resources.getIdentifier("profile_ico_2", "drawable", c.getPackageName());
				}else if (minutes <= 1440){
					imageID = resources.getIdentifier("profile_ico_3", "drawable", c.getPackageName());
				}else{
					imageID = resources.getIdentifier("profile_ico_1", "drawable", c.getPackageName());
				}
			}
		}catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
		return imageID;
	}
	
	/**
	 * Relies on lastactivity_minutes from Update. Before Update has run it is 0, so the text reads
	 * as "now".
	 */
	public String GetLastActivityText(Context c) {
		try{
			if (this != null && this.lastactivity != null) {
				SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date then = format.parse(this.lastactivity);
				
				Date now = new Date();
	
				int lastactivty_minutes = this.lastactivity_minutes;
	
				// With Prime, exact minutes and hours are shown; otherwise only coarse "less than"
				// and "more than" bands.
				if (CommonBase.HasPrime()) {
					if (lastactivty_minutes <= 10) {
						return c.getResources().getString(R.string.interval_now);
					}else if (lastactivty_minutes <= 60){
						return String.valueOf(this.lastactivity_minutes) + "min";
					}else if (lastactivty_minutes <= 1440){
						// Integer division before rounding: 150 minutes gives 2 hours.
						return String.format(c.getResources().getString(R.string.interval_hours_ago), Math.round(lastactivty_minutes/60));
					}else if (lastactivty_minutes > 1440 && lastactivty_minutes <= 6000){
						return String.format(c.getResources().getString(R.string.more_than_hrs), 24);
					}else{
						// 360000000 ms is 100 hours, the same as the 6000-minute bound above.
						if (now.getTime()-360000000 > then.getTime()) {
							return String.format(c.getResources().getString(R.string.more_than_hrs), 100);
						}else{
							return "";
						}
					}
				}else{
					if (lastactivty_minutes <= 10) {
						return c.getResources().getString(R.string.interval_now);
					}else if (lastactivty_minutes <= 60){
						return String.format(c.getResources().getString(R.string.less_than_hrs), 1);
					}else if (lastactivty_minutes <= 1440){
						return String.format(c.getResources().getString(R.string.less_than_hrs), 24);
					}else if (lastactivty_minutes > 1440 && lastactivty_minutes <= 6000){
						return String.format(c.getResources().getString(R.string.more_than_hrs), 24);
					}else{
						if (now.getTime()-360000000 > then.getTime()) {
							return String.format(c.getResources().getString(R.string.more_than_hrs), 100);
						}else{
							return "";
						}
					}
				}
			}
		}catch (Exception e) {
			// Any failure falls through and returns an empty string.
			CommonBase.DebugLog("CommonBase", e);
		}
		return "";
	}
	
}
