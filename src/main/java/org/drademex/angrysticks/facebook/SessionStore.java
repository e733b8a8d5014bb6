/*
 * Persists the Facebook access token and its expiry in a private preference file named
 * facebook-session. It loads them back into a Facebook object and can wipe them.
 */
package org.drademex.angrysticks.facebook;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Guarda la sesion de Facebook (token y caducidad) en SharedPreferences.
 */
public class SessionStore {

	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";
	private static final String KEY = "facebook-session";

	public static boolean save(Facebook session, Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
		editor.putString(TOKEN, session.getAccessToken());
		editor.putLong(EXPIRES, session.getAccessExpires());
		// commit writes synchronously and returns whether the write succeeded, and save reports
		// that value.
		return editor.commit();
	}

	public static boolean restore(Facebook session, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		// With nothing stored, the token becomes null and the expiry 0. The return value is
		// whatever isSessionValid reports for the values just set.
		session.setAccessToken(prefs.getString(TOKEN, null));
		session.setAccessExpires(prefs.getLong(EXPIRES, 0));
		return session.isSessionValid();
	}

	public static void clear(Context context) {
		context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit().clear().commit();
	}
}
