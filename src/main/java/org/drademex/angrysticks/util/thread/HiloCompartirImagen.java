/*
 * Posts an image with a text to the Facebook wall on a worker thread and tells the Handler the
 * outcome in a MensajeHilo tagged with tipo.
 */
package org.drademex.angrysticks.util.thread;

import android.os.Handler;
import android.os.Message;

import org.drademex.angrysticks.facebook.FacebookConnector;

public class HiloCompartirImagen extends Thread {
	
	FacebookConnector fc;
	Handler handler;
	String txt;
	byte[] bitmapdata;
	int tipo;

	public HiloCompartirImagen(Handler handler,
			FacebookConnector fc,String txt,byte[] bitmapdata,int tipo){
		this.handler = handler;
		this.tipo = tipo;
		this.fc = fc;
		this.txt = txt;
		this.bitmapdata = bitmapdata;
	}
	
	public void run() {

		boolean ret = fc.postImageOnWall(txt,bitmapdata);

		Message msg = new Message();
		MensajeHilo mh = null;

		// The boolean travels as the text "true" or "false", read back through getHtml.
		mh = new MensajeHilo(tipo, ret+"");
		msg.obj = mh;

		handler.sendMessage(msg);
		
	}
	
}
