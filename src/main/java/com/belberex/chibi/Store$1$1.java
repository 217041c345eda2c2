package com.belberex.chibi;

import android.content.DialogInterface;

class Store$1$1
implements DialogInterface.OnClickListener
{
  final Store$1 listener;

  Store$1$1(Store$1 listener)
  {
    this.listener = listener;
  }

  @Override
  public void onClick(DialogInterface dialog, int id)
  {
    dialog.cancel();
  }
}
