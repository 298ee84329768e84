package com.fenvebex.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Tells whether the device's network is fast enough for full-size pictures.
 */
public class Connectivity {

	/**
	 * True when connected by Wi-Fi or Ethernet, or by a mobile network of 3G speed or better.
	 */
	public boolean isConnectedFast(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info == null || !info.isConnected())
				return false;
			if (info.getType() != ConnectivityManager.TYPE_MOBILE)
				return true;
			switch (info.getSubtype()) {
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_IDEN:
			case TelephonyManager.NETWORK_TYPE_UNKNOWN:
				return false;
			default:
				return true;
			}
		} catch (Exception e) {
			CommonBase.DebugLog("Connectivity", e);
		}
		return false;
	}
}
