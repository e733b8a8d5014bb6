// Stand-in for Facebook's Android SDK class Util: see the class comment.
package org.drademex.angrysticks.facebook;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Facebook's Android SDK class Util (sign-in service; the app kept the SDK's classes
 * in its own package): parses a Graph answer.
 */
public final class Util {

	private Util() {
	}

	/** The answer as JSON; an answer with an "error" member throws FacebookError. */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		JSONObject json = new JSONObject(response);
		if (json.has("error")) {
			JSONObject error = json.optJSONObject("error");
			throw new FacebookError(error != null ? error.optString("message") : json.getString("error"));
		}
		return json;
	}
}
