/*
 * Relays friend list events: choosing a friend opens and loads that friend's albums, and close
 * finishes the activity.
 */
package com.zenrodor.fb;

class FriendsSelectionListener implements FBFriends.OnSelectionChangedListener {
    final FBMain activity;

    FriendsSelectionListener(FBMain activity) {
        this.activity = activity;
    }

    @Override
    public void onSelectionChanged(String id, String name) {
        activity.showAlbums(id, name);
    }

    @Override
    public void onClose() {
        activity.finish();
    }

}
