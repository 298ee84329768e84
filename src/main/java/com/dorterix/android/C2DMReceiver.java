/*
 * Handles push messages that arrive through the C2DMBaseReceiver callbacks. onMessage copies the
 * intent extras into a JSONObject. A "messageDelivered" mode is passed to AppService as a delivery
 * receipt. Any other mode is reported to AppService as a new message and then handed to notify.
 * notify uses IsAppRunning and GetSoundMode to choose vibration and sound, and posts one
 * notification per sender, keeping a running count for each sender in shared preferences.
 * onRegistered keeps the registration ID in CommonBase.CurrentAPNKey and sends it to the server
 * through NearoxApi.
 */
package com.dorterix.android;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.fenvebex.common.CommonBase;
import com.fenvebex.common.DownloadResult;
import com.fenvebex.common.NearoxApi;
import com.fenvebex.service.AppService;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class C2DMReceiver extends C2DMBaseReceiver {
	public static final String ME = "C2DMReceiver";

	public C2DMReceiver() {
		super("man");
		CommonBase.DebugLog(ME, "Constructor");
	}

	// 0=unknown, 1=silent, 2=vibrate, 3=normal
	private int GetSoundMode() {
		// If any exception occurs, such as a failed service lookup, the result is 0, which fails
		// both the vibrate (>1) and sound (>2) checks in notify.
		try {
			int result = 0;

			AudioManager mode;
			mode = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			switch (mode.getRingerMode()) {
			case AudioManager.RINGER_MODE_SILENT:
				result = 1;
				break;
			case AudioManager.RINGER_MODE_VIBRATE:
				result = 2;
				break;
			case AudioManager.RINGER_MODE_NORMAL:
				result = 3;
				break;
			// Ringer modes other than the three listed keep the result at 0.
			default:
				break;
			}

			return result;
		} catch (Exception e) {
			CommonBase.DebugLog(ME, e);
			return 0;
		}
	}
	
	// Notification
	private void notify(JSONObject json) {
		// A notification is built in every case, but it is posted only when the mode is one of the
		// five "show" modes and settingPushVoice is true. Otherwise the builder is discarded.
		try {
			boolean messageNotify = false;			
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
			Bitmap largeBmp = null;
			try{
				// A missing senderId or a failed download ends in the catch below, leaving
				// largeBmp null. decodeByteArray also yields null for bytes it cannot decode, so
				// the null check before setLargeIcon covers both cases.
				DownloadResult tempResult = NearoxApi.DownloadProfileImage("imagethumb", 0, json.getString("senderId"));
				if (tempResult.Data == null) {
					largeBmp = BitmapFactory.decodeResource(getResources(), R.drawable.noimage);					
				} else {
					largeBmp = BitmapFactory.decodeByteArray(tempResult.Data, 0, tempResult.Data.length);
				}
			} catch (Exception e1) {
				CommonBase.DebugLog(ME, e1);
			}	
			
			NotificationCompat.Builder notification = new NotificationCompat.Builder(this)
			.setSmallIcon(R.drawable.icon);
			
			if (largeBmp != null) {
				notification.setLargeIcon(largeBmp);
			}
			
			// Vibration needs the app to count as not running (see IsAppRunning) and the ringer to
			// be in vibrate (2) or normal (3) mode.
			if (IsAppRunning() == false) {
				if (GetSoundMode() > 1) {
					notification.setDefaults(Notification.DEFAULT_VIBRATE); 
				}				
			}
									
			boolean settingSoundForContactReceive = getSharedPreferences(CommonBase.PREFS_NAME, Context.MODE_PRIVATE).getBoolean("settingSoundReceive", true);		
			if (settingSoundForContactReceive == true) { 
				if (IsAppRunning() == false) {
					// Sound needs normal mode only. In vibrate mode the phone vibrates but plays
					// no sound; in silent mode it does neither.
					if (GetSoundMode() > 2) {
						notification.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification));	
					}					
				}
			}					
					
			Context context = getApplicationContext();
			CharSequence contentTitle = getResources().getString(R.string.app_name);
			CharSequence contentText = "";
			CharSequence tickerText = getResources().getString(R.string.app_name);
									
			try {
				// json.get throws JSONException for a missing key, which is caught below. In that
				// case, or for any other mode, the title and ticker stay as the app name, the text
				// stays empty and messageNotify stays false.
				if (json.get("mode").equals("showMessage") || json.get("mode").equals("showWallPost") ||
					json.get("mode").equals("showActivity") || 	json.get("mode").equals("showComment") ||
					json.get("mode").equals("showProfile")) {

					// This check runs before the "Videomail" check, so a text containing both
					// words gets the picture label.
					if (json.get("text").toString().contains("Picturemessage")) {
						tickerText = getResources().getString(R.string.last_activity_status_imagemail);
						contentTitle = getResources().getString(R.string.last_activity_status_imagemail);
						contentText = "";
					} else if (json.get("text").toString().contains("Videomail")) {
						tickerText = getResources().getString(R.string.last_activity_status_videomail);
						contentTitle = getResources().getString(R.string.last_activity_status_videomail);
						contentText = "";
					} else{
						// Handle other pushs
						contentTitle = getResources().getString(R.string.app_name);	
						// When the user has hidden push contents, only the app name is shown and
						// the message text is left out.
						if (getSharedPreferences(CommonBase.PREFS_NAME, Context.MODE_PRIVATE).getBoolean("settingInvisiblePushMessage", false) == true) {				
							tickerText = getResources().getString(R.string.app_name);
							contentText = "";
							contentTitle = getResources().getString(R.string.app_name);
						} else {
							tickerText = json.get("text").toString();
							contentText = json.get("text").toString();
							// The title is the trimmed part before the first hyphen, while the
							// content keeps the full text. For example, "Sender - Hello" gives the
							// title "Sender" and the content "Sender - Hello".
							if (json.get("text").toString().contains("-")) {
								contentTitle = json.get("text").toString().split("-")[0].trim();
							} else {
								contentTitle = json.get("text").toString();
							}							
						}
					}

					messageNotify = true;
				}
			} catch (JSONException e) {
				CommonBase.DebugLog(ME, e);
				CommonBase.DebugLog(ME, "notify", e);

			} 
			
			notification.setTicker(tickerText); 
			notification.setContentTitle(contentTitle);	
			notification.setContentText(contentText);

			// fire APP, remove any existing
			Intent notificationIntent = new Intent().setComponent(new ComponentName(CommonBase.APPNAMESPACE, CommonBase.APPNAMESPACE + ".App"));
			// With CLEAR_TOP and SINGLE_TOP, an App activity already in the task is brought to the
			// front and gets the intent, instead of a new instance being stacked on top.
			notificationIntent .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			notificationIntent .putExtra("action", "c2dm");
			// The full message JSON travels with the intent, so the activity can act on the push
			// after a tap.
			notificationIntent .putExtra("message", json.toString());			
			// Set request ID to current time in milliseconds, to ensure a new window is created (or android will reuse the old one)
			int requestID = (int) System.currentTimeMillis();
			// CALLBACK			
			PendingIntent contentIntent = PendingIntent.getActivity(this, requestID, notificationIntent, 0);
			
			notification.setContentIntent(contentIntent);

			// Get sending person IN.
			if (messageNotify == true && getSharedPreferences(CommonBase.PREFS_NAME, Context.MODE_PRIVATE).getBoolean("settingPushVoice", true) == true) {				
				// Count notifications per sender
				String notificationSenders = getSharedPreferences(CommonBase.PREFS_NAME, Context.MODE_PRIVATE).getString("notificationSenders", "");
				// senderId defaults to "" in onMessage. An empty or non-numeric value throws
				// NumberFormatException here, which the outer catch handles, so nothing is posted.
				int senderId = Integer.parseInt(json.getString("senderId"));
				// Match whole comma-separated entries only
				if (!("," + notificationSenders + ",").contains("," + String.valueOf(senderId) + ",")) {
					if (notificationSenders.equals("")) {
						notificationSenders = String.valueOf(senderId);
					} else {
						notificationSenders = notificationSenders + "," + String.valueOf(senderId);
					}
				}

				// Each sender has its own counter under the key "notificationCount" followed by
				// the id. The counter starts from 0, so the first message shows 1.
				int number = getSharedPreferences(CommonBase.PREFS_NAME, Context.MODE_PRIVATE).getInt("notificationCount" + String.valueOf(senderId), 0);

				number = number + 1;
				SharedPreferences.Editor editor = getSharedPreferences(CommonBase.PREFS_NAME, Context.MODE_PRIVATE).edit(); 
				editor.putString("notificationSenders", notificationSenders);
				editor.putInt("notificationCount" + String.valueOf(senderId), number);
				// commit writes the sender list and the new count synchronously, before the
				// notification is posted.
				editor.commit();

				notification.setNumber(number);
				// The sender id is used as the notification id, so a later message from the same
				// sender replaces the earlier one. For example, the third message replaces it with
				// the number 3.
				mNotificationManager.notify(senderId, notification.build());
			}
		} 
		catch (Exception e) {
			CommonBase.DebugLog(ME, e);
			CommonBase.DebugLog(ME, "notify", e);
		}
	}
	
	@Override
	public void onRegistered(Context context, String registrationId) throws IOException {		
		
		CommonBase.DebugLog(ME + ":" + "onRegistered", "Registration ID arrived!");
		CommonBase.DebugLog(ME + ":" + "onRegistered", registrationId);
		
		try {

			CommonBase.CurrentAPNKey = registrationId;
			
			// Send to server	

			NearoxApi.UpdateAPN(registrationId);
						
		} catch (Exception e) {
			CommonBase.DebugLog(ME  + ":" + "onRegisterd", "JSON exception");
			
		}
	}
	
	/**
	 * Returns true only when the keyguard is not restricting input, a process named
	 * CommonBase.APPNAMESPACE has foreground importance, and the screen is on. Any exception gives
	 * false.
	 */
	private boolean IsAppRunning() {
		try {
			boolean result = false;

			KeyguardManager kgMgr = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);                
			if (kgMgr.inKeyguardRestrictedInputMode() == false) {
				ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
				List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
				for(int i = 0; i < procInfos.size(); i++)
				{
					if(procInfos.get(i).processName.equals(CommonBase.APPNAMESPACE) && (procInfos.get(i).importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)) {
						result = true;
						CommonBase.DebugLog(ME  + ":" + "isAppRunning", "App is running, no push notify");
					}
				}
				PowerManager powerManager=(PowerManager)getSystemService(POWER_SERVICE);
				// A foreground app with the screen off counts as not running, so vibration and
				// sound still apply.
				if (result == true && powerManager.isScreenOn() == false) {
					CommonBase.DebugLog(ME  + ":" + "isAppRunning", "App is running, but display is off");
					return false;
				} 
				if (result == false) {
					CommonBase.DebugLog(ME  + ":" + "isAppRunning", "App not running, push notify");	
				}

				return result;
			} else {
				// On a locked keyguard, result is still false at this point.
				return result;
			}
		} catch (Exception ex) {
			ex.printStackTrace();			
		}
		return false;
	}
	
	@Override
	protected void onMessage(Context context, Intent data) {
		CommonBase.DebugLog(ME  + ":" + "onMessage", "Message Received!!!");		
		try {
			Bundle extras = data.getExtras();

			if (extras != null) {					

				try{
					if (extras.containsKey("mode")) {

						// Parse Push-Data
						String mode = extras.getString("mode");
						String messageId = "";
						if (extras.containsKey("messageId")) {
							messageId = extras.getString("messageId");
						} else {
							messageId = "";
						}
						String text = "";
						if (extras.containsKey("text")) {
							text = extras.getString("text");
						} else {
							text = "";
						}
						String sound = "";
						if (extras.containsKey("sound")) {
							sound = extras.getString("sound");
						} else {
							sound = "";
						}
						String senderId = "";
						if (extras.containsKey("senderId")) {
							senderId = extras.getString("senderId");
						} else {
							senderId = "";
						}
						String payload = "";
						if (extras.containsKey("payload")) {
							payload = extras.getString("payload");
						} else {
							payload = "";
						}

						JSONObject jsonReq = new JSONObject().put("event", "message");
						jsonReq.put("mode", mode);
						jsonReq.put("messageId", messageId);
						jsonReq.put("text", text);
						jsonReq.put("sound", sound);
						jsonReq.put("senderId", senderId);
						jsonReq.put("payload", payload);

						// A delivery receipt passes only the messageId to AppService and shows no
						// notification.
						if (mode.equals("messageDelivered")) {
							Bundle msgData = new Bundle();
							msgData.putString("messageId", jsonReq.get("messageId").toString());									
							AppService.NotifyService(AppService.CMD_PUSH_DELIVERED, msgData);
						} else {	
							AppService.NotifyService(AppService.CMD_MSG_RECEIVE, "");

							boolean pushPermitted = true;

							// The stored setting defaults to true, so an unset preference allows
							// notifications. notify checks the same setting again before posting.
							pushPermitted = getSharedPreferences(CommonBase.PREFS_NAME, Context.MODE_PRIVATE).getBoolean("settingPushVoice", true);
							if (pushPermitted == false) {
								CommonBase.DebugLog(ME  + ":" + "isAppRunning", "Push notify disabled");
							}

							if (pushPermitted == true) {
								notify(jsonReq);
							}									
						}	

					}
				} 
				catch (Exception e) {
					CommonBase.DebugLog(ME, e);
					CommonBase.DebugLog(ME  + ":" + "onMessage", "JSON exception");					
				}
			}
		} catch (Exception e) {
			// Only the exception message is logged here, without the stack trace.
			CommonBase.DebugLog("Error", e.getMessage());
		}
		
	}
	@Override
	public void onError(Context context, String errorId) {
		try {
			// The error id from the base receiver is only logged.
			CommonBase.DebugLog(ME  + ":" + "onError ", errorId);			
			
		} catch (Exception e) {
			CommonBase.DebugLog(ME  + ":" + "onMessage", "JSON exception");			
		}
	}
}
