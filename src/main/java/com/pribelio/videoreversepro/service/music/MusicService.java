/*
 * Runs three kinds of background work as tasks on AppExecutors executors and reports to a
 * TaskCallback: onStart from onPreExecute, onProgress with a number, and onComplete from
 * onPostExecute with the result and the TaskResult error. LocalTrackLoader reads audio files from
 * the device media store. MusicDownloader and MusicSearchTask wrap the asynchronous
 * AsyncHttpClient in a CountDownLatch, so the background thread blocks until the request finishes
 * or times out. Each task stores its result in a field during doInBackground and hands that field
 * over in onPostExecute.
 */
package com.pribelio.videoreversepro.service.music;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.pribelio.videoreverse.R;
import com.pribelio.videoreversepro.PGApp;
import com.galrono.sunflower.AppLog.Logger;
import com.pribelio.videoreversepro.service.AppExecutors;
import com.pribelio.videoreversepro.service.audio.AudioLibraryApi;
import com.pribelio.videoreversepro.service.task.AsyncTaskBase;
import com.pribelio.videoreversepro.service.task.ProgressTask;
import com.pribelio.videoreversepro.service.task.TaskCallback;
import com.pribelio.videoreversepro.service.task.TaskResult;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;

public class MusicService {

    private static final String TAG = MusicService.class.getSimpleName();

    public static void searchMusic(String parameterKeyValue, String songTempoKeyValue, Genre genre,
                                   int nextPage, TaskCallback<TrackList> cb)
    {
        // The argument order must match the casts in MusicSearchTask.doInBackground: String,
        // String, Genre, then nextPage boxed to Integer.
        new MusicSearchTask(AppExecutors.getNetworkExecutor(), cb).execute(parameterKeyValue, songTempoKeyValue, genre, nextPage);
    }

    public static void downloadMusic(Track track, TaskCallback<Boolean> cb) {
        new MusicDownloader(AppExecutors.getNetworkExecutor(), cb).execute(track);
    }

    public static void loadLocalMusic(TaskCallback<TrackList> cb) {
        new LocalTrackLoader(AppExecutors.getLocalExecutor(), cb).execute();
    }

    // ============================= load local music from the media store =============================

    /**
     * Reads the audio tracks of the external and internal media stores.
     *
     * params{}, process{Long} progress, result {TrackList}
     */
    static class LocalTrackLoader extends AsyncTaskBase<Object, Long>  {

        TaskCallback<TrackList>	callback;
        /**
         * Written by doInBackground and read in onPostExecute, so it stays null until loading has
         * run.
         */
        protected TrackList tracks;

        public LocalTrackLoader(ExecutorService executor, TaskCallback<TrackList> cb) {
            super(executor);
            callback = cb;
        }

        @Override
        public void onPreExecute() {
            if(callback != null) {
                callback.onStart();
            }
        }

        /**
         * loadTracks reads columns by position (1 to 4 for path, title, artist and album, and 8
         * for IS_MUSIC), so reordering this array breaks it. The last entry is a quoted string
         * literal rather than a column name.
         */
        private static final String[] INTERNAL_PROJECTION = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.IS_RINGTONE,
                MediaStore.Audio.Media.IS_ALARM,
                MediaStore.Audio.Media.IS_NOTIFICATION,
                MediaStore.Audio.Media.IS_MUSIC,
                "\"" + MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "\"",
        };

        private static final String[] EXTERNAL_PROJECTION = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.IS_RINGTONE,
                MediaStore.Audio.Media.IS_ALARM,
                MediaStore.Audio.Media.IS_NOTIFICATION,
                MediaStore.Audio.Media.IS_MUSIC,
                "\"" + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "\""};

        /**
         * Builds one selection that matches file paths ending in each extension. With five
         * extensions it becomes "((_DATA LIKE ?) OR ... (_DATA LIKE ?))" with the arguments
         * "%.mp3", "%.m4a" and so on. Both stores use this same selection.
         */
        public Cursor queryLocalTracks(Context context) {
            ContentResolver cr = context.getContentResolver();

            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Uri internalUri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;

            ArrayList<String> args = new ArrayList<String>();
            String[] ext = {"mp3", "m4a", "wav", "amr", "aac"};
            StringBuilder selection = new StringBuilder();
            selection.append("(");
            for (String extension : ext){
                args.add("%." + extension);

                // The selection starts as "(" with length 1, so the first extension gets no " OR "
                // and every later one does.
                if (selection.length()>1){
                    selection.append(" OR ");
                }

                selection.append("(");
                selection.append("_DATA");
                selection.append(" LIKE ?)");
            }
            selection.append(")");
            String[] argsArray = args.toArray(new String[args.size()]);

            Cursor external = cr.query(uri, EXTERNAL_PROJECTION, selection.toString(), argsArray,
                    MediaStore.Audio.AudioColumns.TITLE_KEY);
            Cursor internal = cr.query(internalUri, INTERNAL_PROJECTION, selection.toString(), argsArray,
                    MediaStore.Audio.AudioColumns.TITLE_KEY);

            // Each store is sorted by TITLE_KEY on its own; all external rows come before all
            // internal ones, so the merged order is not one overall alphabetical order.
            return new MergeCursor(new Cursor[]{external, internal});
        }

        public TrackList loadTracks() {
            Cursor cursor = queryLocalTracks(PGApp.getAppContext());

            TrackList trackList = new TrackList();
            Track track;

            String data;
            Integer isMusic;
            String title;
            String artist;
            String album;

            if (cursor != null && cursor.moveToFirst())
            {
                do
                {
                    String uriString = cursor.getString(0);
                    data = cursor.getString(1);
                    title = cursor.getString(2);
                    artist = cursor.getString(3);
                    album = cursor.getString(4);
                    isMusic = cursor.getInt(8);

                    // Only rows flagged IS_MUSIC become tracks, which drops files marked only as
                    // ringtones, alarms or notifications.
                    if (isMusic != 0) {
                        // The file path is passed as previewUrl with isLocal true, so Track also
                        // uses it as the local path.
                        track = new Track(title, data, artist,
                                album, "", "", true);
                        // The boolean result is ignored; a track without embedded art is still
                        // added.
                        Track.generateArtwork(track);
                        trackList.add(track);
                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }

            return trackList;
        }

        @Override
        protected TaskResult doInBackground(Object... params) {
            TaskResult result = new TaskResult();
            tracks = loadTracks();
            return result;
        }

        @Override
        protected void onProgressUpdate(Long... progress) {
            if(callback != null) {
                callback.onProgress(progress[0]);
            }
        }

        @Override
        protected void onPostExecute(TaskResult result) {
            if(callback != null) {
                callback.onComplete(tracks, result.getError());
            }
        }
    }


    // ============================= 下載記錄在 服務器端的音频 ======================================

    static class MusicDownloader extends ProgressTask<Object, Long> {

        /**
         * Receives onStart and onProgress during the download, then onComplete with downloadResult
         * and the error text.
         */
        private TaskCallback<Boolean> callback;
        private Boolean downloadResult;
        private AsyncHttpClient client;

        public MusicDownloader(ExecutorService executor, TaskCallback<Boolean> cb) {
            super(executor);
            callback = cb;
            client = new AsyncHttpClient();
            downloadResult = false;
        }

        @Override
        public void onPreExecute() {
            if(callback != null) {
                callback.onStart();
            }
        }

        /**
         * Turns the asynchronous request into a blocking call. The latch is released in onFinish,
         * which the client calls after success or failure. The return value is the downloaded
         * field set by onSuccess. Errors, including a 60-second timeout, are recorded in result.
         */
        public Boolean downloadTrack(Track track, final TaskResult result) {
            // An existing file at the local path counts as done, and no request is made.
            if (track.isDownloaded()) {
                return true;
            }

            final String outputPath = track.getLocalPath();
            final CountDownLatch signal = new CountDownLatch(1);

            client.addHeader("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:21.0) Gecko/20100101 Firefox/21.0");
            // The file was not found above, so getPlayableSource returns the remote previewUrl
            // here.
            client.get(track.getPlayableSource(),
                    new BinaryHttpResponseHandler(MIME_TYPES) {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                            try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outputPath))) {
                                bos.write(binaryData);
                                bos.flush();
                                downloaded = true;
                            } catch (IOException e) {
                                Logger.debug(TAG, "Download Music Failure : " + e.toString());
                                result.setError(e.toString());
                                // A partial file would count as downloaded.
                                downloaded = false;
                                // Deleting the partial file keeps isDownloaded from treating it as
                                // a finished track on a later call.
                                new File(outputPath).delete();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                            logError(headers, error);
                            result.setError(error.getMessage());
                        }

                        @Override
                        public void onProgress(int bytesWritten, int totalSize) {
                            if (totalSize > 0) {
                                // Worked example: 512 bytes of 2048 gives 25.
                                long progress = (long) ((float) bytesWritten * 100 / totalSize);
                                MusicDownloader.this.onProgressUpdate(progress);
                            }
                        }

                        @Override
                        public void onFinish() {
                            signal.countDown();
                        }
                    });

            try {
                // Waits at most 60 seconds; after a timeout the request may still finish later,
                // but its result is no longer awaited.
                boolean countReachedZero = signal.await(60L, TimeUnit.SECONDS);
                if(!countReachedZero) {
                    // The request did not finish in time
                    result.setError(PGApp.getAppString(R.string.music_downloading_failure));
                }
                // Reports 80 both after success and after a timeout.
                publishProgress(80L);
            } catch (InterruptedException e) {
                result.setError(PGApp.getAppString(R.string.music_downloading_failure));
            }

            return downloaded;
        }

        /**
         * Defaults to false, so a failed or timed-out request returns false from downloadTrack.
         */
        private boolean downloaded;
        private final String[] MIME_TYPES = new String[] {
                "audio/mp4",
                "audio/mp3",
                "audio/mpeg",
                "application/octet-stream"};

        protected void logError(Header[] headers, Throwable error) {
            Logger.debug(TAG, "Error : " + error.getMessage());
            // A null header array is replaced by an empty one, so only the error message is
            // logged.
            for (Header h : headers != null ? headers : new Header[0]) {
                Logger.debug(TAG, "    -- Header : " + h);
            }
        }

        @Override
        protected TaskResult doInBackground(Object... params) {
            // Expects exactly one Track argument, as passed by MusicService.downloadMusic.
            Track track = (Track) params[0];
            TaskResult result = new TaskResult();
            downloadResult = downloadTrack(track, result);
            return result;
        }

        @Override
        protected void onProgressUpdate(Long... progress) {
            if(callback != null) {
                callback.onProgress(progress[0]);
            }
        }

        @Override
        protected void onPostExecute(TaskResult result) {
            if(callback != null) {
                callback.onComplete(downloadResult, result.getError());
            }
        }

    } // end of MusicDownloader



    // ============================= search music ============================

    static class MusicSearchTask extends ProgressTask<Object, Long> {
        /**
         * Receives onComplete with the parsed tracks, which is an empty list when the search
         * fails.
         */
        private TaskCallback<TrackList>	callback;
        private AsyncHttpClient client;
        private TrackList tracks;
        /**
         * Shared with the response handler: onStart resets it to null and onSuccess fills it.
         * fetchResponse and searchTracks then read it after the latch is released.
         */
        private String responseBody;
        public MusicSearchTask(ExecutorService executor, TaskCallback<TrackList> cb) {
            super(executor);
            callback = cb;
            client = new AsyncHttpClient();
        }

        @Override
        public void onPreExecute() {
            if(callback != null) {
                callback.onStart();
            }
        }

        /**
         * Waits up to 10 seconds for the response. A timeout is marked as an error, so a late
         * response is not parsed.
         */
        public String fetchResponse(String baseUrl, Map<String, String> params, final TaskResult result) {
            final CountDownLatch signal = new CountDownLatch(1);
            client.addHeader("User-Agent", "Mozilla/5.0 " +
                    "(Macintosh; Intel Mac OS X 10.8; rv:21.0) Gecko/20100101 Firefox/21.0");

            client.get(baseUrl, new RequestParams(params), new AsyncHttpResponseHandler(){
                        @Override
                        public void onStart() {
                            MusicSearchTask.this.responseBody = null;
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            // Only status 200 stores a body; any other success code leaves it
                            // null.
                            if(statusCode == 200) {
                                try {
                                    MusicSearchTask.this.responseBody = new String(responseBody, "utf-8");
                                } catch (Exception e) {
                                    MusicSearchTask.this.responseBody = null;
                                }
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            result.setError(error.getMessage());
                        }

                        @Override
                        public void onFinish() {
                            signal.countDown();
                        }

                    });

            try {
                if (!signal.await(10L, TimeUnit.SECONDS)) {
                    result.setError("Network connection time out.");
                }
                // Reports 80 even after a timeout; the caller checks result before parsing.
                publishProgress(80L);
                return responseBody;
            } catch (InterruptedException e) {
                responseBody = null;
                result.setError("Network connection time out.");
                return null;
            }
        }

        /**
         * Reports progress as 10, 40, 80 and then 100. The body is parsed only when result shows
         * no error, so a timeout or HTTP failure returns an empty list. Any exception from
         * building the request or parsing is stored in result instead of being thrown.
         */
        public TrackList searchTracks(final TaskResult result, int nextPage, String parameterKeyValue, String songTempoKeyValue, Genre genre) {
            TrackList objList = new TrackList();
            try {
                publishProgress(10L);
                publishProgress(40L);

                String responseString = fetchResponse(
                        AudioLibraryApi.getBaseUrl(),
                        AudioLibraryApi.buildSearchParams(
                                parameterKeyValue, songTempoKeyValue, genre, nextPage),
                        result);

                publishProgress(80L);

                if (result.isSuccess()) {
                    // Parses the body held in the responseBody field, the same value fetchResponse
                    // returned.
                    TrackList trackList = AudioLibraryApi.parseTracks(responseBody);
                    objList.addAll(trackList);
                }

                publishProgress(100L);

            }
            catch (Exception e) {
                result.setError(e.getMessage());
            }
            return objList;
        }

        @Override
        protected TaskResult doInBackground(Object... params) {
            String parameterKeyValue = (String)params[0];
            String songTempoKeyValue = (String)params[1];
            Genre genre = (Genre)params[2];
            // The casts follow the order in which searchMusic passes its arguments; any other
            // order throws ClassCastException.
            Integer nextPage = (Integer)params[3];

            TaskResult result = new TaskResult();
            tracks = searchTracks(result, nextPage, parameterKeyValue, songTempoKeyValue, genre);
            return result;
        }

        @Override
        protected void onProgressUpdate(Long... progress) {
            if(callback != null) {
                callback.onProgress(progress[0]);
            }
        }

        @Override
        protected void onPostExecute(TaskResult result) {
            if(callback != null) {
                callback.onComplete(tracks, result.getError());
            }
        }
    }

}
