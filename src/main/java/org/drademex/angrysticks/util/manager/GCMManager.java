/*
 * Keeps this device's GCM registration in step with the game server, using one Activity shared by
 * every method through a static field. setActivity must run before any other call, since each
 * GCMRegistrar and ConnectionManager call is handed that field. registrarGCM asks GCMRegistrar to
 * register when no id is stored yet; otherwise it re-sends the stored id to the server on a
 * background thread through registraServer. desregistrarGCM and desregistraServer do the reverse
 * toward GCMRegistrar and toward the server.
 */
package org.drademex.angrysticks.util.manager;

import android.app.Activity;

import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.List;

import org.drademex.angrysticks.util.ConnectionException;
import org.drademex.angrysticks.util.GlobalBean;
import org.apache.http.message.BasicNameValuePair;

public class GCMManager {
	
	static Activity activity;
	
	public static String getRegId(){
		return GCMRegistrar.getRegistrationId(activity);
	}
	
	public void registrarGCM() {
		final String regId = GCMRegistrar.getRegistrationId(activity);
		GlobalBean.d("GCMTest: registrarGCM() redId:...."+regId);
		
		if (regId.equals("")) { // Si no tenemos registro, nos registramos
			GlobalBean.d("GCMTest: es NULL ");
			GCMRegistrar.register(activity, "YOUR_GCM_SENDER_ID");
		} else { // Sólo informamos al servidor de que tenemos registro (de nuevo)
			GlobalBean.d("GCMTest: Ya registrado");
			// The server post is network I/O, so it runs on its own thread instead of the
			// caller's, and its returned string is dropped.
			new Thread() {
			    public void run() {
			    	registraServer(regId);
			    }
			  }.start();		
		}	
	}
	
	public void desregistrarGCM() {
		String regId = GCMRegistrar.getRegistrationId(activity);
		if (!regId.equals("")) {
			GCMRegistrar.unregister(activity);
		} else {
			GlobalBean.d("GCMTest: Ya des-registrado");
		}	
	}
	
	public static String registraServer(String regId){
		// Stays "" when the post throws ConnectionException, so an empty result covers both a
		// failed connection and an empty reply.
		String ret = "";
		// registrando el usuario con la cuenta GCM en el servidor
		ConnectionManager cm = new ConnectionManager(activity);
		BasicNameValuePair p_action = new BasicNameValuePair("ACTION", "REGISTRAR");
		BasicNameValuePair p_regid = new BasicNameValuePair("REGID", regId);
		// The player id, token and email all come from GlobalBean.getUsuario(), which must hold
		// the current user before this runs.
		BasicNameValuePair p_id = new BasicNameValuePair("ID", Integer.toString(GlobalBean.getUsuario().getId()));
		
		List<BasicNameValuePair> nameValuePairList = new ArrayList<BasicNameValuePair>();
		
		nameValuePairList.add(p_action);
		nameValuePairList.add(p_regid);
		nameValuePairList.add(p_id);
		nameValuePairList.add(new BasicNameValuePair("token", GlobalBean.getUsuario().getToken()));
		nameValuePairList.add(new BasicNameValuePair("email", GlobalBean.getUsuario().getEmail()));
		try {
			ret = cm.postData(GlobalBean.getUriGCM(), nameValuePairList);	
			GlobalBean.d("registraServer: " + ret);		
		} catch (ConnectionException e) {
		}
		return ret;
	}
	
	/**
	 * Posts ACTION=DESREGISTRAR with the given player id plus the current user's token and email,
	 * and returns the first element of the reply list, or "" when the post fails or yields
	 * nothing.
	 */
	public static String desregistraServer(String regId, String id_jugador){
		List<String> ret = new ArrayList<String>();
		// des-registrando el usuario con la cuenta GCM en el servidor
		
		ConnectionManager cm = new ConnectionManager(activity);
		BasicNameValuePair p_action = new BasicNameValuePair("ACTION", "DESREGISTRAR");
		BasicNameValuePair p_id = new BasicNameValuePair("ID", id_jugador);
		
		List<BasicNameValuePair> nameValuePairList = new ArrayList<BasicNameValuePair>();
		
		nameValuePairList.add(p_action);
		nameValuePairList.add(p_id); // y el id del jugador en una lista de BasicPairs
		nameValuePairList.add(new BasicNameValuePair("token", GlobalBean.getUsuario().getToken()));
		nameValuePairList.add(new BasicNameValuePair("email", GlobalBean.getUsuario().getEmail()));
		try {
			ret = cm.postDataList(GlobalBean.getUriGCM(), nameValuePairList);			
		} catch (ConnectionException e) {
		}
		// sin respuesta (p.ej. error de conexión) no hay primer elemento
		if (ret == null || ret.isEmpty())
			return "";
		return ret.get(0);					
	}

	public static Activity getActivity() {
		return activity;
	}

	public static void setActivity(Activity activity) {
		GCMManager.activity = activity;
	}
	

}
