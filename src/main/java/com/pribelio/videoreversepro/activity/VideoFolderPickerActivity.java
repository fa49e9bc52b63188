/*
 * Lists the device's video albums and opens VideoFilePickerActivity for the one the user picks.
 * onCreate wires up the AlbumAdapter, which reports taps back through onAlbumSelected, and then
 * runDeferredInit starts the album load. The loader callback switches between a loading state and
 * the list. It sorts a non-empty result with Album.sort before handing it to the adapter, and
 * shows the empty view when nothing comes back.
 */
package com.pribelio.videoreversepro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pribelio.videoreverse.R;
import com.pribelio.videoreversepro.activity.base.BaseActivity;
import com.pribelio.videoreversepro.adapter.AlbumAdapter;
import com.pribelio.videoreversepro.service.task.TaskCallback;
import com.pribelio.videoreversepro.service.video.Album;
import com.pribelio.videoreversepro.service.video.VideoLoader;

import java.util.ArrayList;

public class VideoFolderPickerActivity extends BaseActivity implements AlbumAdapter.OnAlbumSelectListener {

    private ListView folderList;
    private AlbumAdapter folderAdapter;
    private RelativeLayout emptyView;
    private ProgressBar loadingBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBarHelper().setHomeButtonEnabled(true);
        getActionBarHelper().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_video_picker_folder);

        emptyView = (RelativeLayout) findViewById(R.id.empty_view);
        loadingBar = (ProgressBar)findViewById(R.id.photo_progress_loading);
        folderAdapter = new AlbumAdapter(this);
        // The activity itself receives album taps through onAlbumSelected.
        folderAdapter.setOnAlbumSelectListener(this);

        folderList = (ListView)findViewById(R.id.folder_list_view);
        folderList.setAdapter(folderAdapter);
        setTitle(getString(R.string.title_video_picker));

        // Called last so that the list view and adapter exist before the loader callbacks use
        // them.
        runDeferredInit();
    }

    @Override
    protected boolean isSlideEnabled() {
        return false;
    }


    @Override
    public void onAlbumSelected(Album album) {
        if (album != null) {
            Intent intent = new Intent(VideoFolderPickerActivity.this, VideoFilePickerActivity.class);
            // The Album travels as a parcelable under "album", the key VideoFilePickerActivity
            // reads in onCreate.
            intent.putExtra("album", album);
            launchActivityWithAnim(intent, 2);
        }
    }

    protected void runDeferredInit() {
        VideoLoader.loadAlbums(new TaskCallback<ArrayList<Album>>() {
            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onProgress(Long... values) {

            }

            @Override
            public void onComplete(ArrayList<Album> retValue, String errorMessage) {
                showList();
                if (retValue != null && retValue.size() > 0) {
                    // Sorting happens only when albums were found, and always before the adapter
                    // receives the list.
                    Album.sort(retValue);
                    folderAdapter.setAlbums(retValue);
                    folderAdapter.notifyDataSetChanged();
                    setEmptyVisible(false);
                } else {
                    // A null or empty result, including a failed load, shows the empty view;
                    // errorMessage is not used.
                    setEmptyVisible(true);
                }
            }
        });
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

    void showLoading() {
        loadingBar.setVisibility(View.VISIBLE);
        folderList.setVisibility(View.GONE);
        // Hides any empty view left from an earlier load while the new one runs.
        setEmptyVisible(false);
    }

    void showList() {
        loadingBar.setVisibility(View.GONE);
        folderList.setVisibility(View.VISIBLE);
    }

    private void setEmptyVisible(boolean visible) {
        if (emptyView != null) {
            emptyView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
