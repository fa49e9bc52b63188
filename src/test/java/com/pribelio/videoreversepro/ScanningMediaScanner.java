package com.pribelio.videoreversepro;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

/** A media scanner that calls back a little later for each path, once it has scanned it, as a device's does. */
@Implements(MediaScannerConnection.class)
public class ScanningMediaScanner {
    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        for (String path : paths) {
            if (callback != null) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> callback.onScanCompleted(path, Uri.fromFile(new File(path))), 100);
            }
        }
    }
}
