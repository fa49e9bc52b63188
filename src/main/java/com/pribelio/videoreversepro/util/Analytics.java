package com.pribelio.videoreversepro.util;

import android.util.Log;

import java.util.Map;

/**
 * Usage events. The app turns them off at start, so they are only logged while enabled.
 */
public class Analytics {
    private static boolean enabled = true;

    public static void setAnalyticsEnabled(boolean enable) {
        enabled = enable;
    }

    public static void logEventWithParams(String event, Map<String, String> params, boolean timed) {
        if (enabled) {
            Log.i("Analytics", event + " " + params);
        }
    }

    /**
     * Buckets a length: 0-5s, 5-10s, 10-30s, 30-60s, 1-3min, 3-10min or 10min+.
     */
    public static String formatDurationRange(long millis) {
        long seconds = millis / 1000;
        if (seconds < 5) return "0-5s";
        if (seconds < 10) return "5-10s";
        if (seconds < 30) return "10-30s";
        if (seconds < 60) return "30-60s";
        if (seconds < 180) return "1-3min";
        if (seconds < 600) return "3-10min";
        return "10min+";
    }
}
