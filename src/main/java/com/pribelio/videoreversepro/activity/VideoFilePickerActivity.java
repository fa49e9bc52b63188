/*
 * Shows the videos of one album in a grid and opens the trim screen for the video the user taps.
 * onCreate reads the Album parcelable from the "album" extra. It then sets up the grid and its
 * adapter before starting the asynchronous load, because the load's callbacks touch those views
 * and the adapter. VideoLoader is queried with the album's id. Its callback first shows the
 * progress bar and hides the grid, then on completion reveals the grid and either fills the
 * adapter or shows the empty view.
 */
package com.pribelio.videoreversepro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pribelio.videoreverse.R;
import com.pribelio.videoreversepro.activity.base.BaseActivity;
import com.pribelio.videoreversepro.adapter.VideoListAdapter;
import com.pribelio.videoreversepro.service.task.TaskCallback;
import com.pribelio.videoreversepro.service.video.Album;
import com.pribelio.videoreversepro.service.video.VideoItem;
import com.pribelio.videoreversepro.service.video.VideoLoader;

import java.util.ArrayList;

public class VideoFilePickerActivity extends BaseActivity {

    private GridView albumGrid;
    private Album album;
    private VideoListAdapter adapter;
    private RelativeLayout emptyView;
    private ProgressBar loadingBar;
    private String albumTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBarHelper().setHomeButtonEnabled(true);
        getActionBarHelper().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_video_picker);

        // The extra is required, since the next line calls getName on it without a null check.
        album = getIntent().getParcelableExtra("album");
        albumTitle = album.getName();
        // initViews must run before loadVideos, because the loader callbacks use loadingBar,
        // albumGrid and adapter.
        initViews();
        loadVideos();
    }

    @Override
    protected boolean isSlideEnabled() {
        return false;
    }

    private void initViews() {
        emptyView = (RelativeLayout) findViewById(R.id.empty_view);
        loadingBar = (ProgressBar)findViewById(R.id.photo_progress_loading);
        albumGrid = (GridView) findViewById(R.id.album_grid);
        albumGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(VideoFilePickerActivity.this, VideoTrimActivity.class);
                // The tapped position is mapped back through the adapter, and the video's file
                // path goes out under the key VideoTrimActivity reads.
                i.putExtra("PARAM_VIDEO_PATH", ((VideoItem) adapter.getItem(position)).getPath());
                launchActivityWithAnim(i, 2);
            }
        });
        adapter = new VideoListAdapter(this);
        albumGrid.setAdapter(adapter);
        setTitle(albumTitle);
    }

    private void loadVideos() {
        VideoLoader.loadVideos(new TaskCallback<ArrayList<VideoItem>>() {
            @Override
            public void onStart() {
                // Despite its name, this only switches the screen into its loading state.
                runDeferredInit();
            }

            @Override
            public void onProgress(Long... values) { }

            @Override
            public void onComplete(ArrayList<VideoItem> retValue, String errorMessage) {
                showGrid();
                // A null list, a failed load or an album with no videos all end in the empty view;
                // errorMessage is never shown.
                if (retValue != null && retValue.size() > 0) {
                    adapter.setVideos(retValue);
                    adapter.notifyDataSetChanged();
                    setEmptyVisible(false);
                } else {
                    setEmptyVisible(true);
                }
            }
        }, album.getId());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    void runDeferredInit() {
        loadingBar.setVisibility(View.VISIBLE);
        albumGrid.setVisibility(View.GONE);
        setEmptyVisible(false);
    }

    void showGrid() {
        loadingBar.setVisibility(View.GONE);
        albumGrid.setVisibility(View.VISIBLE);
    }

    private void setEmptyVisible(boolean visible) {
        // The null check lets the layout leave out the empty view without a crash.
        if (emptyView != null) {
            emptyView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
