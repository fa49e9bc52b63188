/*
 * A content provider that tests register under the media authority with install(), so the app's
 * media queries reach an in-memory SQLite database. addVideo and addAudio add rows directly. query
 * and delete turn the URI's path into a table and a WHERE clause, while insert, update and getType
 * do nothing. install() must run before the code under test looks up media.
 */
package com.pribelio.videoreversepro;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

/**
 * The device's media store, as a test gives it to Robolectric: video and audio rows in SQLite,
 * answered for content://media/(external|internal)/(video|audio)/media[/id].
 */
public class FakeMediaStore extends ContentProvider {
    private SQLiteDatabase db;

    public static FakeMediaStore install() {
        // Returns the created instance, so the test can add rows to it.
        return Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so each install starts empty.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, _data TEXT, duration INTEGER, bucket_id INTEGER,"
                + " bucket_display_name TEXT, date_modified INTEGER)");
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, artist TEXT, album TEXT,"
                + " is_ringtone INTEGER, is_alarm INTEGER, is_notification INTEGER, is_music INTEGER, title_key TEXT,"
                + " volume TEXT)");
        return true;
    }

    public Uri addVideo(String path, long bucketId, String bucketName, long durationMillis, long dateModified) {
        ContentValues v = new ContentValues();
        v.put("_data", path);
        v.put("duration", durationMillis);
        v.put("bucket_id", bucketId);
        v.put("bucket_display_name", bucketName);
        v.put("date_modified", dateModified);
        // The returned Uri ends in the new row id, so it can be queried or deleted by id.
        return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, db.insert("video", null, v));
    }

    public void addAudio(String path, String title, String artist, String album, boolean music) {
        ContentValues v = new ContentValues();
        v.put("_data", path);
        v.put("title", title);
        v.put("artist", artist);
        v.put("album", album);
        // Non-music rows are stored as ringtones: music = false gives is_ringtone 1 and is_music
        // 0.
        v.put("is_ringtone", music ? 0 : 1);
        v.put("is_alarm", 0);
        v.put("is_notification", 0);
        v.put("is_music", music ? 1 : 0);
        // The title must be non-null here.
        v.put("title_key", title.toLowerCase());
        // Every audio row is on the external volume, so audio queries on the internal volume
        // return nothing.
        v.put("volume", "external");
        db.insert("audio", null, v);
    }

    private String table(Uri uri) {
        // For the path external/video/media, the table is "video".
        return uri.getPathSegments().get(1);
    }

    private String where(Uri uri, String selection) {
        String volume = uri.getPathSegments().get(0);
        // Only audio rows are filtered by volume; video matches "1" on either volume.
        String where = table(uri).equals("audio") ? "volume='" + volume + "'" : "1";
        // Four or more path segments mean an id follows: external/video/media/5 adds "_id=5".
        if (uri.getPathSegments().size() > 3) {
            where += " AND _id=" + uri.getLastPathSegment();
        }
        // The caller's selection is wrapped in brackets so an OR inside it cannot escape the
        // volume and id filters.
        return selection == null ? where : where + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), where(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
