/*
 * Shows the user's saved positions in a list, with a static map of the current location above it,
 * plus buttons to add a position, open help, switch to the live GPS position, and a stealth
 * toggle. LoadItems starts AsyncListItemLoader, which reads the positions from
 * CommonBase.CurrentSync off the UI thread, hands them to ListAdapter and then starts
 * AsyncMapImageLoader to redraw the map. Tapping a row selects it through CurrentSync and, inside
 * SlidingWrapper, switches the content to "PublicWall". The loaders use the adapter and _MapImage,
 * which onCreateView sets up.
 */
package com.fenvebex.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.fenvebex.activities.MyProfilePositionAdd;
import com.fenvebex.activities.WebViewer;
import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.MyLocationManager;
import com.fenvebex.common.NearoxApi;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.service.AppService;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MyProfilePositions extends BaseFragment {
	private View _View;
	/**
	 * Guards against overlapping list loads: set by LoadItems and onPreExecute, cleared only at
	 * the end of AsyncListItemLoader.onPostExecute.
	 */
	private boolean loading = false;
	private boolean goSpringboard = false;
	/**
	 * Map view found in onCreateView; each AsyncMapImageLoader gets it as its only parameter. It
	 * is null before onCreateView has run.
	 */
	private ImageView _MapImage = null;
	/**
	 * Chooses the BACK button over SLIDEMENU in GetActionBarSettings; it is set only through
	 * NotifyMe.
	 */
	private boolean _BackMode = false;

    public static final int ACTION_REFERENCE_UPDATE = 1;
	
    //////////////////////////////////////////////////////////////
    // Communication with Activities by NotifyMe
    //////////////////////////////////////////////////////////////
	@Override
	public void NotifyMe(int action, Bundle data) {
		try {
			switch(action) {
			case ACTION_REFERENCE_UPDATE:
				// A present key with a null value throws on equals; the catch below logs it and
				// _BackMode keeps its old value.
				if (data.containsKey("REFERENCE"))
				{
					_BackMode = data.getString("REFERENCE").equals("PublicWall");
					
					// if we are called from the slide menu
					if (getActivity() != null) {
						// Exact class comparison, so a subclass of SlidingWrapper would not match
						// and the action bar would not be refreshed.
						if (getActivity().getClass() == SlidingWrapper.class) {
							((SlidingWrapper)getActivity()).UpdateActionBar(GetActionBarSettings());
						}
					}					
				}
				break;
			}
		}
		catch(Exception ex) {
			CommonBase.DebugLog("MyProfilePositions", ex);
		}
	}

	
    //////////////////////////////////////////////////////////////
	// My Variables
	//////////////////////////////////////////////////////////////

	private ListAdapter adapter;
	private ListView list_main;

    //////////////////////////////////////////////////////////////
    // Events
    //////////////////////////////////////////////////////////////
	
	private void LoadItems() {
		try {
			// A call made while a load is still running returns without starting a second task, so
			// rapid add/remove clicks trigger only one fetch.
			if (!loading) {
				loading = true;
				// AsyncTask.execute has to be called on the UI thread, which holds for every
				// caller here (lifecycle callbacks and click handlers).
				AsyncListItemLoader al = new AsyncListItemLoader();
				al.execute();
			}			
		}
		catch (Exception ex) {
			CommonBase.DebugLog("MyProfilePositions", ex);
		}
		
	}

	@Override
	public void onShow() {
		LoadItems();
		// AsyncListItemLoader also starts a map load when it finishes, so one show downloads the
		// map image twice.
		AsyncMapImageLoader asyncLoader = new AsyncMapImageLoader();
		asyncLoader.execute(_MapImage);	
	}

	@Override
	public void onHide() {

	}

	@Override
	public void onFirstShow() {
		LoadItems();
		AsyncMapImageLoader asyncLoader = new AsyncMapImageLoader();
		asyncLoader.execute(_MapImage);	
	}
	
	@Override
	public ActionBarSettings GetActionBarSettings() {
    	// The title comes from resources; only the left button depends on how the fragment was
    	// reached.
    	ActionBarSettings abs = new ActionBarSettings(ActionBarSettings.ActionBarSetting.DEFAULT, getActivity().getResources().getString(R.string.nearby_my_locations), null);
    	
    	if (_BackMode) {
        	abs.LeftButton = ActionBarSettings.ActionBarButton.BACK;
    	}
    	else {
        	abs.LeftButton = ActionBarSettings.ActionBarButton.SLIDEMENU;
    	}
    	
		return abs;
	}
	
    //////////////////////////////////////////////////////////////
    // Position adapter
    //////////////////////////////////////////////////////////////
	
	public class ListAdapter extends BaseAdapter {
	    public static final int ACTIVITY_CREATE = 10;
	    public int pageSize = 28;
	    
	    private Context mContext;
	    private Activity activity;
	    /**
	     * Raw list whose items are HashMap<String, Object> position maps. It stays null until the
	     * first addList, and getCount reports 0 for null.
	     */
	    private ArrayList _PositionList = null;
	    
	    public ListAdapter(Activity activity, Context c) {
	        mContext = c;
	        this.activity = activity;
	    }

	    public int getCount() {
	    	if (_PositionList != null)
	    		return _PositionList.size();
	    	else
	    		return 0;
	    }

	    /**
	     * Replaces the whole list rather than appending. A null result from a failed load empties
	     * the view, because getCount returns 0 for null.
	     */
	    public void addList(ArrayList newlist) {
	    	_PositionList = newlist;
	    	super.notifyDataSetChanged();
	    }
	
	    /**
	     * Returns the index, not the position map; row handlers read the map from the tagged view
	     * holder instead.
	     */
	    public Object getItem(int position) {
	        return position;
	    }
	
	    public long getItemId(int position) {
	        return position;
	    }

		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater inflator = activity.getLayoutInflater();
			PositionViewHolder view = null;

			try {
				// Create the row and its view holder if there is no view to reuse
				if (convertView == null) {
					// PositionViewHolder extends View, so it needs a Context even though it is
					// only used to hold references.
					view = new PositionViewHolder(mContext);
					convertView = inflator.inflate(R.layout.positionlistitem, null);

					view.floRow = (FrameLayout)convertView.findViewById(R.id.row);
					view.imgViewChecked = (ImageView)convertView.findViewById(R.id.imv_check);
					view.imgViewRemove = (ImageView)convertView.findViewById(R.id.imv_remove);
					view.txtViewName = (TTFTextView)convertView.findViewById(R.id.txv_name);
					view.txtViewAddress = (TTFTextView)convertView.findViewById(R.id.txv_address);
					
					convertView.setTag(view);
					convertView.setClickable(true);
				} 
				else {
					view = (PositionViewHolder) convertView.getTag();
					convertView.setTag(view);
				}
	
				// Reads the keys Id, selected, name and street. A missing key throws, and the
				// catch below logs it, leaving the row partly bound.
				HashMap<String, Object> pos = (HashMap<String, Object>)_PositionList.get(position);
				
				view.position = pos;
				
				// Hide the remove Button for my current Position
				if (pos.get("Id").toString().equals("0")) {
					view.imgViewRemove.setVisibility(View.INVISIBLE);
				}
				else {
					view.imgViewRemove.setVisibility(View.VISIBLE);
					view.imgViewRemove.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v) {
							LoadItems();
						}
					});
				}
				
				// Only the exact string "Y" counts as selected; any other value shows the empty
				// checkbox.
				if (pos.get("selected").toString().equals("Y")) {
					view.imgViewChecked.setImageResource(R.drawable.checkbox_active);
				}
				else {
					view.imgViewChecked.setImageResource(R.drawable.checkbox);
				}
				
				// Every clickable view carries the holder as its tag, so the handlers read the map
				// bound at that moment. A recycled row then acts on its new position, not on the
				// one it was created for.
				view.floRow.setTag(view);
				view.floRow.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						PositionViewHolder view = (PositionViewHolder)v.getTag();
						// Selecting a position and returning to the wall is the same action for
						// the row, the name and the checkbox.
						CommonBase.CurrentSync.SelectPosition(view.position);
						
						// if we are called from the slide menu
						if (getActivity() != null) {
							if (getActivity().getClass() == SlidingWrapper.class) {
								((SlidingWrapper)getActivity()).LoadContent("PublicWall");
							}
						}
					}
				});
				
				view.txtViewName.setTag(view);
				view.txtViewName.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						PositionViewHolder view = (PositionViewHolder)v.getTag();
						CommonBase.CurrentSync.SelectPosition(view.position);

						// if we are called from the slide menu
						if (getActivity() != null) {
							if (getActivity().getClass() == SlidingWrapper.class) {
								((SlidingWrapper)getActivity()).LoadContent("PublicWall");
							}
						}
					}
				});

				view.imgViewChecked.setTag(view);
				view.imgViewChecked.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						PositionViewHolder view = (PositionViewHolder)v.getTag();
						CommonBase.CurrentSync.SelectPosition(view.position);

						// if we are called from the slide menu
						if (getActivity() != null) {
							if (getActivity().getClass() == SlidingWrapper.class) {
								((SlidingWrapper)getActivity()).LoadContent("PublicWall");
							}
						}
					}
				});

				view.imgViewRemove.setTag(view);
				view.imgViewRemove.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						PositionViewHolder view = (PositionViewHolder)v.getTag();

						// A map holding only Id "0" is selected before the removal, so the
						// selection falls back to the current position instead of pointing at the
						// removed entry.
						HashMap<String, Object> dummyNearby = new HashMap<String, Object>();
						dummyNearby.put("Id", "0");
						CommonBase.CurrentSync.SelectPosition(dummyNearby);
						CommonBase.CurrentSync.RemovePosition(view.position);
						// Reloads from CurrentSync so the removed row disappears; LoadItems
						// ignores the call if a load is already running.
						LoadItems();
					}
				});

				if (pos.get("Id").toString().equals("0")) {
					view.txtViewName.setText(getActivity().getResources().getString(R.string.nearby_current_position));
					view.txtViewAddress.setText("");
					view.txtViewAddress.setVisibility(View.GONE);					
				} 
				else {
					// Truncate long strings in the lists
					view.txtViewName.setText(( pos.get("name").toString().length()  > 20 ? pos.get("name").toString().substring(0,17)   + "..." : pos.get("name").toString()));
					view.txtViewAddress.setText(( pos.get("street").toString().length()  > 20 ? pos.get("street").toString().substring(0,17)   + "..." : pos.get("street").toString()));
					view.txtViewAddress.setVisibility(View.VISIBLE);					
				}

			} 
			catch (Exception ex) {
				CommonBase.DebugLog(null,ex);
			}

			return convertView;
		}
	}
	
	public class PositionViewHolder extends View {
		public FrameLayout floRow;
		public ImageView imgViewChecked;
		public ImageView imgViewRemove;
		public TTFTextView txtViewName;
		public TTFTextView txtViewAddress;
		
		public HashMap<String, Object> position;
		
		public PositionViewHolder(Context context) {
			super(context);
		}
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	_View = inflater.inflate(R.layout.myprofilepositions, container, false);
    	
		try {

			FrameLayout flo_add = (FrameLayout)_View.findViewById(R.id.flo_add);
			flo_add.setOnClickListener(new View.OnClickListener()
	        {
				@Override
	            public void onClick(View v) {
					Intent intent = new Intent(getActivity(), MyProfilePositionAdd.class);
					// Started on the activity, so the result goes to the activity's
					// onActivityResult and reaches this fragment only if the activity passes it
					// on.
					getActivity().startActivityForResult(intent, 1);
	            }
	        });
			
			
			FrameLayout flo_info = (FrameLayout)_View.findViewById(R.id.flo_info);
			flo_info.setOnClickListener(new View.OnClickListener()
	        {
				@Override
	            public void onClick(View v) {
					// Open the help page in the web viewer
					Intent intent = new Intent(getActivity(), WebViewer.class);
					intent.putExtra("url",getActivity().getResources().getString(R.string.nearby_positions_help));
					getActivity().startActivity(intent);
	            }
	        });
			

			FrameLayout flo_gps = (FrameLayout)_View.findViewById(R.id.flo_gps);
			flo_gps.setOnClickListener(new View.OnClickListener()
	        {
				@Override
	            public void onClick(View v) {

					// Builds an entry with the same keys as stored positions, marked as the
					// current position by Id "0" and already selected.
					HashMap<String, Object> currentPosition = new HashMap<String, Object>();
					currentPosition.put("name", getActivity().getResources().getString(R.string.nearby_current_position));
					currentPosition.put("geo_lat" , "");
					currentPosition.put("geo_lng", "");
					currentPosition.put("city", "");
					currentPosition.put("street", "");
					currentPosition.put("selected", "Y");
					currentPosition.put("visible", "Y");
					currentPosition.put("Id", "0");

					CommonBase.CurrentSync.SelectPosition(currentPosition);

					// The "homebase" provider means no device fix is in use; the toast tells the
					// user the home city is used instead.
					if (((String) CommonBase.GetLocation(false).get("provider")).toString().equals("homebase"))
						Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.gps_deactivated_using_homebase), Toast.LENGTH_LONG).show();
					
					AppService.NotifyService(AppService.CMD_GPS, "");
					// Only redraws the rows from the list already held; nothing is fetched again
					// here.
					adapter.notifyDataSetChanged();
					
					// if we are called from the slide menu
					if (getActivity() != null) {
						if (getActivity().getClass() == SlidingWrapper.class) {
							((SlidingWrapper)getActivity()).FinishControl();
						}
					}
					
	            }
	        });
			
			final LinearLayout llo_stealth = (LinearLayout)_View.findViewById(R.id.llo_stealth);
			final ToggleButton tgl_stealth = (ToggleButton)_View.findViewById(R.id.tgl_stealth);
			tgl_stealth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	    		@Override
	            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
	
	    			// Without prime, stealth can be switched only if it is already on (that is,
	    			// switched off). Otherwise the Goodies page opens in PRIME mode, and the
	    			// toggle keeps the state the user gave it.
	    			if (!CommonBase.HasPrime() && !CommonBase.AppSettings.getBoolean("settingStealth", false)) {
	    				
	    				HashMap<String, Object> params = new HashMap<String, Object>();
	    				params.put("MODE", "PRIME");  
	    				
	    				// if we are called from the slide menu
	    				if (getActivity() != null) {
	    					if (getActivity().getClass() == SlidingWrapper.class) {
	    						((SlidingWrapper)getActivity()).LoadContent("Goodies", params);
	    					}
	    				}
	    			}
	    			else {
		    			CommonBase.InStealthMode = isChecked;
			    		
			    		SharedPreferences.Editor editor = CommonBase.AppSettings.edit();
			    		editor.putBoolean("settingStealth", isChecked);
			    		// Persisting the flag lets onCreateView restore the toggle the next time
			    		// the view is built.
			    		editor.commit();

			    		if (isChecked) {
			    			// Network calls may not run on the main thread on Android, so this
			    			// call reports a fixed position to the server on a worker thread
			    			// instead of the device location.
			    			new Thread(new Runnable() {
			    				public void run() {
			    					try {
										NearoxApi.CurrentPosition("20.0", "-45.0", "North Atlantic Ocean", "");
									} catch (Exception e) {
										CommonBase.DebugLog("MyProfilePositions", e);
									}
			    				}
			    			  }).start();
			    		}
			    		else {
			    			
			    			try {
				        		// Turning stealth off sends the real position again and asks the
				        		// service to push it; both run on the UI thread and any failure is
				        		// only logged.
				        		MyLocationManager.updateServerPosition();
			    				AppService.NotifyService(AppService.CMD_PUSHPOSITION, "");
							}
							catch (Exception e) {
								CommonBase.DebugLog("MyProfilePositions", e);
							}
			    		}
			    		
	    			}
    		}});
			
			// The listener is already attached, so restoring true from settings fires it. That
			// runs the stealth-on path again, including the fixed-position server call.
			tgl_stealth.setChecked(CommonBase.AppSettings.getBoolean("settingStealth", false));
			
			_MapImage = (ImageView)_View.findViewById(R.id.imv_map);
			
			// The loaders call into this adapter, so it must exist before any LoadItems call.
			adapter = new ListAdapter(getActivity(), _View.getContext());			
			list_main = (ListView)_View.findViewById(R.id.lst_positions);
	
		    list_main.setAdapter(adapter);
		    list_main.setClickable(true);
		    registerForContextMenu(list_main);
			
    	}
		catch (Exception ex) {
			CommonBase.DebugLog("MyProfilePositions", ex);
		}
 
        return _View;
    }
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Reloads whatever the request or result code, since any returning activity may have
    	// changed the positions.
    	LoadItems();
    }
    
    //////////////////////////////////////////////////////////
    // Task to load positions async
    //////////////////////////////////////////////////////////

    public class AsyncListItemLoader extends AsyncTask<Object, Object, Object> {
    	@Override
		protected Object doInBackground(Object[] params) {
    		ArrayList<HashMap<String, Object>> newItems = null;
	    	try {
	    		// On an exception newItems stays null, and onPostExecute then empties the list.
	    		newItems = CommonBase.CurrentSync.GetPositions();
			} catch (Exception e) {
				Log.e("Nearox -> Contacts", "Error: "+e.getMessage());
			}
			return newItems;
		}

    	@Override
    	protected void onPreExecute() {
			// onPreExecute runs on the UI thread, so touching the activity's progress bar is
			// allowed here.
			if (getActivity() != null) {
				if (getActivity().getClass() == SlidingWrapper.class) {
					((SlidingWrapper)getActivity()).ShowProgressBar();
				}
			}
    		loading = true;
		}
		
		@Override
		protected void onPostExecute(Object results)
		{
			// Sits outside the try, so the list is updated even if hiding the progress bar or
			// starting the map load fails.
			adapter.addList((ArrayList)results);
			try {
				if (getActivity() != null) {

					if (getActivity().getClass() == SlidingWrapper.class)
					{
						((SlidingWrapper)getActivity()).HideProgressBar();
					}
				}

				AsyncMapImageLoader asyncLoader = new AsyncMapImageLoader();
				asyncLoader.execute(_MapImage);
			}
			catch (Exception ex) {
				CommonBase.DebugLog("MyProfilePositions", ex);
			}
			// Cleared last, so another LoadItems only starts after the adapter has the new data.
			loading = false;
		}
    }
    
    public class AsyncMapImageLoader extends AsyncTask<Object, Object, Object> {
    	/**
    	 * Set in doInBackground and read in onPostExecute; AsyncTask makes writes from the
    	 * background step visible to the UI-thread step.
    	 */
    	private View imv = null;
    	
    	@Override
		protected Object doInBackground(Object[] params) {
			try {
				imv = (View)params[0];
		    	Map location = CommonBase.GetLocation(true);
		    	// With no location there is no image, and onPostExecute leaves the previous map in
		    	// place.
		    	if (location == null) return null;
		    	
		    	String lat = location.get("geo_lat").toString();
		    	String lng = location.get("geo_lng").toString();
		    	
		    	int w = Math.round(CommonBase.DevicePixelWidth); 
		    	// Keeps the 640x160 request's 4:1 ratio at device width; for example, a width of
		    	// 1080 gives 1080*160/640 = 270.
		    	int h = Math.round((w * 160) / 640);
		    	
		    	InputStream inputStream = NearoxApi.DownloadWebDataToStream("http://maps.google.com/maps/api/staticmap?center=" + lat + "," + lng + "&zoom=14&size=640x160&maptype=roadmap&sensor=false");

		    	if (inputStream != null) {

		    		BufferedInputStream bis = new BufferedInputStream(inputStream);
		    		Bitmap mBitmap;
		    		try {
		    			mBitmap = BitmapFactory.decodeStream(bis);
		    		}
		    		finally {
		    			bis.close();
		    		}
		    		mBitmap = Bitmap.createScaledBitmap(mBitmap, w, h, true);
		    		// A new bitmap is needed because a drawable canvas needs a mutable bitmap. The
		    		// map goes on first, then the marker, then the labels on top.
		    		Bitmap bmOverlay = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(), Bitmap.Config.ARGB_4444);
		    		Canvas c = new Canvas(bmOverlay); 
		    		
		    		Paint paintCity = new Paint();
		    		paintCity.setColor(Color.WHITE);
		    		paintCity.setTextSize(Math.round(30 * CommonBase.DevicePixelDensity));
		            paintCity.setFlags(Paint.ANTI_ALIAS_FLAG);  
		            paintCity.setShadowLayer(8f, 0f, 0f, Color.parseColor("#000000"));
		    		
		    		Paint paintStreet = new Paint();
		    		paintStreet.setColor(Color.WHITE);
		    		paintStreet.setTextSize(Math.round(20 * CommonBase.DevicePixelDensity));
		            paintStreet.setFlags(Paint.ANTI_ALIAS_FLAG);  
		            paintStreet.setShadowLayer(6f, 0f, 0f, Color.parseColor("#000000"));

		            c.drawBitmap(mBitmap, 0,0,null);
		    		    		
		            Bitmap gpsBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.proximity_map_gps);  
		            // Centres the marker: on a 1080x270 canvas a 48x48 marker is drawn at (516,
		            // 111).
		            c.drawBitmap(gpsBitmap, c.getWidth() / 2 - gpsBitmap.getWidth() / 2, c.getHeight() / 2 - gpsBitmap.getHeight() / 2, null);  
		    		
		            
		    		// For the "hardware" and "homebase" providers only a fixed label is drawn and
		    		// the method returns early; any other provider gets city and street.
		    		if (location.get("provider").toString().equals("hardware"))
		    		{
		    			// The first baseline sits at 10 + 30*density, for example 70 px at density
		    			// 2; the street line is 30*density lower, at 130 px.
		    			c.drawText(getResources().getString(R.string.nearby_current_position), 10, 10 + Math.round(30 * CommonBase.DevicePixelDensity), paintCity);
		    			return bmOverlay;
		    		}
		    		else
		    			if (location.get("provider").toString().equals("homebase"))
		    			{
		    				c.drawText(getResources().getString(R.string.home_city) , 10, 10 + Math.round(30 * CommonBase.DevicePixelDensity), paintCity);
		    				return bmOverlay;
		    			}
		    	

		    		if (location.get("city") != null)
		    			c.drawText(location.get("city").toString() , 10, 10 + Math.round(30 * CommonBase.DevicePixelDensity), paintCity);
		    		
		    		if (location.get("street") != null)
		    			c.drawText(location.get("street").toString() , 10, 10 + Math.round(30 * CommonBase.DevicePixelDensity) + Math.round(30 * CommonBase.DevicePixelDensity), paintStreet);
		    		
		    		return bmOverlay;
			    }
			} 
			catch (Exception ex) {
				CommonBase.DebugLog("Nearox -> Community", ex);
			}
			return null;
		}

    	@Override
    	protected void onPreExecute() {
		}
		
		@Override
		protected void onPostExecute(Object results)
		{
			// Null means no location, a failed download or an exception, and the old image stays
			// shown.
			if (results != null) {
				((ImageView)imv).setImageBitmap((Bitmap)results);
				((ImageView)imv).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
			}
		}
    }
    
}
