/*
 * Lets the user choose a start and end point within one video and passes that range on to
 * AudioActivity. The video comes from the "PARAM_VIDEO_PATH" extra or else from the intent's data
 * URI, and once the player is prepared the VideoCutSeekbar is sized to the clip's duration.
 * Dragging a bound seeks the video and shows the time. Tapping the video plays only the selected
 * range, while PlaybackHandler moves the seekbar playhead on a 30 ms tick until playback reaches
 * the right bound. The forward menu action sends the path, the full duration and both bounds in
 * milliseconds.
 */
package com.pribelio.videoreversepro.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrono.sunflower.AppLog;
import com.pribelio.videoreverse.R;
import com.pribelio.videoreversepro.PGApp;
import com.pribelio.videoreversepro.activity.base.BaseActivity;
import com.pribelio.videoreversepro.service.ads.AdManager;
import com.pribelio.videoreversepro.widget.VideoCutSeekbar;
import com.pribelio.videoreversepro.widget.VideoView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class VideoTrimActivity extends BaseActivity {

    private VideoView videoView;

    private ImageView playButton;
    private TextView seekTimeView;
    private TextView promptView;

    private VideoCutSeekbar cutSeekbar;
    /**
     * Last bounds reported by the seekbar, kept so each callback can tell which handle moved.
     */
    private int leftPosition = 0;
    private int rightPosition = 0;

    /**
     * Built with the activity, so it uses the looper of the thread that creates the activity and
     * its ticks may touch views.
     */
    private PlaybackHandler playbackHandler = new PlaybackHandler();

    /**
     * Minutes, seconds and milliseconds; formatTime cuts the output to eight characters.
     */
    SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss:SSS");


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A length, not a clock time: no zone offset.
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        getActionBarHelper().setHomeButtonEnabled(true);
        getActionBarHelper().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_video_trim);
        runDeferredInit();
    }


    private void runDeferredInit() {
        videoView = (VideoView) findViewById(R.id.video_view);

        String videoPath = getIntent().getStringExtra("PARAM_VIDEO_PATH");
        Uri videoUri = getIntent().getData();

        // The file path takes priority; the data URI is used only when no path extra was given.
        if (videoPath != null) {
            videoView.setVideoPath(videoPath);
        } else {
            videoView.setVideoUri(videoUri);
        }

        videoView.setPrepareListener(new VideoView.PrepareListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The seekbar range equals the clip duration in ms, and the handles start at both
                // ends. They may come no closer than a tenth of the duration: a 20000 ms clip
                // keeps them at least 2000 ms apart.
                cutSeekbar.setMaxValue(mp.getDuration());
                cutSeekbar.setLeftProgress(0);
                cutSeekbar.setRightProgress(mp.getDuration());
                rightPosition = mp.getDuration();
                cutSeekbar.setProgressMinDiff(mp.getDuration() / 10);

                mp.seekTo(0);

            }
        });

        videoView.setCompleteListener(new VideoView.CompleteListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (playButton != null) {
                }
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            videoView.setPlayFirstFrameAfterPrepared(true);
        }

        videoView.prepare();
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });

        cutSeekbar = (VideoCutSeekbar) findViewById(R.id.cutter);
        cutSeekbar.setSeekBarUserChangeListener(new VideoCutSeekbar.SeekBarUserChangeListener() {
            @Override
            public void onUserChanged(int startMillis, int endMillis, boolean up) {
                int currentPosition = -1;
                // If both bounds changed in one call, the right one is assigned last, so the video
                // seeks to it.
                if (leftPosition != startMillis) {
                    leftPosition = startMillis;
                    currentPosition = leftPosition;
                }

                if (rightPosition != endMillis) {
                    rightPosition = endMillis;
                    currentPosition = rightPosition;
                }

                // -1 means neither bound moved, so no seek happens and the time label keeps its
                // text.
                if (videoView != null && currentPosition != -1) {
                    videoView.seekTo(currentPosition);
                    if (seekTimeView != null) {
                        seekTimeView.setText(formatTime(currentPosition));
                    }
                }


                if (seekTimeView != null) {
                    // The time label shows while dragging and hides once up is reported.
                    seekTimeView.setVisibility(up ? View.GONE : View.VISIBLE);
                }

                hidePrompt();
            }
        });

        playButton = (ImageView) findViewById(R.id.play_clip);
        seekTimeView = (TextView)findViewById(R.id.seek_time);
        promptView = (TextView)findViewById(R.id.prompt);

        setTitle(getString(R.string.title_video_trimmer));

        // Starts loading the PRODUCTION ad placement whenever this screen is set up.
        PGApp.getServiceHub().getNativeAdsManager(AdManager.AdPlacement.PRODUCTION).loadAds(true, null);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (videoView != null) {
            // Playback stops whenever the activity is paused.
            videoView.stopPlayback();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actionbar_videotrim, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.action_foward:
                String videoPath = getIntent().getStringExtra("PARAM_VIDEO_PATH");
                // Without a path extra, the path is resolved from the data URI through
                // AppLog.getPathFromUri.
                if (videoPath == null) {
                    Uri videoUri = getIntent().getData();
                    videoPath = AppLog.getPathFromUri(this, videoUri);
                }

                long sourceDuration = videoView.getDuration();
                // The bounds are the seekbar handle positions in ms, on the same scale as the
                // duration set in onPrepared.
                long startMillis = cutSeekbar.getLeftProgress();
                long endMillis = cutSeekbar.getRightProgress();

                Intent i = new Intent(VideoTrimActivity.this, AudioActivity.class);
                i.putExtra("PARAM_VIDEO_PATH", videoPath);
                i.putExtra("PARAM_SOURCE_DURATION_MILLIS", sourceDuration);
                i.putExtra("PARAM_TRIM_START_MILLIS", startMillis);
                i.putExtra("PARAM_TRIM_END_MILLIS", endMillis);
                launchActivityWithAnim(i, 2);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void togglePlayback() {
        hidePrompt();

        // Pausing unblocks the seekbar and clears the playhead. Starting always restarts from the
        // left bound, marks the slice blocked and begins the playhead ticks.
        if (videoView.isPlaying()) {
            videoView.pause();
            cutSeekbar.setSliceBlocked(false);
            cutSeekbar.clearPlayhead();
        } else {
            videoView.seekTo(cutSeekbar.getLeftProgress());
            videoView.start();
            cutSeekbar.setSliceBlocked(true);
            cutSeekbar.updatePlayhead(cutSeekbar.getLeftProgress());

            // Do playback
            playbackHandler.scheduleTick();
        }
    }

    private String formatTime(int millis) {
        String text = timeFormat.format(new Date(millis));
        // The pattern gives nine characters, so the last millisecond digit is dropped: 01:05:432
        // becomes 01:05:43.
        return text.substring(0, text.length() < 8 ? text.length() : 8);
    }

    private void hidePrompt() {
        if (promptView != null && promptView.getVisibility() != View.GONE) {
            promptView.setVisibility(View.GONE);
        }
    }

    // Moves the seekbar playhead while the clip plays and stops at the right trim bound
    private class PlaybackHandler extends Handler {

        /**
         * True while a tick message is queued, so repeated scheduleTick calls queue only one.
         */
        private boolean scheduled = false;
        /**
         * Posted with a 30 ms delay; when it runs it queues the next tick message.
         */
        private Runnable tickRunnable = new Runnable() {
            @Override
            public void run() {
                scheduleTick();
            }
        };

        private void scheduleTick() {
            if (!scheduled) {
                scheduled = true;
                sendEmptyMessage(0);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            // Cleared first so that this tick can schedule the next one.
            scheduled = false;
            cutSeekbar.updatePlayhead(videoView.getCurrentPosition());
            // Ticking continues while the video plays and sits before the right bound. For
            // example, at 4980 ms with a 5000 ms bound one more tick follows. Otherwise the video
            // is paused if needed and the seekbar returns to its unblocked state with no playhead.
            if (videoView.isPlaying() && videoView.getCurrentPosition() < cutSeekbar.getRightProgress()) {
                postDelayed(tickRunnable, 30);
            } else {
                if (videoView.isPlaying()) {
                    videoView.pause();
                }

                cutSeekbar.setSliceBlocked(false);
                cutSeekbar.clearPlayhead();
            }
        }

    }
}
