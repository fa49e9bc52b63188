/*
 * Cross-fades two images linearly for both OpenCV images and Android bitmaps. The second image
 * gets a weight or alpha equal to the progress fraction, and the first image gets the rest. Each
 * blend logs its time. No native state is held, so releaseResource has nothing to free.
 */
package com.galrono.sunflower.editor.transition;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.galrono.sunflower.AppLog;

import org.bytedeco.javacpp.opencv_core;

public class FadingTransition extends ImageTransition {
    final String TAG = FadingTransition.class.getSimpleName();

    @Override
    public void produceTransitionImage(opencv_core.IplImage src1, opencv_core.IplImage src2, double percentage,
                                       opencv_core.IplImage res) {
        // At 0.25 the result is 0.75 of src1 plus 0.25 of src2, with no offset added.
        double firstWeight = 1 - percentage;
        double secondWeight = percentage;

        long t0 = System.currentTimeMillis();
        opencv_core.cvAddWeighted(src1, firstWeight, src2, secondWeight, 0.0, res);
        AppLog.Logger.log(TAG, "transition composition time:" + (System.currentTimeMillis() - t0));
    }

    @Override
    public void produceTransitionImage(Bitmap bmp1, Bitmap bmp2, double percentage, Bitmap res) {
        long t0 = System.currentTimeMillis();
        Canvas canvas = new Canvas(res);
        canvas.drawBitmap(bmp1, 0, 0, null);

        Paint paint = new Paint();
        // bmp2 is drawn over the opaque bmp1 with alpha equal to 255 times the progress,
        // truncated, so 0.5 gives 127.
        paint.setAlpha((int) (255 * percentage));
        canvas.drawBitmap(bmp2, 0, 0, paint);
        AppLog.Logger.log(TAG, "transition composition time by bmp:" + (System.currentTimeMillis() - t0));
    }


    @Override
    public void releaseResource() {
        // do nothing
    }
}
