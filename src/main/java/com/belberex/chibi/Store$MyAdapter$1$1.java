package com.belberex.chibi;

import android.content.DialogInterface;

class Store$MyAdapter$1$1
implements DialogInterface.OnClickListener
{
  final Store$MyAdapter$1 listener;

  Store$MyAdapter$1$1(Store$MyAdapter$1 listener)
  {
    this.listener = listener;
  }

  @Override
  public void onClick(DialogInterface dialog, int id)
  {
    dialog.cancel();
  }
}
