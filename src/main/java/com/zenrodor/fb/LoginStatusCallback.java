/*
 * Session status callback that keeps the login state, the stored token and the screen in step.
 * When the session opens, it checks read permissions first and then publish permissions,
 * requesting any missing set and returning early. With both sets granted, it saves the token in
 * the facebook_settings preferences and passes the session to main. Any other state wipes the
 * saved name and token, clears the user, and hides the post layout and all four fragments.
 * updateUserView runs at the end of both paths, but not after a permission request.
 */
package com.zenrodor.fb;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionState;

import java.util.List;

class LoginStatusCallback implements Session.StatusCallback {

    LoginStatusCallback(FBMain main) {
        this.main = main;
    }

    @Override
    public void call(Session session, SessionState state, Exception exception) {
        SharedPreferences preferences =
                main.getSharedPreferences("facebook_settings", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();

        if (state != null && state.isOpened()) {
            if (session != null) {
                List<String> permissions = session.getPermissions();

                // On a permission request the method returns without saving anything or updating
                // the user view.
                if (!permissions.containsAll(main.readPermissions)) {
                    Session.NewPermissionsRequest newPermissionsRequest =
                            new Session.NewPermissionsRequest(main, main.readPermissions).setDefaultAudience(SessionDefaultAudience.FRIENDS);
                    session.requestNewPublishPermissions(newPermissionsRequest);
                    return;
                }

                if (!permissions.containsAll(main.publishPermissions)) {
                    Session.NewPermissionsRequest newPermissionsRequest =
                            new Session.NewPermissionsRequest(main, main.publishPermissions).setDefaultAudience(SessionDefaultAudience.FRIENDS);
                    session.requestNewPublishPermissions(newPermissionsRequest);
                    return;
                }
            }

            // commit writes the token to preferences before SetSession runs.
            editor.putString("token", session.getAccessToken());
            editor.commit();

            main.SetSession(session);
        } else {
            // Empty strings, rather than removed keys, mark the logged-out state in preferences.
            editor.putString("name", "");
            editor.putString("token", "");
            editor.commit();

            FBMain.user = null;

            main.postLayout.setVisibility(View.GONE);

            FragmentManager fm = main.getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            // All four hides go into one transaction, so they take effect together.
            ft.hide(main.previewFragment);
            ft.hide(main.albumsFragment);
            ft.hide(main.friendsFragment);
            ft.hide(main.photosFragment);

            ft.commit();
        }

        main.updateUserView();
    }

    /**
     * Activity whose preferences, permission lists, layout and fragments this callback reads and
     * changes.
     */
    final FBMain main;
}
