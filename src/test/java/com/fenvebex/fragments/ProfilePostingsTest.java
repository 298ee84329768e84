/*
 * Robolectric test that signs in, opens another member's postings through a delivered intent and
 * checks how a new posting arrives. A posting made after the screen has loaded must stay off the
 * list until the main looper is advanced 30 seconds. PublicWallTest supplies the helpers that post
 * as a member, find the list and find rows by text, and ChannelsTest.deliver hands the intent to
 * the shell.
 */
package com.fenvebex.fragments;

import static com.fenvebex.fragments.PublicWallTest.list;
import static com.fenvebex.fragments.PublicWallTest.post;
import static com.fenvebex.fragments.PublicWallTest.row;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;

import com.dorterix.android.AppDriver;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfilePostingsTest {

    /** J9: a profile's postings, opened by name as the profile screen opens them, take in a new posting with the 30 s refresh. */
    @Test
    public void postingsOfAProfileRefreshEvery30Seconds() {
        AppDriver d = new AppDriver();
        SlidingWrapper shell = d.signIn(PublicWallTest.nick("Wally"), "SOCIAL");
        // A running-process entry for the app's own package, marked as foreground and handed to
        // the shadow ActivityManager, so code that asks which processes run sees the app in front.
        ActivityManager.RunningAppProcessInfo front = new ActivityManager.RunningAppProcessInfo(shell.getPackageName(), 1, null);
        front.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) shell.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(front));
        AppDriver.Member olga = new AppDriver.Member(PublicWallTest.nick("Olga"), "53.5520", "9.9940");
        post(olga, "Morning swim done, water was cold");

        // CONTROL names the screen to open, and identifier and nickname pick Olga as the member
        // whose postings show; the other extras mirror what the profile screen sends.
        ChannelsTest.deliver(shell, new Intent(shell, SlidingWrapper.class).putExtra("CONTROL", "ProfilePostings").putExtra("REFERENCE", "Profile")
                .putExtra("profile", new Bundle()).putExtra("identifier", olga.id).putExtra("nickname", "Olga"));
        d.waitFor("the postings", () -> shell.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ProfilePostings);
        ListView list = list((ProfilePostings) shell.getSupportFragmentManager().findFragmentById(R.id.content_frame));
        d.waitFor("the posting", () -> row(d, list, "Morning swim done, water was cold") != null);

        post(olga, "Now off to the beach bar");
        // Running one second first shows the new posting does not arrive by itself before the
        // timed refresh.
        d.run(1000);
        assertNull("shown before the refresh", row(d, list, "Now off to the beach bar"));
        // Advances the main looper's clock by the full refresh interval, so the scheduled reload
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        d.waitFor("the new posting", () -> row(d, list, "Now off to the beach bar") != null);
    }
}
