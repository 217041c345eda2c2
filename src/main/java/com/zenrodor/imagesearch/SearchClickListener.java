/*
 * Runs a search when the search button is clicked: it first hides the soft keyboard using the
 * search field's window token, then calls ImageSearch.startSearch.
 */
package com.zenrodor.imagesearch;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class SearchClickListener implements View.OnClickListener {

    final ImageSearch search;

    SearchClickListener(ImageSearch search) {
        this.search = search;
    }

    @Override
    public void onClick(View v) {
        //hide keypad
        final InputMethodManager inputManager = (InputMethodManager) search.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(search.searchField.getWindowToken(), 0);
        search.startSearch();
    }

}
