/*
 * Lets the user edit a free-text "additional info" field on their profile, limited to 100
 * characters. The view is prefilled from the cached CommonBase.MyProfile.additionalinfo. The
 * action bar offers back and save. Back hides the keyboard and returns to "MyProfileSettings"
 * without posting anything. Save shows the progress bar and posts the text on a worker thread. On
 * success it updates the cached profile and asks CurrentSync to sync it. It then goes back to the
 * UI thread to hide the progress bar and load "MyProfileSettings".
 */
package com.fenvebex.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.ActionBarSettings.ActionBarButton;
import com.fenvebex.common.ActionBarSettings.ActionBarButtonPressListener;
import com.fenvebex.common.ActionBarSettings.ActionBarSetting;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.NearoxApi;
import com.fenvebex.controls.TTFEditText;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

public class MyProfileAboutMe extends BaseFragment{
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
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
		_View = inflater.inflate(R.layout.myprofileaboutme, container, false);

		try {
			TTFEditText etx_aboutme = (TTFEditText)_View.findViewById(R.id.etx_aboutme);
			// The "100" in the hint must match the LengthFilter limit below, so a change to the
			// limit needs both edited.
			etx_aboutme.setHint(String.format(getResources().getString(R.string.additional_info_placeholder), "100"));

			etx_aboutme.setText(CommonBase.MyProfile.additionalinfo);
			
			// setFilters replaces every filter the field already had. The stored text was set just
			// above, before the filter was installed, so a longer saved value is shown in full and
			// only new typing or pasting is cut at 100 characters.
			InputFilter[] FilterArray = new InputFilter[1];
			FilterArray[0] = new InputFilter.LengthFilter(100);
			etx_aboutme.setFilters(FilterArray);
			
		} catch (Exception e) {
			CommonBase.DebugLog("CHANGE-ME",e);
		}

		return _View;
	}

	@Override
	public ActionBarSettings GetActionBarSettings() {
		// BACK puts a back button on the left and SAVE is added on the right, so the listener
		// below receives one of these two buttons.
		ActionBarSettings abs = new ActionBarSettings(ActionBarSetting.BACK,getResources().getString(R.string.setting_profile_additionalinfo));
		abs.RightButtons.add(ActionBarButton.SAVE);

		abs.setActionBarButtonPressListener(new ActionBarButtonPressListener() {
			@Override
			public void onActionBarButtonPressed(ActionBarButton b) {
				try {
					if(b == ActionBarButton.BACK)
					{
						// The keyboard is hidden before navigating, so it does not stay open over
						// the settings screen.
						EditText etx_aboutme = (TTFEditText)_View.findViewById(R.id.etx_aboutme);
						InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(etx_aboutme.getWindowToken(), 0);

						// The exact class is compared, so a subclass of SlidingWrapper would not
						// navigate.
						if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
							((SlidingWrapper)getActivity()).LoadContent("MyProfileSettings");
					}
					else if(b == ActionBarButton.SAVE)
					{
						if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
							((SlidingWrapper)getActivity()).ShowProgressBar();
						
						EditText etx_aboutme = (TTFEditText)_View.findViewById(R.id.etx_aboutme);
						InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(etx_aboutme.getWindowToken(), 0);
						
						// PostAdditionalInfo runs off the UI thread. The field is read again
						// inside the runnable, so the text sent is whatever the field holds when
						// the thread runs.
						new Thread(new Runnable() {
							public void run() {
								try {
									EditText etx_aboutme = (TTFEditText)_View.findViewById(R.id.etx_aboutme);
									boolean result = NearoxApi.PostAdditionalInfo(etx_aboutme.getText().toString());
									
									// The cache and sync are updated only when the server accepts
									// the text. The screen is closed either way.
									if(result)
									{
										CommonBase.MyProfile.additionalinfo = etx_aboutme.getText().toString();
										CommonBase.CurrentSync.SyncProfile();
									}
									
									// Progress and navigation touch views, so they are posted back
									// to the UI thread after the request finishes.
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											try {
												if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
													((SlidingWrapper)getActivity()).HideProgressBar();	
												
												if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
													((SlidingWrapper)getActivity()).LoadContent("MyProfileSettings");
											} catch (Exception e) {
												CommonBase.DebugLog("MyProfileAboutMe",e);
											}
										}
									});
									
								} catch (Exception e) {
									CommonBase.DebugLog("MyProfileAboutMe",e);
								}
							}
						}).start();
					}
				} catch (Exception e) {
					CommonBase.DebugLog("MyProfileAboutMe",e);
				}
			}
		});

		return abs;
	}
}
