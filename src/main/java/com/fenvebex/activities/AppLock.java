/*
 * Shows the app-lock screen and keeps the Back key from leaving it. onCreate sets the layout, then
 * calls CommonBase.CheckRestart. onResume and onPause pass the activity to CommonBase.HandleResume
 * and CommonBase.HandlePause before calling the superclass.
 */
package com.fenvebex.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.KeyEvent;

import com.fenvebex.common.BaseActivity;
import com.fenvebex.common.CommonBase;
import com.fenvebex.views.R;

public class AppLock extends BaseActivity {
    private Activity ActivityInstance = null;

    private static ProgressDialog dialog = null;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.applock);
        CommonBase.CheckRestart(this);

        // Reference to this instance, set in every onCreate.
        ActivityInstance = this;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // Returning false without calling super.onKeyDown means Activity never starts its own
            // Back handling, so the lock screen cannot be dismissed with Back.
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
