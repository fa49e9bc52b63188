/*
 * RadioButton that turns a font index from XML straight into a typeface with
 * FontManager.getTypeface, or uses the default typeface when it is built from code.
 */
package com.pribelio.videoreversepro.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.pribelio.videoreversepro.res.FontStyleable;
import com.pribelio.videoreversepro.util.FontManager;

public class CustomRadioButton extends RadioButton {

	public CustomRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta = context.obtainStyledAttributes(attrs, FontStyleable.CustomFont);
		// An unset attribute gives index 0, the same fallback the button and text field use.
		int font = ta.getInt(0, 0);
		ta.recycle();
		setTypeface(FontManager.getTypeface(context, font));
	}

	public CustomRadioButton(Context context, AttributeSet attrs, int defstyle) {
		super(context, attrs, defstyle);
		// The defstyle theme attribute supplies the font when the layout omits it.
		TypedArray ta = context.obtainStyledAttributes(attrs, FontStyleable.CustomFont, defstyle, 0);
		int font = ta.getInt(0, 0);
		ta.recycle();
		// Unlike the other widgets, this one sets the typeface itself instead of handing the view
		// to FontManager.applyFont.
		setTypeface(FontManager.getTypeface(context, font));
	}

	public CustomRadioButton(Context context) {
		super(context);
		setTypeface(FontManager.getDefaultTypeface(context));
	}

}
