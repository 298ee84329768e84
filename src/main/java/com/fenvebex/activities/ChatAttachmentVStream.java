/*
 * Full-screen player that streams a chat message's video attachment. With a "message_id" extra,
 * AsyncVideoStreamLoad asks NearoxApi.GetMessageAttachment for the "vstream" attachment on a
 * worker thread and takes the body of a 200 response as the stream URL; onPostExecute hides the
 * progress overlay and hands that URL to the VideoView. With a "url" extra instead, the URL is
 * played at once without a request. "message_id" is checked first, so when both extras exist "url"
 * is ignored, and with neither the overlay stays visible and nothing plays.
 */
package com.fenvebex.activities;

import android.net.Uri;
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

public class ChatAttachmentVStream extends BaseActivity 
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
	    // The message id wins over a direct URL; it is passed to the task as its only parameter.
	    if (extras != null && extras.containsKey("message_id")) {
	    	_MessageId = extras.getString("message_id");
			AsyncVideoStreamLoad prof = new AsyncVideoStreamLoad();
			prof.execute(extras.getString("message_id"));
	    } else if (extras != null && extras.containsKey("url")) {
		    	_floProgress.setVisibility(View.GONE);
				_videoView.setVideoURI(Uri.parse(extras.getString("url"))); 
				_videoView.setMediaController(new MediaController(this)); 
				_videoView.requestFocus(); 
				// Each prepared player is set to normal speed before playback starts.
				_videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() { 
					@Override
					public void onPrepared(MediaPlayer mediaPlayer) { 
						mediaPlayer.setPlaybackSpeed(1.0f); 
					} 
				}); 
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

	public class AsyncVideoStreamLoad extends AsyncTask<Object, Object, Object> {
		
		protected Object doInBackground(Object... postData) {
			try {
				DownloadResult streamUrl = NearoxApi.GetMessageAttachment(postData[0].toString(), "vstream");
				// Only a 200 response counts; its bytes become the URL string using the platform
				// default charset, and any other code or exception returns null.
				if (streamUrl.ResponseCode == 200) {
					return new String(streamUrl.Data);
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
				// Hidden on every outcome; on a null result the view gets no source and the screen
				// stays without video.
				_floProgress.setVisibility(View.GONE);
				
				if (result != null) {
					_videoView.setVideoURI(Uri.parse(result.toString())); 
					_videoView.setMediaController(new MediaController(ChatAttachmentVStream.this)); 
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
