/*
 * Works off the UI thread on the studio's pickedBitmap and uses the file path only to read the
 * orientation. show then places the result in studioImage and switches the studio to edit mode.
 * Because show is static, it can also be called directly for a bitmap that needs no turning.
 */
package com.belberex.chibi;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.AsyncTask;

import com.zenrodor.BitmapImageInfo;

/**
 * Turns the picked bitmap upright by its file's EXIF orientation and puts it in the question box.
 */
public class ImageRotateTask extends AsyncTask<String, Void, Bitmap> {

	final Studio studio;

	public ImageRotateTask(Studio studio) {
		this.studio = studio;
	}

	@Override
	protected Bitmap doInBackground(String... files) {
		Bitmap bitmap = studio.pickedBitmap;
		BitmapImageInfo.Orientation orientation = BitmapImageInfo.getBitmapOrientation(files[0]);
		// Without a bitmap or a readable orientation, the picture passes through unchanged.
		if (bitmap == null || orientation == null)
			return bitmap;

		Matrix matrix = new Matrix();
		switch (orientation) {
			case TOP_LEFT_INVERTED: matrix.setScale(-1, 1); break;
			case RIGHT_BOTTOM: matrix.setRotate(180); break;
			case RIGHT_BOTTOM_INVERTED: matrix.setScale(1, -1); break;
			case TOP_RIGHT_INVERTED: matrix.setRotate(90); matrix.postScale(-1, 1); break;
			case LEFT_BOTTOM: matrix.setRotate(90); break;
			case LEFT_BOTTOM_INVERTED: matrix.setRotate(-90); matrix.postScale(-1, 1); break;
			case TOP_RIGHT: matrix.setRotate(-90); break;
			default: return bitmap;
		}
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		show(studio, bitmap);
	}

	/** Shows a picked face photo, scaled to cover the question box, and enables Next. */
	static void show(Studio studio, Bitmap bitmap) {
		studio.pickingImage = false;
		if (bitmap == null)
			return;
		studio.pickedBitmap = bitmap;
		RectF box = studio.studioImage.clipArea;
		// Scales by the larger ratio so the picture covers the box: a 600×600 bitmap in a 300×400
		// box gets max(0.5, 0.667) = 0.667 and becomes 400×400.
		float scale = Math.max(box.width() / bitmap.getWidth(), box.height() / bitmap.getHeight());
		studio.studioImage.setImageBitmap(bitmap);
		studio.studioImage.reset();
		studio.studioImage.zoomanchor(scale, 0, 0);
		// The offsets centre the scaled picture on the box and split the overflow evenly: in the
		// case above, (300 − 400) / 2 = −50 on x and 0 on y, added to the box corner.
		studio.studioImage.pan(-(box.left + (box.width() - bitmap.getWidth() * scale) / 2), -(box.top + (box.height() - bitmap.getHeight() * scale) / 2));
		studio.hideFacePanel();
		studio.showEditMode();
	}
}
