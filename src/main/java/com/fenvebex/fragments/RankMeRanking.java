/*
 * Lists ranked profiles in a pull-to-refresh list whose adapter is notified after each page is
 * loaded into the shared CommonBase.RankMeRankingData. LoadMoreItems starts a background load
 * guarded by the loading flag, and the scroll listener asks for the next page near the bottom.
 * Pull-to-refresh or a filter result replaces the shared data and asks for a reset load. If that
 * happens during a load, _ResetPending makes the finishing load discard its result and start the
 * reset load itself.
 */
package com.fenvebex.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.ProfileListObject;
import com.fenvebex.controls.ProximityGridAdapter;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.util.HashMap;

public class RankMeRanking extends BaseFragment
{
	
	private static final int ACTION_FILTER = 1;
	private static final int INTENT_DEMO_PROFILE= 5;
	
	private static int ROWHEIGHT = 120;
	private ListView list_main;
	private PullToRefreshListView list_pull;
	private ProximityGridAdapter userAdapter;
	private View _View = null;
	/**
	 * True from the moment a load is requested until its onPostExecute; blocks overlapping loads.
	 */
	private boolean loading = false;
	/**
	 * Set when the data was reset while a load was running, so that load's stale result must not
	 * be stored.
	 */
	private boolean _ResetPending = false;
	
    private boolean _NoMoreItems = false;
    private ProgressDialog _GPSDialog = null;
    private boolean _Paused = false;
	private String _CurrentLoadedPosition = null;
	private HashMap<String, String> _Statuse = null;
	private int ProfileCount = 0;
	
	@Override
	public void onShow()
	{
		LoadMoreItems(true);
		
	}
	
	@Override
	public void onHide()
	{
		
	}
	
	@Override
	public void onFirstShow()
	{
		LoadMoreItems(true);
	}
	
	public ActionBarSettings GetActionBarSettings()
	{
		return new ActionBarSettings(ActionBarSettings.ActionBarSetting.BACK, getResources().getString(R.string.nearby_rankme));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		_View = inflater.inflate(R.layout.rankmeranking, container, false); 
		
		try
		{
			userAdapter = new ProximityGridAdapter(getActivity(), _View.getContext(), CommonBase.ProximityRowHeight, CommonBase.ProximityColumnCount, 4);
			
			list_pull = (PullToRefreshListView)_View.findViewById(R.id.profileslistview);
			list_pull.setShowIndicator(false);
	        list_main = list_pull.getRefreshableView();
	        
			list_main.setAdapter(userAdapter);
			
			list_pull.setOnRefreshListener(new OnRefreshListener() 
			{
				@Override
				public void onRefresh(PullToRefreshBase refreshView) 
				{
					_NoMoreItems = false;
		        	CommonBase.RankMeRankingData = new ProfileListObject();
		        	if(loading)
		        		_ResetPending = true;
		        	LoadMoreItems(true);
				}
			});
         
            list_main.setOnScrollListener(new OnScrollListener()
            {
            	@Override
                public void onScrollStateChanged(AbsListView view, int scrollState)
                {
                	
                }
            	
            	@Override
            	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            	{
            		// check if we reached the bottom of the list
                    boolean loadMore = (firstVisibleItem + visibleItemCount >= totalItemCount -1 && totalItemCount >= 7);

                    if(loadMore && !loading)
                    {
                      LoadMoreItems(false);
                    }
            	}
            });
			
		 }
		 catch (Exception ex)
		 {
		  CommonBase.DebugLog("Sample", ex);
		 }
		return _View;
	}
	
	/**
	 * Looks a status id up in the status dictionary, which is fetched once and cached; returns
	 * null for an unknown id or on error.
	 */
	private String GetStatusText(String status_id)
	{
		String status_text = null;
		try
		{
			if(_Statuse == null)
				_Statuse = CommonBase.CurrentSync.GetStatusDictionary();
			status_text = _Statuse.get(status_id);
		}
		catch (Exception e)
		{
			CommonBase.DebugLog(null, e);
		}
		return status_text;
	}
	
	/**
	 * reset is passed through the loader to FillProfilesList. Calls made while loading are
	 * dropped, so a reset requested then relies on _ResetPending.
	 */
	private void LoadMoreItems(boolean reset)
	{
		try
		{
			if(!loading && !_NoMoreItems)
			{
				// Set here as well as in onPreExecute so scroll events arriving before the task
				// starts cannot start a second load.
				loading = true;
				
				if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
					((SlidingWrapper)getActivity()).ShowActionBarProgressBar();
				
				CommonBase.DebugLog("Nearox -> RankMeRanking", "LoadMoreItems");
				AsyncGridItemLoader loader = new AsyncGridItemLoader();
				loader.execute(reset);
			}
		 }
	     catch (Exception e)
	     {
	    	CommonBase.DebugLog(null, e);
	     }
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the filter screen rebuilds the adapter and clears the shared data before
		// a reset load.
		if(requestCode == ACTION_FILTER)
		{
			try
			{
				userAdapter = new ProximityGridAdapter(getActivity(), _View.getContext(), CommonBase.ProximityRowHeight, CommonBase.ProximityColumnCount, 4);
				
				list_pull.setShowIndicator(false);
		        list_main = list_pull.getRefreshableView();
		        
				list_main.setAdapter(userAdapter);
				
				CommonBase.RankMeRankingData = new ProfileListObject();
				if(loading)
					_ResetPending = true;
				LoadMoreItems(true);
			}
			catch (Exception e)
			{
				CommonBase.DebugLog(null, e);
			}
		}
	}
	
	public class AsyncGridItemLoader extends AsyncTask<Object, Object, Object>
	{
		@Override
		protected Object doInBackground(Object... args)
		{
			try
			{
				if(_Statuse == null)
					_Statuse = CommonBase.CurrentSync.GetStatusDictionary();
				
				boolean reset = false;
				if(args.length > 0)
					reset = (boolean)args[0];
				
				// Page size is eight times the column count, e.g. 24 for 3 columns; the shared
				// data object is passed in and the filled one returned.
				return CommonBase.CurrentSync.FillProfilesList(reset, Math.round(CommonBase.ProximityColumnCount * 8), "rankme", null, null, true, true, false, false, CommonBase.RankMeRankingData, CommonBase.ProximityColumnCount);
			}
			catch (Exception e)
			{
				Log.e("Nearox -> Community", "Error: " + e.getMessage());
			}
			// A null result leaves the shared data unchanged in onPostExecute.
			return null;
		}
		
		protected void onPreExecute() 
		{
			loading = true;
			if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
				((SlidingWrapper)getActivity()).ShowProgressBar();
		}
		
		protected void onPostExecute(Object result) 
		{
			 try
			 {
				 // A load that finished after a reset is discarded, since the shared data was
				 // already replaced.
				 if(!_ResetPending && result != null)
					 CommonBase.RankMeRankingData = (ProfileListObject)result;
				 userAdapter.notifyDataSetChanged();
				 list_pull.onRefreshComplete();
				 // Cleared before the pending reset so LoadMoreItems passes its guard.
				 loading = false;
				 
				 if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
					((SlidingWrapper)getActivity()).HideProgressBar();
				 
				 if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
					((SlidingWrapper)getActivity()).HideActionBarProgressBar();
				 
				 if(_ResetPending)
				 {
					 _ResetPending = false;
					 LoadMoreItems(true);
				 }
			 }
			 catch (Exception e)
			 {
			 	CommonBase.DebugLog(null, e);
			 }
		}
	}

}
