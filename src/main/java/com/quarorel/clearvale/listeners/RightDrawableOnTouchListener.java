package com.quarorel.clearvale.listeners;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Reports a tap on the right compound drawable of a TextView, such as the clear icon of a search
 * field. Any other touch is left to the view itself.
 */
public abstract class RightDrawableOnTouchListener implements View.OnTouchListener {
	private final TextView view;

	public RightDrawableOnTouchListener(TextView view) {
		this.view = view;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Drawables are ordered left, top, right, bottom.
		Drawable drawable = view.getCompoundDrawables()[2];
		if (drawable != null && event.getAction() == MotionEvent.ACTION_UP) {
			int x = (int) event.getX();
			int y = (int) event.getY();
			// The total right padding is the strip that holds the drawable, its padding and the view's.
			if (x >= view.getWidth() - view.getTotalPaddingRight() && x <= view.getWidth()
					&& y >= 0 && y <= view.getHeight()) {
				return onDrawableTouch(event);
			}
		}
		return false;
	}

	/**
	 * Called on ACTION_UP inside the right drawable; the return value becomes onTouch's.
	 */
	public abstract boolean onDrawableTouch(final MotionEvent event);
}
