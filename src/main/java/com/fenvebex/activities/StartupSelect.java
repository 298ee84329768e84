/*
 * Lets the user choose one of two start modes on a selection screen and saves the choice before
 * moving on. Tapping either row swaps the two checkbox images and records the mode in START_MODE,
 * which starts as the social mode. The OK button writes the mode to the shared app settings under
 * nearoxStartMode as "PROXIMITY" or "SOCIAL", then opens SlidingWrapper.
 */
package com.fenvebex.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenvebex.common.BaseActivity;
import com.fenvebex.common.CommonBase;
import com.fenvebex.controls.LoadingDialog;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

public class StartupSelect extends BaseActivity {
	
	//======================================================================================================
	// M E M B E R S
	//======================================================================================================
	
	private LoadingDialog mLoadingDialog = null;
    private static final int START_PROX = 1;
    private static final int START_SOCIAL = 2;
    /**
     * Only changed by the two row taps. If neither row is tapped, the saved mode is SOCIAL.
     */
    private int START_MODE = START_SOCIAL;
	
	//======================================================================================================
	// P R O G R E S S    D I A L O G
	//======================================================================================================

	@Override
	protected void showProgressDialog() {
		try {
			// The dialog is created lazily and shown only when hidden, so repeated calls do not
			// stack dialogs.
			if (mLoadingDialog==null) {
				mLoadingDialog = new LoadingDialog(this);
			}
			if (mLoadingDialog!=null) {
				if (!mLoadingDialog.isShowing()) {
					mLoadingDialog.show();
				}
			}
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
	}
	
	@Override
	protected void dismissProgressDialog() {
		try {
			if (mLoadingDialog!=null) {
				if (mLoadingDialog.isShowing()) {
					mLoadingDialog.dismiss();
				}
			}	
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
	}
	
	
	//======================================================================================================
	// O N C R E A T E
	//======================================================================================================
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.startupselect);

        CommonBase.CheckRestart(this);
        
        FrameLayout flo_ok = (FrameLayout)findViewById(R.id.flo_ok);
        flo_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		        SharedPreferences.Editor editor = CommonBase.AppSettings.edit();
		        editor.putString("nearoxStartMode", (START_MODE==START_PROX)?"PROXIMITY":"SOCIAL");
		        // commit writes synchronously, so the new start mode is stored before the next
		        // activity starts and reads it.
		        editor.commit();
		        Intent intent = new Intent(StartupSelect.this, SlidingWrapper.class);
		        // The two flags are separate bits, so adding them gives the same value as OR-ing
		        // them. An existing SlidingWrapper instance is reused and the activities above it
		        // are cleared.
		        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_SINGLE_TOP);
		        startActivity(intent);
			}
		});
        
        RelativeLayout rlo_social = (RelativeLayout)findViewById(R.id.rlo_social);
        rlo_social.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each tap sets both images, keeping exactly one checkbox shown as active in step
				// with START_MODE.
				ImageView imv_social_select = (ImageView)findViewById(R.id.imv_social_select);
		        imv_social_select.setImageResource(R.drawable.checkbox_active);
				ImageView imv_prox_select = (ImageView)findViewById(R.id.imv_prox_select);
		        imv_prox_select.setImageResource(R.drawable.checkbox);
		        START_MODE = START_SOCIAL;
			}
		});
        RelativeLayout rlo_prox = (RelativeLayout)findViewById(R.id.rlo_prox);
        rlo_prox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ImageView imv_social_select = (ImageView)findViewById(R.id.imv_social_select);
		        imv_social_select.setImageResource(R.drawable.checkbox);
				ImageView imv_prox_select = (ImageView)findViewById(R.id.imv_prox_select);
		        imv_prox_select.setImageResource(R.drawable.checkbox_active);
		        START_MODE = START_PROX;
			}
		});
    }

    //======================================================================================================
	// O N R E S U M E 	 /  P A U S E
	//======================================================================================================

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
