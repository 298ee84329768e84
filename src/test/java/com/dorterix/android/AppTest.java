package com.dorterix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvebex.activities.AppLock;
import com.fenvebex.activities.MotdWebViewer;
import com.fenvebex.activities.MyProfileAccountDeleted;
import com.fenvebex.activities.PinLock;
import com.fenvebex.activities.Welcome;
import com.fenvebex.common.CommonBase;
import com.fenvebex.service.AppService;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * The proximity grid App sets up on a cold start: 3 columns, 4 on a phone wider than 1000 px, 5 on a
     * tablet and on an 800x1280 screen of density 2, a stored "proximityTiles" over all of them; rows 1.25
     * times a column and a half wide.
     */
    @Test
    public void coldStartSizesTheProximityGridToTheDisplay() {
        Object[][] cases = {
                // qualifiers, stored tiles, columns, row height
                { "w360dp-h640dp-xhdpi", null, 3, 257 },
                { "w360dp-h640dp-xxxhdpi", null, 4, 400 },
                { "w400dp-h640dp-xhdpi", null, 5, 182 },
                { "w600dp-h960dp-mdpi", null, 5, 136 },
                { "w360dp-h640dp-xhdpi", 2, 2, 360 },
        };
        for (Object[] c : cases) {
            RuntimeEnvironment.setQualifiers((String) c[0]);
            AppDriver d = new AppDriver();
            if (c[1] != null)
                prefs().edit().putInt("proximityTiles", (Integer) c[1]).commit();
            // each case is a new process
            CommonBase.AppRestart = true;
            d.launch();
            String display = c[0] + " (" + CommonBase.DevicePixelWidth + "x" + CommonBase.DevicePixelHeight + "), tiles " + c[1];
            assertEquals(display, c[2], CommonBase.ProximityColumnCount);
            assertEquals(display, c[3], CommonBase.ProximityRowHeight);
            d.follow(Welcome.class);
        }
    }

    /**
     * A device whose account the server knows: App opens a session, runs the first sync (statuses,
     * categories, own profile, settings) before it shows the shell, then starts the service, which
     * loads the interests and the account's stamps.
     */
    @Test
    public void knownDeviceGetsSessionAndFirstSyncBeforeTheShell() {
        AppDriver d = new AppDriver();
        AppDriver.Member me = onDevice("FoundSyncer");
        d.launch();
        d.follow(SlidingWrapper.class);

        String session = CommonBase.CurrentSession.SessionId();
        assertEquals(32, session.length());
        assertEquals(session, prefs().getString("nearoxSession", ""));
        assertFalse(prefs().getBoolean("nearoxFirstSync", true));
        assertEquals(me.id, CommonBase.MyProfile.identifier);
        assertEquals("At the beach", CommonBase.Statuse.get("2"));
        assertEquals(8, CommonBase.Categories.size());
        assertEquals(Set.of("3001", "3002", "3003"), ids(CommonBase.ChannelCategories, "identifier"));
        assertTrue(prefs().getBoolean("settingShowVisitors", false));
        assertEquals("5", CommonBase.ClientSettings.get("ProximityAdRowInterval"));
        assertTrue(CommonBase.AppInitialised);

        Intent[] service = new Intent[1];
        d.waitFor("the service start", () -> (service[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
        Robolectric.buildService(AppService.class, service[0]).create().startCommand(0, 1);
        // the service stores them one by one: wait for the whole sets
        d.waitFor("stamps and interests", () -> CommonBase.Stamps.size() >= 3 && CommonBase.CurrentSync.GetInterests(null, false).size() >= 10);
        assertEquals(Set.of("1", "2", "3"), ids(CommonBase.Stamps, "StampId"));
        for (Object stamp : CommonBase.Stamps)
            assertTrue(new File(((HashMap<?, ?>) stamp).get("localuri").toString()).length() > 0);
        assertEquals(10, CommonBase.CurrentSync.GetInterests(null, false).size());
        assertEquals("Straight", CommonBase.CurrentSync.GetInterestName("101"));
    }

    /** A deactivated account: the server answers 423, App shows its dialog and neither syncs nor opens the shell. */
    @Test
    public void deactivatedAccountGetsTheDialogAndNoSync() {
        AppDriver d = new AppDriver();
        AppDriver.Member me = onDevice("FoundSleeper");
        AppDriver.get("deactivate?id=" + me.id);
        d.launch();
        d.waitFor("the deactivation dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Account deactivated", shadowOf(dialog).getTitle().toString());
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("deactivated"));
        d.run(500);
        assertNull(CommonBase.CurrentSync);
        assertNull(CommonBase.CurrentSession.SessionId());
        assertEquals("", prefs().getString("nearoxSession", ""));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // OK on the dialog starts over: the server answers 423 again, and the dialog comes back.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        d.waitFor("the dialog again", () -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        assertNull(CommonBase.CurrentSync);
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
        AppDriver.get("motd?on=true");
        try {
            d.signIn("ColdWarm", "SOCIAL");
            assertTrue(CommonBase.AppInitialised);
            MotdWebViewer motd = d.follow(MotdWebViewer.class);
            assertEquals(AppDriver.server() + "/motd/1", motd.getIntent().getStringExtra("url"));
            assertEquals(AppDriver.server() + "/motd/1", shadowOf((WebView) motd.findViewById(R.id.webView1)).getLastLoadedUrl());
        } finally {
            AppDriver.get("motd?on=false");
        }
        started(d);

        Activity warm = d.launch();
        d.awaitFinish(warm);
        assertEquals("", started(d));

        prefs().edit().putBoolean("settingPinProtection", true).putString("LOCKPIN", "4711").commit();
        warm = d.launch();
        d.awaitFinish(warm);
        unlock(d.follow(PinLock.class), d);
    }

    /** J38: with a PIN set, the cold start opens the shell behind the PIN lock; back does not leave it, the PIN does. */
    @Test
    public void pinLockGuardsTheColdStart() {
        AppDriver d = new AppDriver();
        // As the system settings leave it: the setting on the server (the start's sync takes it from there), the PIN here.
        d.account("PinHolder", "PROXIMITY").call("PostSettings", "settingPinProtection", "1");
        prefs().edit().putString("LOCKPIN", "0815").commit();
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
        d.account("GoneDora", "SOCIAL");
        prefs().edit().putBoolean("accountDeleted", true).commit();
        d.launch();
        MyProfileAccountDeleted deleted = d.follow(MyProfileAccountDeleted.class);
        assertTrue(deleted.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(deleted.isFinishing());
        assertEquals("", started(d));
    }

    /** J38: a locked app opens the lock screen instead of the shell, and back does not leave it. */
    @Test
    public void lockedAppOpensAppLock() {
        AppDriver d = new AppDriver();
        d.account("LockedLotta", "SOCIAL");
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

    /** A demo account of this device on the server, kept in the settings as the onboarding leaves them. */
    private static AppDriver.Member onDevice(String nick) {
        AppDriver.Member me = new AppDriver.Member(nick, "53.5511", "9.9937");
        prefs().edit().putString("nearoxGuid", me.guid).putBoolean("nearoxHasGuid", true)
                .putBoolean("nearoxDemoMode", true).putString("nearoxNickname", nick)
                .putString("nearoxCity", "Hamburg").putString("nearoxCountry", "DE")
                .putString("nearoxCityLat", "53.5511").putString("nearoxCityLng", "9.9937")
                .putString("nearoxStartMode", "SOCIAL").commit();
        return me;
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(MyApplication.PREFERENCES_NAME, 0);
    }

    private static Set<String> ids(Iterable<?> rows, String key) {
        Set<String> ids = new HashSet<String>();
        for (Object row : rows)
            ids.add(((HashMap<?, ?>) row).get(key).toString());
        return ids;
    }
}
