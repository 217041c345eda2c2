/*
 * Redraws the store grid through its adapter, as a Runnable that can be posted to the UI thread.
 */
package com.belberex.chibi;

import android.widget.BaseAdapter;

class DownloadStartRefresh
implements Runnable
{
  final Store store;

  DownloadStartRefresh(Store store)
  {
    this.store = store;
  }

  @Override
  public void run()
  {
    ((BaseAdapter)this.store.gridView.getAdapter()).notifyDataSetChanged();
  }
}
