/*
 * Tests the channels screen inside the signed-in shell (SlidingWrapper). The screen is opened by a
 * CONTROL extra handed to onNewIntent, a channel is followed from its card, and tapping the card
 * opens the channel's postings. A second member's session reads the channel's followCount from the
 * server, so the follow is checked independently of the shell. The helpers find a card by the
 * FenvebexCustomer in its tag and find the follow note among the shell's dialog fragments. The
 * note's self-closing is checked while the app is away from the screen.
 */
package com.fenvebex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dorterix.android.AppDriver;
import com.fenvebex.common.FenvebexCustomer;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {

    /** The shell (singleTop, on top) gets an intent the app sends it, as Android hands it on; then the screen shows. */
    static void deliver(SlidingWrapper shell, Intent intent) {
        // The shell has no public onNewIntent, so it is called by reflection. Idling 500 ms then
        // lets the new content load.
        ReflectionHelpers.callInstanceMethod(shell, "onNewIntent", ClassParameter.from(Intent.class, intent));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The card of a channel in the category rows; null if none shows it. */
    static View card(View v, String channel) {
        // A card is any view whose tag is a FenvebexCustomer with the channel's nickname. The
        // search is depth-first and returns the first match.
        if (v.getTag() instanceof FenvebexCustomer && channel.equals(((FenvebexCustomer) v.getTag()).nickname))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = card(((ViewGroup) v).getChildAt(i), channel);
                if (found != null)
                    return found;
            }
        return null;
    }

    static String followers(AppDriver.Member member, String id) {
        // ExtendedProfile answers with a list of maps, and followCount arrives as a string.
        return (String) ((Map<?, ?>) ((List<?>) member.call("ExtendedProfile", id)).get(0)).get("followCount");
    }

    /** The note that a follow shows, while it is open. */
    static CommonDialogFragment followNote(SlidingWrapper shell) {
        // A dialog fragment counts as the follow note only while its dialog exists and its window
        // shows the follow alert text.
        for (android.support.v4.app.Fragment f : shell.getSupportFragmentManager().getFragments())
            if (f instanceof CommonDialogFragment && ((CommonDialogFragment) f).getDialog() != null && AppDriver.texts(((CommonDialogFragment) f)
                    .getDialog().getWindow().getDecorView()).contains(shell.getString(R.string.profile_follow_alert)))
                return (CommonDialogFragment) f;
        return null;
    }

    /** J8: the channels screen (opened by name) lists the channels by category; one is followed and its postings open. */
    @Test
    public void channelsByCategoryAreFollowedAndTheirPostingsOpen() {
        AppDriver d = new AppDriver();
        SlidingWrapper shell = d.signIn(PublicWallTest.nick("Wally"), "SOCIAL");
        AppDriver.Member other = new AppDriver.Member(PublicWallTest.nick("Olga"), "53.5520", "9.9940");
        // The count is read through the other member before the follow, so the change can be
        // measured.
        String before = followers(other, "100031");
        deliver(shell, new Intent(shell, SlidingWrapper.class).putExtra("CONTROL", "PublicWallChannels"));
        d.waitFor("the channels", () -> shell.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof Channels);
        Channels channels = (Channels) shell.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        d.waitFor("the music channel", () -> card(channels.getView(), "Music") != null);
        String texts = AppDriver.texts(channels.getView());
        // Texts are joined with newlines: category News with its channel Beach News, then category
        // Music with its channel Music.
        assertTrue(texts, texts.contains("News\nBeach News\nMusic\nMusic"));
        // Header rows are subtracted, so only the category rows are counted.
        assertEquals("categories with channels", 3, PublicWallTest.list(channels).getAdapter().getCount() - PublicWallTest.list(channels).getHeaderViewsCount());

        View music = card(channels.getView(), "Music");
        ((ViewGroup) ((ViewGroup) music).getChildAt(1)).getChildAt(0).performClick();
        d.waitFor("the follow", () -> !followers(other, "100031").equals(before));
        // The count must rise by exactly one, for example from "4" to "5".
        assertEquals(String.valueOf(Integer.parseInt(before) + 1), followers(other, "100031"));
        // The follow note closes itself after 5 s, even while the app is away from the screen.
        d.waitFor("the follow note", () -> followNote(shell) != null);
        CommonDialogFragment note = followNote(shell);
        // The app is left and 5.5 s are run, past the note's 5 s, before coming back; the note
        // must already be gone.
        d.leave();
        d.run(5500);
        d.comeBack();
        assertFalse(note.isAdded());

        // Tapping the card itself, not its follow control, opens the channel's postings.
        music.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        d.waitFor("the postings", () -> shell.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ProfilePostings);
        ProfilePostings postings = (ProfilePostings) shell.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ListView list = PublicWallTest.list(postings);
        d.waitFor("the channel's posting", () -> PublicWallTest.row(d, list, "Tonight on the radio: beach classics.") != null);
    }
}
