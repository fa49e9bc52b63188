/*
 * Models a saved clip and keeps a static in-memory list of clips matched to a SQLite store.
 * Insert, delete and query each run as an AsyncTaskBase on the shared executor. The database work
 * happens in doInBackground, and onPreExecute and onPostExecute report start and completion
 * through a TaskCallback. initDb must run before any task, because every task uses the static
 * clipDb. Insert and delete edit the static list inside doInBackground, while a query replaces the
 * whole list in onPostExecute.
 */
package com.pribelio.videoreversepro.service.clip;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.pribelio.videoreverse.R;
import com.pribelio.videoreversepro.PGApp;
import com.pribelio.videoreversepro.service.AppExecutors;
import com.pribelio.videoreversepro.service.task.AsyncTaskBase;
import com.pribelio.videoreversepro.service.task.TaskCallback;
import com.pribelio.videoreversepro.service.task.TaskResult;
import com.pribelio.videoreversepro.util.FileUtils;
import com.galrono.sunflower.AppLog.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;

public class Clip {
    static final String TAG = Clip.class.getSimpleName();
    /**
     * Holds copies made on insert, and is replaced wholesale by each query result. After a failed
     * query it can be null, which is why insert and delete check it.
     */
    public static List<Clip> clips = new ArrayList<>();
    /**
     * Created once by initDb with the application context, and shared by all tasks.
     */
    protected static ClipDatabase clipDb = null;

    private long id;
    private String title;
    private String clipPath;
    private String snapshotPath;
    private int photoCount;
    private long duration;
    private Date createdAt;

    public Clip(long id, String title, String clipPath, String snapshot, int photoCount, long duration, Date createdAt) {
        this.id = id;
        this.title = title;
        this.clipPath = clipPath;
        this.snapshotPath = snapshot;
        this.photoCount = photoCount;
        this.duration = duration;
        this.createdAt = createdAt;
    }

    /**
     * Copies field by field. The Date object is shared with the source clip, not cloned.
     */
    public Clip(Clip clip) {
        this.id = clip.getId();
        this.title = clip.getTitle();
        this.clipPath = clip.getClipPath();
        this.snapshotPath = clip.getSnapshotPath();
        this.photoCount = clip.getPhotoCount();
        this.duration = clip.getDuration();
        this.createdAt = clip.getCreatedAt();
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getClipPath() {
        return clipPath;
    }

    public Uri getUri() {
        return Uri.fromFile(new File(clipPath));
    }

    public String getSnapshotPath() {
        return snapshotPath;
    }

    public int getPhotoCount() {
        return photoCount;
    }

    public long getDuration() {
        return duration;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public static void initDb() {
        // Creates the database only on the first call; later calls keep the existing instance.
        if (clipDb == null) {
            clipDb = new ClipDatabase(PGApp.getAppContext());
        }
    }

    public static List<Clip> getClips() {
        return clips;
    }

    /**
     * onPreExecute calls callback.onStart without a null check, so callback must not be null, even
     * though the later steps check it.
     */
    public static void addClip(Clip clip, TaskCallback<Clip> callback) {
        InsertTask task = new InsertTask(AppExecutors.getExecutor(), callback);
        task.execute(clip);
    }

    public static void deleteClip(Clip clip, TaskCallback<Boolean> callback) {
        DeleteTask task = new DeleteTask(AppExecutors.getExecutor(), callback);
        task.execute(clip);
    }

    public static void removeMediaFile(Context context, String path) {
        // Looks up the MediaStore audio content URI for the path, deletes rows whose DATA column
        // equals the path, then asks the media scanner to rescan the file so its index entry is
        // refreshed.
        Uri rootUri = MediaStore.Audio.Media.getContentUriForPath(path);
        context.getContentResolver().delete(rootUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
    }

    public static void queryClips(String[] projection, String selection, String[] selectionArgs, String sortOrder, TaskCallback<List<Clip>> callback) {
        QueryTask task = new QueryTask(AppExecutors.getExecutor(), callback);
        // The four arguments must stay in this order, because QueryTask reads them back by
        // position.
        task.execute(projection, selection, selectionArgs, sortOrder);
    }


    private static class InsertTask extends AsyncTaskBase<Object, Long> {
        TaskCallback<Clip> callback = null;
        Clip insertedClip = null;

        @Override
        protected void onProgressUpdate(Long... progress) {
            updateProgress(progress);
        }

        InsertTask(Executor executor, TaskCallback<Clip> callback) {
            super(executor);
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            this.callback.onStart();
        }

        @Override
        protected TaskResult doInBackground(Object... params) {
            // params[0] must be a Clip, or the cast throws.
            Clip clip = (Clip) params[0];

            // ClipDatabase returns the new row id, or -1 when the statement is missing or the
            // insert failed.
            long retValue = clipDb.insertClip(clip);
            if (retValue != -1) {
                insertedClip = clip;
                // The new row id is written into the caller's clip before it is copied, so the
                // caller and the list entry share the same id.
                clip.id = retValue;
                if (clips != null) {
                    clips.add(new Clip(clip));
                }
            }

            TaskResult ret = new TaskResult();
            // A failed insert sends a null clip together with the localized error message to
            // onComplete.
            if (insertedClip == null) {
                ret.setError(PGApp.getAppString(R.string.clip_db_insertion_failure));
            }
            return ret;
        }

        protected void updateProgress(Long... progress) {
            // Only the first progress value is forwarded.
            if (callback != null) callback.onProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(TaskResult result) {
            if (callback != null)
                callback.onComplete(insertedClip, result.getError());
        }
    }


    private static class DeleteTask extends AsyncTaskBase<Object, Long> {
        TaskCallback<Boolean> callback = null;
        Boolean deleted = false;

        @Override
        protected void onProgressUpdate(Long... progress) {
            updateProgress(progress);
        }

        DeleteTask(Executor executor, TaskCallback<Boolean> callback) {
            super(executor);
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            this.callback.onStart();
        }

        @Override
        protected TaskResult doInBackground(Object... params) {
            Clip clip = (Clip) params[0];
            deleted = clipDb.deleteClip(clip);

            if (deleted) {
                // &= does not short-circuit, so the snapshot deletion is attempted even when
                // deleting the clip file failed.
                boolean fileDel = FileUtils.deleteFile(clip.getClipPath());
                fileDel &= FileUtils.deleteFile(clip.getSnapshotPath());
                if (!fileDel) {
                    Logger.debug(TAG, "File deletion failure.");
                } else {
                    // The media index entry is removed only when both files were deleted.
                    removeMediaFile(PGApp.getAppContext(), clip.getClipPath());
                }

                if (clips != null) {
                    // The list holds copies, so the clip is found by its row id.
                    for (Clip listed : clips) {
                        if (listed.id == clip.id) {
                            // Breaking right after remove stops the for-each iterator from
                            // advancing over the modified list.
                            clips.remove(listed);
                            break;
                        }
                    }
                }
            }

            TaskResult ret = new TaskResult();
            // Only a false result from the database sets the error. A file deletion failure is
            // logged but still counts as deleted.
            if (!deleted) {
                ret.setError(PGApp.getAppString(R.string.clip_db_deletion_failure));
            }
            return ret;
        }

        protected void updateProgress(Long... progress) {
            if (callback != null) callback.onProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(TaskResult result) {
            if (callback != null)
                callback.onComplete(deleted, result.getError());
        }

    }



    private static class QueryTask extends AsyncTaskBase<Object, Long> {
        TaskCallback<List<Clip>> callback = null;
        List<Clip> queriedClips = null;

        @Override
        protected void onProgressUpdate(Long... progress) {
            updateProgress(progress);
        }

        QueryTask(Executor executor, TaskCallback<List<Clip>> callback) {
            super(executor);
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            this.callback.onStart();
        }

        @Override
        protected TaskResult doInBackground(Object... params) {
            // These positions match the argument order in queryClips.
            String[] projection = (String[]) params[0];
            String selection = (String) params[1];
            String[] selectionArgs = (String[]) params[2];
            String sortOrder = (String) params[3];

            // With the shown ClipDatabase this is never null, because a missing database yields an
            // empty list.
            queriedClips = clipDb.queryClips(projection, selection, selectionArgs, sortOrder);

            TaskResult ret = new TaskResult();
            if (queriedClips == null) {
                ret.setError(PGApp.getAppString(R.string.clip_db_query_failure));
            }
            return ret;
        }

        protected void updateProgress(Long... progress) {
            if (callback != null) callback.onProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(TaskResult result) {
            // The static list is replaced even when the result is null, so a failed query leaves
            // clips null.
            clips = queriedClips;
            if (callback != null)
                callback.onComplete(queriedClips, result.getError());
        }

    }
}
