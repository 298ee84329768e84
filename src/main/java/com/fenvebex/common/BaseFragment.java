/*
 * Base fragment for screens swapped in and out by a host: Show, Hide and FirstShow keep the
 * Visible and WasShown flags and call the subclass's onFirstShow, onShow or onHide. Each Show also
 * reports a screen view to analytics under the fragment's simple class name, and every subclass
 * must supply its action-bar settings.
 */
package com.fenvebex.common;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.fenvebex.controls.LoadingDialog;

import java.util.List;

public abstract class BaseFragment extends Fragment {
    public boolean Visible = false;
    public boolean WasShown = false;

    public boolean wasPaused = false;
    private LoadingDialog mLoadingDialog = null;
    private final int LOADINGDIALOG = 1;
    private Tracker tracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The tracker is only set here, so Show must not be called before the fragment's onCreate
        // has run.
        tracker = EasyTracker.getInstance(getActivity());
    }

    public BaseFragment() {
    }

    /**
     * Does nothing here; a subclass receives a result code and extras only by overriding it.
     */
    public void NotifyMe(int RESULTCODE, Bundle EXTRADATA) {

    }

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

    public void Show() {
        com.fenvebex.common.CommonBase.DebugLog("BaseFragment", "Show Fragment: " + getClass().getName());

        Visible = true;

        // The first call goes through FirstShow, so it also sets WasShown and logs a first-show
        // line before onFirstShow runs.
        if (WasShown) {
            onShow();
        } else {
            FirstShow();
        }

        // "&cd" is the analytics screen-name field; it is set before sending so the app view is
        // recorded under this class's simple name.
        tracker.set("&cd", getClass().getSimpleName());
        tracker.send(MapBuilder.createAppView().build());
    }

    public void Hide() {
        com.fenvebex.common.CommonBase.DebugLog("BaseFragment", "Hide Fragment: " + getClass().getName());

        Visible = false;
        onHide();
    }

    public void FirstShow() {
        com.fenvebex.common.CommonBase.DebugLog("BaseFragment", "FirstShow Fragment: " + getClass().getName());

        Visible = true;
        WasShown = true;

        onFirstShow();
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    public abstract ActionBarSettings GetActionBarSettings();

    public abstract void onFirstShow();

    public abstract void onHide();

    public abstract void onShow();
}
