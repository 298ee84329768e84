/*
 * Drives the store screen end to end through the test driver and IabHelper's scripted billing
 * store: the products registered before sign-in decide which prices appear, and a purchase
 * recorded for a product decides whether its buy click completes. The tests that use the scripted
 * store clear it at their start and end, so one test's registrations and purchases cannot change
 * another's outcome. Helper methods search the view tree for a goodie's buy button, read the
 * account's goodies back from the server's client settings and the stamps from CommonBase, and
 * wait for a dialog by its message text. A content provider registered under the contacts
 * authority serves three fixed address-book rows to the invite screen.
 */
package com.fenvebex.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dorterix.android.AppDriver;
import com.dorterix.android.MyApplication;
import com.fenvebex.activities.InviteFriends;
import com.fenvebex.activities.RegisterTest;
import com.fenvebex.activities.WebViewer;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.NearoxApi;
import com.fenvebex.controls.CommonDialogButton;
import com.fenvebex.purchase.IabHelper;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GoodiesTest {

    /**
     * The buyer's position; the neighbour below sits 0.0008 degrees further north on the same
     * longitude, about 90 m away, close enough for the nearby grid.
     */
    static final String LAT = "51.5072", LNG = "-0.1276";

    /**
     * J24: a gated screen (the nearby list's followers tab) sends a member without Prime to the store, which
     * lists the goodies by category with the store's prices; a purchase the store does not complete leaves
     * Prime off, one the test recorded reaches the server and comes back as Prime, and the tab opens. Bought
     * stamps come with the next stamp sync; a restore reports the purchases again, which the server keeps once.
     */
    @Test
    public void storeListsTheGoodiesAndAPurchaseOpensTheGatedTab() {
        // Starts from an empty store so that products or purchases left by an earlier test cannot
        // add prices or make the first buy click succeed.
        IabHelper.clearTestStore();
        // The second argument is the store's product type: subscriptions use "subs" and the
        // one-time stamps use "inapp". The assertions below find titles other than these
        // descriptions beside the prices, so the screen takes its prices from here and its titles
        // from elsewhere.
        IabHelper.registerTestSku("prime_1month", "subs", "4.99 EUR", "Prime", "A month of Prime");
        IabHelper.registerTestSku("prime_12months", "subs", "39.99 EUR", "Prime", "A year of Prime");
        IabHelper.registerTestSku("stamps_beach", "inapp", "0.99 EUR", "Stamps", "Beach stamps");
        IabHelper.registerTestSku("channel_lounge", "subs", "1.99 EUR", "Channel", "Premium Lounge");
        AppDriver d = new AppDriver();
        // Without a second member the nearby grid stays empty and the wait below would time out.
        new AppDriver.Member("ShopNeighbour", "51.5080", LNG);
        SlidingWrapper shell = d.signIn("ShopBuyer", "PROXIMITY", "London", LAT, LNG);
        CommunityUsers users = (CommunityUsers) CommunityUsersTest.current(d, shell, CommunityUsers.class);
        d.waitFor("the nearby grid", () -> CommunityUsersTest.nicks(CommunityUsersTest.shown(users)).contains("ShopNeighbour"));
        View gate = users.getView();
        gate.findViewById(R.id.flo_filter_follower).performClick();
        // Without Prime, the followers filter shows the trial panel rather than opening the list.
        assertEquals(View.VISIBLE, gate.findViewById(R.id.flo_trial_followers).getVisibility());
        gate.findViewById(R.id.flo_getprime_followers).performClick();

        Goodies shop = (Goodies) CommunityUsersTest.current(d, shell, Goodies.class);
        View v = shop.getView();
        // Waits for a price rather than the layout, because prices fill in only after the store
        // has been queried.
        d.waitFor("the goodies", () -> AppDriver.texts(v.findViewById(R.id.llo_goodies_prime)).contains("4.99 EUR"));
        String prime = AppDriver.texts(v.findViewById(R.id.llo_goodies_prime));
        assertTrue(prime, prime.contains("Prime for a month") && prime.contains("39.99 EUR") && prime.contains(shell.getString(R.string.store_restore)));
        // The year subscription's price is listed but not the title "Prime for a year", and the
        // stamps product stays out of the Prime tab.
        assertFalse(prime, prime.contains("Prime for a year") || prime.contains("Beach stamps"));
        assertEquals(View.VISIBLE, v.findViewById(R.id.scv_prime).getVisibility());

        v.findViewById(R.id.flo_goodies_stamps).performClick();
        assertEquals(View.VISIBLE, v.findViewById(R.id.scv_stamps).getVisibility());
        // Only the chosen category's scroll view is visible; the Prime one goes GONE.
        assertEquals(View.GONE, v.findViewById(R.id.scv_prime).getVisibility());
        String stamps = AppDriver.texts(v.findViewById(R.id.llo_goodies_stamps));
        // The newline after the title shows it ends a line of its own; the stamps tab also holds
        // the free invitation goodie, shown with the for-free label instead of a price.
        assertTrue(stamps, stamps.contains("Beach stamps\n") && stamps.contains("0.99 EUR") && stamps.contains("Invite friends") && stamps.contains(shell.getString(R.string.store_for_free)));
        assertFalse(stamps, stamps.contains("Premium Lounge"));
        // This environment has no channels tab; its products are listed in the hidden one.
        assertEquals(View.GONE, v.findViewById(R.id.flo_goodies_channels).getVisibility());
        // The hidden tab is still filled, so its product has a price even though no tab shows it.
        assertTrue(AppDriver.texts(v.findViewById(R.id.llo_goodies_channels)).contains("1.99 EUR"));

        v.findViewById(R.id.flo_goodies_prime).performClick();
        // Kept in a variable because the same button is clicked twice, first with no recorded
        // purchase and then with one.
        View buy = buyButton(v.findViewById(R.id.llo_goodies_prime), "prime_1month");
        buy.performClick();
        // With no purchase recorded for this product, the store reports the purchase as failed.
        awaitDialog(d, shell.getString(R.string.inapp_purchase_failed));
        // Syncing from the server before the check shows that the failed purchase never reached
        // the server.
        CommonBase.CurrentSync.SyncSettings();
        assertFalse(CommonBase.HasPrime());

        // Makes the next purchase of this product succeed.
        IabHelper.recordTestPurchase("prime_1month");
        buy.performClick();
        // Dismissed because the stamps purchase below shows the same message; if this dialog
        // stayed open, that wait would pass at once on the old one.
        awaitDialog(d, shell.getString(R.string.inapp_purchase_completed)).dismiss();
        assertTrue(CommonBase.HasPrime());

        // Stamps, the store's one-time product, come with the stamps synced after the purchase.
        IabHelper.recordTestPurchase("stamps_beach");
        buyButton(v.findViewById(R.id.llo_goodies_stamps), "stamps_beach").performClick();
        awaitDialog(d, shell.getString(R.string.inapp_purchase_completed));
        // The stamps "4" to "6" arrive only with the sync that follows this purchase.
        assertTrue(stampIds().containsAll(List.of("4", "5", "6")));
        // Restored, the store's purchases reach the server again, which keeps each once.
        v.findViewById(R.id.llo_goodies_prime).findViewWithTag("restore").performClick();
        awaitDialog(d, shell.getString(R.string.store_restore_succeeded));
        // Sorted names: the restore sent both purchases again, but each is kept once.
        assertEquals(List.of("prime_1month", "stamps_beach"), subscriptions());

        // The back key returns to the nearby list, whose view is still held in gate, so the same
        // filter button can be clicked again.
        back(shell);
        CommunityUsersTest.current(d, shell, CommunityUsers.class);
        gate.findViewById(R.id.flo_filter_follower).performClick();
        assertEquals(View.GONE, gate.findViewById(R.id.flo_trial_followers).getVisibility());
        assertEquals(View.VISIBLE, gate.findViewById(R.id.flo_list).getVisibility());
        // Opening the tab also stores the chosen filter in the settings.
        assertEquals("followers", CommonBase.AppSettings.getString("ACTIVE_PROXIMITY_FILTER", ""));
        // Clears the purchases recorded here so that a later test's buy clicks fail as they would
        // by default.
        IabHelper.clearTestStore();
    }

    /**
     * J24, free goodies: inviting at least three of the device's contacts sends them one e-mail in BCC and
     * rewards the invitation (its stamps come); the like page and the rating (the interests screen) reward
     * theirs; asked for again, the server rewards neither twice.
     */
    @Test
    public void freeGoodiesAreRewardedOnce() {
        // Serves the three rows of DeviceContacts to every contacts query the invite screen makes.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        AppDriver d = new AppDriver();
        SlidingWrapper shell = d.signIn("ShopInviter", "SOCIAL");
        RegisterTest.clickMenuRow(shell, shell.getString(R.string.goodies_header));
        Goodies shop = (Goodies) CommunityUsersTest.current(d, shell, Goodies.class);
        View v = shop.getView();
        v.findViewById(R.id.flo_goodies_stamps).performClick();
        d.waitFor("the free goodies", () -> buyButton(v, "invitation") != null);
        // Stamp "7" is absent before the invitation, so its appearance below can only come from
        // the reward.
        assertFalse(stampIds().contains("7"));

        buyButton(v, "invitation").performClick();
        InviteFriends invite = d.follow(InviteFriends.class);
        // The notice about the next steps has to be confirmed before the contact list can be used.
        ChatTest.press(awaitDialog(d, invite.getString(R.string.friends_connect_alert_message_next_steps)), CommonDialogButton.DialogButton.OKAY);
        ListView contacts = (ListView) invite.findViewById(R.id.listView1);
        // One row for each row that DeviceContacts returns.
        d.waitFor("the contacts", () -> contacts.getChildCount() == 3);
        contacts.getChildAt(0).performClick();
        contacts.getChildAt(2).performClick();
        invite.findViewById(R.id.flo_save).performClick();
        // Two contacts are fewer than the minimum of three, so the app refuses; the checks below
        // show the selection is kept.
        ChatTest.press(awaitDialog(d, invite.getString(R.string.friends_connect_alert_message_please_select_min_contacts)), CommonDialogButton.DialogButton.OKAY);
        assertEquals(View.VISIBLE, contacts.getChildAt(0).findViewById(R.id.invite_checked).getVisibility());
        assertEquals(View.VISIBLE, contacts.getChildAt(2).findViewById(R.id.invite_checked).getVisibility());
        // The third contact brings the selection to three, which the app accepts.
        contacts.getChildAt(1).performClick();
        invite.findViewById(R.id.flo_save).performClick();
        // The app starts a chooser; the send intent itself rides in its EXTRA_INTENT.
        Intent chooser = shadowOf(invite).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // All three addresses go into one mail as BCC, in the list's row order.
        assertArrayEquals(new String[] { "anna@example.org", "ben@example.org", "cora@example.org" }, mail.getStringArrayExtra(Intent.EXTRA_BCC));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT).contains("ShopInviter"));
        d.awaitFinish(invite);
        awaitDialog(d, shell.getString(R.string.bonus_feature_invitation));
        // The invitation's reward brings stamps "7" and "8".
        assertTrue(stampIds().containsAll(List.of("7", "8")));

        // The like page: its click asks for the invitation again, its return for the rating.
        ShadowDialog.getLatestDialog().dismiss();
        buyButton(v, "like").performClick();
        WebViewer like = d.follow(WebViewer.class);
        assertEquals(shell.getString(R.string.facebook_like_url), like.getIntent().getStringExtra("url"));
        like.findViewById(R.id.img_goback).performClick();
        d.awaitFinish(like);
        // The bonus dialog appears only after the web viewer has closed.
        awaitDialog(d, shell.getString(R.string.bonus_feature_interests));
        assertTrue(stampIds().contains("9"));

        // The rating: the interests screen, back to the store.
        ShadowDialog.getLatestDialog().dismiss();
        buyButton(v, "apprating").performClick();
        // The rating goodie opens the interests screen inside the shell instead of starting a new
        // activity.
        CommunityUsersTest.current(d, shell, MyProfileInterests.class);
        back(shell);
        CommunityUsersTest.current(d, shell, Goodies.class);
        awaitDialog(d, shell.getString(R.string.bonus_feature_interests));

        // Sorted, so the order the server uses does not matter; each rewarded goodie appears once.
        assertEquals(List.of("apprating", "invitation"), subscriptions());
    }

    /**
     * J24: on a development server (the Debug screen's DevServer switch, here another address of this
     * machine's server) the store stays closed: no prices, no restore, and a buy click shows the app's own
     * notice instead of the purchase.
     */
    @Test
    public void storeStaysClosedOnADevelopmentServer() {
        IabHelper.clearTestStore();
        IabHelper.registerTestSku("prime_1month", "subs", "4.99 EUR", "Prime", "A month of Prime");
        // With a purchase already recorded, the buy click would complete if the store were open,
        // so the absence of a purchase below is due to the development server alone.
        IabHelper.recordTestPurchase("prime_1month");
        AppDriver d = new AppDriver();
        // The development prefix points to the same local server under another address, so the app
        // still reaches the server while the check below can tell the two prefixes apart.
        CommonBase.APIPREFIX_DEV = CommonBase.APIPREFIX_RST.replace("//localhost:", "//127.0.0.1:");
        // Set before sign-in, so the app picks the development prefix when it starts.
        RuntimeEnvironment.getApplication().getSharedPreferences(MyApplication.PREFERENCES_NAME, 0).edit().putBoolean("DevServer", true).commit();
        SlidingWrapper shell = d.signIn("ShopDev", "SOCIAL");
        assertEquals(CommonBase.APIPREFIX_DEV, CommonBase.APIPREFIX);
        // The development server closes the store before any store screen opens.
        assertFalse(CommonBase.AllowStoreAccess);

        RegisterTest.clickMenuRow(shell, shell.getString(R.string.goodies_header));
        Goodies shop = (Goodies) CommunityUsersTest.current(d, shell, Goodies.class);
        View v = shop.getView();
        // The buy buttons exist even while the store is closed; only prices and restore are
        // missing.
        d.waitFor("the goodies", () -> buyButton(v, "prime_1month") != null);
        String prime = AppDriver.texts(v.findViewById(R.id.llo_goodies_prime));
        assertFalse(prime, prime.contains("4.99 EUR") || prime.contains(shell.getString(R.string.store_restore)));
        buyButton(v, "prime_1month").performClick();
        awaitDialog(d, shell.getString(R.string.inapp_debug_detected));
        // Lets any delayed work run; afterwards no purchase manager has been created and Prime is
        // still off.
        d.run(500);
        assertNull(CommonBase.PurchaseManager);
        assertFalse(CommonBase.HasPrime());
        IabHelper.clearTestStore();
    }

    /** The buy button of a goodie (it carries the goodie as its tag). */
    static View buyButton(View v, String requestCode) {
        // A match needs the buy button's id, a Map tag, and that tag's RequestCode equal to the
        // one asked for; requestCode must not be null, as equals is called on it.
        if (v.getId() == R.id.flo_buy && v.getTag() instanceof Map && requestCode.equals(((Map<?, ?>) v.getTag()).get("RequestCode")))
            return v;
        // Depth-first search in child order: the first match is returned, and null means no view
        // under v matches.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = buyButton(((ViewGroup) v).getChildAt(i), requestCode);
                if (found != null)
                    return found;
            }
        return null;
    }

    static void back(SlidingWrapper shell) {
        shell.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** The goodies the server keeps for the account, as it sends them to the app. */
    static List<String> subscriptions() {
        List<String> names = new ArrayList<String>();
        // Each entry is a map; only its "Name" is kept.
        for (Object s : (List<?>) NearoxApi.GetClientSettings().get("ActiveSubscriptions"))
            names.add((String) ((Map<?, ?>) s).get("Name"));
        // Sorted so the tests can compare against a fixed list whatever order the server sends.
        Collections.sort(names);
        return names;
    }

    /** The stamps the app has synced. */
    static List<String> stampIds() {
        List<String> ids = new ArrayList<String>();
        // String.valueOf turns a number or a string id alike into text, so "4" matches either
        // form.
        for (Object s : CommonBase.Stamps)
            ids.add(String.valueOf(((Map<?, ?>) s).get("StampId")));
        return ids;
    }

    /** Waits for the app's dialog with this message. */
    static Dialog awaitDialog(AppDriver d, String message) {
        // The dialog must still be showing, so a dismissed dialog with the same message does not
        // satisfy the wait.
        d.waitFor("the dialog \"" + message + "\"", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && AppDriver.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(message));
        return ShadowDialog.getLatestDialog();
    }

    /** The device's address book: three contacts with an e-mail address. */
    public static class DeviceContacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Builds the cursor with the caller's projection and ignores selection and order, so
            // every query returns the same three rows; each row has three values (id, name,
            // address), and MatrixCursor.addRow rejects a row whose length differs from the
            // projection's column count.
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[] { 1, "Anna", "anna@example.org" });
            c.addRow(new Object[] { 2, "Ben", "ben@example.org" });
            c.addRow(new Object[] { 3, "Cora", "cora@example.org" });
            return c;
        }

        @Override
        public String getType(Uri uri) {
            // The provider is read-only: this method and those below change nothing and report no
            // type, no new row and zero rows affected.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
