/*
 * Entry screen that hands sign-in off to other screens and reports success back to whoever
 * launched it. onCreate opens the demo registration at once, then wires help, demo, login and
 * Facebook controls, each starting a screen for a result under its own request code.
 * onActivityResult turns a RESULT_OK from those screens into RESULT_OK for this activity and
 * finishes it, so a child that ends any other way leaves the user on these buttons. The back key
 * is swallowed here.
 */
package com.fenvebex.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.fenvebex.common.BaseActivity;
import com.fenvebex.common.CommonBase;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.views.R;

public class Welcome extends BaseActivity {

    /**
     * Request codes that onActivityResult matches to tell which child screen answered.
     */
    private static final int INTENT_LOGON = 4;
    private static final int INTENT_DEMO = 5;
    private static final int INTENT_FACEBOOK = 6;
    private SharedPreferences mPrefs;
    private static ProgressDialog dialog = null;
    private Activity ActivityInstance = null;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.welcome);

        // The demo registration is launched before the buttons are wired, so it comes up over this
        // screen on launch; if it ends without RESULT_OK, this screen simply stays up with its
        // buttons.
        com.fenvebex.common.CommonBase.DebugLog("Welcome", "Redirecting to RegisterDemo.class");
        Intent intent = new Intent(Welcome.this, RegisterDemo.class);
        startActivityForResult(intent, INTENT_DEMO);
        // The click handlers below start activities through this reference, so it must be
        // set before any button can be pressed.
        ActivityInstance = this;
        CommonBase.CheckRestart(ActivityInstance);


        TTFTextView txv_help = (TTFTextView) findViewById(R.id.txv_help);
        txv_help.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Help opens the support page from a string resource in the in-app web viewer,
                // sliding it up over a dimmed screen; it is not started for a result, so closing
                // it changes nothing here.
                Intent intent = new Intent(Welcome.this, WebViewer.class);
                intent.putExtra("url", getResources().getString(R.string.STATIC_URL_SUPPORT));
                startActivity(intent);
                overridePendingTransition(R.anim.slide_up, R.anim.dim_out);
            }
        });

        LinearLayout llo_demo = (LinearLayout) findViewById(R.id.llo_demo);
        llo_demo.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent intent = new Intent(ActivityInstance, RegisterDemo.class);
                ActivityInstance.startActivityForResult(intent, INTENT_DEMO);
            }
        });

        LinearLayout llo_login = (LinearLayout) findViewById(R.id.llo_login);
        llo_login.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent intent = new Intent(ActivityInstance, Logon.class);
                ActivityInstance.startActivityForResult(intent, INTENT_LOGON);
            }
        });

        LinearLayout llo_facebook = (LinearLayout) findViewById(R.id.llo_facebook);
        llo_facebook.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent intent = new Intent(ActivityInstance, RegisterFacebook.class);
                ActivityInstance.startActivityForResult(intent, INTENT_FACEBOOK);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v("Nearox", "OnActivityResult: " + String.valueOf(resultCode));

        com.fenvebex.common.CommonBase.DebugLog("Welcome", "Response to Welcome.class - " + String.valueOf(requestCode) + " - " + (resultCode == RESULT_OK ? "OK" : String.valueOf(resultCode)));

        switch (requestCode) {
            case INTENT_LOGON:
                // A successful login becomes this activity's own result and ends the welcome flow;
                // any other result code keeps the screen open.
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            case INTENT_FACEBOOK:
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
            case INTENT_DEMO:
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            default: // nothing
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so back does nothing here and this activity never
        // finishes through it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
