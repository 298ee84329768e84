/*
 * Hosts the app's screens as support fragments inside a sliding-menu activity, with a main menu on
 * the left and a chat menu on the right, and rebuilds a custom action bar for whichever screen is
 * shown. LoadContent is the central navigation path. It hides the attached fragments and keeps
 * only the target, the previous screen and "PublicWall" in _Fragments. It then reuses or creates
 * the target, passes it arguments through NotifyMe, and 500 ms later applies its ActionBarSettings
 * and calls Show. FinishControl goes back to _PreviousFragment and hands over any result stored by
 * SetControlResult. While the activity is resumed, a broadcast receiver routes service
 * notifications to visible fragments, and a handler refreshes the chat badge every 3 seconds until
 * onDestroy.
 */
package com.fenvebex.slider;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.animation.ObjectAnimator;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.google.analytics.tracking.android.EasyTracker;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.fenvebex.activities.Register;
import com.fenvebex.activities.RegisterConfirm;
import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.CommonBase.OnConnectionStateChangedListener;
import com.fenvebex.common.ParamizedRunnable;
import com.fenvebex.common.FenvebexMessage;
import com.fenvebex.controls.CommonDialog;
import com.fenvebex.controls.CommonDialog.ButtonListener;
import com.fenvebex.controls.CommonDialogButton;
import com.fenvebex.controls.CommonDialogButton.DialogButton;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.fragments.Chat;
import com.fenvebex.fragments.PublicWall;
import com.fenvebex.fragments.RadioPlayer;
import com.fenvebex.fragments.FenvebexFragments;
import com.fenvebex.service.AppService;
import com.fenvebex.views.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class SlidingWrapper extends SlidingFragmentActivity
{
	/**
	 * Fragments attached to content_frame, keyed by the name given to LoadContent. The map is
	 * created on the first LoadContent call, so it is null before then; the same name is also used
	 * as the fragment tag.
	 */
	protected HashMap<String, Fragment> _Fragments;
	/**
	 * Left and right menu fragments; the code elsewhere casts them to MainMenuFragment and
	 * ChatMenuFragment, so they must be those types.
	 */
	protected ListFragment _leftMenuFrag;
	protected ListFragment _rightMenuFrag;
	/**
	 * Full-screen progress overlay looked up in onCreate; every LoadContent call hides it.
	 */
	protected FrameLayout _progress;
	
	protected ProgressBar _ActionBarProgressBar = null;
	/**
	 * Refresh image at the start of the right action-bar row. LoadActionBarSettings discards and
	 * recreates it on every call, and the progress methods spin it.
	 */
	protected ImageView _ActionBarProgressImage = null;
	protected RotateAnimation _ActionBarProgressImageAnimation = null;
	/**
	 * True while the current action bar has a REFRESH button; HideActionBarProgressBar then leaves
	 * the image visible as a button instead of hiding it.
	 */
	protected boolean _ActionBarProgressButton = false;
	protected String _CurrentFragment = null;
	protected String _PreviousFragment = null;
	/**
	 * Request code of the control now shown. LoadContent sets it and clears the two result fields
	 * below. SetControlResult fills them only while this is non-null, and FinishControl hands them
	 * to the previous screen.
	 */
	protected Integer _CurrentRequestCode = null;
	protected Integer _CurrentResultCode = null;
	protected Intent _CurrentResultData = null;
	/**
	 * Settings last applied to the action bar. The click handlers read their listeners from this
	 * field when clicked, not from the settings that built them.
	 */
	protected ActionBarSettings _CurrentActionBarSettings = null;
	protected ObjectAnimator _ActionBarProgressAnimation = null;
	protected boolean _BlockResume = false;
	/**
	 * Forwards Facebook session status changes to onSessionStateChange; onCreate passes it to the
	 * UiLifecycleHelper.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
	    @Override
	    public void call(Session session, 
	            SessionState state, Exception exception) {
	        onSessionStateChange(session, state, exception);
	    }
	};
	
	@Override
	public void onLowMemory(){
		// Free and maximal memory come from CommonBase; the restart hint is shown only when the
		// reported free amount is below 1 in whatever unit AppFreeMemory uses.
		CommonBase.DebugLog("SlidingWrapper", "### LOW MEMORY (Free: "+CommonBase.AppFreeMemory()+" Total: "+CommonBase.AppMaximalMemory()+") ###");
		if(CommonBase.AppFreeMemory()<1) Toast.makeText(this, getResources().getString(R.string.low_memory_restart),Toast.LENGTH_LONG).show();
	}

	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
		if (!state.isOpened()) state.isClosed();
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		
		// An intent with a "CONTROL" extra navigates to the fragment it names. Every extra,
		// including CONTROL itself, becomes an argument. Extras are read as strings, except a key
		// equal to "PROFILE" in any letter case, which is read as a Bundle.
		if(intent.hasExtra("CONTROL")){
			HashMap<String,Object> arguments = new HashMap<String,Object>();
			for(String key : intent.getExtras().keySet()){
				if(!key.toUpperCase().equals("PROFILE")) arguments.put(key, intent.getStringExtra(key));
				else arguments.put(key, intent.getBundleExtra(key));
			}
			LoadContent(intent.getStringExtra("CONTROL"),arguments);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Dispatch order matters. When the in-app billing helper exists and accepts the result,
		// nobody else sees it. Otherwise the current fragment, the Facebook helper and super all
		// get it. Without a billing helper, the Facebook helper is called before the fragment.
		// Exceptions are only logged.
		try
		{
			if(CommonBase.IABHelper != null){
				if(!CommonBase.IABHelper.handleActivityResult(requestCode, resultCode, data)){
					if (this._Fragments.containsKey(_CurrentFragment)) this._Fragments.get(_CurrentFragment).onActivityResult(requestCode, resultCode, data);
					if (CommonBase.FacebookUiHelper != null)
					{
						CommonBase.FacebookUiHelper.onActivityResult(requestCode, resultCode, data);
					}
					super.onActivityResult(requestCode, resultCode, data);
				}
			}
			else{
				if (CommonBase.FacebookUiHelper != null)
				{
					CommonBase.FacebookUiHelper.onActivityResult(requestCode, resultCode, data);
				}
				if (this._Fragments.containsKey(_CurrentFragment)) this._Fragments.get(_CurrentFragment).onActivityResult(requestCode, resultCode, data);
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
		catch (Exception e)
		{
			CommonBase.DebugLog("SlidingWrapper", e);
		}
	}
	
	public void ShowMainMenu()
	{
		// toggle opens the left menu when closed and closes it when open, so calling this twice
		// returns to the content.
		toggle();
	}
	
	public void HideMainMenu()
	{
		// showContent closes whichever menu is open, so HideMainMenu and HideChatMenu behave the
		// same.
		getSlidingMenu().showContent();
	}
	
	public void ShowChatMenu()
	{
		getSlidingMenu().showSecondaryMenu();
	}
	
	public void HideChatMenu()
	{
		getSlidingMenu().showContent();
	}
	
	public void DisableSlide()
	{
		// With TOUCHMODE_NONE, swipes on the content no longer open either menu. LoadContent
		// disables sliding for "Channels" and "MyProfileImagesGrid" and re-enables it for every
		// other screen.
		getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
	}
	
	public void EnableSlide()
	{
		getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
	}
	
	public void SetTitle(String title)
	{
		try
		{
			CommonBase.DebugLog("SlidingWrapper", "### TITLE: "+title);
			TextView txv_actionbartitle = (TextView) findViewById(R.id.txv_actionbartitle);
			// The title view may be absent from the current custom action bar, so it is
			// null-checked. A null or empty title hides the view.
			if (txv_actionbartitle != null) 
			{
				if (title == null || title.equals(""))
				{
					txv_actionbartitle.setText(title);
					txv_actionbartitle.setVisibility(View.GONE);
				}
				else
				{
					txv_actionbartitle.setText(title);
					txv_actionbartitle.setVisibility(View.VISIBLE);
				}
			}
		}
		catch (Exception e)
		{
			CommonBase.DebugLog("SlidingWrapper", e);
		}
	}
	
	public void SetSubTitle(String title)
	{
		try
		{
			// Unlike SetTitle, there is no null check here: a missing subtitle view throws, and
			// the exception is only logged.
			TextView txv_actionbarsubtitle = (TextView) findViewById(R.id.txv_actionbarsubtitle);
			if (title == null || title.equals(""))
			{
				txv_actionbarsubtitle.setVisibility(View.GONE);
				txv_actionbarsubtitle.setText("");
			}
			else
			{
				txv_actionbarsubtitle.setVisibility(View.VISIBLE);
				txv_actionbarsubtitle.setText(title);
			}
		}
		catch (Exception e)
		{
			CommonBase.DebugLog("SlidingWrapper", e);
		}
	}
	
	public void SetControlResult(int resultCode, Intent data)
	{
		// A result is recorded only when the current control was opened with a request code;
		// otherwise the call is ignored. The next LoadContent clears whatever was stored.
		if(_CurrentRequestCode != null){
			_CurrentResultCode = resultCode;
			_CurrentResultData = data;
		}
	}
	
	public void FinishControl()
	{
		try
		{
			// Does nothing when there is no previous screen, for example on the first fragment
			// loaded.
			if(_PreviousFragment != null){
				// These are copied first because LoadContent below resets the request and result
				// fields and moves _CurrentFragment into _PreviousFragment.
				String controlToFinish = _CurrentFragment;
				String controlToLoad = _PreviousFragment;
				Integer requestCode = _CurrentRequestCode;
				Integer resultCode = _CurrentResultCode;
				Intent resultData = _CurrentResultData;
				
				HideActionBarProgressBar();
				
				// Only an empty name can reach this check, because null was excluded above. It
				// falls back to the start screen: "PublicWall" when nearoxStartMode is "SOCIAL"
				// (the default), otherwise "CommunityUsers".
				if(controlToLoad == null || controlToLoad.equals("")){
					if(CommonBase.AppSettings.getString("nearoxStartMode", "SOCIAL").equals("SOCIAL")) controlToLoad = "PublicWall";
					else controlToLoad = "CommunityUsers";
				}
				
				// Leaving Chat when the previous screen was Goodies returns to the start screen
				// instead of Goodies.
				if(controlToLoad.equals("Goodies") && controlToFinish.equals("Chat")){
					if(CommonBase.AppSettings.getString("nearoxStartMode", "SOCIAL").equals("SOCIAL")) LoadContent("PublicWall", true, null);
					else LoadContent("CommunityUsers",true,null);
				}
				else{
					// back=true, so the grow-from-bottom animation is not played when going back.
					LoadContent(controlToLoad,true,null);
				}
				
				// LoadContent has just made controlToFinish the previous screen, so it kept that
				// fragment. The finished control is removed here from both the manager and the
				// map.
				if(_Fragments.containsKey(controlToFinish) && !controlToFinish.equals("Chat")){	//Do not destroy chat
					FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
					t.remove(_Fragments.get(controlToFinish));
					t.commit();
					_Fragments.remove(controlToFinish);
				}
				
				// Applies the returned screen's bar at once, ahead of the 500 ms delayed apply
				// that LoadContent schedules.
				LoadActionBarSettings(_Fragments.get(controlToLoad));
				// The stored result is delivered through the fragment's onActivityResult. Example:
				// a control opened with request code 5 that never called SetControlResult produces
				// onActivityResult(5, RESULT_OK, null).
				if(requestCode != null) _Fragments.get(controlToLoad).onActivityResult(requestCode, (resultCode != null) ? resultCode : Activity.RESULT_OK, resultData);
			}
		}
		catch (Exception e)
		{
			CommonBase.DebugLog("SlidingWrapper", e);
		}
	}
	
	public void NotifyFragment(String fragment,int event_id)
	{
		try
		{
			// Only fragments now in _Fragments receive the event, and the data bundle is always
			// null.
			if (this._Fragments.containsKey(fragment))
			{
				((BaseFragment)this._Fragments.get(fragment)).NotifyMe(event_id,null);
			}
		}
		catch (Exception e)
		{
			CommonBase.DebugLog("SlidingWrapper", e);
		}
	}
	
	public void LoadContent(final String fragment)
	{
		// Every overload ends in the five-argument LoadContent. The defaults are back=false,
		// noanimation=false and requestCode=null.
		LoadContent(fragment,null);
	}
	
	public void LoadContent(final String fragment, HashMap<String,Object> arguments)
	{
		LoadContent(fragment,false,false,arguments,null);
	}
	
	/**
	 * back=true skips the enter animation and marks the call as backward navigation, which also
	 * lets an existing "PublicWallComments" be reused.
	 */
	public void LoadContent(final String fragment, final boolean back, HashMap<String,Object> arguments)
	{
		LoadContent(fragment,back,false,arguments,null);
	}
	
	public void LoadContent(String fragment, HashMap<String,Object> arguments, Integer requestCode)
	{
		LoadContent(fragment,false,false,arguments,requestCode);
	}
	
	public void LoadContent(String fragment, boolean back, boolean noanimation, HashMap<String,Object> arguments, Integer requestCode)
	{
		try
		{
			HideProgressBar();
			HideActionBarProgressBar();
			
			// A new navigation always starts with no stored result, and the new request code
			// replaces any earlier one.
			_CurrentRequestCode = requestCode;
			_CurrentResultCode = null;
			_CurrentResultData = null;
			
			// Leaving the Chat screen refreshes the right-hand chat menu.
			if(_CurrentFragment != null && _CurrentFragment.equals("Chat")) ((ChatMenuFragment)_rightMenuFrag).Refresh();
			// The previous screen changes only on a real switch. Example: reloading "Events" while
			// on "Events" keeps the old previous screen, so FinishControl still goes back past it.
			if(_CurrentFragment != null && !_CurrentFragment.equals(fragment)) _PreviousFragment = _CurrentFragment;
			
			if (fragment.equals("Channels") || fragment.equals("MyProfileImagesGrid")) DisableSlide();
			else EnableSlide();
			
			// The community refresh is blocked for Chat and Conversations and unblocked for other
			// screens. CommunityUsers leaves the flag as it was.
			if(fragment.equals("Chat") || fragment.equals("Conversations")) CommonBase.BlockCommunityRefresh = true;
			else if(!fragment.equals("CommunityUsers")) CommonBase.BlockCommunityRefresh = false;
			
			// "Conversations" is not a content fragment. It only opens the right menu and leaves
			// the fragments, _CurrentFragment and the action bar untouched.
			if(fragment.equals("Conversations")){
				getSlidingMenu().showSecondaryMenu();
			}
			else{
				FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
	
				// The grow animation is used only for forward, animated navigation; 0 means no
				// exit animation.
				if (!noanimation && !back){
					t.setCustomAnimations(R.anim.grow_from_bottom, 0);
				}
				
				//Init fragments
				if (this._Fragments == null)
				{
					// On the first call on Android 4.0 and newer, a PublicWall instance is created
					// and attached. Because the hide loops below never remove "PublicWall", it
					// stays resident. On older versions the map starts empty.
					this._Fragments = new HashMap<String, Fragment>();
					
					//Initilize first fragment
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) this._Fragments.put("PublicWall", new PublicWall());
					
					//Add first fragment to viewport
					for (String key : this._Fragments.keySet())
					{
						t.add(R.id.content_frame, this._Fragments.get(key), key);
					}
				}
				
				Fragment fragmentToLoad = null;
				// Reuse branch: the target is already loaded. A forward load of
				// "PublicWallComments" is excluded and goes to the branch that rebuilds it, so it
				// always starts from a fresh instance.
				if (this._Fragments.containsKey(fragment) && !(fragment.equals("PublicWallComments") && !back))
				{
					//Hide all fragments
					ArrayList<String> key2remove = new ArrayList<String>();
					
					// Every fragment is hidden, and the previous screen also gets its Hide
					// callback. Anything other than the target, the previous screen and
					// "PublicWall" is removed.
					for (String key : this._Fragments.keySet())
					{
						t.hide(this._Fragments.get(key));
						if(key.equals(_PreviousFragment)) ((BaseFragment)this._Fragments.get(key)).Hide();
						if (!key.equals(fragment) && !key.equals(_PreviousFragment) && !key.equals("PublicWall")) 
						{
							t.remove(this._Fragments.get(key));
							key2remove.add(key);
						}
					}
					
					for (String key : key2remove)
					{
						this._Fragments.remove(key);
					}
	
					// An existing Chat is re-pointed when it has no profile yet or when arguments
					// name a different profileId. Non-null arguments for Chat must therefore
					// contain "profileId".
					if (fragment.equals("Chat") && (!this._Fragments.containsKey("Chat") || ((Chat)this._Fragments.get(fragment))._ProfileId == null  ||  (arguments != null && ! ((Chat)this._Fragments.get(fragment))._ProfileId.equals(arguments.get("profileId").toString())) ))
					{
						try
						{
							// The presence of DONTBLOCKCOMMUNITYREFRESH, whatever its value,
							// undoes the refresh block set above for Chat.
							if (arguments != null && arguments.containsKey("DONTBLOCKCOMMUNITYREFRESH"))
							{
								CommonBase.BlockCommunityRefresh = false;
							}
						}
						catch (Exception e)
						{
							CommonBase.DebugLog("SlidingWrapper", e);
						}
						
						((Chat)this._Fragments.get("Chat")).SetProfile(arguments);
					}
					else if (fragment.equals("RadioPlayer"))
					{
						// RadioPlayer is never reused: the old instance is removed and a new one
						// built from the current arguments, so fragmentToLoad below is the new
						// one.
						if (this._Fragments.containsKey("RadioPlayer")) t.remove(this._Fragments.get(fragment));
						this._Fragments.put("RadioPlayer", new RadioPlayer(arguments));
						t.add(R.id.content_frame, this._Fragments.get(fragment), fragment);
					}
					else if (fragment.equals("CommunityUsers") && arguments != null && arguments.containsKey("filter"))
					{
						// The list is reloaded (event 7) only when the filter differs from the
						// stored ACTIVE_PROXIMITY_FILTER or the UPDATED key is present. Example:
						// stored "online", filter "online", no UPDATED sends nothing. The new
						// filter is stored before the fragment is notified.
						if (!CommonBase.AppSettings.getString("ACTIVE_PROXIMITY_FILTER", CommonBase.DefaultProximityFilter).equals(arguments.get("filter").toString()) || arguments.containsKey("UPDATED")) 
		            	{
		            		//Reload list only if neccessary
		            		SharedPreferences.Editor editor = CommonBase.AppSettings.edit() ;
		                	editor.putString("ACTIVE_PROXIMITY_FILTER", arguments.get("filter").toString());
		                	editor.commit();
		                	
		                	Bundle data = new Bundle();
		    				data.putString("filter", arguments.get("filter").toString());
		    				((BaseFragment)this._Fragments.get("CommunityUsers")).NotifyMe(7, data);
		            	}
						
						// A REFERENCE argument is sent to CommunityUsers as event 8, with
						// CancelSearch added when given.
						if (arguments.containsKey("REFERENCE"))
						{
							Bundle data = new Bundle();
		    				data.putString("REFERENCE", arguments.get("REFERENCE").toString());
		    				if(arguments.containsKey("CancelSearch")) data.putString("CancelSearch", arguments.get("CancelSearch").toString());
		    				((BaseFragment)this._Fragments.get("CommunityUsers")).NotifyMe(8, data);
						}
					}
					else if (fragment.equals("CommunityUsers") && arguments != null)
					{
						if (arguments != null && arguments.containsKey("REFERENCE"))
						{
							Bundle data = new Bundle();
		    				data.putString("REFERENCE", arguments.get("REFERENCE").toString());
		    				if(arguments.containsKey("CancelSearch")) data.putString("CancelSearch", arguments.get("CancelSearch").toString());
		    				((BaseFragment)this._Fragments.get("CommunityUsers")).NotifyMe(8, data);
						}
					}
					else if (fragment.equals("Goodies") && arguments != null)
					{
						if (arguments != null)
						{
							Bundle data = new Bundle();
		    				// MODE defaults to "PRIME" when absent.
		    				data.putString("MODE", (arguments.containsKey("MODE")) ? arguments.get("MODE").toString() : "PRIME");
		    				((BaseFragment)this._Fragments.get("Goodies")).NotifyMe(8, data);
						}
					}
					else if (fragment.equals("MyProfilePositions") && arguments != null)
					{
						// The event ids differ per screen: MyProfilePositions and RankMe take
						// REFERENCE as event 1, Events and Locations as event 3, and
						// CommunityUsers as event 8.
						if (arguments != null && arguments.containsKey("REFERENCE"))
						{
							Bundle data = new Bundle();
							data.putString("REFERENCE", arguments.get("REFERENCE").toString());
							((BaseFragment)this._Fragments.get("MyProfilePositions")).NotifyMe(1, data);
						}
					}
					else if (fragment.equals("RankMe") && arguments != null)
					{
						if (arguments != null && arguments.containsKey("REFERENCE"))
						{
							Bundle data = new Bundle();
							data.putString("REFERENCE", arguments.get("REFERENCE").toString());
							((BaseFragment)this._Fragments.get("RankMe")).NotifyMe(1, data);
						}
					}
					else if (fragment.equals("Events"))
					{
						if (arguments != null && arguments.containsKey("REFERENCE"))
						{
							Bundle data = new Bundle();
							data.putString("REFERENCE", arguments.get("REFERENCE").toString());
							((BaseFragment)this._Fragments.get("Events")).NotifyMe(3, data);
						}
					}
					else if (fragment.equals("Locations") && arguments != null)
					{
						if (arguments.containsKey("REFERENCE"))
						{
							Bundle data = new Bundle();
							data.putString("REFERENCE", arguments.get("REFERENCE").toString());
							((BaseFragment)this._Fragments.get("Locations")).NotifyMe(3, data);
						}
					}
					else
					{
						// Generic screens get REFERENCE as ACTION_REFERENCE_UPDATE. Otherwise
						// every argument is sent as its toString text under ACTION_HANDLE_PARAMS,
						// so no argument value may be null.
						if(arguments != null && arguments.containsKey("REFERENCE")){
							fragmentToLoad = this._Fragments.get(fragment);
							if(fragmentToLoad != null){
								Bundle data = new Bundle();
			    				data.putString("REFERENCE", arguments.get("REFERENCE").toString());
			    				((BaseFragment)fragmentToLoad).NotifyMe(CommonBase.ACTION_REFERENCE_UPDATE, data);
							}
						}
						else if(arguments != null){
							Bundle data = new Bundle();
		    				for(String key : arguments.keySet())data.putString(key, arguments.get(key).toString());
		    				((BaseFragment)this._Fragments.get(fragment)).NotifyMe(CommonBase.ACTION_HANDLE_PARAMS, data);
						}
					}
					
					// Taken from the map after the branches above, so it refers to the newly built
					// instance in the RadioPlayer case.
					fragmentToLoad = this._Fragments.get(fragment);
				}
				else
				{
					//Hide all fragments
					ArrayList<String> key2remove = new ArrayList<String>();
					// New-instance branch: any old instance of the target is removed along with
					// everything except the previous screen and "PublicWall". Example: with
					// {PublicWall, Events, Chat}, previous "Events" and target "Locations", Chat
					// is removed while Events and PublicWall are hidden and kept.
					for (String key : this._Fragments.keySet())
					{
						t.hide(this._Fragments.get(key));
						if(key.equals(_PreviousFragment)) ((BaseFragment)this._Fragments.get(key)).Hide();
						if (key.equals(fragment) || (!key.equals(_PreviousFragment) && !key.equals("PublicWall"))) 
						{
							t.remove(this._Fragments.get(key));
							key2remove.add(key);
						}
					}
					for (String key : key2remove) this._Fragments.remove(key);
					
					//Add the fragment
					fragmentToLoad = FenvebexFragments.GetNewFragmentInstance(fragment, arguments);
					t.add(R.id.content_frame, fragmentToLoad, fragment);
					
					this._Fragments.put(fragment, fragmentToLoad);
					
					if (fragment.equals("CommunityUsers") && arguments != null)
					{
						if (arguments != null && arguments.containsKey("REFERENCE"))
						{
							Bundle data = new Bundle();
		    				data.putString("REFERENCE", arguments.get("REFERENCE").toString());
		    				((BaseFragment)this._Fragments.get("CommunityUsers")).NotifyMe(8, data);
						}
					}
					else if (fragment.equals("MyProfilePositions") && arguments != null)
					{
						if (arguments != null && arguments.containsKey("REFERENCE"))
						{
							Bundle data = new Bundle();
							data.putString("REFERENCE", arguments.get("REFERENCE").toString());
							((BaseFragment)this._Fragments.get("MyProfilePositions")).NotifyMe(1, data);
						}
					}
					else if (fragment.equals("RankMe") && arguments != null)
					{
						if (arguments != null && arguments.containsKey("REFERENCE"))
						{
							Bundle data = new Bundle();
							data.putString("REFERENCE", arguments.get("REFERENCE").toString());
							((BaseFragment)this._Fragments.get("RankMe")).NotifyMe(1, data);
						}
					}
					else
					{
						try
						{
							// As in the reuse branch, DONTBLOCKCOMMUNITYREFRESH lifts the refresh
							// block for a newly created Chat.
							if (fragment.equals("Chat") && arguments != null && arguments.containsKey("DONTBLOCKCOMMUNITYREFRESH"))
							{
								CommonBase.BlockCommunityRefresh = false;
							}
						}
						catch (Exception e)
						{
							CommonBase.DebugLog("SlidingWrapper", e);
						}
						
						if(arguments != null && arguments.containsKey("REFERENCE")){
							Bundle data = new Bundle();
		    				data.putString("REFERENCE", arguments.get("REFERENCE").toString());
		    				((BaseFragment)fragmentToLoad).NotifyMe(CommonBase.ACTION_REFERENCE_UPDATE, data);
						}
						else if(arguments != null){
							// In this path a "FenvebexMessage" argument is kept as a Serializable
							// object; every other argument is converted to a string.
							Bundle data = new Bundle();
		    				for(String key : arguments.keySet()){
		    					if(key.equals("FenvebexMessage")) data.putSerializable("FenvebexMessage", (FenvebexMessage)arguments.get("FenvebexMessage"));
		    					else data.putString(key,arguments.get(key).toString());
		    				}
		    				((BaseFragment)fragmentToLoad).NotifyMe(CommonBase.ACTION_HANDLE_PARAMS, data);
						}
					}
				}
				
				// commitAllowingStateLoss does not throw when navigation happens after
				// onSaveInstanceState, at the cost of that change possibly not being restored.
				t.show(fragmentToLoad);
				t.commitAllowingStateLoss();
				CommonBase.CurrentSlidingFragment = fragment;
				
				try
				{
					// The action bar and the Show callback are applied 500 ms later.
					// ParamizedRunnable carries the fragment as Argument, so the delayed call
					// targets the fragment loaded here even if another LoadContent runs first. The
					// Handler binds to the calling thread's looper.
					final Handler handler = new Handler();
					handler.postDelayed(new ParamizedRunnable(fragmentToLoad) {
	
						@Override
						public void run() {	try {
							LoadActionBarSettings((Fragment)Argument);
							((BaseFragment)Argument).Show();
						}	
						catch (Exception e){
							CommonBase.DebugLog("SlidingWrapper", e);
						}}
					}, 500);
				}
				catch (Exception e)
				{
					CommonBase.DebugLog("SlidingWrapper", e);
				}
				// _CurrentFragment is set only after the transaction, and showContent closes any
				// open menu over the new screen.
				_CurrentFragment = fragment;
				getSlidingMenu().showContent();
	        }
		}
		catch (Exception e)
		{
			CommonBase.DebugLog("SlidingWrapper", e);
		}
	}
	
	/**
	 * Prevents ShowActionBarProgressBar from restarting an animation that is already running;
	 * HideActionBarProgressBar and LoadActionBarSettings reset it.
	 */
	private boolean _ProgressVisible = false;
	Animation _RotateAnimation = null;
	public void ShowActionBarProgressBar()
	{
		try
		{
			if (!_ProgressVisible)
			{
				// The rotate animation resource is loaded once and cached. Only the animation
				// starts here; the image's visibility stays as LoadActionBarSettings left it.
				if(_RotateAnimation == null) _RotateAnimation = AnimationUtils.loadAnimation(SlidingWrapper.this, R.anim.rotate);
				if (_ActionBarProgressImage != null) _ActionBarProgressImage.startAnimation(_RotateAnimation);
				_ProgressVisible = true;
			}
		}
		catch (Exception e)
		{
			CommonBase.DebugLog("SlidingWrapper", e);			
		}
	}
	
	public void HideActionBarProgressBar()
	{
		try
		{
			if (_ActionBarProgressImage != null) _ActionBarProgressImage.clearAnimation();
			_ProgressVisible = false;
			// The image is hidden only when the current bar has no REFRESH button; otherwise it
			// stays as a static button.
			if (!_ActionBarProgressButton && _ActionBarProgressImage != null) _ActionBarProgressImage.setVisibility(View.GONE);
		}
		catch (Exception e)
		{
			CommonBase.DebugLog("SlidingWrapper", e);			
		}
	}
	
	public void ShowProgressBar()
	{
		try
		{
			if (_progress != null)
			{
				_progress.setVisibility(View.VISIBLE);
			}
		}
		catch (Exception e)
		{
			CommonBase.DebugLog("SlidingWrapper", e);			
		}
	}
	
	public void HideProgressBar()
	{
		try
		{
			HideProgressBar(null);
		}
		catch (Exception e)
		{
			CommonBase.DebugLog("SlidingWrapper", e);			
		}
	}
	
	public void HideProgressBar(String source)
	{
		try
		{
			// A null source always hides the overlay. A named source hides it only when it is the
			// current fragment, so a screen that is no longer current cannot hide the overlay.
			if (_progress != null && (source == null || source.equals(_CurrentFragment))){
				_progress.setVisibility(View.GONE);
			}
		}
		catch (Exception e)
		{
			CommonBase.DebugLog("SlidingWrapper", e);
		}
	}
	
	/**
	 * Created with the activity, so its callbacks run on the main thread.
	 */
	private final Handler refreshHandler = new Handler();
	private TextView _ChatButton = null;
	/**
	 * Reposts itself every 3000 ms outside the try, so the loop keeps running even after an
	 * exception. onCreate starts it once, and onDestroy removes it.
	 */
	private void doTheAutoRefreshActionBar() {
		refreshHandler.postDelayed(new Runnable(){
		     public void run() {
		    	 try {
		    		 // _ChatButton is replaced whenever a SLIDECHAT button is rebuilt, so the
		    		 // badge count always goes to the latest one.
		    		 if(_ChatButton != null) _ChatButton.setText(String.valueOf(CommonBase.NewMessageCount));
		    	 }
		         catch (Exception e)
		 		{
		         	CommonBase.DebugLog("Conversation", e);
		         }
		    	 doTheAutoRefreshActionBar();
		     }
		  }, 3000);
	}
	
	public void UpdateActionBar(ActionBarSettings settings)
	{
		// UpdateActionBar and SetActionBarSettings are public entry points to the same rebuild.
		LoadActionBarSettings(settings);
	}
	
	public void SetActionBarOnlineIcon(boolean visible,int res)
	{
		try
		{
			ImageView imv_online = (ImageView) findViewById(R.id.imv_online);
			imv_online.setVisibility((visible) ? View.VISIBLE : View.GONE);
			imv_online.setImageResource(res);
		}
		catch (Exception e)
		{
			CommonBase.DebugLog("SlidingWrapper", e);
		}
	}
	
	public void SetActionBarSettings(ActionBarSettings abs)
	{
		LoadActionBarSettings(abs);
	}
	
	private void LoadActionBarSettings(Fragment f)
	{
		// f must be a BaseFragment, since its settings come from GetActionBarSettings.
		final ActionBarSettings abs = ((BaseFragment)f).GetActionBarSettings();
		LoadActionBarSettings(abs);
	}
	
	private void LoadActionBarSettings(final ActionBarSettings abs)
	{
		try
		{
			Log.v("SlidingWrapper", "############## PROGRESS CREATE ###############");
			// The old refresh image is stopped and dropped here, so the null check below always
			// builds a fresh image and animation.
			if(_ActionBarProgressImageAnimation != null) _ActionBarProgressImageAnimation.reset();
			if(_ActionBarProgressImage != null) {_ActionBarProgressImage.clearAnimation();_ActionBarProgressImage.setVisibility(View.GONE);_ActionBarProgressImage=null;}
			
			// The title and subtitle are cleared first and set again from abs near the end.
			SetTitle("");
			SetSubTitle("");
			
			ImageView imv_online = (ImageView) findViewById(R.id.imv_online);
			if(abs.OnlineIconVisible){
				imv_online.setVisibility(View.VISIBLE);
				imv_online.setImageResource(abs.OnlineIconRes);
			}
			else imv_online.setVisibility(View.GONE);
			
			LinearLayout llo_left = (LinearLayout) findViewById(R.id.llo_left);
			// Both rows are emptied, so every call rebuilds all buttons from the settings.
			llo_left.removeAllViews();
	
			LinearLayout llo_right = (LinearLayout) findViewById(R.id.llo_right);
			llo_right.removeAllViews();
			
			// Icons are square, sized with CommonBase.DisplayPixel(26); this one params object is
			// shared by all icon views built below.
			LinearLayout.LayoutParams llp_icon = new LinearLayout.LayoutParams(CommonBase.DisplayPixel(26), CommonBase.DisplayPixel(26));
			ImageView imvSeperator = new ImageView(this);
			imvSeperator.setPadding(CommonBase.DisplayPixel(5), 0, CommonBase.DisplayPixel(5), 0);
			imvSeperator.setImageResource(R.drawable.header_sepline);
			
			// SLIDEMENU toggles the left menu. BACK calls the current settings' listener, or
			// FinishControl when there is none. Any other left value adds no button, but the
			// separator is always added.
			if(abs.LeftButton == ActionBarSettings.ActionBarButton.SLIDEMENU){
				ImageView imgMenu = new ImageView(this);
				imgMenu.setImageResource(R.drawable.slidemenu_menue);
				imgMenu.setLayoutParams(llp_icon);
				imgMenu.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						toggle();
					}
				});
				llo_left.addView(imgMenu);
			}
			else if(abs.LeftButton == ActionBarSettings.ActionBarButton.BACK){
				ImageView imgBack = new ImageView(this);
				imgBack.setImageResource(R.drawable.back);
				imgBack.setLayoutParams(llp_icon);
				imgBack.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(_CurrentActionBarSettings._ActionBarButtonPressListener == null){
							FinishControl();
						}
						else _CurrentActionBarSettings._ActionBarButtonPressListener.onActionBarButtonPressed(ActionBarSettings.ActionBarButton.BACK);
					}
				});
				llo_left.addView(imgBack);
			}
			
			llo_left.addView(imvSeperator);
			
			if(_ActionBarProgressImage == null){
				_ActionBarProgressImage = new ImageView(this);
				_ActionBarProgressImage.setScaleType(ImageView.ScaleType.MATRIX);
				_ActionBarProgressImage.setImageResource(R.drawable.actionbar_refresh);
				
				Interpolator interpolator = new LinearInterpolator();
				_ActionBarProgressImageAnimation = new RotateAnimation(0,360,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
				_ActionBarProgressImageAnimation.setInterpolator(interpolator);
				_ActionBarProgressImageAnimation.setDuration(600);
				_ActionBarProgressImageAnimation.setRepeatCount(Animation.INFINITE);
				_ActionBarProgressImageAnimation.setRepeatMode(Animation.RESTART);
			}
			
			// RightButtons is read here before the null check further down, so settings must
			// supply a non-null list.
			if(!abs.RightButtons.contains(ActionBarSettings.ActionBarButton.REFRESH)){
				_ActionBarProgressButton = false;
				_ActionBarProgressImage.setVisibility(View.GONE);
			}
			else{
				// A new ImageView starts visible, so listing REFRESH shows the image. Its click
				// needs a button listener in the current settings.
				_ActionBarProgressButton = true;
				_ActionBarProgressImage.setOnClickListener(new OnClickListener() {
	
					@Override
					public void onClick(View arg0) {
						_CurrentActionBarSettings._ActionBarButtonPressListener.onActionBarButtonPressed(ActionBarSettings.ActionBarButton.REFRESH);
					}
				});
			}
			// The refresh image is always the first child of the right row; it is simply hidden
			// when REFRESH is not listed.
			llo_right.addView(_ActionBarProgressImage);
			
			// The new image has no animation yet, so the progress flag is reset to match.
			_ProgressVisible = false;
			if(abs.RightButtons != null && abs.RightButtons.size() > 0){
				// Buttons are added in list order, each after a separator. REFRESH, BACK and
				// SLIDEMENU produce nothing in this loop. Every other button reports its own enum
				// value to the current settings' listener.
				for(ActionBarSettings.ActionBarButton abb : abs.RightButtons){
					// SLIDECHAT puts the unread count in white text over a chat icon. A click
					// closes the chat menu when it is open, opens it otherwise, and then refreshes
					// its list.
					if(abb == ActionBarSettings.ActionBarButton.SLIDECHAT){
						ImageView imvSeperator2 = new ImageView(this);
						imvSeperator2.setPadding(CommonBase.DisplayPixel(5), 0, CommonBase.DisplayPixel(5), 0);
						imvSeperator2.setImageResource(R.drawable.header_sepline);
						llo_right.addView(imvSeperator2);
						
						FrameLayout floChat = new FrameLayout(this);
							ImageView img = new ImageView(this);
							img.setLayoutParams(llp_icon);
							img.setImageResource(R.drawable.topbar_chat);
						floChat.addView(img);
							LayoutParams llpTxv = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
							llpTxv.gravity = Gravity.CENTER_HORIZONTAL;
							_ChatButton = new TextView(this);
							_ChatButton.setLayoutParams(llpTxv);
							_ChatButton.setText(String.valueOf(CommonBase.NewMessageCount));
							_ChatButton.setGravity(Gravity.CENTER_HORIZONTAL);
							_ChatButton.setTextColor(Color.parseColor("#ffffff"));
						floChat.addView(_ChatButton);
						floChat.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								if(((ChatMenuFragment)_rightMenuFrag).MenuVisible) getSlidingMenu().toggle();
								else getSlidingMenu().showSecondaryMenu();
								((ChatMenuFragment)_rightMenuFrag).Refresh();
							}
						});
						llo_right.addView(floChat);
					}
					else if(abb == ActionBarSettings.ActionBarButton.FLIP){
						ImageView imvSeperator2 = new ImageView(this);
						imvSeperator2.setPadding(CommonBase.DisplayPixel(5), 0, CommonBase.DisplayPixel(5), 0);
						imvSeperator2.setImageResource(R.drawable.header_sepline);
						llo_right.addView(imvSeperator2);
						
						ImageView img = new ImageView(this);
						img.setLayoutParams(llp_icon);
						img.setImageResource(R.drawable.radio_flip);
						img.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								_CurrentActionBarSettings._ActionBarButtonPressListener.onActionBarButtonPressed(ActionBarSettings.ActionBarButton.FLIP);
							}
						});
						llo_right.addView(img);
					}
					else if(abb == ActionBarSettings.ActionBarButton.TRASH){
						ImageView imvSeperator2 = new ImageView(this);
						imvSeperator2.setPadding(CommonBase.DisplayPixel(5), 0, CommonBase.DisplayPixel(5), 0);
						imvSeperator2.setImageResource(R.drawable.header_sepline);
						llo_right.addView(imvSeperator2);
						
						ImageView img = new ImageView(this);
						img.setLayoutParams(llp_icon);
						img.setImageResource(R.drawable.trash);
						img.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								_CurrentActionBarSettings._ActionBarButtonPressListener.onActionBarButtonPressed(ActionBarSettings.ActionBarButton.TRASH);
							}
						});
						llo_right.addView(img);
					}
					else if(abb == ActionBarSettings.ActionBarButton.ADD){
						ImageView imvSeperator2 = new ImageView(this);
						imvSeperator2.setPadding(CommonBase.DisplayPixel(5), 0, CommonBase.DisplayPixel(5), 0);
						imvSeperator2.setImageResource(R.drawable.header_sepline);
						llo_right.addView(imvSeperator2);
						
						ImageView img = new ImageView(this);
						img.setLayoutParams(llp_icon);
						img.setImageResource(R.drawable.header_button_new);
						img.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								_CurrentActionBarSettings._ActionBarButtonPressListener.onActionBarButtonPressed(ActionBarSettings.ActionBarButton.ADD);
							}
						});
						llo_right.addView(img);
					}
					else if(abb == ActionBarSettings.ActionBarButton.GPS){
						ImageView imvSeperator2 = new ImageView(this);
						imvSeperator2.setPadding(CommonBase.DisplayPixel(5), 0, CommonBase.DisplayPixel(5), 0);
						imvSeperator2.setImageResource(R.drawable.header_sepline);
						llo_right.addView(imvSeperator2);
						
						ImageView img = new ImageView(this);
						img.setLayoutParams(llp_icon);
						img.setImageResource(R.drawable.positions_btn_icon);
						img.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								_CurrentActionBarSettings._ActionBarButtonPressListener.onActionBarButtonPressed(ActionBarSettings.ActionBarButton.GPS);
							}
						});
						llo_right.addView(img);
					}
					else if(abb == ActionBarSettings.ActionBarButton.PREVIOUSIMAGES){
						ImageView imvSeperator2 = new ImageView(this);
						imvSeperator2.setPadding(CommonBase.DisplayPixel(5), 0, CommonBase.DisplayPixel(5), 0);
						imvSeperator2.setImageResource(R.drawable.header_sepline);
						llo_right.addView(imvSeperator2);
						
						ImageView img = new ImageView(this);
						img.setLayoutParams(llp_icon);
						img.setImageResource(R.drawable.profile_gallery);
						img.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								_CurrentActionBarSettings._ActionBarButtonPressListener.onActionBarButtonPressed(ActionBarSettings.ActionBarButton.PREVIOUSIMAGES);
							}
						});
						llo_right.addView(img);
					}
					else if(abb == ActionBarSettings.ActionBarButton.RESET){
						ImageView imvSeperator2 = new ImageView(this);
						imvSeperator2.setPadding(CommonBase.DisplayPixel(5), 0, CommonBase.DisplayPixel(5), 0);
						imvSeperator2.setImageResource(R.drawable.header_sepline);
						llo_right.addView(imvSeperator2);
						
						// RESET, PROFILE, REPORT, SAVE and HIGHLIGHTS appear as text labels from
						// string resources rather than as icons.
						TTFTextView txv = new TTFTextView(this);
						txv.setText(this.getResources().getString(R.string.filter_reset));
						txv.setTextColor(Color.parseColor("#ffffff"));
						txv.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								_CurrentActionBarSettings._ActionBarButtonPressListener.onActionBarButtonPressed(ActionBarSettings.ActionBarButton.RESET);
							}
						});
						llo_right.addView(txv);
					}
					else if(abb == ActionBarSettings.ActionBarButton.PROFILE){
						ImageView imvSeperator2 = new ImageView(this);
						imvSeperator2.setPadding(CommonBase.DisplayPixel(5), 0, CommonBase.DisplayPixel(5), 0);
						imvSeperator2.setImageResource(R.drawable.header_sepline);
						llo_right.addView(imvSeperator2);
						
						TTFTextView txv = new TTFTextView(this);
						txv.setText(this.getResources().getString(R.string.chat_profile_open));
						txv.setTextColor(Color.parseColor("#ffffff"));
						txv.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								_CurrentActionBarSettings._ActionBarButtonPressListener.onActionBarButtonPressed(ActionBarSettings.ActionBarButton.PROFILE);
							}
						});
						llo_right.addView(txv);
					}
					else if(abb == ActionBarSettings.ActionBarButton.REPORT){
						ImageView imvSeperator2 = new ImageView(this);
						imvSeperator2.setPadding(CommonBase.DisplayPixel(5), 0, CommonBase.DisplayPixel(5), 0);
						imvSeperator2.setImageResource(R.drawable.header_sepline);
						llo_right.addView(imvSeperator2);
						
						TTFTextView txv = new TTFTextView(this);
						txv.setText(this.getResources().getString(R.string.action_menu_report));
						txv.setTextColor(Color.parseColor("#ffffff"));
						txv.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								_CurrentActionBarSettings._ActionBarButtonPressListener.onActionBarButtonPressed(ActionBarSettings.ActionBarButton.REPORT);
							}
						});
						llo_right.addView(txv);
					}
					else if(abb == ActionBarSettings.ActionBarButton.SAVE){
						ImageView imvSeperator2 = new ImageView(this);
						imvSeperator2.setPadding(CommonBase.DisplayPixel(5), 0, CommonBase.DisplayPixel(5), 0);
						imvSeperator2.setImageResource(R.drawable.header_sepline);
						llo_right.addView(imvSeperator2);
						
						TTFTextView txv = new TTFTextView(this);
						txv.setText(getResources().getString(R.string.save));
						txv.setTextColor(Color.parseColor("#ffffff"));
						txv.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								_CurrentActionBarSettings._ActionBarButtonPressListener.onActionBarButtonPressed(ActionBarSettings.ActionBarButton.SAVE);
							}
						});
						llo_right.addView(txv);
					}
					else if(abb == ActionBarSettings.ActionBarButton.HIGHLIGHTS){
						ImageView imvSeperator2 = new ImageView(this);
						imvSeperator2.setPadding(CommonBase.DisplayPixel(5), 0, CommonBase.DisplayPixel(5), 0);
						imvSeperator2.setImageResource(R.drawable.header_sepline);
						llo_right.addView(imvSeperator2);
						
						TTFTextView txv = new TTFTextView(this);
						txv.setText(getResources().getString(R.string.springboard_highlights_title));
						txv.setTextColor(Color.parseColor("#ffffff"));
						txv.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								_CurrentActionBarSettings._ActionBarButtonPressListener.onActionBarButtonPressed(ActionBarSettings.ActionBarButton.HIGHLIGHTS);
							}
						});
						llo_right.addView(txv);
					}
				}
			}
	
			CommonBase.DebugLog("SlidingWrapper", "### TITLE: "+abs.Title);
			TextView txv_actionbartitle = (TextView) findViewById(R.id.txv_actionbartitle);
			if (abs.Title != null && !abs.Title.equals(""))
			{
				txv_actionbartitle.setText(abs.Title);
				txv_actionbartitle.setVisibility(View.VISIBLE);
			}
			else
			{
				txv_actionbartitle.setText("");
				txv_actionbartitle.setVisibility(View.GONE);					
			}
			// The title and subtitle share one title listener, which is read when clicked and
			// ignored when unset.
			txv_actionbartitle.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View arg0) {
					if(_CurrentActionBarSettings._ActionBarTitlePressListener != null) _CurrentActionBarSettings._ActionBarTitlePressListener.onActionBarTitlePressed();			
				}
			});
	
			TextView txv_actionbarsubtitle = (TextView) findViewById(R.id.txv_actionbarsubtitle);
			if (abs.SubTitle == null || abs.SubTitle.equals(""))
			{
				txv_actionbarsubtitle.setVisibility(View.GONE);
				txv_actionbarsubtitle.setText("");
			}
			else
			{
				txv_actionbarsubtitle.setVisibility(View.VISIBLE);
				txv_actionbarsubtitle.setText(abs.SubTitle);
			}
			txv_actionbarsubtitle.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View arg0) {
					if(_CurrentActionBarSettings._ActionBarTitlePressListener != null) _CurrentActionBarSettings._ActionBarTitlePressListener.onActionBarTitlePressed();					
				}
			});
			
			// Assigned only after every view is built, so if an exception occurs above, the
			// previous settings stay in place for the click handlers.
			_CurrentActionBarSettings = abs;
		}
		catch (Exception e)
		{
			CommonBase.DebugLog("SlidingWrapper", e);
		}
	}
	
	private void HandleMenuChange(boolean left, boolean right)
	{
		try
		{
			// flo_actionbar is three screen widths wide and starts at x = -DevicePixelWidth, which
			// shows its middle panel. Each call animates translationX from the current getX to a
			// target. Example: with width 1080 and DisplayPixel(48) = 100, the targets are -100
			// for the left menu, -2060 for the right menu and -1080 when closed.
			FrameLayout flo_actionbar = (FrameLayout) findViewById(R.id.flo_actionbar);
			if (left)
			{
				ObjectAnimator.ofFloat(flo_actionbar, "translationX", new float[] { flo_actionbar.getX(), -CommonBase.DisplayPixel(48) }).start();
			}
			else if (right)
			{
				ObjectAnimator.ofFloat(flo_actionbar, "translationX", new float[] { flo_actionbar.getX(), -(CommonBase.DevicePixelWidth*2 - CommonBase.DisplayPixel(48)) }).start();
			}
			else
			{
				ObjectAnimator.ofFloat(flo_actionbar, "translationX", new float[] { flo_actionbar.getX(), -CommonBase.DevicePixelWidth }).start();
			}
		}
		catch (Exception e)
		{
			CommonBase.DebugLog("SlidingWrapper", e);
		}
	}
	
	public void UpdateForPrime(){
		try{
			ImageView imv_left = (ImageView) findViewById(R.id.imv_left);
			// Chooses the logo by CommonBase.HasPrime; onResume calls this again so the logo
			// follows purchases made elsewhere.
			if(CommonBase.HasPrime()) imv_left.setImageResource(R.drawable.actionbar_logo_prime);
			else imv_left.setImageResource(R.drawable.actionbar_logo);
		}
		catch (Exception e)
		{
			CommonBase.DebugLog("SlidingWrapper", e);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// A new Facebook helper is made for each activity instance and stored globally. Its
		// lifecycle calls are forwarded from onResume, onPause, onSaveInstanceState and onDestroy.
		CommonBase.FacebookUiHelper = new UiLifecycleHelper(this, callback);
		CommonBase.FacebookUiHelper.onCreate(savedInstanceState);
		// CommonBase keeps a reference to this activity as both the sliding wrapper and the
		// current activity.
		CommonBase.SlideWrapper = this;
		CommonBase.CurrentActivity = this;
		CommonBase.CheckRestart(this);
		
		setTitle("Fenvebex");
		
		// set the Behind View
		setBehindContentView(R.layout.slidemenu_frame);
		
		// The behind view holds the left menu, and the secondary menu set below holds the chat
		// menu. LEFT_RIGHT mode enables both.
		setContentView(R.layout.baseslidingactivity);
		
		// customize the SlidingMenu
		SlidingMenu sm = getSlidingMenu();
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.slidemenu_shadow);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setFadeDegree(0.35f);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		sm.setSecondaryMenu(R.layout.slidemenu_rightframe);
		sm.setMode(SlidingMenu.LEFT_RIGHT);
		
		this._progress = (FrameLayout) findViewById(R.id.progress);
        
		// On a fresh start the menu fragments are created. After recreation the FragmentManager
		// has restored them, so they are looked up by container id instead of being added again.
		if (savedInstanceState == null)
		{
			FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
			this._leftMenuFrag = new MainMenuFragment();
			t.replace(R.id.menu_frame, this._leftMenuFrag);
			t.commit();
			
			t = this.getSupportFragmentManager().beginTransaction();
			this._rightMenuFrag = new ChatMenuFragment();
			t.replace(R.id.menu_rightframe, this._rightMenuFrag);
			t.commit();
		}
		else
		{
			this._leftMenuFrag = (ListFragment) this.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
			this._rightMenuFrag = (ListFragment) this.getSupportFragmentManager().findFragmentById(R.id.menu_rightframe);
		}
		
		// The open and close listeners keep the menus' MenuVisible flags in step, which the chat
		// button reads, and slide the action bar with HandleMenuChange.
		sm.setOnOpenListener(new SlidingMenu.OnOpenListener() {
			@Override
			public void onOpen()
			{
				((MainMenuFragment)_leftMenuFrag).MenuVisible = true;
				HandleMenuChange(true,false);
			}
		});
		
		sm.setSecondaryOnOpenListner(new SlidingMenu.OnOpenListener() {
			@Override
			public void onOpen()
			{
				((ChatMenuFragment)_rightMenuFrag).MenuVisible = true;
				HandleMenuChange(false,true);
			}
		});
		
		sm.setOnCloseListener(new SlidingMenu.OnCloseListener() {
			@Override
			public void onClose()
			{
				((MainMenuFragment)_leftMenuFrag).MenuVisible = false;
				((ChatMenuFragment)_rightMenuFrag).MenuVisible = false;
				HandleMenuChange(false,false);
			}
		});
		
		((MainMenuFragment)_leftMenuFrag).setOnItemSelected(new MainMenuFragment.ItemSelectListener() {			
			@Override
			public void onItemSelect(String fragment, HashMap<String,Object> arguments) {
				// "Register" is not a fragment. It starts the registration activity, or the
				// confirmation activity while waitingForActivation is true. Every other item goes
				// through LoadContent.
				if(fragment.equals("Register")){
					if(!CommonBase.AppSettings.getBoolean("waitingForActivation", false)){
						Intent intent = new Intent(SlidingWrapper.this,Register.class);
						startActivity(intent);
					}
					else{
						Intent intent = new Intent(SlidingWrapper.this,RegisterConfirm.class);
						startActivity(intent);
					}	
				}
				else LoadContent(fragment, arguments);
			}});
		
		//Init ActionBar
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// The custom view replaces the standard bar content. setSlidingActionBarEnabled(false)
		// keeps the bar in place while the content slides.
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(R.layout.actionbar_default);
		setSlidingActionBarEnabled(false);
		
		FrameLayout flo_actionbar = (FrameLayout) findViewById(R.id.flo_actionbar);
		// Makes the action bar frame three screen widths wide and shifts it left by one width, so
		// the inner panel is centred and the outer panels are ready for HandleMenuChange.
		LayoutParams llp_flo_actionbar = new LayoutParams(CommonBase.DevicePixelWidth*3,LayoutParams.MATCH_PARENT);
		flo_actionbar.setLayoutParams(llp_flo_actionbar);
		flo_actionbar.setX(-CommonBase.DevicePixelWidth);
		
		FrameLayout flo_actionbar_inner = (FrameLayout) findViewById(R.id.flo_actionbar_inner);
		LinearLayout.LayoutParams llp_flo_actionbar_inner = new LinearLayout.LayoutParams(CommonBase.DevicePixelWidth,LayoutParams.MATCH_PARENT);
		llp_flo_actionbar_inner.gravity = Gravity.CENTER_HORIZONTAL;
		flo_actionbar_inner.setLayoutParams(llp_flo_actionbar_inner);
		
		FrameLayout flo_outter_left = (FrameLayout) findViewById(R.id.flo_outter_left);
		LinearLayout.LayoutParams llp_flo_outter_left = new LinearLayout.LayoutParams(CommonBase.DevicePixelWidth,LayoutParams.MATCH_PARENT);
		llp_flo_outter_left.gravity = Gravity.LEFT;
		flo_outter_left.setLayoutParams(llp_flo_outter_left);
		flo_outter_left.setPadding(CommonBase.DisplayPixel(48), 0, 0, 0);
		
		FrameLayout flo_outter_right = (FrameLayout) findViewById(R.id.flo_outter_right);
		LinearLayout.LayoutParams llp_flo_outter_right = new LinearLayout.LayoutParams(CommonBase.DevicePixelWidth,LayoutParams.MATCH_PARENT);
		llp_flo_outter_right.gravity = Gravity.RIGHT;
		flo_outter_right.setLayoutParams(llp_flo_outter_right);
		
		ImageView imv_left = (ImageView) findViewById(R.id.imv_left);
		if(CommonBase.HasPrime()) imv_left.setImageResource(R.drawable.actionbar_logo_prime);
		else imv_left.setImageResource(R.drawable.actionbar_logo);
		
		//Load first fragment
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			// On Android 4.0 and newer, the first screen follows nearoxStartMode. Older versions
			// open CommunityUsers filtered to "online".
			if(CommonBase.AppSettings.getString("nearoxStartMode", "SOCIAL").equals("SOCIAL")) LoadContent("PublicWall",null);
			else LoadContent("CommunityUsers",null);
		}
		else{
			HashMap<String,Object> arguments = new HashMap<String,Object>();
			arguments.put("filter", "online");
			LoadContent("CommunityUsers",arguments);
		}
		
		// The rating prompt is shown once. AppStartCount grows by 1 on each create while it is 0
		// or more, so it reaches 21 after 21 creates. The 22nd create sees 21 > 20, stores -1 and
		// shows the dialog. The -1 then stops both counting and prompting.
		if (CommonBase.AppSettings.getInt("AppStartCount", 0) > 20)
		{
			SharedPreferences.Editor editor1 = CommonBase.AppSettings.edit();
			editor1.putInt("AppStartCount", -1);
			editor1.commit();
			
			CommonDialog dialog = new CommonDialog(this, getResources().getString(R.string.appstore_rating_alert_title), getResources().getString(R.string.appstore_rating_alert_message));
			dialog.SetButtons(new CommonDialogButton(SlidingWrapper.this, CommonDialogButton.DialogButton.YES, CommonDialogButton.DialogButtonPosition.CENTER), new CommonDialogButton(SlidingWrapper.this, CommonDialogButton.DialogButton.NO, CommonDialogButton.DialogButtonPosition.CENTER), null);
			dialog.setOnButtonListener(new ButtonListener() {
				
				@Override
				public void onClicked(Dialog d,CommonDialogButton b){
					
					d.dismiss();
					if(b.Type == DialogButton.YES){
						// YES opens the marketlink string resource with ACTION_VIEW; NO only
						// dismisses the dialog.
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(SlidingWrapper.this.getResources().getString(R.string.marketlink)));
						startActivity(i);
					}
				}
			});
			dialog.Show(); 
		}
		else if(CommonBase.AppSettings.getInt("AppStartCount", 0) >= 0){
			SharedPreferences.Editor editor1 = CommonBase.AppSettings.edit();
			editor1.putInt("AppStartCount", CommonBase.AppSettings.getInt("AppStartCount", 0)+1);
			editor1.commit();
		}
		
		doTheAutoRefreshActionBar();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try{
			// MENU toggles the left menu and then falls through to the default key handling.
			if (keyCode == KeyEvent.KEYCODE_MENU) {
	            toggle();
	        }
			else if(keyCode == KeyEvent.KEYCODE_BACK && _CurrentFragment != null && ((CommonBase.AppSettings.getString("nearoxStartMode", "SOCIAL").equals("SOCIAL") && _CurrentFragment.equals("PublicWall")) || (!CommonBase.AppSettings.getString("nearoxStartMode", "SOCIAL").equals("SOCIAL") && _CurrentFragment.equals("CommunityUsers")))){
				//Quit Fenvebex
				CommonDialog dialog = new CommonDialog(SlidingWrapper.this, getResources().getString(R.string.alert_title_exit_app), getResources().getString(R.string.alert_exit_app));
				// BACK on the start screen for the current nearoxStartMode asks before leaving.
				// YES calls moveTaskToBack, which sends the task to the background without
				// finishing the activity.
				dialog.SetButtons(new CommonDialogButton(SlidingWrapper.this, CommonDialogButton.DialogButton.YES, CommonDialogButton.DialogButtonPosition.CENTER), new CommonDialogButton(SlidingWrapper.this, CommonDialogButton.DialogButton.NO, CommonDialogButton.DialogButtonPosition.CENTER), null);
				dialog.setOnButtonListener(new ButtonListener() {						
					@Override
					public void onClicked(Dialog d,CommonDialogButton b){
						
						d.dismiss();
						if(b.Type == DialogButton.YES){
							moveTaskToBack(true);
						}
					}
				});
				dialog.Show();
				return true;
			}
			else if(keyCode == KeyEvent.KEYCODE_BACK && _CurrentFragment != null && ( _CurrentFragment.equals("CommunityUsers") || _CurrentFragment.equals("ChatOverview") || _CurrentFragment.equals("Goodies") || _CurrentFragment.equals("Visitors") || _CurrentFragment.equals("PublicWall") || _CurrentFragment.equals("RankMe") || _CurrentFragment.equals("CommunityHighlights") || _CurrentFragment.equals("Events") || _CurrentFragment.equals("Locations") || _CurrentFragment.equals("Galleries") || _CurrentFragment.equals("CreatePoi")
					|| _CurrentFragment.equals("Radio") || _CurrentFragment.equals("Scouts") || _CurrentFragment.equals("MyProfile") || _CurrentFragment.equals("MyStatus") || _CurrentFragment.equals("MyProfilePositions") || _CurrentFragment.equals("Channels"))){
				//Return to start fragment
				if(CommonBase.AppSettings.getString("nearoxStartMode", "SOCIAL").equals("SOCIAL")) LoadContent("PublicWall", true, null);
				else LoadContent("CommunityUsers",true,null);
				// BACK on a listed top-level screen returns to the start screen with back=true.
				// "PublicWall" is listed too, so in non-SOCIAL mode it leads back to
				// CommunityUsers.
				return true;
			}
			else if(keyCode == KeyEvent.KEYCODE_BACK){
				// Any other BACK is consumed and goes to the bar's listener, or to FinishControl
				// when none is set. If no settings were ever applied, the exception is logged and
				// default handling runs.
				if(_CurrentActionBarSettings._ActionBarButtonPressListener == null){
					FinishControl();
				}
				else _CurrentActionBarSettings._ActionBarButtonPressListener.onActionBarButtonPressed(ActionBarSettings.ActionBarButton.BACK);
				return true;
		 	}
			else return super.onKeyDown(keyCode, event);
		}
		catch(Exception ex){
			CommonBase.DebugLog("SlidingWrapper", ex);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    CommonBase.FacebookUiHelper.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    // Removing all callbacks ends the 3-second badge loop that doTheAutoRefreshActionBar keeps
	    // reposting.
	    refreshHandler.removeCallbacksAndMessages(null);
	    CommonBase.FacebookUiHelper.onDestroy();
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    try{
	    	// A new connection listener is installed on each resume; it stays in CommonBase after
	    	// this activity pauses.
	    	CommonBase.ConnectionStateChangedListener = new OnConnectionStateChangedListener() {			
				@Override
				public void onOnline() {
					SlidingWrapper.this.runOnUiThread(new Runnable() {					
						@Override
						public void run() {
						}
					});
				}
				@Override
				public void onOffline(){
					SlidingWrapper.this.runOnUiThread(new Runnable() {					
						@Override
						public void run() {
							// Offline toasts are limited to one per 3000 ms. Example: after a
							// toast at time t, an offline event at t+2000 or t+3000 is ignored,
							// and one at t+3001 shows a toast.
							if(CommonBase.LastOfflineToast == 0 || CommonBase.LastOfflineToast+3000 < new Date().getTime()){
								Toast.makeText(SlidingWrapper.this, SlidingWrapper.this.getResources().getString(R.string.error_no_network),Toast.LENGTH_LONG).show();
								CommonBase.LastOfflineToast = new Date().getTime();
							}
						}
					});
				}
			};
	    	CommonBase.HandleResume(this);
	    	CommonBase.FacebookUiHelper.onResume();
	    	// The receiver is registered only while the activity is resumed; onPause unregisters
	    	// it.
	    	registerReceiver(receiver, new IntentFilter("com.fenvebex.service.sender"));
	    	// The current fragment is told it is showing again after the activity resumes.
	    	if(_Fragments != null && _CurrentFragment != null && _Fragments.containsKey(_CurrentFragment)) ((BaseFragment)_Fragments.get(_CurrentFragment)).onShow();
	    	UpdateForPrime();
	    }
	    catch(Exception ex){
	    	CommonBase.DebugLog("SlidingWrapper", ex);
	    }
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    try{
	    	CommonBase.HandlePause(this);
	    	CommonBase.FacebookUiHelper.onPause();
	    	// If unregistering throws, for example because the receiver was never registered, the
	    	// exception is only logged.
	    	unregisterReceiver(receiver);
	    }
	    catch(Exception ex){
	    	CommonBase.DebugLog("SlidingWrapper", ex);
	    }
	}
	
	@Override
    protected void onStop()
    {
        super.onStop();
        // Reports the activity stop to Google Analytics through EasyTracker.
        EasyTracker.getInstance(this).activityStop(this);
    }
	
	@Override
	protected void onStart(){
		super.onStart();
		CommonBase.DebugLog(getLocalClassName(), "Activity onStart");
		// Resets CurrentActivity to this activity when returning from another one that may have
		// replaced it.
		CommonBase.CurrentActivity = this;
	}
	
	//RECEIVE BROADCASTS
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent i) {
			try {
				Bundle b = i.getExtras();
				if (b != null) {
					// Bundle.getInt returns 0 when "what" is missing. Message events go to Chat,
					// PublicWall and PublicWallComments, but only to fragments whose Visible flag
					// is set, and the "arg" bundle is passed through unchanged.
					if(b.getInt("what") == AppService.NOTIFY_MSG_RECEIVED || b.getInt("what") == AppService.NOTIFY_RESYNCED || b.getInt("what") == AppService.NOTIFY_MSG_ENQUEUED || b.getInt("what") == AppService.NOTIFY_MSG_READ || b.getInt("what") == AppService.NOTIFY_MSG_DELIVERED){
						if(_Fragments.containsKey("Chat")){
							BaseFragment fragment = (BaseFragment)_Fragments.get("Chat");
							if (fragment.Visible) fragment.NotifyMe(b.getInt("what"), b.getBundle("arg"));
						}
						if(_Fragments.containsKey("PublicWall")){
							BaseFragment fragment = (BaseFragment)_Fragments.get("PublicWall");
							if (fragment.Visible) fragment.NotifyMe(b.getInt("what"), b.getBundle("arg"));
						}
						if(_Fragments.containsKey("PublicWallComments")){
							BaseFragment fragment = (BaseFragment)_Fragments.get("PublicWallComments");
							if (fragment.Visible && fragment.Visible) fragment.NotifyMe(b.getInt("what"), b.getBundle("arg"));
						}
					}
					else if(b.getInt("what") == AppService.NOTIFY_RADIO_PLAYING || b.getInt("what") == AppService.NOTIFY_RADIO_STOPPED || b.getInt("what") == AppService.NOTIFY_RADIO_UPDATE){
						// Radio events go only to a visible "Radio" fragment, and GPS changes only
						// to a visible CommunityUsers.
						if(_Fragments.containsKey("Radio")){
							BaseFragment fragment = (BaseFragment)_Fragments.get("Radio");
							if (fragment.Visible) fragment.NotifyMe(b.getInt("what"), b.getBundle("arg"));
						}
					}
					else if(b.getInt("what") == AppService.NOTIFY_GPSCHANGED){
						if(_Fragments.containsKey("CommunityUsers")){
							BaseFragment fragment = (BaseFragment)_Fragments.get("CommunityUsers");
							if (fragment.Visible) fragment.NotifyMe(b.getInt("what"), b.getBundle("arg"));
						}
					}
					else if(b.getInt("what") == AppService.NOTIFY_WARMSTART){
						// Warm-start and ranking events go to whichever screen is current, when it
						// is loaded and visible.
						if(_Fragments != null && _Fragments.containsKey(_CurrentFragment)){
							BaseFragment fragment = (BaseFragment)_Fragments.get(_CurrentFragment);
							if (fragment != null && fragment.Visible) fragment.NotifyMe(b.getInt("what"), b.getBundle("arg"));
						}
					}
					else if(b.getInt("what") == AppService.NOTIFY_GPSRANKINGSET){
						if(_Fragments != null && _Fragments.containsKey(_CurrentFragment)){
							BaseFragment fragment = (BaseFragment)_Fragments.get(_CurrentFragment);
							if (fragment != null && fragment.Visible) fragment.NotifyMe(b.getInt("what"), b.getBundle("arg"));
						}
					}
					
					// Logs every broadcast that carries extras, whether or not any fragment
					// handled it.
					Log.v("SlidingWrapper","BroadcastReceived: "+String.valueOf(b.getInt("what")));
				}
			} catch (Exception e) {
				CommonBase.DebugLog("SlidingWrapper", e);
			}
		}
	};
}
