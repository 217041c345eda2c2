/*
 * Redraws the store grid from its adapter's current data when run on the UI thread.
 */
package com.belberex.chibi;

import android.widget.BaseAdapter;

class PurchaseFailRefresh
implements Runnable
{
  final Store store;

  PurchaseFailRefresh(Store store)
  {
    this.store = store;
  }

  @Override
  public void run()
  {
    ((BaseAdapter)this.store.gridView.getAdapter()).notifyDataSetChanged();
  }
}
