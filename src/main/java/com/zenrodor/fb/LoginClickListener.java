/*
 * Starts login when the login button is clicked.
 */
package com.zenrodor.fb;

import android.view.View;

import com.facebook.Session;

class LoginClickListener implements View.OnClickListener {
    final FBMain activity;

    LoginClickListener(FBMain activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Session session = Session.getActiveSession();
        // A session that is neither open nor closed, such as a fresh one, is opened in place with
        // the activity's permission list; an open or closed session is replaced by a new active
        // session with the login UI allowed.
        if (!session.isOpened() && !session.isClosed()) {

            session.openForPublish(new Session.OpenRequest(activity).setCallback(activity.sessionCallback)
                    .setPermissions(activity.readPermissions));

        } else {
            Session.openActiveSession(activity, true, activity.sessionCallback);
        }
    }
}
