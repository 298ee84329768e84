/*
 * Lets the user choose a map position, name it and store it as a new profile position. Panning or
 * tapping the map triggers a reverse geocode that fills the search box. Submitting the search box
 * triggers a forward geocode that moves the map. The add button runs a worker thread that geocodes
 * again, passes the position to CommonBase.CurrentSync and returns the new id to the caller. The
 * loaders and the add button share myGeoPoint, _BlockSave, _PendingLoads and one loading dialog,
 * and these fields are only changed on the UI thread.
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
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.fenvebex.common.CommonBase;
import com.fenvebex.controls.CommonDialog;
import com.fenvebex.controls.CommonDialogButton;
import com.fenvebex.controls.CommonDialogButton.DialogButton;
import com.fenvebex.controls.CommonDialogButton.DialogButtonPosition;
import com.fenvebex.controls.LoadingDialog;
import com.fenvebex.controls.TTFEditText;
import com.fenvebex.views.R;

import java.util.HashMap;
import java.util.List;

@SuppressWarnings("deprecation")
public class MyProfilePositionAdd extends MapActivity {
	
	private MapView myMapView;
	private MapController myMapController;
	/**
	 * The currently chosen point. onCreate, MapOverlay and AsyncGeoPointLoader each assign a new
	 * object here. AsyncAddressLoader compares against it by reference, and the add thread reads
	 * it.
	 */
	private GeoPoint myGeoPoint = null;
	/**
	 * True while a geocode task is running, so the add button ignores taps until the search box
	 * matches myGeoPoint. Both loaders set it in onPreExecute and clear it in onPostExecute once
	 * no other loader is still running.
	 */
	private boolean _BlockSave = false;
	/** Number of geocode tasks that have started and not yet finished. */
	private int _PendingLoads = 0;
	private Activity ActivityInstance = null;
	private LoadingDialog mLoadingDialog;
	
	/**
	 * Lazily creates one LoadingDialog and shows it only when it is not already showing, so
	 * overlapping loaders never stack dialogs. Failures are logged, not thrown.
	 */
	protected void showProgressDialog() {
		try {
		    if (mLoadingDialog==null) {
		    	mLoadingDialog = new LoadingDialog(this);
		    }
		    
		    if (!mLoadingDialog.isShowing()) {
		    	mLoadingDialog.show();
		    }
	    } catch(Exception ex) {
	    	CommonBase.DebugLog("MyProfilePositionAdd", ex);
	    }
	}
	    
	protected void dismissProgressDialog() {
		try {
		    if (mLoadingDialog != null) {
		    	mLoadingDialog.dismiss();
		    }
		} catch(Exception ex) {
			CommonBase.DebugLog("MyProfilePositionAdd", ex);
		}
	}
	
	/**
	 * Reverse-geocodes one GeoPoint off the UI thread and writes the resulting address, or the raw
	 * coordinates, into the search box.
	 */
	public class AsyncAddressLoader extends AsyncTask {
		
		GeoPoint point = null;
		
		@Override
		protected Object doInBackground(Object... params) {
		    HashMap<String, Object> map = null;
			try {
				// Kept in a field so that onPostExecute can tell whether this point is still the
				// selected one.
				point = (GeoPoint)params[0];
				
				// Converts microdegrees to decimal strings. For example, latitudeE6 48123456 /
				// 1000000 gives "48.123456".
				map = CommonBase.Geocode(String.valueOf((double)point.getLatitudeE6()/1000000),String.valueOf((double)point.getLongitudeE6()/1000000));
				
			}catch(Exception e){
				CommonBase.DebugLog(null, e);
			}
		    
		    // Null when Geocode threw, which makes onPostExecute show the coordinates instead.
		    return map;
		}
		
		@Override
		protected void onPreExecute() {
			// onPreExecute and onPostExecute run on the UI thread, so the counter is never updated
			// concurrently.
			_PendingLoads++;
			_BlockSave = true;
			showProgressDialog();
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Object result) {
			try {
				// This is a reference comparison: any later pan or search replaces myGeoPoint with
				// a new object, even one at the same spot.
				if(point != myGeoPoint){
					// A newer point was chosen meanwhile, so this result is outdated.
				} else if(result != null){
					HashMap<String, String> address = (HashMap<String,String>)result;
					TTFEditText searchBox = (TTFEditText)MyProfilePositionAdd.this.findViewById(R.id.txt_search);
				    // If the map has no "displayaddress" entry, toString throws, the catch below
				    // logs it, and the box keeps its old text.
				    searchBox.setText(address.get("displayaddress").toString());
				} else {
					TTFEditText searchBox = (TTFEditText)MyProfilePositionAdd.this.findViewById(R.id.txt_search);
				    // Fallback text has no space after the comma, for example "48.123456,9.5".
				    searchBox.setText(new StringBuilder().append(String.valueOf((double)point.getLatitudeE6()/1000000)).append(",").append (String.valueOf((double)point.getLongitudeE6()/1000000)).toString());
				}
			} catch(Exception e){
				CommonBase.DebugLog(null, e);
			}
			// Runs after the try, so a failing setText still unblocks saving and hides the dialog
			// once no other loader is running.
			_PendingLoads--;
			_BlockSave = _PendingLoads > 0;
			if (!_BlockSave) {
				dismissProgressDialog();
			}
		}
		
	}
	
    /**
     * Wires the search box, sets up the map at zoom 14, picks an initial point, centres on it and
     * starts a reverse geocode for it, then installs the touch overlay and the add and back
     * buttons.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myprofilepositionadd);
        
        ActivityInstance = this;
        
        CommonBase.CheckRestart(this);
        
        // Search box
		TTFEditText searchBox = (TTFEditText)findViewById(R.id.txt_search);
		searchBox.setSingleLine(true);
		searchBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
	    searchBox.setOnEditorActionListener(new SearchOnEditorActionListener());
	    
        myMapView = (MapView) findViewById(R.id.mapview);
        myMapView.setSatellite(false);
        myMapController = myMapView.getController();
        myMapController.setZoom(14);

        // Default centre, kept when neither source below yields nonzero coordinates.
        myGeoPoint = new GeoPoint(53551323,9992752);
        
        try
        {
	        
        	
	        // A live location takes precedence over the saved profile coordinates. A latitude of
	        // exactly 0 is treated as no fix.
	        if(CommonBase.CurrentLocation!= null && CommonBase.CurrentLocation.getLatitude() != 0)
	        {
	        	
	        	// The cast truncates toward zero, so sub-microdegree precision is dropped.
	        	int lat = (int)(CommonBase.CurrentLocation.getLatitude() * 1E6);
	        	int lng = (int)(CommonBase.CurrentLocation.getLongitude() * 1E6);
	        	
	        	// If either coordinate is 0, the default point is kept.
	        	if (lat!=0 && lng!=0) {
	        		myGeoPoint = new GeoPoint(
	        				lat,
	        				lng);
	        	}
	        }
	        else if(CommonBase.MyProfile.geo_lat != null && !CommonBase.MyProfile.geo_lat.equals(""))
	        {
	        	// geo_lng is parsed without its own check. A parse failure jumps to the catch,
	        	// which skips both setCenter and the initial loader.
	        	int lat = (int)(Double.parseDouble(CommonBase.MyProfile.geo_lat) * 1E6);
	        	int lng = (int)(Double.parseDouble(CommonBase.MyProfile.geo_lng) * 1E6);
	        	
	        	if (lat!=0 && lng!=0) {
	        		myGeoPoint = new GeoPoint(
	        				lat,
	        				lng);
	        	}
	        }
	        
	        myMapController.setCenter(myGeoPoint);
	        
	        // The loader gets myGeoPoint itself, so its result is applied unless the user pans or
	        // searches first.
	        AsyncAddressLoader l = new AsyncAddressLoader();
            l.execute(myGeoPoint);
	        
        } catch(Exception ex){
        	CommonBase.DebugLog(null, ex);
        }

        MapOverlay mapOverlay = new MapOverlay();
        
        @SuppressWarnings("unchecked")
		List<Overlay> listOfOverlays = myMapView.getOverlays();
        // Clearing first leaves MapOverlay as the only overlay.
        listOfOverlays.clear();
        listOfOverlays.add(mapOverlay);        
        
        final FrameLayout flo_add = (FrameLayout)findViewById(R.id.flo_add);
        flo_add.setOnClickListener(new OnClickListener() { 
            @SuppressWarnings("unchecked")
			@Override
            public void onClick(View v) { 
                // While any loader is pending, taps do nothing. The progress dialog shown by the
                // loader is the only feedback.
                if (!_BlockSave) { // Add only if we are not waiting for address loader result.
		                showProgressDialog();		
		                
		    			// The geocode and sync calls below run on this worker thread. Every exit
		    			// posts the dialog dismissal back to the UI thread.
		    			Thread thread = new Thread(new Runnable(){
		    			    @Override
		    			    public void run() {
		    			        try {
					        		
					        		if(myGeoPoint != null)
					        		{
								        TTFEditText searchBox = (TTFEditText)findViewById(R.id.txt_search);
								        String note = searchBox.getText().toString();
								        // An empty search box falls back to "lat, lng" text, with
								        // a space, for example "48.123456, 9.5".
								        if (note.equals("")) {
								        	note = new StringBuilder().append(String.valueOf((double)myGeoPoint.getLatitudeE6()/1000000)).append(", ").append (String.valueOf((double)myGeoPoint.getLongitudeE6()/1000000)).toString();
								        }
								        HashMap<String,Object> position = new HashMap<String,Object>();
								        position.put("name", note);
								        position.put("geo_lat", (double)myGeoPoint.getLatitudeE6()/1000000);
								        position.put("geo_lng", (double)myGeoPoint.getLongitudeE6()/1000000);
								        
								        try {
									        // This second reverse geocode runs even if the box was
									        // just filled. When it succeeds, "name" is overwritten
									        // with the locality, which may be "", so the typed
									        // note is replaced.
									        HashMap<String, Object> address = CommonBase.Geocode(String.valueOf((double)myGeoPoint.getLatitudeE6()/1000000),String.valueOf((double)myGeoPoint.getLongitudeE6()/1000000));
									        
									        String city = "";
										
											// Missing keys leave city and road as empty strings.
											if(address.containsKey("locality")){
												city = address.get("locality").toString();
											}
											
											String road = "";
										
											if(address.containsKey("addressLine")){
												road = address.get("addressLine").toString();
											}
											
											if(address.containsKey("countryRegion"))
												address.get("countryRegion").toString();
											
											if(address.containsKey("countryIso"))
												address.get("countryIso").toString();
											
											position.put("city",city);
											position.put("name",city);
											position.put("street",road);
											
								        } catch(Exception ex){
								        	CommonBase.DebugLog(null, ex);
								        }
								        
								        // Wenn dem Ort kein Name zugeordnet werden kann, werden einfach die Koordinaten verwendet
								        if(!position.containsKey("city"))
								        {
								        	// "city" is absent only when the try above threw
								        	// before it was stored, for example if Geocode
								        	// returned null. In that case the boxed doubles are
								        	// joined, giving "48.123456,9.5", and street is set to
								        	// "".
								        	position.put("city",new StringBuilder().append(position.get("geo_lat").toString()).append(",").append(position.get("geo_lng").toString()).toString());
								        	position.put("street","");
								        }
								        
								        // The id returned by AddPosition is stored in the same map
								        // before it is selected, so SelectPosition sees the Id.
								        final String newPosId = CommonBase.CurrentSync.AddPosition(position);
								        position.put("Id",newPosId);
								        
								        // Set newly added adress as selected
										CommonBase.CurrentSync.SelectPosition(position);
										
										// Finishing must happen on the UI thread. The caller
										// receives RESULT_OK with the new id under the extra "Id".
										runOnUiThread(new Runnable() {
							                 public void run() {
							 					dismissProgressDialog();
							 					Intent resultIntent = new Intent();
												resultIntent.putExtra("Id", newPosId);
												setResult(Activity.RESULT_OK,resultIntent);
						        				finish();  //finish MyProfilePositionAdd
							                 }
							             });
										
					        		} else {
                                        // With no point chosen, only the dialog is hidden and the
                                        // activity stays open.
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                dismissProgressDialog();
                                            }
                                        });

					        			
					        		}
					        		
									} catch (Exception ex) {
				    			        CommonBase.DebugLog(null, ex);
				    			        
										// On any exception the dialog is hidden and the activity
										// stays open without a message.
										runOnUiThread(new Runnable() {
                                            public void run() {
                                                dismissProgressDialog();
                                            }
                                        });
				    			    }
		    			    	}
		    			});
	   
						// Start the new thread
						thread.start();
                } 
            } 
        });
        
        ImageView img_goback = (ImageView)findViewById(R.id.img_goback);
	    img_goback.setOnClickListener(new OnClickListener() { 
            @Override 
            public void onClick(View v) {
            	finish();
            } 
        });
      
    }
	 
    /**
     * Starts a forward geocode when the keyboard sends search, done, go or send, or on an Enter
     * key-down. It returns true to consume only those events.
     */
    class SearchOnEditorActionListener implements OnEditorActionListener {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean input_handled = false;

			if ((actionId == EditorInfo.IME_ACTION_SEARCH)
					|| (actionId == EditorInfo.IME_ACTION_DONE)
					|| (actionId == EditorInfo.IME_ACTION_GO)
					|| (actionId == EditorInfo.IME_ACTION_SEND)
					|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
							&& event.getAction() == KeyEvent.ACTION_DOWN)) {

				// The dialog is shown before the text is checked, so an empty box dismisses it
				// again right away.
				showProgressDialog();
				TTFEditText searchBox = (TTFEditText)findViewById(R.id.txt_search);
				String searchString = searchBox.getText().toString();
				
				if (searchString.length() > 0) {
	
					AsyncGeoPointLoader l = new AsyncGeoPointLoader();
			        l.execute(searchString);
				}else{
					dismissProgressDialog();
				}

				// Hides the soft keyboard whether or not a search started.
				InputMethodManager mgr = (InputMethodManager) v.getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);

				input_handled = true;
			}

			return input_handled;
		}
	
    }
    
	/**
	 * Forward-geocodes the search text off the UI thread, then moves the map and the selection to
	 * the match or shows an error dialog.
	 */
	public class AsyncGeoPointLoader extends AsyncTask{

		@Override
		protected Object doInBackground(Object... params) {
			HashMap<String, Object> retVal = null;
			try {
				retVal = CommonBase.Geocode((String)params[0]);
			} catch(Exception e){
				CommonBase.DebugLog(null, e);
			}
			return retVal;
		}
		
		@Override
		protected void onPreExecute() {
			_PendingLoads++;
			_BlockSave = true;
			showProgressDialog();
		}
		
		@Override
		protected void onPostExecute(Object result) {
			
			try { 
				if(result != null){
					
					@SuppressWarnings("unchecked")
					HashMap<String, Object> target = (HashMap<String, Object>)result;
					// Needs both "lat" and "lng". If "displayaddress" is missing, myGeoPoint and
					// the map have already moved before setText throws.
					if((target != null) && (target.get("lat") != null) && (target.get("lng") != null)){
					    GeoPoint p = new GeoPoint((int)(Double.parseDouble(target.get("lat").toString()) * 1E6), (int)(Double.parseDouble(target.get("lng").toString()) * 1E6));
					    // Replacing the point makes any AsyncAddressLoader still running treat its
					    // result as stale.
					    myGeoPoint = p;    
					    myMapController.animateTo(p);
						
					    TTFEditText searchBox = (TTFEditText)findViewById(R.id.txt_search);
					    searchBox.setText(target.get("displayaddress").toString());
					
					} else{
						
						CommonDialog cdialog = new CommonDialog(MyProfilePositionAdd.this,getResources().getString(R.string.error),getResources().getString(R.string.no_position_found));
						cdialog.SetButtons(null,null,new CommonDialogButton(MyProfilePositionAdd.this,DialogButton.OKAY,DialogButtonPosition.CENTER));
						cdialog.Show();
						
					}
				} else {
					
					// Null from doInBackground means Geocode threw. This shows the same dialog as
					// a result without coordinates.
					CommonDialog cdialog = new CommonDialog(MyProfilePositionAdd.this,getResources().getString(R.string.error),getResources().getString(R.string.no_position_found));
					cdialog.SetButtons(null,null,new CommonDialogButton(MyProfilePositionAdd.this,DialogButton.OKAY,DialogButtonPosition.CENTER));
					cdialog.Show();
					
				}
			} catch (Exception ex) {
		        CommonBase.DebugLog(null, ex);
		    }
			// Unblocks saving and hides the dialog on every path, including exceptions, once no
			// other loader is running.
			_PendingLoads--;
			_BlockSave = _PendingLoads > 0;
			if (!_BlockSave) {
				dismissProgressDialog();
			}
		}
    }
    
	/**
	 * Turns the end of each gesture on the map into a new selection at the map centre.
	 */
	class MapOverlay extends com.google.android.maps.Overlay
	{
	    
	    public boolean onTouchEvent(final MotionEvent event, final MapView mapView)
	    {   
	    	// This fires once at the end of each pan or tap.
	    	if (event.getAction() == MotionEvent.ACTION_UP) { 
	    		// Blocks saving at once, before the loader's onPreExecute increments the pending
	    		// count.
	    		_BlockSave = true; // Block adding position
				// The point is taken 10 pixels above the map's centre, not at the exact centre.
				GeoPoint myLocation = myMapView.getProjection().fromPixels(myMapView.getWidth()/2,myMapView.getHeight()/2-10);
				myGeoPoint = myLocation;
				
				AsyncAddressLoader l = new AsyncAddressLoader();
				
				l.execute(myLocation);
	    	}
	        // Returning false leaves the event to the map, so panning and zooming keep working.
	        return false;
	    }
	}
	
	@Override
    protected void onResume() {
		// CommonBase is notified before the superclass, here and in onPause.
		CommonBase.HandleResume(this);
	    super.onResume();
    }
 
	@Override
    protected void onPause() {
		CommonBase.HandlePause(this);
	    super.onPause();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
}
