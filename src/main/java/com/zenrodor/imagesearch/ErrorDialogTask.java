/*
 * Builds an error dialog with one OK button that back cannot dismiss; ImageSearch.showError posts
 * it to the UI thread.
 */
package com.zenrodor.imagesearch;

import android.app.AlertDialog;

class ErrorDialogTask implements Runnable {

    final ImageSearch search;
    final String message;

    ErrorDialogTask(ImageSearch search, String message) {
        this.search = search;
        this.message = message;
    }

    @Override
    public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(search);
        builder.setMessage(message)
        .setCancelable(false)
        .setPositiveButton(search.getResources().getString(android.R.string.ok), new ErrorDialogClickListener(this));
        // No dialog is shown once the activity is finishing, since its window is going away.
        if (!search.isFinishing()) {
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

}
