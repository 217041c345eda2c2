/*
 * Dialog button handler that only closes its dialog and leaves the store as it is.
 */
package com.belberex.chibi;

import android.content.DialogInterface;

class RestoreFailOkListener
implements DialogInterface.OnClickListener
{
  final Store store;

  RestoreFailOkListener(Store store)
  {
    this.store = store;
  }

  @Override
  public void onClick(DialogInterface dialog, int id)
  {
    dialog.cancel();
  }
}
