// Stand-in for Google Cloud Messaging's client library: see the class comment.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Google Cloud Messaging's client library (push service, not served by any registry):
 * the receiver the manifest declares for GCM's intents; it starts the app's GCMIntentService with
 * the received intent.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent servicio = new Intent(intent);
		servicio.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
		context.startService(servicio);
	}
}
