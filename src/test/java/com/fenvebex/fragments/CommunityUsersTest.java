package com.fenvebex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.dorterix.android.AppDriver;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.FenvebexCustomer;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommunityUsersTest {

    /** This device's home city, London, and members near it, away from the Hamburg accounts of other tests. */
    static final String LAT = "51.5072", LNG = "-0.1276";
    static boolean membersMade;

    static void makeMembers() {
        if (membersMade)
            return;
        member("ProxAnna", "51.5080", "f", "2001-5-1");
        member("ProxBen", "51.5162", "m", "2001-5-1");
        member("ProxCora", "51.5522", "f", "1970-5-1");
        membersMade = true;
    }

    static void member(String nick, String lat, String gender, String birthday) {
        AppDriver.Member m = new AppDriver.Member(nick, lat, LNG);
        m.call("PostCustomerProperty", "gender", gender);
        m.call("PostBirthday", birthday);
    }

    /** J10: the nearby grid lists the other accounts nearest first; a nickname search narrows it. */
    @Test
    public void nearbyGridListsOthersByDistanceAndNicknameSearchNarrowsIt() {
        makeMembers();
        AppDriver d = new AppDriver();
        SlidingWrapper shell = d.signIn("ProxSelf1", "PROXIMITY", "London", LAT, LNG);
        CommunityUsers users = (CommunityUsers) current(d, shell, CommunityUsers.class);
        List<String> mine = List.of("ProxAnna", "ProxBen", "ProxCora");
        ListView lv0 = ((com.handmark.pulltorefresh.library.PullToRefreshListView) users.getView().findViewById(R.id.profileslistview)).getRefreshableView();
        for (int k = 0; k < 30; k++) { d.run(200); System.out.println("T " + k + " first " + lv0.getFirstVisiblePosition() + " count " + lv0.getAdapter().getCount() + " items " + CommonBase.ProximityData.ProfileCount + " child0top " + (lv0.getChildCount() > 0 ? lv0.getChildAt(0).getTop() : -1)); }
        for (FenvebexCustomer c : CommonBase.ProximityData.Items) System.out.println("ITEM " + c.nickname + " " + c.distance + " " + c.geo_lat);
        System.out.println("SHOWN " + nicks(shown(users)) + " LOC " + CommonBase.GetLocation(false) + " PREF " + CommonBase.AppSettings.getAll());
        ListView lv = ((com.handmark.pulltorefresh.library.PullToRefreshListView) users.getView().findViewById(R.id.profileslistview)).getRefreshableView();
        System.out.println("FIRST " + lv.getFirstVisiblePosition() + " count " + lv.getChildCount() + " adapter " + lv.getAdapter().getCount() + " h " + lv.getHeight());
        for (int i = 0; i < lv.getChildCount(); i++) { View c = lv.getChildAt(i); System.out.println("CHILD " + i + " " + c.getClass().getSimpleName() + " top " + c.getTop() + " h " + c.getHeight() + " vis " + c.getVisibility()); if (c instanceof ViewGroup && ((ViewGroup)c).getChildCount() > 0) { View f = ((ViewGroup)c).getChildAt(0); System.out.println("   first " + f.getClass().getSimpleName() + " tag " + f.getTag() + " vis " + f.getVisibility()); } }
        d.waitFor("the nearby grid", () -> nicks(shown(users)).containsAll(mine));
        List<FenvebexCustomer> grid = shown(users);
        List<String> order = nicks(grid);
        order.retainAll(mine);
        assertEquals(mine, order);
        for (int i = 1; i < grid.size(); i++)
            assertTrue(grid.get(i).nickname, Double.parseDouble(grid.get(i - 1).distance) <= Double.parseDouble(grid.get(i).distance));

        users.getView().findViewById(R.id.flo_filter_custom).performClick();
        CommunityFilter filter = (CommunityFilter) current(d, shell, CommunityFilter.class);
        ((EditText) filter.getView().findViewById(R.id.etx_filter_search)).setText("proxben");
        filter.getView().findViewById(R.id.flo_search).performClick();

        current(d, shell, CommunityUsers.class);
        d.waitFor("the search result", () -> nicks(shown(users)).equals(List.of("ProxBen")));
    }

    /** J11: a custom filter of age range and gender lists only the accounts that fit it. */
    @Test
    public void customFilterOfAgeAndGenderNarrowsTheList() {
        makeMembers();
        AppDriver d = new AppDriver();
        SlidingWrapper shell = d.signIn("ProxSelf2", "PROXIMITY", "London", LAT, LNG);
        CommunityUsers users = (CommunityUsers) current(d, shell, CommunityUsers.class);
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
        org.robolectric.Shadows.shadowOf((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AppDriver.idle();
        filter.getView().findViewById(R.id.flo_search).performClick();

        current(d, shell, CommunityUsers.class);
        d.waitFor("the filtered list", () -> !nicks(shown(users)).contains("ProxBen") && nicks(shown(users)).contains("ProxAnna"));
        List<FenvebexCustomer> found = shown(users);
        assertTrue(nicks(found).contains("ProxAnna"));
        assertFalse(nicks(found).contains("ProxCora"));
        for (FenvebexCustomer c : found) {
            assertEquals(c.nickname, "f", c.gender);
            assertTrue(c.nickname, Integer.parseInt(c.age) >= 20 && Integer.parseInt(c.age) <= 30);
        }
    }

    /** The fragment the shell shows in its content frame, once it is of the given class and shown. */
    static android.support.v4.app.Fragment current(AppDriver d, SlidingWrapper shell, Class<?> cls) {
        android.support.v4.app.Fragment[] f = new android.support.v4.app.Fragment[1];
        d.waitFor(cls.getSimpleName() + " on screen", () -> {
            for (android.support.v4.app.Fragment x : shell.getSupportFragmentManager().getFragments())
                if (cls.isInstance(x) && x.isVisible() && ((com.fenvebex.common.BaseFragment) x).Visible)
                    f[0] = x;
            return f[0] != null;
        });
        return f[0];
    }

    /** The profiles the grid shows, row by row. */
    static List<FenvebexCustomer> shown(android.support.v4.app.Fragment f) {
        List<FenvebexCustomer> out = new ArrayList<>();
        ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView) f.getView().findViewById(R.id.profileslistview)).getRefreshableView();
        for (int i = 0; i < list.getChildCount(); i++)
            collect(list.getChildAt(i), out);
        return out;
    }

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
