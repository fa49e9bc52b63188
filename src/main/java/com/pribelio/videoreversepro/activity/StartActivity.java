/*
 * Home screen of the app. It offers buttons to record a video, pick one from folders, open
 * settings or the more-apps screen, and open a profile page, plus a header image and a horizontal
 * strip of clips made earlier. onCreate sets up views and listeners. onResume refreshes the badge
 * and reloads the clips each time, so a clip just saved by ProductionActivity shows up on return.
 * A recorded video goes through onActivityResult to VideoTrimActivity, and tapping a clip opens
 * BrowseActivity with that clip's id.
 */
package com.pribelio.videoreversepro.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.a.AppInitializer;
import com.a.PeriodicActions;
import com.bumptech.glide.Glide;
import com.pribelio.videoreverse.R;
import com.pribelio.videoreversepro.PGApp;
import com.pribelio.videoreversepro.activity.base.BaseActivity;
import com.pribelio.videoreversepro.service.clip.Clip;
import com.pribelio.videoreversepro.service.featured.FeaturedApp;
import com.pribelio.videoreversepro.service.task.TaskCallback;
import com.pribelio.videoreversepro.widget.IconicTextView;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.util.List;
import java.util.Random;

public class StartActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * A random index into this array is stored on the header view, but loadHeaderImage always
	 * loads entry 0; with a single entry the two are the same.
	 */
	private String[] headerImages = new String[] { "file:///android_asset/images/home.jpg" };
	private ImageView headerImage;
	private ImageView starBadge;
	private HListView clipList;
	private ClipAdapter clipAdapter;
	private ProgressBar loadingView;
	private final String  enteredMoreAppPref="PREF_ENTERED_MORE_APP";
	@Override
	public void onCreate(Bundle savedInstanceState) {

		setEntryMode(1);

		super.onCreate(savedInstanceState);

		AppInitializer.initialize(this);

		PeriodicActions.start(this);

		setContentView(R.layout.layout_home);

		Button captureButton = (Button) findViewById(R.id.capture);
		captureButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
				// The intent is started only if some app resolves it, so no exception occurs when
				// nothing can record video. Request code 1 is the one onActivityResult checks.
				if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
					startActivityForResult(takeVideoIntent, 1);
				}
			}
		});

		Button gallery = (Button) findViewById(R.id.gallery);
		gallery.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(StartActivity.this, VideoFolderPickerActivity.class);
				launchActivityWithAnim(i, 3);

			}
		});

		// [header view] with header image
		headerImage = (ImageView) findViewById(R.id.header);
		// nextInt(length) gives a value in [0, length), so with one image the tag is always 0.
		headerImage.setTag(R.id.ID_HEADERVIEW_IMAGE_INDEX, new Random().nextInt(headerImages.length));

		// [clips] list part
		clipList = (HListView) findViewById(R.id.hListView1);
		clipList.addHeaderView(new View(this));
		clipList.addFooterView(new View(this));
		// The strip stays hidden until loadClips gets at least one clip.
		clipList.setVisibility(View.INVISIBLE);
		loadingView = (ProgressBar) findViewById(R.id.progress_loading);

		// setting button.
		IconicTextView settingButton = (IconicTextView) findViewById(R.id.setting);
		settingButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent settingIntent = new Intent(StartActivity.this, SettingActivity.class);
				launchActivityWithAnim(settingIntent, 3);
			}
		});

		// more app button
		IconicTextView moreAppButton = (IconicTextView) findViewById(R.id.star);
		moreAppButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				Intent moreAppIntent = new Intent(StartActivity.this, MoreappActivity.class);
				launchActivityWithAnim(moreAppIntent, 3);

			}
		});

		// instagram button
		IconicTextView instagramButton = (IconicTextView) findViewById(R.id.instagram);
		instagramButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// First tries the profile in the app of the given package. If nothing resolves
				// that explicit-package intent, the web URL is opened with whatever handles it.
				Intent instagramIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/_u/example.app"));
				instagramIntent.setPackage("com.instagram.android");

				if (!hasActivityFor(getSelf(), instagramIntent)) {
					launchActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/example.app")));
				} else {
					launchActivity(instagramIntent);
				}
			}
		});

		// [star_badge] behind star button
		starBadge = (ImageView) findViewById(R.id.star_badge);

		loadHeaderImage();
	}

	private boolean hasActivityFor(Context ctx, Intent intent) {
		// if we have an activity
		List<ResolveInfo> infoList = ctx.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return infoList.size() > 0;
	}

	public StartActivity getSelf() {
		return this;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// update badge.
		updateStarBadge();
		// Runs on every resume, not just on first creation, so the strip reflects clips added
		// while the user was on other screens.
		loadClips();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected boolean isSlideEnabled() {
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results for request 1 go on; data.getData() is the Uri of the recorded
		// video.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			Uri videoUri = data.getData();
			Intent i = new Intent(StartActivity.this, VideoTrimActivity.class);
			i.setData(videoUri);
			launchActivityWithAnim(i, 2);
		}
	}

	private void loadHeaderImage() {
		
		Glide.with(PGApp.getAppContext()).load(headerImages[0]).into(headerImage);
	}

	public void loadClips() {
		Clip.queryClips(null, null, null, null, new TaskCallback<List<Clip>>() {

			@Override
			public void onStart() {
				loadingView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onProgress(Long... progress) {

			}

			@Override
			public void onComplete(List<Clip> retValue, String errorMessage) {

				// A null or empty result hides the strip and drops any earlier adapter.
				// The loading spinner is hidden in every case.
				if (retValue != null && retValue.size() > 0 && clipList != null) {
					clipAdapter = new ClipAdapter(StartActivity.this.getSelf(), retValue);
					clipList.setAdapter(clipAdapter);
					clipList.setOnItemClickListener(StartActivity.this.getSelf());
					clipList.setVisibility(View.VISIBLE);
				} else if (clipList != null) {
					clipAdapter = null;
					clipList.setAdapter(null);
					clipList.setVisibility(View.INVISIBLE);
				}

				loadingView.setVisibility(View.INVISIBLE);

			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent i = new Intent(StartActivity.this, BrowseActivity.class);
		// id comes from ClipAdapter.getItemId, so it is the clip's database id, not its position.
		i.putExtra("pos", id);
		launchActivityWithAnim(i, 2);
	}

	class ClipAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private List<Clip> clips;

		public ClipAdapter(Context context, List<Clip> clips) {
			super();
			this.inflater = LayoutInflater.from(context);
			this.clips = clips;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public Object getItem(int position) {
			// Positions past the end return the first clip. The list is never empty here, because
			// loadClips creates the adapter only for non-empty results.
			return position < clips.size() ? clips.get(position) : clips.get(0);
		}

		@Override
		public int getCount() {
			return clips.size();
		}

		@Override
		public long getItemId(int position) {
			return ((Clip) getItem(position)).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled item views are reused; only the thumbnail is loaded again for the new
			// position.
			if (convertView == null) {
				convertView = this.inflater.inflate(R.layout.layout_browse_item, parent, false);
			}
			ImageView imageView = (ImageView) convertView.findViewById(R.id.browse_image);
			Clip clip = (Clip) getItem(position);
			Glide.with(PGApp.getAppContext()).load(clip.getSnapshotPath()).into(imageView);
			return convertView;
		}
	}

	private void updateStarBadge() {
		// The badge is shown only when FeaturedApp.hasNewAppFlag returns true for this context.
		starBadge.setVisibility(hasNewApps() ? View.VISIBLE : View.INVISIBLE);
	}

	private boolean hasNewApps() {
		return FeaturedApp.hasNewAppFlag(this);
	}
}
