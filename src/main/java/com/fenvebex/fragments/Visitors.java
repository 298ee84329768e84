/*
 * Shows two pull-to-refresh profile lists in one fragment: people who visited the user and
 * profiles the user visited. Two tabs switch between them by setting _Mode, rebuilding the adapter
 * and reloading. Every load goes through LoadItems, which uses the loading flag to run one
 * AsyncGridItemLoader at a time. The loader fetches pages of 9 on a background thread, stores the
 * result into CommonBase.VisitorData or VisitData on the UI thread, then picks an empty-state
 * overlay. Scrolling near the end appends a page until that mode's end flag is set, while
 * pull-to-refresh, showing the fragment, clearing and following reload from scratch. A missing
 * location opens the Homebase activity, whose OK result starts the load again.
 */
package com.fenvebex.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.ActionBarSettings.ActionBarButton;
import com.fenvebex.common.ActionBarSettings.ActionBarSetting;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.NearoxApi;
import com.fenvebex.common.ProfileListObject;
import com.fenvebex.common.FenvebexCustomer;
import com.fenvebex.controls.ProximityListAdapter;
import com.fenvebex.views.R;

import java.util.HashMap;
import java.util.Map;

public class Visitors extends BaseFragment{
    
	private static int ROWHEIGHT = 120;
	private static final int ACTION_HOMEBASE = 2;
	private static final int INTENT_DEMO_PROFILE = 5;
	static final String ARG_POSITION = "position";
	/**
	 * Values of _Mode; visitors is the starting mode and the only one whose action bar offers
	 * TRASH.
	 */
	private static final int MODE_VISITORS = 1;
	private static final int MODE_VISITS = 2;
	
	private View _View;
	
	/**
	 * Restored from the saved state under ARG_POSITION when there is one; otherwise stays -1.
	 */
	int mCurrentPosition = -1;
	private ProximityListAdapter userAdapter;
	private ListView list_main;
	private PullToRefreshListView list_pull;
	
	/**
	 * Set by LoadItems and by the loader's onPreExecute, cleared in its onPostExecute; while true,
	 * LoadItems and the scroll listener start nothing.
	 */
	private boolean loading = false;
	/**
	 * Set when Homebase is launched; while true, a failed location lookup does not launch it
	 * again.
	 */
	private boolean waitingForHomebase = false;
	private ActionBarSettings _Abs = null;
	/**
	 * Written by the loader's background step; only its null check is used.
	 */
	private Map _LoadedLocation = null;
	
	private int _Mode = MODE_VISITORS;
	/**
	 * Per-mode end flags: once true, scrolling to the bottom no longer requests that mode's next
	 * page. Pull-to-refresh resets the current mode's flag and clearing resets the visitors flag.
	 */
	private boolean _NoMoreVisitors = false;
	private boolean _NoMoreVisits = false;

	
	/**
	 * Replaces the adapter after a mode switch so the rows use the mode's row setting, the last
	 * constructor argument: 2 for visitors and 6 for visits. The button listener matches the one
	 * set in onCreateView: action 1 opens Chat with the profile, action 2 toggles following.
	 */
	private void ResetAdapter(){
		try{
			if(_Mode == MODE_VISITORS){userAdapter = new ProximityListAdapter(getActivity(), _View.getContext(), CommonBase.ProximityRowHeight, 1, 2);}
			else{userAdapter = new ProximityListAdapter(getActivity(), _View.getContext(), CommonBase.ProximityRowHeight, 1, 6);}
    		userAdapter.setLayoutButtonListener(new ProximityListAdapter.LayoutButtonListener(){
    			@Override
    			public void onPress(int action, FenvebexCustomer P, View V) {
    				// Chat is opened through the shared slide wrapper, with profilePosition fixed
    				// to "0" and no payloads.
    				if(action == 1){ //CHAT
    					HashMap<String, Object> arguments = new HashMap<String, Object>();
    					arguments.put("REFERENCE", "Visitors");
    					arguments.put("profileId", P.identifier);
    					arguments.put("profilePosition", "0");
    					arguments.put("profileNick", P.nickname);
    					arguments.put("profilePayloads", "");
    					((com.fenvebex.slider.SlidingWrapper)CommonBase.SlideWrapper).LoadContent("Chat", arguments);
    				}
    				else if(action == 2){ //FOLLOW
                        AsyncFollow A = new AsyncFollow();
                        A.execute(P, V);
    				}
    			}
    		});
    		// Setting the adapter on the inner ListView is what makes the list show the new mode's
    		// rows.
    		list_main.setAdapter(userAdapter);
		}catch(Exception ex){CommonBase.DebugLog("CommunityHights", ex);}
	}

	/**
	 * Only an OK result from Homebase triggers a full reload; a cancelled Homebase leaves the list
	 * as it was.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try{
        	if ((requestCode == ACTION_HOMEBASE) && (resultCode == Activity.RESULT_OK)) {
    			LoadItems(true);
        	}
		}catch(Exception ex){CommonBase.DebugLog(null, ex);}
	}
	
	/**
	 * Single entry point for loading. RemoveItems true starts from an empty list, and false
	 * appends a page to the stored list. A call made while a load runs is dropped, not queued.
	 */
	private void LoadItems(boolean RemoveItems){
		try{
			if(!loading){
	            loading = true;
				CommonBase.DebugLog("Nearox -> Visitor", "LoadMoreItems");
		    	AsyncGridItemLoader A = new AsyncGridItemLoader();
		    	A.execute(RemoveItems);
			}
		}catch(Exception ex){CommonBase.DebugLog(null, ex);}
	}
	
	/**
	 * Builds the same bar as GetActionBarSettings and pushes it to the activity at once, so after
	 * a mode switch TRASH appears only for visitors.
	 */
	private void UpdateActionBar(){
		try{
			ActionBarSettings A = new ActionBarSettings(ActionBarSetting.DEFAULT, getResources().getString(R.string.springboard_visits_title));
		    A.RightButtons.clear();
		    if(_Mode == MODE_VISITORS){A.RightButtons.add(ActionBarButton.TRASH);}
		    A.RightButtons.add(ActionBarButton.SLIDECHAT);
			A.setActionBarButtonPressListener(new ActionBarSettings.ActionBarButtonPressListener(){
				@Override
				public void onActionBarButtonPressed(ActionBarButton B) {
					// TRASH asks for confirmation first; only the Yes button starts AsyncClear.
					if(B == ActionBarButton.TRASH){
			   		 	FragmentManager fm = getFragmentManager();
			   		 	CommonDialogFragment D2 = new CommonDialogFragment(getResources().getString(R.string.picture_recent_delete_title), 0, getResources().getString(R.string.visitors_delete_confirmation), true, 0);
			   		 	D2.setOnButtonYesListener(new CommonDialogFragment.ButtonListener(){
			    			@Override
			    			public void onClicked(DialogFragment DF) {
			    				DF.dismiss();
			    		    	AsyncClear A = new AsyncClear();
			    		    	A.execute();
			    			}
			    		});
			   		 	D2.show(fm, "fragment_common");
					}
				}
			});
            if(getActivity() != null){
            	// Exact class comparison, so a subclass of SlidingWrapper would not receive the
            	// settings.
            	if(getActivity().getClass() == com.fenvebex.slider.SlidingWrapper.class){
            		((com.fenvebex.slider.SlidingWrapper)getActivity()).SetActionBarSettings(A);
            	}
            }
		}catch(Exception ex){CommonBase.DebugLog("Visitors", ex);}
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (savedInstanceState != null) {
            mCurrentPosition = savedInstanceState.getInt(ARG_POSITION);
        }
        
        _View = inflater.inflate(R.layout.visitors, container, false);
        
		// The add-pictures image is optional in the layout, hence the null check; tapping it opens
		// the profile images grid.
		ImageView imv_addpictures = (ImageView)_View.findViewById(R.id.imv_addpictures);
		if (imv_addpictures != null)
	   	 	{imv_addpictures.setOnClickListener(new View.OnClickListener(){
				public void onClick(View view) {
					if(getActivity() != null){
						if(getActivity().getClass() == com.fenvebex.slider.SlidingWrapper.class){
							 ((com.fenvebex.slider.SlidingWrapper)getActivity()).LoadContent("MyProfileImagesGrid");
			           	}
					}
	   	 		}});
	   	 	}
	     
		FrameLayout flo_visitors = (FrameLayout)_View.findViewById(R.id.flo_visitors);
		flo_visitors.setOnClickListener(new View.OnClickListener(){
	   	 		public void onClick(View v) {
	   	 			TextView txv_visitors = (TextView)_View.findViewById(R.id.txv_visitors);
					txv_visitors.setTypeface(null, Typeface.BOLD);
					TextView txv_visits = (TextView)_View.findViewById(R.id.txv_visits);
					txv_visits.setTypeface(null, Typeface.NORMAL);
					txv_visitors.setBackgroundResource(R.drawable.bubble);
					txv_visits.setBackgroundResource(0);
					
					// Clicking the already active tab only restyles the labels; reloading happens
					// only on a real switch.
					if(_Mode != Visitors.MODE_VISITORS){
						_Mode = Visitors.MODE_VISITORS;
			    		ResetAdapter();
			    		LoadItems(true);
			    		UpdateActionBar();
					}
	   	 		}});
	   	 	
		FrameLayout flo_visits = (FrameLayout)_View.findViewById(R.id.flo_visits);
		flo_visits.setOnClickListener(new View.OnClickListener(){
	   	 		public void onClick(View v) {
	   	 			TextView txv_visitors = (TextView)_View.findViewById(R.id.txv_visitors);
					txv_visitors.setTypeface(null, Typeface.NORMAL);
					TextView txv_visits = (TextView)_View.findViewById(R.id.txv_visits);
					txv_visits.setTypeface(null, Typeface.BOLD);
					txv_visitors.setBackgroundResource(0);
					txv_visits.setBackgroundResource(R.drawable.bubble);
					
					if(_Mode != Visitors.MODE_VISITS){
						_Mode = Visitors.MODE_VISITS;
			    		ResetAdapter();
			    		LoadItems(true);
			    		UpdateActionBar();
					}
	   	 		}});
		
		// The disabled overlay is shown when the setting exists and is anything but the string
		// "true"; a missing setting leaves it hidden.
		if(CommonBase.Settings_2 != null && CommonBase.Settings_2.get("settingShowVisitors") != null){
			if(!CommonBase.Settings_2.get("settingShowVisitors").toString().equals("true")){
				((FrameLayout)_View.findViewById(R.id.flo_disabled)).setVisibility(View.VISIBLE);
			}
		}
        
	    
        // The first adapter uses the visitors row setting (2), matching the starting mode.
        userAdapter = new ProximityListAdapter(getActivity(), _View.getContext(), CommonBase.ProximityRowHeight, 1, 2);
        
        //Get ListView
        list_pull = (PullToRefreshListView)_View.findViewById(R.id.profileslistview);
        list_pull.setShowIndicator(false);
        list_main = list_pull.getRefreshableView();
        // The list takes focus only when no child in a row wants it, so buttons inside rows stay
        // focusable and their presses reach the button listener.
        list_main.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        
        LinearLayout llp = new LinearLayout(_View.getContext());
        LayoutParams llpP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        llp.setWeightSum(10);
        llp.setLayoutParams(llpP);
        
		userAdapter.setLayoutButtonListener(new ProximityListAdapter.LayoutButtonListener(){
			@Override
			public void onPress(int action, FenvebexCustomer P, View V) {
				if(action == 1){ //CHAT
					HashMap<String, Object> arguments = new HashMap<String, Object>();
					arguments.put("REFERENCE", "Visitors");
					arguments.put("profileId", P.identifier);
					arguments.put("profilePosition", "0");
					arguments.put("profileNick", P.nickname);
					arguments.put("profilePayloads", "");
					((com.fenvebex.slider.SlidingWrapper)CommonBase.SlideWrapper).LoadContent("Chat", arguments);
				}
				else if(action == 2){ //FOLLOW
                    AsyncFollow A = new AsyncFollow();
                    A.execute(P, V);
				}
			}
		});
		list_main.setAdapter(userAdapter);
        list_pull.setOnRefreshListener(new OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            	// Pull-to-refresh resets only the end flag and the stored list of the current mode.
            	if(_Mode == MODE_VISITS){_NoMoreVisits = false; CommonBase.VisitData = new ProfileListObject();}
            	else{_NoMoreVisitors = false; CommonBase.VisitorData = new ProfileListObject();}
            	LoadItems(true);
            }
        });
        list_main.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            	// Loads more when the last visible item reaches the second-to-last row and at
            	// least 7 rows exist. For example, first 3, visible 5, total 9 gives 8 >= 8, so
            	// the next page is requested; with total 6 nothing loads however far the user
            	// scrolls.
            	boolean LoadMore = (firstVisibleItem + visibleItemCount) >= (totalItemCount - 1) && totalItemCount >= 7;
                if (LoadMore && !loading){
                	if((_Mode == MODE_VISITS && !_NoMoreVisits) || (_Mode == MODE_VISITORS && !_NoMoreVisitors)){
                		LoadItems(false);
                	}
                }
            }
        });
        
        return _View;
    }

	/**
	 * Each time the fragment is shown, the list is rebuilt from scratch rather than appended.
	 */
	@Override
	public void onShow(){
		LoadItems(true);
	}
	@Override
	public void onHide(){
	}
	@Override
	public void onStart() {
		super.onStart();
	}
	@Override
	public void onFirstShow() {
		try{LoadItems(true);}catch(Exception ex){CommonBase.DebugLog("Visitor", "OnResume", ex);}
	}
	
	@Override
	public void onPause() {
		CommonBase.HandlePause(this);
	    super.onPause();
	}  

	/**
	 * Returns a fresh bar on each call and keeps it in _Abs; TRASH is added only in visitors mode
	 * and SLIDECHAT always. Unlike UpdateActionBar, the handlers here catch and log their own
	 * exceptions.
	 */
	@Override
	public ActionBarSettings GetActionBarSettings(){
	    _Abs = new ActionBarSettings(ActionBarSetting.DEFAULT, getResources().getString(R.string.springboard_visits_title));
	    _Abs.RightButtons.clear();
	    if(_Mode == MODE_VISITORS){_Abs.RightButtons.add(ActionBarButton.TRASH);}
	    _Abs.RightButtons.add(ActionBarButton.SLIDECHAT);
		_Abs.setActionBarButtonPressListener(new ActionBarSettings.ActionBarButtonPressListener(){
			@Override
			public void onActionBarButtonPressed(ActionBarButton B) {
				try{
					if(B == ActionBarButton.TRASH){
			   		 	FragmentManager fm = getFragmentManager();
			   		 	CommonDialogFragment D2 = new CommonDialogFragment(getResources().getString(R.string.picture_recent_delete_title), 0, getResources().getString(R.string.visitors_delete_confirmation), true, 0);
			   		 	D2.setOnButtonYesListener(new CommonDialogFragment.ButtonListener(){
			    			@Override
			    			public void onClicked(DialogFragment DF) {
			    				try{
				    				DF.dismiss();
				    		    	AsyncClear A = new AsyncClear();
				    		    	A.execute();
			    				}catch(Exception ex){
			    					CommonBase.DebugLog("Visitors", ex);
			    				}
			    			}
			    		});
			   		 	D2.show(fm, "fragment_common");
					}
				}catch(Exception ex){
					CommonBase.DebugLog("Visitors", ex);
				}
			}
		});
	    return _Abs;
	}
    
	/**
	 * Deletes the user's visitors on the server off the UI thread, then empties the cached visitor
	 * list and its end flag. onPostExecute reloads whatever the result, so if the delete threw,
	 * the list is simply fetched again.
	 */
	public class AsyncClear extends AsyncTask<Object, Void, Object> {
		@Override
	    protected Object doInBackground(Object... params) {
	    	try {
	    		NearoxApi.DeleteVisitors();
	    		CommonBase.VisitorData = new ProfileListObject();
        		_NoMoreVisitors = false;
	    		
	    		return true;
	    	} catch (Exception e) {
				Log.e("Nearox -> Community", "Error: " + e.getMessage());
		    	return false;
	    	}
	    }
		

		@Override
	    protected void onPreExecute() {
			((com.fenvebex.slider.SlidingWrapper)getActivity()).ShowProgressBar();  
	    }

		@Override
	    protected void onPostExecute(Object result) {
			((com.fenvebex.slider.SlidingWrapper)getActivity()).HideProgressBar();
			LoadItems(true);
	    }
	}
	
	/**
	 * Toggles following for one profile. Expects params[0] to be a FenvebexCustomer and params[1]
	 * its row view.
	 */
	public class AsyncFollow extends AsyncTask<Object, Void, Object> {
		/**
		 * Kept so onPostExecute can read the updated flagstatus.
		 */
		private FenvebexCustomer _P;
		private View _V;
		
		@Override
	    protected Object doInBackground(Object... params) {
	    	try {
	    		_P = (FenvebexCustomer) params[0];
	    		_V = (View) params[1];
	    		// Toggles the follow flag on the shared FenvebexCustomer object. Example: "a"
	    		// becomes "a,follow" after following, and "a," after unfollowing, because only the
	    		// word is removed and the comma stays.
	    		if(_P.flagstatus.contains("follow")){
	    			NearoxApi.DeleteFlagProfile(_P.identifier, "follow");
	    			_P.flagstatus = _P.flagstatus.replace("follow", "");
	    			// The return value only marks success; onPostExecute picks its dialog from
	    			// flagstatus, not from 1 or 2.
	    			return 1;
	    		}else{
	    			NearoxApi.FlagProfile(_P.identifier, "follow", null);
	    			_P.flagstatus += ("," + "follow");
	    			return 2;
	    		}
			} catch (Exception e) {
				Log.e("Nearox -> Community", "Error: " + e.getMessage());
		    	return null;
	    	}
	    }

		@Override
	    protected void onPreExecute() {
			((com.fenvebex.slider.SlidingWrapper)getActivity()).ShowProgressBar();  
	    }

		@Override
	    protected void onPostExecute(Object result) {
			try{
				((com.fenvebex.slider.SlidingWrapper)getActivity()).HideProgressBar();
				// The dialog is chosen from flagstatus after the toggle. If the API call threw,
				// no dialog is shown.
				if(result == null){return;}
				if(_P.flagstatus.contains("follow")){
					FragmentManager fm = getFragmentManager();
					CommonDialogFragment d = new CommonDialogFragment(getResources().getString(R.string.profile_follow), 0, getResources().getString(R.string.profile_follow_alert), false, 3000);
					d.show(fm, "fragment_common");
				}else{
					FragmentManager fm = getFragmentManager();
					CommonDialogFragment d = new CommonDialogFragment(getResources().getString(R.string.profile_unfollow), 0, getResources().getString(R.string.profile_unfollow_alert), false, 3000);
					d.show(fm, "fragment_common");
				}
            	// Reloaded from scratch so the row shows the new follow state.
            	LoadItems(true);
			}catch(Exception ex){CommonBase.DebugLog(null, ex);}
	    }
	}
	
	/**
	 * Fetches one page of visitors or visits. The mode is captured at the start of doInBackground,
	 * so a tab switch during the request still stores the page under the mode it was fetched for.
	 */
	public class AsyncGridItemLoader extends AsyncTask<Object, Void, Object> {
		// The loaded page and the mode it was loaded for.
		private ProfileListObject _Loaded;
		private int _LoadedMode;
			
		@Override
	    protected Object doInBackground(Object... arg){
	    	try {
	    		int LoadMode = _Mode;
	    		ProfileListObject Output = null;
	    		ProfileListObject Input = null;
	    		boolean doRemove = false;
	    		if(arg.length > 0){doRemove = (Boolean)arg[0];}
	    		// Append: continue from this mode's stored list. Full reload: start from an empty
	    		// list, so preCount below is 0.
	    		if(doRemove == false){
		    		if(LoadMode == MODE_VISITORS){Input = CommonBase.VisitorData;}
		    		else{Input = CommonBase.VisitData;}
	    		}
	    		else{
	    			Input = new ProfileListObject();
	    		}
				// With no location the fetch is skipped, and -99 tells onPostExecute to open
				// Homebase instead.
				_LoadedLocation = CommonBase.GetLocation(true);
	    		if(_LoadedLocation == null){
	    			return -99;
	    		}
	    		int preCount = 0;
	    		if(Input.Rows != null){
	    			preCount = Input.Rows.size();
	    		}
	    		// Requests 9 profiles; the same 9 is the threshold below for detecting the last
	    		// page.
	    		if(LoadMode == MODE_VISITORS){Output = CommonBase.CurrentSync.FillProfilesList(doRemove, 9, "visitors", null, null, true, true, false, false, Input, 1);}
	    		else{Output = CommonBase.CurrentSync.FillProfilesList(doRemove, 9, "visits", null, null, true, true, false, false, Input, 1);}
	    		
	    		// Only full reloads can detect the end: fewer than 9 new rows means nothing more
	    		// is left. For example, a reload returning 5 rows gives 5 - 0 = 5 < 9, so the
	    		// mode's end flag is set and, without prime, a Boolean true row is appended after
	    		// the profiles.
	    		if(doRemove && (Output.Rows.size() - preCount) < 9){
	    			if(!CommonBase.HasPrime()){    		
	    				Output.Rows.add(Boolean.valueOf(true));
	    			}
		    		if(LoadMode == MODE_VISITORS){_NoMoreVisitors = true;}
		    		else{_NoMoreVisits = true;}
	    		}
	    		// Kept for onPostExecute, which stores it on the UI thread, where the adapter reads it.
	    		_Loaded = Output;
	    		_LoadedMode = LoadMode;
	    		return true;
	    	
			} catch (Exception e) {
				Log.e("Nearox -> Community", "Error: " + e.getMessage());
		    	return false;
	    	}
	    }

		@Override
	    protected void onPreExecute() {
			((com.fenvebex.slider.SlidingWrapper)getActivity()).ShowProgressBar();  
			((com.fenvebex.slider.SlidingWrapper)getActivity()).ShowActionBarProgressBar();  
            loading = true;
	    }

		@Override
	    protected void onPostExecute(Object res) {
			try{
				((com.fenvebex.slider.SlidingWrapper)getActivity()).HideProgressBar();
				// The -99 case clears loading so a later call can retry; the Homebase screen is
				// opened only while waitingForHomebase is false.
				if((res != null) && (res.getClass().equals(Integer.class)) && ((Integer)res == -99)){
		        	loading = false;
		        	if(!waitingForHomebase){
		        		waitingForHomebase = true;
		        		Intent I = new Intent(getActivity(), com.fenvebex.activities.Homebase.class);
		        		startActivityForResult(I, ACTION_HOMEBASE);
		        	}
				}
				else{
		    		// _Loaded stays null if doInBackground threw, so the stored lists are kept and
		    		// only the view is refreshed.
		    		if(_Loaded != null){
		    			if(_LoadedMode == MODE_VISITORS){CommonBase.VisitorData = _Loaded;}
		    			else{CommonBase.VisitData = _Loaded;}
		    		}
		    		userAdapter.notifyDataSetChanged();
		    		// Ends the pull-to-refresh animation whether or not this load came from a
		    		// pull.
		    		list_pull.onRefreshComplete();
		    		loading = false;
					// The disabled setting takes precedence over every empty-state overlay and
					// ends the method here.
					if(CommonBase.Settings_2 != null && CommonBase.Settings_2.get("settingShowVisitors") != null && !CommonBase.Settings_2.get("settingShowVisitors").toString().equals("true")){
						((FrameLayout)_View.findViewById(R.id.flo_disabled)).setVisibility(View.VISIBLE);
						return;
					}
					// Empty visitors: with a non-empty profile payload, show the prime or the
					// regular empty overlay; without one, show the no-image overlay instead. This
					// checks the current _Mode, which can differ from _LoadedMode.
					if(CommonBase.VisitorData.ProfileCount == 0 && _Mode == MODE_VISITORS){
						if(CommonBase.MyProfile.payload != null && !CommonBase.MyProfile.payload.equals("")){
							((FrameLayout)_View.findViewById(R.id.flo_disabled)).setVisibility(View.GONE);
							if(CommonBase.HasPrime() == true){
								((FrameLayout)_View.findViewById(R.id.flo_empty_prime)).setVisibility(View.VISIBLE);
								((FrameLayout)_View.findViewById(R.id.flo_empty)).setVisibility(View.GONE);
							}else{
								((FrameLayout)_View.findViewById(R.id.flo_empty)).setVisibility(View.VISIBLE);
								((FrameLayout)_View.findViewById(R.id.flo_empty_prime)).setVisibility(View.GONE);
							}
							((FrameLayout)_View.findViewById(R.id.flo_empty_no_image)).setVisibility(View.GONE);
						}else{
							((FrameLayout)_View.findViewById(R.id.flo_empty_no_image)).setVisibility(View.VISIBLE);
							((FrameLayout)_View.findViewById(R.id.flo_disabled)).setVisibility(View.GONE);
							((FrameLayout)_View.findViewById(R.id.flo_empty)).setVisibility(View.GONE);
							((FrameLayout)_View.findViewById(R.id.flo_empty_prime)).setVisibility(View.GONE);
						}
					}else if(CommonBase.VisitData.ProfileCount == 0 && _Mode == MODE_VISITS){
						((FrameLayout)_View.findViewById(R.id.flo_empty_no_image)).setVisibility(View.GONE);
						((FrameLayout)_View.findViewById(R.id.flo_disabled)).setVisibility(View.GONE);
						// Empty visits: prime users see the prime overlay; others see both the
						// visits and the general empty overlays.
						if(CommonBase.HasPrime() == true){
							((FrameLayout)_View.findViewById(R.id.flo_empty_prime)).setVisibility(View.VISIBLE);
							((FrameLayout)_View.findViewById(R.id.flo_empty_visits)).setVisibility(View.GONE);
							((FrameLayout)_View.findViewById(R.id.flo_empty)).setVisibility(View.GONE);
						}else{
							((FrameLayout)_View.findViewById(R.id.flo_empty_visits)).setVisibility(View.VISIBLE);
							((FrameLayout)_View.findViewById(R.id.flo_empty)).setVisibility(View.VISIBLE);
							((FrameLayout)_View.findViewById(R.id.flo_empty_prime)).setVisibility(View.GONE);
						}
					}else{
						((FrameLayout)_View.findViewById(R.id.flo_disabled)).setVisibility(View.GONE);
						((FrameLayout)_View.findViewById(R.id.flo_empty)).setVisibility(View.GONE);
						((FrameLayout)_View.findViewById(R.id.flo_empty_prime)).setVisibility(View.GONE);
						((FrameLayout)_View.findViewById(R.id.flo_empty_visits)).setVisibility(View.GONE);
						((FrameLayout)_View.findViewById(R.id.flo_empty_no_image)).setVisibility(View.GONE);
					}
				}
			}catch(Exception ex){CommonBase.DebugLog("Visitors", ex);}
			// Separate try, so the progress bars are hidden even when the overlay updates above
			// threw; the early return for the disabled setting does not reach it.
			try{
				((com.fenvebex.slider.SlidingWrapper)getActivity()).HideProgressBar();
				((com.fenvebex.slider.SlidingWrapper)getActivity()).HideActionBarProgressBar();
			}catch(Exception ex){CommonBase.DebugLog("Visitors", ex);}
	    }
	}
}
