/*
 * Shows the profile's interests as collapsible groups of toggle rows and saves each toggle change.
 * On first show, AsyncInterestsLoader fetches the interest list off the UI thread. Its
 * onPostExecute builds one header and box per distinct group value and one name-and-ToggleButton
 * row per interest; each toggle carries its interest map as its tag and is checked when its
 * interestid is in the profile's comma-separated interests. A click hands the toggle to
 * AsyncSetInterest, which posts the change and clears the other toggles of the same radio group
 * through _ToggleButtonGroups. The back button runs ExitMe, which re-syncs the profile on a worker
 * thread, reports the interest count to SlidingWrapper and closes the control.
 */
package com.fenvebex.fragments;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.ActionBarSettings.ActionBarButton;
import com.fenvebex.common.ActionBarSettings.ActionBarButtonPressListener;
import com.fenvebex.common.ActionBarSettings.ActionBarSetting;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CollapsableBox;
import com.fenvebex.common.CommonBase;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MyProfileInterests extends BaseFragment {
	
	/**
	 * Root view inflated in onCreateView; onPostExecute finds llo_interests through it, so it must
	 * be set before a load finishes.
	 */
	private View _View;
	private ArrayList _Interests = null;
	/**
	 * Maps each non-empty radiogroup value to every ToggleButton built with it, across all display
	 * groups; AsyncSetInterest uses it to uncheck a clicked button's siblings. It is created in
	 * onCreateView, so that must run before the loader lays out rows.
	 */
	private HashMap<String, ArrayList> _ToggleButtonGroups = null;
	/**
	 * One listener shared by every toggle. By the time onClick runs, the ToggleButton has already
	 * flipped its checked state, so AsyncSetInterest reads the new state.
	 */
	private OnClickListener toggleClick = new OnClickListener() {
	    public void onClick(View v) {
	    	AsyncSetInterest loader = new AsyncSetInterest();
	    	// Each click starts its own task; the view passed is the ToggleButton, which
	    	// doInBackground casts back from arg0[0].
	    	loader.execute(v);
	    }
	 };
	 
	/**
	 * Guards against overlapping loads: set in doInBackground before fetching, cleared at the end
	 * of a non-null layout in onPostExecute; while it is true, another loader returns null and
	 * draws nothing.
	 */
	private boolean _InterestsLoading = false;
	
    @Override
    public void onFirstShow() {
    	// Loading happens only on first show; onShow and onHide do nothing, so the list is not
    	// rebuilt when the fragment is shown again.
    	AsyncInterestsLoader loader = new AsyncInterestsLoader();
    	loader.execute();
    }
	
    @Override
    public void onShow() {
    }

    @Override
    public void onHide() {
    }

    @Override
    public ActionBarSettings GetActionBarSettings() {
    	// The action bar gets a back button and the interests header as its title; only BACK is
    	// handled, and it leads to ExitMe.
    	ActionBarSettings abs = new ActionBarSettings(ActionBarSetting.BACK, this.getResources().getString(R.string.settings_interests_header));
    	abs.setActionBarButtonPressListener(new ActionBarButtonPressListener() {
					@Override
					public void onActionBarButtonPressed(ActionBarButton b) {
						try {
							if(b == ActionBarButton.BACK) {
								ExitMe();
							}
						}
						catch(Exception ex) {
							CommonBase.DebugLog("MyProfileInterests", ex);
						}
					}
    	});
    	return abs;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_View = inflater.inflate(R.layout.myprofileinterests, container, false);
		
		try {
			// The loader fills this map while laying out rows, so it has to exist before any load
			// result arrives.
			_ToggleButtonGroups = new HashMap<String, ArrayList>();
		}
		catch(Exception ex) {
			CommonBase.DebugLog("MyProfileInterests", ex);
		}
		
		return _View;
	}
	
	private void ExitMe() {
		// The progress bar is shown only when the host's class is exactly SlidingWrapper, not a
		// subclass; the worker thread below hides it again on the UI thread.
		if(this.getActivity() != null && this.getActivity().getClass() == SlidingWrapper.class)
			((SlidingWrapper)this.getActivity()).ShowProgressBar();
		// Profile sync runs on a plain thread, and the steps keep a fixed order: sync, report the
		// interest count, then hide the progress bar and finish the control on the UI thread.
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					//Sync Profile so the number of interests within profile is upated and displayed in settings
					CommonBase.CurrentSync.SyncProfile();
					//Count interests and allow sliding wrapper to finish control
					String interests = CommonBase.MyProfile.interests;
					// An empty string means zero interests; splitting it would yield one empty
					// element and a count of 1. Otherwise the count is the number of comma parts,
					// e.g. "3,7,12" gives 3.
					if(interests.equals(""))
						((SlidingWrapper)getActivity()).SetControlResult(0, null);
					else {
						String[] il = interests.split(",");
						((SlidingWrapper)getActivity()).SetControlResult(il.length, null);
					}	
				}
				catch(Exception ex) {
					// A failure here skips SetControlResult but still falls through to the block
					// below, which hides the progress bar and finishes the control.
					CommonBase.DebugLog(null, ex);
				}
				try {
					// Hiding the progress bar and finishing the control touch the UI, so they are
					// posted to the UI thread; if getActivity() is null by then, the call throws,
					// is logged, and the control is not finished.
					getActivity().runOnUiThread(new Runnable() {
			            public void run() {
			                try {
			        			if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
			        				((SlidingWrapper)getActivity()).HideProgressBar();
			        			if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
			        				((SlidingWrapper)getActivity()).FinishControl();
			                }
			                catch(Exception ex) {
			        			CommonBase.DebugLog(null, ex);
			                }
			            }
			        });
				}
				catch(Exception ex) {
					CommonBase.DebugLog(null, ex);
				}
			}
		});
		th.start();
	}
	
	/**
	 * Fetches the interest list in the background and lays it out on the UI thread. The result is
	 * an ArrayList of HashMaps whose group, name, interestid and radiogroup entries the layout
	 * code reads.
	 */
	public class AsyncInterestsLoader extends AsyncTask<Object, Void, Object> {

		@Override
		protected Object doInBackground(Object... arg0) {
	        // Stays null when a load is already running or GetInterests throws; onPostExecute then
	        // builds nothing and only hides the progress bar.
	        ArrayList sets = null;
			try {
				if(!_InterestsLoading) {
					_InterestsLoading = true;
		        	sets = CommonBase.CurrentSync.GetInterests(null, false);
		        }
	        }
	        catch(Exception ex) {
	            Log.e("Nearox -> AsyncInterestsLoader", "Error: " + ex.getMessage());
	        }
			return sets;
		}
		
	    @Override
	    protected void onPreExecute() {
	        if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class) ((SlidingWrapper)getActivity()).ShowProgressBar();
	    }
			
        @Override
        protected void onPostExecute(Object result) {
            try {
            	if(result != null) {
            		
            		// Per-pass lookups: groups maps a group name to its vertical box so later
            		// interests of that group append there, and groupImageViews holds the
            		// background ImageView of the latest row built for each group.
            		HashMap<String, ImageView> groupImageViews = new HashMap<String, ImageView>();
            		HashMap<String, View> groups = new HashMap<String, View>();
            		ImageView lastImageView = null;
            		// The profile's interest ids, split once and matched against each row's
            		// interestid through CommonBase.ArrayContains; e.g. "4,9" gives the two ids 4
            		// and 9.
            		String[] myInterests = CommonBase.MyProfile.interests.split(",");
            		
            		LinearLayout llo_interests = (LinearLayout)_View.findViewById(R.id.llo_interests);
            		// Clears earlier rows so a repeated load does not stack a second copy of every
            		// group.
            		llo_interests.removeAllViews();
                	// Groups are matched by exact group string, in list order. An interest whose
                	// group appeared earlier joins that box even if other groups came in between,
                	// so groups appear on screen in order of first appearance.
                	for(Object o : (ArrayList)result) {
                		HashMap<String, Object> interest = (HashMap<String, Object>)o;
                		
                		lastImageView = groupImageViews.get(interest.get("group").toString());
                		
                		//Check group
	                	if(groups.containsKey(interest.get("group").toString())) {
	                		
	                		//Add to existing group
	                		
	                        FrameLayout.LayoutParams flp_inner_box = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	                        flp_inner_box.setMargins(15, 0, 15, 0);
	                        FrameLayout flo_inner_box = new FrameLayout(MyProfileInterests.this.getActivity());
	                        flo_inner_box.setLayoutParams(flp_inner_box);
	                        flo_inner_box.setBackgroundResource(R.drawable.box_single_gray);
	                        // Margins here are raw pixels while vertical padding is scaled by
	                        // DevicePixelDensity, e.g. 10 × 1.5 rounds to 15 px.
	                        flo_inner_box.setPadding(0, Math.round(10f * CommonBase.DevicePixelDensity), 0, Math.round(10f * CommonBase.DevicePixelDensity));
	                        
	                        FrameLayout.LayoutParams flp_row_bg = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	                        flp_row_bg.gravity = Gravity.CENTER_VERTICAL;
	                        ImageView imv_row_bg = new ImageView(MyProfileInterests.this.getActivity());
	                        imv_row_bg.setLayoutParams(flp_row_bg);
	                        imv_row_bg.setScaleType(ScaleType.FIT_XY);
	                        // Added first so it sits beneath the row, since a FrameLayout draws
	                        // later children on top.
	                        flo_inner_box.addView(imv_row_bg);
	                        
	                        groupImageViews.put(interest.get("group").toString(), imv_row_bg);
	                        
	                        LinearLayout.LayoutParams llp_row = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	                        llp_row.gravity = Gravity.CENTER_VERTICAL;
	                        LinearLayout llo_row = new LinearLayout(MyProfileInterests.this.getActivity());
	                        llo_row.setOrientation(LinearLayout.HORIZONTAL);
	                        llo_row.setPadding(5, 0, 5, 0);
	                        // Weight sum 1 with the label's weight 1 gives the name all remaining
	                        // width and pushes the toggle to the right edge.
	                        llo_row.setWeightSum(1f);
	                        llo_row.setLayoutParams(llp_row);
	                        
	                        LinearLayout.LayoutParams llp_txv_row = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	                        llp_txv_row.gravity = Gravity.CENTER_VERTICAL;
	                        llp_txv_row.weight = 1f;
	                        TTFTextView txv_row = new TTFTextView(MyProfileInterests.this.getActivity());
	                        txv_row.setLayoutParams(llp_txv_row);
	                        txv_row.setText(interest.get("name").toString());
	                        txv_row.setTextColor(Color.BLACK);
	                        txv_row.setTextSize(18f);
	                        
	                        LinearLayout.LayoutParams llp_tgl_row = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	                        llp_tgl_row.gravity = Gravity.CENTER_VERTICAL;
	                        ToggleButton tgl_row = new ToggleButton(MyProfileInterests.this.getActivity());
	                        tgl_row.setLayoutParams(llp_tgl_row);
	                        // The tag holds the whole interest map; AsyncSetInterest reads
	                        // interestid and radiogroup back from it on click.
	                        tgl_row.setTag(interest);
	                        tgl_row.setChecked(CommonBase.ArrayContains(interest.get("interestid").toString(), myInterests));
	                        
	                        //Register toggle button in its radio group
							if((interest.get("radiogroup") != null) && (interest.get("radiogroup").toString().equals("") == false)) {
									
		                        String radiogroup = interest.get("radiogroup").toString();
		                        // The first toggle of a radio group creates its list and later
		                        // ones append; one radiogroup key can collect toggles from several
		                        // display groups.
		                        if(_ToggleButtonGroups.get(radiogroup) == null) {
		                        	ArrayList toggles = new ArrayList();
		                        	toggles.add(tgl_row);
		                        	_ToggleButtonGroups.put(radiogroup, toggles);
		                        }
		                        else
		                        	_ToggleButtonGroups.get(radiogroup).add(tgl_row);

	                        }
							tgl_row.setOnClickListener(toggleClick);
	                        
	                        llo_row.addView(txv_row);
	                        llo_row.addView(tgl_row);
	                        
	                        flo_inner_box.addView(llo_row);
	                        
		                    //Add row to existing group box
	                        String key = interest.get("group").toString();
	                        // Only the vertical llo_box LinearLayouts are stored in groups, so
	                        // this cast holds.
	                        LinearLayout llo_active_box = (LinearLayout)groups.get(interest.get("group").toString());
	                        llo_active_box.addView(flo_inner_box);
	                	}
	                	else {
	                		
		                    //Add new header and box to interests
		                    FrameLayout flo_box_header = new FrameLayout(MyProfileInterests.this.getActivity());
		                    FrameLayout.LayoutParams flp_box_header = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		                    flp_box_header.setMargins(10, 10, 10, 10);
		                    flo_box_header.setBackgroundResource(R.drawable.box_single_graydark);
		                    // Same density-scaled vertical padding as the rows, e.g. 10 × 2.0
		                    // gives 20 px above and below the title.
		                    flo_box_header.setPadding(0, Math.round(10f * CommonBase.DevicePixelDensity), 0, Math.round(10f * CommonBase.DevicePixelDensity));
		                    flo_box_header.setLayoutParams(flp_box_header);
		
		                    ImageView imv_header = new ImageView(MyProfileInterests.this.getActivity());
		                    imv_header.setTag("image");
		                    imv_header.setScaleType(ImageView.ScaleType.FIT_XY);
		                    
		                    FrameLayout.LayoutParams flp_imv_arrow = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		                    flp_imv_arrow.rightMargin = Math.round(10f * CommonBase.DevicePixelDensity);
		                    // The two gravity flags share no bits, so adding them gives the same
		                    // value as combining them with a bitwise OR: vertically centred,
		                    // right-aligned.
		                    flp_imv_arrow.gravity = Gravity.CENTER_VERTICAL + Gravity.RIGHT;
		                    ImageView imv_arrow = new ImageView(MyProfileInterests.this.getActivity());
		                    imv_arrow.setTag("arrow");
		                    imv_arrow.setImageResource(R.drawable.box_arrow_down);
		                    imv_arrow.setScaleType(ImageView.ScaleType.FIT_XY);
		                    imv_arrow.setLayoutParams(flp_imv_arrow);
		
		                    FrameLayout.LayoutParams flp_header = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		                    // Raw 40 px keeps the group title clear of the arrow drawn at the
		                    // right edge.
		                    flp_header.rightMargin = 40;
		                    flp_header.gravity = Gravity.CENTER_VERTICAL;
		                    TTFTextView txv_header = new TTFTextView(MyProfileInterests.this.getActivity());
		                    txv_header.setPadding(14, 0, 0, 0);
		                    txv_header.setTextSize(18f);
		                    txv_header.setTextColor(Color.WHITE);
		                    txv_header.setText(interest.get("group").toString());
		                    txv_header.setLayoutParams(flp_header);                    
		
		                    // Adding order sets stacking: header image at the bottom, then the
		                    // title, then the arrow on top.
		                    flo_box_header.addView(imv_header);
		                    flo_box_header.addView(txv_header);
		                    flo_box_header.addView(imv_arrow);
		
		                    LinearLayout.LayoutParams llp_box = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		                    LinearLayout llo_box = new LinearLayout(MyProfileInterests.this.getActivity());
		                    llo_box.setOrientation(LinearLayout.VERTICAL);
		                    llo_box.setLayoutParams(llp_box);
		
		                    FrameLayout.LayoutParams flp_inner_box = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		                    flp_inner_box.setMargins(15, 0, 15, 0);
		                    FrameLayout flo_inner_box = new FrameLayout(MyProfileInterests.this.getActivity());
		                    flo_inner_box.setLayoutParams(flp_inner_box);
		                    flo_inner_box.setBackgroundResource(R.drawable.box_single_gray);
		                    flo_inner_box.setPadding(0, Math.round(10f * CommonBase.DevicePixelDensity), 0, Math.round(10f * CommonBase.DevicePixelDensity));
		
		                    FrameLayout.LayoutParams flp_row_bg = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		                    flp_row_bg.gravity = Gravity.CENTER_VERTICAL;
		                    ImageView imv_row_bg = new ImageView(MyProfileInterests.this.getActivity());
		                    imv_row_bg.setLayoutParams(flp_row_bg);
		                    imv_row_bg.setScaleType(ScaleType.FIT_XY);
		                    flo_inner_box.addView(imv_row_bg);
		                    
		                    // A new group's first row records its background view just as later
		                    // rows do, so the map always holds that group's most recent row.
		                    groupImageViews.put(interest.get("group").toString(), imv_row_bg);
		
		                    LinearLayout.LayoutParams llp_row = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		                    llp_row.gravity = Gravity.CENTER_VERTICAL;
		                    LinearLayout llo_row = new LinearLayout(MyProfileInterests.this.getActivity());
		                    llo_row.setOrientation(LinearLayout.HORIZONTAL);
		                    llo_row.setPadding(5, 0, 5, 0);
		                    llo_row.setWeightSum(1f);
		                    llo_row.setLayoutParams(llp_row);
		
		                    LinearLayout.LayoutParams llp_txv_row = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		                    llp_txv_row.gravity = Gravity.CENTER_VERTICAL;
		                    llp_txv_row.weight = 1f;
		                    TTFTextView txv_row = new TTFTextView(MyProfileInterests.this.getActivity());
		                    txv_row.setLayoutParams(llp_txv_row);
		                    txv_row.setText(interest.get("name").toString());
		                    txv_row.setTextColor(Color.BLACK);
		                    txv_row.setTextSize(18f);
		
		                    LinearLayout.LayoutParams llp_tgl_row = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		                    llp_tgl_row.gravity = Gravity.CENTER_VERTICAL;
		                    ToggleButton tgl_row = new ToggleButton(MyProfileInterests.this.getActivity());
		                    tgl_row.setLayoutParams(llp_tgl_row);
		                    tgl_row.setTag(interest);
		                    tgl_row.setChecked(CommonBase.ArrayContains(interest.get("interestid").toString(), myInterests));
		
		                    //Register toggle button in its radio group
							if((interest.get("radiogroup") != null) && (interest.get("radiogroup").toString().equals("") == false)) {
		                        String radiogroup = interest.get("radiogroup").toString();
		                        if(_ToggleButtonGroups.get(radiogroup) == null) {
		                        	ArrayList toggles = new ArrayList();
		                        	toggles.add(tgl_row);
		                        	_ToggleButtonGroups.put(radiogroup, toggles);
		                        }
		                        else
		                        	_ToggleButtonGroups.get(radiogroup).add(tgl_row);

			                }
		                    tgl_row.setOnClickListener(toggleClick);
		
		                    llo_row.addView(txv_row);
		                    llo_row.addView(tgl_row);
		
		                    flo_inner_box.addView(llo_row);
		
		                    llo_box.addView(flo_inner_box);
		
		                    //Add views
		                    llo_interests.addView(flo_box_header);
		                    // Header and box are separate siblings inside llo_interests, followed
		                    // by a 10 px spacer, so each group adds three children there.
		                    llo_interests.addView(llo_box);
		
		                    //Add space
		                    FrameLayout flo_space = new FrameLayout(MyProfileInterests.this.getActivity());
		                    FrameLayout.LayoutParams flp_space = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, 10);
		                    flo_space.setLayoutParams(flp_space);
		
		                    llo_interests.addView(flo_space);
		                    
		                    //Link with collapsable box
		                    @SuppressWarnings({ "unused", "unchecked" })
							CollapsableBox collapsableBox = new CollapsableBox(MyProfileInterests.this.getActivity(), flo_box_header, llo_box, false);
		
		                    //Add to groups list
		                    groups.put(interest.get("group").toString(), llo_box);
	                	}
                	}
                	
                	// Reached only after a non-null result has been laid out without an exception.
                	_InterestsLoading = false;
            	}
            }
            catch(Exception ex) {
        		CommonBase.DebugLog(null, ex);
            }
            
            try {
    			// Runs whether or not layout succeeded, so the bar shown in onPreExecute is hidden
    			// whenever the host is still a SlidingWrapper.
    			if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class) ((SlidingWrapper)getActivity()).HideProgressBar();
            }
            catch(Exception ex) {
                CommonBase.DebugLog("MyProfileInterests", ex);
            }
        }
        
	}
	
	/**
	 * Saves one toggle change in the background and updates the UI afterwards; _Tgl remembers the
	 * clicked button so onPostExecute can revert it or skip it when clearing its radio group.
	 */
	public class AsyncSetInterest extends AsyncTask<Object, Void, Object> {
		ToggleButton _Tgl = null;
		
		@Override
		protected Object doInBackground(Object... arg0) {
	        Object result = null;
	        
			try {
				// The clicked button's checked state was already flipped before the task started,
				// so isChecked gives the state to save.
				_Tgl = (ToggleButton)arg0[0];
				HashMap<String, Object> interest = (HashMap<String, Object>)_Tgl.getTag();
				boolean active = _Tgl.isChecked();
				// True when the interest has a non-empty radiogroup entry; passed as the third
				// argument of UpdateProfileInterests.
				boolean radiogroup = (interest.get("radiogroup") != null) && (interest.get("radiogroup").toString().equals("") == false);
				
				// A failed post leaves the profile's interests as they were; the result then stays null.
				if(!CommonBase.CurrentSync.UpdateProfileInterests(interest.get("interestid").toString(), active, radiogroup))
					return null;
				
				// The result carries the interest and its new state. It stays null if anything
				// above threw or the post failed.
				Object[] temp = { interest, active };
				result = temp;
	        }
	        catch(Exception ex) {
	            Log.e("Nearox -> AsyncSetInterest", "Error: " + ex.getMessage());
	        }
			
			return result;
		}
		
	    @Override
	    protected void onPreExecute() {
	        if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class) ((SlidingWrapper)getActivity()).ShowProgressBar();
	    }
	    
        @Override
        protected void onPostExecute(Object result) {
            // A null result means the state was not saved, so the button goes back to its old state.
            if(result == null && _Tgl != null)
            	_Tgl.setChecked(!_Tgl.isChecked());
            // With a null result the cast below throws and the catch logs it, so after a failed
            // save the radio group is left as it was.
            try {
		        //uncheck the other buttons of the same radio group
		    	HashMap<String, Object> interest = (HashMap<String, Object>)((Object[])result)[0];
		    	boolean active = (Boolean)((Object[])result)[1];
				// For an interest with a non-empty radiogroup, every other toggle in its list is
				// set unchecked, e.g. checking one of three buttons clears the other two.
				// setChecked does not fire the click listener, so this starts no further saves.
				if((interest.get("radiogroup") != null) && (interest.get("radiogroup").toString().equals("") == false)) {
					ArrayList<ToggleButton> toggles = _ToggleButtonGroups.get(interest.get("radiogroup").toString());
					for(ToggleButton tgl : toggles) {
						if(tgl.equals(_Tgl) == false)
							tgl.setChecked(false);
					}
				}
            }
            catch(Exception ex) {
        		CommonBase.DebugLog(null, ex);
            }
            
            try {
    			// Hides the bar shown in onPreExecute; with overlapping clicks, the first task to
    			// finish hides it while others may still be running.
    			if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class) ((SlidingWrapper)getActivity()).HideProgressBar();
            }
            catch(Exception ex) {
                CommonBase.DebugLog("MyProfileInterests", ex);
            }
        }
        
	}
	
}
