/*
 * Works the settings and quiet-hours screens of a signed-in user by clicking their widgets, then
 * compares what NearoxApi.GetSettings reports with what CommonBase holds locally. The first test
 * goes from the own profile into settings and then blackout, and checks the stored values after
 * each screen is left. The second buys a Prime subscription through IabHelper's test store to
 * reveal the ad and PIN lock rows. pickTime sets and confirms a time row's picker and waits for it
 * to close.
 */
package com.fenvebex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dorterix.android.AppDriver;
import com.fenvebex.activities.PinLock;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.NearoxApi;
import com.fenvebex.common.CommonBaseTest;
import com.fenvebex.purchase.IabHelper;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SystemSettingsTest {

    /**
     * J31: app settings from the own profile; toggles (the location one reads the other way round), units and picture
     * quality are stored on the server; tiles per row take 3 to 8; the quiet hours picked on the blackout screen are
     * stored when leaving it and show again after the next sync.
     */
    @Test
    public void settingsAndQuietHoursAreStoredOnTheServer() {
        AppDriver d = new AppDriver();
        SlidingWrapper shell = d.signIn("Sven" + MyProfileTest.suffix(), "PROXIMITY");
        MyProfileTest.menu(d, shell, R.string.spring_board_profile, MyProfile.class).getView().findViewById(R.id.flo_settings).performClick();
        View settings = CommunityUsersTest.current(d, shell, SystemSettings.class).getView();

        // Each click flips one value; the expected results below (false, false, true) follow from
        // the toggles' starting states.
        settings.findViewById(R.id.tgl_system_privacy_show_location).performClick();
        settings.findViewById(R.id.tgl_setting_system_privacy_visitors).performClick();
        settings.findViewById(R.id.tgl_setting_system_notifications_email).performClick();
        settings.findViewById(R.id.flo_setting_system_metricselect).performClick();
        // Item 1 of the unit list picks US units, as shown by settingUsMetric true and the
        // settings_measure_us label; item 1 of the picture list sets settingImageHighLoading true.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        settings.findViewById(R.id.flo_setting_system_imageloadingselect).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Waiting only on the last change relies on the earlier changes being stored no later than
        // it; the map is then read once for all the checks.
        d.waitFor("the settings stored", () -> "true".equals(NearoxApi.GetSettings().get("settingImageHighLoading")));
        Map<String, Object> stored = NearoxApi.GetSettings();
        assertEquals("false", stored.get("settingShowCurrentLocation"));
        assertEquals("false", stored.get("settingShowVisitors"));
        assertEquals("true", stored.get("settingPushEmails"));
        assertEquals("true", stored.get("settingUsMetric"));
        assertEquals(shell.getString(R.string.settings_measure_us), ((TextView) settings.findViewById(R.id.txv_metricselected)).getText().toString());

        EditText tiles = settings.findViewById(R.id.etx_number_tiles);
        // Emptying the field first means each append forms a one-digit value: "9" is refused and
        // leaves the field empty, while "5" is taken at once into both ProximityColumnCount and
        // the proximityTiles preference, with no wait.
        tiles.setText("");
        tiles.append("9");
        assertEquals("", tiles.getText().toString());
        tiles.append("5");
        assertEquals(5, CommonBase.ProximityColumnCount);
        assertEquals(5, CommonBase.AppSettings.getInt("proximityTiles", 0));

        settings.findViewById(R.id.flo_setting_system_notifications_blackout).performClick();
        View blackout = CommunityUsersTest.current(d, shell, Blackout.class).getView();
        // Quiet hours are switched on before the times are picked; the sync check further down
        // waits for this toggle to show as checked.
        blackout.findViewById(R.id.tgl_setting_profile_pushblackout_activate).performClick();
        pickTime(d, shell, blackout.findViewById(R.id.flo_setting_profile_pushblackout_activate_starttime), 23, 15);
        pickTime(d, shell, blackout.findViewById(R.id.flo_setting_profile_pushblackout_activate_stoptime), 6, 5);
        assertEquals("23:15", ((TextView) blackout.findViewById(R.id.txv_setting_profile_pushblackout_activate_starttime)).getText().toString());
        // Leaves blackout by the back arrow in the left bar, found as the ImageView whose drawable
        // came from R.drawable.back; the settings are read only once SystemSettings is current
        // again.
        ChatTest.find(shell.findViewById(R.id.llo_left), v -> v instanceof ImageView && ((ImageView) v).getDrawable() != null
                && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == R.drawable.back).performClick();
        CommunityUsersTest.current(d, shell, SystemSettings.class);
        stored = NearoxApi.GetSettings();
        // The stored values carry a fixed date part and a Z suffix, so only the time of day
        // varies; 6:05 is stored as 06:05:00.
        assertEquals("2001-01-01T23:15:00Z", stored.get("settingPushBlackoutStart"));
        assertEquals("2001-01-01T06:05:00Z", stored.get("settingPushBlackoutStop"));

        // After a sync, MyProfile and then Blackout are loaded, so a new blackout view is filled;
        // its toggle and times must come from the synced values, not the old widgets.
        CommonBase.CurrentSync.Sync(false, false);
        shell.LoadContent("MyProfile");
        CommunityUsersTest.current(d, shell, MyProfile.class);
        shell.LoadContent("Blackout");
        View again = CommunityUsersTest.current(d, shell, Blackout.class).getView();
        d.waitFor("the stored quiet hours", () -> ((ToggleButton) again.findViewById(R.id.tgl_setting_profile_pushblackout_activate)).isChecked());
        assertEquals("06:05", ((TextView) again.findViewById(R.id.txv_setting_profile_pushblackout_activate_stoptime)).getText().toString());
    }

    /**
     * J31, Prime: without Prime the ad toggle and the PIN lock are hidden; with a Prime subscription they show, ads
     * can be switched off, and the PIN lock is set up on PinLock (a PIN typed twice) before it is stored.
     */
    @Test
    public void adToggleAndPinLockStayBehindPrime() {
        AppDriver d = new AppDriver();
        SlidingWrapper shell = d.signIn("Prima" + MyProfileTest.suffix(), "PROXIMITY");
        shell.LoadContent("SystemSettings");
        View settings = CommunityUsersTest.current(d, shell, SystemSettings.class).getView();
        // Before any purchase both Prime rows are GONE, not merely disabled.
        assertEquals(View.GONE, settings.findViewById(R.id.flo_setting_system_disable_ads).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.flo_setting_system_pinlock).getVisibility());

        // The test purchase is recorded before Purchase asks for prime_1month as a subs item; the
        // wait ends when the list from openStore gains "bought".
        List<String> results = CommonBaseTest.openStore(d, shell);
        IabHelper.recordTestPurchase("prime_1month");
        CommonBase.PurchaseManager.Purchase("prime_1month", "subs");
        d.waitFor("the purchase", () -> results.contains("bought"));
        assertTrue(CommonBase.HasPrime());

        // Visiting MyProfile and Help first makes SystemSettings load anew after the purchase, so
        // its Prime rows are laid out with HasPrime true.
        for (Class<?> screen : new Class<?>[] { MyProfile.class, Help.class, SystemSettings.class }) {
            shell.LoadContent(screen.getSimpleName());
            CommunityUsersTest.current(d, shell, screen);
        }
        View prime = CommunityUsersTest.current(d, shell, SystemSettings.class).getView();
        assertEquals(View.VISIBLE, prime.findViewById(R.id.flo_setting_system_disable_ads).getVisibility());
        prime.findViewById(R.id.tgl_setting_system_disable_ads).performClick();
        d.waitFor("the ads off", () -> "false".equals(NearoxApi.GetSettings().get("settingCommercialBanners")));

        prime.findViewById(R.id.tgl_setting_system_privacy_pinlock).performClick();
        // The PIN toggle opens PinLock, which d.follow returns; the PIN is set twice, once to
        // enter it and once to confirm it, after which the activity must finish.
        PinLock pin = d.follow(PinLock.class);
        EditText digits = pin.findViewById(R.id.etx_pin);
        digits.setText("4711");
        digits.setText("4711");
        d.awaitFinish(pin);
        d.waitFor("the PIN lock stored", () -> "true".equals(NearoxApi.GetSettings().get("settingPinProtection")));
        // The PIN itself is kept locally under LOCKPIN, while the server only receives
        // settingPinProtection.
        assertEquals("4711", CommonBase.AppSettings.getString("LOCKPIN", ""));
        // Clears the recorded test purchase so that it does not carry into other tests.
        IabHelper.clearTestStore();
    }

    /** A tap on a time row, the time set in its picker and confirmed. */
    static void pickTime(AppDriver d, SlidingWrapper shell, View row, int hour, int minute) {
        row.performClick();
        // The dialog of the timePicker fragment is cast to TimePickerDialog to set the time and to
        // AlertDialog, its superclass, to press the positive button.
        Dialog dialog = MyProfileSettingsTest.dialog(d, shell, "timePicker");
        ((TimePickerDialog) dialog).updateTime(hour, minute);
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Waiting for the fragment to be removed keeps the next pickTime call from finding the old
        // timePicker tag.
        d.waitFor("the picker closed", () -> shell.getSupportFragmentManager().findFragmentByTag("timePicker") == null);
    }
}
