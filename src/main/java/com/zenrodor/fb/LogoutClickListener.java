/*
 * Logs out by closing the active session; the close call is skipped when the session is already
 * closed.
 */
package com.zenrodor.fb;

import android.view.View;

import com.facebook.Session;

class LogoutClickListener implements View.OnClickListener {
    final FBMain activity;

    LogoutClickListener(FBMain activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Session session = Session.getActiveSession();
        if (!session.isClosed())
            session.close();
    }
}
