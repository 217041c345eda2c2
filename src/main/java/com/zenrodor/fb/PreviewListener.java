/*
 * Relays preview events: back returns to the photo grid without reloading, close finishes, and
 * select hands the bitmap out before finishing.
 */
package com.zenrodor.fb;

import android.graphics.Bitmap;

class PreviewListener implements FBPreview.OnPreviewListener {
    final FBMain activity;

    PreviewListener(FBMain activity) {
        this.activity = activity;
    }

    @Override
    public void onSelect(Bitmap bitmap) {
        // With no listener registered the bitmap is dropped, but the activity still finishes.
        if (FBMain.listener != null)
            FBMain.listener.onPhotoSelected(bitmap);
        activity.finish();
    }

    @Override
    public void onClose() {
        activity.finish();
    }

    @Override
    public void onBack() {
        activity.showPhotos(null, null);
    }

}
