/*
 * Takes a fresh start through the onboarding to the logon screen and runs every path of it: the
 * check on the device, the server's refusal, password resets through the Password screen, and a
 * successful logon that reaches StartupSelect. The backend's mail endpoint is read before and
 * after a reset to count the mails sent. The logon must write the confirmed flag, the demo flag
 * and the e-mail address to AppSettings.
 */
package com.fenvebex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.dorterix.android.AppDriver;
import com.fenvebex.common.CommonBase;
import com.fenvebex.views.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LogonTest {

    /**
     * The seed account's address, which also keys the reset screen's prefill check and the mail
     * count.
     */
    private static final String EMAIL = "mara@example.org";

    /**
     * J2: from the onboarding's "existing account" button a wrong password is refused with the server's 421
     * message, a password reset is mailed (and an unknown address is refused), and the right password logs
     * the seed account in: the start goes on to the start-screen choice with that account's profile.
     */
    @Test
    public void existingAccountLogsInAfterWrongPasswordAndReset() {
        AppDriver d = new AppDriver();
        d.launch();
        d.follow(Welcome.class);
        d.follow(RegisterDemo.class).findViewById(R.id.flo_account_login).performClick();
        Logon logon = d.follow(Logon.class);

        // Too short to be tried: a toast, no call.
        type(logon, R.id.etx_email, "a@b");
        type(logon, R.id.etx_password, "x");
        logon.findViewById(R.id.btn_logon).performClick();
        assertEquals(logon.getString(R.string.login_wrong_email_password), ShadowToast.getTextOfLatestToast());

        type(logon, R.id.etx_email, EMAIL);
        type(logon, R.id.etx_password, "wrong-pass");
        logon.findViewById(R.id.btn_logon).performClick();
        // The refusal dialog shows the same string as the earlier toast, so the wait asks for a
        // showing dialog that contains that string.
        d.waitFor("the refusal", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && AppDriver.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(logon.getString(R.string.login_wrong_email_password)));
        ShadowDialog.getLatestDialog().dismiss();
        // The default false means the check also passes if the flag was never written; it only
        // shows that the refusal did not set it.
        assertEquals(false, CommonBase.AppSettings.getBoolean("nearoxAccountConfirmed", false));

        // Password reset: an unknown address fails, the account's own gets its mail.
        int mails = AppDriver.get("mail?email=" + EMAIL).split("Your new password", -1).length;
        logon.findViewById(R.id.txv_email_forgot_password).performClick();
        Password reset = d.follow(Password.class);
        // The reset screen opens with the address typed in Logon.
        assertEquals(EMAIL, ((EditText) reset.findViewById(R.id.etx_email)).getText().toString());
        type(reset, R.id.etx_email, "nobody@example.org");
        reset.findViewById(R.id.flo_send).performClick();
        // The reset screen closes itself on failure and on success alike, so the outcome is read
        // from the toast.
        d.awaitFinish(reset);
        assertEquals(reset.getString(R.string.register_email_reset_password_failed), ShadowToast.getTextOfLatestToast());

        logon.findViewById(R.id.txv_email_forgot_password).performClick();
        // No typing here: the prefilled EMAIL is sent as it stands.
        reset = d.follow(Password.class);
        reset.findViewById(R.id.flo_send).performClick();
        d.awaitFinish(reset);
        assertEquals(reset.getString(R.string.register_email_reset_password_succeeded), ShadowToast.getTextOfLatestToast());
        assertEquals(mails + 1, AppDriver.get("mail?email=" + EMAIL).split("Your new password", -1).length);

        // The e-mail field still holds EMAIL, so only the password is typed again.
        type(logon, R.id.etx_password, "sand-1234");
        logon.findViewById(R.id.btn_logon).performClick();
        d.follow(StartupSelect.class);
        assertEquals("Mara", CommonBase.MyProfile.nickname);
        assertTrue(CommonBase.AppSettings.getBoolean("nearoxAccountConfirmed", false));
        // The default true makes this pass only if the logon wrote false.
        assertEquals(false, CommonBase.AppSettings.getBoolean("nearoxDemoMode", true));
        assertEquals(EMAIL, CommonBase.AppSettings.getString("nearoxEmail", ""));
    }

    /**
     * Sets the text directly, with no key events, on any activity's EditText.
     */
    private static void type(android.app.Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }
}
