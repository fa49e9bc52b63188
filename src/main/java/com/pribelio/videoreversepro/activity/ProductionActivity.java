/*
 * Runs the video reversal for a clip chosen on an earlier screen, shows its progress, and then
 * saves the result as a Clip. onCreate sets up the progress views and posts runDeferredInit. That
 * method reads the trim and background-audio extras from the launching intent, takes a screen-dim
 * wake lock and starts VideoReverser.reverse. On success the output file is media-scanned and
 * stored through Clip.addClip. ProduceResultHandler then sets savedClip and produced, which
 * enables the done action. On cancel or failure the screen goes back. The fields videoProcessor,
 * produced, savedClip and destroyed are shared between the reverser callbacks, back handling and
 * the options menu.
 */
package com.pribelio.videoreversepro.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galrono.sunflower.AppLog;
import com.galrono.sunflower.editor.VideoReverser;
import com.pribelio.videoreverse.R;
import com.pribelio.videoreversepro.activity.base.BaseActivity;
import com.pribelio.videoreversepro.config.AppSettings;
import com.pribelio.videoreversepro.service.clip.Clip;
import com.pribelio.videoreversepro.service.task.TaskCallback;
import com.pribelio.videoreversepro.util.Analytics;
import com.pribelio.videoreversepro.util.DialogUtils;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 视频制作界面。
 * <p/>
 * 参数：
 * <p/>
 * 需要添加的字段信息：
 * <p/>
 * 视频路径，音乐文件相关，视频裁剪的开始和结束时间
 * 
 */
public class ProductionActivity extends BaseActivity {
	final static String TAG = ProductionActivity.class.getSimpleName();
	/**
	 * Created in runDeferredInit and set back to null in onDestroy, so it is null before the
	 * deferred init runs; every use outside the callbacks checks it first.
	 */
	private VideoReverser videoProcessor = null;

	private Clip savedClip = null;
	/**
	 * Set only by ProduceResultHandler.onComplete, whether the save worked or not;
	 * onPrepareOptionsMenu reads it to enable the done action.
	 */
	private boolean produced = false;
	/**
	 * Becomes true once onDestroy has run; from then on onBackPressed returns without doing
	 * anything.
	 */
	private boolean destroyed = false;
	private PowerManager.WakeLock wakeLock = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.production_activity);

		getActionBarHelper().setHomeButtonEnabled(true);
		getActionBarHelper().setDisplayHomeAsUpEnabled(true);

		setTitle(getString(R.string.production_activity_title));

		progressBar = (ProgressBar) findViewById(R.id.progresbar_production);
		// The bar runs from 0 to 10000, the same range that onProgress receives; the percentage
		// text divides by 100, so 4567 shows as 45.
		progressBar.setMax(10000);
		progressBar.setProgress(0);
		percentageText = (TextView) findViewById(R.id.textview_progress_percentage);

		// Posting to the main-thread queue makes runDeferredInit run after onCreate has returned,
		// so progressBar and percentageText are already set when the reverser callbacks use them.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				runDeferredInit();
			}
		});

		destroyed = false;
	}

	@Override
	protected boolean isSlideEnabled() {
		return false;
	}

	@Override
	public void onDestroy() {
		// A running reversal is cancelled so it stops with the activity; because the field is then
		// null, a later back press skips the confirm dialog.
		if (videoProcessor != null && videoProcessor.isRunning()) {
			videoProcessor.cancel();
		}
		videoProcessor = null;
		destroyed = true;
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Intentionally does nothing.
	}

	@Override
	public void onBackPressed() {
		// Disable back button when on destroy
		if (destroyed) {
			return;
		}

		// Override this to add confirm dialog
		if (videoProcessor != null && videoProcessor.isRunning()) {
			AlertDialog dialog = new AlertDialog.Builder(ProductionActivity.this).setMessage(R.string.production_activity_cancel_production_prompt)
					.setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							videoProcessor.cancel();
						}
					}).setNegativeButton(R.string.confirm_no, null).show();
			DialogUtils.styleDialogMessage(ProductionActivity.this, dialog);
			return;
		}
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.actionbar_production, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem doneItem = menu.findItem(R.id.action_production_done);
		if (produced) {
			doneItem.setEnabled(true);
			doneItem.getIcon().setAlpha(255);
		} else {
			doneItem.setEnabled(false);
			// An alpha of 60 out of 255 greys out the icon while the done action is disabled.
			doneItem.getIcon().setAlpha(60);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.action_production_done:

			// 返回摄制效果
			if (savedClip != null) {
				Intent i = new Intent(ProductionActivity.this, BrowseActivity.class);
				i.putExtra("pos", savedClip.getId());
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
				launchActivityWithAnim(i, R.anim.slide_in);
			} else {
				Intent i = new Intent(ProductionActivity.this, StartActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
				launchActivityWithAnim(i, R.anim.slide_out);
			}

			break;
		default:

			break;
		}
		// Every item, handled or not, is still passed on to the base class.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void applyBackTransition() {
		applyTransition(5);
	}

	private ProgressBar progressBar;
	private TextView percentageText;

	private void runDeferredInit() {
		final String outPath = buildOutputPath();
		// Appends ".thumb" to the full output path, so "X_now.mp4" gives the thumbnail
		// "X_now.mp4.thumb".
		final String thumbPath = outPath + ".thumb";
		// 获得屏幕锁
		acquireWakeLock();

		String srcVideoPath = getIntent().getStringExtra("PARAM_VIDEO_PATH");

		// Missing extras default to 0 ms. Background audio is applied only when an audio path was
		// passed.
		long trimStartMillis = getIntent().getLongExtra("PARAM_TRIM_START_MILLIS", 0);
		long trimEndMillis = getIntent().getLongExtra("PARAM_TRIM_END_MILLIS", 0);
		String audioPath = getIntent().getStringExtra("PARAM_AUDIO_MUSIC_FILE");
		long audioTotlLengthMillis = getIntent().getLongExtra("PARAM_AUDIO_MUSIC_TOTAL_LENGTH", 0);
		long audioStartMillis = getIntent().getLongExtra("PARAM_AUDIO_MUSIC_STARTMILLIS", 0);

		videoProcessor = new VideoReverser(ProductionActivity.this, srcVideoPath, trimStartMillis, trimEndMillis);

		if (audioPath != null) {
			videoProcessor.setBackgroundAudio(audioPath, audioTotlLengthMillis, audioStartMillis);
		}

		// The third argument to reverse stays true until the user is recorded as having reviewed
		// the app; SettingActivity.rateApp sets that preference.
		boolean reviewed = AppSettings.ReviewPrefs.isReviewed(ProductionActivity.this);

		videoProcessor.reverse(outPath, thumbPath, !reviewed, new VideoReverser.ReverseListener() {

			@Override
			public void onStart() {
				progressBar.setProgress(0);
				percentageText.setText(String.format(getString(R.string.production_activity_percentage), 0));
			}

			@Override
			public void onProgress(int progress) {
				progressBar.setProgress(progress);
				// Scales 0..10000 to 0..100 with integer division; for example, 9999 gives 99.
				percentageText.setText(String.format(getString(R.string.production_activity_percentage), progress * 100 / 10000));
			}

			@Override
			public void onFinish(boolean ret, String errorMessage) {
				releaseWakeLock();
				if (ret) {
					// track analytics
					Analytics.logEventWithParams("Produce_Video_Successful", buildAnalyticsParams(), false);
					final ProgressDialog progressDialog = new ProgressDialog(ProductionActivity.this);
					progressDialog.setMessage(getString(R.string.production_activity_saving_files));
					progressDialog.setMax(10000);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setCancelable(false);
					progressDialog.show();
					DialogUtils.styleDialogMessage(ProductionActivity.this, progressDialog);
					// Read now, as onDestroy may drop the reverser before the scan completes.
					final long duration = videoProcessor.getDuration();

					// After the scan finishes, the clip is recorded with id 0, the output and
					// thumbnail paths, the reverser's duration and the current time. Clip.addClip
					// reports back to ProduceResultHandler, which closes the saving dialog.
					MediaScannerConnection.scanFile(ProductionActivity.this, new String[] { outPath }, null, new MediaScannerConnection.OnScanCompletedListener() {
						@Override
						public void onScanCompleted(String path, Uri uri) {
							Clip clip = new Clip(0L, "", outPath, thumbPath, 0, duration, new Date());
							Clip.addClip(clip, new ProduceResultHandler(progressDialog));
						}
					});

				} else if (!hasBeenDestroyed()) {
					if (errorMessage.equals("errcode: cancel")) {
						onBackPressed();
					} else {
						AppLog.showAlertWithAction(ProductionActivity.this, getString(R.string.production_activity_failed_to_produce), errorMessage, false, new Runnable() {
							@Override
							public void run() {
								onBackPressed();
							}
						});
					}
				}
			}
		});
	}

	/**
	 * Analytics durations are bucketed by Analytics.formatDurationRange. The output length is
	 * trimEnd minus trimStart; for example, 2000 to 7500 gives 5500 ms.
	 */
	private Map<String, String> buildAnalyticsParams() {
		Map<String, String> param = new HashMap<String, String>();
		long srcDurationMillis = getIntent().getLongExtra("PARAM_SOURCE_DURATION_MILLIS", 0);
		long trimStartMillis = getIntent().getLongExtra("PARAM_TRIM_START_MILLIS", 0);
		long trimEndMillis = getIntent().getLongExtra("PARAM_TRIM_END_MILLIS", 0);
		param.put("source_duration", Analytics.formatDurationRange(srcDurationMillis));
		param.put("output_duration", Analytics.formatDurationRange(trimEndMillis - trimStartMillis));
		return param;
	}

	private void setDescription(String message) {
		TextView tv = (TextView) findViewById(R.id.production_main_desc);
		tv.setText(message);
	}

	/**
	 * Builds Movies/<app label>/<label>_<timestamp>.mp4 inside the public external Movies
	 * directory, creating the folder when needed.
	 */
	private String buildOutputPath() {
		String appname = getString(getApplicationInfo().labelRes);

		File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
		File dirFile = new File(path, appname);
		dirFile.mkdirs();

		DateFormat df = new SimpleDateFormat("yyyy-MM-dd-hh-mm-ss");
		String now = df.format(new Date());
		String fileName = String.format("%s_%s.mp4", appname, now);

		return String.format("%s/%s", dirFile.getAbsolutePath(), fileName);
	}

	// 将产生的视频与视频运行的时间为录入相关数据库
	private class ProduceResultHandler implements TaskCallback<Clip> {
		private ProgressDialog progressDialog;

		public ProduceResultHandler(ProgressDialog progressDialog) {
			super();
			this.progressDialog = progressDialog;
		}

		@Override
		public void onStart() {

		}

		@Override
		public void onProgress(Long... progress) {

		}

		@Override
		public void onComplete(Clip retValue, String errorMessage) {
			progressDialog.dismiss();
			savedClip = retValue;
			produced = true;
			invalidateOptionsMenu();
			if (retValue != null) {
				setDescription(getString(R.string.production_activity_video_ready));
				AppLog.showAlert(ProductionActivity.this, null, getString(R.string.production_activity_video_ready), true);
			} else {
				setDescription(errorMessage);
			}

		}
	}

	private void acquireWakeLock() {
		// The lock is created once, tagged with the class name, and reused; each call acquires it
		// again.
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, getClass().getName());
		}
		wakeLock.acquire();
	}

	private void releaseWakeLock() {
		if (wakeLock != null) {
			wakeLock.release();
		}
	}
}
