/*
 * Tests the Facebook sign-up screen. Each test goes through open(), which sets a fake Facebook
 * test account, launches the app, taps the Facebook entry on Welcome and waits until
 * RegisterFacebook has filled the nickname from the account's name. The tests then set a nickname,
 * switch on the terms toggle and tap register. They check where the app goes (StartupSelect or
 * Logon), what CommonBase.AppSettings and MyProfile hold, and what the test server stores.
 * forgetAccount clears the test account after each test so that it does not carry over into the
 * next one.
 */
package com.fenvebex.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.dorterix.android.AppDriver;
import com.facebook.Session;
import com.fenvebex.common.CommonBase;
import com.fenvebex.fragments.MyProfileImagesGridTest;
import com.fenvebex.views.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RegisterFacebookTest {

    @After
    public void forgetAccount() {
        Session.setTestAccount(null, null, null, null);
    }

    /** Opens the Facebook sign-up from the welcome screen, signed in to Facebook as the given account (null: one without e-mail). */
    private RegisterFacebook open(AppDriver d, String fbId, String email) {
        // Clears the active session so that no session left over from an earlier test stands in
        // for the account set next.
        Session.setActiveSession(null);
        // A null e-mail gives an empty field map, that is, an account without e-mail. The token is
        // built from the id, so newFacebookAccountSignsUp can later present the same token to
        // SessionInit_Facebook.
        Session.setTestAccount(fbId, "Finn Beach", email == null ? Map.of() : Map.of("email", email), "token-" + fbId);
        d.launch();
        d.follow(Welcome.class).findViewById(R.id.llo_facebook).performClick();
        RegisterFacebook reg = d.follow(RegisterFacebook.class);
        EditText nick = (EditText) reg.findViewById(R.id.etx_nickname);
        // The form is filled asynchronously. Waiting for the account name "Finn Beach" ensures the
        // Facebook data has arrived before a test overwrites the nickname.
        d.waitFor("the form filled from Facebook", () -> nick.getText().toString().equals("Finn Beach"));
        return reg;
    }

    /** J3: a new Facebook account signs up (nickname, terms) and the start goes on with it. */
    @Test
    public void newFacebookAccountSignsUp() {
        AppDriver d = new AppDriver();
        // A random 8-character id per run keeps the Facebook account new on the server, so the
        // sign-up is not matched to an existing account.
        String fbId = "fb" + UUID.randomUUID().toString().substring(0, 8);
        RegisterFacebook reg = open(d, fbId, fbId + "@example.org");

        ((EditText) reg.findViewById(R.id.etx_nickname)).setText("FinnBeach");
        ((ToggleButton) reg.findViewById(R.id.tgl_gtc)).setChecked(true);
        reg.findViewById(R.id.flo_register).performClick();

        d.follow(StartupSelect.class);
        assertEquals("FinnBeach", CommonBase.MyProfile.nickname);
        assertTrue(CommonBase.AppSettings.getBoolean("fb_account", false));
        // The default true makes a missing key fail the check, so the demo flag must actually be
        // stored as false.
        assertEquals(false, CommonBase.AppSettings.getBoolean("nearoxDemoMode", true));
        assertEquals(fbId, CommonBase.AppSettings.getString("nearoxFacebookId", ""));
        // The account now stands on the server under its Facebook id.
        assertEquals(32, ((String) AppDriver.call("other-device", "", "SessionInit_Facebook", fbId, "token-" + fbId)).length());
    }

    /** J3: a Facebook account whose e-mail belongs to an account already is sent to the log-in, e-mail filled in. */
    @Test
    public void emailOfAnExistingAccountOpensLogon() {
        AppDriver d = new AppDriver();
        // The e-mail is one an existing account holds; RegisterTest relies on the same address
        // being taken.
        RegisterFacebook reg = open(d, "fb" + UUID.randomUUID().toString().substring(0, 8), "mara@example.org");

        ((EditText) reg.findViewById(R.id.etx_nickname)).setText("FinnBeach");
        ((ToggleButton) reg.findViewById(R.id.tgl_gtc)).setChecked(true);
        reg.findViewById(R.id.flo_register).performClick();

        Logon logon = d.follow(Logon.class);
        assertEquals("mara@example.org", ((EditText) logon.findViewById(R.id.etx_email)).getText().toString());
        // With default false this passes whether the key is absent or false. It only shows that no
        // confirmed account was recorded.
        assertEquals(false, CommonBase.AppSettings.getBoolean("nearoxAccountConfirmed", false));
    }

    /**
     * J3: a sign-up that does not go through keeps the form and says why: the server refuses an account without
     * e-mail, and a lost network is a server error, not a taken nickname.
     */
    @Test
    public void failedSignUpKeepsTheFormAndSaysWhy() {
        AppDriver d = new AppDriver();
        // A null e-mail makes the account one without e-mail, which the server refuses.
        RegisterFacebook reg = open(d, "fb" + UUID.randomUUID().toString().substring(0, 8), null);
        ((EditText) reg.findViewById(R.id.etx_nickname)).setText("NoMail");
        ((ToggleButton) reg.findViewById(R.id.tgl_gtc)).setChecked(true);
        reg.findViewById(R.id.flo_register).performClick();
        d.waitFor("the refusal", () -> shows(R.string.register_confirmed_email_error));
        ShadowDialog.getLatestDialog().dismiss();

        String api = CommonBase.APIPREFIX;
        // The .invalid top-level domain is reserved and never resolves, so the request fails the
        // way it would without a network.
        CommonBase.APIPREFIX = "http://nearox-backend.invalid/api";
        try {
            reg.findViewById(R.id.flo_register).performClick();
            d.waitFor("the server error", () -> shows(R.string.register_server_error));
        } finally {
            CommonBase.APIPREFIX = api;
        }
        // Neither failure may close the form.
        assertFalse(reg.isFinishing());
    }

    private static boolean shows(int message) {
        // Only the most recent dialog is inspected, and it must still be showing and contain the
        // exact resource text.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing()
                && AppDriver.texts(dialog.getWindow().getDecorView()).contains(RuntimeEnvironment.getApplication().getString(message));
    }

    /** J3: a picture chosen from the phone's gallery is shown on the form and sent with the sign-up. */
    @Test
    public void galleryPictureIsShownAndSentWithTheSignUp() throws Exception {
        AppDriver d = new AppDriver();
        String fbId = "fb" + UUID.randomUUID().toString().substring(0, 8);
        RegisterFacebook reg = open(d, fbId, fbId + "@example.org");

        // A menu item with the image view's id and order 1 is passed straight to
        // onContextItemSelected instead of opening the context menu; the next lines check that
        // this starts the gallery pick.
        RoboMenuItem choose = new RoboMenuItem(R.id.imv_profileimage);
        choose.setOrder(1);
        reg.onContextItemSelected(choose);
        // The shadow returns the intent started for result, so the result below is delivered to
        // that same request.
        Intent pick = shadowOf(reg).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        // The picked file is written under app-specific external storage and handed back as a file
        // URI, as the gallery would return one.
        File photo = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "dune.png");
        byte[] picked = MyProfileImagesGridTest.png(0xffcc8833);
        Files.write(photo.toPath(), picked);
        shadowOf(reg).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The chosen bytes must arrive unchanged in CommonBase.NewUploadImage; the last check
        // confirms the sign-up sent them by finding a full image at index 0 for the new profile on
        // the server.
        assertArrayEquals(picked, Files.readAllBytes(CommonBase.NewUploadImage.toPath()));
        assertTrue(((ImageView) reg.findViewById(R.id.imv_profileimage)).getDrawable() instanceof BitmapDrawable);

        ((EditText) reg.findViewById(R.id.etx_nickname)).setText("DunePicker");
        ((ToggleButton) reg.findViewById(R.id.tgl_gtc)).setChecked(true);
        reg.findViewById(R.id.flo_register).performClick();
        d.follow(StartupSelect.class);
        assertTrue(AppDriver.get("image/" + CommonBase.MyProfile.identifier + "/imagefull/0").length() > 0);
    }
}
