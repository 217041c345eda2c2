package com.belberex.chibi;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.analytics.tracking.android.EasyTracker;
import com.zenrodor.inapps.InAppsAmazon;
import com.zenrodor.inapps.InAppsAndroid;
import com.zenrodor.inapps.InAppsOperation;

class Store$1$2
implements DialogInterface.OnClickListener
{
  final Store$1 listener;

  Store$1$2(Store$1 listener)
  {
    this.listener = listener;
  }

  @Override
  public void onClick(DialogInterface dialog, int id)
  {
    EasyTracker.getTracker().sendEvent("Restore", "Click", "Yes", 0L);

    this.listener.store.restoreProgress.setVisibility(0);

    Bundle b = new Bundle();
    InAppsOperation op = new InAppsOperation();
    op.operation = 8848;

    b.putSerializable("inappobj", op);

    Intent i;
    if (AppSettings.isKindle)
      i = new Intent("android.intent.action.VIEW", Uri.EMPTY, this.listener.store, InAppsAmazon.class);
    else
      i = new Intent("android.intent.action.VIEW", Uri.EMPTY, this.listener.store, InAppsAndroid.class);

    i.putExtras(b);

    this.listener.store.startActivityForResult(i, 8848);
  }
}
