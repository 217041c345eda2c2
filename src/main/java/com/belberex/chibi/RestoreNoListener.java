/*
 * Declining the restore prompt only closes the dialog, and no restore request is sent.
 */
package com.belberex.chibi;

import android.content.DialogInterface;

class RestoreNoListener
implements DialogInterface.OnClickListener
{
  final RestoreClickListener listener;

  RestoreNoListener(RestoreClickListener listener)
  {
    this.listener = listener;
  }

  @Override
  public void onClick(DialogInterface dialog, int id)
  {
    dialog.cancel();
  }
}
