// Stand-in for Facebook's Android SDK class Facebook: see the class comment.
package org.drademex.angrysticks.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.UUID;

import org.drademex.angrysticks.util.GlobalBean;

/**
 * Stand-in for Facebook's Android SDK class Facebook (sign-in service; the app kept the SDK's
 * classes in its own package): authorize signs in at once with a made-up token, and every request
 * is a form POST to the game-server stand-in's "graph/" paths, whose answer body is returned.
 */
public class Facebook {

	public static final String TOKEN = "access_token";
	public static final String EXPIRES = "expires_in";

	/** Test switch: when set, authorize fails with this message. */
	public static String errorAutorizacion = null;

	private final String appId;
	private String accessToken = null;
	private long accessExpires = 0;

	public Facebook(String appId) {
		this.appId = appId;
	}

	/** Signs in at once: a new token valid for one hour goes to listener.onComplete (or fails, see errorAutorizacion). */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		if (errorAutorizacion != null) {
			listener.onError(new DialogError(errorAutorizacion));
			return;
		}
		setAccessToken("stub-" + appId + "-" + UUID.randomUUID());
		setAccessExpires(System.currentTimeMillis() + 3600 * 1000L);
		Bundle values = new Bundle();
		values.putString(TOKEN, accessToken);
		values.putString(EXPIRES, "3600");
		listener.onComplete(values);
	}

	public String logout(Context context) throws MalformedURLException, IOException {
		setAccessToken(null);
		setAccessExpires(0);
		return "true";
	}

	/** Graph call on graphPath (e.g. "me", "me/friends"). */
	public String request(String graphPath) throws MalformedURLException, IOException {
		return request(graphPath, new Bundle(), "GET");
	}

	/** Old REST call: parameters carry "method" (e.g. "stream.publish"). */
	public String request(Bundle parameters) throws MalformedURLException, IOException {
		if (!parameters.containsKey("method")) {
			throw new IllegalArgumentException("API method must be specified.");
		}
		return request(null, parameters, "GET");
	}

	/**
	 * Form POST of the parameters plus access_token (byte[] values in base64) to
	 * getServidor() + "graph/" + graphPath, or "graph/restserver" when graphPath is null; a graph
	 * call also sends its httpMethod as "method". Returns the answer body.
	 */
	public String request(String graphPath, Bundle parameters, String httpMethod)
			throws FileNotFoundException, MalformedURLException, IOException {
		StringBuilder form = new StringBuilder();
		for (String key : parameters.keySet()) {
			Object valor = parameters.get(key);
			if (valor instanceof byte[]) {
				valor = Base64.getEncoder().encodeToString((byte[]) valor);
			}
			campo(form, key, String.valueOf(valor));
		}
		if (graphPath != null) {
			campo(form, "method", httpMethod);
		}
		if (isSessionValid()) {
			campo(form, TOKEN, accessToken);
		}
		String url = GlobalBean.getServidor() + "graph/" + (graphPath == null ? "restserver" : graphPath);
		GlobalBean.d("Facebook request: " + url);

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			InputStream in = conn.getResponseCode() >= 400 && conn.getErrorStream() != null
					? conn.getErrorStream() : conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				body.write(buf, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	private static void campo(StringBuilder form, String key, String valor) throws IOException {
		if (form.length() > 0) {
			form.append('&');
		}
		form.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(valor, "UTF-8"));
	}

	public boolean isSessionValid() {
		return getAccessToken() != null
				&& (getAccessExpires() == 0 || System.currentTimeMillis() < getAccessExpires());
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	/** Answers of the sign-in dialog. */
	public static interface DialogListener {

		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}
}
