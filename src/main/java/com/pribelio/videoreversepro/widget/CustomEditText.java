/*
 * EditText that applies a font index from XML through FontManager, with the two-argument
 * constructor delegating to the three-argument one.
 */
package com.pribelio.videoreversepro.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;

import com.pribelio.videoreversepro.res.FontStyleable;
import com.pribelio.videoreversepro.util.FontManager;

public class CustomEditText extends EditText {

	public CustomEditText(Context context, AttributeSet attrs) {
		// Passing android.R.attr.editTextStyle keeps the platform EditText styling that the plain
		// two-argument super constructor would otherwise apply.
		this(context, attrs, android.R.attr.editTextStyle);
	}

	public CustomEditText(Context context, AttributeSet attrs, int defstyle) {
		super(context, attrs, defstyle);
		TypedArray ta = context.obtainStyledAttributes(attrs, FontStyleable.CustomFont, defstyle, 0);
		int font = ta.getInt(0, 0);
		ta.recycle();
		applyFont(context, font);
	}

	/**
	 * Protected, so subclasses can change how the font index is applied.
	 */
	protected void applyFont(Context context, int font) {
		FontManager.applyFont(context, this, font);
	}
}
