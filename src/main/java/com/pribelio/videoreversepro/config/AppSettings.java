package com.pribelio.videoreversepro.config;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.pribelio.videoreversepro.PGApp;

import java.io.File;

/**
 * The app's folders, store address and saved settings.
 */
public class AppSettings {
    public static final String marketUrl = "market://details?id=com.pribelio.videoreverse";
    /**
     * Where downloaded library music is saved, ending in a separator; set by ensureDirectories.
     */
    public static String musicDir;

    private static final String PREF_AUDIO_LIBRARY_HOST = "PREF_AUDIO_LIBRARY_HOST";
    private static final String DEFAULT_AUDIO_LIBRARY_HOST = "https://www.youtube.com";

    private static File appDir() {
        return new File(Environment.getExternalStorageDirectory(), "VideoReverse");
    }

    /**
     * Creates the music and artwork folders.
     */
    public static void ensureDirectories() {
        musicDir = new File(appDir(), "music").getAbsolutePath() + File.separator;
        new File(musicDir).mkdirs();
        new File(getDefaultMusicDir()).mkdirs();
    }

    /**
     * Where artwork taken from device music is cached, ending in a separator.
     */
    public static String getDefaultMusicDir() {
        return new File(appDir(), "artwork").getAbsolutePath() + File.separator;
    }

    /**
     * The audio library's scheme and host, such as https://www.youtube.com.
     */
    public static String getAudioLibraryHost() {
        return PreferenceManager.getDefaultSharedPreferences(PGApp.getAppContext())
                .getString(PREF_AUDIO_LIBRARY_HOST, DEFAULT_AUDIO_LIBRARY_HOST);
    }

    public static void setAudioLibraryHost(Context context, String host) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_AUDIO_LIBRARY_HOST, host).apply();
    }

    /**
     * Whether the user has rated the app.
     */
    public static class ReviewPrefs {
        private static final String PREF_REVIEWED = "PREF_REVIEWED";

        public static boolean isReviewed(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_REVIEWED, false);
        }

        public static void setReviewed(Context context, boolean reviewed) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_REVIEWED, reviewed).apply();
        }
    }
}
