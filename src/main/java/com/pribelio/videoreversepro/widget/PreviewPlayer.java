package com.pribelio.videoreversepro.widget;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.galrono.sunflower.AppLog;
import com.pribelio.videoreversepro.service.music.Track;

/**
 * Plays one track at a time as a preview, from its file when downloaded, else from its preview URL.
 */
public class PreviewPlayer {
	private static final String TAG = PreviewPlayer.class.getSimpleName();

	public interface PreviewListener {
		/** The preview is loading. */
		void onPreviewStarted();

		/** Loading ended and the sound plays. */
		void onLoadingComplete();

		/** The preview ended, was stopped or failed. */
		void onPreviewStopped();
	}

	private MediaPlayer mediaPlayer;
	private Track currentTrack;
	private PreviewListener listener;
	private boolean playing;

	public boolean isCurrentTrack(Track track) {
		return track != null && track == currentTrack;
	}

	/**
	 * True from play until the preview stops, loading included.
	 */
	public boolean isPlaying() {
		return playing;
	}

	public void play(Track track, PreviewListener previewListener) {
		stop();
		currentTrack = track;
		listener = previewListener;
		playing = true;
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();
				if (listener != null) {
					listener.onLoadingComplete();
				}
			}
		});
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stop();
			}
		});
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				stop();
				return true;
			}
		});
		listener.onPreviewStarted();
		try {
			mediaPlayer.setDataSource(track.getPlayableSource());
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			AppLog.Logger.error(TAG, "Cannot preview " + track.getPlayableSource() + ": " + e);
			stop();
		}
	}

	public void stop() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		currentTrack = null;
		playing = false;
		PreviewListener stopped = listener;
		listener = null;
		if (stopped != null) {
			stopped.onPreviewStopped();
		}
	}

	public void release() {
		stop();
	}
}
