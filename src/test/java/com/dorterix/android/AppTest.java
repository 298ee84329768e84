package com.dorterix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvebex.activities.AppLock;
import com.fenvebex.activities.MotdWebViewer;
import com.fenvebex.activities.MyProfileAccountDeleted;
import com.fenvebex.activities.PinLock;
import com.fenvebex.common.CommonBase;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private static void prefs(String key, Object value) {
        android.content.SharedPreferences.Editor e = RuntimeEnvironment.getApplication().getSharedPreferences(MyApplication.PREFERENCES_NAME, 0).edit();
        if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
        else e.putString(key, (String) value);
        e.commit();
    }

    /** The activities the app asked to start that the test did not follow, by class name. */
    private static String started(AppDriver d) {
        StringBuilder b = new StringBuilder();
        Intent i;
        while ((i = d.nextStarted()) != null)
            b.append(i.getComponent() == null ? i.getAction() : i.getComponent().getShortClassName()).append(' ');
        return b.toString();
    }

    /**
     * Start path and J37: a cold start opens the shell and, 10 s later, the message of the day from the server;
     * a second launch in the same process is a warm start that only hands back to the running app, and opens
     * the PIN lock once one is set.
     */
    @Test
    public void coldStartShowsMotdAndWarmStartResumes() {
        AppDriver d = new AppDriver();
        d.signIn("Wanda", "SOCIAL");
        assertTrue(CommonBase.AppInitialised);

        MotdWebViewer motd = d.follow(MotdWebViewer.class);
        assertEquals(AppDriver.server() + "/motd/1", motd.getIntent().getStringExtra("url"));
        assertEquals(AppDriver.server() + "/motd/1", shadowOf((WebView) motd.findViewById(R.id.webView1)).getLastLoadedUrl());
        started(d);

        Activity warm = d.launch();
        d.awaitFinish(warm);
        assertEquals("", started(d).replace("com.fenvebex.activities.MotdWebViewer ", ""));

        prefs("settingPinProtection", true);
        prefs("LOCKPIN", "4711");
        warm = d.launch();
        d.awaitFinish(warm);
        unlock(d.follow(PinLock.class), d);
    }

    /** J38: with a PIN set, the cold start opens the shell behind the PIN lock; back does not leave it, the PIN does. */
    @Test
    public void pinLockGuardsTheColdStart() {
        AppDriver d = new AppDriver();
        // As the system settings leave it: the setting on the server (the start's sync takes it from there), the PIN here.
        d.account("Pia", "PROXIMITY").call("PostSettings", "settingPinProtection", "1");
        prefs("LOCKPIN", "0815");
        d.launch();
        d.follow(SlidingWrapper.class);
        PinLock lock = d.follow(PinLock.class);
        assertEquals(lock.getString(R.string.pinlock_enter), ((TextView) lock.findViewById(R.id.txv_pin_title)).getText().toString());
        assertFalse(lock.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(lock.isFinishing());
        unlock(lock, d);
    }

    private static void unlock(PinLock lock, AppDriver d) {
        EditText pin = (EditText) lock.findViewById(R.id.etx_pin);
        pin.setText("1234");
        assertEquals(lock.getString(R.string.pinlock_wrong), ((TextView) lock.findViewById(R.id.txv_pin_message)).getText().toString());
        assertFalse(lock.isFinishing());
        pin.setText(CommonBase.AppSettings.getString("LOCKPIN", ""));
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
        d.awaitFinish(lock);
    }

    /** J38: an account deleted on this device opens the deleted-account screen at start, which back cannot leave. */
    @Test
    public void deletedAccountOpensDeletedScreen() {
        AppDriver d = new AppDriver();
        d.account("Dora", "SOCIAL");
        prefs("accountDeleted", true);
        d.launch();
        MyProfileAccountDeleted deleted = d.follow(MyProfileAccountDeleted.class);
        assertTrue(deleted.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(deleted.isFinishing());
        assertEquals("", started(d));
    }

    /** J38: an account the server deactivated (423) gets the deactivation dialog instead of the shell; OK tries again. */
    @Test
    public void deactivatedAccountShowsDialog() {
        AppDriver d = new AppDriver();
        AppDriver.Member me = d.account("Dirk", "SOCIAL");
        AppDriver.get("deactivate?id=" + me.id);
        Activity app = d.launch();
        d.waitFor("the deactivation dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.account_deactivated), shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(R.string.account_deactivated_text), shadowOf(dialog).getMessage().toString());
        assertFalse(CommonBase.AppSettings.contains("nearoxSession"));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        d.waitFor("the dialog again", () -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        d.run(500);
        assertFalse(started(d).contains("SlidingWrapper"));
        assertFalse(app.isFinishing());
    }

    /** J38: a locked app opens the lock screen instead of the shell, and back does not leave it. */
    @Test
    public void lockedAppOpensAppLock() {
        AppDriver d = new AppDriver();
        d.account("Lotta", "SOCIAL");
        CommonBase.APPLOCKED = true;
        try {
            d.launch();
            AppLock lock = d.follow(AppLock.class);
            assertFalse(lock.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            assertFalse(started(d).contains("SlidingWrapper"));
        } finally {
            CommonBase.APPLOCKED = false;
        }
    }
}
