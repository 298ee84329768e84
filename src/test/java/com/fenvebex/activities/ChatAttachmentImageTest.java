/*
 * Checks that a private picture a second member posts through the server is shown blurred in the
 * viewer and expires ten seconds after it is first touched. It signs in, posts the picture as that
 * member, starts the service, opens the chat and taps the picture. The viewer must still be open
 * at 9 s and finishing by 10.5 s. Back in the chat, the picture must be gone from the view and
 * from the local store, and an expiry dialog must show. The hooks before and after the test call
 * the same static helpers ChatTest uses.
 */
package com.fenvebex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorterix.android.AppDriver;
import com.fenvebex.common.CommonBase;
import com.fenvebex.controls.MessageTimeView;
import com.fenvebex.fragments.Chat;
import com.fenvebex.fragments.ChatOverview;
import com.fenvebex.fragments.ChatTest;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChatAttachmentImageTest {

    @Before
    public void formerTestsEnd() {
        ChatTest.settleFormerTests();
    }

    @After
    public void pauseService() {
        ChatTest.pauseTheService();
    }

    /** J13: a received private picture shows blurred; ten seconds after the first touch it is gone from the chat. */
    @Test
    public void privatePictureIsGoneTenSecondsAfterTheFirstTouch() {
        AppDriver d = new AppDriver();
        // The random tag keeps both nicknames unique, so openChat's lookup by nickname matches
        // only the member made here.
        String tag = UUID.randomUUID().toString().substring(0, 6);
        AppDriver.Member bert = new AppDriver.Member("Bert" + tag, "53.5520", "9.9940");
        SlidingWrapper shell = d.signIn("Pia" + tag, "PROXIMITY");

        // Bert's app sends a private picture (deleteMe: it expires in seven days)
        Bitmap bmp = Bitmap.createBitmap(240, 160, Bitmap.Config.ARGB_8888);
        // A solid 240x160 image, sent as JPEG at quality 90 and then Base64 in the message's Image
        // field.
        bmp.eraseColor(Color.rgb(200, 60, 60));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Map<String, Object> msg = new HashMap<String, Object>();
        msg.put("SenderId", bert.id);
        msg.put("RecipientId", CommonBase.MyProfile.identifier);
        msg.put("Text", "");
        msg.put("Image", Base64.getEncoder().encodeToString(jpeg.toByteArray()));
        // 604800000 ms is 7 × 24 × 3600 × 1000, seven days; the date is formatted in the JVM's
        // default time zone.
        msg.put("Expiration", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() + 604800000L)));
        bert.call("PostMessage", msg);
        // The service starts only after the message exists on the server.
        ChatTest.startService(d);

        ChatOverview overview = ChatTest.openConversations(d, shell);
        Chat chat = ChatTest.openChat(d, shell, overview, "Bert" + tag);
        d.waitFor("the picture in the chat", () -> chat.getView().findViewWithTag("img_att") != null);
        chat.getView().findViewWithTag("img_att").performClick();

        ChatAttachmentImage viewer = d.follow(ChatAttachmentImage.class);
        FrameLayout draw = (FrameLayout) viewer.findViewById(R.id.floDraw);
        // The check waits for a MessageTimeView to become the last child of floDraw rather than
        // for a fixed time.
        d.waitFor("the blurred picture", () -> draw.getChildAt(draw.getChildCount() - 1) instanceof MessageTimeView);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.private_picture), ((TextView) viewer.findViewById(R.id.txv_title)).getText().toString());
        View picture = draw.getChildAt(draw.getChildCount() - 1);

        // Touched and held: the countdown runs ten seconds
        picture.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 100, 100, 0));
        // 9000 ms and then 1500 ms bracket the ten-second countdown: still open just before it
        // ends, finishing with 0.5 s to spare.
        ChatTest.later(9000);
        assertFalse(viewer.isFinishing());
        ChatTest.later(1500);
        assertTrue(viewer.isFinishing());
        d.awaitFinish(viewer);

        // Back in the chat: the picture is gone, and the chat says so
        d.waitFor("the picture gone", () -> chat.getView().findViewWithTag("img_att") == null);
        Dialog expired = ShadowDialog.getLatestDialog();
        assertNotNull(expired);
        assertTrue(AppDriver.texts(expired.getWindow().getDecorView()).contains(RuntimeEnvironment.getApplication().getString(R.string.picture_expired)));
        // An empty GetChat result shows the message was removed from the local store, not only
        // hidden in the view.
        assertTrue(CommonBase.CurrentSync.GetChat(bert.id, 0).isEmpty());
    }
}
