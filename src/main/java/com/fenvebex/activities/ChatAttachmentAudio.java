/*
 * Plays the audio attachment of a chat message. onCreate checks the Vitamio libraries and then
 * starts AsyncAudioLoad with the message_id and expiration_date extras. The task downloads the
 * attachment through NearoxApi, writes it to the cache as an mp3 file and returns that file's path
 * to the UI thread. onPostExecute plays the file with the platform MediaPlayer and hides the
 * spinner. The Vitamio player only carries an error listener that closes the screen. onDestroy
 * releases both players.
 */
package com.fenvebex.activities;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.fenvebex.common.BaseActivity;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.DownloadResult;
import com.fenvebex.common.NearoxApi;
import com.fenvebex.views.R;

import io.vov.vitamio.LibsChecker;
import io.vov.vitamio.MediaPlayer;

import java.io.File;

public class ChatAttachmentAudio extends BaseActivity  {

	private String _MessageId = null;
	private MediaPlayer _MediaPlayer;
	private android.media.MediaPlayer _AudioPlayer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chatattachmentaudio);

		// FLAG_SECURE keeps the window out of screenshots and off non-secure displays while the
		// attachment is open.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

      ImageView img_goback = (ImageView)findViewById(R.id.img_goback);
      img_goback.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	finish();
		    }
		});

		// finish() only schedules closing, so return before the player below is created when the
		// check fails.
		if (!LibsChecker.checkVitamioLibs(this)) { finish(); return; }
		_MediaPlayer = new MediaPlayer(this);
		_MediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {

				ChatAttachmentAudio.this.finish();

				// Returning true tells Vitamio the error was handled after the screen has been
				// asked to close.
				return true;
			}
		});

		// Check required arguments
		Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("message_id")) {
        	_MessageId = extras.getString("message_id");

        	AsyncAudioLoad loader = new AsyncAudioLoad();
        	// If expiration_date is absent, getString yields null.
        	loader.execute(extras.getString("message_id"), extras.getString("expiration_date"));
        }
        
        ProgressBar pgb_load = (ProgressBar)findViewById(R.id.pgb_load);
        pgb_load.setVisibility(View.VISIBLE);
	}

	public class AsyncAudioLoad extends AsyncTask<Object, Object, Object> {
	    private byte[] imageData = null;

		@Override
		protected Object doInBackground(Object... params) {
			Object ret = null;

			try {
				String messageId = params[0].toString();
				// With a null expiration date this toString throws NullPointerException. The catch
				// below turns that into a null result, so nothing plays.
				params[1].toString();

				SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();

				db.rawQuery("SELECT id, localuri FROM cache_common WHERE picUrl=?;", new String[] { "message_video_" + messageId + ".mp3" }).close();

				DownloadResult response = NearoxApi.GetMessageAttachment(messageId, "audio_mp3");

				// Only a 200 response is cached and played; any other code leaves ret null.
				if (response.ResponseCode == 200) {
	                imageData = response.Data;

	                String filename = "message_video_" + messageId + ".mp3";
	                File file = CommonBase.CurrentCache.WriteCachedFile(imageData, filename, true);

	                ret = file.getPath();
				}
			} catch (Exception ex1) {
				CommonBase.DebugLog(null, ex1);
			}

			return ret;
		}
		
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// A null result, from a failed download or a caught exception, leaves the spinner
			// visible and creates no player.
			if (result != null) {
				
				android.media.MediaPlayer mp;
				
				try {
					mp = new android.media.MediaPlayer();
					// The player is stored in the field before prepare, so onDestroy still
					// releases it if setDataSource or prepare throws.
					_AudioPlayer = mp;
					mp.setDataSource(result.toString());
					mp.setVolume(1, 1);
					// prepare runs synchronously on the UI thread, which is workable only because
					// the source is a local cached file.
					mp.prepare();
					mp.start();
					
					ProgressBar pgb_load = (ProgressBar)findViewById(R.id.pgb_load);
					pgb_load.setVisibility(View.INVISIBLE);
				} catch (Exception ex2) {
					CommonBase.DebugLog(null, ex2);
				}
			}
		}
	}

	@Override
	protected void onResume() {
		CommonBase.HandleResume(this);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		CommonBase.HandlePause(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Both players are released and nulled here, so a second teardown finds nothing left to
		// release.
		if (_AudioPlayer != null) {
			_AudioPlayer.release();
			_AudioPlayer = null;
		}
		if (_MediaPlayer != null) {
			_MediaPlayer.release();
			_MediaPlayer = null;
		}
		super.onDestroy();
	}
}
