/*
 * Feeds a list of albums to a list view, building each row from a recycled or newly inflated
 * layout. Each row shows the album's name, photo count, detail text and a thumbnail loaded through
 * Glide with a placeholder. If no list was set, an empty one is created on first read, and
 * positions past its end yield null. A click reads the album stored on the row view and passes it
 * to an optional listener. Thumbnail loading waits until the image view has been measured, using a
 * pre-draw listener that re-reads the position stored on that view.
 */
package com.pribelio.videoreversepro.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.pribelio.videoreverse.R;
import com.pribelio.videoreversepro.service.video.Album;

import java.util.ArrayList;
import java.util.List;

public class AlbumAdapter extends BaseAdapter {
    private List<Album> albums;
    private LayoutInflater inflater;
    /**
     * A single Glide request builder with the placeholder already set; each row reuses it with its
     * own thumbnail path.
     */
    private DrawableRequestBuilder<String> thumbRequest;
    /**
     * This listener is optional, and clicks are ignored while it is null.
     */
    private OnAlbumSelectListener selectListener = null;

    public interface OnAlbumSelectListener {
        void onAlbumSelected(Album album);
    }

    public AlbumAdapter(Activity activity) {
        inflater = LayoutInflater.from(activity);
        thumbRequest = Glide.with(activity).fromString().placeholder(R.drawable.ic_placeholder);
    }

    public void setOnAlbumSelectListener(OnAlbumSelectListener listener) {
        this.selectListener = listener;
    }

    /**
     * The caller's list is kept by reference. Passing null makes getAlbums create an empty list on
     * the next read.
     */
    public void setAlbums(List<Album> albums) {
        this.albums = albums;
    }

    public List<Album> getAlbums() {
        if (albums == null) albums = new ArrayList<>();
        return albums;
    }

    @Override
    public int getCount() {
        return getAlbums().size();
    }

    @Override
    public Object getItem(int position) {
        // Positions at or past the end yield null instead of an out-of-range exception.
        return (position < getAlbums().size()) ? getAlbums().get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an album's id changes if the list is reordered.
        return position;
    }

    @Override
    public View getView(final int position, final View v, final ViewGroup parent) {
        Album album = (Album) getItem(position);

        View view;
        AlbumViewHolder holder = null;
        if (v == null) {
            view = inflater.inflate(R.layout.adapter_video_folder_item, parent, false);

            holder = new AlbumViewHolder();
            holder.name = (TextView) view.findViewById(R.id.album_name);
            holder.icon = (ImageView) view.findViewById(R.id.album_icon);
            holder.photoCounter = (TextView) view.findViewById(R.id.album_photo_counter);
            holder.detail = (TextView) view.findViewById(R.id.album_detail);

            view.setTag(holder);

            // register event on albumItem
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v != null && selectListener != null) {
                        Album item = (Album) v.getTag(R.id.ID_ALBUM_SELECT);
                        selectListener.onAlbumSelected(item);
                    }
                }
            });
        } else {
            view = v;
            holder = (AlbumViewHolder) v.getTag();
        }

        // When the album is null, the row keeps whatever it showed before.
        if (album != null) {
            // This keyed tag is kept separate from the holder tag so that the click listener can
            // find the row's current album.
            view.setTag(R.id.ID_ALBUM_SELECT, album);
            holder.name.setText(album.getName());
            holder.photoCounter.setText("(" + album.getPhotoCount() + ")");
            holder.detail.setText(album.getDetail());

            // thumbnails are loaded only once the view has been measured
            if (holder.icon.getMeasuredHeight() == 0 || holder.icon.getMeasuredWidth() == 0) {
                final ImageView photoView = holder.icon;

                // Each bind overwrites this position and may add another listener, so any pending
                // listener loads the row's latest position rather than the one it was created for.
                photoView.setTag(R.id.ID_PHOTO_POS, position);

                photoView.getViewTreeObserver()
                        .addOnPreDrawListener(
                                new ViewTreeObserver.OnPreDrawListener() {
                                    @Override
                                    public boolean onPreDraw() {
                                        ViewTreeObserver vto = photoView.getViewTreeObserver();
                                        // Until the view is alive and measured with a non-zero
                                        // size, the listener stays registered and returns true so
                                        // that drawing goes ahead.
                                        if (vto.isAlive() && photoView.getMeasuredWidth() != 0 &&
                                                photoView.getMeasuredHeight() != 0) {

                                            int pos = (int) photoView.getTag(R.id.ID_PHOTO_POS);
                                            // Null if the list has shrunk; then nothing is
                                            // loaded.
                                            Album album = (Album) getItem(pos);
                                            // The listener is removed before loading, so each
                                            // registered listener issues at most one request.
                                            vto.removeOnPreDrawListener(this);

                                            if (album != null) {
                                                thumbRequest.load(album.getThumbnailPath()).into(photoView);
                                            }
                                        }

                                        return true;
                                    }
                                }
                        );

            } else {
                // The view is already measured, as with a row that was laid out before, so the
                // thumbnail is requested at once.
                thumbRequest.load(album.getThumbnailPath()).into(holder.icon);
            }
        }
        return view;
    }

    /**
     * Caches the row's child views at inflation and is kept in the row's plain tag, so rebinding
     * skips the findViewById lookups.
     */
    public class AlbumViewHolder {
        ImageView icon;
        TextView name;
        TextView detail;
        TextView photoCounter;
    }
}
