/*
 * TextView that reads the same font attribute as the other custom widgets but falls back to index
 * 2 rather than 0; when it is built from code, it uses FontManager's icon typeface.
 */
package com.pribelio.videoreversepro.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pribelio.videoreversepro.res.FontStyleable;
import com.pribelio.videoreversepro.util.FontManager;

public class IconicTextView extends TextView {

	public IconicTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta = context.obtainStyledAttributes(attrs, FontStyleable.CustomFont);
		// Default 2 differs from the 0 used by the button and text fields, so an unset attribute
		// picks a different font here.
		int font = ta.getInt(0, 2);
		applyFont(context, font);
	}

	public IconicTextView(Context context, AttributeSet attrs, int defstyle) {
		super(context, attrs, defstyle);
		TypedArray ta = context.obtainStyledAttributes(attrs, FontStyleable.CustomFont, defstyle, 0);
		// The defstyle theme attribute is consulted before the fallback of 2 applies.
		int font = ta.getInt(0, 2);
		applyFont(context, font);
	}

	public IconicTextView(Context context) {
		super(context);
		setTypeface(FontManager.getIconTypeface(context));
	}

	protected void applyFont(Context context, int font) {
		FontManager.applyFont(context, this, font);
	}
}
