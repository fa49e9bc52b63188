package com.galrono.sunflower.playback;

/**
 * Hears a timeline's playback; AudioSegment only keeps a reference to one.
 */
public interface PlaybackListener {
}
