/*
 * Drives the featured-apps screen end to end under Robolectric and checks the stored featured-app
 * list behind it. The first test opens the list from the home screen's star button and waits for
 * loading to finish. It then follows a card to its store page and resumes home to see the badge
 * cleared. The second test removes the stored initialization marker so FeaturedApp re-runs
 * initialization against different saved lists, and the third checks name and description lookup
 * by locale. All three read the same two saved apps.
 */
package com.pribelio.videoreversepro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pribelio.videoreverse.R;
import com.pribelio.videoreversepro.TestUtil;
import com.pribelio.videoreversepro.service.featured.FeaturedApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MoreAppsTest {

    @Test
    public void featuredAppsAreListedWithoutAdsAndOpeningTheScreenClearsTheBadge() {
        ActivityController<StartActivity> home = Robolectric.buildActivity(StartActivity.class).setup();
        assertEquals(View.VISIBLE, home.get().findViewById(R.id.star_badge).getVisibility());
        home.get().findViewById(R.id.star).performClick();
        Intent open = shadowOf(home.get()).getNextStartedActivity();
        // Home is paused before the second screen opens and resumed at the end. Its badge is
        // therefore re-read in onResume after that screen has been shown, as in a real switch
        // between activities.
        home.pause();

        MoreappActivity more = Robolectric.buildActivity(MoreappActivity.class, open).setup().visible().get();
        ListView list = more.findViewById(R.id.listview_moreapp);
        // The list only becomes visible once loading ends, so the spinner and adapter checks below
        // must wait for it.
        TestUtil.idleUntil(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, more.findViewById(R.id.progress_loading).getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        View card = list.getChildAt(0);
        assertEquals("Slow Motion Maker", ((TextView) card.findViewById(R.id.ad_title)).getText().toString());
        // Cards show no call-to-action button; tapping the body text is what opens the store page,
        // addressed by the app's package id.
        assertEquals(View.GONE, card.findViewById(R.id.ad_call_to_action).getVisibility());
        card.findViewById(R.id.ad_body).performClick();
        assertEquals("market://details?id=com.example.slowmotion", shadowOf(more).getNextStartedActivity().getDataString());

        home.resume();
        assertEquals(View.INVISIBLE, home.get().findViewById(R.id.star_badge).getVisibility());
    }

    @Test
    public void newAppFlagIsRaisedOnlyForAPackageNotSavedBefore() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        List<FeaturedApp> saved = FeaturedApp.getSavedApps(app);
        String initialized = "PREF_FEATUREDAPP_INITIALIZED_1";
        // The marker is already set when the test starts, so initialization has run during
        // application startup.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(initialized, false));

        FeaturedApp.setHasNewAppFlag(app, false);
        // Removing the marker lets the next initialize call run again. With the saved list
        // unchanged, it finds no unseen package and leaves the flag false.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove(initialized).commit();
        FeaturedApp.initialize(app);
        assertFalse(FeaturedApp.hasNewAppFlag(app));

        // Saving only the first app makes the second one unseen. Re-initializing then raises the
        // flag and stores the full list of two again.
        FeaturedApp.saveApps(app, saved.subList(0, 1));
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove(initialized).commit();
        FeaturedApp.initialize(app);
        assertTrue(FeaturedApp.hasNewAppFlag(app));
        assertEquals(2, FeaturedApp.getSavedApps(app).size());
    }

    @Test
    public void namesAreLookedUpByFullLocaleThenLanguageThenEnglish() {
        FeaturedApp slowMotion = FeaturedApp.getSavedApps(RuntimeEnvironment.getApplication()).get(0);
        // Traditional and simplified Chinese resolve by full locale and bare Chinese by language.
        // France and the empty locale fall back to the English text.
        assertEquals("慢動作", slowMotion.getName(Locale.TRADITIONAL_CHINESE));
        assertEquals("慢动作", slowMotion.getName(Locale.SIMPLIFIED_CHINESE));
        assertEquals("让视频变慢。", slowMotion.getDescription(Locale.CHINESE));
        assertEquals("Slow Motion Maker", slowMotion.getName(Locale.FRANCE));
        assertEquals("Slow down any clip.", slowMotion.getDescription(new Locale("")));
    }
}
