package org.drademex.angrysticks.tablero;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.drademex.angrysticks.GCMIntentService;
import org.drademex.angrysticks.R;
import org.drademex.angrysticks.chat.ChatActivity;
import org.drademex.angrysticks.facebook.FacebookConnector;
import org.drademex.angrysticks.util.GlobalBean;
import org.drademex.angrysticks.util.ParametrosActivityBean;
import org.drademex.angrysticks.util.StringUtil;
import org.drademex.angrysticks.util.listview.BadgeView;
import org.drademex.angrysticks.util.manager.AdManager;
import org.drademex.angrysticks.util.manager.MensajesManager;
import org.drademex.angrysticks.util.manager.SoundManager;
import org.drademex.angrysticks.util.thread.HiloCompartirImagen;
import org.drademex.angrysticks.util.thread.MensajeHilo;

/**
 * Dialog-style screen whose text, image, buttons and listeners all come from the parameters held
 * in GlobalBean, read once in onCreate.
 */
public class TransparentActivity extends Activity implements View.OnClickListener {

	public static final String PARTIDA="org.drademex.angrysticks.tablero.TApartida";
	public static final String NEWCHATMSJ="org.drademex.angrysticks.tablero.TAnewChatMsj";
	
	MensajesManager msg;
	SoundManager soundManager;
	ProgressDialog pg;
	BadgeView badge;
	int newChatMsj;
	ParametrosActivityBean par;
	Bitmap bmp;
	String id_partida;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transparent_activity);
		
		msg=new MensajesManager(TransparentActivity.this);
		soundManager=GlobalBean.getSoundManager();
		id_partida=getIntent().getStringExtra(PARTIDA);
		// Defaults to 0, which keeps the badge hidden.
		newChatMsj=getIntent().getIntExtra(NEWCHATMSJ, 0);
		
		ImageView imPart=(ImageView)findViewById(R.id.imagenpartida);
		TextView texto=(TextView)findViewById(R.id.game_juegas);
		TextView publipago=(TextView)findViewById(R.id.publipago);
		Button btnCompartir=(Button)findViewById(R.id.game_share_button);
		Button btnAceptar=(Button)findViewById(R.id.chat_send_button);
		Button btnCancelar=(Button)findViewById(R.id.chat_cancel_button);
		ImageButton btnChat=(ImageButton)findViewById(R.id.chat_button);
		
		par=GlobalBean.getParametrosActivity();
		
		texto.setText(par.getTexto());
		btnAceptar.setText(par.getTextoAceptar());
		btnCancelar.setText(par.getTextoCancelar());
		
		badge = new BadgeView(TransparentActivity.this, btnChat);
		
		if (par.getBitmap()!=null) {
			bmp=par.getBitmap();
			imPart.setImageBitmap(par.getBitmap());
			btnCompartir.setOnClickListener(TransparentActivity.this);
			// Without a valid Facebook session the share button is hidden, though its listener is
			// still set.
			if (!GlobalBean.getFacebookConnector().getFacebook().isSessionValid())
				btnCompartir.setVisibility(View.GONE);
		}else {
			if (par.isMuestraGana()) 
				imPart.setImageResource(R.drawable.trofeoorochico);
			else if (par.isMuestraPierde()) 
				imPart.setImageResource(R.drawable.pierdechico);
			else if (par.isMuestraReloj()) 
				imPart.setImageResource(R.drawable.reloj);
			else 
				imPart.setVisibility(View.GONE);
			btnCompartir.setVisibility(View.GONE);
		}
		
		// A button with no listener supplied is hidden instead of shown inactive.
		if (par.getOnAceptar() != null) {
			btnAceptar.setOnClickListener(par.getOnAceptar());
		}else {
			btnAceptar.setVisibility(View.GONE);
		}
		
		if (par.getOnCancel()!=null) {
			btnCancelar.setOnClickListener(par.getOnCancel());
		}else {
			btnCancelar.setVisibility(View.GONE);
		}
		
		int probPubli=1;//por defecto 1 de 1
		HashMap<String, String> hsh=GlobalBean.getParamServer();
		// The server value replaces the default only once the parameter map has been loaded.
		if(hsh!=null)
			probPubli=StringUtil.parseInt(hsh.get("PROB_PUBLI_TRANS"));
		if (StringUtil.getAlea(probPubli)==1){
			AdManager anuncioPubli=new AdManager(TransparentActivity.this,"ADMOB");
			anuncioPubli.showAdsIfPossible();
		}
		if (!par.isMuestraChat())
			btnChat.setVisibility(View.GONE);
		// The listener is attached even when the chat button is hidden.
		btnChat.setOnClickListener(this);
		setBadgeText(newChatMsj);
	}
	
	/**
	 * Created with the activity on the main thread, so messages posted by the share thread are
	 * handled where the dialog can be touched.
	 */
	Handler handler=new Handler(){
		
		@Override
		public void handleMessage(Message men) {
			super.handleMessage(men);

			MensajeHilo mh=(MensajeHilo)men.obj;
			
			// COMPARTIRIMAGEN must match the action code handed to HiloCompartirImagen in onClick, or
			// the progress dialog is never dismissed.
			switch (mh.getAccion()) {
			case MensajeHilo.COMPARTIRIMAGEN:
				if (pg!=null)
					pg.dismiss();
				if ("true".equals(mh.getHtml()))
					msg.showText(getString(R.string.ta_compartido),1);
				else
					msg.showText(getString(R.string.ta_compartido_error),1);
				break;
			}
		}
	};
	
	@Override
	public void onClick(View v) {		

		switch (v.getId()) {
		case R.id.game_share_button:
			FacebookConnector fc=GlobalBean.getFacebookConnector();
			if (fc!=null && fc.getFacebook().isSessionValid()){

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// PNG is lossless, so the quality argument of 0 is ignored.
				bmp.compress(Bitmap.CompressFormat.PNG, 0, bos);
				byte[] bitmapdata = bos.toByteArray();
				
				// Kept in a field so the handler can dismiss it when the share finishes.
				pg=ProgressDialog.show(TransparentActivity.this,"", getString(R.string.ta_compartiendo));
				HiloCompartirImagen hci=new HiloCompartirImagen(handler, fc, par.getTextoCompartir(), bitmapdata, MensajeHilo.COMPARTIRIMAGEN);
	    		hci.start();

			}else {
			    msg.showText(getString(R.string.facebook_invitar), 1);
			}
			
			soundManager.playSound(SoundManager.PULSABOTONERA);
			break;
		case R.id.chat_button:
			//actualizo la vista con 0 mensajes nuevos
			newChatMsj=0;
			setBadgeText(newChatMsj);
	    	
	    	Intent intent2 = new Intent(TransparentActivity.this, ChatActivity.class);
	    	intent2.putExtra("org.drademex.angrysticks.chat.partida",id_partida); 			
	    	startActivity(intent2);
			break;
		}
	}	

	/**
	 * Modifica el texto/numero del badge
	 * 
	 * @param num
	 */
	public void setBadgeText(int num) {

		// The text is set even when hidden; 3 shows "+3", while 0 or less hides it.
		badge.setText("+" + Integer.toString(num));
		badge.setBadgePosition(4);
		
		if (num <= 0) {
			badge.hide();
		} else {
			badge.show();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean pulsado = true;

	    switch (keyCode) {
	        // Back is consumed by returning true without calling super, so it never closes this
	        // screen.
	        case KeyEvent.KEYCODE_BACK://con el botón back no hago nada
	        	break;
	        default:
	        	pulsado=super.onKeyDown(keyCode, event);
	    }

	    return pulsado;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		GCMIntentService.post_activity=null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered as the GCM post target only while in the foreground; onPause and onDestroy
		// clear it.
		GCMIntentService.post_activity=TransparentActivity.this;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only if still this one: another dialog may have resumed and registered already.
		if (GCMIntentService.post_activity == this)
			GCMIntentService.post_activity=null;
	}
}
