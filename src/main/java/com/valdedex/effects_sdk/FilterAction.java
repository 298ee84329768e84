/*
 * Describes one step of a filter and turns it into a GPU render. apply chooses a
 * GPUFilterDefinition from the action type and the string params, loading any overlay, tone-curve
 * image or curve file from baseDir. It then hands the definition to the shared GPUFilterRunner and
 * reports through ImageFilter.Callback. Composite types build a second bitmap, either loaded or
 * filled with a solid color, and pick a blend filter by a numeric blend mode. Center, radius,
 * angle, scale and intensity live on the action, are remapped from percentage-style input by the
 * setters using adjustment bounds that some types read during apply, and are pushed into filters
 * built in the main switch. The type, base directory and params must be set before apply, and the
 * rendering flag marks a run in progress until the callback fires or an early failure returns.
 */
package com.valdedex.effects_sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Represents one action step in a set of actions
 * that make up a filter
 */
class FilterAction {
    static R1Logger logger = new R1Logger("FilterAction");

    /**
     * Holds one name per FilterActionType constant in the same order, so index i pairs with
     * ordinal i. Several spellings differ from the constant names, for example "buldge" for Bulge
     * and "clarity" for ClaritySharp, so a match by name alone would miss them.
     */
    public static final List<String> FILTER_STRINGS = Arrays.asList(
            "imageComposite",
            "colorComposite",
            "level",
            "contrast",
            "frame",
            "clean",
            "brightness",
            "applycurve",
            "imageTiledComposite",
            "greyscale",
            "colorBalanceCyanRed",
            "colorBalanceYellowBlue",
            "colorBalanceMagentaGreen",
            "sepia",
            "Toon",
            "toon2",
            "precalccurve",
            "curveFilter",
            "saturation",
            "clarity",
            "clarity2",
            "sketch",
            "buldge",
            "swirl",
            "emboss",
            "pinch",
            "stretch",
            "prewittEdgeDetection",
            "blade",
            "sharpen",
            "tiltshift"


    );

    /**
     * The type of filter to apply.
     */
    public static enum FilterActionType {
        ImageComposite, ColorComposite, Level, Contrast,
        Frame, Clean, Brightness, ApplyCurve, ImageTiledComposite,
        Greyscale, ColorBalanceCyanRed, ColorBalanceYellowBlue, ColorBalanceMagentaGreen, Sepia, Toon, Toon2, PreCalcCurve, CurveFilter,
        Saturation, ClaritySharp, ClarityUnsharp, Sketch, Bulge, Swirl, Emboss, Pinch, Stretch, PrewittEdgeDetection, blade, Sharpen, TiltShift
    }

    /**
     * String settings read by apply. Each type parses its own keys, and a numeric key that is
     * absent makes the parse throw out of apply before any callback runs.
     */
    public HashMap<String, String> parms;
    /**
     * Eight integer strings read in pairs by ApplyCurve, each scaled by 1/256 in
     * getCurveChannelParam. Fewer than eight entries make that case throw
     * IndexOutOfBoundsException.
     */
    public ArrayList<String> curveChannelParams = new ArrayList<>();
    protected FilterActionType mActionType;
    /**
     * Directory holding the files that getBitmapFromName and the CurveFilter case open by name
     * plus the ".noindex" suffix.
     */
    protected File baseDir;

    /**
     * Live settings for geometric and intensity filters. The setters store remapped values here,
     * and apply pushes them into any new filter that implements the matching interface.
     */
    private CGPoint centerPoint;
    private float radius;
    private float angle;
    private float intensity;
    private float scale;
    /**
     * These stay zero until apply runs a Bulge, Swirl, Emboss or Pinch action whose params carry
     * adjustment_min or adjustment_max. The values then persist and shape every later setter call.
     */
    private float min_adjustment;
    private float max_adjustment;
    /**
     * -1 marks unset: apply only forwards adjustment when it is zero or more.
     */
    private float adjustment;
    protected Context context;

    /**
     * Definition built by the latest apply, or null while a new one is being chosen. The setters
     * also forward values into it directly.
     */
    private GPUFilterDefinition filter;
    /**
     * True from the start of apply until the runner callback or an early failure clears it.
     */
    private boolean rendering = false;

    /**
     * Radius -1 works as an unset marker, because apply only pushes a radius of zero or more,
     * while center, angle, intensity and scale are always pushed.
     */
    public FilterAction(Context context) {
        this.context = context;
        parms = new HashMap<>();
        // setup default filter properties
        centerPoint = new CGPoint(0.5, 0.5);
        angle = 1;
        intensity = 1;
        scale = 0.5f;
        radius = -1;
        adjustment = -1;
    }

    public void setBaseDir(File dir) {
        this.baseDir = dir;
    }

    public void setType(FilterActionType active) {
        this.mActionType = active;
    }

    public FilterActionType getType() {
        return mActionType;
    }

    /**
     * Stores the point for later apply calls and, if the current filter takes a center, updates it
     * at once without remapping.
     */
    public void setCenterPoint(float x, float y) {
        centerPoint = new CGPoint(x, y);
        if (filter instanceof CenteredFilter) {
            ((CenteredFilter) filter).setCenter(x, y);
        }
    }

    /**
     * With max_adjustment 2, a radius of 0.25 becomes 0.5. While max_adjustment is still zero the
     * value passes through unchanged. The stored value is what apply later pushes.
     */
    public void setRadius(float r) {
        if(max_adjustment != 0) {
            r = r * max_adjustment;
        }
        radius = r;
        if (filter instanceof RadialFilter) {
            ((RadialFilter) filter).setRadius(r);
        }
    }

    public void setAngle(float newAngle) {
        // Input is on a percentage scale: 50 becomes 0.5 here, and with max_adjustment 3 it
        // becomes 1.5 below.
        newAngle = newAngle / 100f;

        if(max_adjustment != 0) {
            newAngle = newAngle * max_adjustment;
        }

        angle = newAngle;

        // The stored angle is always updated, but the live filter only gets it when min_adjustment
        // is zero or the value lies within [min, max]. With min 0.5 and max 3, 1.5 is forwarded
        // and 0.2 is not.
        if (filter instanceof AngleFilter) {
            // newAngle should fall within boundary. 0 is valid default.
            if (min_adjustment == 0
                    || newAngle >= min_adjustment && newAngle <= max_adjustment)
                ((AngleFilter) filter).setAngle(newAngle);
        }
    }

    public void setScale(float newScale) {
        // Maps a percentage onto [min_adjustment, max_adjustment]: with min 0.5 and max 1.5, 25
        // gives 1.0 × 0.25 + 0.5 = 0.75. While both bounds are zero, every input gives 0.
        float range = max_adjustment - min_adjustment;
        newScale = ((range) * (newScale / 100f)) + min_adjustment;
        scale = newScale;
        if (filter instanceof ScaleFilter) {
            ((ScaleFilter) filter).setScale(newScale);
        }
    }

    public void setIntensity(float newIntensity) {
        // Same linear mapping as setScale; for example, min 0 and max 2 turn 100 into 2.0.
        float range = max_adjustment - min_adjustment;
        newIntensity = ((range) * (newIntensity / 100f)) + min_adjustment;
        intensity = newIntensity;
        if (filter instanceof IntensityFilter) {
            ((IntensityFilter) filter).setIntensity(newIntensity);
        }
    }

    public boolean isRendering() {
        return rendering;
    }

    /**
     * Restores defaults and runs them through the setters, so they are remapped like user input.
     * Angle 1 goes in as 100 and comes out as max_adjustment when that is nonzero, and intensity 1
     * lands at the top of the range. Scale 0.5 goes in as 50 and lands at the midpoint, and radius
     * 0.25 is multiplied by max_adjustment, so the fields assigned here are overwritten by those
     * calls.
     */
    public void reset() {
        centerPoint = new CGPoint(0.5, 0.5);
        radius = 0.25f;
        angle = 1;
        intensity = 1;
        scale = 0.5f;
        setCenterPoint((float)centerPoint.x, (float)centerPoint.y);
        setRadius(radius);
        setAngle(angle * 100);
        setScale(scale * 100);
        setIntensity(intensity* 100);
    }

    public GPUFilterDefinition getFilter() {
        return filter;
    }

    public float getMaxAdjustment() {
        return max_adjustment;
    }

    public float getMinAdjustment() {
        return min_adjustment;
    }

    public void setAdjustment(float adjustment) {
        this.adjustment = adjustment;
    }

    /**
     * Apply the action to a bitmap
     *
     * @param bm              - the bitmap to use as source, not modified
     * @param renderSize      - the size to render at
     * @param rendererOptions - the renderer options
     * @param callback        - receives the rendered bitmap or the failure
     */
    public void apply(
            Bitmap bm, final int renderSize,
            final RendererOptions rendererOptions,
            final ImageFilter.Callback callback) {
        // A null source is reported as MISSING_BITMAP before the rendering flag is ever set true.
        if (bm == null) {
            callback.onFilterFailed(ImageFilter.ACTION_FAILURE_TYPE.MISSING_BITMAP);
            rendering = false;
            return;
        }

        final int inWidth = bm.getWidth();
        final int inHeight = bm.getHeight();
        rendering = true;
        // With filter null, setter calls made before a new definition is assigned only update the
        // stored fields.
        filter = null;

        Bitmap image2 = null;

        // Switching on a null mActionType throws NullPointerException, so setType must come before
        // apply. Cases that break continue to the shared setup below; cases that return have
        // already called the callback or handed off to imageComposite.
        switch (mActionType) {
            case Frame:
                // skip frames for small preview renders
                if (renderSize < 200) {
                    // Below 200, for example with renderSize 150, the source bitmap is handed back
                    // as the result untouched.
                    callback.onFilterDone(bm, null);
                    rendering = false;
                    return;
                }
                image2 = getBitmapFromName(parms.get("image_name"), renderSize);
                if(image2 == null) {
                    callback.onFilterFailed(ImageFilter.ACTION_FAILURE_TYPE.MISSING_BITMAP);
                    rendering = false;
                    return;
                }
                // The frame image is blended with both alpha arguments at 1, unlike
                // imageComposite, which takes alpha from params.
                filter = new GPUImageAlphaBlendFilter(image2, 1f, 1f);
                break;
            case ImageComposite:
                // Loads the overlay bounded by renderSize. A missing or undecodable file becomes
                // MISSING_BITMAP.
                image2 = getBitmapFromName(parms.get("image_name"), renderSize);
                if(image2 == null) {
                    callback.onFilterFailed(ImageFilter.ACTION_FAILURE_TYPE.MISSING_BITMAP);
                    rendering = false;
                    return;
                }
                imageComposite(
                        bm,
                        renderSize,
                        rendererOptions,
                        callback,
                        image2);
                return; // imageComposite runs the filter itself
            case ColorComposite:
                int red = Integer.parseInt(parms.get("red"));
                int green = Integer.parseInt(parms.get("green"));
                int blue = Integer.parseInt(parms.get("blue"));
                // Channels are packed with full opacity; for example, red 255, green 0 and blue 0
                // give opaque red.
                int color = Color.argb(255, red, green, blue);
                Bitmap bitmap = null;
                try {
                    // A square renderSize × renderSize bitmap is filled with the color and used as
                    // the blend layer, so the composite path treats it like a loaded image.
                    bitmap = ImageUtils.createBitmap(renderSize, renderSize,  Bitmap.Config.ARGB_4444);
                } catch (OutOfMemoryError e) {
                    // Out of memory is logged as an event and leaves bitmap null, which the check
                    // below turns into MISSING_BITMAP.
                    HashMap<String, String> params = new HashMap<>();
                    params.put("OutOfMemory", "ColorComposite");
                    R1Net.getInstance().logevent("out_of_memory", params);
                }
                if (bitmap == null) {
                    callback.onFilterFailed(ImageFilter.ACTION_FAILURE_TYPE.MISSING_BITMAP);
                    rendering = false;
                    return;
                }
                bitmap.eraseColor(color);
                imageComposite(
                        bm,
                        renderSize,
                        rendererOptions,
                        callback,
                        bitmap);
                return; // imageComposite runs the filter itself
            case Contrast:
                float amount = Float.parseFloat(parms.get("amount"));
                filter = new GPUImageContrastFilter(amount);
                break;
            case Clean:
                filter = new CleanFilter();
                break;
            case Brightness:
                float brightAmount = Float.parseFloat(parms.get("amount"));
                filter = new BrightnessFilter(brightAmount);
                break;
            case Level:
                int black = Integer.parseInt(parms.get("black"));
                int mid = Integer.parseInt(parms.get("mid"));
                int white = Integer.parseInt(parms.get("white"));
                int channel = Integer.parseInt(parms.get("channel"));
                filter = new LevelsFilter(black, mid, white, channel);
                break;
            case Toon2:
            case Toon:
                // Toon and Toon2 share construction at the source size; only Toon2 reads threshold
                // and quantization from params.
                ToonFilter toonFilter = new ToonFilter(inWidth, inHeight);

                if (mActionType == FilterActionType.Toon2) {
                    float threshold = Float.parseFloat(parms.get("threshold"));
                    float quantLevel = Float.parseFloat(parms.get("quantization"));
                    toonFilter.setThreshold(threshold);
                    toonFilter.setQuantization(quantLevel);
                }

                filter = toonFilter;
                break;

            case ColorBalanceCyanRed:
                int cbCyanRedPos = Integer.parseInt(parms.get("amount"));
                // Each balance type passes its own axis code with the parsed amount as the
                // position: 1 for cyan-red, 2 for magenta-green and 3 for yellow-blue.
                filter = new ColorBalanceFilter(1, cbCyanRedPos);
                break;
            case ColorBalanceMagentaGreen:
                int cbMagGreenPos = Integer.parseInt(parms.get("amount"));
                filter = new ColorBalanceFilter(2, cbMagGreenPos);
                break;
            case ColorBalanceYellowBlue:
                int cbYellowBluePos = Integer.parseInt(parms.get("amount"));
                filter = new ColorBalanceFilter(3, cbYellowBluePos);
                break;
            case PreCalcCurve:
                String pCfilename = parms.get("filename");
                // The tone curve is itself an image file under baseDir, loaded at renderSize.
                Bitmap pCtoneCurveBitmap = getBitmapFromName(pCfilename, renderSize);
                if (pCtoneCurveBitmap == null) {
                    callback.onFilterFailed(ImageFilter.ACTION_FAILURE_TYPE.MISSING_BITMAP);
                    rendering = false;
                    return;
                }
                filter = new PreCalculatedCurveFilter(pCtoneCurveBitmap);
                break;
            case ApplyCurve:
                int applyCurveChannel = Integer.parseInt(parms.get("CurveChannel"));
                // Four control points, each built from two consecutive entries; for example,
                // entries "0", "0", "128", "128" give (0, 0) and (0.5, 0.5).
                CGPoint curve1 = new CGPoint(getCurveChannelParam(0), getCurveChannelParam(1));
                CGPoint curve2 = new CGPoint(getCurveChannelParam(2), getCurveChannelParam(3));
                CGPoint curve3 = new CGPoint(getCurveChannelParam(4), getCurveChannelParam(5));
                CGPoint curve4 = new CGPoint(getCurveChannelParam(6), getCurveChannelParam(7));
                ArrayList<CGPoint> curve = new ArrayList<>();
                curve.add(curve1);
                curve.add(curve2);
                curve.add(curve3);
                curve.add(curve4);
                filter = new GPUImageToneCurveFilter(applyCurveChannel, curve);
                break;
            case Greyscale:
                filter = new GreyscaleFilter();
                break;
            case Sepia:
                filter = new SepiaFilter();
                break;
            case CurveFilter:
                String curveFilename = parms.get("curveFile");
                // A missing curve file ends the action with OTHER rather than MISSING_BITMAP, and
                // only the file's absolute path is passed on.
                File curveFile = new File(baseDir, curveFilename + ".noindex");
                if (!curveFile.exists()) {
                    callback.onFilterFailed(ImageFilter.ACTION_FAILURE_TYPE.OTHER);
                    rendering = false;
                    return;
                }

                filter = new GPUImageToneCurveFilter(curveFile.getAbsolutePath(), context);
                break;

            case Saturation:
                float saturationAmount = Float.parseFloat(parms.get("amount"));
                filter = new SaturationFilter(saturationAmount);
                break;

            case ClaritySharp:
                float saturation = Float.parseFloat(parms.get("saturation"));
                float sharpness = Float.parseFloat(parms.get("sharpness"));
                filter = new ClarityFilter(saturation, sharpness);
                break;
            case ClarityUnsharp:
                float intensity = Float.parseFloat(parms.get("intensity"));
                float unsharpSaturation = Float.parseFloat(parms.get("saturation"));
                float blurSize = Float.parseFloat(parms.get("blurSize"));
                // Unlike ClaritySharp, this variant needs the source size and sets intensity,
                // saturation and blur size after construction.
                ClarityUnsharpFilter claritySharpenFilter = new ClarityUnsharpFilter(inWidth, inHeight);
                claritySharpenFilter.setIntensity(intensity);
                claritySharpenFilter.setSaturation(unsharpSaturation);
                claritySharpenFilter.setBlurSize(blurSize);
                filter = claritySharpenFilter;
                break;
            case Sharpen:
                float sharpenIntensity = Float.parseFloat(parms.get("sharpness"));
                filter = new GPUImageSharpenFilter(sharpenIntensity);
                break;
            case Sketch:
                filter = new GPUImageSketchFilter(inWidth, inHeight);
                break;
            case Bulge:

                // If this filter also implements CenteredFilter, RadialFilter or ScaleFilter, the
                // stored fields pushed after the switch replace the values set from params here.
                filter = new GPUImageBulgeFilter();
                // The keys are optional: an absent centerX, radius or scale keeps the filter's own
                // value. centerY is read only when centerX exists, and must then be present.
                String centerX = parms.get("centerX");
                if (centerX != null) {
                    float cx = Float.parseFloat(centerX);
                    float cy = Float.parseFloat(parms.get("centerY"));
                    ((GPUImageBulgeFilter) filter).setCenter(cx, cy);
                }

                String bpower = parms.get("radius");
                if (bpower != null) {
                    float power = Float.parseFloat(bpower);
                    ((GPUImageBulgeFilter) filter).setRadius(power);
                }

                bpower = parms.get("scale");
                if (bpower != null) {
                    float power = Float.parseFloat(bpower);
                    ((GPUImageBulgeFilter) filter).setScale(power);
                }

                // The bounds are kept on the action so that later setRadius, setAngle, setScale
                // and setIntensity calls remap against them. Values already stored are not
                // recomputed.
                String amin = parms.get("adjustment_min");
                if(amin != null) {
                    min_adjustment = Float.parseFloat(amin);
                }

                String amax = parms.get("adjustment_max");
                if(amax != null) {
                    max_adjustment = Float.parseFloat(amax);
                }
                break;

            case Swirl:

                filter = new GPUImageSwirlFilter();
                centerX = parms.get("centerX");
                if (centerX != null) {
                    float cx = Float.parseFloat(centerX);
                    float cy = Float.parseFloat(parms.get("centerY"));
                    ((GPUImageSwirlFilter) filter).setCenter(cx, cy);
                }

                bpower = parms.get("radius");
                if (bpower != null) {
                    float power = Float.parseFloat(bpower);
                    ((GPUImageSwirlFilter) filter).setRadius(power);
                }

                // Swirl reads angle where Bulge reads scale; the other optional keys follow the
                // Bulge pattern.
                bpower = parms.get("angle");
                if (bpower != null) {
                    float power = Float.parseFloat(bpower);
                    ((GPUImageSwirlFilter) filter).setAngle(power);
                }

                amin = parms.get("adjustment_min");
                if(amin != null) {
                    min_adjustment = Float.parseFloat(amin);
                }

                amax = parms.get("adjustment_max");
                if(amax != null) {
                    max_adjustment = Float.parseFloat(amax);
                }
                break;

            case Emboss:

                // Emboss is sized by renderSize in both dimensions, while the other size-aware
                // filters use the source width and height.
                filter = new GPUImageEmbossFilter(renderSize, renderSize);
                String eintensity = parms.get("intensity");
                if(eintensity != null) {
                    float intenseEmboss = Float.parseFloat(eintensity);
                    ((GPUImageEmbossFilter) filter).setIntensity(intenseEmboss);
                }


                amin = parms.get("adjustment_min");
                if(amin != null) {
                    min_adjustment = Float.parseFloat(amin);
                }

                amax = parms.get("adjustment_max");
                if(amax != null) {
                    max_adjustment = Float.parseFloat(amax);
                }
                break;
            case Pinch:
                filter = new GPUImagePinchFilter();
                centerX = parms.get("centerX");
                if (centerX != null) {
                    float cx = Float.parseFloat(centerX);
                    float cy = Float.parseFloat(parms.get("centerY"));
                    ((GPUImagePinchFilter) filter).setCenter(cx, cy);
                }

                bpower = parms.get("radius");
                if (bpower != null) {
                    float power = Float.parseFloat(bpower);
                    ((GPUImagePinchFilter) filter).setRadius(power);
                }

                bpower = parms.get("scale");
                if (bpower != null) {
                    float power = Float.parseFloat(bpower);
                    ((GPUImagePinchFilter) filter).setScale(power);
                }

                amin = parms.get("adjustment_min");
                if (amin != null) {
                    min_adjustment = Float.parseFloat(amin);
                }

                amax = parms.get("adjustment_max");
                if (amax != null) {
                    max_adjustment = Float.parseFloat(amax);
                }
                break;
            case Stretch:
                filter = new GPUImageStretchFilter();
                // Stretch reads only a center and no adjustment bounds, so min_adjustment and
                // max_adjustment keep their current values.
                centerX = parms.get("centerX");
                if (centerX != null) {
                    float cx = Float.parseFloat(centerX);
                    float cy = Float.parseFloat(parms.get("centerY"));
                    ((GPUImageStretchFilter) filter).setCenter(cx, cy);
                }
                break;

            case PrewittEdgeDetection:
                filter = new GPUImagePrewittEdgeDetectionFilter(inWidth, inHeight);
                break;

            case TiltShift:
                filter = new GPUImageTiltShiftFilter(inWidth, inHeight);
                break;
            // Types without a case, ImageTiledComposite and blade, end here with OTHER.
            default:
                callback.onFilterFailed(ImageFilter.ACTION_FAILURE_TYPE.OTHER);
                rendering = false;
                return;
        }

        // Every case that breaks has assigned a filter. Stored settings are pushed by interface:
        // center, scale, angle and intensity always, radius and adjustment only when not negative,
        // so the constructor's -1 markers leave the filter's own values in place.
        if (filter != null) {
            if (filter instanceof CenteredFilter) {
                CenteredFilter centerFilter = (CenteredFilter) filter;
                centerFilter.setCenter(centerPoint.x, centerPoint.y);
            }
            if (radius >= 0 && filter instanceof RadialFilter) {
                RadialFilter rf = (RadialFilter) filter;
                rf.setRadius(radius);
            }
            if (filter instanceof ScaleFilter) {
                ScaleFilter scaleFilter = (ScaleFilter) filter;
                scaleFilter.setScale(scale);
            }
            if (filter instanceof AngleFilter) {
                AngleFilter angleFilter = (AngleFilter) filter;
                angleFilter.setAngle(angle);
            }
            if (filter instanceof IntensityFilter) {
                IntensityFilter intensityFilter = (IntensityFilter) filter;
                intensityFilter.setIntensity(intensity);
            }
            if (adjustment >= 0 && filter instanceof AdjustableFilter) {
                AdjustableFilter af = (AdjustableFilter) filter;
                af.setAdjustment(adjustment);
            }

            // Rendering is cleared by the runner's callback, not on return from this call.
            applyGLFilter(bm, filter, renderSize, rendererOptions, callback);
        }
    }


    /**
     * Opens baseDir/<name>.noindex; for example, "border" becomes "border.noindex", and a null
     * name yields "null.noindex" by string concatenation. Returns null when the file cannot be
     * read or memory runs out, so callers must check.
     */
    private Bitmap getBitmapFromName(String imageFileName, int size) {
        Bitmap bm;
        File imageFile = new File(baseDir, imageFileName + ".noindex");
        InputStream in = null;
        BitmapFactory.Options options = new BitmapFactory.Options();

        bm = null;

        // Full 32-bit decode with no dithering and no density scaling, so pixels arrive at the
        // file's own resolution before size bounding.
        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inScaled = false;

        try {
            in = new BufferedInputStream(new FileInputStream(imageFile));
            // The same size is passed for both bounds, so width and height are constrained alike.
            bm = ImageUtils.decodeStream(in, options, size, size);
        } catch (IOException e) {
            logger.error("Error in getting bitmap: " + e.getMessage());
        } catch (OutOfMemoryError e) {
            // Out of memory is logged locally and as an event, the result is forced to null and a
            // garbage collection is requested before returning.
            logger.error("Outof memory error " + e.getMessage() + "bitmap" + bm);
            HashMap<String, String> params = new HashMap<>();
            params.put("OutOfMemory", "getBitmapFromName");
            R1Net.getInstance().logevent("out_of_memory", params);
            bm = null;
            System.gc();
        } finally {
            // Close failures are ignored so they cannot replace the decoded result.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                }
            }
        }
        return bm;
    }


    /**
     * Parses an integer entry and divides by 256: "64" gives 0.25 and "256" gives 1.0. A
     * non-integer entry throws NumberFormatException.
     */
    private float getCurveChannelParam(int index) {
        String paramValue = curveChannelParams.get(index);
        int intValue = Integer.parseInt(paramValue);
        return (float) (intValue / 256.0);
    }

    /**
     * Run the given GPUFilterDefinition against a bitmap.
     *
     * @param bm              the bitmap to render
     * @param gpufilter       the GPUFilterDefinition to run
     * @param renderSize      sizes above 256 are rendered with high priority
     * @param rendererOptions not used here
     * @param callback        callback to invoke when done
     */
    protected void applyGLFilter(
            Bitmap bm,
            final GPUFilterDefinition gpufilter,
            int renderSize,
            final RendererOptions rendererOptions,
            final ImageFilter.Callback callback) {

        // Uses the single shared runner; a renderSize of 512 requests HIGH, while 256 or less
        // stays NORMAL.
        GPUFilterRunner runner = GPUFilterRunner.getInstance();
        GPUFilterRunner.Priority requestedPriority = GPUFilterRunner.Priority.NORMAL;
        if (renderSize > 256) {
            requestedPriority=GPUFilterRunner.Priority.HIGH;
        }

        runner.run(bm, gpufilter, requestedPriority, new GPUFilterRunner.Callback() {
            @Override
            public void onRenderComplete(Bitmap bm) {
                // The definition is destroyed before reporting, on success and failure alike, so
                // each run consumes it and the next apply builds a new one.
                gpufilter.destroy();
                // The rendered bitmap here shadows the source parameter, and the second argument
                // is always null.
                callback.onFilterDone(bm, null);
                rendering = false;
            }

            @Override
            public void onFail(String message) {
                gpufilter.destroy();
                callback.onFilterFailed(ImageFilter.ACTION_FAILURE_TYPE.OTHER);
                rendering = false;

            }
        });
    }

    protected void imageComposite(
            Bitmap bm,
            int renderSize,
            final RendererOptions rendererOptions,
            final ImageFilter.Callback callback,
            Bitmap image2) {
        // Both keys are required: a missing blendmode throws NumberFormatException and a missing
        // alpha throws NullPointerException.
        int blendmode = Integer.parseInt(parms.get("blendmode"));
        float alpha = Float.parseFloat(parms.get("alpha"));
        // Codes map to blend filters by number; gaps such as 2, 5 and 6, and anything above 13,
        // reach the default and fail with OTHER.
        switch (blendmode) {
            case 0: //normal
                // Normal mode passes alpha for both mix arguments of the alpha blend, while the
                // other modes take a single strength.
                applyGLFilter(
                        bm,
                        new GPUImageAlphaBlendFilter(image2, alpha, alpha),
                        renderSize,
                        rendererOptions,
                        callback);
                break;
            case 1: //Multiply
                applyGLFilter(
                        bm,
                        new GPUImageMultiplyBlendFilter(image2, alpha),
                        renderSize,
                        rendererOptions,
                        callback);
                break;
            case 3: //Overlay
                applyGLFilter(
                        bm,
                        new GPUImageOverlayBlendFilter(image2, alpha),
                        renderSize,
                        rendererOptions,
                        callback);
                break;
            case 4: //Darken
                applyGLFilter(
                        bm,
                        new GPUImageDarkenBlendFilter(image2, alpha),
                        renderSize,
                        rendererOptions,
                        callback);
                break;
            case 7: //Color Burn
                applyGLFilter(
                        bm,
                        new GPUImageColorBurnBlendFilter(image2, alpha),
                        renderSize,
                        rendererOptions,
                        callback);
                break;
            case 8: //Soft Light
                applyGLFilter(
                        bm,
                        new GPUImageSoftLightBlendFilter(image2, alpha),
                        renderSize,
                        rendererOptions,
                        callback);
                break;
            case 9: //Hard Light
                applyGLFilter(
                        bm,
                        new GPUImageHardLightBlendFilter(image2, alpha),
                        renderSize,
                        rendererOptions,
                        callback);
                break;
            case 10: //Difference
                applyGLFilter(
                        bm,
                        new GPUImageDifferenceBlendFilter(image2, alpha),
                        renderSize,
                        rendererOptions,
                        callback);
                break;
            case 11: //Exclusion
                applyGLFilter(
                        bm,
                        new GPUImageExclusionBlendFilter(image2, alpha),
                        renderSize,
                        rendererOptions,
                        callback);
                break;
            case 12: //Hue
                applyGLFilter(
                        bm,
                        new HueBlendFilter(image2, alpha),
                        renderSize,
                        rendererOptions,
                        callback);
                break;
            case 13: //Saturation
                applyGLFilter(
                        bm,
                        new SaturationBlendFilter(image2, alpha),
                        renderSize,
                        rendererOptions,
                        callback);
                break;
            default:
                callback.onFilterFailed(ImageFilter.ACTION_FAILURE_TYPE.OTHER);
                // No runner is started on this path, so the flag is cleared here.
                rendering = false;
                break;
        }
    }

}
