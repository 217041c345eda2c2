/*
 * Steps image zoom linearly from baseZoom to popZoom over STEPS frames and back over STEPS more,
 * posting each value to image.handler and sleeping 16 ms between. Clearing popRunning or
 * interrupting stops it early, and both flags are cleared either way.
 */
package com.zenrodor.TouchImage;

/**
 * Zooms a TouchImage from baseZoom up to popZoom and back, a step each frame on the UI thread.
 */
class PopAnimator implements Runnable {

	private static final int STEPS = 6;
	final TouchImage image;

	PopAnimator(TouchImage image) {
		this.image = image;
	}

	@Override
	public void run() {
		for (int i = 1; i <= STEPS * 2 && image.popRunning; i++) {
			// With STEPS 6: i 3 is halfway up, i 6 reaches popZoom, i 9 is halfway down, i 12
			// returns to baseZoom.
			final float zoom = image.baseZoom + (image.popZoom - image.baseZoom) * (i <= STEPS ? i : STEPS * 2 - i) / STEPS;
			image.handler.post(new Runnable() {
				@Override
				public void run() {
					image.zoomcenter(zoom / image.getZoom());
				}
			});
			try {
				Thread.sleep(16);
			} catch (InterruptedException e) {
				break;
			}
		}
		image.popping = false;
		image.popRunning = false;
	}
}
