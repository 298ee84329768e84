/*
 * Builds a screen of obtainable items in three tabs (prime packages, stamps and channels) inside
 * the SlidingWrapper activity, and sends each tap on an item either to an in-app purchase or to an
 * internal reward flow. On first show, AsyncGoodiesLoader fetches the whole item list into the
 * static _Goodies and then starts three loaders. Each loader keeps the rows of one CategoryId and
 * appends them, followed by a restore-purchases button, to its tab's LinearLayout. Every buy
 * button carries its item map as its tag, and buyButtonListener reads that map to choose between
 * an already-owned notice, the invitation, like or rating flows, or a purchase through the shared
 * CommonBase.PurchaseManager. Purchase outcomes return through the listener registered in
 * onCreateView. Results of launched activities reach onActivityResult, which starts
 * AsyncRequestFeature to send a feature request, resync the stamp cache and show a congratulations
 * dialog.
 */
package com.fenvebex.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenvebex.activities.InviteFriends;
import com.fenvebex.activities.WebViewer;
import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.ActionBarSettings.ActionBarButton;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.NearoxApi;
import com.fenvebex.common.PurchaseManager;
import com.fenvebex.controls.CommonDialog;
import com.fenvebex.controls.CommonDialogButton;
import com.fenvebex.controls.CommonDialogButton.DialogButton;
import com.fenvebex.controls.CommonDialogButton.DialogButtonPosition;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A BaseFragment whose state is split between instance fields (_View, _Mode, StartUpCheck, the
 * caller reference) and statics shared by every instance: the _Goodies list declared here and the
 * PurchaseManager held on CommonBase. onCreateView must have run before any loader's
 * onPostExecute, because the loaders find their target layouts through _View; with _View still
 * null they throw inside their try and only log.
 */
public class Goodies extends BaseFragment
{
	// Intentspecific
	private final static int MODE_PRIME = 1;
	/**
	 * With MODE_PRIME these values name the three tabs, and _Mode always holds one of them. The
	 * constructor maps the MODE argument strings PRIME, STAMPS and CHANNELS onto them, and
	 * onCreateView and the tab click listeners turn them back into one visible scroll view.
	 */
	private final static int MODE_STAMPS = 2;
	private final static int MODE_CHANNELS = 3;
	/**
	 * Request codes for the activities started from buyButtonListener and from the rating branch.
	 * onActivityResult matches on these numbers to decide which feature request to send after the
	 * launched screen returns.
	 */
	private final static int APPRATING_INTENT=7;
	private final static int INVITE_INTENT=8;
	private final static int LIKE_INTENT=9;
	
	// Vars
	private View _View;
	/**
	 * The tab currently shown. It starts at MODE_PRIME, may be changed by the constructor and by
	 * the tab click listeners, and is read in onCreateView to pick the initial tab. The tab
	 * listeners also compare against it to decide whether the scroll views need swapping.
	 */
	private int _Mode=MODE_PRIME;	
	private boolean _Loading;
	private boolean _NoMoreItems;
	
	// Startupchannelhandling
	private String _StartupChannel;
	
	// Dialog
	private static ProgressDialog dialog = null;
	
	// Goodieslist
	private static ArrayList _Goodies = null;
	
	// Interesttracking
	private boolean StartUpCheck;
	
	// Bottommenu
	static final String ARG_POSITION = "position";
	/**
	 * Restored from savedInstanceState under the ARG_POSITION key in onCreateView, and left at -1
	 * when there is no saved state.
	 */
	int mCurrentPosition = -1;
	
	// Rating
	private AlertDialog _RatingDialog=null;
	private AlertDialog _InviteDialog=null;
	private AlertDialog _LikeDialog=null;
	
	// Entrypoint information
	private String _REFERENZ=null;
	
    // Prime
    View.OnClickListener buyButtonListener = new View.OnClickListener()
    {
        // Expects v to be a buy button whose tag is an item HashMap attached by one of the
        // category loaders. The keys Alreadyown, InternalRequest and RequestCode are read through
        // equals or toString, so a missing key throws a NullPointerException that the catch below
        // only logs, and nothing else happens for that tap.
        @Override
        public void onClick(View v)
        {
            try
            {
                // Was the item already purchased?
                HashMap<String, Object> goodie = ((HashMap<String, Object>) v.getTag());

                // An item flagged Alreadyown Y stops here with a message dialog, so no purchase,
                // activity or feature request is started for it, whatever its other fields say.
                if (goodie.get("Alreadyown").equals("Y"))
                {
                    CommonDialog dialog = new CommonDialog(Goodies.this.getActivity(),
                            Goodies.this.getActivity().getResources().getString(R.string.message),
                            Goodies.this.getActivity().getResources().getString(R.string.goodies_alreadyown),
                            5000);
                    dialog.Show();
                } else
                {
                    // Distinguish between internal and external requests
                    if (goodie.get("InternalRequest").toString().equals("Y"))
                    {
                        // Internal items are told apart by RequestCode. invitation opens
                        // InviteFriends, like opens the like page in WebViewer, and apprating asks
                        // the wrapper to load the MyProfileInterests content. Any other code falls
                        // through all three tests and the tap does nothing.
                        if (goodie.get("RequestCode").toString().equals("invitation"))
                        {
                            Intent intent = new Intent(_View.getContext(), InviteFriends.class);
                            // The activity, not this fragment, starts InviteFriends with
                            // INVITE_INTENT as the request code. onActivityResult in this class
                            // sends the invitation feature request only for that code together
                            // with a positive result code.
                            Goodies.this.getActivity().startActivityForResult(intent, INVITE_INTENT);
                        } else if (goodie.get("RequestCode").toString().equals("like"))
                        {
                            // This feature request runs in the background while WebViewer opens.
                            // It passes the string invitation, so the dialog AsyncRequestFeature
                            // shows afterwards is the one chosen for invitation.
                            AsyncRequestFeature a = new AsyncRequestFeature();
                            a.execute("invitation");

                            Intent intent = new Intent(_View.getContext(), WebViewer.class);
                            // By the time any buy button exists, onCreateView has replaced the
                            // field's initial value with the string read from
                            // R.string.facebook_like_url, so this extra carries the resource
                            // value.
                            intent.putExtra("url", _FacebookLikeUrl);
                            intent.putExtra("widemode", false);
                            intent.putExtra("overviewmode", false);
                            Goodies.this.getActivity().startActivityForResult(intent, LIKE_INTENT);
                        } else if (goodie.get("RequestCode").toString().equals("apprating"))
                        {
                            // The exact-class comparison, rather than instanceof, means a host
                            // activity that subclasses SlidingWrapper skips the load entirely.
                            // APPRATING_INTENT is handed to LoadContent as its third argument, and
                            // onActivityResult matches that code to send the apprating request.
                            if (Goodies.this.getActivity() != null && Goodies.this.getActivity().getClass() == SlidingWrapper.class)
                            {
                                ((SlidingWrapper) Goodies.this.getActivity()).LoadContent("MyProfileInterests", null, APPRATING_INTENT);
                            }
                        }
                    } else
                    {
                        ((SlidingWrapper)Goodies.this.getActivity()).ShowProgressBar();

                        // The progress bar shown just above is hidden again by the purchase
                        // listener callbacks or by onActivityResult. Purchase reads storetype,
                        // which a loader writes into the map only when a PurchaseManager existed
                        // as the row was built; onCreateView creates one whenever AllowStoreAccess
                        // is true and none exists yet.
                        if (CommonBase.AllowStoreAccess)
                            CommonBase.PurchaseManager.Purchase(goodie.get("RequestCode").toString(), goodie.get("storetype").toString());
                        else
                        {
                            // With store access turned off, the user only sees the
                            // inapp_debug_detected message and nothing is bought.
                            CommonDialog dialog = new CommonDialog(Goodies.this.getActivity(),
                                    Goodies.this.getActivity().getResources().getString(R.string.message),
                                    Goodies.this.getActivity().getResources().getString(R.string.inapp_debug_detected),
                                    5000);
                            dialog.Show();
                        }
                    }
                }

			} catch (Exception e)
			{
				// Any exception from the tag cast, a missing key or a detached fragment whose
				// getActivity returns null ends here and is only logged.
				CommonBase.DebugLog("Goodies", e);
			}
		}
	};
	
	// FacebookLike
	private String _FacebookLikeUrl = "https://www.facebook.com/plugins/likebox.php?href=https%3A%2F%2Fwww.facebook.com%2Fexamplepage&width=292&height=590&show_faces=true&colorscheme=light&stream=true&show_border=true&header=true&appId=YOUR_FACEBOOK_APP_ID";
	
	// Caller
	private String _REFERENZPROFILEID=null;
	
	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	// + Constructor
	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	// Default
	public Goodies() 
	{	
		// Does nothing
	}
	
	// Parametrized
	public Goodies(HashMap<String, Object> arguments)
    {
    	// Vars
    	_Mode=MODE_PRIME;
    	
    	// Any arguments?
    	if (arguments!=null)
    	{
	    	// Set the mode
	    	if (arguments.containsKey("MODE"))
	    	{
	    		// The MODE value is compared case-sensitively. A value other than CHANNELS, PRIME
	    		// or STAMPS leaves _Mode at the MODE_PRIME set just above. For example,
	    		// MODE=stamps keeps the prime tab, while MODE=STAMPS selects MODE_STAMPS.
	    		if (arguments.get("MODE").toString().equals("CHANNELS"))
	    			_Mode=MODE_CHANNELS;
	    		else if (arguments.get("MODE").toString().equals("PRIME"))
	    			_Mode=MODE_PRIME;
	    		else  if (arguments.get("MODE").toString().equals("STAMPS"))
	    			_Mode=MODE_STAMPS;
	    	}
	    	
	    	// What channel to load?
	    	if (arguments.containsKey("CHANNEL"))
	    		_StartupChannel=arguments.get("CHANNEL").toString();
	    	
	    	// Who was calling?
	    	if (arguments.containsKey("REFERENZ"))
	    	{
	    		// profileId is kept only when REFERENZ is also given, and becomes null when the
	    		// map lacks it. GetActionBarSettings passes it back to the Chat screen when
	    		// REFERENZ is ChatAttachmentStamp.
	    		_REFERENZ=arguments.get("REFERENZ").toString();
                _REFERENZPROFILEID=arguments.containsKey("profileId") ? arguments.get("profileId").toString() : null;
	    	}
    	}
    }
    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    // + NotifyMe
    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    @Override
    public void NotifyMe(int messageType,Bundle arguments) 
	{
		// Restyles the three tab labels and shows the one scroll view named by the bundle's MODE
		// string, but leaves _Mode unchanged. A later tab click therefore still compares against
		// the mode set by the constructor or by the last click, not the one shown here.
		try
		{
			// Until onCreateView has inflated the layout, _View is null and the call does nothing.
			// A null bundle throws inside the try and is only logged.
			if (_View!=null)
			{
				// Get the controls
				ScrollView scv_prime=(ScrollView)_View.findViewById(R.id.scv_prime);
				ScrollView scv_stamps=(ScrollView)_View.findViewById(R.id.scv_stamps);
				ScrollView scv_channels=(ScrollView)_View.findViewById(R.id.scv_channels);
								
				TextView txv_goodies_channels=(TextView)_View.findViewById(R.id.txv_goodies_channels);
				TextView txv_goodies_stamps=(TextView)_View.findViewById(R.id.txv_goodies_stamps);
				TextView txv_goodies_prime=(TextView)_View.findViewById(R.id.txv_goodies_prime);
								
				// Switch to the correct mode				
				if (arguments.containsKey("MODE"))
				{					
					// Each branch marks one label active, with submenu_txt_active and bold, and
					// the other two inactive. It then makes its own scroll view VISIBLE and the
					// other two GONE. A MODE other than the three known strings leaves the screen
					// as it was.
					if (arguments.getString("MODE").equals("PRIME"))
					{						
						// Change the view
						txv_goodies_channels.setTextColor(getActivity().getResources().getColor(R.color.submenu_txt));
						txv_goodies_channels.setTypeface(null, Typeface.NORMAL);
												
						txv_goodies_stamps.setTextColor(getActivity().getResources().getColor(R.color.submenu_txt));
						txv_goodies_stamps.setTypeface(null, Typeface.NORMAL);
												
						txv_goodies_prime.setTextColor(getActivity().getResources().getColor(R.color.submenu_txt_active));
						txv_goodies_prime.setTypeface(null, Typeface.BOLD);
						
						// Toggle
						scv_prime.setVisibility(View.VISIBLE);						
						scv_stamps.setVisibility(View.GONE);
						scv_channels.setVisibility(View.GONE);			
					}
					else if (arguments.getString("MODE").equals("STAMPS"))
					{						
						// Change the view
						txv_goodies_channels.setTextColor(getActivity().getResources().getColor(R.color.submenu_txt));
						txv_goodies_channels.setTypeface(null, Typeface.NORMAL);
												
						txv_goodies_stamps.setTextColor(getActivity().getResources().getColor(R.color.submenu_txt_active));
						txv_goodies_stamps.setTypeface(null, Typeface.BOLD);
												
						txv_goodies_prime.setTextColor(getActivity().getResources().getColor(R.color.submenu_txt));
						txv_goodies_prime.setTypeface(null, Typeface.NORMAL);
						
						// Toggle
						scv_prime.setVisibility(View.GONE);						
						scv_stamps.setVisibility(View.VISIBLE);
						scv_channels.setVisibility(View.GONE);				    
					}
					else if (arguments.getString("MODE").equals("CHANNELS"))
					{						
						// Change the view
						txv_goodies_channels.setTextColor(getActivity().getResources().getColor(R.color.submenu_txt_active));
						txv_goodies_channels.setTypeface(null, Typeface.BOLD);
												
						txv_goodies_stamps.setTextColor(getActivity().getResources().getColor(R.color.submenu_txt));
						txv_goodies_stamps.setTypeface(null, Typeface.NORMAL);
												
						txv_goodies_prime.setTextColor(getActivity().getResources().getColor(R.color.submenu_txt));
						txv_goodies_prime.setTypeface(null, Typeface.NORMAL);
						
						// Toggle
						scv_prime.setVisibility(View.GONE);						
						scv_stamps.setVisibility(View.GONE);
						scv_channels.setVisibility(View.VISIBLE);							    
					}
				}
			}
		}
		catch (Exception e)
		{
			CommonBase.DebugLog("Goodies",e);
		}
	}
       
    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	// + onActivityResult
	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Hides the progress bar first, since the purchase branch of buyButtonListener shows it
		// before handing off to the store. If the host is not a SlidingWrapper, the cast throws
		// and everything below is skipped into the catch.
		try
		{
			((SlidingWrapper)getActivity()).HideProgressBar();
			
			// Consume the activity-result
			if(CommonBase.PurchaseManager==null || !CommonBase.PurchaseManager.HandleActivityResult(requestCode, resultCode, data))
			{
				// The base implementation runs only when there is no PurchaseManager or when it
				// reports the result as not consumed. The request-code checks below run in both
				// cases.
				super.onActivityResult(requestCode, resultCode, data);
			}
			
			// Invitation?
			if (requestCode==INVITE_INTENT && resultCode>0)
			{
				// resultCode greater than zero excludes both RESULT_CANCELED (0) and RESULT_OK
				// (-1), so only result codes from RESULT_FIRST_USER (1) upward send the invitation
				// feature request.
				AsyncRequestFeature a = new AsyncRequestFeature();
				a.execute("invitation");
			}
			else if (requestCode==APPRATING_INTENT)
			{
				// The rating and like returns are not checked for resultCode. Every return with
				// either of these two request codes sends the apprating feature request, whichever
				// way the launched screen ended.
				AsyncRequestFeature a = new AsyncRequestFeature();
				a.execute("apprating");
			}
			else if (requestCode==LIKE_INTENT)
			{
				AsyncRequestFeature a = new AsyncRequestFeature();
				a.execute("apprating");
			}
		}
		catch (Exception e)
		{
			CommonBase.DebugLog(null, e);
		}
	}
    
	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    // + onCreateView
    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	@SuppressWarnings("unchecked")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// Bottommenu
        if (savedInstanceState != null) {
            mCurrentPosition = savedInstanceState.getInt(ARG_POSITION);
        }
        
        // Interesttracking
        StartUpCheck=true;
		
		// Inapp
		if(CommonBase.PurchaseManager==null && CommonBase.AllowStoreAccess)
			CommonBase.PurchaseManager = new PurchaseManager(CommonBase.APPNAME,getActivity());		
				
		// Get the view
		_View=inflater.inflate(R.layout.goodies, container, false);
		
		// Fblike
		_FacebookLikeUrl = getActivity().getResources().getString(R.string.facebook_like_url);
		
		// Register listener
		if(CommonBase.PurchaseManager!=null)
		{
			// A listener is registered on the static PurchaseManager each time a view is created,
			// and only when a manager exists. StartUpCheck was set true just above, so a restore
			// that finishes before the user taps a restore button shows no success dialog.
			CommonBase.PurchaseManager.setOnPurchaseListener(new PurchaseManager.PurchaseListener()
			{				
				// After a successful purchase, the progress bar shown by buyButtonListener is
				// hidden, a completion message appears, and the wrapper's UpdateForPrime is
				// called. If the fragment is detached, getActivity returns null, the cast or
				// resource lookup throws, and the exception is only logged.
				@Override
				public void onPurchaseSuccess()
				{
					try
					{
						CommonBase.DebugLog("Goodies","onPurchaseSuccess");
						((SlidingWrapper)getActivity()).HideProgressBar();
						
						CommonDialog dialog = new CommonDialog(Goodies.this.getActivity(),
								Goodies.this.getActivity().getResources().getString(R.string.message),
								Goodies.this.getActivity().getResources().getString(R.string.inapp_purchase_completed),
								5000);
						dialog.Show();
					
						((SlidingWrapper)getActivity()).UpdateForPrime();
					} catch (Exception e)
					{
						CommonBase.DebugLog("Goodies", e);
					}
				}
				
				@Override
				public void onPurchaseFailed(int responsecode, String message)
				{
					try
					{
						CommonBase.DebugLog("Goodies","onPurchaseFailed "+message);
						((SlidingWrapper)getActivity()).HideProgressBar();
						
						// Response code 7 selects the inapp_purchase_alreadyowned message, and
						// every other code gets the generic inapp_purchase_failed message. The
						// else-if repeats the complementary test, so exactly one of the two
						// dialogs shows for any code.
						if (responsecode!=7)
						{
							CommonDialog dialog = new CommonDialog(Goodies.this.getActivity(),
									Goodies.this.getActivity().getResources().getString(R.string.message),
									Goodies.this.getActivity().getResources().getString(R.string.inapp_purchase_failed),
									5000);
							dialog.Show();
						}
						else if (responsecode==7)
						{
							CommonDialog dialog = new CommonDialog(Goodies.this.getActivity(),
									Goodies.this.getActivity().getResources().getString(R.string.message),
									Goodies.this.getActivity().getResources().getString(R.string.inapp_purchase_alreadyowned),
									5000);
							dialog.Show();
						}
					} catch (Exception e)
					{
						CommonBase.DebugLog("Goodies", e);
					}
				}
				
				@Override
				public void onPurchaseRestored()
				{
					try
					{
						CommonBase.DebugLog("Goodies","onPurchaseRestored");
						((SlidingWrapper)getActivity()).HideProgressBar();
						
						// StartUpCheck stays true from onCreateView until one of the restore
						// buttons is tapped. Restores that complete before that only hide the
						// progress bar and log, with no success dialog.
						if (!StartUpCheck)
						{							
							CommonDialog dialog = new CommonDialog(Goodies.this.getActivity(),
									Goodies.this.getActivity().getResources().getString(R.string.message),
									Goodies.this.getActivity().getResources().getString(R.string.store_restore_succeeded),
									5000);
							dialog.Show();
						}
					}
					catch (Exception e)
					{
						CommonBase.DebugLog("Goodies", e);
					}
				}
				
				// Unlike a successful restore, a failed one always shows its dialog, whatever
				// StartUpCheck holds.
				@Override
				public void onPurchaseRestoreFailed()
				{
					try
					{
						CommonBase.DebugLog("Goodies","onPurchaseRestoreFailed");
						((SlidingWrapper)getActivity()).HideProgressBar();
						
						CommonDialog dialog = new CommonDialog(Goodies.this.getActivity(),
								Goodies.this.getActivity().getResources().getString(R.string.message),
								Goodies.this.getActivity().getResources().getString(R.string.store_restore_failed),
								5000);
						dialog.Show();
					} catch (Exception e)
					{
						CommonBase.DebugLog("Goodies", e);
					}
				}
			});
		}
		
    	// Attach the clicklistener to the menufields
		FrameLayout flo_goodies_prime=(FrameLayout)_View.findViewById(R.id.flo_goodies_prime);
    	// Label styling is reapplied on every tap, but the scroll views switch, and _Mode changes,
    	// only when _Mode differs from MODE_PRIME. Tapping the tab that is already active
    	// therefore changes nothing visible.
    	flo_goodies_prime.setOnClickListener(new View.OnClickListener()
		{		
			@Override
			public void onClick(View view)
			{	
				// Change the view
				TextView txv_goodies_stamps=(TextView)_View.findViewById(R.id.txv_goodies_stamps);
				txv_goodies_stamps.setTextColor(getActivity().getResources().getColor(R.color.submenu_txt));
				txv_goodies_stamps.setTypeface(null, Typeface.NORMAL);
				
				TextView txv_goodies_prime=(TextView)_View.findViewById(R.id.txv_goodies_prime);
				txv_goodies_prime.setTextColor(getActivity().getResources().getColor(R.color.submenu_txt_active));
				txv_goodies_prime.setTypeface(null, Typeface.BOLD);
				
				TextView txv_goodies_channels=(TextView)_View.findViewById(R.id.txv_goodies_channels);
				txv_goodies_channels.setTextColor(getActivity().getResources().getColor(R.color.submenu_txt));
				txv_goodies_channels.setTypeface(null, Typeface.NORMAL);
				
				// Get the scrollviews
				ScrollView scv_prime=(ScrollView)_View.findViewById(R.id.scv_prime);
				ScrollView scv_stamps=(ScrollView)_View.findViewById(R.id.scv_stamps);
				ScrollView scv_channels=(ScrollView)_View.findViewById(R.id.scv_channels);				
								
				if (_Mode!=MODE_PRIME)
				{						
					// Toggle
					_Mode=MODE_PRIME;
				
					scv_prime.setVisibility(View.VISIBLE);						
					scv_stamps.setVisibility(View.GONE);
					scv_channels.setVisibility(View.GONE);					
				}
			}
		});
    	
    	// Change listener status depending on mode
    	FrameLayout flo_goodies_stamps=(FrameLayout)_View.findViewById(R.id.flo_goodies_stamps);
    	// Same pattern for the stamps tab: the labels are always restyled, while the scroll views
    	// are swapped and _Mode set to MODE_STAMPS only on an actual change of tab.
    	flo_goodies_stamps.setOnClickListener(new View.OnClickListener()
		{		
			@Override
			public void onClick(View view)
			{
			// Change the view
				TextView txv_goodies_stamps=(TextView)_View.findViewById(R.id.txv_goodies_stamps);
				txv_goodies_stamps.setTextColor(getActivity().getResources().getColor(R.color.submenu_txt_active));
				txv_goodies_stamps.setTypeface(null, Typeface.BOLD);
				
				TextView txv_goodies_prime=(TextView)_View.findViewById(R.id.txv_goodies_prime);
				txv_goodies_prime.setTextColor(getActivity().getResources().getColor(R.color.submenu_txt));
				txv_goodies_prime.setTypeface(null, Typeface.NORMAL);
				
				TextView txv_goodies_channels=(TextView)_View.findViewById(R.id.txv_goodies_channels);
				txv_goodies_channels.setTextColor(getActivity().getResources().getColor(R.color.submenu_txt));
				txv_goodies_channels.setTypeface(null, Typeface.NORMAL);
								
				// Get the scrollviews
				ScrollView scv_prime=(ScrollView)_View.findViewById(R.id.scv_prime);
				ScrollView scv_stamps=(ScrollView)_View.findViewById(R.id.scv_stamps);
				ScrollView scv_channels=(ScrollView)_View.findViewById(R.id.scv_channels);				
								
				if (_Mode!=MODE_STAMPS)
				{						
					// Toggle
					_Mode=MODE_STAMPS;
																			
					scv_prime.setVisibility(View.GONE);						
					scv_stamps.setVisibility(View.VISIBLE);
					scv_channels.setVisibility(View.GONE);					
				}
			}
		});
    	
    	FrameLayout flo_goodies_channels=(FrameLayout)_View.findViewById(R.id.flo_goodies_channels);
    	// Same pattern for the channels tab. Outside the Nearox environment this field is hidden
    	// further down, and a GONE view receives no taps, so the listener stays attached but
    	// cannot fire.
    	flo_goodies_channels.setOnClickListener(new View.OnClickListener()
		{		
			@Override
			public void onClick(View view)
			{
				// Change the view
				TextView txv_goodies_channels=(TextView)_View.findViewById(R.id.txv_goodies_channels);
				txv_goodies_channels.setTextColor(getActivity().getResources().getColor(R.color.submenu_txt_active));
				txv_goodies_channels.setTypeface(null, Typeface.BOLD);
				
				TextView txv_goodies_stamps=(TextView)_View.findViewById(R.id.txv_goodies_stamps);
				txv_goodies_stamps.setTextColor(getActivity().getResources().getColor(R.color.submenu_txt));
				txv_goodies_stamps.setTypeface(null, Typeface.NORMAL);
				
				TextView txv_goodies_prime=(TextView)_View.findViewById(R.id.txv_goodies_prime);
				txv_goodies_prime.setTextColor(getActivity().getResources().getColor(R.color.submenu_txt));
				txv_goodies_prime.setTypeface(null, Typeface.NORMAL);
				
				// Get the scrollviews
				ScrollView scv_prime=(ScrollView)_View.findViewById(R.id.scv_prime);
				ScrollView scv_stamps=(ScrollView)_View.findViewById(R.id.scv_stamps);
				ScrollView scv_channels=(ScrollView)_View.findViewById(R.id.scv_channels);				
								
				if (_Mode!=MODE_CHANNELS)
				{						
					// Toggle
					_Mode=MODE_CHANNELS;
																			
					scv_prime.setVisibility(View.GONE);						
					scv_stamps.setVisibility(View.GONE);
					scv_channels.setVisibility(View.VISIBLE);					
				}
			}
		});
    	
    	// Placehelpers
    	ScrollView scv_prime=(ScrollView)_View.findViewById(R.id.scv_prime);
		ScrollView scv_stamps=(ScrollView)_View.findViewById(R.id.scv_stamps);
		ScrollView scv_channels=(ScrollView)_View.findViewById(R.id.scv_channels);
						
		TextView txv_goodies_channels=(TextView)_View.findViewById(R.id.txv_goodies_channels);
		TextView txv_goodies_stamps=(TextView)_View.findViewById(R.id.txv_goodies_stamps);
		TextView txv_goodies_prime=(TextView)_View.findViewById(R.id.txv_goodies_prime);
	
		// Set the default
		txv_goodies_channels.setTextColor(getActivity().getResources().getColor(R.color.submenu_txt));
		txv_goodies_channels.setTypeface(null, Typeface.NORMAL);
								
		// This stamps-first styling is only a default. _Mode only ever holds one of the three mode
		// constants, so the mode block further down always restyles all three labels and scroll
		// views again.
		txv_goodies_stamps.setTextColor(getActivity().getResources().getColor(R.color.submenu_txt_active));
		txv_goodies_stamps.setTypeface(null, Typeface.BOLD);
								
		txv_goodies_prime.setTextColor(getActivity().getResources().getColor(R.color.submenu_txt));
		txv_goodies_prime.setTypeface(null, Typeface.NORMAL);
								
		// Toggle the correct view
		scv_prime.setVisibility(View.GONE);						
		scv_stamps.setVisibility(View.VISIBLE);
		scv_channels.setVisibility(View.GONE);			
				
		// Hide the channels outside the main app environment
		if (CommonBase.ENVIRONMENT!=CommonBase.AppEnvironment.Nearox)
		{
			// When ENVIRONMENT is not AppEnvironment.Nearox, the channels tab, its spacer image
			// and its scroll view are hidden, and the top menu's weight sum is set to 2.0 for the
			// two tab fields left visible.
			ImageView imv_spacer_channels=(ImageView)_View.findViewById(R.id.imv_spacer_channels);
			imv_spacer_channels.setVisibility(View.GONE);
			flo_goodies_channels.setVisibility(View.GONE);
			scv_channels.setVisibility(View.GONE);
			
			LinearLayout llo_topmenu=(LinearLayout)_View.findViewById(R.id.llo_topmenu);
			llo_topmenu.setWeightSum(2.0f);
		}
				
		// Check which mode was demanded
		if (_Mode==MODE_PRIME)
		{
			// Set the default
			txv_goodies_channels.setTextColor(getActivity().getResources().getColor(R.color.submenu_txt));
			txv_goodies_channels.setTypeface(null, Typeface.NORMAL);
									
			txv_goodies_stamps.setTextColor(getActivity().getResources().getColor(R.color.submenu_txt));
			txv_goodies_stamps.setTypeface(null, Typeface.NORMAL);
									
			txv_goodies_prime.setTextColor(getActivity().getResources().getColor(R.color.submenu_txt_active));
			txv_goodies_prime.setTypeface(null, Typeface.BOLD);
									
			// Toggle the correct view
			scv_prime.setVisibility(View.VISIBLE);						
			scv_stamps.setVisibility(View.GONE);
			scv_channels.setVisibility(View.GONE);
		}
		else if (_Mode==MODE_STAMPS)
		{
			// Set the default
			txv_goodies_channels.setTextColor(getActivity().getResources().getColor(R.color.submenu_txt));
			txv_goodies_channels.setTypeface(null, Typeface.NORMAL);
									
			txv_goodies_stamps.setTextColor(getActivity().getResources().getColor(R.color.submenu_txt_active));
			txv_goodies_stamps.setTypeface(null, Typeface.BOLD);
									
			txv_goodies_prime.setTextColor(getActivity().getResources().getColor(R.color.submenu_txt));
			txv_goodies_prime.setTypeface(null, Typeface.NORMAL);
									
			// Toggle the correct view
			scv_prime.setVisibility(View.GONE);						
			scv_stamps.setVisibility(View.VISIBLE);
			scv_channels.setVisibility(View.GONE);			
		}
		else if (_Mode==MODE_CHANNELS)
		{
			// Set the default
			txv_goodies_channels.setTextColor(getActivity().getResources().getColor(R.color.submenu_txt_active));
			txv_goodies_channels.setTypeface(null, Typeface.BOLD);
									
			txv_goodies_stamps.setTextColor(getActivity().getResources().getColor(R.color.submenu_txt));
			txv_goodies_stamps.setTypeface(null, Typeface.NORMAL);
									
			txv_goodies_prime.setTextColor(getActivity().getResources().getColor(R.color.submenu_txt));
			txv_goodies_prime.setTypeface(null, Typeface.NORMAL);
									
			// Toggle the correct view
			scv_prime.setVisibility(View.GONE);						
			scv_stamps.setVisibility(View.GONE);
			scv_channels.setVisibility(View.VISIBLE);			
		}
		
		// Return view
		return _View;
	}
    
	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	// + onShow
	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	@Override
	public void onShow()
	{
		// Does nothing
	}
	
	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	// + onHide
	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	@Override
	public void onHide()
	{
		// Does nothing
	}	

	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	// + onFirstShow
	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	@Override
	public void onFirstShow()
	{
		// Get the data
		AsyncGoodiesLoader loader = new AsyncGoodiesLoader();
		// onShow and onHide do nothing, so rows are built only along this path. AsyncGoodiesLoader
		// fetches the list unconditionally, and its onPostExecute starts the three category
		// loaders.
		loader.execute();
	}
	
	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	// + onPause
	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	@Override
	public void onPause()
	{		
		// HandlePause receives this fragment before the base onPause runs.
		CommonBase.HandlePause(this);
		
		// Call the base
		super.onPause();
	}
	
	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	// + onStart
	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	// + GetActionBarSettings
	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	@Override
	public ActionBarSettings GetActionBarSettings()
	{
		// The title comes from spring_board_goodies. Only the BACK button is handled; presses of
		// any other action-bar button are ignored.
		ActionBarSettings abs = new ActionBarSettings(ActionBarSettings.ActionBarSetting.DEFAULT, getResources().getString(R.string.spring_board_goodies));
		abs.setActionBarButtonPressListener(new ActionBarSettings.ActionBarButtonPressListener()
		{			
			@Override
			public void onActionBarButtonPressed(ActionBarButton btn)
			{
				// Back?
				if (btn == ActionBarButton.BACK)
				{
					// When the screen was reached from a chat attachment, back loads Chat with the
					// stored profileId and REFERENCE set to Goodies. From anywhere else the
					// wrapper's FinishControl is called.
					if (_REFERENZ!=null && _REFERENZ.equals("ChatAttachmentStamp")) // Chat
	                {
	                	HashMap<String, Object> args = new HashMap<String, Object>();
	                    args.put("profileId", _REFERENZPROFILEID);
	                    args.put("REFERENCE", "Goodies");
	                        
	                    ((SlidingWrapper)getActivity()).LoadContent("Chat", args);
	                }
	                else // Default
	                {
	                	((SlidingWrapper)getActivity()).FinishControl();
	                }
				}
			}
		});
		
		return abs;
	}
	
	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	// + AsyncGoodiesLoader - Threadmanagement to load all the goodies available
	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	public class AsyncGoodiesLoader extends AsyncTask<Object, Void, Object>
	{		
		// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
		// + doInBackground
		// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++		
		@Override
		protected Object doInBackground(Object... args)
		{
			try
			{
				// Always replaces the static list, even when one is already cached. If GetGoodies
				// throws, the assignment never happens, the previous value stays in _Goodies, and
				// false is returned.
				_Goodies = NearoxApi.GetGoodies();

				return true;
			}
			catch (Exception e)
			{
				CommonBase.DebugLog("Goodies",e);
			}
			
			return false;
		}
		
		// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
		// + onPreExecute
		// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++	
		@Override
		protected void onPreExecute()
		{	
			// The exact-class check skips the progress bar when the host is another activity type
			// or when the fragment is detached and getActivity returns null.
			if (getActivity()!=null && getActivity().getClass()==SlidingWrapper.class)
				((SlidingWrapper)getActivity()).ShowProgressBar();
		}
		
		// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
		// + onPostExecute
		// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
		@Override
		protected void onPostExecute(Object val)
		{						
			// Load Prime
			AsyncGoodiesPrimeLoader loaderPrime = new AsyncGoodiesPrimeLoader();
			// The three category loaders are started whether or not the fetch succeeded, since val
			// is not read here. Each loader retries the fetch itself while _Goodies is still null.
			loaderPrime.execute();
			
			// Load Stamps
			AsyncGoodiesStampsLoader loaderStamps = new AsyncGoodiesStampsLoader();
			loaderStamps.execute();
			
			// Load Channels
			AsyncGoodiesChannelsLoader loaderChannels = new AsyncGoodiesChannelsLoader();
			loaderChannels.execute();
		}
	} 
	
	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	// + AsyncGoodiesPrimeLoader - Threadmanagement to load Primegoodies
	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	public class AsyncGoodiesPrimeLoader extends AsyncTask<Object, Void, Object>
	{	
		// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
		// + doInBackground
		// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++		
		@Override
		protected Object doInBackground(Object... args)
		{
			try
			{
				// Fetches only while the list is still null, for example after AsyncGoodiesLoader
				// threw on a first load. Otherwise it reuses the shared list and reports true.
				if (_Goodies==null)
					_Goodies = NearoxApi.GetGoodies();				

				return true;
			}
			catch (Exception e)
			{
				CommonBase.DebugLog("Goodies",e);
			}
			
			return false;
		}
		
		// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
		// + onPreExecute
		// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++	
		@Override
		protected void onPreExecute()
		{			
			if (getActivity()!=null && getActivity().getClass()==SlidingWrapper.class)
				((SlidingWrapper)getActivity()).ShowProgressBar();
		}
		
		// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
		// + onPostExecute
		// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Object val)
		{				
			// Views are only appended to llo_goodies_prime, never cleared. Each run of this task
			// adds a header, a help row, the item rows and a restore button below whatever is
			// already in the layout.
			try
			{
				// Hide the loading-message
				if (getActivity()!=null && getActivity().getClass()==SlidingWrapper.class)
					((SlidingWrapper)getActivity()).HideProgressBar();
					
				// Result?
				if ((Boolean)val || _Goodies!=null)
				{ 		
					// Vars
					HashMap<String,Object> goodie;
					
					// Rows are built when the fetch reported true or a list is cached anyway. If
					// val is true but GetGoodies returned null, the for-each below throws after
					// the header and help rows were added, and the catch logs it.
					String CategoryId;
					
					// Get controls
					LinearLayout llo_goodies_prime=(LinearLayout)_View.findViewById(R.id.llo_goodies_prime);
			    	
			    	// Visual on the top
			    	LinearLayout.LayoutParams llp_imv_headerimage = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					llp_imv_headerimage.bottomMargin=CommonBase.DisplayPixel(10);
					llp_imv_headerimage.gravity=Gravity.TOP;
					
					// The header image spans the width above the rows. CENTER_INSIDE together with
					// adjustViewBounds lets its wrap_content height follow the scaled drawable.
					ImageView imv_headerimage = new ImageView(_View.getContext());
					imv_headerimage.setImageResource(R.drawable.goodie_prime_visual);
					imv_headerimage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					imv_headerimage.setLayoutParams(llp_imv_headerimage);
					imv_headerimage.setAdjustViewBounds(true);
					
					llo_goodies_prime.addView(imv_headerimage);
					
					// LinearLayout
					LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					llp.gravity=Gravity.CENTER;
					
					FrameLayout flo_faq = new FrameLayout(_View.getContext());					
					flo_faq.setLayoutParams(llp);										
					flo_faq.setPadding(CommonBase.DisplayPixel(5), CommonBase.DisplayPixel(10), CommonBase.DisplayPixel(5), CommonBase.DisplayPixel(10));
					flo_faq.setBackgroundColor(Color.parseColor("#ffffff"));					
					// The help row opens WebViewer on goodies_prime_help_URL. Unlike the buy flows
					// it uses startActivity, so no result comes back to onActivityResult.
					flo_faq.setOnClickListener(new View.OnClickListener()
		    		{				
		    			@Override
		    			public void onClick(View view)
		    			{	
		    				Intent i = new Intent(getActivity(), WebViewer.class);
		    				i.putExtra("url", getActivity().getResources().getString(R.string.goodies_prime_help_URL));
		    				getActivity().startActivity(i);
		    			}
		    		});		    			   		
		    		
		    		TextView txv_faq = new TTFTextView(_View.getContext());
		    		txv_faq.setTextColor(Color.parseColor("#000000"));
		    		txv_faq.setText(getActivity().getResources().getString(R.string.goodies_prime_moreinfo));
		    		txv_faq.setTextSize(14);		    		
		    		txv_faq.setGravity(Gravity.CENTER);
		    		
		    		flo_faq.addView(txv_faq);					
										
					llo_goodies_prime.addView(flo_faq);			    				    	
			    	
			    	// Current gotitem?
					boolean gotTheFirst=false;
			    	
			    	// Add the goodies
			    	for (Object o : _Goodies)
			    	{
			    		// Cast
			    		goodie=(HashMap<String, Object>)o;	
			    		
			    		// Get the category
				    	CategoryId=goodie.get("CategoryId").toString();
				    	
				    	// Prime?
				    	if (CategoryId.equals("5001"))
				    	{				    		
				    		// Only rows with CategoryId 5001 reach the prime tab. Each one
				    		// inflates goodie_package and fills it from the item map, so
				    		// CategoryId, InternalRequest and Button must be present, plus Title
				    		// and Description for the first package. A missing key stops the loop
				    		// in the catch.
				    		View v = View.inflate(getActivity(), R.layout.goodie_package, null);
				    		
				    		TextView txv_title = (TextView) v.findViewById(R.id.txv_title);
				    		TextView txv_description = (TextView) v.findViewById(R.id.txv_description);
				    		ImageView imv_icon = (ImageView) v.findViewById(R.id.imv_icon);
				    		TextView txv_purchasetype = (TextView) v.findViewById(R.id.txv_purchasetype);
				    		TextView txv_price = (TextView) v.findViewById(R.id.txv_price);
				    		FrameLayout flo_buy = (FrameLayout) v.findViewById(R.id.flo_buy);
				    		TextView txv_buy = (TextView) v.findViewById(R.id.txv_buy);
				    		
				    		// Prime rows hide the icon view, so no Picture is read or decoded for
				    		// them.
				    		imv_icon.setVisibility(View.GONE);
				    		imv_icon.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				    		
				    		// Only the first Prime package shows title and description
				    		if (!gotTheFirst)
				    		{	
				    			// gotTheFirst becomes true after the first prime package. With
				    			// three prime packages, only the first shows title and
				    			// description, and the other two show just purchase type, price
				    			// and button.
				    			txv_title.setText(goodie.get("Title").toString());
				    			txv_description.setText(goodie.get("Description").toString());
				    			gotTheFirst=true;
				    		} else
				    		{	
				    			txv_title.setVisibility(View.GONE);
				    			txv_description.setVisibility(View.GONE);				    			
				    		}
				    		
				    		// Internal items show the store_for_free text. External ones need a
				    		// PurchaseManager to show a price; without one the price stays empty,
				    		// the purchase type is not set and no storetype is recorded.
				    		if (goodie.get("InternalRequest").toString().equals("Y"))
				    		{
				    			txv_price.setText((getActivity().getResources().getString(R.string.store_for_free)));
				    		}
				    		else
				    		{
				    			// With a PurchaseManager, the store details looked up by
				    			// RequestCode supply the price text and a type stored in the item
				    			// map as storetype, which buyButtonListener passes to Purchase.
				    			// The map is the same object held in _Goodies, so later clicks and
				    			// other loaders see that change.
				    			if(CommonBase.PurchaseManager==null)
				    	    	{
				    	    		// Does nothing
				    	    		txv_price.setText("");
				    	    	}
				    	    	else
				    	    	{
				    	    		// Fetch the information of the item
				    	    		HashMap<String,String> skuDetails = CommonBase.PurchaseManager.GetSKUDetails(goodie.get("RequestCode").toString());
				    	    		
				    	    		// Add type
				    	    		goodie.put("storetype",skuDetails.get("type"));
				    	    		
				    	    		// Set the texts
				    	    		txv_purchasetype.setText(goodie.get("AdditionalInfo").toString());
				    				txv_price.setText(skuDetails.get("price"));
				    	    	}
				    		}
				    		
				    		txv_buy.setText(goodie.get("Button").toString());
				    		
				    		// Attach
				    		flo_buy.setTag(goodie);
				    		// The item map becomes the button's tag, which is how
				    		// buyButtonListener learns which item was tapped.
				    		flo_buy.setOnClickListener(buyButtonListener);
				    		
				    		// Add to pageview
				    		llo_goodies_prime.addView(v);
				    	}			    				    	
			    	}
			    	
			    	// The restore button is added only when a PurchaseManager exists. It is
			    	// appended after the item rows, and the stamps and channels loaders add their
			    	// own copy at the bottom of their tabs.
			    	if (CommonBase.PurchaseManager!=null)
					{
						FrameLayout flo_restore = new FrameLayout(_View.getContext());
						
						// LayoutParams
						LinearLayout.LayoutParams llp_buy=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						// Margins and padding here are plain pixel numbers, not passed through
						// DisplayPixel as the header margin is.
						llp_buy.setMargins(10, 10, 10, 10);
						flo_restore.setLayoutParams(llp_buy);				
						flo_restore.setPadding(5, 5, 5, 5);
						flo_restore.setBackgroundResource(R.drawable.button_default);
						flo_restore.setTag("restore");
						flo_restore.setOnClickListener(new View.OnClickListener()
						{						
							@Override
							public void onClick(View view)
							{						
								try
								{
									// StartUpCheck is cleared before RestorePurchases, so
									// onPurchaseRestored shows its success dialog for this restore
									// and every later one, until onCreateView sets the flag true
									// again.
									StartUpCheck=false;
									((SlidingWrapper)getActivity()).ShowProgressBar();
									
									CommonBase.PurchaseManager.RestorePurchases();
								}
								catch(Exception e)
								{
									CommonBase.DebugLog("Goodies",e);
								}
							}
						});
						
						// Text
						TextView txv_buy = new TTFTextView(_View.getContext());
						txv_buy.setTextColor(Color.parseColor("#ffffff"));
						txv_buy.setText(getActivity().getResources().getString(R.string.store_restore));
						txv_buy.setTextSize(16);
						txv_buy.setTypeface(null, Typeface.BOLD);
						txv_buy.setGravity(Gravity.CENTER);
						
						flo_restore.addView(txv_buy);
						
						llo_goodies_prime.addView(flo_restore);
					}
				}					
			}
			catch (Exception e)
			{
				// Anything thrown while building rows is logged, and rows already added stay in
				// the layout. The progress bar is still hidden below because that call lies
				// outside the try.
				CommonBase.DebugLog("Goodies",e);
			}
			
			// Hide
			if (getActivity()!=null && getActivity().getClass()==SlidingWrapper.class)
				((SlidingWrapper)getActivity()).HideProgressBar();
		}
	}	

	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	// + AsyncGoodiesStampsLoader - Threadmanagement to Stampgoodies
	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	@SuppressWarnings("deprecation")
	public class AsyncGoodiesStampsLoader extends AsyncTask<Object, Void, Object>
	{
		// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
		// + doInBackground
		// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++		
		@Override
		protected Object doInBackground(Object... args)
		{
			try
			{
				if (_Goodies==null)
					_Goodies = NearoxApi.GetGoodies();

				return true;
			}
			catch (Exception e)
			{
				CommonBase.DebugLog("Goodies",e);
			}
			
			return false;
		}
		
		// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
		// + onPreExecute
		// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++	
		@Override
		protected void onPreExecute()
		{			
			if (getActivity()!=null && getActivity().getClass()==SlidingWrapper.class)
				((SlidingWrapper)getActivity()).ShowProgressBar();
		}
		
		// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
		// + onPostExecute
		// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Object val)
		{
			// Follows the prime loader's flow, but every stamp row shows its own title and
			// description and an icon decoded from its Picture.
			try
			{
				// Hide the loading-message
				if (getActivity()!=null && getActivity().getClass()==SlidingWrapper.class)
					((SlidingWrapper)getActivity()).HideProgressBar();
					
				// Result?
				if ((Boolean)val || _Goodies!=null)
				{ 		
					// Vars
					HashMap<String,Object> goodie;
					
					String CategoryId;
					
					// Get controls
			    	LinearLayout llo_goodies_stamps=(LinearLayout)_View.findViewById(R.id.llo_goodies_stamps);
			    	
			    	// Visual on the top
			    	LinearLayout.LayoutParams llp_imv_headerimage = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					llp_imv_headerimage.bottomMargin=CommonBase.DisplayPixel(10);
					llp_imv_headerimage.gravity=Gravity.TOP;
					
					ImageView imv_headerimage = new ImageView(_View.getContext());
					imv_headerimage.setImageResource(R.drawable.goodie_stamps_visual);
					imv_headerimage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					imv_headerimage.setLayoutParams(llp_imv_headerimage);
					imv_headerimage.setAdjustViewBounds(true);
					
					llo_goodies_stamps.addView(imv_headerimage);
			    	
			    	// Add the goodies
			    	for (Object o : _Goodies)
			    	{
			    		// Cast
			    		goodie=(HashMap<String, Object>)o;	
			    		
			    		// Get the category
				    	CategoryId=goodie.get("CategoryId").toString();
				    	
				    	// Stamps?
				    	if (CategoryId.equals("5002"))
				    	{					    		
				    		// Only rows with CategoryId 5002 reach the stamps tab. Besides the
				    		// keys the prime rows use, each needs a Picture value, which is
				    		// Base64-decoded into the icon bitmap.
				    		View v = View.inflate(getActivity(), R.layout.goodie_package, null);
				    		
				    		TextView txv_title = (TextView) v.findViewById(R.id.txv_title);
				    		TextView txv_description = (TextView) v.findViewById(R.id.txv_description);
				    		ImageView imv_icon = (ImageView) v.findViewById(R.id.imv_icon);
				    		TextView txv_purchasetype = (TextView) v.findViewById(R.id.txv_purchasetype);
				    		TextView txv_price = (TextView) v.findViewById(R.id.txv_price);
				    		FrameLayout flo_buy = (FrameLayout) v.findViewById(R.id.flo_buy);
				    		TextView txv_buy = (TextView) v.findViewById(R.id.txv_buy);
				    		
				    		txv_title.setText(goodie.get("Title").toString());
				    		txv_description.setText(goodie.get("Description").toString());
				    		
				    		if (goodie.get("InternalRequest").toString().equals("Y"))
				    		{
				    			txv_price.setText((getActivity().getResources().getString(R.string.store_for_free)));
				    		}
				    		else
				    		{
				    			if(CommonBase.PurchaseManager==null)
				    	    	{
				    	    		// Does nothing
				    	    		txv_price.setText("");
				    	    	}
				    	    	else
				    	    	{
				    	    		// Fetch the information of the item
				    	    		HashMap<String,String> skuDetails = CommonBase.PurchaseManager.GetSKUDetails(goodie.get("RequestCode").toString());
				    	    		
				    	    		// Add type
				    	    		goodie.put("storetype",skuDetails.get("type"));
				    	    		
				    	    		// Set the texts
				    	    		txv_purchasetype.setText(goodie.get("AdditionalInfo").toString());
				    				txv_price.setText(skuDetails.get("price"));
				    	    	}
				    		}
				    		
				    		txv_buy.setText(goodie.get("Button").toString());
				    		
				    		// Icon
				    		byte[] decodedString = Base64.decode(goodie.get("Picture").toString(), Base64.DEFAULT);
							// decodeByteArray returns null for bytes that are not an image, which
							// leaves the icon empty. An invalid Base64 string makes Base64.decode
							// throw an IllegalArgumentException, ending the loop in the catch with
							// only earlier rows shown.
							imv_icon.setImageBitmap(BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length));
							// CENTER_CROP fills the icon's full width and crops what overflows,
							// unlike the header's CENTER_INSIDE.
							imv_icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
							imv_icon.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				    		
				    		// Attach
				    		flo_buy.setTag(goodie);
				    		flo_buy.setOnClickListener(buyButtonListener);
				    		
				    		// Add the goodie
				    		llo_goodies_stamps.addView(v);
				    	}			    				    	
			    	}
			    	
			    	// Available Restore?
			    	if (CommonBase.PurchaseManager!=null)
					{
						FrameLayout flo_restore = new FrameLayout(_View.getContext());
						
						// LayoutParams
						LinearLayout.LayoutParams llp_buy=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						llp_buy.setMargins(10, 10, 10, 10);
						flo_restore.setLayoutParams(llp_buy);				
						flo_restore.setPadding(5, 5, 5, 5);
						flo_restore.setBackgroundResource(R.drawable.button_default);
						flo_restore.setTag("restore");
						flo_restore.setOnClickListener(new View.OnClickListener()
						{						
							@Override
							public void onClick(View view)
							{						
								try
								{
									StartUpCheck=false;
									
									// Only the stamps restore button logs its click before the
									// restore starts; otherwise it behaves like the prime and
									// channels buttons.
									CommonBase.DebugLog("Goodies","Restore clicked on Stamps");
									
									((SlidingWrapper)getActivity()).ShowProgressBar();
									
									CommonBase.PurchaseManager.RestorePurchases();
								}
								catch(Exception e)
								{
									CommonBase.DebugLog("Goodies",e);
								}
							}
						});
						
						// Text
						TextView txv_buy = new TTFTextView(_View.getContext());
						txv_buy.setTextColor(Color.parseColor("#ffffff"));
						txv_buy.setText(getActivity().getResources().getString(R.string.store_restore));
						txv_buy.setTextSize(16);
						txv_buy.setTypeface(null, Typeface.BOLD);
						txv_buy.setGravity(Gravity.CENTER);
						
						flo_restore.addView(txv_buy);						
						llo_goodies_stamps.addView(flo_restore);
					}
				}					
			}
			catch (Exception e)
			{
				CommonBase.DebugLog("Goodies",e);
			}
			
			// Hide
			if (getActivity()!=null && getActivity().getClass()==SlidingWrapper.class)
				((SlidingWrapper)getActivity()).HideProgressBar();
		}
	}	
	
	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	// + AsyncGoodiesChannelsLoader - Threadmanagement to Channelgoodies
	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	public class AsyncGoodiesChannelsLoader extends AsyncTask<Object, Void, Object>
	{		
		// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
		// + doInBackground
		// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++		
		@Override
		protected Object doInBackground(Object... args)
		{
			try
			{
				// The three category loaders share this fetch-if-null step. Once one of them has
				// stored a list, later fetch-if-null checks reuse it instead of fetching again.
				if (_Goodies==null)
					_Goodies = NearoxApi.GetGoodies();

				return true;
			}
			catch (Exception e)
			{
				CommonBase.DebugLog("Goodies",e);
			}
			
			return false;
		}
		
		// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
		// + onPreExecute
		// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++	
		@Override
		protected void onPreExecute()
		{			
			if (getActivity()!=null && getActivity().getClass()==SlidingWrapper.class)
				((SlidingWrapper)getActivity()).ShowProgressBar();
		}
		
		// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
		// + onPostExecute
		// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Object val)
		{
			try
			{
				// Hide the loading-message
				if (getActivity()!=null && getActivity().getClass()==SlidingWrapper.class)
					((SlidingWrapper)getActivity()).HideProgressBar();
					
				// Result?
				if ((Boolean)val || _Goodies!=null)
				{ 		
					// Vars
					HashMap<String,Object> goodie;
					
					String CategoryId;
					
					// Get controls
					LinearLayout llo_goodies_channels=(LinearLayout)_View.findViewById(R.id.llo_goodies_channels);
					
					// Visual on the top
			    	LinearLayout.LayoutParams llp_imv_headerimage = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					llp_imv_headerimage.bottomMargin=CommonBase.DisplayPixel(10);
					llp_imv_headerimage.gravity=Gravity.TOP;
					
					ImageView imv_headerimage = new ImageView(_View.getContext());
					imv_headerimage.setImageResource(R.drawable.goodie_channel_visual);
					imv_headerimage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					imv_headerimage.setLayoutParams(llp_imv_headerimage);
					imv_headerimage.setAdjustViewBounds(true);
					
					llo_goodies_channels.addView(imv_headerimage);
					
					// Add the goodies
					for (Object o : _Goodies)
					{
						// Cast
						goodie=(HashMap<String, Object>)o;
						
						// Get the category
						CategoryId=goodie.get("CategoryId").toString();
						
						// Channel?
						if (CategoryId.equals("5003"))
						{
							// Only rows with CategoryId 5003 reach the channels tab. These rows
							// are built even when the channels tab is hidden outside the Nearox
							// environment.
							View v = View.inflate(getActivity(), R.layout.goodie_package, null);
							
							TextView txv_title = (TextView) v.findViewById(R.id.txv_title);
							TextView txv_description = (TextView) v.findViewById(R.id.txv_description);
							ImageView imv_icon = (ImageView) v.findViewById(R.id.imv_icon);
							TextView txv_purchasetype = (TextView) v.findViewById(R.id.txv_purchasetype);
							TextView txv_price = (TextView) v.findViewById(R.id.txv_price);
							FrameLayout flo_buy = (FrameLayout) v.findViewById(R.id.flo_buy);
							TextView txv_buy = (TextView) v.findViewById(R.id.txv_buy);
							
							// Channel rows hide the whole flo_icon container. The Picture is still
							// decoded below, so a missing or invalid Picture ends the loop just as
							// it does for stamps.
							FrameLayout flo_icon = (FrameLayout) v.findViewById(R.id.flo_icon);
							flo_icon.setVisibility(View.GONE);
							
							txv_title.setText(goodie.get("Title").toString());
							txv_description.setText(goodie.get("Description").toString());
							
							if (goodie.get("InternalRequest").toString().equals("Y"))
							{
								txv_price.setText((getActivity().getResources().getString(R.string.store_for_free)));
							}
							else
							{
								if(CommonBase.PurchaseManager==null)
								{
									// Does nothing
									txv_price.setText("");
								}
								else
								{
									// Fetch the information of the item
									HashMap<String,String> skuDetails = CommonBase.PurchaseManager.GetSKUDetails(goodie.get("RequestCode").toString());
									
									// Add type
									goodie.put("storetype",skuDetails.get("type"));
									
									// Set the texts
									txv_purchasetype.setText(goodie.get("AdditionalInfo").toString());
									txv_price.setText(skuDetails.get("price"));
								}
							}
							
							txv_buy.setText(goodie.get("Button").toString());
							
							// Icon
							byte[] decodedString = Base64.decode(goodie.get("Picture").toString(), Base64.DEFAULT);
							imv_icon.setImageBitmap(BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length));
							imv_icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
							// The icon is set GONE even after its bitmap is set, matching the
							// hidden flo_icon container.
							imv_icon.setVisibility(View.GONE);
							imv_icon.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
							
							flo_buy.setTag(goodie);
							flo_buy.setOnClickListener(buyButtonListener);
							
							// Add to pageview
							llo_goodies_channels.addView(v);
						}
					}
					
					// Available Restore?
					if (CommonBase.PurchaseManager!=null)
					{
						// Restore button for the channels tab, built the same way as the prime
						// one, including the raw pixel margins.
						FrameLayout flo_restore = new FrameLayout(_View.getContext());
						
						// LayoutParams
						LinearLayout.LayoutParams llp_buy=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						llp_buy.setMargins(10, 10, 10, 10);
						flo_restore.setLayoutParams(llp_buy);				
						flo_restore.setPadding(5, 5, 5, 5);
						flo_restore.setBackgroundResource(R.drawable.button_default);
						flo_restore.setTag("restore");
						flo_restore.setOnClickListener(new View.OnClickListener()
						{						
							@Override
							public void onClick(View view)
							{						
								try
								{
									StartUpCheck=false;
									((SlidingWrapper)getActivity()).ShowProgressBar();
									
									CommonBase.PurchaseManager.RestorePurchases();
								}
								catch(Exception e)
								{
									CommonBase.DebugLog("Goodies",e);
								}
							}
						});
						
						// Text
						TextView txv_buy = new TTFTextView(_View.getContext());
						txv_buy.setTextColor(Color.parseColor("#ffffff"));
						txv_buy.setText(getActivity().getResources().getString(R.string.store_restore));
						txv_buy.setTextSize(16);
						txv_buy.setTypeface(null, Typeface.BOLD);
						txv_buy.setGravity(Gravity.CENTER);
						
						flo_restore.addView(txv_buy);						
						llo_goodies_channels.addView(flo_restore);
					}
				}					
			}
			catch (Exception e)
			{
				CommonBase.DebugLog("Goodies",e);
			}
			
			// Hide
			if (getActivity()!=null && getActivity().getClass()==SlidingWrapper.class)
				((SlidingWrapper)getActivity()).HideProgressBar();
		}
	}	
	
	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	// + AsyncRequestFeature
	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	public class AsyncRequestFeature extends AsyncTask<Object, Void, Object>
	{
		// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
		// + doInBackground
		// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++		
		@Override
		protected Object doInBackground(Object... args)
		{
			try
			{
				// args[0] is the feature name. Without one the task returns null, and
				// onPostExecute hides the progress bar and shows no dialog.
				if (args!=null && args[0]!=null)
				{
					NearoxApi.FeatureRequest(args[0].toString());
					
					// The request is sent first and then a one-second pause runs before SyncStamps
					// refreshes CommonBase.Stamps. Moving the resync above FeatureRequest would
					// read the stamps before the request had been made.
					Thread.sleep(1000);
					
					// Resync the Cache
					CommonBase.Stamps=CommonBase.CurrentCache.SyncStamps();					
					
					// Returning the feature name is what onPostExecute switches on. Any exception
					// from the request, the pause or the resync returns null and suppresses the
					// dialog.
					return args[0];
				}
			}
			catch (Exception e)
			{
				CommonBase.DebugLog("Goodies",e);
			}
			
			return null;
		}
		
		// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
		// + onPreExecute
		// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++	
		@Override
		protected void onPreExecute()
		{			
			if (getActivity()!=null && getActivity().getClass()==SlidingWrapper.class)
				((SlidingWrapper)getActivity()).ShowProgressBar();
		}
		
		// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
		// + onPostExecute
		// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
		@Override
		protected void onPostExecute(Object val)
		{
			try
			{
				// Hide
				if (getActivity()!=null && getActivity().getClass()==SlidingWrapper.class)
					((SlidingWrapper)getActivity()).HideProgressBar();
				
				// Result?
				if (val!=null)
				{
					// Check the result
					String requestResult = val.toString();
					// Each known name (apprating, like, invitation) builds a congratulations
					// dialog with its own bonus text and OKAY and RATE buttons, the third
					// SetButtons argument being null. Any other string shows nothing.
					CommonDialog dialog;
					
					// Congratulations
					if (requestResult.equals("apprating"))
					{
						dialog = new CommonDialog(Goodies.this.getActivity(), 
	                				  Goodies.this.getActivity().getResources().getString(R.string.upgrade_congratulations),
									  Goodies.this.getActivity().getResources().getString(R.string.bonus_feature_interests));

						dialog.SetButtons(new CommonDialogButton(Goodies.this.getActivity(), 
				 				  				 DialogButton.OKAY, 
				 				  				 DialogButtonPosition.CENTER), 
							  	  new CommonDialogButton(Goodies.this.getActivity(), 
				 				  				 DialogButton.RATE, 
				 				  				 DialogButtonPosition.CENTER),
				 				  				 null); 
						   
						// Listen to be able to start other actions
						dialog.setOnButtonListener(new CommonDialog.ButtonListener()
						{
				 		   // Both buttons dismiss the dialog. RATE also opens R.string.marketlink
				 		   // with ACTION_VIEW, leaving the system to pick the app that handles
				 		   // that URI.
				 		   @Override
				 		   public void onClicked(Dialog dialog, CommonDialogButton button)
				 		   {
				 		   	  // Dismiss the dialog
				 			  dialog.dismiss();
				 			   
				 			  // According to the button...
				 			  if (button.Type==DialogButton.RATE)
				 			  {
				 				  // Intent
								  Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(Goodies.this.getActivity().getResources().getString(R.string.marketlink)));
					    		  Goodies.this.getActivity().startActivity(i);
				 			  }
				 		   }
						}); 
						
						dialog.Show();
					}
					else if (requestResult.equals("like"))
					{
						// Same dialog and buttons as the apprating case, with the
						// bonus_feature_like text instead.
						dialog = new CommonDialog(Goodies.this.getActivity(), 
			       				  Goodies.this.getActivity().getResources().getString(R.string.upgrade_congratulations),
			       				  Goodies.this.getActivity().getResources().getString(R.string.bonus_feature_like));

						dialog.SetButtons(new CommonDialogButton(Goodies.this.getActivity(), 
				 				  				 DialogButton.OKAY, 
				 				  				 DialogButtonPosition.CENTER), 
							  	  new CommonDialogButton(Goodies.this.getActivity(), 
				 				  				 DialogButton.RATE, 
				 				  				 DialogButtonPosition.CENTER),
				 				  				 null); 
						   
						// Listen to be able to start other actions
						dialog.setOnButtonListener(new CommonDialog.ButtonListener()
						{
				 		   @Override
				 		   public void onClicked(Dialog dialog, CommonDialogButton button)
				 		   {
				 		   	  // Dismiss the dialog
				 			  dialog.dismiss();
				 			   
				 			  // According to the button...
				 			  if (button.Type==DialogButton.RATE)
				 			  {
				 				  // Intent
								  Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(Goodies.this.getActivity().getResources().getString(R.string.marketlink)));
					    		  Goodies.this.getActivity().startActivity(i);
				 			  }
				 		   }
						}); 
						
						dialog.Show();
					}
					else if (requestResult.equals("invitation"))
					{
						// Same again with the bonus_feature_invitation text. It is reached by the
						// invitation request that onActivityResult sends and by the one started
						// from the like branch of buyButtonListener.
						dialog = new CommonDialog(Goodies.this.getActivity(), 
			       				  		  Goodies.this.getActivity().getResources().getString(R.string.upgrade_congratulations),
										  Goodies.this.getActivity().getResources().getString(R.string.bonus_feature_invitation));

						dialog.SetButtons(new CommonDialogButton(Goodies.this.getActivity(), 
				 				  				 DialogButton.OKAY, 
				 				  				 DialogButtonPosition.CENTER), 
							  	  new CommonDialogButton(Goodies.this.getActivity(), 
				 				  				 DialogButton.RATE, 
				 				  				 DialogButtonPosition.CENTER),
				 				  				 null); 
						   
						// Listen to be able to start other actions
						dialog.setOnButtonListener(new CommonDialog.ButtonListener()
						{
				 		   @Override
				 		   public void onClicked(Dialog dialog, CommonDialogButton button)
				 		   {
				 		   	  // Dismiss the dialog
				 			  dialog.dismiss();
				 			   
				 			  // According to the button...
				 			  if (button.Type==DialogButton.RATE)
				 			  {
				 				  // Intent
								  Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(Goodies.this.getActivity().getResources().getString(R.string.marketlink)));
					    		  Goodies.this.getActivity().startActivity(i);
				 			  }
				 		   }
						}); 
						
						dialog.Show();
					}
				}
			}
			catch (Exception e)
			{
				// Exceptions here, for example when getActivity returns null after the fragment is
				// detached, are logged and no dialog appears.
				CommonBase.DebugLog("Goodies",e);
			}
		}
	}
}
