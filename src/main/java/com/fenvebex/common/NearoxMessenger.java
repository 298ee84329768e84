/*
 * Queues outgoing chat messages, sends them in the background and fetches new ones, reporting each
 * event to registered Android handlers. Each Enqueue method builds a NearoxMessage, writes it as
 * an 'enqueued' row through SaveSendMessage, announces MESSAGE_SEND_ENQUEUED and starts the send
 * worker. That worker reads enqueued messages from CurrentSync about once a second and posts each
 * one; success or failure then updates the row's status by guid. Receiving runs on a static
 * single-thread scheduler or on demand, and the volatile _Receiving flag keeps these paths from
 * syncing at the same time. Push callbacks trigger receives and mark rows delivered by server
 * identifier.
 */
package com.fenvebex.common;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class NearoxMessenger
{
	/**
	 * Codes sent as Message.what to every registered handler; obj carries the server message id,
	 * the received message map, or null, depending on the code.
	 */
	public static final int MESSAGE_SEND_SUCCESS = 1;
	public static final int MESSAGE_SEND_FAILED = 2;
	public static final int MESSAGE_SEND_OFFLINE = 3;
	public static final int MESSAGE_RECEIVED = 4;
	public static final int MESSAGE_SEND_ENQUEUED = 5;
	public static final int MESSAGE_DELIVERED = 6;
	
	/**
	 * Receive periods in milliseconds: 10 s while chatting, 60 s otherwise.
	 */
	private static final int REQUEST_INTERVAL_CHAT = 10000;
	private static final int REQUEST_INTERVAL_DEFAULT = 60000;
	
	private static boolean _Dispose = false;
	/**
	 * Static, so the period is shared by every instance; it is read only when RunReceiveWorker
	 * schedules the task.
	 */
	private static int REQUEST_INTERVAL = REQUEST_INTERVAL_DEFAULT;
	/**
	 * One thread shared by all instances; with fixed-rate scheduling a slow run delays the next
	 * one instead of overlapping it.
	 */
	private static ScheduledExecutorService _ScheduleTaskExecutor = Executors.newScheduledThreadPool(1);
	/**
	 * This flag and _StopSending are read and written under this object's monitor by
	 * RunSendWorker, StopSendWorker and the worker thread.
	 */
	private boolean _SendWorkerWorking = false;
	private boolean _ReceiveWorkerWorking = false;
	private ArrayBlockingQueue<NearoxMessage> _MessageQueue;
	private Context _Context = null;
	private Date _NextReceiveRun = null;
	private boolean _StopSending = false;
	/**
	 * Volatile because polling threads spin on it while another thread runs DoReceive.
	 */
	private volatile boolean _Receiving = false;
	/**
	 * Plain list with no locking; adding the same handler twice makes it receive each notification
	 * twice.
	 */
	private ArrayList<Handler> _NotifyHandlers;

	public NearoxMessenger(Context ctx)
	{
		_Context = ctx;
		// Bounded to 100 entries; offer() drops the entry when full rather than blocking.
		_MessageQueue = new ArrayBlockingQueue<NearoxMessage>(100);
		_NotifyHandlers = new ArrayList<Handler>();
		// Rows left 'failed' by an earlier run go back to 'enqueued' with a zero retry count, so
		// each new messenger gives them another set of attempts.
		ResetFailed();
	}
	
	@SuppressWarnings("rawtypes")
	private void NotifyHandlers(int what, Object param) 
	{
		for (Handler h : _NotifyHandlers) 
		{
			// A fresh Message per handler is needed because one Message object cannot be sent to
			// two targets; each handler processes it on its own looper thread.
			Message imsg = Message.obtain(h, what, param);
			h.sendMessage(imsg);
		}
	}
	
	@SuppressWarnings("unchecked")
	public void SetInterval(boolean chat)
	{
		// Only changes the static period; a receive task that is already scheduled keeps the
		// period it was started with.
		if (chat)
		{
			REQUEST_INTERVAL = REQUEST_INTERVAL_CHAT;
		}
		else
		{
			REQUEST_INTERVAL = REQUEST_INTERVAL_DEFAULT;
		}
	}
	@SuppressWarnings("unchecked")
	private void SaveSendMessage(NearoxMessage msg)
	{
		try
		{
			// Builds the local row for an outgoing message; it starts in status 'enqueued' and is
			// later found again by its guid, and fields the server fills in are stored as empty
			// strings.
			CommonBase.LastReceivedMessageDate = new Date();
			SimpleDateFormat outputDateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			outputDateFormater.setTimeZone(TimeZone.getTimeZone("UTC"));
	    	HashMap<String, Object> sMsg = new HashMap<>();
	    	sMsg.put("identifier", "");
	    	// Local creation time in UTC; UpdateSendMessage later replaces it with the server's
	    	// creation time.
	    	sMsg.put("created_at", outputDateFormater.format(new Date()));
	    	sMsg.put("duration", "");
	    	sMsg.put("geo_lat", msg.GeoLat);
	    	sMsg.put("geo_lng", msg.GeoLng);
	    	sMsg.put("location", msg.Location);
	    	sMsg.put("sender_id", msg.SenderId);
	    	sMsg.put("recipient_id", msg.RecipientId);
	    	String payload = "";
	    	// Media may be given as bytes or as a local path. Both audio variants add the same
	    	// tokens, and the else-if keeps them from being added twice. Example: audio and an
	    	// image give "audio,audio_amr,image,imagethumb," before the trim.
	    	if ((msg.Audio != null) || (msg.AudioPath != null))
	    	{
	    		payload += "audio,audio_amr,";
	    	}
	    	else if ((msg.AudioAmr != null) || (msg.AudioAmrPath != null))
	    	{
	    		payload += "audio,audio_amr,";
	    	}
	    	if ((msg.Image != null) || (msg.ImagePath != null))
	    	{
	    		payload += "image,imagethumb,";
	    	}
	    	if ((msg.Video != null) || (msg.VideoPath != null))
	    	{
	    		payload += "video,poster_pic,";
	    	}
	    	// Drops the trailing comma, so the example becomes "audio,audio_amr,image,imagethumb";
	    	// with no media the payload stays empty.
	    	if (payload.endsWith(","))
	    	{
	    		payload = payload.substring(0, payload.length() -1);
	    	}
	    	sMsg.put("payload", payload);
	    	if (msg.StampId != null)
	    	{
	    		sMsg.put("stampId", msg.StampId);
	    	}
	    	sMsg.put("street", msg.Street);
	    	sMsg.put("city", msg.City);
	    	sMsg.put("status", "enqueued");
	    	sMsg.put("poi_id", "");
	    	sMsg.put("category_id", "");
	    	sMsg.put("is_public", "");
	    	sMsg.put("distance", "");
	    	if (msg.Expiration != null)
	    	{
	    		sMsg.put("expiration_date", msg.Expiration);
	    	}
	    	else
	    	{
	    		sMsg.put("expiration_date", "");
	    	}
	    	sMsg.put("poi_name", "");
	    	sMsg.put("topcount", "");
	    	sMsg.put("child_id", "");
	    	sMsg.put("favorite_position", "");
	    	sMsg.put("request_message", "");
	    	sMsg.put("guid", msg.Guid);
	    	sMsg.put("message_type", msg.MessageType);
	    	sMsg.put("woizz_type_id", msg.WoizzTypeId);
	    	sMsg.put("extended_recipient_type", "");
	    	sMsg.put("deliverydate", "");
	    	sMsg.put("ilike","");
	    	sMsg.put("reported","");
	    	sMsg.put("reportType","");
	    	sMsg.put("publicUser","");
	    	sMsg.put("comment_count","");
	    	sMsg.put("bubblebackgroundid","");
	    	sMsg.put("template_ids","");
	    	sMsg.put("hash","");
	    	sMsg.put("deeplink","");
	    	sMsg.put("textPayload", msg.Text);
	    	sMsg.put("sender_name","");
	    	sMsg.put("justFetched","");
	    	if (msg.CommentForMessage != null)
	    	{
	    		sMsg.put("commentForMessage", msg.CommentForMessage);
	    	}
	    	else
	    	{
	    		sMsg.put("commentForMessage", "");
	    	}
	    	sMsg.put("additionalinfo", msg.AdditionalInfo);
	    	sMsg.put("local_audio", msg.AudioPath);
	    	sMsg.put("local_video", msg.VideoPath);
	    	sMsg.put("local_image", msg.ImagePath);
	    	// Any failure while building or saving is only logged, so the enqueue method still
	    	// notifies and starts the worker.
	    	CommonBase.CurrentSync.SaveMessage(sMsg);
		}
		catch(Exception ex)
		{
			CommonBase.DebugLog("NearoxMessenger", ex);
		}
	}
	@SuppressWarnings("unchecked")
	private void UpdateSendMessage(NearoxMessage msg, String messageId, String created)
	{
		try
		{
			Log.v("Messenger", "Update Message " + messageId + " to " + created);
			SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			// Moves the row from 'enqueued' to 'send', stores the server id, and turns the
			// server's created value, a Unix time in seconds, into SQLite's date-time text.
			db.execSQL("UPDATE messages SET identifier = ?, status = 'send', created_at=DATETIME(?, 'unixepoch') WHERE guid = ?;", new String[]{messageId, created, msg.Guid});
			// Fetches the stored server copy of the message by id and takes its payload, which
			// replaces the locally built token list.
			ArrayList messages = NearoxApi.MessagesFull(false, true, "", messageId);
			if (messages != null)
			{
				if (messages.size() > 0)
				{
					HashMap<String, Object> m = (HashMap<String, Object>)messages.get(0);
					db.execSQL("UPDATE messages SET payload=? WHERE identifier = ?;", new String[]{m.get("payload").toString(), messageId});
				}
			}
		}
		catch(Exception ex)
		{
			CommonBase.DebugLog("NearoxMessenger", ex);
		}
	}
	private void UpdateFailedSendMessage(NearoxMessage msg, int retrycount)
	{
		try
		{
			Log.v("Messenger", "Update Message failed");
			SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			// A count of 6 or more marks the row 'failed' and notifies handlers; counts 1 to 5 are
			// only stored. For example, the sixth failed post of the same object makes it failed.
			if (retrycount > 5)
			{
				db.execSQL("UPDATE messages SET status = 'failed' WHERE guid = ?;", new String[]{msg.Guid});
				NotifyHandlers(MESSAGE_SEND_FAILED, null);
			}
			else
			{
				db.execSQL("UPDATE messages SET retrycount = ? WHERE guid = ?;", new String[]{String.valueOf(retrycount), msg.Guid});
			}
		}
		catch(Exception ex)
		{
			CommonBase.DebugLog("NearoxMessenger", ex);
		}
	}
	private void ResetFailed()
	{
		try
		{
			Log.v("Messenger", "Reset Message failed");
			SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			// Runs once per construction; the empty argument array binds nothing.
			db.execSQL("UPDATE messages SET status = 'enqueued', retrycount = 0 WHERE status = 'failed';", new String[]{});
		}
		catch(Exception ex)
		{
			CommonBase.DebugLog("NearoxMessenger", ex);
		}
	}
	private boolean SendMessage(NearoxMessage msg)
	{
		boolean success = false;
		try
		{
			// Returns true only when the API reports success; an exception leaves success false
			// without raising the retry count.
			PostMessageResult result = NearoxApi.PostMessage(msg);
			success = result.Success;
			if (result.Success)
			{
				UpdateSendMessage(msg, result.ResponseMessage.get("message_id").toString(), result.ResponseMessage.get("created").toString());
				// Handlers receive the server message id as obj, the same id later used by
				// C2DMMessageDelivered.
				NotifyHandlers(MESSAGE_SEND_SUCCESS, result.ResponseMessage.get("message_id").toString());
			}
			else
			{
				// The retry count lives on the message object, so it grows only while that same
				// object is retried.
				msg.RetryCount++;
				UpdateFailedSendMessage(msg, msg.RetryCount);
			}
		}
		catch(Exception ex)
		{
			CommonBase.DebugLog("NearoxMessenger", ex);
		}	
		return success;
	}
	@SuppressWarnings("unchecked")
	private void DoReceive()
	{
		try
		{
			CommonBase.DebugLog("Messenger", "Run Receive...");
			_Receiving = true;
			// Marks a receive as running before syncing so that the scheduled task, ManualReceived
			// and push threads do not start another one.
			ArrayList newMessages = CommonBase.CurrentSync.SyncMessages(false, false);
			if (newMessages != null)
			{
				if (newMessages.size() > 0)
				{
					// Only element 0 of the synced list is checked and announced; messages sent by
					// the current profile produce no notification.
					HashMap<String, Object> lastMessage = (HashMap<String, Object>)newMessages.get(0);
					if (!(lastMessage.get("sender_id").toString().equals(CommonBase.MyProfile.identifier)))
					{
						CommonBase.LastReceivedMessageDate = new Date();
						String sender_id = lastMessage.get("sender_id").toString();
						//Let's get the profile of the sender
						FenvebexCustomer profile = null;
						// Looks for the sender in the cached contact profiles by identifier before
						// asking the API.
						for (Object oContProf : CommonBase.ContactProfiles)
						{
							if (((HashMap<String, Object>)oContProf).get("identifier").toString().equals(sender_id))
							{
								profile = (FenvebexCustomer)oContProf;
								break;
							}
						}
						if (profile == null)
						{
							// Fallback when the sender is not a cached contact; the first entry of
							// the extended-profile result is attached.
							ArrayList profileList = NearoxApi.ExtendedProfile(sender_id);
							profile = (FenvebexCustomer)profileList.get(0);
						}
						lastMessage.put("Profile", profile);
						// Handlers get the message map with the sender profile under the key
						// "Profile".
						NotifyHandlers(MESSAGE_RECEIVED, lastMessage);
					}
				}
			}
			// Runs after every sync, whether or not new messages arrived.
			CommonBase.CurrentSync.SyncSendMessageStatus();
			CommonBase.DebugLog("Messenger", "Receive finished");
		}
		catch(Exception ex)
		{
			CommonBase.DebugLog("NearoxMessenger", ex);
		}
		finally
		{
			// Cleared in finally so a failed sync does not leave waiting threads spinning forever.
			_Receiving = false;
		}
	}
	private void RunReceiveWorker()
	{
		// Guards against scheduling a second periodic task from this instance.
		if (!_ReceiveWorkerWorking)
		{
			_ReceiveWorkerWorking = true;
			try
			{
				try
				{
					// Looper.prepare throws if the calling thread already has a looper; that case
					// is logged and scheduling goes on.
					Looper.prepare();
				}
				catch(Exception ex)
				{
					CommonBase.DebugLog("NearoxMessenger", ex);
				}
				try
				{
					// Starts immediately (initial delay 0) and repeats every REQUEST_INTERVAL
					// milliseconds as read at this moment.
					_ScheduleTaskExecutor.scheduleAtFixedRate
					(
						new Runnable() 
						{
						  	public void run() 
						  	{
							  	try
							  	{
							  		CommonBase.DebugLog("Messenger", "ReceiveWorker ping");
							  		PowerManager pm = (PowerManager)_Context.getSystemService(Context.POWER_SERVICE);
									// Ticks only sync while the screen is on and the app is in
									// front; other ticks do nothing.
									if ((pm.isScreenOn())
										&&
										(CommonBase.IsAppRunningAndInFront(_Context)))
									{
										// Waits in 100 ms steps for a receive started elsewhere to
										// finish, which blocks the shared scheduler thread
										// meanwhile.
										while (_Receiving)
										{
											Thread.sleep(100);
										}
										DoReceive();
									}
							  	}
							  	catch(Exception ex)
							  	{
									CommonBase.DebugLog("NearoxMessenger", ex);
								}
						  	}
						}, 
						0, 
						REQUEST_INTERVAL, 
						TimeUnit.MILLISECONDS
					);
				}
				catch(Exception ex)
				{
					CommonBase.DebugLog("NearoxMessenger", ex);
					// Clearing the flag lets a later BeginnReceive try scheduling again.
					_ReceiveWorkerWorking = false;
				}
			}
			catch(Exception ex)
			{
				CommonBase.DebugLog("NearoxMessenger", ex);
				_ReceiveWorkerWorking = false;
			}
		}		
	}
	public synchronized void StopSendWorker()
	{
		// Only sets a request; the worker thread sees it at the top of its next loop, up to about
		// one second later.
		if (_SendWorkerWorking)
		{
			_StopSending = true;
		}
	}
	public synchronized void RunSendWorker() 
	{
		if (!_SendWorkerWorking)
		{
			_SendWorkerWorking = true;
			// Clears a stop left over from a worker that has already ended.
			_StopSending = false;
			Thread t = new Thread(new Runnable() 
			{
				@Override
				public void run() 
				{
					boolean stopped = false;
					try
					{
						// Each pass takes the current list of enqueued messages, posts them one
						// after another, then sleeps one second.
						while (true)
						{
							try
							{
								// The stop check holds the same monitor as StopSendWorker and
								// RunSendWorker, so a stop is either seen here or cancelled by
								// RunSendWorker, never half applied.
								synchronized (NearoxMessenger.this)
								{
									if (_StopSending)
									{
										stopped = true;
										_SendWorkerWorking = false;
										// Return still passes through finally; stopped being true
										// there keeps it from clearing the flag a second time.
										return;
									}
								}
								ArrayList<NearoxMessage> messages = CommonBase.CurrentSync.GetEnqueuedMessages();
								if (messages != null)
								{
									for (NearoxMessage m : messages)
									{
										SendMessage(m);
									}
								}
								Thread.sleep(1000);
							}
							catch(Exception ex)
							{
								// Errors in one pass are logged and the loop continues; only a
								// stop request ends the thread.
								CommonBase.DebugLog("NearoxMessenger", ex);
							}
						}
					}
					catch(Exception ex)
					{
						CommonBase.DebugLog("NearoxMessenger", ex);
					}
					finally
					{
						// Cleared when the thread ends so a later RunSendWorker can start a new
						// thread; a stop has already cleared it.
						synchronized (NearoxMessenger.this)
						{
							if (!stopped)
							{
								_SendWorkerWorking = false;
							}
						}
					}
				}
			});
			t.start();
		}
		else
		{
			// A running worker that has not yet acted on a pending stop keeps running.
			_StopSending = false;
		}
	}
	
	// Works out the address of a message's GPS position before it is saved; a failed lookup leaves
	// the message without an address and still lets it be sent.
	private void GeocodeLocation(NearoxMessage msg)
	{
		if (!CommonBase.isNullOrBlank(msg.GeoLat))
		{
			try
			{
				HashMap<String, String> location = CommonBase.Geocode(String.valueOf(msg.GeoLat), String.valueOf(msg.GeoLng));
				msg.Location = location.get("displayaddress").toString();
			}
			catch(Exception ex)
			{
				CommonBase.DebugLog("NearoxMessenger", ex);
			}
		}
	}
	
	public void AddNotifyHandler(Handler hdl)
	{
		// Handlers added later miss events that were already sent.
		_NotifyHandlers.add(hdl);
	}
	
	//Methods to handle messages
	public void EnqueueStampMessage(String recipient, String text, String stampId)
	{
		try
		{
			NearoxMessage msg = new NearoxMessage();
			msg.SenderId = CommonBase.MyProfile.identifier;
			msg.RecipientId = recipient;
			msg.Text = text;
			msg.StampId = stampId;
			// Stamp messages carry type id "10"; the other enqueue methods use "0" or leave the
			// type unset.
			msg.WoizzTypeId = "10";
			// This offer comes before SaveSendMessage. A full queue (capacity 100) makes offer
			// return false without throwing, so the message is still saved and announced. The other
			// enqueue methods save first and offer afterwards.
			_MessageQueue.offer(msg);
			SaveSendMessage(msg);
			NotifyHandlers(MESSAGE_SEND_ENQUEUED, null);
			if (!CommonBase.isNullOrBlank(msg.GeoLat))
			{
				HashMap<String, String> location = CommonBase.Geocode(String.valueOf(msg.GeoLat), String.valueOf(msg.GeoLng));
				msg.Location = location.get("displayaddress").toString();
			}
			RunSendWorker();
		}
		catch(Exception ex)
		{
			CommonBase.DebugLog("NearoxMessenger", ex);
		}		
	}
	public void EnqueueMessage(String recipient, String text, boolean gps)
	{
		try
		{
			NearoxMessage msg = new NearoxMessage();
			msg.SenderId = CommonBase.MyProfile.identifier;
			msg.RecipientId = recipient;
			msg.Text = text;
			msg.WoizzTypeId = "0";
			// AddGps runs before GeocodeLocation so the coordinates can be turned into an address
			// before the row is saved.
			if (gps)
			{
				msg.AddGps();
			}
			GeocodeLocation(msg);
			SaveSendMessage(msg);
			NotifyHandlers(MESSAGE_SEND_ENQUEUED, null);
			_MessageQueue.offer(msg);
			RunSendWorker();
		}
		catch(Exception ex)
		{
			CommonBase.DebugLog("NearoxMessenger", ex);
		}
	}
	
	/**
	 * Enqueue a public message comment
	 * @param text The comment text
	 * @param originalSender The sender of the original message
	 * @param originalMessage The id of the original message
	 */
	public void EnqueuePublicComment(String text, String originalSender, String originalMessage)
	{
		try
		{
			NearoxMessage msg = new NearoxMessage();
			msg.SenderId = CommonBase.MyProfile.identifier;
			msg.RecipientId = originalSender;
			msg.Text = text;
			msg.WoizzTypeId = "0";
			// A comment is saved as a "userposting" addressed to the original sender, with the
			// commented message's id stored as commentForMessage.
			msg.MessageType = "userposting";
			msg.CommentForMessage = originalMessage;
			
			SaveSendMessage(msg);
			NotifyHandlers(MESSAGE_SEND_ENQUEUED, null);
			
			_MessageQueue.offer(msg);
			
			if (!CommonBase.isNullOrBlank(msg.GeoLat))
			{
				HashMap<String, String> location = CommonBase.Geocode(String.valueOf(msg.GeoLat), String.valueOf(msg.GeoLng));
				msg.Location = location.get("displayaddress").toString();
			}
			RunSendWorker();
		}
		catch(Exception ex)
		{
			CommonBase.DebugLog("NearoxMessenger", ex);
		}	
		
	}
	
	@SuppressWarnings("unchecked")
	public void EnqueuePublicMessage(String text)
	{
		try
		{
			NearoxMessage msg = new NearoxMessage();
			msg.SenderId = CommonBase.MyProfile.identifier;
			// Public postings are addressed to the sender's own identifier.
			msg.RecipientId = CommonBase.MyProfile.identifier;
			msg.Text = text;
			msg.WoizzTypeId = "0";
			msg.MessageType = "userposting";
			// Only the first link found in the text is kept as additional info.
			ArrayList links = CommonBase.PullLinks(text);
			if ((links != null) && (links.size() > 0))
				msg.AdditionalInfo = links.get(0).toString();
			
			SaveSendMessage(msg);
			NotifyHandlers(MESSAGE_SEND_ENQUEUED, null);
			
			_MessageQueue.offer(msg);
			
			if (!CommonBase.isNullOrBlank(msg.GeoLat))
			{
				HashMap<String, String> location = CommonBase.Geocode(String.valueOf(msg.GeoLat), String.valueOf(msg.GeoLng));
				msg.Location = location.get("displayaddress").toString();
			}
			RunSendWorker();
		}
		catch(Exception ex)
		{
			CommonBase.DebugLog("NearoxMessenger", ex);
		}		
	}
	@SuppressWarnings("unchecked")
	public String EnqueuePublicMessage(String text, byte[] image, String image_local, byte[] audio, String audio_local, byte[] audio_amr, String audio_amr_local, byte[] video, String video_local)
	{
		String messageGuid = null;
		try
		{
			NearoxMessage msg = new NearoxMessage();
			msg.SenderId = CommonBase.MyProfile.identifier;
			msg.RecipientId = CommonBase.MyProfile.identifier;
			msg.MessageType = "userposting";
			msg.Text = text;
			msg.Image = image; 
			msg.Audio = audio;
			msg.AudioAmr = audio_amr;
			msg.Video = video;
			msg.AudioAmrPath = audio_amr_local;
			msg.AudioPath = audio_local;
			msg.VideoPath = video_local;
			msg.ImagePath = image_local;
			ArrayList links = CommonBase.PullLinks(text);
			if ((links != null) && (links.size() > 0))
				msg.AdditionalInfo = links.get(0).toString();
			
			SaveSendMessage(msg);
			NotifyHandlers(MESSAGE_SEND_ENQUEUED, null);
			
			if (!CommonBase.isNullOrBlank(msg.GeoLat))
			{
				HashMap<String, String> location = CommonBase.Geocode(String.valueOf(msg.GeoLat), String.valueOf(msg.GeoLng));
				msg.Location = location.get("displayaddress").toString();
			}
			
			_MessageQueue.offer(msg);
			RunSendWorker();
		}
		catch(Exception ex)
		{
			CommonBase.DebugLog("NearoxMessenger", ex);
		}		
		return messageGuid;
	}
	//Message with parameter
	public String EnqueueMessage(String recipient, String text, boolean gps, byte[] image, String image_local, byte[] audio, String audio_local, byte[] audio_amr, String audio_amr_local, byte[] video, String video_local)
	{
		String messageGuid = null;
		try
		{
			NearoxMessage msg = new NearoxMessage();
			msg.SenderId = CommonBase.MyProfile.identifier;
			msg.RecipientId = recipient;
			msg.Text = text;
			msg.Image = image; 
			msg.Audio = audio;
			msg.AudioAmr = audio_amr;
			msg.Video = video;
			msg.AudioAmrPath = audio_amr_local;
			msg.AudioPath = audio_local;
			msg.VideoPath = video_local;
			msg.ImagePath = image_local;
			if (gps)
			{
				msg.AddGps();
			}
			
			GeocodeLocation(msg);
			
			SaveSendMessage(msg);
			NotifyHandlers(MESSAGE_SEND_ENQUEUED, null);
			
			_MessageQueue.offer(msg);
			RunSendWorker();
		}
		catch(Exception ex)
		{
			CommonBase.DebugLog("NearoxMessenger", ex);
		}		
		return messageGuid;
	}
	public String EnqueueMessage(String recipient, String text, boolean gps, byte[] image, String image_local, byte[] audio, String audio_local, byte[] audio_amr, String audio_amr_local, byte[] video, String video_local, boolean autodelete)
	{
		String messageGuid = null;
		try
		{
			NearoxMessage msg = new NearoxMessage();
			msg.SenderId = CommonBase.MyProfile.identifier;
			msg.RecipientId = recipient;
			msg.Text = text;
			msg.Image = image; 
			msg.Audio = audio;
			msg.AudioAmr = audio_amr;
			msg.Video = video;
			msg.AudioAmrPath = audio_amr_local;
			msg.AudioPath = audio_local;
			msg.VideoPath = video_local;
			msg.ImagePath = image_local;
			if (autodelete)
			{
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US);
				// 604800000 ms is 7 × 24 × 3600 × 1000, so the message expires seven days from
				// now, formatted in the device time zone with US digits.
				msg.Expiration = sdf.format(new Date(new Date().getTime() + 604800000));
			}
			if (gps)
			{
				msg.AddGps();
			}
			
			GeocodeLocation(msg);
			
			SaveSendMessage(msg);
			NotifyHandlers(MESSAGE_SEND_ENQUEUED, null);
			
			_MessageQueue.offer(msg);
			RunSendWorker();
		}
		catch(Exception ex)
		{
			CommonBase.DebugLog("NearoxMessenger", ex);
		}		
		return messageGuid;
	}
	public String EnqueueMessage(String recipient, String text, boolean gps, String imagepath, String audiopath, String audio_amr_path, String videopath)
	{
		String messageGuid = null;
		try
		{
			// This overload takes media only as local file paths; the payload tokens are still
			// derived from those paths.
			NearoxMessage msg = new NearoxMessage();
			msg.SenderId = CommonBase.MyProfile.identifier;
			msg.RecipientId = recipient;
			msg.Text = text;
			msg.ImagePath = imagepath; 
			msg.AudioPath = audiopath;
			msg.AudioAmrPath = audio_amr_path;
			msg.VideoPath = videopath;
			if (gps)
			{
				msg.AddGps();
			}
			
			GeocodeLocation(msg);
			
			SaveSendMessage(msg);
			NotifyHandlers(MESSAGE_SEND_ENQUEUED, null);
			
			_MessageQueue.offer(msg);
			RunSendWorker();
		}
		catch(Exception ex)
		{
			CommonBase.DebugLog("NearoxMessenger", ex);
		}		
		return messageGuid;
	}
	
	public void BeginnReceive()
	{
		// Starts the periodic receive task; later calls on the same instance do nothing while it
		// is scheduled.
		RunReceiveWorker();
	}	
	
	public void HandleC2DMMessage(Intent intent) 
	{
		try
		{
			String action = intent.getAction();

			// On a successful registration the new registration id is passed to the server through
			// UpdateAPN; an error is only logged.
			if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) 
			{
				CommonBase.DebugLog("Messenger", "C2DM - Received Registration");
			    String registrationId = intent.getStringExtra("registration_id");
			    String error = intent.getStringExtra("error");
			    if (error == null)
			    {
			    	Log.v("Messenger", "C2DM - Registration ID: " + registrationId);
			    	NearoxApi.UpdateAPN(registrationId);
			    }
			    else
			    {
			    	Log.v("Messenger", "C2DM - Registration ERROR: " + error);
			    }
			} 
			else 
			if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) 
			{
				CommonBase.DebugLog("Messenger", "C2DM - Received message");
				if (CommonBase.IsVisible)
				{
					
				}
				else
				{
					
				}
			}
		}
		catch(Exception ex)
		{
			CommonBase.DebugLog("NearoxMessenger", ex);
		}
	}
	
	public void ManualReceived()
	{
		try
		{
			// Runs the sync on the caller's thread and returns at once, without waiting, if a
			// receive is already under way.
			if (!_Receiving)
				DoReceive();
		}
		catch(Exception ex)
		{
			CommonBase.DebugLog("NearoxMessenger", ex);
		}			
	}

	@SuppressWarnings("unchecked")
	public void C2DMMessageReceived(JSONObject message)
	{
		try
		{
			Thread receiveThread = new Thread(new Runnable() 
			{
				@Override
				public void run() 
				{
					try
					{
						// The sync runs on a new thread that first waits, in 100 ms steps, for any
						// running receive to end.
						while (_Receiving)
						{
							Thread.sleep(100);
						}
						NearoxMessenger.this.DoReceive();
					}
					catch(Exception ex)
					{
						CommonBase.DebugLog("NearoxMessenger", ex);
					}
				}
			});
			receiveThread.start();
			// Sent right away, before the sync thread has finished, with the integer 0 as obj
			// instead of a message map.
			NotifyHandlers(MESSAGE_RECEIVED, 0);
		}
		catch(Exception ex)
		{
			CommonBase.DebugLog("NearoxMessenger", ex);
		}
	}
	
	@SuppressWarnings("unchecked")
	public void C2DMMessageDelivered(JSONObject message)
	{
		try
		{
			SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			// Matches on the server identifier stored by UpdateSendMessage; DATETIME('now') in
			// SQLite gives UTC time.
			db.execSQL("UPDATE messages SET status = 'delivered', deliverydate = DATETIME('now') WHERE identifier = ?;", new String[]{message.get("messageId").toString()});
			NotifyHandlers(MESSAGE_DELIVERED, message.get("messageId").toString());
		}
		catch(Exception ex)
		{
			CommonBase.DebugLog("NearoxMessenger", ex);
		}
	}
	
	@SuppressWarnings("unchecked")
	public void C2DMMessageDelivered(String messageId)
	{
		try
		{
			SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			// Same update as the JSON overload, for callers that already hold the id; an unknown
			// id changes no rows but still notifies.
			db.execSQL("UPDATE messages SET status = 'delivered', deliverydate = DATETIME('now') WHERE identifier = ?;", new String[]{messageId});
			NotifyHandlers(MESSAGE_DELIVERED, messageId);
		}
		catch(Exception ex)
		{
			CommonBase.DebugLog("NearoxMessenger", ex);
		}
	}
}
