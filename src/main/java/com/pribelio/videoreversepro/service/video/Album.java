/*
 * Holds one media store bucket's id, name, folder path, newest video path and video count, and
 * passes it between components as a Parcelable. VideoLoader builds each one with a count of 0 and
 * calls addVideo once per row, so the count is final only after the query has ended.
 */
package com.pribelio.videoreversepro.service.video;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A folder (media store bucket) of videos.
 */
public class Album implements Parcelable {
    private final long id;
    private final String name;
    private final String detail;
    private final String thumbnailPath;
    /**
     * Not final, because addVideo raises it while the loader counts rows.
     */
    private int photoCount;

    public Album(long id, String name, String detail, String thumbnailPath, int photoCount) {
        this.id = id;
        this.name = name;
        this.detail = detail;
        this.thumbnailPath = thumbnailPath;
        this.photoCount = photoCount;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The folder's path.
     */
    public String getDetail() {
        return detail;
    }

    /**
     * The newest video of the folder, whose frame stands for it.
     */
    public String getThumbnailPath() {
        return thumbnailPath;
    }

    /**
     * How many videos the folder holds.
     */
    public int getPhotoCount() {
        return photoCount;
    }

    void addVideo() {
        photoCount++;
    }

    /**
     * Orders by name, ignoring case, then by path.
     */
    public static void sort(List<Album> albums) {
        // Sorts the given list in place. Names that differ only in case, such as Camera and
        // camera, are ordered by their folder paths.
        Collections.sort(albums, new Comparator<Album>() {
            @Override
            public int compare(Album a, Album b) {
                int byName = String.CASE_INSENSITIVE_ORDER.compare(a.name, b.name);
                return byName != 0 ? byName : a.detail.compareTo(b.detail);
            }
        });
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes the fields in constructor order. createFromParcel reads them back in that same
        // order, so the two must always change together.
        out.writeLong(id);
        out.writeString(name);
        out.writeString(detail);
        out.writeString(thumbnailPath);
        out.writeInt(photoCount);
    }

    public static final Creator<Album> CREATOR = new Creator<Album>() {
        @Override
        public Album createFromParcel(Parcel in) {
            return new Album(in.readLong(), in.readString(), in.readString(), in.readString(), in.readInt());
        }

        @Override
        public Album[] newArray(int size) {
            return new Album[size];
        }
    };
}
