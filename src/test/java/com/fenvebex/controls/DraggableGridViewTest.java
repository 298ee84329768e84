/*
 * Drives a drag and drop in the own-pictures grid and checks that the server stores the new slot
 * order. It fills slots 0 to 3 on the server, deletes slot 1 in all three sizes and syncs
 * MyProfile, so the grid shows pictures 0, 2 and 3. It then plays a long press and a drag as raw
 * touch events, and polls the server until the picture from slot 3 sits in slot 0.
 */
package com.fenvebex.controls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.dorterix.android.AppDriver;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.NearoxApi;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DraggableGridViewTest {

    /**
     * The own pictures' grid: a picture held and dropped on another tile moves there, and the server
     * keeps the new order (also when a deleted picture left its slot free).
     */
    @Test
    public void droppedPictureTakesItsNewPlaceOnTheServer() {
        AppDriver d = new AppDriver();
        SlidingWrapper shell = d.signIn("FoundDragger", "SOCIAL");
        for (int slot = 0; slot < 4; slot++)
            NearoxApi.PostProfileImage("imagefull", String.valueOf(slot), picture(slot));
        // Deleting slot 1 in every size leaves a hole. The expected result below keeps that slot
        // empty while the other pictures move.
        for (String type : new String[] { "image", "imagethumb", "imagefull" })
            NearoxApi.DeleteProfileImage(type, "1");
        // The sync refreshes MyProfile, and with it the payload the grid is built from.
        CommonBase.CurrentSync.SyncProfile();

        shell.LoadContent("MyProfileImagesGrid");
        d.waitFor("the grid", () -> shell.findViewById(R.id.dgv_images) != null && ((DraggableGridView) shell.findViewById(R.id.dgv_images)).getChildCount() == 4);
        DraggableGridView grid = (DraggableGridView) shell.findViewById(R.id.dgv_images);
        // The touch points are worked out from the grid's width, so they are only taken once
        // layout has given it a width; at width 0 every point would fall at x = 0.
        d.waitFor("the grid's layout", () -> grid.getWidth() > 0);

        // the third picture (slot 3) onto the first tile
        float cell = grid.getWidth() / 3f;
        long down = SystemClock.uptimeMillis();
        // Every event uses the same down time, so the grid sees one gesture. With a grid 900 wide,
        // a cell is 300 and the press lands at (750, 150), the third tile.
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 2.5f * cell, cell / 2, 0));
        // Idling the main looper past the long-press timeout turns the press into a held tile
        // before any move arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        // The drag passes through the middle tile (x = 1.5 cells) before it reaches the first tile
        // (x = 0.5 cells).
        grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 1.5f * cell, cell / 2, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, cell / 2, cell / 2, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, cell / 2, cell / 2, 0));

        // Polls until the payload lists slot 0 first and the full image in slot 0 is picture 3,
        // which shows the server has stored the reorder.
        d.waitFor("the new order", () -> CommonBase.MyProfile.payload.startsWith("imagethumb,0,") && new String(image(0), StandardCharsets.UTF_8).equals("picture 3"));
        // The pictures that were displaced move up one slot each (0 to 2, 2 to 3), and slot 1
        // stays free.
        assertEquals("picture 0", new String(image(2), StandardCharsets.UTF_8));
        assertEquals("picture 2", new String(image(3), StandardCharsets.UTF_8));
        // The thumbnail address built from the new payload must serve picture 3's bytes.
        assertArrayEquals(picture(3), NearoxApi.DownloadWebData(CommonBase.GetProfileImageUrl(CommonBase.MyProfile.identifier, CommonBase.MyProfile.payload, 0, "imagethumb")).Data);
    }

    private static byte[] picture(int n) {
        return ("picture " + n).getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] image(int slot) {
        byte[] data = NearoxApi.DownloadProfileImage("imagefull", slot, CommonBase.MyProfile.identifier).Data;
        // An empty slot gives null Data. An empty array turns that into "", so a comparison fails
        // by message rather than with a NullPointerException.
        return data == null ? new byte[0] : data;
    }
}
