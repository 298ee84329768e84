/*
 * Shows a paged, searchable list of nearby events or locations, kept in the shared
 * CommonBase.Events list and drawn by the inner ListAdapter. Every load goes through
 * LoadMoreItems, which uses the _Loading flag to start one of two AsyncTask loaders. Each loader
 * fetches a page from CommonBase.CurrentSync at the static offset _PoiCount, moves the offset
 * forward, and in onPostExecute appends the rows or shows the empty placeholder. A filter or
 * homebase result, a location change on show, pull-to-refresh, a search and a cancelled search
 * each clear Events and zero the offset before loading, while scrolling to the end loads the next
 * page. When no location is known, a loader returns -99 and the fragment opens the Homebase
 * activity. Item rows have check-in and follow buttons that run AsyncCheckin and AsyncFollow,
 * which call NearoxApi and then show a banner that hides itself after five seconds.
 */
package com.fenvebex.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.fenvebex.activities.Homebase;
import com.fenvebex.activities.ProfileHost;
import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.MyLocationManager;
import com.fenvebex.common.NearoxApi;
import com.fenvebex.common.NearoxBannerManager;
import com.fenvebex.common.ParamizedRunnable;
import com.fenvebex.common.PoiListViewHolder;
import com.fenvebex.common.FenvebexCustomer;
import com.fenvebex.controls.TTFEditText;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class Pois extends BaseFragment {
	
	/**
	 * Action code that NotifyMe accepts; it is public so that other screens can send it with a
	 * "REFERENCE" extra.
	 */
	public static final int ACTION_REFERENCE_UPDATE = 3;
	/**
	 * Request code matched in onActivityResult; for this code the list reloads whatever the result
	 * code is.
	 */
	private static final int ACTION_FILTER = 1;
	/**
	 * Request code used when Homebase is started for lack of a location; the list reloads only on
	 * RESULT_OK, so a cancelled Homebase leaves the list as it was.
	 */
	private static final int ACTION_HOMEBASE = 2;
	/**
	 * The mode decides which loader LoadMoreItems starts, and which shared list addList and
	 * getView read for item rows; it starts as MODE_EVENTS.
	 */
	private static final int MODE_EVENTS = 1;
	private static final int MODE_LOCATIONS = 2;
	private int _MODE = MODE_EVENTS;
    /**
     * Set before a loader starts and cleared in each onPostExecute branch, so LoadMoreItems and
     * the scroll listener start no second load while one is running.
     */
    private boolean _Loading = false;
    private View _View;
	private ListView list_main;
	private ListAdapter _Adapter;
	private PullToRefreshListView list_pull;
	/**
	 * Offset of the next page sent to GetEvents or GetLocations. It is static, so every instance
	 * of this fragment shares it, and every fresh load sets it back to 0 together with clearing
	 * Events.
	 */
	private static int _PoiCount = 0;
	/**
	 * Search term sent with every page request; null means no filter. The IME search action sets
	 * it and the cancel button sets it back to null.
	 */
	private String _Search = null;
	/**
	 * Chooses the action bar's left button in GetActionBarSettings: BACK when true, SLIDEMENU
	 * otherwise.
	 */
	private boolean _BackMode = false;
	/**
	 * Set when Homebase is started from a loader, so later loaders that also find no location do
	 * not start it again.
	 */
	private boolean waitingForHomebase = false;
	/**
	 * Location read by the most recent loader on its background thread; onShow compares the
	 * current location with it to decide whether to reload.
	 */
	private Map _LoadedLocation = null;

	@Override
	public void NotifyMe(int Action, Bundle params) {
		
		// Only a REFERENCE of exactly "PublicWall" turns back mode on; any other value in this
		// action turns it off.
		if ( Action == ACTION_REFERENCE_UPDATE && params.containsKey("REFERENCE") ) {
			_BackMode = params.getString("REFERENCE").equals("PublicWall");
		}
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			if (requestCode == ACTION_FILTER) {
				// Clearing the list and zeroing the offset before loading makes the next request
				// start at the first page; if a load is already running, LoadMoreItems does
				// nothing and the cleared list stays empty until that load finishes.
				CommonBase.Events.clear();
				_PoiCount = 0;
	   			LoadMoreItems();
			} else if ( requestCode == ACTION_HOMEBASE && resultCode == Activity.RESULT_OK ) {
				CommonBase.Events.clear();
				_PoiCount = 0;
	   			LoadMoreItems();
			}
		} catch (Exception ex ) {
			CommonBase.DebugLog(null, ex);
		}
	}

	
	@SuppressWarnings("unchecked")
	private void LoadMoreItems() {
		try {
			// Check and set happen on the calling thread; callers are UI callbacks and
			// onActivityResult, so two loads cannot pass this check together.
			if ( !_Loading ) {
				_Loading = true;
				
				CommonBase.DebugLog("Nearox -> Events", "LoadMoreItems");
				// Events mode runs AsyncEventsLoader; any other mode value runs
				// AsyncLocationsLoader.
				if ( _MODE == MODE_EVENTS ) {
					AsyncEventsLoader taska = new AsyncEventsLoader();
					taska.execute();
				} else {
					AsyncLocationsLoader taska = new AsyncLocationsLoader();
					taska.execute();
				}
			}
		} catch (Exception ex) {
			CommonBase.DebugLog(null, ex );
		}
	}
	
	@Override
	public void onShow() {
		try {

			// Check if location has changed
			Map currentLoc = CommonBase.GetLocation(false);
			// A changed provider, for example from "hardware" to "homebase", forces a reload even
			// when the coordinates are the same; nothing happens while _LoadedLocation is still
			// null, because onFirstShow handles the first load.
			if ( currentLoc != null && _LoadedLocation != null && !currentLoc.get("provider").toString().equals(_LoadedLocation.get("provider").toString()) ) {
				CommonBase.Events.clear();
				_PoiCount = 0;
				LoadMoreItems();
			} else if ( _LoadedLocation != null &&
						MyLocationManager.GetDistance(
									Double.parseDouble(currentLoc.get("geo_lat").toString()), 
									Double.parseDouble(currentLoc.get("geo_lng").toString()),
									Double.parseDouble(_LoadedLocation.get("geo_lat").toString()),
									Double.parseDouble(_LoadedLocation.get("geo_lng").toString())) > 500 ) {
				CommonBase.Events.clear();
				_PoiCount = 0;
				LoadMoreItems();
			}
		
		} catch ( Exception ex ) {
			CommonBase.DebugLog("Events", ex);
		}
	}

	@Override
	public void onHide() {		
		
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
    	// The root view is kept in _View because the dialogs, loaders and adapter look up child
    	// views through it later.
    	_View = inflater.inflate(R.layout.pois, container, false);
        
    	((SlidingWrapper)getActivity()).ShowProgressBar();
    	
    	// Both shared lists are emptied whenever the view is created, so the new adapter starts
    	// without rows left by an earlier instance.
    	if ( CommonBase.Events != null ) {
    		CommonBase.Events.clear();
    		_PoiCount = 0;
    	}
    	
    	if ( CommonBase.Locations != null ) {
    		CommonBase.Locations.clear();
    		_PoiCount = 0;
    	}

    	// Cancel search
    	Button btn_cancelsearch = (Button) _View.findViewById(R.id.btn_cancelsearch);
		// Clears the search box, hides the cancel button, drops the filter and reloads from offset
		// 0.
		btn_cancelsearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				((SlidingWrapper)getActivity()).ShowProgressBar();
				TTFEditText ettSearch = (TTFEditText) _View.findViewById(R.id.txt_search);
				// The text is cleared before the button is hidden because setText fires
				// afterTextChanged, which makes the button visible; hiding it afterwards leaves it
				// gone.
				ettSearch.setText("");
	    		Button btn_cancelsearch = (Button) _View.findViewById(R.id.btn_cancelsearch);
				btn_cancelsearch.setVisibility(View.GONE);
				_Search = null;
				CommonBase.Events.clear();
				_PoiCount = 0;
				LoadMoreItems();
			}
    	});
		
    	// Check if search edit is changed
    	TTFEditText searchEditBox = (TTFEditText) _View.findViewById(R.id.txt_search);
    	searchEditBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
			}
			
	        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3){}
	        
	        // Any edit, including deleting every character, shows the cancel button; the search
	        // itself only runs on the IME search action.
	        public void afterTextChanged(Editable editable) {
	        	Button btn_cancelsearch = (Button) _View.findViewById(R.id.btn_cancelsearch);
				btn_cancelsearch.setVisibility(View.VISIBLE);
	        }
	   });
    	
		TTFEditText searchBox = (TTFEditText) _View.findViewById(R.id.txt_search);
		  searchBox.setOnEditorActionListener(new SearchOnEditorActionListener());

    	// The adapter reads CommonBase.Events directly, so any change to that list shows up after
    	// the next notifyDataSetChanged.
    	_Adapter = new ListAdapter(getActivity(), _View.getContext());
		list_pull = (PullToRefreshListView) _View.findViewById(R.id.lst_contacts);
		list_pull.setShowIndicator(false);
		// getRefreshableView returns the inner ListView, which gets the adapter and the scroll
		// listener.
		list_main = list_pull.getRefreshableView();
		list_main.setAdapter(_Adapter);

		// Pull-to-refresh discards the loaded pages and starts again from offset 0; onPostExecute
		// calls onRefreshComplete to end the refresh animation.
		list_pull.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh(PullToRefreshBase refreshView) {
				CommonBase.Events.clear();
				_PoiCount = 0;
				LoadMoreItems();
			}
			
		});
		
		list_main.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {}
			
			@Override
			public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Loads when the last visible row reaches the end of the list and there are more
				// than 9 rows. For example, with 28 rows, the first visible at 20 and 8 visible,
				// 20 + 8 = 28 >= 28, so the next page loads; a list of 9 rows or fewer never pages
				// from scrolling.
				boolean loadMore = (firstVisibleItem + visibleItemCount >= totalItemCount) && (totalItemCount > 9);
	 			if ( loadMore && !_Loading ) {
	 				LoadMoreItems();
	 			}
			}
		});
    	return _View;
    }

    /**
     * Called from the timer thread, so the view change is posted to the UI thread; if the fragment
     * is no longer attached, getActivity is null and nothing happens.
     */
    private void HideCheckinDialog() {
		Activity activity = getActivity();
		if (activity == null)
			return;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				FrameLayout flo_checkin = (FrameLayout) _View.findViewById(R.id.flo_checkin);
				TextView txv_checkin_title = (TTFTextView) _View.findViewById(R.id.txv_checkin_title);
				TextView txv_checkin_info = (TTFTextView) _View.findViewById(R.id.txv_checkin_info);
				
				flo_checkin.setVisibility(View.GONE);
			}
		});
    }
    
    /**
     * State true shows the check-in title with the name followed by a newline, false shows the
     * checkout title; a tap on the banner or a five-second timer hides it.
     */
    private void ShowCheckinDialog(boolean State, String Name) {
    	try {
	    	FrameLayout flo_checkin = (FrameLayout) _View.findViewById(R.id.flo_checkin);
			TextView txv_checkin_title = (TTFTextView) _View.findViewById(R.id.txv_checkin_title);
			TextView txv_checkin_info = (TTFTextView) _View.findViewById(R.id.txv_checkin_info);
			
			if ( State == true) {
				txv_checkin_title.setText(R.string.event_profile_did_checkin);
				txv_checkin_info.setText(Name + "\n");
			} else {
				txv_checkin_title.setText(getResources().getString(R.string.event_profile_did_checkout));
				txv_checkin_info.setText(Name);
			}
			
			flo_checkin.setVisibility(View.VISIBLE);
			
			flo_checkin.setOnClickListener(new View.OnClickListener(){
				public void onClick(View arg0) {
					HideCheckinDialog();
				}
			});
		
			// The timer sleeps on its own thread so that the UI thread is not blocked; if
			// interrupted it logs and hides the banner at once.
			Thread background = new Thread(new Runnable() {
		         public void run() {
		    	     try {
		    	        Thread.sleep(5000);
		    	     } catch(InterruptedException e) {
		    	    	 CommonBase.DebugLog(null, e);
		    	     }
		    	     
		    	     HideCheckinDialog();
		         }
			});
			
			background.start();
    	} catch ( Exception ex ) {
    		CommonBase.DebugLog(null, ex);
    	}
	}
    
    /**
     * Same UI-thread hop and detached-fragment check as HideCheckinDialog, for the follow banner.
     */
    private void HideFollowDialog() {
		Activity activity = getActivity();
		if (activity == null)
			return;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				FrameLayout flo_follow = (FrameLayout) _View.findViewById(R.id.flo_follow);
				TextView txv_follow_title = (TTFTextView) _View.findViewById(R.id.txv_follow_title);
				TextView txv_follow_info = (TTFTextView) _View.findViewById(R.id.txv_follow_info);
				
				flo_follow.setVisibility(View.GONE);
			}
		});
    }
	
    /**
     * Follow true shows the follow title and alert, false the unfollow ones; the name argument is
     * not shown. The banner hides on a tap or after five seconds.
     */
    private void ShowFollowDialog(boolean Follow, String Name) {
    	try {
	    	FrameLayout flo_follow = (FrameLayout) _View.findViewById(R.id.flo_follow);
			TextView txv_follow_title = (TTFTextView) _View.findViewById(R.id.txv_follow_title);
			TextView txv_follow_info = (TTFTextView) _View.findViewById(R.id.txv_follow_info);
			
			if ( Follow == true) {
				txv_follow_title.setText(getResources().getString(R.string.profile_follow));
				txv_follow_info.setText(getResources().getString(R.string.profile_follow_alert));
			} else {
				txv_follow_title.setText(getResources().getString(R.string.profile_unfollow));
				txv_follow_info.setText(getResources().getString(R.string.profile_unfollow_alert));
			}
			
			flo_follow.setVisibility(View.VISIBLE);
			
			flo_follow.setOnClickListener(new View.OnClickListener(){
				public void onClick(View arg0) {
					HideFollowDialog();
				}
			});
		
			Thread background = new Thread(new Runnable() {
		         public void run() {
		    	     try {
		    	        Thread.sleep(5000);
		    	     } catch(InterruptedException e) {
		    	    	 CommonBase.DebugLog(null, e);
		    	     }
		    	     
		    	     HideFollowDialog();
		         }
			});
			
			background.start();
    	} catch ( Exception ex ) {
    		CommonBase.DebugLog(null, ex);
    	}
	}
    
	/**
	 * Replaces Events with a new list instead of clearing it, so the first load also works when
	 * Events was never created.
	 */
	@Override
	public void onFirstShow() {
		((SlidingWrapper)getActivity()).ShowProgressBar();
		CommonBase.Events = new ArrayList<Object>();
		_PoiCount = 0;
   		LoadMoreItems();
	}

	
	@Override
	public void onPause() {
		super.onPause();
		CommonBase.HandlePause(this);
	}
	
	@Override
	public ActionBarSettings GetActionBarSettings() {
		// Returns the settings at once; the subtitle is filled in later, because GetLocation(true)
		// runs on a worker thread and its result is handed to the UI thread through
		// ParamizedRunnable's Argument.
		ActionBarSettings settings = null;
		
		try {
					
			new Thread(new Runnable() {
		           @Override
		           public void run() {
		        	   try {
			               	Map loc = CommonBase.GetLocation(true);
			               	
			               	getActivity().runOnUiThread(new ParamizedRunnable(loc) {
			               		public void run() {
			               			try {
			               				String dispLocation = getResources().getString(R.string.nearby_current_position);
			               				Map prms = (Map) Argument;
			               				// A null location keeps the current-position text;
			               				// "hardware" also gives it, "homebase" gives the home city
			               				// text, and any other provider uses the "city" value if
			               				// there is one.
			               				if ( prms != null ) { 
			               					if ( prms.get("provider").toString().equals("hardware") ) {
			               						dispLocation = getResources().getString(R.string.nearby_current_position);
			               					} else if ( prms.get("provider").toString().equals("homebase") ) {
			               						dispLocation = getResources().getString(R.string.home_city);
			               					} else if ( prms.get("city") != null ) {
			               						dispLocation = prms.get("city").toString();
			               					}
			               				}
			               				
			               				// getClass() == compares the exact class, so a host that
			               				// subclasses SlidingWrapper gets no subtitle.
			               				if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class ) {
			               					((SlidingWrapper)getActivity()).SetSubTitle(dispLocation);
			               				}
			               			} catch ( Exception ee ) {
			               				CommonBase.DebugLog("PublicWall", ee);
			               			}
			               		}
			               	});
			           } catch ( Exception ex ) {
			        	   CommonBase.DebugLog("PublicWall", ex);
			           }
				  }
			}).start();
	
			settings = new ActionBarSettings(ActionBarSettings.ActionBarSetting.DEFAULT, getResources().getString(R.string.nearby_events));
			// Back mode comes from NotifyMe, which must run before this call to affect the left
			// button.
			if ( _BackMode ) {
				settings.LeftButton = ActionBarSettings.ActionBarButton.BACK;
			} else {
				settings.LeftButton = ActionBarSettings.ActionBarButton.SLIDEMENU;
			}
			
		} catch ( Exception ex ) {
			CommonBase.DebugLog("Events", ex);
			// The fallback has the same type and title but leaves LeftButton at its default.
			settings = new ActionBarSettings(ActionBarSettings.ActionBarSetting.DEFAULT, getResources().getString(R.string.nearby_events));
		}
		
		return settings;
	}
	
	/**
	 * Fetches one page of events in the background and appends it to the list on the UI thread.
	 */
	public class AsyncEventsLoader extends AsyncTask {
		
		@Override
		protected void onPreExecute() {
			// The flag is set here as well, so a task started directly, without LoadMoreItems,
			// still blocks scroll loads.
			_Loading = true;
			if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class ) {
				((SlidingWrapper)getActivity()).ShowActionBarProgressBar();
			}
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			ArrayList newItems = null;
			
			try {
				
				// An optional single Boolean true delays the fetch by 1000 ms; LoadMoreItems
				// executes with no arguments, so that path never waits.
				if ( params.length == 1 ) {
					if ((Boolean)params[0] == true) {
						Thread.sleep(1000);
					}
				}

				// This runs off the UI thread, while onShow reads the field on the UI thread.
				_LoadedLocation = CommonBase.GetLocation(true);
				if ( _LoadedLocation != null ) {
					
					Object[] getlocations = CommonBase.CurrentSync.GetEvents(_Search, _PoiCount);
					
					// Element 0 of the result is the number of items returned and element 1 is the
					// list. The offset moves forward by that count, so after a first call returns
					// 28 items the next call starts at 28. A zero or missing count keeps the
					// offset and returns null, which onPostExecute shows as the empty state on a
					// first page.
					if ( getlocations != null && getlocations.length > 0 && (Integer)getlocations[0] > 0) {
						newItems = (ArrayList) getlocations[1];
						_PoiCount = _PoiCount + (Integer)getlocations[0];
					} else {
						newItems = null;
					}
				} else {
					newItems = null;
					// The Integer -99 tells onPostExecute that there was no location, which is
					// different from null, meaning no rows or a failed fetch.
					return -99;
				}

			} catch (Exception ex ) {
				// If the fetch throws before newItems is set, null is returned and handled like an
				// empty page.
				Log.e("Nearox -> Contacts", "Error: "+ex.getMessage());
			}

			return newItems;
		}

		@Override
		protected void onPostExecute(Object result) {
			
			try {
				
				// Hides the action bar spinner in every branch, before the result is inspected.
				if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class
						&& getActivity() != null && getActivity().getClass() == SlidingWrapper.class) {
					((SlidingWrapper)getActivity()).HideActionBarProgressBar();
				}
				
				// Only an Integer equal to -99 takes this branch; an ArrayList result goes to the
				// last branch.
				if ( result != null && result.getClass().equals(Integer.class) && (Integer)result == -99 ) {

					CommonBase.DebugLog("Events", "AsyncItemsLoader Result is null");
					
					_Loading = false;
					// Homebase returns through onActivityResult with ACTION_HOMEBASE, which
					// reloads from offset 0 on RESULT_OK.
					if ( !waitingForHomebase ) {
						waitingForHomebase = true;
						Intent intent = new Intent(getActivity(), Homebase.class);
						startActivityForResult(intent, ACTION_HOMEBASE);
					}
					
				} else if ( result == null ) {
					// A null first page replaces Events with a new empty list and shows the empty
					// placeholder. A later page that is empty or failed keeps the rows shown.
					// Either way the pull-to-refresh ends.
					if ( _PoiCount == 0 ) {
						CommonBase.Events = new ArrayList<Object>();
						_Adapter.addList(CommonBase.Events);
						_Adapter.notifyDataSetChanged();
						((FrameLayout)_View.findViewById(R.id.flo_empty)).setVisibility(View.VISIBLE);
					}
					list_pull.onRefreshComplete();
					((SlidingWrapper)getActivity()).HideActionBarProgressBar();
					((SlidingWrapper)getActivity()).HideProgressBar();
					_Loading = false;

				} else {																
																		
					// Events is created if it is missing, because addList appends to it.
					CommonBase.DebugLog("Events", "AsyncItemsLoader Result is not null");
					if (CommonBase.Events == null) {
						CommonBase.Events = new ArrayList<Object>();
					}
	
					((FrameLayout)_View.findViewById(R.id.flo_empty)).setVisibility(View.GONE);
					// addList appends the page after the rows already in the list, so pages build
					// up in request order; after a reset the list is empty and the page becomes
					// the whole list.
					_Adapter.addList((ArrayList)result);
					_Adapter.notifyDataSetChanged();
					list_pull.onRefreshComplete();
					((SlidingWrapper)getActivity()).HideActionBarProgressBar();
					((SlidingWrapper)getActivity()).HideProgressBar();
					_Loading = false;
			
				}
			} catch ( Exception ex ) {
				CommonBase.DebugLog("Events", ex);
			}
		}
	}
	
	/**
	 * Same flow as AsyncEventsLoader, but the page comes from GetLocations with the same search
	 * and offset.
	 */
	public class AsyncLocationsLoader extends AsyncTask {
		
		@Override
		protected void onPreExecute() {
			_Loading = true;
			if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class ) {
				((SlidingWrapper)getActivity()).ShowActionBarProgressBar();
			}
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			ArrayList newItems = null;
			
			try {
				
				if ( params.length == 1 ) {
					if ((Boolean)params[0] == true) {
						Thread.sleep(1000);
					}
				}

				// Read on the background thread for onShow's later comparison, as in the events
				// loader.
				_LoadedLocation = CommonBase.GetLocation(true);
				if ( _LoadedLocation != null ) {
		
					Object[] getlocations = CommonBase.CurrentSync.GetLocations(_Search, _PoiCount);
					
					if ( getlocations != null && getlocations.length > 0 && (Integer)getlocations[0] > 0) {
						newItems = (ArrayList) getlocations[1];
						_PoiCount = _PoiCount + (Integer)getlocations[0];
					} else {
						newItems = null;
					}
				} else {
					newItems = null;
					// Same -99 marker for a missing location as in the events loader.
					return -99;
				}

			} catch (Exception ex ) {
				Log.e("Nearox -> Contacts", "Error: "+ex.getMessage());
			}

			return newItems;
		}

		@Override
		protected void onPostExecute(Object result) {
			
			try {
				
				if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class
						&& getActivity() != null && getActivity().getClass() == SlidingWrapper.class) {
					((SlidingWrapper)getActivity()).HideActionBarProgressBar();
				}
				
				// Missing-location branch: clears the flag and starts Homebase unless it was
				// already started.
				if ( result != null && result.getClass().equals(Integer.class) && (Integer)result == -99 ) {

					CommonBase.DebugLog("Events", "AsyncItemsLoader Result is null");
					
					_Loading = false;
					if ( !waitingForHomebase ) {
						waitingForHomebase = true;
						Intent intent = new Intent(getActivity(), Homebase.class);
						startActivityForResult(intent, ACTION_HOMEBASE);
					}
					
				} else if ( result == null ) {
					// As in the events loader, an empty first page puts a new empty list in
					// CommonBase.Events and shows the placeholder.
					if ( _PoiCount == 0 ) {
						CommonBase.Events = new ArrayList<Object>();
						_Adapter.addList(CommonBase.Events);
						_Adapter.notifyDataSetChanged();
						((FrameLayout)_View.findViewById(R.id.flo_empty)).setVisibility(View.VISIBLE);
					}
					list_pull.onRefreshComplete();
					((SlidingWrapper)getActivity()).HideActionBarProgressBar();
					((SlidingWrapper)getActivity()).HideProgressBar();
					_Loading = false;

				} else {																
																		
					CommonBase.DebugLog("Events", "AsyncItemsLoader Result is not null");
					if (CommonBase.Events == null) {
						CommonBase.Events = new ArrayList<Object>();
					}
	
					((FrameLayout)_View.findViewById(R.id.flo_empty)).setVisibility(View.GONE);
					// The page goes through addList, which in this mode appends to
					// CommonBase.Locations.
					_Adapter.addList((ArrayList)result);
					_Adapter.notifyDataSetChanged();
					list_pull.onRefreshComplete();
					((SlidingWrapper)getActivity()).HideActionBarProgressBar();
					((SlidingWrapper)getActivity()).HideProgressBar();
					_Loading = false;
			
				}
			} catch ( Exception ex ) {
				CommonBase.DebugLog("Events", ex);
			}
		}
	}
		
	/**
	 * Runs a search when the keyboard's search action is pressed in the search box.
	 */
	class SearchOnEditorActionListener implements TextView.OnEditorActionListener {
		
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		     boolean handled = false;
		     // Other IME actions return false, so the system handles them as usual.
		     if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		    	((SlidingWrapper)getActivity()).ShowProgressBar();
		    	TTFEditText searchBox = (TTFEditText) _View.findViewById(R.id.txt_search);
		    	String search = searchBox.getText().toString();
		    	// An empty box keeps the previous _Search and rows and only hides the progress
		    	// bar; a non-empty term replaces the filter and reloads from offset 0.
		    	if ( search.length() > 0 ) {
		    		_Search = search;
		    		CommonBase.Events.clear();
		    		_PoiCount = 0;
		    		LoadMoreItems();
		    	} else {
		    		((SlidingWrapper)getActivity()).HideProgressBar();
		    	}
			    // The keyboard is hidden after every search action, whether or not a search
			    // started.
			    InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			    handled = true;
			    
		     }
		     return handled;
		}
	}
	
	/**
	 * Turns the elements of CommonBase.Events into rows of three kinds: items, separators and
	 * banners, with view holders cached in the row tags.
	 */
	public class ListAdapter extends BaseAdapter {

		private static final int TYPE_ITEM = 0;
		private static final int TYPE_BANNER = 1;
		
		public int pageSize = 28;
		public static final int ACTIVITY_CREATE = 10;
		private Context mContext;
		private Activity activity;
		private static final int TYPE_SEPARATOR = 2;
	    /**
	     * Evaluates to 3; getViewTypeCount returns it, and ListView needs every type returned by
	     * getItemViewType to lie from 0 up to this count minus one.
	     */
	    private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

	    @Override
	    public int getItemViewType(int position) {
        	// The view type comes from the exact runtime class of the element: String gives a
        	// separator, HashMap gives a banner, and FenvebexCustomer gives an item. Any other
        	// class, including a subclass of HashMap, falls back to 0, which is TYPE_ITEM.
        	int result = 0;
        	
    		if ( CommonBase.Events.get(position).getClass().equals(String.class) ) {
				result = TYPE_SEPARATOR;
			} else if ( CommonBase.Events.get(position).getClass().equals(HashMap.class) ) {
				result = TYPE_BANNER;
			} else if ( CommonBase.Events.get(position).getClass().equals(FenvebexCustomer.class) ) {
				result = TYPE_ITEM;
			}
        	
    		return result;
	    }     

		public ListAdapter(Activity activity, Context context) {
			mContext = context;
			this.activity = activity;
		}

		@Override
		public int getCount() {
            // The row count is always the size of CommonBase.Events.
            return CommonBase.Events.size();
		}

		@Override
		public Object getItem(int location) {
			// Returns the position itself rather than the element; getView reads the element from
			// the shared list instead.
			return location;
		}

		@Override
		public long getItemId(int location) {
			return location;
		}
		
		public void addList(ArrayList newlist) {
			
			// A null list appends nothing but still notifies, so the ListView redraws.
			if ( newlist != null ) {
				if ( _MODE == MODE_EVENTS )
					CommonBase.Events.addAll(CommonBase.Events.size(), newlist);
				else
					CommonBase.Locations.addAll(CommonBase.Events.size(), newlist);
			}
			
			// Callers also call notifyDataSetChanged after this, so the ListView is notified
			// twice.
			super.notifyDataSetChanged();
		}
		
	    @Override
	    public int getViewTypeCount() {
	        return TYPE_MAX_COUNT;
	    }
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			// The inflater comes from the activity passed to the constructor, not from mContext.
			LayoutInflater inflator = activity.getLayoutInflater();
			View row = convertView;
			
			// Because getViewTypeCount is set, a recycled convertView always comes from a row of
			// the same type, so the holder in its tag matches the layout.
			int type = getItemViewType(position);
			
			try {
			
				PoiListViewHolder holder;
				// A new row inflates the layout for its type and caches its child views in a
				// PoiListViewHolder kept in the row's tag.
				if (row == null) {
					holder = new PoiListViewHolder(mContext);
					
					switch ( type ) {
						case TYPE_ITEM: {
							row = inflator.inflate(R.layout.poilistitem, null);
							
							holder.frame = (FrameLayout) row.findViewById(R.id.flo_poi);
							holder.imgImage = (ImageView) row.findViewById(R.id.imv_image);
							holder.txvName = (TTFTextView) row.findViewById(R.id.txv_name);
							holder.txvHeader = (TTFTextView) row.findViewById(R.id.txv_header);
							holder.txvInfo = (TTFTextView) row.findViewById(R.id.txv_info);
							holder.txvCheckState = (TTFTextView) row.findViewById(R.id.txv_checkstate);
							holder.txvFollowState = (TTFTextView) row.findViewById(R.id.txv_followstate);
							holder.TYPE = type;
							holder.floButtons =(FrameLayout) row.findViewById(R.id.flo_buttons);
							holder.floPremium =(FrameLayout) row.findViewById(R.id.flo_premium);
							holder.imgCheckState = (ImageView) row.findViewById(R.id.imv_checkstate);
							// The state buttons carry the holder, so their click handlers can pass
							// it to AsyncCheckin and AsyncFollow.
							holder.imgCheckState.setTag(holder);
							holder.imgFollowState = (ImageView) row.findViewById(R.id.imv_followstate);
							holder.imgFollowState.setTag(holder);
							
							row.setTag(holder);
							row.setClickable(true);
							break;
						}
						case TYPE_SEPARATOR: {
							row = inflator.inflate(R.layout.infolistitem, null);
							holder.txvName = (TTFTextView) row.findViewById(R.id.conversationdate);
							holder.TYPE = type;
							row.setTag(holder);
							break;
						}
						case TYPE_BANNER: {
							row = inflator.inflate(R.layout.bannerrow, null);
							
							holder.imgBannerImage = (ImageView) row.findViewById(R.id.bannerimage);
							row.setTag(holder);
							break;
						}
						
					}
				} else {
				
					// A recycled row is cleared first, with tags, cached drawings, texts and the
					// premium frame reset and the placeholder image set, so the old row's data
					// does not show while the new data binds.
					holder = (PoiListViewHolder) row.getTag();

					if (holder.frame != null)
						holder.frame.setTag(null);
					
					if (holder.imgBannerImage != null)
						holder.imgBannerImage.destroyDrawingCache();
					
					if (holder.imgFollowState != null)
						holder.imgFollowState.destroyDrawingCache();
					
					if (holder.imgCheckState != null)
						holder.imgCheckState.destroyDrawingCache();
					
					if (holder.imgBannerImage != null)
						holder.imgBannerImage.setTag(null);
					
					if (holder.imgFollowState != null)
						holder.imgFollowState.setTag(null);
					
					if (holder.imgCheckState != null)
						holder.imgCheckState.setTag(null);
					
					if (holder.imgImage != null)
						holder.imgImage.setTag(null);
					
					if (holder.imgImage != null)
						holder.imgImage.destroyDrawingCache();
					
					if (holder.txvHeader != null)
						holder.txvHeader.setText(null);
					
					if (holder.txvName != null)
						holder.txvName.setText(null);
					
					if (holder.txvInfo != null)
						holder.txvInfo.setText(null);
					
					if (holder.txvCheckState != null)
						holder.txvCheckState.setText(null);
					
					if (holder.txvFollowState != null)
						holder.txvFollowState.setText(null);
					
					if (holder.floPremium != null)
						holder.floPremium.setVisibility(View.GONE);
					
					if (holder.imgImage != null) {
						holder.imgImage.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.noimage_event));
					}
				}
	
				if ( type == TYPE_ITEM ) {
					
					// Items come from Events in events mode and from Locations otherwise, at the
					// same position.
					final FenvebexCustomer poi;
					if ( _MODE == MODE_EVENTS )
						poi = (FenvebexCustomer) CommonBase.Events.get(position);
					else
						poi = (FenvebexCustomer) CommonBase.Locations.get(position);
		
					// Stored so that a click can send the position as the "position" extra.
					holder.lastPosition = position;
					
					holder.frame.setClickable(true);
					// The listener reads the holder from the clicked view's tag and opens
					// ProfileHost with the poi, its identifier and nickname, and the reference
					// "PublicWall".
					holder.frame.setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg0) {
							try {
								PoiListViewHolder holder = (PoiListViewHolder) arg0.getTag();
								FenvebexCustomer poi = holder.poi;
								
								Intent profile = new Intent(getActivity(), ProfileHost.class);
								profile.putExtra("REFERENCE", "PublicWall");
								profile.putExtra("profileId", poi.identifier);
								profile.putExtra("profileNick", poi.nickname);
								profile.putExtra("profilePayloads", "");
								profile.putExtra("position", String.valueOf(holder.lastPosition));
								profile.putExtra("source", "events");
								profile.putExtra("FenvebexCustomer", poi);
								startActivity(profile);
							} catch (Exception ex ) {
								CommonBase.DebugLog("Events", ex);
							}
						}
					});
					
					holder.poi = poi;
					holder.imgImage.setTag(poi.identifier);
					holder.Id = poi.identifier;
					
					String nickname = poi.nickname;
					holder.txvName.setText(nickname);
					holder.txvName.setTypeface(null, Typeface.BOLD);
					
					// checkedInUsers is a comma-separated list of ids; wrapping both sides in
					// commas matches whole ids only. For example, with "12,345" and id "34",
					// ",12,345," does not contain ",34,", but id "345" does match.
					if (("," + poi.checkedInUsers + ",").contains("," + CommonBase.MyProfile.identifier + ",") ) {
						holder.imgCheckState.setImageResource(R.drawable.button_checkin_active);
						holder.txvCheckState.setText(R.string.event_profile_checkout);
					} else {
						holder.imgCheckState.setImageResource(R.drawable.button_checkin);
						holder.txvCheckState.setText(R.string.profile_checkin);
					}
					
					// Any occurrence of "follow" in flagstatus counts as followed.
					if (poi.flagstatus.contains("follow") ) {
						holder.imgFollowState.setImageResource(R.drawable.button_follow_active);
						holder.txvFollowState.setText(R.string.profile_unfollow);
					} else {
						holder.imgFollowState.setImageResource(R.drawable.button_follow);
						holder.txvFollowState.setText(R.string.profile_follow);
					}
					
					// The event time in birthday is UTC, as for the check-in, and is shown in the
					// device time zone with the locale's short time format.
					SimpleDateFormat inputFormater = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss" );
					inputFormater.setTimeZone(TimeZone.getTimeZone("UTC"));
					SimpleDateFormat outputFormater = new SimpleDateFormat( "HH:mm" );
					outputFormater.setTimeZone(TimeZone.getDefault());
			        
					Date evDate = inputFormater.parse(poi.birthday);
					DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
	            	String outp = df.format(evDate);

	            	// The distance in the header runs from the current location,
	            	// GetLocation(false), to the poi's coordinates; a bad number throws and the
	            	// row stays partly bound.
	            	double lat = Double.parseDouble(poi.geo_lat);
	
		        	double lng = Double.parseDouble(poi.geo_lng);
		
					Location destloc = new Location("reverseGeocoded");
					destloc.setLatitude(lat);
					destloc.setLongitude(lng);
					
					HashMap<String, String> currentLocation = CommonBase.GetLocation(false);
    				float dist = (float) MyLocationManager.GetDistance(Double.parseDouble(currentLocation.get("geo_lat")),
											    				Double.parseDouble(currentLocation.get("geo_lng")), 
											    				lat, 
											    				lng);
						
	        		
		    		String distStr = CommonBase.GetCountryDistance(dist + "");
		    		// Locations show the category name if found, then the distance, plus street
		    		// and city; events show the event time and distance, plus location name,
		    		// street and city.
		    		if ( _MODE == MODE_LOCATIONS ) {
		    			HashMap<String, Object> cat = CommonBase.CurrentSync.GetCategory(poi.category_id);
		    			if (cat != null) {
		    				holder.txvHeader.setText(cat.get("name").toString() + "\n" + distStr);
		    			} else {
		    				holder.txvHeader.setText(distStr);
		    			}
		    			
		    			String info = poi.street + "\n" + poi.city;
		    			holder.txvInfo.setText(info);
		    		} else {
		    			holder.txvHeader.setText(outp + "\n" + distStr);
		    			String info = poi.locationName + "\n" + poi.street + "\n" + poi.city;
		    			holder.txvInfo.setText(info);
		    		}
		    		
		    		// The holder is put back on each button on every bind, because recycling set
		    		// the tags to null.
		    		holder.imgCheckState.setTag(holder);
					holder.imgCheckState.setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg0) {
							AsyncCheckin taska = new AsyncCheckin();
							taska.execute(arg0.getTag());
						}
					});
					
					holder.imgFollowState.setTag(holder);
					holder.imgFollowState.setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg0) {
							AsyncFollow taska = new AsyncFollow();
							taska.execute(arg0.getTag());
						}
					});
					
					// Premium "1" shows the premium frame and moves the buttons down: with density
					// 2 the top margin is round(15 * 2) = 30 px, and with density 1 or less it is
					// 20. Other levels use round(-5 * density), for example -10 at density 2, or
					// -5.
					if ( poi.premiumLevel.equals("1") ) {
						holder.floPremium.setVisibility(View.VISIBLE);
						FrameLayout.LayoutParams llp = (android.widget.FrameLayout.LayoutParams) holder.floButtons.getLayoutParams();
						llp.topMargin = CommonBase.DevicePixelDensity > 1.0f ? Math.round(15f * CommonBase.DevicePixelDensity) : 20;
						holder.floButtons.setLayoutParams(llp);
					} else {
						holder.floPremium.setVisibility(View.GONE);
						FrameLayout.LayoutParams llp = (android.widget.FrameLayout.LayoutParams) holder.floButtons.getLayoutParams();
						llp.topMargin = CommonBase.DevicePixelDensity > 1.0f ? Math.round(-5f * CommonBase.DevicePixelDensity) : -5;
					}
	
					// The thumbnail is loaded into imgImage, whose tag was set to the poi
					// identifier above.
					CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(poi.identifier, poi.payload, 0, "imagethumb"), holder.imgImage);
					
	        		row.setTag(holder);
				} else if (type == TYPE_SEPARATOR) {
					
					// An empty click listener makes the separator clickable, so taps on it do
					// nothing.
					row.setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg0) {

						}
					});

					// A separator's text is the String element itself.
					String nextItem = CommonBase.Events.get(position).toString();
					holder.txvName.setText(nextItem);
					row.setTag(holder);
					
				} else if ( type == TYPE_BANNER ) {
					// Banner rows are handed to the banner manager with the EVENT origin on every
					// bind.
					CommonBase.BannerManager.AttachBannerView(holder.imgBannerImage, NearoxBannerManager.ProximityOrigin.EVENT);
					
					row.setTag(holder);
				}
				
			} catch (Exception ex ) {
				// Any binding error is logged and the row is returned as far as it was bound.
				CommonBase.DebugLog(null, ex);
			}
    		return row;
		}
	} 
	
	/**
	 * Toggles check-in for the holder's poi on the server and updates the row's button and the
	 * banner.
	 */
	public class AsyncCheckin extends AsyncTask {
		
		/**
		 * Set in doInBackground and read in onPostExecute, so each task handles exactly one row.
		 */
		PoiListViewHolder _Ev = null;
		
		@Override
		protected void onPreExecute() {
			((SlidingWrapper)getActivity()).ShowProgressBar();
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			Integer result = null;
			
			try {
				_Ev = (PoiListViewHolder) params[0];
				// The UTC time in birthday is formatted again as "yyyy-MM-dd HH:mm:ss" in the
				// device's default time zone, because outputFormater has no zone set, and sent
				// with the check call.
				SimpleDateFormat inputFormater = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss" );
				SimpleDateFormat outputFormater = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
				inputFormater.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date evDate = inputFormater.parse(_Ev.poi.birthday);
				evDate.getTime();
				String locationDate = outputFormater.format(evDate);
				// Uses the same whole-id match as getView: a user already checked in is checked
				// out (result 1), otherwise checked in (result 2).
				if (("," + _Ev.poi.checkedInUsers + ",").contains("," + CommonBase.MyProfile.identifier + ",")) {
					NearoxApi.CheckLocation(_Ev.Id,"checkout",locationDate);
					// The profile is read again after the call, so checkedInUsers holds the
					// server's list for the next toggle and for the next bind.
					ArrayList profile = NearoxApi.Profile(_Ev.Id);
					_Ev.poi.checkedInUsers = ((HashMap) profile.get(0)).get("checkedInUsers").toString();
					result = 1;
				} else {
					NearoxApi.CheckLocation(_Ev.Id,"checkin",locationDate);
					ArrayList profile = NearoxApi.Profile(_Ev.Id);
					_Ev.poi.checkedInUsers = ((HashMap) profile.get(0)).get("checkedInUsers").toString();
					result = 2;
				}

			} catch (Exception ex) {
				Log.e("Nearox -> Community", "Error: "+ex.getMessage());
			}
	
			// On an exception the result stays null.
			return result;
		}

		@Override
		protected void onPostExecute(Object result) {

			try {
				((SlidingWrapper)getActivity()).HideProgressBar();
				// 1 means checked out, so the plain check-in button returns; any other Integer
				// shows the active state and a banner with name, street and city.
				if ((Integer) result == 1) {
					_Ev.imgCheckState.setImageResource(R.drawable.button_checkin);
					_Ev.txvCheckState.setText(R.string.profile_checkin);
					ShowCheckinDialog(false, _Ev.poi.nickname);
				} else {
					_Ev.imgCheckState.setImageResource(R.drawable.button_checkin_active);
					_Ev.txvCheckState.setText(R.string.event_profile_checkout);
					ShowCheckinDialog(true, _Ev.poi.nickname + " " + _Ev.poi.street + "\n" + _Ev.poi.city);
				}
			} catch ( Exception ex ) {
				CommonBase.DebugLog(null, ex);
			}
		}
	}
	
	/**
	 * Toggles the follow flag for the holder's poi on the server and in the poi's local
	 * flagstatus.
	 */
	public class AsyncFollow extends AsyncTask {
		
		/**
		 * The holder, kept between doInBackground and onPostExecute.
		 */
		PoiListViewHolder _Poi = null;
		
		@Override
		protected void onPreExecute() {
			((SlidingWrapper)getActivity()).ShowProgressBar();
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			Integer result = null;
			try {
				_Poi = (PoiListViewHolder) params[0];
				// Unfollow removes every "follow" from flagstatus and follow appends ",follow".
				// For example, "" becomes ",follow" after a follow, then "," after an unfollow.
				if (_Poi.poi.flagstatus.contains("follow")) {
					NearoxApi.DeleteFlagProfile(_Poi.Id, "follow");
					String newFlags = _Poi.poi.flagstatus.replace("follow", "");
					_Poi.poi.flagstatus = newFlags;
					result = 1;
				} else {
					NearoxApi.FlagProfile(_Poi.Id,"follow",null);
					String newFlags = _Poi.poi.flagstatus;
					newFlags += "," + "follow";
					_Poi.poi.flagstatus = newFlags;
					result = 2;
				}
			} catch (Exception ex) {
				Log.e("Nearox -> Community", "Error: "+ex.getMessage());
			}
	
			return result;
		}

		@Override
		protected void onPostExecute(Object result) {

			try {
				((SlidingWrapper)getActivity()).HideProgressBar();
				// 1 means unfollowed and restores the plain follow button; any other Integer shows
				// the active follow state.
				if ((Integer) result == 1) {
					_Poi.imgFollowState.setImageResource(R.drawable.button_follow);
					_Poi.txvFollowState.setText(R.string.profile_follow);
					ShowFollowDialog(false, _Poi.poi.nickname);
				} else {
					_Poi.imgFollowState.setImageResource(R.drawable.button_follow_active);
					_Poi.txvFollowState.setText(R.string.profile_unfollow);
					ShowFollowDialog(true, _Poi.poi.nickname);
				}
			} catch ( Exception ex ) {
				CommonBase.DebugLog(null, ex);
			}
		}
	}
	
}
