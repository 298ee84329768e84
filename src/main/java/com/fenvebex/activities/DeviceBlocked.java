/*
 * Shows a screen that the Back key cannot leave, and forwards resume and pause to CommonBase.
 */
package com.fenvebex.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.KeyEvent;

import com.fenvebex.common.BaseActivity;
import com.fenvebex.common.CommonBase;
import com.fenvebex.views.R;

public class DeviceBlocked extends BaseActivity {

	private Activity ActivityInstance = null;
	private static ProgressDialog dialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.deviceblocked);

		CommonBase.CheckRestart(this);

		ActivityInstance = this;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returning without calling super skips the default Back handling that would finish
			// the activity, so the user stays on this screen.
			return false;
		}
		return super.onKeyDown(keyCode, event);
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
}
