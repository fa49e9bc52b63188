/*
 * Holds a tag string and an enum that separates preview rendering from production rendering.
 */
package com.galrono.sunflower.editor;

/**
 * Rendering settings
 */
public class RenderSettings {
    final static String TAG = RenderSettings.class.getSimpleName();

    enum RenderMode {
        PREVIEW,
        PRODUCTION
    }
}
