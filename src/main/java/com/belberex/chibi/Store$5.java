package com.belberex.chibi;

import android.widget.BaseAdapter;

class Store$5
implements Runnable
{
  final Store store;

  Store$5(Store store)
  {
    this.store = store;
  }

  @Override
  public void run()
  {
    ((BaseAdapter)this.store.gridView.getAdapter()).notifyDataSetChanged();
  }
}
