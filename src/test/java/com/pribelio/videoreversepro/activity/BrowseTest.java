/*
 * Tests clip storage and the browse screen against the fake media store. save() creates empty
 * video and thumbnail files and stores a clip through the asynchronous task. query() reads every
 * clip, and browse() opens the browser at a clip id and waits until it shows one. The tests cover
 * ids, order and deletion in the database, the flow from the home strip through browsing and
 * deleting, and tap-to-play on a page.
 */
package com.pribelio.videoreversepro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pribelio.videoreverse.R;
import com.pribelio.videoreversepro.FakeMediaStore;
import com.pribelio.videoreversepro.TestUtil;
import com.pribelio.videoreversepro.service.clip.Clip;
import com.pribelio.videoreversepro.service.clip.ClipStore;
import com.pribelio.videoreversepro.widget.VideoView;

import it.sephiroth.android.library.widget.HListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    @Before
    public void setUp() {
        // Runs before each test so clips from an earlier test are not visible.
        FakeMediaStore.install();
        ClipStore.reopen();
    }

    /** A saved clip with its files, as ProductionActivity leaves it. */
    private static Clip save(String name) throws Exception {
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        File video = new File(dir, name + ".mp4");
        File thumb = new File(dir, name + ".mp4.thumb");
        // createNewFile returns false when the file exists, so each name can be saved once per
        // test.
        assertTrue(video.createNewFile() && thumb.createNewFile());
        TestUtil.Outcome<Clip> saved = new TestUtil.Outcome<>();
        // The clip is given id 0 and a duration of 1500 ms; the id it is stored under comes back
        // through the outcome.
        Clip.addClip(new Clip(0L, "", video.getPath(), thumb.getPath(), 0, 1500, new Date()), saved);
        return saved.await();
    }

    private static List<Clip> query() {
        TestUtil.Outcome<List<Clip>> result = new TestUtil.Outcome<>();
        // Null filters and ordering return every clip.
        Clip.queryClips(null, null, null, null, result);
        return result.await();
    }

    private static BrowseActivity browse(long id) {
        // The "pos" extra carries a clip id, not a list position.
        BrowseActivity browser = Robolectric.buildActivity(BrowseActivity.class, new Intent().putExtra("pos", id)).setup().visible().get();
        TestUtil.idleUntil(() -> browser.getCurrentClip() != null);
        return browser;
    }

    @Test
    public void databaseReturnsNewIdsKeepsInsertOrderAndDeletesTheRow() throws Exception {
        Clip first = save("one");
        Clip second = save("two");
        assertTrue(second.getId() > first.getId());
        List<Clip> clips = query();
        assertEquals(2, clips.size());
        // The query keeps insert order, so the second saved clip is at index 1.
        assertEquals(second.getClipPath(), clips.get(1).getClipPath());
        assertEquals(1500, clips.get(1).getDuration());

        TestUtil.Outcome<Boolean> deleted = new TestUtil.Outcome<>();
        Clip.deleteClip(first, deleted);
        deleted.await();
        // Deleting a clip removes its video and thumbnail files along with its row.
        assertFalse(new File(first.getClipPath()).exists());
        assertFalse(new File(first.getSnapshotPath()).exists());
        assertEquals(second.getId(), query().get(0).getId());
        assertEquals(1, query().size());
    }

    @Test
    public void homeStripShowsTheClipsAndOpensTheTappedOneThenShowsWhatIsLeft() throws Exception {
        save("one");
        save("two");
        Clip third = save("three");
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup().visible();
        StartActivity home = controller.get();
        HListView strip = home.findViewById(R.id.hListView1);
        TestUtil.idleUntil(() -> strip.getVisibility() == View.VISIBLE);
        assertEquals(3, strip.getAdapter().getCount());
        // The strip's row holds its header, then the clips.
        ViewGroup row = (ViewGroup) ((ViewGroup) strip.getChildAt(0)).getChildAt(0);
        // Index 0 is the header, so clip k sits at 1 + k; 1 + 2 is the third clip.
        row.getChildAt(1 + 2).performClick();

        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(BrowseActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(third.getId(), open.getLongExtra("pos", -1));
        BrowseActivity browser = browse(open.getLongExtra("pos", -1));
        assertEquals(third.getId(), browser.getCurrentClip().getId());
        shadowOf(browser).clickMenuItem(R.id.action_delete);
        // After a delete, the browser moves to another clip rather than closing, while clips
        // remain.
        TestUtil.idleUntil(() -> browser.getCurrentClip() != null && browser.getCurrentClip().getId() != third.getId());

        // Pausing and resuming the home screen makes it reload the list, which now holds two
        // clips.
        controller.pause().resume();
        TestUtil.idleUntil(() -> strip.getAdapter().getCount() == 2);

        long left = browser.getCurrentClip().getId();
        shadowOf(browser).clickMenuItem(R.id.action_delete);
        TestUtil.idleUntil(() -> browser.getCurrentClip().getId() != left);
        shadowOf(browser).clickMenuItem(R.id.action_delete);
        // Deleting the last clip finishes the browser.
        TestUtil.idleUntil(browser::isFinishing);
        controller.pause().resume();
        TestUtil.idleUntil(() -> strip.getVisibility() != View.VISIBLE);
        assertEquals(2, row.getChildCount()); // its header and footer, no clips
    }

    @Test
    public void pageShowsItsClipPlaysOnTapAndDeletingTheLastClipCloses() throws Exception {
        Clip first = save("one");
        Clip second = save("two");
        // Gives the shadow player a 1500 ms clip with no preparation delay for the second clip's
        // file, so the view can load it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(second.getClipPath()), new ShadowMediaPlayer.MediaInfo(1500, 0));
        BrowseActivity browser = browse(second.getId());
        ViewPager pager = browser.findViewById(R.id.pager);
        // Clips are paged in insert order, so the second clip is page 1.
        assertEquals(1, pager.getCurrentItem());

        View page = null;
        // The pager also keeps neighbouring pages; the one whose left edge equals the scroll
        // offset is on screen.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                page = pager.getChildAt(i);
            }
        }
        TextView description = page.findViewById(R.id.description);
        // A duration of 1500 ms is shown as "1.5 s".
        assertTrue(description.getText().toString().endsWith("1.5 s"));
        VideoView video = page.findViewById(R.id.clip_video);
        video.performClick();
        // VideoView reports playing as soon as start is requested, even before the player is
        // prepared.
        assertTrue(video.isPlaying());
        assertEquals(View.INVISIBLE, page.findViewById(R.id.clip_image).getVisibility());
        // A second tap pauses the clip and brings back the play button.
        video.performClick();
        assertFalse(video.isPlaying());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play_clip).getVisibility());

        shadowOf(browser).clickMenuItem(R.id.action_delete);
        // Deleting the second clip leaves the first as the current one.
        TestUtil.idleUntil(() -> browser.getCurrentClip().getId() == first.getId());
        shadowOf(browser).clickMenuItem(R.id.action_delete);
        TestUtil.idleUntil(browser::isFinishing);
        // Both deletions reached the database.
        assertTrue(query().isEmpty());
    }
}
