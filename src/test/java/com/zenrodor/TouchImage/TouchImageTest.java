/*
 * Drives TouchImage through onTouch with hand-built multi-pointer events and checks the matrix it
 * keeps: panning, pinch zoom and turn, the single-touch tools, the colour setters, the pop
 * animation and the mirror flips. Each test starts from a 100×100 bitmap after reset, with stops
 * counting the listener's calls.
 */
package com.zenrodor.TouchImage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.PointF;
import android.os.Looper;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TouchImageTest {

	TouchImage image;
	int stops;

	@Before
	public void create() {
		image = new TouchImage(RuntimeEnvironment.getApplication());
		image.setImageBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		image.reset();
		image.listener = () -> stops++;
	}

	void touch(int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Pointers get ids 0 to n−1 in argument order; the rest is neutral: no meta or button
		// state, precision 1, and device, edge flags, source and flags 0.
		image.onTouch(image, MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	float[] values() {
		float[] v = new float[9];
		// getValues is row-major: [0] and [4] scale, [1] the x skew, [2] and [5] the translation.
		image.matrix.getValues(v);
		return v;
	}

	@Test
	public void oneFingerPansAndTwoPinchAndTurn() {
		touch(MotionEvent.ACTION_DOWN, 10, 10);
		touch(MotionEvent.ACTION_MOVE, 40, 30);
		assertEquals(new PointF(30, 20), image.getPan());
		touch(MotionEvent.ACTION_UP, 40, 30);
		assertEquals(1, stops);

		// a picture wider than high is zoomed about its own centre
		image.setImageBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
		image.reset();
		touch(MotionEvent.ACTION_DOWN, 0, 0);
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 0, 100, 0);
		touch(MotionEvent.ACTION_MOVE, 0, 0, 200, 0);
		// The pinch starts 100 apart and grows to 200, so zoom 2; about the centre (50, 25) of the
		// 100×50 bitmap the y shift is 25 − 2×25 = −25.
		assertEquals(2, image.getZoom(), 0.001);
		assertEquals(-25, values()[5], 0.001);
		touch(MotionEvent.ACTION_MOVE, 0, 0, 0, 100);
		// Now the fingers are 100 apart again at 90°, so zoom is back to 1 and the x skew is −sin
		// 90° × 1 = −1.
		assertEquals(-1, values()[1], 0.001);
		touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 0, 0, 100);
		// Lifting the second finger counts as a second stop.
		assertEquals(2, stops);
	}

	@Test
	public void singleTouchToolsAndNoDragging() {
		image.setMode(TouchImage.MODE_UNITOUCH);
		image.setTool(TouchImage.TOOL_ROTATE);
		touch(MotionEvent.ACTION_DOWN, 0, 0);
		touch(MotionEvent.ACTION_MOVE, 35.7f, 0);
		touch(MotionEvent.ACTION_MOVE, 35.7f, 0);
		assertEquals(3, image.currentRotate, 0);

		// the finger held still after a move keeps the zoom it gave
		image.reset();
		image.setTool(TouchImage.TOOL_ZOOM);
		touch(MotionEvent.ACTION_DOWN, 4, 0);
		touch(MotionEvent.ACTION_MOVE, 16, 0);
		touch(MotionEvent.ACTION_MOVE, 16, 0);
		assertEquals(2, image.getZoom(), 0.001);

		image.reset();
		image.setTool(TouchImage.TOOL_PAN);
		touch(MotionEvent.ACTION_DOWN, 0, 0);
		touch(MotionEvent.ACTION_MOVE, 5, 7);
		assertEquals(new PointF(5, 7), image.getPan());

		image.canDrag = false;
		// With canDrag off the touch isn't consumed.
		assertFalse(image.onTouch(image, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0)));
	}

	@Test
	public void colourSettersReplaceTheFilter() {
		ColorMatrix m = new ColorMatrix();
		image.setBrightness(80);
		image.getCurrentColorFilter().getColorMatrix(m);
		// These fit 50 as the neutral value: brightness 80 gives a red offset of 30, contrast 100
		// a scale of 2 with the offset back to 0, colour 50 a scale of 1.
		assertEquals(30, m.getArray()[4], 0);
		image.setContrast(100);
		image.getCurrentColorFilter().getColorMatrix(m);
		assertEquals(2, m.getArray()[0], 0);
		assertEquals(0, m.getArray()[4], 0);
		image.setColor(50);
		image.getCurrentColorFilter().getColorMatrix(m);
		assertEquals(1, m.getArray()[0], 0.001);
	}

	@Test
	public void popZoomsUpAndBackAndFlipsMirror() throws Exception {
		image.zoomanchor(2, 0, 0);
		image.pop();
		float top = 2;
		// The loop sleeps a real 5 ms and idles the looper, at most 200 rounds, noting the highest
		// zoom until popRunning clears.
		for (int i = 0; i < 200 && image.popRunning; i++) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
			top = Math.max(top, image.getZoom());
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(image.popRunning);
		assertTrue(top > 2.1f);
		assertEquals(2, image.getZoom(), 0.001);

		image.reset();
		image.flipH();
		float[] corner = { 0, 0 };
		image.matrix.mapPoints(corner);
		// flipH mirrors about the 100-pixel width, sending corner (0,0) to x 100; flipV then sends
		// it to y 100.
		assertEquals(100, corner[0], 0.001);
		image.flipV();
		corner = new float[] { 0, 0 };
		image.matrix.mapPoints(corner);
		assertEquals(100, corner[1], 0.001);
	}
}
