/*
 * Builds, at construction, one NativeAdsManager for each AdPlacement and returns them by
 * placement. Each manager is given the hub itself, its placement's ad id and its preload count.
 * preloadNativeAds asks the PRODUCTION manager to start loading.
 */
package com.pribelio.videoreversepro.service.ads;

import java.util.EnumMap;
import java.util.Map;

/**
 * The ad hub: one NativeAdsManager a placement.
 */
public class AdManager {
    static final String logTag = "AdManager";

    public enum AdPlacement {
        MOREAPP("moreapp", 5),
        PRODUCTION("production", 1);

        final String adId;
        final int preloadCount;

        AdPlacement(String adId, int preloadCount) {
            this.adId = adId;
            this.preloadCount = preloadCount;
        }
    }

    /**
     * EnumMap keyed by placement. The constructor fills every placement, so get returns a manager
     * for any non-null placement.
     */
    private final Map<AdPlacement, NativeAdsManager> managers = new EnumMap<>(AdPlacement.class);

    public AdManager() {
        for (AdPlacement placement : AdPlacement.values()) {
            managers.put(placement, new NativeAdsManager(this, placement.adId, placement.preloadCount, true));
        }
    }

    public NativeAdsManager getNativeAdsManager(AdPlacement placement) {
        return managers.get(placement);
    }

    /**
     * Starts loading the production screen's ads, so they are there when it opens.
     */
    public void preloadNativeAds() {
        getNativeAdsManager(AdPlacement.PRODUCTION).loadAds(true, null);
    }
}
