/*
 * Runs real productions on generated clips through ProductionActivity and checks the saved output
 * frame by frame and sample by sample. setUp gives the app ample storage and memory and fixes a
 * source path in the cache folder. Each test writes its own source there with Clips, builds a trim
 * intent and hands it to produce. produce waits for the finished screen, presses done and finds
 * the saved Clip by the id passed to BrowseActivity. Further tests cover size capping with
 * rotation, the dark fade on both image types, leaving mid-save, cancelling from back, and two
 * kinds of failure.
 */
package com.pribelio.videoreversepro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.bytedeco.javacpp.opencv_core.IPL_DEPTH_8U;
import static org.bytedeco.javacpp.opencv_core.cvAvg;
import static org.bytedeco.javacpp.opencv_core.cvCreateImage;
import static org.bytedeco.javacpp.opencv_core.cvScalarAll;
import static org.bytedeco.javacpp.opencv_core.cvSet;
import static org.bytedeco.javacpp.opencv_core.cvSize;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.widget.TextView;

import com.googlecode.mp4parser.util.Matrix;
import com.googlecode.mp4parser.util.Path;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.TrackHeaderBox;
import com.galrono.sunflower.editor.transition.ImageTransition;
import com.pribelio.videoreverse.R;
import com.pribelio.videoreversepro.Clips;
import com.pribelio.videoreversepro.ScanningMediaScanner;
import com.pribelio.videoreversepro.TestUtil;
import com.pribelio.videoreversepro.config.AppSettings;
import com.pribelio.videoreversepro.service.clip.Clip;

import audiolibrary.AudioLibraryServer;

import org.bytedeco.javacpp.opencv_core.IplImage;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScanningMediaScanner.class)
public class ProductionTest {
    private Context app;
    private String source;

    @Before
    public void setUp() throws Exception {
        Clips.assumeCodecs();
        app = RuntimeEnvironment.getApplication();
        // External storage reports 500,000 of 1,000,000 blocks free and available, and memory
        // reports 512 << 20 bytes, that is 512 MiB, available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 500_000, 500_000);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 512L << 20;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        source = new File(app.getCacheDir(), "source.mp4").getPath();
    }

    /**
     * Builds the intent the trimmer would send: the source path plus start and end in
     * milliseconds.
     */
    private static Intent trim(String path, long startMillis, long endMillis) {
        return new Intent().putExtra("PARAM_VIDEO_PATH", path)
                .putExtra("PARAM_TRIM_START_MILLIS", startMillis).putExtra("PARAM_TRIM_END_MILLIS", endMillis);
    }

    /** Runs a production as the app does; returns the saved clip's file. */
    private static String produce(Intent intent) {
        ProductionActivity production = Robolectric.buildActivity(ProductionActivity.class, intent).setup().get();
        TextView description = production.findViewById(R.id.production_main_desc);
        // The description switching to the ready string marks the end of the production, and the
        // progress label must read 100% by then.
        TestUtil.idleUntil(() -> description.getText().toString().equals(production.getString(R.string.production_activity_video_ready)));
        assertEquals("100%", ((TextView) production.findViewById(R.id.textview_progress_percentage)).getText().toString());
        // The reverser's worker threads end with its reverse.
        assertTrue(((ExecutorService) ReflectionHelpers.getField(ReflectionHelpers.getField(production, "videoProcessor"), "executor")).isShutdown());

        shadowOf(production).clickMenuItem(R.id.action_production_done);
        Intent browse = shadowOf(production).getNextStartedActivity();
        assertEquals(BrowseActivity.class.getName(), browse.getComponent().getClassName());
        // BrowseActivity receives the new clip's id under "pos". A missing extra gives -1, which
        // matches no saved clip and ends in the AssertionError below.
        long id = browse.getLongExtra("pos", -1);
        for (Clip clip : Clip.getClips()) {
            if (clip.getId() == id) {
                assertTrue(clip.getClipPath().contains("/Movies/Clip Reverser/Clip Reverser_"));
                // The saved clip lasts exactly the trimmed range: for 1000 to 2500 ms that is 1500
                // ms.
                assertEquals(intent.getLongExtra("PARAM_TRIM_END_MILLIS", 0) - intent.getLongExtra("PARAM_TRIM_START_MILLIS", 0), clip.getDuration());
                return clip.getClipPath();
            }
        }
        throw new AssertionError("clip " + id + " not saved");
    }

    @Test
    public void trimmedRangeIsReversedWithItsOwnSoundAndTheClosingCredit() throws Exception {
        Clips.make(source, 640, 480, 30, 90);
        String out = produce(trim(source, 1000, 2500));

        List<Integer> frames = Clips.frameNumbers(out);
        // 1.5 s at 25 fps, then 1.2 s of credit
        assertEquals(37 + 30, frames.size());
        // The first frame shown is source frame 73 and the 37th is frame 30, with no frame number
        // rising in between, so the range plays backwards.
        assertEquals(73, (int) frames.get(0));
        assertEquals(30, (int) frames.get(36));
        for (int i = 1; i < 37; i++) {
            assertTrue(frames.get(i) <= frames.get(i - 1));
        }
        // Width and height stay at the source's 640 by 480.
        assertEquals(640, Clips.size(out)[0]);
        assertEquals(480, Clips.size(out)[1]);

        int[] rate = new int[1];
        float[] sound = Clips.sound(out, rate);
        // tenth is the number of samples in 0.1 s, so the windows below are counted in tenths of a
        // second.
        int tenth = rate[0] / 10;
        // The source grows louder with time, so its range played backwards grows quieter.
        assertTrue(Clips.rms(sound, 0, tenth) > 1.5 * Clips.rms(sound, 13 * tenth, 14 * tenth));
        // Played backwards, the source's sound keeps its rate of zero crossings: 880 a second
        // between 0.2 and 1.2 s, within 40.
        assertEquals(880, Clips.crossingsPerSecond(sound, 2 * tenth, 12 * tenth, rate[0]), 40);
    }

    @Test
    public void musicIsLaidUnderFromItsStartAndLoopedAndAfterRatingThereIsNoCredit() throws Exception {
        Clips.make(source, 320, 240, 30, 60);
        File music = new File(app.getCacheDir(), "music.wav");
        try (FileOutputStream out = new FileOutputStream(music)) {
            // The music file holds the tone written by toneWav(660, 1).
            out.write(AudioLibraryServer.toneWav(660, 1));
        }
        // Marking the app as reviewed drops the closing credit. The output is then only the 37
        // reversed frames, ending on frame 0 because the range starts at 0.
        AppSettings.ReviewPrefs.setReviewed(app, true);
        Intent intent = trim(source, 0, 1500).putExtra("PARAM_AUDIO_MUSIC_FILE", music.getPath())
                .putExtra("PARAM_AUDIO_MUSIC_TOTAL_LENGTH", 1000L).putExtra("PARAM_AUDIO_MUSIC_STARTMILLIS", 500L);
        String out = produce(intent);

        List<Integer> frames = Clips.frameNumbers(out);
        assertEquals(37, frames.size());
        assertEquals(0, (int) frames.get(36));
        int[] rate = new int[1];
        float[] sound = Clips.sound(out, rate);
        // Across the whole output the crossing rate is 1320 a second, within 60, which is twice
        // the 660 passed to toneWav.
        assertEquals(1320, Clips.crossingsPerSecond(sound, 0, sound.length, rate[0]), 60);
        // 0.5 s from the music's start point, then 1 s from its beginning: two fades between.
        assertTrue(sound.length > rate[0] * 14 / 10);
        int tenth = rate[0] / 10;
        // The window around 0.5 s, where the music wraps from its start point back to its
        // beginning, must be less than half as loud as the window at 0.9 to 1.0 s.
        assertTrue(Clips.rms(sound, 4 * tenth + tenth / 2, 5 * tenth + tenth / 2) < 0.5 * Clips.rms(sound, 9 * tenth, 10 * tenth));

        // Music said to last 3 s whose file ends after 1 s, laid from 2 s: its first pass is silent.
        intent.putExtra("PARAM_AUDIO_MUSIC_TOTAL_LENGTH", 3000L).putExtra("PARAM_AUDIO_MUSIC_STARTMILLIS", 2000L);
        // The silent first pass leaves the video length unchanged at 37 frames.
        assertEquals(37, Clips.frameNumbers(produce(intent)).size());
    }

    @Test
    public void largeRotatedSourceIsCappedAndKeepsItsRotation() throws Exception {
        Clips.make(source, 1280, 720, 25, 25);
        String rotated = new File(app.getCacheDir(), "rotated.mp4").getPath();
        // mp4parser sets the first track's header matrix to a 90 degree rotation and writes the
        // result to a separate copy, leaving the source file as it was.
        IsoFile iso = new IsoFile(source);
        ((TrackHeaderBox) Path.getPath(iso, "/moov/trak[0]/tkhd")).setMatrix(Matrix.ROTATE_90);
        try (FileOutputStream out = new FileOutputStream(rotated)) {
            iso.writeContainer(out.getChannel());
        }
        iso.close();

        // A device reads the rotation from the file's metadata.
        ShadowMediaMetadataRetriever.addMetadata(rotated, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        String out = produce(trim(rotated, 0, 800));
        // The output is scaled to 960 by 540, three quarters of each side of 1280 by 720, keeping
        // the 16:9 shape. Its track header still carries the 90 degree matrix.
        assertEquals(960, Clips.size(out)[0]);
        assertEquals(540, Clips.size(out)[1]);
        IsoFile result = new IsoFile(out);
        assertEquals(Matrix.ROTATE_90, ((TrackHeaderBox) Path.getPath(result, "/moov/trak[0]/tkhd")).getMatrix());
        result.close();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void darkFadingGoesFromTheFirstImageThroughBlackToTheSecond() {
        // Both frames are 4 by 4 pixels, the first at gray level 200 and the second at 100, built
        // once as OpenCV images and once as bitmaps.
        ImageTransition fade = ImageTransition.getInstance("DarkFadingTransition");
        IplImage first = cvCreateImage(cvSize(4, 4), IPL_DEPTH_8U, 3), second = cvCreateImage(cvSize(4, 4), IPL_DEPTH_8U, 3);
        IplImage result = cvCreateImage(cvSize(4, 4), IPL_DEPTH_8U, 3);
        cvSet(first, cvScalarAll(200));
        cvSet(second, cvScalarAll(100));
        Bitmap firstBitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), secondBitmap = firstBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Bitmap resultBitmap = firstBitmap.copy(Bitmap.Config.ARGB_8888, true);
        firstBitmap.eraseColor(Color.rgb(200, 200, 200));
        secondBitmap.eraseColor(Color.rgb(100, 100, 100));
        for (double p : new double[] {0, 0.25, 0.5, 0.75, 1}) {
            // The first half darkens the first image to black, and the second half brightens the
            // second image up from black. At p = 0.25 the level is 200 × 0.5 = 100, at 0.5 it is
            // 0, and at 0.75 it is 100 × 0.5 = 50, each within 2 on both image types.
            double expected = p < 0.5 ? 200 * (1 - 2 * p) : 100 * (2 * p - 1);
            fade.produceTransitionImage(first, second, p, result);
            assertEquals(expected, cvAvg(result).val(0), 2);
            fade.produceTransitionImage(firstBitmap, secondBitmap, p, resultBitmap);
            assertEquals(expected, Color.red(resultBitmap.getPixel(0, 0)), 2);
        }
        fade.releaseResource();
    }

    @Test
    public void leavingWhileTheClipIsSavedStillSavesIt() throws Exception {
        Clips.make(source, 320, 240, 30, 30);
        int saved = Clip.getClips().size();
        ActivityController<ProductionActivity> production = Robolectric.buildActivity(ProductionActivity.class, trim(source, 0, 1000)).setup();
        // The progress dialog appears once saving is under way, and the activity is then torn down
        // through pause, stop and destroy.
        TestUtil.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        production.pause().stop().destroy();
        // The save still completes after the activity is gone, adding exactly one clip.
        TestUtil.idleUntil(() -> Clip.getClips().size() == saved + 1);
    }

    @Test
    public void backWhileRunningAsksThenCancels() throws Exception {
        Clips.make(source, 320, 240, 30, 30);
        int saved = Clip.getClips().size();
        ProductionActivity production = Robolectric.buildActivity(ProductionActivity.class, trim(source, 0, 1000)).setup().get();
        // One pass of the main looper lets the production start before back is pressed.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        production.onBackPressed();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(confirm);
        // Confirming cancels the production and finishes the activity without adding a clip.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestUtil.idleUntil(production::isFinishing);
        assertEquals(saved, Clip.getClips().size());
    }

    @Test
    public void aFileThatIsNotAVideoFailsWithItsMessage() throws Exception {
        try (FileOutputStream out = new FileOutputStream(source)) {
            out.write("not a video".getBytes());
        }
        ProductionActivity production = Robolectric.buildActivity(ProductionActivity.class, trim(source, 0, 1000)).setup().get();
        TestUtil.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog failure = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(production.getString(R.string.production_activity_failed_to_produce), shadowOf(failure).getTitle().toString());
        // The failure dialog carries the fixed title and a non-empty message, and its positive
        // button finishes the activity.
        assertFalse(shadowOf(failure).getMessage().toString().isEmpty());
        failure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestUtil.idleUntil(production::isFinishing);

        // A reversed video that cannot be moved to the clip folder is a failure, not a saved clip.
        Clips.make(source, 320, 240, 30, 30);
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Clip Reverser");
        folder.mkdirs();
        for (File file : folder.listFiles()) {
            file.delete();
        }
        // Replacing the clip folder with a plain file of the same name makes moving the reversed
        // video into it fail.
        assertTrue(folder.delete() && folder.createNewFile());
        int saved = Clip.getClips().size();
        Robolectric.buildActivity(ProductionActivity.class, trim(source, 0, 1000)).setup();
        // Waits for a dialog other than the first failure's, then checks that it too is a failure
        // and that no clip was added.
        TestUtil.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != failure);
        assertEquals(production.getString(R.string.production_activity_failed_to_produce), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(saved, Clip.getClips().size());
    }
}
