package com.belberex.chibi;

import android.widget.BaseAdapter;

class Store$4
implements Runnable
{
  final Store store;

  Store$4(Store store)
  {
    this.store = store;
  }

  @Override
  public void run()
  {
    ((BaseAdapter)this.store.gridView.getAdapter()).notifyDataSetChanged();
  }
}
