/*
 * A Glide target that, once an ad image has been fetched at the requested size, only writes a
 * debug log line naming its URL; the drawable itself is not shown anywhere.
 */
package com.pribelio.videoreversepro.service.ads;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.galrono.sunflower.AppLog;

class AdLogTarget extends SimpleTarget<GlideDrawable> {
    final AdsLoadedCallback callback;
    final String imageUrl;

    AdLogTarget(AdsLoadedCallback callback, int width, int height, String imageUrl) {
        // SimpleTarget passes this width and height to Glide as the size to decode the image at.
        super(width, height);
        this.callback = callback;
        this.imageUrl = imageUrl;
    }

    @Override
    public void onResourceReady(GlideDrawable glideDrawable, GlideAnimation<? super GlideDrawable> glideAnimation) {
        AppLog.Logger.debug(AdManager.logTag, "onLoadingComplete: " + imageUrl);

    }
}
