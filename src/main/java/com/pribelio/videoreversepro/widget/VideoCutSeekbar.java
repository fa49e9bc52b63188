/*
 * Keeps the handle positions and the playhead in the same units as maxValue and maps them to
 * pixels linearly across the view's width. The owner sets the maximum, the handles, the minimum
 * gap and the playhead, and receives the user's drags through SeekBarUserChangeListener.
 */
package com.pribelio.videoreversepro.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar over 0..max with two handles that bound the chosen range. The user drags the handle
 * nearest the touch; the handles stay at least minDiff apart and inside the bar. Each move is
 * reported, and the release again with up true. While the slice is blocked (playing) the handles
 * do not move. A playhead line marks the playing position.
 */
public class VideoCutSeekbar extends View {

	public interface SeekBarUserChangeListener {
		void onUserChanged(int startMillis, int endMillis, boolean up);
	}

	private int maxValue = 0;
	private int leftProgress = 0;
	private int rightProgress = 0;
	private int minDiff = 0;
	/**
	 * -1 means there is no playhead. onDraw draws the line only for values of 0 or more.
	 */
	private int playhead = -1;
	private boolean sliceBlocked = false;
	/** 0 none, 1 left, 2 right: the handle being dragged. */
	private int dragging = 0;
	private SeekBarUserChangeListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public VideoCutSeekbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSeekBarUserChangeListener(SeekBarUserChangeListener listener) {
		this.listener = listener;
	}

	public void setMaxValue(int max) {
		maxValue = max;
		invalidate();
	}

	public void setLeftProgress(int value) {
		// Clamped to 0..maxValue, so setMaxValue must come first: while the maximum is still the
		// default 0, any value becomes 0.
		leftProgress = Math.max(0, Math.min(value, maxValue));
		invalidate();
	}

	public void setRightProgress(int value) {
		rightProgress = Math.max(0, Math.min(value, maxValue));
		invalidate();
	}

	/**
	 * Does not move the current handles; it only limits later drags.
	 */
	public void setProgressMinDiff(int diff) {
		minDiff = diff;
	}

	public int getLeftProgress() {
		return leftProgress;
	}

	public int getRightProgress() {
		return rightProgress;
	}

	public void setSliceBlocked(boolean blocked) {
		sliceBlocked = blocked;
	}

	public void updatePlayhead(int position) {
		playhead = position;
		invalidate();
	}

	public void clearPlayhead() {
		playhead = -1;
		invalidate();
	}

	private float toX(int value) {
		// Linear mapping: value 2500 with a max of 10000 on a 400-pixel view gives x 100. A max of
		// 0 gives 0 instead of dividing by zero.
		return maxValue == 0 ? 0 : (float) value * getWidth() / maxValue;
	}

	private int toValue(float x) {
		// The rounded inverse of toX: x 100 on 400 pixels with a max of 10000 gives 2500. A touch
		// outside the view gives a value below 0 or above max, which moveHandle clamps.
		return getWidth() == 0 ? 0 : Math.round(x * maxValue / getWidth());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false declines the gesture, so no later MOVE or UP of that gesture arrives
		// here.
		if (sliceBlocked || maxValue == 0) {
			return false;
		}
		int value = toValue(event.getX());
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Ties go to the left handle, so a touch where both handles meet moves the left
				// one.
				dragging = Math.abs(value - leftProgress) <= Math.abs(value - rightProgress) ? 1 : 2;
				moveHandle(value, false);
				return true;
			case MotionEvent.ACTION_MOVE:
				moveHandle(value, false);
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				moveHandle(value, true);
				dragging = 0;
				return true;
			default:
				return false;
		}
	}

	private void moveHandle(int value, boolean up) {
		if (dragging == 1) {
			// The left handle stays at least minDiff below the right one: with right at 8000 and
			// minDiff at 1000, it stops at 7000.
			leftProgress = Math.max(0, Math.min(value, rightProgress - minDiff));
		} else if (dragging == 2) {
			rightProgress = Math.min(maxValue, Math.max(value, leftProgress + minDiff));
		}
		invalidate();
		if (listener != null) {
			listener.onUserChanged(leftProgress, rightProgress, up);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float h = getHeight();
		paint.setColor(Color.DKGRAY);
		canvas.drawRect(0, h / 3, getWidth(), h * 2 / 3, paint);
		float left = toX(leftProgress);
		float right = toX(rightProgress);
		paint.setColor(Color.rgb(0xFF, 0xB3, 0x00));
		canvas.drawRect(left, h / 3, right, h * 2 / 3, paint);
		paint.setColor(Color.WHITE);
		canvas.drawRect(left - 6, 0, left + 6, h, paint);
		canvas.drawRect(right - 6, 0, right + 6, h, paint);
		if (playhead >= 0) {
			paint.setColor(Color.RED);
			float x = toX(playhead);
			canvas.drawRect(x - 2, 0, x + 2, h, paint);
		}
	}
}
