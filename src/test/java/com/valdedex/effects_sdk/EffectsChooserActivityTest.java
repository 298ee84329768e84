package com.valdedex.effects_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dorterix.android.AppDriver;
import com.fenvebex.fragments.PublicWall;
import com.fenvebex.slider.SlidingWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * J40: the photo-effects editor as the own wall post opens it after a camera or gallery pick. Filters render only
 * through OpenGL, which Robolectric lacks. The effects server's pack list is not served here, so the user dismisses
 * the loading dialog and edits without packs: crop and drawing (texts, borders and stickers are items of packs; the
 * app's screens show no sticker tab at all).
 */
@RunWith(RobolectricTestRunner.class)
public class EffectsChooserActivityTest {

    /** The own wall post's attach button, "choose" in its dialog, and a photo handed back as a gallery picker does. */
    static void pickFromGallery(SlidingWrapper shell, PublicWall wall, File photo) {
        wall.getView().findViewById(com.fenvebex.views.R.id.imv_attachment).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(shell).getNextStartedActivityForResult().intent;
        shadowOf(shell).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    /** As pickFromGallery, "take" in the dialog: the camera hands back its small picture in the "data" extra. */
    static void takeWithCamera(SlidingWrapper shell, PublicWall wall, Bitmap picture) {
        wall.getView().findViewById(com.fenvebex.views.R.id.imv_attachment).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent capture = shadowOf(shell).getNextStartedActivityForResult().intent;
        shadowOf(shell).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", picture));
    }

    /** A finger stroke over the editor's image, through the activity's window. */
    static void stroke(Activity a, View on, float x1, float y1, float x2, float y2) {
        int[] at = new int[2];
        on.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + x1, at[1] + y1, 0));
        for (int i = 1; i <= 10; i++)
            a.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, at[0] + x1 + (x2 - x1) * i / 10, at[1] + y1 + (y2 - y1) * i / 10, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, at[0] + x2, at[1] + y2, 0));
        AppDriver.idle();
    }

    static boolean hasNewImage(PublicWall wall) {
        return wall.getView().findViewById(com.fenvebex.views.R.id.flo_imv_attachment).getBackground() instanceof BitmapDrawable;
    }

    /**
     * Refused on a device without OpenGL ES 2; cancelled, the post keeps no picture; cropped, drawn on and saved, the
     * post shows the picture the editor hands back.
     */
    @Test
    public void ownWallPostPhotoIsCroppedDrawnOnAndHandedBack() throws Exception {
        AppDriver d = new AppDriver();
        SlidingWrapper shell = d.signIn("Edda " + UUID.randomUUID().toString().substring(0, 4), "SOCIAL");
        PublicWall wall = (PublicWall) shell.getSupportFragmentManager().findFragmentById(com.fenvebex.views.R.id.content_frame);
        File photo = new File(shell.getFilesDir(), "beach.png");
        Bitmap picked = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        picked.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picked.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // A device without OpenGL ES 2: the editor does not open, the post gets no picture
        pickFromGallery(shell, wall, photo);
        AppDriver.idle();
        assertEquals(shell.getString(R.string.error_device_not_supported), ShadowToast.getTextOfLatestToast());
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            assertNull(i.getComponent());
        assertFalse(hasNewImage(wall));

        ConfigurationInfo gles2 = new ConfigurationInfo();
        gles2.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) shell.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles2);

        // Cancelled: back from the effects to the crop, back from the crop; the post keeps no picture
        Bitmap taken = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        taken.eraseColor(Color.GREEN);
        takeWithCamera(shell, wall, taken);
        CropImage crop = d.follow(CropImage.class);
        d.run(400);
        crop.findViewById(R.id.nextButton).performClick();
        EffectsChooserActivity effects = d.follow(EffectsChooserActivity.class);
        effects.onBackPressed();
        d.awaitFinish(effects);
        assertTrue(crop.findViewById(R.id.nextButton).isEnabled());
        crop.findViewById(R.id.title_layout).performClick();
        d.awaitFinish(crop);
        d.run(300);
        assertFalse(hasNewImage(wall));

        // Saved: a square crop, a stroke drawn over the photo, Next; the post shows the edited picture
        pickFromGallery(shell, wall, photo);
        crop = d.follow(CropImage.class);
        d.run(400);
        crop.findViewById(R.id.square).performClick();
        crop.findViewById(R.id.nextButton).performClick();
        effects = d.follow(EffectsChooserActivity.class);
        ShadowDialog.getLatestDialog().cancel();
        d.run(300);
        effects.findViewById(R.id.drawBackground).performClick();
        stroke(effects, effects.mImageView, 20, 100, 200, 100);
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(effects.mImageView, "paths")).size());
        int width = effects.scaledImageWidth, height = effects.scaledImageHeight;
        effects.findViewById(R.id.nextButton).performClick();
        d.awaitFinish(effects);
        d.awaitFinish(crop);
        d.waitFor("the edited picture on the post", () -> hasNewImage(wall));
        // The editor hands back its picture at the size it showed it: the square crop of the 4:3 photo
        Bitmap edited = ((BitmapDrawable) wall.getView().findViewById(com.fenvebex.views.R.id.flo_imv_attachment).getBackground()).getBitmap();
        assertEquals(width, edited.getWidth());
        assertEquals(height, edited.getHeight());
        assertEquals(1.0, (double) width / height, 0.02);
    }
}
