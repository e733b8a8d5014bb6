/*
 * Downloads a Facebook profile image on a worker thread and hands the Bitmap to a Handler. The URL
 * template has the marker XXXXXX replaced by a user id and TTTTTT by a size. The second
 * constructor marks the id as "no", so run() first reads the user's own id from "me" and fills in
 * the template then. On failure, nothing is sent.
 */
package org.drademex.angrysticks.util.thread;

import android.os.Handler;
import android.os.Message;

import org.drademex.angrysticks.facebook.FacebookConnector;
import org.drademex.angrysticks.util.GlobalBean;
import org.drademex.angrysticks.util.ImageUtil;
import org.json.JSONObject;

public class ImageHilo extends Thread {
	String url;
	Handler handler;
	String id, tam;
	FacebookConnector fc;

	public ImageHilo(Handler handler, String urlBase, String id, String tam) {
		// replaceAll treats the markers as regular expressions; plain letters match literally.
		this.url = urlBase.replaceAll("XXXXXX", id);
		this.url = url.replaceAll("TTTTTT", tam);
		this.id = id;
		this.tam = tam;
		this.handler = handler;
	}

	public ImageHilo(Handler handler, String urlBase, String tam,
			FacebookConnector fc) {
		this.id = "no";
		this.fc = fc;
		this.url = urlBase;
		this.tam = tam;
		this.handler = handler;
	}

	public void run() {

		try {
			GlobalBean.d(">>>>" + url);
			// "no" is the marker set by the second constructor; here the template is filled in
			// only after the id lookup.
			if ("no".equals(id)) {
				// Si queremos obtener la imagen del usuario
				JSONObject me = new JSONObject(fc.getFacebook().request("me"));
				id = me.getString("id");

				url = this.url.replaceAll("XXXXXX", id);
				url = url.replaceAll("TTTTTT", tam);
			}

			Message msg = new Message();
			MensajeHilo mh = null;

			// Ids "0" and "''" choose NOCARGAIMAGENFACEBOOK; the image is fetched in both
			// branches, and only the message code differs.
			boolean carga = !"0".equals(id);
			carga = !"''".equals(id) & carga;

			if (carga) {
				mh = new MensajeHilo(MensajeHilo.CARGAIMAGENFACEBOOK,
						ImageUtil.getImageBitmapFromFacebook(url));
				msg.obj = mh;
			} else {
				mh = new MensajeHilo(MensajeHilo.NOCARGAIMAGENFACEBOOK,
						ImageUtil.getImageBitmapFromFacebook(url));
				msg.obj = mh;
			}

			handler.sendMessage(msg);

			GlobalBean.d("Imagen cargada!");

		} catch (Exception e) {
			e.printStackTrace();
			GlobalBean.d("Error cargando imagen: " + e.getMessage());
		}

	}
}
