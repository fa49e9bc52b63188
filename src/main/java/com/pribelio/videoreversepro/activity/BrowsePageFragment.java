/*
 * Shows one browse page: a description, a preview image and a video that plays or stops on tap.
 * newInstance stores the position, video path, photo path and description in an argument Bundle.
 * The overridden onCreate reads them back into fields, and onCreateView
 * builds the views from them. The image and play button mirror playback: both hide while the video
 * plays and reappear when it is stopped. onPause stops the video through pauseVideo.
 */
package com.pribelio.videoreversepro.activity;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pribelio.videoreverse.R;
import com.pribelio.videoreversepro.PGApp;
import com.pribelio.videoreversepro.widget.VideoView;

public class BrowsePageFragment extends Fragment {

    VideoView videoView;
    ImageView imageView;
    ImageView playButton;
    private int position;
    private String videoPath;
    private String photoPath;
    private String description;

    public static BrowsePageFragment newInstance(int position, String path, String photoPath, String description) {
        BrowsePageFragment fragment = new BrowsePageFragment();
        Bundle args = new Bundle();
        // These keys must match the ones read back in onCreate.
        args.putInt("position", position);
        args.putString("path", path);
        args.putString("photo_path", photoPath);
        args.putString("description", description);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        position = getArguments().getInt("position");
        videoPath = getArguments().getString("path");
        photoPath = getArguments().getString("photo_path");
        description = getArguments().getString("description");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.layout_fragment_browse_page, container, false);

        TextView descriptionView = (TextView)rootView.findViewById(R.id.description);
        descriptionView.setText(description);

        playButton = (ImageView) rootView.findViewById(R.id.play_clip);
        imageView = (ImageView) rootView.findViewById(R.id.clip_image);

        Glide.with(PGApp.getAppContext()).load(photoPath)
                .into(imageView);

        videoView = (VideoView) rootView.findViewById(R.id.clip_video);

        // Only the path is set here; the video is prepared on the first tap.
        videoView.setVideoPath(videoPath);

        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stopping brings back the image and play button. The next tap prepares the video
                // again before starting it.
                if (videoView.isPlaying()) {
                    videoView.stopPlayback();
                    imageView.setVisibility(View.VISIBLE);
                    playButton.setVisibility(View.VISIBLE);
                } else {
                    videoView.prepare();
                    videoView.start();
                    imageView.setVisibility(View.INVISIBLE);
                    playButton.setVisibility(View.INVISIBLE);
                }
            }
        });

        videoView.setCompleteListener(new VideoView.CompleteListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (playButton != null) {
                    // At the end of the clip only the play button returns, so the last video frame
                    // stays in view instead of the image.
                    playButton.setVisibility(View.VISIBLE);
                }
            }
        });

        videoView.setPrepareListener(new VideoView.PrepareListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Every preparation rewinds to the start, so each tap-to-play begins at zero.
                mp.seekTo(0);
            }
        });
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseVideo();
    }

    public void pauseVideo() {
        // The field is null until the view has been built, so an earlier call does nothing.
        // Stopping brings back the image and play button, as a tap does.
        if (videoView != null) {
            videoView.stopPlayback();
            imageView.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.VISIBLE);
        }
    }
}
