/*
 * Lets the user pick a music track and returns its title and local path to the caller as the
 * activity result. The "local_music" intent extra chooses the mode. Local mode loads device
 * tracks, hides the genre spinner and each row's second button, and returns a track directly.
 * Remote mode fills a genre spinner whose selection searches tracks, adds a courtesy footer, and
 * downloads a track before returning it. Tapping an expandable row toggles a preview through one
 * shared PreviewPlayer; previewTrack and the two preview view fields record which row's indicators
 * belong to the playing track. Preview stops on pause, genre change and return, and the player is
 * released on destroy.
 */
package com.pribelio.videoreversepro.activity;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tjerkw.slideexpandable.library.ActionSlideExpandableListView;
import com.tjerkw.slideexpandable.library.SlideExpandableListView;
import com.pribelio.videoreverse.R;
import com.pribelio.videoreversepro.PGApp;
import com.pribelio.videoreversepro.activity.base.BaseActivity;
import com.pribelio.videoreversepro.service.music.DefaultGenre;
import com.pribelio.videoreversepro.service.music.Genre;
import com.pribelio.videoreversepro.service.music.GenreMapper;
import com.pribelio.videoreversepro.service.music.MusicService;
import com.pribelio.videoreversepro.service.music.Track;
import com.pribelio.videoreversepro.service.music.TrackList;
import com.pribelio.videoreversepro.service.task.TaskCallback;
import com.pribelio.videoreversepro.util.DialogUtils;
import com.pribelio.videoreversepro.widget.PreviewPlayer;

import java.util.ArrayList;
import java.util.List;

public class MusicPickerActivity extends BaseActivity {
    protected TrackListAdapter adapter;
    protected ActionSlideExpandableListView listView;
    protected View emptyView;
    protected ProgressBar progressBar;
    View footerView;

    protected Spinner genreSpinner;
    protected Genre currentGenre;

    ProgressDialog progressDialog;

    protected boolean localMusic = false;
    /**
     * Reset to 0 on each genre change; loadTracks treats pages 0 and 1 alike as the first page.
     */
    int currentPage = 0;

    protected PreviewPlayer previewPlayer = new PreviewPlayer();
    /**
     * Non-null exactly while a preview is active, which is what isPreviewing tests; the two views
     * below are the row indicators to hide later, and each is set to null once hidden.
     */
    protected Track previewTrack = null;
    protected View previewLoadingView = null;
    protected View previewPlayingView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_music_picker);
        ActionBar actionbar = getActionBar();
        if (actionbar != null) {
            actionbar.setHomeButtonEnabled(true);
            actionbar.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra leaves remote mode, the default.
            localMusic = intent.getBooleanExtra("local_music", false);
        }

        // Starts with an empty TrackList so getCount works before any load finishes.
        adapter = new TrackListAdapter(new TrackList());

        emptyView = findViewById(R.id.empty_view);
        progressBar = (ProgressBar) findViewById(R.id.music_progress_loading);
        listView = (ActionSlideExpandableListView) findViewById(R.id.list);

        // The footer is added before setAdapter, which ListView requires on older platform
        // versions.
        if (!localMusic) {
            addFooter();
        }

        listView.setAdapter(adapter);
        listView.setOnExpandableItemClickListener(new SlideExpandableListView.OnExpandableItemClickListener()
        {
            @Override
            public void onClick(View itemView, View clickedView, int position)
            {
                // Reads the track through the list's own adapter, which wraps TrackListAdapter
                // once a footer is added, so the position matches the list's rows.
                final Track track = (Track) listView.getAdapter().getItem(position);
                final View progressBar = clickedView.findViewById(R.id.row_loading);
                final View volumeView = clickedView.findViewById(R.id.preview_volume);
                // Only rows holding both indicator views can start a preview; otherwise the click
                // is ignored.
                if (progressBar != null && volumeView != null) {
                    togglePreview(progressBar, volumeView, track);
                }

            }
        });

        listView.enableExpandOnItemClick();

        // Button A picks the track (downloading it first when remote), button B opens its URL
        listView.setItemActionListener(new ActionSlideExpandableListView.OnActionClickListener() {
            @Override
            public void onClick(View itemView, View clickedView, int position) {
                if (clickedView.getId() == R.id.buttonA) {
                    final Track track = (Track) listView.getAdapter().getItem(position);
                    // Local tracks already have a local path, so they are returned at once without
                    // downloading.
                    if (localMusic) {
                        returnTrack(track);
                    } else {
                        MusicService.downloadMusic(track, new TaskCallback<Boolean>() {
                            @Override
                            public void onStart() {
                                showDownloadDialog();
                            }

                            @Override
                            public void onProgress(Long... progress) {
                                if (progress.length > 0) {
                                    final long value = progress[0];
                                    // Only the first progress value is used, narrowed to int for
                                    // the dialog, whose default maximum is 100.
                                    updateDownloadProgress((int) value);
                                }
                            }

                            @Override
                            public void onComplete(Boolean retValue, String errorMessage) {
                                dismissDownloadDialog();
                                if (retValue) {
                                    returnTrack(track);
                                } else {
                                    DialogUtils.showHtmlDialog(MusicPickerActivity.this, null, errorMessage);
                                }
                            }
                        });
                    }
                } else {
                    final Track track = (Track) listView.getAdapter().getItem(position);
                    // Opens the track's download URL in whichever app handles a view intent for
                    // it.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(track.getDownloadUrl()));
                    startActivity(i);
                }

            }
        }, R.id.buttonA, R.id.buttonB);

        if (localMusic) {
            genreSpinner = (Spinner) findViewById(R.id.genre_spinner);
            genreSpinner.setVisibility(View.GONE);
            loadLocalTracks();
            setTitle(R.string.music_album);
        } else {
            loadGenres();
            setTitle(R.string.music_exploring);
        }
    }

    @Override
    protected void applyBackTransition() {
        applyTransition(4);
    }

    /**
     * Posts the jump to the first row so it runs after the list has processed the
     * notifyDataSetChanged that loadTracks calls right after this, leaving new results at the top.
     */
    public void runDeferredInit() {
        if (listView != null) {
            listView.post( new Runnable(){
                @Override public void run() {
                    listView.setSelectionAfterHeaderView();
                }
            });
        }
    }

    public void addFooter() {
        // The footer-count check keeps repeated calls from adding a second footer.
        if (listView != null && listView.getFooterViewsCount() == 0) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            footerView = inflater.inflate(R.layout.layout_music_footer, null, false);
            TextView text = (TextView) footerView.findViewById(R.id.courtesy_text);
            // Makes links inside the courtesy text respond to taps.
            text.setMovementMethod(LinkMovementMethod.getInstance());
            listView.addFooterView(footerView);
        }
    }

    public void returnTrack(Track track) {
        stopPreview();
        Bundle music = new Bundle();
        music.putString("track_name", track.getTitle());
        // For remote tracks this path is read only after downloadMusic has reported success.
        music.putString("track_path", track.getLocalPath());

        Intent i = new Intent();
        i.putExtras(music);
        setResult(RESULT_OK, i);
        finish();
    }

    public void loadLocalTracks() {
        MusicService.loadLocalMusic(new TaskCallback<TrackList>() {
            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onProgress(Long... progress) {

            }

            @Override
            public void onComplete(TrackList retValue, String errorMessage) {
                // A null or empty result shows the empty view but, unlike loadTracks, leaves the
                // adapter's current tracks in place.
                if (retValue != null && retValue.size() > 0) {
                    adapter.setTracks(retValue);
                    adapter.notifyDataSetChanged();
                    setEmptyVisible(false);
                } else {
                    setEmptyVisible(true);
                }
                hideLoading();
            }
        });
    }

    private void setEmptyVisible(boolean show) {
        if (emptyView != null) {
            emptyView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public void loadGenres() {
        genreSpinner = (Spinner) findViewById(R.id.genre_spinner);
        List<String> list = new ArrayList<String>();
        // The spinner shows display names, and a selection is mapped back to a Genre by that name
        // with getGenreByName.
        final List<DefaultGenre> genres = GenreMapper.getDefaultGenres();
        for (DefaultGenre genre : genres) {
            list.add(genre.getName(this));
        }

        final ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                R.layout.layout_music_spinner, list);
        dataAdapter.setDropDownViewResource(R.layout.layout_music_spinner_item);

        genreSpinner.setAdapter(dataAdapter);
        // A Spinner also reports its initial selection once laid out, so the first genre's tracks
        // load without any user action.
        genreSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                stopPreview();
                final String genreName = parent.getItemAtPosition(position).toString();
                currentGenre = GenreMapper.getGenreByName(genreName);
                // Page 0 replaces the whole list, so a new genre never mixes with the previous
                // genre's tracks.
                loadTracks(currentGenre, 0);
                currentPage = 0;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        // hideLoading does not touch the empty view, so whatever the load callback set stays in
        // effect.
        setEmptyVisible(false);
    }

    void hideLoading() {
        progressBar.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }

    void showDownloadDialog() {
        // Creates a dialog only when none is open and the activity is still alive;
        // setCancelable(false) keeps it up until the download callback dismisses it.
        if (progressDialog == null && !isFinishing() && !hasBeenDestroyed()) {
            progressDialog = new ProgressDialog(MusicPickerActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage(getString(R.string.downloading));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    void dismissDownloadDialog() {
        if (progressDialog != null && !isFinishing() && !hasBeenDestroyed()) {
            progressDialog.hide();
            progressDialog.dismiss();
            // Setting the field to null lets the next download create a fresh dialog.
            progressDialog = null;
        }
    }

    void updateDownloadProgress(int progress) {
        if (progressDialog != null) {
            // Does nothing when no dialog is showing.
            progressDialog.setProgress(progress);
        }
    }

    public void loadTracks(Genre genre, final int page) {
        // Empty strings are passed for the first two arguments, so the search is driven by genre
        // and page alone.
        MusicService.searchMusic("", "", genre, page, new TaskCallback<TrackList>() {
            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onProgress(Long... progress) {

            }

            @Override
            public void onComplete(TrackList retValue, String errorMessage) {
                if (retValue != null && retValue.size() > 0) {
                    // Pages 0 and 1 replace the list and later pages append; for example, page 2
                    // results land after those from page 1.
                    if (page == 1 || page == 0) {
                        adapter.setTracks(retValue);
                    } else {
                        adapter.appendTracks(retValue);
                    }

                    runDeferredInit();
                    adapter.notifyDataSetChanged();
                    setEmptyVisible(false);
                } else {
                    // An error dialog appears only for a non-empty message, but the list is
                    // cleared and the empty view shown on any failure.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        DialogUtils.showHtmlDialog(MusicPickerActivity.this, null, errorMessage);
                    }
                    adapter.setTracks(new TrackList());
                    adapter.notifyDataSetChanged();
                    setEmptyVisible(true);
                }
                hideLoading();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                // Home is consumed here after going back, so the base class never sees it.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        // Stopping on pause keeps a preview from playing while the screen is hidden.
        stopPreview();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (previewPlayer != null) {
            previewPlayer.release();
        }
        super.onDestroy();
    }

    public boolean isPreviewing() {
        return previewTrack != null;
    }

    public void togglePreview(View loadingView, View playingView, Track track) {
        // Tapping the playing track stops it; any other tap stops the current preview and starts
        // the new one. For example, tapping row A twice starts and then stops A, while tapping A
        // then B stops A and starts B.
        if (previewPlayer.isCurrentTrack(track) && previewPlayer.isPlaying()) {
            stopPreview();
        } else {
            stopPreview();
            previewTrack = track;
            // The listener reads these fields rather than the parameters, so when getView rebinds
            // the track to a recycled row, later callbacks update the new row's views.
            previewLoadingView = loadingView;
            previewPlayingView = playingView;
            previewPlayer.play(track, new PreviewPlayer.PreviewListener() {
                @Override
                public void onPreviewStarted() {
                    // setPreviewState shows a view only if its tag still equals previewTrack, so a
                    // row recycled for another track stays hidden.
                    setPreviewState(previewLoadingView, true);
                    setPreviewState(previewPlayingView, true);
                }

                @Override
                public void onLoadingComplete() {
                    setPreviewState(previewLoadingView, false);
                    // Once loading is done the field is null, and getView no longer reshows a
                    // spinner for this track.
                    previewLoadingView = null;
                }

                @Override
                public void onPreviewStopped() {
                    // A preview that fails while loading stops here too, so the spinner goes with it.
                    setPreviewState(previewLoadingView, false);
                    previewLoadingView = null;
                    setPreviewState(previewPlayingView, false);
                    previewPlayingView = null;
                }
            });
        }
    }

    public void stopPreview() {
        // Hides and forgets both indicators, stops the player, then clears previewTrack so
        // isPreviewing becomes false.
        setPreviewState(previewLoadingView, false);
        previewLoadingView = null;
        setPreviewState(previewPlayingView, false);
        previewPlayingView = null;

        if (previewPlayer != null) {
            previewPlayer.stop();
        }
        previewTrack = null;
    }

    protected void setPreviewState(View view, boolean show) {
        if (view != null) {
            if (!show) {
                // Hiding needs no tag check; any view passed in is hidden.
                view.setVisibility(View.GONE);
            } else {
                final Object previewedTrack = view.getTag(R.id.ID_MUSIC_PREVIEW);
                // Only show the view while it still belongs to the track being previewed
                if (isPreviewing() && previewedTrack != null && previewedTrack.equals(previewTrack)) {
                    view.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public static void loadAlbumCover(Track track, ImageView imageView) {
        // Tracks without artwork get a built-in resource with the loader's default options; the
        // others load their artwork value directly.
        if (track.hasNoArtwork()) {
            Glide.with(PGApp.getAppContext())
                    .load(track.getArtworkResId())
                    .into(imageView);
        } else {
            Glide.with(PGApp.getAppContext())
                    .load(track.getArtwork())
                    .into(imageView);
        }
    }

    class TrackListAdapter extends BaseAdapter {
        public TrackList tracks;
        private LayoutInflater inflater;

        public TrackListAdapter(TrackList value) {
            tracks = value;
            inflater = LayoutInflater.from(MusicPickerActivity.this);
        }

        /**
         * setTracks swaps the reference, while appendTracks adds to whichever list was last set.
         */
        public void setTracks(TrackList v) {
            tracks = v;
        }

        public void appendTracks(TrackList v) {
            tracks.addAll(v);
        }

        TrackList getTracks() {
            return tracks;
        }

        @Override
        public int getCount() {
            return getTracks().size();
        }

        @Override
        public Object getItem(int position) {
            // Positions past the end return null instead of throwing, and getView then skips
            // binding.
            return position < getTracks().size() ? getTracks().get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Track track = (Track) getItem(position);

            TrackRowHolder holder;
            // Inflates and caches the row's views only for a new row; recycled rows reuse the
            // holder stored in their tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.layout_music_track_row, parent, false);
                holder = new TrackRowHolder();

                holder.titleView = (TextView) convertView.findViewById(R.id.track_title);
                holder.albumView = (TextView) convertView.findViewById(R.id.album_title);
                holder.artistView = (TextView) convertView.findViewById(R.id.artist_name);
                holder.coverView = (ImageView) convertView.findViewById(R.id.album_cover);
                holder.rowLoadingView = (ProgressBar) convertView.findViewById(R.id.row_loading);
                holder.rowVolumeView = convertView.findViewById(R.id.preview_volume);
                // Mode is fixed for the activity, so hiding the second button at inflation keeps
                // it hidden on every recycled row.
                if (localMusic) {
                    final Button b = (Button) convertView.findViewById(R.id.buttonB);
                    if (b != null) {
                        b.setVisibility(View.GONE);
                    }
                }

                convertView.setTag(holder);
            } else {
                holder = (TrackRowHolder) convertView.getTag();
            }

            if (track != null) {
                holder.titleView.setText(track.getTitle());
                // The cover is loaded only when the artwork string is non-empty.
                if (track.getArtwork() != null && track.getArtwork().length() > 0) {
                    loadAlbumCover(track, holder.coverView);
                }

                holder.artistView.setText(track.getArtist());
                holder.albumView.setText(track.getAlbum());
                // Tags both indicators with this track so setPreviewState can check that they
                // still belong to the previewed track.
                holder.rowLoadingView.setTag(R.id.ID_MUSIC_PREVIEW, track);
                holder.rowVolumeView.setTag(R.id.ID_MUSIC_PREVIEW, track);

                // Compared by identity; when the previewed track is rebound to this row, each
                // still-active preview field is pointed at this row's view. A field that is
                // already null, such as loading once finished, stays null and its view stays
                // hidden.
                if (isPreviewing() && previewTrack == track) {
                    if (previewLoadingView != null) {
                        previewLoadingView = holder.rowLoadingView;
                        holder.rowLoadingView.setVisibility(View.VISIBLE);
                    }

                    if (previewPlayingView != null) {
                        previewPlayingView = holder.rowVolumeView;
                        holder.rowVolumeView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Other rows hide both indicators so a recycled view never keeps a previous
                    // track's preview state.
                    holder.rowLoadingView.setVisibility(View.GONE);
                    holder.rowVolumeView.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

        /**
         * Cached in the row's tag so rebinding avoids repeated findViewById calls.
         */
        public class TrackRowHolder {
            public TextView titleView;
            public TextView artistView;
            public TextView albumView;
            public ImageView coverView;
            public ProgressBar rowLoadingView;
            public View rowVolumeView;
        }
    }
}
