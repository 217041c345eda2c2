/*
 * Handles a finished image load by fading the view in when the URI is new to loadedUrls and
 * recording it, or setting the bitmap straight away when it is already recorded.
 */
package com.zenrodor.fb;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

class FriendFadeInListener extends SimpleImageLoadingListener {

    /**
     * Shared by all instances of this class and only ever added to. Each listener class keeps its
     * own list.
     */
    static final List<String> loadedUrls = Collections.synchronizedList(new LinkedList<String>());

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // A failed load with a null bitmap leaves the view as it was.
        if (loadedImage != null) {
            // The view must be an ImageView, or the cast throws ClassCastException.
            ImageView imageView = (ImageView) view;
            // Fades in over 500 ms only the first time a URI is shown in this process; later loads
            // are set directly.
            boolean firstDisplay = !loadedUrls.contains(imageUri);
            if (firstDisplay) {
                FadeInBitmapDisplayer.animate(imageView, 500);
                loadedUrls.add(imageUri);
            } else {
                imageView.setImageBitmap(loadedImage);
            }
        }
    }

}
