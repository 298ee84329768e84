/*
 * Lets the user pick a map position and hand it to a follow-up screen. A point is chosen by
 * releasing a touch on the map, which takes the point near the view's center, or by typing a
 * search string that is geocoded to coordinates. The selection lives in myGeoPoint, which is
 * shared by the touch overlay, the two AsyncTask loaders and the add button's worker thread.
 * Reverse-geocoded addresses are written into the search box. On add, the name, coordinates and
 * optional address fields are passed to a screen chosen by the "mode" extra, and a successful
 * result from it is passed up before this activity finishes.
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
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.fenvebex.common.CommonBase;
import com.fenvebex.controls.LoadingDialog;
import com.fenvebex.controls.TTFEditText;
import com.fenvebex.views.R;

import java.util.HashMap;
import java.util.List;

public class CreatePoiPosition extends MapActivity {

	private Activity ActivityInstance = null;
	/**
	 * Request code for the follow-up screen, matched again in onActivityResult.
	 */
	private static final int ACTION_CREATE = 3;

	/**
	 * Created lazily and shared by every background step; each step shows it on start and
	 * dismisses it when done.
	 */
	private LoadingDialog mLoadingDialog;

	/**
	 * The isShowing check keeps overlapping steps from calling show on a dialog that is already
	 * visible.
	 */
	protected void showProgressDialog() {
		if (mLoadingDialog == null) {
			mLoadingDialog = new LoadingDialog(this);
		}
		if (!mLoadingDialog.isShowing()) {
			mLoadingDialog.show();
		}
	}

	protected void dismissProgressDialog() {
		if (mLoadingDialog != null) {
			mLoadingDialog.dismiss();
		}
	}

	private MapView myMapView;
	private MapController myMapController;

	/**
	 * Microdegree coordinates of the current selection; replaced, not mutated, so loaders can
	 * compare it by identity.
	 */
	private GeoPoint myGeoPoint = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful follow-up finishes this screen; a cancelled one leaves the user here
		// to pick again.
		if (requestCode == ACTION_CREATE) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.createpoiposition);

		ActivityInstance = this;

		CommonBase.CheckRestart(this);

		TTFEditText searchBox = (TTFEditText) findViewById(R.id.txt_search);
		searchBox.setSingleLine(true);
		searchBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchBox.setOnEditorActionListener(new SearchOnEditorActionListener());

		myMapView = (MapView) findViewById(R.id.mapview);
		myMapView.setSatellite(false);

		myMapController = myMapView.getController();
		myMapController.setZoom(14);

		// Default center, replaced by the stored location when one is known
		myGeoPoint = new GeoPoint(53551323, 9992752);
		try {
			HashMap<String, String> loc = CommonBase.GetLocation(false);
			// Stored coordinates are decimal-degree strings scaled to GeoPoint microdegrees, e.g.
			// "48.2" becomes 48200000.
			int lat = (int) (Float.parseFloat(loc.get("geo_lat").toString()) * 1E6);
			int lng = (int) (Float.parseFloat(loc.get("geo_lng").toString()) * 1E6);
			// A zero on either axis is treated as unknown and keeps the default center.
			if (lat != 0 && lng != 0) {
				myGeoPoint = new GeoPoint(lat, lng);
			}
			// Inside the try, so a missing or unparsable stored location skips this centering and
			// the initial address lookup.
			myMapController.setCenter(myGeoPoint);

			AsyncAddressLoader addressLoader = new AsyncAddressLoader();
			addressLoader.execute(myGeoPoint);
		} catch (Exception ex) {
			CommonBase.DebugLog(null, ex);
		}

		MapOverlay mapOverlay = new MapOverlay();
		List<Overlay> listOfOverlays = myMapView.getOverlays();
		// Clearing first leaves the touch overlay as the only overlay on the map.
		listOfOverlays.clear();
		listOfOverlays.add(mapOverlay);

		FrameLayout flo_add = (FrameLayout) findViewById(R.id.flo_add);
		flo_add.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showProgressDialog();
				// Geocoding may block on the network, so it runs off the UI thread and posts its
				// results back with runOnUiThread.
				new Thread(new Runnable() {
					public void run() {
						try {
							if (myGeoPoint != null) {
								TTFEditText txt_search = (TTFEditText) findViewById(R.id.txt_search);
								String name = txt_search.getText().toString();
								// An empty name falls back to "lat, lng" in decimal degrees, e.g.
								// 48200000 and 11500000 give "48.2, 11.5".
								if (name.equals("")) {
									name = String.valueOf(myGeoPoint.getLatitudeE6() / 1E6) + ", " + String.valueOf(myGeoPoint.getLongitudeE6() / 1E6);
								}

								final HashMap<String, Object> newPosition = new HashMap<String, Object>();
								newPosition.put("name", name);
								newPosition.put("geo_lat", (double) myGeoPoint.getLatitudeE6() / 1E6);
								newPosition.put("geo_lng", (double) myGeoPoint.getLongitudeE6() / 1E6);

								// A failed address lookup only drops city, street and country; the
								// intent below then sends empty strings for them.
								try {
									HashMap<String, Object> address = CommonBase.Geocode(String.valueOf((double) myGeoPoint.getLatitudeE6() / 1E6), String.valueOf((double) myGeoPoint.getLongitudeE6() / 1E6));
									String city = address.get("locality").toString();
									String street = address.get("street").toString();
									address.get("countryRegion").toString();
									String countryIso = address.get("countryIso").toString();
									newPosition.put("city", city);
									newPosition.put("street", street);
									newPosition.put("country", countryIso);
								} catch (Exception ex) {
									CommonBase.DebugLog(null, ex);
								}

								runOnUiThread(new Runnable() {
									public void run() {
										dismissProgressDialog();

										Intent i;
										// Mode "location" opens the locations screen and any other
										// value opens the events screen; the mode is forwarded as
										// is.
										if (getIntent().getStringExtra("mode").equals("location")) {
											i = new Intent(CreatePoiPosition.this, CreatePoiExistingLocations.class);
										} else {
											i = new Intent(CreatePoiPosition.this, CreatePoiExistingEvents.class);
										}
										i.putExtra("name", newPosition.get("name").toString());
										i.putExtra("geo_lat", newPosition.get("geo_lat").toString());
										i.putExtra("geo_lng", newPosition.get("geo_lng").toString());
										i.putExtra("city", newPosition.get("city") != null ? newPosition.get("city").toString() : "");
										i.putExtra("street", newPosition.get("street") != null ? newPosition.get("street").toString() : "");
										i.putExtra("country", newPosition.get("country") != null ? newPosition.get("country").toString() : "");
										i.putExtra("mode", getIntent().getStringExtra("mode"));
										startActivityForResult(i, ACTION_CREATE);
									}
								});
							} else {
								// With no selection there is nothing to send, so only the dialog
								// is closed.
								runOnUiThread(new Runnable() {
									public void run() {
										dismissProgressDialog();
									}
								});
							}
						} catch (Exception ex) {
							CommonBase.DebugLog(null, ex);
							// Any other failure also closes the dialog so it does not stay on
							// screen.
							runOnUiThread(new Runnable() {
								public void run() {
									dismissProgressDialog();
								}
							});
						}
					}
				}).start();
			}
		});

		ImageView img_goback = (ImageView) findViewById(R.id.img_goback);
		img_goback.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

	}

	@Override
	protected boolean isRouteDisplayed() { return false; }

	@Override
	protected void onResume() {
		CommonBase.HandleResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		CommonBase.HandlePause(this);
		super.onPause();
	}


	class MapOverlay extends Overlay {
		public boolean onTouchEvent(MotionEvent e, MapView mapView) {
			if (e.getAction() == MotionEvent.ACTION_UP) {
				// On finger lift, the point 10 pixels above the view's center becomes the
				// selection and its address is looked up.
				GeoPoint centerGeoPoint = myMapView.getProjection().fromPixels(myMapView.getWidth() / 2, myMapView.getHeight() / 2 - 10);
				
				myGeoPoint = centerGeoPoint;

				AsyncAddressLoader loader = new AsyncAddressLoader();
				loader.execute(centerGeoPoint);
			}
			// Returning false lets the MapView still handle the gesture itself, so panning and
			// zooming keep working.
			return false;
		}
	}

	class SearchOnEditorActionListener implements TextView.OnEditorActionListener {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean handled = false;
			// Besides the search action, other IME actions and a hardware Enter key press also
			// start the search, for keyboards that send those instead.
			if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_SEND || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {

				showProgressDialog();

				EditText searchBox = (TTFEditText) findViewById(R.id.txt_search);
				String searchString = searchBox.getText().toString();
				// Empty text starts no lookup, so the dialog is closed at once.
				if (searchString.length() > 0) {
					AsyncGeoPointLoader loader = new AsyncGeoPointLoader();
					loader.execute(searchString);
				} else {
					dismissProgressDialog();
				}

				// The keyboard is hidden whether or not a search was started.
				InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

				handled = true;
			}
			return handled;
		}
	}

	/**
	 * Reverse-geocodes a GeoPoint and writes its display address into the search box. A failed
	 * lookup, or one for a point that is no longer the selection, leaves the text unchanged.
	 */
	public class AsyncAddressLoader extends AsyncTask<Object, Void, Object> {

		/**
		 * The point this task looked up, kept for the staleness check in onPostExecute.
		 */
		GeoPoint point = null;

		protected Object doInBackground(Object... arg0) {
			HashMap<String, Object> map = null;
			try {
				point = (GeoPoint) arg0[0];
				map = CommonBase.Geocode(String.valueOf((double) point.getLatitudeE6() / 1E6), String.valueOf((double) point.getLongitudeE6() / 1E6));
			} catch (Exception ex) {
				CommonBase.DebugLog(null, ex);
			}
			return map;
		}

		protected void onPreExecute() {
			showProgressDialog();
		}

		protected void onPostExecute(Object result) {
			// A newer point was chosen meanwhile, so an outdated result is dropped.
			if (result != null && point == myGeoPoint) {
				try {
					HashMap<String, Object> address = (HashMap<String, Object>) result;

					TTFEditText txt_search = (TTFEditText) findViewById(R.id.txt_search);
					txt_search.setText(address.get("displayaddress").toString());

				} catch (Exception ex) {
					CommonBase.DebugLog(null, ex);
				}
			}

			dismissProgressDialog();
		}
	}


	/**
	 * Forward-geocodes the typed text; on success the result becomes the selection and the map
	 * animates there. It starts no address lookup, so the search box keeps the typed text.
	 */
	public class AsyncGeoPointLoader extends AsyncTask<Object, Void, Object> {

		protected Object doInBackground(Object... arg0) {
			HashMap<String, Object> map = null;
			try {
				map = CommonBase.Geocode((String) arg0[0]);
			} catch (Exception ex) {
				CommonBase.DebugLog(null, ex);
			}
			return map;
		}

		protected void onPreExecute() {
			showProgressDialog();
		}

		protected void onPostExecute(Object result) {
			if (result != null) {
				try {
					HashMap<String, Object> pos = (HashMap<String, Object>) result;
					if (pos != null) {
						// The "lat" and "lng" values are decimal degrees scaled to microdegrees,
						// e.g. "52.52" becomes 52520000.
						GeoPoint geopoint = new GeoPoint((int) (Double.parseDouble(pos.get("lat").toString()) * 1E6), (int) (Double.parseDouble(pos.get("lng").toString()) * 1E6));

						myGeoPoint = geopoint;
						myMapController.animateTo(geopoint);
					}
				} catch (Exception ex) {
					CommonBase.DebugLog(null, ex);
				}
			}

			// Dismissed whether the lookup succeeded, returned nothing or failed to parse.
			dismissProgressDialog();
		}
	}
}
