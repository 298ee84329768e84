/*
 * Robolectric tests drive the signed-in shell through AppDriver: walking every row of the left
 * menu, the back key with the rate and exit dialogs, a service broadcast and the offline toast,
 * and the action bar buttons that open both side menus. Each step acts on the shell, then polls
 * with AppDriver.waitFor until the expected screen, row or tag appears. The tests read shell and
 * menu fields directly (_Fragments, _CurrentFragment, MenuVisible). They also set the shared
 * statics CommonBase.AppSettings and LastOfflineToast themselves before relying on them.
 */
package com.fenvebex.slider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorterix.android.AppDriver;
import com.fenvebex.activities.Register;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CommonBase;
import com.fenvebex.controls.CommonDialogButton;
import com.fenvebex.fragments.Chat;
import com.fenvebex.views.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs each test in Robolectric's simulated Android runtime, so the activities, dialogs, toasts
 * and key events below need no device.
 */
@RunWith(RobolectricTestRunner.class)
public class SlidingWrapperTest {

    /** The left menu's rows, top to bottom, and the screen each opens (null: an activity of its own). */
    private static final Object[][] ROWS = { { R.string.goodies_header, "Goodies" }, { R.string.springboard_profile_email, null },
            { R.string.messages, "ChatOverview" }, { R.string.springboard_visits_title, "Visitors" },
            { R.string.current_position, "MyProfilePositions" }, { R.string.activities_news, "PublicWall" },
            { R.string.community_title, "CommunityUsers" }, { R.string.nearby_rankme, "RankMe" },
            { R.string.public_wall_channels_title, "Channels" }, { R.string.nearby_events, "Events" },
            { R.string.nearby_locations, "Locations" }, { R.string.springboard_highlights_title, "CommunityHighlights" },
            { R.string.radio_list, "Radio" }, { R.string.adding_event_location, "CreatePoi" }, { R.string.spring_board_profile, "MyProfile" },
            { R.string.current_status, "MyStatus" }, { R.string.springboard_profile_pictures, "MyProfileImagesGrid" },
            { R.string.springboard_profile_interests, "MyProfileInterests" }, { R.string.springboard_profile_mydata, "MyProfileSettings" } };

    /** Shell: each row of the left menu, opened with the menu key and tapped, shows its screen and closes the menu. */
    @Test
    public void everyMenuRowOpensItsScreen() {
        AppDriver d = new AppDriver();
        // A SOCIAL account lands on PublicWall, which the next line waits for before the menu is
        // touched.
        SlidingWrapper shell = d.signIn("MenuWalker", "SOCIAL");
        shown(d, shell, "PublicWall");
        // A member without Prime gets the plain logo; actionBarOpensBothMenus checks the Prime
        // variant after a purchase.
        assertEquals(R.drawable.actionbar_logo, shadowOf(((ImageView) shell.findViewById(R.id.imv_left)).getDrawable()).getCreatedFromResId());
        MainMenuFragment menu = (MainMenuFragment) shell._leftMenuFrag;

        // The menu is opened anew for each row, because a tapped row that shows a screen closes
        // the menu, as asserted below.
        for (Object[] row : ROWS) {
            String title = shell.getString((Integer) row[0]);
            shell.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
            assertTrue(menu.MenuVisible);
            // row scrolls the menu list until a row titled with the resource string is in view,
            // then taps it.
            row(d, menu.getListView(), title).performClick();
            // A null screen name marks the row that starts an activity instead of loading a screen
            // into the shell.
            if (row[1] == null) {
                // The e-mail row of a demo account opens the registration over the open menu.
                Register register = d.follow(Register.class);
                register.finish();
                d.awaitFinish(register);
                // The registration left the menu open, so it is hidden here before the next row
                // opens it again.
                shell.HideMainMenu();
            } else {
                shown(d, shell, (String) row[1]);
                assertFalse(title, menu.MenuVisible);
            }
        }
    }

    /**
     * Shell: the rate-us dialog after more than 20 starts, the service's news passed to the screen in view,
     * back to the start screen, the exit question on it, and the offline toast (once within 3 s).
     */
    @Test
    public void backKeyExitAndRateDialogs() {
        AppDriver d = new AppDriver();
        d.account("BackBea", "PROXIMITY");
        // The start count is written before launch so that this launch counts as more than 20
        // starts and raises the rate dialog.
        RuntimeEnvironment.getApplication().getSharedPreferences(CommonBase.PREFS_NAME, 0).edit().putInt("AppStartCount", 21).commit();
        d.launch();
        SlidingWrapper shell = d.follow(SlidingWrapper.class);
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(AppDriver.texts(rate.getWindow().getDecorView()).contains(shell.getString(R.string.appstore_rating_alert_message)));
        // Once the dialog has shown, the stored count is -1.
        assertEquals(-1, CommonBase.AppSettings.getInt("AppStartCount", 0));
        press(rate, CommonDialogButton.DialogButton.NO);
        assertFalse(rate.isShowing());
        // A PROXIMITY account starts on CommunityUsers, the screen that back returns to later.
        shown(d, shell, "CommunityUsers");

        // The service's news reach the screen in view: a new position ranking (20) resets the community's online filter icon.
        ImageView online = (ImageView) shell.findViewById(R.id.imv_filter_online);
        // The tag is set to a value other than "1" first, so the wait below passes only once the
        // broadcast has rewritten it.
        online.setTag("stale");
        CommonBase.AppSettings.edit().putString("ACTIVE_PROXIMITY_FILTER_ONLYONLINE", "N").commit();
        // The extra "what" = 20 is the position-ranking news; the shell passes it to the screen in
        // view.
        shell.sendBroadcast(new Intent("com.fenvebex.service.sender").putExtra("what", 20));
        d.waitFor("the community told", () -> "1".equals(online.getTag()));

        shell.LoadContent("Radio");
        shown(d, shell, "Radio");
        // Back from a screen loaded on top returns to the start screen instead of asking to exit.
        back(shell);
        shown(d, shell, "CommunityUsers");

        // Back on the start screen raises the exit question; NO keeps the task in front and YES
        // moves it to the back.
        back(shell);
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(AppDriver.texts(exit.getWindow().getDecorView()).contains(shell.getString(R.string.alert_exit_app)));
        press(exit, CommonDialogButton.DialogButton.NO);
        assertFalse(shadowOf(shell).isTaskMovedToBack());
        back(shell);
        press(ShadowDialog.getLatestDialog(), CommonDialogButton.DialogButton.YES);
        assertTrue(shadowOf(shell).isTaskMovedToBack());

        // Clearing the last toast time opens the throttle window, so of the two offline calls in a
        // row only the first shows a toast.
        CommonBase.LastOfflineToast = 0;
        int toasts = ShadowToast.shownToastCount();
        CommonBase.ConnectionStateChangedListener.onOffline();
        CommonBase.ConnectionStateChangedListener.onOffline();
        // Lets the posted toast run before the count is read.
        d.run(100);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(shell.getString(R.string.error_no_network), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Shell: a Prime member's action bar shows the Prime logo, its menu button opens and closes the left menu,
     * and its chat button opens the right menu, which lists the conversations and opens a chat.
     */
    @Test
    public void actionBarOpensBothMenus() {
        AppDriver d = new AppDriver();
        AppDriver.Member rita = new AppDriver.Member("ChatRita", "53.5520", "9.9950");
        AppDriver.Member me = d.account("PrimeSam", "SOCIAL");
        // The in-app purchase of prime_1month makes this member Prime, which switches the logo.
        me.call("PurchaseInApp", "prime_1month", "{\"productId\":\"prime_1month\",\"purchaseToken\":\"sam-prime\"}");
        // Rita's message gives the right menu a conversation to list and open.
        rita.call("PostMessage", Map.of("SenderId", rita.id, "RecipientId", me.id, "Text", "Hello from the beach", "WoizzTypeId", "1"));
        d.launch();
        SlidingWrapper shell = d.follow(SlidingWrapper.class);
        shown(d, shell, "PublicWall");
        assertEquals(R.drawable.actionbar_logo_prime, shadowOf(((ImageView) shell.findViewById(R.id.imv_left)).getDrawable()).getCreatedFromResId());

        MainMenuFragment left = (MainMenuFragment) shell._leftMenuFrag;
        ((LinearLayout) shell.findViewById(R.id.llo_left)).getChildAt(0).performClick();
        assertTrue(left.MenuVisible);
        ((LinearLayout) shell.findViewById(R.id.llo_left)).getChildAt(0).performClick();
        assertFalse(left.MenuVisible);

        ChatMenuFragment right = (ChatMenuFragment) shell._rightMenuFrag;
        ViewGroup bar = (ViewGroup) shell.findViewById(R.id.llo_right);
        View chatButton = null;
        // The chat button is the FrameLayout child with a click listener; if several match, the
        // last one wins.
        for (int i = 0; i < bar.getChildCount(); i++)
            if (bar.getChildAt(i) instanceof FrameLayout && bar.getChildAt(i).hasOnClickListeners())
                chatButton = bar.getChildAt(i);
        chatButton.performClick();
        assertTrue(right.MenuVisible);
        ListView list = right.getListView();
        // Conversation rows show the partner's name in R.id.profilename, not in the default row
        // title view.
        View conversation = row(d, list, "ChatRita", R.id.profilename);
        assertEquals("Hello from the beach", ((TextView) conversation.findViewById(R.id.lastmessage)).getText().toString());
        int position = list.getPositionForView(conversation);
        // Conversation rows react through the list's item click listener, so the item click is
        // sent through the ListView rather than to the row view.
        list.performItemClick(conversation, position, list.getItemIdAtPosition(position));
        shown(d, shell, "Chat");
        assertFalse(right.MenuVisible);
        // The opened chat is for the conversation's partner.
        assertEquals(rita.id, ((Chat) shell._Fragments.get("Chat"))._ProfileId);
    }

    /** Waits until the shell shows the named screen: current, in view and told it is shown. */
    private static void shown(AppDriver d, SlidingWrapper shell, String name) {
        d.waitFor(name + " shown", () -> {
            // _Fragments can still be null before the shell has loaded its first screen, and the
            // poll must not fail then.
            Fragment f = shell._Fragments == null ? null : shell._Fragments.get(name);
            return name.equals(shell._CurrentFragment) && f != null && f.isAdded() && !f.isHidden() && ((BaseFragment) f).Visible;
        });
    }

    private static View row(AppDriver d, ListView list, String title) {
        return row(d, list, title, R.id.row_title);
    }

    /** The list row whose text view shows the title, scrolling the list page by page to find it. */
    private static View row(AppDriver d, ListView list, String title, int textId) {
        // A one-element array lets the polling lambda hand the found row back out.
        View[] found = new View[1];
        // The search starts at the top, whatever the list showed before.
        list.setSelection(0);
        d.waitFor("row " + title, () -> {
            for (int c = 0; c < list.getChildCount(); c++) {
                TextView t = (TextView) list.getChildAt(c).findViewById(textId);
                if (t != null && title.contentEquals(t.getText())) {
                    found[0] = list.getChildAt(c);
                    return true;
                }
            }
            if (list.getChildCount() > 0) {
                // The last visible row becomes the first of the next page, so one row overlaps:
                // first 0 with 8 children gives 7. Once the end is reached, the list wraps to 0
                // and the poll keeps cycling until the wait times out.
                int next = list.getFirstVisiblePosition() + list.getChildCount() - 1;
                list.setSelection(next >= list.getCount() - 1 ? 0 : next);
            }
            return false;
        });
        return found[0];
    }

    private static void back(SlidingWrapper shell) {
        // The shell must report the back key as handled.
        assertTrue(shell.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    /** Taps the dialog's button of the given kind. */
    private static void press(Dialog dialog, CommonDialogButton.DialogButton type) {
        ViewGroup buttons = (ViewGroup) dialog.findViewById(R.id.llo_buttons);
        for (int i = 0; i < buttons.getChildCount(); i++)
            if (((CommonDialogButton) buttons.getChildAt(i).getTag()).Type == type) {
                buttons.getChildAt(i).performClick();
                return;
            }
        // A dialog without the requested kind of button fails the test instead of letting it go
        // on.
        throw new AssertionError("no " + type + " button");
    }
}
