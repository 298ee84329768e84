/*
 * Shows one or more profiles as swipeable ProfileNew pages in a ViewPager, with a top bar for
 * chat, report, block, verify and help actions. onCreate wires the buttons, shows the loading
 * dialog and starts fillViewPager on a background thread. fillViewPager reads the "source" extra
 * to pick a shared list in CommonBase and builds one page bundle per profile, then posts back to
 * the UI thread to attach the adapter and select the start page. OnHostSwipe runs for each
 * selected page: it updates _CurrentProfile and _CurrentPosition, sets up the top bar, schedules
 * the delayed visit post and starts AsyncLoadMore near the end of the list. Menu actions fetch the
 * current page's fragment through instantiateItem at _CurrentPosition and hand network work to
 * AsyncTask subclasses that share one LoadingDialog.
 */
package com.fenvebex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvebex.common.CommonBase;
import com.fenvebex.common.NearoxApi;
import com.fenvebex.common.ParamizedRunnable;
import com.fenvebex.common.ProfileCache;
import com.fenvebex.common.ProfileListObject;
import com.fenvebex.common.FenvebexCustomer;
import com.fenvebex.controls.LoadingDialog;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.fragments.CommonDialogFragment;
import com.fenvebex.fragments.CommonDialogFragment.ButtonListener;
import com.fenvebex.fragments.ProfileNew;
import com.fenvebex.service.AppService;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Pages are fed from static lists in CommonBase rather than from data owned here, so ProfileSource
 * must name the same list the pager was built from; OnHostSwipe and VisitTimerTask index that list
 * by page position.
 */
public class ProfileHost extends FragmentActivity {

	/**
	 * Created lazily on the first showProgressDialog and reused by onCreate and the tasks; there
	 * is a single instance, so any caller's dismiss hides it for all of them.
	 */
	private LoadingDialog mLoadingDialog;

	/**
	 * Profile on the selected page; written by fillViewPager, OnHostSwipe and the profile-loading
	 * tasks, the latter from their background threads.
	 */
	private FenvebexCustomer _CurrentProfile = null;
	private AlertDialog _ContextDialog = null;
	private AlertDialog _ReportDialog = null;
	/**
	 * One-shot timer for the visit post of the current page; OnHostSwipe cancels the previous one,
	 * so a page left within the one-second delay gets no visit post.
	 */
	private Timer _VisitTimer = null;
	private Dialog dlg_Tooltip = null;

	/**
	 * Holds one class-name and bundle pair per page; created in fillViewPager or AsyncProfileLoad
	 * and appended to by AsyncLoadMore.
	 */
	private PageAdapter mPageAdapter = null;
	/**
	 * Looked up in onCreate; fillViewPager and AsyncProfileLoad also find the same view by id into
	 * locals of the same name.
	 */
	private ViewPager mViewPager = null;
	
	private ProfileNew _NextProfile = null;
	private ProfileNew _PrevProfile = null;
	/**
	 * One of the SOURCE_ constants, or 0 for a single profile opened by id or passed as an object;
	 * with 0, GetSourceProfiles returns null, so OnHostSwipe keeps _CurrentProfile as it is and
	 * VisitTimerTask posts by its stored identifier.
	 */
	private int ProfileSource = 0;
	
	private boolean InfoFragmentVisible = false;
	
	/**
	 * True while an AsyncLoadMore is between onPreExecute and onPostExecute.
	 */
	private boolean LoadingMore = false;
	/**
	 * Page index last passed to OnHostSwipe; the menu handlers and onActivityResult use it to
	 * fetch the fragment of the visible page.
	 */
	private int _CurrentPosition = 0;
	/**
	 * Value of the "REFERENCE" extra. Null or "Chat" makes back and go-back also call
	 * FinishControl; null, "Chat" or "Chat.class" makes the chat bar just finish; null or
	 * "Chat.class" suppresses visit posts.
	 */
	private String _ActivityReference = null;
	
    /**
     * Values for ProfileSource; fillViewPager maps each "source" string to one of them (for
     * example "community" to SOURCE_PROXIMITY), and GetSourceProfiles maps each back to its list.
     */
    private static final int SOURCE_PROXIMITY 	= 1;
    private static final int SOURCE_VISITORS 	= 2;
    private static final int SOURCE_CONTACT 	= 3;
    private static final int SOURCE_CONTACTSEARCH 	= 4;
    private static final int SOURCE_HIGHLIGHTS 	= 5;
    private static final int SOURCE_RANKMERANKING 	= 6;
    private static final int SOURCE_LOCATIONS 	= 7;
    private static final int SOURCE_EVENTS 	= 8;
    /**
     * Request code checked in onActivityResult; it shares the value 5 with SOURCE_HIGHLIGHTS, but
     * the two are compared in unrelated places and never against each other.
     */
    private static final int ACTION_SELECT_STAMP 	= 5;
    
    /**
     * Returns the list whose indices match page indices for the current ProfileSource. For
     * locations and events it builds a new list holding only entries whose exact class is
     * FenvebexCustomer, the same filter fillViewPager used when making pages, so element i is the
     * profile of page i. It returns null for source 0 or when a contact list is null.
     */
    @SuppressWarnings("rawtypes")
	private ArrayList GetSourceProfiles() {
    	ArrayList tmpLocations = null;
    	switch(ProfileSource)
    	{
    	case SOURCE_PROXIMITY:
    		tmpLocations = CommonBase.ProximityData.Items;
    		break;
    	case SOURCE_VISITORS:
    		tmpLocations = CommonBase.VisitorData.Items;
    		break;
    	case SOURCE_CONTACT:
    		// A null contact list leaves tmpLocations null, and every caller checks for null
    		// before indexing.
    		if(CommonBase.ContactProfiles != null) tmpLocations = CommonBase.ContactProfiles;
    		break;
    	case SOURCE_CONTACTSEARCH:
    		if(CommonBase.ContactSearchProfiles != null) tmpLocations = CommonBase.ContactSearchProfiles;
    		break;
    	case SOURCE_HIGHLIGHTS:
    		tmpLocations = CommonBase.HighlightData.Items;
    		break;
    	case SOURCE_RANKMERANKING:
    		tmpLocations = CommonBase.RankMeRankingData.Items;
    		break;
    	case SOURCE_LOCATIONS:
    		// Exact class equality is used rather than instanceof, matching the test in
    		// fillViewPager, so the indices line up with the pages that were built.
    		tmpLocations = new ArrayList();
			for(Object o : CommonBase.Locations)
				if(o.getClass().equals(FenvebexCustomer.class)) tmpLocations.add(o);
    		break;
    	case SOURCE_EVENTS:
    		ArrayList tmpEvents = new ArrayList();
			for(Object o : CommonBase.Events)
				if(o.getClass().equals(FenvebexCustomer.class)) tmpEvents.add(o);
    		tmpLocations = tmpEvents;
    		break;
    	default:
        	break;  
		}
		return tmpLocations;
    }

	// SHOW PROGRESS DIALOG
	protected void showProgressDialog() {
		// Creates the dialog once and shows it only if it is not already showing, so overlapping
		// tasks do not stack dialogs; a failure to show is logged and ignored.
		try
		{
			if(mLoadingDialog == null)
				mLoadingDialog = new LoadingDialog(this);
			if(!mLoadingDialog.isShowing())
				mLoadingDialog.show();
		}
		catch(Exception ex)
		{
			CommonBase.DebugLog(null, ex);
		}
	}

	// DISMISS PROGRESS DIALOG
	protected void dismissProgressDialog() {
		// Dismisses only when the dialog exists and is showing, so calling it twice, or before any
		// show, is harmless.
		try
		{
			if (mLoadingDialog != null && mLoadingDialog.isShowing())
			{
				mLoadingDialog.dismiss();
			}
		}
		catch(Exception ex)
		{
			CommonBase.DebugLog(null, ex);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode)
		{
        case ACTION_SELECT_STAMP:
            if (data != null && resultCode == Activity.RESULT_OK) {
            	try
            	{
    		        Resources standardResources;
    		        AssetManager assets;
    		        DisplayMetrics metrics;
    		        Configuration config;
    		        Configuration originalConfig;
    		        String language;

    	            standardResources = CommonBase.CurrentActivity.getResources();
    		        assets = standardResources.getAssets();
    		        metrics = standardResources.getDisplayMetrics();
    		        // Both configurations are copies, so setting the locale below changes neither
    		        // the app's own Resources nor originalConfig.
    		        config = new Configuration(standardResources.getConfiguration());
    		        originalConfig = new Configuration(standardResources.getConfiguration());
    	            // Language comes from the "ProfileLanguage" extra, else from the current
    	            // profile's mainLanguage, else stays null.
    	            if(data.hasExtra("ProfileLanguage"))
    	            	language = data.getStringExtra("ProfileLanguage");
    	            else if(_CurrentProfile.mainLanguage != null)
    	            	language = _CurrentProfile.mainLanguage;
    	            else language = null;
	            	// Only the exact value "8192" selects German; any other value, including null,
	            	// selects US English.
	            	if(language != null && language.equals("8192")) // german
	            		config.locale = Locale.GERMAN;
	            	else
	            		config.locale = Locale.US;
    	            // A temporary Resources built with the altered configuration reads the string
    	            // in the chosen locale without switching the activity's own locale.
    	            Resources defaultResources  = new Resources(assets, metrics, config);
    	            String messageText = defaultResources.getString(R.string.chat_user_stamped_you);
    	            Resources currentResources = new Resources(assets, metrics, originalConfig);

            		// The "ProfileId" extra takes precedence; without it the stamp goes to the
            		// profile on the current page.
            		String profileIdentifier;
            		if(data.hasExtra("ProfileId"))
            			profileIdentifier = data.getStringExtra("ProfileId");
            		else profileIdentifier = _CurrentProfile.identifier;
	            	
	            	// Message bundle for AppService.NotifyService with CMD_MSG_SEND: type "stamp",
	            	// recipient id, localized text, gps off and the chosen stamp id.
	            	Bundle extra = new Bundle();
	            	extra.putString("type", "stamp");
	            	extra.putString("recipient", profileIdentifier);
	            	extra.putString("text", messageText);
	            	extra.putBoolean("gps", false);
	            	extra.putString("stamp", data.getStringExtra("StampId"));
	                AppService.NotifyService(AppService.CMD_MSG_SEND, extra);
	                CommonBase.DebugLog("ProfileHost", "Stamp send to " + profileIdentifier);
	                // instantiateItem hands back the pager's fragment for the current position, so
	                // the stamp shows on the visible page.
	                Fragment f = (Fragment)mViewPager.getAdapter().instantiateItem(mViewPager, _CurrentPosition);
	                if(f != null) {
	                	ProfileNew p = (ProfileNew)f;
		                p.UpdateStamp(data.getStringExtra("StampId"), profileIdentifier);
		    			// The cached profile's flagstatus is parsed to a map, its "top" entry is
		    			// set to the stamp id and it is written back as a string, so later readers
		    			// of the cache see the new stamp.
		    			FenvebexCustomer profile = ProfileCache.GetProfile(profileIdentifier);
		    			HashMap<String, String> flags = CommonBase.GetFlags(profile.flagstatus);
		    			flags.put("top", data.getStringExtra("StampId"));
		    			profile.flagstatus = CommonBase.GetStringFromFlags(flags);
	                }
            	}
            	catch(Exception ex)
            	{
    				CommonBase.DebugLog("ProfileHost", ex);
            	}
            }
            break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.profilehost);

		CommonBase.CheckRestart(this);
		
		ImageView img_goback = (ImageView)findViewById(R.id.img_goback);
		img_goback.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// For a null or "Chat" reference the shared SlidingWrapper is also told to finish
				// its control; the same rule is applied in onKeyDown for the back key.
				if(_ActivityReference == null || _ActivityReference.equals("Chat"))
					((SlidingWrapper)CommonBase.SlideWrapper).FinishControl();
				finish();
			}});

		// Go-back inside the preview overlay; disableChildsOnTouch skips this view, so it keeps
		// this listener while the rest of the overlay goes inert.
		ImageView img_goback_preview = (ImageView)findViewById(R.id.img_goback_preview);
		img_goback_preview.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}});
		
		showProgressDialog();
		
		mViewPager = (ViewPager)findViewById(R.id.viewpager);
		
		FrameLayout flo_topbar_chat = (FrameLayout)findViewById(R.id.flo_topbar_chat);
		flo_topbar_chat.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				try
				{
					// When opened from a chat (reference null, "Chat" or "Chat.class") finishing
					// returns to it; otherwise a SlidingWrapper with the Chat control is opened
					// for the visible page's profile, and REORDER_TO_FRONT brings an existing
					// instance forward instead of stacking a new one.
					if(_ActivityReference == null || _ActivityReference.equals("Chat") || _ActivityReference.equals("Chat.class"))
					{
						finish();
					}
					else
					{
						FenvebexCustomer profile = null;
						Fragment f = (Fragment)mViewPager.getAdapter().instantiateItem(mViewPager, _CurrentPosition);
						if(f != null)
						{
		                	ProfileNew p = (ProfileNew)f;
		                	profile = p.GetCurrentProfile();
						}
		                if(profile != null) {
							Intent intent = new Intent(v.getContext(), SlidingWrapper.class);
							intent.putExtra("CONTROL", "Chat");
							intent.putExtra("REFERENCE", "ProfileNew");
							intent.putExtra("profileId", profile.identifier);
							intent.putExtra("profileNick", profile.nickname);
							intent.putExtra("profilePayloads", profile.payload);
							intent.putExtra("FenvebexCustomer", profile);
							intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							startActivity(intent);
							finish();
		                }
					}
				}
				catch(Exception ex)
				{
					CommonBase.DebugLog("ProfileHost", ex);
				}
			}});
		
		// Toggles the action menu; tapping the menu box, touching the pager or choosing an action
		// hides it again.
		final ImageView imv_more = (ImageView)findViewById(R.id.imv_more);
		imv_more.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				FrameLayout flo_menu_box = (FrameLayout)findViewById(R.id.flo_menu_box);
				if(flo_menu_box.getVisibility() == View.GONE)
					flo_menu_box.setVisibility(View.VISIBLE);
				else flo_menu_box.setVisibility(View.GONE);
			}});

		final FrameLayout flo_menu_box = (FrameLayout)findViewById(R.id.flo_menu_box);
		flo_menu_box.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				FrameLayout flo_menu_box = (FrameLayout)findViewById(R.id.flo_menu_box);
				if(flo_menu_box.getVisibility() == View.VISIBLE)
					flo_menu_box.setVisibility(View.GONE);
			}});

		final LinearLayout llo_report = (LinearLayout)findViewById(R.id.llo_report);
		// Opens ProfileReport for the profile on the visible page; with no profile the tap does
		// nothing and the menu stays open.
		llo_report.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				FenvebexCustomer profile = null;
				Fragment f = (Fragment)mViewPager.getAdapter().instantiateItem(mViewPager, _CurrentPosition);
				if(f != null)
				{
                	ProfileNew p = (ProfileNew)f;
                	profile = p.GetCurrentProfile();
				}
                if(profile != null) 
                {
					FrameLayout flo_menu_box = (FrameLayout)findViewById(R.id.flo_menu_box);
					if(flo_menu_box.getVisibility() == View.VISIBLE)
						flo_menu_box.setVisibility(View.GONE);
                	Intent intent = new Intent(ProfileHost.this, ProfileReport.class);
                	intent.putExtra("profileId", profile.identifier);
                	startActivity(intent);
                }
			}});

		final LinearLayout llo_help = (LinearLayout)findViewById(R.id.llo_help);
		llo_help.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) 
			{
                // Help opens WebViewer with the URL from the profile_matchme_help string resource,
                // with overview mode off.
                Intent intent  = new Intent(v.getContext(), WebViewer.class);
                intent.putExtra("url", getResources().getString(R.string.profile_matchme_help));
                intent.putExtra("overviewmode", false);
                v.getContext().startActivity(intent); 
			}});
		TTFTextView txv_report = (TTFTextView)findViewById(R.id.txv_report);
		txv_report.setText(getResources().getString(R.string.action_menu_report));

		final LinearLayout llo_block = (LinearLayout)findViewById(R.id.llo_block);
		// The dialog text depends on whether flagstatus already holds "block", but both confirm
		// buttons run the same AsyncFlagBlock, which decides between adding and removing again
		// from the flags. The profile travels on TagObject, so the task acts on the profile that
		// was visible when the dialog opened even if the user swiped since.
		llo_block.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				FenvebexCustomer profile = null;
				Fragment f = (Fragment)mViewPager.getAdapter().instantiateItem(mViewPager, _CurrentPosition);
				if(f != null)
				{
                	ProfileNew p = (ProfileNew)f;
                	profile = p.GetCurrentProfile();
				}
                if(profile != null)
                {
					FrameLayout flo_menu_box = (FrameLayout)findViewById(R.id.flo_menu_box);
					if(flo_menu_box.getVisibility() == View.VISIBLE)
						flo_menu_box.setVisibility(View.GONE);
					FragmentManager fm = getSupportFragmentManager();
					if(CommonBase.HasFlag(profile.flagstatus, "block")) {
						final CommonDialogFragment _CommonDialog = new CommonDialogFragment(getResources().getString(R.string.alert_title_flag_delete_block), 0, getResources().getString(R.string.alert_msg_flag_delete_block));
						_CommonDialog.TagObject = profile;
						_CommonDialog.setOnButtonYesListener(new ButtonListener(){
							@Override
							public void onClicked(DialogFragment d) {
		                		AsyncFlagBlock a = new AsyncFlagBlock();
		                		a.execute(d, ((CommonDialogFragment)d).TagObject);
							}});
						_CommonDialog.show(fm, "fragment_common");
					}
					else {
						final CommonDialogFragment _CommonDialog = new CommonDialogFragment(getResources().getString(R.string.alert_title_flag_add_block), 0, getResources().getString(R.string.alert_msg_flag_add_block));
						_CommonDialog.TagObject = profile;
						_CommonDialog.setOnButtonYesListener(new ButtonListener(){
							@Override
							public void onClicked(DialogFragment d) {
		                		AsyncFlagBlock a = new AsyncFlagBlock();
		                		a.execute(d, ((CommonDialogFragment)d).TagObject);
							}});
						_CommonDialog.show(fm, "fragment_common");
	                }
                }
			}});

		final LinearLayout llo_verify = (LinearLayout)findViewById(R.id.llo_verify);
		llo_verify.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				// Same path as Verify(FenvebexCustomer) after looking up the visible page's
				// profile.
				Verify();
			}});
		
		TTFTextView txv_verify = (TTFTextView)findViewById(R.id.txv_verify);
		txv_verify.setText(getResources().getString(R.string.profile_confirm));
		ImageView imv_verify = (ImageView) findViewById(R.id.imv_verify);
		imv_verify.setImageResource(R.drawable.profile_v2_ctx_verify);

		// DONTBLOCKCOMMUNITYREFRESH is honoured only together with REFERENCE; onResume recomputes
		// BlockCommunityRefresh with the same condition.
		final Bundle extras = getIntent().getExtras();
		if(extras != null) 
		{
			if(extras.containsKey("REFERENCE")) 
			{
				if(extras.containsKey("DONTBLOCKCOMMUNITYREFRESH"))
					CommonBase.BlockCommunityRefresh = false;
				_ActivityReference = extras.getString("REFERENCE");
			}
		}

		// Start lengthy operation in a background thread
		new Thread(new Runnable() {
			public void run() {
				fillViewPager();
			}
		}).start();
	}

	public void Verify()
	{
		FenvebexCustomer profile = null;
		try
		{
			Fragment f = (Fragment)mViewPager.getAdapter().instantiateItem(mViewPager, _CurrentPosition);
			if(f != null) {
            	ProfileNew p = (ProfileNew)f;
            	profile = p.GetCurrentProfile();
			}
            if(profile != null) 
            {
				FrameLayout flo_menu_box = (FrameLayout)findViewById(R.id.flo_menu_box);
				if(flo_menu_box.getVisibility() == View.VISIBLE)
					flo_menu_box.setVisibility(View.GONE);
            	AsyncShowVerifyDialog a = new AsyncShowVerifyDialog();
            	a.execute(profile);
            	return;
            }
		} catch(Exception ex) { }
	}
	
	public void Verify(FenvebexCustomer profile)
	{
		if(profile != null)
		{
			try
			{
				FrameLayout flo_menu_box = (FrameLayout)findViewById(R.id.flo_menu_box);
				if(flo_menu_box.getVisibility() == View.VISIBLE)
					flo_menu_box.setVisibility(View.GONE);
				AsyncShowVerifyDialog a = new AsyncShowVerifyDialog();
				a.execute(profile);
				return;
			} catch(Exception ex) { }
		}
	}
	
	/**
	 * Builds the pages only when the intent carries a "profileId" extra; "source" picks which list
	 * the pages come from and "position" picks the start page, defaulting to "0". An exception
	 * anywhere, such as a missing "source" or an out-of-range position, is caught by the outer
	 * handler, which logs it and skips the dismiss at the end.
	 */
	private void fillViewPager() {

		try {

	    	Bundle extras = getIntent().getExtras();
	    	if(extras != null) {

	    		if(extras.containsKey("profileId")) {

	    			String position = extras.getString("position");
	    			String source = extras.getString("source");

			    	if(position == null) position = "0";

	    			mPageAdapter = new PageAdapter(this);

	    			ViewPager mViewPager = (ViewPager) findViewById(R.id.viewpager);
	    			// Keeps one page on each side of the visible one alive; AsyncProfileLoad uses
	    			// 4 instead.
	    			mViewPager.setOffscreenPageLimit(1);

		    		// COMMUNITY
	    			if(source.equals("community")) 
	    			{
	    				ProfileSource = SOURCE_PROXIMITY;
	    				// The pages come from this same list in the same order, so "position" is
	    				// directly the page index here.
	    				_CurrentProfile = CommonBase.ProximityData.Items.get(Integer.parseInt(position));
	    				for(FenvebexCustomer profile : CommonBase.ProximityData.Items) {
			    			Bundle bundle = new Bundle();
			    			bundle.putSerializable("FenvebexCustomer", profile);
			    			mPageAdapter.add(ProfileNew.class, bundle);
	    				}
	    			}
	    			else if(source.equals("events")) 
	    			{
	    				ProfileSource = SOURCE_EVENTS;
	    				int nPosition = Integer.parseInt(position);
	    				// The cast relies on "position" pointing at a FenvebexCustomer entry of
	    				// Events.
	    				_CurrentProfile = (FenvebexCustomer)CommonBase.Events.get(nPosition);
	    				// Events mixes profiles with other entries, but only FenvebexCustomer
	    				// entries become pages, so the incoming list index is turned into a page
	    				// index by subtracting every non-profile entry at or before it. For
	    				// example, Events = [other, A, other, B] with position "3" has two skipped
	    				// entries at 0 and 2, so nPosition becomes 1, which is B's page.
	    				for(int i=0; i <= Integer.parseInt(position); i++)
	    					if(!CommonBase.Events.get(i).getClass().equals(FenvebexCustomer.class))
	    						nPosition--;
	    				position = String.valueOf(nPosition);
	    				for(Object oe : CommonBase.Events) {
		    				if(oe.getClass().equals(FenvebexCustomer.class)) {
				    			Bundle bundle = new Bundle();
				    			bundle.putSerializable("FenvebexCustomer", (FenvebexCustomer)oe);
				    			mPageAdapter.add(ProfileNew.class, bundle);
		    				}
	    				}
	    			}
	    			else if(source.equals("locations")) 
	    			{
	    				ProfileSource = SOURCE_LOCATIONS;
	    				int nPosition = Integer.parseInt(position);
	    				// Locations holds mixed entries like Events, so the list index is turned
	    				// into a page index the same way, by subtracting each non-profile entry at
	    				// or before it.
	    				_CurrentProfile = (FenvebexCustomer)CommonBase.Locations.get(nPosition);
	    				for(int i=0; i <= Integer.parseInt(position); i++)
	    					if(!CommonBase.Locations.get(i).getClass().equals(FenvebexCustomer.class))
	    						nPosition--;
	    				position = String.valueOf(nPosition);
	    				for(Object oe : CommonBase.Locations) {
		    				if(oe.getClass().equals(FenvebexCustomer.class)) {
				    			Bundle bundle = new Bundle();
				    			bundle.putSerializable("FenvebexCustomer", (FenvebexCustomer)oe);
				    			mPageAdapter.add(ProfileNew.class, bundle);
		    				}
	    				}
	    			}
		    		// REFERENCE CHAT MENU ==============================================
	    			else if(source.equals("chatmenu")) 
	    			{
		    			// A single page is built from the extras alone; AsyncProfileBackLoad then
		    			// replaces _CurrentProfile with the full profile from ProfileCache.
		    			// ProfileSource is not set in this branch and keeps its value of 0 from
		    			// the field initializer.
		    			_CurrentProfile = new FenvebexCustomer();
		    			_CurrentProfile.identifier = extras.getString("profileId");
		    			_CurrentProfile.nickname = extras.getString("profileNick");
		    			_CurrentProfile.payload = extras.getString("profilePayloads");
		    			Bundle bundle = new Bundle();
		    			bundle.putSerializable("FenvebexCustomer", _CurrentProfile);
		    			mPageAdapter.add(ProfileNew.class, bundle);
		    			AsyncProfileBackLoad a = new AsyncProfileBackLoad();
		                // From Honeycomb on the task goes to the thread-pool executor so it runs
		                // alongside other tasks; older versions use execute().
		                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)  
		        			a.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, extras.getString("profileId").toString());
		                else a.execute(extras.getString("profileId").toString()); 
	    			}
		    		// HIGHLIGHTS ===============================================
	    			else if(source.equals("highlights")) 
	    			{
	    				ProfileSource = SOURCE_HIGHLIGHTS;
	    				_CurrentProfile = CommonBase.HighlightData.Items.get(Integer.parseInt(position));
	    				for(FenvebexCustomer profile : CommonBase.HighlightData.Items) {
			    			Bundle bundle = new Bundle();
			    			bundle.putSerializable("FenvebexCustomer", profile);
			    			mPageAdapter.add(ProfileNew.class, bundle);
	    				}
	    			}
		    		// RANK ME RANKINGS ===============================================
	    			else if(source.equals("rankmeranking")) 
	    			{
	    				ProfileSource = SOURCE_RANKMERANKING;
	    				_CurrentProfile = CommonBase.RankMeRankingData.Items.get(Integer.parseInt(position));
	    				for(FenvebexCustomer profile : CommonBase.RankMeRankingData.Items) {
			    			Bundle bundle = new Bundle();
			    			bundle.putSerializable("FenvebexCustomer", profile);
			    			mPageAdapter.add(ProfileNew.class, bundle);
	    				}
	    			}
		    		// VISITORS =================================================
	    			else if(source.equals("visitors")) 
	    			{
	    				ProfileSource = SOURCE_VISITORS;
	    				_CurrentProfile = CommonBase.VisitorData.Items.get(Integer.parseInt(position));
	    				for(FenvebexCustomer profile : CommonBase.VisitorData.Items) {
	    		   			Bundle bundle = new Bundle();
		        			bundle.putSerializable("FenvebexCustomer", profile);
		        			mPageAdapter.add(ProfileNew.class, bundle);
	    				}
	    			}
		    		// CONTACTS =================================================
	    			else if(source.equals("contacts")) 
	    			{
	    				// ProfileSource is set so GetSourceProfiles later returns ContactProfiles,
	    				// keeping page i and list element i in step.
	    				_CurrentProfile = CommonBase.ContactProfiles.get(Integer.parseInt(position));
	    				ProfileSource = SOURCE_CONTACT;
	    				for(FenvebexCustomer profile : CommonBase.ContactProfiles) {
		    		       	Bundle bundle = new Bundle();
		    	        	// Contact pages pass the profile to ProfileNew under "PROFILE"; all
		    	        	// other sources use "FenvebexCustomer".
		    	        	bundle.putSerializable("PROFILE", profile);
		    	        	mPageAdapter.add(ProfileNew.class, bundle);
	    				}
	    			}
		    		// CONTACT SEARCH ===========================================
	    			else if(source.equals("contactsearch")) 
	    			{
	    				_CurrentProfile = CommonBase.ContactSearchProfiles.get(Integer.parseInt(position));
	    				ProfileSource = SOURCE_CONTACTSEARCH;
	    				for(FenvebexCustomer profile : CommonBase.ContactSearchProfiles) {
		    		       	Bundle bundle = new Bundle();
		    	        	bundle.putSerializable("PROFILE", profile);
		    	        	mPageAdapter.add(ProfileNew.class, bundle);
	    				}
	    			}
	    			else 
	    			{
	        			// A serialized profile in the extras gives one complete page; otherwise a
	        			// stub is built from id, nickname and the "payload" extra (the chat-menu
	        			// branch reads "profilePayloads") and the full profile is back-loaded.
	        			ProfileSource = 0;
	    				if(extras.containsKey("FenvebexCustomer")) 
	    				{
				        	// ITEM
	    	        		FenvebexCustomer profile = (FenvebexCustomer)extras.getSerializable("FenvebexCustomer");
	    	        		_CurrentProfile = profile;
	    		        	Bundle b = new Bundle();
	    		        	b.putSerializable("FenvebexCustomer", profile);
	    		        	mPageAdapter.add(ProfileNew.class, b);
	    				}
	    				else
	    				{
			    			_CurrentProfile = new FenvebexCustomer();
			    			_CurrentProfile.identifier = extras.getString("profileId");
			    			_CurrentProfile.nickname = extras.getString("profileNick");
			    			_CurrentProfile.payload = extras.getString("payload");
			    			Bundle bundle = new Bundle();
			    			bundle.putSerializable("FenvebexCustomer", _CurrentProfile);
			    			mPageAdapter.add(ProfileNew.class, bundle);
			    			AsyncProfileBackLoad a = new AsyncProfileBackLoad();
			                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)  
			        			a.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, extras.getString("profileId").toString());
			                else a.execute(extras.getString("profileId").toString()); 
	    				}
	    			}
	    			
	    			// All pages are added before the adapter is attached to the pager in the
	    			// runnable below.
	    			mPageAdapter.notifyDataSetChanged();

	    	        try {
			        	// The start position rides in as the runnable's Argument and is parsed
			        	// back to an int on the UI thread.
			        	runOnUiThread (new ParamizedRunnable(position){
					    	public void run()
					        {
				    			ViewPager mViewPager = (ViewPager) findViewById(R.id.viewpager);
			    	            mViewPager.setAdapter(mPageAdapter);
			    	            mViewPager.setCurrentItem(Integer.parseInt(Argument.toString()));
			    	            // OnHostSwipe is called directly because the page-change listener
			    	            // is only attached below, so selecting the start page does not
			    	            // reach it.
			    	            OnHostSwipe(Integer.parseInt(Argument.toString()));
			    	            
			    	            // Returning false lets the pager still handle the swipe; the
			    	            // listener only closes an open menu.
			    	            mViewPager.setOnTouchListener(new OnTouchListener(){
									@Override
									public boolean onTouch(View v, MotionEvent event) {
										FrameLayout flo_menu_box = (FrameLayout)findViewById(R.id.flo_menu_box);
										if(flo_menu_box.getVisibility() == View.VISIBLE)
											flo_menu_box.setVisibility(View.GONE);
										return false;
									}});
			    	            
			    	            mViewPager.setOnPageChangeListener(new OnPageChangeListener(){
									@Override
									public void onPageScrollStateChanged(int state) {
										}
									@Override
									public void onPageScrolled(int pageIndex, float positionOffset, int positionOffsetPixels) {
									}
									@Override
									public void onPageSelected(int pageIndex) {
										OnHostSwipe(pageIndex);
									}});
					        }
					    });

	    	        } catch(Exception ex) {
	    				CommonBase.DebugLog("ProfileHost", ex);
	    	        }
	    		}
	    	}

			dismissProgressDialog();
			
		} catch (Exception ex) { CommonBase.DebugLog(null, ex); }	
	}
	
	/**
	 * Syncs all state with the page at position. For a list source it swaps _CurrentProfile to the
	 * list element and logs the change; it then handles deleted profiles, sets up the top bar,
	 * restarts the visit timer, may start AsyncLoadMore, sets the block label and preview overlay,
	 * and last asks the page fragment to load its details. Any exception is logged and ends the
	 * update early.
	 */
	public void OnHostSwipe(int position) {
		try
		{
			// GLOBALS
			_CurrentPosition = position;
			ArrayList profiles = GetSourceProfiles();
			if(profiles != null)
			{
				// lastProfile is only used in the log line; it is dereferenced there, so a null
				// previous profile ends the update through the catch.
				FenvebexCustomer lastProfile = _CurrentProfile;
				_CurrentProfile = (FenvebexCustomer)profiles.get(position);
				CommonBase.DebugLog("ProfileHost", "CHANGE PROFILE FROM " + lastProfile.nickname + "(" + lastProfile.identifier + ") TO " + _CurrentProfile.nickname + "(" + _CurrentProfile.identifier + ")");
				// REGISTER PROFILE IN CACHE
				CommonBase.CachePriorityProfileIdentifier = _CurrentProfile.identifier;
			}
			// deleted is a string compared with "true"; the method carries on after finish, so the
			// rest of the top bar is still set up.
			if(_CurrentProfile != null && _CurrentProfile.deleted != null && _CurrentProfile.deleted.equals("true")) {
				Intent i = new Intent(ProfileHost.this, ProfileDeleted.class);
	        	startActivity(i);
	        	finish();
			}
			ImageView imv_topbar_chat_sep = (ImageView)findViewById(R.id.imv_topbar_chat_sep);
			FrameLayout flo_topbar_chat = (FrameLayout)findViewById(R.id.flo_topbar_chat);
			ImageView imv_more = (ImageView)findViewById(R.id.imv_more);
			ImageView imv_more_sep = (ImageView)findViewById(R.id.imv_more_sep);
			// Channel and poi profiles get no chat button, separator or action menu; any other or
			// null customer_type shows all four.
			if(	_CurrentProfile.customer_type != null && 
				(_CurrentProfile.customer_type.equals("channel") || _CurrentProfile.customer_type.equals("poi")))
			{
				flo_topbar_chat.setEnabled(false);
				flo_topbar_chat.setVisibility(View.GONE);
				imv_topbar_chat_sep.setVisibility(View.GONE);
				imv_more.setVisibility(View.GONE);
				imv_more_sep.setVisibility(View.GONE);
			}
			else
			{
				flo_topbar_chat.setEnabled(true);
				flo_topbar_chat.setVisibility(View.VISIBLE);
				imv_topbar_chat_sep.setVisibility(View.VISIBLE);
				imv_more.setVisibility(View.VISIBLE);
				imv_more_sep.setVisibility(View.VISIBLE);
			}
			// Cancels a pending visit for the previous page before possibly scheduling one for
			// this page.
			if(_VisitTimer != null) {
				_VisitTimer.cancel();
				_VisitTimer.purge();
			}
			// Besides stealth mode, no visit is posted for the own profile or when the reference
			// is null or "Chat.class".
			if(CommonBase.InStealthMode || _CurrentProfile.identifier.equals(CommonBase.MyProfile.identifier) || _ActivityReference == null || _ActivityReference.equals("Chat.class"))
			{
				// NO VISIT IN STEALTH MODE
			}
			else
			{
				_VisitTimer = new Timer();
				// Runs once after 1000 ms; the page index and identifier are captured now, when
				// scheduling.
				_VisitTimer.schedule(new VisitTimerTask(position, _CurrentProfile.identifier), 1000);
			}
			
			// other
			if(_CurrentProfile != null) {
				flo_topbar_chat.setTag(_CurrentProfile);
				LinearLayout llo_report = (LinearLayout)findViewById(R.id.llo_report);
				llo_report.setTag(_CurrentProfile);
				LinearLayout llo_block = (LinearLayout)findViewById(R.id.llo_block);
				llo_block.setTag(_CurrentProfile);
				LinearLayout llo_verify = (LinearLayout)findViewById(R.id.llo_verify);
				llo_verify.setTag(_CurrentProfile);
			}
			if(mPageAdapter == null)
				mPageAdapter = new PageAdapter(this);
	        // Starts loading more when the page is among the last four: with 20 pages, positions
	        // 16 to 19 pass 'position > 15'. Visitors never load more here, and LoadingMore
	        // prevents a second load while one runs. For sources AsyncLoadMore has no case for,
	        // its result is null and no pages are added.
	        if(ProfileSource != SOURCE_VISITORS && position > mPageAdapter.getCount() - 5 && !LoadingMore) {
	        	AsyncLoadMore a = new AsyncLoadMore();
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)  
        			a.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[])null);
                else a.execute(); 
	        }
			TextView txv_block = (TTFTextView)findViewById(R.id.txv_block);
			if(CommonBase.HasFlag(_CurrentProfile.flagstatus, "block"))
				txv_block.setText(getResources().getString(R.string.chat_profile_unblock));
			else txv_block.setText(getResources().getString(R.string.chat_profile_block));
			TTFTextView txv_preview = null;
		    FrameLayout flo_preview = null;
			// The own profile shows the preview overlay with its subtitle, and the overlay's leaf
			// children lose their touch and click listeners.
			if(_CurrentProfile.identifier.equals(CommonBase.MyProfile.identifier))
			{
				txv_preview = (TTFTextView)findViewById(R.id.txv_preview);
				txv_preview.setText(getResources().getString(R.string.profile_preview_subtitle));
			    flo_preview = (FrameLayout)findViewById(R.id.flo_preview);
			    flo_preview.setVisibility(View.VISIBLE);
				disableChildsOnTouch(flo_preview);
			}
			else if(_CurrentProfile.identifier.equals("56788") || _CurrentProfile.identifier.equals("111762") || _CurrentProfile.identifier.equals("130452")) // user id no answer possbile, user id iteam
			{
				txv_preview = (TTFTextView)findViewById(R.id.txv_preview);
				txv_preview.setText(getResources().getString(R.string.chat_no_answer_possbile));
			    flo_preview = (FrameLayout)findViewById(R.id.flo_preview);
			    flo_preview.setVisibility(View.VISIBLE);
				disableChildsOnTouch(flo_preview);
			}
			else
			{
			    flo_preview = (FrameLayout)findViewById(R.id.flo_preview);
			    flo_preview.setVisibility(View.GONE);
			}
			// The page is asked to load its details only after the header state above has been set
			// for the new profile.
			Fragment f = (Fragment)mViewPager.getAdapter().instantiateItem(mViewPager, _CurrentPosition);
			if(f != null) {
            	ProfileNew p = (ProfileNew)f;
            	p.LoadDetails();
			}
		}
		catch (Exception ex) { CommonBase.DebugLog(null, ex); }	
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try
		{
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if(_ActivityReference == null || _ActivityReference.equals("Chat"))
	        		((SlidingWrapper)CommonBase.SlideWrapper).FinishControl();
				finish();     
			}
		}
		catch(Exception ex)
		{
			CommonBase.DebugLog("ProfileHost", ex);
		}
		return super.onKeyDown(keyCode, event);
	}

    @Override
	protected void onResume() {
		Bundle extras = getIntent().getExtras();
		// Community refresh is blocked while this screen is in front unless the intent carries
		// both REFERENCE and DONTBLOCKCOMMUNITYREFRESH.
		CommonBase.BlockCommunityRefresh = !(extras != null && extras.containsKey("REFERENCE") && extras.containsKey("DONTBLOCKCOMMUNITYREFRESH"));
		CommonBase.HandleResume(this);
		super.onResume();
	}
    
    @Override
	protected void onPause() {
		CommonBase.HandlePause(this);
		super.onPause();
	}
    
	/**
	 * Walks the view tree recursively: leaf views lose their touch and click listeners, groups are
	 * descended into but keep their own listeners, and any child with the img_goback_preview id is
	 * skipped together with everything under it.
	 */
	public void disableChildsOnTouch(ViewGroup viewGroup) {
		int cnt = viewGroup.getChildCount();
		for (int i=0;i<cnt;i++) {
		    View v = viewGroup.getChildAt(i);
		    if(v.getId() != R.id.img_goback_preview) { 
			    if (v instanceof ViewGroup) {
			        disableChildsOnTouch((ViewGroup)v);
			    } else {
			        v.setOnTouchListener(null);
			        v.setOnClickListener(null);
			    }
		    }
		}        
	}
	
    /**
     * Runs on the Timer's thread one second after a page is shown. It first refreshes the
     * new-message badge, then posts a visit when the "settingShowVisitors" setting is the string
     * "true".
     */
    private class VisitTimerTask extends TimerTask {
    	
        private String profileIdentifier = null;
        private Integer schedulePosition;
        
        public VisitTimerTask(int pos, String identifier) {
        	schedulePosition = pos;
        	profileIdentifier = identifier;
		}

		@Override
		public void run() {
			try
			{
	    	
		    	// The badge uses _CurrentProfile as read when the task runs, not the identifier
		    	// captured at scheduling.
		    	AsyncNewMessageCount a = new AsyncNewMessageCount();
	            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)  
	    			a.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, _CurrentProfile.identifier);
	            else a.execute(_CurrentProfile.identifier); 
		        if(CommonBase.Settings_2.get("settingShowVisitors").toString().equals("true")) {
			    	// POST VISIT
			        if(ProfileSource == 0 && profileIdentifier != null) {
			        	Log.v("ProfileNew", "PostVisit on " + profileIdentifier);
			        	NearoxApi.PostVisitors(profileIdentifier);
			        }
			        else {
				    	ArrayList profiles = GetSourceProfiles();
				    	if(profiles != null) {
					        final FenvebexCustomer profile = (FenvebexCustomer) profiles.get(schedulePosition); // SOURCE
				            if(profile != null) {
				    	    	Log.v("ProfileNew", "PostVisit on " + profile.nickname);
				                NearoxApi.PostVisitors(profile.identifier);
				            }
			        	}
			        }
		        }
			}
			catch(Exception ex)
			{
				CommonBase.DebugLog(null, ex);
			}
		}
    }
    
	/**
	 * Toggles the "block" flag; params are the confirm dialog and the profile. It removes the flag
	 * only when both the raw flagstatus string and the parsed map contain "block", and adds it
	 * only when neither does; if they disagree nothing changes and the result is null. Adding a
	 * block also deletes the chat through CurrentSync.DeleteChat before flagging on the server.
	 */
	public class AsyncFlagBlock extends AsyncTask {
		// BUSINESS FLAGGING 
		private DialogFragment _Dialog = null;
		private FenvebexCustomer _Profile = null;
		@Override
		protected Object doInBackground(Object... params) {
			Object object = null;
			try {
				_Dialog = (DialogFragment)params[0];
				_Profile = (FenvebexCustomer)params[1];
				HashMap<String, String> flags = CommonBase.GetFlags(_Profile.flagstatus);
				if(_Profile.flagstatus.contains("block") && flags.containsKey("block"))
				{
					// DELETE
					flags.remove("block");
                    NearoxApi.DeleteFlagProfile(_Profile.identifier, "block");
    				_Profile.flagstatus = CommonBase.GetStringFromFlags(flags);
	    			object = false;
				}
				else if(!_Profile.flagstatus.contains("block") && !flags.containsKey("block"))
				{
		    		// ADD
					flags.put("block", "1");
                    CommonBase.CurrentSync.DeleteChat(_Profile.identifier, true);
                    NearoxApi.FlagProfile(_Profile.identifier, "block", null);
    				_Profile.flagstatus = CommonBase.GetStringFromFlags(flags);
	    			object = true;
				}
			} catch(Exception ex) {
			    Log.e("Nearox -> Community", "Error: " + ex.getMessage());
			}
			return object;
		}
		@Override
	    protected void onPreExecute() {
			showProgressDialog();
		}
	    @Override
	    protected void onPostExecute(Object result) {
		    try {
				dismissProgressDialog();
				_Dialog.dismiss();
				TextView txv_block = (TTFTextView)findViewById(R.id.txv_block);
				if(CommonBase.HasFlag(_Profile.flagstatus, "block")) 
				{
					txv_block.setText(getResources().getString(R.string.chat_profile_unblock));
					finish();
				}
				else
				{
					txv_block.setText(getResources().getString(R.string.chat_profile_block));
				}
		    } catch(Exception ex) {
		    	CommonBase.DebugLog(null, ex);
		    }	
	    }	
	}
	
	/**
	 * Appends pages for more profiles of the current list. updateIndex remembers how many items
	 * the list had before the fetch, and onPostExecute adds pages only for result items from that
	 * index on: with 40 items before and 56 after, items 40 to 55 become 16 new pages. The fetch
	 * size is ProximityColumnCount times 8, rounded.
	 */
	public class AsyncLoadMore extends AsyncTask {
		private int updateIndex = 0;
		@Override
		protected Object doInBackground(Object... params) {
			Object object = null;
			try {
				switch(ProfileSource)
				{
				case SOURCE_PROXIMITY:
    				updateIndex = CommonBase.ProximityData.Items.size();
			        object = CommonBase.CurrentSync.FillProfilesList(false, Math.round(CommonBase.ProximityColumnCount * 8), "user", CommonBase.ProximityData.Search, null, true, true, false, false, CommonBase.ProximityData, CommonBase.ProximityColumnCount);
					break;
				case SOURCE_VISITORS:
    				updateIndex = CommonBase.VisitorData.Items.size();
			        object = CommonBase.CurrentSync.FillProfilesList(false, Math.round(CommonBase.ProximityColumnCount * 8), "user", CommonBase.VisitorData.Search, null, true, true, false, false, CommonBase.VisitorData, CommonBase.ProximityColumnCount);
					break;
				case SOURCE_HIGHLIGHTS:
    				updateIndex = CommonBase.HighlightData.Items.size();
			        object = CommonBase.CurrentSync.FillProfilesList(false, Math.round(CommonBase.ProximityColumnCount * 8), "user", CommonBase.HighlightData.Search, null, true, true, false, false, CommonBase.HighlightData, CommonBase.ProximityColumnCount);
					break;
				case SOURCE_RANKMERANKING:
    				updateIndex = CommonBase.RankMeRankingData.Items.size();
			        object = CommonBase.CurrentSync.FillProfilesList(false, Math.round(CommonBase.ProximityColumnCount * 8), "user", CommonBase.RankMeRankingData.Search, null, true, true, false, false, CommonBase.RankMeRankingData, CommonBase.ProximityColumnCount);
					break;
				default:
					break;
				}
			} catch(Exception ex) {
			    Log.e("Nearox -> Community", "Error: " + ex.getMessage());
			}
			return object;
		}
		@Override
	    protected void onPreExecute() {
			// Runs on the UI thread before the background work, so LoadingMore is already true
			// when OnHostSwipe runs for the next page.
			ProgressBar rightProgressBar = (ProgressBar)findViewById(R.id.rightProgressBar);
			ProfileHost.this.LoadingMore = true;
			rightProgressBar.setVisibility(View.VISIBLE);
		}
	    @Override
	    protected void onPostExecute(Object result) {
		    try {
				int index = 0;
			    if(result != null)
			    {
				    for(FenvebexCustomer profile : ((ProfileListObject)result).Items) {
				    	if(index >= updateIndex) {
							Bundle bundle = new Bundle();
							bundle.putSerializable("FenvebexCustomer", profile);
							mPageAdapter.add(ProfileNew.class, bundle);
				    	}
				    	index++;
				    }
				    mPageAdapter.notifyDataSetChanged();
			    }
			    // Cleared after the pages are added, so the next swipe near the end can start
			    // another load.
			    ProfileHost.this.LoadingMore = false;
			    ProgressBar rightProgressBar = (ProgressBar)findViewById(R.id.rightProgressBar);
			    rightProgressBar.setVisibility(View.GONE);
		    }
		    catch(Exception ex) {
				CommonBase.DebugLog("ProfileHost", ex);
		    }	
	    }
	}

	/**
	 * Fetches the unread count for the profile id in params[0]; a count of zero or a failure both
	 * yield null, which hides the badge.
	 */
	public class AsyncNewMessageCount extends AsyncTask {
		@Override
		protected Object doInBackground(Object... params) {
			try {
				int nCount = CommonBase.CurrentSync.GetProfileNewMessageCount(params[0].toString());
		    	if(nCount > 0) return nCount;
		    	return null;
			} catch(Exception ex) {
			    Log.e("Nearox -> Community", "Error: " + ex.getMessage());
			}
			return null;
		}
		@Override
	    protected void onPreExecute() {
		}
	    @Override
	    protected void onPostExecute(Object result) {
	    	// UPDATE MESSAGE COUNTER
	    	TextView txv_msgcount = (TTFTextView)findViewById(R.id.txv_msgcount);
	    	// The badge shows only for a positive count; null or zero hides it.
	    	if(txv_msgcount != null && result != null && ((Integer)result).intValue() > 0) 
	    	{
	    		txv_msgcount.setVisibility(View.VISIBLE);
	    		txv_msgcount.setText(result != null ? result.toString() : "0");
	    	}
	    	else 
	    	{
	    		txv_msgcount.setVisibility(View.GONE);
	    	}
	    }	
	}

	/**
	 * Loads a profile by id into _CurrentProfile from ProfileCache and rebuilds the pager around
	 * it as a single page passed under "PROFILE", with ProfileSource reset to 0.
	 */
	public class AsyncProfileLoad extends AsyncTask {
		@SuppressWarnings("deprecation")
		@Override
		protected Object doInBackground(Object... params) {
			try {
		        _CurrentProfile = ProfileCache.GetProfile(params[0].toString());
		        ProfileSource = 0;
			} catch(Exception ex) {
			    Log.e("Nearox -> Community", "Error: " + ex.getMessage());
			}
			return null;
		}
		@Override
	    protected void onPreExecute() {
			showProgressDialog();
		}
	    @SuppressWarnings("deprecation")
		@Override
	    protected void onPostExecute(Object result) {
		    try {
				dismissProgressDialog();

			    mPageAdapter = new PageAdapter(ProfileHost.this);
				
    			Bundle bundle = new Bundle();
    			bundle.putSerializable("PROFILE", _CurrentProfile);
    		    mPageAdapter.add(ProfileNew.class, bundle);
				
    		    mPageAdapter.notifyDataSetChanged();
				
	            ViewPager mViewPager = (ViewPager) findViewById(R.id.viewpager);
	    		// A larger offscreen limit than fillViewPager's, then the same attach, start-page
	    		// and page-change wiring.
	    		mViewPager.setOffscreenPageLimit(4);
	            mViewPager.setAdapter(mPageAdapter);
	            mViewPager.setCurrentItem(0);
	            OnHostSwipe(0);
	            
	            mViewPager.setOnPageChangeListener(new OnPageChangeListener(){
					@Override
					public void onPageScrollStateChanged(int arg0) {
						}
					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {
					}
					@Override
					public void onPageSelected(int arg0) {
						OnHostSwipe(arg0);
					}
	            });
	            
				// A deleted profile sends the user to ProfileDeleted and finishes, as in
				// OnHostSwipe.
				if(_CurrentProfile != null && _CurrentProfile.deleted != null && _CurrentProfile.deleted.equals("true")) {
					Intent i = new Intent(ProfileHost.this, ProfileDeleted.class);
		        	startActivity(i);
		        	finish();
				}

				FrameLayout flo_topbar_chat = (FrameLayout)findViewById(R.id.flo_topbar_chat);
				if(_CurrentProfile.customer_type != null &&
					(_CurrentProfile.customer_type.equals("channel") || _CurrentProfile.customer_type.equals("poi")))
				{
					flo_topbar_chat.setEnabled(false);
				}
				else
				{
					flo_topbar_chat.setEnabled(true);
				}

				dismissProgressDialog();
				
		    } catch(Exception ex) {
		    	CommonBase.DebugLog(null, ex);
		    }		
	    }	
	}

	/**
	 * Replaces the stub profile built from intent extras with the full profile from ProfileCache.
	 * The existing page keeps the stub's bundle; only _CurrentProfile and the chat bar state
	 * change.
	 */
	public class AsyncProfileBackLoad extends AsyncTask {
		
		@Override
		protected Object doInBackground(Object... params) {
			try {
		        _CurrentProfile = ProfileCache.GetProfile(params[0].toString());
		        // When the loaded profile is the user's own, CommonBase.MyProfile is replaced with
		        // this fresher copy.
		        if(_CurrentProfile != null) if(_CurrentProfile.identifier.equals(CommonBase.MyProfile.identifier)) CommonBase.MyProfile = _CurrentProfile;
		        ProfileSource = 0;
			} catch(Exception ex) {
			    Log.e("Nearox -> Community", "Error: " + ex.getMessage());
			}
			return null;
		}
		@Override
	    protected void onPreExecute() {
		}
	    @Override
	    protected void onPostExecute(Object result) {
		    try {
		    	dismissProgressDialog();
				FrameLayout flo_topbar_chat = (FrameLayout)findViewById(R.id.flo_topbar_chat);
				if(_CurrentProfile.customer_type != null &&
					(_CurrentProfile.customer_type.equals("channel") || _CurrentProfile.customer_type.equals("poi")))
				{
					flo_topbar_chat.setEnabled(false);
				}
				else
				{
					flo_topbar_chat.setEnabled(true);
				}
		    } catch(Exception ex) {
		    	CommonBase.DebugLog("ProifleHost", ex);
		    }		
	    }	
	}

	/**
	 * Fetches the profile's authenticity status and, on a non-null result, shows a confirm dialog;
	 * confirming flags the profile as "known". A null result, including a failed fetch, shows
	 * nothing.
	 */
	public class AsyncShowVerifyDialog extends AsyncTask {
		private FenvebexCustomer _Profile = null;
		@Override
		protected Object doInBackground(Object... params) {
			Object object = null;
			try {
				_Profile = (FenvebexCustomer)params[0];
				object = NearoxApi.GetProfileAuthenticitiystatus(_Profile.identifier);
			} catch(Exception ex) {
			    Log.e("Nearox -> Community", "Error: " + ex.getMessage());
			}
			return object;
		}
		@Override
	    protected void onPreExecute() {
			showProgressDialog();
		}
	    @Override
	    protected void onPostExecute(Object result) {
			dismissProgressDialog();
			if(result == null) return;
			try
			{
				HashMap map = (HashMap)result;
		        Resources res = getResources();
			    String verifyBody_p3;
				// The nickname is put into the p3 format string as its body text.
				verifyBody_p3 = String.format(res.getString(R.string.event_profile_fake_view_message_format_p3), _Profile.nickname);
				FragmentManager fm = getSupportFragmentManager();
				final CommonDialogFragment _CommonDialog = new CommonDialogFragment(getResources().getString(R.string.profile_fake_title), R.drawable.profile_real_red, verifyBody_p3);
				_CommonDialog.TagObject = _Profile;
				_CommonDialog.setOnButtonYesListener(new ButtonListener(){
					@Override
					public void onClicked(DialogFragment d) {
						// The page reloads its details right after AsyncFlagVerify is started, not
						// after the flag request finishes.
						d.dismiss();
						AsyncFlagVerify a = new AsyncFlagVerify();
						a.execute(((CommonDialogFragment)d).TagObject);
						Fragment f = (Fragment)mViewPager.getAdapter().instantiateItem(mViewPager, _CurrentPosition);
						if(f != null) {
			            	ProfileNew p = (ProfileNew)f;
			            	p.LoadDetails();
						}
					}});
				_CommonDialog.show(fm, "fragment_common");
			}
			catch(Exception ex)
			{
				CommonBase.DebugLog(null, ex);
			}
	    }	
	}
	
	/**
	 * Flags the given profile as "known" on the server while the progress dialog shows.
	 */
	public class AsyncFlagVerify extends AsyncTask {
		// BUSINESS FLAGGING 
	    @Override
    	protected Object doInBackground(Object... params) {
    		try {
        		FenvebexCustomer profile = (FenvebexCustomer)params[0];
				NearoxApi.FlagProfile(profile.identifier, "known", null);
    		} catch(Exception ex) {
			    Log.e("Nearox -> Community", "Error: " + ex.getMessage());
    		}
    		return null;
    	}
		@Override
	    protected void onPreExecute() {
			showProgressDialog();
		}
	    @Override
	    protected void onPostExecute(Object result) {
			dismissProgressDialog();
	    }	
	}
	
	/**
	 * Stores one class name and argument bundle per page and builds fragments from them on demand
	 * through Fragment.instantiate. FragmentStatePagerAdapter saves and destroys offscreen
	 * fragments, so a page's fragment can be recreated from its holder.
	 */
	private class PageAdapter extends FragmentStatePagerAdapter {
    	
	    private class Holder {
	        String className;
	        Bundle params;
	    }

	    private FragmentActivity fragmentActivity;
	    private SparseArray<Fragment> fragmentMap = new SparseArray<Fragment>();
	    private List<Holder> holderList = new ArrayList<Holder>();

	    public PageAdapter(final FragmentActivity fa) {
	        super(fa.getSupportFragmentManager());
	        fragmentActivity = fa;
	    }
	    /**
	     * Always appends, since the new index is the current size, and notifies the pager of the
	     * change after each add.
	     */
	    public void add(final Class<? extends Fragment> fClass, final Bundle params) {
	        final Holder holder = new Holder();
	        holder.className = fClass.getName();
	        holder.params = params;
	        final int position = holderList.size();
	        holderList.add(position, holder);
	        notifyDataSetChanged();
	    }
	    
		/**
		 * Returns the mapped fragment for a position, falling back to getItem, which builds a
		 * fresh instance from the stored holder; errors are logged and give null.
		 */
		public Fragment getFragment(int position)
		{
			Fragment fragment;
			try
			{
				fragment = fragmentMap.get(position);
				if(fragment == null)
				{
					fragment = getItem(position);
				}
			}
			catch(Exception ex)
			{
				CommonBase.DebugLog("ProfileHost", ex);
				fragment = null;
			}
			return fragment;
		}

	    @Override
	    public Fragment getItem(int position) {
	    	Fragment fragment;
	    	try
	    	{
		        final Holder currentHolder = holderList.get(position);
		        fragment = Fragment.instantiate(fragmentActivity, currentHolder.className, currentHolder.params);
		        @SuppressWarnings("unused")
				Fragment nfragment = fragmentMap.get(position);
				fragmentMap.put(position, nfragment);
	    	}
	    	catch(Exception ex)
	    	{
				CommonBase.DebugLog("ProfileHost", ex);
				fragment = null;
	    	}
	        return fragment;
	    }
	    
	    @Override
	    public void destroyItem(ViewGroup container, int position, Object object) {
	        super.destroyItem(container, position, object);
			@SuppressWarnings("unused")
			Fragment fragment = fragmentMap.get(position);
	    }

	    @Override
	    public int getCount() {
	            return holderList.size();
	    }
	}
	
}
