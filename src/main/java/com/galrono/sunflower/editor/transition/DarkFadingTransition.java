/*
 * Fades the first image down to black over the first half of the transition, then fades the second
 * image up from black over the second half. It has one path for OpenCV images and one for Android
 * bitmaps. The OpenCV path keeps a black image sized from the first source. That image is created
 * on first use and reused until releaseResource frees it. Each call logs how long composition
 * took.
 */
package com.galrono.sunflower.editor.transition;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;

import com.galrono.sunflower.AppLog;

import org.bytedeco.javacpp.opencv_core;

public class DarkFadingTransition extends ImageTransition {
    final String TAG = DarkFadingTransition.class.getSimpleName();
    /**
     * This image is created lazily with the first source's size, depth and channel count, and it
     * is blended against later inputs of that same shape.
     */
    private opencv_core.IplImage blackImage = null;

    @Override
    public void produceTransitionImage(opencv_core.IplImage src1, opencv_core.IplImage src2, double percentage,
                                       opencv_core.IplImage res) {
        if (blackImage == null) {
            blackImage = opencv_core.cvCreateImage(opencv_core.cvSize(src1.width(), src1.height()), src1.depth(),
                    src1.nChannels());
            opencv_core.cvSet(blackImage, opencv_core.CV_RGB(0.0, 0.0, 0.0));
        }
        long t0 = System.currentTimeMillis();
        if (percentage < 0.5) {
            // Weight on src1 runs from 1 at 0 to 0 at 0.5, so the sum moves from src1 to black.
            opencv_core.cvAddWeighted(src1, 1 - (percentage / 0.5), blackImage, (percentage / 0.5), 0.0, res);
        } else {
            // In the second half, at 0.75 both weights are 0.5, so res is half black and half
            // src2. At 1 it is src2 alone.
            opencv_core.cvAddWeighted(blackImage, 1 - ((percentage - 0.5) / 0.5), src2, ((percentage - 0.5) / 0.5),
                    0.0, res);
        }
        AppLog.Logger.log(TAG, "opencv transition composition time:" + (System.currentTimeMillis() - t0));
    }

    @Override
    public void produceTransitionImage(Bitmap bmp1, Bitmap bmp2, double percentage, Bitmap res) {
        long t0 = System.currentTimeMillis();
        Canvas canvas = new Canvas(res);

        Paint paint = new Paint();

        if (percentage < 0.5) {
            canvas.drawBitmap(bmp1, 0, 0, null);
            // Black over bmp1, from alpha 0 at 0 to 255 at 0.5.
            canvas.drawColor(Color.argb((int) ((percentage / 0.5) * 255), 0, 0, 0), PorterDuff.Mode.SRC_OVER);
        } else {
            // The second half first fills the canvas with opaque black, so that bmp2 drawn with
            // partial alpha appears to rise out of black.
            canvas.drawARGB(255, 0, 0, 0);
            // At 0.75 the alpha is 127, and it reaches 255 at 1.
            paint.setAlpha((int) (((percentage - 0.5) / 0.5) * 255));
            canvas.drawBitmap(bmp2, 0, 0, paint);
        }
        AppLog.Logger.log(TAG, "android transition composition time by bmp:" + (System.currentTimeMillis() - t0));
    }

    @Override
    public void releaseResource() {
        if (blackImage != null) {
            opencv_core.cvReleaseImage(blackImage);
        }
        // The field is set to null so that the next OpenCV call recreates the black image at the
        // current source size.
        blackImage = null;
    }
}
