package com.fenvebex.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.dorterix.android.AppDriver;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.NearoxApi;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VisitorsTest {

    /**
     * J15: visits by other members show in the own visitors, without Prime only the latest five and a
     * "visitor max" row that leads to Goodies PRIME; my own visits show
     * with their time; clearing removes the visitors.
     */
    @Test
    public void visitsShowInVisitorsBehindTheLimitAndClearingRemovesThem() {
        AppDriver d = new AppDriver();
        SlidingWrapper shell = d.signIn("VisitSelf", "PROXIMITY");
        String me = CommonBase.MyProfile.identifier;
        for (int i = 1; i <= 6; i++)
            new AppDriver.Member("Caller" + i, "53.5600", "9.9900").call("PostVisitors", me);

        shell.LoadContent("Visitors");
        Visitors visitors = (Visitors) CommunityUsersTest.current(d, shell, Visitors.class);
        ListView list = ((PullToRefreshListView) visitors.getView().findViewById(R.id.profileslistview)).getRefreshableView();
        d.waitFor("the visitors", () -> rows(list).contains("Caller6"));
        String shown = rows(list);
        for (int i = 2; i <= 6; i++)
            assertTrue(shown, shown.contains("Caller" + i));
        assertFalse(shown, shown.contains("Caller1"));
        String more = shell.getString(R.string.lbl_you_have_more_visitors_see_them_all_with);
        assertTrue(shown, shown.contains(more));

        // My visits, as a profile's opening posts them: a visit just made shows as recent; then back to the visitors
        NearoxApi.PostVisitors(new AppDriver.Member("Hostess", "53.5600", "9.9900").id);
        visitors.getView().findViewById(R.id.flo_visits).performClick();
        d.waitFor("my visits", () -> rows(list).contains("Hostess") && !rows(list).contains("Caller"));
        assertTrue(rows(list), rows(list).contains(String.format(shell.getString(R.string.interval_minutes_ago), "0")));
        visitors.getView().findViewById(R.id.flo_visitors).performClick();
        d.waitFor("the visitors again", () -> rows(list).contains("Caller5"));

        ViewGroup bar = (ViewGroup) shell.findViewById(R.id.llo_right);
        for (int i = 0; i < bar.getChildCount(); i++)
            if (bar.getChildAt(i) instanceof ImageView && shadowOf(((ImageView) bar.getChildAt(i)).getDrawable()).getCreatedFromResId() == R.drawable.trash)
                bar.getChildAt(i).performClick();
        d.waitFor("the question", () -> shell.getSupportFragmentManager().findFragmentByTag("fragment_common") != null
                && shell.getSupportFragmentManager().findFragmentByTag("fragment_common").getView() != null);
        shell.getSupportFragmentManager().findFragmentByTag("fragment_common").getView().findViewById(R.id.flo_button_yes).performClick();
        d.waitFor("the cleared list", () -> !rows(list).contains("Caller") && rows(list).contains(more));
        assertTrue(CommonBase.VisitorData.ProfileCount == 0);

        // child 0 is the pull-to-refresh list's header row
        list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.llo_row).performClick();
        CommunityUsersTest.current(d, shell, Goodies.class);
    }

    /** The texts of every row of the list, each as the list's adapter makes it. */
    static String rows(ListView list) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            b.append(AppDriver.texts(list.getAdapter().getView(i, null, list)));
        return b.toString();
    }
}
