/*
 * Shows the profiles that liked one message in a pull-to-refresh list backed by a grid adapter.
 * The message id read in the constructor is passed to a background AsyncGridItemLoader, which
 * fills a ProfileListObject through the shared sync object; onPostExecute hands that list to the
 * adapter and switches the empty placeholder on or off. LoadItems is the single entry point for
 * loads and is reached from onFirstShow, onShow and pull-to-refresh. The loading field keeps a
 * second load from starting while one is in flight.
 */
package com.fenvebex.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.ProfileListObject;
import com.fenvebex.controls.ProximityGridAdapter;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.util.HashMap;

public class MessageLikes extends BaseFragment
{
	private static int ROWHEIGHT = 120;
	/**
	 * Set to true before a load starts and cleared in onPostExecute; while it is true, LoadItems
	 * returns without starting another task.
	 */
	private boolean loading = false;		
	private View _View;
	private boolean _NoMoreItems = false;
	
	private PullToRefreshListView list_pull;
	/**
	 * Replaced as a whole by each finished load and read on the UI thread in onPostExecute; it
	 * stays null until the first load returns.
	 */
	private ProfileListObject _Profiles;
	private ProximityGridAdapter userAdapter;
	private ListView list_main;
	private HashMap<String, Object> _Message = null;
	
	private String _MessageId = null;
	
	/**
	 * Android recreates fragments through the no-argument constructor. _MessageId then stays null.
	 */
	public MessageLikes()
	{
		super();
	}
	
	/**
	 * Takes the message id from the "messageId" entry via toString(), so that key must be present
	 * and non-null or construction throws.
	 */
	public MessageLikes(HashMap<String, Object> messagedata)
	{
		_MessageId = messagedata.get("messageId").toString();
	}
	
	/**
	 * Reloads the likers list every time the fragment is shown again, so the list reflects likes
	 * added since the last visit.
	 */
	public void onShow()
	{
		LoadItems();
	}
	public void onHide()
	{
		
	}
	/**
	 * Shows the host's full progress bar before the first load; onPostExecute hides it again.
	 */
	public void onFirstShow()
	{		
		if(this.getActivity() != null && this.getActivity().getClass() == SlidingWrapper.class)
			((SlidingWrapper)this.getActivity()).ShowProgressBar();
		
		LoadItems();			
	}
	
	/**
	 * Uses the BACK action bar mode, unlike top-level screens, because this list is reached from a
	 * message.
	 */
	public ActionBarSettings GetActionBarSettings()
	{
		return new ActionBarSettings(ActionBarSettings.ActionBarSetting.BACK, this.getResources().getString(R.string.likers_title));
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{		
		_View = inflater.inflate(R.layout.messagelikes, container, false);					    	
		
		// Everything after inflation sits in one try block, so a failure in any step skips the
		// remaining setup but the inflated view is still returned.
		try
		{
			ImageView imv_addpictures = (ImageView)_View.findViewById(R.id.imv_addpictures);
			if(imv_addpictures != null)
			{
				imv_addpictures.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) 
				{
					Intent i = new Intent(MessageLikes.this.getActivity(), MyProfileImagesGrid.class);
					startActivity(i);						
				}});		
				}
			
				// The adapter is created before the list view is looked up so it can be attached
				// once the refreshable ListView is available.
				userAdapter = new ProximityGridAdapter(getActivity(), _View.getContext(), CommonBase.ProximityRowHeight, CommonBase.ProximityColumnCount, 6);
				
				list_pull = (PullToRefreshListView) _View.findViewById(R.id.profileslistview);
				list_pull.setShowIndicator(false);
				// The pull-to-refresh widget wraps a plain ListView; the adapter and focus
				// settings go on that inner view, not on the wrapper.
				list_main = list_pull.getRefreshableView();
				
				list_main.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
				LinearLayout llp = new LinearLayout(_View.getContext());
				AbsListView.LayoutParams llpP = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);				
				llp.setWeightSum(10f);
				llp.setLayoutParams(llpP);								
				
				list_main.setAdapter(userAdapter);
				
				// A pull gesture goes through LoadItems, so it is ignored while another load is
				// running and the spinner stays until that load's onPostExecute calls
				// onRefreshComplete.
				list_pull.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener(){
					@Override
					public void onRefresh(PullToRefreshBase refreshView) 
					{
						LoadItems();
					}});				
			}
			catch(Exception ex)
			{
				CommonBase.DebugLog("ProfileFollowers", ex);
			}		
		    
		    return _View;
	}
		
	private void LoadItems()
	{
		try
		{
			// Both guards must be false for a load to start.
			if(!loading && !_NoMoreItems)
			{		
				// The flag is raised before execute so that calls from onShow, onFirstShow and
				// pull-to-refresh cannot start overlapping tasks.
				loading = true;						
				CommonBase.DebugLog("Nearox -> MessageLikes", "LoadItems");
				
				AsyncGridItemLoader itemLoader = new AsyncGridItemLoader();
	    		itemLoader.execute(_MessageId);
			}
		}
		catch(Exception ex)		
		{
			CommonBase.DebugLog(null, ex);
		}
	}
		
	/**
	 * Loads the likers on a background thread and applies them to the views on the UI thread.
	 */
	public class AsyncGridItemLoader extends AsyncTask<Object, Object, Object>
	{		
		@Override
		protected Object doInBackground(Object... arg0)
    	{
			Boolean b = false;
    		try
    		{
    			ProfileListObject tmpData = new ProfileListObject();
    			// Requests the "messagelikes" list for the given message id; the list object the
    			// call returns replaces the one passed in.
    			tmpData = CommonBase.CurrentSync.FillProfilesList(false,  9,  "messagelikes", null,  arg0[0].toString(),  true,  true,  false, false, tmpData, CommonBase.ProximityColumnCount);
    			// The shared field is only written when the fetch returns without throwing; on
    			// failure the previous list stays in place.
    			_Profiles = tmpData;
    			b = true;
    		}
    		catch(Exception ex)
    		{
    			Log.e("Nearox -> Community", "Error: " + ex.getMessage());
    			b = false;
    		}
    		// onPostExecute does not read this flag; it works from _Profiles directly.
    		return b;    		
    	}
		
		protected void onPreExecute()
		{
			if(MessageLikes.this.getActivity() != null && MessageLikes.this.getActivity().getClass() == SlidingWrapper.class)
				((SlidingWrapper)MessageLikes.this.getActivity()).ShowActionBarProgressBar();
			
			loading = true;
    	}
		
    	/**
    	 * Hides both progress indicators first so they disappear even if a later step throws into
    	 * the catch.
    	 */
    	protected void onPostExecute(Object result)
    	{    		
    		try
    		{    				
    			if(MessageLikes.this.getActivity() != null && MessageLikes.this.getActivity().getClass() == SlidingWrapper.class)
    				((SlidingWrapper)MessageLikes.this.getActivity()).HideProgressBar();
    			
    			if(MessageLikes.this.getActivity() != null && MessageLikes.this.getActivity().getClass() == SlidingWrapper.class)
    				((SlidingWrapper)MessageLikes.this.getActivity()).HideActionBarProgressBar();
    			
				userAdapter.SetLocalList(_Profiles);
				userAdapter.notifyDataSetChanged();								
				// Ends the pull-to-refresh spinner, which is needed when the load came from a pull
				// gesture.
				list_pull.onRefreshComplete();
    			loading = false;
    			
    			// With no likers, the placeholder is shown only when the user's own profile has a
    			// non-empty payload; for example a null or "" payload hides it, as does any count
    			// above zero.
    			if(_Profiles.ProfileCount == 0)
    			{
    				if(CommonBase.MyProfile.payload != null && !CommonBase.MyProfile.payload.equals(""))
    					((FrameLayout)_View.findViewById(R.id.flo_empty)).setVisibility(View.VISIBLE);
    				else
    					((FrameLayout)_View.findViewById(R.id.flo_empty)).setVisibility(View.GONE);
    					
    			} 	
    			else
				{
    				((FrameLayout)_View.findViewById(R.id.flo_empty)).setVisibility(View.GONE);
				}
    					
				// The inflated layout also carries a right-side progress bar, which is hidden
				// after every completed load.
				ProgressBar pgb_load = (ProgressBar)_View.findViewById(R.id.rightProgressBar);
				pgb_load.setVisibility(View.INVISIBLE);
    		}
    		catch(Exception ex)
    		{
    			CommonBase.DebugLog("Visitors", ex);
    		}
    	}
	}
}
