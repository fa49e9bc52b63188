/*
 * Pairs a NativeAdsManager with a flag that tells whether ad images should be downloaded once ads
 * have loaded.
 */
package com.pribelio.videoreversepro.service.ads;

class AdsLoadedCallback {
    final NativeAdsManager manager;
    final boolean downloadAdImage;

    AdsLoadedCallback(NativeAdsManager manager, boolean downloadAdImage) {
        this.manager = manager;
        this.downloadAdImage = downloadAdImage;
    }

    public void onAdsLoaded() {
    }
}
