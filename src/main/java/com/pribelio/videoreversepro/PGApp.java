/*
 * Sets up the application process and exposes the running instance as a static source of context,
 * resources and strings. onCreate stores the instance, starts crash reporting, creates one shared
 * ad manager and preloads native ads. It then prepares directories and the clip database,
 * initializes featured apps and switches analytics off. The static getters return null until
 * onCreate has run.
 */
package com.pribelio.videoreversepro;

import io.fabric.sdk.android.Fabric;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import com.pribelio.videoreversepro.util.Analytics;
import com.pribelio.videoreversepro.service.ads.AdManager;
import com.pribelio.videoreversepro.service.clip.Clip;
import com.pribelio.videoreversepro.service.featured.FeaturedApp;
import com.pribelio.videoreversepro.config.AppSettings;

public class PGApp extends Application {
    private static PGApp instance;
    private static AdManager serviceHub;

    @Override
    public void onCreate() {

        // load AsyncTask on the main thread before anything else uses it
        try {
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
        }

        super.onCreate();
        instance = this;

        Fabric.with(this, new Crashlytics());

        // This call must come before the next line, which reaches the ad manager through
        // getServiceHub and would otherwise get null.
        initServiceHub();

        PGApp.getServiceHub().preloadNativeAds();

        AppSettings.ensureDirectories();
        Clip.initDb();

        FeaturedApp.initialize(this);

        Analytics.setAnalyticsEnabled(false);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed here, before onCreate, so that classes in secondary dex files can
        // be loaded from then on.
        MultiDex.install(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.w("PGApp", "System is running low on memory");
    }

    public static Context getAppContext() {
        return instance;
    }

    public static Resources getAppResources() {
        return instance == null ? null : instance.getResources();
    }

    public static String getAppString(int resId) {
        return instance == null ? null : instance.getString(resId);
    }

    public static AdManager getServiceHub() {
        return serviceHub;
    }

    private void initServiceHub() {
        // The guard keeps a single AdManager per process even if this method runs again.
        if (serviceHub == null) {
            serviceHub = new AdManager();
        }
    }
}
