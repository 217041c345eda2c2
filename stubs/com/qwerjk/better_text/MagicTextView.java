/*
 * Replacement for MagicTextView: a TextView that draws the stroke set by setStroke behind its
 * text.
 */
package com.qwerjk.better_text;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

public class MagicTextView extends TextView {

	float strokeWidth;
	Integer strokeColor;
	Paint.Join strokeJoin;
	float strokeMiter;
	private boolean frozen;

	public MagicTextView(Context context) {
		super(context);
	}

	/**
	 * Here the attributes only reach TextView, unlike the library's MagicTextView, which also
	 * reads its stroke and shadow settings from them.
	 */
	public MagicTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MagicTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setStroke(float width, int color, Paint.Join join, float miter) {
		strokeWidth = width;
		strokeColor = color;
		strokeJoin = join;
		strokeMiter = miter;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (strokeColor != null && strokeWidth > 0) {
			ColorStateList textColors = getTextColors();
			TextPaint paint = getPaint();
			// The colour swap must not schedule another draw
			frozen = true;
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(strokeJoin);
			paint.setStrokeMiter(strokeMiter);
			paint.setStrokeWidth(strokeWidth);
			setTextColor(strokeColor);
			super.onDraw(canvas);
			paint.setStyle(Paint.Style.FILL);
			setTextColor(textColors);
			frozen = false;
		}
		super.onDraw(canvas);
	}

	@Override
	public void invalidate() {
		if (!frozen)
			super.invalidate();
	}

	@Override
	public void requestLayout() {
		if (!frozen)
			super.requestLayout();
	}
}
