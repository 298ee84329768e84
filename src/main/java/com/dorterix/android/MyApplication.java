/*
 * Application class that fills the shared CommonBase settings when it is constructed. On creation
 * it sets up ACRA crash reporting with an AcraSender, runs the base setup, marks the app as
 * freshly started, creates the cache directory, and sets CurrentLocation to a "DISABLED" location
 * at 0,0. fetchFirstRun reads and clears the fresh-start flag.
 */
package com.dorterix.android;

import android.app.ActivityManager;
import android.content.pm.ApplicationInfo;
import android.location.Location;
import android.os.Build;

import com.fenvebex.common.AcraSender;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.MyApplicationBase;

import java.io.File;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "", formUri = "", mode = ReportingInteractionMode.TOAST, additionalSharedPreferences = MyApplication.PREFERENCES_NAME, resToastText = R.string.crash_acra_submit_report)
public class MyApplication extends MyApplicationBase {
    public static final String TAG = "DORTERIX";
    /**
     * Name of the persistent storage space.
     */
    public static final String PREFERENCES_NAME = "DorterixPreferences";

    /**
     * These globals are set in the constructor, before onCreate runs, so any code reading
     * CommonBase during startup sees them.
     */
    public MyApplication() {
        super();
        CommonBase.APPNAME = "L-BEACH PLANET";
        CommonBase.APPNAMESPACE = "com.dorterix.android";
        CommonBase.ACTIVITIESNAMESPACE = "com.fenvebex.activities";            
        CommonBase.PREFS_NAME = PREFERENCES_NAME;
        CommonBase.ENVIRONMENT = CommonBase.AppEnvironment.DorteRix;
        CommonBase.BLURRING = true;
        // The system property "nearox.radio", if set, replaces the default stream address, which
        // is APIPREFIX_RST plus "/radio/1".
        CommonBase.EnvironmentRadioStreamUrl = System.getProperty("nearox.radio", CommonBase.APIPREFIX_RST + "/radio/1");
        CommonBase.BasicInterestFilter = "sexual_identity";
        CommonBase.ShopLink = "http://shop.example";
    }

    /**
     * Returns true on the first call after onCreate and false on later calls, because the flag is
     * cleared as it is read.
     */
    public static boolean fetchFirstRun() {
        boolean old = CommonBase.AppRestart;
        CommonBase.AppRestart = false;
        return old;
    }

    @Override public void onCreate() {
        // ACRA and its sender are set up before super.onCreate, so a crash during the base setup
        // is reported too.
        ACRA.init(this);

        AcraSender acraSender = new AcraSender();
        ACRA.getErrorReporter().setReportSender(acraSender);

        super.onCreate();  

        CommonBase.AppRestart = true;

        File cacheLocation = getCacheDir();
        cacheLocation.mkdirs();

        CommonBase.CurrentLocation = new Location("DISABLED");
        CommonBase.CurrentLocation.setLatitude(0);
        CommonBase.CurrentLocation.setLongitude(0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            ActivityManager am = ((ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE));
            int memClass = am.getMemoryClass(); // In MB
            int cacheFileMaxSize = memClass / 8 * 1024 * 1024; // 12,5%, in Bytes
        }
    }

    /**
     * This reads the debuggable flag of the installed application at runtime; it does not use
     * BuildConfig.DEBUG.
     */
    public boolean isDebug() {
        return (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }
}
