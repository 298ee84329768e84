package com.fenvebex.common;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dorterix.android.AppDriver;
import com.fenvebex.activities.ProfileHost;
import com.fenvebex.activities.WebViewer;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.HashMap;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J39 banners: the banner manager loads the server's banners into the banner rows of the nearby grid and the wall,
 * and a click in the shell runs the banner's action.
 */
@RunWith(RobolectricTestRunner.class)
public class NearoxBannerManagerTest {

    static String nick(String name) {
        return name + UUID.randomUUID().toString().substring(0, 5);
    }

    /** The banner image of a list's banner row, once the manager has put a banner on it; scrolls through the list to it. */
    static View banner(AppDriver d, ListView list, int id) {
        View[] found = new View[1];
        d.waitFor("a banner in the list", () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                View v = list.getChildAt(i).findViewById(id);
                if (v != null && v.getTag() instanceof HashMap)
                    found[0] = v;
            }
            if (found[0] == null && list.getCount() > 0)
                list.setSelection(list.getLastVisiblePosition() + 1 < list.getCount() ? list.getLastVisiblePosition() + 1 : 0);
            return found[0] != null;
        });
        return found[0];
    }

    static ListView list(SlidingWrapper shell, int id) {
        ViewGroup content = (ViewGroup) shell.findViewById(R.id.content_frame);
        return ((PullToRefreshListView) content.findViewById(id)).getRefreshableView();
    }

    /** J39: the nearby grid's banner opens the member it names (openUser), the places' banner the place (openPoi). */
    @Test
    public void nearbyAndPlacesBannersOpenTheirProfiles() {
        // Enough members nearby for the grid's banner row after five rows of three, enough places for the places' one
        for (int i = 0; i < 9; i++) {
            AppDriver.Member m = new AppDriver.Member(nick("Near"), "53.55" + i, "9.99" + i);
            if (i < 3)
                m.call("PostLocation", "Strandweg " + i, "Hamburg", "DE", "53.546" + i, "9.95" + i, "de", nick("Kiosk"), "", "2");
        }
        AppDriver d = new AppDriver();
        SlidingWrapper shell = d.signIn(nick("Bea"), "PROXIMITY");
        d.waitFor("the nearby grid", () -> shell.findViewById(R.id.profileslistview) != null);
        View banner = banner(d, list(shell, R.id.profileslistview), R.id.bannerimage);
        assertEquals("openUser", ((HashMap<?, ?>) banner.getTag()).get("BannerAction"));

        banner.performClick();
        ProfileHost host = d.follow(ProfileHost.class);
        assertEquals("100002", host.getIntent().getStringExtra("profileId"));
        host.finish();
        d.awaitFinish(host);

        // The places' banner opens the place it names (openPoi)
        shell.LoadContent("Locations");
        d.waitFor("the places", () -> shell.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof com.fenvebex.fragments.Locations);
        banner = banner(d, list(shell, R.id.lst_contacts), R.id.bannerimage);
        assertEquals("openPoi", ((HashMap<?, ?>) banner.getTag()).get("BannerAction"));
        banner.performClick();
        host = d.follow(ProfileHost.class);
        assertEquals("100020", host.getIntent().getStringExtra("profileId"));
        assertEquals("location", host.getIntent().getStringExtra("source"));
    }

    /** J39: the wall's banner opens its page (openUrl). */
    @Test
    public void wallBannerOpensItsPage() {
        AppDriver d = new AppDriver();
        SlidingWrapper shell = d.signIn(nick("Wanda"), "SOCIAL");
        d.waitFor("the wall", () -> shell.findViewById(R.id.lst_messages) != null);
        View banner = banner(d, list(shell, R.id.lst_messages), R.id.imv_profileimage);

        banner.performClick();
        WebViewer page = d.follow(WebViewer.class);
        assertEquals("http://beach.example/season", page.getIntent().getStringExtra("url"));
    }
}
