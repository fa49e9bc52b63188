/*
 * Plays one video source through a MediaPlayer drawn on this view's surface. setVideoPath or
 * setVideoUri picks the source, and prepare() drops any earlier player and builds a new one that
 * loads in the background. The prepared and startRequested flags decide whether start, pause, seek
 * and position queries reach the player, wait for it, or get a default answer. The surface
 * callbacks attach the display when the surface appears after prepare(). A source must be set
 * before prepare(), and start() must come after it, because prepare() clears any earlier start
 * request.
 */
package com.pribelio.videoreversepro.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.galrono.sunflower.AppLog;

/**
 * Plays one video file or Uri with a MediaPlayer on this view's surface. prepare() loads it; a
 * start() asked for while it loads begins once it is prepared.
 */
public class VideoView extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = VideoView.class.getSimpleName();

	public interface PrepareListener {
		void onPrepared(MediaPlayer mp);
	}

	public interface CompleteListener {
		void onCompletion(MediaPlayer mp);
	}

	/**
	 * At most one of videoPath and videoUri is non-null; prepare() uses the path when it is set
	 * and the Uri otherwise.
	 */
	private String videoPath;
	private Uri videoUri;
	private MediaPlayer mediaPlayer;
	/**
	 * True only between the player's prepared callback and the next release(). Every player call
	 * except release and setDisplay waits on it.
	 */
	private boolean prepared;
	/**
	 * Records that playback is wanted. pause(), completion and release() clear it; onPrepared
	 * starts the player when it is still set.
	 */
	private boolean startRequested;
	private boolean playFirstFrameAfterPrepared;
	private PrepareListener prepareListener;
	private CompleteListener completeListener;

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	public void setVideoPath(String path) {
		videoPath = path;
		videoUri = null;
	}

	public void setVideoUri(Uri uri) {
		videoUri = uri;
		videoPath = null;
	}

	public void setPrepareListener(PrepareListener listener) {
		prepareListener = listener;
	}

	public void setCompleteListener(CompleteListener listener) {
		completeListener = listener;
	}

	/**
	 * Shows the first frame once prepared, instead of a blank surface.
	 */
	public void setPlayFirstFrameAfterPrepared(boolean value) {
		playFirstFrameAfterPrepared = value;
	}

	public void prepare() {
		// Releasing first frees any earlier player and resets both flags, so calling prepare()
		// twice leaves one player, not two.
		release();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				prepared = true;
				if (playFirstFrameAfterPrepared) {
					mp.seekTo(0);
				}
				if (prepareListener != null) {
					prepareListener.onPrepared(mp);
				}
				// Honours a start() made after prepare() but before loading finished; the listener
				// above has already run by this point.
				if (startRequested) {
					mp.start();
				}
			}
		});
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Clearing the request means a later prepare of the same player would not restart
				// a finished video.
				startRequested = false;
				if (completeListener != null) {
					completeListener.onCompletion(mp);
				}
			}
		});
		try {
			if (videoPath != null) {
				mediaPlayer.setDataSource(videoPath);
			} else {
				mediaPlayer.setDataSource(getContext(), videoUri);
			}
			// The surface may not exist yet; in that case surfaceCreated attaches it once it does.
			if (getHolder().getSurface() != null && getHolder().getSurface().isValid()) {
				mediaPlayer.setDisplay(getHolder());
			}
			// Returns at once; prepared becomes true only in the callback above.
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			// On any failure the player is released, so isPlaying() is false and getDuration()
			// returns -1 until the next successful prepare().
			AppLog.Logger.error(TAG, "Cannot open video: " + e);
			release();
		}
	}

	public void start() {
		startRequested = true;
		if (prepared) {
			mediaPlayer.start();
		}
	}

	public void pause() {
		startRequested = false;
		if (prepared) {
			mediaPlayer.pause();
		}
	}

	/**
	 * True while playing, or while a start waits for the video to load.
	 */
	public boolean isPlaying() {
		// Before prepare() or after a failure, mediaPlayer is null and this gives false; between
		// prepare() and onPrepared, a start() makes it true.
		return prepared ? mediaPlayer.isPlaying() : mediaPlayer != null && startRequested;
	}

	public void seekTo(int millis) {
		if (prepared) {
			mediaPlayer.seekTo(millis);
		}
	}

	/**
	 * The video's length in ms, or -1 before it is prepared.
	 */
	public int getDuration() {
		return prepared ? mediaPlayer.getDuration() : -1;
	}

	public int getCurrentPosition() {
		return prepared ? mediaPlayer.getCurrentPosition() : 0;
	}

	/**
	 * Stops and frees the player; prepare() loads the video again.
	 */
	public void stopPlayback() {
		// stop() is called only on a prepared player; release() always runs and clears both flags.
		if (prepared) {
			mediaPlayer.stop();
		}
		release();
	}

	private void release() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		prepared = false;
		startRequested = false;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Attaches a surface that appeared after prepare(); with no player there is nothing to
		// attach.
		if (mediaPlayer != null) {
			mediaPlayer.setDisplay(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Detaching keeps the player from holding a surface that no longer exists until
		// surfaceCreated gives it a new one.
		if (mediaPlayer != null) {
			mediaPlayer.setDisplay(null);
		}
	}
}
