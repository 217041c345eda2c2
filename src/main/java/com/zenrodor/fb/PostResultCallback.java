/*
 * Ends an upload: shows a failure or success alert depending on whether the response carries an
 * error, then dismisses the progress dialog if the activity still holds one.
 */
package com.zenrodor.fb;

import com.facebook.Request;
import com.facebook.Response;

class PostResultCallback implements Request.Callback {
    final FBMain activity;

    PostResultCallback(FBMain activity) {
        this.activity = activity;
    }


    @Override
    public void onCompleted(Response response) {
        try {
            response.getGraphObject().getInnerJSONObject().getString("id");
        } catch (Exception e) {
            ;
        }
        if (response.getError() != null)
            FBMain.doAlert(activity.getResources().getString(FBMain.getIDString("FB_POST_FAIL")));
        else
            FBMain.doAlert(activity.getResources().getString(FBMain.getIDString("FB_POST_SUCCESS")));
        // The dialog may already be null after onDestroy.
        if (activity.progressDialog != null)
            activity.progressDialog.dismiss();

    }
}
