/*
 * Builds a debug screen whose rows and toggles act on shared app state held in CommonBase. The
 * rows can copy the current environment's database to external storage, wipe the database,
 * preferences or app data directory and then restart, send the debug log in the background, or
 * unlock a test access code. The toggles set flags that are kept both in CommonBase static fields
 * and in the AppSettings preferences. onCreateView wires every control once and fills a read-only
 * device information text. Each toggle starts from the current static field, so the screen shows
 * the values the rest of the app is using.
 */
package com.fenvebex.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CollapsableBox;
import com.fenvebex.common.CommonBase;
import com.fenvebex.controls.CommonDialogButton;
import com.fenvebex.controls.InputDialog;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.io.File;
import java.util.Date;

public class Debug extends BaseFragment
{
	/**
	 * Holds the inflated layout so the listeners and the device info code in onCreateView can look
	 * up child views from it.
	 */
	private View _View;

	/**
	 * Copies the current environment's database file to an external file named from the
	 * environment name, an underscore, the current epoch milliseconds and _backup.db, so each
	 * backup gets its own name. When the database file does not exist, nothing is copied and no
	 * toast appears. Any failure is only logged.
	 */
	private void backupDatabase()
	{
		try			
		{
			// The database name is chosen by environment, and the third name covers every
			// environment other than the two tested first. The same three-way choice is repeated
			// for the backup name and in the delete actions below, so all of them must change
			// together.
			String dbname = CommonBase.ENVIRONMENT == CommonBase.AppEnvironment.Nearox ? 
    		"nearox" : CommonBase.ENVIRONMENT == CommonBase.AppEnvironment.MyEnergy ? "myenergy" : "dorterix";
			
	        File dbfile = getActivity().getDatabasePath(dbname).getAbsoluteFile();
	        if (dbfile.exists())
	        {
		        File bupf=CommonBase.GetExternalFile(String.valueOf(CommonBase.ENVIRONMENT == CommonBase.AppEnvironment.Nearox ? 
		        		"nearox" : CommonBase.ENVIRONMENT == CommonBase.AppEnvironment.MyEnergy ? "myenergy" : "dorterix")
		        		+ "_" +
		        		String.valueOf(new Date().getTime())
		        		+ "_backup.db",true);
		        CommonBase.copyFile(dbfile,bupf);
		        Toast.makeText(getActivity(), getResources().getString(R.string.debug_copydb_success), Toast.LENGTH_LONG).show();
	        }
		} catch(Exception e)
		{
			CommonBase.DebugLog(null, e);
		}
	}
	
	 /**
	  * Deletes depth first: each child is removed before its parent, since File.delete only
	  * removes empty directories. It stops at the first child that cannot be deleted and returns
	  * false, leaving the remaining entries in place. A plain file skips the loop and is deleted
	  * directly.
	  */
	 private static boolean deleteDir(File dir) {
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
	/**
	 * Treats the parent of the cache directory as the app's data directory and deletes every entry
	 * in it except the one named lib. Databases, preferences and the cache itself are all removed.
	 * The log line is written after each attempt, whatever deleteDir returned.
	 */
	private void clearApplicationData() {
	            File cache = getActivity().getCacheDir();
	            File appDir = new File(cache.getParent());
	            if(appDir.exists()){
	                    String[] children = appDir.list();
	                    for (String s : children) {
	                            if(!s.equals("lib")){
	                                    deleteDir(new File(appDir, s));                                        
	                                    Log.i("TAG", "**************** File /data/data/APP_PACKAGE/" + s + " DELETED *******************");   
	                            }
	                    }
	            }
	    }

	@Override
	public void onShow() {

	}

	@Override
	public void onHide() {
		
	}

	@Override
	public void onFirstShow() {

		
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		_View = inflater.inflate(R.layout.debug, container, false);
	
		new CollapsableBox(getActivity(),(FrameLayout)_View.findViewById(R.id.flo_debug),(LinearLayout)_View.findViewById(R.id.llo_debug),true);
		new CollapsableBox(getActivity(),(FrameLayout)_View.findViewById(R.id.flo_deviceinfo),(LinearLayout)_View.findViewById(R.id.llo_deviceinfo),true);
		
		FrameLayout flo_copydb = (FrameLayout)_View.findViewById(R.id.flo_copydb);
		flo_copydb.setOnClickListener(
				new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						Debug.this.backupDatabase();
					}
				});
		
		FrameLayout flo_cleardata = (FrameLayout)_View.findViewById(R.id.flo_cleardata);
		flo_cleardata.setOnClickListener(
				new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						// Clear data deletes only the environment database and empties all
						// preferences, including any stored guid, then restarts from the first
						// activity with that state gone.
						Debug.this.getActivity().deleteDatabase(CommonBase.ENVIRONMENT == CommonBase.AppEnvironment.Nearox ? 
					    		"nearox" : CommonBase.ENVIRONMENT == CommonBase.AppEnvironment.MyEnergy ? "myenergy" : "dorterix");
						
						SharedPreferences.Editor eAppSettings = CommonBase.AppSettings.edit();
						eAppSettings.clear();
						eAppSettings.commit();
						CommonBase.RestartFirstActivity();
					}
				});
		
		FrameLayout flo_clearcache = (FrameLayout)_View.findViewById(R.id.flo_clearcache);
		flo_clearcache.setOnClickListener(
				new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						// This row wipes the whole data directory through clearApplicationData,
						// not only the cache, before restarting.
						Debug.this.clearApplicationData();
						CommonBase.RestartFirstActivity();
					}
				});
		
		/*
		 * Deletes the database and all settings, keeping the app guid if one exists.
		 */
		FrameLayout flo_reinit = (FrameLayout)_View.findViewById(R.id.flo_reinit);
		flo_reinit.setOnClickListener(
				new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						try
						{
							getActivity().deleteDatabase(CommonBase.ENVIRONMENT == CommonBase.AppEnvironment.Nearox ? 
						    		"nearox" : CommonBase.ENVIRONMENT == CommonBase.AppEnvironment.MyEnergy ? "myenergy" : "dorterix");
							// The guid is read before the clear and written back afterwards with
							// its flag set, so a reinitialised app keeps the same guid. When the
							// flag is false, only a plain clear happens.
							if (CommonBase.AppSettings.getBoolean("nearoxHasGuid",false) == true)
							{
								String guid = CommonBase.AppSettings.getString("nearoxGuid",null);
								SharedPreferences.Editor eAppSettings = CommonBase.AppSettings.edit();
								eAppSettings.clear();
								eAppSettings.commit();
								eAppSettings.putString("nearoxGuid", guid);
								eAppSettings.putBoolean("nearoxHasGuid", true);
								eAppSettings.commit();
							} else
							{
								SharedPreferences.Editor eAppSettings = CommonBase.AppSettings.edit();
								eAppSettings.clear();
								eAppSettings.commit();
							}
							CommonBase.RestartFirstActivity(getActivity());
						} catch (Exception ex)
						{
							CommonBase.DebugLog("Debug",ex);
						}
					}
				});
		
		TTFTextView txv_debuglog = (TTFTextView)_View.findViewById(R.id.txv_debuglog);
		txv_debuglog.setText(getResources().getString(R.string.debug_debuglog_send));
		
		FrameLayout flo_debuglog = (FrameLayout)_View.findViewById(R.id.flo_debuglog);
		flo_debuglog.setOnClickListener(
				new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						// A new task is created on every click, because an AsyncTask instance can
						// be executed only once.
						AsyncSendDebugLog logTask = new AsyncSendDebugLog();
						logTask.execute();
						
					}
				});
		
		FrameLayout flo_primeaccess = (FrameLayout)_View.findViewById(R.id.flo_primeaccess);
		flo_primeaccess.setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) 
					{
						InputDialog pinDialog = new InputDialog(getActivity(), "Please enter the pin", "Pin code");
						pinDialog.SetButtons(new CommonDialogButton(getActivity(), CommonDialogButton.DialogButton.CANCEL, CommonDialogButton.DialogButtonPosition.LEFT), new CommonDialogButton(getActivity(), CommonDialogButton.DialogButton.OKAY, CommonDialogButton.DialogButtonPosition.RIGHT), null);
						pinDialog.setOnButtonListener(
								new InputDialog.ButtonListener() {
									
									@Override
									public void onClicked(Dialog d,CommonDialogButton b, String input) {
										
										// The dialog is dismissed before any branch runs, so every
										// button closes it.
										d.dismiss();
										
										if (b.Type == CommonDialogButton.DialogButton.OKAY)
										{
											// The accepted pin is the character 2 followed by the
											// profile identifier; for identifier 4711 the pin is
											// 24711. On a match, the entered pin is stored under
											// primeTestCode.
											if (input.equals("2" + CommonBase.MyProfile.identifier))
											{
												SharedPreferences.Editor eAppSettings = CommonBase.AppSettings.edit();
												eAppSettings.putString("primeTestCode", input);
												eAppSettings.commit();
												
												Toast.makeText(getActivity(), "Prime/Pro has been activated.", Toast.LENGTH_LONG).show();
												return;
											} else
											{
												Toast.makeText(getActivity(), "The entered pincode is invalid, please contact the support.", Toast.LENGTH_LONG).show();
												return;
											}
											
										} else
										{

											// Any button other than OK clears a non-empty stored
											// code and reports deactivation. When no code is
											// stored, cancelling does nothing.
											if (!CommonBase.AppSettings.getString("primeTestCode","").equals(""))
											{
												SharedPreferences.Editor eAppSettings = CommonBase.AppSettings.edit();
												eAppSettings.putString("primeTestCode", "");
												eAppSettings.commit();
												
												Toast.makeText(getActivity(), "Prime/Pro has been deactivated.", Toast.LENGTH_LONG).show();
												return;
											}
										}
										
									}
								});
						pinDialog.Show();
						
					}
				});
		
		ToggleButton tgl_devserver = (ToggleButton)_View.findViewById(R.id.tgl_devserver);
		tgl_devserver.setChecked(CommonBase.DevServer);
		tgl_devserver.setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) 
					{
						// The flag and the static API prefix are switched together so they always
						// match, and the choice is persisted under DevServer.
						CommonBase.DevServer = isChecked;
						if (isChecked) {
							CommonBase.APIPREFIX = CommonBase.APIPREFIX_DEV;	
						}
						else {
							CommonBase.APIPREFIX = CommonBase.APIPREFIX_RST;
						}
						
						SharedPreferences.Editor eAppSettings = CommonBase.AppSettings.edit();
						eAppSettings.putBoolean("DevServer", isChecked);
						eAppSettings.commit();
						
					}
				});
		
		// Like the toggles next to it, this one updates the in-memory flag at once and persists it
		// under its own preference key. The keys differ from the field names, for example Log2Net
		// and overrideStoreAccess.
		ToggleButton tgl_log2net = (ToggleButton)_View.findViewById(R.id.tgl_log2net);
		tgl_log2net.setChecked(CommonBase.LogError2Net);
		tgl_log2net.setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) 
					{
						CommonBase.LogError2Net = isChecked;
						SharedPreferences.Editor eAppSettings = CommonBase.AppSettings.edit();
						eAppSettings.putBoolean("Log2Net", isChecked);
						eAppSettings.commit();
					}
				});
		
		ToggleButton tgl_storeaccess = (ToggleButton)_View.findViewById(R.id.tgl_storeaccess);
		tgl_storeaccess.setChecked(CommonBase.AllowStoreAccess);
		tgl_storeaccess.setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) 
					{
						CommonBase.AllowStoreAccess = isChecked;
						SharedPreferences.Editor eAppSettings = CommonBase.AppSettings.edit();
						eAppSettings.putBoolean("overrideStoreAccess", isChecked);
						eAppSettings.commit();
					}
				});

		ToggleButton tgl_debuggps = (ToggleButton)_View.findViewById(R.id.tgl_debuggps);
		tgl_debuggps.setChecked(CommonBase.DebugGpsOutput);
		tgl_debuggps.setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) 
					{
						CommonBase.DebugGpsOutput = isChecked;
						SharedPreferences.Editor eAppSettings = CommonBase.AppSettings.edit();
						eAppSettings.putBoolean("DebugGpsOutput", isChecked);
						eAppSettings.commit();
					}
				});
		
		//Setting up Debug Output
		try
		{
			// Each line is appended to whatever text the view already holds, so any text from the
			// layout comes first. A single outer catch means a failure skips the remaining lines,
			// but the view is still returned.
			TextView txv_deviceinfo = (TTFTextView)_View.findViewById(R.id.txv_deviceinfo);
			
			
			txv_deviceinfo.setText(txv_deviceinfo.getText() + "Device-Model: " + android.os.Build.MODEL + "\n");
			txv_deviceinfo.setText(txv_deviceinfo.getText() + "Device-OS: " + android.os.Build.VERSION.RELEASE + "\n");
			
			txv_deviceinfo.setText(txv_deviceinfo.getText() + "Device-Display: " + String.valueOf(CommonBase.DevicePixelWidth) + "x" + String.valueOf(CommonBase.DevicePixelHeight) + "@"
					+ String.valueOf(CommonBase.DevicePixelDensity) + "\n");
			txv_deviceinfo.setText(txv_deviceinfo.getText() + "Device IsTablet: " + (CommonBase.IsTablet(getActivity()) ? "Y" : "N") + "\n");
			txv_deviceinfo.setText(txv_deviceinfo.getText() + "Device-Locale: " + CommonBase.DeviceLocale + "\n");
			// getDeviceId requires the phone state permission. If it throws, the outer catch skips
			// every later line.
			txv_deviceinfo.setText(txv_deviceinfo.getText() + "Device-UDID: " + CommonBase.TelefonManager.getDeviceId() + "\n");
			txv_deviceinfo.setText(txv_deviceinfo.getText() + "App-Guid: " + CommonBase.AppSettings.getString("nearoxGuid", "") + "\n");
			
			boolean gpsp = false;
			boolean netp = false;
			
			LocationManager locManager;
			locManager=(LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
			
			// Each provider query has its own catch, so a failing query only leaves that flag
			// false and the rest of the output still appears.
			try
			{
				gpsp = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			} catch (Exception e)
			{
				CommonBase.DebugLog(null, e);
			}
			
			try
			{
				netp = locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			} catch (Exception e)
			{
				CommonBase.DebugLog(null, e);
			}
			
			txv_deviceinfo.setText(txv_deviceinfo.getText() + "Location-Services: " + (gpsp ? "Hardware-GPS enabled" : "Hardware-GPS disabled") + " / " + (netp ? "Network-GPS enabled" : "Network-GPS disabled") + "\n");
			// When no current location is known, the label is followed by nothing.
			txv_deviceinfo.setText(txv_deviceinfo.getText() + "Current-Location: " + (CommonBase.CurrentLocation != null ? String.valueOf(CommonBase.CurrentLocation.getLatitude()) + ", " + String.valueOf(CommonBase.CurrentLocation.getLongitude()) + " - Accuracy: " + String.valueOf(CommonBase.CurrentLocation.getAccuracy())
					+ " from Provider: " + CommonBase.CurrentLocation.getProvider() : "") + "\n");
		} catch (Exception ex)
		{
			CommonBase.DebugLog("Debug",ex);
		}
		
		return _View;
	}

	@Override
	public ActionBarSettings GetActionBarSettings() {
		
		return new ActionBarSettings(ActionBarSettings.ActionBarSetting.BACK,"Debug");
	}
	
	/**
	 * Sends the debug log file off the main thread, showing the wrapper's progress bar before and
	 * hiding it after. The progress bar is touched only when the fragment is attached to an
	 * activity whose exact class is SlidingWrapper, so subclasses are excluded.
	 */
	public class AsyncSendDebugLog extends AsyncTask <Object, Object, Object> {
	    @Override
	    protected Object doInBackground(Object... arg0) {
	      
	    	try
	    	{
	    		CommonBase.SendDebugLogFile();
	    	} catch (Exception e)
	    	{
	    		CommonBase.DebugLog(null, e);
	    	}
	    	
	      // onPostExecute ignores this result, and any failure from the send is only logged.
	      return false;
	     }

	   @Override
	   protected void onPreExecute() {
	        
		   if (Debug.this.getActivity() != null && Debug.this.getActivity().getClass() == SlidingWrapper.class)
		   {
			   ((SlidingWrapper)getActivity()).ShowProgressBar();
		   }
	    }

	    @Override
	    protected void onPostExecute(Object result) {
	       
	       if (Debug.this.getActivity() != null && Debug.this.getActivity().getClass() == SlidingWrapper.class)
		   {
			   ((SlidingWrapper)getActivity()).HideProgressBar();
		   }
	    }
	}
}
