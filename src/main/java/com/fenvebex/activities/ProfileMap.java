/*
 * Shows one profile's position on a map, together with its nickname and its distance from the
 * device's current location. onCreate reads the intent extras into fields and starts
 * AsyncLoadPosition. That task loads the profile and builds profileGeoPoint on a background
 * thread; onPostExecute then centres the map, fills the labels and adds a marker on the UI thread.
 * When showCity is set, the profile's city is geocoded in place of its stored coordinates. If
 * loading fails, the activity closes.
 */
package com.fenvebex.activities;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.FenvebexCustomer;
import com.fenvebex.controls.LoadingDialog;
import com.fenvebex.controls.MapPositionOverlay;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.views.R;

import java.util.HashMap;
import java.util.List;

public class ProfileMap extends MapActivity
{
	/**
	 * Street-level zoom, used when the map first centres on the profile.
	 */
	private static int DEFAULT_ZOOM_LEVEL	= 12;
	/**
	 * The wider zoom that the zoom toggle switches to.
	 */
	private static int TOGGLE_ZOOM_LEVEL	= 8;
	
	private LoadingDialog mLoadingDialog;
	private MapController myMapController;
	private MapView myMapView;
	private GeoPoint myGeoPoint = null;
	/**
	 * Written by doInBackground and read in onPostExecute, which the task runs after the
	 * background work has finished.
	 */
	private GeoPoint profileGeoPoint = null;
	private String _ProfileId = null;
	private FenvebexCustomer _Profile = null;
	/**
	 * Only the toggle updates this. Zooming with the built-in controls does not, so the toggle may
	 * jump from an unexpected level.
	 */
	private int _CurrentZoomLevel = DEFAULT_ZOOM_LEVEL;
	private boolean _ShowCityLocation = false;
	private boolean _AllowZoom = false;
	
	protected boolean isRouteDisplayed()
	{
		return false;
	}
	
	protected void showProgressDialog() 
	{
	  try 
	  {
	      if (mLoadingDialog == null) 
	          mLoadingDialog = new LoadingDialog(this);
	      
	      // The isShowing check makes a second call harmless. onCreate and onPreExecute both call
	      // this method, and only one dialog is shown.
	      if (mLoadingDialog != null && !mLoadingDialog.isShowing()) 
	      {
	          mLoadingDialog.show();
	      }
	  } catch (Exception e) { CommonBase.DebugLog(null, e); }
	}

	protected void dismissProgressDialog() 
	{
	  try 
	  {
	      if (mLoadingDialog != null && mLoadingDialog.isShowing()) 
	      {
	          mLoadingDialog.dismiss();
	      }
	  } 
	  catch (Exception e) { CommonBase.DebugLog(null, e); }
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profilemap);
        
        CommonBase.CheckRestart(this);
        
        ImageView img_goback = (ImageView) findViewById(R.id.img_goback);
		img_goback.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v) 
					{
						// Result code 1 tells the caller the user left by the back button.
						ProfileMap.this.setResult(1);
						ProfileMap.this.finish();
					}
				});
		
		FrameLayout flo_zoom = (FrameLayout) findViewById(R.id.flo_zoom);
		flo_zoom.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				TextView txv_zoom = (TextView) findViewById(R.id.txv_zoom);
				
				// Alternates between 12 and 8. The label is changed to offer the opposite action
				// to the level just set.
				if (_CurrentZoomLevel == DEFAULT_ZOOM_LEVEL)
				{
					_CurrentZoomLevel = TOGGLE_ZOOM_LEVEL;
					txv_zoom.setText(getResources().getString(R.string.zoom_in));
					myMapController.setZoom(TOGGLE_ZOOM_LEVEL);
				}
				else
				{
					_CurrentZoomLevel = DEFAULT_ZOOM_LEVEL;
					txv_zoom.setText(getResources().getString(R.string.zoom_out));
					myMapController.setZoom(DEFAULT_ZOOM_LEVEL);
				}
			}
		});
		
		myMapView = (MapView) findViewById(R.id.mapview);
	    myMapView.setSatellite(false);
	    myMapView.displayZoomControls(false);
	    myMapView.setBuiltInZoomControls(true);
	    myMapController = myMapView.getController();
	
	    // A latitude of exactly 0 is taken to mean no fix yet, so the map is not moved. Degrees
	    // are turned into the integer microdegrees that GeoPoint needs. For example, 48.137
	    // becomes 48137000.
	    if (CommonBase.CurrentLocation.getLatitude() != 0)
	    {
		    GeoPoint myGeoPoint = new GeoPoint((int)(CommonBase.CurrentLocation.getLatitude() * 1000000), (int)(CommonBase.CurrentLocation.getLongitude() * 1000000));
			myMapController.animateTo(myGeoPoint);
	    }
	    
	    try
	    {
	    	showProgressDialog();
	    	
	    	Bundle extras = getIntent().getExtras(); 
			
			if(extras != null) 
			{
				// showCity and allowzoom are read only when profileId is present.
				if(extras.containsKey("profileId")) 
				{
					if (extras.containsKey("showCity"))
					{
						// Only the exact string "Y" switches to city mode.
						if (extras.getString("showCity").equals("Y"))
							this._ShowCityLocation = true;
					}
					
					this._ProfileId	= extras.getString("profileId");
					
					if (extras.containsKey("allowzoom"))
					{
						// Turns on interactive zoom and panning and hides the overlay that marks
						// the map as disabled.
						if (extras.getBoolean("allowzoom"))
						{
							_AllowZoom = true;
							myMapView.displayZoomControls(true);
						    myMapView.setBuiltInZoomControls(true);
						    myMapView.getZoomButtonsController().setAutoDismissed(false);
						    myMapView.setClickable(true);
						    myMapView.setEnabled(true);
						    FrameLayout flo_disableinfo = (FrameLayout) findViewById(R.id.flo_disableinfo);
						    flo_disableinfo.setVisibility(View.GONE);
						}
					}
				}
			}
	    	
			AsyncLoadPosition a = new AsyncLoadPosition();
			a.execute();
	    }
	    catch (Exception e) { CommonBase.DebugLog(null, e); }
    }
    
	/**
	 * The result is a Boolean. false makes onPostExecute close the activity.
	 */
	public class AsyncLoadPosition extends AsyncTask<Object, Integer, Object> 
	{
	    @Override
		protected Object doInBackground(Object... x) 
	    {
	    	Boolean b;
	        
	    	try
	        {
	        	// Runs off the UI thread. Any exception here, such as a null profile or unparsable
	        	// coordinates, lands in the catch and yields false.
	        	_Profile = CommonBase.CurrentSync.GetProfile(_ProfileId);
	        	
	        	if (_ShowCityLocation)
	        	{
	        		// City mode replaces the profile's own coordinates with the geocoded centre of
	        		// its city.
	        		HashMap<String,Object> pos = CommonBase.Geocode(_Profile.city); 
	            	
	        		// A missing geocode result or a missing coordinate ends the task with false,
	        		// and the screen then closes.
	        		if (pos == null || pos.get("lat") == null || pos.get("lng") == null)
	        			return false;
	        		
	        		// Stored back on the profile so that onPostExecute can read the coordinates as
	        		// strings for the distance calculation.
	        		_Profile.homebase_lat = pos.get("lat").toString();
	        		_Profile.homebase_lng = pos.get("lng").toString();
	        		
	            	profileGeoPoint = new GeoPoint((int)(Double.parseDouble(pos.get("lat").toString()) * 1000000), (int)(Double.parseDouble(pos.get("lng").toString()) * 1000000));
	            	
	        	}
	        	else
	        	{
	            	profileGeoPoint = new GeoPoint((int)(Double.parseDouble(_Profile.geo_lat) * 1000000), (int)(Double.parseDouble(_Profile.geo_lng) * 1000000));
	        	}

	        	CommonBase.DebugLog("ProfileMap", "ProfileGeoPoint: " + _Profile.geo_lat + ", " + _Profile.geo_lng);
	        	
	        	b = true;
	        } 
	        catch (Exception e)
	    	{
	    		// Only the log records the failure; the user just sees the screen close.
	    		b = false;
	    		Log.e("Nearox -> Community","Error: " + e.getMessage()); 
	    	}
	        
	        return b;	
	    }
	    
	    @Override
		protected void onPreExecute()
	    {
	    	showProgressDialog();
	    }

	    protected void onPostExecute(Object result)
	    {
	    	try
	    	{
	    		dismissProgressDialog();
       		 
	    		// The result is always a Boolean from doInBackground, so the cast holds.
	    		if ((Boolean)result)
	    		{
	    			// Picks the same coordinates that doInBackground used for profileGeoPoint, so
	    			// the distance matches the marker.
	    			double lat = Double.parseDouble(_ShowCityLocation ? _Profile.homebase_lat : _Profile.geo_lat);
       		 		double lng = Double.parseDouble(_ShowCityLocation ? _Profile.homebase_lng : _Profile.geo_lng);
       		 		
        		 	Location profileLocation = new Location("reverseGeocoded");
        		 	profileLocation.setLatitude(lat);
        		 	profileLocation.setLongitude(lng);
        		 	
        		 	// Location.distanceTo gives the distance in metres. GetCountryDistance
        		 	// receives it as a string to format.
        		 	float distance = CommonBase.CurrentLocation.distanceTo(profileLocation);
	    		
        		 	TextView txv_distance = (TTFTextView) findViewById(R.id.txv_distance);
        		 	txv_distance.setText(CommonBase.GetCountryDistance(String.valueOf(distance)));
        		 
        		 	TextView txv_nickname = (TTFTextView) findViewById(R.id.txv_nickname);
        		 	txv_nickname.setText(_Profile.nickname);
        		 	
        		 	myMapController.animateTo(profileGeoPoint);
        		 	myMapController.setZoom(DEFAULT_ZOOM_LEVEL);
        		 	
	    			MapView mapView = (MapView) findViewById(R.id.mapview);
		        	List<Overlay> mapOverlays = mapView.getOverlays();
		        	// A new marker overlay is added on each successful load and placed at
		        	// profileGeoPoint.
		        	MapPositionOverlay itemizedoverlay = new MapPositionOverlay(getResources().getDrawable(R.drawable.location_icon), ProfileMap.this);
		        
		        	OverlayItem profileOverlayitem = new OverlayItem(profileGeoPoint, _Profile.nickname, "");
		        	itemizedoverlay.addOverlay(profileOverlayitem);
		        	mapOverlays.add(itemizedoverlay);
	    		}
	    		else
	    		{
	    			// A failed load closes the map without any message.
	    			finish();
	    		}
	    	}
	    	catch (Exception e) { CommonBase.DebugLog(null, e); }
	    }
	}
	
	@Override
	protected void onResume() 
	{
		CommonBase.HandleResume(this);
		super.onResume();
	}
	
	@Override
	protected void onPause() 
	{
		CommonBase.HandlePause(this);
		super.onPause();
	}
}
