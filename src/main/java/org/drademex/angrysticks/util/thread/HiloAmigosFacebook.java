/*
 * Fetches the user's Facebook friends on a worker thread and hands them to a Handler as one
 * MensajeHilo tagged with tipo. Each friend becomes a map with idfacebook, nombre and selected set
 * to "true". With filtraAmigosCreados off, that list is the reply. With it on, the ids are joined
 * and posted to the game server: either the server's rows replace the list, or, when
 * devuelveStrAmigos is on, the server's text becomes the reply and is also saved on the global
 * user. With devuelveStrAmigos on but filtraAmigosCreados off, no request is made and the text
 * sent is empty.
 */
package org.drademex.angrysticks.util.thread;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.drademex.angrysticks.facebook.Facebook;
import org.drademex.angrysticks.facebook.Util;
import org.drademex.angrysticks.util.GlobalBean;
import org.drademex.angrysticks.util.manager.ConnectionManager;
import org.drademex.angrysticks.util.manager.ParametrosManager;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hilo para leer los amigos y filtrar que son tus amigos en angrysticks.
 * 
 */
public class HiloAmigosFacebook extends Thread {

	Facebook fac;
	Handler handler;
	ConnectionManager cm;
	/**
	 * Action code copied into the reply so the receiving handler can tell this result from others.
	 */
	int tipo;
	/**
	 * When true, the friend ids go to the server and the reply is shaped by its answer.
	 */
	boolean filtraAmigosCreados = false;
	/**
	 * Picks a text reply over a list reply; only the six-argument constructor can set it.
	 */
	boolean devuelveStrAmigos = false;

	/**
	 * Leaves devuelveStrAmigos false, so this thread always answers with a list.
	 */
	public HiloAmigosFacebook(Facebook fac, Activity ctx, Handler handler,
			int tipo, boolean filtraAmigosCreados) {
		this.fac = fac;
		this.handler = handler;
		this.tipo = tipo;
		this.cm = new ConnectionManager(ctx);
		this.filtraAmigosCreados = filtraAmigosCreados;
	}

	public HiloAmigosFacebook(Facebook fac, Activity ctx, Handler handler,
			int tipo, boolean filtraAmigosCreados, boolean devuelveStrAmigos) {
		this.fac = fac;
		this.handler = handler;
		this.tipo = tipo;
		this.cm = new ConnectionManager(ctx);
		this.filtraAmigosCreados = filtraAmigosCreados;
		this.devuelveStrAmigos = devuelveStrAmigos;
	}

	/**
	 * Reads the user's friends and sends one MensajeHilo(tipo, ...) to the handler. If any step
	 * throws, the reply is an empty list (or empty text), so the caller stops waiting.
	 */
	public void run() {

		try {
			GlobalBean.d("Intentando hacer login facebook");
			JSONObject jsonObj = Util.parseJson(fac.request("me/friends"));
			// The graph reply keeps one object per friend under "data"; if that key is missing
			// getJSONArray throws and the catch answers instead.
			JSONArray jArray = jsonObj.getJSONArray("data");

			ArrayList<HashMap<String, String>> usuarios = new ArrayList<HashMap<String, String>>();

			for (int i = 0; i < jArray.length(); i++) {
				JSONObject json_data = jArray.getJSONObject(i);
				Log.d("THIS IS DATA",
						i + " : " + jArray.getJSONObject(i).toString());
				// A raw map lets the Object values from get() go into the list of String maps.
				HashMap hsh = new HashMap();
				hsh.put("idfacebook", json_data.get("id"));
				hsh.put("nombre", json_data.get("name"));
				// Every friend starts selected; "selected" is the same key
				// HiloInvitarAmigosFacebook checks before inviting someone.
				hsh.put("selected", "true");
				usuarios.add(hsh);
			}

			String res = "";
			String param = "";
			if (filtraAmigosCreados) {

				// Filtrando

				// Fabrica el String para pasar por parámetros
				Iterator<HashMap<String, String>> itUsu = usuarios.iterator();
				// Joins ids with "|" and no trailing separator: ids 11, 22, 33 give "11|22|33",
				// and an empty friend list gives "".
				int i = 0;

				while (itUsu.hasNext()) {
					HashMap<String, String> usu = itUsu.next();
					String _id = usu.get("idfacebook");

					if (i == (usuarios.size() - 1)) {
						param += _id;
					} else {
						param += _id + "|";
					}
					i++;
				}

				// Si vamos a pintarlos directamente
				
				if (!devuelveStrAmigos) {

					List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
					params.add(new BasicNameValuePair("email", GlobalBean
							.getUsuario().getEmail()));
					params.add(new BasicNameValuePair("token", GlobalBean
							.getUsuario().getToken()));
					params.add(new BasicNameValuePair("filtro", param));

					res = cm.postData(
							GlobalBean.getUriFiltrarAmigosFacebook(), params);

					// Server rows are separated by "<br/>"; empty pieces, such as the one after a
					// trailing separator, are skipped below.
					String[] arrRes = res.split("<br/>");

					ArrayList<HashMap<String, String>> ret = new ArrayList<HashMap<String, String>>();

					for (int x = 0; x < arrRes.length; x++) {
						if (!"".equals(arrRes[x])) {
							// Each row is read against the field names
							// id|nombre|puntos|idfacebook, and its map becomes one entry of the
							// reply.
							ParametrosManager par = new ParametrosManager(
									"id|nombre|puntos|idfacebook",
									arrRes[x]);
							ret.add(par.getDato());
							GlobalBean.d("nombre: " + par.get("nombre")
									+ ", puntos: " + par.get("puntos"));
						}
					}

					// From here on, only the friends the server returned reach the handler.
					usuarios = ret;

				} else {
					List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
					// The user's own id goes first: own id 99 and friends "11|22" give "99|11|22".
					param = GlobalBean.getUsuario().getIdFacebook() + "|"
							+ param;
					params.add(new BasicNameValuePair("tipo", "AMIGOS"));
					params.add(new BasicNameValuePair("aplicacion", GlobalBean
							.getAplicacion()));
					params.add(new BasicNameValuePair("amigos", param));
					params.add(new BasicNameValuePair("email", GlobalBean
							.getUsuario().getEmail()));
					params.add(new BasicNameValuePair("token", GlobalBean
							.getUsuario().getToken()));

					res = cm.postData(GlobalBean.getUriMyPos(), params);
					// Stores the server reply followed by the same id string, so reply R gives
					// "R|99|11|22".
					GlobalBean.getUsuario().setAmigos(res + "|" + param);
				}

			}

			Message msg = new Message();
			MensajeHilo mh = null;

			if (!devuelveStrAmigos) {
				mh = new MensajeHilo(tipo, usuarios);
				msg.obj = mh;
			} else {
				mh = new MensajeHilo(tipo, res);
				msg.obj = mh;
			}

			handler.sendMessage(msg);

		} catch (Exception e) {
			e.printStackTrace();
			GlobalBean.d("Error cargando imagen: " + e.getMessage());
			Message msg = new Message();
			msg.obj = devuelveStrAmigos ? new MensajeHilo(tipo, "") : new MensajeHilo(tipo, new ArrayList<HashMap<String, String>>());
			handler.sendMessage(msg);
		}

	}

}
