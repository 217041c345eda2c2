/*
 * Stand-in for the Facebook SDK 3 Graph request: it goes over HTTP to Settings.graphUrl, where
 * the server replacement in stubs/ answers. Uploads are posted as the file's bytes.
 */
package com.facebook;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.facebook.model.GraphUser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Request {

	final Session session;
	final String graphPath;
	Bundle parameters = new Bundle();
	Callback callback;
	byte[] upload;
	String uploadType;

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	Request(Session session, String graphPath, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.callback = callback;
	}

	public static Request newGraphPathRequest(Session session, String graphPath, Callback callback) {
		return new Request(session, graphPath, callback);
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return new Request(session, "me", new Callback() {
			@Override
			public void onCompleted(Response response) {
				callback.onCompleted(response.getGraphObject() == null ? null : new Response.User(response.getGraphObject().getInnerJSONObject()), response);
			}
		});
	}

	public static Request newUploadPhotoRequest(Session session, Bitmap image, Callback callback) {
		Request request = new Request(session, "me/photos", callback);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 90, out);
		request.upload = out.toByteArray();
		request.uploadType = "image/jpeg";
		return request;
	}

	public static Request newUploadVideoRequest(Session session, File file, Callback callback) throws FileNotFoundException {
		Request request = new Request(session, "me/videos", callback);
		InputStream in = new FileInputStream(file);
		try {
			request.upload = IOUtils.toByteArray(in);
			in.close();
		} catch (IOException e) {
			// A read failure is also reported as FileNotFoundException, the only checked exception
			// this signature declares.
			throw new FileNotFoundException(file.getPath());
		}
		request.uploadType = "video/mp4";
		return request;
	}

	public Bundle getParameters() {
		return parameters;
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public RequestAsyncTask executeAsync() {
		RequestAsyncTask task = new RequestAsyncTask(this);
		task.execute();
		return task;
	}

	/** Runs the request on the calling thread. */
	Response executeAndWait() {
		HttpURLConnection connection = null;
		try {
			// Every parameter goes into the query string, even with an upload, whereas the SDK
			// puts a POST's parameters in its multipart body.
			StringBuilder url = new StringBuilder(Settings.graphUrl).append(graphPath).append("?access_token=")
					.append(URLEncoder.encode(String.valueOf(session.getAccessToken()), "UTF-8"));
			for (String key : parameters.keySet())
				url.append('&').append(key).append('=').append(URLEncoder.encode(String.valueOf(parameters.get(key)), "UTF-8"));
			connection = (HttpURLConnection) new URL(url.toString()).openConnection();
			if (upload != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", uploadType);
				OutputStream out = connection.getOutputStream();
				out.write(upload);
				out.close();
			}
			// Any non-200 status, read failure or unparsable answer gives an empty
			// FacebookRequestError and no graph object; the SDK instead fills the error from the
			// server's error JSON.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return new Response(connection, null, new FacebookRequestError());
			InputStream in = connection.getInputStream();
			JSONObject json = new JSONObject(IOUtils.toString(in, "UTF-8"));
			in.close();
			return new Response(connection, json, null);
		} catch (IOException e) {
			return new Response(connection, null, new FacebookRequestError());
		} catch (JSONException e) {
			return new Response(connection, null, new FacebookRequestError());
		}
	}
}
