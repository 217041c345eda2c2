/*
 * Stand-in for the Facebook SDK 3 response: the connection, the JSON answer and the error.
 */
package com.facebook;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class Response {

	final HttpURLConnection connection;
	final GraphObject graphObject;
	final FacebookRequestError error;

	Response(HttpURLConnection connection, final JSONObject json, FacebookRequestError error) {
		this.connection = connection;
		this.error = error;
		// Every JSON answer, whatever the path, becomes a GraphUser; the SDK gives a plain
		// GraphObject that must be cast.
		this.graphObject = json == null ? null : new User(json);
	}

	public GraphObject getGraphObject() {
		return graphObject;
	}

	public FacebookRequestError getError() {
		return error;
	}

	public HttpURLConnection getConnection() {
		return connection;
	}

	static class User implements GraphUser {
		final JSONObject json;

		User(JSONObject json) {
			this.json = json;
		}

		@Override
		public JSONObject getInnerJSONObject() {
			return json;
		}

		@Override
		public String getId() {
			return json.optString("id", null);
		}

		@Override
		public String getName() {
			return json.optString("name", null);
		}
	}
}
