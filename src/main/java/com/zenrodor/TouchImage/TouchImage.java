/*
 * An ImageView that draws its bitmap through a public Matrix changed by touch gestures and by
 * public zoom, pan, rotate and flip calls. In MODE_MULTITOUCH one finger pans and two fingers
 * scale and rotate together; otherwise one finger applies the tool chosen by setTool. Each gesture
 * copies matrix into savedMatrix when it starts and rebuilds matrix from that copy on moves, so a
 * move applies the offset from the gesture start rather than adding up. Brightness, contrast,
 * saturation and hue setters each build a colour filter that replaces the previous one, and pop
 * starts a PopAnimator thread sharing the pop fields.
 */
package com.zenrodor.TouchImage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class TouchImage extends ImageView implements android.view.View.OnTouchListener {
	/**
	 * Only MODE_MULTITOUCH is tested in onTouch; any other mode value, not only MODE_UNITOUCH,
	 * takes the single-touch branch.
	 */
	public static final int MODE_MULTITOUCH = 0x210;
	public static final int MODE_UNITOUCH = 0x211;
	/**
	 * In single-touch mode TOOL_PAN and TOOL_ZOOM are matched explicitly and any other tool value
	 * rotates.
	 */
	public static final int TOOL_ZOOM = 0x1;
	public static final int TOOL_PAN = 0x2;
	public static final int TOOL_ROTATE = 0x3;

	/**
	 * PROPERTIES
	 */

	public int actualH;
	/**
	 * Bitmap-to-view transform; changes show only after setImageMatrix, and setMatrix stores the
	 * caller's object itself, so later edits here also change the caller's matrix.
	 */
	public Matrix matrix;
	/**
	 * When non-null, onDraw clips all drawing to this rectangle, in view coordinates.
	 */
	public RectF clipArea;
	private int mode = MODE_MULTITOUCH;
	private int tool = TOOL_PAN;
	/**
	 * Notified only in multitouch mode, when any finger lifts.
	 */
	public TouchImageListener listener;
	/**
	 * The filter most recently built by one of the four colour setters; each setter replaces it,
	 * so their effects do not combine.
	 */
	private ColorMatrixColorFilter colorFilter;

	// handy knowledge: image start at top-left
	// view start at top-left too

	// saved matrix for in-gesture situation
	Matrix savedMatrix = new Matrix();

	/*
	 * Touch generics application variables
	 */
	int touchState = 0;
	/**
	 * Finger position at ACTION_DOWN; the rotate tool moves its x forward as degrees are applied.
	 */
	PointF startPoint = new PointF();

	// scaling
	PointF midPoint = new PointF();
	/**
	 * Finger spacing when the second finger lands; the scale on each move is the current spacing
	 * divided by it.
	 */
	float startSpread = 1f;

	// rotating
	float[] pointerCoords = null;
	/**
	 * Angle of the two-finger line when the second finger lands; the turn applied on a move is the
	 * current angle minus this.
	 */
	float startAngle = 0;
	float rotationAngle = 0;

	// the flag for dragging the image
	public boolean canDrag = true;

	// Current rotation angle.
	public float currentRotate = 0f;

	// length touchstart
	float startLength = 0;

	// rotate and scale about the image center with two fingers in multitouch mode
	public boolean useRotate = true;

	public TouchImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.initialize();
	}

	public TouchImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initialize();
	}

	public TouchImage(Context context) {
		super(context);
		this.initialize();
	}

	public void setMatrix(Matrix ma) {
		matrix = ma;
		this.setImageMatrix(matrix);
	}

	/**
	 * Sets the interaction mode: MODE_MULTITOUCH pans with one finger and
	 * zooms and rotates with two, MODE_UNITOUCH applies the current tool with
	 * one finger.
	 */

	public void setMode(int m) {
		mode = m;
	}

	public void setTool(int t) {
		tool = t;
	}

	/**
	 * Get mode for interaction with image 0x210 - double touch 0x211 - one
	 * touch
	 */
	public int getMode() {
		return mode;
	}

	Handler handler = new Handler();

	/**
	 * Initialization Method
	 */
	private void initialize() {
		this.setOnTouchListener(this);
		this.setScaleType(ImageView.ScaleType.MATRIX);
		this.matrix = new Matrix();
		// ScaleType.MATRIX is needed for ImageView to use the image matrix at all; the starting
		// matrix shifts the image by one pixel each way, while reset clears it to identity.
		this.matrix.setTranslate(1f, 1f);
		this.setImageMatrix(matrix);

	}

	/**
	 * UTILS
	 */

	/** Spacing between 2 fingers on multi touch */
	private float spacing(WrapMotionEvent rawEvent) {
		// Reads pointers 0 and 1, so at least two pointers must be down; fingers at (0,0) and
		// (30,40) give 50.
		float x = rawEvent.getX(0) - rawEvent.getX(1);
		float y = rawEvent.getY(0) - rawEvent.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/** Calculate the mid point of the first two fingers */
	private void midpoint(PointF point, WrapMotionEvent rawEvent) {
		float x = rawEvent.getX(0) + rawEvent.getX(1);
		float y = rawEvent.getY(0) + rawEvent.getY(1);
		point.set(x / 2, y / 2);
	}

	private float rotationAngle(WrapMotionEvent rawEvent) {
		double delta_x = (rawEvent.getX(0) - rawEvent.getX(1));
		double delta_y = (rawEvent.getY(0) - rawEvent.getY(1));
		// atan2 of pointer 0 minus pointer 1, in degrees between -180 and 180; pointer 0 at
		// (10,10) and pointer 1 at (0,0) give 45.
		double radians = Math.atan2(delta_y, delta_x);
		return (float) Math.toDegrees(radians);
	}

	/*
	 * EVENT HANDLERS
	 */

	@Override
	public boolean onTouch(View view, MotionEvent e) {
		// Returning false leaves the event unconsumed, so no gesture state changes while dragging
		// is off.
		if (!canDrag) {
			return false;
		}
		// wrap event
		WrapMotionEvent event = WrapMotionEvent.wrap(e);

		if (mode == MODE_MULTITOUCH) {
			// Masking strips the pointer index bits, so a second finger pressing matches
			// ACTION_POINTER_DOWN whatever its index.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					savedMatrix.set(matrix);
					startPoint.set(event.getX(), event.getY());
					touchState = 1;
					pointerCoords = null;

					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					// The matrix is saved again here, so scaling and rotation start from the
					// matrix as panned so far.
					startSpread = spacing(event);
					savedMatrix.set(matrix);
					midpoint(midPoint, event);
					touchState = 2;
					pointerCoords = new float[4];
					pointerCoords[0] = event.getX(0);
					pointerCoords[1] = event.getX(1);
					pointerCoords[2] = event.getY(0);
					pointerCoords[3] = event.getY(1);
					startAngle = rotationAngle(event);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
					// Lifting any finger ends the gesture; a finger still down then does nothing
					// until a fresh ACTION_DOWN.
					touchState = 0;
					pointerCoords = null;
					// stop dragging.
					if (listener != null) {
						listener.didStopTouching();
					} 
					break;
				case MotionEvent.ACTION_MOVE:
					if (touchState == 1) {
						// single touch translate
						matrix.set(savedMatrix);
						// Pressing at (100,100) and moving to (130,90) translates the saved matrix
						// by (30,-10).
						float deltax = (event.getX() - startPoint.x);
						float deltay = (event.getY() - startPoint.y);
						matrix.postTranslate(deltax, deltay);
					} else if (touchState == 2 && event.getPointerCount() == 2) {
						// scaling
						if (getDrawable() != null) {
							float newSpread = spacing(event);
							matrix.set(savedMatrix);
							float values[] = new float[9]; // getMatrix values
							matrix.getValues(values);

							Bitmap bitmapOrg = ((BitmapDrawable) getDrawable()).getBitmap();

							// A spacing of 10 px or less keeps the saved scale; otherwise a start
							// of 100 px and a current 150 px scale by 1.5.
							if (newSpread > 10f) {
								float scaleFactor = newSpread / startSpread;
								if (useRotate) {
									// Pivot is the translation plus half the bitmap size times the
									// scale entries, the image centre when unrotated: translation
									// (20,30), scale 2 and a 100x50 bitmap give (120,80).
									matrix.postScale(scaleFactor, scaleFactor, values[2] + ((values[0] * bitmapOrg.getWidth()) / 2),
											values[5] + ((values[4] * bitmapOrg.getHeight()) / 2));
								} else {
									matrix.postScale(scaleFactor, scaleFactor, this.getWidth() / 2, this.getHeight() / 2);
								}
							}
							// rotation
							if (useRotate) {
								if (pointerCoords != null) {
									rotationAngle = rotationAngle(event);
									// Rotation comes after the scale and, like it, starts from
									// savedMatrix, so both follow the fingers without piling up
									// across moves.
									rotateAboutImageCenter(rotationAngle - startAngle);
								}
							}
						}
					}
					break;
			}
			// One setImageMatrix after the switch shows whatever the case changed.
			this.setImageMatrix(matrix);
		} else { // this is single touch mode...
			// The action is not masked here, so only first-pointer ACTION_DOWN and ACTION_MOVE are
			// handled; other actions, lifting included, change nothing.
			int action = event.getAction();
			float x = event.getX();
			float y = event.getY();

			switch (action) {
				case MotionEvent.ACTION_DOWN:
					savedMatrix.set(matrix);
					startPoint.set(event.getX(), event.getY());
					// The start value is the square root of x plus y: pressing at (64,36) gives
					// 10.
					startLength = (float) Math.sqrt(x + y);
					break;
				case MotionEvent.ACTION_MOVE:
					if (tool == TOOL_PAN) {
						matrix.set(savedMatrix);
						float movex = (event.getX() - startPoint.x);
						float movey = (event.getY() - startPoint.y);
						matrix.postTranslate(movex, movey);
						this.setImageMatrix(matrix);
					} else if (tool == TOOL_ZOOM) {
						matrix.set(savedMatrix);
						// Moving from (64,36) to (81,40) gives 11, so the view zooms by 1.1 about
						// its centre; moving right or down zooms in.
						float nl = (float) Math.sqrt(x + y);
						float zoom = nl / startLength;
						matrix.postScale(zoom, zoom, this.getWidth() / 2, this.getHeight() / 2);
						this.setImageMatrix(matrix);
						// The matrix is re-saved with the length it was taken at, so each move
						// scales by its own change and the zoom follows the finger.
						savedMatrix.set(matrix);
						startLength = nl;
					} else {
						matrix.set(savedMatrix);
						// The cast applies before the division, giving whole degrees. A 35.7 px
						// move gives 3 degrees. The matrix is re-saved and the start moved by
						// the distance turned, so a finger held still turns no further.
						int rotate = (int) (event.getX() - startPoint.x) / 10;
						// Counts only degrees turned by this tool; rotate, rotateCenter and
						// two-finger rotation leave it unchanged.
						currentRotate = currentRotate + rotate;
						matrix.postRotate(rotate, view.getWidth() / 2, view.getHeight() / 2);
						this.setImageMatrix(matrix);
						savedMatrix.set(matrix);
						startPoint.x += rotate * 10;
					}
					break;
			}
		}
		// Both modes consume every event while dragging is on.
		return true;
	}

	public ColorMatrixColorFilter getCurrentColorFilter() {
		return this.colorFilter;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (this.clipArea != null) {
			// Clipping before super.onDraw limits the image itself to clipArea.
			canvas.clipRect(this.clipArea);
		}
		super.onDraw(canvas);
	}

	public void setBrightness(int darkness) {
		ColorMatrix brightness = new ColorMatrix();

		// Adds darkness - 50 to each colour channel on the 0 to 255 scale, so 50 leaves the image
		// unchanged and 80 brightens each channel by 30.
		float[] brightnessArray = new float[] { 1, 0, 0, 0, darkness - 50, 0, 1, 0, 0, darkness - 50, 0, 0, 1, 0, darkness - 50, 0, 0, 0, 1, 0 };

		brightness.set(brightnessArray);
		colorFilter = new ColorMatrixColorFilter(brightnessArray);
		this.setColorFilter(null);
		this.setColorFilter(colorFilter);
	}

	public void setContrast(int contrastValue) {
		ColorMatrix test = new ColorMatrix();
		float cont = 1f * contrastValue;
		// Each channel is multiplied by contrastValue / 50 with no offset, so 50 is unchanged, 100
		// doubles channel values and 0 gives black; alpha is untouched.
		float r = cont / 50f;
		float g = cont / 50f;
		float b = cont / 50f;
		float contrast[] = new float[] { r, 0, 0, 0, 0, 0, g, 0, 0, 0, 0, 0, b, 0, 0, 0, 0, 0, 1, 0 };
		test.set(contrast);
		colorFilter = new ColorMatrixColorFilter(contrast);
		this.setColorFilter(null);
		this.setColorFilter(colorFilter);
	}

	public void setSaturation(int saturationValue) {
		ColorMatrix saturation = new ColorMatrix();
		// Maps 0 to 100 onto 0 to 2: 50 gives 1, the unchanged image, and 0 gives greyscale.
		float scale = (float) saturationValue * 2 / 100;
		saturation.setSaturation(scale);
		colorFilter = new ColorMatrixColorFilter(saturation);
		this.setColorFilter(null);
		this.setColorFilter(colorFilter);
	}

	public void setColor(int hue) {
		ColorMatrix coef = new ColorMatrix();
		// Adjust hue.
		float degrees = (hue - 50) * 360 / 100;
		coef.set(adjustHue(cleanValue(degrees, 180f)));
		colorFilter = new ColorMatrixColorFilter(coef);
		this.setColorFilter(null);
		this.setColorFilter(colorFilter);
	}

	public static float cleanValue(float p_val, float p_limit) {
		// Clamps to the range from -p_limit to p_limit: 200 with limit 180 gives 180.
		return Math.min(p_limit, Math.max(-p_limit, p_val));
	}

	private static ColorMatrix adjustHue(float value) {
		ColorMatrix m = new ColorMatrix();
		// Degrees become radians after clamping; at 0 the cosine is 1 and the sine 0, which makes
		// the matrix the identity, for example the first entry is lumR + (1 - lumR) = 1.
		value = cleanValue(value, 180f) / 180f * (float) Math.PI;
		float cosVal = (float) Math.cos(value);
		float sinVal = (float) Math.sin(value);
		float lumR = 0.213f;
		float lumG = 0.715f;
		float lumB = 0.072f;
		float[] mat = new float[] { lumR + cosVal * (1 - lumR) + sinVal * (-lumR), lumG + cosVal * (-lumG) + sinVal * (-lumG),
				lumB + cosVal * (-lumB) + sinVal * (1 - lumB), 0, 0, lumR + cosVal * (-lumR) + sinVal * (0.143f), lumG + cosVal * (1 - lumG) + sinVal
						* (0.140f), lumB + cosVal * (-lumB) + sinVal * (-0.283f), 0, 0, lumR + cosVal * (-lumR) + sinVal * (-(1 - lumR)), lumG
						+ cosVal * (-lumG) + sinVal * (lumG), lumB + cosVal * (1 - lumB) + sinVal * (lumB), 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, };
		m.set(mat);
		return m;
	}

	/*
	 * MATRIX ZOOM AND PAN
	 */

	public void reset() {
		// A fresh identity matrix replaces the field, dropping the one-pixel offset from
		// initialize, and savedMatrix is cleared too; a Matrix passed to setMatrix is no longer
		// touched.
		matrix = new Matrix();
		savedMatrix.set(matrix);
		this.setImageMatrix(matrix);
	}

	public void resetPan() {
		// pan subtracts the current translation entries, leaving them at zero so bitmap point
		// (0,0) maps to the view's top-left while scale and rotation stay.
		PointF pan = this.getPan();

		this.pan(pan.x, pan.y);
	}

	public void rotate(float degrees) {
		// Rotates about the view centre, using integer halves of width and height, and leaves
		// currentRotate unchanged.
		matrix.postRotate(degrees, this.getWidth() / 2, this.getHeight() / 2);
		this.setImageMatrix(matrix);

	}

	public void rotateCenter(float degrees) {
		// Needs a BitmapDrawable; the pivot is the centre of the image's current bounding box in
		// view coordinates.
		Bitmap bitmapOrg = ((BitmapDrawable) getDrawable()).getBitmap();
		RectF bRect = new RectF(0, 0, bitmapOrg.getWidth(), bitmapOrg.getHeight());
		matrix.mapRect(bRect);
		matrix.postRotate(degrees, bRect.left + bRect.width() / 2, bRect.top + bRect.height() / 2);
		this.setImageMatrix(matrix);
	}

	public void pan(float x, float y) {
		// Arguments are negated: pan(10, 0) moves the image 10 px left.
		matrix.postTranslate(-x, -y);
		this.setImageMatrix(matrix);
	}

	public PointF getPan() {
		PointF pan = new PointF();

		float values[] = new float[9]; // getMatrix values
		matrix.getValues(values);

		pan.x = values[2];
		pan.y = values[5];

		return pan;
	}

	public PointF getImageSize() {
		// image matrix for pan. values for scale.

		float values[] = new float[9]; // getMatrix values
		matrix.getValues(values);

		Bitmap bitmapOrg = ((BitmapDrawable) getDrawable()).getBitmap();

		PointF size = new PointF();
		// Bitmap size times the scale entries, which match the on-screen size only without
		// rotation; after flipH the width comes out negative.
		size.x = bitmapOrg.getWidth() * values[0];
		size.y = bitmapOrg.getHeight() * values[4];

		return size;
	}

	public void zoom(float factor) {
		matrix.postScale(factor, factor, this.getWidth() / 2, this.getHeight() / 2);
		this.setImageMatrix(matrix);
	}

	public void zoomanchor(float factor, float x, float y) {
		// The view point (x, y) stays fixed while the image scales around it.
		matrix.postScale(factor, factor, x, y);
		this.setImageMatrix(matrix);
	}

	public void zoomlefttop(float factor) {
		float values[] = new float[9]; // getMatrix values
		matrix.getValues(values);

		// Pivots on the translation, where bitmap point (0,0) lands, so that corner stays in
		// place.
		matrix.postScale(factor, factor, values[2], values[5]);

		this.setImageMatrix(matrix);
	}

	// rotates the matrix only; the caller applies it to the view
	private void rotateAboutImageCenter(float angle) {

		// Needs a BitmapDrawable; onTouch checks only that the drawable is non-null before
		// calling.
		Bitmap bitmapOrg = ((BitmapDrawable) getDrawable()).getBitmap();
		RectF bRect = new RectF(0, 0, bitmapOrg.getWidth(), bitmapOrg.getHeight());

		matrix.mapRect(bRect);
		matrix.postRotate(angle, bRect.left + bRect.width() / 2, bRect.top + bRect.height() / 2);
	}

	public RectF getImageRect() {
		Bitmap bitmapOrg = ((BitmapDrawable) getDrawable()).getBitmap();
		RectF bRect = new RectF(0, 0, bitmapOrg.getWidth(), bitmapOrg.getHeight());
		matrix.mapRect(bRect); // Bounding rect of the image in view coordinates
		return bRect;
	}

	public void zoomcenter(float factor) {
		Bitmap bitmapOrg = ((BitmapDrawable) getDrawable()).getBitmap();
		RectF bRect = new RectF(0, 0, bitmapOrg.getWidth(), bitmapOrg.getHeight());
		matrix.mapRect(bRect);
		// Scales about the centre of the image's current bounding box, so the image grows or
		// shrinks in place.
		matrix.postScale(factor, factor, bRect.left + bRect.width() / 2, bRect.top + bRect.height() / 2);
		this.setImageMatrix(matrix);
	}

	// state shared with the pop animation thread
	float popZoom;
	float baseZoom;
	boolean popping = true;
	boolean popRunning = true;
	
	public void pop() {
		// Flags and zoom values are set before Thread.start, so the new thread sees them when it
		// begins.
		popping = true;
		
		float values[] = new float[9];
		matrix.getValues(values);

		baseZoom = values[0];
		// baseZoom is the x scale entry when pop began, and popZoom is 12% above it: 2.0 gives
		// 2.24.
		popZoom = baseZoom * 1.12f;
	
		popRunning = true;
		new Thread(new PopAnimator(this)).start();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Latest laid-out height, updated on every size change.
		this.actualH = h;
	}

	public int getColorTouch(int x, int y) {
		// Points outside the image's bounding box give 0; otherwise the pixel comes from the
		// view's drawing cache, so the colour includes filters, clipping and anything else drawn,
		// and a null cache also gives 0.
		if (!getImageRect().contains(x, y)) {
			return 0;
		}
		float values[] = new float[9]; // getMatrix values
		matrix.getValues(values);

		this.destroyDrawingCache();
		Bitmap ter = this.getDrawingCache();
		int color = 0;
		if (ter != null) {
			color = ter.getPixel(x, y);
		}
		this.destroyDrawingCache();
		return color;
	}

	public float getZoom() {
		float values[] = new float[9];
		matrix.getValues(values);
		// The x scale entry, equal to the zoom only when the matrix has no rotation or flip.
		return values[0];
	}
	
	public void flipH() {
		if (getDrawable() != null) {
			// Mirroring in bitmap space then shifting by the width keeps the image in place: with
			// width 100, bitmap x 0 draws where x 100 did and 100 where 0 did.
			matrix.preScale(-1,1);
			float values[] = new float[9]; 
			matrix.getValues(values);
	
			Bitmap bmap = ((BitmapDrawable) getDrawable()).getBitmap();
			matrix.preTranslate(-bmap.getWidth(), 0);
			this.setImageMatrix(matrix);
		}
	}
	public void flipV() {
		// Same as flipH for the vertical axis and height, but with no null check, so a
		// BitmapDrawable must be set.
		matrix.preScale(1,-1);
		float values[] = new float[9]; 
		matrix.getValues(values);

		Bitmap bmap = ((BitmapDrawable) getDrawable()).getBitmap();
		matrix.preTranslate(0, -bmap.getHeight());
		this.setImageMatrix(matrix);
	}
}
