package com.pribelio.videoreversepro.service.ads;

import com.galrono.sunflower.log.AppLog;

/**
 * Image target whose only job is to log a finished load, used to prefetch an image without showing
 * it.
 */
class AdLogTarget extends com.a.a.g.b.g<com.a.a.d.d.b.b> {
    final AdsLoadedCallback callback;
    final String imageUrl;

    AdLogTarget(AdsLoadedCallback callback, int width, int height, String imageUrl) {
        super(width, height);
        this.callback = callback;
        this.imageUrl = imageUrl;
    }

    @Override
    public void a(com.a.a.d.d.b.b glideDrawable, com.a.a.g.a.c<? super com.a.a.d.d.b.b> glideAnimation) {
        // The drawable is not kept; only the URL is logged.
        AppLog.debug(AdManager.logTag, "onLoadingComplete: " + imageUrl);

    }
}
