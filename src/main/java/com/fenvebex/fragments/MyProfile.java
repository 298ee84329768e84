/*
 * Shows the signed-in user's own profile screen: nickname, thumbnail and a set of rows that open
 * settings, interests, access, blocked contacts, help, images and the store page. Most rows ask
 * the hosting SlidingWrapper to load content by a string key, and do nothing when the host is
 * another activity. onFirstShow runs a background thread that fetches the status list and syncs
 * the profile, then builds a single-choice status dialog on the UI thread. Picking a status runs
 * AsyncSetStatus, which sends it and updates the cached profile. The static fields are shared by
 * every instance of the fragment.
 */
package com.fenvebex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvebex.activities.ProfileHost;
import com.fenvebex.activities.Register;
import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.NearoxApi;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MyProfile extends BaseFragment
{
	private View _View = null;	
	/**
	 * Static, so the dialogs, status list and toast state survive across instances and are
	 * overwritten by whichever instance runs last.
	 */
	private static ProgressDialog dialog = null;
	private static AlertDialog _StatusAlert = null;
	private static AlertDialog _UploadAlert = null;
	private static ArrayList _Statuse = null;
	
	private static int ACTION_IMAGE_MANAGEMENT = 1;
	/**
	 * The only request code onActivityResult reacts to.
	 */
	private static int ACTION_IMAGESVIEWER = 3;
	private static int ACTION_STATUS = 5;
	/**
	 * Passed to the activity's startActivityForResult, so that result is delivered to the host
	 * activity rather than to this fragment's onActivityResult.
	 */
	private static int ACTION_REGISTER = 6;
	
	private static Toast _UploadInfoToast = null;
	private static boolean _UpdateInfoToastVisible = false;	
	
	/**
	 * Shows the long toast once and posts up to three re-show requests from a helper thread with
	 * no pause between them. The visible flag is cleared only by hideUploadInfoToast, so further
	 * calls do nothing until onHide has run. Requests still queued after the flag is cleared do
	 * nothing, because each request checks the flag again on the UI thread.
	 */
	private void showUploadInfoToast() {
		if (!_UpdateInfoToastVisible) {
			_UpdateInfoToastVisible = true;
			_UploadInfoToast = Toast.makeText(_View.getContext(), getResources().getString(R.string.setting_picture_title), Toast.LENGTH_LONG);
			_UploadInfoToast.show();			
			new Thread(new Runnable() {
				public void run() {
					for (int i = 0; i < 3; i++) {
						try
						{
							if (_UpdateInfoToastVisible) {
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									if (_UpdateInfoToastVisible)
										_UploadInfoToast.show();
								}							
							});
							}
						}
						catch(Exception ex)
						{
							// A failure here, such as getActivity() returning null after the
							// fragment is detached, stops the remaining re-show attempts.
							CommonBase.DebugLog(null, ex);
							break;
						}
					}						
				}				
			}).start();
		}
	}
	
	private void hideUploadInfoToast() {
		_UpdateInfoToastVisible = false;
	}
		
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		try
		{
			// Any result code is accepted: returning from the image viewer always triggers a
			// profile resync, even if the user cancelled.
			if(requestCode == ACTION_IMAGESVIEWER)
			{							
				if(this.getActivity() != null && this.getActivity().getClass() == SlidingWrapper.class)
					((SlidingWrapper)this.getActivity()).ShowProgressBar();
					
				// The activity is captured before the thread starts, because getActivity() can
				// return null by the time the sync finishes; the null check below then skips the
				// UI update.
				final Activity activity = getActivity();
				new Thread(new Runnable() {public void run()
				{
					CommonBase.CurrentSync.SyncProfile();
					if(activity == null)
						return;
					activity.runOnUiThread(new Runnable() {public void run()
					{
						if(activity.getClass() == SlidingWrapper.class)
							((SlidingWrapper)activity).HideProgressBar();
					}});
					
				}}).start();		
			}
		}
		catch(Exception ex)
		{
			CommonBase.DebugLog(null, ex);
		}
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)   
	{
		_View = inflater.inflate(R.layout.myprofile, container, false);
		
		try
		{			
			LinearLayout llo_preview = ((LinearLayout)this._View.findViewById(R.id.linearLayout2));
			// Opens the profile host for the user's own profile at position 0, with source "none".
			llo_preview.setOnClickListener(new View.OnClickListener() {public void onClick(View v)
			{										
				Intent i = new Intent(v.getContext(), ProfileHost.class);					
				i.putExtra("profileId", CommonBase.MyProfile.identifier);	
				i.putExtra("position", 0);	
				i.putExtra("source", "none");				
				startActivity(i);							
			}});
			
			final PackageManager pm = this.getActivity().getPackageManager();
			
			TTFTextView txv_nick = (TTFTextView)_View.findViewById(R.id.txv_nickname);							
			txv_nick.setText(CommonBase.MyProfile.nickname);
			
			final CharSequence[] sources;
			
			// The chooser always lists the "choose picture" entry first, and adds the "take
			// picture" entry only on devices that report a camera.
			if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA))
			{
				sources = new CharSequence[]{this.getResources().getString(R.string.setting_picture_choose), this.getResources().getString(R.string.setting_picture_take)};
			}
			
			else
			{
				sources = new CharSequence[]{this.getResources().getString(R.string.setting_picture_choose)};	
			}
			
			FrameLayout flo_profilesettings = (FrameLayout)_View.findViewById(R.id.flo_profilesettings);
			flo_profilesettings.setOnClickListener(new View.OnClickListener() {public void onClick(View v)
			{
				if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
					((SlidingWrapper)getActivity()).LoadContent("MyProfileSettings");				
			}});
			
			FrameLayout flo_interests = (FrameLayout)_View.findViewById(R.id.flo_interests);
			flo_interests.setOnClickListener(new View.OnClickListener() {public void onClick(View v)
			{
				if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
					((SlidingWrapper)getActivity()).LoadContent("MyProfileInterests");				
			}});
			
			FrameLayout flo_access = (FrameLayout)_View.findViewById(R.id.flo_access);
			flo_access.setOnClickListener(new View.OnClickListener() {public void onClick(View v)
			{
				if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
				{
					// The access row opens registration while the "nearoxAccountConfirmed" setting
					// is false or absent, and the access settings screen only once it is true.
					if(!CommonBase.AppSettings.getBoolean("nearoxAccountConfirmed", false))
					{
						final Intent i = new Intent(getActivity(), Register.class);		
						getActivity().startActivityForResult(i, ACTION_REGISTER);
					}						
					else
					{
						((SlidingWrapper)getActivity()).LoadContent("MyProfileAccess");
					}											
				}				
			}});
			
			FrameLayout flo_settings = (FrameLayout)_View.findViewById(R.id.flo_settings);
			flo_settings.setOnClickListener(new View.OnClickListener() {public void onClick(View v)
			{
				if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
					((SlidingWrapper)getActivity()).LoadContent("SystemSettings");								
			}});	
			
			FrameLayout flo_blockedcontacts = (FrameLayout)_View.findViewById(R.id.flo_blockedcontacts);
			flo_blockedcontacts.setOnClickListener(new View.OnClickListener() {public void onClick(View v)
			{
				if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
					((SlidingWrapper)getActivity()).LoadContent("ContactsBlocked");								
			}});
			
			FrameLayout flo_help = (FrameLayout)_View.findViewById(R.id.flo_help);
			// Help, images and rate rows are optional; the null checks skip wiring when the
			// inflated layout has no such view.
			if(flo_help != null)
			flo_help.setOnClickListener(new View.OnClickListener() {public void onClick(View v)
			{
				if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
					((SlidingWrapper)getActivity()).LoadContent("Help");								
			}});	
			
			FrameLayout flo_images = (FrameLayout)_View.findViewById(R.id.flo_images);
			if(flo_images != null)
			{
				flo_images.setOnClickListener(new View.OnClickListener() {public void onClick(View v)
				{
					((SlidingWrapper)MyProfile.this.getActivity()).LoadContent("MyProfileImagesGrid");								
				}});
			}
			
			FrameLayout flo_rate = (FrameLayout)_View.findViewById(R.id.flo_rate);
			if(flo_rate != null)
			{
				flo_rate.setOnClickListener(new View.OnClickListener() {public void onClick(View v)
				{
					// Opens the app's store page through a market: URI built from the app
					// namespace; FLAG_ACTIVITY_NEW_TASK starts it in a task of its own.
					final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + CommonBase.APPNAMESPACE));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}});
			}
						
				ImageView img_profileimage = (ImageView)this._View.findViewById(R.id.img_profileimage);
				// The image view is tagged with the profile identifier before the image loader
				// fills it from a thumbnail URL built from identifier and payload.
				img_profileimage.setTag(CommonBase.MyProfile.identifier);
				CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(CommonBase.MyProfile.identifier, CommonBase.MyProfile.payload, 0, "imagethumb"), img_profileimage);				
		}
		catch(Exception ex)
		{
			CommonBase.DebugLog("MyProfile", ex);
		}
		
		return _View;		
	}
	
	/**
	 * Refreshes nickname and thumbnail from the shared profile on every show, since a sync or
	 * another screen may have changed them.
	 */
	public void onShow()
	{
		try
		{
			TTFTextView txv_nick = (TTFTextView)_View.findViewById(R.id.txv_nickname);							
			txv_nick.setText(CommonBase.MyProfile.nickname);
			
			ImageView img_profileimage = (ImageView)this._View.findViewById(R.id.img_profileimage);					
			CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(CommonBase.MyProfile.identifier, CommonBase.MyProfile.payload, 0, "imagethumb"), img_profileimage);
		}
		catch(Exception ex)
		{
			CommonBase.DebugLog("MyProfile", ex);
		}					
	}
	/**
	 * Clears the toast flag so any re-show requests not yet run do nothing once the screen is
	 * hidden.
	 */
	public void onHide()
	{
		hideUploadInfoToast();
	}
	
	/**
	 * The status fetch and the profile sync both run on a worker thread, and the views are updated
	 * only afterwards on the UI thread. If either call throws, the UI update and the dialog setup
	 * are skipped.
	 */
	public void onFirstShow()
	{						
		new Thread(new Runnable() {public void run()
		{						
			try
			{
				MyProfile._Statuse = NearoxApi.GetStatus();
				CommonBase.DebugLog("MyProfile", "SyncProfile");
				CommonBase.CurrentSync.SyncProfile();
				Log.v("MyProfile", "New Payloads: " + CommonBase.MyProfile.payload);
								
				if (CommonBase.MyProfile != null)
				{					
					MyProfile.this.getActivity().runOnUiThread(new Runnable() {public void run()
					{	
						try
						{
							TextView txv_nick = (TTFTextView)_View.findViewById(R.id.txv_nickname);							
							txv_nick.setText(CommonBase.MyProfile.nickname);
							 
							if (_Statuse != null)
							{
								ArrayList<CharSequence> displayItems = new ArrayList<CharSequence>();							
								// Display names are added in list order, so the index the dialog
								// reports maps straight back to the same entry in _Statuse.
								for (Object status:_Statuse)
								{
									HashMap<String, Object> s = (HashMap<String, Object>)status;
									displayItems.add(s.get("StatusName").toString());									
								}
								
								AlertDialog.Builder builder = new AlertDialog.Builder(_View.getContext());							
								builder.setTitle(MyProfile.this.getResources().getString(R.string.settings_status));
								// Passing -1 shows the list with nothing preselected; a tap sends
								// that entry's StatusId in the background and closes the dialog.
								builder.setSingleChoiceItems(displayItems.toArray(new CharSequence[displayItems.size()]), -1, new DialogInterface.OnClickListener() {
								    public void onClick(DialogInterface dialog, int item) 
								    {								    								    	
								    	AsyncSetStatus a = new AsyncSetStatus();
								    	a.execute(((HashMap<String, Object>)_Statuse.get(item)).get("StatusId").toString());
								    	_StatusAlert.cancel();
								    }
								});
								_StatusAlert = builder.create();						
							}	
							
							// Hides the progress bar that other parts of the screen may have shown
							// before this first-show refresh.
							if(MyProfile.this.getActivity() != null && MyProfile.this.getActivity().getClass() == SlidingWrapper.class)
								((SlidingWrapper)MyProfile.this.getActivity()).HideProgressBar();
						}
						catch(Exception ex)
						{
							CommonBase.DebugLog(null, ex);
						}
					}});											
				}
			}
			catch(Exception ex)
			{
				CommonBase.DebugLog(null, ex);
			}			
			
		}}).start();
	}
	
	@Override
	public ActionBarSettings GetActionBarSettings()
	{
		return new ActionBarSettings(ActionBarSettings.ActionBarSetting.DEFAULT, this.getResources().getString(R.string.spring_board_profile));
	}	
	
	/**
	 * Sends the chosen status id on a background thread, with the host's progress bar shown for
	 * the duration.
	 */
	public class AsyncSetStatus extends AsyncTask<Object, Object, Object>
	{
		@Override
		protected Object doInBackground(Object... arg0)
    	{
			try
			{
				NearoxApi.SetStatus(arg0[0].toString());
				// The cached status id changes only when SetStatus returns without throwing,
				// keeping the local copy in step with what was sent.
				CommonBase.MyProfile.status_id = arg0[0].toString();
			}
			catch(Exception ex)
			{
				CommonBase.DebugLog(null, ex);
			}
						
			// Always returns false; onPostExecute does not read the result and only hides the
			// progress bar.
			return false;
		}
		
		protected void onPreExecute()
		{
			if(MyProfile.this.getActivity() != null && MyProfile.this.getActivity().getClass() == SlidingWrapper.class)
				((SlidingWrapper)MyProfile.this.getActivity()).ShowProgressBar();
    	}
		
    	protected void onPostExecute(Object result)
    	{			
    		if(MyProfile.this.getActivity() != null && MyProfile.this.getActivity().getClass() == SlidingWrapper.class)
				((SlidingWrapper)MyProfile.this.getActivity()).HideProgressBar();
    	}
	}
}
