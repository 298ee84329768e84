/*
 * Robolectric test for the comments screen of a wall post. It opens the comments from a wall row,
 * sends a comment and checks it through a second member's server calls, deletes it by long press
 * and reports the post. It then opens another post's comments from a delivered push intent and
 * switches back to the wall. Server state is read as a second AppDriver.Member while the screen is
 * driven through its views, and PublicWallTest supplies the list, row, long-press and dialog
 * helpers.
 */
package com.fenvebex.fragments;

import static com.fenvebex.fragments.PublicWallTest.answer;
import static com.fenvebex.fragments.PublicWallTest.list;
import static com.fenvebex.fragments.PublicWallTest.longPress;
import static com.fenvebex.fragments.PublicWallTest.row;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorterix.android.AppDriver;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.FenvebexMessage;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PublicWallCommentsTest {

    static List<?> comments(AppDriver.Member member, String messageId) {
        // Asks the server, with this member's session, for one message's comments and returns the
        // raw list of maps, which the test searches by their textPayload key.
        return (List<?>) member.call("PublicWallComments", 10, messageId, null);
    }

    /** Clicks the visible text view that shows exactly this text (e.g. an action bar button). */
    static boolean clickText(View v, String text) {
        // Depth-first search from v: the match is exact, so "Report" would not match "Report
        // post", and the result of performClick is returned.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
            return v.performClick();
        // Children are searched in order and the search stops at the first hit; false comes back
        // when no view in the tree matches.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (clickText(((ViewGroup) v).getChildAt(i), text))
                    return true;
        return false;
    }

    /**
     * J7: from a wall post to its comments; a comment is added, shows for others, is deleted by its author; the post is
     * reported. The comments of a post also open by name (a push), and the wall again.
     */
    @Test
    public void commentIsAddedShownToOthersDeletedByItsAuthorAndThePostReported() {
        AppDriver d = new AppDriver();
        SlidingWrapper shell = d.signIn(PublicWallTest.nick("Wally"), "SOCIAL");
        PublicWall wall = (PublicWall) shell.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        PublicWallTest.startService(d, shell);
        AppDriver.Member other = new AppDriver.Member(PublicWallTest.nick("Olga"), "53.5520", "9.9940");
        String post = "Sunset at the Elbe beach, who is joining?";
        ListView wallList = list(wall);
        d.waitFor("the post", () -> row(d, wallList, post) != null);
        // The adapter item behind the row gives the post's server identifier, which is needed
        // later to query comments and report flags as the other member.
        String postId = ((FenvebexMessage) wallList.getItemAtPosition(wallList.getPositionForView(row(d, wallList, post)))).identifier;
        row(d, wallList, post).findViewById(R.id.txv_comments).performClick();
        // Lets the delayed main-looper tasks of the next half second run, so the fragment switch
        // the click started can finish before the wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        d.waitFor("the comments", () -> shell.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PublicWallComments);
        PublicWallComments screen = (PublicWallComments) shell.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ListView list = list(screen);
        // The post itself is a row of the comments list; getView is checked first, as the fragment
        // may not have built its view yet.
        d.waitFor("the post above its comments", () -> screen.getView() != null && row(d, list, post) != null);

        String text = "Count me in!";
        ((EditText) screen.getView().findViewById(R.id.etx_message)).setText(text);
        screen.getView().findViewById(R.id.flo_send).performClick();
        // The comment is confirmed on the server, as the other member sees it, before the screen
        // is refreshed.
        d.waitFor("the comment for others", () -> comments(other, postId).stream().anyMatch(c -> text.equals(((Map<?, ?>) c).get("textPayload"))));
        ((PullToRefreshListView) screen.getView().findViewById(R.id.lst_messages)).setRefreshing();
        d.waitFor("the comment on screen", () -> row(d, list, text) != null);

        longPress(list, row(d, list, text));
        answer(d, shell, R.id.flo_button_yes);
        // The comment must be gone both from the list and from the server's answer to the other
        // member.
        d.waitFor("the comment gone", () -> row(d, list, text) == null && comments(other, postId).stream().noneMatch(c -> text.equals(((Map<?, ?>) c).get("textPayload"))));

        // The report action is looked for in the whole window by its string resource text, since
        // it may sit outside the fragment's view, e.g. in the action bar.
        assertTrue(clickText(shell.getWindow().getDecorView(), shell.getString(R.string.action_menu_report)));
        answer(d, shell, R.id.flo_button_yes);
        // The report counts once the report flag of the post lists the signed-in profile's
        // identifier.
        d.waitFor("the report", () -> ((List<?>) other.call("GetMessageFlagProfiles", "report", postId)).stream()
                .anyMatch(p -> CommonBase.MyProfile.identifier.equals(((Map<?, ?>) p).get("profile_id"))));

        String news = "Welcome to the beach season!";
        // Finds the news post's identifier in the other member's wall listing; findFirst().get()
        // throws if the listing lacks it, which fails the test at this point.
        String newsId = ((Map<?, ?>) ((List<?>) other.call("PublicWallMessages", 100, null, null, null, false, false)).stream()
                .filter(m -> news.equals(((Map<?, ?>) m).get("textPayload"))).findFirst().get()).get("identifier").toString();
        // The push intent opens comments by name: messageId picks the post, and the comments
        // screen replaces the content without any click.
        ChannelsTest.deliver(shell, new Intent(shell, SlidingWrapper.class).putExtra("CONTROL", "PublicWallComments")
                .putExtra("messageId", newsId).putExtra("originalSenderId", "100030"));
        PublicWallComments pushed = (PublicWallComments) shell.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ListView pushedList = list(pushed);
        // Both the pushed post and an existing comment on it must show, so the screen loaded the
        // post by its identifier and then its comments.
        d.waitFor("the news and its comments", () -> row(d, pushedList, news) != null && row(d, pushedList, "See you there.") != null);
        // After the wall control is delivered again, the test expects the wall fragment found by
        // its tag to be visible and the comments fragment to be kept but hidden.
        ChannelsTest.deliver(shell, new Intent(shell, SlidingWrapper.class).putExtra("CONTROL", "PublicWall"));
        assertFalse("wall hidden", shell.getSupportFragmentManager().findFragmentByTag("PublicWall").isHidden());
        assertTrue("comments shown", pushed.isHidden());
    }
}
