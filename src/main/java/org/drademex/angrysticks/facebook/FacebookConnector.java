package org.drademex.angrysticks.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import org.drademex.angrysticks.util.GlobalBean;
import org.json.JSONObject;

/**
 * Conexion con Facebook: guarda el objeto Facebook (restaurado con SessionStore), hace el login,
 * el logout y publica imagenes en el muro.
 */
public class FacebookConnector {

	private final Facebook facebook;
	private final Activity activity;
	private final Context context;
	private final String[] permissions;

	public FacebookConnector(String appId, Activity activity, Context context, String[] permissions) {
		this.facebook = new Facebook(appId);
		this.activity = activity;
		this.context = context;
		this.permissions = permissions;
		SessionStore.restore(facebook, context);
	}

	public Facebook getFacebook() {
		return facebook;
	}

	/** Pide el login aunque haya sesion; el resultado llega a los AuthListener de SessionEvents. */
	public void loginForce() {
		facebook.authorize(activity, permissions, new Facebook.DialogListener() {
			public void onComplete(Bundle values) {
				SessionStore.save(facebook, context);
				SessionEvents.onLoginSuccess();
			}

			public void onFacebookError(FacebookError e) {
				SessionEvents.onLoginError(e.getMessage());
			}

			public void onError(DialogError e) {
				SessionEvents.onLoginError(e.getMessage());
			}

			public void onCancel() {
				SessionEvents.onLoginError("Action Canceled");
			}
		});
	}

	public void logout() {
		try {
			facebook.logout(context);
		} catch (Exception e) {
			GlobalBean.d("FacebookConnector.logout: " + e.getMessage());
		}
		SessionStore.clear(context);
	}

	/** Publica la imagen png con el texto en "me/photos"; true si la respuesta trae un "id". */
	public boolean postImageOnWall(String text, byte[] png) {
		Bundle params = new Bundle();
		params.putString("message", text);
		params.putString("caption", text);
		params.putByteArray("picture", png);
		try {
			String respuesta = facebook.request("me/photos", params, "POST");
			GlobalBean.d("postImageOnWall: " + respuesta);
			return new JSONObject(respuesta).has("id");
		} catch (Exception e) {
			GlobalBean.d("postImageOnWall error: " + e.getMessage());
			return false;
		}
	}
}
