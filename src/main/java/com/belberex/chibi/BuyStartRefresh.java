/*
 * Redraws the store grid after a purchase starts, so tiles marked isBuying show their spinner; it
 * is posted through runOnUiThread.
 */
package com.belberex.chibi;

import android.widget.BaseAdapter;

class BuyStartRefresh
implements Runnable
{
  final TileClickListener listener;

  BuyStartRefresh(TileClickListener listener)
  {
    this.listener = listener;
  }

  @Override
  public void run()
  {
    ((BaseAdapter)this.listener.adapter.store.gridView.getAdapter()).notifyDataSetChanged();
  }
}
