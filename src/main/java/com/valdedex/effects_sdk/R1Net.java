/*
 * Sends the SDK's HTTP requests through one shared Volley queue held by a lazily created
 * singleton. Every URL built by getUrl is rooted at HOST_ROOT unless it is already absolute, and
 * carries a query string of device, app and manifest fields, with any extra pairs appended after
 * them. Event logging fires a GET whose reply is discarded, while checkPackOffers refreshes the
 * manager's list of track ids from the completed-offers endpoint.
 */
package com.valdedex.effects_sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class R1Net
{
	/**
	 * Read once at class load. Relative paths are appended to it with no separator added, so it
	 * carries its own trailing slash.
	 */
	static final String HOST_ROOT = System.getProperty("effects.api", "http://localhost:8809/"); // setting, as nearox.api
	static R1Logger logger = new R1Logger("R1Net");
	private static R1Net sInstance;
    private RequestQueue mRequestQueue;

    /**
     * Whichever overload runs first decides the queue's context. This one uses the SDK manager's
     * application context, and later calls return the existing instance.
     */
    public static synchronized R1Net getInstance() {
        if (sInstance == null) {
            sInstance = new R1Net();
        }
        return sInstance;
    }
    /**
     * The given context is used only if no instance exists yet; otherwise it is ignored.
     */
    public static synchronized R1Net getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new R1Net(context);
        }
        return sInstance;
    }
    /**
     * Null becomes an empty string. Other values are form-encoded as UTF-8, so spaces become plus
     * signs.
     */
    private String encode(String s) {
        String s1 = null;
        try {
            s1 = s == null ? "" : URLEncoder.encode(s, "UTF-8");
        } catch(UnsupportedEncodingException e) {
        }
        return s1;
    }
    
    public RequestQueue getQueue() {
        // Goes through getInstance, which creates the singleton if needed, rather than reading
        // this instance's own field.
        return this.getInstance().mRequestQueue;
    }
    
    public void logevent(String event, HashMap<String, String> extradata)
    {
    	// The device parameters follow the event, and any extra data follows those. Each is joined
    	// with an ampersand because the URL already has a query.
    	String _url = getUrl("log_entries?event=" + event); // getUrl stuffs in the standard values
        if (extradata != null)
        { 
        	_url = appendParts(_url, extradata); 
        }
        final String url = _url;
        
        // Fire-and-forget: LogRequest drops the reply and has no error listener.
        final Request<?> req = new LogRequest(url);
        mRequestQueue.add(req);
    }
    
    private String appendParts(String url, Map<String, String> parts) {
        StringBuilder sb = new StringBuilder(url);
        // Example: url a?x=1 with {k: v} builds a?x=1&k=v&, and the trailing ampersand is removed
        // to give a?x=1&k=v. With an empty map, a?x=1 gains a lone ampersand that is removed
        // again, and a bare url a loses its added question mark.
        sb.append(url.contains("?") ? "&" : "?");
        for (String key : parts.keySet()) {
            String value = parts.get(key);
            sb.append(encode(key));
            sb.append("=");
            sb.append(encode(value));
            sb.append("&");
        }
        // remove last '&'
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }
    
    public String getUrl(String uri)
    {
    	Map<String, String> extra_parts = createDeviceParams();
    	// Both formats are plain concatenation. A uri beginning with http gets an empty prefix
    	// instead of HOST_ROOT, so it is used unchanged before the device parameters are appended.
    	String format = uri.startsWith("http") ? "%s%s" : "%s%s";
    	String url = HOST_ROOT;
    	if (uri.startsWith("http")) { url = ""; }
        url = String.format(format,url,uri);
    	return appendParts(url, extra_parts);
    }
	public String getUrl(String uri, Map<String, String> extraParams)
    {
    	// Device parameters come first, then extraParams, so a key present in both appears twice
    	// in the query.
    	String url = getUrl(uri);
        return appendParts(url, extraParams);
    }
	private R1Net() { 
    	
        mRequestQueue = Volley.newRequestQueue(R1PhotoEffectsSDK.getManager().ApplicationContext);
    }
    private R1Net(Context context) {
        mRequestQueue = Volley.newRequestQueue(context);
    }

    protected void checkPackOffers()
	  {
		  // The offer user id is the app token and device id joined by a colon, then URL-encoded
		  // into the query.
		  String  userId = R1PhotoEffectsSDK.getManager().getAppToken()+":"+DeviceInfo.getDeviceId(R1PhotoEffectsSDK.getManager().ApplicationContext);
		  String packUrl =HOST_ROOT+"completed_offers?userId="+encode(userId);
		  // The shared track-id list is emptied before the request is sent, so it stays empty
		  // until the response arrives. With no error listener, nothing here refills it if the
		  // request fails.
		  R1PhotoEffectsSDK.getManager().getTrackIds().clear();
		  JsonArrayRequest packRequest = new JsonArrayRequest(packUrl, 
				  new Response.Listener<JSONArray>() {
					@Override
					public void onResponse(JSONArray response) {
					  for(int i = 0; i < response.length(); i++) {
							try {
				    		  JSONObject jsonObject =response.getJSONObject(i);
				    		  String packId = jsonObject.optString("trackId");
				 
				    		  // Ids already present are skipped, so a trackId repeated in the
				    		  // response is stored once. An element that is not an object is
				    		  // printed and skipped.
				    		  if(!R1PhotoEffectsSDK.getManager().getTrackIds().contains(packId)){
				    			  R1PhotoEffectsSDK.getManager().getTrackIds().add(packId); 
				    		  }
						    } catch (JSONException e) {
								e.printStackTrace();
							}
						   }
					}
				}, null);
		  mRequestQueue.add(packRequest);
	  }
	
	 /**
	  * Builds the query fields sent with every getUrl call. manifest_id, lat/lng and app_version
	  * are included only when the manifest, a last known coarse location or the package info are
	  * available.
	  */
	 private Map<String, String> createDeviceParams()
	    {
	    	final Context context = R1PhotoEffectsSDK.getManager().ApplicationContext;
	    	R1EffectsManifest manifest = ManifestManager.getInstance().getManifest();
	        Map<String, String> params = new HashMap<String, String>();
	        params.put("mobile_network_code", DeviceInfo.getNetworkOperator(context));
	        params.put("operating_system_version", DeviceInfo.getSDKVersionNumber());
	        params.put("mac", DeviceInfo.getMacAddress(context));
	        params.put("locale", DeviceInfo.getLocale());
	        params.put("device_id", DeviceInfo.getDeviceId(context));
	        params.put("mobile_country_code", DeviceInfo.getNetworkCountryIso(context));
	        params.put("operating_system", "Android");
	        params.put("manufacturer", DeviceInfo.getManufacturer());
	        params.put("package", context.getPackageName());
	        params.put("density", String.valueOf(context.getResources().getDisplayMetrics().density));
	        params.put("token", R1PhotoEffectsSDK.getManager().getAppToken());
	        params.put("live", R1PhotoEffectsSDK.getManager().isSDKLive());
	        params.put("sdk_build_number", "696");
	        if (manifest != null)
	        {
	        	params.put("manifest_id", manifest.id);
	        }
	        Location last_known = DeviceInfo.getLastKnownCoarseLocation(context);
	        if (last_known != null)
	        {
	        	params.put("lat", String.valueOf(last_known.getLatitude()));
	        	params.put("lng", String.valueOf(last_known.getLongitude()));
	        }
	        params.put("hardware_device_model", DeviceInfo.getModel());
	        try
	        {
	        	String packageName = context.getPackageName();
		        String versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
		        params.put("app_version", versionName);
	        }
	        catch (PackageManager.NameNotFoundException e) { }

	        return params;
	    }
	 
	 /**
	  * Fetched only for its effect on the server. The body is decoded with the platform default
	  * charset, cache headers are parsed, and the string goes to deliverResponse, which ignores
	  * it.
	  */
	 protected class LogRequest extends Request<String>
	 {
		 public LogRequest(String url) {
			    super(Request.Method.GET, url, null);
		 }
		 @Override
		 protected Response<String> parseNetworkResponse(NetworkResponse response) {
			    String parsed;
			    parsed = new String(response.data);
			    
			    // no callback notification
			    
			    return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
		 }

		@Override
		protected void deliverResponse(String response) 
		{ 
			// Locally do nothing, just drop the logging info on the floor.  

		} 

	 }
}
