package com.belberex.chibi;

import android.widget.BaseAdapter;

class Store$MyAdapter$1$3
implements Runnable
{
  final Store$MyAdapter$1 listener;

  Store$MyAdapter$1$3(Store$MyAdapter$1 listener)
  {
    this.listener = listener;
  }

  @Override
  public void run()
  {
    ((BaseAdapter)this.listener.adapter.store.gridView.getAdapter()).notifyDataSetChanged();
  }
}
