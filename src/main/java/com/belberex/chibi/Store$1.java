package com.belberex.chibi;

import android.app.AlertDialog;
import android.view.View;

class Store$1
implements View.OnClickListener
{
  final Store store;

  Store$1(Store store)
  {
    this.store = store;
  }

  @Override
  public void onClick(View view)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this.store);

    builder.setMessage(this.store.getResources().getString(AppSettings.getIDString("STR_RESTORE_PURCHASES")))
      .setTitle(this.store.getResources().getString(AppSettings.getIDString("STR_RESTORE_PURCHASES_TITLE")))
      .setCancelable(false)
      .setPositiveButton(this.store.getResources().getString(AppSettings.getIDString("STR_YES")), new Store$1$2(this))
      .setNegativeButton(this.store.getResources().getString(AppSettings.getIDString("STR_NO")), new Store$1$1(this));

    if (!this.store.isFinishing())
      builder.create().show();
  }
}
