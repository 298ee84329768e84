/*
 * Launcher activity that boots the app by filling the shared static state in CommonBase and then
 * routing the user. onCreate loads settings, display metrics, the API prefix, locale, a device
 * GUID and any Facebook session. If the process already ran, it does a warm start; otherwise it
 * calls Initialise, which picks the account-deleted screen, the Welcome registration flow or
 * InitialiseWithAccount. InitialiseWithAccount opens the server session and syncs data on a
 * background thread, starts AppService and then opens the lock, startup-select or main screen
 * before finishing. Notification extras captured in onCreate stay in fields until
 * HandleStartUpAction replays them after navigation.
 */
package com.dorterix.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.fenvebex.activities.AppLock;
import com.fenvebex.activities.MotdWebViewer;
import com.fenvebex.activities.MyProfileAccountDeleted;
import com.fenvebex.activities.PinLock;
import com.fenvebex.activities.ProfileHost;
import com.fenvebex.activities.StartupSelect;
import com.fenvebex.activities.Welcome;
import com.fenvebex.common.AppEnvironmentLayouts;
import com.fenvebex.common.BaseActivity;
import com.fenvebex.common.ChatViewHolder;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.Connectivity;
import com.fenvebex.common.DbHelper;
import com.fenvebex.common.DebugManager;
import com.fenvebex.common.NearoxApi;
import com.fenvebex.common.NearoxBannerManager;
import com.fenvebex.common.NearoxCache;
import com.fenvebex.common.NearoxSession;
import com.fenvebex.common.NearoxSync;
import com.fenvebex.common.NearoxTrace;
import com.fenvebex.common.ProfileCache;
import com.fenvebex.common.ProfileListObject;
import com.fenvebex.common.FenvebexCustomer;
import com.fenvebex.service.AppService;
import com.fenvebex.slider.SlidingWrapper;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/*
 * Startpoint of NearoxAndroid
 * 
 */

public class App extends BaseActivity {

	private final static String TAG = "DORTERIX-App";
	/**
	 * Request code for the Welcome screen; onActivityResult matches it to decide whether
	 * registration finished.
	 */
	private static final int INTENT_WELCOME = 2;
	protected float ORIG_APP_W = 640;
	protected float ORIG_APP_H = 920;
	/**
	 * Progress dialog for the first-sync or upgrade-sync phase. A runnable posted to the UI thread
	 * creates it, and a later posted runnable cancels it.
	 */
	private ProgressDialog dialog = null;
	/**
	 * Set to true only at the end of the cold-start path in onCreate. onNewIntent checks it so
	 * that a plain relaunch intent runs Initialise only when the cold path has not run.
	 */
	private boolean IsInitialised = false;
	private boolean readyToNavigate = false;
	private JSONObject _NotifyObject = null;
	/**
	 * Selects the screen HandleStartUpAction opens: "PublicWall", "PublicWallComments" or
	 * "ProfileHost". Any other value, including a raw push mode string, opens a chat.
	 */
	private String _NotifyType = null;
	/**
	 * Sender id taken from the push message, or the literal "PublicWall". HandleStartUpAction acts
	 * on a c2dm action only while this is non-null, and clears it after navigating.
	 */
	private String _NotifyChatPartner = null;
	/**
	 * Message id of a commented wall post, passed on only for the "PublicWallComments" type.
	 */
	private String _NotifyMessageId = null;
	/**
	 * Value of the "action" launch extra; HandleStartUpAction handles "c2dm" and "radio" and then
	 * resets it to null.
	 */
	private String _StartUpAction = null;
	/**
	 * Value of the optional "actioninfo" extra; for the radio action it is "play", "pause" or
	 * "open".
	 */
	private String _StartUpActionInfo = null;
	/**
	 * Wake lock held while the initial sync runs, so the device does not sleep during loading.
	 */
	private PowerManager.WakeLock _Lock = null;

	/**
	 * A true argument sets the keep-screen-on window flag and acquires a new dim wake lock,
	 * storing it in _Lock. A false argument clears the flag and releases _Lock if it is still
	 * held. Errors are logged and not rethrown.
	 */
	@SuppressLint("Wakelock")
	private void WakeLock(boolean lock) {
		try {
			if (lock) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				_Lock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Nearox");
				_Lock.acquire();

			} else {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				if (_Lock != null && _Lock.isHeld())
					_Lock.release();
			}
		} catch (Exception e) {
			CommonBase.DebugLog("App", e);
		}
	}

	/**
	 * Builds the per-account state on the calling thread, then does session setup, sync and
	 * navigation on a new thread, sending each UI step through runOnUiThread. It requires
	 * CommonBase.AppSettings, which onCreate sets. It is reached from Initialise, from a Welcome
	 * OK result and from result code 111.
	 */
	public void InitialiseWithAccount() {
		try {
			// Initialise sets this flag to true while Welcome is shown; it is cleared here once an
			// account exists.
			CommonBase.BlockOfflineHandling = false;

			// Inintialise the Database Handler
			CommonBase.DatabaseHelper = new DbHelper(this);
			CommonBase.CurrentCache = new NearoxCache();
			CommonBase.CurrentSession = new NearoxSession();
			CommonBase.MyProfile = new FenvebexCustomer();
			// Identifier and nickname come from stored settings and are empty strings if they were
			// never saved.
			CommonBase.MyProfile.identifier = CommonBase.AppSettings.getString("nearoxIdentifier", "");
			CommonBase.MyProfile.nickname = CommonBase.AppSettings.getString("nearoxNickname", "");
			CommonBase.ICustomer = CommonBase.MyProfile.identifier;

			// Reset current Proximity Filter
			Editor editor = CommonBase.AppSettings.edit();
			editor.putString("ACTIVE_PROXIMITY_FILTER", "all");
			editor.remove("ACTIVE_PROXIMITY_FILTER_ONLYONLINE");
			editor.commit();

			CommonBase.InStealthMode = CommonBase.AppSettings.getBoolean("settingStealth", false);
			CommonBase.LogError2Net = CommonBase.AppSettings.getBoolean("Log2Net", false);

			// Initialise Push Service Client
			C2DMessaging.register(getApplication(), getResources().getString(R.string.gcmSender));

			// Initialise Banner Manager
			CommonBase.BannerManager = new NearoxBannerManager(this);

			// Loading of all app relevant data
			new Thread(new Runnable() {

				@Override
				public void run() {

					// Initialise Session ID
					int sessionResult = CommonBase.CurrentSession.Initialise();

					//Check MOTD
					App.this.runOnUiThread(new Runnable() {
						public void run() {
							try {
								AsyncMotdCheck mc = new AsyncMotdCheck();
								mc.execute();

								// Keep the screen on
								WakeLock(true);
							} catch (Exception ex) {
								CommonBase.DebugLog("App", ex);
							}
						}
					});

					// For a deactivated account, the wake lock is released and a dialog is shown.
					// Its OK button calls Initialise, which re-reads settings and routes again.
					// Nothing else on this path navigates, and BlockNotify is left unchanged.
					if (sessionResult == 423) {
						// Account deactivated
						App.this.runOnUiThread(new Runnable() {
							public void run() {
								// Release the screen
								WakeLock(false);
								// Account deactivated info
								AlertDialog.Builder dlgAlert = new AlertDialog.Builder(App.this);
								dlgAlert.setMessage(App.this.getResources().getString(R.string.account_deactivated_text));
								dlgAlert.setTitle(App.this.getResources().getString(R.string.account_deactivated));
								dlgAlert.setPositiveButton(App.this.getResources().getString(R.string.ok),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												Initialise();
											}
										});
								dlgAlert.setCancelable(true);
								dlgAlert.create().show();
							}
						});
					} else {
						// Save my SessionId in Settings
						Editor sessionEditor = CommonBase.AppSettings.edit();
						// The session id and device id are saved so later code can read them from
						// settings.
						sessionEditor.putString("nearoxSession", CommonBase.CurrentSession.SessionId());
						sessionEditor.putString("nearoxUdid", CommonBase.TelefonManager.getDeviceId());
						sessionEditor.commit();

						// Initialise Cache and Sync
						CommonBase.CurrentSync = new NearoxSync(App.this);

						// check if this is the first sync since installation
						boolean firstSync = CommonBase.AppSettings.getBoolean("nearoxFirstSync", true);
						if (firstSync) {
							App.this.runOnUiThread(new Runnable() {
								public void run() {
									// The dialog is posted to the UI thread, and this worker
									// thread continues straight into the sync without waiting for
									// it to appear.
									dialog = ProgressDialog.show(App.this,
											getResources().getString(R.string.register_migration_headline),
											getResources().getString(R.string.register_migration_description), true);
								}
							});
							// The first argument is true here and on upgrades, and false on a
							// normal start.
							CommonBase.CurrentSync.Sync(true, false);
							// Stamps are read from the cache only after the full sync has filled
							// it.
							CommonBase.Stamps = CommonBase.CurrentCache.GetStamps();
							CommonBase.CurrentSync.GetCategories();
							CommonBase.CurrentSync.GetCategories();
							CommonBase.CurrentCache.LoadUnblurImages();

							// save first sync has completed
							Editor editorFirstSync = CommonBase.AppSettings.edit();
							editorFirstSync.putBoolean("nearoxFirstSync", false);
							editorFirstSync.commit();

							App.this.runOnUiThread(new Runnable() {
								public void run() {
									// Release the screen
									WakeLock(false);
									dialog.cancel();
								}
							});

						}
						// otherwise check whether the app was upgraded since
						// the version stored in our settings
						else {
							// A forced sync happens only when a stored version exists and parses
							// to a lower number. For example, a stored "41" with AppVersionCode 42
							// writes "42" and forces the sync. If the key is absent, this branch
							// writes nothing and forceSync stays false.
							boolean forceSync = false;
							String nearoxCurrentVersion = null;
							// do we already have a version code to compare?
							if (CommonBase.AppSettings.contains("currentVersion")) {
								nearoxCurrentVersion = CommonBase.AppSettings.getString("currentVersion", null);
								if (Integer.parseInt(nearoxCurrentVersion) < CommonBase.AppVersionCode) {
									// update to the latest version code
									Editor versionEditor = CommonBase.AppSettings.edit();
									versionEditor.putString("currentVersion", String.valueOf(CommonBase.AppVersionCode));
									versionEditor.commit();
									forceSync = true;
								}
							}

							if (forceSync) {
								// sync the interests
								CommonBase.CurrentSync.SyncInterests();
								// also re-sync the profile categories
								CommonBase.CurrentSync.GetCategories();

								// make sure that we load the latest images after
								// an upgrade
								CommonBase.ImageLoader_2.clearDiscCache();
								CommonBase.DebugLog(TAG, "Upgrading App from " + nearoxCurrentVersion + " to " + String.valueOf(CommonBase.AppVersionCode));

								App.this.runOnUiThread(new Runnable() {
									public void run() {

										dialog = ProgressDialog.show(App.this,
												getResources().getString(R.string.register_migration_headline),
												getResources().getString(R.string.register_migration_description), true);
									}
								});

								CommonBase.CurrentSync.Sync(true, false);
							} else {
								CommonBase.CurrentSync.Sync(false, false);
							}

							// Runs on both the upgrade and normal paths: releases the wake lock
							// and cancels the dialog when one was created.
							App.this.runOnUiThread(new Runnable() {
								public void run() {
									// Release the screen
									WakeLock(false);
									// clear the blocking register dialog
									if (dialog != null) {
										dialog.cancel();
									}
								}
							});
						}

						// Resetting the filter
						CommonBase.CurrentSync.ResetFilter();

						// Init Facebook
						new Session(App.this.getApplicationContext());

						// Start Intent Service
						new Thread(new Runnable() {
							public void run() {
								Intent intentService = new Intent(App.this, AppService.class);
								App.this.startService(intentService);
								AppService.NotifyService(AppService.CMD_GPS, "");
								if (CommonBase.AppSettings.getBoolean("waitingForActivation", false)) {
									AppService.NotifyService(AppService.CMD_ACTIVATIONLISTEN, "");
								}
							}
						}).start();

						// When offline, AppInitialised stays false; otherwise it becomes true.
						if (CommonBase.IsOffline) {
							CommonBase.DebugLog("App", "App is offline at initialising!");
							CommonBase.AppInitialised = false;
						} else {
							CommonBase.AppInitialised = true;
						}

						// send the cold start trace
						CommonBase.TraceOverService(NearoxTrace.TraceType.START, "COLD", "", false);

						// App should be locked at each start
						if (CommonBase.APPLOCKED) {
							App.this.runOnUiThread(new Runnable() {
								public void run() {
									Intent intent = new Intent(App.this, AppLock.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
									App.this.startActivity(intent);
									App.this.finish();
								}
							});
						} else {
							App.this.runOnUiThread(new Runnable() {
								public void run() {
									// Start MainView
									if (CommonBase.AppSettings.getString("nearoxStartMode", "NOT_SET").equals("NOT_SET")) {
										Intent intent = new Intent(App.this, StartupSelect.class);
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
										App.this.startActivity(intent);
									} else {
										Intent intent = new Intent(App.this, SlidingWrapper.class);
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
										App.this.startActivity(intent);
									}

									// App should be locked by Pin after each
									// start
									if (CommonBase.AppSettings.getBoolean("settingPinProtection", false) && CommonBase.AppSettings.getString("LOCKPIN", "").length() == 4) {
										Intent intent = new Intent(App.this, PinLock.class);
										intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
										App.this.startActivity(intent);
									}
									// The push or radio action runs after the main screen has been
									// launched. App then finishes so it leaves the back stack.
									HandleStartUpAction();
									App.this.finish();
								}
							});
						}

						CommonBase.BlockNotify = false;
					}
				}
			}).start();
		} catch (Exception ex) {
			CommonBase.DebugLog(TAG, "InitialiseWithAccount", ex);
		}
	}

	/**
	 * Routes on stored flags. A deleted account wins over everything else. When offline and not
	 * deleted, nothing is launched. With neither a confirmed account nor demo mode, Welcome opens
	 * for a result; otherwise the app continues straight to InitialiseWithAccount.
	 */
	private void Initialise() {
		try {
			CommonBase.DebugLog(TAG, "Starting NearoxAndroid Application...");

			try {
				boolean AccountConfirmed = CommonBase.AppSettings.getBoolean("nearoxAccountConfirmed", false);
				boolean DemoMode = CommonBase.AppSettings.getBoolean("nearoxDemoMode", false);
				CommonBase.AppSettings.getBoolean("accountDeleted", false);

				if (CommonBase.AppSettings.getBoolean("accountDeleted", false)) {
					Intent intent = new Intent(this, MyProfileAccountDeleted.class);
					startActivity(intent);
				} else if (!CommonBase.IsOffline) {
					if (!AccountConfirmed && !DemoMode) {
						// No account was found.
						// That means the Welcome-Screen should be shown

						CommonBase.BlockOfflineHandling = true;

						CommonBase.NewUploadImage = null;
						CommonBase.DebugLog("App", "No Account found, start Welcome.class");
						Intent intent = new Intent(this, Welcome.class);
						// The outcome arrives in onActivityResult under INTENT_WELCOME.
						startActivityForResult(intent, INTENT_WELCOME);
					} else {
						// the account is confirmed or in demo mode, just
						// continue to initialise the app without any user
						// interaction
						InitialiseWithAccount();
					}

				}
			} catch (Exception e) {
				CommonBase.DebugLog(TAG, "Initialise-1", e);
			}

		} catch (Exception e) {
			CommonBase.DebugLog(TAG, "Initialise", e);
		}
	}

	/**
	 * Replays the action stored from the launch intent once, then clears _StartUpAction and
	 * _StartUpActionInfo whatever their value. Callers run it on the UI thread after navigation,
	 * so each runOnUiThread below executes immediately.
	 */
	private void HandleStartUpAction() {

		try {
			if (_StartUpAction != null) {
				if (_StartUpAction.equals("c2dm")) {
					if (_NotifyChatPartner != null) {
						CommonBase.DebugLog("App", "Push open Chat of :" + _NotifyChatPartner);
						try {
							// Example: a push with mode "showComment" sets the type to
							// "PublicWallComments" and fills the message id and sender id. That
							// opens the sliding view with CONTROL "PublicWallComments" and both
							// ids as extras.
							if (_NotifyType != null && _NotifyType.equals("PublicWall")) {
								Intent wvIntent = new Intent(this, SlidingWrapper.class);
								wvIntent.putExtra("CONTROL", "PublicWall");
								wvIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								startActivity(wvIntent);
							} else if (_NotifyType != null && _NotifyType.equals("PublicWallComments")) {
								Intent wvIntent = new Intent(this, SlidingWrapper.class);
								wvIntent.putExtra("CONTROL", "PublicWallComments");
								wvIntent.putExtra("messageId", _NotifyMessageId);
								wvIntent.putExtra("originalSenderId", _NotifyChatPartner);
								wvIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								startActivity(wvIntent);
							} else if (_NotifyType != null && _NotifyType.equals("ProfileHost")) {
								Intent wvIntent = new Intent(this, ProfileHost.class);
								wvIntent.putExtra("REFERENCE", "PublicWall");
								wvIntent.putExtra("profileId", _NotifyChatPartner);
								wvIntent.putExtra("profileNick", "");
								wvIntent.putExtra("profilePayloads", "");
								wvIntent.putExtra("position", "0");
								wvIntent.putExtra("source", "none");
								wvIntent.putExtra("DONTBLOCKCOMMUNITYREFRESH", "Y");
								// The profile is looked up in the cache and attached only when
								// found, so ProfileHost otherwise receives just the id.
								FenvebexCustomer prof = ProfileCache.GetProfile(_NotifyChatPartner, true, false);
								if (prof != null) {
									wvIntent.putExtra("FenvebexCustomer", prof);
								}
								startActivity(wvIntent);
							} else {
								Intent wvIntent = new Intent(this, SlidingWrapper.class);
								wvIntent.putExtra("CONTROL", "Chat");
								wvIntent.putExtra("REFERENCE", "C2DM");
								wvIntent.putExtra("profileId", _NotifyChatPartner);
								wvIntent.putExtra("profileNick", "");
								wvIntent.putExtra("DONTBLOCKCOMMUNITYREFRESH", "Y");
								wvIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								startActivity(wvIntent);
							}
							// Clearing the partner stops a later call from opening the same screen
							// again.
							_NotifyChatPartner = null;
						} catch (Exception ex) {
							CommonBase.DebugLog("App", ex);
						}
					}
				} else if (_StartUpAction.equals("radio")) {
					// "play" restarts the last stream when one is known, "pause" stops the radio
					// and marks it not playing, and "open" changes nothing. All three then show
					// the radio screen.
					if (_StartUpActionInfo != null && _StartUpActionInfo.equals("play")) {
						if (CommonBase.LastRadioStream != null)
							AppService.NotifyService(AppService.CMD_RADIO_START, CommonBase.LastRadioStream);

						this.runOnUiThread(new Runnable() {
							public void run() {
								try {
									Intent wvIntent = new Intent(App.this, SlidingWrapper.class);
									wvIntent.putExtra("CONTROL", "Radio");
									wvIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
									startActivity(wvIntent);
								} catch (Exception ex) {
									CommonBase.DebugLog("App", ex);
								}
							}
						});
					} else if (_StartUpActionInfo != null && _StartUpActionInfo.equals("pause")) {
						AppService.NotifyService(AppService.CMD_RADIO_STOP, "");
						CommonBase.RadioPlaying = false;

						this.runOnUiThread(new Runnable() {
							public void run() {
								try {
									Intent wvIntent = new Intent(App.this, SlidingWrapper.class);
									wvIntent.putExtra("CONTROL", "Radio");
									wvIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
									startActivity(wvIntent);
								} catch (Exception ex) {
									CommonBase.DebugLog("App", ex);
								}
							}
						});
					} else if (_StartUpActionInfo != null && _StartUpActionInfo.equals("open")) {
						this.runOnUiThread(new Runnable() {
							public void run() {
								try {
									Intent wvIntent = new Intent(App.this, SlidingWrapper.class);
									wvIntent.putExtra("CONTROL", "Radio");
									wvIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
									startActivity(wvIntent);
								} catch (Exception ex) {
									CommonBase.DebugLog("App", ex);
								}
							}
						});
					}

				}
				_StartUpAction = null;
				_StartUpActionInfo = null;
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Runs when the process is already alive with settings loaded. It refreshes transient state,
	 * tells the service about the warm start and expires stale proximity data. It then routes to
	 * the deleted-account screen, the pin lock or the stored startup action, starts the MOTD check
	 * and finishes.
	 */
	private void WarmStart() {
		try {
			CommonBase.CancelAllNotifications(this);
			CommonBase.BlockCommunityRefresh = false;
			// A new cache key based on the current time in milliseconds is made on every warm
			// start, as in onCreate.
			CommonBase.EMPTYCACHEKEY = String.valueOf(new Date().getTime());

			AppService.NotifyService(AppService.CMD_WARMSTART, "");

			// Example: data fetched at 10:00 gives a limit of 10:05. At 10:06 the data is replaced
			// by an empty ProfileListObject, and at 10:04 it is kept.
			if (CommonBase.ProximityData != null && CommonBase.ProximityData.FetchedDate != null) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(CommonBase.ProximityData.FetchedDate);
				cal.add(Calendar.MINUTE, 5);
				if (cal.getTime().before(new Date())) {
					CommonBase.ProximityData = new ProfileListObject();
				}
			}

			CommonBase.TraceOverService(NearoxTrace.TraceType.START, "WARM", "", false);

			if (CommonBase.AppSettings.getBoolean("accountDeleted", false)) {
				Intent intent = new Intent(this, MyProfileAccountDeleted.class);
				startActivity(intent);
			} else if (CommonBase.AppSettings.getBoolean("settingPinProtection", false) && CommonBase.AppSettings.getString("LOCKPIN", "").length() == 4) {
				Intent pinintent = new Intent(this, PinLock.class);
				pinintent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(pinintent);
			} else {
				HandleStartUpAction();
			}
			
			AsyncMotdCheck mc = new AsyncMotdCheck();
			mc.execute();
			
			CommonBase.BlockCommunityRefresh = false;
			finish();
			CommonBase.BlockCommunityRefresh = false;
		} catch (Exception ex) {
			CommonBase.DebugLog("App", ex);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		try {
			CommonBase.DebugLog(TAG, "onNewIntent " + intent.getAction() + " / " + intent.getDataString());

			if (intent.hasExtra("TODO") && intent.getStringExtra("TODO").equals("REINIT")) {
				ImageView splashimv = ((ImageView) findViewById(R.id.splashimv));
				splashimv.setImageBitmap(CommonBase.decodeSampledBitmapFromResource(getResources(), R.drawable.splash, CommonBase.DevicePixelWidth, CommonBase.DevicePixelHeight));
				Initialise();
			} else if (intent.hasExtra("TODO") && intent.getStringExtra("TODO").equals("WARMSTART")) {
				
				boolean AccountConfirmed = CommonBase.AppSettings.getBoolean("nearoxAccountConfirmed", false);
				boolean DemoMode = CommonBase.AppSettings.getBoolean("nearoxDemoMode", false);
				
				if(AccountConfirmed || DemoMode) {
				
					ImageView splashimv = ((ImageView) findViewById(R.id.splashimv));
					splashimv.setImageBitmap(CommonBase.decodeSampledBitmapFromResource(getResources(), R.drawable.splash, CommonBase.DevicePixelWidth, CommonBase.DevicePixelHeight));
					WarmStart();
				}
			} else {

				try {
					// setIntent makes getIntent return this latest intent instead of the one that
					// created the activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					setIntent(intent);

					if (!IsInitialised)
						Initialise();
				} catch (Exception ex) {
					CommonBase.DebugLog(TAG, "onNewIntent", ex);
				}
			}
		} catch (Exception ex) {
			CommonBase.DebugLog("App", ex);
		}
	}

	/**
	 * Result code 111 from any request reinitialises with the account. For Welcome, OK continues
	 * initialisation, and any other result, including cancel, reopens Welcome, so the flow repeats
	 * until it succeeds or returns 111.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			CommonBase.DebugLog(TAG, "OnActivityResult: " + String.valueOf(resultCode));
			CommonBase.DebugLog("App", "onActivityResult to App.class - " + String.valueOf(requestCode) + " - " +  (resultCode == RESULT_OK ? "OK" : String.valueOf(resultCode)));
			
			//special resultCode to re-initialise with the account
			if(resultCode == 111) {
				InitialiseWithAccount();
				return;
			}
			
			switch (requestCode) {
			case INTENT_WELCOME:
				if (resultCode == RESULT_OK) {
					// Start NearoxAndroid with AppService and MainView
					CommonBase.DebugLog("App", "Registration successfully, initialise with account");
					InitialiseWithAccount();
				} else {
					// Something went wrong during the account creation
					CommonBase.DebugLog("App", "No OK from Welcome.class received, restarting Welcome.class");
					Intent intent = new Intent(this, Welcome.class);
					startActivityForResult(intent, INTENT_WELCOME);
				}

				break;
			}
		} catch (Exception e) {
			CommonBase.DebugLog("App", e);
		}
	}

	/**
	 * Sets up the splash screen, captures notification extras into fields and then chooses a warm
	 * or a cold start.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppEnvironmentLayouts.GetLayout(R.layout.splash));
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		CommonBase.LastActivityClassName = this.getClass().getName();
		
		CommonBase.DebugLog("App", "Listing running Apps:");
		

		CommonBase.AppContext = getApplicationContext();

		// Measured connection speed. On the cold path, a false result can be overridden by the
		// high-loading setting.
		Connectivity connect1 = new Connectivity();
		CommonBase.FastConnectionSpeed = connect1.isConnectedFast(getApplicationContext());
		CommonBase.EMPTYCACHEKEY = String.valueOf(new Date().getTime());
		CommonBase.InitImageLoader(getApplicationContext());

		// Print Max Memory to detect OutOfMemory-Exceptions
		Runtime rt = Runtime.getRuntime();
		// Bytes converted to megabytes; for example, 67108864 becomes 64.
		long maxMemory = rt.maxMemory() / 1024L / 1024L;
		Log.v("onCreate", "App MaxMemory:" + Long.toString(maxMemory));

		// support of notification bar messages
		try {
			Bundle extras = getIntent().getExtras();

			// A REINIT extra goes straight to Initialise and returns, skipping all setup below. It
			// depends on AppSettings having been loaded earlier in the process.
			if (extras != null && extras.containsKey("TODO")) {
				if (extras.getString("TODO").equals("REINIT")) {
					Initialise();
					return;
				}
			} else if (extras != null && extras.containsKey("action")) {
				_StartUpAction = extras.getString("action");
				_StartUpActionInfo = (extras.containsKey("actioninfo") ? extras.getString("actioninfo") : null);

				if (extras != null && extras.containsKey("message")) {
					CommonBase.DebugLog("App", "New Intent from Notify: " + extras.getString("message"));

					// GCM_RECIEVED JSON Object ...
					final JSONObject jMessage = new JSONObject(extras.getString("message"));
					// The service is told to fetch messages, and the parsed push object is kept.
					AppService.NotifyService(AppService.CMD_RECEIVEMESSAGES, "");
					_NotifyObject = jMessage;

					// "showWallPost" and "showActivity" map to the public wall. "showProfile" maps
					// to ProfileHost with the sender. "showComment" maps to comments with the
					// message and sender ids. Other modes keep the mode as the type. A missing key
					// makes getString throw, and the outer catch logs it, keeping any fields
					// already set.
					if (jMessage.get("mode").equals("showWallPost") || jMessage.get("mode").equals("showActivity")) {
						_NotifyChatPartner = "PublicWall";
						_NotifyType = "PublicWall";
					} else if (jMessage.get("mode").equals("showProfile")) {
						_NotifyType = "ProfileHost";
						_NotifyChatPartner = jMessage.getString("senderId");
					} else if (jMessage.get("mode").equals("showComment")) {
						_NotifyType = "PublicWallComments";
						_NotifyMessageId = jMessage.getString("messageId");
						_NotifyChatPartner = jMessage.getString("senderId");
					} else {
						_NotifyType = jMessage.get("mode").toString();
						_NotifyChatPartner = jMessage.getString("senderId");
					}
				}
			}
		} catch (Exception ex) {
			CommonBase.DebugLog("App", ex);
		}

		// Start the Application
		if (!MyApplication.fetchFirstRun() && CommonBase.AppSettings != null) {
			CommonBase.DebugLog("DORTERIX-App", "fetchFirstRun = false");
			WarmStart();
		} else {
			CommonBase.DebugLog("DORTERIX-App", "fetchFirstRun = " + MyApplication.fetchFirstRun());

			CommonBase.FacebookUiHelper = new UiLifecycleHelper(this, null);

			CommonBase.DebugLog(TAG, "OnCreate");

			try {
				CommonBase.TelefonManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

				CommonBase.AppSettings = getSharedPreferences(CommonBase.PREFS_NAME, Context.MODE_PRIVATE);

				// Check if we are in Debug mode
				CommonBase.DebugMode = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

				CommonBase.DevServer = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

				if (CommonBase.FastConnectionSpeed == false) {
					CommonBase.FastConnectionSpeed = CommonBase.AppSettings.getBoolean("settingImageHighLoading", false);
				}

				CommonBase.CancelAllNotifications(this);

				if (!CommonBase.DebugMode) {
					if (CommonBase.AppSettings.getBoolean("DebugMode", false) == true) {
						CommonBase.DebugMode = true;
					}
				}

				if (CommonBase.AppSettings.getBoolean("DebugGpsOutput", false) == true) {
					CommonBase.DebugGpsOutput = true;
				}

				if (!CommonBase.DevServer) {
					if (CommonBase.AppSettings.getBoolean("DevServer", false) == true) {
						CommonBase.DevServer = true;
					}
				}

				if (CommonBase.DevServer) {
					CommonBase.APIPREFIX = CommonBase.APIPREFIX_DEV;
				} else {
					CommonBase.APIPREFIX = CommonBase.APIPREFIX_RST;
				}

				// Store access is allowed with the production prefix, or when the override setting
				// is true.
				CommonBase.AllowStoreAccess = CommonBase.AppSettings.getBoolean("overrideStoreAccess", false) || CommonBase.APIPREFIX.equals(CommonBase.APIPREFIX_RST);

				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);

				// Save the display metrics
				CommonBase.DevicePixelWidth = metrics.widthPixels;
				CommonBase.DevicePixelHeight = metrics.heightPixels;
				CommonBase.DevicePixelDensity = metrics.density;

				// Columns default to 3, 5 on tablets and 4 for widths over 1000 px. An exact
				// 800x1280 screen at density 2 gets 5. A stored "proximityTiles" value overrides
				// all of these.
				CommonBase.ProximityColumnCount = 3;
				if (CommonBase.IsTablet(this)) {
					CommonBase.ProximityColumnCount = 5;
				} else if (CommonBase.DevicePixelWidth > 1000) {
					CommonBase.ProximityColumnCount = 4;
				}
				if (CommonBase.DevicePixelDensity == 2 && CommonBase.DevicePixelWidth == 800 && CommonBase.DevicePixelHeight == 1280) {
					CommonBase.ProximityColumnCount = 5;
				}

				if (CommonBase.AppSettings.contains("proximityTiles")) {
					CommonBase.ProximityColumnCount = CommonBase.AppSettings.getInt("proximityTiles", 3);
				}

				// Density multiplies in and divides out, leaving width/(columns+0.5)*1.25. For
				// example, 1080 px and 4 columns give 1080/4.5 = 240, times 1.25 = 300.
				CommonBase.ProximityRowHeight = (int) Math.round((CommonBase.DevicePixelWidth * CommonBase.DevicePixelDensity / (CommonBase.ProximityColumnCount + 0.5)) * 1.25
						/ CommonBase.DevicePixelDensity);

				CommonBase.DebugManager = new DebugManager();

				// Save package name and version
				CommonBase.AppPackageName = getPackageName();
				CommonBase.AppCacheDir = getCacheDir();
				CommonBase.AppVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				CommonBase.AppVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
				ImageView splashimv = ((ImageView) findViewById(R.id.splashimv));
				splashimv.setImageBitmap(CommonBase.decodeSampledBitmapFromResource(getResources(), R.drawable.splash, CommonBase.DevicePixelWidth, CommonBase.DevicePixelHeight));
				TextView txv_version = ((TextView) findViewById(R.id.txv_version));
				txv_version.setText(CommonBase.AppVersionName);

				CommonBase.DebugLog(TAG, "VersionName: " + CommonBase.AppVersionName + " / VersionCode: " + String.valueOf(CommonBase.AppVersionCode));
				CommonBase.DebugLog(TAG, "Display: " + String.valueOf(this.getResources().getDisplayMetrics().density));
				CommonBase.DeviceLocale = this.getResources().getConfiguration().locale.getLanguage();
				CommonBase.DeviceLocaleISO3 = this.getResources().getConfiguration().locale.getISO3Country();
				// Only a German language keeps German. Every other language becomes "en" with
				// filter "all" and the English default locale.
				if (CommonBase.DeviceLocale.equals("de") && !CommonBase.DeviceLocale.equals("")) {
					Locale.setDefault(Locale.GERMAN);
				} else {
					CommonBase.DeviceLocale = "en";
					CommonBase.DefaultProximityFilter = "all";
					Locale.setDefault(Locale.ENGLISH);
				}
				CommonBase.DebugLog(TAG, "Device-Locale: " + CommonBase.DeviceLocale);
				CommonBase.DebugLog(TAG, "Device-UDID: " + CommonBase.TelefonManager.getDeviceId());
				if (CommonBase.ENVIRONMENT == CommonBase.AppEnvironment.DorteRix) {
					CommonBase.DefaultProximityFilter = "all";
				}

				// initialise the unique client guid
				if (!CommonBase.AppSettings.getBoolean("nearoxHasGuid", false)) {
					// Generate new GUID to differentiate between all spread
					// devices
					String newSystemId = String.valueOf(UUID.randomUUID());
					Editor editor = CommonBase.AppSettings.edit();
					editor.putString("nearoxGuid", newSystemId);
					editor.putBoolean("nearoxHasGuid", true);
					editor.commit();

					CommonBase.DebugLog(TAG, "New Device-Guid: " + newSystemId);
					CommonBase.DeviceGUID = newSystemId;
				} else {
					String newSystemId = CommonBase.AppSettings.getString("nearoxGuid", "ERROR");
					CommonBase.DebugLog(TAG, "Device-Guid: " + newSystemId);
					CommonBase.DeviceGUID = newSystemId;
				}
				CommonBase.DeviceUDID = CommonBase.GetUniqueId(this);

				// Facebook setup runs only when no session is active. A stored token opens a new
				// session and makes it active, and an already-opened session fetches the user
				// profile asynchronously.
				Session session = Session.getActiveSession();
				if (session == null) {
					Session FaceSession = new Session(getApplicationContext());
					if (!FaceSession.isOpened()) {

						if (CommonBase.AppSettings.getString("nearoxFacebookToken", "").equals("") == false) {

							// access token found, open the session
							AccessToken token = AccessToken.createFromExistingAccessToken(CommonBase.AppSettings.getString("nearoxFacebookToken", ""), null, null, null, null);
							FaceSession.open(token, null);
							Session.setActiveSession(FaceSession);

						}
					} else {
						Request.executeMeRequestAsync(FaceSession, new Request.GraphUserCallback() {
							@Override
							public void onCompleted(GraphUser user, Response response) {
								if (user != null) {
									// Keep the Facebook-Profile
									CommonBase.MyFacebookProfile = user;
								}

							}

						});
					}

				}

			} catch (Exception ex) {
				CommonBase.DebugLog(TAG, "onCreate", ex);
			}

			// Set before Initialise even if setup above threw, so onNewIntent will not repeat the
			// cold routing.
			IsInitialised = true;
			Initialise();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	public void onResume() {
		// Records this activity as the last one shown and marks the app visible; onPause clears
		// the visibility flag.
		CommonBase.LastActivityClassName = this.getClass().getName();
		
		CommonBase.DebugLog(TAG, "onResume");
		CommonBase.IsVisible = true;
		super.onResume();
		CommonBase.FacebookUiHelper.onResume();

	}

	@Override
	public void onPause() {
		CommonBase.IsVisible = false;
		super.onPause();

	}

	/**
	 * Back moves the whole task to the background instead of finishing this activity; other keys
	 * keep the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			moveTaskToBack(true);
		} else {
			// called by the system for all other keys
			return super.onKeyDown(keyCode, event);
		}
		// We handled this key
		return true;
	}
	
	/* Check the Nearox Backend for a Message of the Day
	 * 
	 * 
	 */
	public class AsyncMotdCheck extends AsyncTask<Object, Void, Object> {

	    ChatViewHolder viewHolder = null;

	    /**
	     * Fetches the message of the day. A non-blank result without "unauthorized" is held for 10
	     * seconds on the background thread and then returned; any other result or an error returns
	     * null.
	     */
	    @Override
	    protected Object doInBackground(Object... arg0) {
	      	    	
	    	try { 
	    		String result = NearoxApi.GetMotd();
	    		if(result != null && !result.trim().equals("") && !result.toLowerCase().contains("unauthorized")) {
	    			//show the motd after 10 seconds				
	    			Thread.sleep(10000);
	    			return result;
	    		}
	    		
	    	} catch(Exception e) {
	    		CommonBase.DebugLog("AsyncMotdCheck", e);
	    	}
	        return null;
	    }

	    @Override
	    protected void onPreExecute() {

	    }

	    /**
	     * A non-null result is passed as the "url" extra to MotdWebViewer; null shows nothing.
	     */
	    @Override
	    protected void onPostExecute(Object result) {
	    	if(result != null) {
	    		try {
					Intent wv = new Intent(App.this, MotdWebViewer.class);
					wv.putExtra("url", result.toString());
					startActivity(wv);
				} catch (Exception e) {
					CommonBase.DebugLog(null, e);
				}
	    	}
	    }

	}
	

}
