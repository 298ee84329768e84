/*
 * Represents an outgoing message. The constructor stamps a unique id, the creation time and fixed
 * outlet and type values. AddGps optionally fills the coordinate, city, street and location fields
 * from the current device location.
 */
package com.fenvebex.common;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

@SuppressLint("SimpleDateFormat")
public class NearoxMessage 
{
	public String SenderId;
	public String MessageType;
	public String Text;
	public byte[] Image;
	public byte[] Audio;
	public byte[] AudioAmr;
	public byte[] Video;
	public String ImagePath;
	public String AudioPath;
	public String AudioAmrPath;
	public String VideoPath;
	public String Duration;
	public String RecipientId;
	public String Location;
	public String StampId;
	public String Guid;
	public String CreatedAt;
	public String WoizzTypeId;
	public String Expiration;
	public String Outlet;
	public String GeoLat;
	public String GeoLng;
	public String Street;
	public String City;
	public String Deliverydate;
	public String AdditionalInfo;
	public int RetryCount = 0;
	public String RecipientFacebook;
	public String RecipientFacebookFirstname;
	public String RecipientFacebookLastname;
	public String CommentForMessage;
	
	public NearoxMessage()
	{
		try
		{
			// Guid is a random UUID string, and CreatedAt is the local time at construction in the
			// pattern below.
			this.Guid = UUID.randomUUID() + "";
			SimpleDateFormat formater;
			formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			this.CreatedAt = formater.format(new Date());
			this.Outlet = "fenvebex";
			this.WoizzTypeId = "1";
		}
		catch(Exception ex)
		{
			// A failure is only logged, so some of these fields may stay unset.
			CommonBase.DebugLog(null, ex);
		}
	}

	public void AddGps()
	{
		try
		{
			HashMap<String, String> location = CommonBase.GetLocation(true);
			this.GeoLat = location.get("geo_lat");
			this.GeoLng = location.get("geo_lng");
			this.City = location.get("city");
			// Street is optional in the location map and becomes an empty string when it is
			// absent.
			if (location.containsKey("street"))
				this.Street = location.get("street");
			else
				this.Street = "";
			// For example, city "Town" with street "Main St 2" gives "Town, Main St 2", and with
			// no street the result is just "Town".
			this.Location = City + ((Street != null && !Street.equals("")) ? ", " + Street : "");
		}
		catch(Exception ex)
		{
			CommonBase.DebugLog(null, ex);
		}
	}
}
