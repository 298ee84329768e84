package com.valdedex.effects_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorterix.android.AppDriver;
import com.fenvebex.slider.SlidingWrapper;
import com.valdedex.effects_sdk.playstoreutil.IabHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** J40's pack store: the editor's packs come from the effects server; free packs download, paid ones need a purchase. */
@RunWith(RobolectricTestRunner.class)
public class EffectStoreFragmentTest {

    private int delivered;

    /** A file that the download service fails to fetch (it reports the download failed), once. */
    private String failing;

    /**
     * The SDK keeps its context, manifest, downloads and request queue in singletons: each test starts with a new app
     * and a store without products. (The servers first: R1Net reads its setting when it loads.)
     */
    @Before
    public void freshSdk() {
        AppDriver.server();
        IabHelper.clearTestStore();
        for (Class<?> c : new Class<?>[] { R1PhotoEffectsSDK.class, ManifestManager.class, EffectsAssetManager.class, R1Net.class })
            ReflectionHelpers.setStaticField(c, "sInstance", null);
    }

    /** The own wall post's photo, picked from the gallery, cropped, in the editor (a device with GL ES 2, on Wi-Fi). */
    static EffectsChooserActivity openEditor(AppDriver d) throws Exception {
        SlidingWrapper shell = d.signIn("Effi " + UUID.randomUUID().toString().substring(0, 4), "SOCIAL");
        ConfigurationInfo gles2 = new ConfigurationInfo();
        gles2.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) shell.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles2);
        shadowOf((ConnectivityManager) shell.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        File photo = new File(shell.getCacheDir(), "dunes.png");
        Bitmap picked = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        picked.eraseColor(0xffe0c080);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picked.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        d.waitFor("the wall", () -> shell.getSupportFragmentManager().findFragmentById(com.fenvebex.views.R.id.content_frame).getView() != null);
        shell.getSupportFragmentManager().findFragmentById(com.fenvebex.views.R.id.content_frame).getView()
                .findViewById(com.fenvebex.views.R.id.imv_attachment).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(shell).receiveResult(shadowOf(shell).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        d.follow(CropImage.class).findViewById(R.id.nextButton).performClick();
        return d.follow(EffectsChooserActivity.class);
    }

    /** The device's download service: fetches each file the app queued with DownloadManager and reports it complete. */
    private void downloadService() {
        ShadowDownloadManager dm = shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
        for (; delivered < dm.getRequestCount(); delivered++) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(dm.getRequest(delivered));
            if (failing != null && request.getDestination().getPath().endsWith(failing)) {
                failing = null;
                request.setStatus(DownloadManager.STATUS_FAILED);
            } else try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                Files.copy(in, new File(request.getDestination().getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, (long) delivered));
        }
    }

    /** The editor's button (pack, item) with this label, once it can be tapped; null while there is none. */
    static View button(View v, String label) {
        if (v.getVisibility() != View.VISIBLE)
            return null;
        if (v instanceof ProgressButton && label.equals(v.getContentDescription()) && v.hasOnClickListeners())
            return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = button(((ViewGroup) v).getChildAt(i), label);
            if (found != null)
                return found;
        }
        return null;
    }

    /** Waits for the button, the download service at work meanwhile. */
    private View find(AppDriver d, EffectsChooserActivity editor, String label) {
        View[] b = new View[1];
        d.waitFor(label, () -> {
            downloadService();
            return (b[0] = button(editor.getWindow().getDecorView(), label)) != null;
        });
        return b[0];
    }

    private void tap(AppDriver d, EffectsChooserActivity editor, String label) {
        find(d, editor, label).performClick();
        AppDriver.idle();
    }

    private EffectStoreFragment store(AppDriver d, EffectsChooserActivity editor) {
        d.waitFor("the store", () -> editor.getSupportFragmentManager().findFragmentByTag("effectStore") != null
                && editor.getSupportFragmentManager().findFragmentByTag("effectStore").isResumed());
        return (EffectStoreFragment) editor.getSupportFragmentManager().findFragmentByTag("effectStore");
    }

    static String receipts() throws Exception {
        try (InputStream in = new URL(System.getProperty("effects.api") + "receipts").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * J40: the editor lists the packs of the effects server's manifest (a paid pack without store details stays out); a free
     * border pack is fetched from its store page, its files come down, and its frame is placed on the photo; the text pack
     * places its text in the font it brought. The developer menu stays closed on an app without the debug signature.
     */
    @Test
    public void editorListsTheServersPacksAndAFreePackDownloadsAndIsPlaced() throws Exception {
        AppDriver d = new AppDriver();
        EffectsChooserActivity editor = openEditor(d);
        find(d, editor, "Basics");
        assertFalse("a paid pack without store details", AppDriver.texts(editor.getWindow().getDecorView()).contains("Golden Hour"));

        editor.findViewById(R.id.bordersBackground).performClick();
        View frames = find(d, editor, "Beach Frames");
        assertFalse("a paid pack without store details", AppDriver.texts(editor.getWindow().getDecorView()).contains("Sunset Frames"));
        frames.performClick();
        EffectStoreFragment store = store(d, editor);
        String page = AppDriver.texts(store.getView());
        assertTrue(page, page.contains("Beach Frames") && page.contains("Frames in the colours of sea and sand."));
        store.getView().findViewById(R.id.buy).performClick();
        d.waitFor("the store closed", () -> editor.getSupportFragmentManager().findFragmentByTag("effectStore") == null);
        tap(d, editor, "Beach Frames");
        tap(d, editor, "Sea");
        assertTrue(editor.currentBorder.getTag().toString().endsWith("beach-frames/sea_frame.png.noindex"));
        assertEquals(128, editor.currentBorder.getImageBitmap().getWidth());

        editor.findViewById(R.id.textBackground).performClick();
        tap(d, editor, "Title");
        assertEquals("Beach time", editor.dragLayout.getCurrentText().getText().toString());
        assertFalse("a receipt for a free pack", receipts().contains("beach-frames"));

        Object before = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < 12; i++)
            editor.findViewById(R.id.title).performClick();
        assertSame("no developer menu", before, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** J40: a pack one of whose files failed to come down is not taken as complete. */
    @Test
    public void aPackWithAFailedDownloadStaysIncomplete() throws Exception {
        AppDriver d = new AppDriver();
        EffectsChooserActivity editor = openEditor(d);
        editor.findViewById(R.id.bordersBackground).performClick();
        find(d, editor, "Beach Frames").performClick();
        failing = "sea_frame.png.noindex";
        store(d, editor).getView().findViewById(R.id.buy).performClick();
        d.waitFor("the pack's downloads", () -> {
            downloadService();
            Pack pack = ManifestManager.getInstance().getPackById("beach-frames");
            return failing == null && pack.downloaded && !pack.isPackDownloading;
        });
        assertFalse(ManifestManager.getInstance().getPackById("beach-frames").assetsDownloaded);
    }

    /**
     * J40: a paid pack shows with its store price; without a purchase the purchase flow ends cancelled and the pack stays
     * locked; once the store reports the purchase, the pack is fetched with its receipt (which the server checks) and placed.
     */
    @Test
    public void paidPackStaysLockedUntilBoughtThenComesWithItsReceipt() throws Exception {
        IabHelper.recordTestProduct("sunset_frames", "1,49 €");
        AppDriver d = new AppDriver();
        EffectsChooserActivity editor = openEditor(d);
        editor.findViewById(R.id.bordersBackground).performClick();
        tap(d, editor, "Sunset Frames");
        EffectStoreFragment store = store(d, editor);
        TextView buy = (TextView) store.getView().findViewById(R.id.buy);
        assertEquals("1,49 €", buy.getText().toString());
        buy.performClick();
        d.run(500);
        assertNotNull("the store stays after a cancelled purchase", editor.getSupportFragmentManager().findFragmentByTag("effectStore"));
        assertFalse(ManifestManager.getInstance().getPackById("sunset-frames").downloaded);
        store.getView().findViewById(R.id.title_layout).performClick();
        d.waitFor("the store closed", () -> editor.getSupportFragmentManager().findFragmentByTag("effectStore") == null);
        assertEquals("[]", receipts());

        IabHelper.recordTestPurchase("sunset_frames");
        tap(d, editor, "Sunset Frames");
        store(d, editor).getView().findViewById(R.id.buy).performClick();
        d.waitFor("the receipt on the server", () -> {
            try {
                return receipts().contains("\"productId\":\"sunset_frames\"") && receipts().contains("\"pack\":\"sunset-frames\"");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        tap(d, editor, "Sunset Frames");
        tap(d, editor, "Sunset");
        assertEquals("1", editor.currentBorder.getTag());
    }
}
