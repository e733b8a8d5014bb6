// Stand-in for Google Cloud Messaging's client library: see the class comment.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for Google Cloud Messaging's client library (push service, not served by any registry):
 * the registration id is made up here and kept in SharedPreferences; register/unregister hand the
 * result to the app's GCMIntentService with a REGISTRATION intent, as GCM itself would.
 */
public final class GCMRegistrar {

	private static final String PREFS = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/** Every device can receive pushes here. */
	public static void checkDevice(Context context) {
	}

	/** The manifest is not checked. */
	public static void checkManifest(Context context) {
	}

	/** The stored registration id, "" until registered. */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(PROPERTY_REG_ID, "");
	}

	/** Makes an id, stores it and passes it to the app's GCMIntentService.onRegistered. */
	public static void register(Context context, String sender) {
		String regId = "APA91" + UUID.randomUUID().toString().replace("-", "");
		prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
		context.startService(intentServicio(context).putExtra("registration_id", regId));
	}

	/** Clears the id and passes the old one to the app's GCMIntentService.onUnregistered. */
	public static void unregister(Context context) {
		String regId = getRegistrationId(context);
		prefs(context).edit().remove(PROPERTY_REG_ID).commit();
		context.startService(intentServicio(context).putExtra("unregistered", regId));
	}

	private static Intent intentServicio(Context context) {
		return new Intent("com.google.android.c2dm.intent.REGISTRATION")
				.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
