/*
 * A Genre whose id, name resource and name string come from the GenreMapper tables instead of
 * GenreTable.
 */
package com.pribelio.videoreversepro.service.music;

import android.content.Context;

public class DefaultGenre extends Genre {
    public DefaultGenre(int id) {
        super(id);
        this.id = id;
        // super(id) has already filled these fields from GenreTable, so an id must be valid for
        // both tables.
        this.nameResId = GenreMapper.NAME_RES_IDS[id];
        this.name = GenreMapper.NAME_STRINGS[id];
    }

    public DefaultGenre(DefaultGenre g) {
        super(g);
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName(Context context) {
        return context.getString(nameResId);
    }
}
