/*
 * Pages through the saved clips, opened at the clip whose id comes in the long extra "pos". Each
 * page is a BrowsePageFragment that plays its clip on a tap; turning the page stops the video of
 * the others. The delete action removes the shown clip with its files; the pager then shows the
 * next one, and the screen closes when none is left.
 */
package com.pribelio.videoreversepro.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.pribelio.videoreverse.R;
import com.pribelio.videoreversepro.activity.base.BaseActivity;
import com.pribelio.videoreversepro.service.clip.Clip;
import com.pribelio.videoreversepro.service.task.TaskCallback;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BrowseActivity extends BaseActivity {
    private ViewPager pager;
    private ClipPagerAdapter adapter;
    private final List<Clip> clips = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_browse);
        getActionBarHelper().setHomeButtonEnabled(true);
        getActionBarHelper().setDisplayHomeAsUpEnabled(true);

        pager = (ViewPager) findViewById(R.id.pager);
        adapter = new ClipPagerAdapter();
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                adapter.pauseAllBut(position);
            }
        });

        final long clipId = getIntent().getLongExtra("pos", -1);
        Clip.queryClips(null, null, null, null, new TaskCallback<List<Clip>>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(Long... progress) {
            }

            @Override
            public void onComplete(List<Clip> result, String errorMessage) {
                if (result != null) {
                    clips.addAll(result);
                }
                adapter.notifyDataSetChanged();
                for (int i = 0; i < clips.size(); i++) {
                    if (clips.get(i).getId() == clipId) {
                        pager.setCurrentItem(i, false);
                    }
                }
            }
        });
    }

    /**
     * The clip on the page shown, or null while none is loaded.
     */
    public Clip getCurrentClip() {
        int position = pager.getCurrentItem();
        return position < clips.size() ? clips.get(position) : null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actionbar_browse, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_delete:
                deleteCurrentClip();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void deleteCurrentClip() {
        final Clip clip = getCurrentClip();
        if (clip == null) {
            return;
        }
        adapter.pauseAllBut(-1);
        Clip.deleteClip(clip, new TaskCallback<Boolean>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(Long... progress) {
            }

            @Override
            public void onComplete(Boolean deleted, String errorMessage) {
                clips.remove(clip);
                adapter.notifyDataSetChanged();
                if (clips.isEmpty()) {
                    finish();
                }
            }
        });
    }

    private class ClipPagerAdapter extends FragmentStatePagerAdapter {
        private final SparseArray<BrowsePageFragment> pages = new SparseArray<>();

        ClipPagerAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            Clip clip = clips.get(position);
            String description = String.format(Locale.getDefault(), "%s · %.1f s",
                    DateFormat.getDateTimeInstance().format(clip.getCreatedAt()), clip.getDuration() / 1000f);
            return BrowsePageFragment.newInstance(position, clip.getClipPath(), clip.getSnapshotPath(), description);
        }

        @Override
        public int getCount() {
            return clips.size();
        }

        /**
         * Pages are made again after a delete, so that each shows the clip now at its position.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            BrowsePageFragment page = (BrowsePageFragment) super.instantiateItem(container, position);
            pages.put(position, page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            pages.remove(position);
            super.destroyItem(container, position, object);
        }

        void pauseAllBut(int position) {
            for (int i = 0; i < pages.size(); i++) {
                if (pages.keyAt(i) != position) {
                    pages.valueAt(i).pauseVideo();
                }
            }
        }
    }
}
