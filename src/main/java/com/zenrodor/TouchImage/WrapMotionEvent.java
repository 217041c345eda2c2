/*
 * Forwards each getter unchanged to the wrapped MotionEvent; the pointer-index overloads need an
 * index below getPointerCount. The constructor is protected, so callers outside subclasses go
 * through wrap.
 */
package com.zenrodor.TouchImage;

import android.view.MotionEvent;

/**
 * The touch values TouchImage reads from a MotionEvent.
 */
public class WrapMotionEvent {

	protected final MotionEvent event;

	protected WrapMotionEvent(MotionEvent event) {
		this.event = event;
	}

	public static WrapMotionEvent wrap(MotionEvent event) {
		return new WrapMotionEvent(event);
	}

	public int getAction() {
		return event.getAction();
	}

	public float getX() {
		return event.getX();
	}

	public float getY() {
		return event.getY();
	}

	public float getX(int pointerIndex) {
		return event.getX(pointerIndex);
	}

	public float getY(int pointerIndex) {
		return event.getY(pointerIndex);
	}

	public int getPointerCount() {
		return event.getPointerCount();
	}
}
