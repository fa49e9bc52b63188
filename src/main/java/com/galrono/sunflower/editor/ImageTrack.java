/*
 * Chooses which Segment supplies the picture for a given time, walking forward through a main list
 * of segments and a parallel list of overlay segments, each kept in order of start time.
 * configure() must run before frames are requested: it pushes the output size into every segment,
 * resets the cursor and loads the two transition animations. getImageAt() asks findSegment() for
 * the current segment, and findSegment() only moves the cursor forward, so times are expected in
 * increasing order until rewind() or configure() resets it.
 */
package com.galrono.sunflower.editor;

import android.os.Handler;
import android.os.Looper;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.galrono.sunflower.AppLog;
import com.pribelio.videoreverse.R;
import com.pribelio.videoreversepro.PGApp;

import java.util.ArrayList;
import java.util.List;

import org.bytedeco.javacpp.opencv_core.IplImage;

public class ImageTrack {

  private static final String TAG = ImageTrack.class.getSimpleName();

  private List<Segment> segments = new ArrayList<>();
  private List<Segment> overlaySegments = new ArrayList<>();
  private int currentIndex = 0;
  private Handler handler;
  private Animation fadeInAnimation;
  private Animation fadeOutAnimation;
  /**
   * In PREVIEW, findSegment() never releases segments, so their cached images stay loaded.
   */
  private RenderSettings.RenderMode mode = RenderSettings.RenderMode.PREVIEW;

  public ImageTrack() {
    handler = new Handler(Looper.getMainLooper());
  }

  public void configure(int outputW, int outputH, RenderSettings.RenderMode renderMode) {
    mode = renderMode;
    for (Segment seg : segments) {
      seg.setOutputSize(outputW, outputH);
    }

    for (Segment seg : overlaySegments) {
      seg.setOutputSize(outputW, outputH);
    }

    currentIndex = 0;

    fadeInAnimation = AnimationUtils.loadAnimation(PGApp.getAppContext(), R.anim.slideshow_transition_in);
    fadeOutAnimation = AnimationUtils.loadAnimation(PGApp.getAppContext(), R.anim.slideshow_transition_out);
  }

  public void rewind() {
    currentIndex = 0;
  }

  public void release() {
    rewind();
    for (Segment seg : segments) {
      seg.release();
    }
    for (Segment seg : overlaySegments) {
      seg.release();
    }
  }

  public IplImage getImageAt(long timeInMillis) {
    Segment seg;
    IplImage img = null;
    if ((seg = findSegment(timeInMillis)) != null) {
      img = seg.getImage(timeInMillis);
    }
    return img;
  }

  /**
   * Rejects a segment whose start is not strictly after the previous one's and returns false; this
   * keeps the list ordered for findSegment(). End times are not checked.
   */
  public boolean addSegment(Segment segment) {
    if (!segments.isEmpty()) {
      Segment prevSegment = segments.get(segments.size()-1);
      if (segment.getStartMillis() <= prevSegment.getStartMillis()) {
        return false;
      }
    }
    segments.add(segment);
    return true;
  }

  public boolean addOverlaySegment(Segment segment) {
    if (!overlaySegments.isEmpty()) {
      Segment prevSegment = overlaySegments.get(overlaySegments.size()-1);
      if (segment.getStartMillis() <= prevSegment.getStartMillis()) {
        return false;
      }
    }
    overlaySegments.add(segment);
    return true;
  }

  /**
   * Moves the cursor on by at most one per call, when the time has reached the current segment's
   * end, and returns the next segment without checking its span. Example: with segments [0,1000)
   * and [1000,2000), time 999 gives index 0 and time 1000 moves the cursor to index 1.
   */
  private Segment findSegment(long timeInMillis) {
    Segment seg = null;
    if (currentIndex < segments.size()) {
      seg = segments.get(currentIndex);
      if (timeInMillis >= seg.getEndMillis()) {
        if (mode == RenderSettings.RenderMode.PRODUCTION) {
          if (currentIndex < segments.size()) {
            segments.get(currentIndex).release();
          }
          if (currentIndex < overlaySegments.size()) {
            overlaySegments.get(currentIndex).release();
          }
        }

        currentIndex++;
        // Past the last segment the result is null, and later calls also return null because the
        // index is no longer below size().
        seg = (currentIndex < segments.size()) ? segments.get(currentIndex) : null;
      }

      // Overlay segment
      if (!overlaySegments.isEmpty() && currentIndex < overlaySegments.size()) {
        Segment tsnSeg = overlaySegments.get(currentIndex);
        if (timeInMillis >= tsnSeg.getStartMillis() && timeInMillis < tsnSeg.getEndMillis()) {
          seg = tsnSeg;
        }
      }

      AppLog.Logger.debug(TAG, String.format("Image track: time: %d, Index %d: , class: %s", timeInMillis, currentIndex, seg != null ? seg.getClass().getSimpleName() : "null"));

    }
    return seg;
  }
}
