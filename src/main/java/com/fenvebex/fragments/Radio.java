/*
 * Shows a grid of online radio station icons, starts a station when one is tapped, and keeps a
 * fading bottom overlay with the station name, status text and a stop button in step with service
 * notifications. onShow and onFirstShow run AsyncStationLoader when CommonBase.RadioStations is
 * null or empty; its result replaces _Stations and refreshes ImageAdapter. Tapping an icon runs
 * AsyncPlayStation, which records _CurrentStation and sends CMD_RADIO_START to AppService.
 * NotifyMe then handles codes 6, 7 and 12 to show, reset or update the overlay. When a cover
 * bitmap for the current station is known, it replaces that station's default icon in the grid.
 */
package com.fenvebex.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.NearoxApi;
import com.fenvebex.service.AppService;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class shows the main Stationlist screen for online music streams
 *
 */
public class Radio extends BaseFragment 
{
	private View _View;
	private ArrayList _Stations = new ArrayList();
	private ImageAdapter _Adapter = null;
	/**
	 * Station map that was last started, or that matches CommonBase.CurrentStationId after
	 * loading. The grid compares its ChannelId to decide which cell shows _CurrentCover. Both
	 * async tasks write it from their background threads.
	 */
	private HashMap<String,Object> _CurrentStation = null;
	/**
	 * Cover decoded from the file path in a RADIO_INFO notification. While it is null, every cell
	 * shows its default image.
	 */
	private Bitmap _CurrentCover = null;
	/**
	 * Tracks whether the overlay is shown, so the fade animations run only when the state actually
	 * changes.
	 */
	private boolean _ControlsVisible = false;
	
	//Subviews
	private RelativeLayout _BottomInfo;
	private TextView _StationName;
	private TextView _StationInfo;
	private FrameLayout _PlayButton;
	private ProgressBar _PlayProgress;
	private ImageView _PlayIcon;
	
	/**
	 * Handles the incomming Notify messages
	 * 
	 * @param message
	 * @param data
	 */
	public void NotifyMe(int message,Bundle data)
	{
		// This may arrive off the UI thread, so codes 6, 7 and 12 post their view changes through
		// runOnUiThread. getActivity() must be non-null while _View is set.
		try
		{
			if(_View != null)
			{
				ImageView img = (ImageView) _View.findViewById(R.id.imv_playpause);
				switch (message) 
				{
					case 6://RADIO_PLAYING
						getActivity().runOnUiThread(
								new Runnable()
								{
									@Override
									public void run() 
									{
										_PlayIcon.setImageResource(R.drawable.pause);
										_PlayProgress.setVisibility(View.GONE);
										// The name comes from _CurrentStation, which
										// AsyncPlayStation sets before it asks the service to
										// start.
										_StationName.setText(_CurrentStation.get("StationName").toString());
										AnimateControlsShow();
									}
								}
						);
						break;
					case 7://RADIO_STOPPED
						getActivity().runOnUiThread(
								new Runnable()
								{
									@Override
									public void run() 
									{
										// Clearing both the station and the cover, then refreshing
										// the adapter, puts every cell back to its default icon.
										// The spinner is made visible again, ready for the next
										// play.
										_CurrentStation = null;
										_StationInfo.setText("");
										_StationName.setText("");
										_PlayProgress.setVisibility(View.VISIBLE);
										_CurrentCover = null;
										_Adapter.notifyDataSetChanged();
										AnimateControlsHide();
									}
								}
						);
						break;
					case 12://RADIO_INFO
						// Copied into a final local so that the Runnable can capture it.
						final Bundle info = data;
						getActivity().runOnUiThread(
								new Runnable()
								{
									@Override
									public void run() 
									{
										UpdateRadioInfo(info);
									}
								}
						);
						break;
					default:
						break;
				}
			}
		}
		catch (Exception e)
		{
			CommonBase.DebugLog("RadioPlayer", "IncommingHandler", e);
		}
	}

	/**
	 * Hides the Controls view with an animation
	 */
	private void AnimateControlsHide()
	{
		// The visibility is only set to GONE when the 500 ms fade ends, so the overlay stays in
		// the layout while it fades.
		if(_ControlsVisible)
		{
			_ControlsVisible = false;
			AlphaAnimation fade = new AlphaAnimation(1.0f, 0.0f);
			fade.setDuration(500);
			fade.setAnimationListener(new Animation.AnimationListener() {
			 
				@Override
			    public void onAnimationStart(Animation animation) {
			    }
			    @Override
			    public void onAnimationRepeat(Animation animation) {
			    }
			    @Override
			    public void onAnimationEnd(Animation animation) {
			    	_BottomInfo.setVisibility(View.GONE);
			    }
			   
			});
			_BottomInfo.setAnimation(fade);
			_BottomInfo.startAnimation(fade);
		}
	}
	
	/**
	 * Shows the Controls view with an animation
	 */
	private void AnimateControlsShow()
	{
		if(!_ControlsVisible)
		{
			_ControlsVisible = true;
			AlphaAnimation fade = new AlphaAnimation(0.0f, 1.0f);
			fade.setDuration(500);
			fade.setAnimationListener(new Animation.AnimationListener() {
			 
				@Override
			    public void onAnimationStart(Animation animation) {
					// Made VISIBLE when the animation starts, so that the fade-in can be seen.
					_BottomInfo.setVisibility(View.VISIBLE);
			    }
			    @Override
			    public void onAnimationRepeat(Animation animation) {
			    }
			    @Override
			    public void onAnimationEnd(Animation animation) {
			    }
			   
			});
			_BottomInfo.setAnimation(fade);
			_BottomInfo.startAnimation(fade);
		}				
	}
	
	/**
	 * Updates the Info infos for playing station
	 * 
	 * @param data
	 */
	private void UpdateRadioInfo(Object data)
	{
		try
		{
			Bundle d = (Bundle) data;
			// Reads a string array in which entry 0 is the seconds until the next update (only
			// logged), 1 is an optional label, 2 is the info text and 3 is a cover file path. For
			// example, ["30","Now","Song",path] shows "Now: Song"; with an empty label it shows
			// "Song". Fewer than four entries throws and is logged.
			String[] infos = d.getStringArray("arg1");
			Log.v("RadioPlayer","Seconds to next Update: "+infos[0]);
			String status = "";
			status = infos[1].equals("") ? "" : infos[1] +": ";
			status = status + infos[2];
			_StationInfo.setText(status);
			// If the path cannot be decoded, the cover becomes null and the playing station's cell
			// falls back to its default icon.
			_CurrentCover = BitmapFactory.decodeFile(infos[3]);
			_Adapter.notifyDataSetChanged();
		}
		catch (Exception e)
		{	
			CommonBase.DebugLog("RadioPlayer", "UpdateRadioInfo", e);
		}
	}
	
	/**
	 * Actions to do when fragment is shown
	 */
	public void onShow()
	{
		// Uses the same check as onFirstShow, so showing the fragment again retries the load while
		// the shared station list is still empty.
		if(CommonBase.RadioStations == null || CommonBase.RadioStations.size() == 0)
		{
			AsyncStationLoader loader = new AsyncStationLoader();
			loader.execute();
		}
				
	}
	
	/**
	 * Nothing to do here
	 */
	public void onHide()
	{
		
	}
	
	/**
	 * Tasks to do in first show of fragment
	 */
	public void onFirstShow()
	{
		if(CommonBase.RadioStations == null || CommonBase.RadioStations.size() == 0)
		{
			AsyncStationLoader loader = new AsyncStationLoader();
			loader.execute();
		}
	}
	
	/**
	 * Returns the actionbar details for this fragment
	 */
	public ActionBarSettings GetActionBarSettings()
	{
		return new ActionBarSettings(ActionBarSettings.ActionBarSetting.DEFAULT,getResources().getString(R.string.radio_list));
	}
	
	/**
	 * Main function to create layout
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		_View = inflater.inflate(R.layout.radio,container, false);
		try
		{
			_Adapter = new ImageAdapter(this.getActivity());
			GridView gridview = (GridView) _View.findViewById(R.id.gridStations);
		    gridview.setAdapter(_Adapter);
		    // Converts 86 density-independent units to pixels; at density 2.0 this gives 172 px
		    // columns.
		    gridview.setColumnWidth(Math.round(86 * CommonBase.DevicePixelDensity));
		    
		    //Show/hide Controls in Overlay
		    _BottomInfo = (RelativeLayout) _View.findViewById(R.id.rlo_info);
			_StationName = (TextView)_View.findViewById(R.id.txv_stationname);
			_StationInfo = (TextView)_View.findViewById(R.id.txv_stationinfo);
			_PlayButton = (FrameLayout)_View.findViewById(R.id.flo_playbutton);
			_PlayProgress = (ProgressBar)_View.findViewById(R.id.pgr_playbutton);
			_PlayIcon = (ImageView)_View.findViewById(R.id.imv_playbutton);
			_PlayButton.setOnClickListener(
					new View.OnClickListener()
					{
						@Override
						public void onClick(View v) 
						{
							// _CurrentStation is cleared only while the radio is playing. The
							// texts, the overlay and the spinner are always reset, and then the
							// service is told to stop.
							if(CommonBase.RadioPlaying)
							{
								_CurrentStation = null;
							}
							_StationInfo.setText("");
							_StationName.setText("");
							_PlayProgress.setVisibility(View.VISIBLE);
							_Adapter.notifyDataSetChanged();
							AnimateControlsHide();
							AppService.NotifyService(AppService.CMD_RADIO_STOP,"");
						}
					}
			);
			//The play button is shown if the radio is already running on load of first view
			if(CommonBase.RadioPlaying)
			{
				AnimateControlsShow();
				_StationInfo.setText("");
				_StationName.setText(CommonBase.CurrentRadioStation);
			}
		}
		catch (Exception e)
		{
			CommonBase.DebugLog("Radio",e);
		}
		return _View;
	}
	
	/**
	 * Class to represent a ViewHolder for each radio station icon
	 *
	 */
	public class RadioStationViewHolder extends View
	{
		public FrameLayout cell;
		public ImageView image;
		public HashMap<String,Object> station;
		
		public RadioStationViewHolder(Context context)
		{
			super(context);
		}
	}

	/**
	 * Adapter class to display each station icon in the Gridview
	 *
	 */
	public class ImageAdapter extends BaseAdapter 
	{
	    private Context mContext;

	    public ImageAdapter(Context c) 
	    {
	        mContext = c;
	    }

	    public int getCount() 
	    {
	        return _Stations.size();
	    }

	    /**
	     * Item and id lookups are not supported; getView reads the stations directly from
	     * _Stations by position.
	     */
	    public Object getItem(int position) 
	    {
	        return null;
	    }

	    public long getItemId(int position) 
	    {
	        return 0;
	    }
	    
	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	    	LayoutInflater inflator = Radio.this.getActivity().getLayoutInflater();
	    	RadioStationViewHolder view;
	    	// A cell is inflated only when there is no recycled view. A recycled cell has its
	    	// image cleared first, so the previous station's picture does not stay while the new
	    	// one loads.
	    	if (convertView == null) 
	    	{
	    		view = new RadioStationViewHolder(Radio.this.getActivity());
	    		convertView = inflator.inflate(R.layout.radiogriditem, null);
	    		view.cell = (FrameLayout)convertView.findViewById(R.id.flo);
	    		view.image = (ImageView)convertView.findViewById(R.id.imv);
	            convertView.setTag(view);
	        } 
	    	else 
	        {
	            view = (RadioStationViewHolder)convertView.getTag();
	            view.image.destroyDrawingCache();
	            view.image.setImageDrawable(null);
	        }
	    	//image
	        final HashMap<String,Object> station = (HashMap<String, Object>) _Stations.get(position);
	        // Storing the station on the image lets the click listener read the station the cell
	        // holds at the moment of the click, even after recycling.
	        view.image.setTag(station);
	        view.image.setOnClickListener(
	        		new View.OnClickListener()
	        		{
						@Override
						public void onClick(View v) {
							HashMap<String,Object> station = (HashMap<String,Object>)v.getTag();
							AsyncPlayStation player = new AsyncPlayStation();
							player.execute(station);
						}
	        		}
	        );
	        // The cover is shown only when a current station exists, its ChannelId matches this
	        // cell's station, and a decoded cover is available. Otherwise the cache loads the
	        // default icon.
	        if(_CurrentStation != null && _CurrentStation.get("ChannelId").toString().equals(station.get("ChannelId").toString()) && _CurrentCover != null)
	        {
	        	view.image.setImageBitmap(_CurrentCover);
	        }
	        else // Load Default
				CommonBase.CurrentCache.LoadRadioImage(station, view.image,null);
	        convertView.setTag(view);
	        return convertView;
	    }
	}
	
	/**
	 * AsyncTask to load the available Stations 
	 *
	 */
	public class AsyncStationLoader extends AsyncTask<Object,String,Object>
	{

		@Override
		protected Object doInBackground(Object... params) 
		{
			ArrayList tempList = null;
			try 
			{
				tempList = NearoxApi.GetRadiostations();
				//Check if playing station and publish to other objects
				if(CommonBase.CurrentStationId != null)
				{
					for (Object object : tempList) 
					{
						HashMap<String,Object> station = (HashMap<String, Object>) object;
						if(station.get("ChannelId").toString().equals(CommonBase.CurrentStationId))
						{
							_CurrentStation = station;
						}
					}
				}
			} 
			catch (Exception e) 
			{
				// After an exception the task returns whatever tempList held; if that is null,
				// onPostExecute keeps the old _Stations.
				Log.e("Demoapp -> Community", "Error: " +e.getMessage());
			}
			return tempList;
		}
		
		protected void onPreExecute()
		{
			if(Radio.this.getActivity() != null && Radio.this.getActivity().getClass() == SlidingWrapper.class)
				((SlidingWrapper)Radio.this.getActivity()).ShowProgressBar();
		}
		
		protected void onPostExecute(Object result)
		{
			try
			{
				// Only a non-null result replaces the list, but the adapter is refreshed in both
				// cases.
				if(result != null)
					Radio.this._Stations = (ArrayList) result;
				_Adapter.notifyDataSetChanged();
				if(Radio.this.getActivity() != null && Radio.this.getActivity().getClass() == SlidingWrapper.class)
					((SlidingWrapper)Radio.this.getActivity()).HideProgressBar();
			}
			catch (Exception e)
			{
				CommonBase.DebugLog(null,e);
			}
		}
	}
	
	/**
	 * Async class to start playing the selected station
	 *
	 */
	public class AsyncPlayStation extends AsyncTask<Object,String,Object>
	{

		@Override
		protected Object doInBackground(Object... params) 
		{
			HashMap<String,Object> station = null;
			try 
			{
				station = (HashMap<String, Object>) params[0];
				// Set before the start command is sent, so that a RADIO_PLAYING notification can
				// already read the station name.
				_CurrentStation = station;
				Bundle data = new Bundle();
				// All four keys must be present. A missing key throws, is logged and makes the
				// task return null, which leaves the overlay untouched.
				data.putString("StreamUrl", station.get("StreamUrl").toString());
				data.putString("InfoUrl", station.get("InfoUrl").toString());
				data.putString("StationName", station.get("StationName").toString());
				data.putString("ChannelId", station.get("ChannelId").toString());
				AppService.NotifyService(AppService.CMD_RADIO_START, data);
			}
			catch(Exception e)
			{
				Log.e("Demoapp -> Community", "Error: " +e.getMessage());
				station = null;
			}
			return station;
		}
		
		protected void onPreExecute()
		{
			if(Radio.this.getActivity() != null && Radio.this.getActivity().getClass() == SlidingWrapper.class)
				((SlidingWrapper)Radio.this.getActivity()).ShowProgressBar();
		}
		
		protected void onPostExecute(Object result)
		{
			try
			{
				if(Radio.this.getActivity() != null && Radio.this.getActivity().getClass() == SlidingWrapper.class)
					((SlidingWrapper)Radio.this.getActivity()).HideProgressBar();
				if(result != null)
				{
					HashMap<String,Object> station = (HashMap<String, Object>) result;
					// Shows the overlay with the name and a visible spinner. The spinner stays
					// until RADIO_PLAYING (code 6) hides it and sets the pause icon.
					AnimateControlsShow();
					_StationName.setText(station.get("StationName").toString());
					_PlayProgress.setVisibility(View.VISIBLE);
				}
			}
			catch(Exception e)
			{
				CommonBase.DebugLog(null,e);
			}
		}
	}
}
