package com.pribelio.videoreversepro.service.ads;

import android.widget.ImageView;

/**
 * Where a loaded ad image goes: the card's image view, and the holder whose progress it hides.
 */
class ImageLoadCallback {
    final ImageView imageView;
    final AdViewHolder holder;

    ImageLoadCallback(ImageView imageView, AdViewHolder holder) {
        this.imageView = imageView;
        this.holder = holder;
    }
}
