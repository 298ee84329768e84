/*
 * Shared base for activities: on start it records itself as CommonBase.CurrentActivity and, except
 * for two activities matched by class name, starts and stops analytics tracking with the
 * activity's lifecycle. It also offers a cancelable loading dialog through the framework's
 * managed-dialog ids, opened with showProgressDialog and closed with dismissProgressDialog.
 */
package com.fenvebex.common;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.fenvebex.controls.LoadingDialog;

import java.util.List;

public class BaseActivity extends FragmentActivity {

    public boolean wasPaused = false;
    private LoadingDialog mLoadingDialog = null;
    private final int LOADINGDIALOG = 1;

    private void WarmStart() {
        com.fenvebex.common.CommonBase.DebugLog("BaseActivity", "WarmStart");
    }

    /**
     * Only the top running task is read; the app counts as in the background when that task's top
     * activity belongs to another package, and an empty task list counts as foreground.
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
        // The framework calls this once per dialog id and reuses the result, so mLoadingDialog is
        // set on the first showProgressDialog and kept for later calls; other ids go to the
        // default handling.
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

        // The exclusion compares the runtime class name as a string, so a subclass of either
        // excluded activity is still tracked.
        if (!getClass().getName().equals("com.nearox.android.App") && !getClass().getName().equals("com.fenvebex.activities.Welcome"))
            com.google.analytics.tracking.android.EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        com.fenvebex.common.CommonBase.DebugLog(getLocalClassName(), "Activity onStart");

        com.fenvebex.common.CommonBase.CurrentActivity = this;

        // No analytics tracking for App and Welcome
        if (!getClass().getName().equals("com.nearox.android.App") && !getClass().getName().equals("com.fenvebex.activities.Welcome"))
            com.google.analytics.tracking.android.EasyTracker.getInstance(this).activityStart(this);
    }


    protected void showProgressDialog() {
        try {
            showDialog(LOADINGDIALOG);
        } catch (Exception ex) {
            com.fenvebex.common.CommonBase.DebugLog(null, ex);
            Log.e("BaseActivity", "showProgressDialog", ex);
        }
    }

    protected void dismissProgressDialog() {
        try {
            // Before the first showProgressDialog the field is still null, so dismissing then does
            // nothing; a dialog that is already hidden is also left alone.
            if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                mLoadingDialog.cancel();
            }
        } catch (Exception ex) {
            com.fenvebex.common.CommonBase.DebugLog(null, ex);
            Log.e("BaseActivity", "dismissProgressDialog", ex);
        }
    }
}
