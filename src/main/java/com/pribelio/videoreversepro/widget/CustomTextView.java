/*
 * Reads the first entry of the CustomFont styleable from the view's XML attributes and sets the
 * matching FontManager typeface during construction.
 */
package com.pribelio.videoreversepro.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pribelio.videoreversepro.res.FontStyleable;
import com.pribelio.videoreversepro.util.FontManager;

/**
 * TextView whose typeface comes from the CustomFont attribute, 0 when unset.
 */
public class CustomTextView extends TextView {

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta = context.obtainStyledAttributes(attrs, FontStyleable.CustomFont);
		FontManager.applyFont(context, this, ta.getInt(0, 0));
		// The framework requires the TypedArray to be recycled once it has been read.
		ta.recycle();
	}
}
