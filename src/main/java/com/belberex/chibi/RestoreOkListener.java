/*
 * Button handler that closes its dialog and changes nothing else in the store.
 */
package com.belberex.chibi;

import android.content.DialogInterface;

class RestoreOkListener
implements DialogInterface.OnClickListener
{
  final Store store;

  RestoreOkListener(Store store)
  {
    this.store = store;
  }

  @Override
  public void onClick(DialogInterface dialog, int id)
  {
    dialog.cancel();
  }
}
