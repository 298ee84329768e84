// Stand-in for the C2DM client library's C2DMessaging (push registration; the library is not served and the push
// service is not rebuilt): asks the platform's C2DM service for a registration, whose answer arrives as the
// com.google.android.c2dm.intent.REGISTRATION broadcast. Without that service the request is only logged.
package com.dorterix.android;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class C2DMessaging {

	private static final String TAG = "C2DMessaging";

	public static void register(Context context, String senderId) {
		try {
			Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
			registrationIntent.setPackage("com.google.android.gsf");
			registrationIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
			registrationIntent.putExtra("sender", senderId);
			if (context.startService(registrationIntent) == null) Log.w(TAG, "No C2DM service on this device");
		} catch (Exception e) {
			Log.w(TAG, "C2DM registration not sent", e);
		}
	}
}
