/*
 * Robolectric tests of one-to-one chat and the conversation list, driven from two sides: the app's
 * screens, worked through AppDriver and Robolectric shadows as a user would, and another member
 * who posts, reads and blocks by calling the server directly. Each test makes fresh members with a
 * random nickname suffix and signs in or logs on. Where server messages are needed, it starts
 * AppService by hand. It then opens the conversation list and the chat through the sliding shell
 * and checks what the views show, what the local store holds and what the other member sees at the
 * server. The public static helpers are shared with ChatOverviewTest, including the before and
 * after hooks that drain earlier background tasks and pause the service. Waits poll with
 * AppDriver.waitFor or advance the main looper's clock, because the shell shows loaded screens
 * after a delay.
 */
package com.fenvebex.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.dorterix.android.AppDriver;
import com.fenvebex.activities.ChatAttachmentGPS;
import com.fenvebex.activities.ChatAttachmentStamp;
import com.fenvebex.activities.ChatAttachmentVideo;
import com.fenvebex.activities.ChatPreviousImages;
import com.fenvebex.activities.Logon;
import com.fenvebex.activities.Register;
import com.fenvebex.activities.StartupSelect;
import com.fenvebex.activities.Welcome;
import com.fenvebex.common.CommonBase;
import com.fenvebex.controls.CommonDialogButton;
import com.fenvebex.service.AppService;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valdedex.effects_sdk.CropImage;
import com.valdedex.effects_sdk.EffectsChooserActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * J13 one-to-one chat and J14 the conversation list, between this device and another member (the protocol side),
 * through AppService, NearoxMessenger and the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @Before
    public void formerTestsEnd() {
        settleFormerTests();
    }

    @After
    public void pauseService() {
        pauseTheService();
    }

    /** The app going to the background: the send worker of this test's service stops. */
    public static void pauseTheService() {
        // Only a started service is paused; a test that never created one skips the command.
        if (CommonBase.ServiceInstance != null) {
            AppService.NotifyService(AppService.CMD_PAUSE, "");
            // Idling lets the pause command be handled before the next test starts.
            AppDriver.idle();
        }
    }

    /** J13, J14: messages and attachments both ways, read receipts on both sides. */
    @Test
    public void emailAccountChatsWithAnotherMemberWhoReadsWhatItSends() throws Exception {
        AppDriver d = new AppDriver();
        String tag = UUID.randomUUID().toString().substring(0, 6);
        String email = "anna-" + tag + "@example.org";
        // A confirmed e-mail account is needed because logOn goes through the e-mail log-on with
        // the fixed password.
        AppDriver.Member anna = confirmedAccount("Anna" + tag, email);
        AppDriver.Member bert = new AppDriver.Member("Bert" + tag, "53.5520", "9.9940");
        String hello = send(bert, anna.id, "Hello Anna");
        Map<String, Object> film = new HashMap<String, Object>();
        film.put("SenderId", bert.id);
        film.put("RecipientId", anna.id);
        film.put("Text", "A film");
        // The film travels as base64 text inside a raw PostMessage call, since send() only carries
        // a text and a type id.
        film.put("Video", Base64.getEncoder().encodeToString(VIDEO));
        String filmId = ((Map<?, ?>) bert.call("PostMessage", film)).get("message_id").toString();

        SlidingWrapper shell = logOn(d, email, "pass-1234");
        // Started after log-on, because startService waits for the app's own recorded start of
        // AppService.
        startService(d);

        // The conversation list shows Bert's messages with the unread count
        ChatOverview overview = openConversations(d, shell);
        View row = conversationRow(d, overview, "Bert" + tag);
        assertEquals("A film", ((TextView) row.findViewById(R.id.lastmessage)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.flo_newmessagebubble).getVisibility());
        // The count covers both unread messages, the text and the film.
        assertEquals("2", ((TextView) row.findViewById(R.id.txv_newmessagecount)).getText().toString());

        // Reading them in the chat sends the read receipts; the film plays from the file fetched by its address
        Chat chat = openChat(d, shell, overview, "Bert" + tag);
        d.waitFor("Bert's messages in the chat", () -> AppDriver.texts(chat.getView()).contains("Hello Anna") && AppDriver.texts(chat.getView()).contains("A film"));
        // Opening the chat marks both messages read; the other member's status for each must reach
        // "3".
        d.waitFor("the read receipts at Bert's side", () -> "3".equals(status(bert, hello)) && "3".equals(status(bert, filmId)));
        // The first view, searched depth-first, whose tag is an ImageView is clicked; this opens
        // ChatAttachmentVideo, which follow then picks up.
        find(chat.getView(), v -> v.getTag() instanceof ImageView).performClick();
        ChatAttachmentVideo player = d.follow(ChatAttachmentVideo.class);
        d.waitFor("the film", () -> shadowOf((VideoView) player.findViewById(R.id.surface_view)).getVideoPath() != null);
        // The player's path points to a fetched local file, whose bytes must equal those posted.
        assertArrayEquals(VIDEO, CommonBase.ReadFile(new File(shadowOf((VideoView) player.findViewById(R.id.surface_view)).getVideoPath())));
        player.finish();
        // Waiting for the player to finish brings the chat back before typing.
        d.awaitFinish(player);

        // A text
        ((EditText) chat.getView().findViewById(R.id.etx_message)).setText("Hi Bert");
        chat.getView().findViewById(R.id.flo_send).performClick();
        d.waitFor("the text at Bert's side", () -> received(bert, "Hi Bert") != null);
        // The recipient has not read it, so its status there is still "new".
        assertEquals("new", received(bert, "Hi Bert").get("status"));

        // A stamp (the send button offers one while the text field is empty), then the position from the tray
        chat.getView().findViewById(R.id.flo_send).performClick();
        ChatAttachmentStamp stamps = d.follow(ChatAttachmentStamp.class);
        GridView stampGrid = ((PullToRefreshGridView) stamps.findViewById(R.id.lst_stamps)).getRefreshableView();
        d.waitFor("the stamps", () -> stampGrid.getChildCount() > 0);
        // Taps the first stamp's inner layout; the stamp screen finishes itself after the choice.
        stampGrid.getChildAt(0).findViewById(R.id.llo).performClick();
        d.awaitFinish(stamps);
        // The stamp arrives as a message whose text is the app's "stamped you" string; its type id
        // is checked next.
        d.waitFor("the stamp at Bert's side", () -> received(bert, getString(R.string.chat_user_stamped_you)) != null);
        assertEquals("10", received(bert, getString(R.string.chat_user_stamped_you)).get("woizz_type_id"));
        chat.getView().findViewById(R.id.imv_attachment).performClick();
        chat.getView().findViewById(R.id.flo_att_gps).performClick();
        ChatAttachmentGPS map = d.follow(ChatAttachmentGPS.class);
        map.findViewById(R.id.flo_save).performClick();
        d.awaitFinish(map);
        // The member's list is newest first, so index 0 is the position message and must carry a
        // non-empty latitude.
        d.waitFor("the position at Bert's side", () -> !((Map<?, ?>) ((List<?>) bert.call("MessagesFull", true, false, null, null)).get(0)).get("geo_lat").equals(""));

        // A film from the camera app
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Record";
        // Registering a camera activity for ACTION_VIDEO_CAPTURE makes the intent resolve when the
        // tray's video entry starts it for a result.
        shadowOf(shell.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), camera);
        chat.getView().findViewById(R.id.imv_attachment).performClick();
        chat.getView().findViewById(R.id.flo_att_video).performClick();
        // Robolectric only records the camera start, so the test writes the film file itself and
        // hands its Uri back as the camera's result.
        ShadowActivity.IntentForResult record = shadowOf(shell).getNextStartedActivityForResult();
        File recorded = new File(shell.getFilesDir(), "film.mp4");
        try (FileOutputStream out = new FileOutputStream(recorded)) {
            out.write(VIDEO);
        }
        shadowOf(shell).receiveResult(record.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(recorded)));
        // The film has no text, so the newest empty-text message is looked up and must name video
        // in its payload.
        d.waitFor("the film at Bert's side", () -> received(bert, "") != null && received(bert, "").get("payload").toString().contains("video"));
        // The film is fetched back through its payload address and compared byte for byte with
        // what was recorded.
        assertArrayEquals(VIDEO, fetch(CommonBase.GetMessagePayloadUrl(received(bert, "").get("identifier").toString(), "0", "video")));

        // A photo from the gallery, through the photo-effects editor, sent as a private picture (first trial)
        pickGalleryPhoto(d, shell, chat, Color.rgb(30, 144, 255));
        // Once a picture is waiting, the send button's label shows the send text rather than
        // offering a stamp.
        assertEquals(getString(R.string.send), ((TextView) chat.getView().findViewById(R.id.txv_send)).getText().toString());
        chat.getView().findViewById(R.id.flo_send).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        // The first private picture asks with 3 trials left; YES sends it as private and lowers
        // the stored counter from its default of 3 to 2.
        assertTrue(AppDriver.texts(ask.getWindow().getDecorView()).contains(String.format(getString(R.string.alert_send_private_picture_message_trial), "3")));
        press(ask, CommonDialogButton.DialogButton.YES);
        assertEquals(2, CommonBase.AppSettings.getInt("deleteMeTrialCount", 3));
        d.waitFor("the photo at Bert's side", () -> photo(bert) != null);
        Map<?, ?> photo = photo(bert);
        // A non-empty expiry date is what marks the picture as private.
        assertTrue("a private picture expires", photo.get("expiration_date").toString().length() > 0);
        byte[] jpeg = fetch(CommonBase.GetMessagePayloadUrl(photo.get("identifier").toString(), "0", "image"));
        // The fetched picture starts with the JPEG start-of-image marker, so the edited photo was
        // sent as a JPEG.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);

        // The same photo again from the recently sent ones, answered as a plain picture: the trials stay at two
        chat.getView().findViewById(R.id.imv_attachment).performClick();
        chat.getView().findViewById(R.id.flo_att_img).performClick();
        // Item 2 of the picture dialog opens the recently sent pictures; item 1, used by
        // pickGalleryPhoto, is the "choose" entry.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ChatPreviousImages recent = d.follow(ChatPreviousImages.class);
        GridView grid = (GridView) recent.findViewById(R.id.gridViewImages);
        // Exactly one photo has been sent so far, so the grid must show one child.
        d.waitFor("the recently sent photo", () -> grid.getChildCount() == 1);
        grid.getChildAt(0).findViewById(R.id.previousimage).performClick();
        d.awaitFinish(recent);
        chat.getView().findViewById(R.id.flo_send).performClick();
        // NO answers the private-picture question, so the photo goes as a plain picture and the
        // trial counter is not touched.
        press(ShadowDialog.getLatestDialog(), CommonDialogButton.DialogButton.NO);
        assertEquals(2, CommonBase.AppSettings.getInt("deleteMeTrialCount", 3));
        d.waitFor("the second photo at Bert's side", () -> photos(bert).size() == 2);
        // Index 0 is the newest photo, the plain one, which therefore has an empty expiry date.
        assertEquals("", photos(bert).get(0).get("expiration_date"));

        // Bert reads them all. Anna's chat, shown again, asks for the state of her messages (Svc 14); the list shows them read
        for (Object m : (List<?>) bert.call("MessagesFull", true, false, null, null))
            bert.call("PostMessageReceived", ((Map<?, ?>) m).get("identifier"));
        openConversations(d, shell);
        openChat(d, shell, overview, "Bert" + tag);
        // The chat is left and shown again so that it asks for the state; the list is then
        // reopened to show the result.
        openConversations(d, shell);
        d.waitFor("the read state in the conversation list", () -> {
            // Each poll also advances the main clock by half a second, so delayed list refreshes
            // get to run between checks.
            later(500);
            View last = childWithText(list(overview, R.id.lst_chats), "Bert" + tag);
            return last != null && getString(R.string.chat_status_read).equals(((TextView) last.findViewById(R.id.lastmessagestatus)).getText().toString());
        });
    }

    /** J13: a demo account cannot write; the chat's overlay leads to the registration (J4). */
    @Test
    public void demoAccountIsSentToRegister() {
        AppDriver d = new AppDriver();
        AppDriver.Member bert = new AppDriver.Member("Bert" + UUID.randomUUID().toString().substring(0, 6), "53.5520", "9.9940");
        // Signed in by nickname only, this is the demo account whose composer is locked.
        SlidingWrapper shell = d.signIn("Dora" + UUID.randomUUID().toString().substring(0, 6), "PROXIMITY");
        // loadChat opens the chat directly by member id, so no message has to exist first.
        Chat chat = loadChat(d, shell, bert.id, "Bert");

        assertFalse(chat.getView().findViewById(R.id.etx_message).isEnabled());
        assertFalse(chat.getView().findViewById(R.id.flo_send).isEnabled());
        View overlay = chat.getView().findViewById(R.id.flo_chat_disabler);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(getString(R.string.message_composer_needs_registration), ((TextView) chat.getView().findViewById(R.id.txv_chat_disabler)).getText().toString());
        // Tapping the overlay leads to the registration screen, which follow then picks up.
        overlay.performClick();
        d.follow(Register.class);
    }

    /** Without Prime, messages older than 14 days stay hidden behind a header, and the previous images ask for Prime. */
    @Test
    public void olderHistoryAndPreviousImagesStayBehindPrime() {
        AppDriver d = new AppDriver();
        String tag = UUID.randomUUID().toString().substring(0, 6);
        AppDriver.Member bert = new AppDriver.Member("Bert" + tag, "53.5520", "9.9940");
        SlidingWrapper shell = d.signIn("Olga" + tag, "PROXIMITY");
        // Two messages as a sync stores them: one of three weeks ago (read), one of today
        CommonBase.CurrentSync.SaveMessage(stored("900001", bert.id, CommonBase.MyProfile.identifier, "Three weeks ago", 21));
        CommonBase.CurrentSync.SaveMessage(stored("900002", bert.id, CommonBase.MyProfile.identifier, "Today", 0));

        ChatOverview overview = openConversations(d, shell);
        Chat chat = openChat(d, shell, overview, "Bert" + tag);
        d.waitFor("today's message", () -> AppDriver.texts(chat.getView()).contains("Today"));
        // Three weeks is past the 14-day limit, so that message stays hidden.
        assertFalse(AppDriver.texts(chat.getView()).contains("Three weeks ago"));
        // The header is found by its view tag, 5555.
        View header = chat.getView().findViewWithTag(5555);
        assertEquals(View.VISIBLE, header.getVisibility());

        // Previous images: the Prime offer instead of the gallery
        actionBarButton(shell, R.drawable.profile_gallery).performClick();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(AppDriver.texts(offer.getWindow().getDecorView()).contains(getString(R.string.alert_prime_gallery)));
        // Drains every recorded activity start; none may be the previous-images screen, which
        // shows that the offer replaced the gallery.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;)
            assertFalse(ChatPreviousImages.class.getName().equals(started.getComponent().getClassName()));
        press(offer, CommonDialogButton.DialogButton.CANCEL);

        // The header leads to the Prime offer of the store
        header.performClick();
        // The header's tap switches the shell to the Goodies screen.
        d.waitFor("the store", () -> "Goodies".equals(CommonBase.CurrentSlidingFragment));
    }

    /** J13 flags: blocking from the chat deletes the conversation here, closes the chat, and keeps the member's new messages away. */
    @Test
    public void blockingFromTheChatDeletesItAndStopsTheMembersMessages() {
        AppDriver d = new AppDriver();
        String tag = UUID.randomUUID().toString().substring(0, 6);
        AppDriver.Member bert = new AppDriver.Member("Bert" + tag, "53.5520", "9.9940");
        SlidingWrapper shell = d.signIn("Bea" + tag, "PROXIMITY");
        String me = CommonBase.MyProfile.identifier;
        send(bert, me, "pushy words");
        // The service is needed so that the pushed text reaches the chat from the server.
        startService(d);

        ChatOverview overview = openConversations(d, shell);
        Chat chat = openChat(d, shell, overview, "Bert" + tag);
        d.waitFor("the message", () -> AppDriver.texts(chat.getView()).contains("pushy words"));
        chat.getView().findViewById(R.id.flo_block).performClick();
        // YES confirms the block.
        press(ShadowDialog.getLatestDialog(), CommonDialogButton.DialogButton.YES);
        // Advances the clock so that the delayed switch back to the conversation list can run.
        later(600);
        d.waitFor("back in the conversation list", () -> "ChatOverview".equals(CommonBase.CurrentSlidingFragment));
        assertTrue(CommonBase.CurrentSync.GetChat(bert.id, 0).isEmpty());
        // The other member's view of this account reports the block in reverseFlagStatus.
        Map<?, ?> meSeenByBert = (Map<?, ?>) ((List<?>) bert.call("ExtendedProfile", me)).get(0);
        assertTrue(meSeenByBert.get("reverseFlagStatus").toString().contains("block"));
        String afterwards = send(bert, me, "more words");
        // A text posted after the block must not appear in this account's list at the server.
        assertFalse(myIds().contains(afterwards));
    }

    /** J13: a message this account sent shows its new state once the chat is shown again after the state changed. */
    @Test
    public void sentMessageShowsItsNewStateWhenTheChatIsShownAgain() {
        AppDriver d = new AppDriver();
        String tag = UUID.randomUUID().toString().substring(0, 6);
        AppDriver.Member bert = new AppDriver.Member("Bert" + tag, "53.5520", "9.9940");
        SlidingWrapper shell = d.signIn("Rita" + tag, "PROXIMITY");
        // Stored as sent by this account to the member, with status "send" set next.
        HashMap<String, Object> sent = stored("900003", CommonBase.MyProfile.identifier, bert.id, "Are you there", 0);
        sent.put("status", "send");
        CommonBase.CurrentSync.SaveMessage(sent);

        ChatOverview overview = openConversations(d, shell);
        Chat chat = openChat(d, shell, overview, "Bert" + tag);
        // The chat text shows the state after " - " and before a line break.
        d.waitFor("the sent state", () -> AppDriver.texts(chat.getView()).contains(" - " + getString(R.string.chat_status_send) + "\n"));
        // Bert's receipt, as a sync stores it
        CommonBase.DatabaseHelper.getWritableDatabase().execSQL("UPDATE messages SET status = 'delivered' WHERE identifier = '900003';");
        openConversations(d, shell);
        // Only showing the chat again makes it read the changed state.
        openChat(d, shell, overview, "Bert" + tag);
        d.waitFor("the read state", () -> AppDriver.texts(chat.getView()).contains(" - " + getString(R.string.chat_status_read) + "\n"));
    }

    // ---- the app's ways, as a user takes them ----------------------------------------------------------------

    /**
     * Background tasks a former test of this JVM left running (a list still loading when it ended) finish before this
     * test starts; what they hand to the main thread belongs to screens that are gone.
     */
    public static void settleFormerTests() {
        // AsyncTask's shared pool is cast so that its count of active threads can be read.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Waits three seconds at most, so a stuck task cannot hold the test forever.
        long end = System.currentTimeMillis() + 3000;
        // A do-while, so there is at least one idle round even when no task is active.
        do {
            try {
                // Each round idles the main looper so that results posted by finished tasks are
                // delivered, then sleeps 20 ms to give pool threads time.
                AppDriver.idle();
                Thread.sleep(20);
            } catch (RuntimeException | InterruptedException formerTest) {
                // its screen is gone
            }
        } while (pool.getActiveCount() > 0 && System.currentTimeMillis() < end);
    }

    /** A member registered with a confirmed e-mail address and the password logOn is given ("pass-1234"). */
    public static AppDriver.Member confirmedAccount(String nick, String email) {
        AppDriver.Member m = new AppDriver.Member(nick, "53.5511", "9.9937");
        // Registers with the same fixed password that logOn is later given.
        m.call("Register", email, "pass-1234");
        // Calls the server's confirm endpoint so that the address counts as confirmed.
        AppDriver.get("confirm?email=" + email);
        return m;
    }

    /** Logs on with an e-mail account from the welcome screen (J2), then picks the start screen. */
    public static SlidingWrapper logOn(AppDriver d, String email, String password) {
        d.launch();
        d.follow(Welcome.class).findViewById(R.id.llo_login).performClick();
        Logon logon = d.follow(Logon.class);
        ((EditText) logon.findViewById(R.id.etx_email)).setText(email);
        ((EditText) logon.findViewById(R.id.etx_password)).setText(password);
        logon.findViewById(R.id.btn_logon).performClick();
        StartupSelect select = d.follow(StartupSelect.class);
        // The proximity start screen is chosen before OK.
        select.findViewById(R.id.rlo_prox).performClick();
        select.findViewById(R.id.flo_ok).performClick();
        return d.follow(SlidingWrapper.class);
    }

    /** Runs the AppService that App started (Robolectric only records the start). */
    public static AppService startService(AppDriver d) {
        // A one-element array carries the intent out of the lambda, which cannot assign a local
        // variable.
        Intent[] started = new Intent[1];
        // Polls Robolectric's record of started services until the app's start of AppService
        // appears.
        d.waitFor("the start of AppService", () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
        // Builds the service from that intent and runs onCreate, then onStartCommand with flags 0
        // and start id 1, so that it really runs.
        return Robolectric.buildService(AppService.class, started[0]).create().startCommand(0, 1).get();
    }

    /** The menu row "messages". */
    public static ChatOverview openConversations(AppDriver d, SlidingWrapper shell) {
        // LoadContent switches the shell to the fragment by its tag.
        shell.LoadContent("ChatOverview");
        // 600 ms on the main clock covers the shell's half-second delay before showing a loaded
        // screen.
        later(600);
        // Requires the fragment to exist and also report Visible, not just to be added.
        d.waitFor("the conversation list", () -> shell.getSupportFragmentManager().findFragmentByTag("ChatOverview") != null
                && ((ChatOverview) shell.getSupportFragmentManager().findFragmentByTag("ChatOverview")).Visible);
        return (ChatOverview) shell.getSupportFragmentManager().findFragmentByTag("ChatOverview");
    }

    public static View conversationRow(AppDriver d, ChatOverview overview, String nick) {
        ListView list = list(overview, R.id.lst_chats);
        View[] row = new View[1];
        // Polls until a laid-out child row contains the nickname; a row scrolled off the list is
        // never found.
        d.waitFor("the conversation with " + nick, () -> (row[0] = childWithText(list, nick)) != null);
        return row[0];
    }

    /** Taps the conversation's row. */
    public static Chat openChat(AppDriver d, SlidingWrapper shell, ChatOverview overview, String nick) {
        View row = conversationRow(d, overview, nick);
        ListView list = list(overview, R.id.lst_chats);
        // performItemClick with the row's adapter position runs the item click listener as a tap
        // does.
        list.performItemClick(row, list.getPositionForView(row), 0);
        return shownChat(d, shell);
    }

    /** Opens the chat as a profile's chat button does. */
    public static Chat loadChat(AppDriver d, SlidingWrapper shell, String profileId, String nick) {
        HashMap<String, Object> arguments = new HashMap<String, Object>();
        arguments.put("REFERENCE", "Profile");
        arguments.put("profileId", profileId);
        arguments.put("profileNick", nick);
        // Opens the Chat screen with the arguments a profile's chat button passes.
        shell.LoadContent("Chat", arguments);
        return shownChat(d, shell);
    }

    static Chat shownChat(AppDriver d, SlidingWrapper shell) {
        // Same delay and visibility wait as openConversations, for the Chat fragment.
        later(600);
        d.waitFor("the chat", () -> shell.getSupportFragmentManager().findFragmentByTag("Chat") != null
                && ((Chat) shell.getSupportFragmentManager().findFragmentByTag("Chat")).Visible);
        return (Chat) shell.getSupportFragmentManager().findFragmentByTag("Chat");
    }

    /**
     * The attachment tray's picture button, "choose" in its dialog, a gallery photo handed back as a picker does,
     * then the photo-effects editor: its packs don't load here, so the user dismisses the loading dialog and goes on.
     */
    public static void pickGalleryPhoto(AppDriver d, SlidingWrapper shell, Chat chat, int color) throws Exception {
        ConfigurationInfo gles2 = new ConfigurationInfo();
        // reqGlEsVersion 0x20000 reports OpenGL ES 2.0 support, and it must be set before the
        // editor starts.
        gles2.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) shell.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles2);
        chat.getView().findViewById(R.id.imv_attachment).performClick();
        chat.getView().findViewById(R.id.flo_att_img).performClick();
        // Item 1 of the picture dialog is "choose", which starts a chooser for a result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(shell).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());

        // A random file name keeps repeated calls from overwriting an earlier photo.
        File photo = new File(shell.getFilesDir(), "gallery-" + UUID.randomUUID() + ".jpg");
        // A 320 by 240 bitmap filled with one color is saved as a JPEG at quality 90, and its Uri
        // is handed back as the picked gallery photo.
        Bitmap bmp = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(shell).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        // The crop screen comes first; its next button leads on to the effects chooser.
        CropImage crop = d.follow(CropImage.class);
        crop.findViewById(com.valdedex.effects_sdk.R.id.nextButton).performClick();
        EffectsChooserActivity effects = d.follow(EffectsChooserActivity.class);
        // The chooser's loading dialog is cancelled, since its packs do not load here, and idling
        // lets the cancel be handled.
        ShadowDialog.getLatestDialog().cancel();
        AppDriver.idle();
        effects.findViewById(com.valdedex.effects_sdk.R.id.nextButton).performClick();
        // Done when the send label shows the send text, meaning the edited picture reached the
        // chat.
        d.waitFor("the edited photo in the chat", () -> getString(R.string.send).equals(((TextView) chat.getView().findViewById(R.id.txv_send)).getText().toString()));
    }

    /** Presses a button of a CommonDialog. */
    public static void press(Dialog dialog, CommonDialogButton.DialogButton type) {
        // Finds the button depth-first by its CommonDialogButton tag of the wanted type; idling
        // afterwards lets the dialog's action run.
        View b = find(dialog.getWindow().getDecorView(), v -> v.getTag() instanceof CommonDialogButton && ((CommonDialogButton) v.getTag()).Type == type);
        b.performClick();
        AppDriver.idle();
    }

    static View actionBarButton(SlidingWrapper shell, int drawable) {
        // Searches the action bar's right-hand layout for an ImageView whose drawable was created
        // from the given resource id.
        return find(shell.findViewById(R.id.llo_right), v -> v instanceof ImageView && ((ImageView) v).getDrawable() != null
                && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == drawable);
    }

    static ListView list(android.support.v4.app.Fragment f, int id) {
        // The id names a pull-to-refresh wrapper; its inner ListView holds the rows.
        return ((PullToRefreshListView) f.getView().findViewById(id)).getRefreshableView();
    }

    static View childWithText(ListView list, String text) {
        // Checks only the children currently laid out and returns the first whose texts contain
        // the text, or null.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppDriver.texts(list.getChildAt(i)).contains(text))
                return list.getChildAt(i);
        }
        return null;
    }

    /**
     * Tests a view before its children and returns the first match, depth-first, or null.
     */
    static View find(View v, java.util.function.Predicate<View> p) {
        if (p.test(v))
            return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), p);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Lets time pass on the main thread's clock (the shell shows a loaded screen half a second later). */
    public static void later(long ms) {
        // Advances the main looper's clock by ms and runs whatever falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The start of an MP4 file, as a recorded film begins. */
    static final byte[] VIDEO = { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 0, 0, 0, 0 };

    // ---- the other member's side (protocol) ------------------------------------------------------------------

    /** A text message from the member, as its app posts it; returns the message id. */
    public static String send(AppDriver.Member from, String to, String text) {
        Map<String, Object> msg = new HashMap<String, Object>();
        msg.put("SenderId", from.id);
        msg.put("RecipientId", to);
        msg.put("Text", text);
        msg.put("WoizzTypeId", "0");
        // Returns the server's message_id as a string, for later status or deletion checks.
        return ((Map<?, ?>) from.call("PostMessage", msg)).get("message_id").toString();
    }

    static Map<?, ?> received(AppDriver.Member m, String text) {
        // Returns the first of the member's messages whose text equals the given text exactly, or
        // null; an empty text finds messages that carry none.
        for (Object o : (List<?>) m.call("MessagesFull", true, false, null, null))
            if (text.equals(((Map<?, ?>) o).get("textPayload")))
                return (Map<?, ?>) o;
        return null;
    }

    static Map<?, ?> photo(AppDriver.Member m) {
        List<Map<?, ?>> photos = photos(m);
        // The first photo in the list, which is the newest, or null when there is none.
        return photos.isEmpty() ? null : photos.get(0);
    }

    /** The photos the member received, newest first. */
    static List<Map<?, ?>> photos(AppDriver.Member m) {
        List<Map<?, ?>> photos = new java.util.ArrayList<Map<?, ?>>();
        for (Object o : (List<?>) m.call("MessagesFull", true, false, null, null))
            if (((Map<?, ?>) o).get("payload").toString().contains("image"))
                photos.add((Map<?, ?>) o);
        return photos;
    }

    static String status(AppDriver.Member m, String messageId) {
        // Returns the Status of the first entry the server gives for the id, or null when the list
        // is empty.
        for (Object o : (List<?>) m.call("MessageStatus", messageId))
            return ((Map<?, ?>) o).get("Status").toString();
        return null;
    }

    /** The ids of this device's account's messages at the server. */
    static String myIds() {
        // Calls the server as this device, with its GUID and current session id, making the same
        // id-list call the member side uses.
        return (String) AppDriver.call(CommonBase.DeviceGUID, CommonBase.CurrentSession.SessionId(), "MessagesFullIds", false, true, null, null);
    }

    static byte[] fetch(String url) throws Exception {
        // Reads the whole response body; try-with-resources closes the stream.
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    /** A received chat message as SyncMessages stores it, daysAgo old. */
    static HashMap<String, Object> stored(String id, String from, String to, String text, int daysAgo) {
        // Times are written in UTC, in the store's date format.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        HashMap<String, Object> m = new HashMap<String, Object>();
        m.put("identifier", id);
        // Subtracts daysAgo whole days in ms; for 21 days that is 21 × 86,400,000 = 1,814,400,000
        // ms. The long literal keeps the product from overflowing int from 25 days on.
        m.put("created_at", utc.format(new Date(System.currentTimeMillis() - daysAgo * 86400000L)));
        m.put("sender_id", from);
        m.put("recipient_id", to);
        m.put("textPayload", text);
        m.put("payload", "text");
        m.put("woizz_type_id", "0");
        m.put("message_type", "");
        // The status is left empty; the state test sets its own value.
        m.put("status", "");
        return m;
    }
}
