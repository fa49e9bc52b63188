/*
 * Plays a list of AudioSegments back to back as one audio stream. startAll() opens every segment's
 * grabber and resets the cursor. nextFrame() is then called repeatedly; it pulls from the current
 * segment and moves on once that segment returns null.
 */
package com.galrono.sunflower.editor;

import java.util.ArrayList;
import java.util.List;

import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;

public class AudioTrack {

  private List<AudioSegment> segments = new ArrayList<>();
  private int currentIndex = 0;

  public AudioTrack() {}

  public void startAll() throws FrameGrabber.Exception{
    for (AudioSegment seg : segments) {
      seg.startGrabber();
    }
    currentIndex = 0;
  }

  public void stopAll() throws FrameGrabber.Exception {
    for (AudioSegment seg : segments) {
      seg.stopGrabber();
    }
    currentIndex = 0;
  }

  public void releaseAll() {
    for (AudioSegment seg : segments) {
      seg.release();
    }
  }

  public void addSegment(AudioSegment segment) {
    segments.add(segment);
  }

  public void clear() {
    segments.clear();
  }

  public int getChannelCount() {
    // Uses the channel count of the first segment
    return segments.isEmpty() ? 0 : segments.get(0).getChannelCount();
  }

  /**
   * Returns null when there are no segments or once the last segment is exhausted; within one call
   * it skips every earlier segment that returns null.
   */
  public TimedFrame nextFrame() throws FrameGrabber.Exception {
    TimedFrame audioFrame = null;
    if (currentIndex < segments.size()) {
      for (;;) {
        AudioSegment audioSeg = segments.get(currentIndex);
        audioFrame = audioSeg.seekAndGrab();
        // On the last segment the loop stops even on null, so currentIndex never goes past
        // size()-1.
        if (audioFrame != null || currentIndex >= segments.size()-1) {
          break;
        }
        currentIndex++;
      }
    }
    return audioFrame;
  }

  /**
   * A simple class to wrap an audio frame and its target time
   */
  public static class TimedFrame {
    Frame frame;
    long timestampMillis;

    public TimedFrame(Frame frame, long timestampMillis) {
      this.frame = frame;
      this.timestampMillis = timestampMillis;
    }
  }
}
