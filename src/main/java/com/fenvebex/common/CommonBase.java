package com.fenvebex.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ViewGroup;

import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.fenvebex.controls.OfflineView;
import com.fenvebex.purchase.IabHelper;
import com.fenvebex.service.AppService;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * State and helpers shared by every screen, the service and the sync classes.
 */
public class CommonBase {

	public enum AppEnvironment {
		Nearox, MyEnergy, DorteRix
	}

	public interface OnConnectionStateChangedListener {
		void onOnline();
		void onOffline();
	}

	private static final String TAG = "CommonBase";

	// NotifyMe actions of SlidingWrapper. 3 is also the own reference constant of Events,
	// Locations and Pois, which get this value when they are created with a REFERENCE.
	public static final int ACTION_HANDLE_PARAMS = 2;
	public static final int ACTION_REFERENCE_UPDATE = 3;

	/*
	 * Configuration
	 */
	public static String APPNAME = null;
	public static String APPNAMESPACE = null;
	public static String ACTIVITIESNAMESPACE = null;
	public static String PREFS_NAME = null;
	public static AppEnvironment ENVIRONMENT = AppEnvironment.Nearox;
	// The backend address is a setting (system property nearox.api) pointing at the replacement server.
	public static String APIPREFIX_RST = System.getProperty("nearox.api", "http://localhost:8808/api");
	public static String APIPREFIX_DEV = System.getProperty("nearox.api", "http://localhost:8808/api");
	public static String APIPREFIX = APIPREFIX_RST;
	// The photo gallery pages (GalleryWebViewer) are a setting too (nearox.gallery), by default the backend's.
	public static String GALLERYPREFIX = System.getProperty("nearox.gallery", APIPREFIX_RST + "/gallery");
	public static boolean APPLOCKED = false;
	public static boolean BLURRING = false;
	// Images after the first one may be blurred.
	public static int BLURINDEX = 0;
	// Matches the 15 tiles of the image grid.
	public static int MaxImageCount = 15;
	public static String BasicInterestFilter = null;
	public static String ShopLink = null;
	public static String EnvironmentRadioStreamUrl = null;
	public static String DefaultProximityFilter = "online";
	public static String EMPTYCACHEKEY = "";
	public static String GooglePublicKey = null;

	/*
	 * State
	 */
	public static boolean AllowStoreAccess = false;
	public static boolean AppInitialised = false;
	public static boolean AppRestart = false;
	public static boolean BlockCommunityRefresh = false;
	public static boolean BlockNotify = true;
	public static boolean BlockOfflineHandling = false;
	public static boolean DebugGpsOutput = false;
	public static boolean DebugMode = false;
	public static boolean DevServer = false;
	public static boolean DisableWarmstartDetection = false;
	public static boolean FastConnectionSpeed = false;
	public static boolean InStealthMode = false;
	public static boolean IsOffline = false;
	public static boolean IsVisible = false;
	public static boolean LogError2Net = false;
	public static boolean NoGps = false;
	public static boolean PhotoeffectsInitialised = false;
	public static boolean PublicWallRecommendationAnimate = true;
	public static boolean RadioPlaying = false;
	public static boolean RadioPlayingBuffer = false;
	public static boolean WaitingForPurchaseResult = false;

	public static SharedPreferences AppSettings = null;

	public static String AppPackageName = null;
	public static String AppVersionName = null;
	public static String CachePriorityProfileIdentifier = null;
	public static String CurrentAPNKey = null;
	public static String CurrentRadioStation = null;
	public static String CurrentRadioStream = null;
	public static String CurrentSlidingFragment = null;
	public static String CurrentStationId = null;
	public static String DeviceGUID = null;
	public static String DeviceLocale = "en";
	public static String DeviceLocaleISO3 = null;
	public static String DeviceUDID = null;
	public static String ICustomer = null;
	public static String LastActivityClassName = null;
	public static String LastRadioStream = null;

	public static int AppVersionCode = 0;
	public static int CurrentPositionRanking = 0;
	public static int NewMessageCount = 0;
	public static long LastOfflineToast = 0;
	public static Date LastMessageReceived = null;
	public static Date LastReceivedMessageDate = null;

	public static File AppCacheDir = null;
	public static File DebugLogFile = null;
	public static File NewUploadImage = null;
	public static FileWriter DebugLogFileWriter = null;
	public static Context AppContext = null;

	public static Activity CurrentActivity = null;
	public static Activity SlideWrapper = null;
	public static Service ServiceInstance = null;
	public static OfflineView OfflineView = null;
	public static OnConnectionStateChangedListener ConnectionStateChangedListener = null;

	public static Location CurrentLocation = null;
	public static HashMap<String, Object> CurrentSelectedPosition = null;

	public static TelephonyManager TelefonManager = null;
	public static StreamMetaInfo CurrentRadioStreamInfo = null;
	public static HashMap<String, Object> Subscriptions = new HashMap<String, Object>();

	public static int DevicePixelWidth = 0;
	public static int DevicePixelHeight = 0;
	public static float DevicePixelDensity = 0;
	public static int ProximityColumnCount = 3;
	public static int ProximityRowHeight = 0;

	/*
	 * Managers
	 */
	public static NearoxSync CurrentSync = null;
	public static NearoxCache CurrentCache = null;
	public static NearoxSession CurrentSession = null;
	public static DbHelper DatabaseHelper = null;
	public static NearoxBannerManager BannerManager = null;
	public static PurchaseManager PurchaseManager = null;
	public static DebugManager DebugManager = null;
	public static IabHelper IABHelper = null;
	public static UiLifecycleHelper FacebookUiHelper = null;
	public static GraphUser MyFacebookProfile = null;
	public static ImageLoader ImageLoader_2 = null;
	public static DisplayImageOptions MessageImageLoaderOptions = null;
	public static DisplayImageOptions NoPreloadImageLoaderOptions = null;

	/*
	 * Data
	 */
	public static FenvebexCustomer MyProfile = null;
	// The profile lists start empty: their screens append the first page and their adapters read them at once.
	public static ProfileListObject ProximityData = new ProfileListObject();
	public static ProfileListObject VisitorData = new ProfileListObject();
	public static ProfileListObject VisitData = new ProfileListObject();
	public static ProfileListObject HighlightData = new ProfileListObject();
	public static ProfileListObject RankMeRankingData = new ProfileListObject();
	public static ProfileListObject FollowerData = new ProfileListObject();
	public static ArrayList<FenvebexMessage> PublicWallMessages = null;
	public static ArrayList<FenvebexMessage> MyWallMessages = null;
	public static ArrayList<FenvebexMessage> LocalWallMessages = null;
	public static ArrayList<FenvebexCustomer> ContactProfiles = new ArrayList<FenvebexCustomer>();
	public static ArrayList<FenvebexCustomer> ContactSearchProfiles = new ArrayList<FenvebexCustomer>();
	public static ArrayList<FenvebexCustomer> ContactBlockedProfiles = new ArrayList<FenvebexCustomer>();
	public static ArrayList Events = new ArrayList();
	public static ArrayList Locations = new ArrayList();
	public static ArrayList Conversations = new ArrayList();
	public static ArrayList Galleries = new ArrayList();
	public static ArrayList RadioStations = null;
	public static ArrayList Stamps = new ArrayList();
	// Null until loaded: NearoxSync fetches them when null.
	public static ArrayList Categories = null;
	public static ArrayList ChannelCategories = null;
	public static ArrayList VisitorProfiles = new ArrayList();
	public static HashMap<String, Object> ClientSettings = null;
	public static HashMap<String, Object> Settings_2 = null;
	public static HashMap<String, String> Statuse = null;

	private static final ThreadLocal<Boolean> _Logging = new ThreadLocal<Boolean>();
	private static final Object _LogLock = new Object();
	private static boolean _InBackground = false;
	private static int _ResumeCount = 0;
	private static Timer _OnlineWatcher = null;

	/*
	 * Logging and traces
	 */

	public static void DebugLog(String tag, String msg) {
		WriteLog(tag, msg, null);
	}

	public static void DebugLog(String tag, Throwable e) {
		WriteLog(tag, null, e);
	}

	public static void DebugLog(String tag, String msg, Throwable e) {
		WriteLog(tag, msg, e);
	}

	/**
	 * Logs to logcat. In debug mode every line also goes to the debug log file, which the crash
	 * report (AcraSender) appends. Errors go on to the server (CMD_SERVERLOG) when Log2Net is set.
	 */
	private static void WriteLog(String tag, String msg, Throwable e) {
		if (Boolean.TRUE.equals(_Logging.get()))
			return;
		_Logging.set(Boolean.TRUE);
		try {
			String logTag = tag != null ? tag : (APPNAME != null ? APPNAME : TAG);
			String text = msg != null ? msg : (e != null ? e.toString() : "null");
			if (e == null)
				Log.d(logTag, text);
			else
				Log.e(logTag, text, e);

			if (DebugMode)
				WriteDebugLogFile(logTag, text, e);

			// The logger thread posts the lines itself, so its own failures are not sent again.
			if (e != null && LogError2Net && !(Thread.currentThread() instanceof AppService.LoggerThread))
				AppService.NotifyService(AppService.CMD_SERVERLOG, logTag + ": " + text + "\n" + Log.getStackTraceString(e));
		} catch (Exception ex) {
			Log.e(TAG, "DebugLog", ex);
		} finally {
			_Logging.set(Boolean.FALSE);
		}
	}

	private static void WriteDebugLogFile(String tag, String text, Throwable e) {
		synchronized (_LogLock) {
			try {
				if (DebugLogFile == null) {
					File dir = CacheDir();
					if (dir == null)
						return;
					DebugLogFile = new File(dir, "debuglog.txt");
				}
				// AcraSender closes the writer and deletes the file after a report; it is reopened here.
				if (DebugLogFileWriter == null)
					DebugLogFileWriter = new FileWriter(DebugLogFile, true);
				DebugLogFileWriter.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + tag + ": " + text + "\n");
				if (e != null)
					DebugLogFileWriter.append(Log.getStackTraceString(e) + "\n");
				DebugLogFileWriter.flush();
			} catch (Exception ex) {
				try {
					if (DebugLogFileWriter != null)
						DebugLogFileWriter.close();
				} catch (Exception closeEx) {
					Log.e(TAG, "DebugLogFile", closeEx);
				}
				DebugLogFileWriter = null;
				Log.e(TAG, "DebugLogFile", ex);
			}
		}
	}

	/**
	 * Sends the debug log: DebugManager reports it as a silent error, and AcraSender adds the debug
	 * log file to that report and posts it.
	 */
	public static void SendDebugLogFile() {
		try {
			if (DebugManager == null)
				DebugManager = new DebugManager();
			DebugManager.AddInfo("Debug log of " + APPNAME + " " + AppVersionName + " (" + DeviceGUID + ")");
			DebugManager.SendDebugLog();
		} catch (Exception e) {
			DebugLog(TAG, e);
		}
	}

	/**
	 * Hands a trace to AppService (CMD_TRACE), which queues it in NearoxTrace. Without a running
	 * service it is queued here directly.
	 */
	public static void TraceOverService(NearoxTrace.TraceType traceType, String name, String info, boolean debugLog) {
		try {
			if (ServiceInstance != null) {
				Bundle bundle = new Bundle();
				bundle.putString("traceType", traceType.name());
				bundle.putString("traceName", name);
				bundle.putString("traceInfo", info);
				bundle.putBoolean("debugLog", debugLog);
				AppService.NotifyService(AppService.CMD_TRACE, bundle);
			} else {
				NearoxTrace.AddItem(traceType, name, info, debugLog);
			}
		} catch (Exception e) {
			DebugLog(TAG, e);
		}
	}

	public static NearoxTrace.TraceType ToTraceType(String traceType) {
		try {
			return NearoxTrace.TraceType.valueOf(traceType);
		} catch (Exception e) {
			return NearoxTrace.TraceType.UNKNOWN;
		}
	}

	/*
	 * Lifecycle and app state
	 */

	/**
	 * When the process was restarted behind a restored screen, App never ran and nothing is
	 * initialised: App is started again and the screen closed.
	 */
	public static void CheckRestart(Activity activity) {
		try {
			if (AppSettings == null) {
				DebugLog(TAG, "Restart from " + activity.getClass().getName());
				Intent intent = FirstActivityIntent(activity);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				activity.startActivity(intent);
				activity.finish();
			}
		} catch (Exception e) {
			DebugLog(TAG, e);
		}
	}

	/**
	 * A short while after a pause it checks whether the app went to the background. If so, the
	 * service pauses (CMD_PAUSE) until the next resume.
	 */
	public static void HandlePause(final Activity activity) {
		try {
			final Context ctx = activity.getApplicationContext();
			final int resumeCount = _ResumeCount;
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				public void run() {
					try {
						// Background only when no screen of the app came up since this pause.
						if (!_InBackground && resumeCount == _ResumeCount && CurrentActivity == activity && !IsAppRunningAndInFront(ctx)) {
							_InBackground = true;
							DebugLog(TAG, "App in background");
							AppService.NotifyService(AppService.CMD_PAUSE, "");
							TraceOverService(NearoxTrace.TraceType.STOP, "", "", false);
						}
					} catch (Exception e) {
						DebugLog(TAG, e);
					}
				}
			}, 2000);
		} catch (Exception e) {
			DebugLog(TAG, e);
		}
	}

	public static void HandlePause(Fragment fragment) {
		// A fragment taken off the screen does not pause the app.
		if (fragment.getActivity() != null && !fragment.isRemoving())
			HandlePause(fragment.getActivity());
	}

	/**
	 * Keeps the current activity. Back from the background it resumes the service and has App do
	 * its warm start (TODO=WARMSTART), unless a screen disabled that for a camera or gallery pick.
	 * Then the connection is checked.
	 */
	public static void HandleResume(Activity activity) {
		try {
			CurrentActivity = activity;
			LastActivityClassName = activity.getClass().getName();
			_ResumeCount++;

			boolean noWarmstart = DisableWarmstartDetection;
			DisableWarmstartDetection = false;
			if (_InBackground) {
				_InBackground = false;
				AppService.NotifyService(AppService.CMD_RESUME, "");
				if (!noWarmstart && AppSettings != null) {
					Intent intent = FirstActivityIntent(activity);
					intent.putExtra("TODO", "WARMSTART");
					activity.startActivity(intent);
				} else {
					// No warm start: the GPS timer stopped by CMD_PAUSE is started again.
					AppService.NotifyService(AppService.CMD_GPS, "");
				}
			}

			if (!IsConnected(activity))
				HandleOffline();
			else if (IsOffline)
				SetOnline();
		} catch (Exception e) {
			DebugLog(TAG, e);
		}
	}

	public static void HandleResume(Fragment fragment) {
		if (fragment.getActivity() != null)
			HandleResume(fragment.getActivity());
	}

	public static void RestartFirstActivity() {
		try {
			if (CurrentActivity != null) {
				RestartFirstActivity(CurrentActivity);
			} else if (AppContext != null) {
				Intent intent = FirstActivityIntent(AppContext);
				intent.putExtra("TODO", "REINIT");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				AppContext.startActivity(intent);
			}
		} catch (Exception e) {
			DebugLog(TAG, e);
		}
	}

	/**
	 * Clears the task and lets App initialise again (TODO=REINIT).
	 */
	public static void RestartFirstActivity(Activity activity) {
		try {
			Intent intent = FirstActivityIntent(activity);
			intent.putExtra("TODO", "REINIT");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			activity.startActivity(intent);
		} catch (Exception e) {
			DebugLog(TAG, e);
		}
	}

	private static Intent FirstActivityIntent(Context ctx) {
		String pkg = APPNAMESPACE != null ? APPNAMESPACE : ctx.getPackageName();
		return new Intent().setComponent(new ComponentName(pkg, pkg + ".App"));
	}

	/**
	 * A failed connection: the app counts as offline, the no-network view is shown on the current
	 * screen and the listener told. A watcher reports the connection back.
	 */
	public static void HandleOffline() {
		try {
			if (BlockOfflineHandling)
				return;
			IsOffline = true;

			if (ConnectionStateChangedListener != null)
				ConnectionStateChangedListener.onOffline();

			final Activity activity = CurrentActivity;
			if (activity != null && !activity.isFinishing()) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						try {
							if (OfflineView == null) {
								OfflineView = new OfflineView(activity);
								activity.addContentView(OfflineView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
							} else {
								OfflineView.Restart();
							}
						} catch (Exception e) {
							DebugLog(TAG, e);
						}
					}
				});
			}

			synchronized (_LogLock) {
				if (_OnlineWatcher == null) {
					_OnlineWatcher = new Timer();
					_OnlineWatcher.schedule(new TimerTask() {
						public void run() {
							if (IsConnected(Ctx()))
								SetOnline();
						}
					}, 5000, 5000);
				}
			}
		} catch (Exception e) {
			DebugLog(TAG, e);
		}
	}

	private static void SetOnline() {
		synchronized (_LogLock) {
			if (_OnlineWatcher != null) {
				_OnlineWatcher.cancel();
				_OnlineWatcher = null;
			}
		}
		if (IsOffline) {
			IsOffline = false;
			if (ConnectionStateChangedListener != null)
				ConnectionStateChangedListener.onOnline();
		}
	}

	private static boolean IsConnected(Context ctx) {
		try {
			ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			return info != null && info.isConnected();
		} catch (Exception e) {
			DebugLog(TAG, e);
			return true;
		}
	}

	public static boolean IsAppRunningAndInFront(Context context) {
		try {
			Context ctx = context != null ? context : Ctx();
			ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
			if (processes == null)
				return false;
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				if (process.processName.equals(ctx.getPackageName()) && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
					return true;
			}
		} catch (Exception e) {
			DebugLog(TAG, e);
		}
		return false;
	}

	/**
	 * Banners live in SlidingWrapper; they are refreshed only while it is the current screen.
	 */
	public static boolean IsBannerActivity() {
		return CurrentActivity != null && CurrentActivity == SlideWrapper && !CurrentActivity.isFinishing();
	}

	public static boolean IsTablet(Context context) {
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static void CancelAllNotifications(Context context) {
		try {
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		} catch (Exception e) {
			DebugLog(TAG, e);
		}
	}

	/**
	 * Sets up the image loader (universal-image-loader) with the default options and the two
	 * special ones. Requests to the backend carry the session and device headers.
	 */
	public static void InitImageLoader(Context context) {
		try {
			DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.resetViewBeforeLoading(true)
				.considerExifParams(true)
				.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();

			// The view keeps its current picture (e.g. the thumbnail) until the new one is there.
			NoPreloadImageLoaderOptions = new DisplayImageOptions.Builder()
				.cloneFrom(defaultOptions)
				.resetViewBeforeLoading(false)
				.build();

			// Message pictures are large: kept on disc only and faded in.
			MessageImageLoaderOptions = new DisplayImageOptions.Builder()
				.cloneFrom(defaultOptions)
				.cacheInMemory(false)
				.displayer(new FadeInBitmapDisplayer(300))
				.build();

			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.defaultDisplayImageOptions(defaultOptions)
				.imageDownloader(new BaseImageDownloader(context.getApplicationContext()) {
					@Override
					protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
						HttpURLConnection con = super.createConnection(url, extra);
						if (APIPREFIX != null && url.startsWith(APIPREFIX)) {
							con.setRequestProperty("X-Authentication-Id", CurrentSession != null && CurrentSession.SessionId() != null ? CurrentSession.SessionId() : "");
							con.setRequestProperty("X-Device-Id", DeviceGUID != null ? DeviceGUID : "");
							con.setRequestProperty("X-Device-Udid", DeviceUDID != null ? DeviceUDID : "");
						}
						return con;
					}
				})
				.build();

			ImageLoader.getInstance().init(config);
			ImageLoader_2 = ImageLoader.getInstance();
		} catch (Exception e) {
			DebugLog(TAG, e);
		}
	}

	public static String GetUniqueId(Context context) {
		try {
			String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (!isNullOrBlank(id))
				return id;
		} catch (Exception e) {
			DebugLog(TAG, e);
		}
		return DeviceGUID;
	}

	/** Free memory of the app in MB (what it may still allocate). */
	public static Long AppFreeMemory() {
		Runtime rt = Runtime.getRuntime();
		return Long.valueOf((rt.maxMemory() - (rt.totalMemory() - rt.freeMemory())) / 1048576L);
	}

	/** Maximal memory of the app in MB. */
	public static Long AppMaximalMemory() {
		return Long.valueOf(Runtime.getRuntime().maxMemory() / 1048576L);
	}

	/**
	 * Prime is answered from the subscriptions the server sent (table subscriptions).
	 */
	public static boolean HasPrime() {
		return CurrentSync != null && CurrentSync.IsSubscriptedTo(null, null, "prime");
	}

	/**
	 * Blurred profile pictures can be uncovered by Prime members.
	 */
	public static int GetUnblurCounter() {
		return HasPrime() ? Integer.MAX_VALUE : 0;
	}

	/*
	 * Display and bitmaps
	 */

	public static int DisplayPixel(int dp) {
		float density = DevicePixelDensity > 0 ? DevicePixelDensity : Resources.getSystem().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}

	/**
	 * The largest power of two that keeps both sides at least as large as requested. Options
	 * without bounds (outWidth 0) give 1.
	 */
	public static int CalculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
			int halfHeight = options.outHeight / 2;
			int halfWidth = options.outWidth / 2;
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth)
				inSampleSize *= 2;
		}
		return inSampleSize;
	}

	public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
		try {
			if (path == null)
				return null;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			options.inSampleSize = CalculateInSampleSize(options, reqWidth, reqHeight);
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeFile(path, options);
		} catch (Throwable e) {
			DebugLog(TAG, e);
		}
		return null;
	}

	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(res, resId, options);
			options.inSampleSize = CalculateInSampleSize(options, reqWidth, reqHeight);
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeResource(res, resId, options);
		} catch (Throwable e) {
			DebugLog(TAG, e);
		}
		return null;
	}

	/*
	 * Strings
	 */

	public static String md5(String s) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] hash = digest.digest(s.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash)
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (Exception e) {
			DebugLog(TAG, e);
		}
		return "";
	}

	public static boolean isNullOrBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static boolean ArrayContains(String id, String[] array) {
		if (array == null)
			return false;
		for (String s : array) {
			if (s != null && s.equals(id))
				return true;
		}
		return false;
	}

	/**
	 * The links in a text (http, https and www. addresses), www. ones with http:// in front.
	 */
	public static ArrayList PullLinks(String text) {
		ArrayList<String> links = new ArrayList<String>();
		if (text == null)
			return links;
		Matcher m = Pattern.compile("\\b((https?://|www\\.)[-A-Za-z0-9+&@#/%?=~_|!:,.;]*[-A-Za-z0-9+&@#/%=~_|])", Pattern.CASE_INSENSITIVE).matcher(text);
		while (m.find()) {
			String link = m.group(1);
			if (link.toLowerCase(Locale.US).startsWith("www."))
				link = "http://" + link;
			links.add(link);
		}
		return links;
	}

	/**
	 * The video id of a YouTube link (watch?v=, youtu.be/, embed/, v/), null for other links.
	 */
	public static String GetYoutubeVideoId(String url) {
		if (url == null)
			return null;
		Matcher m = Pattern.compile("(?:youtube\\.com/(?:watch\\?(?:.*&)?v=|embed/|v/)|youtu\\.be/)([A-Za-z0-9_-]{6,})", Pattern.CASE_INSENSITIVE).matcher(url);
		return m.find() ? m.group(1) : null;
	}

	/**
	 * A deep copy made by serialising the object.
	 */
	public static Object CloneSerializeableObject(Serializable object) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bos);
			out.writeObject(object);
			out.close();
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
			Object copy = in.readObject();
			in.close();
			return copy;
		} catch (Exception e) {
			DebugLog(TAG, e);
		}
		return null;
	}

	/*
	 * Flags ("key:value" pairs separated by commas, as in Profile) and profile texts
	 */

	public static HashMap<String, String> GetFlags(String flagstatus) {
		HashMap<String, String> flags = new HashMap<String, String>();
		if (flagstatus == null)
			return flags;
		for (String s : flagstatus.split(",")) {
			String[] attr = s.split(":");
			if (attr.length >= 2 && attr[0].length() > 0)
				flags.put(attr[0], attr[1]);
		}
		return flags;
	}

	public static String GetStringFromFlags(HashMap<String, String> flags) {
		String result = "";
		for (Map.Entry<String, String> entry : flags.entrySet()) {
			if (!result.equals(""))
				result += ",";
			result += entry.getKey() + ":" + entry.getValue();
		}
		return result;
	}

	public static boolean HasFlag(String flagstatus, String flag) {
		return GetFlags(flagstatus).containsKey(flag);
	}

	public static String GetStatusText(String statusId) {
		try {
			if (Statuse == null && CurrentSync != null)
				Statuse = CurrentSync.GetStatusDictionary();
			if (Statuse != null && statusId != null && Statuse.get(statusId) != null)
				return Statuse.get(statusId);
		} catch (Exception e) {
			DebugLog(TAG, e);
		}
		return "";
	}

	private static boolean UsMetric() {
		return AppSettings != null && AppSettings.getBoolean("settingUsMetric", false);
	}

	/**
	 * A distance in metres as text: m/km, or ft/mi with the US setting.
	 */
	public static String GetCountryDistance(String meters) {
		try {
			double m = Double.parseDouble(meters);
			if (UsMetric()) {
				double feet = m * 3.2808399;
				if (feet < 1000)
					return Math.round(feet) + " ft";
				return String.format(Locale.US, "%.1f mi", m / 1609.344);
			}
			if (m < 1000)
				return Math.round(m) + " m";
			return String.format(Locale.US, "%.1f km", m / 1000);
		} catch (Exception e) {
			DebugLog(TAG, e);
		}
		return "";
	}

	/** A height in cm as text: cm, or feet and inches with the US setting. */
	public static String GetCountryHeight(String cm) {
		try {
			if (UsMetric()) {
				int inches = GetCountryHeight(cm, true);
				return (inches / 12) + "' " + (inches % 12) + "\"";
			}
			return Math.round(Double.parseDouble(cm)) + " cm";
		} catch (Exception e) {
			DebugLog(TAG, e);
		}
		return "";
	}

	/** A height in cm as a number: in the country's unit (inches with the US setting) or in cm. */
	public static int GetCountryHeight(String cm, boolean country) {
		try {
			double value = Double.parseDouble(cm);
			return (int) Math.round(country && UsMetric() ? value / 2.54 : value);
		} catch (Exception e) {
			DebugLog(TAG, e);
		}
		return 0;
	}

	/** A weight in kg as text: kg, or lbs with the US setting. */
	public static String GetCountryWeight(String kg) {
		try {
			if (UsMetric())
				return GetCountryWeight(kg, true) + " lbs";
			return Math.round(Double.parseDouble(kg)) + " kg";
		} catch (Exception e) {
			DebugLog(TAG, e);
		}
		return "";
	}

	/** A weight in kg as a number: in the country's unit (lbs with the US setting) or in kg. */
	public static int GetCountryWeight(String kg, boolean country) {
		try {
			double value = Double.parseDouble(kg);
			return (int) Math.round(country && UsMetric() ? value / 0.45359237 : value);
		} catch (Exception e) {
			DebugLog(TAG, e);
		}
		return 0;
	}

	/** A height in the country's unit back to cm. */
	public static String GetCountryLessHeight(String height) {
		try {
			double value = Double.parseDouble(height);
			return String.valueOf(Math.round(UsMetric() ? value * 2.54 : value));
		} catch (Exception e) {
			DebugLog(TAG, e);
		}
		return "0";
	}

	/** A weight in the country's unit back to kg. */
	public static String GetCountryLessWeight(String weight) {
		try {
			double value = Double.parseDouble(weight);
			return String.valueOf(Math.round(UsMetric() ? value * 0.45359237 : value));
		} catch (Exception e) {
			DebugLog(TAG, e);
		}
		return "0";
	}

	/*
	 * Addresses of the backend's files (PROTOCOL: GET {APIPREFIX}/image/... and /attachment/...)
	 */

	/**
	 * A profile picture. When the payload ("type,position,timestamp;...") names this slot, its
	 * timestamp is added, so a new picture gets a new address.
	 */
	public static String GetProfileImageUrl(String profileId, String payloads, int index, String type) {
		String url = APIPREFIX + "/image/" + profileId + "/" + type + "/" + index;
		if (payloads != null) {
			for (String part : payloads.split(";")) {
				String[] attr = part.split(",");
				if (attr.length >= 3 && attr[0].trim().equals(type) && attr[1].trim().equals(String.valueOf(index)) && attr[2].trim().length() > 0)
					return url + "?t=" + attr[2].trim();
			}
		}
		return url;
	}

	public static String GetMessagePayloadUrl(String messageId, String publicUser, String type) {
		return APIPREFIX + "/attachment/" + messageId + "/" + type;
	}

	/*
	 * Location
	 */

	/**
	 * The position the app works with: the selected position, else the device's location
	 * ("hardware"), else the home city ("homebase"); null when none is known. Keys geo_lat,
	 * geo_lng, provider, ranking, and where known name, city, street. With resolveAddress a
	 * device location gets its city and street from the geocoder.
	 */
	public static HashMap GetLocation(boolean resolveAddress) {
		HashMap<String, String> location = new HashMap<String, String>();
		try {
			if (CurrentSelectedPosition != null && CurrentSelectedPosition.get("geo_lat") != null && CurrentSelectedPosition.get("geo_lng") != null) {
				location.put("provider", "selected");
				location.put("geo_lat", CurrentSelectedPosition.get("geo_lat").toString());
				location.put("geo_lng", CurrentSelectedPosition.get("geo_lng").toString());
				for (String key : new String[] { "name", "city", "street" }) {
					if (CurrentSelectedPosition.get(key) != null)
						location.put(key, CurrentSelectedPosition.get(key).toString());
				}
			} else if (CurrentLocation != null && !CurrentLocation.getProvider().equalsIgnoreCase("DISABLED") && !CurrentLocation.getProvider().equalsIgnoreCase("HOMEBASE")
					&& (CurrentLocation.getLatitude() != 0 || CurrentLocation.getLongitude() != 0)) {
				location.put("provider", "hardware");
				location.put("geo_lat", String.valueOf(CurrentLocation.getLatitude()));
				location.put("geo_lng", String.valueOf(CurrentLocation.getLongitude()));
				if (resolveAddress) {
					HashMap<String, String> address = Geocode(location.get("geo_lat"), location.get("geo_lng"));
					if (address != null) {
						location.put("city", address.get("city"));
						location.put("street", address.get("street"));
					}
				}
			} else if (AppSettings != null && !isNullOrBlank(AppSettings.getString("nearoxCityLat", "")) && !isNullOrBlank(AppSettings.getString("nearoxCityLng", ""))) {
				location.put("provider", "homebase");
				location.put("geo_lat", AppSettings.getString("nearoxCityLat", ""));
				location.put("geo_lng", AppSettings.getString("nearoxCityLng", ""));
				location.put("city", MyProfile != null && !isNullOrBlank(MyProfile.city) ? MyProfile.city : AppSettings.getString("nearoxCity", ""));
			} else {
				return null;
			}
			location.put("ranking", String.valueOf(CurrentPositionRanking));
		} catch (Exception e) {
			DebugLog(TAG, e);
			return null;
		}
		return location;
	}

	/** Forward geocoding of an address; null when nothing is found. */
	public static HashMap Geocode(String address) {
		try {
			if (isNullOrBlank(address))
				return null;
			List<Address> addresses = new Geocoder(Ctx(), Locale.getDefault()).getFromLocationName(address, 1);
			if (addresses != null && addresses.size() > 0)
				return AddressMap(addresses.get(0), addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
		} catch (Exception e) {
			DebugLog(TAG, e);
		}
		return null;
	}

	/** Reverse geocoding of a position; null when no address is found. */
	public static HashMap Geocode(String lat, String lng) {
		try {
			double latitude = Double.parseDouble(lat);
			double longitude = Double.parseDouble(lng);
			List<Address> addresses = new Geocoder(Ctx(), Locale.getDefault()).getFromLocation(latitude, longitude, 1);
			if (addresses != null && addresses.size() > 0)
				return AddressMap(addresses.get(0), latitude, longitude);
		} catch (Exception e) {
			DebugLog(TAG, e);
		}
		return null;
	}

	private static HashMap<String, String> AddressMap(Address a, double lat, double lng) {
		HashMap<String, String> map = new HashMap<String, String>();
		String locality = a.getLocality() != null ? a.getLocality() : (a.getSubAdminArea() != null ? a.getSubAdminArea() : "");
		String street = a.getThoroughfare() != null ? a.getThoroughfare() + (a.getSubThoroughfare() != null ? " " + a.getSubThoroughfare() : "") : "";
		String display = "";
		for (int i = 0; i <= a.getMaxAddressLineIndex(); i++)
			display += (display.length() > 0 ? ", " : "") + a.getAddressLine(i);
		if (display.length() == 0)
			display = (street.length() > 0 ? street + ", " : "") + locality;
		map.put("lat", String.valueOf(a.hasLatitude() ? a.getLatitude() : lat));
		map.put("lng", String.valueOf(a.hasLongitude() ? a.getLongitude() : lng));
		map.put("locality", locality);
		map.put("city", locality);
		map.put("street", street);
		map.put("addressLine", a.getMaxAddressLineIndex() >= 0 && a.getAddressLine(0) != null ? a.getAddressLine(0) : street);
		map.put("displayaddress", display);
		map.put("countryRegion", a.getCountryName() != null ? a.getCountryName() : "");
		map.put("countryIso", a.getCountryCode() != null ? a.getCountryCode() : "");
		return map;
	}

	/*
	 * Files
	 */

	private static Context Ctx() {
		if (AppContext != null)
			return AppContext;
		if (CurrentActivity != null)
			return CurrentActivity.getApplicationContext();
		return ServiceInstance;
	}

	private static File CacheDir() {
		if (AppCacheDir != null)
			return AppCacheDir;
		Context ctx = Ctx();
		return ctx != null ? ctx.getCacheDir() : null;
	}

	/** A new, not yet existing temp file in the cache folder. */
	public static File GetTempFile() {
		return new File(CacheDir(), "temp_" + UUID.randomUUID().toString() + ".tmp");
	}

	/** A new, not yet existing temp file with the given extension. */
	public static File GetTempFile(String extension) {
		return new File(CacheDir(), "temp_" + UUID.randomUUID().toString() + "." + extension);
	}

	/**
	 * A temp file of the given name. With create an old file of that name is removed and a new
	 * empty one made, so that it can be made writable and handed to another app.
	 */
	public static File GetTempFile(String name, boolean create) {
		File file = new File(CacheDir(), name);
		try {
			if (create) {
				if (file.exists())
					file.delete();
				file.createNewFile();
			}
		} catch (Exception e) {
			DebugLog(TAG, e);
		}
		return file;
	}

	/**
	 * A file in the app's folder on the external storage (e.g. a database backup). With create an
	 * old file of that name is replaced by a new empty one.
	 */
	public static File GetExternalFile(String name, boolean create) {
		File dir = new File(android.os.Environment.getExternalStorageDirectory(), APPNAMESPACE != null ? APPNAMESPACE : "fenvebex");
		File file = new File(dir, name);
		try {
			dir.mkdirs();
			if (create) {
				if (file.exists())
					file.delete();
				file.createNewFile();
			}
		} catch (Exception e) {
			DebugLog(TAG, e);
		}
		return file;
	}

	public static File DownloadToTempFile(String url) {
		return NearoxApi.DownloadWebDataToFile(url);
	}

	/**
	 * The file path of a picked picture. Content without a file path is copied into a temp file.
	 */
	public static String GetImagePath(Context context, Uri uri) {
		try {
			if (uri == null)
				return null;
			if ("file".equals(uri.getScheme()))
				return uri.getPath();
			Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null) {
				String path = null;
				int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				if (column >= 0 && cursor.moveToFirst())
					path = cursor.getString(column);
				cursor.close();
				if (!isNullOrBlank(path))
					return path;
			}
			if ("content".equals(uri.getScheme())) {
				File file = GetTempFile();
				SaveStream(context.getContentResolver().openInputStream(uri), file);
				return file.getAbsolutePath();
			}
			return uri.getPath();
		} catch (Exception e) {
			DebugLog(TAG, e);
		}
		return uri.getPath();
	}

	public static void CopyFile(File source, File target) {
		try {
			SaveStream(new FileInputStream(source), target);
		} catch (Exception e) {
			DebugLog(TAG, e);
		}
	}

	public static void copyFile(File source, File target) {
		CopyFile(source, target);
	}

	public static void CopyStream(InputStream in, OutputStream out) {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
			out.flush();
		} catch (Exception e) {
			DebugLog(TAG, e);
		}
	}

	/** Writes the stream into the file and closes both. */
	public static void SaveStream(InputStream in, File target) {
		OutputStream out = null;
		try {
			out = new FileOutputStream(target);
			CopyStream(in, out);
		} catch (Exception e) {
			DebugLog(TAG, e);
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (Exception e) {
				DebugLog(TAG, e);
			}
		}
	}

	public static byte[] ReadFile(File file) {
		try {
			FileInputStream in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			CopyStream(in, out);
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			DebugLog(TAG, e);
		}
		return null;
	}
}
