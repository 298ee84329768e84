package com.valdedex.effects_sdk;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This is the main interface class for R1SDK.
 * <p/>
 * Requires permissions <code><br/>
 * &lt;uses-permission android:name="android.permission.ACCESS_WIFI_STATE" /&gt;<br/>
 * &lt;uses-permission android:name="android.permission.WRITE_EXTERNAL_STORAGE" /&gt;<br/>
 * &lt;uses-permission android:name="android.permission.INTERNET" /&gt;<br/>
 * &lt;uses-permission android:name="android.permission.ACCESS_NETWORK_STATE" /&gt;<br/>
 * &lt;uses-permission android:name="android.permission.DOWNLOAD_WITHOUT_NOTIFICATION" /&gt;<br/>
 * </code>
 * </p>
 *
 */

public class R1PhotoEffectsSDK {

    /**
     * Tag for every log line written by this class.
     */
    static R1Logger logger = new R1Logger("R1PhotoEffectsSDK");

    public static final String R1TAB_BORDERS = "borderpacks";

    public static final String R1TAB_DRAW = "drawpacks";

    public static final String R1TAB_EFFECTS = "filterpacks";

    public static final String R1TAB_STICKERS = "stickerpacks";

    public static final String R1TAB_TEXT = "textpacks";

    /**
     * Crop modes are passed to enable(). Zero means CROP_MODE_ALL, and an unsupported device
     * resets the mode to that value.
     */
    public static final int CROP_MODE_ALL = 0;

    public static final int CROP_MODE_EXCLUSIVE_2X3 = 3000;

    public static final int CROP_MODE_EXCLUSIVE_3X2 = 4000;

    public static final int CROP_MODE_EXCLUSIVE_3X5 = 6000;

    public static final int CROP_MODE_EXCLUSIVE_5X3 = 5000;

    public static final int CROP_MODE_EXCLUSIVE_FREEFORM = 1000;

    public static final int CROP_MODE_EXCLUSIVE_SQUARE = 2000;

    protected static final String[] REQUIRED_PERMISSIONS = { "android.permission.ACCESS_WIFI_STATE",
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.DOWNLOAD_WITHOUT_NOTIFICATION" };

    private static R1PhotoEffectsSDK sInstance;

    private LayoutInflater inflater;

    // Cached result of the debug build check
    protected static Boolean _isDebugBuildCache = null;

    // Application context
    protected Context ApplicationContext;

    /**
     * Compared with Signature.hashCode() of each signing certificate in isDebugBuild().
     */
    private static final int DEBUG_SIGNATURE_HASH = 105379097;

    // App token for R1 SDK
    private String mAppToken;

    // Crop mode using for the photo
    private int mCropMode;

    // SDK init
    private volatile boolean mInit;

    // Field to check if offers are enabled
    private boolean isOfferEnabled;

    // Field to check if SDK is being used on production app
    private boolean isSdkLive;

    // Field to check if device is supported
    private boolean deviceNotSupported;

    // Billing key for acessing In-Apps
    private String mBillingLicenseKey;

    // Keep the list of track ids associated with the packs
    private ArrayList<String> trackIds;


    // Property to specify custom tabs
    private String[] customTabs;


    /**
     * Set only by setCustomTabs, and true only after a whole list has passed validation.
     */
    protected boolean hasValidCustomTabs = false;

    /**
     * private constructor for singleton style class
     *
     */
    private R1PhotoEffectsSDK() {
    }

    /**
     * Lazy singleton; synchronized so concurrent first calls still create a single instance
     * holding all SDK state.
     */
    public static synchronized R1PhotoEffectsSDK getManager() {
        if (sInstance == null) {
            sInstance = new R1PhotoEffectsSDK();
        }
        return sInstance;
    }

    protected String getAppToken() {
        return mAppToken;
    }

    protected int getCropMode() {
        return mCropMode;
    }

    protected String getBillingLicenseKey() {
        return mBillingLicenseKey;
    }

    /**
     * Needs ApplicationContext, so only works after enable() was given a non-null context.
     */
    protected void runOnMainThread(Runnable runnable) {
        Handler h = new Handler(ApplicationContext.getMainLooper());
        h.post(runnable);
    }

    /**
     * Zero crop mode is CROP_MODE_ALL.
     */
    public boolean enable(Context context, String R1Token, String LicenseKey) {
        return enable(context, R1Token, LicenseKey, 0);
    }

    /**
     * The first call that succeeds wins; later calls only warn and return true. A failed call
     * leaves mInit false, so it can be retried.
     */
    @TargetApi(5)
    public boolean enable(Context context, String R1Token, String LicenseKey, int R1CropMode) {
        // only init one time
        if (mInit) {
            logger.warn("enable() called more than once.");
            return mInit;
        } else {
            // ApplicationContext must be assigned before isDeviceSupported(), which reads its
            // resources and system services.
            ApplicationContext = context;
            mAppToken = R1Token;
            mBillingLicenseKey = LicenseKey;
            mCropMode = R1CropMode;
            trackIds = new ArrayList<String>();

            if (ApplicationContext == null) {
                logger.error("Seems like the context that is passed is null");
            } else if (!isDeviceSupported()) {
                logger.error("Device is not supported.");
                mAppToken = null;
                mBillingLicenseKey = null;
                mCropMode = CROP_MODE_ALL;
                deviceNotSupported = true;
            } else {
                // Set before registering receivers; since later calls return early, each receiver
                // is registered only once per process.
                mInit = true;
                NetworkManager.getInstance().setContext(ApplicationContext);

                PackageManager pm = ApplicationContext.getPackageManager();
                // The installer name is null for apps not installed through a store. Only a Google
                // Play install marks the SDK live.
                String installSource = pm.getInstallerPackageName(ApplicationContext.getPackageName());
                logger.info("Package manager is " + pm.getInstallerPackageName(ApplicationContext.getPackageName()));
                if (installSource != null)
                    if (installSource.equals("com.android.vending"))
                        isSdkLive = true;
                logger.info("SDK Live " + isSDKLive());
                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(ApplicationContext);
                IntentFilter intentFilter = new IntentFilter(EffectsChooserActivity.BITMAP_READY_BROADCAST);
                BroadcastReceiver bitmapBroadcastReceiver = new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // mCallback is read when the broadcast arrives, not at registration, so it
                        // picks up the callback from the latest launchPhotoEffects().
                        if (mCallback != null) {
                            Bitmap b = BitmapLruCache.getInstance().getBitmap("effected_bitmap");
                            if (b != null) {
                                PhotoEffectsListener callback = mCallback;
                                mCallback = null;
                                callback.onEffectsComplete(b);
                                // The cache is cleared only after a non-null bitmap was delivered;
                                // a missing "effected_bitmap" leaves everything in place.
                                BitmapLruCache.getInstance().clearCache();
                                System.gc();
                            }
                        } else {
                            logger.error("Filter complete without a callback. You can't get the data.  See R1SDK documentation for details");
                        }
                    }
                };
                lbm.registerReceiver(bitmapBroadcastReceiver, intentFilter);
                IntentFilter cancelIntentFilter = new IntentFilter(BITMAP_EDIT_CANCELED);
                BroadcastReceiver bitmapCancelBroadcastReceiver = new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (mCallback != null) {
                            PhotoEffectsListener callback = mCallback;
                            mCallback = null;
                            callback.onEffectsCanceled();
                            BitmapLruCache.getInstance().clearCache();
                            System.gc();
                        }
                    }
                };
                lbm.registerReceiver(bitmapCancelBroadcastReceiver, cancelIntentFilter);
                R1Net.getInstance().checkPackOffers();

            }

            // False for a null context or an unsupported device.
            return mInit;
        }

    }

    public ArrayList<String> getTrackIds() {
        return trackIds;
    }

    public void enableOffers(boolean flag) {
        isOfferEnabled = flag;
    }

    protected boolean isOfferEnabled() {
        return isOfferEnabled;
    }

    /*
     * Method to set the custom tabs. Valid tab names are R1TAB_BORDERS R1TAB_DRAW R1TAB_EFFECTS
     * R1TAB_STICKERS R1TAB_TEXT. Sample usage setCustomTabs(new String[]{R1TAB_BORDERS,R1TAB_STICKERS,R1TAB_TEXT});
     */
    public void setCustomTabs(String[] customTabs) {
        // At most five entries, one per tab constant; an empty array is rejected too. A null array
        // throws here.
        if (customTabs.length == 0 || customTabs.length > 5) {
            hasValidCustomTabs = false;
        } else {
            List<String> validCustomTabs = new ArrayList<String>();
            // Each entry must equal one of the five tab constants and appear once. The first bad
            // entry stops the scan and clears the flag, but an earlier accepted array stays in
            // customTabs.
            for (int i = 0; i < customTabs.length; i++) {
                // duplicate tabs are not allowed
                if (!validCustomTabs.contains(customTabs[i])) {
                    // Check if the values are any of the valid values
                    if (customTabs[i].equals(R1TAB_BORDERS) || customTabs[i].equals(R1TAB_DRAW) || customTabs[i].equals(R1TAB_TEXT)
                            || customTabs[i].equals(R1TAB_STICKERS) || customTabs[i].equals(R1TAB_EFFECTS)) {
                        validCustomTabs.add(customTabs[i]);
                    } else {
                        logger.error("Invalid Custom Tabs specified. Please check the R1SDK documentation");
                        hasValidCustomTabs = false;
                        return;
                    }
                } else {
                    logger.error("Invalid Custom Tabs specified. Please check the R1SDK documentation");
                    hasValidCustomTabs = false;
                    return;
                }
            }
            // Check if I didn't have any error in specifying custom tabs
            hasValidCustomTabs = true;
            // The caller's array is kept, not copied, so later changes to it show through
            // getCustomTabs().
            this.customTabs = customTabs;
        }
    }

    public String[] getCustomTabs() {
        return customTabs;
    }

    protected static final String EXTRA_ENTRY_ACTIVITY = "entryactivity";
    /**
     * Local broadcast action for a cancelled edit, handled by the receiver registered in enable().
     */
    protected static final String BITMAP_EDIT_CANCELED = "bitmapeditcanceled";

    private PhotoEffectsListener mCallback;

    /**
     * Launches the effects package.
     *
     * @param context
     *            The Calling {@link Context}
     * @param bitmap
     *            The {@link Bitmap} to send into the filter tool
     * @param cropFirst
     *            If this is true, the filter tool will launch a crop activity first before applying filters to the input image
     * @param callback
     *            The {@link PhotoEffectsListener} to call when filter is completed. You must implement this to get the filtered image.
     */
    public void launchPhotoEffects(Context context, Bitmap bitmap, boolean cropFirst, PhotoEffectsListener callback) {
        // The toast is shown, then the method still returns at the mInit check, because an
        // unsupported device never sets mInit.
        if (deviceNotSupported)
            Toast.makeText(ApplicationContext, ApplicationContext.getResources().getString(R.string.error_device_not_supported), Toast.LENGTH_LONG)
                    .show();
        if (!mInit) {
            logger.error("R1SDK not initialized.  You need to call enable first.  See documentation for more information");
            return;
        }
        if (bitmap == null) {
            logger.error("Image must not be null.");
            return;
        }
        ManifestManager.getInstance().loadAvailablePacks();

        HashMap<String, String> params = new HashMap<String, String>();

        params.put("img_width", String.valueOf(bitmap.getWidth()));
        params.put("img_height", String.valueOf(bitmap.getHeight()));
        params.put("crop_first", (cropFirst) ? "true" : "false");
        R1Net.getInstance().logevent("flow_start", params);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Must be stored before startActivity so the receivers from enable() find it. It replaces
        // any earlier callback.
        mCallback = callback; // store the callback to send back the data
        Intent i = new Intent(context, (cropFirst) ? CropImage.class : EffectsChooserActivity.class);
        i.putExtra(EXTRA_ENTRY_ACTIVITY, true);
        // Needed because the context may not be an Activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bitmap sourceBitmap = null;

        // Make sure the longer side of the image is at most 1024
        logger.info("Image height " + bitmap.getHeight() + "Width " + bitmap.getWidth());
        // Example: 3000x2000 gives width 1024, factor 0.3413 and height 682. A 1024x1024 bitmap is
        // passed through unscaled.
        if (bitmap.getHeight() > 1024 || bitmap.getWidth() > 1024) {
            float scaleFactor = 0;
            int newWidth = 0, newHeight = 0;
            // check the orientation of the bitmap
            if (bitmap.getHeight() > bitmap.getWidth()) {
                newHeight = 1024;
                scaleFactor = (float) (1024) / (float) bitmap.getHeight();
                // The cast truncates, so the shorter side may end up one pixel smaller than exact
                // scaling.
                newWidth = (int) ((scaleFactor) * bitmap.getWidth());
            } else {
                newWidth = 1024;
                scaleFactor = (float) (1024) / (float) bitmap.getWidth();
                newHeight = (int) ((scaleFactor) * bitmap.getHeight());
            }
            logger.warn("Warning: large bitmap passed to R1Effects, not memory efficient.");
            sourceBitmap = ImageUtils.createScaledBitmap(bitmap, newWidth, newHeight);

        } else {
            sourceBitmap = bitmap;
        }
        logger.info("JSS Source bitmap passed "+sourceBitmap);
        // Cached before the activity starts so it can read the image under this key.
        BitmapLruCache.getInstance().putBitmap("source_bitmap", sourceBitmap);
        try {

            // A failure here is only logged; the callback and the cached source bitmap stay set.
            context.startActivity(i);
        } catch (ActivityNotFoundException e) {
            logger.error("R1SDK activities not found in manifest.  See documentation for more information");
        }
    }

    /**
     * Gets the current {@link LayoutInflater}
     *
     * @return The current context's {@link LayoutInflater}.
     */
    public LayoutInflater getLayoutInflater() {
        return inflater;
    }

    /**
     * {@link PhotoEffectsListener}
     *
     */
    public interface PhotoEffectsListener {

        /**
         * Called when onEffectsComplete is complete
         * <p>
         */
        public void onEffectsComplete(Bitmap bitmap);

        /**
         * Called when onEffectsCanceled is canceled
         * <p>
         */
        public void onEffectsCanceled();
    }

    /**
     * Method to check if the device being used to can support R1 SDK or not. R1 SDK needs OpenGL ES 2.0 and a screen density of at least 1.
     *
     * @return True if app is running on a device that supports R1SDK. False if app is running on unsupported device.
     */
    @SuppressWarnings("deprecation")
    public boolean isDeviceSupported() {
        R1Net.getInstance().logevent("check_supported", null);
        // API level 8 and below always report unsupported.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            logger.error("SDK supports android version greater than 8");
        } else {

            // check if the density of the screen is less than 1
            if (ApplicationContext.getResources().getDisplayMetrics().density < 1)
                return false;
            else {

                ActivityManager activityManager = (ActivityManager) ApplicationContext
                        .getSystemService(Context.ACTIVITY_SERVICE);
                ConfigurationInfo configurationInfo = activityManager
                        .getDeviceConfigurationInfo();

                // reqGlEsVersion holds the major version in the upper 16 bits, so 0x20000 is
                // OpenGL ES 2.0.
                final boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;

                return supportsEs2;
            }
        }
        return false;
    }

    /**
     * Computed once, then cached. An exception while reading signatures caches false.
     */
    boolean isDebugBuild() {
        Log.d("Debug", "isDebugBuild" + _isDebugBuildCache);
        if (this._isDebugBuildCache != null) {
            return _isDebugBuildCache;
        }

        Boolean local_isDebugBuildCache = false;

        try {

            Signature[] sigs = ApplicationContext.getPackageManager().getPackageInfo(ApplicationContext.getPackageName(), PackageManager.GET_SIGNATURES).signatures;

            for (int i = 0; i < sigs.length; i++) {
                if (sigs[i].hashCode() == DEBUG_SIGNATURE_HASH) {
                    local_isDebugBuildCache = true;
                    break;
                }
            }
        } catch (Exception e) {
            logger.error("Exception to check debug build " + e.getMessage());
        }
        _isDebugBuildCache = local_isDebugBuildCache;
        return local_isDebugBuildCache;

    }

    public Bitmap getScaledBitmap(String path) {

        Bitmap sampledSrcBitmap = null;

        // Only logs; decoding still goes ahead with the given path.
        if (path == null || path.equals(""))
            logger.error("Please specify correct file path to decode bitmap");
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This bounds-only pass just fills outWidth/outHeight for calculateInSampleSize.
        ImageUtils.createBitmap(path, options);

        // Calculate inSampleSize
        options.inSampleSize = ImageUtils.calculateInSampleSize(options);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // Bitmap reuse through inBitmap exists only from API 11.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ImageUtils.addInBitmapOptions(options, BitmapLruCache.getInstance());
        }
        sampledSrcBitmap = ImageUtils.createBitmap(path, options);
        return sampledSrcBitmap;
    }

    public Bitmap getScaledBitmap(File file) {

        FileInputStream fis = null;
        Bitmap b = null;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;

        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        BitmapFactory.decodeStream(fis, null, o);
        try {
            if (fis != null)
                fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        int scale = 1;
        if (o.outHeight > 1024 || o.outWidth > 1024) {
            // Rounds to the nearest power of two of max/1024. Example: 3000 gives ratio 2.93, log2
            // 1.55, scale 4 and a 750 side. 1500 gives scale 2 (750). 1100 gives scale 1, so the
            // result may stay above 1024.
            scale = (int) Math.pow(2, (int) Math.round(Math.log(1024 / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
        }

        // Decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        b = BitmapFactory.decodeStream(fis, null, o2);
        try {
            if (fis != null)
                fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return b;
    }

    /**
     * Returned as "true"/"false" text for log messages.
     */
    protected String isSDKLive() {
        return isSdkLive ? "true" : "false";

    }

}
