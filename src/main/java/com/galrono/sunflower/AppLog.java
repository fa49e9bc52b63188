package com.galrono.sunflower;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Logging, file and dialog helpers shared by the app and the video engine.
 */
public class AppLog {

    /**
     * Log lines written to the Android log.
     */
    public static class Logger {
        public static void debug(String tag, String message) {
            Log.d(tag, message);
        }

        public static void verbose(String tag, String message) {
            Log.v(tag, message);
        }

        public static void error(String tag, String message) {
            Log.e(tag, message);
        }

        public static void log(String tag, String message) {
            Log.i(tag, message);
        }
    }

    /**
     * Reads a text asset as UTF-8.
     */
    public static String loadAssetText(Context context, String assetPath) throws IOException {
        try (InputStream in = context.getAssets().open(assetPath)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toString("UTF-8");
        }
    }

    /**
     * Copies an asset to a file, replacing the file.
     */
    public static void copyAsset(Context context, String assetPath, String destPath) throws IOException {
        try (InputStream in = context.getAssets().open(assetPath);
             OutputStream out = new FileOutputStream(destPath)) {
            copy(in, out);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * Deletes a folder and everything in it; a missing folder is left alone.
     */
    public static void deleteFolder(String path) {
        File dir = new File(path);
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteFolder(child.getAbsolutePath());
                } else {
                    child.delete();
                }
            }
        }
        dir.delete();
    }

    /**
     * A folder of this name in the app's cache, created when missing.
     */
    public static File getTempFolder(Context context, String name) throws IOException {
        File dir = new File(context.getCacheDir(), name);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create folder " + dir);
        }
        return dir;
    }

    /**
     * Writes a bitmap as a JPEG of the given quality.
     */
    public static void saveBitmap(Bitmap bitmap, String path, int quality) throws IOException {
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
    }

    /**
     * The file path behind a content or file Uri, or null when the media store has none.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        return path;
    }

    public static AlertDialog showAlert(Activity activity, String title, String message, boolean cancelable) {
        return new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setCancelable(cancelable).setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * Shows a message whose OK button runs the action.
     */
    public static AlertDialog showAlertWithAction(Activity activity, String title, String message, boolean cancelable, final Runnable action) {
        return new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        action.run();
                    }
                }).show();
    }
}
