/*
 * Asks in a yes/no dialog whether to restore purchases. Yes hands over to RestoreYesListener and
 * No only closes the dialog; the back key cannot dismiss it.
 */
package com.belberex.chibi;

import android.app.AlertDialog;
import android.view.View;

class RestoreClickListener
implements View.OnClickListener
{
  final Store store;

  RestoreClickListener(Store store)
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
      .setPositiveButton(this.store.getResources().getString(AppSettings.getIDString("STR_YES")), new RestoreYesListener(this))
      .setNegativeButton(this.store.getResources().getString(AppSettings.getIDString("STR_NO")), new RestoreNoListener(this));

    // Showing a dialog on an activity that is finishing can throw, because its window is going
    // away.
    if (!this.store.isFinishing())
      builder.create().show();
  }
}
