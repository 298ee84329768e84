/*
 * Tracks the device position through static, process-wide state shared by every method here.
 * Create or Override binds a Context and the system LocationManager. Update reads which providers
 * are on, seeds CommonBase.CurrentLocation from last known fixes, then starts one network and one
 * GPS request, each guarded by a busy flag and a timeout Timer. Each listener accepts a fix
 * through isBetterLocation, then unregisters itself, so only the first fix per request counts. An
 * accepted fix is either sent to the server by updateServerPosition on a background thread, or
 * announced through OnNewLocation. CancelUpdate stops both requests.
 */
package com.fenvebex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class MyLocationManager
{
	private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 1;
	/**
	 * Window that isBetterLocation uses to decide on age alone before it compares accuracy.
	 */
	private static final int TEN_MINUTES = 1000 * 60 * 10;
	private static final int _GPSTimeoutTime = 1000 * 60; //60 secondi
	private static final int _NetworkTimeoutTime = 1000 * 15;  //timeout di 15 secondi per la rete.. se non si ottiene una risposta..
	private static final long coarseLocUpdateDistance = 1000; //1 km
	private static final long fineLocUpdateDistance = 50;
	

	/**
	 * Set by Create, Override or the first Update; the posted Toasts use it to show debug
	 * messages.
	 */
	public static Context _Ctx = null;
	public static LocationManager _Manager = null;

	/**
	 * Null until creatLocationListeners builds it, and again after it has taken one fix, so every
	 * request gets a fresh listener.
	 */
	static LocationListener coarseLocationListener = null;
	private static LocationListener fineLocationListener = null;

    /**
     * Both flags are refreshed on each Update; if a provider check throws, the flag keeps its
     * previous value.
     */
    public static boolean GPSEnabled = false;
    public static boolean NetworkEnabled = false;


    /**
     * True while a GPS request is pending; Update starts no second request, and the timeout task
     * acts only while it is still true.
     */
    private static boolean _GPSUpdating = false;
    static boolean _NetworkUpdating = false;
    /**
     * One Timer per pending request; each Timer runs its own background thread, which ends when it
     * is cancelled.
     */
    static Timer _NetworkTimeout = null;
    private static Timer _GPSTimeout = null;


    /**
     * Last provider status codes seen, so a debug Toast appears only when the status changes.
     */
    private static int lastNetworkStatus = 0;
    private static int lastGpsStatus = 0;


    /**
     * Callbacks run after a position is accepted or the first ranking arrives; they may run on the
     * main thread or on the background upload thread.
     */
    public static Runnable OnNewLocation = null;
    public static Runnable OnRankingSet = null;
    
    
    /**
     * Two null providers count as the same; a null first provider never matches a non-null one.
     */
    private static boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
          return provider2 == null;
        }
        return provider1.equals(provider2);
    }
    
    
    /**
     * Location.distanceBetween writes the distance in metres into results[0], which is then
     * rounded to whole metres, e.g. 1234.6 m gives 1235.
     */
    public static int GetDistance(double lat1, double lng1, double lat2, double lng2)
    {
    	  float[] results = new float[1];
    	  results[0] = 0;
    	  Location.distanceBetween(lat1, lng1, lat2, lng2, results);
    	  return Math.round(results[0]);    	
    }

    /**
     * Same metre rounding as the coordinate overload, but it takes two Location objects; l1 must
     * not be null.
     */
    public static int GetDistance(Location l1, Location l2)
    {
    	  float distance_meters = l1.distanceTo(l2);
    	  return Math.round(distance_meters);    	
    }
    
    
    /** Determines whether one Location reading is better than the current Location fix
	  * @param location  The new Location that you want to evaluate
	  * @param currentBestLocation  The current Location fix, to which you want to compare the new one
	  */
	private static boolean isBetterLocation(Location location, Location currentBestLocation)
	{
	    // Stays false unless a branch below proves the new fix better; identical coordinates
	    // always leave it false.
	    boolean rVal = false;

	    // A current fix whose provider is named "DISABLED" or "HOMEBASE" is replaced by any real
	    // reading, as if there were none.
	    if (currentBestLocation == null || currentBestLocation.getProvider().equals("DISABLED") || currentBestLocation.getProvider().equals("HOMEBASE")) {
	        // A new location is always better than no location
	        rVal = true;
	    }
	    else
	    {
	    	//check to see if its the same point
	    	if (location.getLatitude() == currentBestLocation.getLatitude() && location.getLongitude() == currentBestLocation.getLongitude())
	    	{
	    		rVal = false;
	    	}
	    	else
	    	{
		        // Check whether the new location fix is newer or older
		        long timeDelta = location.getTime() - currentBestLocation.getTime();
		        // TEN_MINUTES is 600000 ms, so a fix more than 10 minutes newer wins regardless of
		        // accuracy; one more than 10 minutes older always loses.
		        boolean isSignificantlyNewer = timeDelta > MyLocationManager.TEN_MINUTES;
		        boolean isSignificantlyOlder = timeDelta < -MyLocationManager.TEN_MINUTES;
	
		        // If it's been more than ten minutes since the current location, use the new location
		        if (isSignificantlyNewer)
		        {
		            rVal = true;              
		        }
		        else if (isSignificantlyOlder) 
		        {
		        	// If the new location is more than ten minutes older, it must be worse
		            rVal = false;
		        }
		        else
		        {
		        	// Check whether the new location fix is more or less accurate
			        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
			        boolean isLessAccurate = accuracyDelta > 0;
			        boolean isMoreAccurate = accuracyDelta < 0;
			        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
	        	
			        // Check if the old and new location are from the same provider
			        boolean isFromSameProvider = isSameProvider(location.getProvider(),
			                currentBestLocation.getProvider());
			        
			        // Determine location quality using a combination of timeliness and accuracy
			        if (isMoreAccurate)
			        {
			            rVal = true;
			        } else if (isSignificantlyNewer && !isLessAccurate)
			        {
			            rVal = true;
			        }
			        else 
			        {
			            if (isSignificantlyNewer && !isSignificantlyLessAccurate && isFromSameProvider)
			            {
			                rVal = true;
			            }
			        }
		        }
	    	}
	    }
	      
	    return rVal;
	}    
	
    
  
    /**
     * Each step has its own try, so a failure while cancelling one timer or listener does not skip
     * the others. Clearing the busy flags lets the next Update start fresh requests.
     */
    public static void CancelUpdate()
    {
    	try
    	{
    		try
	    	{
    			if (_GPSTimeout != null)
	    		{
	    			_GPSTimeout.cancel();
	    			_GPSTimeout = null;
	    		}
	    	}
    		catch (Exception e) 
	    	{
	    		CommonBase.DebugLog("MyLocationManager", e);
	    	}
	    	
	    	try
	    	{
	    		if (_NetworkTimeout != null)
	    		{
	    			_NetworkTimeout.cancel();
	    			_NetworkTimeout = null;
	    		}
	    	}
	    	catch (Exception e) 
	    	{
	    		CommonBase.DebugLog("MyLocationManager", e);
	    	}
	    	
    		try
	    	{                                       
	    		_NetworkUpdating = false;
		    	// The listener is kept, so a later Update reuses it instead of building a new one.
		    	if (_Manager != null && coarseLocationListener != null) _Manager.removeUpdates(coarseLocationListener);
		    	
		    	if (CommonBase.DebugMode)
			    {
				    // Toast must run on a Looper thread, so the message is posted to the main
				    // thread, because CancelUpdate may be called from any thread.
				    Handler mainHandler = new Handler(Looper.getMainLooper());
				    mainHandler.post( new Runnable()
				    	{
						    @Override
						    public void run()
						    { 
						    	if (CommonBase.DebugMode && CommonBase.DebugGpsOutput) Toast.makeText(_Ctx, "Network Location request canceld", Toast.LENGTH_SHORT).show();
						    }
				    	});
			    } 
	    	}
	    	catch (Exception e) 
	    	{
	    		CommonBase.DebugLog("MyLocationManager", e);
	    	}
	    	
    		try
	    	{
	    		_GPSUpdating = false;
		    	if (_Manager != null && fineLocationListener != null) _Manager.removeUpdates(fineLocationListener);
		    	
		    	if (CommonBase.DebugMode)
			    {
				    Handler mainHandler = new Handler(Looper.getMainLooper());
				    mainHandler.post( new Runnable()
				    	{
						    @Override
						    public void run()
						    { 
						    	if (CommonBase.DebugMode && CommonBase.DebugGpsOutput) Toast.makeText(_Ctx, "Hardware GPS request canceld", Toast.LENGTH_SHORT).show();
						    }
				    	});
			    }
	    	}
	    	catch (Exception e) 
	    	{
	    		CommonBase.DebugLog("MyLocationManager", e);
	    	}
    	}
    	catch (Exception e) 
    	{
    		CommonBase.DebugLog("MyLocationManager", e);
    	}
    }

    
    /**
     * Must run before any call that uses _Manager; Update only does this itself when _Ctx is still
     * null.
     */
    public static void Create(Context ctx)
    {
    	_Ctx = ctx;
    	_Manager =  (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);     
    }

    
    /**
     * Removes the listeners from the old manager before the manager is replaced, then nulls them
     * so the next Update builds new ones for the new Context. It also clears the flags and cancels
     * the timers, so no pending timeout acts on the old state.
     */
    public static void Override(Context ctx)
    {
    	//altra versione di Create.. ma che forza la sostituzione dei listener.. essendo l'activity cambiata.
    	//devo togliere la precedente activity e impostare il location manager sulla nuova.
    	_Ctx = ctx;
    	try
    	{
    		// removeUpdates throws on a null listener, so only listeners that exist are
    		// removed.
    		if (coarseLocationListener != null) _Manager.removeUpdates(coarseLocationListener);
    		if (fineLocationListener != null) _Manager.removeUpdates(fineLocationListener);
    	}
    	catch (Exception ex)
    	{

    	}
    	_Manager =  (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
    	coarseLocationListener = null;
    	fineLocationListener = null;
    	
    	_NetworkUpdating = false;
        _GPSUpdating = false;
        
        if (_GPSTimeout != null)
		{
			_GPSTimeout.cancel();
			_GPSTimeout = null;
		}
		if (_NetworkTimeout != null)
		{
			_NetworkTimeout.cancel();
			_NetworkTimeout = null;
		}
    }
    
  
    
    
    /**
     * Returns true when at least one provider is enabled and the requests were set up; returns
     * false when none is enabled or any step throws.
     */
    public static boolean Update(Context ctx)
    {
    	try
    	{
    		// Initialises lazily only when no Context was ever set; a set Context means Create or
    		// Override already obtained _Manager.
    		if (_Ctx == null)
    		{
		    	_Ctx = ctx;
		    	_Manager =  (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
    		}
    		
		    try
		    {
		    	GPSEnabled = _Manager.isProviderEnabled( LocationManager.GPS_PROVIDER );
		    }
		    catch (Exception ex) { CommonBase.DebugLog(null, ex); }
		    
		    try
		    {
		    	NetworkEnabled = _Manager.isProviderEnabled( LocationManager.NETWORK_PROVIDER );
		    }
		    catch (Exception ex) { CommonBase.DebugLog(null, ex); }
		    
		    
		    // no provider enabled means no position at all
		    CommonBase.NoGps = !(GPSEnabled || NetworkEnabled); 	
		    		    		    
		    // The network request starts first because it usually answers quickly; the GPS request
		    // started after it may then replace that fix with a more accurate one.
		    if(GPSEnabled || NetworkEnabled)
		    {
		    	//creo i location listeners se non li ho ancora fatti..
		    	creatLocationListeners();        
		        
		        //request last location.. se esiste..
		        //parto da network perche ottengo la posizione quasi immediata, poi,se gps non timeoutta, viene migliorata..
		        if (NetworkEnabled && _NetworkUpdating == false)
		        {
		        	_NetworkUpdating = true;
		        	
		        	Location temploc = _Manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			        // A last known network fix is only taken when there is no current fix or the
			        // current one is "DISABLED", and it must still pass isBetterLocation.
			        if (temploc != null && (CommonBase.CurrentLocation == null || CommonBase.CurrentLocation.getProvider().equals("DISABLED")) && (CommonBase.CurrentLocation == null || isBetterLocation(temploc, CommonBase.CurrentLocation)) )
			        {
			        	CommonBase.CurrentLocation = temploc;
			        	CommonBase.DebugLog("LocationManager", "We have a Last Network Location");

			        	if (CommonBase.DebugMode)
					    {
						    Handler mainHandler = new Handler(Looper.getMainLooper());
						    mainHandler.post( new Runnable()
						    	{
								    @Override
								    public void run()
								    { 
								    	if (CommonBase.DebugMode && CommonBase.DebugGpsOutput) Toast.makeText(_Ctx, "We have a Last Network Location", Toast.LENGTH_SHORT).show();
								    }
						    	});
					    }

			        	// With a profile, the callback runs only after the upload thread has sent
			        	// the position; without one, OnNewLocation runs at once on this thread.
			        	if (CommonBase.MyProfile != null) 
                        {
                            updateServerPosition(temploc);
                        }
			        	else
			        	{
                            try
                            {
                                if (OnNewLocation != null) OnNewLocation.run();
                            }
                            catch (Exception ex)
                            { CommonBase.DebugLog(null, ex); }

			        	}
			        	
			        }
			        
					//request current location dalla rete.. metto come timeout 15 secondi
					CommonBase.DebugLog("MyLocationManager", "Starting Network Location Request");

					if (CommonBase.DebugMode)
				    {
					    Handler mainHandler = new Handler(Looper.getMainLooper());
					    mainHandler.post( new Runnable()
					    	{
							    @Override
							    public void run()
							    { 
							    	if (CommonBase.DebugMode && CommonBase.DebugGpsOutput) Toast.makeText(_Ctx, "Starting Network GPS Request", Toast.LENGTH_SHORT).show();
							    }
					    	});
				    } 
					
					try
					{
						// requestLocationUpdates without a Looper argument needs a thread that has
						// a Looper, so the request is posted to the main thread; this also makes
						// the listener callbacks arrive there.
						Handler mainHandler = new Handler(Looper.getMainLooper());
						mainHandler.post( new Runnable()
					    	{
							    @Override
							    public void run()
							    {
							    	try
									{
										// Asks for updates every second and every metre, but the
										// listener removes itself after its first fix, so the
										// request in effect yields one fix.
										_Manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000L, 1.0F,
										        coarseLocationListener);
									}
									catch (Exception ex)
									{
										CommonBase.DebugLog("MyLocationManager", ex);
									}
							    }
					    	});
					}
					catch (Exception ex)
					{
						CommonBase.DebugLog("MyLocationManager", ex);
					}
					
					// The coarse listener does not cancel this timer, so one from an earlier
					// request may still exist and is cancelled before a new one is scheduled.
					if (_NetworkTimeout != null) _NetworkTimeout.cancel();	//annullo l'eventuale timer
	        		
	        		_NetworkTimeout = new Timer();
	            	_NetworkTimeout.schedule(new TimerTask()
	            	{
						@Override
						public void run()
						{					
							// Runs on the Timer's own thread after 15 s; if a fix already arrived,
							// the flag is false and the task does nothing.
							if (_NetworkUpdating == true)
							{
								try
								{
									CommonBase.DebugLog("MyLocationManager", "Network Request Timeout");

									if (CommonBase.DebugMode)
								    {
									    Handler mainHandler = new Handler(Looper.getMainLooper());
									    mainHandler.post( new Runnable()
									    	{
											    @Override
											    public void run()
											    { 
											    	if (CommonBase.DebugMode && CommonBase.DebugGpsOutput) Toast.makeText(_Ctx, "Network Request Timeout", Toast.LENGTH_SHORT).show();
											    }
									    	});
								    }
									
									//annullo la richiesta
									_NetworkUpdating = false;
									// The coarse listener is not nulled here, so the next Update
									// reuses it.
									_Manager.removeUpdates(coarseLocationListener);
									// Cancelling the Timer from inside its own task lets this run
									// finish and then ends the Timer's thread.
									_NetworkTimeout.cancel();
									_NetworkTimeout = null;
								}
								catch (Exception ex)
								{
									CommonBase.DebugLog("MyLocationManager", ex);
								}			
							}
						}        		
	            	}, _NetworkTimeoutTime);
		        }
		        
		        if (GPSEnabled && _GPSUpdating == false) 
		        {
		        	_GPSUpdating = true;
		        	
		        	Location tempGpsloc = _Manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		        	// Unlike the network step, a last known GPS fix may also replace a current fix
		        	// from the "network" provider, not only a missing or "DISABLED" one.
		        	if (tempGpsloc != null && (CommonBase.CurrentLocation == null || CommonBase.CurrentLocation.getProvider().equals("DISABLED") || CommonBase.CurrentLocation.getProvider().equals("network")) && (CommonBase.CurrentLocation == null || isBetterLocation(tempGpsloc, CommonBase.CurrentLocation)))
					{
						CommonBase.CurrentLocation = tempGpsloc;
						CommonBase.DebugLog("LocationManager", "We have a Last Gps Location");
						
						//la posizione acquisita è buona? Controllo
						//se è buona, la mando al server
						if (CommonBase.MyProfile != null) 
                        {
                            updateServerPosition(tempGpsloc);
                        }
					}
					
					CommonBase.DebugLog("MyLocationManager", "Starting Hardware GPS Request");
					try
					{
						Handler mainHandler = new Handler(Looper.getMainLooper());
						mainHandler.post( new Runnable()
					    	{
							    @Override
							    public void run()
							    {
							    	try
									{
										_Manager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 1000L, 1.0F,
												fineLocationListener );
									}
									catch (Exception ex)
									{
										CommonBase.DebugLog("MyLocationManager", ex);
									}
							    }
					    	});
					}
					catch (Exception ex)
					{
						CommonBase.DebugLog("MyLocationManager", ex);
					}
					
					if (_GPSTimeout != null) _GPSTimeout.cancel();	//annullo l'eventuale timer
		        	
		        	_GPSTimeout = new Timer();
		        	// The GPS timeout is 60 s; the fine listener cancels this timer when its first
		        	// fix arrives.
		        	_GPSTimeout.schedule(new TimerTask()
		        	{
						@Override
						public void run()
						{					
							if (_GPSUpdating)
							{
								try
								{
									CommonBase.DebugLog("MyLocationManager", "GPS Request Timeout");
									
									//annullo la richiesta
									_GPSUpdating = false;
									// The listener stays set after a timeout, so the next Update
									// reuses it.
									_Manager.removeUpdates(fineLocationListener);
									_GPSTimeout.cancel();
									_GPSTimeout = null;
								}
								catch (Exception ex)
								{
									CommonBase.DebugLog("MyLocationManager", ex);
								}			
							}
						}        		
		        	}, _GPSTimeoutTime);
		        }
            return true;
		    }		    
		    else
		    {
		    	return false;
		    }
		}
		catch (Exception ex)
        {
			CommonBase.DebugLog(null, ex);
			return false;
        }
    }


    /**
     * The argument is only checked for null; the coordinates sent come from
     * CommonBase.CurrentLocation, or from CommonBase.CurrentSelectedPosition when one is selected.
     */
    public static void updateServerPosition(final Location location){

        if (location == null) return;

        try
        {
          // The geocode, the server call and the preference write all run on a new thread, off the
          // caller's thread.
          new Thread(new Runnable(){

          public void run()
          {
              try
              {
                  String lat = String.valueOf(CommonBase.CurrentLocation.getLatitude());
                  String lng = String.valueOf(CommonBase.CurrentLocation.getLongitude());


                  //una posizione selezionata ha la precedenza su quella hardware
                  if (CommonBase.CurrentSelectedPosition != null)
                  {
                      lat = CommonBase.CurrentSelectedPosition.get("geo_lat").toString();
                      lng = CommonBase.CurrentSelectedPosition.get("geo_lng").toString();
                  }

                  HashMap<String, Object> loc = CommonBase.Geocode(lat, lng);
                  String locality = loc.get("locality").toString();
                  String cc = loc.get("countryIso").toString();

                  // In stealth mode, fixed coordinates and a fixed place name replace both the
                  // real and the selected position before anything is sent or stored.
                  if (CommonBase.InStealthMode) {lat = "20.0"; lng = "-45.8"; locality = "North Atlantic Ocean"; cc = "";}  //se stealth mode rimango a largo dell'oceano

                  int result = NearoxApi.CurrentPosition(lat, lng, locality, cc);

                  // OnNewLocation runs on this background thread before the new ranking is stored,
                  // so it still sees the previous CurrentPositionRanking.
                  if (OnNewLocation != null) OnNewLocation.run();


                  // commit writes synchronously, which is acceptable here because this is already
                  // a background thread; the stored provider tells a selected position from a
                  // hardware one.
                  SharedPreferences.Editor editor = CommonBase.AppSettings.edit();
                  editor.putString("LastPositionProvider", (CommonBase.CurrentSelectedPosition != null)? "selected" : "hardware");
                  editor.putString("LastPositionLat", lat);
                  editor.putString("LastPositionLng", lng);
                  editor.commit();

                  // A ranking of 0 counts as none yet: a change from 0 to 5 fires OnRankingSet,
                  // and a later change from 5 to 7 does not. While the server keeps returning 0,
                  // every call counts as the first.
                  boolean firstRanking = CommonBase.CurrentPositionRanking == 0;
                  CommonBase.CurrentPositionRanking = result;

                  //primo ranking ricevuto: avviso chi è in ascolto
                  if (firstRanking)
                  {
                      if (OnRankingSet != null) OnRankingSet.run();
                  }
              }
              catch (Exception ex)
              { CommonBase.DebugLog(null, ex); }
              }
          }).start();
        }
        catch (Exception ex)
        {
          CommonBase.DebugLog(null, ex);
        }
    }

    /**
     * Same upload as the overload above but with no null guard, for callers that already have a
     * CurrentLocation or a selected position.
     */
    public static void updateServerPosition()
    {
        try
        {
            new Thread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        String lat = String.valueOf(CommonBase.CurrentLocation.getLatitude());
                        String lng = String.valueOf(CommonBase.CurrentLocation.getLongitude());


                        //una posizione selezionata ha la precedenza su quella hardware
                        if (CommonBase.CurrentSelectedPosition != null)
                        {
                            lat = CommonBase.CurrentSelectedPosition.get("geo_lat").toString();
                            lng = CommonBase.CurrentSelectedPosition.get("geo_lng").toString();
                        }

                        HashMap<String, Object> loc = CommonBase.Geocode(lat, lng);
                        String locality = loc.get("locality").toString();
                        String cc = loc.get("countryIso").toString();

                        if (CommonBase.InStealthMode) {lat = "20.0"; lng = "-45.8"; locality = "North Atlantic Ocean"; cc = "";}  //se stealth mode rimango a largo dell'oceano

                        int result = NearoxApi.CurrentPosition(lat, lng, locality, cc);

                        if (OnNewLocation != null) OnNewLocation.run();


                        SharedPreferences.Editor editor = CommonBase.AppSettings.edit();
                        editor.putString("LastPositionProvider", (CommonBase.CurrentSelectedPosition != null)? "selected" : "hardware");
                        editor.putString("LastPositionLat", lat);
                        editor.putString("LastPositionLng", lng);
                        editor.commit();

                        boolean firstRanking = CommonBase.CurrentPositionRanking == 0;
                        CommonBase.CurrentPositionRanking = result;

                        //primo ranking ricevuto: avviso chi è in ascolto
                        if (firstRanking)
                        {
                            if (OnRankingSet != null) OnRankingSet.run();
                        }
                    }
                    catch (Exception ex)
                    { CommonBase.DebugLog(null, ex); }
                }
            }).start();
        }
        catch (Exception ex)
        {
            CommonBase.DebugLog(null, ex);
        }
    }

    
    /**
     * Builds only the listeners that are null, so the ones still registered from a pending request
     * are not replaced.
     */
    private static void creatLocationListeners()
    {
    	if (coarseLocationListener == null)
    	{
		    coarseLocationListener = new LocationListener()
		    {
				@Override
				public void onLocationChanged(Location location)
				{
					try
					{
						
						// Callbacks arrive on the main thread because the request was posted
						// there, so the Toast here needs no Handler.
						CommonBase.DebugLog("LocationManager", "Location updated in coarseLocListener: "+String.valueOf(location.getLatitude())+", "+String.valueOf(location.getLongitude()));

						if (CommonBase.DebugMode && CommonBase.DebugGpsOutput) Toast.makeText(_Ctx, "Location updated in coarseLocListener: "+String.valueOf(location.getLatitude())+", "+String.valueOf(location.getLongitude()), Toast.LENGTH_SHORT).show();
						
						
						// it is a better location.
						if ( isBetterLocation(location, CommonBase.CurrentLocation) )
						{                                              			

							CommonBase.CurrentLocation = location;
							if (CommonBase.MyProfile != null) updateServerPosition(location);
                            else
                            {
                                //lancio update news solo se non ho profilo, altrimenti lo faccio dopo che metto ranking
                                if (OnNewLocation != null) OnNewLocation.run();
                            }
						}
						
						// Clearing the flag first makes the 15 s timeout task do nothing when it
						// fires.
						_NetworkUpdating = false;
                        try
                        {
                            _Manager.removeUpdates(coarseLocationListener);
                        }
                        catch (Exception ex)
                        {
                            CommonBase.DebugLog("MyLocationManager", ex);
                        }
						coarseLocationListener = null;									//faccio in modo che se la rete punta più volte sulle celle telefoniche, ignoro quello dopo il primo

					}
					catch (Exception ex)
					{
						CommonBase.DebugLog(null, ex);
					}
				}
	
				@Override
				public void onProviderDisabled(String provider)
				{
				}
	
				@Override
				public void onProviderEnabled(String provider)
				{
				}
	
				@Override
				public void onStatusChanged(String provider, int status,
						Bundle extras)
				{
					
					// Codes other than the three known ones leave the text null; every change is
					// logged, but a Toast appears only when the code differs from the last one.
					String showStatus = null;
			        if (status == LocationProvider.AVAILABLE)
			                showStatus = "Available";
			        if (status == LocationProvider.TEMPORARILY_UNAVAILABLE)
			                showStatus = "Temporarily Unavailable";
			        if (status == LocationProvider.OUT_OF_SERVICE)
			                showStatus = "Out of Service";
			        if (status != lastNetworkStatus && CommonBase.DebugMode && CommonBase.DebugGpsOutput) Toast.makeText(_Ctx, "new status: " + showStatus, Toast.LENGTH_SHORT).show();
			        
			        CommonBase.DebugLog("MyLocationManager", "Network OnStatusChanged: "+status);
			        lastNetworkStatus = status;
				}
		    };
    	}

    	
    	if (fineLocationListener == null)
    	{
	    	// Same flow as the coarse listener, but it also cancels the GPS timeout, since that
	    	// Timer would otherwise keep its thread until it fires.
	    	fineLocationListener = new LocationListener()
	    	{
				@Override
				public void onLocationChanged(Location location)
				{
					try
					{
						
						CommonBase.DebugLog("LocationManager", "Location updated in fineLocListener: "+String.valueOf(location.getLatitude())+", "+String.valueOf(location.getLongitude()));

						if (CommonBase.DebugMode && CommonBase.DebugGpsOutput) Toast.makeText(_Ctx, "Location updated in fineLocListener: "+String.valueOf(location.getLatitude())+", "+String.valueOf(location.getLongitude()), Toast.LENGTH_SHORT).show();
						
						
						// it is a better location.
						if ( isBetterLocation(location, CommonBase.CurrentLocation) )
						{                                              			

							CommonBase.CurrentLocation = location;
							if (CommonBase.MyProfile != null) updateServerPosition(location);
                            else
                            {
                                //lancio update news solo se non ho profilo, altrimenti lo faccio dopo che metto ranking
                                if (OnNewLocation != null) OnNewLocation.run();
                            }
						}
						
						_GPSUpdating = false;						
                        try
                        {
                            // The null check covers a callback that arrives after the field was
                            // already cleared.
                            if (fineLocationListener != null) _Manager.removeUpdates(fineLocationListener);
                        }
                        catch (Exception ex)
                        {
                            CommonBase.DebugLog("MyLocationManager", ex);
                        }						
						fineLocationListener = null;									//ignoro gli aggiornamenti gps dopo il primo
						try
						{
							if (_GPSTimeout != null)
							{ 
								_GPSTimeout.cancel();
								_GPSTimeout = null;
							}
						}
                        catch (Exception ex)
                        {
                            CommonBase.DebugLog("MyLocationManager", ex);
                        }

					}
					catch (Exception ex)
					{
						CommonBase.DebugLog(null, ex);
					}
				}
	
				@Override
				public void onProviderDisabled(String provider)
				{
				}
	
				@Override
				public void onProviderEnabled(String provider)
				{
				}
	
				@Override
				public void onStatusChanged(String provider, int status,
						Bundle extras)
				{
					// Tracks GPS status apart from network status, so each provider's Toast
					// appears only when its own code changes.
					String showStatus = null;
			        if (status == LocationProvider.AVAILABLE)
			                showStatus = "Available";
			        if (status == LocationProvider.TEMPORARILY_UNAVAILABLE)
			                showStatus = "Temporarily Unavailable";
			        if (status == LocationProvider.OUT_OF_SERVICE)
			                showStatus = "Out of Service";
			        if (status != lastGpsStatus && CommonBase.DebugMode && CommonBase.DebugGpsOutput) Toast.makeText(_Ctx, "new status: " + showStatus, Toast.LENGTH_SHORT).show();
			        
			        CommonBase.DebugLog("MyLocationManager", "GPS OnStatusChanged: "+status);
			        lastGpsStatus = status;
				}
		    };
    	}
    	
    }
}
