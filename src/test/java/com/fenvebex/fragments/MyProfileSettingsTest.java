/*
 * Exercises the "my data" screen and account deletion. Each test signs in a nickname made unique
 * by a random suffix. Server-side effects are checked through a second member's ExtendedProfile
 * load (seen), never through local state alone. The dialog() helper waits until a DialogFragment
 * with a given tag both exists and has built its dialog. message() and text() read dialog and
 * TextView contents. The offline-delete test swaps the static API prefix and restores it in a
 * finally block, so later tests talk to the real server again even if a wait times out.
 */
package com.fenvebex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.dorterix.android.AppDriver;
import com.fenvebex.activities.MyProfileAccountDeleted;
import com.fenvebex.common.CommonBase;
import com.fenvebex.controls.NumberPicker;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MyProfileSettingsTest {

    /**
     * J27: "my data" from the menu; a nickname another member has is refused, a free one is taken; birthday (date
     * picker), height (number picker), home city (typed) and about-me (cut at 100 characters) are stored, and another
     * member sees them all on the profile.
     */
    @Test
    public void profileDataChangesShowOnTheProfileOthersSee() {
        AppDriver d = new AppDriver();
        String suffix = MyProfileTest.suffix();
        AppDriver.Member other = new AppDriver.Member("Taken" + suffix, "53.5520", "9.9940");
        SlidingWrapper shell = d.signIn("Dana" + suffix, "PROXIMITY");
        String me = CommonBase.MyProfile.identifier;
        MyProfileSettings settings = (MyProfileSettings) MyProfileTest.menu(d, shell, R.string.springboard_profile_mydata, MyProfileSettings.class);
        EditText nick = settings.getView().findViewById(R.id.etx_nickname);

        nick.setText("a b");
        // The "a b" refusal is asserted without waiting, so the dialog must already be showing
        // when onEditorAction returns.
        nick.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(shell.getString(R.string.register_nick_invalid), message(ShadowAlertDialog.getLatestAlertDialog()));
        nick.setText("Taken" + suffix);
        nick.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // A taken name needs a server round trip, so this refusal is polled for instead of
        // asserted at once.
        d.waitFor("the taken nickname refused", () -> shell.getString(R.string.register_nick_taken).equals(message(ShadowAlertDialog.getLatestAlertDialog())));
        // The refusal must leave the server-side nickname unchanged.
        assertEquals("Dana" + suffix, seen(other, me).get("nickname"));
        nick.setText("Renamed" + suffix);
        nick.onEditorAction(EditorInfo.IME_ACTION_DONE);
        d.waitFor("the new nickname", () -> ("Renamed" + suffix).equals(CommonBase.MyProfile.nickname));

        settings.getView().findViewById(R.id.flo_birthdate).performClick();
        DatePickerDialog date = (DatePickerDialog) dialog(d, shell, "datePicker");
        // DatePicker months are zero-based: 2 is March, which gives "07.03.1990" on screen and
        // "1990-03-07" on the server.
        date.updateDate(1990, 2, 7);
        date.getButton(Dialog.BUTTON_POSITIVE).performClick();
        d.waitFor("the birthday", () -> text(settings, R.id.txv_birthdate).equals("07.03.1990"));

        settings.getView().findViewById(R.id.flo_height).performClick();
        Dialog height = dialog(d, shell, "numberPicker");
        ((NumberPicker) height.findViewById(R.id.picker)).getEditTextBox().setText("182");
        height.findViewById(R.id.btnOk).performClick();
        d.waitFor("the height", () -> text(settings, R.id.txv_height).equals("182 cm"));

        EditText city = settings.getView().findViewById(R.id.etx_city);
        city.setText("Berlin");
        city.onEditorAction(EditorInfo.IME_ACTION_DONE);
        d.waitFor("the home city", () -> "Berlin".equals(seen(other, me).get("city")));

        settings.getView().findViewById(R.id.flo_additionalinfo).performClick();
        MyProfileAboutMe about = (MyProfileAboutMe) CommunityUsersTest.current(d, shell, MyProfileAboutMe.class);
        EditText text = about.getView().findViewById(R.id.etx_aboutme);
        // "Sunsets and sand. " is 18 characters, so 7 repeats make 126 characters; the field keeps
        // only the first 100.
        text.setText("Sunsets and sand. ".repeat(7));
        assertEquals(100, text.getText().length());
        // The save action in the right header is found by its label text, not by an id.
        ChatTest.find(shell.findViewById(R.id.llo_right), v -> v instanceof TextView && ((TextView) v).getText().toString().equals(shell.getString(R.string.save))).performClick();
        CommunityUsersTest.current(d, shell, MyProfileSettings.class);

        Map<?, ?> seen = seen(other, me);
        assertEquals("Renamed" + suffix, seen.get("nickname"));
        // startsWith allows anything the server appends after the date; the failure message shows
        // the actual value.
        assertTrue(seen.get("birthday").toString(), seen.get("birthday").toString().startsWith("1990-03-07"));
        // Only checks that the server derived some non-zero age from the birthday.
        assertFalse(seen.get("age").toString().equals("0"));
        assertEquals("182", seen.get("height"));
        assertEquals("Sunsets and sand. ".repeat(7).substring(0, 100), seen.get("additionalinfo"));
    }

    /**
     * J27, J38: the account deleted from "my data" is gone on the server (shown to others as deleted, no sign-in from
     * this device) and the app shows MyProfileAccountDeleted with the local account cleared.
     */
    @Test
    public void deletedAccountIsGoneAndTheAppSaysSo() {
        AppDriver d = new AppDriver();
        String suffix = MyProfileTest.suffix();
        AppDriver.Member other = new AppDriver.Member("Witness" + suffix, "53.5520", "9.9940");
        SlidingWrapper shell = d.signIn("Leaving" + suffix, "PROXIMITY");
        String me = CommonBase.MyProfile.identifier;
        // The device guid is read before deletion, because the local account is cleared
        // afterwards.
        String guid = CommonBase.AppSettings.getString("nearoxGuid", "");
        MyProfileSettings settings = (MyProfileSettings) MyProfileTest.menu(d, shell, R.string.springboard_profile_mydata, MyProfileSettings.class);

        settings.getView().findViewById(R.id.llo_account_delete).performClick();
        MyProfileAccount account = (MyProfileAccount) CommunityUsersTest.current(d, shell, MyProfileAccount.class);
        account.getView().findViewById(R.id.flo_closeaccount).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        d.follow(MyProfileAccountDeleted.class);

        assertEquals("true", seen(other, me).get("deleted"));
        // The deleted nickname must not appear in the other member's proximity listing.
        assertFalse(((List<?>) other.call("ProximityProfiles", 50, 0, "user", "", "", true)).toString().contains("Leaving" + suffix));
        try {
            AppDriver.call(guid, "", "SessionInit");
            // This exception is not an AssertionError, so the catch below does not swallow it and
            // the test fails if sign-in succeeds.
            throw new IllegalStateException("the deleted account still signs in");
        } catch (AssertionError expected) {
            // AppDriver.call reports a failed call as an AssertionError; a 404 in its message is
            // what counts as "gone".
            assertTrue(expected.getMessage(), expected.getMessage().contains("404"));
        }
        // The defaults are the opposite of the expected values, so a missing key fails the
        // assertion too.
        assertFalse(CommonBase.AppSettings.getBoolean("hasAccount", true));
        assertTrue(CommonBase.AppSettings.getBoolean("accountDeleted", false));
    }

    /** J27: a delete that never reaches the server (no network) keeps the account and its sign-in on this device. */
    @Test
    public void deleteWithoutNetworkKeepsTheAccount() {
        AppDriver d = new AppDriver();
        SlidingWrapper shell = d.signIn("Staying" + MyProfileTest.suffix(), "PROXIMITY");
        MyProfileSettings settings = (MyProfileSettings) MyProfileTest.menu(d, shell, R.string.springboard_profile_mydata, MyProfileSettings.class);
        settings.getView().findViewById(R.id.llo_account_delete).performClick();
        MyProfileAccount account = (MyProfileAccount) CommunityUsersTest.current(d, shell, MyProfileAccount.class);
        String api = CommonBase.APIPREFIX;
        // The .invalid top-level domain is reserved never to resolve, so every request fails
        // without reaching a server.
        CommonBase.APIPREFIX = "http://nearox-backend.invalid/api";
        try {
            account.getView().findViewById(R.id.flo_closeaccount).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
            // The shell's private progress view is read by reflection; it going GONE marks the end
            // of the failed request.
            View progress = ReflectionHelpers.getField(shell, "_progress");
            d.waitFor("the progress bar hidden", () -> progress.getVisibility() == View.GONE);
        } finally {
            CommonBase.APIPREFIX = api;
        }
        // No activity was started, so MyProfileAccountDeleted did not open.
        assertNull(d.nextStarted());
        assertFalse(CommonBase.AppSettings.getBoolean("accountDeleted", false));
        // A non-empty stored nickname shows the local account survived.
        assertFalse(CommonBase.AppSettings.getString("nearoxNickname", "").isEmpty());
    }

    /** J27: the birthday picker opens again on the stored birthday, in its own month. */
    @Test
    public void birthdayPickerOpensOnTheStoredDate() {
        AppDriver d = new AppDriver();
        SlidingWrapper shell = d.signIn("Paula" + MyProfileTest.suffix(), "PROXIMITY");
        MyProfileSettings settings = (MyProfileSettings) MyProfileTest.menu(d, shell, R.string.springboard_profile_mydata, MyProfileSettings.class);
        settings.getView().findViewById(R.id.flo_birthdate).performClick();
        DatePickerDialog first = (DatePickerDialog) dialog(d, shell, "datePicker");
        first.updateDate(1990, 2, 7);
        first.getButton(Dialog.BUTTON_POSITIVE).performClick();
        d.waitFor("the birthday", () -> text(settings, R.id.txv_birthdate).equals("07.03.1990"));

        settings.getView().findViewById(R.id.flo_birthdate).performClick();
        // The fragment manager may still hold the first dialog, so the wait ends only when a
        // different dialog instance is there.
        d.waitFor("the picker again", () -> dialog(d, shell, "datePicker") != first);
        DatePickerDialog again = (DatePickerDialog) dialog(d, shell, "datePicker");
        assertEquals(1990, again.getDatePicker().getYear());
        // Month 2 is March (zero-based), the month of the stored 7 March 1990.
        assertEquals(2, again.getDatePicker().getMonth());
        assertEquals(7, again.getDatePicker().getDayOfMonth());
    }

    /** The profile as another member's app loads it. */
    static Map<?, ?> seen(AppDriver.Member other, String id) {
        // ExtendedProfile answers with a list, and its first element is the profile map.
        return (Map<?, ?>) ((List<?>) other.call("ExtendedProfile", id)).get(0);
    }

    static String message(AlertDialog dialog) {
        // Returns null when no dialog has been shown; String.valueOf turns the CharSequence
        // message into a String.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    static String text(android.support.v4.app.Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    /** The dialog of a dialog fragment the screen shows under that tag. */
    static Dialog dialog(AppDriver d, SlidingWrapper shell, String tag) {
        // getDialog() stays null until the fragment has created its dialog, so both conditions are
        // polled together.
        d.waitFor(tag, () -> shell.getSupportFragmentManager().findFragmentByTag(tag) != null
                && ((DialogFragment) shell.getSupportFragmentManager().findFragmentByTag(tag)).getDialog() != null);
        return ((DialogFragment) shell.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }
}
