package com.fenvebex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.dorterix.android.AppDriver;
import com.dorterix.android.MyApplication;
import com.fenvebex.common.CommonBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class AppServiceTest {

    /** What the service broadcast on com.fenvebex.service.sender: "what" and its arg0, in order. */
    static final List<String> sent = Collections.synchronizedList(new ArrayList<>());

    /**
     * Builds the AppService that App asked for, as Android would start it, waits for its start work
     * and collects what it broadcasts; returns the "what" codes seen so far.
     */
    public static List<Integer> startService(AppDriver d) {
        sent.clear();
        List<Integer> whats = Collections.synchronizedList(new ArrayList<>());
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle arg = intent.getBundleExtra("arg");
                whats.add(intent.getIntExtra("what", 0));
                sent.add(intent.getIntExtra("what", 0) + ":" + (arg == null ? null : arg.getString("arg0")));
            }
        }, new IntentFilter(AppService.NOTIFICATION_FROM_SERVICE));
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(AppService.class.getName())) {
                CommonBase.Statuse = null;
                Robolectric.buildService(AppService.class, started).create().startCommand(0, 1);
                d.waitFor("the service's start", () -> CommonBase.Statuse != null);
                return whats;
            }
        }
        throw new AssertionError("App started no AppService");
    }

    /** Stops the service's GPS requests and send worker, as the app's pause does, so that none outlives the test. */
    public static void stopService() {
        AppService.NotifyService(AppService.CMD_GPSCANCEL, "");
        AppService.NotifyService(AppService.CMD_PAUSE, "");
        AppDriver.idle();
    }

    @After
    public void tearDown() {
        stopService();
        CommonBase.LogError2Net = false;
    }

    static Map<?, ?> profile(AppDriver.Member viewer, String id) {
        return (Map<?, ?>) ((List<?>) viewer.call("Profile", id)).get(0);
    }

    static String localStatus(String messageId) {
        try (Cursor c = CommonBase.DatabaseHelper.getReadableDatabase().rawQuery("SELECT status FROM messages WHERE identifier = ?", new String[] { messageId })) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** J35 chat: a message sent through the service (15) reaches the member once; the member's answer comes in (12); a delivery receipt (19) marks the sent one; after a pause (17) and resume (18) messages still go out. */
    @Test
    public void chatMessagesTravelThroughService() {
        AppDriver d = new AppDriver();
        d.signIn("Cleo", "SOCIAL");
        AppDriver.Member milo = new AppDriver.Member("Milo", "53.5600", "9.9800");
        List<Integer> whats = startService(d);
        // App starts the running service again each time it is launched.
        CommonBase.Statuse = null;
        ((AppService) CommonBase.ServiceInstance).onStartCommand(new Intent(RuntimeEnvironment.getApplication(), AppService.class), 0, 2);
        d.waitFor("the service's second start", () -> CommonBase.Statuse != null);

        Bundle out = new Bundle();
        out.putString("type", "default");
        out.putString("recipient", milo.id);
        out.putString("text", "Hello Milo");
        out.putBoolean("gps", false);
        AppService.NotifyService(AppService.CMD_MSG_SEND, out);
        d.waitFor("the message sent", () -> whats.contains(AppService.NOTIFY_MSG_DELIVERED));
        assertTrue(whats.contains(AppService.NOTIFY_MSG_ENQUEUED));
        d.run(1500);
        List<?> inbox = (List<?>) milo.call("MessagesFull", true, false, "", null);
        assertEquals("messages Milo got", 1, inbox.size());
        Map<?, ?> hello = (Map<?, ?>) inbox.get(0);
        assertEquals("Hello Milo", hello.get("textPayload"));
        assertEquals(CommonBase.MyProfile.identifier, hello.get("sender_id"));
        String helloId = (String) hello.get("identifier");
        d.waitFor("the sent message stored with its id", () -> "send".equals(localStatus(helloId)));

        Map<String, Object> answer = new HashMap<>();
        answer.put("RecipientId", CommonBase.MyProfile.identifier);
        answer.put("Text", "Hi Cleo");
        answer.put("WoizzTypeId", "0");
        String answerId = (String) ((Map<?, ?>) milo.call("PostMessage", answer)).get("message_id");
        AppService.NotifyService(AppService.CMD_RECEIVEMESSAGES, "");
        d.waitFor("the answer received", () -> sent.contains(AppService.NOTIFY_MSG_RECEIVED + ":" + answerId));
        assertNotNull("answer stored", localStatus(answerId));

        Bundle receipt = new Bundle();
        receipt.putString("messageId", helloId);
        AppService.NotifyService(AppService.CMD_PUSH_DELIVERED, receipt);
        d.waitFor("the delivery receipt", () -> sent.contains(AppService.NOTIFY_MSG_DELIVERED + ":" + helloId));
        assertEquals("delivered", localStatus(helloId));

        // The app goes to the background (17) and comes back (18): a later message still goes out
        AppService.NotifyService(AppService.CMD_PAUSE, "");
        d.run(1500);
        AppService.NotifyService(AppService.CMD_RESUME, "");
        out.putString("text", "Back again");
        AppService.NotifyService(AppService.CMD_MSG_SEND, out);
        d.waitFor("the message after the pause at Milo's side", () -> ((List<?>) milo.call("MessagesFull", true, false, "", null)).size() == 2);
    }

    /** J35 chat: a message sent right after a pause (17) and resume (18), while the send worker still runs, goes out. */
    @Test
    public void messageRightAfterPauseAndResumeGoesOut() {
        AppDriver d = new AppDriver();
        d.signIn("Rita", "SOCIAL");
        AppDriver.Member rob = new AppDriver.Member("Rob", "53.5600", "9.9800");
        startService(d);

        // The service runs each command in a task of its own, so the pause is let through first;
        // the send worker looks at its stop flag once a second and is then most likely still running.
        AppService.NotifyService(AppService.CMD_PAUSE, "");
        d.run(100);
        AppService.NotifyService(AppService.CMD_RESUME, "");
        Bundle out = new Bundle();
        out.putString("type", "default");
        out.putString("recipient", rob.id);
        out.putString("text", "Still here");
        out.putBoolean("gps", false);
        AppService.NotifyService(AppService.CMD_MSG_SEND, out);
        d.waitFor("the message at Rob's side", () -> ((List<?>) rob.call("MessagesFull", true, false, "", null)).size() == 1);
    }

    /** J35 position: GPS cancel (9), a push (21) that a GPS fix answers, the GPS timer (8) whose fix counts only when more accurate, and a selected position (23). */
    @Test
    public void positionsReachTheServer() {
        AppDriver d = new AppDriver();
        d.signIn("Gina", "PROXIMITY");
        AppDriver.Member viewer = new AppDriver.Member("Vic", "53.5511", "9.9937");
        ShadowLocationManager gps = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        gps.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        List<Integer> whats = startService(d);
        String me = CommonBase.MyProfile.identifier;

        AppService.NotifyService(AppService.CMD_GPSCANCEL, "");
        d.waitFor("no GPS request", () -> gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());

        AppService.NotifyService(AppService.CMD_PUSHPOSITION, "");
        d.waitFor("a GPS request", () -> !gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        gps.simulateLocation(LocationManager.GPS_PROVIDER, fix(52.5200, 13.4050, 10));
        d.waitFor("Berlin on the server", () -> "Berlin".equals(profile(viewer, me).get("city")));
        d.waitFor("the new-position notice", () -> whats.contains(AppService.NOTIFY_GPSCHANGED));
        assertEquals("52.52", profile(viewer, me).get("geo_lat"));

        AppService.NotifyService(AppService.CMD_GPS, "");
        d.waitFor("the timer's GPS request", () -> !gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        gps.simulateLocation(LocationManager.GPS_PROVIDER, fix(51.5072, -0.1276, 50));
        d.run(500);
        assertEquals("a less accurate fix is kept back", "Berlin", profile(viewer, me).get("city"));
        AppService.NotifyService(AppService.CMD_GPS, "");
        d.waitFor("the next GPS request", () -> !gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        gps.simulateLocation(LocationManager.GPS_PROVIDER, fix(51.5072, -0.1276, 5));
        d.waitFor("London on the server", () -> "London".equals(profile(viewer, me).get("city")));

        HashMap<String, Object> home = new HashMap<>();
        home.put("Id", "7");
        home.put("name", "Home");
        home.put("geo_lat", "53.5511");
        home.put("geo_lng", "9.9937");
        CommonBase.CurrentSync.SelectPosition(home);
        d.waitFor("the selected position on the server", () -> "Hamburg".equals(profile(viewer, me).get("city")));
        d.waitFor("the selected position kept", () -> CommonBase.AppSettings.getString("LastPositionProvider", "").equals("selected"));
    }

    /** J35 warm start (10): the relaunched app has the service refresh an expired session, the client settings and the trace. */
    @Test
    public void warmStartRefreshesSessionAndSettings() {
        AppDriver d = new AppDriver();
        d.signIn("Wes", "SOCIAL");
        List<Integer> whats = startService(d);
        String oldSession = CommonBase.CurrentSession.SessionId();
        String me = CommonBase.MyProfile.identifier;
        CommonBase.CurrentSession.SessionCreated = 0;
        CommonBase.ClientSettings = null;

        d.launch();
        d.waitFor("the warm start notice", () -> whats.contains(AppService.NOTIFY_WARMSTART));
        d.waitFor("the client settings", () -> CommonBase.ClientSettings != null);
        assertNotEquals(oldSession, CommonBase.CurrentSession.SessionId());
        assertTrue(CommonBase.ClientSettings.containsKey("AdMode"));
        d.waitFor("the warm start trace", () -> AppDriver.get("log?id=" + me).contains("\"WARM\""));
    }

    /** J35 server log (24): with Log2Net set, an error the app logs is posted to the server through the service. */
    @Test
    public void loggedErrorsGoToServerWithLog2Net() {
        RuntimeEnvironment.getApplication().getSharedPreferences(MyApplication.PREFERENCES_NAME, 0).edit().putBoolean("Log2Net", true).commit();
        AppDriver d = new AppDriver();
        d.signIn("Lou", "SOCIAL");
        startService(d);
        String me = CommonBase.MyProfile.identifier;

        CommonBase.DebugLog("Radio", new IllegalStateException("stream gone"));
        d.waitFor("the error on the server", () -> AppDriver.get("log?id=" + me).contains("stream gone"));
    }

    static Location fix(double lat, double lng, float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis());
        return l;
    }
}
