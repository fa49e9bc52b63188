/*
 * Shows the app's preference screen by placing PrefsFragment in the activity's content area. The
 * fragment loads the preference XML and then connects three rows, found by key, to actions: open
 * credits, rate the app after a confirmation dialog, and send feedback by email. Rows missing from
 * the XML are skipped. rateApp stores the reviewed flag that ProductionActivity later reads when
 * it starts reversing.
 */
package com.pribelio.videoreversepro.activity;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import com.pribelio.videoreverse.R;
import com.pribelio.videoreversepro.activity.base.BaseActivity;
import com.pribelio.videoreversepro.config.AppSettings;
import com.pribelio.videoreversepro.util.DeviceInfo;
import com.pribelio.videoreversepro.util.DialogUtils;

/**
 * 设置界面
 * 
 * 
 */
public class SettingActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		FragmentManager mFragmentManager = getFragmentManager();
		FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
		PrefsFragment mPrefsFragment = PrefsFragment.newInstance();
		// Replaces whatever is in android.R.id.content, so no layout is set. Because this runs on
		// every creation, a fragment restored after recreation is swapped for a new one.
		mFragmentTransaction.replace(android.R.id.content, mPrefsFragment);
		mFragmentTransaction.commit();

		getActionBarHelper().setDisplayHomeAsUpEnabled(true);

		// 设置应用的标题
		setTitle(getString(R.string.setting_title));
	}

	// 触发设置按钮
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button maps to back and counts as handled; every other item is passed to the
		// base class, whose result is returned.
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home: {
			onBackPressed();
		}
			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	protected void applyBackTransition() {
		applyTransition(4);
	}

	public static class PrefsFragment extends PreferenceFragment {
		public static PrefsFragment newInstance() {
			return new PrefsFragment();
		}

		@Override
		public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preference);
			bindPreferences();
		}

		// Configure View
		void bindPreferences() {
			// findPreference returns null when the XML has no row with that key, so each listener
			// is attached only if its row exists.
			final Preference share = findPreference("preferenceInformationShare");
			if (share != null) {
				share.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						return openCredits();
					}
				});
			}

			final Preference rate = findPreference("preferenceInformationRate");
			if (rate != null) {
				rate.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Opening the store needs a second step: only the positive button calls
						// rateApp, and the negative button just closes the dialog.
						AlertDialog confirmDialog = new AlertDialog.Builder(getActivity()).setMessage(R.string.preferences_information_rate_promp_desc)
								.setPositiveButton(R.string.preferences_confirm_rate, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										rateApp();
									}
								}).setNegativeButton(R.string.preferences_confirm_rate_no, null).show();

						DialogUtils.styleDialogMessage(getActivity(), confirmDialog);

						return true;
					}
				});
			}

			// suggestion
			final Preference suggestion = findPreference("preferenceInformationHelp");
			if (suggestion != null) {
				suggestion.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						return sendFeedback();
					}
				});
			}
		}

		SettingActivity getSettingActivity() {
			return (SettingActivity) getActivity();
		}

		/**
		 * If no activity can handle the intent, the ActivityNotFoundException is ignored; the
		 * method always returns true, so the click counts as handled.
		 */
		boolean openCredits() {
			try {
				SettingActivity parent = getSettingActivity();
				parent.launchActivity(new Intent(getActivity(), CreditWebActivity.class));
			} catch (ActivityNotFoundException e) {
			}
			return true;
		}

		boolean rateApp() {
			try {
				SettingActivity parent = getSettingActivity();
				parent.launchActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppSettings.marketUrl)));

				// update shared prefs about reviewing.
				AppSettings.ReviewPrefs.setReviewed(getActivity(), true);

			} catch (ActivityNotFoundException e) {
			}
			return true;
		}

		boolean sendFeedback() {
			final Intent i = new Intent(Intent.ACTION_SEND);
			// The "message/rfc822" type limits the chooser to apps that can send email. The body
			// format string gets the device model, app version and OS version, in that order.
			i.setType("message/rfc822");
			i.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.feedback_addr) });
			i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_title));
			i.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.feedback_content), DeviceInfo.getDeviceModel(), DeviceInfo.getAppVersion(getActivity()), DeviceInfo.getOsVersion()));
			try {
				startActivity(Intent.createChooser(i, getString(R.string.feedback_menu_title)));
			} catch (android.content.ActivityNotFoundException ex) {

				// The chooser can still fail if no app matches; in that case the user sees a toast
				// instead.
				DialogUtils.showToast(getActivity(), R.string.suggest_email_error);
			}
			return true;
		}
	}
}
