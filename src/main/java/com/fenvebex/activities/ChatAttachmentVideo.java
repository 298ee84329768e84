/*
 * Full-screen player for a chat message's video attachment that is downloaded whole and stored on
 * the device. With a "message_id" extra, AsyncVideoLoad fetches the "video" attachment on a worker
 * thread, writes it through CommonBase.CurrentCache.WriteCachedFile, records the file in the
 * cache_common table and returns its path. onPostExecute then hides the progress overlay and plays
 * that local file. Without the extra no task runs and the overlay stays visible.
 */
package com.fenvebex.activities;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.fenvebex.common.BaseActivity;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.DownloadResult;
import com.fenvebex.common.NearoxApi;
import com.fenvebex.controls.MessageTimeView;
import com.fenvebex.views.R;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.widget.MediaController;
import io.vov.vitamio.widget.VideoView;

import java.io.File;

public class ChatAttachmentVideo extends BaseActivity 
{
	private MessageTimeView drawView;
	private String _MessageId = null;
	private FrameLayout _floProgress = null;
	private VideoView _videoView; 

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    getWindow().setFlags( 
	    		WindowManager.LayoutParams.FLAG_FULLSCREEN,
	    		WindowManager.LayoutParams.FLAG_FULLSCREEN); 
	    
	    setContentView(R.layout.chatattachmentvideo);

		if (!io.vov.vitamio.LibsChecker.checkVitamioLibs(this))
			finish();

	    _floProgress = (FrameLayout) findViewById(R.id.flo_progress); 
	    _videoView = (VideoView) findViewById(R.id.surface_view); 

	    
	    _floProgress.setVisibility(View.VISIBLE);
	    
	    Bundle extras = getIntent().getExtras(); 
	    if (extras != null && extras.containsKey("message_id")) {
	    	_MessageId = extras.getString("message_id");
			AsyncVideoLoad prof = new AsyncVideoLoad();
			prof.execute(extras.getString("message_id"));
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

	public class AsyncVideoLoad extends AsyncTask<Object, Object, Object> {
		/**
		 * Holds the downloaded bytes of a successful load; stays null when the response is not
		 * 200.
		 */
		private byte[] imageData = null;

		protected Object doInBackground(Object... postData) {
			try {
				String picUrl = postData[0].toString();
				// A writable handle is needed because a row is inserted after the download.
				SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
				// The cache lookup result is not used; the video is always downloaded
				db.rawQuery("SELECT id, localuri FROM cache_common WHERE picUrl=?;", new String[] {"message_video_" + picUrl + ".mp4"}).close();

				DownloadResult image = NearoxApi.GetMessageAttachment(picUrl, "video");
				if (image.ResponseCode == 200) {
					imageData = image.Data;
					// For message id 42 this gives "message_video_42.mp4", used both as the cached
					// file's name and as the picUrl key stored in cache_common.
					String filename = "message_video_" + picUrl + ".mp4";
					File imagefile = CommonBase.CurrentCache.WriteCachedFile(imageData, filename, true);
					// The row pairs the file's absolute path with the name key and the current
					// time from SQLite.
					db.execSQL("INSERT INTO cache_common (created, localuri, picUrl) VALUES (DATETIME('now'), ?, ?);", new String[] {imagefile.getAbsolutePath(), filename});
					
					// A non-null path reaches onPostExecute; null means a non-200 response or an
					// exception anywhere above, including the write or the insert.
					return imagefile.getPath();
				}
			} catch (Exception e) {
				CommonBase.DebugLog(null, e);
			}
			return null;
		}

		protected void onPreExecute() {

		}

		protected void onPostExecute(Object result) {
			try {
				// Hidden on every outcome; on a null result nothing is set on the view and no
				// video plays.
				_floProgress.setVisibility(View.GONE);
				
				if (result != null) {
					_videoView.setVideoPath(result.toString()); 
					_videoView.setMediaController(new MediaController(ChatAttachmentVideo.this)); 
					_videoView.requestFocus(); 
					_videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() { 
						@Override
						public void onPrepared(MediaPlayer mediaPlayer) { 
							mediaPlayer.setPlaybackSpeed(1.0f); 
						} 
					}); 
				} 

			} catch (Exception e) {
				CommonBase.DebugLog(null, e);
			}
		}
	}
}
