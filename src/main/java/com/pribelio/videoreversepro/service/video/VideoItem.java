package com.pribelio.videoreversepro.service.video;

import android.net.Uri;

import java.util.Locale;

/**
 * One video of an album: its file path where the media store gives one, else its Uri.
 */
public class VideoItem {
    private final String path;
    private final Uri uri;
    private final long durationMillis;

    public VideoItem(String path, Uri uri, long durationMillis) {
        this.path = path;
        this.uri = uri;
        this.durationMillis = durationMillis;
    }

    public String getPath() {
        return path;
    }

    public Uri getUri() {
        return uri;
    }

    public boolean hasPath() {
        return path != null && !path.isEmpty();
    }

    public boolean hasDuration() {
        return durationMillis > 0;
    }

    /**
     * Minutes and seconds, such as 00:05, or hours first for an hour or more, such as 1:02:03.
     */
    public String getDurationText() {
        long seconds = durationMillis / 1000;
        long hours = seconds / 3600;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
