/*
 * Builds a timed segment that blends frames from two other segments through an ImageTransition
 * looked up by name. For a requested time, getImage takes a frame from each inner segment and
 * turns the time into a fraction of this segment's span. The transition then writes into one
 * output image, which is allocated on the first call and returned on every later call. release
 * frees the transition's resources and that output image.
 */
package com.galrono.sunflower.editor;

import com.galrono.sunflower.editor.transition.ImageTransition;

import org.bytedeco.javacpp.opencv_core;

public class TransitionSegment extends Segment {
    final String TAG = TransitionSegment.class.getSimpleName();

    Segment firstSegment;
    Segment secondSegment;
    long durationMillis;
    ImageTransition transition;
    opencv_core.IplImage outputImage;

    public TransitionSegment(long startAtTimeMillis, long endAtTimeMillis, Segment segment1,
                             Segment segment2, String transitionID) {
        super(startAtTimeMillis, endAtTimeMillis);
        firstSegment = segment1;
        secondSegment = segment2;

        transition = ImageTransition.getInstance(transitionID);

        durationMillis = endAtTimeMillis - startAtTimeMillis;
        outputImage = null;
    }

    private double computePercentage(long timeInMillis) {
        // The result is the fraction of the span that has elapsed. With start 1000 and end 3000,
        // time 2500 gives 1500 / 2000 = 0.75. Times outside the span give values below 0 or above
        // 1.
        long offsetInMillis = timeInMillis - getStartMillis();
        return ((double) offsetInMillis) / durationMillis;
    }

    @Override
    public opencv_core.IplImage getImage(long timeInMillis) {
        double percentage = computePercentage(timeInMillis);
        opencv_core.IplImage img1 = firstSegment.getImage(timeInMillis);
        opencv_core.IplImage img2 = secondSegment.getImage(timeInMillis);
        // the output image is created once and reused for every frame
        if (outputImage == null) {
            outputImage = opencv_core.cvCreateImage(img1.cvSize(), img1.depth(), img1.nChannels());
        }

        transition.produceTransitionImage(img1, img2, percentage, outputImage);
        return outputImage;
    }

    @Override
    public void release() {
        if (transition != null)
            transition.releaseResource();

        if (outputImage != null)
            opencv_core.cvReleaseImage(outputImage);
        // The field is set to null so that the next getImage call allocates a fresh output image.
        outputImage = null;
    }


    @Override
    protected void onSizeChanged(int w, int h) {
        //do nothing
    }
}
