/*
 * Callback that receives the scrolling view and its new scroll offsets.
 */
package com.belberex.chibi;

import android.widget.HorizontalScrollView;

public interface MyHorizontalScrollViewListener {
	void onScroll(HorizontalScrollView scrollView, int scrollX, int scrollY);
}
