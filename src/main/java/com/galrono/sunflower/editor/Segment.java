/*
 * Base for anything that supplies an image over a span of time on an ImageTrack, holding the span
 * in milliseconds and the output size the image must match. setOutputSize() calls the subclass
 * hook onSizeChanged() only when the size actually changes, which lets a subclass drop an image
 * built for the old size.
 */
package com.galrono.sunflower.editor;

import com.galrono.sunflower.AppLog;

import org.bytedeco.javacpp.opencv_core.IplImage;

public abstract class Segment {

  /**
   * Taken from the runtime class, so log lines carry the subclass name.
   */
  private final String tag = getClass().getSimpleName();
  private long startMillis = 0;
  private long endMillis = 0;
  private int outputWidth = 0;
  private int outputHeight = 0;

  public Segment(long startAtTimeMillis, long endAtTimeMillis) {
    startMillis = startAtTimeMillis;
    endMillis = endAtTimeMillis;
  }

  public void setOutputSize(int width, int height) {
    if (outputWidth != width || outputHeight != height) {
      outputWidth = width;
      outputHeight = height;
      onSizeChanged(outputWidth, outputHeight);
    }
    AppLog.Logger.debug(tag, String.format("output size change to (%d, %d)", width, height));
  }

  /**
   * Called after the new size is stored, so getOutputWidth() and getOutputHeight() already return
   * it.
   */
  protected abstract void onSizeChanged(int width, int height);

  /**
   * Returns the width of the output surface.
   */
  protected int getOutputWidth() {
    return outputWidth;
  }

  /**
   * Returns the height of the output surface.
   */
  protected int getOutputHeight() {
    return outputHeight;
  }

  protected long getStartMillis() {
    return startMillis;
  }

  protected long getEndMillis() {
    return endMillis;
  }

  public abstract IplImage getImage(long timeInMillis);

  public abstract void release();
}
