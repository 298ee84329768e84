/*
 * Shows a pull-to-refresh list of public wall channel categories, above four tiles that switch the
 * host activity to the public wall in PUBLIC, LOCAL or MY mode. onFirstShow and pull-to-refresh
 * call LoadItems(true), and scrolling near the list end calls LoadItems(false). LoadItems starts
 * an AsyncChannelCategoriesLoader, which fetches the categories on a background thread and passes
 * them to the shared adapter. The _Loading flag is set before a task runs and cleared in its
 * onPostExecute, and both LoadItems and the scroll check read it to avoid starting a second load.
 * Progress indicators and navigation are used only when the host activity's class is exactly
 * SlidingWrapper.
 */
package com.fenvebex.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CommonBase;
import com.fenvebex.controls.PublicWallListAdapter;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The PublicWallChannels class shows the channel categories of the public wall
 *
 */
public class PublicWallChannels extends BaseFragment
{
	/**
	 * Channel pages collected by AsyncChannelsLoader; while it is null, the next channel load
	 * starts at offset 0. Pull-to-refresh sets it back to null.
	 */
	private ArrayList _Channels = null;
	/**
	 * Latest category list, each entry a map tagged with type 21 before it reaches the adapter.
	 */
	private ArrayList _Categories = null;
	private Map _LoadedLocation = null;
	/**
	 * True from the start of a load until its onPostExecute; while set, LoadItems and the scroll
	 * listener start nothing.
	 */
	private boolean _Loading = false;
	/**
	 * Blocks endless-scroll loads while true; LoadItems clears it on a reset load and sets it on
	 * any other load.
	 */
	private boolean _NoMore = false;
	
	private PublicWallListAdapter adapter = null;
	private ListView list_main = null;
	private PullToRefreshListView list_pull = null;
	private View _View;
	
	/**
	 * Starts one background category load unless one is already running. The reset flag goes to
	 * the task as its first parameter, but the category task does not read it; here it only
	 * decides _NoMore.
	 */
	private void LoadItems(boolean reset)
	{
		try
		{
			if(this._Loading == false)
			{
				_Loading = true;
				this._NoMore = reset ? false : true;
				CommonBase.DebugLog("PublicWallChannels","LoadItems");
				AsyncChannelCategoriesLoader loader = new AsyncChannelCategoriesLoader();
				loader.execute(reset);
			}
		}
		catch (Exception e)
		{
			CommonBase.DebugLog("PublicWallChannels","LoadItems",e);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
		_View = inflater.inflate(R.layout.publicwall_channels, container, false);
		FrameLayout flo_publicwall = (FrameLayout)_View.findViewById(R.id.flo_publicwall);
		// Each tile puts a MODE into a params map for the public wall screen. The cast is only
		// attempted when the host class is exactly SlidingWrapper, so on any other host, including
		// a subclass, the tap does nothing.
		flo_publicwall.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						HashMap<String,Object> params = new HashMap<String,Object>();
						params.put("MODE", "PUBLIC");
						if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
							((SlidingWrapper)getActivity()).LoadContent("PublicWall",false,true,params,null);
					}
				}
		);
		FrameLayout flo_localposts = (FrameLayout)_View.findViewById(R.id.flo_localposts);
		flo_localposts.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						HashMap<String,Object> params = new HashMap<String,Object>();
						params.put("MODE", "LOCAL");
						if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
							((SlidingWrapper)getActivity()).LoadContent("PublicWall",false,true,params,null);
					}
				}
		);
		FrameLayout flo_channelselect = (FrameLayout)_View.findViewById(R.id.flo_channelselect);
		flo_channelselect.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
					}
				}
		);
		FrameLayout flo_myposts = (FrameLayout)_View.findViewById(R.id.flo_myposts);
		flo_myposts.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						HashMap<String,Object> params = new HashMap<String,Object>();
						params.put("MODE", "MY");
						if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
							((SlidingWrapper)getActivity()).LoadContent("PublicWall",false,true,params,null);
					}
				}
		);
		//load listview
		adapter = new PublicWallListAdapter(this.getActivity(), this._View.getContext());
		// The pull-to-refresh wrapper holds the real ListView; list_main is that inner view, and
		// it gets the adapter, the scroll listener and the styling.
		list_pull = (PullToRefreshListView)_View.findViewById(R.id.lst_messages);
		list_pull.setShowIndicator(false);
		list_main = list_pull.getRefreshableView();
		list_main.setClickable(true);
		list_pull.setClickable(true);
		list_main.setDivider(null);
		list_main.setDividerHeight(0);
		// Top padding of 40 raw pixels, not scaled by density.
		list_main.setPadding(0, 40, 0, 0);
		list_pull.setOnRefreshListener(
				new PullToRefreshBase.OnRefreshListener<ListView>() 
				{
	 	            @Override
	 	            public void onRefresh(PullToRefreshBase<ListView> refreshView) 
	 	            {
	 	            	// Clearing the channel list makes a later channel load begin again at
	 	            	// offset 0 rather than append.
	 	            	_Channels = null;
	 	            	LoadItems(true);
	 	            }
				}
		);
		
		//code to implement endless scrolling
		list_main.setOnScrollListener(new AbsListView.OnScrollListener() 
		{
	        @Override
	        public void onScrollStateChanged(AbsListView view, int scrollState) {
	        }

	        @Override
	        public void onScroll(AbsListView view, int firstVisibleItem,
	                int visibleItemCount, int totalItemCount) {
	            // Loads more once the last visible row reaches the second-to-last item and at
	            // least 7 rows exist. With 10 rows, first 3 plus 5 visible gives 8 >= 9, which is
	            // false; first 4 plus 5 gives 9 >= 9, which is true.
	            boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount-1 && totalItemCount >= 7;
	            if(loadMore && !_Loading && !_NoMore)
	            {
	            	//Load
	            	LoadItems(false);
	            }
	        }
	    });
		//set listadapter to list
		list_main.setAdapter(adapter);
		return _View;
	}
	
	/**
	 * Nothing here, will be called every time the Wall is shown
	 */
	public void onShow()
	{
		
	}
	
	/**
	 * Nothing to do here
	 */
	public void onHide()
	{
		
	}
	
	/**
	 * Called on first time display of this Fragment
	 */
	public void onFirstShow()
	{
		try
		{
			this.LoadItems(true);
		}
		catch (Exception e)
		{
			CommonBase.DebugLog("PublicWallChannels", e);
		}
		
	}
	
	/**
	 * Returns the Actionbar details for this class
	 */
	public ActionBarSettings GetActionBarSettings()
	{
		// The title string is read through getActivity(), so this must only be called while the
		// fragment is attached.
		return new ActionBarSettings(ActionBarSettings.ActionBarSetting.DEFAULT,getActivity().getResources().getString(R.string.public_wall_channels_title),"");
	}
	
	/**
	 * Async Task to load public wall channels
	 *
	 */
	public class AsyncChannelsLoader extends AsyncTask<Object,String,Object>
	{

		@Override
		protected Object doInBackground(Object... params) 
		{
			try 
			{
				// params[0] must be a Boolean; a missing or wrong argument throws, is logged, and
				// the task returns null.
				boolean reset = (Boolean) params[0];
				ArrayList tempList = PublicWallChannels.this._Channels;
				_LoadedLocation = CommonBase.GetLocation(true);
				//Check for reset
				if(reset || tempList == null)
				{
					// A fresh load asks for up to 10 channels starting at offset 0.
					tempList = CommonBase.CurrentSync.GetPublicWallChannels(0,10);
					
				}
				else //Add to current list
				{
					// The next page starts at the current count. For example, 20 loaded channels
					// request offset 20 with count 10.
					ArrayList list = CommonBase.CurrentSync.GetPublicWallChannels(tempList.size(),10);
					tempList = list;
				}
				// The fetched page becomes the list when none exists; otherwise it is appended.
				// The same list object is handed to onPostExecute for the adapter.
				if(PublicWallChannels.this._Channels == null)
					PublicWallChannels.this._Channels = tempList;
				else
					PublicWallChannels.this._Channels.addAll(tempList);
				return PublicWallChannels.this._Channels;
			} 
			catch (Exception e) 
			{
				CommonBase.DebugLog("PublicWallChannels",e);
			}
			// A null result makes onPostExecute leave the adapter list unchanged, while still
			// hiding progress and ending the refresh.
			return null;
		}
		
		protected void onPreExecute()
		{
			try
			{
				_Loading = true;
				if(PublicWallChannels.this.getActivity() != null && PublicWallChannels.this.getActivity().getClass() == SlidingWrapper.class)
					((SlidingWrapper)PublicWallChannels.this.getActivity()).ShowProgressBar();
				if(PublicWallChannels.this.getActivity() != null && PublicWallChannels.this.getActivity().getClass() == SlidingWrapper.class)
					((SlidingWrapper)PublicWallChannels.this.getActivity()).ShowActionBarProgressBar();
			}
			catch (Exception e)
			{
				CommonBase.DebugLog("PublicWallChannels",e);
			}
		}
		
		protected void onPostExecute(Object result)
		{
			try
			{
				if(result != null)
					adapter.setList((ArrayList) result);
				if(PublicWallChannels.this.getActivity() != null && PublicWallChannels.this.getActivity().getClass() == SlidingWrapper.class)
					((SlidingWrapper)PublicWallChannels.this.getActivity()).HideProgressBar();
				if(PublicWallChannels.this.getActivity() != null && PublicWallChannels.this.getActivity().getClass() == SlidingWrapper.class)
					((SlidingWrapper)PublicWallChannels.this.getActivity()).HideActionBarProgressBar();
				// Ends the pull-to-refresh animation; this is called after scroll loads as well as
				// after pulls.
				list_pull.onRefreshComplete();
			}
			catch (Exception e)
			{
				CommonBase.DebugLog(null,e);
			}
			// Cleared outside the try block, so a failing UI update cannot leave further loads
			// blocked.
			_Loading = false;
		}
	}

	/**
	 * Async Task to load the channel categories
	 *
	 */
	public class AsyncChannelCategoriesLoader extends AsyncTask<Object,String,Object>
	{

		@Override
		protected Object doInBackground(Object... params) 
		{
			try 
			{
				ArrayList tempList = PublicWallChannels.this._Categories;
				_LoadedLocation = CommonBase.GetLocation(true);
				// The whole category list is fetched in one call with no paging, so every run
				// replaces the previous list.
				tempList = CommonBase.CurrentSync.GetCategories("channel");
				//Add the Category constant
				Iterator iterator = tempList.iterator();
				while(iterator.hasNext())
				{
					HashMap<String,Object> msg = (HashMap<String,Object>) iterator.next();
					// Mutates each fetched map in place, adding a type entry of 21 that the
					// adapter receives with the item.
					msg.put("type", 21);
				}
				PublicWallChannels.this._Categories = tempList;
				return PublicWallChannels.this._Categories;
			} 
			catch (Exception e) 
			{
				CommonBase.DebugLog("PublicWallChannels",e);
			}
			return null;
		}
		
		protected void onPreExecute()
		{
			try
			{
				_Loading = true;
				if(PublicWallChannels.this.getActivity() != null && PublicWallChannels.this.getActivity().getClass() == SlidingWrapper.class)
					((SlidingWrapper)PublicWallChannels.this.getActivity()).ShowProgressBar();
				if(PublicWallChannels.this.getActivity() != null && PublicWallChannels.this.getActivity().getClass() == SlidingWrapper.class)
					((SlidingWrapper)PublicWallChannels.this.getActivity()).ShowActionBarProgressBar();
			}
			catch (Exception e)
			{
				CommonBase.DebugLog("PublicWallChannels",e);
			}
		}
		
		protected void onPostExecute(Object result)
		{
			try
			{
				if(result != null)
					adapter.setList((ArrayList) result);
				if(PublicWallChannels.this.getActivity() != null && PublicWallChannels.this.getActivity().getClass() == SlidingWrapper.class)
					((SlidingWrapper)PublicWallChannels.this.getActivity()).HideProgressBar();
				if(PublicWallChannels.this.getActivity() != null && PublicWallChannels.this.getActivity().getClass() == SlidingWrapper.class)
					((SlidingWrapper)PublicWallChannels.this.getActivity()).HideActionBarProgressBar();
				list_pull.onRefreshComplete();
			}
			catch (Exception e)
			{
				CommonBase.DebugLog(null,e);
			}
			// Cleared outside the try block, so an exception while updating the views still allows
			// the next load.
			_Loading = false;
		}
	}
}
