package com.fenvebex.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.dorterix.android.AppDriver;
import com.fenvebex.purchase.IabHelper;
import com.fenvebex.slider.SlidingWrapper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonBaseTest {

    /**
     * The address of a profile picture as the screens build it from a profile's payload: with the slot's
     * timestamp when the payload names the slot (a new picture, a new address), plain without a payload
     * (as Chat asks); the server serves the slot's picture there.
     */
    @Test
    public void profileImageAddressFollowsThePayload() throws Exception {
        new AppDriver();
        String id = NearoxApiTest.demoAccountOnNewDevice("FoundPictured");
        byte[] first = "first picture".getBytes(StandardCharsets.UTF_8);
        NearoxApi.PostProfileImage("imagefull", "0", first);
        FenvebexCustomer me = (FenvebexCustomer) NearoxApi.ExtendedProfile(null).get(0);

        String thumb = CommonBase.GetProfileImageUrl(me.identifier, me.payload, 0, "imagethumb");
        assertTrue(thumb, thumb.startsWith(CommonBase.APIPREFIX + "/image/" + id + "/imagethumb/0?t="));
        assertArrayEquals(first, NearoxApi.DownloadWebData(thumb).Data);
        String plain = CommonBase.GetProfileImageUrl(id, null, 0, "imagethumb");
        assertEquals(CommonBase.APIPREFIX + "/image/" + id + "/imagethumb/0", plain);
        assertArrayEquals(first, NearoxApi.DownloadWebData(plain).Data);
        String empty = CommonBase.GetProfileImageUrl(id, me.payload, 1, "imagethumb");
        assertEquals(CommonBase.APIPREFIX + "/image/" + id + "/imagethumb/1", empty);
        assertEquals(404, NearoxApi.DownloadWebData(empty).ResponseCode);

        // the payload's timestamps are seconds
        Thread.sleep(1100);
        byte[] second = "second picture".getBytes(StandardCharsets.UTF_8);
        NearoxApi.PostProfileImage("imagefull", "0", second);
        me = (FenvebexCustomer) NearoxApi.ExtendedProfile(null).get(0);
        String renewed = CommonBase.GetProfileImageUrl(id, me.payload, 0, "imagethumb");
        assertNotEquals(thumb, renewed);
        assertArrayEquals(second, NearoxApi.DownloadWebData(renewed).Data);
    }

    /**
     * Prime follows the subscriptions the server sends: none for a new account, nor after a purchase the
     * store did not complete; the account's own debug test code as the code has it; a completed purchase
     * of the app's purchase path, once the server has recorded it.
     */
    @Test
    public void primeFollowsTheStoredSubscriptions() {
        AppDriver d = new AppDriver();
        SlidingWrapper shell = d.signIn("FoundPrime", "SOCIAL");
        assertFalse(CommonBase.HasPrime());

        CommonBase.AppSettings.edit().putString("primeTestCode", "2100001").commit();
        assertFalse(CommonBase.HasPrime());
        CommonBase.AppSettings.edit().putString("primeTestCode", "2" + CommonBase.MyProfile.identifier).commit();
        assertTrue(CommonBase.HasPrime());
        CommonBase.AppSettings.edit().remove("primeTestCode").commit();

        List<String> results = openStore(d, shell);
        CommonBase.PurchaseManager.Purchase("prime_1month", "subs");
        d.waitFor("the unpaid purchase", () -> results.contains("failed"));
        CommonBase.CurrentSync.SyncSettings();
        assertFalse(CommonBase.HasPrime());

        IabHelper.recordTestPurchase("prime_1month");
        CommonBase.PurchaseManager.Purchase("prime_1month", "subs");
        d.waitFor("the purchase", () -> results.contains("bought"));
        assertTrue(CommonBase.HasPrime());
        IabHelper.clearTestStore();
    }

    /** The app's PurchaseManager on an empty test store, its results collected once its store check is done. */
    public static List<String> openStore(AppDriver d, SlidingWrapper shell) {
        IabHelper.clearTestStore();
        List<String> results = new ArrayList<String>();
        CommonBase.PurchaseManager = new PurchaseManager(CommonBase.APPNAME, shell);
        CommonBase.PurchaseManager.setOnPurchaseListener(new PurchaseManager.PurchaseListener() {
            public void onPurchaseSuccess() { results.add("bought"); }
            public void onPurchaseFailed(int code, String message) { results.add("failed"); }
            public void onPurchaseRestored() { results.add("restored"); }
            public void onPurchaseRestoreFailed() { results.add("restore failed"); }
        });
        d.waitFor("the store check", () -> results.contains("restored"));
        return results;
    }
}
