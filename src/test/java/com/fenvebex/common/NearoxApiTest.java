/*
 * Tests NearoxApi against the test backend: the status codes callers get back, a profile and a
 * wall posting sent and read back with their dates parsed, and JSON nulls dropped before a message
 * is built, the last one against a local HttpServer with a fixed answer. State is shared through
 * CommonBase's static fields (AppSettings, DeviceGUID, DeviceUDID, CurrentSession, APIPREFIX,
 * MyProfile), so calls that need a session must come after demoAccountOnNewDevice has set
 * CurrentSession. The two static helpers at the end give each test a fresh device and account, and
 * the other test classes in the package call them too.
 */
package com.fenvebex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorterix.android.AppDriver;
import com.dorterix.android.MyApplication;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NearoxApiTest {

    /** The status codes the callers read: 201 made, 409 nickname taken (410 on a rename), -2 e-mail used (Register), the id on registration, 401 without a session. */
    @Test
    public void statusCodesReachTheCallersAsTheyReadThem() {
        new AppDriver();
        String id = demoAccountOnNewDevice("FoundCoder");
        // A second device, with a new GUID, asks for the nickname the account above has just
        // taken, so the server answers 409 instead of 201.
        newDevice();
        assertEquals(409, NearoxApi.PostNewDemoProfile("FoundCoder", "Hamburg", "DE", "53.55", "9.99", "m"));

        // The session still belongs to FoundCoder, so asking for a nickname that is already taken
        // is a rename and gets 410, not the 409 a new profile gets.
        assertEquals(410, NearoxApi.SetNickname("Mara"));
        // The address already belongs to an account, so Register returns -2; the random address on
        // the next line is free, so Register returns the account's id as a number.
        assertEquals(-2, NearoxApi.Register("mara@example.org", "secret-1"));
        assertEquals(Integer.parseInt(id), NearoxApi.Register("found-" + UUID.randomUUID() + "@example.org", "secret-1"));

        // With no session, every call below is refused: SetNickname returns 401, ExtendedProfile
        // returns null and PostSetPassword returns false.
        CommonBase.CurrentSession = null;
        assertEquals(401, NearoxApi.SetNickname("FoundCoder2"));
        assertNull(NearoxApi.ExtendedProfile(null));
        assertFalse(NearoxApi.PostSetPassword("secret-2"));
    }

    /**
     * PostProfile sends MyProfile as Homebase fills it and the server takes its place over; the profile and
     * a wall posting come back with their dates parsed (birthday, last activity, created_at in UTC).
     */
    @Test
    public void ownProfileAndPostingComeBackParsed() {
        new AppDriver();
        demoAccountOnNewDevice("FoundPoster");
        // PostProfile sends whatever MyProfile holds, so MyProfile is first filled with the
        // server's copy and only then edited.
        CommonBase.MyProfile = (FenvebexCustomer) NearoxApi.ExtendedProfile(null).get(0);
        CommonBase.MyProfile.city = "Berlin";
        CommonBase.MyProfile.country = "DE";
        CommonBase.MyProfile.geo_lat = "52.52";
        CommonBase.MyProfile.geo_lng = "13.405";
        // The nickname is changed as well, but the check further down expects FoundPoster, so
        // PostProfile must not rename the account.
        CommonBase.MyProfile.nickname = "FoundRenamed";
        NearoxApi.PostProfile();
        // A past birthday is accepted. A future one is refused and must leave the earlier birthday
        // stored, which the calendar checks below read back.
        assertTrue(NearoxApi.PostBirthday("1990-5-17"));
        assertFalse(NearoxApi.PostBirthday("2999-1-1"));

        FenvebexCustomer me = (FenvebexCustomer) NearoxApi.ExtendedProfile(null).get(0);
        assertEquals("Berlin", me.city);
        assertEquals("52.52", me.geo_lat);
        assertEquals("FoundPoster", me.nickname);
        Calendar born = Calendar.getInstance();
        born.setTime(me.dtBirthday);
        assertEquals(1990, born.get(Calendar.YEAR));
        assertEquals(Calendar.MAY, born.get(Calendar.MONTH));
        assertEquals(17, born.get(Calendar.DAY_OF_MONTH));
        assertEquals("profile_ico_4", me.lastactivity_image);

        NearoxMessage posting = new NearoxMessage();
        posting.MessageType = "userposting";
        posting.Text = "Sand and sun";
        PostMessageResult sent = NearoxApi.PostMessage(posting);
        assertTrue(sent.Success);
        ArrayList<FenvebexMessage> wall = NearoxApi.PublicWallMessages(9, null, null, null, false, false);
        FenvebexMessage mine = wall.get(0);
        assertEquals(sent.ResponseMessage.get("message_id"), mine.identifier);
        assertEquals("Sand and sun", mine.textPayload);
        assertEquals(1, mine.WallType);
        // The post answer gives "created" in seconds, while created_at_date is a Date in
        // milliseconds; for example 1400000000123 ms / 1000 = 1400000000, which matches.
        assertEquals(Long.parseLong(sent.ResponseMessage.get("created").toString()), mine.created_at_date.getTime() / 1000);
        // A created_at read in the wrong time zone would be off by whole hours, so a gap of under
        // a minute from now shows the UTC date was parsed as UTC.
        assertTrue(Math.abs(new Date().getTime() - mine.created_at_date.getTime()) < 60000);
        assertEquals("FoundPoster", mine.Profile.nickname);
        assertEquals("Berlin", mine.Profile.city);
    }

    /** A JSON null in an answer is left out, so FenvebexMessage(HashMap) builds the message whole. */
    @Test
    public void jsonNullsAreDroppedBeforeMessagesAreBuilt() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when APIPREFIX is built.
        HttpServer nulls = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        nulls.createContext("/api/PublicWallMessages", x -> {
            // Nulls appear at three places: at the top level (location, htmlPayload) and inside
            // the nested profile (city).
            byte[] answer = ("{\"result\":[{\"identifier\":\"77\",\"sender_id\":\"100002\",\"created_at\":\"2014-05-01T10:00:00Z\","
                    + "\"message_type\":\"userposting\",\"textPayload\":\"Hi\",\"location\":null,\"htmlPayload\":null,"
                    + "\"profile\":{\"identifier\":\"100002\",\"nickname\":\"Jonas\",\"city\":null}}]}").getBytes(StandardCharsets.UTF_8);
            // The declared length must equal the bytes written, otherwise the exchange is cut
            // short or left open.
            x.sendResponseHeaders(200, answer.length);
            x.getResponseBody().write(answer);
            x.close();
        });
        nulls.start();
        try {
            // APIPREFIX is pointed at the local server, so PublicWallMessages lands on the
            // /api/PublicWallMessages context registered above.
            CommonBase.APIPREFIX = "http://localhost:" + nulls.getAddress().getPort() + "/api";
            FenvebexMessage m = NearoxApi.PublicWallMessages(9, null, null, null, false, false).get(0);
            assertEquals(1, m.WallType);
            assertNull(m.location);
            // The calendar is set to UTC, so the answer's 10:00Z must come back as hour 10. A
            // calendar in the default zone could show a different hour.
            Calendar at = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            at.setTime(m.created_at_date);
            assertEquals(10, at.get(Calendar.HOUR_OF_DAY));
            assertEquals("Jonas", m.Profile.nickname);
        } finally {
            // This runs in finally, so a failed assertion does not leave the server bound to its
            // port.
            nulls.stop(0);
        }
    }

    /** Another device: its own GUID, and its UDID as App makes it (the GUID where the device has no id). */
    static void newDevice() {
        CommonBase.DeviceGUID = UUID.randomUUID().toString();
        // The UDID is built after the GUID is replaced, since on a device with no id the GUID
        // takes its place.
        CommonBase.DeviceUDID = CommonBase.GetUniqueId(RuntimeEnvironment.getApplication());
    }

    /** A demo account made from a new device as RegisterDemo makes it, then the device's session; returns its id. */
    static String demoAccountOnNewDevice(String nick) {
        // AppSettings must point at the app's preferences before the session or any registration
        // reads it.
        CommonBase.AppSettings = RuntimeEnvironment.getApplication().getSharedPreferences(MyApplication.PREFERENCES_NAME, 0);
        newDevice();
        assertEquals(201, NearoxApi.PostNewDemoProfile(nick, "Hamburg", "DE", "53.5511", "9.9937", "f"));
        CommonBase.CurrentSession = new NearoxSession();
        // Initialise must return 200 so the session is live; without one, ExtendedProfile on the
        // next line returns null.
        assertEquals(200, CommonBase.CurrentSession.Initialise());
        return ((FenvebexCustomer) NearoxApi.ExtendedProfile(null).get(0)).identifier;
    }
}
