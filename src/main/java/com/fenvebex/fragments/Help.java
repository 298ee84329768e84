/*
 * Builds the help screen: a collapsible box, rows that open fixed URLs from string resources in
 * the WebViewer activity, a row that starts a support e-mail, and a version row. Tapping the
 * version row seven times, each tap under two seconds after the last, turns on debug mode, stores
 * it in the app settings and loads the "Debug" content. Once debug mode is on, a single tap loads
 * that content directly. Any action bar button press loads "MyProfile" when hosted by
 * SlidingWrapper.
 */
package com.fenvebex.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.fenvebex.activities.WebViewer;
import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CollapsableBox;
import com.fenvebex.common.CommonBase;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.util.Date;

public class Help extends BaseFragment {

	private View _View;
	private static ProgressDialog dialog = null;
	/**
	 * Time in milliseconds of the last version tap, 0 before the first. It is static, so the tap
	 * sequence survives recreating this fragment.
	 */
	private static long debug_last_click = 0;
	/**
	 * Counts quick consecutive version taps toward the seven that enable debug mode.
	 */
	private static int debug_click_counter = 0;

	public Help() {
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

	/**
	 * Hier wird die Inhalte definiert und mit Daten gefüllt
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		_View = inflater.inflate(R.layout.help, container, false);

		// Init Box
		CollapsableBox cbx_help = new CollapsableBox(getActivity(),
				(FrameLayout) _View.findViewById(R.id.flo_help),
				(LinearLayout) _View.findViewById(R.id.llo_help), true);

		// Website Link
		FrameLayout flo_website = (FrameLayout) _View
				.findViewById(R.id.flo_website);
		flo_website.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// WebViewer reads the page to open from the "url" extra; the other link rows use
				// the same pattern.
				Intent i = new Intent(getActivity(), WebViewer.class);
				i.putExtra("url",
						(getResources().getString(R.string.STATIC_URL_WEBSITE)));
				startActivity(i);
			}
		});

		// Support Link
		FrameLayout flo_support_center = (FrameLayout) _View
				.findViewById(R.id.flo_support_center);
		flo_support_center.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), WebViewer.class);
				i.putExtra(
						"url",
						(getResources().getString(R.string.STATIC_URL_SUPPORT)));
				startActivity(i);
			}
		});

		// Support E-Mail
		FrameLayout flo_email_support = (FrameLayout) _View
				.findViewById(R.id.flo_email_support);
		flo_email_support.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// setType is called twice and the later "message/rfc822" replaces
					// "text/plain", which steers the chooser toward e-mail apps.
					Intent i = new Intent(Intent.ACTION_SEND);
					i.setType("text/plain");
					i.putExtra(Intent.EXTRA_EMAIL,
							new String[] { getResources().getString(
									R.string.SUPPORT_EMAIL) });

					i.putExtra(Intent.EXTRA_SUBJECT, CommonBase.APPNAME
							+ " Support Anfrage (Android)");
					i.putExtra(Intent.EXTRA_TEXT, "");

					i.setType("message/rfc822");
					// When no app can handle the intent, startActivity throws and the catch shows
					// an error toast instead.
					startActivity(i);
				} catch (Exception e) {
					Toast toast = Toast
							.makeText(
									_View.getContext(),
									getResources().getString(
											R.string.error_no_email_client),
									Toast.LENGTH_LONG);
					toast.show();
					CommonBase.DebugLog(null, e);
				}
			}
		});

		// Version
		// Debug Mode
		TTFTextView txv_version = (TTFTextView) _View
				.findViewById(R.id.txv_version);
		// Shows the app name followed by " v" and the version name.
		txv_version.setText(CommonBase.APPNAME + " v"
				+ CommonBase.AppVersionName);

		FrameLayout flo_version = (FrameLayout) _View
				.findViewById(R.id.flo_version);
		flo_version.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With debug mode already on, one tap opens the Debug content and no taps are
				// counted.
				if (CommonBase.DebugMode) {
					if (getActivity() != null
							&& getActivity().getClass() == SlidingWrapper.class) {
						((SlidingWrapper) getActivity()).LoadContent("Debug");
					}
				} else {

					// Reset
					if (debug_last_click != 0
							&& new Date().getTime() - debug_last_click >= 2000) {
						// A gap of 2000 ms or more resets the count to 0, and that tap itself is
						// not counted. Example: after such a pause, seven more quick taps are
						// needed.
						debug_click_counter = 0;
						debug_last_click = new Date().getTime();
					} else {
						// The very first tap also lands here, because debug_last_click is still 0.
						debug_click_counter++;
						debug_last_click = new Date().getTime();
						if (debug_click_counter >= 3) {
						}
					}

					// Trace: seven taps with each gap under 2 s raise the count 1 through 7 and
					// enable debug mode on the seventh.
					if (debug_click_counter >= 7) {
						CommonBase.DebugMode = true;
						SharedPreferences.Editor sp_editor = CommonBase.AppSettings
								.edit();
						// Persisted under "DebugMode"; commit writes synchronously before the
						// Debug content loads.
						sp_editor.putBoolean("DebugMode", true);
						sp_editor.commit();

						if (getActivity() != null
								&& getActivity().getClass() == SlidingWrapper.class) {
							((SlidingWrapper) getActivity())
									.LoadContent("Debug");
						}
					}
				}

			}
		});

		// Impressum Link
		FrameLayout flo_impressum = (FrameLayout) _View
				.findViewById(R.id.flo_impressum);
		flo_impressum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), WebViewer.class);
				i.putExtra(
						"url",
						(getResources()
								.getString(R.string.STATIC_URL_IMPRESSUM)));
				startActivity(i);
			}
		});

		// AGB Link
		FrameLayout flo_agb = (FrameLayout) _View.findViewById(R.id.flo_agb);
		flo_agb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), WebViewer.class);
				i.putExtra("url",
						(getResources().getString(R.string.TOS_URL)));
				startActivity(i);
			}
		});
		// Privacy Link
		FrameLayout flo_toc = (FrameLayout) _View.findViewById(R.id.flo_toc);
		flo_toc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), WebViewer.class);
				i.putExtra(
						"url",
						(getResources().getString(R.string.STATIC_URL_PRIVACY)));
				startActivity(i);
			}
		});

		return _View;

	}

	@Override
	public ActionBarSettings GetActionBarSettings() {

		ActionBarSettings abs = new ActionBarSettings(
				ActionBarSettings.ActionBarSetting.BACK,
				getResources().getString(R.string.spring_board_help));
		// The listener ignores which button was pressed, so every action bar button leads to
		// "MyProfile".
		abs.setActionBarButtonPressListener(new ActionBarSettings.ActionBarButtonPressListener() {
			@Override
			public void onActionBarButtonPressed(ActionBarSettings.ActionBarButton abb) {
				if (getActivity() != null
						&& getActivity().getClass() == SlidingWrapper.class) {
					((SlidingWrapper) getActivity()).LoadContent("MyProfile",
							true, null);
				}
			}
		});

		return abs;
	}

}
