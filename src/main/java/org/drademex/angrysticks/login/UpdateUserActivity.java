/*
 * Shows the signed-in user's profile for editing, checks the edited values locally and sends them
 * to the server on a background thread, or asks the server to unlink the account when a Facebook
 * session is valid. onCreate fills the form from the shared user held by GlobalBean, and two
 * tappable views per action lead to actualizarUsuario or desvincularUsuario. Each request runs in
 * a HiloHtml thread that hands a MensajeHilo to handler, which switches on its action code to save
 * the login data and close, or to log out of Facebook and clear the stored session. onResume and
 * onPause keep GCMIntentService.other_activity pointing at this activity only while it is in the
 * foreground.
 */
package org.drademex.angrysticks.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.drademex.angrysticks.GCMIntentService;
import org.drademex.angrysticks.R;
import org.drademex.angrysticks.facebook.FacebookConnector;
import org.drademex.angrysticks.facebook.SessionStore;
import org.drademex.angrysticks.util.GlobalBean;
import org.drademex.angrysticks.util.StringUtil;
import org.drademex.angrysticks.util.manager.ConfiguracionManager;
import org.drademex.angrysticks.util.manager.MensajesManager;
import org.drademex.angrysticks.util.manager.SoundManager;
import org.drademex.angrysticks.util.thread.HiloHtml;
import org.drademex.angrysticks.util.thread.MensajeHilo;
import org.apache.http.message.BasicNameValuePair;

public class UpdateUserActivity extends Activity implements View.OnClickListener {

	// Mensajes
	MensajesManager msg;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.updateuser);
		// Used only for local validation messages; handler builds its own MensajesManager from the
		// activity context.
		msg = new MensajesManager(getBaseContext());
		
		Typeface font = Typeface.createFromAsset(getAssets(), "GIGI.TTF"); 
		

		TextView txtNombre = (TextView) findViewById(R.id.user_name_label);
		TextView txtAp1 = (TextView) findViewById(R.id.user_subname1_label);
		TextView txtAp2 = (TextView) findViewById(R.id.user_subname2_label);
		TextView txtCorr = (TextView) findViewById(R.id.user_mail_label);
		TextView txtCabecera = (TextView) findViewById(R.id.cabeceralogin);
		TextView letraUpdateUsuario = (TextView) findViewById(R.id.letraactualizarusuario);
		TextView letraDesvincular = (TextView) findViewById(R.id.letradesvincularusuario);
		TextView txtUpdate = (TextView) findViewById(R.id.txtpassword);
		TextView txtBtUpdate = (TextView) findViewById(R.id.txtbtupdate);
		TextView txtBtDesvin = (TextView) findViewById(R.id.txtbtdesvincular);
		TextView edNombre = (TextView) findViewById(R.id.user_name_edit);
		TextView edAp1 = (TextView) findViewById(R.id.user_subname1_edit);
		TextView edAp2 = (TextView) findViewById(R.id.user_subname2_edit);
		TextView edMail = (TextView) findViewById(R.id.user_mail_edit);
		TextView edPass = (TextView) findViewById(R.id.user_password_edit);
		CheckBox cbPartAuto = (CheckBox) findViewById(R.id.login_games_auto_check);
		
		
		// The form shows the same UsuarioBean instance that actualizarUsuario later overwrites, so
		// submitting without edits sends the stored values back unchanged.
		UsuarioBean usu = GlobalBean.getUsuario();
		edNombre.setText(usu.getNombre());
		edAp1.setText(usu.getApellido1());
		edAp2.setText(usu.getApellido2());
		edMail.setText(usu.getEmail());
		edPass.setText(usu.getPassword());
		txtBtDesvin.setTypeface(font);
		letraDesvincular.setTypeface(font);
		txtNombre.setTypeface(font);
		txtAp1.setTypeface(font);
		txtAp2.setTypeface(font);
		txtCorr.setTypeface(font);
		cbPartAuto.setTypeface(font);
		// The checkbox is cleared only for exactly "n"; any other value, including null, leaves it
		// as the layout sets it.
		if ("n".equals(usu.getPartAuto()))
			cbPartAuto.setChecked(false);
		txtCabecera.setTypeface(font);
		letraUpdateUsuario.setTypeface(font);
		txtUpdate.setTypeface(font);
		txtBtUpdate.setTypeface(font);
		
		letraUpdateUsuario.setOnClickListener(this);
		txtBtUpdate.setOnClickListener(this);
		letraDesvincular.setOnClickListener(this);
		txtBtDesvin.setOnClickListener(this);
		
		FacebookConnector fc = GlobalBean.getFacebookConnector();
		// The unlink controls are only ever made visible here; without a valid session they keep
		// the visibility the layout gives them.
		if (fc.getFacebook().isSessionValid()) {
			letraDesvincular.setVisibility(TextView.VISIBLE);
			txtBtDesvin.setVisibility(TextView.VISIBLE);
		} 
		
	}

	/**
	 * Returns "" when the user is valid, otherwise "-2|" plus the message for the first field that
	 * fails. Name: 1 to 15 chars. Surname 1: up to 15, may be empty. Surname 2 and password: any
	 * length. Email: 1 to 50, no spaces, must pass validarMail. Application: 1 to 50. No text
	 * field may contain a newline, a tab or "|". Static so that CreateUserActivity can call it.
	 */
	static String validaUsuario(Context ctx, UsuarioBean usu) {
		String ret ="";
		// Fields are tested in a fixed order and the first failure wins; for example, a
		// 16-character name returns "-2|" plus val_nombre without looking at any other field.
		if (!"".equals(usu.getNombre()) && usu.getNombre().length() <= 15 && !usu.getNombre().contains("\n") 
				&& !usu.getNombre().contains("\t") && !usu.getNombre().contains("|")) {
			if (!(usu.getApellido1().length() <= 15) || usu.getApellido1().contains("\n") 
					|| usu.getApellido1().contains("\t") || usu.getApellido1().contains("|"))
				ret = "-2" + "|" + ctx.getString(R.string.val_ap1);
			else if (!(!usu.getApellido2().contains("\n")
					&& !usu.getApellido2().contains("\t") && !usu.getApellido2().contains("|")))
				ret = "-2" + "|" + ctx.getString(R.string.val_ap2);
			else if (!(!usu.getPassword().contains("\n")
					&& !usu.getPassword().contains("\t") && !usu.getPassword().contains("|")))
				ret = "-2" + "|" + ctx.getString(R.string.val_pass);
			else if (!"".equals(usu.getEmail()) && usu.getEmail().length() <= 50 && !usu.getEmail().contains(" ")
					&& !usu.getEmail().contains("\n") && !usu.getEmail().contains("\t") && !usu.getEmail().contains("|") && 
					StringUtil.validarMail(usu.getEmail())) {
				// The application is only checked once every other field has passed, so a bad
				// email is reported before a bad application.
				if ("".equals(usu.getAplicacion()) || usu.getAplicacion().length() > 50)
					ret = "-2" + "|" + ctx.getString(R.string.val_application);
			} else {
				ret = "-2" + "|" + ctx.getString(R.string.val_email);
			}
		} else
			ret = "-2" + "|" + ctx.getString(R.string.val_nombre);
		return ret;
	}

	public void onClick(View v) {
		
		// The click sound plays for any view, before its id is matched.
		GlobalBean.getSoundManager().playSound(SoundManager.PULSABOTON);
		
		switch(v.getId()){

	     	case R.id.letradesvincularusuario:
	     		desvincularUsuario();
	     		break;
	     		
	     	case R.id.txtbtdesvincular:
	     		desvincularUsuario();
	     		break;
	     	
	     	case R.id.letraactualizarusuario:
	     		actualizarUsuario();
	        	break;

	     	case R.id.txtbtupdate:
	     		actualizarUsuario();
	        	break;

		}
	}
	
	/**
	 * Copies the form into the shared user before validating, so the GlobalBean user keeps the
	 * edited values even when validation fails or the server rejects them; on an OK reply, handler
	 * saves getDatosLogin from this same object.
	 */
	private void actualizarUsuario() {

		UsuarioBean usu = GlobalBean.getUsuario();
		
		EditText edNombre = (EditText) findViewById(R.id.user_name_edit);
		EditText edAp1 = (EditText) findViewById(R.id.user_subname1_edit);
		EditText edAp2 = (EditText) findViewById(R.id.user_subname2_edit);
		EditText edMail = (EditText) findViewById(R.id.user_mail_edit);
		EditText edPass = (EditText) findViewById(R.id.user_password_edit);
		CheckBox cbPartAuto = (CheckBox) findViewById(R.id.login_games_auto_check);
		usu.setNombre(edNombre.getText().toString());
		usu.setApellido1(edAp1.getText().toString());
		usu.setApellido2(edAp2.getText().toString());
		usu.setEmail(edMail.getText().toString());
		usu.setPassword(edPass.getText().toString());
		// Stored as "y" or "n", the same pair that onCreate reads back.
		usu.setPartAuto((cbPartAuto.isChecked()?"y":"n"));
		usu.setAplicacion(GlobalBean.getAplicacion());
		
		String res = validaUsuario(this, usu);

		// An empty result means every field passed; the progress dialog is created only on this
		// path and is handed to the thread.
		if ("".equals(res)) {
			ProgressDialog pg = ProgressDialog.show(UpdateUserActivity.this, "",
					getString(R.string.text_updating_user));

			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("nombre", edNombre.getText()
					.toString()));
			params.add(new BasicNameValuePair("apellido1", edAp1
					.getText().toString()));
			params.add(new BasicNameValuePair("apellido2", edAp2
					.getText().toString()));
			params.add(new BasicNameValuePair("email", edMail.getText().toString()));
			// Taken from usu, which already holds the password field's text, so it matches what
			// was validated.
			params.add(new BasicNameValuePair("password", usu.getPassword()));
			
			params.add(new BasicNameValuePair("aplicacion", GlobalBean.getAplicacion()));
			params.add(new BasicNameValuePair("token", usu.getToken()));
			params.add(new BasicNameValuePair("partauto", usu.getPartAuto()));
			
			String url = GlobalBean.getUriUpdateUser();

			// Action code UPDATEUSER routes the reply to its case in handler.
			HiloHtml hh = new HiloHtml(pg, this, handler, url, params, MensajeHilo.UPDATEUSER, true);
			hh.start();
			
		} else if (res.startsWith("-2")) {
			// Splits the "-2|message" form from validaUsuario; for "-2|Bad name", help[0] is "-2"
			// and help[1] is "Bad name".
			String[] help = res.split("\\|");
			String men = help[1];
			msg.showText(getString(R.string.text_user_val) + " INFO: " + men, 2);
		} else {
			msg.showText(getString(R.string.text_server_ko) + " INFO: " + res,
					2);
		}
	}
	
	/**
	 * Sends only the stored email and token of the shared user, with no local validation, and
	 * reuses the updating-user progress text.
	 */
	private void desvincularUsuario() {

		ProgressDialog pg = ProgressDialog.show(UpdateUserActivity.this, "",
					getString(R.string.text_updating_user));

		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		
		params.add(new BasicNameValuePair("email", GlobalBean.getUsuario().getEmail()));
		params.add(new BasicNameValuePair("token", GlobalBean.getUsuario().getToken()));

		String url = GlobalBean.getUriDesVincularUsuario();

		// Action code DESVINCULARUSER routes the reply to its case in handler.
		HiloHtml hh = new HiloHtml(pg, this, handler, url, params, MensajeHilo.DESVINCULARUSER);
		hh.start();
	}
	
	/**
	 * Created during construction with the no-argument Handler constructor, so it is bound to the
	 * looper of the thread that builds the activity; every message's obj is cast to MensajeHilo.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message men) {
			super.handleMessage(men);
			MensajeHilo mh = (MensajeHilo) men.obj;
			MensajesManager msg = new MensajesManager(UpdateUserActivity.this);
			String res = mh.getHtml();
			// The raw server reply is logged before it is interpreted.
			GlobalBean.d(res);
			
			switch (mh.getAccion()) {
				// Actualizacion del usuario
				case MensajeHilo.UPDATEUSER:
					// Only an exact "OK" counts as success; a reply starting with "-1" and any
					// other reply both show the error text plus the raw reply, differing only in
					// the second argument passed to showText.
					if ("OK".equals(res)) {
						// Login data is saved once the server has taken the new values.
						new ConfiguracionManager(UpdateUserActivity.this).setDatosLogin(GlobalBean.getUsuario().getDatosLogin());
						msg.showText(getString(R.string.usuario_actualizado), 1);
						// The activity closes only on success, so after an error the form stays
						// open for another try.
						finish();
					} else if (res.startsWith("-1")) { 
						msg.showText(getString(R.string.usuario_actualizado_error) + res, 1);
					} else
						msg.showText(getString(R.string.usuario_actualizado_error) + res, 2);
					break;
					
				// Desvinculacion del usuario
				case MensajeHilo.DESVINCULARUSER:
					// On success the Facebook session is logged out and the stored session
					// cleared, but the activity stays open and the unlink controls keep their
					// visibility.
					if ("OK".equals(res)) {
						FacebookConnector fc = GlobalBean.getFacebookConnector();
						fc.logout();
						SessionStore.clear(UpdateUserActivity.this);
						msg.showText(getString(R.string.usuario_desvinculado), 1);
					} else if (res.startsWith("-1")) { 
						msg.showText(getString(R.string.usuario_desvinculado_error) + res, 1);
					} else
						msg.showText(getString(R.string.usuario_desvinculado_error) + res, 2);
					break;
				}
			}
	};

	
	@Override
	protected void onPause() {
		super.onPause();
		// Cleared on pause so the static reference never points at an activity that is not in the
		// foreground.
		GCMIntentService.other_activity = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		GCMIntentService.other_activity = this;
	}
}
