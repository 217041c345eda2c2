/*
 * Relays album screen events to the activity: choosing an album opens its photos, close finishes,
 * and back returns to friends without reloading them.
 */
package com.zenrodor.fb;

class AlbumsListener implements FBAlbums.OnAlbumsListener {
    final FBMain activity;

    AlbumsListener(FBMain activity) {
        this.activity = activity;
    }

    @Override
    public void onSelectionChanged(String id, String type) {
        activity.showPhotos(id, type);
    }

    @Override
    public void onClose() {
        activity.finish();
    }

    @Override
    public void onBack() {
        activity.showFriends(false);
    }
}
