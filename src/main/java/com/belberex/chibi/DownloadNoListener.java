/*
 * Closes the download prompt without starting anything, so the purchased tile stays undownloaded.
 */
package com.belberex.chibi;

import android.content.DialogInterface;

class DownloadNoListener
implements DialogInterface.OnClickListener
{
  final TileClickListener listener;

  DownloadNoListener(TileClickListener listener)
  {
    this.listener = listener;
  }

  @Override
  public void onClick(DialogInterface dialog, int id)
  {
    dialog.cancel();
  }
}
