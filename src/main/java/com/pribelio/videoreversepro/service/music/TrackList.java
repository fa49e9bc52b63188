/*
 * A thin wrapper around an ArrayList of tracks. get returns null for indexes at or past the end,
 * and addAll returns this list so calls can be chained.
 */
package com.pribelio.videoreversepro.service.music;

import java.util.ArrayList;

public class TrackList {
    ArrayList<Track> tracks = new ArrayList<Track>();

    public void add(Track track) {
        tracks.add(track);
    }

    public int size() {
        return tracks.size();
    }

    public Track get(int index) {
        // A negative index still throws from ArrayList.
        return index < size() ? tracks.get(index) : null;
    }

    public TrackList addAll(TrackList ts) {
        tracks.addAll(ts.tracks);
        return this;
    }
}
