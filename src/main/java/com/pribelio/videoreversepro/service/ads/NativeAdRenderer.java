package com.pribelio.videoreversepro.service.ads;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pribelio.videoreverse.R;

/**
 * Shows one entry in an ad card, reusing a recycled card where one is given.
 */
public abstract class NativeAdRenderer {

    public abstract View inflateAdView(Activity activity, View adView, ViewGroup parent, boolean showAdSponsor);

    /**
     * The given card, or a new one, with its AdViewHolder under R.id.ID_VIEW_HOLDER.
     */
    protected View getAdView(Activity activity, View adView) {
        if (adView == null || !(adView.getTag(R.id.ID_VIEW_HOLDER) instanceof AdViewHolder)) {
            adView = LayoutInflater.from(activity).inflate(R.layout.layout_native_ad, null, false);
            adView.setTag(R.id.ID_VIEW_HOLDER, new AdViewHolder(adView));
        }
        return adView;
    }

    /**
     * Drops the click listeners of the card and all its views.
     */
    protected void clearListeners(View view) {
        view.setOnClickListener(null);
        view.setClickable(false);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                clearListeners(group.getChildAt(i));
            }
        }
    }
}
