/*
 * Holds a genre's index together with its string resource id and English label, both read from
 * GenreTable's parallel arrays.
 */
package com.pribelio.videoreversepro.service.music;

import android.content.Context;

public class Genre {
    protected int id;
    protected int nameResId;
    protected String name;

    public Genre(int id) {
        this.id = id;
        // Any id outside 0 to 16 throws ArrayIndexOutOfBoundsException here.
        this.nameResId = GenreTable.NAME_RES_IDS[id];
        this.name = GenreTable.NAME_STRINGS[id];
    }

    public Genre(Genre g) {
        this.id = g.id;
        this.nameResId = g.nameResId;
        this.name = g.name;
    }

    public int getId() {
        return id;
    }

    public String getName(Context context) {
        return context.getString(nameResId);
    }
}
