/*
 * Defines int codes for the kinds of wall entries, numbered 0 to 24 with 18 left unassigned.
 * TYPE_COUNT is 25, one past the highest code, so every code lies in 0 to TYPE_COUNT-1, the range
 * Android adapters require when such codes are used as item view types.
 */
package com.fenvebex.common;

public class PublicWallTypes {

	public static final int TYPE_DEFAULT = 0;
	public static final int TYPE_USERPOSTING = 1;
	public static final int TYPE_NEWSPOSTING = 2;
	public static final int TYPE_VISIT = 3;
	public static final int TYPE_CHECKIN_LOCATION = 4;
	public static final int TYPE_CHECKIN_EVENT = 5;
	public static final int TYPE_STATUSUPDATE = 6;
	public static final int TYPE_BANNER = 7;
	public static final int TYPE_RECOMMENDATIONS_USER = 8;
	public static final int TYPE_RECOMMENDATIONS_POI = 9;
	public static final int TYPE_USERRECOMMENDATION = 10;
	public static final int TYPE_POIRECOMMENDATION = 11;
	public static final int TYPE_EVENTADD = 12;
	public static final int TYPE_EVENTUPDATE = 13;
	public static final int TYPE_POICREATION = 14;
	public static final int TYPE_POIPOSTING = 15;
	public static final int TYPE_COMMENT = 16;
	public static final int TYPE_CHANNEL = 17;
	public static final int TYPE_SPACER = 19;
	public static final int TYPE_COMMENT_PARENT = 20;
	public static final int TYPE_CHANNELCATEGORY = 21;
	public static final int TYPE_PROFILEUPDATE = 22;
	public static final int TYPE_POSTINGLIKE = 23;
	public static final int TYPE_POSTINGCOMMENT = 24;

	public static final int TYPE_COUNT = 25;
	
	
	
}
