// Stand-in for Vitamio's MediaPlayer (io.vov.vitamio, native player not served): hands on to the platform's
// android.media.MediaPlayer.
package io.vov.vitamio;

import android.content.Context;
import android.media.PlaybackParams;

public class MediaPlayer {

	public interface OnErrorListener {
		boolean onError(MediaPlayer mp, int what, int extra);
	}

	public interface OnPreparedListener {
		void onPrepared(MediaPlayer mp);
	}

	private final android.media.MediaPlayer mPlayer;

	public MediaPlayer(Context context) {
		this(new android.media.MediaPlayer());
	}

	/** Wraps a platform player, as the VideoView stand-in does for its listeners. */
	public MediaPlayer(android.media.MediaPlayer player) {
		mPlayer = player;
	}

	public void setOnErrorListener(final OnErrorListener listener) {
		mPlayer.setOnErrorListener(listener == null ? null : new android.media.MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
				return listener.onError(MediaPlayer.this, what, extra);
			}
		});
	}

	public void setPlaybackSpeed(float speed) {
		mPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed));
	}

	public void release() {
		mPlayer.release();
	}
}
