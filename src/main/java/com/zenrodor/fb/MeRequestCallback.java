/*
 * Handles the asynchronous me request: records the user, saves name and id, moves the UI to
 * browsing or posting and refreshes the header.
 */
package com.zenrodor.fb;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;

class MeRequestCallback implements Request.GraphUserCallback {
    final FBMain activity;
    final Session session;

    MeRequestCallback(FBMain fbMain, Session session) {
        this.activity = fbMain;
        this.session = session;
    }

    @Override
    public void onCompleted(GraphUser user, Response response) {
        // Stored even when null, so a failed request leaves the header in its logged-out look
        // after updateUserView.
        FBMain.user = user;
        // A result for a session that is no longer active is neither saved nor acted on.
        if (session == Session.getActiveSession() && user != null) {
            SharedPreferences.Editor editor = activity.getSharedPreferences("facebook_settings", Context.MODE_PRIVATE).edit();
            editor.putString("name", user.getName());
            editor.putString("id", user.getId());
            editor.commit();

            if (activity.operation.equals("get")) activity.showFriends(true);
            else activity.postLayout.setVisibility(View.VISIBLE);
        }
        if (response.getError() != null)
            FBMain.doAlert(activity.getResources().getString(FBMain.getIDString("FB_SERVER_ERROR")));
        activity.updateUserView();
    }
}
