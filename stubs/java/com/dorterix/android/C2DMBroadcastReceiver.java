// Stand-in for the C2DM client library's broadcast receiver (push messages; the library is not served): the manifest
// declares it for the C2DM REGISTRATION and RECEIVE broadcasts, and it starts the app's C2DMReceiver service with each.
package com.dorterix.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class C2DMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Intent service = new Intent(intent);
			service.setClassName(context, context.getPackageName() + ".C2DMReceiver");
			context.startService(service);
		} catch (Exception e) {
			Log.w("C2DMBroadcastReceiver", "C2DMReceiver not started", e);
		}
	}
}
