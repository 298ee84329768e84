/*
 * Backs a list view with profile rows, banner slots and marker rows taken from one of several
 * shared data sets in CommonBase, or from the adapter's own SourceData, chosen by the data-source
 * code passed to the constructor. Each entry in a set's Rows list is either an int[] whose first
 * element indexes that set's Items, or an Integer, String or Boolean that getItemViewType maps to
 * a banner, search or visitor-limit row. getView inflates or recycles a view per type and binds
 * profile data through GetSourceRow and GetSourceItem. It also wires clicks that open the profile
 * screen or start AsyncFollow.
 */
package com.fenvebex.controls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvebex.activities.ProfileHost;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.NearoxApi;
import com.fenvebex.common.NearoxBannerManager;
import com.fenvebex.common.ProfileListObject;
import com.fenvebex.common.ProximityListViewHolder;
import com.fenvebex.common.FenvebexCustomer;
import com.fenvebex.fragments.CommonDialogFragment;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class ProximityListAdapter extends BaseAdapter{
	private String dummy = "";

	
    private Activity ACTIVITY;
    private Context CONTEXT;
    public final int ACTIVITY_CREATE = 10;

    
    private int ROWHEIGHT = 0;
    private int COLUMNCOUNT = 3;
    
    /**
     * Rows and Items read only when DataSource is GUESTLIST; while it or its Rows is null,
     * getCount reports 0.
     */
    private ProfileListObject SourceData = null;
    
    private LayoutButtonListener _LayoutButtonListener = null;
    
    /**
     * Selects which data set every lookup reads; a value other than PROXIMITY through VISITS makes
     * getCount return 0, so nothing is drawn.
     */
    private int DataSource = 0;
    public static final int PROXIMITY = 1;
    public static final int VISITORS = 2;
    public static final int HIGHLIGHTS = 3;
    public static final int RANKME = 4;
    public static final int GUESTLIST = 5;
    public static final int VISITS = 6;

    
    public static final int BUTTONPRESS_CHAT = 1;
    public static final int BUTTONPRESS_FOLLOW = 2;
    
    /**
     * The activity supplies the layout inflater for getView, while the context is used for
     * resources, for starting activities and, in AsyncFollow, for the fragment manager.
     */
    public ProximityListAdapter(Activity activity, Context c, int rowheight, int columncount, int datasource) {
    	this.ACTIVITY = activity;
    	this.CONTEXT = c;
    	this.COLUMNCOUNT = columncount;
    	this.ROWHEIGHT = rowheight;
    	this.DataSource = datasource;
    }
    
    public void setLayoutButtonListener(LayoutButtonListener value) {
    	this._LayoutButtonListener = value;
    }
    
	@SuppressWarnings("unchecked")   @Override 
	public int getCount() {
		// Counts entries of Rows, not Items, so each banner and marker entry takes a list position
		// of its own.
		switch (this.DataSource)
		{
			case PROXIMITY:
				if (CommonBase.ProximityData == null || CommonBase.ProximityData.Rows == null)
					return 0;
				else
					return CommonBase.ProximityData.Rows.size();
			case HIGHLIGHTS:
				if (CommonBase.HighlightData.Rows == null)
					return 0;
				else
					return CommonBase.HighlightData.Rows.size();
			case RANKME:
				if (CommonBase.RankMeRankingData.Rows == null)
					return 0;
				else
					return CommonBase.RankMeRankingData.Rows.size();
			case VISITORS:
				if (CommonBase.VisitorData == null || CommonBase.VisitorData.Rows == null)
					return 0;
				else
					return CommonBase.VisitorData.Rows.size();
			case VISITS:
				if (CommonBase.VisitData == null || CommonBase.VisitData.Rows == null)
					return 0;
				else
					return CommonBase.VisitData.Rows.size();
			case GUESTLIST:
				if (this.SourceData == null || this.SourceData.Rows == null)
					return 0;
				else
					return this.SourceData.Rows.size();
		}
		
		return 0;
	}

    private static final int TYPE_ROW = 0;
    private static final int TYPE_BANNER = 1;
    private static final int TYPE_SEARCH = 2;
    private static final int TYPE_VISITORMAX = 3;
    private static final int TYPE_MAX_COUNT = TYPE_VISITORMAX+1;

    // Integer entries in the row list mark banner positions
    @SuppressWarnings("unchecked")   @Override 
    public int getItemViewType(int position) {
    	// An entry that is none of the marker types, normally an int[], stays TYPE_ROW.
    	int returnValue = TYPE_ROW;
    	
    	try {
    		switch (this.DataSource)
    		{
				case PROXIMITY:
					if (CommonBase.ProximityData.Rows.get(position) instanceof Integer)
						returnValue = TYPE_BANNER;
					else 
						if (CommonBase.ProximityData.Rows.get(position) instanceof String)
							returnValue = TYPE_SEARCH;
					break;
				case HIGHLIGHTS:
					if (CommonBase.HighlightData.Rows.get(position) instanceof Integer)
						returnValue = TYPE_BANNER;
					else 
						if (CommonBase.HighlightData.Rows.get(position) instanceof String)
							returnValue = TYPE_SEARCH;
					break;
				case RANKME:
					if (CommonBase.RankMeRankingData.Rows.get(position) instanceof Integer)
						returnValue = TYPE_BANNER;
					else 
						if (CommonBase.RankMeRankingData.Rows.get(position) instanceof String)
							returnValue = TYPE_SEARCH;
					break;
				// Only the visitor and visit sets are checked for a Boolean entry, which becomes
				// the visitor-limit row.
				case VISITORS:
					if (CommonBase.VisitorData.Rows.get(position) instanceof Integer)
						returnValue = TYPE_BANNER;
					else 
						if (CommonBase.VisitorData.Rows.get(position) instanceof String)
							returnValue = TYPE_SEARCH;
						else
							if (CommonBase.VisitorData.Rows.get(position) instanceof Boolean)
								returnValue = TYPE_VISITORMAX;
					break;
				case VISITS:
					if (CommonBase.VisitData.Rows.get(position) instanceof Integer)
						returnValue = TYPE_BANNER;
					else 
						if (CommonBase.VisitData.Rows.get(position) instanceof String)
							returnValue = TYPE_SEARCH;
						else
							if (CommonBase.VisitData.Rows.get(position) instanceof Boolean)
								returnValue = TYPE_VISITORMAX;
					break;
				case GUESTLIST:
					if (this.SourceData.Rows.get(position) instanceof Integer)
						returnValue = TYPE_BANNER;
					else 
						if (this.SourceData.Rows.get(position) instanceof String)
							returnValue = TYPE_SEARCH;
					break;
    		}
    	}
		catch (Exception e)
		{
			// A missing data set or an out-of-range position lands here and is treated as a normal
			// row.
			returnValue = TYPE_ROW;
		}
		
    	return returnValue;
    }

    @Override
    public int getViewTypeCount() {
        // ListView keeps one recycle pool per type, so this must exceed every value
        // getItemViewType returns: 3 + 1 = 4.
        return TYPE_MAX_COUNT;
    }
    
	/**
	 * Looks up a profile in the active set's Items by the index stored in a row's int[], not by
	 * list position; any failure is logged and yields null, which getView treats as nothing to
	 * bind.
	 */
	@SuppressWarnings("unchecked")  
	private FenvebexCustomer GetSourceItem (int position)
	{
		FenvebexCustomer returnValue = null;
	
		try {
			switch (this.DataSource)
			{
				case PROXIMITY:
					returnValue = CommonBase.ProximityData.Items.get(position);
					break;
				case HIGHLIGHTS:
					returnValue = CommonBase.HighlightData.Items.get(position);
					break;
				case RANKME:
					returnValue = CommonBase.RankMeRankingData.Items.get(position);
					break;
				case VISITORS:
					returnValue = CommonBase.VisitorData.Items.get(position);
					break;
				case VISITS:
					returnValue = CommonBase.VisitData.Items.get(position);
					break;
				case GUESTLIST:
					returnValue = this.SourceData.Items.get(position);
					break;
			}
		}
		catch (Exception ex) 
		{ 
			CommonBase.DebugLog("ProximityGridAdapter", "GetSourceItem(" + String.valueOf(position) + ")", ex);
			returnValue = null;
		}

		return returnValue;
	}
	
	/**
	 * Returns the Rows entry at a list position cast to int[]; a banner or marker entry fails the
	 * cast, so the exception is logged and null is returned.
	 */
	@SuppressWarnings("unchecked")  
	private int[] GetSourceRow (int index)
	{
		int[] returnValue = null;
		
		try {
			switch (this.DataSource)
			{
				case PROXIMITY:
					returnValue = (int[]) CommonBase.ProximityData.Rows.get(index);
					break;
				case HIGHLIGHTS:
					returnValue = (int[]) CommonBase.HighlightData.Rows.get(index);
					break;
				case RANKME:
					returnValue = (int[]) CommonBase.RankMeRankingData.Rows.get(index);
					break;
				case VISITORS:
					returnValue = (int[]) CommonBase.VisitorData.Rows.get(index);
					break;
				case VISITS:
					returnValue = (int[]) CommonBase.VisitData.Rows.get(index);
					break;
				case GUESTLIST:
					returnValue = (int[]) this.SourceData.Rows.get(index);
					break;
			}
		}
		catch (Exception ex) 
		{ 
			CommonBase.DebugLog("ProximityGridAdapter", "GetSourceItem(" + String.valueOf(index) + ")", ex);
			returnValue = null;
		}

		return returnValue;
	}
	
    /**
     * Passes the distance text through unchanged.
     */
    private String GetDistanceString(String distanceText) {
    	return distanceText;
    }

    /**
     * Turns the age of a timestamp into a localized phrase; a null date, or a failure while
     * formatting, leaves the empty string.
     */
    private String GetCreationString(Date createdts) {
    	String  returnValue = "";

    	if (createdts == null)
    		returnValue = "";
    	else
		try {
	    	Date datetimeNow = new Date();
	    	
	    	String days = CONTEXT.getResources().getString(R.string.interval_days_ago);
	    	String hours = CONTEXT.getResources().getString(R.string.interval_hours_ago);
	    	String minutes =  CONTEXT.getResources().getString(R.string.interval_minutes_ago);
	    	
	    	// Elapsed whole seconds; under 3600 picks minutes, under 86400 hours. For 9000 s, 9000
	    	// / 3600 = 2 by integer division, giving the hours phrase with 2. A future timestamp
	    	// gives a negative value and falls into the minutes branch.
	    	long timedifference = (datetimeNow.getTime() - createdts.getTime()) / 1000;
	        if (timedifference < 3600) {
				returnValue = String.format(minutes, String.valueOf(Math.round(timedifference / 60)));
	        } else
	            if (timedifference < (86400)) {
					returnValue = String.format(hours, String.valueOf(Math.round(timedifference / 3600)));
	            } else {
	                // 360000 seconds is 100 hours, matching the 100 passed to the more_than_hrs
	                // text; between 86400 and 360000 the days phrase is used, e.g. 172800 s gives
	                // 2.
	                if (timedifference > 360000) {
	                	returnValue = String.format(CONTEXT.getResources().getString(R.string.more_than_hrs), 100);
	                } else {
						returnValue = String.format(days, String.valueOf(Math.round(timedifference / 86400)));
	                }
	            }
		}
		catch (Exception e)
		{
			CommonBase.DebugLog("PublicWallListAdapter", e);
		}
		
    	return returnValue;
    }
    
    
    /**
     * ListView hands back a convertView only from the pool of the same view type, so each branch
     * below can assume the tag layout that type was built with.
     */
    @SuppressWarnings("unchecked")   @Override   
	public View getView(int position, View convertView, ViewGroup parent) {
    	View returnValue = convertView;
        
        LayoutInflater inflator = ACTIVITY.getLayoutInflater();
        
        int type = getItemViewType(position);
        
        ProximityListViewHolder holder;
        try {
	        // Fresh view: inflate the layout for the type and cache its child views in a holder
	        // stored as the view's tag.
	        if (convertView == null) {
	        	holder = new ProximityListViewHolder(this.CONTEXT);
	            
	            if (type == TYPE_ROW) {
            		returnValue = inflator.inflate(R.layout.proximityrow_1,  null);
	            	
		        	holder.rlo_row = (RelativeLayout)returnValue.findViewById(R.id.rlo_row);
		            
		        	holder.rlo_left = (RelativeLayout)returnValue.findViewById(R.id.rlo_top);
		        	holder.imv_profileimage = (ImageView) returnValue.findViewById(R.id.imv_profileimage);
		        	holder.txv_nick = (TextView) returnValue.findViewById(R.id.txv_headline);
		        	holder.txv_info = (com.fenvebex.controls.TTFTextView) returnValue.findViewById(R.id.txv_bottomline);
		        	holder.txv_info2 = (com.fenvebex.controls.TTFTextView) returnValue.findViewById(R.id.txv_secondline);
		        	
		        	holder.ButtonAction = (FrameLayout) returnValue.findViewById(R.id.flo_action);
		        	holder.ButtonActionText = (TTFTextView) returnValue.findViewById(R.id.txv_action);
		        	
		        	returnValue.setTag(holder);
		        } else
		        	if (type == TYPE_BANNER) {
		        		returnValue = inflator.inflate(R.layout.bannerrow, null);
	        			holder.imgBannerImage = (ImageView) returnValue.findViewById(R.id.bannerimage);
	        			holder.lastPosition = position;
	        			
	        			returnValue.setTag(holder);
	        		} else if (type == TYPE_VISITORMAX) {
	        			returnValue = inflator.inflate(R.layout.proximityrow_visitormax, null);
	        			holder.llo_right = (LinearLayout)returnValue.findViewById(R.id.llo_row);
	        			holder.lastPosition = position;
	        			
	        			returnValue.setTag(holder);
	        		} else {
	        			// Search entries get an empty placeholder view with no tag.
	        			returnValue = new View(CONTEXT);
	        		}
	        } else {
	        	if (type == TYPE_ROW) {
	            	// Clears the earlier row's image and shows the placeholder so a recycled row
	            	// doesn't show the previous profile's photo while the new one loads.
	            	holder = (ProximityListViewHolder)returnValue.getTag();
	            	holder.imv_profileimage.setTag(null);
	            	holder.imv_profileimage.destroyDrawingCache();
	            	holder.imv_profileimage.setImageResource(R.drawable.noimage);
	            } else 
			        if (type == TYPE_VISITORMAX || type == TYPE_SEARCH) {
			        	holder = (ProximityListViewHolder)returnValue.getTag();
			        } else {
			        	// A banner view may come back as a bare ImageView with no holder, so a new
			        	// holder wraps it; in both cases the banner is detached before reuse and
			        	// attached again further down.
			        	if (returnValue.getClass().equals(ImageView.class)) {
			        		holder = new ProximityListViewHolder(CONTEXT); 
			        		holder.imgBannerImage = (ImageView)returnValue; 
			        		
			        		CommonBase.BannerManager.DetachBannerView(holder.imgBannerImage, NearoxBannerManager.ProximityOrigin.USER);
			        		holder.imgBannerImage.destroyDrawingCache();
			        		holder.imgBannerImage.setTag(null);
			        	} else {
			        		holder = (ProximityListViewHolder)returnValue.getTag();
			        		
			        		CommonBase.BannerManager.DetachBannerView(holder.imgBannerImage, NearoxBannerManager.ProximityOrigin.USER);
			        		holder.imgBannerImage.destroyDrawingCache();
			        		holder.imgBannerImage.setTag(null);
			        	}
			        }
	        }

		// The visitor-limit row opens the Goodies content in PRIME mode; the cast requires
		// CommonBase.SlideWrapper to be a SlidingWrapper.
		if (type == TYPE_VISITORMAX) {
			holder.llo_right.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { 
	        		HashMap<String, Object> params = new HashMap<String, Object>();
	        		params.put("MODE", "PRIME");
					((SlidingWrapper)CommonBase.SlideWrapper).LoadContent("Goodies", params);
				}
			});
		}
        
		if (type == TYPE_ROW) {
			// Keeps the position in the holder for the row click handler, which can read it
			// through a holder tag.
			holder.lastPosition = position;
			
            int[] row = GetSourceRow(position);
            
            // A negative index marks an entry with no profile, so the view is returned unbound.
            if (row[0] < 0)
            	return returnValue;
            
			FenvebexCustomer profile01 = GetSourceItem(row[0]);
			
    		if (profile01 == null) 
    			return returnValue;

    		
			holder.profileId01 = profile01.identifier;
			// Loads the profile image into the view; the position tag set next lets the click
			// handler find the profile later.
			CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(profile01.identifier, profile01.payload, 0, "image"), holder.imv_profileimage);
	    	    
			holder.imv_profileimage.setTag(position);

			//imv_profileimage
			holder.imv_profileimage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try
	            	{
						// Handlers resolve the profile from the tag at click time rather than
						// capturing profile01, so a recycled view opens the row it currently
						// shows.
						int[] row = GetSourceRow((Integer)v.getTag());
						FenvebexCustomer profile = GetSourceItem(row[0]);
		            			        	
			        	Intent i = new Intent(CONTEXT, ProfileHost.class);
		                i.putExtra("REFERENCE", "PublicWall");
		                i.putExtra("profileId", profile.identifier);
		                i.putExtra("profileNick", profile.nickname);
		                i.putExtra("profilePayloads", "");
		                i.putExtra("position", "0");
		                i.putExtra("source", "none");
		                i.putExtra("FenvebexCustomer", profile);
		                CONTEXT.startActivity(i);
	            	}
	            	catch (Exception e) { CommonBase.DebugLog("ProximityListAdapter", e); }
					
				}
			});
			
	  		
	  		// The button label names the action a press would take: unfollow when the flags
	  		// already hold "follow".
	  		if (profile01.flagstatus.contains("follow"))
        		holder.ButtonActionText.setText(R.string.profile_unfollow); 
			else
        		holder.ButtonActionText.setText(R.string.profile_follow); 
			
        	
			//btn_action: toggle following
			holder.ButtonAction.setTag(position);
			holder.ButtonAction.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try
	            	{
						int[] row = GetSourceRow((Integer)v.getTag());
						FenvebexCustomer profile = GetSourceItem(row[0]);
						
			        	// Runs the follow toggle off the UI thread on the same profile object held
			        	// in Items, so the list shows the new state after refresh.
			        	AsyncFollow a = new AsyncFollow();
				        a.execute(profile);
	            	}
	            	catch (Exception e) { CommonBase.DebugLog("ProximityListAdapter", e); }
					
				}
			});
			
			//txv_nick
			holder.txv_nick.setTag(position);
			holder.txv_nick.setText(profile01.nickname);
			holder.txv_nick.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try
	            	{
						int[] row = GetSourceRow((Integer)v.getTag());
						FenvebexCustomer profile = GetSourceItem(row[0]);
		            			        	
			        	Intent i = new Intent(CONTEXT, ProfileHost.class);
		                i.putExtra("REFERENCE", "PublicWall");
		                i.putExtra("profileId", profile.identifier);
		                i.putExtra("profileNick", profile.nickname);
		                i.putExtra("profilePayloads", "");
		                i.putExtra("position", "0");
		                i.putExtra("source", "none");
		                i.putExtra("FenvebexCustomer", profile);
		                CONTEXT.startActivity(i);
	            	}
	            	catch (Exception e) { CommonBase.DebugLog("ProximityListAdapter", e); }
					
				}
			});

			//rlo_row
	  		holder.rlo_row.setTag(position);
	  		
	  		// The tag may be either a holder or a position Integer, so both are resolved; any
	  		// other tag opens nothing.
	  		holder.rlo_row.setOnClickListener(new android.view.View.OnClickListener() {
	  			@Override
	            public void onClick(View v) {
	            	try
	            	{
	            		FenvebexCustomer profile = null;
	            		
	            		if (v.getTag().getClass().equals(ProximityListViewHolder.class))
	            		{
	            			ProximityListViewHolder holder = (ProximityListViewHolder)v.getTag();
	            			
	            			int[] row = GetSourceRow(holder.lastPosition);
							profile = GetSourceItem(row[0]);
	            		} else
	            			if (v.getTag().getClass().equals(Integer.class))
	            			{
	            				int[] row = GetSourceRow((Integer)v.getTag());
								profile = GetSourceItem(row[0]);
	            			}
	            		
	            		if (profile != null) {
				        	Intent i = new Intent(CONTEXT, ProfileHost.class);
			                i.putExtra("REFERENCE", "PublicWall");
			                i.putExtra("profileId", profile.identifier);
			                i.putExtra("profileNick", profile.nickname);
			                i.putExtra("profilePayloads", "");
			                i.putExtra("position", "0");
			                i.putExtra("source", "none");
			                i.putExtra("FenvebexCustomer", profile);
			                CONTEXT.startActivity(i);
	            		}
	            	}
	            	catch (Exception e) { CommonBase.DebugLog("ProximityListAdapter", e); }
	            }
			});
	  		
			// Builds the second line from age, height and weight, skipping missing or "0" values
			// and joining with ", ". For age 25, height 180 and weight 0 the result is "25J, "
			// followed by GetCountryHeight("180").
			String info2 = "";
			
			if (profile01 != null && profile01.age != null && !profile01.age.equals("0")) 
			{	 
	 			info2 += ((info2.length() > 0) ? ", " : "") + ((profile01.age != null)?profile01.age + "J" : "");
			}
			
			if (profile01 != null && profile01.height != null && !profile01.height.equals("0")) 
			{	 
	 			info2 += ((info2.length() > 0) ? ", " : "") + ((profile01.height != null)? CommonBase.GetCountryHeight(profile01.height):"");
			}
			
			if (profile01 != null && profile01.weight != null && !profile01.weight.equals("0")) 
			{	
	 			info2 += ((info2.length() > 0) ? ", " : "") + ((profile01.weight != null)? CommonBase.GetCountryWeight(profile01.weight):"");
			}
            
	  		holder.txv_info2.setText(info2);

			// lastVisit is parsed as a UTC timestamp; a value not in this pattern throws, the
			// outer catch logs it, and the info line and tag keep whatever they held before.
			SimpleDateFormat inputFormater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			inputFormater.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date dtLastVisit = inputFormater.parse(profile01.lastVisit);
			holder.txv_info.setText(GetCreationString(dtLastVisit) + " " + GetDistanceString(profile01.distance_text));
			
            returnValue.setTag(holder);
	    }
	    		else if (type == TYPE_BANNER) {
            		// Banner slots get their content from the shared banner manager, not from row
            		// data.
            		CommonBase.BannerManager.AttachBannerView(holder.imgBannerImage, NearoxBannerManager.ProximityOrigin.USER);
	    			
	    			returnValue.setTag(holder);
	    		} else
	    			returnValue.setTag(holder);
        } catch (Exception e) { 
        	// Any binding error is logged and the partly bound view is still returned, so the list
        	// keeps drawing.
        	CommonBase.DebugLog(null, e);
        }
	    
        return returnValue;
    }
    
    /**
     * Toggles follow on one profile: the server call and the in-memory flag change run in
     * doInBackground, then onPostExecute redraws the list and shows a dialog for the resulting
     * state.
     */
    public class AsyncFollow extends AsyncTask<Object, Void, Object> {
    	private FenvebexCustomer _Profile = null;
		protected void onPreExecute() { 
		}
		
		protected Object doInBackground(Object... inputs) {
			Object returnValue = null;
			
			try
			{
				_Profile = (FenvebexCustomer)inputs[0];
				
	            // flagstatus is a text of flags: unfollowing removes "follow" by text replace,
	            // following appends ",follow". Starting from "", following gives ",follow" and
	            // unfollowing then gives ",".
	            if (_Profile.flagstatus.contains("follow"))
	            {
	            	// If the API call throws, the flag stays as it was and the error is logged;
	            	// onPostExecute still runs and reports the unchanged state.
	            	NearoxApi.DeleteFlagProfile(_Profile.identifier, "follow");
	            	returnValue = 1;
	            	
	            	_Profile.flagstatus = _Profile.flagstatus.replace("follow", "");
	            }
	            else {
	            	NearoxApi.FlagProfile(_Profile.identifier, "follow", null);
	            	returnValue = 2;
	            	
	            	_Profile.flagstatus += "," + "follow";
	            }
			}
			catch (Exception e) { Log.e("Nearox -> Community", "Error: " + e.getMessage()); } 
			
			return returnValue;
		}
		protected void onPostExecute(Object result) {
				try {
					// Redraws the list so the button label follows the changed flag.
					notifyDataSetChanged();
					
					if (_Profile.flagstatus.contains("follow"))
			        {
			            // Requires CONTEXT to be a SlidingWrapper; otherwise the cast throws, the
			            // catch logs it and no dialog appears.
			            FragmentManager fm = ((SlidingWrapper)CONTEXT).getSupportFragmentManager();
			            CommonDialogFragment adFragment = new CommonDialogFragment(CONTEXT.getResources().getString(R.string.profile_follow), 0, CONTEXT.getResources().getString(R.string.profile_follow_alert), false, 5000);
			            adFragment.show(fm, "fragment_common");
			        }
			        else {
			            FragmentManager fm = ((SlidingWrapper)CONTEXT).getSupportFragmentManager();
			            CommonDialogFragment adFragment = new CommonDialogFragment(CONTEXT.getResources().getString(R.string.profile_unfollow), 0, CONTEXT.getResources().getString(R.string.profile_unfollow_alert), false, 5000);
			            adFragment.show(fm, "fragment_common");
			        } 			        
				}
				catch (Exception e) { CommonBase.DebugLog(null, e); }
		}
    }
    
    /**
     * Callback for layout buttons; the adapter stores one through setLayoutButtonListener.
     */
    public interface LayoutButtonListener {
        void onPress(int schwappuid, FenvebexCustomer profile, View buttonview);
    }
    
    /**
     * The item is the position boxed as an Integer, not the profile.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }



}
