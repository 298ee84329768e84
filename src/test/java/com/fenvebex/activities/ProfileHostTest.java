package com.fenvebex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dorterix.android.AppDriver;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.FenvebexCustomer;
import com.fenvebex.common.ProfileCache;
import com.fenvebex.fragments.ProfileNew;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ProfileHostTest {

    /**
     * J12 from the nearby grid: the profile pager opens on the tapped profile and swipes to the next; the visit is
     * posted; follow and unfollow reach the server; a report needs a reason of 50 characters and is stored; block
     * (confirmed in the menu) sets the flag, deletes the chat with that member and closes the pager.
     */
    @Test
    public void profileFromGridSwipeFollowReportBlock() {
        AppDriver d = new AppDriver();
        AppDriver.Member other = new AppDriver.Member("Wanda", "53.5511", "9.9937");
        SlidingWrapper shell = d.signIn("Pia", "PROXIMITY");
        other.call("PostMessage", Map.of("MessageType", "usermessage", "RecipientId", CommonBase.MyProfile.identifier, "Text", "Hi Pia"));
        CommonBase.CurrentSync.SyncMessages(false, false);
        assertTrue(chatRows(other.id) > 0);

        ProfileHost host = openFromGrid(d, shell, "100001");
        d.waitFor("Mara's page", () -> AppDriver.texts(page(host).getView()).contains("Beach volleyball every weekend."));
        ViewPager pager = host.findViewById(R.id.viewpager);
        String nextId = CommonBase.ProximityData.Items.get(pager.getCurrentItem() + 1).identifier;
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        d.waitFor("the next page", () -> loaded(host) && AppDriver.texts(page(host).getView()).contains(page(host).GetCurrentProfile().nickname));
        assertEquals(nextId, page(host).GetCurrentProfile().identifier);
        while (!page(host).GetCurrentProfile().identifier.equals(other.id)) {
            pager.setCurrentItem(pager.getCurrentItem() + 1);
            d.waitFor("a page", () -> loaded(host));
        }
        d.waitFor("the visit", () -> ((List<?>) other.call("GetVisitors")).toString().contains(CommonBase.MyProfile.identifier));

        View follow = page(host).getView().findViewById(R.id.rlo_follow);
        follow.performClick();
        d.waitFor("follow on the server", () -> reverseFlags(other).contains("follow"));
        d.waitFor("the unfollow label", () -> ((TextView) page(host).getView().findViewById(R.id.txv_follow)).getText().toString()
                .equals(host.getString(R.string.profile_unfollow)));
        follow.performClick();
        d.waitFor("unfollow on the server", () -> !reverseFlags(other).contains("follow"));

        host.findViewById(R.id.imv_more).performClick();
        host.findViewById(R.id.llo_report).performClick();
        ProfileReport report = d.follow(ProfileReport.class);
        EditText reason = report.findViewById(R.id.etx_report);
        reason.setText("Spam");
        report.findViewById(R.id.flo_save).performClick();
        d.run(300);
        assertFalse(report.isFinishing());
        reason.setText("Sends the same advertising link to everyone nearby, several times a day.");
        report.findViewById(R.id.flo_save).performClick();
        d.awaitFinish(report);
        String stored = AppDriver.get("reports?by=" + CommonBase.MyProfile.identifier);
        assertTrue(stored, stored.contains("\"target\":\"" + other.id + "\"") && stored.contains("several times a day"));

        host.findViewById(R.id.imv_more).performClick();
        host.findViewById(R.id.llo_block).performClick();
        d.waitFor("the block question", () -> host.getSupportFragmentManager().findFragmentByTag("fragment_common") instanceof DialogFragment
                && ((DialogFragment) host.getSupportFragmentManager().findFragmentByTag("fragment_common")).getDialog() != null);
        ((DialogFragment) host.getSupportFragmentManager().findFragmentByTag("fragment_common")).getDialog().findViewById(R.id.flo_button_yes).performClick();
        d.awaitFinish(host);
        assertTrue(reverseFlags(other).contains("block"));
        assertEquals(0, chatRows(other.id));
    }

    /**
     * Without Prime only coarse times show: last activity 25 minutes ago as a band, a visit without its time. With
     * the visitors setting off, opening a profile posts no visit.
     */
    @Test
    public void exactTimesStayHiddenWithoutPrime() {
        AppDriver d = new AppDriver();
        AppDriver.Member other = new AppDriver.Member("Vera", "53.5511", "9.9937");
        SlidingWrapper shell = d.signIn("Tom", "PROXIMITY");
        other.call("PostVisitors", CommonBase.MyProfile.identifier);
        assertFalse(CommonBase.HasPrime());

        ProfileHost host = openFromGrid(d, shell, "100003"); // Lena, active 25 minutes ago
        d.waitFor("Lena's page", () -> loaded(host) && "100003".equals(page(host).GetCurrentProfile().identifier));
        TextView activity = page(host).getView().findViewById(R.id.txv_circle_lastactivity);
        assertEquals(String.format(host.getString(R.string.less_than_hrs), 1), activity.getText().toString());

        CommonBase.Settings_2.put("settingShowVisitors", "false");
        ProfileHost visitor = openProfile(d, other.id);
        d.waitFor("the visit row", () -> AppDriver.texts(page(visitor).getView()).contains(visitor.getString(R.string.user_last_visited)));
        assertTrue(AppDriver.texts(page(visitor).getView()).contains(visitor.getString(R.string.user_has_visited)));
        d.run(1500);
        assertFalse(((List<?>) other.call("GetVisitors")).toString().contains(CommonBase.MyProfile.identifier));
    }

    /** J12, guests: a place's empty guest list shows, after a pull to refresh, a member who checked in meanwhile. */
    @Test
    public void guestListShowsANewGuestAfterAPullToRefresh() {
        AppDriver d = new AppDriver();
        AppDriver.Member owner = new AppDriver.Member("Owner", "53.5511", "9.9937");
        String place = postPlace(owner, "Hafenweg 1", "53.5444", "9.9555", "Quiet Pier");
        d.signIn("Gina", "PROXIMITY");
        ProfileGuestList guests = d.start(new Intent(RuntimeEnvironment.getApplication(), ProfileGuestList.class).putExtra("profileId", place));
        ListView list = ((PullToRefreshListView) guests.findViewById(R.id.profileslistview)).getRefreshableView();
        d.waitFor("the empty guest list", () -> guests.findViewById(R.id.rightProgressBar).getVisibility() == View.INVISIBLE);
        assertEquals(0, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());

        new AppDriver.Member("Guest", "53.5444", "9.9555").call("CheckLocation", place, "checkin", "");
        ((PullToRefreshListView) guests.findViewById(R.id.profileslistview)).setRefreshing();
        d.waitFor("the new guest", () -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1);
    }

    /**
     * J19: a guest checked in on the page itself can touch the stars without the check-in hint; the stars send the
     * guest's own rating, and the average the page then shows is not sent on top.
     */
    @Test
    public void starsSendOnlyTheGuestsOwnRating() {
        AppDriver d = new AppDriver();
        AppDriver.Member owner = new AppDriver.Member("PierOwner", "53.5511", "9.9937");
        String place = postPlace(owner, "Hafenweg 2", "53.5445", "9.9556", "Rated Pier");
        new AppDriver.Member("Critic", "53.5445", "9.9556").call("FlagProfile", place, "top", "1");
        d.signIn("Hanna", "PROXIMITY");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ProfileHost.class);
        i.putExtra("profileId", place);
        i.putExtra("source", "chatmenu");
        ProfileHost host = d.start(i);
        d.waitFor("the place", () -> loaded(host));
        RatingBar stars = page(host).getView().findViewById(R.id.rab_poi_rate);
        page(host).getView().findViewById(R.id.rlo_poi_checkin).performClick();
        d.waitFor("the stars", () -> ReflectionHelpers.getField(stars, "mOnRatingBarChangeListener") != null);
        long t = SystemClock.uptimeMillis();
        stars.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        AppDriver.idle();
        assertFalse(AppDriver.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(host.getString(R.string.location_need_checkin_before_rating)));

        ((RatingBar.OnRatingBarChangeListener) ReflectionHelpers.getField(stars, "mOnRatingBarChangeListener")).onRatingChanged(stars, 5f, true);
        d.waitFor("the new average on the page", () -> stars.getRating() == 3f);
        d.run(1500);
        assertEquals("3.0", ((Map<?, ?>) ((List<?>) owner.call("ExtendedProfile", place)).get(0)).get("avg_top_rating"));
    }

    /** J19: a place opened again shows its stored copy at once, then what the server has since: here its first rating. */
    @Test
    public void placeOpenedAgainShowsItsNewRating() {
        AppDriver d = new AppDriver();
        AppDriver.Member owner = new AppDriver.Member("DockOwner", "53.5511", "9.9937");
        String place = postPlace(owner, "Hafenweg 5", "53.5446", "9.9557", "Dock Five");
        d.signIn("Insa", "PROXIMITY");
        ProfileHost first = openProfile(d, place);
        first.finish();
        d.awaitFinish(first);
        new AppDriver.Member("DockCritic", "53.5446", "9.9557").call("FlagProfile", place, "top", "4");
        RatingBar stars = page(openProfile(d, place)).getView().findViewById(R.id.rab_poi_rate);
        d.waitFor("the new rating", () -> stars.getRating() == 4f);
    }

    /** A profile whose account was deleted opens ProfileDeleted, as the chat hands it over, and the pager closes. */
    @Test
    public void deletedProfileOpensProfileDeleted() {
        AppDriver d = new AppDriver();
        AppDriver.Member other = new AppDriver.Member("Gone", "53.5511", "9.9937");
        d.signIn("Ida", "PROXIMITY");
        other.call("DeleteMyProfile");
        // The chat screen opens the profile with its partner's profile as it loaded it; a deleted account is in no
        // list the app shows, so the test hands ProfileHost what Chat sends.
        FenvebexCustomer gone = ProfileCache.GetProfile(other.id);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ProfileHost.class);
        i.putExtra("REFERENCE", "Chat.class");
        i.putExtra("profileId", other.id);
        i.putExtra("profileNick", gone.nickname);
        i.putExtra("profilePayloads", gone.payload);
        i.putExtra("position", "0");
        i.putExtra("source", "chat");
        i.putExtra("FenvebexCustomer", gone);
        ProfileHost host = d.start(i);
        ProfileDeleted deleted = d.follow(ProfileDeleted.class);
        d.awaitFinish(host);
        assertTrue(AppDriver.texts(deleted.getWindow().getDecorView()).contains(deleted.getString(R.string.lbl_this_profile_has_been_deleted)));
    }

    // ---- helpers ---------------------------------------------------------------------------

    /** Once the nearby grid holds the profile, scrolls to its row, taps its cell and follows into ProfileHost. */
    private static ProfileHost openFromGrid(AppDriver d, SlidingWrapper shell, String id) {
        ListView list = ((PullToRefreshListView) shell.findViewById(R.id.profileslistview)).getRefreshableView();
        int[] row = { -1 };
        d.waitFor("the grid row of " + id, () -> (row[0] = gridRow(id)) >= 0);
        list.setSelection(list.getHeaderViewsCount() + row[0]);
        FrameLayout[] cell = new FrameLayout[1];
        d.waitFor("the cell of " + id, () -> (cell[0] = cell(list, id)) != null);
        cell[0].performClick();
        return d.follow(ProfileHost.class);
    }

    /** The identifier of a location (category 1) that the member posts in Hamburg. */
    private static String postPlace(AppDriver.Member owner, String street, String lat, String lng, String name) {
        return (String) ((Map<?, ?>) ((List<?>) owner.call("PostLocation", street, "Hamburg", "DE", lat, lng, "de", name, "", "1")).get(0)).get("identifier");
    }

    /** The row of the nearby grid (ProximityData.Rows: item indexes, or a banner) that holds the profile; -1 while none. */
    private static int gridRow(String id) {
        List<?> rows = CommonBase.ProximityData.Rows;
        for (int r = 0; rows != null && r < rows.size(); r++)
            if (rows.get(r) instanceof int[])
                for (int item : (int[]) rows.get(r))
                    if (item >= 0 && CommonBase.ProximityData.Items.get(item).identifier.equals(id))
                        return r;
        return -1;
    }

    /** ProfileHost as the wall opens it for one profile (source "none"). */
    private static ProfileHost openProfile(AppDriver d, String id) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ProfileHost.class);
        i.putExtra("REFERENCE", "PublicWall");
        i.putExtra("profileId", id);
        i.putExtra("profileNick", "");
        i.putExtra("profilePayloads", "");
        i.putExtra("position", "0");
        i.putExtra("source", "none");
        ProfileHost host = d.start(i);
        d.waitFor("the page", () -> loaded(host));
        return host;
    }

    private static FrameLayout cell(View v, String id) {
        if (v instanceof FrameLayout && v.getTag() instanceof FenvebexCustomer && ((FenvebexCustomer) v.getTag()).identifier.equals(id))
            return (FrameLayout) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                FrameLayout f = cell(((ViewGroup) v).getChildAt(i), id);
                if (f != null)
                    return f;
            }
        return null;
    }

    private static ProfileNew page(ProfileHost host) {
        ViewPager pager = host.findViewById(R.id.viewpager);
        return (ProfileNew) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    /** The current page holds the profile as the server answered it. */
    private static boolean loaded(ProfileHost host) {
        return page(host).GetCurrentProfile() != null && page(host).GetCurrentProfile().created != null;
    }

    /** The flags this device's account set on the member, as the member's server answer shows them. */
    private static String reverseFlags(AppDriver.Member member) {
        Map<?, ?> me = (Map<?, ?>) ((List<?>) member.call("ExtendedProfile", CommonBase.MyProfile.identifier)).get(0);
        return me.get("reverseFlagStatus").toString();
    }

    private static int chatRows(String partner) {
        try (Cursor c = CommonBase.DatabaseHelper.getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM messages WHERE sender_id = ? OR recipient_id = ?", new String[] { partner, partner })) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }
}
