/*
 * Plays a radio stream for a home-screen widget and keeps the widget's button and text in step
 * with playback. Each start intent may carry the widget ids to redraw and a "DO" command: "PLAY"
 * builds a fresh MediaPlayer on the configured stream URL and prepares it asynchronously, while
 * any other value stops and releases it. Once the player is prepared, playback starts and a
 * background task fetches the stream's artist and title. When that task finishes it stores the
 * result in the shared metadata field and redraws. The player, the playing flag, the metadata and
 * the stored widget ids are shared by all these paths, and UpdateWidget reads them to choose the
 * button icon, its broadcast action and the text.
 */
package com.fenvebex.service;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.fenvebex.common.CommonBase;
import com.fenvebex.common.R;
import com.fenvebex.common.StreamMetaInfo;
import com.fenvebex.controls.RadioWidget;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class RadioWidgetService extends Service {

	protected class MetadataTask extends AsyncTask<Object, Void, Object> {
		
		/**
		 * Metadata
		 */
		protected StreamMetaInfo streamMeta;
		
		/**
		 * Fetch Stream Metadata in Background
		 */
		@Override
		protected Object doInBackground(Object... theURL) {
			
			// The task expects a URL as its first argument; anything else throws
			// ClassCastException.
			URL url = (URL)theURL[0];			
			streamMeta = new StreamMetaInfo(url);
			
			try {
				// On IOException the object is still returned, holding whatever refreshMeta
				// managed to set, so the widget is redrawn either way.
				streamMeta.refreshMeta();
			} catch (IOException e) {
				Log.e(MetadataTask.class.toString(), e.getMessage());
			}
			
			return streamMeta;
		}

		/**
		 * Handle metadata on main thread
		 */
		@Override
		protected void onPostExecute(Object oResult) {
			
			try {
				// Runs on the UI thread after doInBackground, so writing the shared metadata and
				// redrawing happen here rather than in the background.
				StreamMetaInfo stmInfo = (StreamMetaInfo)oResult;
				
				streamInfo = stmInfo;
				UpdateWidget();
				
			} catch (Exception e) {
				Log.e(MetadataTask.class.toString(), e.getMessage());
			}			
		}
	}

	/**
	 * Static, so every instance of this service shares it; null means no metadata yet, which makes
	 * a playing widget show "Buffering...".
	 */
	private static StreamMetaInfo streamInfo = null;	
	private MediaPlayer mp = null;
	private int number = 0;	
	private boolean _Playing = false;
	/**
	 * Ids from the last intent carrying EXTRA_APPWIDGET_IDS, kept for later intents without them;
	 * while still null, the loop in UpdateWidget throws and the catch only logs it.
	 */
	private int[] allWidgetIds = null;
	
	private void UpdateWidget() {
		
		try {
			
		    /* "allWidgetIds" holds the ids of the widgets received with the last start intent */
		    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
		
		    /* loop can be used if multiple widgets of the same type have to be updated */
		    for (int currentWidgetId : allWidgetIds) {
		        /* use a remoteViews object to update the ImageView */
		        RemoteViews remoteView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.radio_appwidget);
		        
		        if (_Playing) {
		        	Intent intent = new Intent(getApplicationContext(), RadioWidget.class);
		        	intent.setAction("PAUSE");
		        	
			        // The PAUSE and PLAY intents differ in action, so the button broadcasts
			        // whichever command matches the current state.
			        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			        remoteView.setOnClickPendingIntent(R.id.play, pendingIntent);
		        	
		        	if (streamInfo != null) {
		        		
		        		try {
		        			String s = streamInfo.getTitle();
		        			
		        			// A 60-character title is cut to its first 50 characters plus "...",
		        			// giving 53 characters.
		        			if (s.length() > 50) {
		        				s = s.substring(0, 50) + "...";
		        			}
		        			
		        		remoteView.setTextViewText(R.id.artist, streamInfo.getArtist());
		        		remoteView.setTextViewText(R.id.title, s);
		        		} catch (Exception e) {
		        			CommonBase.DebugLog(null, e);
		        			
		        			remoteView.setTextViewText(R.id.artist, "");
		        			remoteView.setTextViewText(R.id.title, "Playing");
		        		}
		        	} else {
		        		remoteView.setTextViewText(R.id.artist, "");
		        		remoteView.setTextViewText(R.id.title, "Buffering...");
		        	}
		        	
		        	remoteView.setImageViewResource(R.id.play, R.drawable.nearox_fm_pause_112);		    
		        	
		        } else {
		        	Intent intent = new Intent(getApplicationContext(), RadioWidget.class);
		        	intent.setAction("PLAY");
		        	
		        	PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			        remoteView.setOnClickPendingIntent(R.id.play, pendingIntent);		        	
		        	remoteView.setTextViewText(R.id.artist, "");
		        	remoteView.setTextViewText(R.id.title, "");
		        	remoteView.setImageViewResource(R.id.play, R.drawable.nearox_fm_play_112);
		        }
		        
		        /* update the widgets via the service */
		        appWidgetManager.updateAppWidget(currentWidgetId, remoteView);
		    }
			
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
	    
	}
	
	/**
	 * Start Service
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		
		CommonBase.DebugLog("RadioWidgetService", "Called");
		
		try {
			
			AppWidgetManager.getInstance(getApplicationContext());
			
			if (intent != null) {
				if (intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)) {
					allWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
				}								
			}
			
			if (intent != null && intent.hasExtra("DO")) {
				
				if (intent.getStringExtra("DO").equals("PLAY")) {
					
					try {
						// Releasing any previous player first means a repeated PLAY never leaves
						// two streams open.
						if (mp != null) {
							mp.release();							
						}
								
						mp = new MediaPlayer();
						mp.setAudioStreamType(AudioManager.STREAM_MUSIC);			
						mp.setDataSource(CommonBase.EnvironmentRadioStreamUrl);
						mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							
							@Override
							public void onCompletion(MediaPlayer mp) {
								// Completion clears the flag and redraws the widget.
								_Playing = false;
								UpdateWidget();
								
								CommonBase.DebugLog("NearoxRadioService", "OnCompletionListener");
							}
						});
						mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
							
							@Override
							public void onBufferingUpdate(MediaPlayer arg0, int arg1) {
								Log.v("NearoxRadioService", "OnBufferingUpdateListener: " + String.valueOf(arg1));
							}
						});
						mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							
							@Override
							public void onPrepared(MediaPlayer mp) {
								mp.start();
								
								_Playing = true;
								
								CommonBase.DebugLog("NearoxRadioService", "Playing");
								
								try {

									// A new task is made on each prepare because an AsyncTask
									// instance can only be executed once.
									MetadataTask metadataTask = new MetadataTask();
									URL url = new URL(CommonBase.EnvironmentRadioStreamUrl);
									
									metadataTask.execute(url);		
								
								} catch (MalformedURLException e) {
									CommonBase.DebugLog(null, e);
								}
							}
						});
						
						// Clearing the metadata and setting the flag before preparing makes the
						// widget show the pause button with "Buffering..." until the task delivers
						// a title.
						streamInfo = null;
						_Playing = true;
						UpdateWidget();
						
						// Returns at once; playback begins only in onPrepared.
						mp.prepareAsync();
	
					} catch (Exception e){							
						// Setup failed, so the widget goes back to the play button with empty
						// text.
						_Playing = false;
	
						UpdateWidget();
						CommonBase.DebugLog(null, e);
					}
					
				} else {
					// Any "DO" value other than "PLAY", such as "PAUSE", lands here; with no
					// player it only redraws.
					if (mp != null) {
						mp.stop();
						mp.release();
						mp = null;
					}
					
					_Playing = false;				
					UpdateWidget();
				}
								
			} else {
				// An intent without "DO", for example one that only delivers new widget ids, just
				// redraws the current state.
				UpdateWidget();
			}
			
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
		
		super.onStart(intent, startId);
	}		

	@Override
	public void onDestroy() {
		// Frees the player's resources when the service ends so the stream does not keep running.
		if (mp != null) {
			mp.release();
			mp = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Binding is not supported; the service is driven only through start intents.
		return null;
	}		

}
