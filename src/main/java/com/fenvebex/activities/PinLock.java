package com.fenvebex.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenvebex.common.BaseActivity;
import com.fenvebex.common.CommonBase;
import com.fenvebex.controls.TTFEditText;
import com.fenvebex.views.R;

/**
 * PIN screen. Without INITPIN it waits for the 4-digit PIN kept in AppSettings "LOCKPIN" and
 * finishes with RESULT_OK once it matches. With INITPIN it asks for a new PIN twice, stores it as
 * LOCKPIN and finishes with RESULT_OK; cancel finishes with RESULT_CANCELED.
 */
public class PinLock extends BaseActivity {
	private boolean _InitPin = false;
	private String _NewPin = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pinlock);
		CommonBase.CheckRestart(this);

		try {
			_InitPin = getIntent().getBooleanExtra("INITPIN", false);

			final TextView txv_pin_title = (TextView) findViewById(R.id.txv_pin_title);
			txv_pin_title.setText(_InitPin ? R.string.pinlock_new : R.string.pinlock_enter);

			FrameLayout flo_cancel = (FrameLayout) findViewById(R.id.flo_cancel);
			if (_InitPin) {
				flo_cancel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						setResult(Activity.RESULT_CANCELED);
						finish();
					}
				});
			} else {
				flo_cancel.setVisibility(View.GONE);
			}

			final EditText etx_pin = (TTFEditText) findViewById(R.id.etx_pin);
			// The PIN is checked as soon as its fourth digit is typed
			etx_pin.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				public void afterTextChanged(Editable s) {
					if (s.length() == 4) CheckPin(s.toString(), etx_pin, txv_pin_title);
				}
			});
		} catch (Exception e) {
			CommonBase.DebugLog("PinLock", e);
		}
	}

	private void CheckPin(String pin, EditText etx_pin, TextView txv_pin_title) {
		try {
			TextView txv_pin_message = (TextView) findViewById(R.id.txv_pin_message);

			if (!_InitPin) {
				if (pin.equals(CommonBase.AppSettings.getString("LOCKPIN", ""))) {
					setResult(Activity.RESULT_OK);
					finish();
					return;
				}
				txv_pin_message.setText(R.string.pinlock_wrong);
			} else if (_NewPin == null) {
				// first entry of the new PIN, ask for it once more
				_NewPin = pin;
				txv_pin_title.setText(R.string.pinlock_repeat);
				txv_pin_message.setText("");
			} else if (_NewPin.equals(pin)) {
				SharedPreferences.Editor editor = CommonBase.AppSettings.edit();
				editor.putString("LOCKPIN", pin);
				editor.commit();

				setResult(Activity.RESULT_OK);
				finish();
				return;
			} else {
				// the two entries differ, start again with the first one
				_NewPin = null;
				txv_pin_title.setText(R.string.pinlock_new);
				txv_pin_message.setText(R.string.pinlock_mismatch);
			}

			etx_pin.setText("");
		} catch (Exception e) {
			CommonBase.DebugLog("PinLock", e);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// As on AppLock, back is neither handled nor passed on while the app is locked. Setting up
		// a new PIN can be left with back, which reports RESULT_CANCELED.
		if (!_InitPin && keyCode == KeyEvent.KEYCODE_BACK) {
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
