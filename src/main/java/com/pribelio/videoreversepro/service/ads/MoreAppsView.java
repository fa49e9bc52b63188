/*
 * Renders a featured app as a row that looks like a native ad. It takes the view from the
 * inherited getAdView and fills the title, sponsor text, icon and description from the
 * FeaturedApp, using the device locale. It hides the media, rating and call-to-action parts. The
 * whole row then opens the app's market page, and each click logs an analytics event keyed by the
 * app's package name.
 */
package com.pribelio.videoreversepro.service.ads;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.pribelio.videoreverse.R;
import com.pribelio.videoreversepro.PGApp;
import com.pribelio.videoreversepro.service.featured.FeaturedApp;
import com.pribelio.videoreversepro.util.Analytics;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MoreAppsView extends NativeAdRenderer {

    private FeaturedApp adInfo;

    public MoreAppsView(FeaturedApp adInfo) {
        this.adInfo = adInfo;
    }

    @Override
    public View inflateAdView(final Activity activity, View adView, ViewGroup parent, boolean showAdSponsor) {
        adView = getAdView(activity, adView);
        // The holder stored under the ID_VIEW_HOLDER tag is used without a null check below, so
        // the view returned by getAdView must carry it.
        AdViewHolder holder = (AdViewHolder) adView.getTag(R.id.ID_VIEW_HOLDER);
        Resources resources = activity.getResources();
        // The configuration locale chooses which localized name and description the FeaturedApp
        // returns.
        Locale locale = resources.getConfiguration().locale;
        holder.adTitle.setText(adInfo.getName(locale));
        holder.adSponsored.setText(activity.getString(R.string.native_ad_sponsored_galrono));
        holder.adSubInfoGroup.setVisibility(showAdSponsor ? View.VISIBLE : View.GONE);
        int defaultLogo = adInfo.getLogoResId(activity);
        // The icon loads through the application context rather than the activity. The app's logo
        // resource shows until the download finishes, and DiskCacheStrategy.SOURCE keeps the
        // original downloaded data in the disk cache.
        Glide.with(PGApp.getAppContext())
                .load(adInfo.getIconUrl())
                .placeholder(defaultLogo)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(holder.adIcon);

        holder.adBody.setText(adInfo.getDescription(locale));
        holder.adBody.setLines(2);
        holder.adImageLayout.setVisibility(View.GONE);
        holder.adImage.setVisibility(View.GONE);
        holder.adSubInfoGroup.setVisibility(View.GONE);
        holder.adSocialContext.setVisibility(View.GONE);
        holder.adStarRating.setVisibility(View.GONE);
        holder.adCallToAction.setVisibility(View.GONE);
        clearListeners(adView);
        // The listener goes on every view in the tree, so a tap on any child, even one that would
        // handle clicks itself, opens the market page.
        bindClickListener(adView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(adInfo.getMarketUrl()));
                activity.startActivity(marketIntent);
                // No parameters are added; the app is identified only by the event name suffix.
                Map<String, String> params = new HashMap<>();
                Analytics.logEventWithParams("MORE_APP_CLICK_PREFIX_" + adInfo.getPackageName(), params, false);
            }
        });

        return adView;
    }

    /**
     * Walks the view tree depth first and sets the same listener on the view and on each
     * descendant. The recursion ends at views that are not ViewGroups.
     */
    private void bindClickListener(View adView, View.OnClickListener listener) {
        adView.setOnClickListener(listener);
        if (adView instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) adView;
            for (int i = 0; i < viewGroup.getChildCount(); ++i) {
                bindClickListener(viewGroup.getChildAt(i), listener);
            }
        }
    }
}
