/*
 * Button whose typeface comes from a font index read from XML attributes and passed to
 * FontManager; when it is built from code without attributes, it uses the default typeface
 * instead.
 */
package com.pribelio.videoreversepro.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import com.pribelio.videoreversepro.res.FontStyleable;
import com.pribelio.videoreversepro.util.FontManager;

public class CustomButton extends Button {

	public CustomButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta = context.obtainStyledAttributes(attrs, FontStyleable.CustomFont);
		// Index 0 is the first attribute of FontStyleable.CustomFont; if the layout leaves it
		// unset, font is 0.
		int font = ta.getInt(0, 0);
		ta.recycle();

		applyFont(context, font);
	}

	public CustomButton(Context context, AttributeSet attrs, int defstyle) {
		super(context, attrs, defstyle);
		// The defstyle theme attribute supplies the font value when the layout itself does not set
		// it.
		TypedArray ta = context.obtainStyledAttributes(attrs, FontStyleable.CustomFont, defstyle, 0);
		int font = ta.getInt(0, 0);
		ta.recycle();

		applyFont(context, font);
	}

	public CustomButton(Context context) {
		super(context);
		setTypeface(FontManager.getDefaultTypeface(context));
	}

	private void applyFont(Context context, int font) {
		FontManager.applyFont(context, this, font);
	}
}
