/*
 * Signs in a member, with a second member as observer, and starts the app's service so the
 * interests catalogue syncs before the interests screen opens from the menu. Toggles are matched
 * by interest id through CommunityUsersTest.toggle, and each click waits for the stored interests
 * string to change. The server state is read back through the other member's profile load. The
 * back arrow must return to CommunityUsers.
 */
package com.fenvebex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.dorterix.android.AppDriver;
import com.fenvebex.common.CommonBase;
import com.fenvebex.service.AppService;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyProfileInterestsTest {

    /**
     * J30: "my interests" from the menu; toggled interests are stored and another member sees them; of a radio group
     * only the last chosen stays, on screen and on the server; back leaves the screen.
     */
    @Test
    public void toggledInterestsAreStoredAndRadioGroupsKeepOne() {
        AppDriver d = new AppDriver();
        String suffix = MyProfileTest.suffix();
        AppDriver.Member other = new AppDriver.Member("Curious" + suffix, "53.5520", "9.9940");
        SlidingWrapper shell = d.signIn("Ines" + suffix, "PROXIMITY");
        String me = CommonBase.MyProfile.identifier;
        // The app's service syncs the interests the screen offers.
        Robolectric.buildService(AppService.class).create().startCommand(0, 1);
        d.waitFor("the interests synced", () -> CommonBase.CurrentSync.GetInterests(null, false).size() > 0);
        View screen = MyProfileTest.menu(d, shell, R.string.springboard_profile_interests, MyProfileInterests.class).getView();
        // The wait ends only once interest 304 has a toggle, which means the list has been
        // rendered.
        d.waitFor("the interests", () -> CommunityUsersTest.toggle(screen, "304") != null);

        // Trace: 302 on, 303 on, 102 on, 103 on (which clears 102 in its group), 302 off again,
        // leaving "303,103". Waiting on a change of the string after each click keeps the clicks
        // from overlapping; a click that changed nothing would time out.
        for (String id : new String[] { "302", "303", "102", "103", "302" }) {
            String before = CommonBase.MyProfile.interests;
            CommunityUsersTest.toggle(screen, id).performClick();
            d.waitFor("the interest " + id + " stored", () -> !CommonBase.MyProfile.interests.equals(before));
        }
        d.waitFor("the radio group's other choice off", () -> !((ToggleButton) CommunityUsersTest.toggle(screen, "102")).isChecked());
        assertTrue(((ToggleButton) CommunityUsersTest.toggle(screen, "103")).isChecked());
        assertEquals("303,103", MyProfileSettingsTest.seen(other, me).get("interests"));

        // The back control has no id lookup here; it is found in the left header as the ImageView
        // whose drawable was created from R.drawable.back.
        ChatTest.find(shell.findViewById(R.id.llo_left), v -> v instanceof ImageView && ((ImageView) v).getDrawable() != null
                && org.robolectric.Shadows.shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == R.drawable.back).performClick();
        CommunityUsersTest.current(d, shell, CommunityUsers.class);
        // 302 was toggled twice, so it must be gone from the stored interests.
        assertFalse(CommonBase.MyProfile.interests.contains("302"));
    }
}
