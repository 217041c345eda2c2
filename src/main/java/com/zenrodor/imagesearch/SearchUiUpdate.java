/*
 * Runs on the UI thread after each search attempt, successful or not. It restores the search
 * button, hides both progress views, and tells the grid adapter to redraw from the refilled lists.
 */
package com.zenrodor.imagesearch;

import android.view.View;
import android.widget.BaseAdapter;

class SearchUiUpdate implements Runnable {

    final SearchTask task;

    SearchUiUpdate(SearchTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // fix up progress bars
        task.search.searchButton.setVisibility(View.VISIBLE);
        task.search.progressBar.setVisibility(View.GONE);
        task.search.findViewById(task.progressId).setVisibility(View.GONE);
        // display search results in grid
        ((BaseAdapter) task.search.resultGrid.getAdapter()).notifyDataSetChanged();
    }

}
