package com.pribelio.videoreversepro.service.ads;

import android.view.View;

/**
 * Image target that shows the loaded drawable in the callback's image view.
 */
class ImageLoadTarget extends com.a.a.g.b.g<com.a.a.d.d.b.b> {
    final ImageLoadCallback callback;

    ImageLoadTarget(ImageLoadCallback callback, int width, int height) {
        super(width, height);
        this.callback = callback;
    }

    @Override
    public void a(com.a.a.d.d.b.b glideDrawable, com.a.a.g.a.c<? super com.a.a.d.d.b.b> glideAnimation) {
        callback.imageView.setImageDrawable(glideDrawable);

        // Hidden only on success; this class does nothing on load failure.
        callback.holder.adImageProgress.setVisibility(View.GONE);
    }
}
