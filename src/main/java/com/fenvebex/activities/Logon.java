/*
 * Logs a user in with email and password. The logon button validates the fields, shows a progress
 * dialog and calls NearoxApi.SessionInit on a worker thread. A long result is session data: it
 * initialises CommonBase.CurrentSession, loads the profile and stores credentials and flags in
 * CommonBase.AppSettings. A short result is treated as an error code, and OnRegisterError switches
 * to the UI thread to dismiss the progress dialog and show a message for it. The activity ends
 * with RESULT_OK after login or -2 on back, or hands over to the main App activity when the user
 * was in demo mode.
 */
package com.fenvebex.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.fenvebex.common.BaseActivity;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.NearoxApi;
import com.fenvebex.common.NearoxSession;
import com.fenvebex.common.FenvebexCustomer;
import com.fenvebex.controls.CommonDialog;
import com.fenvebex.controls.CommonDialogButton;
import com.fenvebex.controls.TTFEditText;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.views.R;

public class Logon extends BaseActivity {

	/**
	 * Holds the live instance. It is set in onCreate and cleared in onDestroy only if it still
	 * points at the activity being destroyed, so an older instance cannot clear a newer one.
	 */
	private static Activity ActivityInstance = null;
	private static ProgressDialog dialog = null;

	/**
	 * Callable from any thread, since all UI work is posted with runOnUiThread. Codes not listed,
	 * including 0 from a failed attempt, show the generic server error; for example, 409 shows the
	 * nickname-taken text and 421 the wrong-credentials text.
	 */
	public void OnRegisterError(final int code)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissProgressDialog();

				String ErrorString = getResources().getString(R.string.register_server_error);
				switch(code)
				{
					case 404 :
						ErrorString = getResources().getString(R.string.register_server_error);				
					break;
					case 409 :
						ErrorString = getResources().getString(R.string.register_nick_taken);
					break;
					case 421 :
						ErrorString = getResources().getString(R.string.login_wrong_email_password);
					break;
					case 414 :
						ErrorString = getResources().getString(R.string.register_nick_invalid);
					break;
					case 415 :
						ErrorString = getResources().getString(R.string.register_email_used);
					break;
					// 401 and 416 share the same confirmation-error message.
					case 401 :
						ErrorString = getResources().getString(R.string.register_confirmed_email_error);
					break;
					case 416 :
						ErrorString = getResources().getString(R.string.register_confirmed_email_error);
					break;

				default :
					ErrorString = getResources().getString(R.string.register_server_error);
				}
				
				CommonDialog dialog = new CommonDialog(Logon.this, getResources().getString(R.string.error), ErrorString);
				dialog.SetButtons(null, null, new CommonDialogButton(Logon.this, CommonDialogButton.DialogButton.OKAY, CommonDialogButton.DialogButtonPosition.CENTER));
				dialog.Show();
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logon);
		ActivityInstance = this;
		CommonBase.CheckRestart(this);

		// An email passed in the "email" extra pre-fills the email field.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("email")) {
				final TTFEditText etx_email = (TTFEditText) findViewById(R.id.etx_email);
				etx_email.setText(extras.getString("email"));
			}
		}

		TTFTextView txv_titel = (TTFTextView) findViewById(R.id.txv_titel);
		txv_titel.setTextSize(25);

		((TTFTextView) findViewById(R.id.txv_email_forgot_password_suffix)).setText("?");
		final TTFTextView txv_email_forgot_password = (TTFTextView) findViewById(R.id.txv_email_forgot_password);
		txv_email_forgot_password.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes whatever email is currently typed so the password screen can start from
				// it.
				final TTFEditText txt_email = (TTFEditText) findViewById(R.id.etx_email);
				final Intent intent = new Intent(Logon.this, Password.class);
				intent.putExtra("email", txt_email.getText().toString());
				startActivity(intent);
			}
		});

		final ImageView img_goback = (ImageView) findViewById(R.id.img_goback);
		img_goback.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// -2 marks leaving without logging in, distinct from RESULT_OK after success.
				setResult(-2);
				finish();
			}
		});

		final FrameLayout btn_logon = (FrameLayout) findViewById(R.id.btn_logon);
		btn_logon.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EasyTracker.getInstance(Logon.this).send(MapBuilder.createEvent("actions", "Logon account", null, null).build());

				final TTFEditText etx_password = (TTFEditText) findViewById(R.id.etx_password);
				final TTFEditText etx_email = (TTFEditText) findViewById(R.id.etx_email);

				if (etx_email.getText().length() > 5 && etx_email.getText().toString().contains("@") && etx_email.getText().toString().contains(".") && etx_password.getText().length() > 3)
				{
					showProgressDialog();
					new Thread(new Runnable() {
						@Override
						public void run() {
							try
							{
								final TTFEditText txt_password = (TTFEditText) findViewById(R.id.etx_password);
								final TTFEditText txt_email = (TTFEditText) findViewById(R.id.etx_email);

								// The result string is either session data or a numeric error
								// code.
								final String result = NearoxApi.SessionInit(txt_email.getText().toString(), txt_password.getText().toString());
								// Results of up to 3 characters are parsed as an error code, for
								// example "409". A short non-numeric result makes parseInt throw,
								// and the catch turns that into code 0.
								if (result.length() > 3)
								{
									// Demo mode must be read before the commit below overwrites
									// nearoxDemoMode with false.
									boolean inDemoMode = CommonBase.AppSettings.getBoolean("nearoxDemoMode", false);

									CommonBase.CurrentSession = new NearoxSession();
									CommonBase.CurrentSession.Initialise(result);
									// The first entry returned by ExtendedProfile(null) becomes
									// the user's profile; its nickname and identifier are saved
									// below.
									CommonBase.MyProfile = (FenvebexCustomer) NearoxApi.ExtendedProfile(null).get(0);

									final SharedPreferences.Editor registerData = CommonBase.AppSettings.edit();
									registerData.putBoolean("nearoxAccountConfirmed", true);
									registerData.putString("nearoxNickname", CommonBase.MyProfile.nickname);
									registerData.putString("nearoxEmail", txt_email.getText().toString());
									registerData.putString("nearoxPassword", txt_password.getText().toString());
									registerData.putString("nearoxIdentifier", CommonBase.MyProfile.identifier);
									registerData.putBoolean("nearoxDemoMode", false);
									registerData.putBoolean("waitingForActivation", false);
									// commit writes synchronously; this runs on the worker thread,
									// not the UI thread.
									registerData.commit();

									if (inDemoMode) {
										// A demo user is sent to the main App activity, addressed
										// by a component name built from CommonBase.APPNAMESPACE,
										// instead of returning a result.
										final Intent intent = new Intent().setComponent(new ComponentName(CommonBase.APPNAMESPACE, CommonBase.APPNAMESPACE + ".App"));
										startActivity(intent);
										finish();
									}
									else {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												dismissProgressDialog();

												setResult(RESULT_OK);
												finish();
											}
										});
									}
								}
								else
									OnRegisterError(Integer.parseInt(result));
							}
							catch (final Exception ex) {
								// Any failure, including a network error or an empty profile list,
								// is logged and reported as code 0.
								CommonBase.DebugLog(null, ex);
								OnRegisterError(0);
							}
						}
					}).start();
				}
				else {
					Toast msg = Toast.makeText(Logon.this, getResources().getString(R.string.login_wrong_email_password), Toast.LENGTH_LONG);
					// Centres the toast and halves its default offsets.
					msg.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, msg.getXOffset() / 2, msg.getYOffset() / 2);
					msg.show();					
				}
			}
		});
	}

	@Override
	protected void onResume() {
		CommonBase.HandleResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		CommonBase.HandlePause(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (ActivityInstance == this)
			ActivityInstance = null;
		super.onDestroy();
	}

}
