/*
 * Robolectric tests of the public wall screen, plus static helpers that the other fragment tests
 * import. Some helpers call the test server as an AppDriver.Member and read its replies as maps
 * keyed by names such as textPayload and identifier. Others drive the screen: they find rows by
 * text, switch tabs, long-press rows and answer the common dialog. A typical test acts on one
 * side, the server or the screen, and waits with AppDriver.waitFor until the other side agrees.
 * Row lookups scroll the list, which can start a load, so tab switches first wait for the wall's
 * _Loading flag to clear.
 */
package com.fenvebex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorterix.android.AppDriver;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.FenvebexMessage;
import com.fenvebex.service.AppService;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valdedex.effects_sdk.CropImage;
import com.valdedex.effects_sdk.EffectsChooserActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PublicWallTest {

    /** A nickname no other account of the test run has (the server of the test JVM keeps every account). */
    static String nick(String name) {
        // Four hex characters of a random UUID are appended, e.g. "Wally 3f9a", so repeated runs
        // against the same server do not reuse a nickname.
        return name + " " + UUID.randomUUID().toString().substring(0, 4);
    }

    /** The app's sync service running, as App starts it, once its messenger is up. */
    static AppService startService(AppDriver d, SlidingWrapper shell) {
        // Builds, creates and starts the service in the Robolectric environment with flags 0 and
        // start id 1, then takes the service object.
        AppService service = Robolectric.buildService(AppService.class, new Intent(shell, AppService.class)).create().startCommand(0, 1).get();
        // The private _NearoxMessenger field is read by reflection; callers get the service only
        // once that field is set.
        d.waitFor("the service's messenger", () -> ReflectionHelpers.getField(service, "_NearoxMessenger") != null);
        return service;
    }

    static boolean onWall(AppDriver.Member member, String text) {
        // Scans the wall messages the server returns to this member and matches the exact
        // textPayload; false when no entry matches.
        for (Object m : (List<?>) member.call("PublicWallMessages", 50, null, null, null, false, false))
            if (text.equals(((Map<?, ?>) m).get("textPayload")))
                return true;
        return false;
    }

    /**
     * The row of the list that shows the wall entry with this text, scrolled into view; null if the list has none yet
     * (then the list is scrolled to its end, where it loads its next page).
     */
    static View row(AppDriver d, ListView list, String text) {
        // Walks adapter positions rather than child views, so entries scrolled out of view are
        // found too; only FenvebexMessage items are compared.
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof FenvebexMessage && text.equals(((FenvebexMessage) item).textPayload)) {
                // Selecting the position and idling lets the list lay out that row before it is
                // read.
                list.setSelection(i);
                AppDriver.idle();
                // Child views are indexed from the first visible position, e.g. position 12 with
                // position 10 first visible is child 2.
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        // Scrolling to the end on a miss is why repeated calls inside waitFor can page through a
        // long wall.
        list.setSelection(list.getCount() - 1);
        AppDriver.idle();
        return null;
    }

    static ListView list(BaseFragment f) {
        // The pull-to-refresh wrapper holds the real ListView; the fragment's view must already
        // exist, as getView is dereferenced.
        return ((PullToRefreshListView) f.getView().findViewById(R.id.lst_messages)).getRefreshableView();
    }

    /** Taps a tab of the wall once the load that row() may have started by scrolling has ended, as the tab skips its load meanwhile. */
    static void tab(AppDriver d, PublicWall wall, int tab) {
        // The private _Loading field is read by reflection and cast to Boolean, so the wall must
        // keep a field of that name and type.
        d.waitFor("the wall's load", () -> !(Boolean) ReflectionHelpers.getField(wall, "_Loading"));
        wall.getView().findViewById(tab).performClick();
    }

    /** Long-presses a row as the finger would. */
    static void longPress(ListView list, View row) {
        int position = list.getPositionForView(row);
        // Calls the list's long-click listener directly with the row's position and item id,
        // skipping touch handling.
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
    }

    /** Clicks a button of the dialog the screen shows (CommonDialogFragment "fragment_common"). */
    static void answer(AppDriver d, SlidingWrapper shell, int button) {
        // Both the dialog fragment and its view must exist before a button can be looked up in it.
        d.waitFor("the dialog", () -> shell.getSupportFragmentManager().findFragmentByTag("fragment_common") != null
                && shell.getSupportFragmentManager().findFragmentByTag("fragment_common").getView() != null);
        shell.getSupportFragmentManager().findFragmentByTag("fragment_common").getView().findViewById(button).performClick();
    }

    /** J6: a text posted on the wall shows on another member's wall, on the own posts and among the nearby ones; its author deletes it. */
    @Test
    public void postedTextShowsOnOthersWallAndItsAuthorDeletesIt() {
        AppDriver d = new AppDriver();
        SlidingWrapper shell = d.signIn(nick("Wally"), "SOCIAL");
        PublicWall wall = (PublicWall) shell.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        startService(d, shell);
        AppDriver.Member other = new AppDriver.Member(nick("Olga"), "53.5520", "9.9940");
        String text = "Hello from the beach bar tonight";
        ((EditText) wall.getView().findViewById(R.id.etx_message)).setText(text);
        wall.getView().findViewById(R.id.flo_send).performClick();
        // The post is made through the wall's own text box and send button; success is judged on
        // the server, as the other member sees it.
        d.waitFor("the post on another member's wall", () -> onWall(other, text));

        ListView list = list(wall);
        tab(d, wall, R.id.flo_myposts);
        d.waitFor("the post on the own posts", () -> row(d, list, text) != null);
        // A post by another member, which the nearby tab shows below, must not show among the own
        // posts.
        assertNull("others' posts among the own", row(d, list, "Volleyball match tomorrow at five."));
        tab(d, wall, R.id.flo_localposts);
        // The nearby tab holds both the own post and the other member's post.
        d.waitFor("the post among the nearby ones", () -> row(d, list, text) != null && row(d, list, "Volleyball match tomorrow at five.") != null);
        tab(d, wall, R.id.flo_publicwall);
        d.waitFor("the post on the wall", () -> row(d, list, text) != null);
        // Deleting is a long press plus Yes; afterwards the row must leave the list and the server
        // must drop the post for the other member too.
        longPress(list, row(d, list, text));
        answer(d, shell, R.id.flo_button_yes);
        d.waitFor("the post gone from the own wall", () -> row(d, list, text) == null);
        assertTrue("still on the other's wall", !onWall(other, text));
    }

    static Map<?, ?> entry(AppDriver.Member member, String text) {
        // Same scan as onWall, but returns the whole entry map, or null when no entry has this
        // text.
        for (Object m : (List<?>) member.call("PublicWallMessages", 50, null, null, null, false, false))
            if (text.equals(((Map<?, ?>) m).get("textPayload")))
                return (Map<?, ?>) m;
        return null;
    }

    static String since(View row) {
        // The bottom line of a row holds the time since posting, e.g. "2 h ago".
        return ((TextView) row.findViewById(R.id.txv_bottomline)).getText().toString();
    }

    static String post(AppDriver.Member member, String text) {
        // Posts as the member through the server's PostMessage call and returns the message_id of
        // the reply, the value DeleteMessage takes.
        return (String) ((Map<?, ?>) member.call("PostMessage", Map.of("MessageType", "userposting", "Text", text))).get("message_id");
    }

    /**
     * J6: another member's post comes onto the wall with the next refresh, which also drops the posts their authors
     * deleted; a like counts for the author and a follow makes the author's follower; created_at is UTC and shown
     * as the time since.
     */
    @Test
    public void refreshMergesNewAndDropsDeletedPostsLikesAndFollowsReachTheAuthor() {
        TimeZone zone = TimeZone.getDefault();
        // A default zone other than UTC, so that a created_at read as local time would shift the
        // shown age by hours.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            AppDriver d = new AppDriver();
            SlidingWrapper shell = d.signIn(nick("Wally"), "SOCIAL");
            PublicWall wall = (PublicWall) shell.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            ListView list = list(wall);
            String seed = "Sunset at the Elbe beach, who is joining?";
            d.waitFor("the wall", () -> row(d, list, seed) != null);
            // The "2 h ago" check only holds when created_at is read as UTC; the actual text
            // serves as the failure message.
            assertTrue(since(row(d, list, seed)), since(row(d, list, seed)).startsWith("2 h ago"));

            AppDriver.Member olga = new AppDriver.Member(nick("Olga"), "53.5520", "9.9940");
            String gone = "This one will not stay long", kept = "Anyone up for a swim at noon?";
            String goneId = post(olga, gone);
            // Tapping the public wall tab again is the refresh that brings the first post in.
            tab(d, wall, R.id.flo_publicwall);
            d.waitFor("the first post", () -> row(d, list, gone) != null);
            // The post is deleted on the server before the next refresh, so that refresh must both
            // add kept and drop gone.
            olga.call("DeleteMessage", goneId);
            post(olga, kept);
            tab(d, wall, R.id.flo_publicwall);
            d.waitFor("the second post", () -> row(d, list, kept) != null);
            assertNull("the deleted post stays", row(d, list, gone));
            // Just posted, so its age reads "0 min ago".
            assertTrue(since(row(d, list, kept)), since(row(d, list, kept)).startsWith("0 min ago"));

            row(d, list, kept).findViewById(R.id.imv_like).performClick();
            // The like must show in the post's topcount as the author's server view returns it,
            // compared as the string "1".
            d.waitFor("the like", () -> "1".equals(entry(olga, kept).get("topcount")));
            row(d, list, kept).findViewById(R.id.imv_follow).performClick();
            // ExtendedProfile returns a list whose first map carries the author's followCount.
            d.waitFor("the follow", () -> "1".equals(((Map<?, ?>) ((List<?>) olga.call("ExtendedProfile", olga.id)).get(0)).get("followCount")));
        } finally {
            // Restores the saved default zone, so later tests in the same JVM see the original
            // one.
            TimeZone.setDefault(zone);
        }
    }

    /**
     * J6: the post of a premium channel opens only with a stored subscription; without one the channel is offered in the
     * Goodies. A channel's news is shared through the Facebook app.
     */
    @Test
    public void premiumChannelPostOpensOnlyWithSubscriptionElseIsOfferedInGoodies() {
        AppDriver d = new AppDriver();
        SlidingWrapper shell = d.signIn(nick("Wally"), "SOCIAL");
        PublicWall wall = (PublicWall) shell.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ListView list = list(wall);
        String lounge = "Lounge night: the guest list is open.";
        d.waitFor("the lounge post", () -> row(d, list, lounge) != null);
        // Without a stored subscription, tapping the lounge attachment must start no activity and
        // instead show an offer dialog that names the channel.
        row(d, list, lounge).findViewById(R.id.txv_attachment).performClick();
        AppDriver.idle();
        assertNull("opened without subscription", shadowOf(shell).getNextStartedActivity());
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(AppDriver.texts(offer.getWindow().getDecorView()).contains("Premium Lounge"));
        // The offer's buy button switches the content to Goodies, whose private _Mode field is
        // read by reflection and must be 3.
        offer.findViewById(R.id.flo_buy).performClick();
        d.waitFor("the Goodies", () -> shell.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof Goodies);
        assertEquals(3, (int) ReflectionHelpers.getField(shell.getSupportFragmentManager().findFragmentById(R.id.content_frame), "_Mode"));

        // Stores the subscription on the server with the device GUID and session id, then syncs
        // settings and reloads the wall, so the app knows of it before the second tap.
        AppDriver.call(CommonBase.DeviceGUID, CommonBase.CurrentSession.SessionId(), "PurchaseInApp", "channel_lounge", "{\"productId\":\"channel_lounge\",\"purchaseToken\":\"lounge-1\"}");
        CommonBase.CurrentSync.SyncSettings();
        shell.LoadContent("PublicWall");
        row(d, list, lounge).findViewById(R.id.txv_attachment).performClick();
        Intent opened = shadowOf(shell).getNextStartedActivity();
        // With the subscription, the attachment opens an activity whose url extra is the channel's
        // link.
        assertEquals("http://lounge.example/guestlist", opened.getStringExtra("url"));

        // A package named com.facebook.katana is installed in the shadow package manager, so the
        // share can target it; the test checks the intent's package and text extra.
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        facebook.versionName = "10.0.0";
        shadowOf(shell.getPackageManager()).installPackage(facebook);
        row(d, list, "Welcome to the beach season!").findViewById(R.id.flo_action).performClick();
        Intent share = shadowOf(shell).getNextStartedActivity();
        assertEquals("com.facebook.katana", share.getPackage());
        assertEquals("http://beach.example/season", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * J6, J40: a photo picked from the gallery goes into the photo-effects editor; the edited photo it hands back is
     * posted with the text and reaches another member's wall with its image, at the size the editor showed it.
     */
    @Test
    public void pickedPhotoGoesThroughTheEditorAndIsPostedWithItsImage() throws Exception {
        AppDriver d = new AppDriver();
        SlidingWrapper shell = d.signIn(nick("Wally"), "SOCIAL");
        PublicWall wall = (PublicWall) shell.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        startService(d, shell);
        ConfigurationInfo gles2 = new ConfigurationInfo();
        // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 reports OpenGL
        // ES 2.0 to code that reads the device configuration.
        gles2.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) shell.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles2);
        File photo = new File(shell.getCacheDir(), "beach.png");
        // A 320 by 240 PNG is written to the cache dir and later returned as the gallery pick.
        Bitmap picked = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        picked.eraseColor(0xff2e86c1);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picked.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        wall.getView().findViewById(R.id.imv_attachment).performClick();
        // The attachment button shows a list dialog; clicking item 1 makes the app start an
        // activity for a result, which is answered with the PNG's file URI.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(shell).getNextStartedActivityForResult().intent;
        shadowOf(shell).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        CropImage crop = d.follow(CropImage.class);
        // Running 400 ms lets the crop screen load the image before its next button is pressed.
        d.run(400);
        crop.findViewById(com.valdedex.effects_sdk.R.id.nextButton).performClick();
        EffectsChooserActivity effects = d.follow(EffectsChooserActivity.class);
        // Cancels a dialog the effects screen may have opened, if it is still showing, before the
        // screen is used.
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing())
            ShadowDialog.getLatestDialog().cancel();
        d.run(300);
        // The editor's scaled width is read by reflection before the photo is handed back; the
        // posted image must have this width.
        int edited = (Integer) ReflectionHelpers.getField(effects, "scaledImageWidth");
        effects.findViewById(com.valdedex.effects_sdk.R.id.nextButton).performClick();
        // When the editor returns, the wall sets the photo as a BitmapDrawable background on its
        // attachment view.
        d.waitFor("the photo attached", () -> wall.getView().findViewById(R.id.flo_imv_attachment).getBackground() instanceof BitmapDrawable);

        AppDriver.Member other = new AppDriver.Member(nick("Olga"), "53.5520", "9.9940");
        String text = "Look at this sky";
        ((EditText) wall.getView().findViewById(R.id.etx_message)).setText(text);
        wall.getView().findViewById(R.id.flo_send).performClick();
        d.waitFor("the photo post on another member's wall", () -> entry(other, text) != null);
        // The other member's entry has a payload mentioning image, and its identifier addresses
        // the file under the test server's attachment path.
        assertTrue(entry(other, text).get("payload").toString().contains("image"));
        Bitmap posted = BitmapFactory.decodeStream(new URL(AppDriver.server() + "/attachment/" + entry(other, text).get("identifier") + "/image").openStream());
        // The stored image keeps the width the editor showed, so no further scaling happened on
        // the way.
        assertEquals(edited, posted.getWidth());
    }
}
