/*
 * Tests the radio home-screen widget through Robolectric's app-widget and media-player shadows. A
 * widget is placed with the layout named in the manifest, and RadioWidgetService is run on each
 * start intent the app issues, read one at a time with nextService. A tap on play becomes a
 * service start that drives the player recorded by RadioTest, and the widget's artist and title
 * follow the server's RadioStation answer. The failure test checks that after a player error the
 * next tap asks for PLAY again.
 */
package com.fenvebex.controls;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import com.dorterix.android.AppDriver;
import com.fenvebex.common.CommonBase;
import com.fenvebex.fragments.RadioTest;
import com.fenvebex.service.RadioWidgetService;
import com.fenvebex.views.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class RadioWidgetTest {

    /**
     * J23: the widget, placed as a launcher places it (its provider's layout from the manifest), plays the
     * environment's stream through RadioWidgetService and shows the stream's artist and title; pause stops it.
     */
    @Test
    public void widgetPlaysAndPausesTheEnvironmentStream() throws Exception {
        // Players are recorded before the app creates any, so RadioTest.player can later return
        // the MediaPlayer opened for the stream's address.
        RadioTest.recordPlayers();
        AppDriver d = new AppDriver();
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(RadioWidget.class, initialLayout(app));
        // The service is built with the first start intent the app issued once the widget was
        // placed, and run with start id 1. Later starts use ids 2 and 3 on the same service.
        ServiceController<RadioWidgetService> service = Robolectric.buildService(RadioWidgetService.class, nextService(app)).create().startCommand(0, 1);
        assertEquals("", text(widgets, id, R.id.title));

        widgets.getViewFor(id).findViewById(R.id.play).performClick();
        // The tap only asks for a service start; delivering that intent to the running service is
        // what starts the player.
        service.withIntent(nextService(app)).startCommand(0, 2);
        String stream = CommonBase.EnvironmentRadioStreamUrl;
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(RadioTest.player(stream)).getState());
        // A second member's session asks the server for the current track, so the widget's text
        // can be compared with it.
        AppDriver.Member listener = new AppDriver.Member("WidgetUser", "53.5600", "9.9900");
        // The texts update asynchronously, so they are polled until both match the track the
        // server reports.
        d.waitFor("the stream's artist and title", () -> {
            Map<?, ?> track = (Map<?, ?>) listener.call("RadioStation", "1");
            return text(widgets, id, R.id.artist).equals(track.get("Artitst")) && text(widgets, id, R.id.title).equals(track.get("Title"));
        });

        widgets.getViewFor(id).findViewById(R.id.play).performClick();
        // The second tap pauses. The service releases the player, so its state is END rather than
        // PAUSED, and both texts are cleared.
        service.withIntent(nextService(app)).startCommand(0, 3);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(RadioTest.player(stream)).getState());
        assertEquals("", text(widgets, id, R.id.artist));
        assertEquals("", text(widgets, id, R.id.title));
    }

    /** J23: when the stream fails after it started, the widget shows play again, so the next tap starts it anew. */
    @Test
    public void widgetOffersPlayAgainWhenTheStreamFails() throws Exception {
        RadioTest.recordPlayers();
        new AppDriver();
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(RadioWidget.class, initialLayout(app));
        ServiceController<RadioWidgetService> service = Robolectric.buildService(RadioWidgetService.class, nextService(app)).create().startCommand(0, 1);
        widgets.getViewFor(id).findViewById(R.id.play).performClick();
        service.withIntent(nextService(app)).startCommand(0, 2);

        // A server-died error on the player that has already started stands in for a stream that
        // breaks while playing.
        shadowOf(RadioTest.player(CommonBase.EnvironmentRadioStreamUrl)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        widgets.getViewFor(id).findViewById(R.id.play).performClick();
        // The intent from that tap must ask for PLAY. A widget still in its playing state would
        // send a pause instead.
        assertEquals("PLAY", nextService(app).getStringExtra("DO"));
    }

    /** The layout a launcher places: the one the provider's appwidget-provider XML (manifest meta-data) names. */
    static int initialLayout(Application app) throws Exception {
        // The provider's meta-data holds the resource id of its appwidget-provider XML.
        int xml = app.getPackageManager().getReceiverInfo(new ComponentName(app, RadioWidget.class), PackageManager.GET_META_DATA)
                .metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        XmlResourceParser p = app.getResources().getXml(xml);
        // Scans the XML until it reaches the appwidget-provider tag and returns its
        // android:initialLayout, or 0 if that attribute is absent.
        while (p.next() != XmlResourceParser.END_DOCUMENT)
            if (p.getEventType() == XmlResourceParser.START_TAG && p.getName().equals("appwidget-provider"))
                return p.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
        throw new AssertionError("no appwidget-provider");
    }

    /** The next service start the app asked for: RadioWidgetService's. */
    static Intent nextService(Application app) {
        // Idling first lets the app's pending startService calls run, so the intent is in the
        // queue.
        AppDriver.idle();
        // getNextStartedService removes the intent it returns. Each call therefore consumes one
        // start, and the calls must follow the order in which the app issued them.
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(RadioWidgetService.class.getName(), i.getComponent().getClassName());
        return i;
    }

    static String text(ShadowAppWidgetManager widgets, int id, int view) {
        return ((TextView) widgets.getViewFor(id).findViewById(view)).getText().toString();
    }
}
