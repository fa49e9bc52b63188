/*
 * Supplies a still picture as the frame for a span of time. It loads the image file once, rotates
 * it by the configured angle and scales it to the output size set through Segment.setOutputSize().
 * The result is kept in cachedImage and returned for every time asked; a size change or release()
 * frees it, so the next getImage() rebuilds it. FIT stretches the picture over the whole output,
 * while CENTER_INSIDE keeps its aspect ratio inside black borders, using the rectangle from
 * computeTargetRect().
 */
package com.galrono.sunflower.editor;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.galrono.sunflower.AppLog;

import org.bytedeco.javacpp.opencv_core.CvRect;
import org.bytedeco.javacpp.opencv_core.IplImage;

import static org.bytedeco.javacpp.opencv_core.cvCreateImage;
import static org.bytedeco.javacpp.opencv_core.cvFlip;
import static org.bytedeco.javacpp.opencv_core.cvRect;
import static org.bytedeco.javacpp.opencv_core.cvReleaseImage;
import static org.bytedeco.javacpp.opencv_core.cvSetImageROI;
import static org.bytedeco.javacpp.opencv_core.cvSetZero;
import static org.bytedeco.javacpp.opencv_core.cvSize;
import static org.bytedeco.javacpp.opencv_core.cvTranspose;
import static org.bytedeco.javacpp.opencv_highgui.CV_LOAD_IMAGE_COLOR;
import static org.bytedeco.javacpp.opencv_highgui.cvLoadImage;
import static org.bytedeco.javacpp.opencv_imgproc.cvResize;

public class ImageSegment extends Segment {

  enum ScaleType {
    FIT, CENTER_INSIDE
  }
  private static final String TAG = ImageSegment.class.getSimpleName();

  private Bitmap bitmap;
  private String imagePath;
  private ScaleType scaleType = ScaleType.FIT;
  private int rotation = 0; // Supported value: 0, 90, 180, 270
  /**
   * Native OpenCV image owned by this segment and freed in release() through cvReleaseImage.
   */
  private IplImage cachedImage;

  public ImageSegment(long startAtTimeMillis, long endAtTimeMillis, String imagePath) {
    super(startAtTimeMillis, endAtTimeMillis);
    this.imagePath = imagePath;
  }

  public ImageSegment(long startAtTimeMillis, long endAtTimeMillis, String imagePath, ScaleType fit, int rotateCounterClockWise) {
    super(startAtTimeMillis, endAtTimeMillis);
    this.imagePath = imagePath;
    this.scaleType = fit;
    this.rotation = rotateCounterClockWise;
  }

  @Override
  protected void onSizeChanged(int newW, int newH) {
    // Simply release the stored image, then reloaded at the getImage() call
    release();
  }

  /**
   * The time argument is not used: the same cached image is returned for the whole segment.
   * Returns null when imagePath is null or empty.
   */
  @Override
  public IplImage getImage(long timeInMillis) {
    if (imagePath != null && !imagePath.isEmpty()) {
      if (cachedImage == null) {
        IplImage tmp = cvLoadImage(imagePath, CV_LOAD_IMAGE_COLOR);
        IplImage tmpTranspose;
        // A failed load is left unrotated and handled below
        switch (tmp == null ? 0 : rotation) {
          // Transposing and then flipping around the x axis (code 0) turns the picture 90 degrees
          // counterclockwise; width and height swap, so a 400x300 source becomes 300x400.
          case 90:
            tmpTranspose = cvCreateImage(cvSize(tmp.height(), tmp.width()), tmp.depth(), tmp.nChannels());
            cvTranspose(tmp, tmpTranspose);
            cvFlip(tmpTranspose, tmpTranspose, 0);
            // The original is freed because tmp is reassigned to the rotated copy.
            cvReleaseImage(tmp);
            tmp = tmpTranspose;
            break;
          case 180:
            // Flip code -1 flips both axes in place, a 180-degree turn with no change of size.
            cvFlip(tmp, tmp, -1);
            break;
          // Transposing and then flipping around the y axis (code 1) turns the picture 270 degrees
          // counterclockwise. Any rotation value other than 90, 180 or 270 matches no case and
          // leaves the image as loaded.
          case 270:
            tmpTranspose = cvCreateImage(cvSize(tmp.height(), tmp.width()), tmp.depth(), tmp.nChannels());
            cvTranspose(tmp, tmpTranspose);
            cvFlip(tmpTranspose, tmpTranspose, 1);
            cvReleaseImage(tmp);
            tmp = tmpTranspose;
            break;
        }

        if (tmp == null) {
          cachedImage = null;
        } else if (tmp.width() == this.getOutputWidth() && tmp.height() == this.getOutputHeight()) {
          // An image that already has the output size is cached as it is, with no copy.
          cachedImage = tmp;
        } else {
          // The target is zeroed first so every pixel outside the ROI is black.
          cachedImage = cvCreateImage(cvSize(this.getOutputWidth(), this.getOutputHeight()), tmp.depth(), tmp.nChannels());
          cvSetZero(cachedImage);

          AppLog.Logger.debug(TAG, String.format("resize from (%d, %d) to (%d, %d)", tmp.width(), tmp.height(), cachedImage.width(), cachedImage.height()));

          // The ROI limits cvResize to the target rectangle, so CENTER_INSIDE leaves black bars
          // around the image. The ROI is reset afterwards so the whole frame is returned.
          RectF targetRect = computeTargetRect(tmp.width(), tmp.height());
          CvRect roi = cvRect((int)targetRect.left, (int)targetRect.top, (int)(targetRect.right-targetRect.left), (int)(targetRect.bottom-targetRect.top));
          cvSetImageROI(cachedImage, roi);
          cvResize(tmp, cachedImage);
          cvSetImageROI(cachedImage, cvRect(0, 0, cachedImage.width(), cachedImage.height()));

          // The source is freed only in this branch, because in the branch above it became
          // cachedImage itself.
          cvReleaseImage(tmp);
        }

        assert(cachedImage.nChannels() == 3) : "ImageSegment only handle 3 chanel image as BGR" ;
      }
      return cachedImage;
    }
    return null;
  }

  @Override
  public void release() {
    if (bitmap != null) {
      bitmap = null;
    }
    if (cachedImage != null) {
      cvReleaseImage(cachedImage);
      cachedImage = null;
    }
  }

  /**
   * Returns the rectangle, in output pixels, that the resized picture is drawn into. Example for
   * CENTER_INSIDE with a 1280x720 output: a 1000x1000 source has ratio 1.0, which is below 1.78,
   * so it gets height 720, width 720 and x = (1280-720)/2 = 280, giving (280, 0, 1000, 720). A
   * source wider than the output ratio is fit to the width and centered vertically instead.
   */
  private RectF computeTargetRect(int sourceW, int sourceH) {
    RectF targetRect;
    if (scaleType == ScaleType.CENTER_INSIDE) {
      float srcAspecRatioWoH = (float)sourceW / sourceH;
      float dstAspecRatioWoH = (float)getOutputWidth() / getOutputHeight();
      if (srcAspecRatioWoH < dstAspecRatioWoH) {
        int targetH = getOutputHeight();
        // The width is truncated toward zero, so the rectangle can be up to one pixel narrower
        // than the exact ratio would give.
        int targetW = (int)(targetH*srcAspecRatioWoH);
        float x = (getOutputWidth()-targetW)/2f;
        targetRect = new RectF(x, 0, x+targetW, getOutputHeight());
      } else if (srcAspecRatioWoH > dstAspecRatioWoH) {
        int targetW = getOutputWidth();
        int targetH = (int)(targetW/srcAspecRatioWoH);
        float y = (getOutputHeight()-targetH)/2f;
        targetRect = new RectF(0, y, getOutputWidth(), y+targetH);
      } else {
        targetRect = new RectF(0, 0, getOutputWidth(), getOutputHeight());
      }
    } else {
      // FIT
      targetRect = new RectF(0, 0, getOutputWidth(), getOutputHeight());
    }
    return targetRect;
  }
}
