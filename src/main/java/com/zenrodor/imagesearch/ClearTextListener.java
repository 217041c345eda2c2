/*
 * Empties the search field's text when the clear button is clicked; ImageSearch.onCreate attaches
 * it.
 */
package com.zenrodor.imagesearch;

import android.view.View;

class ClearTextListener implements View.OnClickListener {

    final ImageSearch search;

    ClearTextListener(ImageSearch search) {
        this.search = search;
    }

    @Override
    public void onClick(View v) {
        search.searchField.setText("");
    }

}
