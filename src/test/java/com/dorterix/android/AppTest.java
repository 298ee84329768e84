package com.dorterix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.fenvebex.activities.Welcome;
import com.fenvebex.common.CommonBase;
import com.fenvebex.service.AppService;
import com.fenvebex.slider.SlidingWrapper;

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
