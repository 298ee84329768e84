package com.dorterix.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import com.fenvebex.activities.ProfileHost;
import com.fenvebex.common.CommonBase;
import com.fenvebex.fragments.Chat;
import com.fenvebex.fragments.ChatTest;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * J34 push messages: the push service's broadcasts reach C2DMBroadcastReceiver, which starts the C2DMReceiver
 * service; its registration goes to the server, a message becomes one notification per sender whose tap opens the
 * screen it names through App, and a delivery receipt marks the sent message delivered.
 */
@RunWith(RobolectricTestRunner.class)
public class C2DMReceiverTest {

    /** A broadcast as the push service sends it, then the service it starts, run to its end. */
    static void push(AppDriver d, Intent broadcast) {
        Application app = RuntimeEnvironment.getApplication();
        broadcast.addCategory(app.getPackageName());
        app.sendBroadcast(broadcast);
        AppDriver.idle();
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started.getComponent() == null || !started.getComponent().getClassName().equals(C2DMReceiver.class.getName()));
        C2DMReceiver service = Robolectric.buildService(C2DMReceiver.class, started).create().startCommand(0, 1).get();
        d.waitFor("the push handled", () -> shadowOf(service).isStoppedBySelf());
    }

    static String nick(String name) {
        return name + java.util.UUID.randomUUID().toString().substring(0, 5);
    }

    static Intent message(String mode, String senderId, String messageId, String text) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("mode", mode).putExtra("senderId", senderId)
                .putExtra("messageId", messageId).putExtra("text", text).putExtra("sound", "").putExtra("payload", "");
    }

    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * J34: the registration reaches the server; a message's notification (one per sender, counted) opens the chat with
     * its sender; a receipt marks the sent message delivered; hidden texts; the other pushes' screens.
     */
    @Test
    public void registrationReachesTheServerAndAMessagesNotificationOpensTheChat() throws Exception {
        AppDriver d = new AppDriver();
        // A confirmed e-mail account: demo accounts cannot send chat (J4)
        String email = nick("pia") + "@example.org";
        ChatTest.confirmedAccount(nick("Pia"), email);
        SlidingWrapper shell = ChatTest.logOn(d, email, "pass-1234");
        String me = CommonBase.MyProfile.identifier;
        ChatTest.startService(d);
        AppDriver.Member olga = new AppDriver.Member(nick("Olga"), "53.5520", "9.9940");
        AppDriver.Member uwe = new AppDriver.Member(nick("Uwe"), "53.5521", "9.9941");

        push(d, new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-" + me));
        assertEquals("{\"result\":\"reg-" + me + "\"}", AppDriver.get("push?id=" + me));

        push(d, message("showMessage", olga.id, "1", "Olga - hello"));
        push(d, message("showMessage", olga.id, "2", "Olga - are you there?"));
        push(d, message("showMessage", uwe.id, "3", "Uwe - hi"));
        assertEquals("one notification per sender", 2, shadowOf(notifications()).size());
        Notification n = shadowOf(notifications()).getNotification(Integer.parseInt(olga.id));
        assertEquals("Olga", shadowOf(n).getContentTitle().toString());
        assertEquals("Olga - are you there?", shadowOf(n).getContentText().toString());
        assertEquals(2, n.number);

        // The tap: App with the notification's intent, then the shell shows the chat with the sender
        Intent open = tap(d, olga.id);
        assertEquals(SlidingWrapper.class.getName(), open.getComponent().getClassName());
        assertEquals("Chat", open.getStringExtra("CONTROL"));
        ReflectionHelpers.callInstanceMethod(shell, "onNewIntent", ClassParameter.from(Intent.class, open));
        d.waitFor("the chat", () -> shell.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof Chat);
        Chat chat = (Chat) shell.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals(olga.id, chat._ProfileId);

        // A message sent from this chat is marked delivered by the push service's receipt, which shows nothing
        ((EditText) chat.getView().findViewById(R.id.etx_message)).setText("Hi Olga");
        chat.getView().findViewById(R.id.flo_send).performClick();
        d.waitFor("the message at the server", () -> sent("Hi Olga")[0] != null);
        String messageId = sent("Hi Olga")[0];
        push(d, message("messageDelivered", olga.id, messageId, ""));
        d.waitFor("the message marked delivered", () -> "delivered".equals(sent("Hi Olga")[1]));
        assertEquals("the app cleared its notifications on opening; the receipt shows none", 0, shadowOf(notifications()).size());

        // Hidden push texts: the notification names the app only
        CommonBase.AppSettings.edit().putBoolean("settingInvisiblePushMessage", true).commit();
        push(d, message("showMessage", olga.id, "4", "Olga - a secret"));
        n = shadowOf(notifications()).getNotification(Integer.parseInt(olga.id));
        assertEquals(shell.getString(R.string.app_name), shadowOf(n).getContentTitle().toString());
        assertEquals("", shadowOf(n).getContentText().toString());

        // The other pushes open the screens they name: a profile, a comment's thread, the wall
        push(d, message("showProfile", uwe.id, "", "Uwe - looked at your profile"));
        Intent profile = tap(d, uwe.id);
        assertEquals(ProfileHost.class.getName(), profile.getComponent().getClassName());
        assertEquals(uwe.id, profile.getStringExtra("profileId"));
        push(d, message("showComment", uwe.id, "500123", "Uwe - commented"));
        Intent thread = tap(d, uwe.id);
        assertEquals("PublicWallComments", thread.getStringExtra("CONTROL"));
        assertEquals("500123", thread.getStringExtra("messageId"));
        push(d, message("showWallPost", uwe.id, "500124", "Uwe - posted"));
        assertEquals("PublicWall", tap(d, uwe.id).getStringExtra("CONTROL"));
    }

    /** The tap on the sender's notification: App starts with its intent and asks for the screen the push names. */
    static Intent tap(AppDriver d, String senderId) throws Exception {
        shadowOf(notifications()).getNotification(Integer.parseInt(senderId)).contentIntent.send();
        d.follow(App.class);
        Intent[] next = new Intent[1];
        d.waitFor("the screen the push names", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The server id and status of this device's message with the text (nulls until it was sent). */
    static String[] sent(String text) {
        try (Cursor c = CommonBase.DatabaseHelper.getReadableDatabase().rawQuery("SELECT identifier, status FROM messages WHERE textPayload = ? AND status <> 'enqueued'", new String[] { text })) {
            return c.moveToFirst() ? new String[] { c.getString(0), c.getString(1) } : new String[2];
        }
    }
}
