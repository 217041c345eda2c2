/*
 * Handles taps on character tiles by the flat index in their tag. A purchased character opens in
 * Studio when its en.xml exists; otherwise a download prompt hands over to DownloadYesListener,
 * and taps are ignored while its group downloads. A character for sale starts a purchase: it and
 * its same-group neighbours are marked isBuying, the grid is redrawn, and the platform's in-app
 * activity is started for a result.
 */
package com.belberex.chibi;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;
import com.belberex.chibi.model.ChibiCharacter;
import com.belberex.chibi.util.PacksUtils;
import com.zenrodor.inapps.InAppsAmazon;
import com.zenrodor.inapps.InAppsAndroid;
import com.zenrodor.inapps.InAppsOperation;

class TileClickListener
implements View.OnClickListener
{
  final StoreAdapter adapter;

  TileClickListener(StoreAdapter adapter)
  {
    this.adapter = adapter;
  }

  @Override
  public void onClick(View view)
  {
    // Tags below charsOrded.size() are purchased characters; with 5 purchased, tag 7 is charsBuy
    // index 2.
    if ((Integer)view.getTag() < AppSettings.charsOrded.size())
    {
      ChibiCharacter st = AppSettings.charsOrded.get((Integer)view.getTag());

      if (this.adapter.store.downloading.containsKey(st.groupName))
        return;

      // An en.xml in the character's folder counts as a finished download, and ChibiDownloadTask
      // calls resetChibi when that file is missing after unzipping.
      if (PacksUtils.checkFileExists(st.version, st.name, "en.xml")) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this.adapter.store, Studio.class);

        Bundle b = new Bundle();
        // Studio receives the character's name under the "chibi" key.
        b.putString("chibi", st.name);
        i.putExtras(b);

        this.adapter.store.startActivity(i);
        this.adapter.store.overridePendingTransition(AppSettings.getIDAnim("push_right_in"), AppSettings.getIDAnim("push_right_out"));
      } else {
        int auxPosChibi = (Integer)view.getTag();

        AlertDialog.Builder builder = new AlertDialog.Builder(this.adapter.store);

        builder.setMessage(this.adapter.store.getResources().getString(AppSettings.getIDString("STR_DOWNLOAD")))
          .setTitle(this.adapter.store.getResources().getString(AppSettings.getIDString("STR_DOWNLOAD_TITLE")))
          .setCancelable(false)
          .setPositiveButton(this.adapter.store.getResources().getString(AppSettings.getIDString("STR_YES")), new DownloadYesListener(this, auxPosChibi, st))
          .setNegativeButton(this.adapter.store.getResources().getString(AppSettings.getIDString("STR_NO")), new DownloadNoListener(this));

        if (!this.adapter.store.isFinishing())
          builder.create().show();
      }
    }
    else
    {
      int auxPosChibi = (Integer)view.getTag() - AppSettings.charsOrded.size();
      ChibiCharacter ch = AppSettings.charsBuy.get(auxPosChibi);

      // Another tap during a purchase or a download does nothing, so each tile runs at most one
      // purchase at a time.
      if ((ch.isBuying) || (ch.isDownloading)) {
        return;
      }
      // prevBuying and nextBuying are this character's neighbours in charsBuy, kept on the store.
      this.adapter.store.prevBuying = null;
      this.adapter.store.nextBuying = null;

      if (auxPosChibi > 0) {
        this.adapter.store.prevBuying = AppSettings.charsBuy.get(auxPosChibi - 1);
      }

      if (auxPosChibi < AppSettings.charsBuy.size() - 1) {
        this.adapter.store.nextBuying = AppSettings.charsBuy.get(auxPosChibi + 1);
      }

      ch.isBuying = true;

      // The purchase covers the whole group, since its SKU is built from groupName, so a neighbour
      // in the same group is marked as buying too.
      if ((this.adapter.store.prevBuying != null) && 
        (this.adapter.store.prevBuying.groupName.equals(ch.groupName))) {
        this.adapter.store.prevBuying.isBuying = true;
      }

      if ((this.adapter.store.nextBuying != null) && 
        (this.adapter.store.nextBuying.groupName.equals(ch.groupName))) {
        this.adapter.store.nextBuying.isBuying = true;
      }

      // runOnUiThread runs the redraw at once when the caller is already on the UI thread.
      this.adapter.store.runOnUiThread(new BuyStartRefresh(this));

      EasyTracker.getTracker().sendEvent("Buy Chibi", "Click", ch.groupName, 1L);

      Bundle b = new Bundle();
      InAppsOperation op = new InAppsOperation();
      op.operation = 4496;
      // The SKU is the group name after the app's package prefix.
      op.skus.add("com.belberex.chibi." + ch.groupName);

      b.putSerializable("inappobj", op);

      Intent i = null;
      if (AppSettings.isKindle)
        i = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this.adapter.store, InAppsAmazon.class);
      else {
        i = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this.adapter.store, InAppsAndroid.class);
      }

      i.putExtras(b);
      this.adapter.store.startActivityForResult(i, 4496);
    }
  }
}
