/*
 * Describes one music track, either a local file from the media store or a remote entry with
 * preview and download URLs. Its local path is computed lazily from the title under the music
 * directory. isDownloaded and getPlayableSource check whether that file exists to choose between
 * the file and the remote URL. generateArtwork extracts a local file's embedded picture into a
 * cached JPEG and points the track's artwork at it.
 */
package com.pribelio.videoreversepro.service.music;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.pribelio.videoreverse.R;
import com.pribelio.videoreversepro.config.AppSettings;
import com.galrono.sunflower.AppLog.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Track {

    private static final String TAG = Track.class.getSimpleName();

    private String title;
    private String album;
    private String artist;

    private String previewUrl;
    private String downloadUrl;
    /**
     * Set from previewUrl for local tracks; otherwise computed on the first call to getLocalPath.
     */
    private String localPath;

    private String artworkUrl;
    /**
     * Set only by getArtworkPath for local tracks that have no artwork yet.
     */
    private String artworkPath;

    private boolean isLocal;

    public Track(String title, String previewUrl, String artist, String album, String artworkUrl, String downloadUrl) {
        this(title, previewUrl, artist, album, artworkUrl, downloadUrl, false);
    }

    public Track(String title, String previewUrl, String artist, String album, String artworkUrl, String downloadUrl, boolean isLocal) {
        this.title = title;
        this.previewUrl = previewUrl;
        this.album = album;
        this.artist = artist;
        this.artworkUrl = artworkUrl;
        this.isLocal = isLocal;
        this.downloadUrl = downloadUrl;
        // For a local track previewUrl holds the file path, so that path is also the local path.
        if (this.isLocal)
        {
            this.localPath = previewUrl;
        }
    }

    public String getArtwork() {
        if(artworkUrl == null || artworkUrl.length() == 0) {
            // With no artwork URL, the returned fallback depends on whether the track is local.
            return isLocal
                    ? "drawable://2130837590"
                    : "drawable://2130837620";
        } else {
            return artworkUrl;
        }
    }

    public boolean hasNoArtwork() {
        return artworkUrl == null || artworkUrl.length() == 0;
    }

    public int getArtworkResId() {
        // Returns 0 when an artwork URL is set, meaning no fallback drawable is needed.
        return (artworkUrl == null || artworkUrl.length() == 0)
                ? (isLocal ? R.drawable.ic_music : R.drawable.youtube_icon_to_replaced)
                : 0;
    }

    public String getTitle() {
        return title;
    }

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }

    public String getLocalPath() {
        if(localPath == null || localPath.length() == 0) {
            // For example, title "AC/DC Live" gives musicDir + "AC_DC Live.mp3". A null title
            // gives "null.mp3", because string concatenation writes null as "null".
            localPath = AppSettings.musicDir + toFileName(title) + ".mp3";
        }

        return localPath;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public boolean isDownloaded() {
        File music = new File(getLocalPath());
        // The file must exist as a regular file, so a directory at that path does not count.
        return music.isFile() && music.exists();
    }

    public String getPlayableSource() {
        // Once the file exists at the local path, playback and download use it instead of the
        // remote URL.
        return isDownloaded() ? getLocalPath() : previewUrl;
    }

    public void setArtwork(String artwork) {
        artworkUrl = artwork;
    }

    protected String getArtworkPath() {
        // Computes a path only for local tracks that have no artwork. In every other case the
        // method returns the value cached by an earlier call.
        if (isLocal && (artworkUrl == null || artworkUrl.length() == 0))
        {
            artworkPath = AppSettings.getDefaultMusicDir() + toFileName(getTitle()) + ".jpg";
        }
        return this.artworkPath;
    }

    private static String toFileName(String name) {
        if (name == null) {
            return null;
        }
        return name.replace('/', '_').replace('\\', '_');
    }

    /**
     * Reuses an existing JPEG at the artwork path. Otherwise it reads the embedded picture from
     * the local file and writes it there as a quality-100 JPEG. It returns false when the file
     * cannot be opened, has no picture, cannot be decoded, or cannot be written. The track's
     * artwork is set only when a file is reused or written.
     */
    public static boolean generateArtwork(Track track) {
        boolean result = true;
        String artworkPath = track.getArtworkPath();
        File artwork = new File(artworkPath);
        if (artwork.isFile() && artwork.exists())
        {
            track.setArtwork(artworkPath);
        }
        else
        {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try
            {
                retriever.setDataSource(track.getLocalPath());
            }
            catch (Exception e)
            {
                Logger.debug(TAG, "Gen artwork failure : " + e);
                return false;
            }

            byte[] pictureBytes = retriever.getEmbeddedPicture();
            try
            {
                // A failed release is only logged; the picture bytes have already been read.
                retriever.release();
            }
            catch (IOException e)
            {
                Logger.debug(TAG, "Gen artwork failure : " + e);
            }

            if (pictureBytes != null)
            {
                Bitmap artBitmap = BitmapFactory.decodeByteArray(pictureBytes, 0, pictureBytes.length);
                if (artBitmap == null)
                    return false;
                FileOutputStream fOutputStream = null;
                try
                {
                    fOutputStream = new FileOutputStream(new File(artworkPath));
                    artBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOutputStream);
                    fOutputStream.flush();
                    fOutputStream.close();
                    track.setArtwork(artworkPath);
                }
                catch (IOException e)
                {
                    Logger.debug(TAG, "Gen artwork failure : " + e);
                    result = false;
                }
            }
            else
            {
                result = false;
            }
        }
        return result;
    }

} // end of Track
