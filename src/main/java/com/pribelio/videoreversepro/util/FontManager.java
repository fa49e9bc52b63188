/*
 * Loads each font from assets on first request and keeps the Typeface in an array slot indexed
 * like FONT_ASSETS, so later calls share one instance. CustomTextView and DialogUtils get their
 * fonts through here.
 */
package com.pribelio.videoreversepro.util;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * The app's fonts from assets/fonts, by the CustomFont value: 0 regular, 1 bold, 2 icons.
 */
public class FontManager {
    private static final String[] FONT_ASSETS = {"fonts/regular.ttf", "fonts/bold.ttf", "fonts/icons.ttf"};
    private static final Typeface[] typefaces = new Typeface[FONT_ASSETS.length];

    /**
     * An unknown value gives the regular font.
     */
    public static synchronized Typeface getTypeface(Context context, int font) {
        // Values outside the range, such as -1 or 3, map to index 0.
        int index = font >= 0 && font < FONT_ASSETS.length ? font : 0;
        // Because the method is synchronized, the null check and the fill form one step, so two
        // threads never load the same font twice.
        if (typefaces[index] == null) {
            typefaces[index] = Typeface.createFromAsset(context.getAssets(), FONT_ASSETS[index]);
        }
        return typefaces[index];
    }

    public static Typeface getDefaultTypeface(Context context) {
        return getTypeface(context, 0);
    }

    public static Typeface getIconTypeface(Context context) {
        return getTypeface(context, 2);
    }

    public static void applyFont(Context context, TextView view, int font) {
        view.setTypeface(getTypeface(context, font));
    }
}
