/*
 * Finishes the activity whenever the view it is registered on is clicked.
 */
package com.zenrodor.fb;

import android.view.View;

class CloseClickListener implements View.OnClickListener {
    final FBMain activity;

    CloseClickListener(FBMain activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
