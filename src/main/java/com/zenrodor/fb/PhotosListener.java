/*
 * Relays photo grid events: choosing a photo opens its preview, close finishes, and back re-shows
 * the albums without reloading them.
 */
package com.zenrodor.fb;

class PhotosListener implements FBPhotos.OnPhotosListener {
    final FBMain activity;

    PhotosListener(FBMain activity) {
        this.activity = activity;
    }

    @Override
    public void onSelectionChanged(String id) {
        activity.showPreview(id);
    }

    @Override
    public void onClose() {
        activity.finish();
    }

    @Override
    public void onBack() {
        activity.showAlbums(null, null);
    }

}
