/*
 * Robolectric tests of the sound screen and the music picker it opens for a result. openSound
 * starts AudioActivity with a video and its trim, and pick drives the picker and hands its result
 * back. forward presses the menu action, checks that ProductionActivity receives the video and
 * trim unchanged, and returns that intent so the music extras can be checked. Device music comes
 * from FakeMediaStore and library music from a local AudioLibraryServer, while playback lengths
 * come from Robolectric's media player and metadata shadows registered per path. Background work
 * is awaited through TestUtil.idleUntil, which runs the main looper while it waits.
 */
package com.pribelio.videoreversepro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.pribelio.videoreverse.R;
import com.pribelio.videoreversepro.FakeMediaStore;
import com.pribelio.videoreversepro.TestUtil;
import com.pribelio.videoreversepro.config.AppSettings;
import com.pribelio.videoreversepro.widget.AudioSeekbar;

import audiolibrary.AudioLibraryServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {
    /**
     * Set only by the library test; tearDown stops it after that test.
     */
    private AudioLibraryServer server;

    @After
    public void tearDown() {
        // Null in every test but the library one, the only one that starts a server.
        if (server != null) {
            server.stop();
        }
    }

    private static ActivityController<AudioActivity> openSound() {
        // The trim runs from 1000 to 2500 ms of a 3000 ms video, and forward expects those values
        // passed on unchanged.
        Intent intent = new Intent().putExtra("PARAM_VIDEO_PATH", "/sdcard/DCIM/a.mp4")
                .putExtra("PARAM_SOURCE_DURATION_MILLIS", 3000L)
                .putExtra("PARAM_TRIM_START_MILLIS", 1000L).putExtra("PARAM_TRIM_END_MILLIS", 2500L);
        return Robolectric.buildActivity(AudioActivity.class, intent).setup().visible();
    }

    private static Intent forward(AudioActivity sound) {
        // Pressing action_foward must start ProductionActivity as the next activity.
        shadowOf(sound).clickMenuItem(R.id.action_foward);
        Intent production = shadowOf(sound).getNextStartedActivity();
        assertEquals(ProductionActivity.class.getName(), production.getComponent().getClassName());
        assertEquals("/sdcard/DCIM/a.mp4", production.getStringExtra("PARAM_VIDEO_PATH"));
        assertEquals(1000L, production.getLongExtra("PARAM_TRIM_START_MILLIS", 0));
        assertEquals(2500L, production.getLongExtra("PARAM_TRIM_END_MILLIS", 0));
        return production;
    }

    /** Picks music in the picker that the sound screen opens and hands the result back. */
    private static ActivityController<AudioActivity> pick(boolean local, java.util.function.Consumer<MusicPickerActivity> choose) {
        // Each call opens a fresh sound screen, so the device test's second pick runs on a new
        // AudioActivity.
        ActivityController<AudioActivity> controller = openSound();
        AudioActivity sound = controller.get();
        sound.findViewById(local ? R.id.audio_device : R.id.audio_library).performClick();
        Intent request = shadowOf(sound).getNextStartedActivityForResult().intent;
        // The default is the opposite of local, so a missing extra fails the check: a device pick
        // must send true and a library pick false.
        assertEquals(local, request.getBooleanExtra("local_music", !local));
        MusicPickerActivity picker = Robolectric.buildActivity(MusicPickerActivity.class, request).setup().visible().get();
        choose.accept(picker);
        // The chooser must have finished the picker with RESULT_OK before its result intent is
        // passed to the sound screen as the answer to the original request.
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadowOf(sound).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        return controller;
    }

    private static View row(ListView list, int position) {
        // Rows exist only once the adapter has loaded and the list has laid them out, so this
        // waits for a child past position and for the list to be shown, up to TestUtil's
        // one-minute deadline.
        TestUtil.idleUntil(() -> list.getChildCount() > position && list.getVisibility() == View.VISIBLE);
        return list.getChildAt(position);
    }

    @Test
    public void ownSoundSendsNoMusic() {
        // Hiding the screen with no music loaded must not throw.
        Intent production = forward(openSound().pause().resume().get());
        // With the screen's own sound, no music file or length is sent, only the video and trim
        // that forward checks.
        assertFalse(production.hasExtra("PARAM_AUDIO_MUSIC_FILE"));
        assertFalse(production.hasExtra("PARAM_AUDIO_MUSIC_TOTAL_LENGTH"));
    }

    @Test
    public void deviceMusicListsMusicOnlyAndIsSentWithItsLengthAndStart() {
        // Three audio entries are added out of title order; the ringtone gets false as its last
        // argument and must not be listed.
        FakeMediaStore media = FakeMediaStore.install();
        media.addAudio("/sdcard/Music/b.mp3", "Beta", "Band", "Second", true);
        media.addAudio("/sdcard/Music/a.mp3", "Alpha", "Band", "First", true);
        media.addAudio("/sdcard/Ringtones/ring.mp3", "Ring", "Phone", "Tones", false);
        // Both shadows report 6000 ms for a.mp3, so the total length expected below holds
        // whichever source the screen reads. The MediaInfo has no preparation delay, so playback
        // starts at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/Music/a.mp3"), new ShadowMediaPlayer.MediaInfo(6000, 0));
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/Music/a.mp3", MediaMetadataRetriever.METADATA_KEY_DURATION, "6000");

        ActivityController<AudioActivity> controller = pick(true, picker -> {
            ListView list = picker.findViewById(R.id.list);
            View first = row(list, 0);
            // Two rows: Alpha comes first although it was added after Beta, and the ringtone is
            // left out.
            assertEquals(2, list.getAdapter().getCount());
            assertEquals("Alpha", ((TextView) first.findViewById(R.id.track_title)).getText().toString());
            assertEquals("Band", ((TextView) first.findViewById(R.id.artist_name)).getText().toString());
            // Device rows hide buttonB, and buttonA picks the track.
            assertEquals(View.GONE, first.findViewById(R.id.buttonB).getVisibility());
            first.findViewById(R.id.buttonA).performClick();
        });
        AudioActivity sound = controller.get();
        assertEquals("Alpha", ((TextView) sound.findViewById(R.id.track_name)).getText().toString());
        // Running the looper for 1.5 s lets the picked music play that far, and that position
        // becomes the start sent on below.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        // Opening the picker hides the screen and pauses the music; a cancelled pick keeps the device choice.
        AudioSeekbar player = (AudioSeekbar) ((ViewGroup) sound.findViewById(R.id.audio_root)).getChildAt(2);
        // The player, found as the third child of audio_root, is playing right after the pick.
        assertTrue(player.isPlaying());
        sound.findViewById(R.id.audio_library).performClick();
        // Pausing the controller, as opening the picker would, must pause the music.
        controller.pause();
        assertFalse(player.isPlaying());
        // A cancelled answer from the library picker must leave the device radio button checked.
        shadowOf(sound).receiveResult(shadowOf(sound).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        controller.resume();
        assertEquals(R.id.audio_device, ((RadioGroup) sound.findViewById(R.id.audio_choice)).getCheckedRadioButtonId());

        Intent production = forward(sound);
        assertEquals("/sdcard/Music/a.mp3", production.getStringExtra("PARAM_AUDIO_MUSIC_FILE"));
        assertEquals(6000L, production.getLongExtra("PARAM_AUDIO_MUSIC_TOTAL_LENGTH", 0));
        // The start is compared as a double with a 100 ms tolerance, because the position read
        // after 1500 ms of looper time may differ a little.
        assertEquals(1500L, production.getLongExtra("PARAM_AUDIO_MUSIC_STARTMILLIS", 0), 100);

        // Releasing the player after its music has ended must not crash, with the device's state rules.
        AudioActivity again = pick(true, picker -> row(picker.findViewById(R.id.list), 0).findViewById(R.id.buttonA).performClick()).get();
        player = (AudioSeekbar) ((ViewGroup) again.findViewById(R.id.audio_root)).getChildAt(2);
        // The player's private mediaPlayer field is reached by reflection so its shadow can be
        // changed.
        MediaPlayer music = ReflectionHelpers.getField(player, "mediaPlayer");
        // With EMULATE, calls made in a state a device's player would reject are treated as
        // errors, as on a device, rather than silently ignored.
        shadowOf(music).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // Seven seconds passes the 6000 ms length, so the music has ended before the player is
        // checked and released.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertFalse(player.isPlaying());
        forward(again);
        // Running the looper after leaving the screen lets posted release work run, and a crash
        // there would fail the test.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void libraryMusicIsSearchedByGenrePreviewedAndDownloaded() throws Exception {
        // Port 0 lets the server take any free port, and start returns the host URL that the app
        // is pointed at.
        server = new AudioLibraryServer(0);
        String host = server.start();
        AppSettings.setAudioLibraryHost(RuntimeEnvironment.getApplication(), host);
        String previewUrl = host + "/audiolibrary_download?vid=amb-01";
        // The amb-01 preview prepares after a 500 ms delay and lasts 10000 ms, while amb-02 throws
        // when it is set as a data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(previewUrl), new ShadowMediaPlayer.MediaInfo(10000, 500));
        ShadowMediaPlayer.addException(DataSource.toDataSource(host + "/audiolibrary_download?vid=amb-02"), new IOException("gone"));

        File downloaded = new File(AppSettings.musicDir, "Morning Mist.mp3");
        ShadowMediaMetadataRetriever.addMetadata(downloaded.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");

        AudioActivity sound = pick(false, picker -> {
            ListView list = picker.findViewById(R.id.list);
            TestUtil.idleUntil(() -> list.getAdapter().getCount() == 3); // the two featured tracks and the footer
            Spinner genres = picker.findViewById(R.id.genre_spinner);
            assertEquals("Featured", genres.getItemAtPosition(0));
            // Position 2 is Ambient, matching GenreMapper's order: Featured, then Alternative &
            // Punk, then Ambient.
            assertEquals("Ambient", genres.getItemAtPosition(2));
            genres.setSelection(2);
            // Selecting the genre starts a new search, and the wait ends when row 1 shows Slow
            // Tide.
            TestUtil.idleUntil(() -> "Slow Tide".equals(String.valueOf(((TextView) row(list, 1).findViewById(R.id.track_title)).getText())));
            // A preview that cannot load leaves neither the spinner nor the playing mark.
            View second = row(list, 1);
            // The preview fails during the click itself, so both marks must already be hidden
            // without running the looper.
            second.performClick();
            assertEquals(View.GONE, second.findViewById(R.id.row_loading).getVisibility());
            assertEquals(View.GONE, second.findViewById(R.id.preview_volume).getVisibility());

            View first = row(list, 0);
            assertEquals("Morning Mist", ((TextView) first.findViewById(R.id.track_title)).getText().toString());
            assertEquals("", ((TextView) first.findViewById(R.id.album_title)).getText().toString());

            first.performClick();
            assertEquals(View.VISIBLE, first.findViewById(R.id.buttonA).getVisibility());
            assertEquals(View.VISIBLE, first.findViewById(R.id.row_loading).getVisibility());
            // The spinner shows until the 500 ms preparation delay has passed; 600 ms of looper
            // time completes prepare, which swaps the spinner for the volume mark.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            assertEquals(View.GONE, first.findViewById(R.id.row_loading).getVisibility());
            assertEquals(View.VISIBLE, first.findViewById(R.id.preview_volume).getVisibility());

            first.findViewById(R.id.buttonA).performClick();
            // Clicking buttonA starts the download; the picker finishes only after the download
            // answers, and by then the preview has stopped.
            TestUtil.idleUntil(picker::isFinishing);
            assertEquals(View.GONE, first.findViewById(R.id.preview_volume).getVisibility());
        }).get();
        // The download must have written more than 44 bytes to musicDir under the track's title.
        assertTrue(downloaded.length() > 44);
        assertEquals("Morning Mist", ((TextView) sound.findViewById(R.id.track_name)).getText().toString());

        Intent production = forward(sound);
        assertEquals(downloaded.getPath(), production.getStringExtra("PARAM_AUDIO_MUSIC_FILE"));
        // The preview and the downloaded file both report 10000 ms, so this holds whichever source
        // the screen reads.
        assertEquals(10000L, production.getLongExtra("PARAM_AUDIO_MUSIC_TOTAL_LENGTH", 0));
    }

    @Test
    public void failedSearchShowsItsMessageAndTheEmptyView() {
        // Nothing listens on port 1, so the search that the picker starts by itself fails.
        AppSettings.setAudioLibraryHost(RuntimeEnvironment.getApplication(), "http://127.0.0.1:1");
        MusicPickerActivity picker = Robolectric.buildActivity(MusicPickerActivity.class).setup().visible().get();
        // The failure is shown as an alert dialog, which idleUntil waits for while the connection
        // attempt runs in the background.
        TestUtil.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(shadowOf(error).getMessage());
        // Besides showing the message, the list falls back to its empty view.
        assertEquals(View.VISIBLE, picker.findViewById(R.id.empty_view).getVisibility());
    }
}
