/*
 * Lets the user pick a position on a map and returns it to the calling activity. The position
 * comes from one of four sources: a default point, the device location or profile coordinates, a
 * typed search that is geocoded to coordinates, or the point under the map centre after a touch is
 * released. Every route except the typed search reverse-geocodes the point through
 * AsyncAddressLoader. Both loaders write the shared fields _City, _Country, _Lat, _Lng and
 * myGeoPoint on the UI thread. The confirm button later reads those fields into the result intent.
 * The progress dialog is shown when a loader starts and dismissed when it finishes.
 */
package com.fenvebex.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.MyLocationManager;
import com.fenvebex.controls.LoadingDialog;
import com.fenvebex.controls.TTFEditText;
import com.fenvebex.views.R;

import java.util.HashMap;
import java.util.List;

public class RegisterPosition extends MapActivity {

	//======================================================================================================
	// M E M B E R S
	//======================================================================================================
	
	private Activity ActivityInstance = null;
	/**
	 * Created on first use by showProgressDialog and kept for the activity's lifetime.
	 */
	private LoadingDialog mLoadingDialog;
	
	private MapView myMapView;
	private MapController myMapController;
	/**
	 * The point currently selected. Touch, search, location callback and start-up centring all
	 * overwrite it, and confirming only returns a result while it is non-null.
	 */
	private GeoPoint myGeoPoint = null;
	/**
	 * Hidden once the first reverse geocode finishes, whether or not it found an address.
	 */
	private ProgressBar _Pgr = null;
	
	/**
	 * Result values read by the confirm handler. Both loaders overwrite them; the address loader
	 * resets city and country to null first, so a failed lookup leaves no stale names.
	 */
	private String _City = null;
	private String _Country = null;
	private String _Lat = null;
	private String _Lng = null;

	//======================================================================================================
	// P R O G R E S S    D I A L O G
	//======================================================================================================

	protected void showProgressDialog() {
		try {
			// The dialog is created lazily and shown only when not already visible, so a call from
			// a key handler and another from a loader's onPreExecute do not stack two dialogs.
			if (mLoadingDialog==null) {
				mLoadingDialog = new LoadingDialog(this);
			}
			if (mLoadingDialog!=null) {
				if (!mLoadingDialog.isShowing()) {
					mLoadingDialog.show();
				}
			}
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
	}
	
	protected void dismissProgressDialog() {
		try {
			// No-op when the dialog was never created or is already hidden, so the loaders and the
			// empty-search branch may dismiss it independently.
			if (mLoadingDialog!=null) {
				if (mLoadingDialog.isShowing()) {
					mLoadingDialog.dismiss();
				}
			}	
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
	}
	
	//======================================================================================================
	// O N C R E A T E
	//======================================================================================================
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registerposition);
        ActivityInstance = this;
        
        CommonBase.CheckRestart(this);
        
		//----------------------------------------------------------------------------------
		// Listener für Search
		//----------------------------------------------------------------------------------
		TTFEditText searchBox = (TTFEditText)findViewById(R.id.txt_search);
		searchBox.setOnEditorActionListener(new SearchOnEditorActionListener());
		searchBox.setSingleLine(true);
		searchBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchBox.setOnKeyListener(new View.OnKeyListener() 
		{
		    public boolean onKey(View v, int keyCode, KeyEvent event) 
		    {
				try
				{
					// An empty search box dismisses the dialog at once, because no loader will
					// run to dismiss it.
					if (keyCode==KeyEvent.KEYCODE_ENTER && event.getAction()!=KeyEvent.ACTION_DOWN)
					{
						// Enter key events other than ACTION_DOWN are consumed without starting a
						// search, so one key press launches one lookup.
						return true;
					}
					if (keyCode==KeyEvent.KEYCODE_ENTER)
					{
						showProgressDialog();
						EditText searchBox = (TTFEditText)findViewById(R.id.txt_search);
						String searchString = searchBox.getText().toString();
						if (searchString.length()>0)
						{
							AsyncGeoPointLoader loader = new AsyncGeoPointLoader();
							loader.execute(searchString);
						} 
						else
						{
							dismissProgressDialog();
						}
						InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						// Hides the soft keyboard after any Enter, whether or not a search was
						// started.
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);					
						return true;
					}
				}
				catch (Exception e)
				{
					CommonBase.DebugLog(null, e);
				}
		        // Other keys return false and stay unconsumed, so the EditText still handles them
		        // as well.
		        return false;
		    }
		});		
		
		
		//----------------------------------------------------------------------------------
        // Mapview init.
		//----------------------------------------------------------------------------------
        
		try
		{
			myMapView = (MapView)findViewById(R.id.mapview);
			myMapView.setSatellite(false);
			myMapController = myMapView.getController();
			// A zoom of 14 is applied before any centring, so every later setCenter or animateTo
			// keeps this zoom level.
			myMapController.setZoom(14);
		}
		catch (Exception e)
		{
			CommonBase.DebugLog(null, e);
		}
		_Pgr = (ProgressBar)findViewById(R.id.progressBar1);
        MapOverlay mapOverlay = new MapOverlay();
        // The overlay list is cleared so MapOverlay is the only overlay receiving map touches.
        List<Overlay> listOfOverlays = myMapView.getOverlays();
        listOfOverlays.clear();
        listOfOverlays.add(mapOverlay);
        
        MyLocationManager myLocationManager = new MyLocationManager();
        // Callback stored in a static field of MyLocationManager. Each new fix converts degrees to
        // integer microdegrees, e.g. 48.5 × 1E6 gives 48500000. The map is re-centred on that
        // point and the point is reverse-geocoded. A fix with a zero coordinate keeps the previous
        // myGeoPoint.
        MyLocationManager.OnNewLocation = new Runnable()
        {
        	public void run()
        	{
        		try
        		{
        			int latitude = (int)(CommonBase.CurrentLocation.getLatitude()*1E6);
        			int longitude = (int)(CommonBase.CurrentLocation.getLongitude()*1E6);
        			if (latitude != 0 && longitude !=0)
        			{
        				myGeoPoint = new GeoPoint(latitude, longitude);
        			}
        			myMapController.setCenter(myGeoPoint);
        			AsyncAddressLoader loader = new AsyncAddressLoader();
        			loader.execute(myGeoPoint);

        		}
        		catch (Exception ex)
        		{
        			CommonBase.DebugLog(null, ex);
        		}
        	}
        };
        MyLocationManager.Update(this);


        try
        {
    		// Fallback centre in microdegrees, used when neither the current location nor the
    		// profile supplies non-zero coordinates.
    		myGeoPoint = new GeoPoint(53551323,9992752);
    		// The current location is preferred when present with non-zero latitude. Otherwise the
    		// profile's stored latitude and longitude strings are parsed, and the profile
    		// longitude is assumed present whenever the latitude is non-empty.
    		if (CommonBase.CurrentLocation != null && CommonBase.CurrentLocation.getLatitude() != 0)
    		{
    			int latitude = (int)(CommonBase.CurrentLocation.getLatitude()*1E6);
    			int longitude = (int)(CommonBase.CurrentLocation.getLongitude()*1E6);
    			if (latitude != 0 && longitude !=0)
    			{
    				myGeoPoint = new GeoPoint(latitude, longitude);
    			}
    		} 
    		else
    		{
    			if (CommonBase.MyProfile.geo_lat != null && !CommonBase.MyProfile.geo_lat.equals(""))
    			{
    				int latitude = (int)(Double.parseDouble(CommonBase.MyProfile.geo_lat)*1E6);
    				int longitude = (int)(Double.parseDouble(CommonBase.MyProfile.geo_lng)*1E6);
        			if (latitude != 0 && longitude !=0)
        			{
        				myGeoPoint = new GeoPoint(latitude, longitude);
        			}
    			}
    		}
    		myMapController.setCenter(myGeoPoint);
    		AsyncAddressLoader loader = new AsyncAddressLoader();
    		// Reverse-geocodes the start position so the search box shows its address and the
    		// result fields are filled before the user confirms.
    		loader.execute(myGeoPoint);
        }
        catch (Exception e)
        {
        	CommonBase.DebugLog(null, e);
        }
        
        
        //----------------------------------------------------------------------------------
        // Handler für Übernehmen der Position
        //----------------------------------------------------------------------------------
        FrameLayout flo_add = (FrameLayout)findViewById(R.id.flo_add);
        flo_add.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v) 
			{
				showProgressDialog();
				
				// The worker thread does no work itself; it only checks myGeoPoint and posts the
				// result building back to the UI thread, where setResult and finish run.
				new Thread(new Runnable() 
				{
					public void run() 
					{
						if (myGeoPoint!=null)
						{
			                runOnUiThread(new Runnable()
			                {
			                	public void run() 
			                	{
			                		dismissProgressDialog();
			                		
					                Intent intent = new Intent();
					                // The caller receives four string extras: CITY, COUNTRY (the
					                // ISO code), LAT and LNG in decimal degrees.
					                intent.putExtra("CITY", _City);
					                intent.putExtra("COUNTRY", _Country);
					                intent.putExtra("LAT", _Lat);
					                intent.putExtra("LNG", _Lng);
					                setResult(RESULT_OK,intent);
					        		finish();
			                	}
			                });
						}
					}
				}).start();
			}
		});
        
        //----------------------------------------------------------------------------------
        // Back Button
        //----------------------------------------------------------------------------------
		ImageView img_goback = (ImageView)findViewById(R.id.img_goback);
		img_goback.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				finish();
			}
		});
        
    }	
    
    //======================================================================================================
	// O N R E S U M E  /  P A U S E  /  R O U T E
	//======================================================================================================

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
    
	@Override
	protected boolean isRouteDisplayed() 
	{
		// MapActivity requires this answer; false tells the map service that no route is shown.
		return false;
	}
	
	
	 //======================================================================================================
 	 // I N N E R   C L A S S
 	 //======================================================================================================
	
	 class MapOverlay extends com.google.android.maps.Overlay
	 {
		 /**
		  * On each touch release, the point 10 pixels above the map centre is taken as the
		  * selection. On a 480×800 map this is pixel (240, 390). Returning false leaves the event
		  * to the MapView, so panning still works.
		  */
		 @Override
		 public boolean onTouchEvent(MotionEvent event, MapView map)
		 {
			try
			{
				if (event.getAction()==MotionEvent.ACTION_UP)
				{
					GeoPoint p = myMapView.getProjection().fromPixels(myMapView.getWidth()/2, (myMapView.getHeight()/2)-10);
					myGeoPoint = p;
					AsyncAddressLoader loader = new AsyncAddressLoader();
					loader.execute(p);
				}
			}
			catch (Exception e)
			{
				CommonBase.DebugLog(null, e);
			}
			return false;
		 }
	 }
	
	 /**
	  * Handles the keyboard's action button. It runs the same search path as the Enter key
	  * listener and returns true only for the listed action ids.
	  */
	 class SearchOnEditorActionListener implements TextView.OnEditorActionListener 
	 {
		 public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
		 {
			 boolean bL = false;
			 try
			 {
			     if (actionId==EditorInfo.IME_ACTION_SEARCH ||
			    	 actionId==EditorInfo.IME_ACTION_DONE ||
			    	 actionId==EditorInfo.IME_ACTION_GO ||
			    	 actionId==EditorInfo.IME_ACTION_SEND ||
			    	 actionId==66)
			     {
					showProgressDialog();
					
					EditText searchBox = (TTFEditText)findViewById(R.id.txt_search);
					String searchString = searchBox.getText().toString();
					if (searchString.length()>0)
					{
						AsyncGeoPointLoader loader = new AsyncGeoPointLoader();
						loader.execute(searchString);
					} 
					else
					{
						dismissProgressDialog();
					}
	
			    	InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			    	imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			    	bL = true;
			    }
	
			 }
			 catch (Exception e)
			 {
				 CommonBase.DebugLog(null, e);
			 }
			 return bL;
		 }
	 }
    
	 /**
	  * Forward geocoder: the search text goes to CommonBase.Geocode on a background thread. The
	  * returned map must hold countryIso, locality, lat and lng.
	  */
	 public class AsyncGeoPointLoader extends AsyncTask<Object,Object,Object> 
	 {
		 @Override
		 protected Object doInBackground(Object... params)
		 {
			 HashMap<String,Object> mResult = null;
			 try
			 {
				 String s = (String)params[0];
				 // Any failure is logged and a null result is returned, which onPostExecute treats
				 // as "no match" and only dismisses the dialog.
				 mResult = CommonBase.Geocode(s);
			 }
			 catch (Exception e)
			 {
				 CommonBase.DebugLog(null, e);
			 }
			 return mResult;
		 }
		 
		 @Override
		 protected void onPreExecute() 
		 {
			showProgressDialog();
		 }
		 
		 @SuppressWarnings("unchecked")
		 @Override
		 protected void onPostExecute(Object result) 
		 {
			 if (result!=null)
			 {
				 try
				 {
					 HashMap<String,Object> mResult = (HashMap<String,Object>)result;
					 if (mResult!=null)
					 {
						 // A missing key makes toString throw, and the catch below then leaves the
						 // fields partly updated; the dialog is still dismissed afterwards.
						 _Country = mResult.get("countryIso").toString();
						 _City = mResult.get("locality").toString();
						 _Lat = mResult.get("lat").toString();
						 _Lng = mResult.get("lng").toString();
	
						 EditText searchBox = (TTFEditText)findViewById(R.id.txt_search);
						 searchBox.setText(_City);
						 
						 // Lat and lng strings are turned back into microdegrees, e.g. "48.5"
						 // gives 48500000, and the map pans smoothly to the found point.
						 GeoPoint p = new GeoPoint((int)(Double.parseDouble(_Lat)*1E6), (int)(Double.parseDouble(_Lng)*1E6));
						 myGeoPoint = p;
						 myMapController.animateTo(p);
					 }
				 }
				 catch (Exception e)
				 {
					 CommonBase.DebugLog(null, e);
				 }
			 }
			 dismissProgressDialog();
		 }
	 }
	 
	 /**
	  * Reverse geocoder for a GeoPoint. The decimal coordinates it computes become the result
	  * coordinates even when no address is found.
	  */
	 public class AsyncAddressLoader extends AsyncTask<Object,Object,Object> 
	 {
		 private String mLat = null;
		 private String mLng = null;
		 
		 @Override
		 protected Object doInBackground(Object... params)
		 {
			 HashMap<String,Object> mResult = null;
			 try
			 {
				 GeoPoint geopoint = (GeoPoint)params[0];

				 // Microdegrees are converted back to decimal degrees, e.g. 48500000 / 1E6 gives
				 // "48.5". These are kept in fields so onPostExecute can publish them.
				 mLat = String.valueOf(geopoint.getLatitudeE6()/1E6);
				 mLng = String.valueOf(geopoint.getLongitudeE6()/1E6);
				 
				 mResult = CommonBase.Geocode(mLat, mLng);
			 }
			 catch (Exception e)
			 {
				 CommonBase.DebugLog(null, e);
			 }
			 return mResult;
		 }
		 
		 @Override
		 protected void onPreExecute()
		 {
			 showProgressDialog();
		 }
		 
		 @SuppressWarnings("unchecked")
		 @Override
		 protected void onPostExecute(Object result)
		 {
			 try
			 {
				 _Pgr.setVisibility(View.GONE);
				 _Lat = mLat;
				 _Lng = mLng;
				 _City = null;
				 _Country = null;
				 if (result!=null)
				 {
					 HashMap<String,Object> mResult = (HashMap<String,Object>)result;
					 // The lookup map must hold locality, addressLine, countryRegion and
					 // countryIso, and a missing key throws into the catch. The readable
					 // countryRegion value is read but only the ISO code is stored.
					 String city = mResult.get("locality").toString();
					 String street = mResult.get("addressLine").toString();
					 String country = mResult.get("countryRegion").toString();
					 String countryIso = mResult.get("countryIso").toString();
					 
					 _City = city;
					 _Country = countryIso;
					 
					 String s = "";
					 // The city is prefixed only when it is not the literal text "null". For
					 // example, city "Springfield" with street "Main St 1" shows "Springfield,Main
					 // St 1", while city "null" shows just "Main St 1".
					 if (!city.equals("null"))
					 {
						 s+=city+",";
					 }
					 s+=street;
					 
					 TTFEditText txt_search = (TTFEditText)findViewById(R.id.txt_search);
					 txt_search.setText(s);
				 }
				 
			 }
			 catch (Exception e)
			 {
				 CommonBase.DebugLog(null, e);
			 }
			 dismissProgressDialog();
		 }
	 }
}
