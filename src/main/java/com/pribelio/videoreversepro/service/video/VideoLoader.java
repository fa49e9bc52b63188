/*
 * Queries the external video table through the app context's content resolver on the single
 * local-media thread, newest modified first, and returns the results through a TaskCallback.
 * loadAlbums groups the rows into one Album per bucket; loadVideos lists one bucket's rows as
 * VideoItems. Each wraps its query in a LoadTask, which calls onStart on the calling thread, runs
 * load in the background and passes the items and any error text to onComplete on the main thread.
 */
package com.pribelio.videoreversepro.service.video;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.pribelio.videoreversepro.PGApp;
import com.pribelio.videoreversepro.service.AppExecutors;
import com.pribelio.videoreversepro.service.task.AsyncTaskBase;
import com.pribelio.videoreversepro.service.task.TaskCallback;
import com.pribelio.videoreversepro.service.task.TaskResult;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the device's videos from the media store, newest first.
 */
public class VideoLoader {
    /**
     * Column order matters because the loops read by index: 0 id, 1 file path, 2 duration, 3
     * bucket id, 4 bucket name.
     */
    private static final String[] PROJECTION = {
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.BUCKET_ID,
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
    };

    /**
     * One Album a bucket, with its video count and newest video as thumbnail.
     */
    public static void loadAlbums(TaskCallback<ArrayList<Album>> callback) {
        new LoadTask<Album>(callback) {
            @Override
            ArrayList<Album> load() {
                // LinkedHashMap keeps buckets in the order first seen. Rows arrive newest first,
                // so each bucket's first row is its newest video, which supplies the thumbnail and
                // folder path.
                Map<Long, Album> albums = new LinkedHashMap<>();
                Cursor cursor = query(null, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        long bucketId = cursor.getLong(3);
                        Album album = albums.get(bucketId);
                        if (album == null) {
                            String path = cursor.getString(1);
                            // A row without a path gives an empty folder and a null thumbnail.
                            String folder = path == null ? "" : new File(path).getParent();
                            album = new Album(bucketId, cursor.getString(4), folder, path, 0);
                            albums.put(bucketId, album);
                        }
                        album.addVideo();
                    }
                    cursor.close();
                }
                return new ArrayList<>(albums.values());
            }
        }.execute();
    }

    public static void loadVideos(TaskCallback<ArrayList<VideoItem>> callback, final long albumId) {
        new LoadTask<VideoItem>(callback) {
            @Override
            ArrayList<VideoItem> load() {
                ArrayList<VideoItem> videos = new ArrayList<>();
                // The bucket id is passed as a bound argument rather than written into the
                // selection text.
                Cursor cursor = query(MediaStore.Video.Media.BUCKET_ID + "=?", new String[]{String.valueOf(albumId)});
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // The content Uri is built from the row id, so the video can still be
                        // reached when its path column is empty.
                        Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
                        videos.add(new VideoItem(cursor.getString(1), uri, cursor.getLong(2)));
                    }
                    cursor.close();
                }
                return videos;
            }
        }.execute();
    }

    private static Cursor query(String selection, String[] selectionArgs) {
        return PGApp.getAppContext().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                PROJECTION, selection, selectionArgs, MediaStore.Video.Media.DATE_MODIFIED + " DESC");
    }

    private abstract static class LoadTask<T> extends AsyncTaskBase<Object, Long> {
        private final TaskCallback<ArrayList<T>> callback;
        /**
         * Written on the executor thread in doInBackground and read on the main thread in
         * onPostExecute.
         */
        private ArrayList<T> items;

        LoadTask(TaskCallback<ArrayList<T>> callback) {
            super(AppExecutors.getLocalExecutor());
            this.callback = callback;
        }

        abstract ArrayList<T> load();

        @Override
        protected void onPreExecute() {
            callback.onStart();
        }

        @Override
        protected TaskResult doInBackground(Object... params) {
            // A RuntimeException from load becomes the error text and leaves items null, so
            // onComplete receives null with a message. On success it receives the list with a null
            // error.
            TaskResult result = new TaskResult();
            try {
                items = load();
            } catch (RuntimeException e) {
                result.setError(e.toString());
            }
            return result;
        }

        @Override
        protected void onPostExecute(TaskResult result) {
            callback.onComplete(items, result.getError());
        }
    }
}
