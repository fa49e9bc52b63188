/*
 * Exercises the settings rows and the home profile button by checking the intents they start.
 * settings builds a fully set-up SettingActivity. click finds a row by key in the
 * PreferenceFragment shown in the content view and calls its click listener directly, so every key
 * tested needs a listener set. The feedback and profile tests also check the fallback used when
 * the first intent has no app to handle it.
 */
package com.pribelio.videoreversepro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.webkit.WebView;

import com.pribelio.videoreverse.R;
import com.pribelio.videoreversepro.TestUtil;
import com.pribelio.videoreversepro.config.AppSettings;
import com.pribelio.videoreversepro.util.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static SettingActivity settings() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    private static void click(SettingActivity settings, String key) {
        // The settings screen is a PreferenceFragment placed in android.R.id.content, and rows are
        // looked up there by their preference key.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        Preference row = fragment.findPreference(key);
        row.getOnPreferenceClickListener().onPreferenceClick(row);
    }

    @Test
    public void creditsShowTheLicencePageFromAssets() throws Exception {
        SettingActivity settings = settings();
        click(settings, "preferenceInformationShare");
        Intent credits = shadowOf(settings).getNextStartedActivity();
        assertEquals(CreditWebActivity.class.getName(), credits.getComponent().getClassName());

        CreditWebActivity page = Robolectric.buildActivity(CreditWebActivity.class, credits).setup().get();
        String url = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
        // The credits page loads license.html from the app's assets through the android_asset file
        // path.
        assertEquals("file:///android_asset/license.html", url);
        try (InputStream in = page.getAssets().open("license.html")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // file as one token.
            String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            assertTrue(html.contains("JavaCV") && html.contains("Glide") && html.contains("Apache License 2.0"));
        }
    }

    @Test
    public void ratingAsksThenOpensTheStoreAndRecordsTheReview() {
        SettingActivity settings = settings();
        click(settings, "preferenceInformationRate");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The review flag is still false while the dialog is only shown, and becomes true only
        // after the positive button.
        assertFalse(AppSettings.ReviewPrefs.isReviewed(settings));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestUtil.idleUntil(() -> AppSettings.ReviewPrefs.isReviewed(settings));
        Intent market = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The store page is opened as a plain view intent on AppSettings.marketUrl.
        assertEquals(Uri.parse(AppSettings.marketUrl), market.getData());
    }

    @Test
    public void feedbackGoesToAMailAppOrToastsWhereThereIsNone() {
        SettingActivity settings = settings();
        click(settings, "preferenceInformationHelp");
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        // The mail intent is wrapped in a chooser and read back from the chooser's EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("feedback@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body carries the device model, the OS version and the app version string 1.0.
        assertTrue(body.contains(DeviceInfo.getDeviceModel()) && body.contains("1.0") && body.contains(DeviceInfo.getOsVersion()));

        // With activity checks on, starting an intent that no activity resolves throws. The second
        // click therefore takes the no-mail-app path and shows the error toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(settings, "preferenceInformationHelp");
        assertEquals(settings.getString(R.string.suggest_email_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void profileOpensTheAppWhereInstalledElseTheWebPage() {
        StartActivity home = Robolectric.buildActivity(StartActivity.class).setup().get();
        home.findViewById(R.id.instagram).performClick();
        Intent web = shadowOf(home).getNextStartedActivity();
        // With no app registered for the profile link, home opens a plain web Uri with no package
        // set.
        assertNull(web.getPackage());
        assertEquals("http://instagram.com/example.app", web.getDataString());

        ComponentName app = new ComponentName("com.instagram.android", "com.instagram.android.Profile");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        // Once an activity in the app's package handles http view intents, the button targets that
        // package and uses the /_u/ form of the same profile path.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
        home.findViewById(R.id.instagram).performClick();
        Intent profile = shadowOf(home).getNextStartedActivity();
        assertEquals("com.instagram.android", profile.getPackage());
        assertEquals("http://instagram.com/_u/example.app", profile.getDataString());
    }
}
