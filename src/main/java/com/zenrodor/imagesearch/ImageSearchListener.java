/*
 * Declares one callback, onImageSearchItemSelected, that receives the chosen Bitmap.
 */
package com.zenrodor.imagesearch;

import android.graphics.Bitmap;

public interface ImageSearchListener {
    void onImageSearchItemSelected(Bitmap bitmap);
}
