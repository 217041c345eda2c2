/*
 * Handles the OK button of the dialog built in ErrorDialogTask by cancelling the dialog, which
 * closes it.
 */
package com.zenrodor.imagesearch;

import android.content.DialogInterface;

class ErrorDialogClickListener implements DialogInterface.OnClickListener {

    final ErrorDialogTask task;

    ErrorDialogClickListener(ErrorDialogTask task) {
        this.task = task;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int id) {
        dialog.cancel();
    }

}
