/*
 * Sends a Facebook invite to each friend marked selected in the ListView's InvitarAmigosAdapter,
 * through a "stream.publish" request whose attachment holds the app name, the market URL and the
 * invite text. After each send it posts an INVITANDO progress message "i|total". Once every send
 * is done, it reports the invited ids to the server at url and passes the server's reply, tagged
 * with tipo, to the Handler before closing the dialog.
 */
package org.drademex.angrysticks.util.thread;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.drademex.angrysticks.R;
import org.drademex.angrysticks.util.GlobalBean;
import org.drademex.angrysticks.util.listview.InvitarAmigosAdapter;
import org.drademex.angrysticks.util.manager.ConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class HiloInvitarAmigosFacebook extends Thread {

	//Fabricamos el mensaje informativo
	Resources res = GlobalBean.getDim().getRes();
	
	String url="";
	ProgressDialog pg;
	ListView lista_buscaramigos;
	Activity act;
	int tipo;
	ConnectionManager cm;
	Handler handler;

	public HiloInvitarAmigosFacebook(ProgressDialog pg,
			ListView lista_buscaramigos, Activity act,Handler handler,String url,int tipo) {
		super();
		this.pg = pg;
		this.lista_buscaramigos = lista_buscaramigos;
		this.act = act;
		this.tipo=tipo;
		this.url = url;
		this.cm=new ConnectionManager(act);
		this.handler = handler;
	}

	public void run() {

			try {		
				
				// One Bundle serves every invite; only target_id changes between sends.
				Bundle parameters = new Bundle();
                JSONObject attachment = new JSONObject();
                    // A JSONException is swallowed, so the attachment goes out with whatever keys
                    // were put before it.
                    try {
                        attachment.put("name", res.getString(R.string.app_name));
                        attachment.put("href",GlobalBean.getParamServer().get("MARKET_URL"));
                        attachment.put("description", res.getString(R.string.text_invitar_facebook));
                    } catch (JSONException e) {

                    }
                    
                    parameters.putString("attachment", attachment.toString());
					parameters.putString("message", "");
					parameters.putString("method", "stream.publish");
				
					// The adapter's data is read from this worker thread; its entries are the maps
					// with idfacebook, nombre and selected.
					ArrayList datos = ((InvitarAmigosAdapter) lista_buscaramigos
							.getAdapter()).getData();

					// Vemos el máximo
					Iterator itRec = datos.iterator();

					// Selected entries are counted first so each progress message can carry the
					// total: with 3 selected, the messages are "0|3", "1|3" and "2|3".
					int total = 0;

					while (itRec.hasNext()) {
						HashMap hsh = (HashMap) itRec.next();
						String selected = (String)hsh.get("selected");
						if("true".equals(selected)){
							total++;
						}
					}
					
					//Enviamos los mensajes
					Iterator itDat = datos.iterator();
					
					int i=0;
					String idInvitados="";
					
					while (itDat.hasNext()) {
						HashMap hsh = (HashMap) itDat.next();
						
						String idDest = (String) hsh.get("idfacebook");
						String nombreDest = (String) hsh.get("nombre");
						String selected = (String) hsh.get("selected");
						
						if("true".equals(selected)){
							
							GlobalBean.d("enviando a "+nombreDest);
		
							parameters.putString("target_id", idDest);
							// Each id gets a trailing pipe, so ids 11 and 22 give "11|22|".
							idInvitados+=idDest+"|";
							// If a send throws, the friends still left are not invited and the
							// server is not told about any of them; the catch reports the error.
							GlobalBean.getFacebookConnector().getFacebook().request(parameters);
							
								//Informamos a la pantalla principal
								Message msg = new Message();
								MensajeHilo mh = new MensajeHilo(
										MensajeHilo.INVITANDO,i+"|"+total);
								msg.obj = mh;
		
								handler.sendMessage(msg);
							i++;
						}
					}
					Message msg = new Message();
					
					String ret="";
					// With nobody selected, the server is not called and the final message carries
					// "".
					if(!"".equals(idInvitados)){
						//Informamos al server de los invitados
						List<BasicNameValuePair> params= new ArrayList<BasicNameValuePair>();
						params.add(new BasicNameValuePair("email",GlobalBean.getUsuario().getEmail()));
						params.add(new BasicNameValuePair("token",GlobalBean.getUsuario().getToken()));
						params.add(new BasicNameValuePair("invitados",idInvitados));
						
						ret = cm.postData(url, params);
					}

					MensajeHilo mh = new MensajeHilo(tipo,ret);
					msg.obj = mh;

					handler.sendMessage(msg);
					
					if (pg != null) {
						pg.dismiss();
					}
					
				

			} catch (Exception e) {
				// After an exception the final message carries the error and the dialog closes.
				e.printStackTrace();
				Message msg = new Message();
				// The final message carries the exception text under the same tipo, so the handler
				// hears once either way.
				msg.obj = new MensajeHilo(tipo, e.toString());
				handler.sendMessage(msg);
				if (pg != null) {
					pg.dismiss();
				}

			}

		
	}

}
