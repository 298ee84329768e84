/*
 * Shows a map centred on one profile location, with a marker, the profile's nickname and its
 * distance from the device's current location. The location comes from intent extras: either
 * "lat"/"lng" strings, handled by AsyncGeoLocationLoader, or a "city" name, geocoded in the
 * background by AsyncGeoPointLoader. Both loaders show the progress dialog in onPreExecute and
 * close it in onPostExecute, even when drawing fails. They also share the _Lat, _Lng, _Nick and
 * _Zoom fields set in onCreate. A latitude of exactly zero on the current location counts as
 * unknown, which hides the locate-me control and skips the initial centring.
 */
package com.fenvebex.activities;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.fenvebex.common.CommonBase;
import com.fenvebex.controls.LoadingDialog;
import com.fenvebex.controls.MapPositionOverlay;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.views.R;

import java.util.HashMap;
import java.util.List;

public class CommonMap extends MapActivity {
	private LoadingDialog mLoadingDialog;
	
	private MapController myMapController;
    private MapView myMapView;
    
    private GeoPoint myGeoPoint = null;
    private GeoPoint profileGeoPoint = null;
      
    
    private String _Lat = null;
	private String _Lng = null;
	private String _Nick = null;
	private String _Zoom = null;
	 
	//Generic Progress Dialog Function	    
    protected void showProgressDialog() {
    	try{
	        // The dialog is created on first use and reused afterwards. The isShowing check lets
	        // onCreate and onPreExecute both call this without stacking two dialogs.
	        if (mLoadingDialog == null){
	        	mLoadingDialog = new LoadingDialog(this);
	        }        
	             
	        if (mLoadingDialog != null && !mLoadingDialog.isShowing()){
	        	mLoadingDialog.show();
	        }
        }
        catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
    }

    //Generic Dismiss Progress Dialog Function
    protected void dismissProgressDialog() {  
    	try{
	        if (mLoadingDialog != null) {
	            if (mLoadingDialog.isShowing()) {
	            	mLoadingDialog.dismiss();
	            }
	        }
    	}
    	catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}      
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.commonmap);
		CommonBase.CheckRestart(this);
		
		
		//Set Back Listener
		ImageView img_goback = (ImageView) findViewById(R.id.img_goback);
		img_goback.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {						
				// The back button finishes with result code 1.
				setResult(1);
				finish();
			}
		});
		
		//If Location not supported Hide Locate me
		if(CommonBase.CurrentLocation.getLatitude() != 0) {
			//Set Locate Me Listener
			FrameLayout flo_locate_me = (FrameLayout) findViewById(R.id.flo_locate_me);
			// The latitude is checked again inside the click handler because the current location
			// can change after the listener is attached.
			flo_locate_me.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					if(CommonBase.CurrentLocation.getLatitude() != 0) {
						// GeoPoint takes microdegrees, so 45.5 degrees becomes 45500000. The cast
						// to int cuts off any fraction.
						GeoPoint myGeoPoint = new GeoPoint((int)(CommonBase.CurrentLocation.getLatitude() * 1E6), (int)(CommonBase.CurrentLocation.getLongitude() * 1E6));
						myMapController.animateTo(myGeoPoint);
					}
				}
			});
		}
		else{
			// A latitude of zero counts as "no location", so Locate-me is hidden.
			ImageView imv_locate_sep = (ImageView) findViewById(R.id.imv_locate_sep);
			imv_locate_sep.setVisibility(View.GONE);
			
			FrameLayout flo_locate_me = (FrameLayout) findViewById(R.id.flo_locate_me);
			flo_locate_me.setVisibility(View.GONE);
		}
		
		
		myMapView = (MapView) findViewById(R.id.mapview); 
		
		myMapView.setSatellite(false);
		              
        myMapController = myMapView.getController();
		
        //If Location
        if(CommonBase.CurrentLocation.getLatitude() != 0) {
			GeoPoint myGeoPoint = new GeoPoint((int)(CommonBase.CurrentLocation.getLatitude() * 1E6), (int)(CommonBase.CurrentLocation.getLongitude() * 1E6));
			myMapController.animateTo(myGeoPoint);
		}        
		
		//Set Touch Listener to map, only single touch supported
		myMapView.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes touches with two or more pointers, so pinch gestures
				// never reach the map. Single-finger events return false and pan the map normally.
				if(event.getPointerCount()>1){
					return true;
				}
				
				return false;
			} 
			
		});
		
       try{
		    showProgressDialog();
			
			Bundle extras = getIntent().getExtras();
			
			// getString returns null when "nick" is absent, so the nickname label can end up
			// empty.
			if(extras != null){
				_Nick = extras.getString("nick");		
			}
			if (extras != null && extras.containsKey("zoom")){
				_Zoom = extras.getString("zoom");	
			}
			// Explicit coordinates take priority over "city". _Lat and _Lng must be set before
			// execute, because AsyncGeoLocationLoader reads the fields and ignores its parameters.
			if(extras != null && extras.containsKey("lat")){
				_Lat = extras.getString("lat");
				_Lng = extras.getString("lng");
					
				AsyncGeoLocationLoader locationLoader = new AsyncGeoLocationLoader();
				locationLoader.execute(extras.getString("lat"), extras.getString("lng"), extras.getString("nick"));
			}
			else if(extras != null && extras.containsKey("city")){				
				// If neither "lat" nor "city" is given, no loader runs, and the dialog shown above
				// stays open.
				_Nick = extras.getString("nick");
				
				AsyncGeoPointLoader pointLoader= new AsyncGeoPointLoader();
				pointLoader.execute(extras.getString("city"));
			}				
		}		
		catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
	}
	
	@Override
    protected boolean isRouteDisplayed() {	             
        // The map never shows a route; MapActivity requires this method.
        return false;
    }    
    
    public class AsyncGeoPointLoader extends AsyncTask<Object, Void, Object> {
		@Override
		protected Object doInBackground(Object... params) {
			HashMap<String, Object> map = null;
			
			try {
				// The result is expected to be a map with "lat" and "lng" entries. A failure is
				// logged and returns null, which onPostExecute treats as nothing to draw.
				map = CommonBase.Geocode((String)params[0]);				
			} catch (Exception e) {
				CommonBase.DebugLog(null, e);
			}
			
			return map;			
		}
		 
		@Override
		protected void onPreExecute() {
			showProgressDialog();			
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Object result) {
			try{
				HashMap<String, Object> pos = (HashMap<String, Object>)result;
				
				// When the geocode result or either coordinate is missing, no marker is drawn and
				// the map stays where it was, but the dialog is still dismissed.
				if(pos != null && pos.get("lat") != null && pos.get("lng") != null ){
					double lat = Double.parseDouble(pos.get("lat").toString());
					double lng = Double.parseDouble(pos.get("lng").toString());
					
					profileGeoPoint = new GeoPoint((int)(1E6 * lat), (int)(1E6 * lng));
					
					// The geocoded coordinates are stored as strings in _Lat and _Lng, the same
					// fields the coordinate path fills from the intent.
					_Lat = pos.get("lat").toString();
					_Lng = pos.get("lng").toString();
					
					//Calculate distance between two objects
					Location tempUserLocation = new Location("reverseGeocoded");					
					tempUserLocation.setLatitude(lat);
					tempUserLocation.setLongitude(lng);
					// Location.distanceTo returns metres as a float. The value is passed to
					// GetCountryDistance as its string form.
					float distance = CommonBase.CurrentLocation.distanceTo(tempUserLocation);
					
					//Get Distance Textview
					TTFTextView txv_distance = (TTFTextView) findViewById(R.id.txv_distance);
					txv_distance.setText(CommonBase.GetCountryDistance(String.valueOf(distance)));
										
					//Get Nickname Text View
					TTFTextView txv_nickname = (TTFTextView) findViewById(R.id.txv_nickname);  
					txv_nickname.setText(_Nick);
					
					//Move Map to position
					myMapController.animateTo(profileGeoPoint);
					// The zoom defaults to 10 when no "zoom" extra was given. A non-numeric value
					// throws here and skips the overlay.
					myMapController.setZoom(_Zoom != null ? Integer.parseInt(_Zoom):10);
					
					//Get Map View
					MapView mapView = (MapView) findViewById(R.id.mapview);
					//Get Map Overlays
					List<Overlay> mapOverlays = mapView.getOverlays();
					//Create a new itemized overlay
					MapPositionOverlay itemizedoverlay = new MapPositionOverlay(getResources().getDrawable(R.drawable.location_icon), 
	                  CommonMap.this);
	            
					//Set Profile Location Icon
					OverlayItem profileOverlayitem = new OverlayItem(profileGeoPoint,_Nick, "");
					itemizedoverlay.addOverlay(profileOverlayitem);
					
					//Add overlay to map
					mapOverlays.add(itemizedoverlay);
				}
			}
			catch (Exception e) {
				CommonBase.DebugLog(null, e);
			}  
			
			dismissProgressDialog();
		}     
    }
    
    public class AsyncGeoLocationLoader extends AsyncTask<Object, Void, Object> {
		 @Override
		 protected Object doInBackground(Object... params) {
			 GeoPoint point = null;
			 
			 try {
				 // Only this conversion runs off the UI thread. A parse failure leaves
				 // profileGeoPoint and the result null.
				 profileGeoPoint = new GeoPoint((int)(Double.parseDouble(_Lat) * 1E6), (int)(Double.parseDouble(_Lng) * 1E6));
				 point = profileGeoPoint;
			 } 
			 catch (Exception e) {
				 CommonBase.DebugLog(null, e);
			 }
			 
			 return point;			
		 }
		 
		 @Override
		 protected void onPreExecute() {
			 showProgressDialog();
		 }
		 
		 @Override
		 protected void onPostExecute(Object result) {
			 try{	
				// Parses _Lat and _Lng again instead of using the result. A bad value throws here,
				// so no labels or marker are set.
				double lat = Double.parseDouble(_Lat);
				double lng = Double.parseDouble(_Lng);
				
				//Calculate distance between two objects
				Location tempUserLocation = new Location("reverseGeocoded");					
				tempUserLocation.setLatitude(lat);
				tempUserLocation.setLongitude(lng);
				float distance = CommonBase.CurrentLocation.distanceTo(tempUserLocation);
			
				//Get Distance Textview
				TTFTextView txv_distance = (TTFTextView) findViewById(R.id.txv_distance);
				txv_distance.setText(CommonBase.GetCountryDistance(String.valueOf(distance)));
									
				//Get Nickname Text View
				TTFTextView txv_nickname = (TTFTextView) findViewById(R.id.txv_nickname);  
				txv_nickname.setText(_Nick);			
				
				//Move Map to position
				myMapController.animateTo(profileGeoPoint);
				myMapController.setZoom(_Zoom != null ? Integer.parseInt(_Zoom):10);
				
				//Get Map View
				MapView mapView = (MapView) findViewById(R.id.mapview);
				//Get Map Overlays
				List<Overlay> mapOverlays = mapView.getOverlays();
				//Create a new itemized overlay
				MapPositionOverlay itemizedoverlay = new MapPositionOverlay(getResources().getDrawable(R.drawable.location_icon),
							CommonMap.this);
			            
			    //Set Profile Location Icon
			    OverlayItem profileOverlayitem = new OverlayItem(profileGeoPoint,_Nick, "");
			    itemizedoverlay.addOverlay(profileOverlayitem);
						
			    //Add overlay to map
			    mapOverlays.add(itemizedoverlay);
			}
			catch (Exception e) {
				CommonBase.DebugLog(null, e);
			}  
			
			// Runs after the try block, so the dialog closes even when parsing or drawing failed.
			dismissProgressDialog();
		}		
	}
	
	//On Resume
	@Override
	protected void onResume() {
		// The shared resume handler runs before super.onResume; in onPause the shared handler
		// likewise runs before the superclass call.
		CommonBase.HandleResume(this);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		CommonBase.HandlePause(this);
		super.onPause();
	}
}
