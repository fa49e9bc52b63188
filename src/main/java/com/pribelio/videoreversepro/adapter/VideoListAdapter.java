/*
 * Feeds a list of video items to a list view, reusing row views through a holder. Each row shows
 * an optional duration label and a thumbnail loaded through Glide. Two request builders share the
 * placeholder: one loads from a file path and the other from a Uri, chosen per item by whether it
 * has a path. The thumbnail load is put off until the image view has been measured, through a
 * pre-draw listener that looks up the item again by the position stored on the view. If no video
 * list was set, it reads as empty.
 */
package com.pribelio.videoreversepro.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.pribelio.videoreverse.R;
import com.pribelio.videoreversepro.service.video.VideoItem;
import com.pribelio.videoreversepro.widget.CustomTextView;

import java.util.ArrayList;
import java.util.List;

public class VideoListAdapter extends BaseAdapter {
    private List<VideoItem> videos;
    private LayoutInflater inflater;
    /**
     * This builder is used when the item has a path; otherwise thumbRequestByUri loads from the
     * item's Uri.
     */
    private DrawableRequestBuilder<String> thumbRequestByPath;
    private DrawableRequestBuilder<Uri> thumbRequestByUri;

    public VideoListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        thumbRequestByPath = Glide.with(context).fromString().placeholder(R.drawable.ic_placeholder);
        thumbRequestByUri = Glide.with(context).fromUri().placeholder(R.drawable.ic_placeholder);
    }

    /**
     * Null is accepted here, and getVideos then creates an empty list on the next read.
     */
    public void setVideos(List<VideoItem> videos) {
        this.videos = videos;
    }

    public List<VideoItem> getVideos() {
        if (videos == null)
            videos = new ArrayList<>();
        return videos;
    }

    @Override
    public int getCount() {
        return getVideos().size();
    }

    @Override
    public Object getItem(int position) {
        // Positions at or past the end yield null instead of throwing.
        return (position < getVideos().size()) ? getVideos().get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id.
        return position;
    }

    @Override
    public View getView(int position, View v, final ViewGroup parent) {
        final VideoItem item = (VideoItem) getItem(position);

        ViewHolder holder;
        if (v == null) {
            v = inflater.inflate(R.layout.adapter_video_item, parent, false);

            holder = new ViewHolder();
            holder.thumb = (ImageView) v.findViewById(R.id.video_thumb);
            holder.duration = (CustomTextView) v.findViewById(R.id.video_duration);

            v.setTag(holder);

        } else {
            holder = (ViewHolder) v.getTag();
        }

        // The position is tagged on every bind, even when the item is null, so a pending pre-draw
        // listener reads the newest position.
        holder.thumb.setTag(R.id.ID_PHOTO_POS, position);


        // A null item leaves the row's previous duration label and thumbnail in place.
        if (item != null) {
            // Rows without a duration hide the label with GONE, so it takes up no space.
            if (item.hasDuration()) {
                holder.duration.setText(item.getDurationText());
                holder.duration.setVisibility(View.VISIBLE);
            } else {
                holder.duration.setVisibility(View.GONE);
            }

            // thumbnails are loaded only once the view has been measured
            if (holder.thumb.getMeasuredHeight() == 0 || holder.thumb.getMeasuredWidth() == 0) {
                final ImageView photoView = holder.thumb;

                photoView.setTag(R.id.ID_PHOTO_POS, position);
                photoView.getViewTreeObserver()
                        .addOnPreDrawListener(
                                new ViewTreeObserver.OnPreDrawListener() {
                                    @Override
                                    public boolean onPreDraw() {
                                        ViewTreeObserver vto = photoView.getViewTreeObserver();
                                        // Until the view is measured with a non-zero size, the
                                        // listener stays registered and returns true so that
                                        // drawing continues.
                                        if (vto.isAlive() && photoView.getMeasuredWidth() != 0 &&
                                                photoView.getMeasuredHeight() != 0) {
                                            int pos = (int) photoView.getTag(R.id.ID_PHOTO_POS);
                                            // If the list has shrunk, this is null and nothing
                                            // is loaded.
                                            VideoItem item = (VideoItem) getItem(pos);
                                            // The listener is removed before the load, so each
                                            // registered listener starts at most one request.
                                            vto.removeOnPreDrawListener(this);

                                            if (item == null) {
                                                return true;
                                            } else if (item.hasPath()) {
                                                thumbRequestByPath.load(item.getPath()).into(photoView);
                                            } else {
                                                thumbRequestByUri.load(item.getUri()).into(photoView);
                                            }
                                        }

                                        return true;
                                    }
                                }
                        );

            } else {
                // The view is already measured, so the request starts now, by path when the item
                // has one and by Uri otherwise.
                if (item.hasPath()) {
                    thumbRequestByPath.load(item.getPath()).into(holder.thumb);
                } else {
                    thumbRequestByUri.load(item.getUri()).into(holder.thumb);
                }
            }
        }
        return v;
    }

    /**
     * Holds the child views looked up once at inflation and is stored in the row's tag for reuse.
     */
    public class ViewHolder {
        public ImageView thumb;
        public CustomTextView duration;
    }
}
