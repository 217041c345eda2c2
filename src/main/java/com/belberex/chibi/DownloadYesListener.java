/*
 * When a download is confirmed, finds the neighbour in charsOrded that belongs to the same group
 * as the chosen character and starts the download of both through the store.
 */
package com.belberex.chibi;

import android.content.DialogInterface;

import com.belberex.chibi.model.ChibiCharacter;

class DownloadYesListener
implements DialogInterface.OnClickListener
{
  final TileClickListener listener;
  final int auxPosChibi;
  final ChibiCharacter st;

  DownloadYesListener(TileClickListener listener, int auxPosChibi, ChibiCharacter st)
  {
    this.listener = listener;
    this.auxPosChibi = auxPosChibi;
    this.st = st;
  }

  @Override
  public void onClick(DialogInterface dialog, int id)
  {
    this.listener.adapter.store.prevBuying = null;
    this.listener.adapter.store.nextBuying = null;

    // Neighbours are found by list position only, so the first and the last entries have just one.
    if (this.auxPosChibi > 0) {
      this.listener.adapter.store.prevBuying = AppSettings.charsOrded.get(this.auxPosChibi - 1);
    }

    if (this.auxPosChibi < AppSettings.charsOrded.size() - 1) {
      this.listener.adapter.store.nextBuying = AppSettings.charsOrded.get(this.auxPosChibi + 1);
    }

    this.st.isBuying = false;

    ChibiCharacter aux1 = null;
    ChibiCharacter aux2 = null;

    // Find the other character of the same group next to the selected one
    if (this.listener.adapter.store.prevBuying != null) {
      aux1 = this.listener.adapter.store.prevBuying.groupName.equals(this.st.groupName) ? this.listener.adapter.store.prevBuying : aux1;
    }

    if (this.listener.adapter.store.nextBuying != null) {
      aux2 = this.listener.adapter.store.nextBuying.groupName.equals(this.st.groupName) ? this.listener.adapter.store.nextBuying : aux1;
    }
    else
    {
      aux2 = aux1;
    }

    // With charsOrded [A1, A2, B1] and A2 chosen, the next entry B1 is in another group, so aux2
    // falls back to A1; aux2 stays null when neither neighbour matches.
    this.listener.adapter.store.startDownload(this.st, aux2);
  }
}
