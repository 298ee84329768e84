/*
 * Runs the own-profile access screen for an account whose e-mail is already confirmed, end to end
 * against the driver's server. The test first registers and confirms an address through the API
 * and writes that state into the app settings, so the screen opens prefilled. It then feeds
 * invalid inputs, each checked by refused(), which waits for the refusal dialog, closes it and
 * checks the screen is still shown. Valid inputs are then saved. The saved address is proved by
 * the confirmation mail, and the saved password by a fresh sign-in under another device id.
 */
package com.fenvebex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.dorterix.android.AppDriver;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.NearoxApi;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MyProfileAccessTest {

    /**
     * J28: access data from the own profile of a confirmed account; a too short address and differing or short
     * passwords are refused with their messages; a new address is stored (to be confirmed by mail) and the new
     * password signs in on another device.
     */
    @Test
    public void emailAndPasswordAreChanged() {
        AppDriver d = new AppDriver();
        String suffix = MyProfileTest.suffix();
        SlidingWrapper shell = d.signIn("Akim" + suffix, "PROXIMITY");
        String email = "akim" + suffix + "@example.org";
        NearoxApi.Register(email, "sand-1234");
        // Requests the confirm path for the address, the same path the test later looks for inside
        // the mail.
        AppDriver.get("confirm?email=" + email);
        // commit() writes synchronously, so the values are in place before the menu opens the
        // screen that reads them.
        CommonBase.AppSettings.edit().putBoolean("nearoxAccountConfirmed", true).putString("nearoxEmail", email).putString("nearoxPassword", "sand-1234").commit();

        MyProfileTest.menu(d, shell, R.string.spring_board_profile, MyProfile.class).getView().findViewById(R.id.flo_access).performClick();
        View access = CommunityUsersTest.current(d, shell, MyProfileAccess.class).getView();
        EditText address = access.findViewById(R.id.etx_email), a = access.findViewById(R.id.etx_passwordA), b = access.findViewById(R.id.etx_passwordB);
        assertEquals(email, address.getText().toString());
        // Only the second password field is checked for the stored password; the first is left
        // unasserted.
        assertEquals("sand-1234", b.getText().toString());

        address.setText("a@b");
        refused(d, access, R.id.btn_save_email, R.string.register_email_invalid_email);
        String renewed = "akim.new" + suffix + "@example.org";
        address.setText(renewed);
        access.findViewById(R.id.btn_save_email).performClick();
        // Polls the driver's mailbox endpoint until a mail for the renewed address carries its
        // confirm path, so the save is proved on the server side.
        d.waitFor("the confirmation mail", () -> AppDriver.get("mail?email=" + renewed).contains("confirm?email=" + renewed));

        a.setText("dune-5678");
        b.setText("dune-5679");
        refused(d, access, R.id.btn_save_password, R.string.register_email_passwords_dont_match);
        // Here both rules are broken at once, because b still holds "dune-5679", yet the test
        // expects the invalid-password message.
        a.setText("dun");
        refused(d, access, R.id.btn_save_password, R.string.register_email_invalid_password);
        a.setText("dune-5678");
        b.setText("dune-5678");
        access.findViewById(R.id.btn_save_password).performClick();
        // A successful save returns to the MyProfile hub; current() waits for that fragment.
        CommunityUsersTest.current(d, shell, MyProfile.class);
        // A random UUID stands in for a device that never signed in, so success here can only come
        // from the renewed address and the new password.
        String session = (String) AppDriver.call(UUID.randomUUID().toString(), "", "SessionInit", renewed, "dune-5678");
        assertEquals(32, session.length());
    }

    /** A save button whose input the screen refuses with that message. */
    static void refused(AppDriver d, View screen, int button, int message) {
        screen.findViewById(button).performClick();
        // The text is resolved through the screen's own resources, so it matches whatever locale
        // the dialog was built in.
        String text = screen.getResources().getString(message);
        d.waitFor(text, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && AppDriver.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text));
        // Dismissing leaves no stale showing dialog behind, so the next refused() call waits for a
        // dialog of its own.
        ShadowDialog.getLatestDialog().dismiss();
        // The refusal must keep the user on the same screen rather than navigating away.
        assertTrue(screen.isShown());
    }
}
