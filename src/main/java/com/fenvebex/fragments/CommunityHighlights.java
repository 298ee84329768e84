/*
 * Shows a pull-to-refresh grid of profiles in two modes, highlights and ranking, switched by two
 * tabs. Every load goes through LoadMoreItems, which uses the loading flag to start at most one
 * AsyncGridItemLoader at a time. The loader gets a location and asks CommonBase.CurrentSync to
 * fill the shared CommonBase list for the current mode; onPostExecute stores that list and
 * refreshes the adapter. Loads are started by the first show, a tab switch, pull-to-refresh,
 * scrolling near the end, the filter and Homebase results, and a change of location provider found
 * in onShow. When no location is available, the Homebase screen is started for a result.
 */
package com.fenvebex.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.fenvebex.activities.Homebase;
import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.ProfileListObject;
import com.fenvebex.controls.ProximityGridAdapter;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.util.HashMap;
import java.util.Map;

public class CommunityHighlights extends BaseFragment {
    /**
     * Request codes for startActivityForResult, compared in onActivityResult.
     */
    private final static int ACTION_FILTER = 1;
    private final static int ACTION_HOMEBASE = 2;
    
    private final static int INTENT_DEMO_PROFILE = 5;
    
    /**
     * The mode picks the shared list, the request kind passed to FillProfilesList, and the
     * adapter's last argument (4 for ranking, 3 for highlights).
     */
    private final static int MODE_HIGHLIGHTS = 1;
    private final static int MODE_RANKME = 2;

	private static int ROWHEIGHT = 120;

	private PullToRefreshListView list_pull;
	private ListView list_main;
	private View _View;
	private ProximityGridAdapter userAdapter;
	/**
	 * True from LoadMoreItems until onPostExecute finishes, so loads never overlap.
	 */
	private boolean loading = false;
	/**
	 * A reset asked for during a load; onPostExecute discards that load's result and starts the
	 * reset.
	 */
	private boolean _ResetPending = false;
	/**
	 * While true, LoadMoreItems starts nothing; pull-to-refresh and onShow clear it.
	 */
	private boolean _NoMoreItems = false;
	private ProgressDialog _GPSDialog = null;
	private boolean _Paused = false;
	/**
	 * The location used by the last load; onShow compares its "provider" entry with the current
	 * one.
	 */
	private Map _LoadedLocation = null;
	/**
	 * Status texts, fetched once and then reused by GetStatusText and the loader.
	 */
	private HashMap<String, String> _Statuse = null;
	/**
	 * Only ever set to true here, so a later missing location does not start Homebase again.
	 */
	private boolean waitingForHomebase = false;
	private int ProfileCount = 0;
	private int _Mode = MODE_HIGHLIGHTS;
	
	/**
	 * A non-null value switches the action bar to the back style.
	 */
	private String _ActivityReference = null;
	
	@Override
	public void NotifyMe(int key, Bundle value) {
		try {
			// Only reference updates that carry a REFERENCE key are handled; the action bar is
			// refreshed only when the host is exactly SlidingWrapper, not a subclass.
			if (key == CommonBase.ACTION_REFERENCE_UPDATE) {
				if (value.containsKey("REFERENCE")) {
					_ActivityReference = value.getString("REFERENCE");
					if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class) {
						((SlidingWrapper)getActivity()).UpdateActionBar(GetActionBarSettings());
					}
				}
			}
		} catch (Exception e) {
			CommonBase.DebugLog("MyProfilePositions", e);
		}
	}

	/**
	 * Returns null when the id is unknown or the dictionary cannot be loaded.
	 */
	private String GetStatusText(String StatusID) {
		String text = null;
		try {
            if (_Statuse == null) {
                _Statuse = CommonBase.CurrentSync.GetStatusDictionary();
            }

            text = _Statuse.get(StatusID);
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
		return text;
	}

	/**
	 * Setting loading before execute makes repeated scroll callbacks drop their requests until
	 * onPostExecute clears it. A reset asked for meanwhile runs when the running load ends.
	 */
	private void LoadMoreItems(boolean Reset) {
		try {
			if (loading && Reset) {
				_ResetPending = true;
			}
			// A non-reset request made during a load is dropped, not queued.
			if (loading == false && _NoMoreItems == false) {
				loading = true;
				
				CommonBase.DebugLog("Nearox -> CommunityHighlights", "LoadMoreItems");
			    
				AsyncGridItemLoader loader = new AsyncGridItemLoader();
				// Reset becomes params[0] in doInBackground.
				loader.execute(Reset);
			}
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
	}

	@Override
	public void onActivityResult(int request, int result, Intent data) {
		if (request == ACTION_FILTER) {
			try {
				// After the filter screen, the adapter is rebuilt and the current mode's list is
				// cleared before a full reload.
				userAdapter = new ProximityGridAdapter(getActivity(), _View.getContext(), CommonBase.ProximityRowHeight, CommonBase.ProximityColumnCount, _Mode == MODE_RANKME ? 4 : 3);
				
	            // The pull list is reused; only its adapter is replaced, which drops the rows
	            // shown before.
	            list_pull.setShowIndicator(false);
	            list_main = list_pull.getRefreshableView();
	            list_main.setAdapter(userAdapter);
	            
	            // Only the current mode's shared list is emptied, so the reload starts from
	            // scratch.
	            if (_Mode == MODE_RANKME) {
	                CommonBase.RankMeRankingData = new ProfileListObject();
	            } else {
	                CommonBase.HighlightData = new ProfileListObject();
	            }
                LoadMoreItems(true);
			} catch (Exception e) {
				CommonBase.DebugLog(null, e);
			}
		} else if (request == ACTION_HOMEBASE) {
			// coming back from homebase
			if (result == Activity.RESULT_OK) {
				// The visitor list is cleared and reloaded only on RESULT_OK; any other result
				// leaves the grid as it was.
				CommonBase.VisitorData = new ProfileListObject();
				LoadMoreItems(true);
			} 
		} 
	}
	
    /**
     * Replaces the adapter for the current mode, with 4 for ranking and 3 for highlights as the
     * last argument.
     */
    private void ResetAdapter()
    {
        try {
            if (_Mode == MODE_RANKME) {
                userAdapter = new ProximityGridAdapter(getActivity(), _View.getContext(), CommonBase.ProximityRowHeight, CommonBase.ProximityColumnCount, 4);
            } else {
                userAdapter = new ProximityGridAdapter(getActivity(), _View.getContext(), CommonBase.ProximityRowHeight, CommonBase.ProximityColumnCount, 3);
            }
            list_main.setAdapter(userAdapter);
        } catch (Exception e) {
            CommonBase.DebugLog("CommunityHights", e);
        }
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_View = inflater.inflate(R.layout.communityhighlights, container, false);

		try {
			// The fragment starts in highlights mode, hence the 3.
			userAdapter = new ProximityGridAdapter(getActivity(), _View.getContext(), CommonBase.ProximityRowHeight, CommonBase.ProximityColumnCount, 3);

			list_pull = (PullToRefreshListView) _View.findViewById(R.id.profileslistview);
			list_pull.setShowIndicator(false);
			list_main = list_pull.getRefreshableView();
			list_main.setAdapter(userAdapter);
			
			FrameLayout flo_goto_rankme = (FrameLayout)_View.findViewById(R.id.flo_goto_rankme);
			flo_goto_rankme.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					TextView txv_goto_rankme = (TextView)_View.findViewById(R.id.txv_goto_rankme);
					TextView txv_goto_highlights = (TextView)_View.findViewById(R.id.txv_goto_highlights);
					txv_goto_rankme.setTypeface(null, Typeface.BOLD);
					txv_goto_highlights.setTypeface(null, Typeface.NORMAL);
					txv_goto_rankme.setBackgroundResource(R.drawable.bubble);
					txv_goto_highlights.setBackgroundResource(0);
					
					// Tapping the tab that is already active only restyles the labels; no reload
					// happens.
					if (_Mode != MODE_RANKME) {
						_Mode = MODE_RANKME;
						ResetAdapter();
						LoadMoreItems(true);
					}
				}
			});
			
			FrameLayout flo_goto_highlights = (FrameLayout)_View.findViewById(R.id.flo_goto_highlights);
			flo_goto_highlights.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					TextView txv_goto_highlights = (TextView)_View.findViewById(R.id.txv_goto_highlights);
					TextView txv_goto_rankme = (TextView)_View.findViewById(R.id.txv_goto_rankme);
					txv_goto_rankme.setTypeface(null, Typeface.NORMAL);
					txv_goto_highlights.setTypeface(null, Typeface.BOLD);
					txv_goto_rankme.setBackgroundResource(0);
					txv_goto_highlights.setBackgroundResource(R.drawable.bubble);
					
					if (_Mode != MODE_HIGHLIGHTS) {
						_Mode = MODE_HIGHLIGHTS;
						ResetAdapter();
						LoadMoreItems(true);
					}
				}
			});
			
			list_pull.setOnRefreshListener(new OnRefreshListener() {
				@Override
				public void onRefresh(PullToRefreshBase refreshView) {
					// Clearing _NoMoreItems keeps an earlier end of list from blocking the
					// refresh.
					_NoMoreItems = false;
					CommonBase.HighlightData = new ProfileListObject();
					LoadMoreItems(true);
				}
			});

			list_main.setOnScrollListener(new OnScrollListener() {
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// Example: first 10, visible 6, total 17 gives 16 >= 16 and 17 >= 7, so a page
					// is loaded; lists with fewer than 7 items never load more by scrolling.
					boolean loadNextSet = (firstVisibleItem + visibleItemCount >= (totalItemCount - 1)) && (totalItemCount >= 7);
					
					if (loadNextSet && loading == false) {
						LoadMoreItems(false);
					}		
				}
	
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}
			});
        } catch (Exception e) {
			CommonBase.DebugLog("CommunityHighlights", e);
		}

		return _View;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onShow() {
		try {
			// check if we have to reload the highlights
			Map current = CommonBase.GetLocation(false);
			// Reloads when the first location arrives or the provider has changed; a null current
			// location or the same provider keeps the grid.
			if (current != null && (_LoadedLocation == null || current.get("provider").toString().equals(_LoadedLocation.get("provider").toString()) == false)) {
				_NoMoreItems = false;
				CommonBase.HighlightData = new ProfileListObject();
				LoadMoreItems(true);
			}
		} catch (Exception e) {
			CommonBase.DebugLog("CommunityHighlights", e);
		}
	}

	@Override
	public void onHide() {
	}

	@Override 
	public void onFirstShow() {
		// The first display always loads with a reset.
		LoadMoreItems(true);
	}
    
	@Override
	public ActionBarSettings GetActionBarSettings() {
		// Without a reference the default bar is shown; with one, the back style.
		if (_ActivityReference == null) {
			return new ActionBarSettings(ActionBarSettings.ActionBarSetting.DEFAULT, getActivity().getResources().getString(R.string.user_highlights_title));
		} else {
			return new ActionBarSettings(ActionBarSettings.ActionBarSetting.BACK, getActivity().getResources().getString(R.string.user_highlights_title));
		}
	}
	
    /**
     * The result is a ProfileListObject on success, -99 when there is no location, and true after
     * an exception; onPostExecute branches on these.
     */
    public class AsyncGridItemLoader extends AsyncTask <Object, Integer, Object>
    {
    	@Override
    	protected Object doInBackground(Object... params) {
    		// Runs on a background thread, but writes _Statuse and _LoadedLocation, which the UI
    		// thread also reads.
    		try {
                // load all status texts
                if (_Statuse == null) {
                    _Statuse = CommonBase.CurrentSync.GetStatusDictionary();
                }

    			// load highlights or ranking
				_LoadedLocation = CommonBase.GetLocation(true);
				if (_LoadedLocation == null) {
					// -99 marks a missing location; onPostExecute checks for this value.
					return -99;
				} else {
					boolean reset = false;
					// With no arguments, the load defaults to no reset.
					if (params.length > 0) {
						reset = (Boolean)params[0];
					}
					
                    if (_Mode == MODE_RANKME) {
                        // The page size is eight rows of columns; for example, 3 columns ask for
                        // 24 profiles.
                        return CommonBase.CurrentSync.FillProfilesList(reset, Math.round(CommonBase.ProximityColumnCount * 8), "rankme", 
                                null, null, true, true, false, false, CommonBase.RankMeRankingData, CommonBase.ProximityColumnCount);
                    } else {
                        return CommonBase.CurrentSync.FillProfilesList(reset, Math.round(CommonBase.ProximityColumnCount * 8), "highlight", 
                                null, null, true, true, false, false, CommonBase.HighlightData, CommonBase.ProximityColumnCount);
                    }
				}
    		} catch (Exception e) {
    			CommonBase.DebugLog("Nearox -> Community", "Error: " + e.getMessage());
    		}

    		// Reached only after an exception; the non-list result leaves the stored list
    		// unchanged and just refreshes the adapter.
    		return true;
    	}

    	protected void onPreExecute() {
    		try {
        		// LoadMoreItems has already set this; it is set again for any caller that runs the
        		// task directly.
        		loading = true;
        		
        		if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class) {
            		((SlidingWrapper)getActivity()).ShowProgressBar();
        		}
    		} catch (Exception e) {
    			CommonBase.DebugLog("CommunityHighlights", e);
    		}
    	}

    	protected void onPostExecute(Object result) {
    		try {
        		if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class) {
            		((SlidingWrapper)getActivity()).HideProgressBar();
        		}

        		// Checks the type first so that the Boolean true result is not unboxed as an
        		// Integer.
        		if (result != null && result.getClass().equals(Integer.class) && (Integer) result == -99) {
	            		loading = false;
	            		if (waitingForHomebase == false) {
	            		waitingForHomebase = true;

	            		Intent intent = new Intent(getActivity(), Homebase.class);
	            		getActivity().startActivityForResult(intent, ACTION_HOMEBASE);
            		}
	    		} else {
	    			// When a reset is pending, this result is discarded because the list is about
	    			// to be reloaded.
	    			if (!_ResetPending && result instanceof ProfileListObject) {
	    				if (_Mode == MODE_RANKME) {
	    					CommonBase.RankMeRankingData = (ProfileListObject) result;
	    				} else {
	    					CommonBase.HighlightData = (ProfileListObject) result;
	    				}
	    			}
	    			// inform the adapter that the data has been updated
	    			userAdapter.notifyDataSetChanged();
	    			// Ends the pull-to-refresh animation, whatever started the load.
	    			list_pull.onRefreshComplete();
	    			loading = false;
	    		}
	    		// Runs after both branches, so a reset queued during a failed location lookup is
	    		// still started.
	    		if (_ResetPending) {
	    			_ResetPending = false;
	    			LoadMoreItems(true);
	    		}
    		} catch (Exception e) {
    			CommonBase.DebugLog("CommunityHighlights", e);
    		}
    	}
    }
}
