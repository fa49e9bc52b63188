package com.pribelio.videoreversepro.res;

import com.pribelio.videoreverse.R;

/**
 * The CustomFont styleable: index 0 is the customFont attribute.
 */
public class FontStyleable {
    public static final int[] CustomFont = R.styleable.CustomFont;
}
