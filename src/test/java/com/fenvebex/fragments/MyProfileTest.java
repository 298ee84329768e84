/*
 * Tests the own-profile hub and the status list, and provides two helpers used across the fragment
 * tests: menu() opens a main-menu screen by its row title, and suffix() makes nicknames unique.
 * The hub test stores a picture and a nickname through the API behind the app's back, so only a
 * sync can make them show. Each hub row is then clicked from a freshly loaded hub. The status test
 * checks the chosen status through another member's profile load, then reopens the list to check
 * its marker.
 */
package com.fenvebex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dorterix.android.AppDriver;
import com.fenvebex.activities.ProfileHost;
import com.fenvebex.activities.Register;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.NearoxApi;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyProfileTest {

    /**
     * J25: the own profile from the menu syncs the profile (a picture and a nickname stored meanwhile show), and each
     * of its rows opens its screen; access data leads an account without a confirmed e-mail to Register.
     */
    @Test
    public void ownProfileHubSyncsAndLeadsToItsScreens() {
        AppDriver d = new AppDriver();
        String suffix = suffix();
        SlidingWrapper shell = d.signIn("Hubert" + suffix, "PROXIMITY");
        // Uploaded into slot 0 without the app's knowledge; the payload check below proves the hub
        // synced it.
        NearoxApi.PostProfileImage("imagefull", "0", MyProfileImagesGridTest.png(0xff2e86c1));
        NearoxApi.SetNickname("Hugo" + suffix);

        MyProfile profile = (MyProfile) menu(d, shell, R.string.spring_board_profile, MyProfile.class);
        d.waitFor("the synced profile", () -> ((TextView) profile.getView().findViewById(R.id.txv_nickname)).getText().toString().equals("Hugo" + suffix));
        assertTrue(CommonBase.MyProfile.payload, CommonBase.MyProfile.payload.contains("imagethumb,0,"));

        // The two arrays are matched by index: row i must open screens[i].
        int[] rows = { R.id.flo_profilesettings, R.id.flo_interests, R.id.flo_settings, R.id.flo_blockedcontacts, R.id.flo_help, R.id.flo_images };
        Class<?>[] screens = { MyProfileSettings.class, MyProfileInterests.class, SystemSettings.class, ContactsBlocked.class, Help.class, MyProfileImagesGrid.class };
        for (int i = 0; i < rows.length; i++) {
            // Each click navigates away, so the hub is reloaded before the next row.
            shell.LoadContent("MyProfile");
            CommunityUsersTest.current(d, shell, MyProfile.class).getView().findViewById(rows[i]).performClick();
            CommunityUsersTest.current(d, shell, screens[i]);
        }
        shell.LoadContent("MyProfile");
        View hub = CommunityUsersTest.current(d, shell, MyProfile.class).getView();
        hub.findViewById(R.id.flo_access).performClick();
        // The signed-in account has no confirmed e-mail, so access data starts Register for a
        // result rather than the access screen.
        assertEquals(Register.class.getName(), shadowOf(shell).getNextStartedActivityForResult().intent.getComponent().getClassName());
        hub.findViewById(R.id.linearLayout2).performClick();
        Intent own = shadowOf(shell).getNextStartedActivity();
        assertEquals(ProfileHost.class.getName(), own.getComponent().getClassName());
        assertEquals(CommonBase.MyProfile.identifier, own.getStringExtra("profileId"));
    }

    /**
     * J26: the status list from the menu marks the current status; a tapped status is stored (another member sees
     * it) and the online members open.
     */
    @Test
    public void statusIsSetAndOthersSeeIt() {
        AppDriver d = new AppDriver();
        String suffix = suffix();
        AppDriver.Member other = new AppDriver.Member("Statler" + suffix, "53.5520", "9.9940");
        SlidingWrapper shell = d.signIn("Stella" + suffix, "PROXIMITY");
        String me = CommonBase.MyProfile.identifier;

        MyStatus status = (MyStatus) menu(d, shell, R.string.current_status, MyStatus.class);
        ViewGroup rows = status.getView().findViewById(R.id.llo_statuses);
        d.waitFor("the statuses", () -> AppDriver.texts(rows).contains("At the beach"));
        // The row must carry a tag and have exactly "At the beach\n" as its whole text, which
        // excludes the list container itself.
        ChatTest.find(rows, v -> v.getTag() != null && AppDriver.texts(v).equals("At the beach\n")).performClick();
        CommunityUsersTest.current(d, shell, CommunityUsers.class);
        // The status id the other member's load reports for the tapped row.
        assertEquals("2", MyProfileSettingsTest.seen(other, me).get("status_id"));
        // Choosing a status also switches the proximity filter to "online", matching the online
        // members list that opens.
        assertEquals("online", CommonBase.AppSettings.getString("ACTIVE_PROXIMITY_FILTER", ""));

        shell.LoadContent("MyProfile");
        CommunityUsersTest.current(d, shell, MyProfile.class);
        shell.LoadContent("MyStatus");
        ViewGroup again = CommunityUsersTest.current(d, shell, MyStatus.class).getView().findViewById(R.id.llo_statuses);
        d.waitFor("the statuses again", () -> AppDriver.texts(again).contains("At the beach"));
        // The child with id 1 in each row is visible only on the chosen row and INVISIBLE on the
        // others; the row text is the failure message.
        for (int i = 0; i < again.getChildCount(); i++)
            assertEquals(AppDriver.texts(again.getChildAt(i)), AppDriver.texts(again.getChildAt(i)).equals("At the beach\n") ? View.VISIBLE : View.INVISIBLE,
                    again.getChildAt(i).findViewById(1).getVisibility());
    }

    /** Taps the main menu's row with that title and waits for its screen. */
    static android.support.v4.app.Fragment menu(AppDriver d, SlidingWrapper shell, int title, Class<?> screen) {
        ListView list = ((ListFragment) shell.getSupportFragmentManager().findFragmentById(R.id.menu_frame)).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with a null convertView builds a fresh row view; the click on its R.id.row
            // child still goes through the adapter's listener.
            View row = list.getAdapter().getView(i, null, list);
            // AppDriver.texts ends each text with a newline, so the title plus "\n" must match the
            // whole row.
            if (AppDriver.texts(row).equals(shell.getString(title) + "\n")) {
                row.findViewById(R.id.row).performClick();
                return CommunityUsersTest.current(d, shell, screen);
            }
        }
        // Fails the test when no row carries that title.
        throw new AssertionError("no menu row " + shell.getString(title));
    }

    /** A few letters that keep nicknames of one test JVM apart. */
    static String suffix() {
        // Six hex characters from a dashless UUID allow 16^6 (about 16.7 million) values, so
        // nickname clashes between runs on the shared server are unlikely.
        return UUID.randomUUID().toString().replace("-", "").substring(0, 6);
    }
}
