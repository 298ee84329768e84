/*
 * Base for fragment-hosting activities with the same loading dialog and start/stop logging as
 * BaseActivity, but with no class-name exclusions, so every subclass is tracked by analytics. On
 * start it begins tracking and then records itself as CommonBase.CurrentActivity; on stop it ends
 * tracking.
 */
package com.fenvebex.common;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.fenvebex.controls.LoadingDialog;

import java.util.List;

public class BaseFragmentActivity extends FragmentActivity {

    public boolean wasPaused = false;
    private LoadingDialog mLoadingDialog = null;
    private final int LOADINGDIALOG = 1;

    private void WarmStart() {
        com.fenvebex.common.CommonBase.DebugLog("BaseActivity", "WarmStart");
    }

    /**
     * Only the top running task is read; an empty list, or a top activity from this package, means
     * the app is in the foreground.
     */
    private boolean isApplicationBroughtToBackground() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(getPackageName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Created once per id by the framework and then reused, so mLoadingDialog refers to that
        // one instance after the first showProgressDialog.
        if (id == LOADINGDIALOG) {
            mLoadingDialog = new LoadingDialog(this);
            mLoadingDialog.setCancelable(true);
            return mLoadingDialog;
        } else {
            return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        com.fenvebex.common.CommonBase.DebugLog(getLocalClassName(), "Activity onStop");

        // Pairs with activityStart in onStart; since there is no exclusion list here, the two
        // calls stay balanced for every subclass.
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        com.fenvebex.common.CommonBase.DebugLog(getLocalClassName(), "Activity onStart");

        EasyTracker.getInstance(this).activityStart(this);

        com.fenvebex.common.CommonBase.CurrentActivity = this;
    }


    protected void showProgressDialog() {
        try {
            showDialog(LOADINGDIALOG);
        } catch (Exception ex) {
            com.fenvebex.common.CommonBase.DebugLog(null, ex);
            Log.e("BaseActivity", "showProgressDialog", ex);
        }
    }

    /**
     * Does nothing until the dialog has been shown once, because the field is set only in
     * onCreateDialog.
     */
    protected void dismissProgressDialog() {
        try {
            if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                mLoadingDialog.cancel();
            }
        } catch (Exception ex) {
            com.fenvebex.common.CommonBase.DebugLog(null, ex);
            Log.e("BaseActivity", "dismissProgressDialog", ex);
        }
    }
}
