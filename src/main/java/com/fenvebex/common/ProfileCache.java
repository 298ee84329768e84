/*
 * Keeps a process-wide in-memory map from customer identifier to the FenvebexCustomer and the time
 * it was stored, and fills it from NearoxApi.ExtendedProfile on misses. Each public method first
 * creates the map if it is null, either directly or through the overload it delegates to. Reads go
 * through Exists, which checks age, and then Get; writes go through Add, which may wipe the whole
 * map. RefreshStatus updates still-fresh cached profiles in place from
 * NearoxApi.GetCustomerOnlineStatuses, deriving activity age, an icon name and distance text.
 * Exceptions are logged through CommonBase.DebugLog and swallowed, so callers get null or partial
 * results instead.
 */
package com.fenvebex.common;

import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileCache {
	
	/**
	 * Maps identifier to a wrapper with keys "profile" (the customer) and "created" (store time in
	 * epoch milliseconds, boxed as Long); it stays null until a public method creates it.
	 */
	public static HashMap<String, HashMap<String,Object>> _Profiles;
	/**
	 * Freshness limit in milliseconds: 600000 is ten minutes.
	 */
	public static final int MAX_PROFILE_AGE = 600000;
	
	private static void Add(FenvebexCustomer Customer) {
		CommonBase.DebugLog("ProfileCache", "Add to Cache "+ Customer.identifier);
		// When CommonBase.AppFreeMemory reports less than 2, the map is replaced by an empty one
		// and this customer is not stored, so every cached profile is lost.
		if(CommonBase.AppFreeMemory() < 2) {
			synchronized(_Profiles) {
				_Profiles = new HashMap<String, HashMap<String,Object>>();
			}
			CommonBase.DebugLog("ProfileCache", "Failed add to Cache "+ Customer.identifier+" too low memory");
		} else {
			// Past 100 entries everything is dropped before the put, so the map holds at most 101
			// distinct identifiers.
			if(_Profiles.size() > 100) {
				CommonBase.DebugLog("ProfileCache", "ProfileCache count > 100, clearing");
				synchronized(_Profiles) {
					_Profiles.clear();
				}
			}
			HashMap<String, Object> ProfileWrapper = new HashMap<String, Object>();
			ProfileWrapper.put("profile", Customer);
			ProfileWrapper.put("created", new Date().getTime());
			synchronized(_Profiles) {
				_Profiles.put(Customer.identifier, ProfileWrapper);
			}
		}
	}
	
	/**
	 * Returns the cached customer whatever its age, or null when absent, so callers test freshness
	 * with Exists first.
	 */
	private static FenvebexCustomer Get(String identifier) {
		FenvebexCustomer profile = null;
		if(_Profiles.containsKey(identifier)) {
			synchronized(_Profiles) {
				profile = (FenvebexCustomer)_Profiles.get(identifier).get("profile");
			}
		}
		return profile;
	}
	
	// A cached profile counts only while it is younger than MAX_PROFILE_AGE milliseconds
	private static boolean Exists(String identifier) {
		boolean exists = false;
		if(_Profiles.containsKey(identifier)) {
			HashMap<String, Object> ProfileWrapper = _Profiles.get(identifier);
			// Example: stored at 1,000,000 ms and checked at 1,500,000 ms gives 500,000, under
			// 600,000, so it still counts.
			long cacheInterval = new Date().getTime() - ((Long)ProfileWrapper.get("created")).longValue();
			exists = cacheInterval < MAX_PROFILE_AGE;
		}
		return exists;
	}

	public static FenvebexCustomer GetProfile(String identifier) {
		return GetProfile(identifier, false, false);
	}

	/**
	 * A fresh cached entry is used unless forceReload is set; otherwise the profile is fetched
	 * unless onlyFromCache is set, and the first result is cached and returned. With both flags
	 * true the result is always null.
	 */
	public static FenvebexCustomer GetProfile(String identifier, boolean onlyFromCache, boolean forceReload) {
		FenvebexCustomer profile = null;
		try {
			if(_Profiles == null) _Profiles = new HashMap<String, HashMap<String,Object>>();
			if(Exists(identifier) && !forceReload) {
				profile = Get(identifier);
			} else if(!onlyFromCache){
				ArrayList<FenvebexCustomer> profiles = NearoxApi.ExtendedProfile(identifier);
				if(profiles != null && profiles.size() > 0) {
					profile = profiles.get(0);
					Add(profile);
				}
			}
		} catch(Exception e) {
			CommonBase.DebugLog("ProfileCache", e);
		}
		return profile;
	}
	
	/**
	 * identifiers is comma-separated; fresh cached profiles come first, then everything one
	 * batched fetch returns, so output order can differ from input order.
	 */
	public static ArrayList<FenvebexCustomer> GetProfiles(String identifiers, boolean onlyFromCache, boolean forceReload){
		ArrayList<FenvebexCustomer> profileresult  = new ArrayList<FenvebexCustomer>();
		try {
			if(_Profiles == null) _Profiles = new HashMap<String, HashMap<String,Object>>();
			String profilesToLoad = "";
			for(String identifier : identifiers.split(",")) {
				if(Exists(identifier) && !forceReload) {
					profileresult.add(Get(identifier));
				} else if(!onlyFromCache){
					profilesToLoad += identifier +",";
				}
			}
			if(!profilesToLoad.equals("")) {
				// Cuts the trailing comma: for "a,b,c" with only a fresh, the request is "b,c".
				ArrayList<FenvebexCustomer> profiles = NearoxApi.ExtendedProfile(profilesToLoad.substring(0, profilesToLoad.length() - 1));
				if(profiles != null) {
					for(FenvebexCustomer p : profiles) {
						Add(p);
						profileresult.add(p);
					}
				}
			}
		} catch(Exception e) {
			CommonBase.DebugLog("ProfileCache", e);
			// Any exception yields null rather than the partial list, which separates failure from
			// an empty result.
			profileresult = null;
		}
		return profileresult;
	}
	
	public static void Put(FenvebexCustomer customer) {
		try {
			if(_Profiles == null) _Profiles = new HashMap<String, HashMap<String,Object>>();
			Add(customer);
		} catch(Exception e) {
			CommonBase.DebugLog("ProfileCache", e);
		}
	}

	/**
	 * Always fetches, ignoring cache age, and caches the first result; an empty or null fetch
	 * leaves the cache as it was.
	 */
	public static void Refresh(String identifier) {
		try {
			if(_Profiles == null) _Profiles = new HashMap<String, HashMap<String,Object>>();
			ArrayList<FenvebexCustomer> profiles = NearoxApi.ExtendedProfile(identifier);
			if(profiles != null && profiles.size() > 0) {
				Add(profiles.get(0));
			}
		} catch(Exception e) {
			CommonBase.DebugLog("ProfileCache", e);
		}
	}
	
	/**
	 * A position selected in CommonBase wins over the device location; its geo_lat and geo_lng are
	 * parsed from their string forms.
	 */
	private static Location CurrentLocation() {
		Location c;
		if (CommonBase.CurrentSelectedPosition == null) {
			c = CommonBase.CurrentLocation;
		} else {
			c = new Location("SELECTED"); 
			c.setLatitude(Double.parseDouble(CommonBase.CurrentSelectedPosition.get("geo_lat").toString()));
			c.setLongitude(Double.parseDouble(CommonBase.CurrentSelectedPosition.get("geo_lng").toString())); 
		}
		return c;
	}
	
	/**
	 * Fresh entries get a status update in place, while missing or stale ones are fully reloaded.
	 * The update does not touch the created time, so it does not extend freshness.
	 */
	public static void RefreshStatus(String identifier) {
		try {
			if(_Profiles == null) _Profiles = new HashMap<String, HashMap<String,Object>>();
			if(identifier.contains(",")) {
				String profilesToRefresh = "";
				String profilesToLoad = "";
				for(String id : identifier.split(",")) {
					if(Exists(id)) {
						profilesToRefresh += id +",";
					} else {
						profilesToLoad += id +",";
					}
				}
				if(!profilesToRefresh.equals("")) {
					JSONObject jo = NearoxApi.GetCustomerOnlineStatuses(profilesToRefresh.substring(0, profilesToRefresh.length() - 1));
					 if(jo != null) {
						 JSONArray ja = jo.getJSONArray("statuses");
						 if(ja != null && ja.length() > 0) {
							 for (int i=0; i < ja.length(); i++ ) {
								JSONObject jao = ja.getJSONObject(i);
								if(jao != null) {
									FenvebexCustomer c = Get(jao.optString("identifier"));
									// Only a cached customer whose identifier matches the status
									// row is updated; rows for identifiers no longer cached are
									// skipped.
									if(c != null && c.identifier.equals(jao.getString("identifier"))) {
										c.city = jao.getString("city");
										c.lastactivity = jao.getString("lastactivity");
										c.geo_lat = jao.getString("geo_lat");
										c.geo_lng = jao.getString("geo_lng");
										c.status = jao.getString("status");
										if(c.lastactivity != null) {
											SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
											sdf1.setTimeZone(TimeZone.getTimeZone("UTC"));
											Date uDate = sdf1.parse(c.lastactivity);
											// The division is done on longs before the float
											// conversion, so 125,000 ms becomes 125 seconds and
											// then 2 minutes.
											float minutes = ((new Date().getTime() - uDate.getTime()) / 1000) / 60;
											c.lastactivity_minutes = Math.round(minutes);
											// Icon buckets: up to 10 minutes, up to an hour, up to
											// a day (1440 minutes), and older.
											if(minutes <= 10.0) {
												c.lastactivity_image = "profile_ico_4";
											} else if(minutes <= 60.0) {
												c.lastactivity_image = "profile_ico_2";
											} else if(minutes <= 1440.0) {
												c.lastactivity_image = "profile_ico_3";
											} else {
												c.lastactivity_image = "profile_ico_1";
											}
										}
										
										Location loc = CurrentLocation();
										
										// A latitude or longitude of exactly 0 counts as no
										// position; Location.distanceTo gives metres, and with no
										// own position the distance text is empty.
										if(loc != null && loc.getLatitude() != 0 && loc.getLongitude() != 0) {
											double lat01 = Double.parseDouble(c.geo_lat);
											double lng01 = Double.parseDouble(c.geo_lng);
											if(lat01 != 0 && lng01 != 0) {
												Location profileLocation01 = new Location("reverseGeocoded");
												profileLocation01.setLatitude(lat01);
												profileLocation01.setLongitude(lng01);

												float distance01  = loc.distanceTo(profileLocation01);     
												c.distance = String.valueOf(distance01);
												c.distance_text = CommonBase.GetCountryDistance(String.valueOf(distance01));
											} else {
												c.distance_text = c.city;
											}
										} else {
											  c.distance_text =  ""; 
										}
										
									}
								}
							 }
						 }
					}
				}
				if(!profilesToLoad.equals("")) {
					ArrayList<FenvebexCustomer> profiles = NearoxApi.ExtendedProfile(profilesToLoad.substring(0, profilesToLoad.length() - 1));
					for(FenvebexCustomer c : profiles) {
						Add(c);
					}
				}
			} else {
				
				if(Exists(identifier)) {
					JSONObject jo = NearoxApi.GetCustomerOnlineStatuses(identifier);
					 if(jo != null) {
						 JSONArray ja = jo.getJSONArray("statuses");
						 if(ja != null && ja.length() > 0) {
							 for (int i=0; i < ja.length(); i++ ) {
								JSONObject jao = ja.getJSONObject(i);
								if(jao != null) {
									// The single-identifier path looks up the same cached profile
									// for every status row and updates it only when the row's
									// identifier matches.
									FenvebexCustomer c = Get(identifier);
									if(c != null && c.identifier.equals(jao.getString("identifier"))) {
										c.city = jao.getString("city");
										c.lastactivity = jao.getString("lastactivity");
										c.geo_lat = jao.getString("geo_lat");
										c.geo_lng = jao.getString("geo_lng");
										c.status = jao.getString("status");
										if(c.lastactivity != null) {
											SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
											sdf1.setTimeZone(TimeZone.getTimeZone("UTC"));
											Date uDate = sdf1.parse(c.lastactivity);
											float minutes = ((new Date().getTime() - uDate.getTime()) / 1000) / 60;
											c.lastactivity_minutes = Math.round(minutes);
											if(minutes <= 10.0) {
												c.lastactivity_image = "profile_ico_4";
											} else if(minutes <= 60.0) {
												c.lastactivity_image = "profile_ico_2";
											} else if(minutes <= 1440.0) {
												c.lastactivity_image = "profile_ico_3";
											} else {
												c.lastactivity_image = "profile_ico_1";
											}
										}
										Location loc = CurrentLocation();
										if(loc != null && loc.getLatitude() != 0 && loc.getLongitude() != 0) {
											double lat01 = Double.parseDouble(c.geo_lat);
											double lng01 = Double.parseDouble(c.geo_lng);
											if(lat01 != 0 && lng01 != 0) {
												Location profileLocation01 = new Location("reverseGeocoded");
												profileLocation01.setLatitude(lat01);
												profileLocation01.setLongitude(lng01);

												float distance01  = loc.distanceTo(profileLocation01);     
												c.distance = String.valueOf(distance01);
												c.distance_text = CommonBase.GetCountryDistance(String.valueOf(distance01));
											} else {
												c.distance_text = c.city;
											}
										} else {
											  c.distance_text =  ""; 
										}
									}
								}
							 }
						 }
					 }
				} else {
					// Not fresh or not cached, so the full profile is fetched and whatever comes
					// back is cached.
					ArrayList<FenvebexCustomer> profiles = NearoxApi.ExtendedProfile(identifier);
					for(FenvebexCustomer c : profiles) {
						Add(c);
					}
				}
			}
		} catch(Exception e) {
			CommonBase.DebugLog("ProfileCache", e);
		}
	}
}
