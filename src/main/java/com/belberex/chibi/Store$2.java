package com.belberex.chibi;

import android.content.DialogInterface;

class Store$2
implements DialogInterface.OnClickListener
{
  final Store store;

  Store$2(Store store)
  {
    this.store = store;
  }

  @Override
  public void onClick(DialogInterface dialog, int id)
  {
    dialog.cancel();
  }
}
