// Stand-in for the C2DM client library's C2DMBaseReceiver (push messages; the library is not served): the service
// that C2DMBroadcastReceiver starts with each C2DM broadcast. It hands a REGISTRATION intent to onRegistered,
// onUnregistered or onError (extras registration_id, unregistered, error) and a RECEIVE intent to onMessage.
package com.dorterix.android;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;

public abstract class C2DMBaseReceiver extends IntentService {

	public static final String REGISTRATION_ACTION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String RECEIVE_ACTION = "com.google.android.c2dm.intent.RECEIVE";
	private static final String TAG = "C2DMBaseReceiver";

	private final String senderId;

	public C2DMBaseReceiver(String senderId) {
		super(senderId);
		this.senderId = senderId;
	}

	protected abstract void onMessage(Context context, Intent intent);

	public abstract void onError(Context context, String errorId);

	public void onRegistered(Context context, String registrationId) throws IOException {
	}

	public void onUnregistered(Context context) {
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		if (REGISTRATION_ACTION.equals(intent.getAction())) {
			String error = intent.getStringExtra("error");
			if (error != null) {
				onError(context, error);
			}
			else if (intent.getStringExtra("unregistered") != null) {
				onUnregistered(context);
			}
			else if (intent.getStringExtra("registration_id") != null) {
				try {
					onRegistered(context, intent.getStringExtra("registration_id"));
				} catch (IOException e) {
					Log.w(TAG, "Registration for sender " + senderId + " not passed on", e);
				}
			}
		}
		else if (RECEIVE_ACTION.equals(intent.getAction())) {
			onMessage(context, intent);
		}
	}
}
