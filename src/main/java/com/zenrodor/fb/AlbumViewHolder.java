/*
 * Holds the name, count, date and cover views of one album row, along with the album adapter that
 * owns it.
 */
package com.zenrodor.fb;

import android.widget.ImageView;
import android.widget.TextView;

class AlbumViewHolder {

    TextView nameView;
    TextView countView;
    TextView dateView;

    ImageView coverView;

    final FBAlbums.MyAdapter adapter;


    AlbumViewHolder(FBAlbums.MyAdapter adapter) {
        this.adapter = adapter;
    }
}
