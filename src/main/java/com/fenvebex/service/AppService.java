/*
 * Runs a background Android service that takes numbered commands, runs each one on an AsyncTask,
 * and reports back by broadcasting intents that carry a "what" code and an "arg" bundle. Commands
 * arrive through the bound Messenger or through package-scoped broadcasts that carry a per-process
 * token, and both routes end in AsyncCommandHandler's switch. Its work covers streaming radio,
 * with a polling thread that refreshes track info and an ongoing notification, relaying
 * message-queue events, polling for account activation, refreshing the location on a fixed-rate
 * timer, and passing error text to a single queue-draining logger thread. Much of its state is
 * shared through static fields of CommonBase, which onCreate and onStartCommand point at this
 * instance.
 */
package com.fenvebex.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.fenvebex.common.CommonBase;
import com.fenvebex.common.MyLocationManager;
import com.fenvebex.common.NearoxActivationListener;
import com.fenvebex.common.NearoxApi;
import com.fenvebex.common.NearoxMessenger;
import com.fenvebex.common.NearoxSession;
import com.fenvebex.common.NearoxSpeedAnalyser;
import com.fenvebex.common.NearoxTrace;
import com.fenvebex.common.R;
import com.fenvebex.common.FenvebexCustomer;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.json.JSONObject;

/**
 * Sleeps for ten seconds on whatever thread runs it, and logs an interruption instead of
 * rethrowing it.
 */
class AppServiceWorker implements Runnable
{
	public void run()
	{
		try
		{
			Thread.sleep(10000L);
		}
		catch (InterruptedException ex)
		{
			CommonBase.DebugLog(null, ex);
		}
	}
}
/**
 * Command codes (CMD_*) and notification codes (NOTIFY_*) are separate number spaces. The same
 * value, such as 5, means CMD_RADIO_START going in and NOTIFY_RADIO_PUFFER going out, so a
 * receiver must know which direction it is reading.
 */
public class AppService extends Service
{
	//Service-Commands
	public final static int CMD_RADIO_START = 5;
	public final static int CMD_RADIO_STOP = 6;
	public final static int CMD_ACTIVATIONLISTEN = 7;
	public final static int CMD_GPS = 8;
	public final static int CMD_GPSCANCEL = 9;
	public final static int CMD_WARMSTART = 10;
	public final static int CMD_FLAGCONTACTS = 11;
	public final static int CMD_RECEIVEMESSAGES = 12;
	public final static int CMD_RESYNCCHAT = 14;
	public final static int CMD_MSG_SEND = 15;
	public final static int CMD_MSG_RECEIVE = 16;
	public final static int CMD_PAUSE = 17;
	public final static int CMD_RESUME = 18;
	public final static int CMD_PUSH_DELIVERED = 19;
	public final static int CMD_TRACE = 20;
	public final static int CMD_PUSHPOSITION = 21;
	public final static int CMD_RANKPROFILE = 22;
	public final static int CMD_UPLOADSELECTEDPOSITION = 23;
	public final static int CMD_SERVERLOG = 24;
	public final static int CMD_WOIZZERINTERNAL_PUSH = 25;

	//Notify-Commands
	public final static int NOTIFY_RADIO_PUFFER = 5;
	public final static int NOTIFY_RADIO_PLAYING = 6;
	public final static int NOTIFY_RADIO_STOPPED = 7;
	public final static int NOTIFY_ACTIVATED = 8;
	public final static int NOTIFY_GPSCHANGED = 10;
	public final static int NOTIFY_GPSNOTCHANGED = 11;
	public final static int NOTIFY_RADIO_UPDATE = 12;
	public final static int NOTIFY_RESYNCED = 13;
	public final static int NOTIFY_MSG_ENQUEUED = 14;
	public final static  int NOTIFY_MSG_DELIVERED = 15;
	public final static  int NOTIFY_MSG_READ = 16;
	public final static  int NOTIFY_MSG_RECEIVED = 17;
	public final static  int NOTIFY_MSG_FAILED = 18;
	public final static  int NOTIFY_WARMSTART = 19;
	public final static  int NOTIFY_GPSRANKINGSET = 20;

	/**
	 * Ten minutes in milliseconds: 600 * 1000 = 600000. This is the period of the fixed-rate
	 * location timer.
	 */
	public final static  int GPS_UPDATE_INTERVAL = 600 * 1000;

	/**
	 * Static, so a single timer is shared across service instances. StartGpsTimer, CMD_GPSCANCEL,
	 * CMD_PAUSE and the timer task itself cancel it and set it to null.
	 */
	private static Timer _GPSTimer = null;

	//Notification-Operations
	public final static String NOTIFICATION_FROM_SERVICE = "com.fenvebex.service.sender";
	/**
	 * Action of the command broadcasts sent to the service; NOTIFICATION_FROM_SERVICE is the
	 * action of the status broadcasts going out.
	 */
	public final static String NOTIFICATION_TO_SERVICE = "com.fenvebex.service.receiver";

	//Per-process token attached to every command sent via NotifyService
	private final static String _CommandToken = UUID.randomUUID().toString();

	//Service-Var´s
	private boolean _ActivationLoopRunning = false;

	/**
	 * Handed out by onBind. Messages sent to it are taken by IncomingHandler on the main thread
	 * and passed on to an AsyncCommandHandler.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	//Feature-Services
	private NearoxActivationListener _ActivationListener = null;
	private NearoxSpeedAnalyser _SpeedAnalyser = null;
	private NearoxMessenger _NearoxMessenger = null;

	//Player
	private MediaPlayer _NotifyPlayer = null;
	/**
	 * Non-null only between PlayRadio and the next StopRadio or ReleaseMediaPlayer call.
	 */
	private MediaPlayer _RadioPlayer = null;

	//Radio
	private Date _LastInfoUpdate = null;
	/**
	 * Starts at the current time so the first info poll is due at once. RunInfoUpdater sets it to
	 * null while a poll runs and to a future time afterwards.
	 */
	private Date _NextInfoUpdate = new Date();

	/**
	 * Converts msg.obj to a string and does nothing else with it.
	 */
	private final Handler mActivationHandler = new Handler()
	 {
		 @Override
		 public void handleMessage(Message msg)
		 {
			 String test = msg.obj.toString();
		}
	 };

	/**
	 * onBind returns the Messenger's binder, not this object.
	 */
	private final IBinder mBinder = new MyBinder();

	/**
	 * Bound to the Looper that was current when the service object was built. It turns the
	 * messenger's status codes into NOTIFY_* broadcasts.
	 */
	final Handler mNearoxMessageNotifyHandler = new Handler()
	{
		@Override
		 public void handleMessage(Message msg)
		 {
			 try
			 {
				 if (msg.what == NearoxMessenger.MESSAGE_RECEIVED)
				 {
					 // For a received message, msg.obj must be a map with an "identifier" entry;
					 // that entry's string form becomes the broadcast argument.
					 NotifyHandlers(NOTIFY_MSG_RECEIVED, ((HashMap<String, Object>)msg.obj).get("identifier").toString());
					 NotifyNewMessage((HashMap<String, Object>)msg.obj);
				 }
				 else if (msg.what == NearoxMessenger.MESSAGE_SEND_ENQUEUED)
				 {
					 NotifyHandlers(NOTIFY_MSG_ENQUEUED, "");
				 }
				 else if (msg.what == NearoxMessenger.MESSAGE_SEND_SUCCESS)
				 {
					 NotifyHandlers(NOTIFY_MSG_DELIVERED, "");

					 // The send sound plays only when the "settingSoundSend" setting is the string
					 // "true" and the ringer is in normal mode, meaning GetSoundMode returns 3.
					 // _NotifyPlayer is created in the worker thread started by onStartCommand.
					 if (CommonBase.Settings_2.get("settingSoundSend") != null && CommonBase.Settings_2.get("settingSoundSend").toString().equals("true"))
					 {
						if (GetSoundMode() == 3)
						{
							_NotifyPlayer.start();
						}
					 }
				 }
				 else if (msg.what == NearoxMessenger.MESSAGE_SEND_FAILED)
				 {
					 NotifyHandlers(NOTIFY_MSG_FAILED, "");
				 }
			 }
			 catch (Exception ex)
			 {
				 // Any failure, such as msg.obj having the wrong type, is logged and the message
				 // is dropped.
				 CommonBase.DebugLog("AppService", ex);
			 }
		 }
	};
	 
	 
	/**
	 * Kept by AddHandler and RemoveHandler. Outgoing notifications go out by broadcast, not
	 * through these Messengers.
	 */
	private ArrayList<Messenger> _Messengers = new ArrayList<Messenger>();
	

		 
	
	
	/**
	 * Broadcasts a status to receivers of NOTIFICATION_FROM_SERVICE: the code goes under "what"
	 * and a bundle holding arg0 goes under "arg". arg0 may be null, as it is for the radio codes.
	 * Unlike NotifyService, no package is set on this intent.
	 */
	private void NotifyHandlers(int action, String arg0)
	 {
		 try
		 {
			Bundle bundle = new Bundle();
			bundle.putString("arg0", arg0);
			
			Intent intent = new Intent(NOTIFICATION_FROM_SERVICE);
			intent.putExtra("what", action);
			intent.putExtra("arg", bundle);

			this.sendBroadcast(intent);
		 }
		 catch (Exception ex)
		 {
			CommonBase.DebugLog(null, ex);
		 }
	 }
	
	/**
	 * Same as the single-string overload, with a string array added as "arg1". RunInfoUpdater uses
	 * it to send track data.
	 */
	private void NotifyHandlers(int action, String arg0, String[] arg1)
	 {
		 try
		 {
			Bundle bundle = new Bundle();
			bundle.putString("arg0", arg0);
			bundle.putStringArray("arg1", arg1);

			Intent intent = new Intent(NOTIFICATION_FROM_SERVICE);
			intent.putExtra("what", action);
			intent.putExtra("arg", bundle);

			this.sendBroadcast(intent);
		 }
		 catch (Exception ex)
		 {
			CommonBase.DebugLog(null, ex);
		 }
	 }


	 /**
	  * Static entry point for callers. It does nothing until a service instance has set
	  * CommonBase.ServiceInstance, so commands sent before the service exists are lost. The intent
	  * is limited to this app's package and carries _CommandToken, which the receiver checks
	  * before running anything.
	  */
	 public static void NotifyService(int action, String arg0)
	 {
		 try
		 {
			 if (CommonBase.ServiceInstance != null)
			 {
				 Bundle bundle = new Bundle();
				 bundle.putString("arg0", arg0);

				 Intent intent = new Intent(NOTIFICATION_TO_SERVICE);
				 intent.setPackage(CommonBase.ServiceInstance.getPackageName());
				 intent.putExtra("what", action);
				 intent.putExtra("arg", bundle);
				 intent.putExtra("token", _CommandToken);

				 CommonBase.ServiceInstance.sendBroadcast(intent);
			 }
		 }
		 catch (Exception ex)
		 {
			 CommonBase.DebugLog(null, ex);
		 }
	 }

	 /**
	  * Variant for commands that need several fields, such as CMD_MSG_SEND or CMD_RADIO_START. The
	  * caller's bundle is passed unchanged as "arg".
	  */
	 public static void NotifyService(int action, Bundle bundle)
	 {
		 try
		 {
			 if (CommonBase.ServiceInstance != null)
			 {
				 Intent intent = new Intent(NOTIFICATION_TO_SERVICE);
				 intent.setPackage(CommonBase.ServiceInstance.getPackageName());
				 intent.putExtra("what", action);
				 intent.putExtra("arg", bundle);
				 intent.putExtra("token", _CommandToken);

				 CommonBase.ServiceInstance.sendBroadcast(intent);
			 }
		 }
		 catch (Exception ex)
		 {
			 CommonBase.DebugLog(null, ex);
		 }
	 }

	 //Broadcast Receiver
	 private BroadcastReceiver receiver = new BroadcastReceiver()
	 {
		  @Override
		  public void onReceive(Context context, Intent intent)
		  {
			  Bundle bundle = intent.getExtras();
			  // The token is a random UUID made when the class loads, so only senders in the same
			  // process hold a matching value. Intents without it are ignored.
			  if (bundle != null && _CommandToken.equals(bundle.getString("token")))
			  {
				  AsyncCommandHandler new_worker = new AsyncCommandHandler();
				  // From Honeycomb on, AsyncTask.execute runs tasks one after another, so the
				  // thread pool executor is chosen to let commands run side by side.
				  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				  {
					  new_worker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bundle.get("arg"), bundle.getInt("what"));
				  }
				  else
				  {
					  new_worker.execute(bundle.get("arg"), bundle.getInt("what"));
				  }
			  }
		  }
	 };


	private void NotifyNewMessage(HashMap<String, Object> objLastMessage)
	{
	}

	
	/**
	 * Creates the activation listener on first use and reuses it on later calls.
	 */
	private void WaitForActivation(Handler handler)
	{
		if (_ActivationListener == null)
		{
			_ActivationListener = new NearoxActivationListener();
		}

		_ActivationListener.Run(handler);
	}


	/**
	 * Replaces any current stream: the old player is stopped and released and the shared radio
	 * state is cleared, then a new player is prepared asynchronously. RadioPlayingBuffer is true
	 * while buffering, and RadioPlaying becomes true only in onPrepared. The info updater thread
	 * keeps looping while either flag is true.
	 */
	private void PlayRadio(String streamurl, String infourl, String stationname, String stationid)
	{
		try
		{
			if (_RadioPlayer != null)
			{
				_RadioPlayer.stop();

				// ReleaseMediaPlayer sets the field to null, so the new player below is the only
				// one left referenced.
				ReleaseMediaPlayer();

				CommonBase.CurrentRadioStream = null;
				CommonBase.RadioPlayingBuffer = false;
				CommonBase.RadioPlaying = false;
				CommonBase.CurrentRadioStreamInfo = null;
			}

			_RadioPlayer = new MediaPlayer();
			_RadioPlayer.setDataSource(streamurl);

			CommonBase.CurrentRadioStream = streamurl;
			CommonBase.CurrentRadioStation = stationname;
			CommonBase.CurrentStationId = stationid;
			CommonBase.LastRadioStream = streamurl;
			CommonBase.RadioPlayingBuffer = true;

			// Listeners learn that buffering has started before preparation finishes.
			NotifyHandlers(NOTIFY_RADIO_PUFFER, null);

			_RadioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
			{
				@Override
				public void onPrepared(MediaPlayer mp)
				{
					// Playback starts only here, once prepareAsync has completed.
					mp.start();
					CommonBase.RadioPlaying = true;
					NotifyHandlers(NOTIFY_RADIO_PLAYING, null);
				}
			});

			_RadioPlayer.prepareAsync();

			// Making the next info update due now lets the updater thread fetch track data on its
			// first pass.
			_NextInfoUpdate = new Date();
			RunInfoUpdater();
		}
		catch (Exception ex)
		{
			CommonBase.DebugLog(null, ex);
		}
	}

	/**
	 * Posts or replaces the ongoing notification with id 999, showing the station name and current
	 * track, on Jelly Bean or later only. StopRadio cancels the same id. data holds the countdown,
	 * artist, title and local cover path in slots 0 to 3, as built by RunInfoUpdater.
	 */
	private void notifyRadioPlaying(String[] data)
	{

		try
		{
			NotificationManager mNotificationManager = (NotificationManager)this.getSystemService(Service.NOTIFICATION_SERVICE);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			{
				Intent notificationIntentRadio = new Intent().setComponent(new ComponentName(CommonBase.APPNAMESPACE, CommonBase.APPNAMESPACE + ".App"));
				notificationIntentRadio.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

				notificationIntentRadio.putExtra("action", "radio");
				notificationIntentRadio.putExtra("actioninfo", "open");
				Intent notificationIntentPlay = new Intent().setComponent(new ComponentName(CommonBase.APPNAMESPACE, CommonBase.APPNAMESPACE + ".App"));
				notificationIntentPlay.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				notificationIntentPlay.putExtra("action", "radio");
				notificationIntentPlay.putExtra("actioninfo", "play");
				Intent notificationIntentPause = new Intent().setComponent(new ComponentName(CommonBase.APPNAMESPACE, CommonBase.APPNAMESPACE + ".App"));
				notificationIntentPause.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				notificationIntentPause.putExtra("action", "radio");
				notificationIntentPause.putExtra("actioninfo", "pause");

				// The (int) cast keeps the low 32 bits of the millisecond clock as the request
				// code.
				PendingIntent contentIntentRadio = PendingIntent.getActivity(getApplicationContext(), (int)System.currentTimeMillis(), notificationIntentRadio, 0);
				PendingIntent contentIntentRadioPlay = PendingIntent.getActivity(getApplicationContext(), (int)System.currentTimeMillis(), notificationIntentPlay, 0);
				PendingIntent contentIntentRadioPause = PendingIntent.getActivity(getApplicationContext(), (int)System.currentTimeMillis(), notificationIntentPause, 0);

				// The notification action stops the radio through this service
				Intent onPlayIntent = new Intent(this, AppService.class);
				// The action is the number 6 as text. onStartCommand compares against it to stop
				// the radio without going through the command switch.
				onPlayIntent.setAction(String.valueOf(CMD_RADIO_STOP));

				// Request code 0 with FLAG_UPDATE_CURRENT reuses a single pending intent across
				// notification updates.
				PendingIntent piPlay = PendingIntent.getService(this, 0, onPlayIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				Bitmap bmpLarge = BitmapFactory.decodeFile(data[3]);
				// The content text is "artist: title", or just the title when the artist is empty.
				// setLargeIcon is called twice, and the builder keeps the later cover bitmap.
				Notification noti = new Notification.Builder(getApplicationContext())
						.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon))
						.setPriority(Notification.PRIORITY_HIGH)
						.setSmallIcon(R.drawable.icon)
						.setTicker(getResources().getString(R.string.radio_now_playing) + " " + CommonBase.CurrentRadioStation)
						.setWhen(System.currentTimeMillis())
						.setLargeIcon(bmpLarge)
						.setContentTitle(CommonBase.CurrentRadioStation)
						.setContentText(data != null ? (!data[1].equals("") ? data[1] + ": " + data[2] : data[2]) : getResources().getString(R.string.radio_now_playing_unknown))
						.setContentIntent(contentIntentRadio)
						.addAction(android.R.drawable.ic_media_pause, getResources().getString(R.string.radio_pause), piPlay)
						.setAutoCancel(false).build();

				// FLAG_NO_CLEAR keeps the notification when the user clears all notifications, so
				// it stays until StopRadio cancels id 999.
				noti.flags |= Notification.FLAG_NO_CLEAR;
				mNotificationManager.notify(999, noti);
			}


		}
		catch (Exception ex)
		{
			CommonBase.DebugLog("AppService", ex);
		}
	}

	/**
	 * Starts a thread that wakes every five seconds while the radio is buffering or playing.
	 * Whenever _NextInfoUpdate is due, it fetches the current station's track info, broadcasts it
	 * and refreshes the notification. The loop ends by itself once StopRadio clears both flags.
	 */
	private void RunInfoUpdater()
	{
		Thread worker = new Thread(new Runnable() {

			@Override
			public void run()
			{
				while (CommonBase.RadioPlaying || CommonBase.RadioPlayingBuffer)
				{
					try
					{
						if (_NextInfoUpdate != null && _NextInfoUpdate.getTime() <= new Date().getTime())
						{
							// Clearing the due time first keeps a later pass from starting the
							// same fetch again. A new time is set below, whether the fetch
							// succeeds or fails.
							_NextInfoUpdate = null;

							JSONObject jstation = NearoxApi.RadioStation(CommonBase.CurrentStationId);

							String TrackArtist = "";
							String TrackTitle = "";
							String TrackCoverUrl = "";
							int TrackCountDown = 10;
							String TrackCoverLocal = "";

							// getString throws when a key is missing, which sends control to the
							// catch below and schedules a retry one minute later.
							TrackArtist = jstation.getString("Artitst");
							TrackTitle = jstation.getString("Title");
							TrackCoverUrl = jstation.getString("CoverUrl");

							TrackCoverLocal = CommonBase.CurrentCache.PreLoadRadioCover(TrackTitle, TrackArtist, TrackCoverUrl);

							// Five slots are allocated but only indices 0 to 3 are filled, so
							// data[4] stays null.
							String[] data = new String[5];
							data[0] = String.valueOf(TrackCountDown);
							data[1] = TrackArtist;
							data[2] = TrackTitle;
							data[3] = TrackCoverLocal;

							NotifyHandlers(NOTIFY_RADIO_UPDATE, null, data);

							// The notification is shown only after playback has started, not while
							// the stream is only buffering.
							if (CommonBase.RadioPlaying)
								notifyRadioPlaying(data);

							if (TrackCountDown > 0)
							{
								if (_LastInfoUpdate != null)
								{
									// Whole seconds since the last fetch, truncated: 1900 ms gives
									// 1, which counts as under two.
									long counter = (new Date().getTime() - _LastInfoUpdate.getTime()) / 1000;
									if (counter < 2)
									{
										TrackCountDown = TrackCountDown + 5;
										CommonBase.DebugLog("RadioPlayer", "Seconds to next Update: " + String.valueOf(TrackCountDown) + " (updated)");
									}
								}

								// With the countdown of 10, the next fetch is due in 10 / 2 * 1000
								// = 5000 ms. If the previous fetch was under two seconds ago, the
								// countdown becomes 15, and integer division gives 15 / 2 * 1000 =
								// 7000 ms.
								_NextInfoUpdate = new Date(new Date().getTime() + (TrackCountDown / 2 * 1000));
							}
							else if (TrackCountDown < 0)
							{
								_NextInfoUpdate = new Date(new Date().getTime() + (1000 * 60));
							}

							_LastInfoUpdate = new Date();
						}
					}
					catch (Exception ex)
					{
						CommonBase.DebugLog(null, ex);
						// A failed update is tried again in a minute, as when no countdown is known.
						_NextInfoUpdate = new Date(new Date().getTime() + (1000 * 60));
					}

					try
					{
						// The five-second sleep sets how late a due update can start and how soon
						// the loop notices that the radio has stopped.
						Thread.sleep(5 * 1000);
					}
					catch (Exception ex)
					{
						CommonBase.DebugLog(null, ex);
					}
				}
			}
		});

		worker.start();
	}

	/**
	 * Stops the player only if it is playing, then releases it and sets the field to null, so
	 * later calls and PlayRadio see no player.
	 */
	private void ReleaseMediaPlayer()
	{
		if (_RadioPlayer != null)
		{
			if (_RadioPlayer.isPlaying()) _RadioPlayer.stop();

			_RadioPlayer.release();
			_RadioPlayer = null;
		}
	}

	/**
	 * Does nothing when no player exists, so repeated stop commands broadcast NOTIFY_RADIO_STOPPED
	 * only once. Clearing both radio flags ends the info updater loop at its next check.
	 */
	private void StopRadio()
	{
		try
		{
			if (_RadioPlayer != null)
			{
				_RadioPlayer.stop();

				ReleaseMediaPlayer();

				CommonBase.CurrentRadioStream = null;
				CommonBase.RadioPlayingBuffer = false;
				CommonBase.RadioPlaying = false;
				CommonBase.CurrentRadioStreamInfo = null;

				NotifyHandlers(NOTIFY_RADIO_STOPPED, null);

				NotificationManager notificationManager = (NotificationManager) this.getSystemService(Service.NOTIFICATION_SERVICE);
				notificationManager.cancel(999);
			}
		}
		catch (Exception ex)
		{
			CommonBase.DebugLog(null, ex);
		}
	}


	/**
	 * Polls the profile until the e-mail address is confirmed, with _ActivationLoopRunning
	 * allowing one loop at a time. Each unconfirmed pass sleeps ten seconds. On confirmation it
	 * syncs, stores three preference flags, broadcasts NOTIFY_ACTIVATED and stops. Any exception,
	 * including an empty customer list at get(0), ends the loop without a retry; the flag is then
	 * reset so a later CMD_ACTIVATIONLISTEN can start a new loop.
	 */
	private void ListenForActivation()
	{
		try
		{
			if (!_ActivationLoopRunning)
			{
				_ActivationLoopRunning = true;

				Thread worker = new Thread(new Runnable() {

					@Override
					public void run()
					{
						boolean activated = false;

						while (!activated)
						{
							try
							{
								// A session is created and initialised on first use so the profile
								// request has one to work with.
								if (CommonBase.CurrentSession == null)
								{
									CommonBase.CurrentSession = new NearoxSession();
									CommonBase.CurrentSession.Initialise();
								}

								ArrayList<FenvebexCustomer> customers = NearoxApi.ExtendedProfile(null);

								FenvebexCustomer customer = customers.get(0);

									if (!customer.emailConfirmed.equals("true"))
									{
										Thread.sleep(10 * 1000);
									}
									else
									{
										CommonBase.CurrentSync.Sync(true, false);
										SharedPreferences.Editor editor = CommonBase.AppSettings.edit();
										editor.putBoolean("nearoxAccountConfirmed", true);
										editor.putBoolean("nearoxDemoMode", false);
										editor.putBoolean("waitingForActivation", false);
										// commit writes the preferences synchronously on this
										// worker thread before listeners are told.
										editor.commit();

										NotifyHandlers(NOTIFY_ACTIVATED, null);

										activated = true;
									}
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
								break;
							}
						}

						_ActivationLoopRunning = false;
					}
				});

				worker.start();
			}
		}
		catch (Exception ex)
		{
			CommonBase.DebugLog(null, ex);
		}
	}

	private void RegisterC2DM()
	{
	}


	/**
	 * Broadcasts NOTIFY_WARMSTART and restarts the location timer. A worker thread then waits
	 * three seconds and refreshes the session, settings, stamps, interests, message status and
	 * location, in that order. Meanwhile the caller asks the messenger to receive at once; that
	 * field is set by onStartCommand's worker, and a call made before it is set throws and is
	 * logged.
	 */
	private void Warmstart()
	{
		try
		{
			NotifyHandlers(NOTIFY_WARMSTART, "");

			StartGpsTimer();

			Thread worker = new Thread(new Runnable() {
				@Override
				public void run()
				{
					try
					{
						Thread.sleep(3000L);

						CommonBase.CurrentSession.RefreshSession();

						CommonBase.CurrentSync.SyncSettings();

						CommonBase.Stamps = CommonBase.CurrentCache.SyncStamps();
						CommonBase.CurrentSync.SyncInterests();

						CommonBase.CurrentSync.SyncMessageStatus();
						CommonBase.Statuse = CommonBase.CurrentSync.GetStatusDictionary();
						
						// Update returns false when no fix is available. In that case the stored
						// position from CommonBase.GetLocation is parsed into CurrentLocation and
						// updateServerPosition is called.
						boolean gps = MyLocationManager.Update(getApplicationContext());

						if (!gps)
						{
							//Fall back to the stored location when no GPS fix is available
							@SuppressWarnings("deprecation")
							HashMap<String, String> position = CommonBase.GetLocation(false);

							Location newLocation = new Location("HOMEBASE");
							// parseDouble throws on a missing or non-numeric "geo_lat" or
							// "geo_lng" value, and the catch below logs it.
							CommonBase.CurrentLocation.setLatitude(Double.parseDouble(position.get("geo_lat")));
							CommonBase.CurrentLocation.setLongitude(Double.parseDouble(position.get("geo_lng")));

							MyLocationManager.updateServerPosition(newLocation);
						}
					}
					catch (Exception ex)
					{
						CommonBase.DebugLog("AppService", ex);
					}
				}
			});

			worker.start();
		
			_NearoxMessenger.ManualReceived();
		}
		catch (Exception ex)
		{
			CommonBase.DebugLog(null, ex);
		}
	}


	/**
	 * Binding clients receive the Messenger's binder; the commands they send arrive in
	 * IncomingHandler.
	 */
	@Override
	public IBinder onBind(Intent arg0)
	{
		return mMessenger.getBinder();
	}
	
	/**
	 * Gives same-process callers direct access to this service instance; getService is
	 * package-private.
	 */
	public class MyBinder extends Binder {
        AppService getService() {
            return AppService.this;
        }
    }


	  /**
	   * Resyncs a single chat in the background, then broadcasts NOTIFY_RESYNCED with the same
	   * argument on the main thread. The broadcast is sent even when the resync failed, and arg
	   * stays null when params[0] is null.
	   */
	  public class AsyncResyncChat extends AsyncTask<Object, Void, Object>
	  {
		    private String arg = null;

		    @Override
			protected Object doInBackground(Object... params)
			{
				try
				{
					arg = params[0].toString();
	
			        CommonBase.CurrentSync.ResyncMessage(arg);
				}
				catch (Exception ex)
				{
					CommonBase.DebugLog("AppService", ex);
				}

		        return null;
			}

		    @Override
			protected void onPreExecute()
			{
		    }

			@Override
			protected void onPostExecute(Object result)
			{
				try
				{
					NotifyHandlers(NOTIFY_RESYNCED, arg);
				} catch (Exception ex)
				{
					CommonBase.DebugLog(null, ex);
				}
			}
	    }
	  

	  /**
	   * Runs one command in the background. params[0] is the argument bundle, which may be null,
	   * and params[1] is the boxed command code. Every exception is caught and logged here, so a
	   * failing command does not affect other tasks.
	   */
	  public class AsyncCommandHandler extends AsyncTask<Object, Void, Object>
	  {
		  private HashMap<String, Object> _Profile = null;
		  
		    @Override
			protected Object doInBackground(Object... params)
			{
				try 
				{
					// A broadcast without "what" gets 0 from getInt. No case matches 0, so the
					// command is ignored.
					int _what = (Integer)(params[1]);
					 Bundle msgData = (Bundle)(params[0]);

					 String _arg0 = null;

					 // _arg0 stays null when the bundle or its "arg0" key is missing. Several
					 // cases read msgData directly, so a null bundle sends them into the catch.
					 if (msgData != null)
					 {
						 if (msgData.containsKey("arg0"))
							_arg0 = msgData.getString("arg0");
					 }

					 //Handler-Switch
					 switch (_what)
					 {
						case CMD_GPS:
						{
							StartGpsTimer();
							break;
						}
						case CMD_GPSCANCEL:
						{
							// Cancels both any location request in progress and the periodic
							// timer.
							MyLocationManager.CancelUpdate();

							if (_GPSTimer != null)
							{
								_GPSTimer.cancel();
								_GPSTimer = null;
							}

							break;
						}
						case CMD_RADIO_START:
							CommonBase.DebugLog("AppService", "Start Radio: " + _arg0);
							// A plain arg0 string is used as the stream URL; otherwise the URL
							// comes from "StreamUrl". The remaining three fields are always read
							// from the bundle.
							PlayRadio(_arg0 != null ? _arg0 : msgData.getString("StreamUrl"), msgData.getString("InfoUrl"), msgData.getString("StationName"), msgData.getString("ChannelId"));
							break;
						case CMD_RADIO_STOP:
							StopRadio();
							break;
						case CMD_ACTIVATIONLISTEN:
							ListenForActivation();
							break;
						case CMD_WARMSTART:
							 Warmstart();
							break;
						case CMD_FLAGCONTACTS:
							FlagContacts();
							break;
						case CMD_RECEIVEMESSAGES:
							_NearoxMessenger.ManualReceived();

							break;
						case CMD_PAUSE:
							// Pause cancels the timer and stops the send worker. Resume only
							// triggers a receive and restarts neither of them.
							if (_GPSTimer != null)
							{
								_GPSTimer.cancel();
								_GPSTimer = null;
							}

							_NearoxMessenger.StopSendWorker();
							break;
						case CMD_RESUME:
							_NearoxMessenger.ManualReceived();
							break;
						case CMD_PUSH_DELIVERED:
							_NearoxMessenger.C2DMMessageDelivered(msgData.getString("messageId"));
							NotifyHandlers(NOTIFY_MSG_DELIVERED, msgData.getString("messageId"));
							break;
						case CMD_TRACE:
						{
							String traceName = msgData.getString("traceName");
							String traceInfo = msgData.getString("traceInfo");
							String traceType = msgData.getString("traceType");
							boolean debugLog = msgData.getBoolean("debugLog");

							// The trace type arrives as a string and is mapped to its enum by
							// CommonBase.ToTraceType before the item is added.
							NearoxTrace.AddItem(CommonBase.ToTraceType(traceType), traceName, traceInfo, debugLog);
							break;
						}
						case CMD_PUSHPOSITION:
						{
							// Same fallback as in Warmstart: if no fix is available, the stored
							// position is parsed and sent instead.
							boolean gps = MyLocationManager.Update(getApplicationContext());

							if (!gps)
							{
								//Fall back to the stored location when no GPS fix is available
								@SuppressWarnings("deprecation")
								HashMap<String, String> position = CommonBase.GetLocation(false);

								Location newLocation = new Location("HOMEBASE");
								CommonBase.CurrentLocation.setLatitude(Double.parseDouble(position.get("geo_lat")));
								CommonBase.CurrentLocation.setLongitude(Double.parseDouble(position.get("geo_lng")));

								MyLocationManager.updateServerPosition(newLocation);
							}
							break;
						}
						case CMD_UPLOADSELECTEDPOSITION:
						{
							MyLocationManager.updateServerPosition();
							break;
						}
						case CMD_RANKPROFILE:
						{
							String profile = msgData.getString("profile");
							String position = msgData.getString("position");
							String score = msgData.getString("score");

							NearoxApi.PostRankMeScore(profile, position, score);
							break;
						}
						case CMD_MSG_SEND:
							// The "type" string picks the kind of message. An unknown type
							// enqueues nothing and sends no broadcast, and a missing type throws
							// on equals into the catch.
							if (msgData != null)
							{
								String type = msgData.getString("type");

								if (type.equals("default"))
								{
									boolean gps = msgData.getBoolean("gps");

									// ispublic defaults to false when the key is absent.
									boolean isPublic = (msgData.containsKey("ispublic")) ? msgData.getBoolean("ispublic") : false;

									String recipient = msgData.getString("recipient");
									String text = msgData.getString("text");

									if (isPublic)
										_NearoxMessenger.EnqueuePublicMessage(text);
									else
										_NearoxMessenger.EnqueueMessage(recipient, text, gps);

									NotifyHandlers(NOTIFY_MSG_ENQUEUED, "");
								}
								else if (type.equals("comment"))
								{
									boolean gps = msgData.getBoolean("gps");
									boolean isPublic = (msgData.containsKey("ispublic")) ? msgData.getBoolean("ispublic") : false;

									String recipient = msgData.getString("recipient");
									String text = msgData.getString("text");
									String messageid = msgData.getString("messageid");
									String originalsenderid = msgData.getString("originalsenderid");

									// Comments go out as public comments tied to the original
									// sender id and message id.
									_NearoxMessenger.EnqueuePublicComment(text, originalsenderid, messageid);

									NotifyHandlers(NOTIFY_MSG_ENQUEUED, "");
								}
								else if (type.equals("stamp"))
								{
									String recipient = msgData.getString("recipient");
									String text = msgData.getString("text");
									String stamp = msgData.getString("stamp");

									_NearoxMessenger.EnqueueStampMessage(recipient, text, stamp);

									NotifyHandlers(NOTIFY_MSG_ENQUEUED, "");
								}
								else if (type.equals("photo"))
								{
									boolean gps = msgData.getBoolean("gps");
									boolean isPublic = (msgData.containsKey("ispublic")) ? msgData.getBoolean("ispublic") : false;
									// deleteMe only reaches private photo messages; the public
									// overload takes no such flag.
									boolean autoDelete = (msgData.containsKey("deleteMe")) ? msgData.getBoolean("deleteMe") : false;

									String recipient = msgData.getString("recipient");
									String text = msgData.getString("text");
									String photo_local = msgData.getString("photo_local");

									if (isPublic)
										_NearoxMessenger.EnqueuePublicMessage(text, null , photo_local, null, null, null, null, null, null);
									else
										_NearoxMessenger.EnqueueMessage(recipient, text, gps, null, photo_local, null, null, null, null, null, null, autoDelete);

									NotifyHandlers(NOTIFY_MSG_ENQUEUED, "");
								}
								else if (type.equals("audio"))
								{
									boolean gps = msgData.getBoolean("gps");

									String recipient = msgData.getString("recipient");
									String text = msgData.getString("text");
									String audio_local = msgData.getString("audio_local");

									// The local audio path is passed in a different positional
									// slot than the photo path uses, and the other slots are null.
									_NearoxMessenger.EnqueueMessage(recipient, text, gps, null, null, null, audio_local, null, null, null, null);

									NotifyHandlers(NOTIFY_MSG_ENQUEUED, "");
								}
								else if (type.equals("video"))
								{
									boolean gps = msgData.getBoolean("gps");

									String recipient = msgData.getString("recipient");
									String text = msgData.getString("text");
									String videoLocal = msgData.getString("video_local");

									_NearoxMessenger.EnqueueMessage(recipient, text, gps, null, null, null, null, null, null, null, videoLocal);

									NotifyHandlers(NOTIFY_MSG_ENQUEUED, "");
								}
							}
							break;
						case CMD_MSG_RECEIVE:
							_NearoxMessenger.ManualReceived();
							// A manual receive is followed at once by NOTIFY_MSG_RECEIVED with an
							// empty identifier, whether or not anything arrived.
							NotifyHandlers(NOTIFY_MSG_RECEIVED, "");
							break;
						case CMD_RESYNCCHAT:
							 AsyncResyncChat resync = new AsyncResyncChat();

							 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
								 resync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, _arg0);
							 else
								 resync.execute(_arg0);


							break;
						case CMD_SERVERLOG:
							// Passes the text to the logger thread; AddLogJob swallows any
							// failure.
							AddLogJob(_arg0);
							break;
						case CMD_WOIZZERINTERNAL_PUSH:
							String subject = msgData.getString("subject");
							String body = msgData.getString("body");

							break;
						 default:
							 break;
					 }
			   }
		       catch (Exception ex)
		       {
		    	   CommonBase.DebugLog("AppService -> Command Handler", ex);
		       }

				return null;
			}

		    @Override
			protected void onPreExecute()
			{
		    }

			@Override
			protected void onPostExecute(Object result)
			{
		   	}
	    }

	/**
	 * Hands every Messenger message to a new AsyncCommandHandler along with its data bundle and
	 * what code, so the main thread never waits on a command.
	 */
	@SuppressWarnings("unchecked")
	class IncomingHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		 {
			AsyncCommandHandler new_worker = new AsyncCommandHandler();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				new_worker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, msg.getData(), msg.what);
			}
			else
			{
				new_worker.execute(msg.getData(), msg.what);
			}

			super.handleMessage(msg);
		}
	}

	/**
	 * Maps the ringer mode to 1 for silent, 2 for vibrate and 3 for normal. 0 means the mode was
	 * not recognised or the lookup failed.
	 */
	private int GetSoundMode()
	{ 
	   int result = 0;
	   
	   try
	   {
			AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

			switch (am.getRingerMode())
			{
				case AudioManager.RINGER_MODE_SILENT:
					result = 1; //SILENT
					 break;
				case AudioManager.RINGER_MODE_VIBRATE:
					result = 2; //VIBRATE
					 break;
				case AudioManager.RINGER_MODE_NORMAL:
					result = 3; //NORMAL
					 break;
			}
		}
	    catch (Exception ex)
	    {
		 	CommonBase.DebugLog("C2DMReceiver", ex);
	    }
		
		return result;
	}

	/**
	 * The contains check means a Messenger that is already registered is not added a second time.
	 */
	public void AddHandler(Messenger hnd)
	{
		if (!_Messengers.contains(hnd)) _Messengers.add(hnd);
	}
	
	public void RemoveHandler(Messenger hnd)
	{
		if (_Messengers.contains(hnd)) _Messengers.remove(hnd);
	}
	
	
	private void FlagContacts()
	{
		try
		{
			CommonBase.CurrentSync.FlagContacts();
		}
		catch (Exception ex)
		{
			CommonBase.DebugLog(null, ex);
		}
	}
	
	
	/**
	 * Publishes this instance for NotifyService and registers the command receiver once. A worker
	 * thread then sets up the location manager, takes a first location, installs callbacks that
	 * broadcast NOTIFY_GPSCHANGED and NOTIFY_GPSRANKINGSET, and starts the timer.
	 */
	@Override
	public void onCreate()
	 {
		CommonBase.ServiceInstance = this;

		// Registered once per service, not on every start, so that each command runs once.
		registerReceiver(receiver, new IntentFilter(NOTIFICATION_TO_SERVICE));

		Thread worker = new Thread(new Runnable() {
			@Override
			public void run()
			{
				MyLocationManager._Manager = (LocationManager)getSystemService(LOCATION_SERVICE);
				MyLocationManager._Ctx = AppService.this;

				//Initial location update
				MyLocationManager.Update(AppService.this);

				MyLocationManager.OnNewLocation = new Runnable(){

					@Override
					public void run()
					{
						NotifyHandlers(NOTIFY_GPSCHANGED, null);
					}
				};

				MyLocationManager.OnRankingSet = new Runnable(){

					@Override
					public void run()
					{
						NotifyHandlers(NOTIFY_GPSRANKINGSET, null);
					}
				};

				StartGpsTimer();
			}
		});

		worker.start();
	}

	/**
	 * Cancels any earlier timer, then schedules a task that runs at once and every ten minutes
	 * after. Each run refreshes the location only while the app is running in the foreground.
	 * Otherwise the task cancels its own timer, and periodic updates stay off until CMD_GPS, a
	 * warm start or a new service creation starts them again.
	 */
	private void StartGpsTimer()
	{
		try
		{
			if (_GPSTimer != null)
			{
				_GPSTimer.cancel();
				_GPSTimer = null;
			}
		}
		catch(Exception ex)
		{
			CommonBase.DebugLog("AppService", ex);
		}

		try
		{
			_GPSTimer = new Timer();

			_GPSTimer.scheduleAtFixedRate(new TimerTask() {
										  @Override
										  public void run()
										  {
											  try
											  {
												  if (CommonBase.IsAppRunningAndInFront(getApplicationContext()))
												  {
													  if (!MyLocationManager.Update(getApplicationContext()))
													  {
														  //Fall back to the stored location when no GPS fix is available
														  @SuppressWarnings("deprecation")
														  HashMap<String, String> position = CommonBase.GetLocation(false);

														  Location newLocation = new Location("HOMEBASE");
														  CommonBase.CurrentLocation.setLatitude(Double.parseDouble(position.get("geo_lat")));
														  CommonBase.CurrentLocation.setLongitude(Double.parseDouble(position.get("geo_lng")));

														  MyLocationManager.updateServerPosition(newLocation);
													  }
												  }
												  else
												  {
													  _GPSTimer.cancel();
													  _GPSTimer = null;
												  }
											  }
											  catch (Exception ex)
											  {
												  CommonBase.DebugLog("AppService", ex);
											  }
										  }
									  },
									  0,
									  GPS_UPDATE_INTERVAL);
		}
		catch (Exception ex)
		{
			CommonBase.DebugLog("AppService", ex);
		}
	}


	/**
	 * A start intent whose action is "6", sent by the notification's pause button, only stops the
	 * radio and returns START_REDELIVER_INTENT. Any other start runs the setup worker again: it
	 * creates the send-sound player and a new messenger wired to the status handler, starts
	 * receiving and sending, syncs cached data and updates the location. START_NOT_STICKY means
	 * the system does not recreate the service after killing it unless start requests are pending.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
        	if (intent.getAction() != null && intent.getAction().equals(String.valueOf(AppService.CMD_RADIO_STOP)))
        	{
        		StopRadio();
        		return Service.START_REDELIVER_INTENT;
        	}
		}
		
		CommonBase.ServiceInstance = this;
		

		Thread worker = new Thread(new Runnable() {

			@Override
			public void run()
			{
				try
				{
					_NotifyPlayer = MediaPlayer.create(AppService.this, R.raw.soundsend);

					_NearoxMessenger = new NearoxMessenger(getApplicationContext());
					_NearoxMessenger.AddNotifyHandler(mNearoxMessageNotifyHandler);

					_NearoxMessenger.BeginnReceive();

					_NearoxMessenger.RunSendWorker();

					//Register C2DM
					RegisterC2DM();

					CommonBase.Stamps = CommonBase.CurrentCache.SyncStamps();
					CommonBase.CurrentSync.SyncInterests();

					CommonBase.CurrentSync.GetCategories();

					CommonBase.Statuse = CommonBase.CurrentSync.SyncStatusDictionary();

					CommonBase.CurrentCache.LoadUnblurImages();

					boolean gps = MyLocationManager.Update(getApplicationContext());

					if (!gps)
					{
						//Fall back to the stored location when no GPS fix is available
						@SuppressWarnings("deprecation")
						HashMap<String, String> position = CommonBase.GetLocation(false);

						Location newLocation = new Location("HOMEBASE");
						CommonBase.CurrentLocation.setLatitude(Double.parseDouble(position.get("geo_lat")));
						CommonBase.CurrentLocation.setLongitude(Double.parseDouble(position.get("geo_lng")));

						MyLocationManager.updateServerPosition(newLocation);
					}
				}
				catch (Exception ex)
				{
					CommonBase.DebugLog(null, ex);
				}
			}
		});

		worker.start();
		
		
		return Service.START_NOT_STICKY;
	}

	/**
	 * Any exception, such as the RuntimeException that log throws on interruption, is dropped
	 * silently.
	 */
	private void AddLogJob(String error)
	{
		try
		{
			LoggerThread.getLogger().log(error);
		}
		catch (Exception ex)
		{}
	}

	/**
	 * A single background thread takes queued error texts one at a time and posts each one to the
	 * server. The queue holds 100 entries, and log blocks the caller while it is full. The thread
	 * stops on interruption or when it takes the SHUTDOWN_REQ object; after that, log drops
	 * messages.
	 */
	public static class LoggerThread extends Thread
	{
		/**
		 * Created eagerly: the constructor starts the thread during class initialisation, so
		 * getLogger returns a thread that has already been started.
		 */
		private static final LoggerThread instance = new LoggerThread();
		private static final String SHUTDOWN_REQ = "SHUTDOWN";

		private BlockingQueue<String> itemsToLog = new ArrayBlockingQueue<String>(100);
		private volatile boolean loggerTerminated;
		private volatile boolean shuttingDown;

		private LoggerThread()
		{
			start();
		}

		public static LoggerThread getLogger()
		{
			return instance;
		}

		public void log(String aMessage)
		{
			if (shuttingDown || loggerTerminated)
			{
				// Messages are dropped once the logger is shutting down or has terminated.
			}
			else
			{
				try
				{
					// Fill the queue, block until space is available.
					itemsToLog.put(aMessage);
				}
				catch (InterruptedException e)
				{
					// Restores the interrupt flag before throwing, so the caller's thread still
					// sees the interruption.
					Thread.currentThread().interrupt();
					throw new RuntimeException("Unexpected interruption");
				}
			}
		}

		@Override
		public void run()
		{
			try
			{
				while (true)
				{
					String line = itemsToLog.take();

					if (line == SHUTDOWN_REQ)
					{
						return;
					}

					// PostError runs on this thread, so a slow post delays later messages and lets
					// the queue fill up. A runtime exception from PostError also ends the loop,
					// and finally then marks the logger terminated.
					NearoxApi.PostError(line);
				}
			}
			catch (InterruptedException e)
			{
				// Allow thread to exit
			}
			finally
			{
				loggerTerminated = true;
			}
		}
	}
}
