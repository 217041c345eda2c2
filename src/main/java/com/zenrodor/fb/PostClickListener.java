/*
 * Uploads the chosen media when the post button is clicked, under a progress dialog that the user
 * cannot cancel. An "image" media type sends photoToUpload and any other type sends videoFile.
 * Each goes out as an async request whose result reaches the activity's postCallback.
 */
package com.zenrodor.fb;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;

import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Session;

import java.io.FileNotFoundException;

class PostClickListener implements View.OnClickListener {
    final FBMain activity;

    PostClickListener(FBMain activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The progress dialog cannot be cancelled by the user. PostResultCallback or a failure
        // branch below dismisses it.
        activity.progressDialog = ProgressDialog.show(activity,
                activity.getResources().getString(FBMain
                        .getIDString("FB_PROCESS_TITLE")),
                activity.getResources().getString(FBMain
                        .getIDString("FB_PROCESS")), false, false);
        if (activity.mediaType.equals("image")) {

            //Upload photo
            if (FBMain.photoToUpload != null) {
                // The upload is sent only when photoToUpload is set; without it the post fails.
                Request request = Request.newUploadPhotoRequest(Session.getActiveSession(),
                        FBMain.photoToUpload, activity.postCallback);
                // The Kindle flag only switches which string resource is used; the same text fills
                // both caption and name.
                Bundle params = request.getParameters();
                if (!FBMain.isKindle) {
                    params.putString("caption",
                            activity.getResources().getString(FBMain
                                    .getIDString("FB_POST_MESSAGE")));
                    params.putString("name", activity.getResources().getString(FBMain
                            .getIDString("FB_POST_MESSAGE")));
                } else {
                    params.putString("caption",
                            activity.getResources().getString(FBMain
                                    .getIDString("FB_POST_MESSAGE_KINDLE")));
                    params.putString("name", activity.getResources().getString(FBMain
                            .getIDString("FB_POST_MESSAGE_KINDLE")));
                }
                request.setParameters(params);
                // RequestAsyncTask runs the upload off the UI thread and calls postCallback when
                // it completes.
                new RequestAsyncTask(request).execute();
            } else {
                // Nothing was sent, so no callback will come and the dialog has to be dismissed
                // here.
                FBMain.doAlert(activity.getResources().getString(FBMain.getIDString("FB_POST_FAIL")));
                activity.progressDialog.dismiss();
            }
        } else //Upload video
            try {
                // newUploadVideoRequest opens the file itself and throws FileNotFoundException
                // when it cannot, before any request is sent.
                Request request = Request.newUploadVideoRequest(Session.getActiveSession(),
                        activity.videoFile, activity.postCallback);
                Bundle params = request.getParameters();
                // Video posts only get a caption, no name.
                if (!FBMain.isKindle)
                    params.putString("caption", activity.getResources()
                            .getString(FBMain.getIDString("FB_POST_MESSAGE")));
                else
                    params.putString("caption",
                            activity.getResources().getString(FBMain
                                    .getIDString("FB_POST_MESSAGE_KINDLE")));
                request.setParameters(params);
                new RequestAsyncTask(request).execute();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                FBMain.doAlert(activity.getResources().getString(FBMain.getIDString("FB_POST_FAIL")));
                // Dismissing here as well, because a failed file open means postCallback never
                // runs.
                if (activity.progressDialog != null)
                    activity.progressDialog.dismiss();
            }
    }
}
