/*
 * Shows the signed-in user's profile (nickname, city, birthday, weight, height, gender) and lets
 * each field be edited or cleared, with links to the about-me and account screens. onCreateView
 * inflates the layout, fills it from the shared CommonBase.MyProfile through UpdateValues, and
 * attaches one listener per row. Each edit is sent to NearoxApi off the UI thread, by an AsyncTask
 * or a plain Thread. MyProfile is updated only when the call succeeds, except for the
 * reset-birthday and homebase paths. UpdateValues then runs on the UI thread and redraws from
 * MyProfile, so the screen always mirrors the stored profile. The city can be set by typing and
 * geocoding or by picking it in RegisterPosition, which returns through onActivityResult.
 */
package com.fenvebex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.Session;
import com.google.android.maps.GeoPoint;
import com.fenvebex.activities.RegisterPosition;
import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CollapsableBox;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.NearoxApi;
import com.fenvebex.controls.CommonDialog;
import com.fenvebex.controls.CommonDialogButton;
import com.fenvebex.controls.TTFEditText;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * Every view this fragment edits is looked up from _View, so onCreateView must run before
 * UpdateValues or any task callback touches the screen.
 */
public class MyProfileSettings extends BaseFragment {
	
	/**
	 * Request code used when RegisterPosition is launched; onActivityResult acts only on a result
	 * with this code together with RESULT_OK.
	 */
	private static final int POSITION_CODE = 5;
	
    private static final int DATE_DIALOG_ID = 0;
    private static final int NUMBER_DIALOG_ID = 1;
    private static final int HEIGHT_DIALOG_ID = 2;
    private static final int WEIGHT_DIALOG_ID = 3;
    private static final int DEFAULT_MIN = 0;
    private static final int DEFAULT_MAX = 300;
    
    /**
     * Root of the inflated layout. It is set once in onCreateView and read by UpdateValues and
     * AsyncGeoCityLoader to find the fields.
     */
    private View _View;
    
    private Activity ActivityInstance = null;
    
    private String _Gender;
    
    private AlertDialog _GenderDialog = null;
 
    /**
     * Accepts 3 to 50 characters, each an ASCII letter, digit, hyphen, dot, underscore or
     * asterisk. matches() requires the whole string to fit, so "ab" and "john doe" are both
     * rejected.
     */
    public final Pattern NICK_PATTERN = Pattern.compile("[a-zA-Z0-9\\-\\.\\_\\*]{3,50}");
    
	@Override
    public View onCreateView(LayoutInflater inflater, 
    		ViewGroup container, Bundle savedInstanceState) {
		
        // Inflate the layout for this fragment
    	_View = inflater.inflate(R.layout.myprofilesettings, container, false);
    	
    	// UpdateValues runs first so the fields show the stored profile before any listener
    	// exists. If any lookup or cast below throws, the listeners after it stay unattached, but
    	// the inflated view is still returned.
    	try
        {
    		// Set Values
    		UpdateValues();
    		              
            // General Settings
    		new CollapsableBox(getActivity(), 
    				(FrameLayout)_View.findViewById(R.id.flo_setting_profile_general),
    				(LinearLayout)_View.findViewById(R.id.llo_setting_profile_general), true);
            
            // Account Settings
    		new CollapsableBox(getActivity(), 
    				(FrameLayout)_View.findViewById(R.id.flo_setting_profile_account),
    				(LinearLayout)_View.findViewById(R.id.llo_account_delete), true);

            /* city */
            FrameLayout flo_city = (FrameLayout)_View.findViewById(R.id.flo_city);
            // Opens RegisterPosition through the host activity with POSITION_CODE. The chosen
            // place comes back in onActivityResult and is uploaded by AsyncUploadHomebase.
            flo_city.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), RegisterPosition.class);
                    getActivity().startActivityForResult(intent, POSITION_CODE);
                }
        		});

            /* gender */
            if(CommonBase.ENVIRONMENT != CommonBase.AppEnvironment.MyEnergy)
            {
            	((FrameLayout)_View.findViewById(R.id.flo_gender)).setVisibility(FrameLayout.GONE);
            }
            else
            {
                // Only in the MyEnergy environment is the gender row visible. Choosing an item
                // passes "m" for the first entry or "f" for the second to AsyncGender and closes
                // the dialog.
                FrameLayout flo_gender = (FrameLayout)_View.findViewById(R.id.flo_gender);
		        flo_gender.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View v) {
		                ArrayList<CharSequence> genderItems = new ArrayList<CharSequence>();
		                genderItems.add(getResources().getString(R.string.m));
		                genderItems.add(getResources().getString(R.string.f));
		                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityInstance);
		                builder.setTitle(getResources().getString(R.string.settings_status));
		                // A checked index of -1 opens the list with nothing selected, so any tap
		                // counts as a choice.
		                builder.setSingleChoiceItems(genderItems.toArray(new CharSequence[genderItems.size()]), -1, new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int item) {
		                    	AsyncGender task = new AsyncGender();
		                    	task.execute(item == 0 ? "m" : "f");
		        		        dialog.dismiss();
		                    }
		                });
		                builder.create().show();
		            }
		    	});
            }

            /* city field */
            TTFEditText etx_city = (TTFEditText)_View.findViewById(R.id.etx_city);
            etx_city.setRawInputType(1);
            // DONE is the only editor action the listener below reacts to.
            etx_city.setImeOptions(EditorInfo.IME_ACTION_DONE);
            etx_city.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            	@Override
            	public boolean onEditorAction(TextView v, int actionId, 
            			KeyEvent event) {
            		//Get value
            		String nick = v.getText().toString();
            		
            		// A lookup starts only when the typed text differs from the stored city and
            		// the action is DONE. Returning true consumes the action; returning false
            		// leaves the editor's default handling in place.
            		if(nick.equals(CommonBase.MyProfile.city) == false && actionId == EditorInfo.IME_ACTION_DONE)
            		{
                		// AsyncGeoCityLoader geocodes and uploads the place. It then rewrites this
                		// field with the resolved locality or shows a no-results dialog.
                		AsyncGeoCityLoader loader = new AsyncGeoCityLoader();
                		loader.execute(((TTFEditText)_View.findViewById(R.id.etx_city)).getText().toString());
                		
            			return true;
            		}
            		
            		return false;
            	}
            });
            
            /* nickname field */
            TTFEditText etx_nickname = (TTFEditText)_View.findViewById(R.id.etx_nickname);
            etx_nickname.setRawInputType(1);
            etx_nickname.setImeOptions(EditorInfo.IME_ACTION_DONE);
            etx_nickname.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            	@Override
            	public boolean onEditorAction(TextView v, int actionId, 
            			KeyEvent event) {
            		//Get value
            		String nick = v.getText().toString();
            		
            		// Same gate as the city field: unchanged text or any action other than DONE
            		// falls through with false.
            		if(nick.equals(CommonBase.MyProfile.nickname) == false && actionId == EditorInfo.IME_ACTION_DONE)
            		{
            			// The nickname is validated locally so a malformed name never reaches the
            			// server. The error dialog is shown and the action is still consumed.
            			final boolean RegMatchNick = NICK_PATTERN.matcher(nick).matches();
            			if(RegMatchNick == false)
            			{
                			AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(getActivity());
                			dlgAlert.setMessage(getResources().getString(R.string.register_nick_invalid));
                			dlgAlert.setTitle(getResources().getString(R.string.error));
                			dlgAlert.setPositiveButton(getResources().getString(R.string.ok), null);
                			dlgAlert.setCancelable(true);
                			dlgAlert.create().show();
                			return true;
            			}
            			
                		// AsyncChangeNickname posts the name. The profile copy changes only on
                		// status 200, and status 410 shows the nickname-taken dialog.
                		AsyncChangeNickname task = new AsyncChangeNickname();
                		task.execute(nick);
                		
            			return true;
            		}
            		
            		return false;
            	}
            });
            
            /* birthdate */
            FrameLayout flo_birthdate = (FrameLayout)_View.findViewById(R.id.flo_birthdate);
            flo_birthdate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            	// The picker's limit date is the current date moved back 18 calendar years.
            	// Date.getYear counts from 1900, but subtracting 18 from it still subtracts 18
            	// years.
            	Date minDate = new Date();
            	minDate.setYear(new Date().getYear() - 18);
            	Date preDate = minDate;
            	// _Birthday_Year is 1 when no birthday is stored (the 0001-01-01 value), and the
            	// picker then opens on minDate. Otherwise it opens on the stored date, with the
            	// 1-based month converted to Calendar's 0-based month.
            	if (_Birthday_Year > 1) {
					Calendar c = new GregorianCalendar();
					c.set(_Birthday_Year, _Birthday_Month - 1, _Birthday_Day);
					preDate = c.getTime();

				}
            	DialogFragment newFragment = new DatePickerDialogFragment(MyProfileSettings.this, minDate,preDate);
            	 ((DatePickerDialogFragment)newFragment).setDialogResultListener(new DatePickerDialogFragment.DialogResultListener() {
					// Stores the chosen parts in the fields, then posts them from a worker thread
					// so the network call stays off the UI thread.
					public void onDialogResult(int year, int month, int day) {
						_Birthday_Year = year;
		            	_Birthday_Month = month;
		            	_Birthday_Day = day;
		            	
		            	if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
		            		((SlidingWrapper)getActivity()).ShowProgressBar();
		            	
			            new Thread(new Runnable() {
		                    public void run() {
		        		    	// The request sends unpadded parts, e.g. 1990-3-7. The profile
		        		    	// keeps the padded form 1990-03-07T00:00:00Z, which UpdateValues
		        		    	// needs because it slices fixed character positions. MyProfile
		        		    	// changes only when the post returns true.
		        		    	if(NearoxApi.PostBirthday(String.valueOf(_Birthday_Year) + "-" + String.valueOf(_Birthday_Month) + "-" + String.valueOf(_Birthday_Day)) == true)
		        		    	{
		        		    		CommonBase.MyProfile.birthday = String.valueOf(_Birthday_Year) + "-" + String.format("%02d", _Birthday_Month) + "-" + String.format("%02d", _Birthday_Day) + "T00:00:00Z";
		        		    	}
		        		    	
		        		    	// The fragment may be detached by the time the request finishes;
		        		    	// in that case nothing is redrawn.
		        		    	Activity activity = getActivity();
		        		    	if(activity != null)
		        		    	activity.runOnUiThread(new Runnable() {
		                            public void run() {
		                            	// UpdateValues touches views, so it runs on the UI thread.
		                            	// It also reparses the birthday fields from MyProfile, so
		                            	// after a failed post they revert to the stored date.
		                            	UpdateValues();
		                            	
		                            	if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
		                            		((SlidingWrapper)getActivity()).HideProgressBar();
		                            }
		                        });
		                    }
		                  }).start();
					}

					// Dismissing the picker clears the birthday by posting 0001-01-01, the value
					// UpdateValues shows as N/A.
					public void onCancel() {
			            	new Thread(new Runnable() {
			                    public void run() {
			        		    	if(NearoxApi.PostBirthday("0001-01-01") == true)
			        		    	{
			        		    		CommonBase.MyProfile.birthday = "0001-01-01T00:00:00Z";
			        		    	}
			        		    	
			        		    	Activity activity = getActivity();
			        		    	if(activity != null)
			        		    	activity.runOnUiThread(new Runnable() {
			                            public void run() {
			                            	UpdateValues();
			                            	
			                            	if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
			                            		((SlidingWrapper)getActivity()).HideProgressBar();
			                            }
			                        });
			                    }
			                  }).start();
					}
            	 });
            	 newFragment.show(getFragmentManager(), "datePicker");

            }
    	});
      
        	/* weight */
            FrameLayout flo_weight = (FrameLayout)_View.findViewById(R.id.flo_weight);
        	flo_weight.setOnClickListener(new View.OnClickListener() {
            	public void onClick(View v) {
            		// The picker's starting value is the lower bound of the unit's range when no
            		// weight is stored ("0"). Otherwise it is the stored weight, converted to an
            		// int by GetCountryWeight with the true flag.
            		int preValue = 40;
            		if(CommonBase.MyProfile.weight.equals("0"))
            		{
            			preValue = CommonBase.AppSettings.getBoolean("settingUsMetric", false) ? 99 : 40;
            		}
            		else
            		{
            			preValue = CommonBase.GetCountryWeight(CommonBase.MyProfile.weight, true); 
            		}
            		// The settingUsMetric preference sets both the bounds and the unit in the
            		// title: 99 to 331 labelled lbs when true, 40 to 250 labelled kg otherwise.
            		int minValue = CommonBase.AppSettings.getBoolean("settingUsMetric", false) ? 99 : 40;
            		int maxValue = CommonBase.AppSettings.getBoolean("settingUsMetric", false) ? 331 : 250;
            		DialogFragment newFragment = new NumberPickerDialogFragment(MyProfileSettings.this, getResources().getString(R.string.setting_profile_general_weight) + " (" + (CommonBase.AppSettings.getBoolean("settingUsMetric", false) ? "lbs" : "kg") + ")", preValue, minValue, maxValue);
            		((NumberPickerDialogFragment)newFragment).setDialogResultListener(new NumberPickerDialogFragment.DialogResultListener() {
       					public void onDialogResult(int number) {
       						// AsyncSet with "w" stores a weight. The picked number arrives as an
       						// Integer and is turned into a string inside the task.
       						AsyncSet task = new AsyncSet();
       						task.execute("w", number);
       					}
       					// Cancelling stores weight "0", which UpdateValues shows as N/A.
       					public void onCancel() {
       						AsyncSet task = new AsyncSet();
       						task.execute("w", "0");
       					}
       				 });
            		newFragment.show(getFragmentManager(), "numberPicker");
            	}
        	});
        	
        	/* height */
            FrameLayout flo_height = (FrameLayout)_View.findViewById(R.id.flo_height);
        	flo_height.setOnClickListener(new View.OnClickListener() {
            	public void onClick(View v) {
            		// Same scheme as weight: the lower bound is used when height is "0", otherwise
            		// the stored height is converted by GetCountryHeight.
            		int preValue = 140;
            		if(CommonBase.MyProfile.height.equals("0"))
            		{
            			preValue = CommonBase.AppSettings.getBoolean("settingUsMetric", false) ? 450 : 140;
            		}
            		else
            		{
            			preValue = CommonBase.GetCountryHeight(CommonBase.MyProfile.height, true); 
            		}
            		// With settingUsMetric true the range is 450 to 850, labelled inch; otherwise
            		// it is 140 to 300, labelled cm.
            		int minValue = CommonBase.AppSettings.getBoolean("settingUsMetric", false) ? 450 : 140;
            		int maxValue = CommonBase.AppSettings.getBoolean("settingUsMetric", false) ? 850 : 300;
            		DialogFragment newFragment = new NumberPickerDialogFragment(MyProfileSettings.this, getResources().getString(R.string.setting_profile_general_height) + " (" + (CommonBase.AppSettings.getBoolean("settingUsMetric", false) ? "inch" : "cm") + ")", preValue, minValue, maxValue);
            		((NumberPickerDialogFragment)newFragment).setDialogResultListener(new NumberPickerDialogFragment.DialogResultListener() {
       					public void onDialogResult(int number) {
       						AsyncSet task = new AsyncSet();
       						task.execute("h", number);
       					}
       					// Cancelling stores height "0", which is shown as N/A.
       					public void onCancel() {
       						AsyncSet task = new AsyncSet();
       						task.execute("h", "0");
       					}
       				 });
            		newFragment.show(getFragmentManager(), "numberPicker");
            	}
        	});
            
            /* gender */
            FrameLayout flo_gender = (FrameLayout)_View.findViewById(R.id.flo_gender);
            // A new click listener replaces any earlier one, so on MyEnergy builds this dialog
            // takes the place of the one set above. On other builds the row is hidden but still
            // receives this listener.
            if(flo_gender != null)
    		flo_gender.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                ArrayList<CharSequence> displayItems = new ArrayList<CharSequence>();
	                displayItems.add(getResources().getString(R.string.male));
	                displayItems.add(getResources().getString(R.string.female));
	                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	                builder.setTitle(getResources().getString(R.string.register_choose_gender));
	                builder.setSingleChoiceItems(displayItems.toArray(new CharSequence[displayItems.size()]), -1, new DialogInterface.OnClickListener() {
	                    public void onClick(final DialogInterface dialog, final int item) {
	                    	
	            			try 
	            			{
	                        	if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
	                        		((SlidingWrapper)getActivity()).ShowProgressBar();
	            				// The dialog is cancelled before the upload starts. A failure in
	            				// this block is only logged, so the upload thread still runs.
	            				dialog.cancel();
	            			}
	            			catch (Exception e) { CommonBase.DebugLog(null,e); }
	            			
	                		new Thread(new Runnable() {
	                            public void run() {
	                            		// The profile gender changes only when the server accepts
	                            		// it. The UI refresh runs either way and shows whatever
	                            		// MyProfile holds.
	                            		if(NearoxApi.PostCustomerProperty("gender", item == 0 ? "m" : "f") == true)
	                            			CommonBase.MyProfile.gender = item == 0 ? "m" : "f"; 
	                            		
	                            		getActivity().runOnUiThread(new Runnable() {
	                            			public void run() {
	                            				UpdateValues();
	                            				
	                            				if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
	                            					((SlidingWrapper)getActivity()).HideProgressBar();
	                            			}
	                            		});
	                    		}
	                    	}).start();
	                    }
	                });
	                builder.create().show();
	            }
	    	});
            
            /* additional information */
	        FrameLayout flo_additionalinfo = (FrameLayout)_View.findViewById(R.id.flo_additionalinfo);
	        // Switches the host SlidingWrapper to the MyProfileAboutMe screen; under any other
	        // host the tap does nothing.
	        flo_additionalinfo.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
                	if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
                		((SlidingWrapper)getActivity()).LoadContent("MyProfileAboutMe");
	            }
	    	});
        
            /* Delete Account */
	        LinearLayout llo_account_delete = (LinearLayout)_View.findViewById(R.id.llo_account_delete);
	        // Opens the MyProfileAccount screen in the host SlidingWrapper, following the same
	        // host check.
	        llo_account_delete.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	
                	if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
                		((SlidingWrapper)getActivity()).LoadContent("MyProfileAccount");
	            }
	    	});
        }
    	catch(Exception ex)
    	{
    	}
        
        return _View;
    }
	
	/**
	 * Posts a new nickname and passes the returned status to the UI thread; params[0] is the name
	 * already checked against NICK_PATTERN.
	 */
	public class AsyncChangeNickname extends AsyncTask {
		@Override
	    protected Object doInBackground(Object... params) {
			// params[0] = nickname
			try
			{
				String newNick =  params[0].toString();
				// Only status 200 updates the local profile. Any other code is returned as is for
				// onPostExecute to act on.
				Integer status = NearoxApi.SetNickname(newNick);
				if(status == 200)
					CommonBase.MyProfile.nickname = newNick;
				
				return status;
			}
			catch(Exception ex)
			{
				String msg = ex.getMessage();
				Log.e("Nearox -> Community", "Error: " + msg);
			}
			
			// A null result means the call threw. onPostExecute then shows no dialog, does no
			// refresh and only hides the progress bar.
			return null;
		}
		@Override
	    protected void onPreExecute() {
			
        	// The progress bar exists only when the host is exactly SlidingWrapper. The check uses
        	// getClass equality, not instanceof, so subclasses do not qualify, and every task
        	// repeats it before showing or hiding the bar.
        	if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
        		((SlidingWrapper)getActivity()).ShowProgressBar();
			
	    }
	    @Override
	    protected void onPostExecute(Object result) {
		  	// Integer.valueOf(...).equals accepts a null result, which comparing by unboxing would
		  	// not.
		  	if(Integer.valueOf(410).equals(result))
		  	{
     			AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(getActivity());
    			dlgAlert.setMessage(getResources().getString(R.string.register_nick_taken));
    			dlgAlert.setTitle(getResources().getString(R.string.error));
    			dlgAlert.setPositiveButton(getResources().getString(R.string.ok), null);
    			dlgAlert.setCancelable(true);
    			dlgAlert.create().show();
    		}
		  	else if(Integer.valueOf(200).equals(result))
			{
				UpdateValues();
			}
		  	
        	if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
        		((SlidingWrapper)getActivity()).HideProgressBar();
     	}
	};

	/**
	 * Posts a weight or height. params[0] is "w" for weight and anything else means height;
	 * params[1] is an Integer or a String.
	 */
	public class AsyncSet extends AsyncTask {
		@Override
	    protected Object doInBackground(Object... params) {
			// params[0] = "w" for weight, otherwise height
			// params[1] = value
			try
			{
				if(params[0].toString().equals("w"))
				{
					// The value from GetCountryLessWeight is both posted and stored, so MyProfile
					// keeps the same string the server accepted. On a false return the profile is
					// left as it was.
					if(NearoxApi.PostCustomerProperty("weight", CommonBase.GetCountryLessWeight(params[1].toString())) == true)
						CommonBase.MyProfile.weight = CommonBase.GetCountryLessWeight(params[1].toString());
				}
				else
				{
					if(NearoxApi.PostCustomerProperty("height", CommonBase.GetCountryLessHeight(params[1].toString())) == true)
						CommonBase.MyProfile.height = CommonBase.GetCountryLessHeight(params[1].toString());
				}
			}
			catch(Exception ex)
			{
				CommonBase.DebugLog(null,ex);
			}
			
			// The result is ignored; onPostExecute always redraws from MyProfile.
			return false;
		}
		@Override
	    protected void onPreExecute() {
	    	if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
        		((SlidingWrapper)getActivity()).ShowProgressBar();
	    }
	    @Override
	    protected void onPostExecute(Object result) {
		  	UpdateValues();
		  	
        	if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
        		((SlidingWrapper)getActivity()).HideProgressBar();
     	}
	};
	
	/**
	 * Resets the birthday to 0001-01-01. Unlike the picker's cancel path, this task sets MyProfile
	 * whatever PostBirthday returns, unless the call throws.
	 */
	public class AsyncResetBirthday extends AsyncTask {
		@Override
	    protected Object doInBackground(Object... params) {
			try
			{
				NearoxApi.PostBirthday("0001-01-01");
		    	CommonBase.MyProfile.birthday = "0001-01-01T00:00:00Z";
			}
			catch(Exception ex)
			{
				CommonBase.DebugLog(null,ex);
			}
			
			return false;
		}
		@Override
	    protected void onPreExecute() {
	    	if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
        		((SlidingWrapper)getActivity()).ShowProgressBar();
	    }
	    @Override
	    protected void onPostExecute(Object result) {
		  	UpdateValues();
		  	
        	if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
        		((SlidingWrapper)getActivity()).HideProgressBar();
     	}
	};
	
	/**
	 * Posts "m" or "f" from params[0], stores it in MyProfile only on success, then redraws.
	 */
	public class AsyncGender extends AsyncTask {
		@Override
	    protected Object doInBackground(Object... params) {
			try
			{
				if(NearoxApi.PostCustomerProperty("gender", params[0].toString()) == true)
					CommonBase.MyProfile.gender = params[0].toString(); 
			}
			catch(Exception ex)
			{
				CommonBase.DebugLog(null,ex);
			}
			
			return false;
		}
		@Override
	    protected void onPreExecute() {
	    	if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
        		((SlidingWrapper)getActivity()).ShowProgressBar();
	    }
	    @Override
	    protected void onPostExecute(Object result) {
		  	UpdateValues();
		  	
        	if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
        		((SlidingWrapper)getActivity()).HideProgressBar();
     	}
	};

	/**
	 * Uploads a place picked in RegisterPosition. The params come in the order city, latitude,
	 * longitude, country ISO, matching the call in onActivityResult.
	 */
	public class AsyncUploadHomebase extends AsyncTask {
		@Override
	    protected Object doInBackground(Object... parmas) {
			// parmas[0] = city
			// parmas[1] = latitude
			// parmas[2] = longitude
			// parmas[3] = country iso
			try
			{
				// The position is sent first. The profile fields are then set and the whole
				// profile posted, so PostProfile carries the new city and coordinates.
				NearoxApi.CurrentPosition(parmas[1].toString(), parmas[2].toString(), parmas[0].toString(), parmas[3].toString());
				CommonBase.MyProfile.city = parmas[0].toString();
				CommonBase.MyProfile.country = parmas[3].toString();
				CommonBase.MyProfile.geo_lat = parmas[1].toString();
				CommonBase.MyProfile.geo_lng = parmas[2].toString();
				NearoxApi.PostProfile();
				// The same four values are saved in the app preferences under the nearoxCity keys,
				// which AsyncGeoCityLoader also writes. commit writes them synchronously, which is
				// fine on this worker thread.
				SharedPreferences.Editor editorAppSetting = CommonBase.AppSettings.edit();
				editorAppSetting.putString("nearoxCity", parmas[0].toString());
				editorAppSetting.putString("nearoxCityLat", parmas[1].toString());
				editorAppSetting.putString("nearoxCityLng", parmas[2].toString());
				editorAppSetting.putString("nearoxCityCountry", parmas[3].toString());
				editorAppSetting.commit();
			}
			catch(Exception ex)
			{
				String msg = ex.getMessage();
				Log.e("Nearox -> Community", "Error: " + msg);
			}
			
			return null;
		}
		@Override
	    protected void onPreExecute() {
	    	if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
        		((SlidingWrapper)getActivity()).ShowProgressBar();
	    }
	    @Override
	    protected void onPostExecute(Object result) {
		  	UpdateValues();
		  	
        	if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
        		((SlidingWrapper)getActivity()).HideProgressBar();
     	}
	};
	
    /**
     * Copies CommonBase.MyProfile into the views and reparses the birthday fields. It is called
     * after every change, so the screen shows the stored profile rather than what the user typed.
     */
    private void UpdateValues()
    {
    	try
    	{
	    	/* profile fields */
	        TTFEditText etx_nickname = (TTFEditText)_View.findViewById(R.id.etx_nickname);
	        TTFEditText etx_city = (TTFEditText)_View.findViewById(R.id.etx_city);
	        TTFTextView txv_birthdate = (TTFTextView)_View.findViewById(R.id.txv_birthdate);
	        TTFTextView txv_weight = (TTFTextView)_View.findViewById(R.id.txv_weight);
	        TTFTextView txv_height = (TTFTextView)_View.findViewById(R.id.txv_height);
	        TTFTextView txv_gender = (TTFTextView)_View.findViewById(R.id.txv_gender);
	        // The gender row may be absent, hence the null check; any value other than "f" is
	        // shown as male.
	        if(txv_gender != null)
	        {
	        	if(CommonBase.MyProfile.gender.equals("f"))
	        		txv_gender.setText(getResources().getString(R.string.female));
	        	else
	        		txv_gender.setText(getResources().getString(R.string.male));
	        }
	        
	        // "0" marks an unset height or weight and is shown as N/A; any other value is
	        // formatted by the country helpers.
	        if(CommonBase.MyProfile.height.equals("0"))
	        	txv_height.setText(getResources().getString(R.string.N_A_));
	        else
	        	txv_height.setText(CommonBase.GetCountryHeight(CommonBase.MyProfile.height));
	        if(CommonBase.MyProfile.weight.equals("0"))
	        	txv_weight.setText(getResources().getString(R.string.N_A_));
	        else
	        	txv_weight.setText(CommonBase.GetCountryWeight(CommonBase.MyProfile.weight));
	        // An empty city is shown as N/A; the city listener compares typed text with
	        // MyProfile.city, not with this label.
	        if(CommonBase.MyProfile.city.equals(""))
	        	etx_city.setText(getResources().getString(R.string.N_A_));
	        else
	        	etx_city.setText(CommonBase.MyProfile.city);
            
	     
		    // The fixed positions assume a yyyy-MM-dd prefix. For example, "1990-03-07T00:00:00Z"
		    // gives year 1990, month 3 and day 7 and is shown as 07.03.1990. A shorter string
		    // throws, and the catch then skips the remaining updates, including the nickname.
		    String birthday = CommonBase.MyProfile.birthday;
		    String birthday_year = birthday.substring(0, 4);
		    String birthday_month = birthday.substring(5, 7);
		    String birthday_day = birthday.substring(8, 10);
            _Birthday_Year = Integer.parseInt(birthday_year);
            _Birthday_Month = Integer.parseInt(birthday_month);
            _Birthday_Day = Integer.parseInt(birthday_day);
		    // The three accepted forms of the unset birthday all parse to year 1 above and are
		    // shown as N/A.
		    if(birthday.equals("0001-01-01T00:00:00") || birthday.equals("0001-01-01T00:00:00Z") || birthday.equals("0001-01-01"))
		    {
		    	txv_birthdate.setText(getResources().getString(R.string.N_A_));
		    }
		    else
		    {
		    	txv_birthdate.setText(birthday_day + "." + birthday_month + "." + birthday_year);
		    }
		    
			etx_nickname.setText(CommonBase.MyProfile.nickname);
		    
    	}
    	catch(Exception ex)
    	{
    		CommonBase.DebugLog(null,ex);
    	}
    }
    
    /*
     * Facebook session
     */
    
    private void onClickLogin() {
    	// A session that is neither opened nor closed is opened for reading, with the request tied
    	// to this fragment. Otherwise openActiveSession opens a new active session and allows the
    	// login UI.
    	Session session = Session.getActiveSession();
    	if (!session.isOpened() && !session.isClosed()) {
    		session.openForRead(new Session.OpenRequest(this));
    	} else {
    		Session.openActiveSession(getActivity(), true, null);
    	}
    }
    
    private void onClickLogout() {
    	Session session = Session.getActiveSession();
    	// Closing also clears the stored token information; a session that is already closed is
    	// left alone.
    	if (!session.isClosed()) {
    		session.closeAndClearTokenInformation();
    	}
    }
    
    /*
     * DatePickerDialog
     */
 
    private int _Birthday_Day;
    /**
     * Birthday parts with a 1-based month, where year 1 stands for no birthday. UpdateValues
     * refills them from MyProfile and the date pickers overwrite them.
     */
    private int _Birthday_Month;
    private int _Birthday_Year;
 
        
    /**
     * DatePickerDialog reports a 0-based month, hence the +1 before posting. Otherwise this
     * follows the same post-then-redraw sequence as the fragment picker's result.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        	_Birthday_Year = year;
        	_Birthday_Month = monthOfYear + 1;
        	_Birthday_Day = dayOfMonth;
        	
        	if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
        		((SlidingWrapper)getActivity()).ShowProgressBar();
        	
            new Thread(new Runnable() {
                public void run() {
    		    	if(NearoxApi.PostBirthday(String.valueOf(_Birthday_Year) + "-" + String.valueOf(_Birthday_Month) + "-" + String.valueOf(_Birthday_Day)) == true)
    		    	{
    		    		CommonBase.MyProfile.birthday = String.valueOf(_Birthday_Year) + "-" + String.format("%02d", _Birthday_Month) + "-" + String.format("%02d", _Birthday_Day) + "T00:00:00Z";
    		    	}
    		    	
    		    	getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                        	UpdateValues();
                        	
                        	if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
                        		((SlidingWrapper)getActivity()).HideProgressBar();
                        }
                    });
                }
              }).start();
        }
    };
    
    /** Uploads the position chosen in RegisterPosition */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Acts only on a successful RegisterPosition result, whose data carries the CITY, COUNTRY,
        // LAT and LNG extras.
        if (resultCode == android.app.Activity.RESULT_OK && requestCode == POSITION_CODE) {
        	String City = data.getStringExtra("CITY");
        	String Country = data.getStringExtra("COUNTRY");
        	String Lat = data.getStringExtra("LAT");
        	String Lng = data.getStringExtra("LNG");
        	AsyncUploadHomebase task = new AsyncUploadHomebase();
        	// The argument order must match AsyncUploadHomebase: city, lat, lng, country.
        	task.execute(City,Lat,Lng,Country);
        }
    }
    
    /**
     * Geocodes the typed city. When a locality is found, it sends the position and profile and
     * saves the place locally. The result is the locality name, or null.
     */
    public class AsyncGeoCityLoader extends AsyncTask {
		
		GeoPoint point = null;
		
		@Override
	    protected Object doInBackground(Object... parmas) {
    			    		
    		try
    		{
    			// Optional keys of the Geocode map become null when they are missing. lat and lng
    			// are read directly, so they must be present once a locality is found.
    			HashMap<String,Object> pos = CommonBase.Geocode((String) parmas[0]);

    			String newCity =  pos.containsKey("locality") && pos.get("locality") != null ? pos.get("locality").toString() : null; 
				String streetName = pos.containsKey("addressLine") && pos.get("addressLine") != null ? pos.get("addressLine").toString() : null;
    			String country =  pos.containsKey("countryRegion") && pos.get("countryRegion") != null ? pos.get("countryRegion").toString() : null;
    			String countryIso = pos.containsKey("countryIso") && pos.get("countryIso") != null ? pos.get("countryIso").toString() : null;
    			
    			// Without a locality nothing is posted, and onPostExecute shows the no-results
    			// dialog.
    			if(newCity == null)
    				return null;
    			//Do Post on API
				NearoxApi.CurrentPosition(pos.get("lat").toString(), pos.get("lng").toString(),newCity,countryIso);
		        
				//Update MyProfile
		        CommonBase.MyProfile.city = newCity;
		        // The country falls back to "de" only when the map has no countryIso key.
		        CommonBase.MyProfile.country = pos.containsKey("countryIso") ? pos.get("countryIso").toString() : "de";
		        CommonBase.MyProfile.geo_lat = pos.get("lat").toString();
		        CommonBase.MyProfile.geo_lng = pos.get("lng").toString();
		        
		        //Upload to API
		        NearoxApi.PostProfile();
		        
		        //Update local settings
		        SharedPreferences.Editor editorAppSetting = CommonBase.AppSettings.edit();
		        // These are the same preference keys AsyncUploadHomebase writes; here countryIso
		        // may be stored as null.
		        editorAppSetting.putString("nearoxCity",newCity);
		        editorAppSetting.putString("nearoxCityLat",pos.get("lat").toString());
		        editorAppSetting.putString("nearoxCityLng",pos.get("lng").toString());
		        editorAppSetting.putString("nearoxCityCountry",countryIso);
			    editorAppSetting.commit();
			    
   		        return newCity;
    		}
    		catch(Exception ex)
    		{
		    	CommonBase.DebugLog(null,ex);
		    }
    		
            return null;
		}
    	
    	@Override
        protected void onPreExecute() {
	    	if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
        		((SlidingWrapper)getActivity()).ShowProgressBar();
	    }
        
	    @Override
	    protected void onPostExecute(Object result) {
		    
	    	// The progress bar is hidden before the redraw so it goes away even if the redraw
	    	// throws.
	    	if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
        		((SlidingWrapper)getActivity()).HideProgressBar();
	    	
	    	try
	    	{
				// UpdateValues first resets the field to the stored city. On success, focus is
				// cleared and the keyboard closed, and the field then shows the resolved locality,
				// so typing a street address leaves its locality in place.
				UpdateValues();
				if(result != null)
				{
					final TTFEditText etx_city = (TTFEditText)_View.findViewById(R.id.etx_city);
					etx_city.clearFocus();
					InputMethodManager imm = (InputMethodManager)etx_city.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(etx_city.getWindowToken(), 0);
					etx_city.setText(result.toString());
				}
				else
				{
					// Uses the app's CommonDialog with a single centred OK button.
					CommonDialog dialog = new CommonDialog(getActivity(), getResources().getString(R.string.error),getResources().getString(R.string.register_city_no_results));
					dialog.SetButtons(null,
	            			null,
	            			new CommonDialogButton(getActivity(), CommonDialogButton.DialogButton.OKAY, CommonDialogButton.DialogButtonPosition.CENTER));
					dialog.Show();
				}
	    	}
			catch (Exception e) 
			{
				CommonBase.DebugLog(null,e);
			}
    	}
    }
   
    /*
     * Activity Lifecycle
     */

	@Override
    public void onResume() {
        // CommonBase.HandleResume receives this fragment before the framework's own resume, and
        // HandlePause runs before the framework's pause.
        CommonBase.HandleResume(this);
    	super.onResume();
    }
    
	@Override
    public void onPause() {
		CommonBase.HandlePause(this);
    	super.onPause();
    }

	/**
	 * Nothing is done when the fragment is hidden, shown or shown for the first time.
	 */
	@Override
	public void onHide() {
	}

	@Override
	public void onShow() {
	}

	@Override
	public void onFirstShow() {
	}
	
	@Override
    public ActionBarSettings GetActionBarSettings()
    {
    	// Builds a back-style action bar titled with the profile settings string. Pressing it
    	// loads MyProfile in the host SlidingWrapper, and does nothing under any other host.
    	ActionBarSettings abs = new ActionBarSettings(ActionBarSettings.ActionBarSetting.BACK, getResources().getString(R.string.settings_profile));
    	abs.setActionBarButtonPressListener(new ActionBarSettings.ActionBarButtonPressListener() {
			
			@Override
			public void onActionBarButtonPressed(ActionBarSettings.ActionBarButton button) {
				if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
            		((SlidingWrapper)getActivity()).LoadContent("MyProfile",true,null);
			}
		});
    	return abs;
    }
}
