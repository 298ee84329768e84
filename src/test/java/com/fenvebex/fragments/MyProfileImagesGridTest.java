package com.fenvebex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.dorterix.android.AppDriver;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.NearoxApi;
import com.fenvebex.controls.DraggableGridView;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;
import com.valdedex.effects_sdk.CropImage;
import com.valdedex.effects_sdk.EffectsChooserActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Under native graphics, as the start run: pictures are decoded from files as a device does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyProfileImagesGridTest {

    /**
     * J29, J40: "my pictures" from the menu; a gallery photo goes through the photo-effects editor into the first
     * slot, where others can load it; tapping a tile and confirming deletes that picture on the server (also when an
     * earlier deletion left a slot before it free).
     */
    @Test
    public void pictureIsUploadedThroughTheEditorAndDeleted() throws Exception {
        AppDriver d = new AppDriver();
        SlidingWrapper shell = d.signIn("Pixie" + MyProfileTest.suffix(), "PROXIMITY");
        String me = CommonBase.MyProfile.identifier;
        ConfigurationInfo gles2 = new ConfigurationInfo();
        gles2.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) shell.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles2);
        MyProfileTest.menu(d, shell, R.string.springboard_profile_pictures, MyProfileImagesGrid.class);
        DraggableGridView grid = (DraggableGridView) shell.findViewById(R.id.dgv_images);
        d.waitFor("the add tile", () -> grid.getChildCount() == 1 && grid.getWidth() > 0);

        throughTheEditor(d, shell, grid, 0, 0xff2e86c1);
        d.waitFor("the uploaded picture's tile", () -> grid.getChildCount() == 2, 30000);
        assertEquals(me, grid.getChildAt(0).getTag());
        // (GL filters don't render here: the editor hands back a picture without the photo's colours)
        assertNotNull(BitmapFactory.decodeStream(new java.net.URL(AppDriver.server() + "/image/" + me + "/imagefull/0").openStream()));

        // a second picture (slot 1), the editor opened again with its packs' files; the first deleted, the tile of the second is the first one
        throughTheEditor(d, shell, grid, 1, 0xffc0392b);
        d.waitFor("the second picture's tile", () -> grid.getChildCount() == 3, 30000);
        tap(grid, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        d.waitFor("the grid with the second picture", () -> grid.getChildCount() == 2 && CommonBase.MyProfile.payload.startsWith("imagethumb,1,"));
        assertEquals(404, NearoxApi.DownloadProfileImage("imagefull", 0, me).ResponseCode);
        tap(grid, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        d.waitFor("the grid without pictures", () -> grid.getChildCount() == 1);
        assertNull(grid.getChildAt(0).getTag());
        assertFalse(CommonBase.MyProfile.payload.contains("image"));
        assertEquals(404, NearoxApi.DownloadProfileImage("imagethumb", 1, me).ResponseCode);
    }

    /** The grid's add tile at that index, "gallery", a photo of one colour, then the photo-effects editor's "next". */
    static void throughTheEditor(AppDriver d, SlidingWrapper shell, DraggableGridView grid, int index, int color) throws Exception {
        tap(grid, index);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pick = shadowOf(shell).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File photo = new File(shell.getFilesDir(), "beach" + index + ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(png(color));
        }
        shadowOf(shell).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        CropImage crop = d.follow(CropImage.class);
        crop.findViewById(com.valdedex.effects_sdk.R.id.nextButton).performClick();
        EffectsChooserActivity effects = d.follow(EffectsChooserActivity.class);
        ShadowDialog.getLatestDialog().cancel();
        AppDriver.idle();
        effects.findViewById(com.valdedex.effects_sdk.R.id.nextButton).performClick();
    }

    /** A tap on the grid's tile at that index. */
    static void tap(DraggableGridView grid, int index) {
        float cell = grid.getWidth() / 3f;
        float x = (index % 3 + 0.5f) * cell, y = (index / 3 + 0.5f) * cell;
        long down = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppDriver.idle();
    }

    /** A small photo of one colour, as PNG bytes. */
    public static byte[] png(int color) {
        Bitmap bmp = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
