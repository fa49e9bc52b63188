/*
 * Covers the two ways a video reaches the trimmer, and the trimmer itself, against a fake media
 * store and Robolectric's media player. Capture goes from the home camera button through an
 * activity result carrying a content Uri. The gallery goes from the folder picker, which passes an
 * Album extra, to the file picker, which passes a file path. Every route ends in
 * VideoTrimActivity, whose seekbar handles bound a range that is played on tap and sent to
 * AudioActivity with its path and millisecond bounds. openTrimmer and drag supply shared setup and
 * touch gestures.
 */
package com.pribelio.videoreversepro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.pribelio.videoreverse.R;
import com.pribelio.videoreversepro.FakeMediaStore;
import com.pribelio.videoreversepro.TestUtil;
import com.pribelio.videoreversepro.service.video.Album;
import com.pribelio.videoreversepro.widget.VideoCutSeekbar;
import com.pribelio.videoreversepro.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PickAndTrimTest {
    private FakeMediaStore media;

    @Before
    public void setUp() {
        // A fresh store for each test, so videos added by one test never show up in another test's
        // lists.
        media = FakeMediaStore.install();
    }

    /**
     * Pops the next activity the given one started, in the order they were started.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void recordedVideoOpensTheTrimmerWithItsUri() {
        Uri video = media.addVideo("/sdcard/DCIM/rec.mp4", 1, "Camera", 4000, 1);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Record");
        // Registering a camera activity with a video-capture filter gives the capture button's
        // intent something to resolve to in the package manager.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_VIDEO_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(camera, filter);
        StartActivity home = Robolectric.buildActivity(StartActivity.class).setup().get();

        home.findViewById(R.id.capture).performClick();
        Intent capture = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        // Delivering the camera's result with the store Uri is what makes home start the trimmer,
        // passing that Uri on as the intent data.
        shadowOf(home).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(video));

        Intent trim = next(home);
        assertEquals(VideoTrimActivity.class.getName(), trim.getComponent().getClassName());
        assertEquals(video, trim.getData());

        VideoTrimActivity trimmer = openTrimmer(trim, DataSource.toDataSource(RuntimeEnvironment.getApplication(), video), 4000);
        shadowOf(trimmer).clickMenuItem(R.id.action_foward);
        // The trimmer turns the content Uri back into the file path the store holds for it before
        // forwarding.
        assertEquals("/sdcard/DCIM/rec.mp4", next(trimmer).getStringExtra("PARAM_VIDEO_PATH"));
    }


    private static VideoTrimActivity openTrimmer(Intent intent, DataSource source, int durationMillis) {
        // The player shadow reports this duration for the source. The seekbar's right handle only
        // reaches it once the player has prepared, so waiting for that leaves the trimmer ready to
        // use.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
        VideoTrimActivity trimmer = Robolectric.buildActivity(VideoTrimActivity.class, intent).setup().visible().get();
        VideoCutSeekbar seekbar = trimmer.findViewById(R.id.cutter);
        TestUtil.idleUntil(() -> seekbar.getRightProgress() == durationMillis);
        return trimmer;
    }

    @Test
    public void galleryListsSortedAlbumsThenTheirVideosAndOpensTheTrimmer() {
        // Camera holds a.mp4 (65000 ms) and b.mp4 (0 ms); zoo holds one 5000 ms video.
        media.addVideo("/sdcard/Movies/zoo.mp4", 2, "zoo", 5000, 1);
        media.addVideo("/sdcard/DCIM/a.mp4", 1, "Camera", 65000, 2);
        media.addVideo("/sdcard/DCIM/b.mp4", 1, "Camera", 0, 3);
        StartActivity home = Robolectric.buildActivity(StartActivity.class).setup().get();
        home.findViewById(R.id.gallery).performClick();

        VideoFolderPickerActivity folders = Robolectric.buildActivity(VideoFolderPickerActivity.class, next(home)).setup().visible().get();
        ListView folderList = folders.findViewById(R.id.folder_list_view);
        TestUtil.idleUntil(() -> folderList.getAdapter().getCount() == 2);
        View first = folderList.getChildAt(0);
        assertEquals("Camera", ((TextView) first.findViewById(R.id.album_name)).getText().toString());
        // Camera is listed first, and its counter shows its two videos in parentheses.
        assertEquals("(2)", ((TextView) first.findViewById(R.id.album_photo_counter)).getText().toString());
        assertEquals("zoo", ((TextView) folderList.getChildAt(1).findViewById(R.id.album_name)).getText().toString());
        first.performClick();

        Intent open = next(folders);
        Album album = open.getParcelableExtra("album");
        assertEquals("/sdcard/DCIM", album.getDetail());
        // The album's detail is the folder holding its videos. Its thumbnail is b.mp4, the video
        // added with the larger last argument, and the file grid below also puts b.mp4 first.
        assertEquals("/sdcard/DCIM/b.mp4", album.getThumbnailPath());
        VideoFilePickerActivity files = Robolectric.buildActivity(VideoFilePickerActivity.class, open).setup().visible().get();
        GridView grid = files.findViewById(R.id.album_grid);
        TestUtil.idleUntil(() -> grid.getAdapter().getCount() == 2);
        TextView duration = grid.getChildAt(1).findViewById(R.id.video_duration);
        // 65000 ms is shown as minutes and seconds, 01:05, while b.mp4's zero duration hides its
        // label entirely.
        assertEquals("01:05", duration.getText().toString());
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.video_duration).getVisibility());
        // Position 1 is a.mp4, so that path is what the trimmer receives.
        grid.performItemClick(grid.getChildAt(1), 1, 1);

        Intent trim = next(files);
        assertEquals(VideoTrimActivity.class.getName(), trim.getComponent().getClassName());
        assertEquals("/sdcard/DCIM/a.mp4", trim.getStringExtra("PARAM_VIDEO_PATH"));
    }

    @Test
    public void noVideosShowTheEmptyViews() {
        VideoFolderPickerActivity folders = Robolectric.buildActivity(VideoFolderPickerActivity.class).setup().get();
        TestUtil.idleUntil(() -> folders.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);

        // An album whose folder has no videos in the store gives an empty grid, just as an empty
        // store gives an empty folder list above.
        Intent open = new Intent().putExtra("album", new Album(9, "Gone", "/sdcard/Gone", null, 0));
        VideoFilePickerActivity files = Robolectric.buildActivity(VideoFilePickerActivity.class, open).setup().get();
        TestUtil.idleUntil(() -> files.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        assertEquals(0, ((GridView) files.findViewById(R.id.album_grid)).getAdapter().getCount());
    }

    /**
     * Sends down, one move at the midpoint, then up, 10 ms apart at y = 10, so the seekbar sees a
     * single drag from fromX to toX.
     */
    private static void drag(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 10, 0));
    }

    @Test
    public void draggedRangeIsPlayedAndSentForward() {
        Intent intent = new Intent().putExtra("PARAM_VIDEO_PATH", "/sdcard/DCIM/a.mp4");
        VideoTrimActivity trimmer = openTrimmer(intent, DataSource.toDataSource("/sdcard/DCIM/a.mp4"), 3000);
        VideoCutSeekbar seekbar = trimmer.findViewById(R.id.cutter);
        int width = seekbar.getWidth();

        // With a 3000 ms video, a third of the width maps to 1000 ms, with 10 ms allowed for
        // rounding. The seek time label is hidden again once the finger lifts.
        drag(seekbar, 0, width / 3f);
        assertEquals(1000, seekbar.getLeftProgress(), 10);
        assertEquals(View.GONE, trimmer.findViewById(R.id.seek_time).getVisibility());
        // The right handle stops a tenth of the length after the left one.
        drag(seekbar, width, 0);
        assertEquals(seekbar.getLeftProgress() + 300, seekbar.getRightProgress());
        // The right handle's x is its progress scaled to the width. Dragging it past twice the
        // width clamps it to the 3000 ms end.
        drag(seekbar, seekbar.getRightProgress() * width / 3000f, width * 2);
        assertEquals(3000, seekbar.getRightProgress());

        VideoView video = trimmer.findViewById(R.id.video_view);
        video.performClick();
        assertTrue(video.isPlaying());
        // Playback stops on its own near the right handle: the position must reach at least 2960
        // ms.
        TestUtil.idleUntil(() -> !video.isPlaying());
        assertTrue(video.getCurrentPosition() >= 3000 - 40);

        shadowOf(trimmer).clickMenuItem(R.id.action_foward);
        Intent forward = next(trimmer);
        assertEquals(AudioActivity.class.getName(), forward.getComponent().getClassName());
        assertEquals("/sdcard/DCIM/a.mp4", forward.getStringExtra("PARAM_VIDEO_PATH"));
        // AudioActivity gets the source length and the selected range in milliseconds, with the
        // start wherever the first drag left the left handle.
        assertEquals(3000, forward.getLongExtra("PARAM_SOURCE_DURATION_MILLIS", 0));
        assertEquals(seekbar.getLeftProgress(), forward.getLongExtra("PARAM_TRIM_START_MILLIS", 0));
        assertEquals(3000, forward.getLongExtra("PARAM_TRIM_END_MILLIS", 0));
    }
}
