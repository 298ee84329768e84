/*
 * Walks from the own profile to the help screen and checks the intents it starts for the support
 * pages and the support mail. It then taps the version until the debug screen opens, grants and
 * withdraws Prime through the debug screen's test code, uploads the debug log and confirms the
 * debug screen now opens with one tap. primeCode opens the code dialog, types a code and confirms
 * it.
 */
package com.fenvebex.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.dorterix.android.AppDriver;
import com.fenvebex.activities.WebViewer;
import com.fenvebex.common.CommonBase;
import com.fenvebex.controls.CommonDialogButton;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    /**
     * J33: help from the own profile opens its pages in the web viewer and writes to support by mail; seven quick taps
     * on the version open the debug screen (and from then on one tap), whose Prime test code takes only the account's
     * own code and can be withdrawn, and which sends the debug log to the server.
     */
    @Test
    public void helpPagesSupportMailAndTheDebugScreen() {
        AppDriver d = new AppDriver();
        SlidingWrapper shell = d.signIn("Helga" + MyProfileTest.suffix(), "PROXIMITY");
        MyProfileTest.menu(d, shell, R.string.spring_board_profile, MyProfile.class).getView().findViewById(R.id.flo_help).performClick();
        View help = CommunityUsersTest.current(d, shell, Help.class).getView();

        help.findViewById(R.id.flo_support_center).performClick();
        Intent page = shadowOf(shell).getNextStartedActivity();
        assertEquals(WebViewer.class.getName(), page.getComponent().getClassName());
        // The support page opens in the app's web viewer, with its address passed as the "url"
        // extra.
        assertEquals(shell.getString(R.string.STATIC_URL_SUPPORT), page.getStringExtra("url"));
        help.findViewById(R.id.flo_email_support).performClick();
        Intent mail = shadowOf(shell).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] { shell.getString(R.string.SUPPORT_EMAIL) }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // Six taps leave the help screen in place; the seventh after the 600 ms pause still opens
        // the debug screen, so the pause does not reset the count.
        for (int i = 0; i < 6; i++)
            help.findViewById(R.id.flo_version).performClick();
        d.run(600);
        assertTrue(((Help) shell.getSupportFragmentManager().findFragmentByTag("Help")).Visible);
        help.findViewById(R.id.flo_version).performClick();
        View debug = CommunityUsersTest.current(d, shell, Debug.class).getView();
        // Opening the debug screen sets the DebugMode setting, which persists.
        assertTrue(CommonBase.AppSettings.getBoolean("DebugMode", false));

        // A code other than "2" followed by the account's own identifier leaves Prime off.
        primeCode(debug, "2100001");
        assertFalse(CommonBase.HasPrime());
        primeCode(debug, "2" + CommonBase.MyProfile.identifier);
        assertTrue(CommonBase.HasPrime());
        // With Prime on, the same button's dialog, answered with cancel, withdraws it.
        debug.findViewById(R.id.flo_primeaccess).performClick();
        ChatTest.press(ShadowDialog.getLatestDialog(), CommonDialogButton.DialogButton.CANCEL);
        assertFalse(CommonBase.HasPrime());

        debug.findViewById(R.id.flo_debuglog).performClick();
        // The upload is checked at the server, keyed by the account's identifier.
        d.waitFor("the debug log on the server", () -> AppDriver.get("log?id=" + CommonBase.MyProfile.identifier).contains("Debug log of"));

        shell.LoadContent("Help");
        // Because DebugMode stays set, one tap on the version now opens the debug screen.
        CommunityUsersTest.current(d, shell, Help.class).getView().findViewById(R.id.flo_version).performClick();
        CommunityUsersTest.current(d, shell, Debug.class);
    }

    /** The Prime test code typed into the debug screen's dialog and confirmed. */
    static void primeCode(View debug, String code) {
        debug.findViewById(R.id.flo_primeaccess).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etx_input)).setText(code);
        // Confirming applies the typed code; cancel would leave it unused.
        ChatTest.press(dialog, CommonDialogButton.DialogButton.OKAY);
    }
}
