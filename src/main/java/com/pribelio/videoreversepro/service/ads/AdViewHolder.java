/*
 * Looks up each view of an ad card once, so a renderer can fill a recycled card through these
 * fields instead of searching the view tree again. NativeAdRenderer.getAdView stores one holder on
 * each card under R.id.ID_VIEW_HOLDER and reuses it while that tag is present.
 */
package com.pribelio.videoreversepro.service.ads;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.pribelio.videoreverse.R;

/**
 * The views of one ad card (layout_native_ad).
 */
public class AdViewHolder {
    public final TextView adTitle;
    public final TextView adSponsored;
    public final View adSubInfoGroup;
    public final ImageView adIcon;
    public final TextView adBody;
    public final View adImageLayout;
    public final ImageView adImage;
    public final View adImageProgress;
    public final TextView adSocialContext;
    public final RatingBar adStarRating;
    public final Button adCallToAction;

    /**
     * Package-private, so only code in this package builds a holder. Each cast assumes the
     * layout's view under that id has that type: a view of another type throws ClassCastException
     * here. An id missing from the layout leaves its field null.
     */
    AdViewHolder(View adView) {
        adTitle = (TextView) adView.findViewById(R.id.ad_title);
        adSponsored = (TextView) adView.findViewById(R.id.ad_sponsored);
        adSubInfoGroup = adView.findViewById(R.id.ad_sub_info);
        adIcon = (ImageView) adView.findViewById(R.id.ad_icon);
        adBody = (TextView) adView.findViewById(R.id.ad_body);
        adImageLayout = adView.findViewById(R.id.ad_image_layout);
        adImage = (ImageView) adView.findViewById(R.id.ad_image);
        adImageProgress = adView.findViewById(R.id.ad_image_progress);
        adSocialContext = (TextView) adView.findViewById(R.id.ad_social_context);
        adStarRating = (RatingBar) adView.findViewById(R.id.ad_star_rating);
        adCallToAction = (Button) adView.findViewById(R.id.ad_call_to_action);
    }
}
