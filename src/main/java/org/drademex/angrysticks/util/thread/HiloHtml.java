/*
 * Posts a parameter list to a URL on a worker thread and hands the reply text to a Handler as a
 * MensajeHilo tagged with tipo. Before posting it always adds a version pair. Depending on the
 * constructor, it also adds location pairs from UbicacionManager and profile pairs read from
 * Facebook's "me". The caller's list is extended in place, so passing the same list to a second
 * thread sends those pairs twice. The optional progress dialog is dismissed once the work ends,
 * whether it succeeded or failed.
 */
package org.drademex.angrysticks.util.thread;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

import java.util.List;

import org.drademex.angrysticks.facebook.FacebookConnector;
import org.drademex.angrysticks.util.GlobalBean;
import org.drademex.angrysticks.util.manager.ConnectionManager;
import org.drademex.angrysticks.util.manager.UbicacionManager;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class HiloHtml extends Thread{
	
	String url="";
	List<BasicNameValuePair> params;
	Handler handler;
	ConnectionManager cm;
	int tipo;
	Activity ctx;
	/**
	 * Optional; when null there is no dialog to close.
	 */
	ProgressDialog pg;
	boolean calculaUbi=false;
	FacebookConnector fc=null;
	
	/**
	 * With this constructor neither location nor Facebook data is added.
	 */
	public HiloHtml(ProgressDialog pg,Activity ctx,Handler handler,String url,
			List<BasicNameValuePair> params,int tipo){
		this.pg = pg;
		this.url=url;
		this.params=params;
		this.handler=handler;
		this.tipo=tipo;
		this.cm=new ConnectionManager(ctx);
		this.ctx=ctx;
					
	}
	
	/**
	 * Adds location pairs but no Facebook data.
	 */
	public HiloHtml(ProgressDialog pg,Activity ctx,Handler handler,String url,
			List<BasicNameValuePair> params,int tipo,boolean calculaUbi){
		this.calculaUbi=calculaUbi;
		this.pg = pg;
		this.url=url;
		this.params=params;
		this.handler=handler;
		this.tipo=tipo;
		this.cm=new ConnectionManager(ctx);
		this.ctx=ctx;
					
	}
	
	/**
	 * Facebook data is added only when fc is not null.
	 */
	public HiloHtml(ProgressDialog pg,Activity ctx,Handler handler,String url,
			List<BasicNameValuePair> params,int tipo,boolean calculaUbi,FacebookConnector fc){
		
		this.calculaUbi=calculaUbi;
		this.pg = pg;
		this.url=url;
		this.params=params;
		this.handler=handler;
		this.tipo=tipo;
		this.cm=new ConnectionManager(ctx);
		this.ctx=ctx;
		this.fc = fc;
					
	}
	
	public void run(){
		
		try{
			//Versión
			params.add(new BasicNameValuePair("version",GlobalBean.getVersion()));
			
			//La ubicación
			if(calculaUbi){
				// The location is looked up on this thread, before the request; each getter's
				// value becomes one pair.
				UbicacionManager ubi = new UbicacionManager(ctx);
				params.add(new BasicNameValuePair("pais",ubi.getPais()));
				params.add(new BasicNameValuePair("cod_pais",ubi.getCodPais()));
				params.add(new BasicNameValuePair("com_aut",ubi.getComAut()));
				params.add(new BasicNameValuePair("ciudad",ubi.getCiudad()));
				params.add(new BasicNameValuePair("pueblo",ubi.getPueblo()));
				params.add(new BasicNameValuePair("cp",ubi.getCp()));
				
				GlobalBean.d("Calculando ubi: "+ubi.getCiudad());
			}
			
			//Si se usa facebook
			if(fc!=null){
				// The surname fields are always sent empty.
				String ap1="";
				String ap2="";
				
				// Every read runs before any pair is added. Gender, locale and birthday may be
				// missing from "me" (they go empty); without id, name or email none of the
				// Facebook pairs are sent and the user is not updated, but the request below
				// still goes out.
				try {
		            JSONObject me = new JSONObject(fc.getFacebook().request("me"));
		            String id = me.getString("id");
		            String strName = me.getString("name");
		            String genero = me.optString("gender");
		            String locale = me.optString("locale");
		            String birthday = me.optString("birthday");
		            String strEmail = me.getString("email");
		            
		            //Completamos los parametros
		            params.add(new BasicNameValuePair("nombre",strName));
		            params.add(new BasicNameValuePair("apellido1",ap1));
		            params.add(new BasicNameValuePair("apellido2",ap2));
		            params.add(new BasicNameValuePair("genero",genero));
		            params.add(new BasicNameValuePair("locale",locale));
		            // mylocale comes from the stored user's country code, not from Facebook's
		            // locale.
		            params.add(new BasicNameValuePair("mylocale",GlobalBean.getUsuario().getCodPais()));
		            params.add(new BasicNameValuePair("birthday",birthday));
		            params.add(new BasicNameValuePair("email",strEmail));
		            params.add(new BasicNameValuePair("id_facebook",id));
		            
		            
		            // The global user keeps the Facebook id and name; the email is only sent.
		            GlobalBean.getUsuario().setIdFacebook(id);
		            GlobalBean.getUsuario().setNombre(strName);
		            
		        } catch (Exception e) {
		            e.printStackTrace();
		        }
			}
			

			// ConnectionManager sends every pair to url and returns the reply text that goes to
			// the handler.
			String res = cm.postData(url,params);
			
			GlobalBean.d("URL: "+url);
			GlobalBean.d("Resultado del Hilo:"+res);
			
			Message msg = new Message();
			MensajeHilo mh=new MensajeHilo(tipo, res);
			msg.obj=mh;
			
			handler.sendMessage(msg);
			
			// The dialog is closed here on success. If an exception occurs, the catch closes it and
			// the handler hears nothing (a connection error has opened the maintenance screen).
			if(pg!=null){
				pg.dismiss();
			}
			
		}catch(Exception e){
			e.printStackTrace();
			if(pg!=null){
				pg.dismiss();
			}
		}
	}
}
