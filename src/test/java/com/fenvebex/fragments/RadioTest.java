package com.fenvebex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.dorterix.android.App;
import com.dorterix.android.AppDriver;
import com.fenvebex.common.CommonBase;
import com.fenvebex.controls.SliderBannerClickListener;
import com.fenvebex.service.AppService;
import com.fenvebex.service.AppServiceTest;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RadioTest {

    /** The media players the app made, in order. */
    static final List<MediaPlayer> players = Collections.synchronizedList(new ArrayList<>());

    /** The device's player plays any stream (an hour long, prepared at once) and is counted. */
    public static void recordPlayers() {
        players.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /** The last player made for the stream, or null. */
    public static MediaPlayer player(String stream) {
        synchronized (players) {
            for (int i = players.size() - 1; i >= 0; i--)
                if (DataSource.toDataSource(stream).equals(shadowOf(players.get(i)).getDataSource()))
                    return players.get(i);
        }
        return null;
    }

    static boolean playing(String stream) {
        MediaPlayer p = player(stream);
        return p != null && shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED;
    }

    @After
    public void tearDown() {
        AppServiceTest.stopService();
    }

    /**
     * J22: a station picked in Radio plays through the service's player, with its now-playing title on screen
     * and in the ongoing notification; tapping the notification opens Radio again, its pause action stops the
     * stream; a second station stops with Radio's own button.
     */
    @Test
    public void stationPlaysWithNotificationAndStops() throws Exception {
        recordPlayers();
        AppDriver d = new AppDriver();
        AppDriver.Member listener = new AppDriver.Member("Listener", "53.5600", "9.9900");
        List<?> stations = (List<?>) listener.call("GetRadiostations");
        SlidingWrapper shell = d.signIn("RadioFan", "SOCIAL");
        AppServiceTest.startService(d);
        Application app = RuntimeEnvironment.getApplication();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

        shell.LoadContent("Radio");
        Radio radio = (Radio) CommunityUsersTest.current(d, shell, Radio.class);
        GridView grid = (GridView) radio.getView().findViewById(R.id.gridStations);
        d.waitFor("the stations", () -> grid.getChildCount() == stations.size());
        grid.getChildAt(1).findViewById(R.id.imv).performClick();
        Map<?, ?> lounge = (Map<?, ?>) stations.get(1);
        String stream = (String) lounge.get("StreamUrl");
        d.waitFor("the station playing", () -> playing(stream));
        TextView name = (TextView) radio.getView().findViewById(R.id.txv_stationname);
        TextView info = (TextView) radio.getView().findViewById(R.id.txv_stationinfo);
        d.waitFor("the station's name", () -> name.getText().toString().equals("Lounge FM"));
        d.waitFor("the now-playing title", () -> info.getText().toString().equals(nowPlaying(listener, "2")));
        d.waitFor("the notification with the title", () -> notifications.getNotification(999) != null
                && notifications.getNotification(999).extras.getCharSequence(Notification.EXTRA_TEXT).toString().equals(nowPlaying(listener, "2")));
        Notification n = notifications.getNotification(999);
        assertEquals("Lounge FM", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Pause", n.actions[0].title.toString());
        Intent pause = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertTrue(shadowOf(n.actions[0].actionIntent).isServiceIntent());
        assertEquals(AppService.class.getName(), pause.getComponent().getClassName());

        // The notification opens the app at Radio.
        shell.LoadContent("PublicWall");
        CommunityUsersTest.current(d, shell, PublicWall.class);
        n.contentIntent.send();
        Intent open = d.follow(App.class).getIntent();
        assertEquals("radio", open.getStringExtra("action"));
        assertEquals("open", open.getStringExtra("actioninfo"));
        d.bringToFront(SlidingWrapper.class);
        CommunityUsersTest.current(d, shell, Radio.class);

        // Its pause action stops the stream through the service.
        MediaPlayer lounging = player(stream);
        n.actions[0].actionIntent.send();
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("6", stop.getAction());
        ((AppService) CommonBase.ServiceInstance).onStartCommand(stop, 0, 2);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(lounging).getState());
        assertFalse(CommonBase.RadioPlaying);
        assertNull(notifications.getNotification(999));

        // Radio's own button stops a station too.
        String beach = (String) ((Map<?, ?>) stations.get(0)).get("StreamUrl");
        grid.getChildAt(0).findViewById(R.id.imv).performClick();
        d.waitFor("the other station playing", () -> playing(beach));
        d.waitFor("the controls", () -> name.getText().toString().equals("Beach Radio"));
        // stopped once its now-playing notification is up, so the service's info update is not still under way
        d.waitFor("the other station's notification", () -> notifications.getNotification(999) != null
                && "Beach Radio".equals(notifications.getNotification(999).extras.getString(android.app.Notification.EXTRA_TITLE)));
        radio.getView().findViewById(R.id.flo_playbutton).performClick();
        d.waitFor("the station stopped", () -> shadowOf(player(beach)).getState() == ShadowMediaPlayer.State.END);
        d.waitFor("the controls hidden", () -> radio.getView().findViewById(R.id.rlo_info).getVisibility() == View.GONE);
        assertFalse(CommonBase.RadioPlaying);
        assertNull(notifications.getNotification(999));
    }

    /** J22, the older player screen: a radio banner opens RadioPlayer, which plays the station and shows its now-playing title (the station's info XML). */
    @Test
    public void bannerStationPlaysInRadioPlayer() throws Exception {
        recordPlayers();
        AppDriver d = new AppDriver();
        AppDriver.Member listener = new AppDriver.Member("Banner", "53.5600", "9.9900");
        SlidingWrapper shell = d.signIn("TunedIn", "SOCIAL");
        AppServiceTest.startService(d);
        HashMap<String, Object> banner = new HashMap<>();
        banner.put("BannerAction", "tuneRadio");
        banner.put("ActionInfo", "1");
        new SliderBannerClickListener(shell).onClicked(banner);
        RadioPlayer player = (RadioPlayer) CommunityUsersTest.current(d, shell, RadioPlayer.class);
        String stream = (String) ((Map<?, ?>) ((List<?>) listener.call("GetRadiostations")).get(0)).get("StreamUrl");
        d.waitFor("the station playing", () -> playing(stream));
        TextView title = (TextView) player.getView().findViewById(R.id.txv_title);
        d.waitFor("the now-playing title", () -> title.getText().toString().equals(nowPlaying(listener, "1")));

        player.getView().findViewById(R.id.flo_playpause).performClick();
        d.waitFor("the station stopped", () -> shadowOf(player(stream)).getState() == ShadowMediaPlayer.State.END);
        assertEquals("", title.getText().toString());

        // Turning the phone builds the screen anew, the player with it, without a crash.
        shell.recreate();
        AppDriver.idle();
    }

    /** What the server says a station plays now, as the app shows it ("Artist: Title"). */
    static String nowPlaying(AppDriver.Member m, String channelId) {
        Map<?, ?> track = (Map<?, ?>) m.call("RadioStation", channelId);
        return track.get("Artitst") + ": " + track.get("Title");
    }
}
