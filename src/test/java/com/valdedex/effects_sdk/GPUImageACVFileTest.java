/*
 * Writes a small tone-curve file by hand and reads it back through GPUImageACVFile, checking which
 * list each curve lands in and how its values scale. A missing file must leave every list empty
 * rather than throw.
 */
package com.valdedex.effects_sdk;

import static org.junit.Assert.assertEquals;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GPUImageACVFileTest {

    /** A tone-curve file holds big-endian shorts: version, curve count, then per curve n and n (y, x) pairs. */
    @Test
    public void readsCurvesYFirstAndScalesTo01() throws Exception {
        File acv = File.createTempFile("curve", ".acv");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(acv))) {
            out.writeShort(4);
            // Two curves follow, so only the composite and red lists fill and green stays empty.
            out.writeShort(2);
            out.writeShort(2);
            out.writeShort(0); out.writeShort(0);
            // Stored y first: y 255 and x 51 become (0.2, 1.0) after dividing by 255.
            out.writeShort(255); out.writeShort(51);
            out.writeShort(1);
            // The red curve's single point, y 102 and x 204, becomes (0.8, 0.4).
            out.writeShort(102); out.writeShort(204);
        }

        GPUImageACVFile file = new GPUImageACVFile(acv.getPath(), RuntimeEnvironment.getApplication());

        assertEquals(2, file.getRgbCompositeCurvePoints().size());
        CGPoint p = file.getRgbCompositeCurvePoints().get(1);
        assertEquals(0.2, p.x, 1e-6);
        assertEquals(1.0, p.y, 1e-6);
        assertEquals(0.8, file.getRedCurvePoints().get(0).x, 1e-6);
        assertEquals(0.4, file.getRedCurvePoints().get(0).y, 1e-6);
        assertEquals(0, file.getGreenCurvePoints().size());
    }

    @Test
    public void missingFileKeepsEmptyCurves() {
        // No such path exists; the constructor must not throw, and the lists stay empty, not null.
        GPUImageACVFile file = new GPUImageACVFile("/nonexistent/curve.acv", RuntimeEnvironment.getApplication());
        assertEquals(0, file.getRgbCompositeCurvePoints().size());
        assertEquals(0, file.getBlueCurvePoints().size());
    }
}
