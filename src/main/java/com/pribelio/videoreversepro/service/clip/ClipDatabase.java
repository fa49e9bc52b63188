/*
 * A SQLiteOpenHelper for a single clip table in clip.db at schema version 1. The constructor opens
 * a writable database and precompiles the insert and delete statements. If opening fails they stay
 * null and each method falls back: insert returns -1, delete skips the statement, and query
 * returns an empty list. The three operations are synchronized on the instance because they share
 * the database and the compiled statements. readClips maps cursor rows to Clip objects by column
 * name.
 */
package com.pribelio.videoreversepro.service.clip;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.galrono.sunflower.AppLog.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ClipDatabase extends SQLiteOpenHelper {
    private static final String TAG = ClipDatabase.class.getSimpleName();

    private SQLiteDatabase database = null;
    private SQLiteStatement insertStatement = null;
    private SQLiteStatement deleteStatement = null;

    /**
     * Locale.US keeps the formatted SQL the same under every device locale. _id is
     * autoincremented, and createdAt holds epoch milliseconds.
     */
    private final String createTableSql = String.format(Locale.US,
            "CREATE TABLE %s ( %s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT, %s TEXT, %s TEXT, %s INT,  %s LONG, %s LONG)",
            "clip", "_id", "title", "clipSnapshot", "clipPath", "photoCounts", "duration", "createdAt");
    static final String DROP_TABLE_SQL = String.format("DROP TABLE IF EXISTS %s", "clip");
    /**
     * The six placeholders are bound in this exact column order by insertClip. _id is left out so
     * SQLite assigns it.
     */
    private final String insertSql = String.format(
            "INSERT INTO %s (%s, %s, %s, %s, %s, %s) VALUES (?, ?, ?, ?, ?, ?)",
            "clip", "title", "clipSnapshot", "clipPath", "photoCounts", "duration", "createdAt");
    private final String deleteSql = String.format("DELETE FROM %s WHERE %s = ?", "clip", "_id");

    public ClipDatabase(Context context) {
        // Passing a null cursor factory selects the default cursors.
        super(context, "clip.db", null, 1);
        try {
            // On the first open, getWritableDatabase calls onCreate, which creates the table
            // before the statements below are compiled against it.
            database = getWritableDatabase();
            insertStatement = database.compileStatement(insertSql);
            deleteStatement = database.compileStatement(deleteSql);
        } catch (SQLiteException exception) {
            Log.w(TAG, "SQLException : " + exception);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate");
        db.execSQL(createTableSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, String.format("onUpgrade from version %d to %d", oldVersion, newVersion));
    }

    synchronized long insertClip(Clip clip) {
        long retVal = -1;

        if (insertStatement == null) {
            return retVal;
        }

        int i = 1;
        // The statement is reused across calls, so the previous bindings are cleared first.
        insertStatement.clearBindings();

        // SQLiteStatement.bindString throws on null, so title, snapshot path and clip path must be
        // non-null. createdAt must also be non-null.
        insertStatement.bindString(i++, clip.getTitle()); // "title"
        insertStatement.bindString(i++, clip.getSnapshotPath()); // "clipSnapshot"
        insertStatement.bindString(i++, clip.getClipPath()); // "clipPath"
        insertStatement.bindLong(i++, clip.getPhotoCount()); // "photoCounts"
        insertStatement.bindLong(i++, clip.getDuration()); // "duration"
        insertStatement.bindLong(i++, clip.getCreatedAt().getTime()); // "createdAt"

        try {
            // executeInsert returns the new row id, or -1 if no row was inserted. An exception is
            // logged and -1 is kept.
            retVal = insertStatement.executeInsert();
        } catch (Exception exception) {
            Logger.debug(TAG, "Insertion failure : " + exception.toString());
        }

        return retVal;
    }

    synchronized boolean deleteClip(Clip clip) {

        Logger.debug(TAG, String.format("Local database delete objectId = %s", clip.getTitle()));

        if (deleteStatement != null) {
            // The bound id replaces the one from the previous call on this reused statement.
            deleteStatement.bindLong(1, clip.getId());
            deleteStatement.execute();
        }


        return true;
    }

    synchronized List<Clip> queryClips(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<Clip> result;
        if (database == null) {
            result = new ArrayList<>();
        } else {
            // selectionArgs fill the ? placeholders in selection. No grouping or having clause is
            // used.
            Cursor cursor = database.query("clip", projection, selection, selectionArgs, null, null, sortOrder);
            result = readClips(cursor);
        }
        return result;
    }

    private List<Clip> readClips(Cursor cursor) {

        List<Clip> clips = new ArrayList<>();


        if (cursor != null) {
            int row_num = cursor.getCount();
            // The list is preallocated to the row count.
            clips = new ArrayList<>(row_num);

            // getColumnIndex returns -1 for a column missing from the projection, and reading
            // index -1 fails. The projection must therefore be null or include all seven columns.
            int index_objectId = cursor.getColumnIndex("_id");
            int index_title = cursor.getColumnIndex("title");
            int index_snapshot = cursor.getColumnIndex("clipSnapshot");
            int index_path = cursor.getColumnIndex("clipPath");
            int index_photo_count = cursor.getColumnIndex("photoCounts");
            int index_duration = cursor.getColumnIndex("duration");
            int index_createdAt = cursor.getColumnIndex("createdAt");


            while (cursor.moveToNext()) {
                long id = cursor.getLong(index_objectId);
                String title = cursor.getString(index_title);
                String snapshot = cursor.getString(index_snapshot);

                long time = cursor.getLong(index_createdAt);
                String clip_path = cursor.getString(index_path);
                int photo_count = cursor.getInt(index_photo_count);
                long duration = cursor.getLong(index_duration);
                // createdAt is rebuilt from the stored milliseconds.
                Clip clip = new Clip(id, title, clip_path, snapshot, photo_count, duration, new Date(time));
                clips.add(clip);
            }

            // The cursor is closed after reading every row.
            cursor.close();
        }

        return clips;
    }

}
