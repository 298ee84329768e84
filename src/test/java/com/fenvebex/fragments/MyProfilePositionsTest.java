package com.fenvebex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.dorterix.android.AppDriver;
import com.fenvebex.activities.Homebase;
import com.fenvebex.activities.MyProfilePositionAdd;
import com.fenvebex.activities.RegisterPosition;
import com.fenvebex.common.CommonBase;
import com.fenvebex.service.AppService;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J21 from the menu row "current_position": saved positions, stealth mode behind Prime, and the home city. */
@RunWith(RobolectricTestRunner.class)
public class MyProfilePositionsTest {

    /** The member leaves the app: its service stops the send worker, which would run on into the next test. */
    @After
    public void leaveTheApp() {
        AppService.NotifyService(AppService.CMD_PAUSE, "");
        AppDriver.idle();
    }

    /** J21: a position found on the map is saved and chosen; the server gets it, and the device's own position again when that is chosen. */
    @Test
    public void addedPositionIsChosenAndTheServerFollowsTheChoice() {
        AppDriver d = new AppDriver();
        SlidingWrapper shell = signInWithService(d, "Mira");
        MyProfilePositions positions = (MyProfilePositions) CreatePoiTest.show(d, shell, "MyProfilePositions");
        ListView list = (ListView) positions.getView().findViewById(R.id.lst_positions);
        d.waitFor("the device's own position", () -> list.getChildCount() == 1 && ownProfile().get("city").equals("Hamburg"));

        positions.getView().findViewById(R.id.flo_add).performClick();
        MyProfilePositionAdd add = d.follow(MyProfilePositionAdd.class);
        EditText search = (EditText) add.findViewById(R.id.txt_search);
        search.setText("Berlin");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        d.waitFor("the place found", () -> search.getText().toString().equals("Berlin, Germany"));
        add.findViewById(R.id.flo_add).performClick();
        d.awaitFinish(add);

        d.waitFor("the saved position in the list", () -> list.getChildCount() == 2);
        assertEquals("Berlin", CreatePoiTest.text(list.getChildAt(1), R.id.txv_name));
        assertEquals("selected", CommonBase.GetLocation(false).get("provider"));
        d.waitFor("the chosen position on the server", () -> ownProfile().get("city").equals("Berlin"));
        assertEquals("52.52", ownProfile().get("geo_lat"));

        list.getChildAt(0).findViewById(R.id.txv_name).performClick();
        assertEquals("hardware", CommonBase.GetLocation(false).get("provider"));
        d.waitFor("the device's position on the server again", () -> ownProfile().get("city").equals("Hamburg"));
        assertEquals("53.544", ownProfile().get("geo_lat"));
    }

    /** J21: stealth mode is refused without Prime (the store opens instead); with Prime it puts the member in the ocean. */
    @Test
    public void stealthIsRefusedWithoutPrimeAndHidesThePositionWithIt() {
        AppDriver d = new AppDriver();
        SlidingWrapper shell = signInWithService(d, "Nils");
        MyProfilePositions positions = (MyProfilePositions) CreatePoiTest.show(d, shell, "MyProfilePositions");
        d.waitFor("the device's own position on the server", () -> ownProfile().get("city").equals("Hamburg"));

        positions.getView().findViewById(R.id.tgl_stealth).performClick();
        AppDriver.idle();
        assertTrue(shell.getSupportFragmentManager().findFragmentByTag("Goodies") != null);
        assertFalse(CommonBase.AppSettings.getBoolean("settingStealth", false));
        assertFalse(CommonBase.InStealthMode);
        d.run(500);
        assertEquals("Hamburg", ownProfile().get("city"));

        // Prime bought in the store (the server takes the store's receipt), learnt by the app on its next warm start.
        CreatePoiTest.own("PurchaseInApp", "prime_1month", "{\"productId\":\"prime_1month\",\"purchaseToken\":\"stealth-test\"}");
        AppService.NotifyService(AppService.CMD_WARMSTART, "");
        d.waitFor("Prime on the device", CommonBase::HasPrime);
        positions = (MyProfilePositions) CreatePoiTest.show(d, shell, "MyProfilePositions");
        ToggleButton stealth = (ToggleButton) positions.getView().findViewById(R.id.tgl_stealth);
        if (stealth.isChecked())
            stealth.performClick(); // the switch stayed on after the refusal
        stealth.performClick();
        assertTrue(CommonBase.AppSettings.getBoolean("settingStealth", false));
        assertTrue(CommonBase.InStealthMode);
        d.waitFor("the position in the ocean", () -> ownProfile().get("city").equals("North Atlantic Ocean"));
        assertEquals("20.0", ownProfile().get("geo_lat"));
    }

    /** J21: with no position at all, the nearby events first ask for the home city, which goes to the server and the settings. */
    @Test
    public void homeCityIsAskedForWhenNoPositionIsKnown() {
        AppDriver d = new AppDriver();
        SlidingWrapper shell = CreatePoiTest.signIn(d, "Olga");
        CommonBase.AppSettings.edit().remove("nearoxCityLat").remove("nearoxCityLng").commit();

        CreatePoiTest.show(d, shell, "Events");
        Homebase home = d.follow(Homebase.class);
        home.findViewById(R.id.llo_homebase).performClick();
        RegisterPosition map = d.follow(RegisterPosition.class);
        EditText search = (EditText) map.findViewById(R.id.txt_search);
        search.setText("London");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        d.waitFor("the place found", () -> search.getText().toString().startsWith("London"));
        map.findViewById(R.id.flo_add).performClick();
        d.awaitFinish(map);

        d.waitFor("the home city on the server", () -> ownProfile().get("city").equals("London"));
        assertEquals("GB", ownProfile().get("country"));
        assertEquals("London", CreatePoiTest.text(home.getWindow().getDecorView(), R.id.txv_homebase));
        home.findViewById(R.id.btn_save).performClick();
        d.awaitFinish(home);
        assertEquals("London", CommonBase.AppSettings.getString("nearoxCity", ""));
        assertEquals("homebase", CommonBase.GetLocation(false).get("provider"));
        d.waitFor("the nearby events around it", () -> CommonBase.Events.size() > 0);
    }

    /** Signs in with the device at the Hamburg harbour and its background service running. */
    static SlidingWrapper signInWithService(AppDriver d, String nick) {
        SlidingWrapper shell = CreatePoiTest.signIn(d, nick);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(53.5440);
        fix.setLongitude(9.9700);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        Robolectric.buildService(AppService.class, new Intent(shell, AppService.class)).create().startCommand(0, 1);
        return shell;
    }

    static Map<?, ?> ownProfile() {
        return (Map<?, ?>) ((List<?>) CreatePoiTest.own("ExtendedProfile", (Object) null)).get(0);
    }
}
