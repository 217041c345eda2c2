/*
 * Passes every change of scroll position to a single public listener field, after the base class
 * has handled it; with no listener set, scrolling goes on as usual.
 */
package com.belberex.chibi;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView that reports every scroll change to its listener.
 */
public class MyHorizontalScrollView extends HorizontalScrollView {

	public MyHorizontalScrollViewListener listener;

	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldX, int oldY) {
		super.onScrollChanged(x, y, oldX, oldY);
		if (listener != null)
			listener.onScroll(this, x, y);
	}
}
