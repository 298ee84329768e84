/*
 * Lets the user choose a home city. Tapping the home-base row opens RegisterPosition for a result.
 * A successful result stores the city, country and coordinates in fields, shows the city, and
 * uploads the position and profile in the background. Save then writes those fields to the app
 * settings and returns RESULT_OK, while Cancel and Back return -2.
 */
package com.fenvebex.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.MapActivity;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.NearoxApi;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.views.R;

public class Homebase extends MapActivity {

	/**
	 * These stay null until a position is picked successfully; _City being null blocks Save.
	 */
	private String _City = null;
	private String _Country = null;
	private String _Lat = null;
	private String _Lng = null;	
	private static Activity ActivityInstance = null;
	
	@Override   
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// The request code is not checked; any OK result is read as a position using the CITY,
		// COUNTRY, LAT and LNG extras.
		if (resultCode == RESULT_OK) {
			try {
				_City = data.getStringExtra("CITY");
				_Country = data.getStringExtra("COUNTRY");
				_Lat = data.getStringExtra("LAT");
				_Lng = data.getStringExtra("LNG");
				// The upload starts as soon as a position is picked, so a later Cancel leaves the
				// uploaded position in place. Parameter order: city, lat, lng, country.
				AsyncUploadHomebase task = new AsyncUploadHomebase();
				task.execute(_City, _Lat, _Lng, _Country);
				TextView txv_homebase = (TTFTextView) this.findViewById(R.id.txv_homebase);
				txv_homebase.setText(_City);
				
			} catch(Exception ex) {
				CommonBase.DebugLog(null, ex);
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.homebase);
		ActivityInstance = this;
		
		CommonBase.CheckRestart((Activity)this);
		
		Button btn_save = (Button) this.findViewById(R.id.btn_save);
		btn_save.setOnClickListener(new Button.OnClickListener() {                
			public void onClick(View v) {
				// Save does nothing until a position has been picked.
				if(_City != null) {
					SharedPreferences.Editor editor = CommonBase.AppSettings.edit();
					editor.putString("nearoxCity", _City);
					editor.putString("nearoxCityLat", _Lat);
					editor.putString("nearoxCityLng", _Lng);
					editor.putString("nearoxCityCountry", _Country);
					// commit writes the settings synchronously before the result is set and the
					// activity closes.
					editor.commit();
					setResult(RESULT_OK);
					finish();
				}
			}
		});		
		
		Button btn_cancel = (Button) this.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new Button.OnClickListener() {                
			public void onClick(View v) {
				// -2 differs from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can
				// recognise an explicit cancel.
				setResult(-2);
				finish();
			}
		});

		LinearLayout llo_homebase = (LinearLayout) findViewById(R.id.llo_homebase);
		llo_homebase.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Homebase.this, RegisterPosition.class);
				Homebase.this.startActivityForResult(intent, 5);
			}
		});
		
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back is treated like Cancel: it returns -2 and closes without saving to the settings.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		setResult(-2);
			finish();
			return false;
    	}
    	else {
    		return super.onKeyDown(keyCode, event);
    	}
    }
	
	@Override
    protected boolean isRouteDisplayed() {
         // Required by MapActivity; this screen shows no route.
         return false;
    }
	
	public class AsyncUploadHomebase extends AsyncTask {

		@Override
		protected Object doInBackground(Object... params) {
			try {
				
				// The parameters are reordered for this call: lat, lng, city, country. If it
				// throws, the profile fields below are left unchanged.
				NearoxApi.CurrentPosition(params[1].toString(), params[2].toString(), params[0].toString(), params[3].toString());
				
				CommonBase.MyProfile.city = params[0].toString();
				CommonBase.MyProfile.country = params[3].toString();
				CommonBase.MyProfile.geo_lat = params[1].toString();
				CommonBase.MyProfile.geo_lng = params[2].toString();
				
				// Sends the profile after its location fields have been updated from the picked
				// position.
				NearoxApi.PostProfile();
				
			} catch(Exception ex) {
				Log.e("Nearox -> Community", "Error: " + ex.getMessage());
			}
		
			return null;
		}

		@Override
		protected void onPreExecute() {
			
		}
		
		@Override
		protected void onPostExecute(Object result) {
			
	    }
	}
	
	@Override
	protected void onResume() {	
		CommonBase.HandleResume((Activity)this);	
				
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		try {
			// A failure here is logged so that super.onPause is still called, which Android
			// requires.
			CommonBase.HandlePause((Activity)this);
		} catch(Exception ex) {
			CommonBase.DebugLog("Homebase", ex);
		} 		
		
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// Cleared only while it still points to this instance, so a newer instance's reference is
		// kept.
		if (ActivityInstance == this) {
			ActivityInstance = null;
		}
		super.onDestroy();
	}
}
