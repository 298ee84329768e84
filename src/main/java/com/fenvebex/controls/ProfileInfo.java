/*
 * Builds the detail rows of a customer profile screen inside Android LinearLayouts. Static and
 * instance helpers each add one horizontal row (title, value, arrow; verify icon; static map
 * image; check-in) whose columns split the width by weights summing to 1. DisplayInfos stores the
 * view and profile and starts AsyncLoader. Its background step fetches the profile's interests and
 * groups them by name through PutGroup into shared fields. Its UI-thread step then rebuilds the
 * info panel from those fields and finally notifies the LoadingListener.
 */
package com.fenvebex.controls;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvebex.activities.CommonMap;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.FenvebexCustomer;
import com.fenvebex.views.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * One instance keeps the view, profile and interest groups of the latest DisplayInfos call; each
 * call overwrites them, and the loader reads them later.
 */
public class ProfileInfo {
	private static AlertDialog _BlockAlert = null;
	private View _View = null;
	/**
	 * Read in the background step for interests and on the UI thread for customer_type, nickname
	 * and interests.
	 */
	private FenvebexCustomer _Profile = null;
	private HashMap<String, String> _InterestGroups = null;
	private ArrayList _InterestGroupsArray = null;
	private ArrayList _Activities = null;
	private Activity _Activity = null;
	private LoadingListener _LoadingListener = null;
	/**
	 * Interest ids already grouped in the current load; an id returned twice by GetInterests adds
	 * its name only once.
	 */
	private List<String> _ExistingInterest = null;
	/**
	 * Pairs of group name and comma-joined interest names, in the order groups first appear. Stays
	 * null when no interest was grouped, and the panel then gets no interest rows.
	 */
	private ArrayList<String[]> _SortedInterestGroups = null;

	/**
	 * Read only at the end of onPostExecute, so a listener set before DisplayInfos is sure to get
	 * onLoadEnd.
	 */
	public void setLoadingListener(LoadingListener listener) {
		_LoadingListener = listener;		
	}

	
	/**
	 * Linear scan calling equals on each element, so a null element throws; an empty array gives
	 * false.
	 */
	private boolean ArrayContains(String id,String[] array){
		for(int a=0;a < array.length;a++){
			if(array[a].equals(id))
				return true;
		}
		return false;
	}
	
	/**
	 * The ImageView has no image, so the separator is just 20 raw pixels of margin above and
	 * below, not scaled by density.
	 */
	public static void StaticAddSeperator(View v,LinearLayout llo){
		ImageView imvSep = new ImageView(v.getContext());
		LayoutParams llp = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		llp.setMargins(0, 20, 0, 20);
		imvSep.setLayoutParams(llp);
		imvSep.setScaleType(ScaleType.CENTER_INSIDE);
		llo.addView(imvSep);
	}
	
	/**
	 * Columns are 0 wide with weights 0.4, 0.54 and 0.06, which add up to the weightSum of 1, so
	 * together they take the full row width.
	 */
	public static LinearLayout StaticAddTextRow(View v,LinearLayout llo,String title,String value,boolean arrowVisible){
		LinearLayout lloRow = new LinearLayout(v.getContext());
		LayoutParams llp = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		lloRow.setLayoutParams(llp);
		lloRow.setOrientation(LinearLayout.HORIZONTAL);
		lloRow.setWeightSum(1);
		
		TextView txvTitle = new TTFTextView(v.getContext());
		txvTitle.setText(title);
		txvTitle.setTypeface(null, Typeface.BOLD);
		
		TextView txvContent = new TTFTextView(v.getContext());
		txvContent.setText(value);
		// Tagging the value with md5(title) lets callers find it later with findViewWithTag and
		// change its text; two rows with the same title share a tag, and the lookup returns the
		// first one it meets.
		txvContent.setTag(CommonBase.md5(title));
		
		ImageView imvArrow = new ImageView(v.getContext());
		imvArrow.setImageResource(R.drawable.arrow_red);
		// INVISIBLE rather than GONE keeps the arrow's 0.06 share, so value columns line up across
		// rows with and without arrows.
		if(arrowVisible)
			imvArrow.setVisibility(View.VISIBLE);
		else
			imvArrow.setVisibility(View.INVISIBLE);
		
		LayoutParams llpTitle = new LayoutParams(0,LayoutParams.WRAP_CONTENT);
		llpTitle.weight = 0.4f;
		// Ten density-independent pixels: at density 1.5 this is a 15 px gap after the title.
		llpTitle.rightMargin = Math.round(10 * CommonBase.DevicePixelDensity);
		LayoutParams llpContent = new LayoutParams(0,LayoutParams.WRAP_CONTENT);
		llpContent.weight = 0.54f;
		LayoutParams llpArrow = new LayoutParams(0,LayoutParams.WRAP_CONTENT);
		llpArrow.weight = 0.06f;
		
		txvTitle.setTextColor(Color.parseColor("#353535"));
		txvContent.setTextColor(Color.parseColor("#353535"));
		
		txvTitle.setLayoutParams(llpTitle);
		txvContent.setLayoutParams(llpContent);
		imvArrow.setLayoutParams(llpArrow);

		lloRow.addView(txvTitle);
		lloRow.addView(txvContent);
		lloRow.addView(imvArrow);
		llo.addView(lloRow);		
		return lloRow;
	}
	/**
	 * Same row as the overload above, plus an optional small spinner between title and value. The
	 * spinner takes no weight, so it is measured first and the weighted columns share whatever
	 * width is left.
	 */
	public static LinearLayout StaticAddTextRow(View v,LinearLayout llo,String title,String value,boolean arrowVisible,boolean showLoader){
		LinearLayout lloRow = new LinearLayout(v.getContext());
		LayoutParams llp = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		lloRow.setLayoutParams(llp);
		lloRow.setOrientation(LinearLayout.HORIZONTAL);
		lloRow.setWeightSum(1);
		
		TextView txvTitle = new TTFTextView(v.getContext());
		txvTitle.setText(title);
		txvTitle.setTypeface(null, Typeface.BOLD);
		
		TextView txvContent = new TTFTextView(v.getContext());
		txvContent.setText(value);
		txvContent.setTag(CommonBase.md5(title));
		
		ImageView imvArrow = new ImageView(v.getContext());
		imvArrow.setImageResource(R.drawable.arrow_red);
		if(arrowVisible)
			imvArrow.setVisibility(View.VISIBLE);
		else
			imvArrow.setVisibility(View.INVISIBLE);
		
		LayoutParams llpTitle = new LayoutParams(0,LayoutParams.WRAP_CONTENT);
		llpTitle.weight = 0.4f;
		llpTitle.rightMargin = Math.round(10 * CommonBase.DevicePixelDensity);
		LayoutParams llpContent = new LayoutParams(0,LayoutParams.WRAP_CONTENT);
		llpContent.weight = 0.54f;
		LayoutParams llpArrow = new LayoutParams(0,LayoutParams.WRAP_CONTENT);
		llpArrow.weight = 0.06f;
		
		txvTitle.setTextColor(Color.parseColor("#353535"));
		txvContent.setTextColor(Color.parseColor("#353535"));
		
		txvTitle.setLayoutParams(llpTitle);
		txvContent.setLayoutParams(llpContent);
		imvArrow.setLayoutParams(llpArrow);

		lloRow.addView(txvTitle);
		if(showLoader){
			 ProgressBar pgr = new ProgressBar(v.getContext(),null, android.R.attr.progressBarStyleSmall);
			// The progress bar takes its own width, without weight, and sits before the value
			// view in the same row. Its tag is md5(title) + "_PGR".
			pgr.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
			pgr.setTag(CommonBase.md5(title) + "_PGR");
			lloRow.addView(pgr);
		}
		lloRow.addView(txvContent);
		lloRow.addView(imvArrow);
		llo.addView(lloRow);		
		return lloRow;
	}
	
	/**
	 * The third column holds a verification icon tagged "imvProfileReal": profile_real_red when
	 * verified, profile_real otherwise. Its share is 0.08, with the value cut to 0.52 so the
	 * weights still sum to 1.
	 */
	public static LinearLayout StaticAddVerifyRow(View v,LinearLayout llo,String title,String value,boolean verified){
		LinearLayout lloRow = new LinearLayout(v.getContext());
		LayoutParams llp = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		lloRow.setLayoutParams(llp);
		lloRow.setOrientation(LinearLayout.HORIZONTAL);
		lloRow.setWeightSum(1);
		
		TextView txvTitle = new TTFTextView(v.getContext());
		txvTitle.setText(title);
		txvTitle.setTypeface(null, Typeface.BOLD);
		
		TextView txvContent = new TTFTextView(v.getContext());
		txvContent.setText(value);
		txvContent.setTag(CommonBase.md5(title));
		
		ImageView imvArrow = new ImageView(v.getContext());
		imvArrow.setTag("imvProfileReal");
		if(verified)
			imvArrow.setImageResource(R.drawable.profile_real_red);
		else
			imvArrow.setImageResource(R.drawable.profile_real);
		
		LayoutParams llpTitle = new LayoutParams(0,LayoutParams.WRAP_CONTENT);
		llpTitle.weight = 0.4f;
		llpTitle.rightMargin = Math.round(10 * CommonBase.DevicePixelDensity);
		LayoutParams llpContent = new LayoutParams(0,LayoutParams.WRAP_CONTENT);
		llpContent.weight = 0.52f;
		LayoutParams llpArrow = new LayoutParams(0,LayoutParams.WRAP_CONTENT);
		llpArrow.weight = 0.08f;
		
		txvTitle.setTextColor(Color.parseColor("#353535"));
		txvContent.setTextColor(Color.parseColor("#353535"));
		
		txvTitle.setLayoutParams(llpTitle);
		txvContent.setLayoutParams(llpContent);
		imvArrow.setLayoutParams(llpArrow);

		lloRow.addView(txvTitle);
		lloRow.addView(txvContent);
		lloRow.addView(imvArrow);
		llo.addView(lloRow);		
		return lloRow;
	}
	/**
	 * Adds the row to llo first and then asks the image cache to fill the map from the URL,
	 * passing the spinner that starts hidden. The spinner is added to the frame after the map, so
	 * it draws on top of it.
	 */
	public static LinearLayout StaticAddMapRow(View v,LinearLayout llo,String title,String lat,String lng){
		LinearLayout lloRow = new LinearLayout(v.getContext());
		LayoutParams llp = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		lloRow.setLayoutParams(llp);
		lloRow.setOrientation(LinearLayout.HORIZONTAL);
		lloRow.setWeightSum(1);
		
		TextView txvTitle = new TTFTextView(v.getContext());
		txvTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		txvTitle.setText(title);
		txvTitle.setTypeface(null, Typeface.BOLD);
		
		LayoutParams llpMapInner = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		FrameLayout flo_pgr = new FrameLayout(v.getContext());
		ProgressBar pgr = new ProgressBar(v.getContext(),null, android.R.attr.progressBarStyleSmall);
		pgr.setVisibility(View.GONE);
		ImageView imvMap = new ImageView(v.getContext());
		// Lat and lng go into the URL as given, unencoded; %7C is the URL-encoded "|" separating
		// marker options. Size scales 200x120 by density, so density 2 asks for "400x240". Zoom
		// here is 10.
		String url = "http://maps.google.com/maps/api/staticmap?center=" + lat + "," + lng + "&zoom=10&size=" + String.valueOf(Math.round(200 * CommonBase.DevicePixelDensity)) + "x" + String.valueOf(Math.round(120 * CommonBase.DevicePixelDensity)) +
				"&markers=size:small%7Ccolor:red%7C" + lat + "," + lng + "&maptype=roadmap&sensor=false";
		imvMap.setScaleType(ScaleType.CENTER_CROP);
		ImageView imvArrow = new ImageView(v.getContext());
		imvArrow.setImageResource(R.drawable.arrow_red);
		
		// Filling the row's height lets the centre-vertical gravity align the title with the
		// taller map image.
		LayoutParams llpTitle = new LayoutParams(0,LayoutParams.FILL_PARENT);
		llpTitle.weight = 0.4f;
		llpTitle.rightMargin = Math.round(10 * CommonBase.DevicePixelDensity);
		LayoutParams llpMap = new LayoutParams(0,LayoutParams.WRAP_CONTENT);
		LayoutParams llpArrow = new LayoutParams(0,LayoutParams.WRAP_CONTENT);
		
		llpMap.weight = 0.54f;
		llpMap.gravity = Gravity.LEFT;

		llpArrow.weight = 0.06f;
		llpArrow.gravity = Gravity.CENTER;
		
		txvTitle.setTextColor(Color.parseColor("#353535"));
		
		txvTitle.setLayoutParams(llpTitle);
		imvMap.setLayoutParams(llpMapInner);
		flo_pgr.setLayoutParams(llpMap);
		imvArrow.setLayoutParams(llpArrow);
		
		flo_pgr.addView(imvMap);
		flo_pgr.addView(pgr);
		
		lloRow.addView(txvTitle);
		lloRow.addView(flo_pgr);
		lloRow.addView(imvArrow);

		llo.addView(lloRow);
		
		CommonBase.CurrentCache.LoadUrlImage(url, imvMap, pgr);
		
		return lloRow;
	}
	
	/**
	 * Uses _View's context, so DisplayInfos must run first; before that _View is null and this
	 * throws.
	 */
	public void AddSeperator(LinearLayout llo){
		ImageView imvSep = new ImageView(_View.getContext());
		LayoutParams llp = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		llp.setMargins(0, 20, 0, 20);
		imvSep.setLayoutParams(llp);
		imvSep.setScaleType(ScaleType.CENTER_INSIDE);
		llo.addView(imvSep);
	}
	
	/**
	 * Same layout as StaticAddTextRow but the value view gets no tag, so it cannot be looked up
	 * later by title.
	 */
	public LinearLayout AddTextRow(LinearLayout llo,String title,String value,boolean arrowVisible){
		LinearLayout lloRow = new LinearLayout(_View.getContext());
		LayoutParams llp = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		lloRow.setLayoutParams(llp);
		lloRow.setOrientation(LinearLayout.HORIZONTAL);
		lloRow.setWeightSum(1);
		
		TextView txvTitle = new TTFTextView(_View.getContext());
		txvTitle.setText(title);
		txvTitle.setTypeface(null, Typeface.BOLD);
		
		TextView txvContent = new TTFTextView(_View.getContext());
		txvContent.setText(value);
		
		ImageView imvArrow = new ImageView(_View.getContext());
		imvArrow.setImageResource(R.drawable.arrow_red);
		if(arrowVisible)
			imvArrow.setVisibility(View.VISIBLE);
		else
			imvArrow.setVisibility(View.INVISIBLE);
		
		LayoutParams llpTitle = new LayoutParams(0,LayoutParams.WRAP_CONTENT);
		llpTitle.weight = 0.4f;
		llpTitle.rightMargin = Math.round(10 * CommonBase.DevicePixelDensity);
		LayoutParams llpContent = new LayoutParams(0,LayoutParams.WRAP_CONTENT);
		llpContent.weight = 0.54f;
		LayoutParams llpArrow = new LayoutParams(0,LayoutParams.WRAP_CONTENT);
		llpArrow.weight = 0.06f;
		
		txvTitle.setTextColor(Color.parseColor("#353535"));
		txvContent.setTextColor(Color.parseColor("#353535"));
		
		txvTitle.setLayoutParams(llpTitle);
		txvContent.setLayoutParams(llpContent);
		imvArrow.setLayoutParams(llpArrow);

		lloRow.addView(txvTitle);
		lloRow.addView(txvContent);
		lloRow.addView(imvArrow);
		llo.addView(lloRow);		
		return lloRow;
	}
	/**
	 * Adds a location icon column in front; the title drops to 0.34 so 0.06 + 0.34 + 0.54 + 0.06
	 * still sums to 1.
	 */
	public LinearLayout AddCheckinRow(LinearLayout llo,String title,String value,boolean arrowVisible){
		LinearLayout lloRow = new LinearLayout(_View.getContext());
		LayoutParams llp = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		lloRow.setLayoutParams(llp);
		lloRow.setOrientation(LinearLayout.HORIZONTAL);
		lloRow.setWeightSum(1);
		
		TextView txvTitle = new TTFTextView(_View.getContext());
		txvTitle.setText(title);
		txvTitle.setTypeface(null, Typeface.BOLD);
		
		TextView txvContent = new TTFTextView(_View.getContext());
		txvContent.setText(value);
		
		ImageView imvGps = new ImageView(_View.getContext());
		imvGps.setScaleType(ScaleType.CENTER_INSIDE);
		imvGps.setImageResource(R.drawable.location_icon);
		imvGps.setPadding(5, 0, 5, 0);
		
		ImageView imvArrow = new ImageView(_View.getContext());
		imvArrow.setImageResource(R.drawable.arrow_red);
		if(arrowVisible)
			imvArrow.setVisibility(View.VISIBLE);
		else
			imvArrow.setVisibility(View.INVISIBLE);
		
		LayoutParams llpGps = new LayoutParams(0,LayoutParams.WRAP_CONTENT);
		llpGps.weight = 0.06f;
		
		LayoutParams llpTitle = new LayoutParams(0,LayoutParams.WRAP_CONTENT);
		llpTitle.weight = 0.34f;
		llpTitle.rightMargin = Math.round(10 * CommonBase.DevicePixelDensity);
		LayoutParams llpContent = new LayoutParams(0,LayoutParams.WRAP_CONTENT);
		llpContent.weight = 0.54f;
		LayoutParams llpArrow = new LayoutParams(0,LayoutParams.WRAP_CONTENT);
		llpArrow.weight = 0.06f;
		
		txvTitle.setTextColor(Color.parseColor("#353535"));
		txvContent.setTextColor(Color.parseColor("#353535"));
		imvGps.setLayoutParams(llpGps);
		txvTitle.setLayoutParams(llpTitle);
		txvContent.setLayoutParams(llpContent);
		imvArrow.setLayoutParams(llpArrow);

		lloRow.addView(imvGps);
		lloRow.addView(txvTitle);
		lloRow.addView(txvContent);
		lloRow.addView(imvArrow);
		llo.addView(lloRow);		
		return lloRow;
	}
	
	/**
	 * Same as StaticAddMapRow except the map is requested at zoom 12 and views come from _View's
	 * context.
	 */
	public LinearLayout AddMapRow(LinearLayout llo,String title,String lat,String lng){
		LinearLayout lloRow = new LinearLayout(_View.getContext());
		LayoutParams llp = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		lloRow.setLayoutParams(llp);
		lloRow.setOrientation(LinearLayout.HORIZONTAL);
		lloRow.setWeightSum(1);
		
		TextView txvTitle = new TTFTextView(_View.getContext());
		txvTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		txvTitle.setText(title);
		txvTitle.setTypeface(null, Typeface.BOLD);
		
		LayoutParams llpMapInner = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		FrameLayout flo_pgr = new FrameLayout(_View.getContext());
		ProgressBar pgr = new ProgressBar(_View.getContext(),null, android.R.attr.progressBarStyleSmall);
		pgr.setVisibility(View.GONE);
		ImageView imvMap = new ImageView(_View.getContext());
		String url = "http://maps.google.com/maps/api/staticmap?center=" + lat + "," + lng + "&zoom=12&size=" + String.valueOf(Math.round(200 * CommonBase.DevicePixelDensity)) + "x" + String.valueOf(Math.round(120 * CommonBase.DevicePixelDensity)) +
				"&markers=size:small%7Ccolor:red%7C" + lat + "," + lng + "&maptype=roadmap&sensor=false";
		imvMap.setScaleType(ScaleType.CENTER_CROP);
		ImageView imvArrow = new ImageView(_View.getContext());
		imvArrow.setImageResource(R.drawable.arrow_red);
		
		LayoutParams llpTitle = new LayoutParams(0,LayoutParams.FILL_PARENT);
		llpTitle.weight = 0.4f;
		llpTitle.rightMargin = Math.round(10 * CommonBase.DevicePixelDensity);
		LayoutParams llpMap = new LayoutParams(0,LayoutParams.WRAP_CONTENT);
		LayoutParams llpArrow = new LayoutParams(0,LayoutParams.WRAP_CONTENT);
		
		llpMap.weight = 0.54f;
		llpMap.gravity = Gravity.LEFT;

		llpArrow.weight = 0.06f;
		llpArrow.gravity = Gravity.CENTER;
		
		txvTitle.setTextColor(Color.parseColor("#353535"));
		
		txvTitle.setLayoutParams(llpTitle);
		imvMap.setLayoutParams(llpMapInner);
		flo_pgr.setLayoutParams(llpMap);
		imvArrow.setLayoutParams(llpArrow);
		
		flo_pgr.addView(imvMap);
		flo_pgr.addView(pgr);
		
		lloRow.addView(txvTitle);
		lloRow.addView(flo_pgr);
		lloRow.addView(imvArrow);

		llo.addView(lloRow);
		
		CommonBase.CurrentCache.LoadUrlImage(url, imvMap, pgr);
		
		return lloRow;
	}
	
	/**
	 * AsyncTask runs doInBackground off the UI thread and onPostExecute on it only after the first
	 * returns, so fields written in the background are complete when the panel is built.
	 */
	public class AsyncLoader extends AsyncTask{
		
		@Override
		protected Object doInBackground(Object... params) {
			try{
				// Resetting each run keeps groups from an earlier profile out of this one.
				_InterestGroups = new HashMap<String, String>();
				_InterestGroupsArray = new ArrayList();
				_ExistingInterest = new ArrayList<String>();
				_SortedInterestGroups = null;
				// A null interests string leaves _SortedInterestGroups null, so no interest rows
				// are drawn.
				if(_Profile.interests != null){
					// Each entry is cast to a map with keys interestid, group and name; a missing
					// key makes toString throw, which stops the loop but keeps the groups gathered
					// so far.
					for(Object oInterest : CommonBase.CurrentSync.GetInterests(_Profile.interests,false)){
						HashMap<String,Object> interest = (HashMap<String, Object>) oInterest;
						if(!_ExistingInterest.contains(interest.get("interestid").toString())){
							PutGroup(interest.get("group").toString(),interest.get("name").toString());
							_ExistingInterest.add(interest.get("interestid").toString());
						}
					}
				}
			}catch(Exception ex){
				// The task still returns normally, so onPostExecute runs with whatever was
				// collected.
				Log.e("Nearox -> Community", "Error: " + ex.getMessage());
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			
		}
		
		@Override
		protected void onPostExecute(Object result) {
			try{
				// If no view carries this tag, pBar is null and the throw skips the whole panel
				// and onLoadEnd.
				ProgressBar pBar = (ProgressBar) _View.findViewWithTag("detailinfoprogressbar");        
	            pBar.setVisibility(View.GONE);
				
	            // Channel profiles get only the spinner hidden and the listener called; a null
	            // customer_type throws here.
	            if(!_Profile.customer_type.equals("channel")){
					LinearLayout llo_infos = (LinearLayout)_View.findViewById(R.id.llo_infos);
					// Removing the old "infos4" panel makes a repeated load replace the panel
					// instead of stacking a second one.
					if(llo_infos.findViewWithTag("infos4") != null){
						llo_infos.removeView(llo_infos.findViewWithTag("infos4"));
					}
					
					LinearLayout llo_infosBackground = new LinearLayout(_View.getContext());
					llo_infosBackground.setOrientation(LinearLayout.VERTICAL);
					
					LayoutParams llp_llo_infosBackground = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
					llo_infosBackground.setLayoutParams(llp_llo_infosBackground);		
					llo_infosBackground.setBackgroundColor(Color.parseColor("#d9d9d9"));
					llo_infosBackground.setPadding(10, 10, 10, 10);
					llo_infosBackground.setTag("infos4");
					
					llo_infos.addView(llo_infosBackground);
					
					//Create Common interests
					String[] interestsUser = _Profile.interests != null ? _Profile.interests.split(",") : new String[0];
					// Counts each of my interest ids that also appears in the profile's list; mine
					// "1,2,3" against theirs "2,3,4" gives 2. A profile with no interests counts 0. If
					// my interests string is null, split throws and the catch below skips onLoadEnd.
					String[] interestsMe = CommonBase.MyProfile.interests.split(",");
					int matchCount = 0;
					for(String s : interestsMe){
						if(CommonBase.ArrayContains(s, interestsUser))
							matchCount++;
					}
					// A gray bar 44 display pixels tall holding one centred line of text.
					LayoutParams llp_flo_matchinterests = new LayoutParams(LayoutParams.FILL_PARENT,CommonBase.DisplayPixel(44));
					llp_flo_matchinterests.gravity = Gravity.CENTER;
					FrameLayout flo_matchinterests = new FrameLayout(_View.getContext());
					flo_matchinterests.setLayoutParams(llp_flo_matchinterests);
					flo_matchinterests.setBackgroundColor(Color.parseColor("#8e8e8e"));
					FrameLayout.LayoutParams llp_txv_matchinterests = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,CommonBase.DisplayPixel(44));
					llp_txv_matchinterests.gravity = Gravity.CENTER;
					TextView txv_matchinterests = new TTFTextView(_View.getContext());
					txv_matchinterests.setLayoutParams(llp_txv_matchinterests);
					txv_matchinterests.setTextColor(Color.parseColor("#000000"));
					// The format string takes the nickname first and the match count second, and
					// the result is parsed as HTML; the string resource must keep that argument
					// order.
					txv_matchinterests.setText(Html.fromHtml(String.format(_View.getResources().getString(R.string.profile_common_interests), _Profile.nickname , String.valueOf(matchCount))));
					txv_matchinterests.setTextSize(14);
					txv_matchinterests.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
					flo_matchinterests.addView(txv_matchinterests);
					llo_infosBackground.addView(flo_matchinterests);
					
					AddSeperator(llo_infosBackground);
					
					// Only the first activity entry is used. Its checkedIn text must have the
					// literal T and Z form; it is read as UTC and shown in the device's time zone
					// as weekday, day.month. and time, followed by a newline and the place name.
					if(_Activities != null && _Activities.size() > 0){
						// A checkedIn value that does not parse throws ParseException, which skips
						// the rest of the panel and onLoadEnd.
						SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
						SimpleDateFormat outputFormater = new SimpleDateFormat("E dd.MM. - HH:mm");
						inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
						outputFormater.setTimeZone(TimeZone.getDefault());
						Date lastActivity = inputFormat.parse(((HashMap<String, Object>)_Activities.get(0)).get("checkedIn").toString());
						String text = outputFormater.format(lastActivity) + "\n" + ((HashMap<String, Object>)_Activities.get(0)).get("poi_name").toString();
						LinearLayout lloLastCheckin = AddCheckinRow(llo_infosBackground, _View.getResources().getString(R.string.last_checkin), text, true);
						// The listener reads _Activities when clicked, not when built, and passes
						// lat, lng and place name to CommonMap as strings.
						lloLastCheckin.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								Intent intent = new Intent(v.getContext(),CommonMap.class);
								intent.putExtra("lat", ((HashMap<String, Object>)_Activities.get(0)).get("geo_lat").toString());
								intent.putExtra("lng", ((HashMap<String, Object>)_Activities.get(0)).get("geo_lng").toString());
								intent.putExtra("nick", ((HashMap<String, Object>)_Activities.get(0)).get("poi_name").toString());
								v.getContext().startActivity(intent);
							}
						});
						AddSeperator(llo_infosBackground);
					}
					//Insert interests
					if(_SortedInterestGroups != null){							
						for(String[] g : _SortedInterestGroups){
							if(!g[0].equals("0") && !g[1].equals(",")){
								AddTextRow(llo_infosBackground, g[0], g[1], false);
								AddSeperator(llo_infosBackground);
							}
						}
					}
				}
				
				// Reached only when nothing above threw; on any exception the listener gets no
				// onLoadEnd.
				if(_LoadingListener != null)
					_LoadingListener.onLoadEnd();
			}catch(Exception ex){
				CommonBase.DebugLog(null, ex);
			}
		}
		
	}
	
	/**
	 * Merges a name into its group or starts a new group. Example: ("Sport","Tennis"),
	 * ("Sport","Golf"), ("Music","Jazz") yields [["Sport","Tennis, Golf"], ["Music","Jazz"]].
	 */
	private void PutGroup(String group,String text){
		if(_SortedInterestGroups == null)
			_SortedInterestGroups = new ArrayList<String[]>();
		
		String[] existingGroup = null;
		for(String[] g : _SortedInterestGroups){
			if(g[0].equals(group)){
				existingGroup = g;
				break;
			}
		}
		
		if(existingGroup != null){
			// The check looks for ", " plus the name in the joined text, so the first name of a
			// group, which has no leading comma, is not matched by it.
			if(!existingGroup[1].contains(", " + text))
				existingGroup[1] += ", " + text;
		}
		else{
			String[] newG = new String[2];
			newG[0] = group;
			newG[1] = text;
			if(!_SortedInterestGroups.contains(newG))
				_SortedInterestGroups.add(newG);
		}
	}
	
	/**
	 * Returns at once; rows appear later, when onPostExecute runs. AsyncTask.execute must be
	 * called on the UI thread.
	 */
	public void DisplayInfos(Activity activity,View view,FenvebexCustomer profile){
		try{
			_View = view;
			_Activity = activity;
			_Profile = profile;
			
			AsyncLoader loader = new AsyncLoader();
			loader.execute();
		}catch(Exception ex){CommonBase.DebugLog(null, ex);}
	}
	
	/**
	 * onLoadEnd is called on the UI thread after the panel is built, and only if no step threw.
	 */
	public interface LoadingListener{
		void onLoadBegin();
		void onLoadEnd();
	}
}
