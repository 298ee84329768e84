/*
 * Checks, under Robolectric and with no GL rendering, the tone-curve spline and lookup bitmap of
 * GPUImageToneCurveFilter and the way FilterAction turns string parameters into filters.
 * CapturingAction runs apply in its constructor and keeps the filter meant for GL, so the tests
 * read that filter's fields; setters called later change the same object. The last test reads the
 * callback of actions that finish or fail before any rendering.
 */
package com.valdedex.effects_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Rules the filters rest on that run without GL: the tone-curve lookup table and how a FilterAction
 * turns its action parameters into a filter.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterRulesTest {

    /**
     * Reads the arguments as x, y pairs; an odd count throws ArrayIndexOutOfBoundsException on the
     * last xy[i + 1].
     */
    private static ArrayList<CGPoint> points(double... xy) {
        ArrayList<CGPoint> list = new ArrayList<CGPoint>();
        for (int i = 0; i < xy.length; i += 2) {
            list.add(new CGPoint(xy[i], xy[i + 1]));
        }
        return list;
    }

    /** A FilterAction that keeps the filter it would hand to the GL runner. */
    private static class CapturingAction extends FilterAction {
        GPUFilterDefinition built;

        CapturingAction(String type, String... params) {
            super(RuntimeEnvironment.getApplication());
            // The type is the enum constant at the name's index in FILTER_STRINGS, so the list
            // must be in enum order; an unknown name gives index -1, and values()[-1] throws.
            setType(FilterActionType.values()[FILTER_STRINGS.indexOf(type)]);
            for (int i = 0; i < params.length; i += 2) {
                parms.put(params[i], params[i + 1]);
            }
            // Building happens here, on a 40 by 20 bitmap with no callback; the width 40 is where
            // the toon filter's texel width of 1/40 comes from.
            apply(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888), 1024, new RendererOptions(), null);
        }

        /**
         * Skips GL and calls no callback, so only the built filter is kept.
         */
        @Override
        protected void applyGLFilter(Bitmap bm, GPUFilterDefinition gpufilter, int renderSize,
                RendererOptions rendererOptions, ImageFilter.Callback callback) {
            built = gpufilter;
        }
    }

    @Test
    public void naturalSplineHasZeroCurvatureAtTheEnds() {
        GPUImageToneCurveFilter filter = new GPUImageToneCurveFilter(0, points(0, 0, 1, 1));
        // one inner knot: (2h/3) * M1 = slope change, with h = 127.5 and slopes 1.5 then 0.5
        ArrayList<Double> sd = filter.secondDerivative(points(0, 0, 127.5, 191.25, 255, 255));
        assertEquals(0.0, sd.get(0), 1e-12);
        // With h = 127.5, 2h/3 = 85 and the slope change is 0.5 - 1.5 = -1, so M1 = -1/85 =
        // -3/255.
        assertEquals(-3.0 / 255.0, sd.get(1), 1e-12);
        assertEquals(0.0, sd.get(2), 1e-12);
    }

    @Test
    public void toneCurveTableRunsThroughTheControlPoints() {
        Bitmap lut = new GPUImageToneCurveFilter(0, points(0, 0, 102, 153, 255, 255)).createToneCurveBitmap();
        assertEquals(256, lut.getWidth());
        assertEquals(Color.rgb(0, 0, 0), lut.getPixel(0, 0));
        // Input 102 (0.4 of 255) comes out as 153 (0.6), so the table passes exactly through the
        // middle control point.
        assertEquals(Color.rgb(153, 153, 153), lut.getPixel(102, 0));
        assertEquals(Color.rgb(255, 255, 255), lut.getPixel(255, 0));
        for (int x = 1; x < 256; x++) {
            assertTrue("rises at " + x, Color.red(lut.getPixel(x, 0)) >= Color.red(lut.getPixel(x - 1, 0)));
        }

        // the composite curve is added on top of each channel's own curve
        GPUImageToneCurveFilter withComposite = new GPUImageToneCurveFilter(0, points(0, 0, 255, 255));
        withComposite.rgbCompositeControlPoints.addAll(points(0, 0, 102, 153, 255, 255));
        // The channel curve is the identity, so the value at 102 is the composite's own 153.
        assertEquals(Color.rgb(153, 153, 153), withComposite.createToneCurveBitmap().getPixel(102, 0));
    }

    @Test
    public void aOneChannelCurveLeavesTheOtherChannelsAsTheyAre() {
        Bitmap lut = new GPUImageToneCurveFilter(1, points(0, 0, 102, 153, 255, 255)).createToneCurveBitmap();
        // Channel 1 moves red alone: red takes 153 while green and blue keep the input 102.
        assertEquals(Color.rgb(153, 102, 102), lut.getPixel(102, 0));
        assertEquals(Color.rgb(255, 255, 255), lut.getPixel(255, 0));
    }

    @Test
    public void actionNamesMapToTheirTypes() {
        // Equal sizes let each name's index pick one constant; indexOf compares whole strings, so
        // names must match FILTER_STRINGS exactly.
        assertEquals(FilterAction.FilterActionType.values().length, FilterAction.FILTER_STRINGS.size());
        String[] names = { "buldge", "clarity2", "prewittEdgeDetection", "colorBalanceYellowBlue", "tiltshift" };
        FilterAction.FilterActionType[] types = { FilterAction.FilterActionType.Bulge,
                FilterAction.FilterActionType.ClarityUnsharp, FilterAction.FilterActionType.PrewittEdgeDetection,
                FilterAction.FilterActionType.ColorBalanceYellowBlue, FilterAction.FilterActionType.TiltShift };
        for (int i = 0; i < names.length; i++) {
            assertSame(types[i], FilterAction.FilterActionType.values()[FilterAction.FILTER_STRINGS.indexOf(names[i])]);
        }
    }

    @Test
    public void actionParametersBuildTheFilter() {
        LevelsFilter levels = (LevelsFilter) new CapturingAction("level",
                "black", "51", "mid", "128", "white", "204", "channel", "0").built;
        // Levels values arrive on a 0 to 255 scale: 51 / 255 gives 0.2 and 204 / 255 gives 0.8.
        assertEquals(0.2f, levels.mBlack, 1e-6);
        assertEquals(0.8f, levels.mWhite, 1e-6);

        ToonFilter toon = (ToonFilter) new CapturingAction("toon2", "threshold", "0.3", "quantization", "6").built;
        assertEquals(0.3f, toon.threshold, 1e-6);
        assertEquals(6f, toon.quantization, 1e-6);
        assertEquals(1f / 40, toon.texelWidth, 1e-6);

        ClarityUnsharpFilter clarity = (ClarityUnsharpFilter) new CapturingAction("clarity2",
                "intensity", "0.7", "saturation", "0.6", "blurSize", "2").built;
        assertEquals(0.7f, clarity._intensity, 1e-6);
        // Saturation 0.6 comes out as 1.2, double the parameter, while intensity and blurSize pass
        // through unchanged.
        assertEquals(1.2f, clarity._saturation, 1e-6);
        assertEquals(2f, clarity._blurSize, 1e-6);

        ColorBalanceFilter balance = (ColorBalanceFilter) new CapturingAction("colorBalanceCyanRed", "amount", "51").built;
        // The action name, not a parameter, picks the balance axis; amount 51 is scaled to 51 /
        // 255 = 0.2.
        assertEquals(ColorBalanceFilter.CYAN_RED, balance.mFilterToUse);
        assertEquals(0.2f, balance.mAmount, 1e-6);
        assertEquals(ColorBalanceFilter.YELLOW_BLUE, ((ColorBalanceFilter) new CapturingAction("colorBalanceYellowBlue", "amount", "51").built).mFilterToUse);
    }

    @Test
    public void storedValuesOverrideParametersAndBoundsScaleTheSlider() {
        CapturingAction swirlAction = new CapturingAction("swirl", "centerX", "0.2", "centerY", "0.3",
                "radius", "0.4", "angle", "2", "adjustment_min", "0", "adjustment_max", "2");
        GPUImageSwirlFilter swirl = (GPUImageSwirlFilter) swirlAction.built;
        // centerX 0.2 and angle 2 do not reach the filter, which holds 0.5 and 1, while radius 0.4
        // passes through.
        assertEquals(0.5, swirl._center.x, 1e-6);
        assertEquals(0.4f, swirl._radius, 1e-6);
        assertEquals(1f, swirl._angle, 1e-6);

        swirlAction.setAngle(25);
        // Sliders run 0 to 100 across adjustment_min to adjustment_max: 25 gives 0 + 0.25 * (2 -
        // 0) = 0.5, seen through the swirl read earlier.
        assertEquals(0.5f, swirl._angle, 1e-6);
        swirlAction.setCenterPoint(0.1f, 0.9f);
        assertEquals(0.9, swirl._center.y, 1e-6);

        CapturingAction pinchAction = new CapturingAction("pinch", "adjustment_min", "0.2", "adjustment_max", "1.0");
        pinchAction.setScale(50);
        // 50 gives 0.2 + 0.5 * (1.0 - 0.2) = 0.6.
        assertEquals(0.6f, ((GPUImagePinchFilter) pinchAction.built)._scale, 1e-6);
    }

    @Test
    public void actionsEndEarlyWithoutRendering() {
        // The one-slot array lets the anonymous callback record a result; each assert reads what
        // the latest apply delivered before it returned.
        final Object[] outcome = new Object[1];
        ImageFilter.Callback callback = new ImageFilter.Callback() {
            @Override
            public void onFilterDone(Bitmap result, Object sender) {
                outcome[0] = result;
            }

            @Override
            public void onFilterFailed(ImageFilter.ACTION_FAILURE_TYPE action) {
                outcome[0] = action;
            }
        };
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);

        FilterAction frame = new FilterAction(RuntimeEnvironment.getApplication());
        frame.setType(FilterAction.FilterActionType.Frame);
        frame.apply(bitmap, 150, new RendererOptions(), callback);
        // A Frame action hands back the very bitmap it got, through onFilterDone.
        assertSame(bitmap, outcome[0]);

        FilterAction curve = new FilterAction(RuntimeEnvironment.getApplication());
        curve.setType(FilterAction.FilterActionType.CurveFilter);
        // This test never creates the folder, so "missing" cannot be read and the action fails
        // with OTHER.
        curve.setBaseDir(new File(RuntimeEnvironment.getApplication().getCacheDir(), "nopack"));
        curve.parms.put("curveFile", "missing");
        curve.apply(bitmap, 1024, new RendererOptions(), callback);
        assertSame(ImageFilter.ACTION_FAILURE_TYPE.OTHER, outcome[0]);

        // The same action with a null bitmap reports MISSING_BITMAP instead.
        curve.apply(null, 1024, new RendererOptions(), callback);
        assertSame(ImageFilter.ACTION_FAILURE_TYPE.MISSING_BITMAP, outcome[0]);
    }
}
