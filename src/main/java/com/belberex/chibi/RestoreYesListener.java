/*
 * Confirms a restore: it logs the choice, shows the store's restore spinner and launches the
 * platform's in-app activity with a restore operation, with the result coming back to the store.
 */
package com.belberex.chibi;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;
import com.zenrodor.inapps.InAppsAmazon;
import com.zenrodor.inapps.InAppsAndroid;
import com.zenrodor.inapps.InAppsOperation;

class RestoreYesListener
implements DialogInterface.OnClickListener
{
  final RestoreClickListener listener;

  RestoreYesListener(RestoreClickListener listener)
  {
    this.listener = listener;
  }

  @Override
  public void onClick(DialogInterface dialog, int id)
  {
    EasyTracker.getTracker().sendEvent("Restore", "Click", "Yes", 0L);

    this.listener.store.restoreProgress.setVisibility(View.VISIBLE);

    Bundle b = new Bundle();
    InAppsOperation op = new InAppsOperation();
    // The same 8848 is used as the operation and, below, as the request code of the activity
    // result.
    op.operation = 8848;

    b.putSerializable("inappobj", op);

    Intent i;
    // Kindle devices go to the Amazon in-app activity and all others to the Android one.
    if (AppSettings.isKindle)
      i = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this.listener.store, InAppsAmazon.class);
    else
      i = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this.listener.store, InAppsAndroid.class);

    i.putExtras(b);

    this.listener.store.startActivityForResult(i, 8848);
  }
}
