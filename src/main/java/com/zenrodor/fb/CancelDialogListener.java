/*
 * Cancels the dialog when its button is pressed, dismissing the activity's alerts.
 */
package com.zenrodor.fb;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
