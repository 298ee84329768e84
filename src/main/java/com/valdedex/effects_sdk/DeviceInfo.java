package com.valdedex.effects_sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * Common utils for Device Information
 *
 */
class DeviceInfo {

	/**
	 * Returns the Device Manufacturer
	 */
	 public static String getManufacturer() {
		 return Build.MANUFACTURER;
	 }
	    
	/**
	 * Returns the Device Model Name
	 */
	 public static String getModel() {
		 return Build.MODEL;
	 }

    /**
     * Returns the UserAgent String
     *
     * @param applicationName Name of Application (will ignore if unset)
     * @param version Version of application (will ignore if unset)
     */
    public static String getUserAgent(String applicationName, String version) {
        StringBuilder ua = new StringBuilder();
        // Null parts are left out. Both set gives "App/1.2", while only a version gives "1.2" with
        // no slash.
        if (applicationName != null) ua.append(applicationName + "/");
        if (version != null) ua.append(version);

        // Example result: "App/1.2 (Android 4.1.2;en_US;<product>;Jelly Bean 4.1)". Locale and
        // product come from the device at call time.
        ua.append(" (Android " + Build.VERSION.RELEASE + ";");
        ua.append(Locale.getDefault().toString() + ";");
        ua.append(Build.PRODUCT + ";");

        // Only API levels 5 to 16 append a name before the closing parenthesis. Any other level
        // appends only the closing parenthesis.
        switch(Build.VERSION.SDK_INT) {
            case 5:
                ua.append("Eclair 2.0)");
                break;
            case 6:
                ua.append("Eclair 2.0.1)");
                break;
            case 7:
                ua.append("Eclair 2.1)");
                break;
            case 8:
                ua.append("Froyo)");
                break;
            case 9:
                ua.append("Gingerbread 2.3)");
                break;
            case 10:
                ua.append("Gingerbread 2.3.3)");
                break;
            case 11:
                ua.append("Honeycomb 3.0)");
                break;
            case 12:
                ua.append("Honeycomb 3.1)");
                break;
            case 13:
                ua.append("Honeycomb 3.2)");
                break;
            case 14:
                ua.append("ICS 4.0)");
                break;
            case 15:
                ua.append("ICS 4.0.03)");
                break;
            case 16:
                ua.append("Jelly Bean 4.1)");
                break;

            // Levels without a name still close the parenthesis.
            default:
                ua.append(")");
                break;
        }
        return ua.toString();
    }
	
	/**
	 * Returns a string version of the SDK
	 */
	 public static String getSDKVersion() {
		 // Stays null for any API level outside 5 to 16, the same range that getUserAgent names.
		 String result = null;

		switch (Build.VERSION.SDK_INT) {
			case 5: 
				result = "Eclair 2.0";
				break;
			case 6: 
				result ="Eclair 2.0.1";
				break;
			case 7: 
				result ="Eclair 2.1";
				break;
			case 8: 
				result ="Froyo";
				break;
			case 9: 
				result ="Gingerbread 2.3";
				break;
			case 10: 
				result ="Gingerbread 2.3.3";
				break;
			case 11: 
				result ="Honeycomb 3.0";
				break;
			case 12: 
				result ="Honeycomb 3.1";
				break;
			case 13: 
				result ="Honeycomb 3.2";
				break;
			case 14: 
				result ="ICS 4.0";
				break;
			case 15: 
				result ="ICS 4.0.03";
				break;
			case 16: 
				result ="Jelly Bean 4.1";
				break;
			default:
					break;
		}

		return result;
	 }

	/**
	 * Retuns the SDK version number
	 */
	 public static String getSDKVersionNumber() {
		 return String.valueOf(Build.VERSION.SDK_INT);
	 }
	
	/**
	 * The unique subscriber ID, for example, the IMSI for a GSM phone. 
	 * Return null if it is unavailable. 
	 */
	 public static String getSubscriberId(Context context) {
		 // Like the Wi-Fi and location getters below, this stays null without the permission.
		 if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
			 return null;
		 TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
		 return telephonyManager.getSubscriberId();
	 }

	/**
	 * Returns the type of the device's phone radio.
	 */
	 public static int getPhoneType(Context context) {
		 TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
		return telephonyManager.getPhoneType();
	 }

    public static String getDeviceId(Context context) {
        // Reads ANDROID_ID from secure settings. No permission check is made here.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
	
	/**
	 * Returns the ISO country code equivalent of the current registered operator's MCC (Mobile Country Code). 
	 * Returns the empty string if unknown. Availability: Only when user is registered to a network. 
	 */
	 public static String getNetworkCountryIso(Context context) {
		TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
		return telephonyManager.getNetworkCountryIso();
	 }

	/**
	 * Returns the MCC+MNC (mobile country code + mobile network code) of the provider of the SIM. 
	 * 5 or 6 decimal digits. Availability: SIM state must be SIM_STATE_READY
	 */
	 public static String getNetworkOperator(Context context) {
		 TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
		return telephonyManager.getNetworkOperator();
	 }

	/**
	 * Returns the Service Provider Name (SPN). Availability: SIM state must be SIM_STATE_READY
	 * @see android.telephony.TelephonyManager#SIM_STATE_READY
	 */
	public static String getNetworkOperatorName(Context context) {
		TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
		return telephonyManager.getNetworkOperatorName();
	}

	/**
	 * Returns a constant indicating the radio technology (network type) currently in use on the device for data transmission. 
	 * For example, NETWORK_TYPE_UNKNOWN	0, NETWORK_TYPE_EDGE	2, NETWORK_TYPE_UMTS	3, NETWORK_TYPE_HSDPA	8, 
	 * NETWORK_TYPE_HSPA	10, NETWORK_TYPE_CDMA	4, NETWORK_TYPE_EVDO_0	5, NETWORK_TYPE_1xRTT	7, NETWORK_TYPE_LTE	13
	 * @see android.telephony.TelephonyManager#NETWORK_TYPE_UNKNOWN
	 * @see android.telephony.TelephonyManager#NETWORK_TYPE_EDGE
	 * @see android.telephony.TelephonyManager#NETWORK_TYPE_UMTS
	 * @see android.telephony.TelephonyManager#NETWORK_TYPE_HSDPA
	 * @see android.telephony.TelephonyManager#NETWORK_TYPE_HSPA
	 * @see android.telephony.TelephonyManager#NETWORK_TYPE_CDMA
	 * @see android.telephony.TelephonyManager#NETWORK_TYPE_EVDO_0
	 * @see android.telephony.TelephonyManager#NETWORK_TYPE_1xRTT
	 * @see android.telephony.TelephonyManager#NETWORK_TYPE_LTE
	 */
	public static int getNetworkType(Context context) {
		TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
		return telephonyManager.getNetworkType();
	}
	
	/**
	 * Returns the current opertating system locale of the user. For example, en_US for English (United States).
	 */
	public static String getLocale() {
		return Locale.getDefault().toString();
	}
	
	/**
	 * Return whether Wi-Fi is enabled or disabled.
	 * @return true if Wi-Fi is enabled
	 */
	public static boolean isWifiEnabled(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		return wifiManager.isWifiEnabled();
	}
	
	/**
	 * Gets the Wi-Fi enabled state.
	 * @return One of WIFI_STATE_DISABLED, WIFI_STATE_DISABLING, WIFI_STATE_ENABLED, WIFI_STATE_ENABLING, WIFI_STATE_UNKNOWN
	 * @see android.net.wifi.WifiManager#isWifiEnabled()
	 * @see android.net.wifi.WifiManager#WIFI_STATE_DISABLED
	 * @see android.net.wifi.WifiManager#WIFI_STATE_DISABLING
	 * @see android.net.wifi.WifiManager#WIFI_STATE_ENABLED
	 * @see android.net.wifi.WifiManager#WIFI_STATE_ENABLING
	 * @see android.net.wifi.WifiManager#WIFI_STATE_UNKNOWN
	 * @see android.Manifest.permission#ACCESS_WIFI_STATE
	 */
	public static int getWifiState(Context context) {
		// -1 is returned when ACCESS_WIFI_STATE is not granted. It is not one of the WIFI_STATE_*
		// values, so callers can tell the two cases apart.
		int state = -1;
		// Checks the permission for the calling process or this app before WifiManager is touched.
		if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			state = wifiManager.getWifiState();
		}
		return state;
	}
	
	/**
	 * Gets the hardware address of the interface
	 * @return MAC address if NIC is present from connected Wi-Fi Network info
	 * @see android.Manifest.permission#ACCESS_WIFI_STATE
	 */
	public static String getMacAddress(Context context) {
		// Stays null when ACCESS_WIFI_STATE is not granted.
		String address = null;
		if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			address = wifiInfo.getMacAddress();
		}
		return address;
	}

    /**
     * Gets the last network (coarse) location.
     * @return Last know network (coarse) location.
     * @see android.Manifest.permission#ACCESS_COARSE_LOCATION
     */
    public static Location getLastKnownCoarseLocation(Context context) {
        // Null when coarse location is not granted, or when the network provider has no last fix.
        Location l = null;
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            l = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        return l;
    }

    /**
     * Gets the last fine (gps) location.
     * @return Last know fine (gps) location.
     * @see android.Manifest.permission#ACCESS_FINE_LOCATION
     */
    public static Location getLastKnownFineLocation(Context context) {
        // Null when fine location is not granted, or when GPS has no last fix.
        Location l = null;
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            l = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        return l;
    }
}
