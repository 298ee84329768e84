package com.dorterix.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvebex.common.CommonBase;
import com.fenvebex.slider.SlidingWrapper;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import replacement.backend.BackendServer;

/**
 * Drives the app under Robolectric the way a device would: one replacement backend for the whole test JVM,
 * the main looper run while background threads work, and the activities the app starts built in turn, with
 * their results handed back to the activity that asked for them.
 */
public final class AppDriver {

    private static BackendServer server;
    private static long lastIdle;

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Intent> intents = new ArrayList<>();

    /** Starts the replacement server (and the effects SDK's) once and points the app's settings at them. */
    public static String server() {
        CommonBase.APIPREFIX_RST = address();
        CommonBase.APIPREFIX_DEV = address();
        CommonBase.APIPREFIX = address();
        // The environment's radio stream (the widget's) is a station of the same server.
        CommonBase.EnvironmentRadioStreamUrl = address() + "/radio/1";
        CommonBase.GALLERYPREFIX = address() + "/gallery";
        return address();
    }

    /** The replacement server's address (started once), leaving the app's setting as a test set it. */
    private static String address() {
        if (server == null) {
            server = BackendServer.start(0);
            System.setProperty("nearox.api", server.apiPrefix());
            System.setProperty("effects.api", replacement.effects.EffectsServer.start(0).root());
        }
        return server.apiPrefix();
    }

    /** A plain GET on the replacement server (its own test addresses, such as confirm?email=). */
    public static String get(String path) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(address() + "/" + path).openConnection();
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                return out.toString(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Clears what a former test of this JVM left in the app's static state. Its background tasks are let
     * finish first: AsyncTask's serial queue outlives a test (App's message-of-the-day check sleeps 10 s in
     * it) and would hold up this test's tasks; what they then post to the main looper belongs to the former
     * test and is run off here, its failures dropped.
     */
    public AppDriver() {
        CountDownLatch former = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(former::countDown);
        try {
            former.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        for (int i = 0; i < 100 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            try {
                idle();
            } catch (RuntimeException formerTest) {
                // a callback of the former test's screens
            }
        }
        server();
        lastIdle = 0;
        // A phone's windows are in touch mode (Robolectric's start in key mode, where lists keep a selection in view).
        new android.app.Instrumentation().setInTouchMode(true);
        CommonBase.ServiceInstance = null;
        CommonBase.CurrentActivity = null;
        CommonBase.SlideWrapper = null;
        CommonBase.CurrentSync = null;
        CommonBase.AppSettings = null;
        CommonBase.CurrentSelectedPosition = null;
        // The store's billing connection is made anew by each start of the app.
        CommonBase.PurchaseManager = null;
        CommonBase.IABHelper = null;
        CommonBase.ProximityData = new com.fenvebex.common.ProfileListObject();
        CommonBase.VisitorData = new com.fenvebex.common.ProfileListObject();
        CommonBase.VisitData = new com.fenvebex.common.ProfileListObject();
        CommonBase.HighlightData = new com.fenvebex.common.ProfileListObject();
        CommonBase.RankMeRankingData = new com.fenvebex.common.ProfileListObject();
        // The nearby list keeps the position and time of its last load in statics of its own.
        clear(com.fenvebex.fragments.CommunityUsers.class, "_LoadedLocation", "_LastRefresh");
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof NoEgl))
            Thread.setDefaultUncaughtExceptionHandler(new NoEgl(Thread.getDefaultUncaughtExceptionHandler()));
    }

    /**
     * Robolectric has no EGL, so the photo-effects editor's GL thread dies setting it up. The app's crash handler
     * (ACRA) would end the process, here the test JVM; that death is logged, every other crash goes to the app's handler.
     */
    static final class NoEgl implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler app;

        NoEgl(Thread.UncaughtExceptionHandler app) {
            this.app = app;
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            for (StackTraceElement f : e.getStackTrace()) {
                if (e instanceof LinkageError && f.getClassName().equals("com.valdedex.effects_sdk.GPUFilterRunner") && f.getMethodName().equals("initGLContext")) {
                    System.out.println("No EGL under Robolectric, the effects GL thread ends: " + e);
                    return;
                }
            }
            if (app != null)
                app.uncaughtException(t, e);
        }
    }

    private static void clear(Class<?> cls, String... fields) {
        try {
            for (String name : fields) {
                java.lang.reflect.Field f = cls.getDeclaredField(name);
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Launches the app from its launcher intent, as the home screen does. */
    public Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no launcher activity", launch);
        return start(launch);
    }

    /** Builds, creates and resumes the activity of an intent and puts it on top. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T start(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
            stack.add(c);
            intents.add(intent);
            c.setup();
            idle();
            return (T) c.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError("no class for " + intent, e);
        }
    }

    /** Runs the main looper until cond holds, letting background threads and the server work meanwhile. */
    public void waitFor(String what, BooleanSupplier cond) {
        waitFor(what, cond, 20000);
    }

    public void waitFor(String what, BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            settle();
            if (cond.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what + " (top: " + (top() == null ? "none" : top().getClass().getSimpleName()) + ")");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets the app run for a while (main looper, background threads, server). */
    public void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        waitFor("nothing", () -> System.currentTimeMillis() > end, ms + 5000);
    }

    /** Waits for the app to start an activity of the given class, then builds it. */
    public <T extends Activity> T follow(Class<T> cls) {
        return start(started(cls));
    }

    /**
     * Waits for the app to start an activity of the given class that is already running (as with
     * FLAG_ACTIVITY_REORDER_TO_FRONT), brings that one to the top and hands it the intent (onNewIntent).
     */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T bringToFront(Class<T> cls) {
        Intent intent = started(cls);
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (!cls.isInstance(stack.get(i).get()))
                continue;
            ActivityController<? extends Activity> c = stack.remove(i);
            intents.add(intents.remove(i));
            stack.add(c);
            c.newIntent(intent);
            idle();
            return (T) c.get();
        }
        throw new AssertionError(cls.getSimpleName() + " is not running");
    }

    private Intent started(Class<?> cls) {
        Intent[] next = new Intent[1];
        waitFor("start of " + cls.getSimpleName(), () -> {
            collectStarted();
            for (Intent i : started) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                    next[0] = i;
                    started.remove(i);
                    return true;
                }
            }
            return false;
        });
        return next[0];
    }

    /** The next activity start the app asked for that no follow took, in the order asked; null when none. */
    public Intent nextStarted() {
        collectStarted();
        return started.isEmpty() ? null : started.remove(0);
    }

    private final List<Intent> started = new ArrayList<>();

    private void collectStarted() {
        // Robolectric hands out the latest start first.
        List<Intent> fresh = new ArrayList<>();
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
            fresh.add(0, i);
        started.addAll(fresh);
    }

    /** Waits until the activity is finishing and hands its result to the one below, which resumes. */
    public void awaitFinish(Activity a) {
        waitFor(a.getClass().getSimpleName() + " to finish", () -> !stack.stream().anyMatch(c -> c.get() == a));
    }

    /** The home button: the screen on top pauses, saves its state and stops, as Android does when the app leaves the screen. */
    public void leave() {
        stack.get(stack.size() - 1).pause().saveInstanceState(new android.os.Bundle()).stop();
        idle();
    }

    /** Back in the app: the screen on top starts and resumes again. */
    public void comeBack() {
        stack.get(stack.size() - 1).restart().resume();
        idle();
    }

    /** The activity on top of the stack (the one on screen). */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs the main looper, its clock moved on by the real time since the last run (so postDelayed work runs as on a device). */
    public static void idle() {
        long now = System.currentTimeMillis();
        long step = lastIdle == 0 ? 0 : Math.max(0, now - lastIdle);
        lastIdle = now;
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(step));
    }

    /** Pops finished activities, delivering each result to the activity that asked for it. */
    private void settle() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity a = stack.get(i).get();
            if (!a.isFinishing())
                continue;
            ActivityController<? extends Activity> c = stack.remove(i);
            Intent intent = intents.remove(i);
            for (int p = i - 1; p >= 0; p--) {
                try {
                    shadowOf(stack.get(p).get()).receiveResult(intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                    break;
                } catch (RuntimeException notAsked) {
                    // that one did not start it for a result
                }
            }
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // destroyed by the app itself
            }
            idle();
        }
    }

    /**
     * Another member of the community, on another device: a demo account made on the server through the
     * app's protocol, signed in, whose calls the test makes as that member.
     */
    public static final class Member {
        public final String guid = UUID.randomUUID().toString();
        public final String session;
        public final String id;

        public Member(String nick, String lat, String lng) {
            AppDriver.call(guid, "", "PostNewDemoProfile", nick, "Hamburg", "DE", lat, lng, "f");
            session = (String) AppDriver.call(guid, "", "SessionInit");
            id = (String) ((Map<?, ?>) ((List<?>) call("ExtendedProfile", (Object) null)).get(0)).get("identifier");
        }

        /** A NearoxApi call as this member; returns the answer's result (lists, maps, strings as parsed JSON). */
        public Object call(String method, Object... args) {
            return AppDriver.call(guid, session, method, args);
        }
    }

    /** One call of the app's protocol to the replacement server, with the given device and session. */
    public static Object call(String guid, String session, String method, Object... args) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(address() + "/" + method).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            c.setRequestProperty("X-Device-Id", guid);
            c.setRequestProperty("X-Authentication-Id", session);
            try (OutputStream out = c.getOutputStream()) {
                out.write(new Gson().toJson(Map.of("args", args == null ? new Object[] { null } : args)).getBytes(StandardCharsets.UTF_8));
            }
            int status = c.getResponseCode();
            try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
                Object result = ((Map<?, ?>) new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), Object.class)).get("result");
                if (status >= 300)
                    throw new AssertionError(method + " answered " + status);
                return result;
            }
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * This device's own demo account, made as RegisterDemo makes it and kept in the app's settings as the
     * onboarding leaves them; then the app is launched and followed into its shell.
     */
    public SlidingWrapper signIn(String nick, String startMode) {
        return signIn(nick, startMode, "Hamburg", "53.5511", "9.9937");
    }

    /** As signIn, with the account at another place and another home city (a town DeviceGeocoder knows). */
    public SlidingWrapper signIn(String nick, String startMode, String city, String lat, String lng) {
        account(nick, startMode, city, lat, lng);
        launch();
        return follow(SlidingWrapper.class);
    }

    /** This device's own demo account, made and kept in the settings as signIn does, the app not yet launched. */
    public Member account(String nick, String startMode) {
        return account(nick, startMode, "Hamburg", "53.5511", "9.9937");
    }

    private Member account(String nick, String startMode, String city, String lat, String lng) {
        Member me = new Member(nick, lat, lng);
        me.call("PostProfile", Map.of("city", city));
        RuntimeEnvironment.getApplication().getSharedPreferences(MyApplication.PREFERENCES_NAME, 0).edit()
                .putString("nearoxGuid", me.guid).putBoolean("nearoxHasGuid", true)
                .putBoolean("nearoxDemoMode", true).putString("nearoxNickname", nick)
                .putString("nearoxCity", city).putString("nearoxCountry", "DE")
                .putString("nearoxCityLat", lat).putString("nearoxCityLng", lng)
                .putString("nearoxStartMode", startMode).commit();
        return me;
    }

    /** Every visible text of the view tree, for checks on what the screen shows. */
    public static String texts(View v) {
        StringBuilder b = new StringBuilder();
        collect(v, b);
        return b.toString();
    }

    private static void collect(View v, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView)
            b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), b);
    }
}
