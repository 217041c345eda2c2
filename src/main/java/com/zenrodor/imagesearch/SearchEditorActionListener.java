/*
 * Starts a search when the keyboard's Done action fires in the search field.
 */
package com.zenrodor.imagesearch;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class SearchEditorActionListener implements TextView.OnEditorActionListener {

    final ImageSearch search;

    SearchEditorActionListener(ImageSearch search) {
        this.search = search;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            search.startSearch();
        }
        // Returning false leaves the action unconsumed, so the default Done handling, such as
        // closing the keyboard, still runs.
        return false;
    }

}
