/*
 * Tests of the audio library client: the query built from a genre and page, how a search response
 * is parsed into tracks, and how a refused or unreachable download is reported through a
 * TaskCallback. Only the download test needs a server. It uses a local AudioLibraryServer, then a
 * port with nothing on it.
 */
package com.pribelio.videoreversepro.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pribelio.videoreverse.R;
import com.pribelio.videoreversepro.TestUtil;
import com.pribelio.videoreversepro.config.AppSettings;
import com.pribelio.videoreversepro.service.audio.AudioLibraryApi;
import com.pribelio.videoreversepro.service.music.GenreMapper;
import com.pribelio.videoreversepro.service.music.MusicService;
import com.pribelio.videoreversepro.service.music.Track;
import com.pribelio.videoreversepro.service.music.TrackList;

import audiolibrary.AudioLibraryServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AudioLibraryTest {

    @Test
    public void searchAsksForTheGenreHandleOrTheFeaturedListAndPage() {
        // The featured genre has no handle, so it is requested by the featured keyword and never
        // with a g parameter.
        Map<String, String> featured = AudioLibraryApi.buildSearchParams("", "", GenreMapper.getGenreByName("Featured"), 0);
        assertEquals("_audiolibrary_featured", featured.get("kw"));
        assertFalse(featured.containsKey("g"));

        Map<String, String> ambient = AudioLibraryApi.buildSearchParams("", "", GenreMapper.getGenreByName("Ambient"), 2);
        assertEquals("Ambient", ambient.get("g"));
        assertFalse(ambient.containsKey("kw"));
        assertEquals("2", ambient.get("p"));
        // Each query built takes the next qid, one above the previous call's.
        assertEquals(Integer.parseInt(featured.get("qid")) + 1, Integer.parseInt(ambient.get("qid")));
        // Thirteen genres, one for each entry of GenreMapper's parallel arrays.
        assertEquals(13, GenreMapper.getDefaultGenres().size());
        assertEquals("R&B & Soul", GenreMapper.getHandle(GenreMapper.getGenreByName("R&B & Soul")));
    }

    @Test
    public void parsingDropsUntitledTracksEmptiesAlbumNoneAndKeepsWhatCameBeforeAnError() {
        // The host must be set first, because each parsed track's playable source is built from it
        // and the track's reference_vid.
        AppSettings.setAudioLibraryHost(RuntimeEnvironment.getApplication(), "http://127.0.0.1:9");
        TrackList tracks = AudioLibraryApi.parseTracks("{\"qid\":\"1\",\"tracks\":["
                + "{\"title\":\"One\",\"artist\":\"A\",\"album\":\"NONE\",\"reference_vid\":\"v1\",\"instruments\":[\"Piano\"]},"
                + "{\"title\":\"\",\"artist\":\"B\",\"album\":\"X\",\"reference_vid\":\"v2\"},"
                + "{\"title\":\"Three\",\"artist\":\"C\",\"album\":\"Z\",\"reference_vid\":\"v3\"},"
                + "{\"title\":\"Four\",\"artist\": oops");
        // Two of four tracks remain: the untitled one is dropped, and the malformed fourth ends
        // parsing without losing the two before it.
        assertEquals(2, tracks.size());
        // An album of NONE is emptied, while Z is kept.
        assertEquals("", tracks.get(0).getAlbum());
        assertEquals("http://127.0.0.1:9/audiolibrary_download?vid=v1", tracks.get(0).getPlayableSource());
        assertEquals("Three", tracks.get(1).getTitle());
        assertEquals("Z", tracks.get(1).getAlbum());
    }

    @Test
    public void downloadThatTheServerRefusesFailsWithItsMessage() throws Exception {
        AudioLibraryServer server = new AudioLibraryServer(0);
        String host = server.start();
        try {
            // The server refuses vid=none, so the download must answer false and leave the track
            // not downloaded.
            Track missing = new Track("Missing", host + "/audiolibrary_download?vid=none", "A", "", "", "");
            assertFalse(download(missing));
            assertFalse(missing.isDownloaded());
        } finally {
            server.stop();
        }
        // With no server at all, no response comes and there are no headers.
        assertFalse(download(new Track("Nowhere", "http://127.0.0.1:1/audiolibrary_download?vid=none", "A", "", "", "")));
    }

    /**
     * Starts the download with a recording callback and runs the main looper until it answers. It
     * then requires a specific error message rather than the generic failure string.
     */
    private static boolean download(Track track) {
        TestUtil.Outcome<Boolean> outcome = new TestUtil.Outcome<>();
        MusicService.downloadMusic(track, outcome);
        boolean downloaded = outcome.await();
        assertNotNull(outcome.getErrorMessage());
        assertNotEquals(RuntimeEnvironment.getApplication().getString(R.string.music_downloading_failure), outcome.getErrorMessage());
        return downloaded;
    }
}
