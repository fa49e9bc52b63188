/*
 * Three parallel tables indexed by genre id: string resource ids, English labels and prebuilt
 * Genre objects.
 */
package com.pribelio.videoreversepro.service.music;

import com.pribelio.videoreverse.R;

public class GenreTable {
    /**
     * Index i here must match index i of NAME_STRINGS, because Genre reads both arrays with the
     * same id. Adding a genre means adding to both arrays at the same position.
     */
    public static final int[] NAME_RES_IDS;
    static {
        NAME_RES_IDS = (new int[] {
            R.string.g_all,
                    R.string.g_blues,
                    R.string.g_classical,
                    R.string.g_country,
                    R.string.g_electronic,
                    R.string.g_experimental,
                    R.string.g_folk,
                    R.string.g_hiphop,
                    R.string.g_instrumental,
                    R.string.g_international,
                    R.string.g_jazz,
                    R.string.g_oldtime,
                    R.string.g_pop,
                    R.string.g_rock,
                    R.string.g_soul_rnb,
                    R.string.g_spoken,
                    R.string.g_holiday
        });
    }

    public static final String[] NAME_STRINGS;
    static {
        NAME_STRINGS = (new String[] {
            "Features",
                    "Blues",
                    "Classical",
                    "Country",
                    "Electronic",
                    "Experimental",
                    "Folk",
                    "Hip-Hop",
                    "Instrumental",
                    "International",
                    "Jazz",
                    "Old-Time",
                    "Pop",
                    "Rock",
                    "Soul-RnB",
                    "Spoken",
                    "Holiday"
        });
    }

    public static final Genre[] ALL_GENRES;
    static {
        // This block must stay below the two arrays. Each new Genre reads NAME_RES_IDS and
        // NAME_STRINGS while this class is still initialising, and those fields would still be
        // null if this ran first.
        ALL_GENRES = new Genre[] {
            new Genre(0),
                    new Genre(1),
                    new Genre(2),
                    new Genre(3),
                    new Genre(4),
                    new Genre(5),
                    new Genre(6),
                    new Genre(7),
                    new Genre(8),
                    new Genre(9),
                    new Genre(10),
                    new Genre(11),
                    new Genre(12),
                    new Genre(13),
                    new Genre(14),
                    new Genre(15),
                    new Genre(16)
        };
    }
}
