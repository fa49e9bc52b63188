/*
 * Lists native ads for the more-apps placement in a ListView and shows a progress bar in place of
 * the list while loading. runDeferredInit builds the adapter, hides the list, posts an 8-second
 * timeout on the main looper and asks the placement's NativeAdsManager to load ads. The ad error
 * callback runs that same timeout runnable, which guards itself so onTimeout fires at most once
 * per setup. onStart clears the featured-app new flag each time the screen becomes visible.
 * onDestroy removes any timeout still pending.
 */
package com.pribelio.videoreversepro.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.galrono.sunflower.AppLog;
import com.pribelio.videoreverse.R;
import com.pribelio.videoreversepro.PGApp;
import com.pribelio.videoreversepro.activity.base.BaseActivity;
import com.pribelio.videoreversepro.service.ads.AdErrorListener;
import com.pribelio.videoreversepro.service.ads.AdManager;
import com.pribelio.videoreversepro.service.ads.MoreAppsView;
import com.pribelio.videoreversepro.service.ads.NativeAdRenderer;
import com.pribelio.videoreversepro.service.ads.NativeAdsManager;
import com.pribelio.videoreversepro.service.featured.FeaturedApp;

import java.util.ArrayList;
import java.util.List;

public class MoreappActivity extends BaseActivity {
    static final String TAG = MoreappActivity.class.getSimpleName();

    private ProgressBar progressBar;
    private ListView listView;

    private AppListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.moreapp_activity);

        getActionBarHelper().setDisplayShowHomeEnabled(true);
        getActionBarHelper().setHomeButtonEnabled(true);
        setTitle(getString(R.string.setting_more_app_title));

        runDeferredInit();
    }

    @Override
    protected boolean isSlideEnabled() {
        // Overrides the base class hook so this screen reports slide as disabled.
        return false;
    }

    private Handler handler;
    /**
     * 8 * 1000 gives an 8000 millisecond delay before the posted timeout runs.
     */
    private final long timeoutMillis = 8 * 1000;
    private Runnable timeoutRunnable = null;

    private void runDeferredInit() {
        progressBar = (ProgressBar) findViewById(R.id.progress_loading);
        listView = (ListView) findViewById(R.id.listview_moreapp);

        adapter = new AppListAdapter();
        listView.setAdapter(adapter);
        progressBar.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);

        // The handler is created lazily on the main looper and reused, so the delayed timeout
        // always runs on the UI thread.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }

        // Removing an earlier runnable before replacing it leaves at most one timeout pending if
        // setup runs again.
        if (timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable);
        }

        timeoutRunnable = new Runnable() {
            // The flag lives inside this runnable instance, so whichever of the delayed post and
            // the error callback runs first calls onTimeout and the other does nothing; for
            // example, an error at 3 s calls onTimeout, and the post at 8 s finds the flag set.
            private boolean timeoutFired = false;
            @Override
            public void run() {
                if (!timeoutFired) {
                    timeoutFired = true;
                    onTimeout();
                }
            }

        };

        handler.postDelayed(timeoutRunnable, timeoutMillis);

        NativeAdsManager adsManager = PGApp.getServiceHub().getNativeAdsManager(AdManager.AdPlacement.MOREAPP);
        adsManager.loadAds(false, new AdErrorListener() {
            @Override
            public void onError(String errorMsg) {
                AppLog.Logger.log(TAG, "moreapp ad loaded");
                // Calls run() directly rather than posting it, so onTimeout happens on whatever
                // thread delivers onError, while the delayed post stays queued until it runs as a
                // no-op or onDestroy removes it.
                timeoutRunnable.run();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        FeaturedApp.setHasNewAppFlag(this, false);
    }

    @Override
    protected void onDestroy() {
        // The handler is never null here, because runDeferredInit creates it before it assigns
        // timeoutRunnable.
        if (timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Holds native ad renderers in insertion order; getView lets each renderer build or reuse the
     * row view, passing convertView along for recycling.
     */
    private class AppListAdapter extends BaseAdapter {
        List<NativeAdRenderer> items = new ArrayList<>();

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        public void addItem(NativeAdRenderer ad) {
            items.add(ad);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public NativeAdRenderer getItemAt(int position) {
            // Throws IndexOutOfBoundsException outside 0 to size minus 1; the list only requests
            // positions below getCount.
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return items.get(position).inflateAdView(MoreappActivity.this, convertView, parent, true);
        }
    }

    private void onTimeout() {
        for (FeaturedApp app : FeaturedApp.getSavedApps(this)) {
            adapter.addItem(new MoreAppsView(app));
        }
        adapter.notifyDataSetChanged();
        progressBar.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }
}
