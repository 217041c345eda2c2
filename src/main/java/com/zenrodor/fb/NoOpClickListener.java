/*
 * Does nothing on click, so a view can take clicks without any action.
 */
package com.zenrodor.fb;

import android.view.View;

class NoOpClickListener implements View.OnClickListener {
    final FBMain activity;

    NoOpClickListener(FBMain activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) { ;}
}
