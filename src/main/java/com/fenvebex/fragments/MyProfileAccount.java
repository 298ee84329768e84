/*
 * Offers permanent deletion of the user's account. Tapping the close-account row opens a
 * confirmation AlertDialog, and cancel just dismisses it. Confirming shows the progress bar and
 * starts a worker thread. That thread sends an analytics event and asks the server to delete the
 * profile. Only on a confirmed delete does it reset the account flags and stored credentials in
 * AppSettings and wipe the app's private data directory. It then returns to the UI thread to hide
 * the progress bar and, after a successful delete, open MyProfileAccountDeleted.
 */
package com.fenvebex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.fenvebex.activities.MyProfileAccountDeleted;
import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.ActionBarSettings.ActionBarSetting;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.NearoxApi;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.io.File;

public class MyProfileAccount extends BaseFragment{


	private View _View;

	/**
	 * The parent of the cache directory is the app's private data directory. Every entry in it
	 * except "lib" is removed recursively through deleteDir, and each one is logged by name.
	 */
	public void clearApplicationData(){
		File cache = getActivity().getCacheDir();
		File appDir = new File(cache.getParent());
		if(appDir.exists()){
			String[] children = appDir.list();
			for(String s : children){
				if(!s.equals("lib")){
					deleteDir(new File(appDir, s));
					Log.i("TAG", "**************** File /data/data/APP_PACKAGE/" + s +" DELETED *******************");
				}
			}
		}
	}

	/**
	 * Deletes depth first: every child is deleted before the directory itself, and the method
	 * returns false at the first child that fails, leaving the rest in place. For a plain file the
	 * loop is skipped and the result is just dir.delete(). For example, a folder holding a.txt and
	 * sub/b.txt deletes b.txt, then sub, then a.txt, then the folder.
	 */
	public static boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}

		return dir.delete();
	}

	@Override
	public void onShow()
	{

	}

	@Override
	public void onHide()
	{

	}


	@Override	
	public void onFirstShow()
	{

	}

	@Override
	public ActionBarSettings GetActionBarSettings()
	{
		return new ActionBarSettings(ActionBarSetting.BACK,getResources().getString(R.string.setting_profile_erase));
	}


	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
		_View = inflater.inflate(R.layout.myprofileaccount, container, false);

		try {

			FrameLayout flo_closeaccount = (FrameLayout)_View.findViewById(R.id.flo_closeaccount);
			flo_closeaccount.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					//Create an alert dialog asking for confirmation
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

					builder.setTitle(getResources().getString(R.string.setting_profile_erase_erase_title))
					.setMessage(R.string.setting_profile_erase_erase_content)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(getResources().getString(R.string.setting_profile_erase_erase_deletebutton), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
								((SlidingWrapper)getActivity()).ShowProgressBar();

							new Thread(new Runnable() {
								public void run() 
								{
									// The event is sent before the delete request, so it is
									// recorded whether or not the server deletes the account.
									EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("actions","Delete account",null,null).build());

									// The local reset and the deleted screen follow only a delete
									// that the server confirmed.
									final boolean deleted = NearoxApi.DeleteMyProfile();

									// The try covers only the local reset, so an exception here is
									// logged and the UI step below still runs.
									if (deleted) try {
										SharedPreferences.Editor e = CommonBase.AppSettings.edit();

										e.putBoolean("hasAccount", false);
										e.putBoolean("accountDeleted", true);
										e.putBoolean("nearoxAccountConfirmed", false);
										e.putBoolean("waitingForActivation", false);

										e.putString("nearoxNickname", "");
										e.putString("nearoxEmail", "");
										e.putString("nearoxPassword", "");

										// commit writes synchronously, so the cleared flags are
										// saved before clearApplicationData starts removing files.
										e.commit();

										clearApplicationData();
									} catch (Exception e) {
										CommonBase.DebugLog(null,e);
									}

									// The activity is captured once and checked, because the
									// fragment may have detached while the request was running.
									final Activity activity = getActivity();
									if (activity == null)
										return;
									activity.runOnUiThread(new Runnable() {
										public void run()
										{
											if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
												((SlidingWrapper)getActivity()).HideProgressBar();

											// The progress bar is hidden whatever the result. A
											// failed delete then just returns, leaving the user on
											// this screen with no message.
											if (getActivity() == null || !deleted)
												return;
											Intent intent = new Intent(getActivity(), MyProfileAccountDeleted.class);
											startActivity(intent);
										}
									});
								}
							}).start();
						}
					})
					.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							return;
						}
					})
					.show();
				}

			});
		} catch (Exception e) {
			CommonBase.DebugLog("MyProfileAccount",e);
		}


		return _View;
	}
}
