/*
 * Robolectric tests of the nearby members grid, its filters and its Prime-locked tabs, each
 * signing in a new device near London through AppDriver. Three nearby members are created once and
 * shared by every test through makeMembers and its static flag. A test finds the shell's visible
 * fragment with current, then reads the profiles shown on screen out of the row views' tags with
 * shown, collect and nicks. The last test needs no server: it sets the static CurrentLocation,
 * updates a hand-built profile and restores the location afterwards.
 */
package com.fenvebex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dorterix.android.AppDriver;
import com.fenvebex.activities.CommunityFilterInterests;
import com.fenvebex.activities.Homebase;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.FenvebexCustomer;
import com.fenvebex.service.AppService;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CommunityUsersTest {

    /** This device's home city, London, and members near it, away from the Hamburg accounts of other tests. */
    static final String LAT = "51.5072", LNG = "-0.1276";
    /**
     * Shared by all tests in this class loader, so the members are posted once. It is set only
     * after all three calls return, so if one throws, the next call creates them again.
     */
    static boolean membersMade;

    /**
     * All three use LNG and lie north of LAT (51.5072) at rising latitudes 51.5080, 51.5162 and
     * 51.5522, so nearest first is Anna, Ben, Cora.
     */
    static void makeMembers() {
        if (membersMade)
            return;
        // The only member that is female, born 2001 and holding interest 301, so the only one the
        // age, gender and interest filter should keep.
        member("ProxAnna", "51.5080", "f", "2001-5-1").call("PostCustomerProperty", "interests", "101,301");
        // Male, so the gender filter drops him.
        member("ProxBen", "51.5162", "m", "2001-5-1");
        // Female but born 1970, so she falls outside the 20 to 30 age range.
        member("ProxCora", "51.5522", "f", "1970-5-1");
        membersMade = true;
    }

    /**
     * Creates the member at the given latitude and the shared LNG, then posts gender and birthday.
     * It returns the member so callers can chain further calls, as the interests post does.
     */
    static AppDriver.Member member(String nick, String lat, String gender, String birthday) {
        AppDriver.Member m = new AppDriver.Member(nick, lat, LNG);
        m.call("PostCustomerProperty", "gender", gender);
        m.call("PostBirthday", birthday);
        return m;
    }

    /** J10: the nearby grid lists the other accounts nearest first; a nickname search narrows it. */
    @Test
    public void nearbyGridListsOthersByDistanceAndNicknameSearchNarrowsIt() {
        makeMembers();
        AppDriver d = new AppDriver();
        SlidingWrapper shell = d.signIn("ProxSelf1", "PROXIMITY", "London", LAT, LNG);
        CommunityUsers users = (CommunityUsers) current(d, shell, CommunityUsers.class);
        List<String> mine = List.of("ProxAnna", "ProxBen", "ProxCora");
        // Other accounts near London may be in the grid too, so the wait is for all three, not for
        // an exact list.
        d.waitFor("the nearby grid", () -> nicks(shown(users)).containsAll(mine));
        List<FenvebexCustomer> grid = shown(users);
        List<String> order = nicks(grid);
        // Keeps only the three members, in grid order, so the check below compares their order and
        // ignores any other rows.
        order.retainAll(mine);
        assertEquals(mine, order);
        // Each adjacent pair must have a non-decreasing distance, parsed from the distance string
        // as a double.
        for (int i = 1; i < grid.size(); i++)
            assertTrue(grid.get(i).nickname, Double.parseDouble(grid.get(i - 1).distance) <= Double.parseDouble(grid.get(i).distance));

        users.getView().findViewById(R.id.flo_filter_custom).performClick();
        CommunityFilter filter = (CommunityFilter) current(d, shell, CommunityFilter.class);
        ((EditText) filter.getView().findViewById(R.id.etx_filter_search)).setText("proxben");
        // The search text is lower case while the nickname is "ProxBen", so the exact match below
        // also shows the search ignores case.
        filter.getView().findViewById(R.id.flo_search).performClick();

        current(d, shell, CommunityUsers.class);
        d.waitFor("the search result", () -> nicks(shown(users)).equals(List.of("ProxBen")));
    }

    /** J11: a custom filter of age range, gender and an interest lists only the accounts that fit it. */
    @Test
    public void customFilterOfAgeGenderAndInterestNarrowsTheList() {
        makeMembers();
        AppDriver d = new AppDriver();
        SlidingWrapper shell = d.signIn("ProxSelf2", "PROXIMITY", "London", LAT, LNG);
        // The app's service syncs the interests the filter offers.
        Robolectric.buildService(AppService.class).create().startCommand(0, 1);
        CommunityUsers users = (CommunityUsers) current(d, shell, CommunityUsers.class);
        // Waiting until ProxBen is listed makes his absence after filtering prove that the filter
        // removed him.
        d.waitFor("the nearby grid", () -> nicks(shown(users)).contains("ProxBen"));

        users.getView().findViewById(R.id.flo_filter_custom).performClick();
        CommunityFilter filter = (CommunityFilter) current(d, shell, CommunityFilter.class);
        filter.getView().findViewById(R.id.flo_filter_age).performClick();
        android.app.AlertDialog age = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) age.findViewById(R.id.etx_start)).setText("20");
        ((EditText) age.findViewById(R.id.etx_end)).setText("30");
        age.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        filter.getView().findViewById(R.id.flo_filter_gender).performClick();
        // Item 1 is expected to be the female choice, since every result is later checked for
        // gender "f".
        org.robolectric.Shadows.shadowOf((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AppDriver.idle();
        // The interests screen is built from the synced interests, so it is opened only after at
        // least one has arrived.
        d.waitFor("the interests synced", () -> CommonBase.CurrentSync.GetInterests(null, false).size() > 0);
        filter.getView().findViewById(R.id.flo_filter_interests).performClick();
        CommunityFilterInterests interests = d.follow(CommunityFilterInterests.class);
        d.waitFor("the interests", () -> toggle(interests.getWindow().getDecorView(), "301") != null);
        toggle(interests.getWindow().getDecorView(), "301").performClick();
        interests.findViewById(R.id.img_goback).performClick();
        // The interests screen must be finished before the search runs, so the filter screen is
        // back in front.
        d.awaitFinish(interests);
        filter.getView().findViewById(R.id.flo_search).performClick();

        current(d, shell, CommunityUsers.class);
        // Both conditions are waited for together: the old grid still has ProxAnna and lacks
        // nothing, and a half-built grid may lack ProxBen without showing her yet.
        d.waitFor("the filtered list", () -> !nicks(shown(users)).contains("ProxBen") && nicks(shown(users)).contains("ProxAnna"));
        List<FenvebexCustomer> found = shown(users);
        assertTrue(nicks(found).contains("ProxAnna"));
        assertFalse(nicks(found).contains("ProxCora"));
        for (FenvebexCustomer c : found) {
            assertEquals(c.nickname, "f", c.gender);
            assertTrue(c.nickname, Integer.parseInt(c.age) >= 20 && Integer.parseInt(c.age) <= 30);
            // Wrapping in commas matches whole ids: "101,301" becomes ",101,301," and contains
            // ",301,", while an id such as 3010 would not match.
            assertTrue(c.nickname, ("," + c.interests + ",").contains(",301,"));
        }
    }

    /** The toggle of an interest on the interests screen. */
    static View toggle(View v, String interestId) {
        // A match is a ToggleButton whose tag is a map with "interestid" equal to the given id.
        if (v instanceof ToggleButton && v.getTag() instanceof java.util.Map && interestId.equals(((java.util.Map<?, ?>) v.getTag()).get("interestid")))
            return v;
        // Depth first over the children. The matching child is searched a second time to return
        // its result, so the first match in layout order is the one returned.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (toggle(((ViewGroup) v).getChildAt(i), interestId) != null)
                    return toggle(((ViewGroup) v).getChildAt(i), interestId);
        // Null when neither this view nor any view below it matches.
        return null;
    }

    /** J10, Prime: without a subscription the followers and hits tabs show trial panels, which lead to Goodies. */
    @Test
    public void followersAndHitsTabsStayBehindPrime() {
        makeMembers();
        AppDriver d = new AppDriver();
        SlidingWrapper shell = d.signIn("ProxSelf3", "PROXIMITY", "London", LAT, LNG);
        CommunityUsers users = (CommunityUsers) current(d, shell, CommunityUsers.class);
        d.waitFor("the nearby grid", () -> nicks(shown(users)).contains("ProxAnna"));
        // Another member follows this device's account, so the followers count should read 1.
        new AppDriver.Member("ProxFan", "51.5100", LNG).call("FlagProfile", CommonBase.MyProfile.identifier, "follow", "");
        View v = users.getView();

        v.findViewById(R.id.flo_filter_follower).performClick();
        assertEquals(View.VISIBLE, v.findViewById(R.id.flo_trial_followers).getVisibility());
        // Without a subscription the trial panel takes the list's place.
        assertEquals(View.GONE, v.findViewById(R.id.flo_list).getVisibility());
        d.waitFor("the follower count", () -> ((TextView) v.findViewById(R.id.txv_count2_followers)).getText().toString().equals("1"));
        // Switching tabs leaves the stored filter at "all"; the locked tab is not saved as the
        // active filter.
        assertEquals("all", CommonBase.AppSettings.getString("ACTIVE_PROXIMITY_FILTER", ""));

        v.findViewById(R.id.flo_filter_hits).performClick();
        assertEquals(View.VISIBLE, v.findViewById(R.id.flo_trial_hits).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.flo_trial_followers).getVisibility());
        assertEquals("all", CommonBase.AppSettings.getString("ACTIVE_PROXIMITY_FILTER", ""));
        v.findViewById(R.id.flo_getprime_hits).performClick();
        // Tapping the offer must bring up the Goodies fragment.
        current(d, shell, Goodies.class);
    }

    /** J10: without any known position the nearby list asks for the home city first. */
    @Test
    public void withoutPositionTheListAsksForTheHomeCity() {
        AppDriver d = new AppDriver();
        // City, latitude and longitude are empty, so the app should open Homebase to ask for a
        // home city.
        d.signIn("ProxNowhere", "PROXIMITY", "", "", "");
        d.follow(Homebase.class);
    }

    /** J10: a profile that comes without coordinates shows its city in place of a distance, and its last activity. */
    @Test
    public void profileWithoutCoordinatesShowsItsCityAndActivity() {
        // CurrentLocation is static and shared with other tests, so it is saved here and restored
        // in the finally block.
        Location before = CommonBase.CurrentLocation;
        CommonBase.CurrentSelectedPosition = null;
        CommonBase.CurrentLocation = new Location("gps");
        CommonBase.CurrentLocation.setLatitude(53.5511);
        CommonBase.CurrentLocation.setLongitude(9.9937);
        try {
            HashMap<String, Object> row = new HashMap<>();
            row.put("identifier", "4711");
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Last activity is five minutes ago (5 × 60000 = 300000 ms), written in UTC in the
            // format the profile row uses.
            row.put("lastactivity", utc.format(new Date(System.currentTimeMillis() - 5 * 60000L)));
            FenvebexCustomer profile = new FenvebexCustomer(row);
            profile.city = "Kiel";
            // The profile row has no coordinates, so with only a city set, Update is expected to
            // put the city where a distance would go.
            profile.Update();
            assertEquals("Kiel", profile.distance_text);
            assertEquals("profile_ico_4", profile.lastactivity_image);
        } finally {
            CommonBase.CurrentLocation = before;
        }
    }

    /** The fragment the shell shows in its content frame, once it is of the given class and shown. */
    static android.support.v4.app.Fragment current(AppDriver d, SlidingWrapper shell, Class<?> cls) {
        // A one-element array lets the lambda store the fragment it finds, since a lambda can only
        // capture effectively final locals.
        android.support.v4.app.Fragment[] f = new android.support.v4.app.Fragment[1];
        d.waitFor(cls.getSimpleName() + " on screen", () -> {
            for (android.support.v4.app.Fragment x : shell.getSupportFragmentManager().getFragments())
                if (cls.isInstance(x) && x.isVisible() && ((com.fenvebex.common.BaseFragment) x).Visible)
                    f[0] = x;
            // If several fragments match, the last one in the manager's list is the one kept.
            return f[0] != null;
        });
        return f[0];
    }

    /** The profiles the grid shows, row by row. */
    static List<FenvebexCustomer> shown(android.support.v4.app.Fragment f) {
        List<FenvebexCustomer> out = new ArrayList<>();
        // Only rows the ListView has laid out as children are read, so rows scrolled out of view
        // are not returned.
        ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView) f.getView().findViewById(R.id.profileslistview)).getRefreshableView();
        for (int i = 0; i < list.getChildCount(); i++)
            collect(list.getChildAt(i), out);
        return out;
    }

    /**
     * Skips any subtree that is not visible and collects each profile tag depth first, so one grid
     * row can give several profiles, in their left-to-right layout order.
     */
    private static void collect(View v, List<FenvebexCustomer> out) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v.getTag() instanceof FenvebexCustomer)
            out.add((FenvebexCustomer) v.getTag());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }

    static List<String> nicks(List<FenvebexCustomer> profiles) {
        List<String> out = new ArrayList<>();
        for (FenvebexCustomer c : profiles)
            out.add(c.nickname);
        return out;
    }
}
