/*
 * Builds the request parameters for the audio library track search and parses the JSON reply into
 * a TrackList with Jackson's streaming parser. buildSearchParams filters by a genre handle, or
 * falls back to a featured keyword, and stamps each request with an increasing query id.
 * parseTracks walks the top-level object and reads title, artist, album and reference video id
 * from each entry in the tracks array. It keeps only entries that have a title. A JSON or IO error
 * ends parsing and returns the tracks collected so far.
 */
package com.pribelio.videoreversepro.service.audio;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.pribelio.videoreversepro.config.AppSettings;
import com.pribelio.videoreversepro.service.music.Genre;
import com.pribelio.videoreversepro.service.music.GenreMapper;
import com.pribelio.videoreversepro.service.music.Track;
import com.pribelio.videoreversepro.service.music.TrackList;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AudioLibraryApi {

    private static String FEATURED_KEYWORD = "_audiolibrary_featured";
    private static String[] GENRE_NAMES = {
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

    /**
     * Shared by all calls, and bumped once per buildSearchParams call to give each request its own
     * qid.
     */
    private static int queryCounter = 0;

    public static String getBaseUrl() {
        return AppSettings.getAudioLibraryHost() + "/audioswap_ajax";
    }

    public static void logMessage(String message) {
        // print adds no line break, so consecutive messages run together on standard output.
        System.out.print(message);
    }

    public static Map<String, String> buildSearchParams(String query, String mood, Genre genre, int page) {

        Map<String, String> params = new HashMap<>();

        String genreHandle = GenreMapper.getHandle(genre);

        params.put("action_get_tracks", "1");
        // A handle with no characters means no genre filter, so the request searches by the
        // featured keyword instead of g.
        if (genreHandle.length() > 0) {
            params.put("g", genreHandle);
        } else {
            params.put("kw", FEATURED_KEYWORD);
        }

        // durations
        int minSec = 10;
        int maxSec = 240;
        // Only tracks from 10 to 240 seconds long are requested. Every value goes in as a string.
        params.put("minl", "" + minSec);
        params.put("maxl", "" + maxSec);

        params.put("ads", "false");
        params.put("dl", "true");
        params.put("s", "music");

        int minRequestSize = 50;
        params.put("mr", "" + minRequestSize);

        params.put("p", "" + page);
        // Post-increment: the first request sends qid 0, the next 1, and so on.
        params.put("qid", "" + queryCounter++);
        params.put("sh", "true");

        return params;
    }

    public static TrackList parseTracks(String rawString) {
        TrackList list = new TrackList();

        JsonFactory jf = new JsonFactory();
        try {
            JsonParser jp = jf.createParser(rawString);
            JsonToken token;

            // Consumes the opening START_OBJECT token. The asString result is discarded.
            jp.nextToken().asString();

            // Walks the top-level fields until the closing END_OBJECT or the end of input.
            // getCurrentName gives the field name while positioned on a field or its value.
            while ((token = jp.nextToken()) != null && token != JsonToken.END_OBJECT) {

                token.asString();
                String objectName = jp.getCurrentName();

                if ("qid".equals(objectName)) {
                    // The qid value is read past and not kept.
                    jp.nextToken().asString();

                } else if ("tracks".equals(objectName)) {

                    // Each pass handles one array element, starting at its START_OBJECT, until the
                    // tracks array closes.
                    while ((token = jp.nextToken()) != null && token != JsonToken.END_ARRAY) {

                        // Fields missing from an entry stay empty. artwork_url is never filled
                        // here, so every Track gets an empty artwork URL.
                        String track_name = "";
                        String artist_name = "";
                        String album_name = "";
                        String preview_url = "";
                        String artwork_url = "";

                        token.asString();
                        // A track ends at its END_OBJECT. END_ARRAY is also accepted, so an array
                        // that closes here stops the loop too.
                        while ((token = jp.nextToken()) != null && token != JsonToken.END_OBJECT && token != JsonToken.END_ARRAY) {
                            objectName = jp.getCurrentName();
                            token.asString();
                            if ("title".equals(objectName)) {
                                jp.nextToken();
                                track_name = jp.getValueAsString();
                            } else if ("artist".equals(objectName)) {
                                jp.nextToken();
                                artist_name = jp.getValueAsString();
                            } else if ("album".equals(objectName)) {
                                jp.nextToken();
                                album_name = jp.getValueAsString();
                                // An album given as the literal "None", in any case, is stored as
                                // no album.
                                if (album_name.equalsIgnoreCase("None")) {
                                    album_name = "";
                                }
                            } else if ("reference_vid".equals(objectName)) {
                                jp.nextToken();
                                String vid = jp.getValueAsString();
                                // The preview URL is the library host plus a download path with
                                // the reference video id as the vid query value.
                                preview_url = AppSettings.getAudioLibraryHost() + "/audiolibrary_download?vid=" + vid;
                            } else if ("instruments".equals(objectName)) {
                                // skip the instruments array
                                while (jp.nextToken() != JsonToken.END_ARRAY) {

                                }
                            }
                        }

                        // Entries without a title are dropped, whatever other fields they had.
                        if (track_name.length() > 0) {
                            list.add(new Track(track_name, preview_url, artist_name, album_name, artwork_url, "https://www.youtube.com/audiolibrary"));
                        }
                    }

                }

            }
        } catch (JsonParseException ex) {
            // Errors are only logged. The caller gets a possibly partial list and no failure
            // signal.
            logMessage(ex.getMessage());
        } catch (IOException ex) {
            logMessage(ex.getMessage());
        }

        return list;
    }
}
