/*
 * Collects name, surnames, email and password from the form and validates them. It then posts them
 * to the user-creation URL on a background HiloHtml thread. The reply comes back through handler:
 * on "OK|value" it stores the returned nick and the password that was sent in ConfiguracionManager
 * and closes, otherwise it shows the error. While in the foreground the activity registers itself
 * as GCMIntentService.other_activity.
 */
package org.drademex.angrysticks.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.drademex.angrysticks.GCMIntentService;
import org.drademex.angrysticks.R;
import org.drademex.angrysticks.util.GlobalBean;
import org.drademex.angrysticks.util.manager.ConfiguracionManager;
import org.drademex.angrysticks.util.manager.MensajesManager;
import org.drademex.angrysticks.util.thread.HiloHtml;
import org.drademex.angrysticks.util.thread.MensajeHilo;
import org.apache.http.message.BasicNameValuePair;

/**
 * Pantalla de alta de usuario: nombre, apellidos, correo y contraseña. Valida con
 * UpdateUserActivity.validaUsuario y envía el alta al servidor; con "OK|email" guarda el nick y la
 * contraseña para el login y se cierra.
 */
public class CreateUserActivity extends Activity implements View.OnClickListener {

	/**
	 * Kept as a field because the handler runs after the thread finishes and must save exactly the
	 * password that was sent, including the Android id used in its place.
	 */
	String password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.createuser);

		// The asset font is loaded on each creation and applied to every label and to both
		// clickable texts.
		Typeface font = Typeface.createFromAsset(getAssets(), "GIGI.TTF");

		TextView txtCabecera = (TextView) findViewById(R.id.cabeceralogin);
		TextView txtNombre = (TextView) findViewById(R.id.user_name_label);
		TextView txtAp1 = (TextView) findViewById(R.id.user_subname1_label);
		TextView txtAp2 = (TextView) findViewById(R.id.user_subname2_label);
		TextView txtCorr = (TextView) findViewById(R.id.user_mail_label);
		TextView txtPass = (TextView) findViewById(R.id.txtpassword);
		TextView letraCrear = (TextView) findViewById(R.id.letracrearusuario);
		TextView txtBtCrear = (TextView) findViewById(R.id.txtbtcreate);

		txtCabecera.setTypeface(font);
		txtNombre.setTypeface(font);
		txtAp1.setTypeface(font);
		txtAp2.setTypeface(font);
		txtCorr.setTypeface(font);
		txtPass.setTypeface(font);
		letraCrear.setTypeface(font);
		txtBtCrear.setTypeface(font);

		// Both views use this activity as listener, and onClick sends either one to crearUsuario.
		letraCrear.setOnClickListener(this);
		txtBtCrear.setOnClickListener(this);
	}

	/**
	 * La letra y el texto del botón hacen lo mismo.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.letracrearusuario:
			case R.id.txtbtcreate:
				crearUsuario();
				break;
		}
	}

	/**
	 * Sin contraseña se usa el Android id, la que LoginActivity propone cuando no hay ninguna
	 * guardada.
	 */
	private void crearUsuario() {
		MensajesManager msg = new MensajesManager(this);

		UsuarioBean usu = new UsuarioBean();
		usu.setNombre(((EditText) findViewById(R.id.user_name_edit)).getText().toString());
		usu.setApellido1(((EditText) findViewById(R.id.user_subname1_edit)).getText().toString());
		usu.setApellido2(((EditText) findViewById(R.id.user_subname2_edit)).getText().toString());
		usu.setEmail(((EditText) findViewById(R.id.user_mail_edit)).getText().toString());
		password = ((EditText) findViewById(R.id.user_password_edit)).getText().toString();
		// An empty field is replaced before validation, so validaUsuario and the server both see
		// the Android id as the password.
		if ("".equals(password))
			password = ConfiguracionManager.getAndroidID(getContentResolver());
		usu.setPassword(password);
		usu.setAplicacion(GlobalBean.getAplicacion());

		// An empty result means valid. Otherwise the text after the first "|" is shown as INFO, so
		// "X|reason" displays "reason".
		String res = UpdateUserActivity.validaUsuario(this, usu);

		if ("".equals(res)) {
			ProgressDialog pg = ProgressDialog.show(this, "", getString(R.string.text_creating_user));

			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("nombre", usu.getNombre()));
			params.add(new BasicNameValuePair("apellido1", usu.getApellido1()));
			params.add(new BasicNameValuePair("apellido2", usu.getApellido2()));
			params.add(new BasicNameValuePair("email", usu.getEmail()));
			params.add(new BasicNameValuePair("password", password));
			// Same value as the one set on usu above, since both come from
			// GlobalBean.getAplicacion.
			params.add(new BasicNameValuePair("aplicacion", GlobalBean.getAplicacion()));

			String url = GlobalBean.getUriCreateUser();
			GlobalBean.d("Crear usuario en " + url);

			// MensajeHilo.CREATEUSER tags the reply so the handler's switch can recognise it.
			HiloHtml hh = new HiloHtml(pg, this, handler, url, params, MensajeHilo.CREATEUSER, true);
			hh.start();
		} else {
			String[] help = res.split("\\|");
			msg.showText(getString(R.string.text_user_val) + " INFO: " + help[1], 2);
		}
	}

	/**
	 * "OK|email" guarda el nick y la contraseña y cierra; "-1|mensaje" muestra el mensaje.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message men) {
			super.handleMessage(men);
			MensajeHilo mh = (MensajeHilo) men.obj;
			MensajesManager msg = new MensajesManager(CreateUserActivity.this);
			String res = mh.getHtml();
			GlobalBean.d(res);

			switch (mh.getAccion()) {
				case MensajeHilo.CREATEUSER:
					// Traces: "OK|nick" gives ["OK","nick"], so "nick" is saved as the nick.
					// "-1|reason" shows text_user_ko followed by "reason". A bare "OK" has length
					// 1 and falls to the server-error branch.
					String[] arrRes = res.split("\\|");
					if ("OK".equals(arrRes[0]) && arrRes.length > 1) {
						ConfiguracionManager conf = new ConfiguracionManager(CreateUserActivity.this);
						conf.setNick(arrRes[1]);
						// Uses the password field and does not reread the form, so a blank entry
						// is stored as the Android id.
						conf.setPassword(password);
						msg.showText(getString(R.string.text_user_ok), 1);
						finish();
					} else if (res.startsWith("-1") && arrRes.length > 1) {
						msg.showText(getString(R.string.text_user_ko) + " " + arrRes[1], 2);
					} else {
						msg.showText(getString(R.string.text_server_ko) + " INFO: " + res, 2);
					}
					break;
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		// Together with onResume, the static field points at this activity only between onResume
		// and onPause.
		GCMIntentService.other_activity = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		GCMIntentService.other_activity = this;
	}
}
