/*
 * Shows a screen of interests from the local sync store, grouped under collapsible headers, each
 * row with a toggle that adds or removes that interest id from the saved community filter.
 * onCreate reads the saved filter and starts an AsyncTask. Its background step fetches the
 * interest list, and onPostExecute rebuilds the rows on the UI thread, reading the filter again so
 * toggles start checked for ids already saved. Toggles with a non-empty "radiogroup" value are
 * gathered by that name in a shared map, which the click listener uses to uncheck the other
 * members of the group. Each click writes through CommonBase.CurrentSync and keeps the id array it
 * returns as the current filter.
 */
package com.fenvebex.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.fenvebex.common.BaseActivity;
import com.fenvebex.common.CollapsableBox;
import com.fenvebex.common.CommonBase;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.views.R;

import java.util.ArrayList;
import java.util.HashMap;

public class CommunityFilterInterests extends BaseActivity {

	// private variables
	private static Activity ActivityInstance = null;
	private ArrayList _Interests = null;
	/**
	 * Saved interest ids as split from the comma-separated "interests" filter value, e.g. "3,7"
	 * gives {"3","7"}; stays null when the filter has no such entry, and is replaced by the result
	 * of every toggle click.
	 */
	private String[] _FilterInterests = null;
	/**
	 * Maps a radiogroup name to every toggle built with that name; filled only while rows are
	 * built in onPostExecute and read by toggleClick to enforce one checked toggle per group.
	 */
	private HashMap<String,ArrayList> _ToggleButtonGroups = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.communityfilterinterests);
		// Stored in a static field so the loader and the views it creates can use this activity as
		// their Context.
		ActivityInstance = this;
		CommonBase.CheckRestart(this);
		
		// Init global variables
		_ToggleButtonGroups = new HashMap<String,ArrayList>();
		
		ImageView img_goback = (ImageView) findViewById(R.id.img_goback);
		img_goback.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Close activity
				finish();

			}
		});
		
		// Started before the filter is read below, but the row-building step rereads the filter
		// itself, so it does not depend on this order.
		AsyncInterestsLoader loader = new AsyncInterestsLoader();
		loader.execute();
		
		// Load selected filter
		HashMap<String,Object> dbFilter = CommonBase.CurrentSync.GetFilter();
		// A missing key leaves _FilterInterests null; only a present value is split on commas.
		if (dbFilter.get("interests") != null)
			_FilterInterests = dbFilter.get("interests").toString().split(",");
	}
	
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
	
	@Override
	protected void onDestroy() {
		// Clears the static reference only when it still points to this instance, so a newer
		// instance that already replaced it keeps its reference.
		if (ActivityInstance == this)
			ActivityInstance = null;
		super.onDestroy();
	}
	
	/**
	 * Shared by every row toggle; each toggle's tag holds the interest map it was built from, so
	 * one listener serves all rows.
	 */
	private View.OnClickListener toggleClick = new View.OnClickListener() {
		
		@SuppressWarnings("unchecked")
		@Override
		public void onClick(View v) {
			
			HashMap<String, Object> interest = (HashMap<String, Object>)v.getTag();
			// By the time onClick runs the ToggleButton has already flipped its own state, so this
			// is the new value the user chose.
			boolean checked = ((ToggleButton)v).isChecked();
			
			if (interest.get("RadioGroup") != null && !interest.get("RadioGroup").toString().equals(""));
			
			// Grouped rows act like radio buttons: the other toggles of the same group are cleared
			// visually, and the update call is told the row is grouped through its last argument.
			if (interest.get("radiogroup") != null && !interest.get("radiogroup").toString().equals("")) {
				
				// Uncheck other radio buttons
				ArrayList<ToggleButton> toggles = _ToggleButtonGroups.get(interest.get("radiogroup").toString());
				// setChecked does not fire an OnClickListener, so unchecking the others here sends
				// no update calls for them; only the clicked row's id is passed on.
				for (ToggleButton tgl : toggles) {
					if (!tgl.equals((ToggleButton)v)) 
						tgl.setChecked(false);
				}
				
				_FilterInterests = CommonBase.CurrentSync.UpdateFilterInterests(interest.get("interestid").toString(),checked, true);
				
			} else { 
				// Ungrouped rows are simply added or removed by their id according to the new
				// checked state.
				_FilterInterests = CommonBase.CurrentSync.UpdateFilterInterests(interest.get("interestid").toString(),checked, false);
			}
		}
	};
	
	/**
	 * Fetches the interests off the UI thread and builds the whole list of views once they arrive,
	 * showing a progress dialog in between.
	 */
	public class AsyncInterestsLoader extends AsyncTask<Object,Object,Object> {
		
		@Override
		protected Object doInBackground(Object... params) {
			
			// Stays null if the query throws; the error is only logged and null is handed to
			// onPostExecute.
			ArrayList interests = null;
			
			try {
				// Load interests from DB
				interests = CommonBase.CurrentSync.GetInterests(null,false); 
			
			} catch (Exception e) {
				Log.e("Nearox -> AsyncInterestsLoader","Error: " + e.getMessage());	
			}
			
			return interests;
		}
		
		@Override
		protected void onPreExecute() {
			
			// Show loading dialog
			showProgressDialog();
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Object result) {
			
			try {
				
				// Maps each group name to the vertical layout holding its rows, so the first
				// interest of a group creates the header and box and later ones are appended to
				// that box, even if they are not next to each other in the list.
				HashMap<String,View> groups = new HashMap<String,View>();
				HashMap<String,ImageView> lastImageViews = new HashMap<String,ImageView>();
				
				// Load selected filter
				HashMap<String,Object> dbFilter = CommonBase.CurrentSync.GetFilter();
				// Read again here so the initial checked states match the filter as stored when
				// the list is built.
				if (dbFilter.get("interests") != null)
					_FilterInterests = dbFilter.get("interests").toString().split(",");
				
				// Linear layouts
				LinearLayout llo_interests = (LinearLayout)findViewById(R.id.llo_interests);
				LinearLayout.LayoutParams llp_box;
				LinearLayout llo_box;
				LinearLayout.LayoutParams llp_row;
				LinearLayout llo_row;
				
				// TextViews
				LinearLayout.LayoutParams llp_txv_row;
				TTFTextView txv_row;
				TTFTextView txv_header;
				
				// ToggleButtons
				LinearLayout.LayoutParams llp_tgl_row;
				ToggleButton tgl_row;
	 	
				// Frame layout
				FrameLayout.LayoutParams flp_header;
				FrameLayout.LayoutParams flp_box_header;
				FrameLayout.LayoutParams flp_inner_box;
				FrameLayout.LayoutParams flp_imv_arrow;
				FrameLayout.LayoutParams flp_row_bg;
				FrameLayout.LayoutParams flp_space;
				FrameLayout flo_box_header;
				FrameLayout flo_inner_box;
				FrameLayout flo_space;
				
				// ImageViews
				ImageView imv_header;
				ImageView imv_arrow;
				ImageView imv_row_bg;
			
				// Clear previous data
				llo_interests.removeAllViews();
				
				// Iterate through all interests to build the list
				for (Object oInterest : (ArrayList)result) {
					
					// Each interest is expected to carry "group", "name" and "interestid";
					// "radiogroup" is optional. If result is null the loop throws, the catch below
					// logs it, and the dialog is still dismissed.
					HashMap<String,Object> interest = (HashMap<String,Object>)oInterest;
					
					// Get last image view
					ImageView lastImageView = lastImageViews.get(interest.get("group").toString());
					
					// Check whether this group already exists
					if (groups.containsKey(interest.get("group").toString())) {
						
						// FrameLayout with the rounded corners
						flp_inner_box = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						// These margins are raw pixels, unlike the padding below, which is scaled
						// by density.
						flp_inner_box.setMargins(15, 0, 15, 0);
						flo_inner_box = new FrameLayout(ActivityInstance);
						flo_inner_box.setLayoutParams(flp_inner_box);
						flo_inner_box.setBackgroundResource(R.drawable.box_single_gray);
						// Vertical padding of 10 density-independent units rounded to pixels, e.g.
						// density 1.5 gives 15 px and density 2.75 gives 27.5, rounded to 28 px.
						flo_inner_box.setPadding(0, Math.round(10 * CommonBase.DevicePixelDensity), 0, Math.round(10 * CommonBase.DevicePixelDensity));
						
						// ImageView with the background for each row!
						flp_row_bg = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						flp_row_bg.gravity = Gravity.CENTER_VERTICAL;
						imv_row_bg = new ImageView(ActivityInstance);
						imv_row_bg.setLayoutParams(flp_row_bg);
						imv_row_bg.setScaleType(ScaleType.FIT_XY);
						flo_inner_box.addView(imv_row_bg);
						lastImageViews.put(interest.get("group").toString(), imv_row_bg);
						
						// Linear layout for this row
						llp_row = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						llp_row.gravity = Gravity.CENTER_VERTICAL;
						llo_row = new LinearLayout(ActivityInstance);
						llo_row.setOrientation(LinearLayout.HORIZONTAL);
						llo_row.setPadding(5, 0, 5, 0);
						llo_row.setWeightSum(1);
						llo_row.setLayoutParams(llp_row);

						// TextView !
						llp_txv_row = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						llp_txv_row.gravity = Gravity.CENTER_VERTICAL;
						// With the row's weight sum of 1, the text takes all width left over after
						// the toggle, which pushes the toggle to the right edge.
						llp_txv_row.weight = 1;
						txv_row = new TTFTextView(ActivityInstance);
						txv_row.setLayoutParams(llp_txv_row);
						txv_row.setText(interest.get("name").toString());
						txv_row.setTextColor(Color.BLACK);
						txv_row.setTextSize(18);
						
						// ToggleButton
						llp_tgl_row = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						llp_tgl_row.gravity = Gravity.CENTER_VERTICAL;
						tgl_row = new ToggleButton(ActivityInstance);
						tgl_row.setLayoutParams(llp_tgl_row);
						
						// Save extra information
						tgl_row.setTag(interest);
						// Starts checked when this interest's id appears in the saved filter ids.
						tgl_row.setChecked(CommonBase.ArrayContains(interest.get("interestid").toString(), _FilterInterests));
						
						// It is possible that this row will be in a radio group
						if (interest.get("radiogroup") != null && !interest.get("radiogroup").toString().equals("")) {
							
							String radiogroup = interest.get("radiogroup").toString();
							// The first toggle of a radio group creates its list; later toggles
							// with the same name join it.
							if (_ToggleButtonGroups.get(radiogroup) == null) {
								ArrayList toggles = new ArrayList<ToggleButton>();
								toggles.add(tgl_row);
								_ToggleButtonGroups.put(radiogroup, toggles);
							} else {
								_ToggleButtonGroups.get(radiogroup).add(tgl_row);
							}
						}
						
						tgl_row.setOnClickListener(toggleClick);
						
						// Add row components
						llo_row.addView(txv_row);
						llo_row.addView(tgl_row);
						
						// Finally add this row to the inner box !
						flo_inner_box.addView(llo_row);
						
						// The box created when this group was first seen, looked up by group name.
						ViewGroup targetLayout = (ViewGroup)groups.get(interest.get("group").toString());
						targetLayout.addView(flo_inner_box);
					
					} else {
						
						// Create new header
						flo_box_header = new FrameLayout(ActivityInstance);
						// First interest of a group: builds the header, a vertical box for the
						// group's rows, the first row itself and a spacer, then registers the box
						// in groups.
						flp_box_header = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						flp_box_header.setMargins(10, 10, 10, 10);
						flo_box_header.setBackgroundResource(R.drawable.box_single_graydark);
						flo_box_header.setPadding(0, Math.round(10 * CommonBase.DevicePixelDensity), 0, Math.round(10 * CommonBase.DevicePixelDensity));
						flo_box_header.setLayoutParams(flp_box_header);
	
						// ImageView with the Background
						imv_header = new ImageView(ActivityInstance);
						// The header's background and arrow views are tagged "image" and "arrow";
						// these tags are strings, unlike the interest maps stored on toggles.
						imv_header.setTag("image");
						imv_header.setScaleType(ScaleType.FIT_XY);
						flp_imv_arrow = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						flp_imv_arrow.rightMargin = Math.round(10 * CommonBase.DevicePixelDensity);
						flp_imv_arrow.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
						
						// Arrow
						imv_arrow = new ImageView(ActivityInstance);
						imv_arrow.setTag("arrow");
						imv_arrow.setImageResource(R.drawable.box_arrow_down);
						imv_arrow.setScaleType(ScaleType.FIT_XY);
						imv_arrow.setLayoutParams(flp_imv_arrow);
						
						// Header
						flp_header = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						// Keeps the header text clear of the arrow on the right; this margin is in
						// raw pixels.
						flp_header.rightMargin = 40;
						flp_header.gravity = Gravity.CENTER_VERTICAL;
						
						txv_header = new TTFTextView(ActivityInstance);
						txv_header.setPadding(14, 0, 0, 0);
						txv_header.setTextSize(18);
						txv_header.setTextColor(Color.WHITE);
						txv_header.setText(interest.get("group").toString());
						txv_header.setLayoutParams(flp_header);

						// Add headers into header frame layout
						flo_box_header.addView(imv_header);
						flo_box_header.addView(txv_header);
						flo_box_header.addView(imv_arrow);
						
						// create new linear layout to host all rows of this group
						llp_box = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						llo_box = new LinearLayout(ActivityInstance);
						llo_box.setOrientation(LinearLayout.VERTICAL);
						llo_box.setLayoutParams(llp_box);
						
						// FrameLayout with the rounded corners
						flp_inner_box = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						flp_inner_box.setMargins(15, 0, 15, 0);
						flo_inner_box = new FrameLayout(ActivityInstance);
						flo_inner_box.setLayoutParams(flp_inner_box);
						flo_inner_box.setBackgroundResource(R.drawable.box_single_gray);
						flo_inner_box.setPadding(0, Math.round(10 * CommonBase.DevicePixelDensity), 0, Math.round(10 * CommonBase.DevicePixelDensity));
						
						// ImageView with the background for each row!
						flp_row_bg = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						flp_row_bg.gravity = Gravity.CENTER_VERTICAL;
						imv_row_bg = new ImageView(ActivityInstance);
						imv_row_bg.setLayoutParams(flp_row_bg);
						imv_row_bg.setScaleType(ScaleType.FIT_XY);
						flo_inner_box.addView(imv_row_bg);
						lastImageViews.put(interest.get("group").toString(), imv_row_bg);
						
						// Linear layout for this row
						llp_row = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						llp_row.gravity = Gravity.CENTER_VERTICAL;
						llo_row = new LinearLayout(ActivityInstance);
						llo_row.setOrientation(LinearLayout.HORIZONTAL);
						llo_row.setPadding(5, 0, 5, 0);
						llo_row.setWeightSum(1);
						llo_row.setLayoutParams(llp_row);

						// TextView !
						llp_txv_row = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						llp_txv_row.gravity = Gravity.CENTER_VERTICAL;
						llp_txv_row.weight = 1;
						txv_row = new TTFTextView(ActivityInstance);
						txv_row.setLayoutParams(llp_txv_row);
						txv_row.setText(interest.get("name").toString());
						txv_row.setTextColor(Color.BLACK);
						txv_row.setTextSize(18);
						
						// ToggleButton
						llp_tgl_row = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						llp_tgl_row.gravity = Gravity.CENTER_VERTICAL;
						tgl_row = new ToggleButton(ActivityInstance);
						tgl_row.setLayoutParams(llp_tgl_row);
						
						// Save extra information
						tgl_row.setTag(interest);
						tgl_row.setChecked(CommonBase.ArrayContains(interest.get("interestid").toString(), _FilterInterests));
						
						// It is possible that this row will be in a radio group
						if (interest.get("radiogroup") != null && !interest.get("radiogroup").toString().equals("")) {
							
							String radiogroup = interest.get("radiogroup").toString();
							if (_ToggleButtonGroups.get(radiogroup) == null) {
								ArrayList toggles = new ArrayList<ToggleButton>();
								toggles.add(tgl_row);
								_ToggleButtonGroups.put(radiogroup, toggles);
							} else {
								_ToggleButtonGroups.get(radiogroup).add(tgl_row);
							}
						}
						
						tgl_row.setOnClickListener(toggleClick);
						
						// Add row components
						llo_row.addView(txv_row);
						llo_row.addView(tgl_row);
						
						// Finally add this row to the inner box !
						flo_inner_box.addView(llo_row);
						llo_box.addView(flo_inner_box);
						
						// Order in the outer list is header, then its box of rows, then a spacer,
						// so groups appear in the order their first interest arrives.
						llo_interests.addView(flo_box_header);
						llo_interests.addView(llo_box);
						
						// Add some space
						flo_space = new FrameLayout(ActivityInstance);
						// A 10 px tall empty frame separating one group from the next.
						flp_space = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, 10);
						flo_space.setLayoutParams(flp_space);
						llo_interests.addView(flo_space);
						
						// Now build the collapsable box UI
						new CollapsableBox(
							ActivityInstance, 
							flo_box_header, 
							llo_box, 
							false);
						
						// Registered only after the box is filled, so later interests of this
						// group take the other branch and append to it.
						groups.put(interest.get("group").toString(), llo_box);
					}
					
				}

				
			} catch (Exception e) {
				// Any failure while building leaves whatever views were already added and falls
				// through to close the dialog.
				CommonBase.DebugLog(null,e);	
			}
			
			// Runs after the try block whether or not building succeeded, so the dialog opened in
			// onPreExecute is always closed.
			dismissProgressDialog();
		}
	}

}
