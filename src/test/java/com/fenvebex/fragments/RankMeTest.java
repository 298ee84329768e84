/*
 * Drives the RankMe and highlights screens of a signed-in app and checks picture scoring and
 * ranking order through the widgets a user would tap. Each test first sets up other members and
 * their pictures with calls made as AppDriver.Member objects. It then signs in, opens a screen
 * with the shell's LoadContent, and waits with AppDriver.waitFor for the screen's asynchronous
 * loads before it asserts anything. Three static helpers support the tests: highlightsButton finds
 * the action bar button by its visible text, nicks reads the ranking on screen, and png builds a
 * small picture to upload.
 */
package com.fenvebex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.dorterix.android.AppDriver;
import com.fenvebex.common.FenvebexCustomer;
import com.fenvebex.service.AppService;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class RankMeTest {

    /** J17, J16: a thumb up in RankMe scores the picture shown, and the picture climbs in the RankMe ranking. */
    @Test
    public void rankMeScoreChangesTheRanking() {
        // RankPic uploads a picture at slot "0" and RankJudge posts a score for it, all before
        // RankSelf signs in, so the ranking already holds RankPic when RankMe first loads.
        AppDriver.Member pic = new AppDriver.Member("RankPic", "53.5600", "9.9900");
        pic.call("PostProfileImage", "imagefull", "0", Base64.getEncoder().encodeToString(png()));
        AppDriver.Member judge = new AppDriver.Member("RankJudge", "53.5600", "9.9900");
        judge.call("PostRankMeScore", pic.id, "0", "2");
        AppDriver d = new AppDriver();
        SlidingWrapper shell = d.signIn("RankSelf", "PROXIMITY");
        // Builds and starts the AppService directly, since Robolectric only records a started
        // service and does not run it.
        Robolectric.buildService(AppService.class).create().startCommand(0, 1);

        shell.LoadContent("RankMe");
        RankMe rankMe = (RankMe) CommunityUsersTest.current(d, shell, RankMe.class);
        TextView info = (TextView) rankMe.getView().findViewById(R.id.txv_info);
        // A RankPic prefix on the info text is taken as the sign that RankPic's picture is the one
        // up for rating.
        d.waitFor("a picture to rate", () -> info.getText().toString().startsWith("RankPic"));

        // Highlights opens on the top users list first, so the test waits for a nickname it
        // expects there before it switches to the RankMe ranking.
        highlightsButton(shell).performClick();
        CommunityHighlights highlights = (CommunityHighlights) CommunityUsersTest.current(d, shell, CommunityHighlights.class);
        d.waitFor("the top users", () -> nicks(highlights).contains("Lena"));
        highlights.getView().findViewById(R.id.flo_goto_rankme).performClick();
        d.waitFor("the ranking", () -> nicks(highlights).contains("RankPic"));
        // Passing the whole nickname list as the message shows the full order when the check
        // fails.
        assertTrue(nicks(highlights).toString(), nicks(highlights).indexOf("RankPic") > nicks(highlights).indexOf("Mara"));

        // RankMe is loaded again, but the earlier rankMe and info references are reused, so the
        // next assertion and click hold only if the same fragment and view come back.
        shell.LoadContent("RankMe");
        CommunityUsersTest.current(d, shell, RankMe.class);
        assertTrue(info.getText().toString().startsWith("RankPic"));
        rankMe.getView().findViewById(R.id.flo_thumb).performClick();
        // Asks the server, as RankJudge, for the ranking with "1" and "0" until pic.id appears, so
        // the score has landed before the highlights are reopened.
        d.waitFor("the score on the server", () -> ((List<?>) judge.call("GetProfilePicsRanking", "1", "0")).toString().contains(pic.id));

        highlightsButton(shell).performClick();
        CommunityUsersTest.current(d, shell, CommunityHighlights.class);
        // Switches to top users and back to RankMe so the ranking is shown afresh after the score;
        // index 0 is the best place.
        highlights.getView().findViewById(R.id.flo_goto_highlights).performClick();
        d.waitFor("the top users", () -> nicks(highlights).contains("Lena"));
        highlights.getView().findViewById(R.id.flo_goto_rankme).performClick();
        d.waitFor("the new ranking", () -> nicks(highlights).indexOf("RankPic") == 0);
    }

    /** J17: two pictures of one member are two entries, each with its own picture to show and score. */
    @Test
    public void twoPicturesOfOneMemberKeepTheirOwnPositions() {
        AppDriver.Member pics = new AppDriver.Member("TwoPics", "53.5600", "9.9900");
        pics.call("PostProfileImage", "imagefull", "0", Base64.getEncoder().encodeToString(png()));
        pics.call("PostProfileImage", "imagefull", "1", Base64.getEncoder().encodeToString(png()));
        AppDriver d = new AppDriver();
        SlidingWrapper shell = d.signIn("TwoJudge", "PROXIMITY");

        shell.LoadContent("RankMe");
        RankMe rankMe = (RankMe) CommunityUsersTest.current(d, shell, RankMe.class);
        TextView info = (TextView) rankMe.getView().findViewById(R.id.txv_info);
        d.waitFor("a picture to rate", () -> info.getText().toString().startsWith("TwoPics"));
        Set<String> positions = new HashSet<>();
        for (FenvebexCustomer p : ReflectionHelpers.<List<FenvebexCustomer>>getField(rankMe, "_Profiles"))
            if (p != null && p.identifier.equals(pics.id))
                positions.add(p.RankMe_Position);
        assertEquals(new HashSet<>(Arrays.asList("0", "1")), positions);
    }

    /** The HIGHLIGHTS button of the shell's action bar. */
    static TextView highlightsButton(SlidingWrapper shell) {
        // Returns the first child of the right action bar area that is a TextView with the
        // highlights title text; the instanceof test skips other children before the cast.
        ViewGroup bar = (ViewGroup) shell.findViewById(R.id.llo_right);
        for (int i = 0; i < bar.getChildCount(); i++)
            if (bar.getChildAt(i) instanceof TextView && ((TextView) bar.getChildAt(i)).getText().toString().equals(shell.getString(R.string.springboard_highlights_title)))
                return (TextView) bar.getChildAt(i);
        // A missing button fails the test here rather than causing a null dereference at the
        // caller.
        throw new AssertionError("no highlights button");
    }

    /** The nicknames of the ranking the highlights screen shows, best first. */
    static List<String> nicks(CommunityHighlights highlights) {
        // The ranking checks call indexOf on this result, so they rely on it keeping the on-screen
        // order.
        List<FenvebexCustomer> shown = CommunityUsersTest.shown(highlights);
        return CommunityUsersTest.nicks(shown);
    }

    /**
     * An 8 by 8 bitmap filled with one opaque colour and compressed to PNG gives a small valid
     * image for PostProfileImage after Base64 encoding; PNG is lossless, so the quality value 100
     * has no effect.
     */
    static byte[] png() {
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff3366cc);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
