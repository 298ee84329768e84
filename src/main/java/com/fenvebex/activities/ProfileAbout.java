/*
 * Shows a profile's nickname and about text. onCreate reads the serialised profile from the intent
 * and fills two text views, and the back image finishes the screen. Resume and pause go through
 * CommonBase so the app's foreground state stays tracked.
 */
package com.fenvebex.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvebex.common.BaseActivity;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.FenvebexCustomer;
import com.fenvebex.views.R;

/**
 * Shows the nickname and the "about me" text (additionalinfo) of the profile in the "PROFILE"
 * extra. Back closes it.
 */
public class ProfileAbout extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profileabout);
		CommonBase.CheckRestart(this);

		try {
			// A missing extra gives null, and then the views keep whatever the layout sets.
			FenvebexCustomer profile = (FenvebexCustomer) getIntent().getSerializableExtra("PROFILE");
			if (profile != null) {
				((TextView) findViewById(R.id.txv_nickname)).setText(profile.nickname);
				((TextView) findViewById(R.id.txv_about)).setText(profile.additionalinfo);
			}

			ImageView img_goback = (ImageView) findViewById(R.id.img_goback);
			img_goback.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
		} catch (Exception e) {
			CommonBase.DebugLog("ProfileAbout", e);
		}
	}

	@Override
	protected void onResume() {
		// Counting this resume stops a pause check posted by the previous screen from marking the
		// app as in the background.
		CommonBase.HandleResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		CommonBase.HandlePause(this);
		super.onPause();
	}
}
