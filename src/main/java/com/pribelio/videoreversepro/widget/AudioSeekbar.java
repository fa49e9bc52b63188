/*
 * Plays an audio source through a MediaPlayer held by a custom view that also acts as the
 * MediaController.MediaPlayerControl handed to a PlaybackController. setup releases any earlier
 * player and controller, configures a new player for the music stream, and prepares it
 * asynchronously; once it is prepared, playback starts and the controller is anchored to this view
 * and shown. The transport methods forward straight to the current player, so they rely on setup
 * having run and on release not having been called since.
 */
package com.pribelio.videoreversepro.widget;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;
import android.widget.Toast;

public class AudioSeekbar extends View implements MediaController.MediaPlayerControl {

	MediaPlayer mediaPlayer;
	PlaybackController controller;
	Context context;

	public AudioSeekbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public void setup(String audioUrl){
		// Frees the previous player and hides the previous controller, so calling setup again does
		// not leave an older player alive.
		release();
		mediaPlayer = new MediaPlayer(); 
		try { 
			this.controller = new PlaybackController(context);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setDataSource(audioUrl);
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Stopping and then resetting returns the player to its idle state, so it
					// would need a new data source and another prepare before it could play again.
					AudioSeekbar.this.mediaPlayer.stop();
					AudioSeekbar.this.mediaPlayer.reset();

				}
			});

			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(final MediaPlayer mp) {
					controller.setMediaPlayer(AudioSeekbar.this);
					Toast.makeText(context, "Loading", 10);
					controller.setAnchorView(AudioSeekbar.this);
					mp.start();
					// The new Handler is bound to the calling thread's Looper, so enabling and
					// showing the controller runs after this callback returns rather than inside
					// it.
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							controller.setEnabled(true);
							controller.show(0);
						}
					});
					Log.v("Player","prepared done");
				}
			});

			// prepareAsync returns at once; playback begins only in the prepared listener above.
			mediaPlayer.prepareAsync();
			Log.v("Player","start prepared");
		}
		catch(Exception ex){

		}
	}

	/**
	 * Nulling each field after releasing it makes repeated calls do nothing.
	 */
	public void release(){
		if(mediaPlayer!=null){
			mediaPlayer.release();
			mediaPlayer = null; 
		}
		if(controller!=null){
			controller.hide();
			controller = null;   
		} 
	}

	@Override
	public void start() { 
		mediaPlayer.start();
	}

	@Override
	public void pause() {
		mediaPlayer.pause();
	}

	@Override
	public int getDuration() {
		return mediaPlayer.getDuration();
	}

	@Override
	public int getCurrentPosition() {
		return mediaPlayer.getCurrentPosition();
	}

	@Override
	public void seekTo(int i) {
		mediaPlayer.seekTo(i);
	}

	@Override
	public boolean isPlaying() {
		return mediaPlayer.isPlaying() ;
	}

	@Override
	public int getBufferPercentage() {
		// No buffering progress is reported; 0 is returned for every source.
		return 0;
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public int getAudioSessionId() {
		return 0;
	}
}
