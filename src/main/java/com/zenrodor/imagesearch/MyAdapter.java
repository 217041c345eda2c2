/*
 * Supplies the result grid with one square ImageView per thumbnail URL. A cell shows the cached
 * bitmap if there is one; otherwise it shows the placeholder and starts at most one
 * ThumbnailLoadTask per URL, tracked in loadingUrls. When that task stores the bitmap it triggers
 * notifyDataSetChanged, and the next getView finds it cached.
 */
package com.zenrodor.imagesearch;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class MyAdapter extends BaseAdapter {

    final ImageSearch search;

    public MyAdapter(ImageSearch search) {
        super();
        this.search = search;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView == null) {
            // if it's not recycled, initialize some attributes
            imageView = new ImageView(search);
            // Each side is a third of the screen width less 20 px; e.g. a 1080 px wide screen
            // gives 340 px cells.
            imageView.setLayoutParams(new AbsListView.LayoutParams(search.screenWidth / 3 - 20, search.screenWidth / 3 - 20));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            imageView = (ImageView) convertView;
        }

        if (!search.thumbnailCache.containsKey(search.thumbnailUrls.get(position))) {
            imageView.setImageBitmap(search.placeholderBitmap);
            imageView.setBackgroundColor(Color.LTGRAY);
            // start a task to load the bitmap
            if (!search.loadingUrls.containsKey(search.thumbnailUrls.get(position))) {
                new ThumbnailLoadTask(search).execute(new String[] { search.thumbnailUrls.get(position) });
                // Marked right after the task starts, on the UI thread, so later getView calls for
                // the same URL start no second download.
                search.loadingUrls.put(search.thumbnailUrls.get(position), 1);
            }
        } else {
            imageView.setImageBitmap(search.thumbnailCache.get(search.thumbnailUrls.get(position)));
        }
        return imageView;
    }

    @Override
    public final int getCount() {
        return search.thumbnailUrls.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

}
