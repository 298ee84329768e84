/*
 * Tests e-mail registration reached from the main menu of a signed-in demo account. clickMenuRow
 * finds the menu row by its title and clicks it, which opens Register. The first test starts
 * AppService to collect the notifications it raises, confirms the address through the test
 * server's confirm link, and waits for the activation notification before checking the settings
 * flags. The second uses an address another account holds and expects the in-use dialog.
 * stopService runs after each test to stop the service.
 */
package com.fenvebex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dorterix.android.AppDriver;
import com.fenvebex.common.CommonBase;
import com.fenvebex.service.AppService;
import com.fenvebex.service.AppServiceTest;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    @After
    public void stopService() {
        AppServiceTest.stopService();
    }

    /** Clicks the row of the main menu that has the given title. */
    public static void clickMenuRow(SlidingWrapper shell, String title) {
        // The menu is the fragment in menu_frame; its ListView carries the platform id
        // android.R.id.list.
        ListView list = (ListView) shell.getSupportFragmentManager().findFragmentById(R.id.menu_frame).getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter without a convertView rather than read from
            // the screen, so rows outside the visible area are found too. The click goes to the
            // inner view with id row.
            View row = list.getAdapter().getView(i, null, list);
            if (AppDriver.texts(row).contains(title)) {
                row.findViewById(R.id.row).performClick();
                return;
            }
        }
        // If no row carries the title, the test fails and the message names that title.
        throw new AssertionError("no menu row " + title);
    }

    /** J4: a demo account registers an e-mail from the menu and is activated once the server has it confirmed. */
    @Test
    public void demoAccountUpgradesToConfirmedEmail() {
        AppDriver d = new AppDriver();
        SlidingWrapper shell = d.signIn("Wanda", "PROXIMITY");
        // The returned list collects the notification ids AppService raises and is checked for
        // NOTIFY_ACTIVATED below.
        List<Integer> notified = AppServiceTest.startService(d);

        clickMenuRow(shell, shell.getString(R.string.springboard_profile_email));
        Register reg = d.follow(Register.class);
        ((EditText) reg.findViewById(R.id.etx_email)).setText("Wanda@example.org");
        ((EditText) reg.findViewById(R.id.etx_password)).setText("sun-4321");
        reg.findViewById(R.id.flo_register).performClick();

        RegisterConfirm confirm = d.follow(RegisterConfirm.class);
        SharedPreferences prefs = CommonBase.AppSettings;
        assertTrue(prefs.getBoolean("waitingForActivation", false));
        // The address was typed with a capital W but is stored and shown in lower case.
        assertEquals("wanda@example.org", prefs.getString("nearoxEmail", ""));
        assertTrue(AppDriver.texts(confirm.getWindow().getDecorView()).contains("wanda@example.org"));
        // The test server's mail for the address must hold the confirm link. Fetching that link
        // later is what confirms the address.
        assertTrue(AppDriver.get("mail?email=wanda@example.org").contains("confirm?email=wanda@example.org"));
        // A second passes with the address still unconfirmed; in that time no activation may be
        // notified and demo mode must stay on.
        d.run(1000);
        assertFalse("activated before the e-mail was confirmed", notified.contains(AppService.NOTIFY_ACTIVATED));
        assertTrue(prefs.getBoolean("nearoxDemoMode", false));

        AppDriver.get("confirm?email=wanda@example.org");
        // Waits up to 25000 ms for the service to report the activation after the confirm link has
        // been fetched.
        d.waitFor("the activation broadcast", () -> notified.contains(AppService.NOTIFY_ACTIVATED), 25000);
        assertTrue(confirm.isFinishing());
        // Each default is the opposite of the expected value, so a missing key fails the check.
        assertFalse(prefs.getBoolean("nearoxDemoMode", true));
        assertTrue(prefs.getBoolean("nearoxAccountConfirmed", false));
        assertFalse(prefs.getBoolean("waitingForActivation", true));
        assertEquals("true", CommonBase.MyProfile.emailConfirmed);
    }

    /** An e-mail address that another account holds is refused with the "already in use" dialog. */
    @Test
    public void takenEmailShowsInUseDialog() {
        AppDriver d = new AppDriver();
        SlidingWrapper shell = d.signIn("Tessa", "SOCIAL");
        clickMenuRow(shell, shell.getString(R.string.springboard_profile_email));
        Register reg = d.follow(Register.class);

        ((EditText) reg.findViewById(R.id.etx_email)).setText("mara@example.org");
        ((EditText) reg.findViewById(R.id.etx_password)).setText("other-99");
        reg.findViewById(R.id.flo_register).performClick();
        // A ProgressDialog is also an AlertDialog, so the wait skips the progress shown while
        // registering and stops only at the error dialog.
        d.waitFor("the error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(reg.getString(R.string.register_email_used), shadowOf(dialog).getMessage().toString());
        assertFalse(reg.isFinishing());
        // The refusal must leave the account in demo mode and not waiting for activation.
        assertFalse(CommonBase.AppSettings.getBoolean("waitingForActivation", false));
        assertTrue(CommonBase.AppSettings.getBoolean("nearoxDemoMode", false));
    }
}
