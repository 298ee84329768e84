/*
 * Robolectric test that creates two members, blocks both from a new account through the API, then
 * unblocks one from the blocked-contacts list under the own profile. The result is checked three
 * ways: the list rows, the server's block list and the unblocked member's view of the account. The
 * helpers rows and row read the list through its adapter.
 */
package com.fenvebex.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import com.dorterix.android.AppDriver;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.NearoxApi;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ContactsBlockedTest {

    /**
     * J32: blocked users from the own profile list the blocked members; a tapped one, once confirmed, is unblocked on
     * the server and leaves the list, the other stays blocked.
     */
    @Test
    public void blockedContactIsUnblocked() {
        AppDriver d = new AppDriver();
        // The suffix keeps these nicknames apart from accounts made by earlier runs on the same
        // server.
        String suffix = MyProfileTest.suffix();
        AppDriver.Member bea = new AppDriver.Member("Bea" + suffix, "53.5520", "9.9940");
        AppDriver.Member bo = new AppDriver.Member("Bo" + suffix, "53.5530", "9.9950");
        SlidingWrapper shell = d.signIn("Blocker" + suffix, "PROXIMITY");
        // Both blocks go straight through the API as the signed-in account, so the list screen has
        // something to show when it opens.
        NearoxApi.FlagProfile(bea.id, "block", null);
        NearoxApi.FlagProfile(bo.id, "block", null);

        MyProfileTest.menu(d, shell, R.string.spring_board_profile, MyProfile.class).getView().findViewById(R.id.flo_blockedcontacts).performClick();
        ListView list = CommunityUsersTest.current(d, shell, ContactsBlocked.class).getView().findViewById(R.id.lst_contacts);
        d.waitFor("the blocked members", () -> rows(list).contains("Bea" + suffix) && rows(list).contains("Bo" + suffix));

        row(list, "Bea" + suffix).performClick();
        // Unblocking waits for confirmation, given through the dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        d.waitFor("Bea off the list", () -> !rows(list).contains("Bea" + suffix));
        assertTrue(rows(list).contains("Bo" + suffix));
        String blocked = NearoxApi.GetFlagProfiles("block").toString();
        assertFalse(blocked, blocked.contains(bea.id));
        assertTrue(blocked, blocked.contains(bo.id));
        // From the unblocked member's side, the reverse flag status for this account must no
        // longer mention a block.
        assertFalse(MyProfileSettingsTest.seen(bea, CommonBase.MyProfile.identifier).get("reverseFlagStatus").toString().contains("block"));
    }

    /**
     * Builds a fresh view for every adapter position, so rows scrolled off screen are included,
     * and joins all their texts into one string.
     */
    static String rows(ListView list) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            b.append(AppDriver.texts(list.getAdapter().getView(i, null, list)));
        return b.toString();
    }

    static View row(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (AppDriver.texts(row).contains(text))
                return row;
        }
        // No row containing the text fails the test at once.
        throw new AssertionError("no row " + text);
    }
}
