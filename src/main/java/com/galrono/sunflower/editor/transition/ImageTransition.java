package com.galrono.sunflower.editor.transition;

import android.graphics.Bitmap;

import org.bytedeco.javacpp.opencv_core;

public abstract class ImageTransition {

    /**
     * Blends two images into the given output image according to the
     * transition's progress (0 to 1).
     */
    public abstract void produceTransitionImage(opencv_core.IplImage src1, opencv_core.IplImage src2,
                                                double percentage, opencv_core.IplImage res);

    /**
     * Same blend for Android bitmaps, drawn into res.
     */
    public abstract void produceTransitionImage(Bitmap bmp1, Bitmap bmp2, double percentage, Bitmap res);

    public abstract void releaseResource();

    /**
     * The ID is the simple class name, which is the same string getInstance resolves.
     */
    public String transitionID() {
        return this.getClass().getSimpleName();
    }

    /**
     * Creates the transition whose class has the given simple name in this package,
     * or returns null if it cannot be instantiated.
     */
    public static ImageTransition getInstance(String name) {
        ImageTransition transition = null;
        // For example, the name "FadingTransition" resolves to this package plus
        // ".FadingTransition".
        String classname = String.format("%s.%s", ImageTransition.class.getPackage().getName(), name);

        try {
            Class<?> classDefinition = Class.forName(classname);
            // The class needs an accessible no-argument constructor, and a class that is not an
            // ImageTransition throws ClassCastException here, which is not caught.
            transition = (ImageTransition) classDefinition.newInstance();

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return transition;
    }
}
