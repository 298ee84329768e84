package com.fenvebex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorterix.android.AppDriver;
import com.fenvebex.activities.CreatePoiCategory;
import com.fenvebex.activities.CreatePoiExistingEvents;
import com.fenvebex.activities.CreatePoiExistingLocations;
import com.fenvebex.activities.CreatePoiNewEvent;
import com.fenvebex.activities.CreatePoiNewLocation;
import com.fenvebex.activities.CreatePoiPosition;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.FenvebexCustomer;
import com.fenvebex.common.PoiListViewHolder;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valdedex.effects_sdk.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

/**
 * J20 from the menu row "adding_event_location": the position on the map, the nearby duplicates offered
 * first, the new event or location with its picture; then J18 and J19 on what was made.
 */
@RunWith(RobolectricTestRunner.class)
public class CreatePoiTest {

    /** J20, J19: a location with a category, made at the home city, is the nearest in another member's nearby locations. */
    @Test
    public void newLocationWithCategoryIsFoundInAnotherMembersNearbyLocations() throws Exception {
        AppDriver d = new AppDriver();
        SlidingWrapper shell = signIn(d, "Dana");

        show(d, shell, "CreatePoi").getView().findViewById(R.id.flo_add_location).performClick();
        CreatePoiPosition position = d.follow(CreatePoiPosition.class);
        position.findViewById(R.id.flo_add).performClick();

        // The locations already near the chosen position come first, with check-in and its calendar entry.
        CreatePoiExistingLocations existing = d.follow(CreatePoiExistingLocations.class);
        ListView duplicates = list(existing.findViewById(R.id.lst_pois));
        View strandbar = row(d, duplicates, "Strandbar Elbe");
        assertTrue(names(CommonBase.Locations).indexOf("Cafe Hafen") < names(CommonBase.Locations).indexOf("Strandbar Elbe"));
        strandbar.findViewById(R.id.imv_checkstate).performClick();
        d.waitFor("the check-in", () -> text(strandbar, R.id.txv_checkstate).equals(existing.getString(R.string.event_profile_checkout)));
        assertTrue(checkedIn("100020").contains(CommonBase.MyProfile.identifier));
        assertEquals("Strandbar Elbe", calendarEntry().getAsString("title"));

        existing.findViewById(R.id.flo_add).performClick();
        CreatePoiNewLocation create = d.follow(CreatePoiNewLocation.class);
        ((EditText) create.findViewById(R.id.etx_name)).setText("Dune Bar");
        create.findViewById(R.id.flo_done).performClick();
        assertTrue(AppDriver.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(create.getString(R.string.event_add_error_category)));
        ShadowDialog.getLatestDialog().dismiss();

        create.findViewById(R.id.flo_category).performClick();
        CreatePoiCategory categories = d.follow(CreatePoiCategory.class);
        LinearLayout rows = (LinearLayout) categories.findViewById(R.id.llo_statuses);
        d.waitFor("the location categories", () -> rows.getChildCount() > 0);
        assertTrue(AppDriver.texts(rows).startsWith("Bars\nCafes and restaurants\n"));
        rows.getChildAt(0).performClick();
        d.awaitFinish(categories);
        assertEquals("Bars", text(create.getWindow().getDecorView(), R.id.txv_category));

        addPicture(d, create);
        create.findViewById(R.id.flo_done).performClick();
        d.awaitFinish(create);
        d.waitFor("the way back to the menu", () -> d.top() == shell);

        // Another member next to it finds it first, by distance from where that member is.
        AppDriver.Member bertil = new AppDriver.Member("Bertil " + UUID.randomUUID().toString().substring(0, 4), "53.5512", "9.9936");
        Map<?, ?> found = (Map<?, ?>) ((List<?>) bertil.call("ProximityProfiles", 10, 0, "poi", "", null, true)).get(0);
        assertEquals("Dune Bar", found.get("nickname"));
        assertEquals("1", found.get("category_id"));
        assertEquals("Hamburg", found.get("city"));
        assertTrue(AppDriver.get("image/" + found.get("identifier") + "/imagethumb/0").length() > 0);

        // J19: in the own nearby locations it shows its category; checking in there checks out of the former place.
        show(d, shell, "Locations");
        View dune = row(d, list(shell.findViewById(R.id.lst_contacts)), "Dune Bar");
        assertTrue(text(dune, R.id.txv_header).startsWith("Bars\n"));
        dune.findViewById(R.id.imv_checkstate).performClick();
        d.waitFor("the check-in", () -> text(dune, R.id.txv_checkstate).equals(shell.getString(R.string.event_profile_checkout)));
        assertTrue(checkedIn(found.get("identifier").toString()).contains(CommonBase.MyProfile.identifier));
        assertFalse(checkedIn("100020").contains(CommonBase.MyProfile.identifier));
    }

    /**
     * J20, J18: an event inside the date range the picker allows, then checked in and followed from the nearby events.
     * On a device outside UTC its start goes to the server in UTC and the list shows it at the picked time.
     */
    @Test
    public void newEventWithDateRangeIsCheckedInFromTheNearbyEvents() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        AppDriver d = new AppDriver();
        SlidingWrapper shell = signIn(d, "Edda");

        show(d, shell, "CreatePoi").getView().findViewById(R.id.flo_add_event).performClick();
        d.follow(CreatePoiPosition.class).findViewById(R.id.flo_add).performClick();
        CreatePoiExistingEvents existing = d.follow(CreatePoiExistingEvents.class);
        row(d, list(existing.findViewById(R.id.lst_pois)), "Beach Party");
        existing.findViewById(R.id.flo_add).performClick();

        CreatePoiNewEvent create = d.follow(CreatePoiNewEvent.class);
        ((EditText) create.findViewById(R.id.etx_name)).setText("Harbour Festival");
        ((EditText) create.findViewById(R.id.etx_location_name)).setText("Pier 3");
        addPicture(d, create);
        create.findViewById(R.id.flo_done).performClick();
        assertTrue(AppDriver.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(create.getString(R.string.error_timeshift_date_in_past)));
        ShadowDialog.getLatestDialog().dismiss();

        // The date picker starts today and sets an earlier day back to today.
        create.findViewById(R.id.llo_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar today = Calendar.getInstance(), day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -3);
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        assertEquals(today.get(Calendar.DAY_OF_YEAR), dayOfYear(date));
        day.add(Calendar.DAY_OF_MONTH, 5);
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertEquals(String.format("%02d.%02d.%d", day.get(Calendar.DAY_OF_MONTH), day.get(Calendar.MONTH) + 1, day.get(Calendar.YEAR)), text(create.getWindow().getDecorView(), R.id.txv_date));
        create.findViewById(R.id.llo_hour).performClick();
        TimePickerDialog hour = (TimePickerDialog) ShadowDialog.getLatestDialog();
        hour.updateTime(20, 30);
        hour.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();

        create.findViewById(R.id.flo_done).performClick();
        d.awaitFinish(create);
        d.waitFor("the way back to the menu", () -> d.top() == shell);

        show(d, shell, "Events");
        View festival = row(d, list(shell.findViewById(R.id.lst_contacts)), "Harbour Festival");
        PoiListViewHolder event = (PoiListViewHolder) festival.findViewById(R.id.imv_checkstate).getTag();
        day.set(Calendar.HOUR_OF_DAY, 20);
        day.set(Calendar.MINUTE, 30);
        day.set(Calendar.SECOND, 0);
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals(utc.format(day.getTime()), event.poi.birthday);
        assertTrue(text(festival, R.id.txv_header).startsWith(DateFormat.getTimeInstance(DateFormat.SHORT).format(day.getTime()) + "\n"));
        assertTrue(text(festival, R.id.txv_info).startsWith("Pier 3\n"));

        festival.findViewById(R.id.imv_checkstate).performClick();
        d.waitFor("the check-in", () -> text(festival, R.id.txv_checkstate).equals(shell.getString(R.string.event_profile_checkout)));
        assertTrue(checkedIn(event.Id).contains(CommonBase.MyProfile.identifier));
        festival.findViewById(R.id.imv_followstate).performClick();
        d.waitFor("the follow", () -> text(festival, R.id.txv_followstate).equals(shell.getString(R.string.profile_unfollow)));
        assertTrue(own("GetFlagProfiles", "follow").toString().contains("profile_id=" + event.Id));
    }

    /** J20: a picture taken off a new event before posting is gone from it, so the event asks for a picture again; a post that fails keeps the screen open. */
    @Test
    public void removedPictureAndFailedPostKeepTheNewEventOpen() throws Exception {
        AppDriver d = new AppDriver();
        SlidingWrapper shell = signIn(d, "Frida");

        show(d, shell, "CreatePoi").getView().findViewById(R.id.flo_add_event).performClick();
        d.follow(CreatePoiPosition.class).findViewById(R.id.flo_add).performClick();
        d.follow(CreatePoiExistingEvents.class).findViewById(R.id.flo_add).performClick();
        CreatePoiNewEvent create = d.follow(CreatePoiNewEvent.class);
        ((EditText) create.findViewById(R.id.etx_name)).setText("Night Swim");
        addPicture(d, create);

        // The thumbnail's menu, then "yes": the picture goes.
        LinearLayout pictures = (LinearLayout) create.findViewById(R.id.llo_profileimages);
        pictures.getChildAt(0).performClick();
        create.onContextItemSelected(new RoboMenuItem(0));
        assertEquals(1, pictures.getChildCount());

        create.findViewById(R.id.flo_done).performClick();
        assertTrue(AppDriver.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(create.getString(R.string.event_add_error_picture)));
        ShadowDialog.getLatestDialog().dismiss();

        // With its picture again and a time tomorrow, a post that fails keeps the screen open.
        addPicture(d, create);
        create.findViewById(R.id.llo_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 1);
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        create.findViewById(R.id.llo_hour).performClick();
        TimePickerDialog hour = (TimePickerDialog) ShadowDialog.getLatestDialog();
        hour.updateTime(20, 30);
        hour.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        postWithoutNetwork(d, create);
    }

    /** J20: a camera closed without a picture opens no editor for the new location; a post that fails keeps its screen open. */
    @Test
    public void cancelledCameraAndFailedPostKeepTheNewLocationOpen() throws Exception {
        AppDriver d = new AppDriver();
        SlidingWrapper shell = signIn(d, "Gesa");
        show(d, shell, "CreatePoi").getView().findViewById(R.id.flo_add_location).performClick();
        d.follow(CreatePoiPosition.class).findViewById(R.id.flo_add).performClick();
        d.follow(CreatePoiExistingLocations.class).findViewById(R.id.flo_add).performClick();
        CreatePoiNewLocation create = d.follow(CreatePoiNewLocation.class);
        LinearLayout pictures = (LinearLayout) create.findViewById(R.id.llo_profileimages);
        pictures.getChildAt(pictures.getChildCount() - 1).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent capture = shadowOf(create).getNextStartedActivityForResult().intent;
        shadowOf(create).receiveResult(capture, Activity.RESULT_CANCELED, null);
        d.run(500);
        for (ShadowActivity.IntentForResult started; (started = shadowOf(create).getNextStartedActivityForResult()) != null; )
            assertFalse(new ComponentName(create, CropImage.class).equals(started.intent.getComponent()));

        ((EditText) create.findViewById(R.id.etx_name)).setText("Lost Bar");
        create.findViewById(R.id.flo_category).performClick();
        CreatePoiCategory categories = d.follow(CreatePoiCategory.class);
        LinearLayout rows = (LinearLayout) categories.findViewById(R.id.llo_statuses);
        d.waitFor("the location categories", () -> rows.getChildCount() > 0);
        rows.getChildAt(0).performClick();
        d.awaitFinish(categories);
        addPicture(d, create);
        postWithoutNetwork(d, create);
    }

    /** J18, J19: paging on to the end of the nearby events and locations keeps the rows shown when the last page comes back empty. */
    @Test
    public void anEmptyLastPageKeepsTheNearbyEventsAndLocationsShown() {
        AppDriver d = new AppDriver();
        // In Berlin, so that the other tests' lists around Hamburg begin with their own places.
        AppDriver.Member host = new AppDriver.Member("Host " + UUID.randomUUID().toString().substring(0, 4), "52.5200", "13.4050");
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        for (int i = 0; i < 12; i++) {
            host.call("PostLocation", "Spreeweg " + i, "Berlin", "DE", "52.52" + i, "13.40" + i, "de", "Kiosk " + i, "", "1");
            host.call("PostEvent", "Spreeweg " + i, "Berlin", "DE", "52.52" + i, "13.40" + i, "de", "Party " + i, "", "Kiosk " + i, year, 6, 1 + i, 20, 0);
        }
        SlidingWrapper shell = d.signIn("Ilka " + UUID.randomUUID().toString().substring(0, 4), "PROXIMITY", "Berlin", "52.5200", "13.4050");
        for (String name : new String[] { "Locations", "Events" }) {
            Supplier<List<?>> rows = () -> name.equals("Events") ? CommonBase.Events : CommonBase.Locations;
            View screen = show(d, shell, name).getView();
            ListView list = list(screen.findViewById(R.id.lst_contacts));
            d.waitFor("the first page of " + name, () -> rows.get().size() >= 10);

            int shown = 0;
            for (int page = 0; page < 20 && rows.get().size() > shown; page++) {
                shown = rows.get().size();
                list.setSelection(list.getCount() - 1);
                d.run(1000);
            }
            assertTrue(name, shown >= 12);
            assertEquals(name, shown, rows.get().size());
            assertEquals(name, View.GONE, screen.findViewById(R.id.flo_empty).getVisibility());
        }
    }

    @After
    public void systemZone() {
        TimeZone.setDefault(null);
    }

    // ---- the device and its screens -------------------------------------------------------------

    /**
     * Signs in, under a nickname no other account of the test JVM's server has, on a device whose graphics
     * (OpenGL ES 2) the photo-effects editor accepts.
     */
    static SlidingWrapper signIn(AppDriver d, String nick) {
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        SlidingWrapper shell = d.signIn(nick + " " + UUID.randomUUID().toString().substring(0, 4), "PROXIMITY");
        d.waitFor("the shell", () -> shell.getSupportFragmentManager().findFragmentById(R.id.content_frame) != null);
        return shell;
    }

    /** A menu row: the shell loads its fragment and shows it after its short animation. */
    static BaseFragment show(AppDriver d, SlidingWrapper shell, String name) {
        shell.LoadContent(name);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        BaseFragment f = (BaseFragment) shell.getSupportFragmentManager().findFragmentByTag(name);
        d.waitFor(name + " shown", () -> f.WasShown && f.getView() != null);
        return f;
    }

    static ListView list(View pull) {
        return ((PullToRefreshListView) pull).getRefreshableView();
    }

    /** The list row of a place, once the list shows it. */
    static View row(AppDriver d, ListView list, String name) {
        View[] found = new View[1];
        d.waitFor("the row of " + name, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            for (int i = 0; i < list.getChildCount(); i++) {
                View button = list.getChildAt(i).findViewById(R.id.imv_checkstate);
                if (button != null && button.getTag() instanceof PoiListViewHolder && name.equals(((PoiListViewHolder) button.getTag()).poi.nickname))
                    found[0] = list.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    static List<String> names(List<?> rows) {
        List<String> names = new java.util.ArrayList<String>();
        for (Object o : rows)
            names.add(o instanceof FenvebexCustomer ? ((FenvebexCustomer) o).nickname : "");
        return names;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static int dayOfYear(DatePickerDialog date) {
        Calendar c = Calendar.getInstance();
        c.set(date.getDatePicker().getYear(), date.getDatePicker().getMonth(), date.getDatePicker().getDayOfMonth());
        return c.get(Calendar.DAY_OF_YEAR);
    }

    /** The entry the app wrote into the device's calendar. */
    static ContentValues calendarEntry() {
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements();
        assertTrue("no calendar entry", inserts.size() > 0);
        ShadowContentResolver.InsertStatement last = inserts.get(inserts.size() - 1);
        assertEquals(Uri.parse("content://com.android.calendar/events"), last.getUri());
        return last.getContentValues();
    }

    /**
     * A picture from the gallery: the add tile, "choose", the picked file handed to the activity as the
     * picker hands it, then the photo-effects editor. The editor cannot finish under Robolectric yet (its
     * effects screen waits for the pack server, and its filter thread needs OpenGL), so once it holds the
     * photo the test gives back its result the way the editor does: the edited bitmap in the SDK's cache
     * and its "r1_filter_ready" broadcast.
     */
    static void addPicture(AppDriver d, Activity screen) throws Exception {
        LinearLayout pictures = (LinearLayout) screen.findViewById(R.id.llo_profileimages);
        int count = pictures.getChildCount();
        pictures.getChildAt(count - 1).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pick = null;
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(screen).getNextStartedActivityForResult()) != null)
            if (Intent.ACTION_GET_CONTENT.equals(started.intent.getAction()))
                pick = started.intent;
        assertNotNull("no picture picker", pick);
        File photo = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "beach.png");
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3388cc);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        Activity editor = d.follow(CropImage.class);
        Class<?> cache = Class.forName("com.valdedex.effects_sdk.BitmapLruCache");
        Method instance = cache.getDeclaredMethod("getInstance"), get = cache.getDeclaredMethod("getBitmap", String.class),
                put = cache.getDeclaredMethod("putBitmap", String.class, Bitmap.class);
        instance.setAccessible(true);
        get.setAccessible(true);
        put.setAccessible(true);
        Bitmap source = (Bitmap) get.invoke(instance.invoke(null), "source_bitmap");
        assertEquals(400, source.getWidth());
        put.invoke(instance.invoke(null), "effected_bitmap", source);
        LocalBroadcastManager.getInstance(editor).sendBroadcast(new Intent("r1_filter_ready"));
        editor.finish();
        d.awaitFinish(editor);
        d.waitFor("the picture's thumbnail", () -> pictures.getChildCount() == count + 1);
    }

    /** Done with the server out of reach: the screen shows the server error and stays open. */
    static void postWithoutNetwork(AppDriver d, Activity create) {
        String api = CommonBase.APIPREFIX;
        CommonBase.APIPREFIX = "http://nearox-backend.invalid/api";
        try {
            create.findViewById(R.id.flo_done).performClick();
            d.waitFor("the error", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && AppDriver.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(create.getString(R.string.register_server_error)));
        } finally {
            CommonBase.APIPREFIX = api;
        }
        assertFalse(create.isFinishing());
    }

    // ---- the server's side ------------------------------------------------------------------------

    /** A call of the app's protocol as this device's own account. */
    static Object own(String method, Object... args) {
        return AppDriver.call(CommonBase.AppSettings.getString("nearoxGuid", ""), CommonBase.CurrentSession.SessionId(), method, args);
    }

    static String checkedIn(String poi) {
        return ((Map<?, ?>) ((List<?>) own("Profile", poi)).get(0)).get("checkedInUsers").toString();
    }
}
