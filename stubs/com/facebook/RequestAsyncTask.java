/*
 * Stand-in for the Facebook SDK 3 request task: runs a Request off the UI thread and hands the
 * Response to its callback on the UI thread.
 */
package com.facebook;

import android.os.AsyncTask;

public class RequestAsyncTask extends AsyncTask<Void, Void, Response> {

	final Request request;

	public RequestAsyncTask(Request request) {
		this.request = request;
	}

	@Override
	protected Response doInBackground(Void... params) {
		return request.executeAndWait();
	}

	@Override
	protected void onPostExecute(Response response) {
		if (request.callback != null)
			request.callback.onCompleted(response);
	}
}
