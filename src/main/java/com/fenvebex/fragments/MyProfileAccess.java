/*
 * Lets the user change the account email and password. Both fields are prefilled from AppSettings
 * ("nearoxEmail", and "nearoxPassword" in both password boxes), each inside a collapsable box.
 * Each save button starts a fresh AsyncTask. onPreExecute shows the progress bar. doInBackground
 * validates the input, calls the API and returns an Integer code: 1 success, 0 API refusal or
 * exception, negative for a local validation error. onPostExecute hides the progress bar and turns
 * the code into a dialog or, for a successful password change, closes the screen. AsyncTest
 * follows the same progress pattern around two read-only API calls.
 */
package com.fenvebex.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.ActionBarSettings.ActionBarSetting;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CollapsableBox;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.NearoxApi;
import com.fenvebex.controls.CommonDialog;
import com.fenvebex.controls.TTFEditText;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

public class MyProfileAccess extends BaseFragment {
	private View _View;
	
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
	public ActionBarSettings GetActionBarSettings() {
		// Only a back button is configured, so there is no action bar save and no button listener
		// here.
		return new ActionBarSettings(ActionBarSetting.BACK,getResources().getString(R.string.register_title));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		_View = inflater.inflate(R.layout.myprofileaccess, container, false);

		try {
			TTFEditText etx_email = (TTFEditText)_View.findViewById(R.id.etx_email);
			etx_email.setText(CommonBase.AppSettings.getString("nearoxEmail", ""));
						
			TTFEditText etx_pwd = (TTFEditText)_View.findViewById(R.id.etx_passwordA);
			etx_pwd.setText(CommonBase.AppSettings.getString("nearoxPassword", ""));
			
			TTFEditText etx_confirm = (TTFEditText)_View.findViewById(R.id.etx_passwordB);
			// The confirm box gets the same stored password, so both boxes match at first and
			// saving without edits passes the match check.
			etx_confirm.setText(CommonBase.AppSettings.getString("nearoxPassword", ""));
						
			//Collapsable boxes
			new CollapsableBox(getActivity(), (FrameLayout)_View.findViewById(R.id.flo_change_email), (LinearLayout)_View.findViewById(R.id.llo_change_email), true);
			new CollapsableBox(getActivity(), (FrameLayout)_View.findViewById(R.id.flo_change_password), (LinearLayout)_View.findViewById(R.id.llo_change_password), true);

			
			Button btn_save_email = (Button)_View.findViewById(R.id.btn_save_email);
			btn_save_email.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// A new task is created per click because an AsyncTask instance can be
					// executed only once.
					AsyncSetEmail a = new AsyncSetEmail();
					a.execute();
				}
			});

			Button btn_save_password = (Button)_View.findViewById(R.id.btn_save_password);
			btn_save_password.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					AsyncSetPassword a = new AsyncSetPassword();
					a.execute();
				}
			});

		} catch (Exception e) {
			CommonBase.DebugLog("CHANGE-ME",e);
		}

		return _View;
	}
	
	/**
	 * Fetches channel categories and a page of public channels while showing the progress bar.
	 * Results are discarded and doInBackground always returns 0.
	 */
	public class AsyncTest extends AsyncTask
	{
		protected Object doInBackground(Object... arg0) {
			try {
				NearoxApi.GetCategories("channel");
				NearoxApi.PublicChannels(0, 100, "3002");
			} catch (Exception e) {
				CommonBase.DebugLog("MyStatus",e);
			}
			
			return 0;
		}

		@Override
		protected void onPreExecute() {
			if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
				((SlidingWrapper)getActivity()).ShowProgressBar();
		}


		protected void onPostExecute(Object result)
		{
			try {
				
				if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
					((SlidingWrapper)getActivity()).HideProgressBar();

			} catch (Exception e) {
				CommonBase.DebugLog("MyProfileAccess",e);
			}
		}
	}


	public class AsyncSetEmail extends AsyncTask
	{
		protected Object doInBackground(Object... arg0) {
			try {
				EditText etx_email = (TTFEditText)_View.findViewById(R.id.etx_email);
				// Anything shorter than 5 characters returns -1, which already covers the empty
				// case. For example, "a@b" has length 3 and gets -1 with no API call.
				if(etx_email.getText().toString().equals("") || etx_email.getText().toString().length() < 5)
					return -1;
				
				boolean r = NearoxApi.PostSetEmail(etx_email.getText().toString());

				if(r)
					return 1;
			} catch (Exception e) {
				CommonBase.DebugLog("MyStatus",e);
			}
			
			// 0 is reached when PostSetEmail returns false or anything above throws.
			return 0;
		}

		@Override
		protected void onPreExecute() {
			if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
				((SlidingWrapper)getActivity()).ShowProgressBar();
		}

		protected void onPostExecute(Object result)
		{
			try {
								
				if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
					((SlidingWrapper)getActivity()).HideProgressBar();

				// Only negative codes show the invalid-email dialog. A 0 result (server refusal or
				// exception) and a 1 result both just hide the progress bar and leave the screen
				// open.
				if(result == null || (Integer)result < 0)
				{
					CommonDialog dialog = new CommonDialog(getActivity(), 
							getActivity().getResources().getString(R.string.message), 
							getActivity().getResources().getString(R.string.register_email_invalid_email),
							5000);
					dialog.Show();
				}
			} catch (Exception e) {
				CommonBase.DebugLog("MyProfileAccess",e);
			}
		}
	}

	
	public class AsyncSetPassword extends AsyncTask
	{
		protected Object doInBackground(Object... arg0) {
			try {
				EditText etx_passwordA = (TTFEditText)_View.findViewById(R.id.etx_passwordA);
				EditText etx_passwordB = (TTFEditText)_View.findViewById(R.id.etx_passwordB);

				// Same rule as the email: fewer than 5 characters gives -1. For example, "abcd"
				// gives -1 before the match check.
				if(etx_passwordA.getText().toString().equals("") || etx_passwordA.getText().toString().length() < 5)
					return -1;
				
				// The match check runs after the length check, so a short, mismatched pair reports
				// -1 rather than -2.
				if(!etx_passwordA.getText().toString().equals(etx_passwordB.getText().toString()))
					return -2;
				
				// Only the first box's text is sent. The second box is used only for the match
				// check above.
				boolean r = NearoxApi.PostSetPassword(etx_passwordA.getText().toString());

				if(r)
					return 1;
			} catch (Exception e) {
				CommonBase.DebugLog("MyStatus",e);
			}
			
			return 0;
		}

		@Override
		protected void onPreExecute() {
			if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
				((SlidingWrapper)getActivity()).ShowProgressBar();
		}

		protected void onPostExecute(Object result)
		{
			try {
				if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
					((SlidingWrapper)getActivity()).HideProgressBar();
				
				// Every code except 1 shows a dialog. -1 and 0 both show the invalid-password
				// message, and -2 shows the mismatch message.
				if(result != null && (Integer)result != 1)
				{
					if(result != null && (Integer)result == -1)
					{
						CommonDialog dialog = new CommonDialog(getActivity(), 
								getActivity().getResources().getString(R.string.message), 
								getActivity().getResources().getString(R.string.register_email_invalid_password),
								5000);
						dialog.Show();						
					}else if(result != null && (Integer)result == -2)
					{
						CommonDialog dialog = new CommonDialog(getActivity(), 
								getActivity().getResources().getString(R.string.message), 
								getActivity().getResources().getString(R.string.register_email_passwords_dont_match),
								5000);
						dialog.Show();
					}else{
						CommonDialog dialog = new CommonDialog(getActivity(), 
								getActivity().getResources().getString(R.string.message), 
								getActivity().getResources().getString(R.string.register_email_invalid_password),
								5000);
						dialog.Show();						
						
					}
				}else{
					// Success path: the keyboard is hidden for both password fields before the
					// screen closes, so it does not linger.
					EditText etx_passwordA = (TTFEditText)_View.findViewById(R.id.etx_passwordA);
					EditText etx_passwordB = (TTFEditText)_View.findViewById(R.id.etx_passwordB);

					InputMethodManager imm = (InputMethodManager) etx_passwordA.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
				    imm.hideSoftInputFromWindow(etx_passwordA.getWindowToken(), 0);
				    imm = (InputMethodManager) etx_passwordB.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
				    imm.hideSoftInputFromWindow(etx_passwordB.getWindowToken(), 0);
				    
					// FinishControl is asked to close this content only after a successful change
					// and only when hosted directly by SlidingWrapper.
					if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
						((SlidingWrapper)getActivity()).FinishControl();
				}
			} catch (Exception e) {
				CommonBase.DebugLog("MyProfileAccess",e);
			}
		}
	}
}
