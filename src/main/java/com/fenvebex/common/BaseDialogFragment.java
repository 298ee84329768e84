/*
 * Base dialog fragment that tracks whether it is visible and whether it was ever shown, turning
 * Show and Hide calls into onFirstShow, onShow and onHide callbacks for subclasses.
 */
package com.fenvebex.common;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.support.v4.app.DialogFragment;

import com.fenvebex.controls.LoadingDialog;

import java.util.List;

public abstract class BaseDialogFragment extends DialogFragment {
    public boolean wasPaused = false;
    private LoadingDialog mLoadingDialog = null;
    private final int LOADINGDIALOG = 1;

    public boolean Visible = false;
    public boolean WasShown = false;

    private void WarmStart() {
        com.fenvebex.common.CommonBase.DebugLog("BaseActivity", "WarmStart");
    }

    private boolean isApplicationBroughtToBackground() {
        ActivityManager am = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(getActivity().getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first call runs onFirstShow and later calls run onShow; nothing here clears WasShown, so
     * onFirstShow runs again only through FirstShow or onResume.
     */
    public void Show() {
        Visible = true;

        if (!WasShown) {
            WasShown = true;
            onFirstShow();
        } else {
            onShow();
        }
    }

    public void Hide() {
        Visible = false;
        onHide();
    }

    public void FirstShow() {
        Visible = true;
        WasShown = true;

        onFirstShow();
    }


    @Override
    public void onResume() {
        super.onResume();

        // While visible, each resume goes through FirstShow, so onFirstShow rather than onShow
        // runs again after every pause.
        if (Visible)
            FirstShow();
    }


    public abstract void onFirstShow();

    public abstract void onHide();

    public abstract void onShow();
}
