/*
 * Turns one press-and-release into a left, right, up or down callback on a SwipeListener,
 * comparing the movement with the device touch slop and checking horizontal before vertical.
 */
package com.zenrodor;

import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;

public class SwipeDetector implements OnTouchListener {

	public interface SwipeListener {

		void onLeftSwipe(View view);

		void onRightSwipe(View view);

		void onUpSwipe(View view);

		void onDownSwipe(View view);
	}

	private ViewConfiguration viewConfiguration;
	private SwipeListener swipeListener;
	private int touchSlop;
	private float downX;
	private float downY;
	private float upX;
	private float upY;

	public SwipeDetector(SwipeListener swipeListener) {
		this.swipeListener = swipeListener;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// The slop is read lazily from the first touched view, since the constructor gets no
		// Context.
		if (viewConfiguration == null) {
			viewConfiguration = ViewConfiguration.get(view.getContext());
			touchSlop = viewConfiguration.getScaledTouchSlop();
		}

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				downX = event.getX();
				downY = event.getY();
				break;

			}
			case MotionEvent.ACTION_UP: {
				upX = event.getX();
				upY = event.getY();

				// Press minus release: pressing at x=100 and releasing at x=160 gives -60, a right
				// swipe when the slop is under 60.
				float deltaX = downX - upX;
				float deltaY = downY - upY;

				// A fired callback breaks out to return true, so the vertical check runs only when
				// no horizontal callback fired.
				if (Math.abs(deltaX) > touchSlop) {
					if (deltaX < 0) {
						if (swipeListener != null) {
							swipeListener.onRightSwipe(view);
							break;
						}
					}
					if (deltaX > 0) {
						if (swipeListener != null) {
							swipeListener.onLeftSwipe(view);
							break;
						}
					}
				}
				if (Math.abs(deltaY) > touchSlop) {
					if (deltaY < 0) {
						if (swipeListener != null) {
							swipeListener.onDownSwipe(view);
							break;
						}
					}
					if (deltaY > 0) {
						if (swipeListener != null) {
							swipeListener.onUpSwipe(view);
							break;
						}
					}
				}
				// No swipe or no listener leaves the release unconsumed; ACTION_DOWN returns true
				// so the rest of the gesture arrives.
				return false;
			}
			default:
				return false;
		}
		return true;
	}
}
