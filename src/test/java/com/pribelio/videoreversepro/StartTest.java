/*
 * Checks that the application object built from the manifest sets up its context, its ad and
 * service hub, and its saved featured apps. It then checks that the home screen, once loading
 * ends, shows its button labels, hides the clip strip when no clips are saved, and shows the star
 * badge.
 */
package com.pribelio.videoreversepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;

import com.pribelio.videoreverse.R;
import com.pribelio.videoreversepro.activity.StartActivity;
import com.pribelio.videoreversepro.service.ads.AdManager;
import com.pribelio.videoreversepro.service.featured.FeaturedApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void appSetsUpItsPartsAndHomeScreenShowsItsViews() {
        assertTrue(PGApp.getAppContext() instanceof PGApp);
        assertNotNull(PGApp.getServiceHub().getNativeAdsManager(AdManager.AdPlacement.MOREAPP));
        // A fresh install is expected to hold exactly two saved featured apps.
        assertEquals(2, FeaturedApp.getSavedApps(PGApp.getAppContext()).size());

        StartActivity home = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Loading runs in the background, so the views are checked only after the progress
        // indicator leaves the screen.
        TestUtil.idleUntil(() -> home.findViewById(R.id.progress_loading).getVisibility() != View.VISIBLE);

        assertEquals("Record", ((Button) home.findViewById(R.id.capture)).getText().toString());
        assertEquals("Gallery", ((Button) home.findViewById(R.id.gallery)).getText().toString());
        // No clip has been saved in this test, so the strip stays invisible.
        assertEquals(View.INVISIBLE, home.findViewById(R.id.hListView1).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.star_badge).getVisibility());
    }
}
