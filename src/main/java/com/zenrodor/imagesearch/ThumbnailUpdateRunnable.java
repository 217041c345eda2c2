/*
 * Posted to the UI thread after a thumbnail is cached; it tells the grid adapter its data changed
 * so visible cells redraw with the new bitmap.
 */
package com.zenrodor.imagesearch;

import android.widget.BaseAdapter;

class ThumbnailUpdateRunnable implements Runnable {

        final ThumbnailLoadTask task;

        ThumbnailUpdateRunnable(ThumbnailLoadTask task) {
            this.task = task;
        }

        @Override
        public void run() {
            ((BaseAdapter) task.search.resultGrid.getAdapter()).notifyDataSetChanged();
        }

    }
