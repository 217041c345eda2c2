/*
 * Keeps a friend row's name and photo views along with its owning adapter.
 */
package com.zenrodor.fb;

import android.widget.ImageView;
import android.widget.TextView;

class FriendViewHolder {
    TextView nameView;
    ImageView photoView;

    final FBFriends.MyAdapter adapter;

    FriendViewHolder(FBFriends.MyAdapter adapter) {
        this.adapter = adapter;
    }
}
