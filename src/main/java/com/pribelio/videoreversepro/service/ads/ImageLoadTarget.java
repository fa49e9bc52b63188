/*
 * A Glide target that puts a fetched drawable into the image view held by its callback, then hides
 * that holder's ad image progress indicator.
 */
package com.pribelio.videoreversepro.service.ads;

import android.view.View;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

class ImageLoadTarget extends SimpleTarget<GlideDrawable> {
    final ImageLoadCallback callback;

    ImageLoadTarget(ImageLoadCallback callback, int width, int height) {
        super(width, height);
        this.callback = callback;
    }

    @Override
    public void onResourceReady(GlideDrawable glideDrawable, GlideAnimation<? super GlideDrawable> glideAnimation) {
        callback.imageView.setImageDrawable(glideDrawable);

        // The progress indicator is hidden here, only after the drawable has been placed, so it
        // stays visible until the image is ready.
        callback.holder.adImageProgress.setVisibility(View.GONE);
    }
}
