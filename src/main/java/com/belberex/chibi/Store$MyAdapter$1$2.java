package com.belberex.chibi;

import android.content.DialogInterface;

import com.belberex.chibi.model.ChibiCharacter;

class Store$MyAdapter$1$2
implements DialogInterface.OnClickListener
{
  final Store$MyAdapter$1 listener;
  final int auxPosChibi;
  final ChibiCharacter st;

  Store$MyAdapter$1$2(Store$MyAdapter$1 listener, int auxPosChibi, ChibiCharacter st)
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

    if (this.auxPosChibi > 0) {
      Store store = this.listener.adapter.store;
      ChibiCharacter previous = AppSettings.charsOrded.get(this.auxPosChibi - 1);
      store.prevBuying = previous;
    }

    if (this.auxPosChibi < AppSettings.charsOrded.size() - 1) {
      Store store = this.listener.adapter.store;
      ChibiCharacter next = AppSettings.charsOrded.get(this.auxPosChibi + 1);
      store.nextBuying = next;
    }

    this.st.isBuying = false;
    this.st.isBuying = false;

    ChibiCharacter aux1 = null;
    ChibiCharacter aux2 = null;

    // Find the other character of the same group next to the selected one
    if (this.listener.adapter.store.prevBuying != null) {
      ChibiCharacter candidate = this.listener.adapter.store.prevBuying.groupName.equals(this.st.groupName) ? this.listener.adapter.store.prevBuying : aux1;
      aux1 = candidate;
    }

    if (this.listener.adapter.store.nextBuying != null) {
      ChibiCharacter candidate = this.listener.adapter.store.nextBuying.groupName.equals(this.st.groupName) ? this.listener.adapter.store.nextBuying : aux1;
      aux2 = candidate;
    }
    else
    {
      aux2 = aux1;
    }

    this.listener.adapter.store.startDownload(this.st, aux2);
  }
}
