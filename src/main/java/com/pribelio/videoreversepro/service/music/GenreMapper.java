package com.pribelio.videoreversepro.service.music;

import com.pribelio.videoreverse.R;
import com.pribelio.videoreversepro.PGApp;

import java.util.ArrayList;
import java.util.List;

/**
 * The audio library's genres. Parallel arrays: index i is DefaultGenre i. Entry 0 is the featured
 * list, which has no genre handle; the others are searched by their library name.
 */
public class GenreMapper {
    public static final int[] NAME_RES_IDS = {
            R.string.gm_featured,
            R.string.gm_alternative_punk,
            R.string.gm_ambient,
            R.string.gm_cinematic,
            R.string.gm_classical,
            R.string.gm_country_folk,
            R.string.gm_dance_electronic,
            R.string.gm_hiphop_rap,
            R.string.gm_holiday,
            R.string.gm_jazz_blues,
            R.string.gm_pop,
            R.string.gm_rnb_soul,
            R.string.gm_reggae
    };

    public static final String[] NAME_STRINGS = {
            "",
            "Alternative & Punk",
            "Ambient",
            "Cinematic",
            "Classical",
            "Country & Folk",
            "Dance & Electronic",
            "Hip Hop & Rap",
            "Holiday",
            "Jazz & Blues",
            "Pop",
            "R&B & Soul",
            "Reggae"
    };

    public static List<DefaultGenre> getDefaultGenres() {
        List<DefaultGenre> genres = new ArrayList<>();
        for (int id = 0; id < NAME_STRINGS.length; id++) {
            genres.add(new DefaultGenre(id));
        }
        return genres;
    }

    /**
     * The default genre shown under this name, or the featured list when none is.
     */
    public static Genre getGenreByName(String displayName) {
        for (DefaultGenre genre : getDefaultGenres()) {
            if (genre.getName(PGApp.getAppContext()).equals(displayName)) {
                return genre;
            }
        }
        return new DefaultGenre(0);
    }

    /**
     * The library's handle of a default genre, or "" for the featured list and any other genre.
     */
    public static String getHandle(Genre genre) {
        return genre instanceof DefaultGenre ? ((DefaultGenre) genre).name : "";
    }
}
