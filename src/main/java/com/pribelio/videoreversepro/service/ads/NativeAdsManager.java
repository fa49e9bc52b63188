/*
 * Manages native ad requests for one ad unit id, with at most one request in flight. loadAds
 * queues the caller's error listener, asks AdNetwork for preloadCount ads, and arms a timeout on a
 * main-thread handler. The network error callback and the timeout both clear the requesting flag
 * and drain the listener queue. Whichever of the two comes first wins, and the other finds
 * requesting false and does nothing. A listener added while a request is running waits in the
 * queue for that request's outcome.
 */
package com.pribelio.videoreversepro.service.ads;

import android.os.Handler;
import android.os.Looper;

import com.galrono.sunflower.AppLog;

import adnetwork.AdNetwork;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class NativeAdsManager {

    private final AdManager adManager;
    private final String adId;
    private final int preloadCount;
    /**
     * 1000 ms × 60 × 30 = 1,800,000 ms.
     */
    private final long cacheExpiryMillis = 1000 * 60 * 30; // 30 mins
    private final long timeoutMillis = 15000;
    private boolean enabled;

    private long lastLoadTime = 0;
    private List ads = new ArrayList<>();
    private Queue<AdErrorListener> pendingListeners = new LinkedList<AdErrorListener>();
    private boolean requesting;
    private Handler handler;
    /**
     * Runs timeoutMillis after a request starts. Checking requesting makes it a no-op if the
     * network has already reported.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (requesting) {
                requesting = false;
                String errorMessage = "NativeAdsManager request timeout";
                notifyListenersError(errorMessage);
                AppLog.Logger.debug(AdManager.logTag, String.format("%s, %d ms", errorMessage, timeoutMillis));
            }
        }
    };

    public NativeAdsManager(AdManager adManager, String adId, int preloadCount, boolean enable) {
        this.adManager = adManager;
        this.adId = adId;
        this.preloadCount = preloadCount;
        enabled = enable;

        // The handler is bound to the main looper, so the timeout always runs on the main thread,
        // whatever thread called loadAds.
        handler = new Handler(Looper.getMainLooper());
        requesting = false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    private boolean isCacheExpired() {
        // A lastLoadTime of 0 means nothing has loaded yet, so the cache never counts as expired.
        // Math.abs treats a clock that moved backwards the same as one that moved forward.
        // Example: loaded at 1,000,000 and now 2,900,000 gives 1,900,000 > 1,800,000, so the cache
        // is expired.
        boolean cacheExpired = lastLoadTime > 0 && Math.abs(System.currentTimeMillis() - lastLoadTime) > cacheExpiryMillis;
        return cacheExpired;
    }

    private void addListener(AdErrorListener listener) {
        // A null listener is dropped, but loadAds still goes on to start a request.
        if (listener != null) {
            pendingListeners.add(listener);
        }
    }

    private void notifyListenersError(String errorMessage) {
        AdErrorListener listener = null;
        // poll removes each listener as it is notified, so every queued listener hears about a
        // failure once and the queue ends empty.
        while ((listener = pendingListeners.poll()) != null) {
            listener.onError(errorMessage);
        }
    }

    public void loadAds(boolean downloadAdImage, AdErrorListener listener) {
        addListener(listener);
        // When disabled, the listener just queued and any earlier ones are failed at once.
        if (!enabled) {
            notifyListenersError("NativeAdsManager disabled");
            return;
        }
        if (requesting) {
            return;
        }
        requesting = true;
        // The timeout is armed before the request, so it is already in place if AdNetwork calls
        // back immediately. The error path then removes it.
        handler.postDelayed(timeoutRunnable, timeoutMillis);
        AdNetwork.requestNativeAds(adId, preloadCount, new AdNetwork.Callback() {
            @Override
            public void onError(String message) {
                // Removing the timeout first stops it from firing after this error. The requesting
                // check ignores an error that arrives after the timeout has already reported.
                handler.removeCallbacks(timeoutRunnable);
                if (requesting) {
                    requesting = false;
                    notifyListenersError(message);
                }
            }
        });
    }

    private void notifyAds() {
        // Dispatch works on a snapshot copy, so later changes to ads do not affect it.
        List pendingAdArray = new ArrayList<>(ads);
        dispatchAds(pendingAdArray);

    }

    private void dispatchAds(List pendingAdArray) {
    }

    public int getAdCount() {
        return ads.size();
    }

    public List getAds(int itemsPerPage, boolean consumeAds, boolean loadNewAds) {
        return null;
    }

}
