/*
 * Shows a map centred on one position and reports through the result code which control closed it:
 * 1 for the back image, 2 for the save frame. The position comes from the geo_lat and geo_lng
 * extras or, when geo_lat is absent, from CommonBase.GetLocation(false). Either way it is
 * converted to integer microdegrees for GeoPoint and marked with a MapPositionOverlay. A "display"
 * mode extra hides the save control. Any exception during setup is logged and leaves the map only
 * partly configured.
 */
package com.fenvebex.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.fenvebex.controls.MapPositionOverlay;
import com.fenvebex.views.R;

import java.util.HashMap;
import java.util.List;

public class ChatAttachmentGPS extends MapActivity {
	private GeoPoint myGeoPoint = null;
	private MapView myMapView;
	private MapController myMapController;

    private final Handler mNotifyHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    	}
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chatattachmentgps);

		try {
			ImageView img_goback = (ImageView) findViewById(R.id.img_goback);
			img_goback.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setResult(1);
					finish();
				}
			});

			FrameLayout flo_save = (FrameLayout) findViewById(R.id.flo_save);
			flo_save.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setResult(2);
					finish();
				}
			});

			myMapView = (MapView) findViewById(R.id.mapview);
			myMapView.setSatellite(false);

			myMapController = myMapView.getController();
			myMapController.setZoom(16);

			myMapView.setBuiltInZoomControls(true);

			Bundle extras = getIntent().getExtras();
			if (extras != null && extras.containsKey("geo_lat")) {
				// Degrees are scaled to microdegrees and truncated: "48.137" becomes 48137000.
				// geo_lng must accompany geo_lat, or parseDouble(null) throws and the catch below
				// ends setup.
				myGeoPoint = new GeoPoint((int)(Double.parseDouble(extras.getString("geo_lat")) * 1e6), (int)(Double.parseDouble(extras.getString("geo_lng")) * 1e6));
				if (myGeoPoint != null) {
					myMapController.animateTo(myGeoPoint);
				}
			} else {
				// Reached only when the intent gives no coordinates. A null map from GetLocation
				// leaves myGeoPoint null, so no marker is added.
				HashMap<String, String> geo = CommonBase.GetLocation(false);

				if (geo != null)
				{
					// Initialize geo position information
					Float lat = Float.parseFloat(geo.get("geo_lat"));
					Float lng = Float.parseFloat(geo.get("geo_lng"));
					// This path multiplies in float, so at typical latitudes the microdegree value
					// can differ by a few units from the double path above.
					myGeoPoint = new GeoPoint((int) (1E6F * lat), (int) (1E6F * lng));

					if (myGeoPoint != null) {
						myMapController.animateTo(myGeoPoint);
					}
				}
			}

			Bundle arguments = getIntent().getExtras();
			// The mode test runs only on a present key, so getString cannot return null here.
			if (arguments != null && arguments.containsKey("mode") && arguments.getString("mode").equals("display"))
				flo_save.setVisibility(View.GONE);

			// The marker is added only when one of the two position sources produced a point. Its
			// label is the nearby_current_position string.
			if (myGeoPoint != null) {
				myMapController.animateTo(myGeoPoint);

				List<Overlay> mapOverlays = myMapView.getOverlays();

				MapPositionOverlay itemizedoverlay = new MapPositionOverlay(this.getResources().getDrawable(R.drawable.location_icon), this);
				OverlayItem overlayitem = new OverlayItem(myGeoPoint, this.getResources().getString(R.string.nearby_current_position), "");
				itemizedoverlay.addOverlay(overlayitem);
				mapOverlays.add(itemizedoverlay);
			}
		} catch (Exception ex) {
			CommonBase.DebugLog("ChatAttachmentGPS", ex);
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		// MapActivity requires this override; the map shows no route.
		return false;
	}

	@Override
	protected void onResume() {
		CommonBase.HandleResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		// HandlePause is wrapped so that super.onPause always runs; Android throws if an activity
		// skips it.
		try {
			CommonBase.HandlePause(this);
		} catch (Exception ex) {
			CommonBase.DebugLog("ChatAttachmentGPS", ex);
		}
		super.onPause();
	}
}
