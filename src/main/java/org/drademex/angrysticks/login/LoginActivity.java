/*
 * Shows the login form, fills it from saved settings or the device's first account of type
 * "com.google", and sends either a login or a remember-password request to the server on a
 * background HiloHtml thread. Both requests share the pg progress dialog field and the handler,
 * which receives the reply as a MensajeHilo and branches on its action. A successful login turns
 * the pipe-separated reply into a UsuarioBean held in GlobalBean, saves or clears the remembered
 * credentials, marks the user as logged in and finishes with result code 4. A failed login reveals
 * the password field for this screen and later ones through GlobalBean.muestraPassword(true).
 * onResume and onPause publish and clear this activity in GCMIntentService.other_activity.
 */
package org.drademex.angrysticks.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.drademex.angrysticks.GCMIntentService;
import org.drademex.angrysticks.R;
import org.drademex.angrysticks.util.GlobalBean;
import org.drademex.angrysticks.util.OutlineTextView;
import org.drademex.angrysticks.util.StringUtil;
import org.drademex.angrysticks.util.manager.ConfiguracionManager;
import org.drademex.angrysticks.util.manager.MensajesManager;
import org.drademex.angrysticks.util.manager.ParametrosManager;
import org.drademex.angrysticks.util.manager.SoundManager;
import org.drademex.angrysticks.util.thread.HiloHtml;
import org.drademex.angrysticks.util.thread.MensajeHilo;
import org.apache.http.message.BasicNameValuePair;

/**
 * Pantalla de login
 *
 */
public class LoginActivity extends Activity implements View.OnClickListener {
	/**
	 * Progress dialog of the request in flight; it is replaced on each request and dismissed in
	 * onStop if set.
	 */
	private ProgressDialog pg;
	/**
	 * Loaded in onCreate with the button-press sound; no method shown here plays it.
	 */
	private SoundManager mSoundManager;
    
	/**
	 * On creation para iniciar
	 */ 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loginuser);
        
        // The sound must be registered under SoundManager.PULSABOTONERA before anything can play
        // it by that key.
        mSoundManager = new SoundManager();
		mSoundManager.initSounds(getBaseContext());
		mSoundManager.addSound(SoundManager.PULSABOTONERA, R.raw.pulsabotonera);
        
        
        //Inicializamos fuentes y vistas
        Typeface font = Typeface.createFromAsset(getAssets(), "GIGI.TTF");
        TextView txtLogin = (TextView) findViewById(R.id.txtlogin);
        TextView txtPassword = (TextView) findViewById(R.id.txtpassword);
        CheckBox txtRemember = (CheckBox) findViewById(R.id.login_remember_check);
        TextView txtBtLogin = (TextView) findViewById(R.id.txtbtlogin);
        TextView txtBtRemember = (TextView) findViewById(R.id.txtbtremember);
        TextView txtBtCreate = (TextView) findViewById(R.id.txtbtcreate);
        TextView letraLogin = (TextView) findViewById(R.id.letralogin);
        TextView letraRecordar = (TextView) findViewById(R.id.letrarecordar);
        TextView letraCrearUsuario = (TextView) findViewById(R.id.letracrearusuario);
        TextView txtCabecera = (TextView) findViewById(R.id.cabeceralogin);
        EditText loginPassword = (EditText) findViewById(R.id.login_password_edit);
        TextView loginLabel = (TextView) findViewById(R.id.txtpassword);
        EditText loginUser = (EditText) findViewById(R.id.login_name_edit);
        
        //Bloqueo de visualización de elementos si es necesario
        ConfiguracionManager conf = new ConfiguracionManager(this);
        
        //Si hay cuenta de google, usamos esta.
        String cuentaGoogle = getCuentaGoogle();
        
        // The saved nick wins over the account name; with no nick and no matching account the
        // field is left empty.
        if (conf.getNick() != null & !"".equals(conf.getNick())){
        	loginUser.setText(conf.getNick());
        } else {
        	if (cuentaGoogle != null) {
        		loginUser.setText(cuentaGoogle);
        	} else {
        		loginUser.setText("");
        	}
        }
        // The password row is hidden unless an earlier failed login set the GlobalBean flag, so a
        // normal login sends the value filled in below without the user seeing it.
        if (GlobalBean.isMuestraPassword()){
        	loginPassword.setVisibility(View.VISIBLE);
        	loginLabel.setVisibility(View.VISIBLE);
        	letraRecordar.setVisibility(View.VISIBLE);
        	txtBtRemember.setVisibility(View.VISIBLE);
        } else {
        	loginPassword.setVisibility(View.GONE);
        	loginLabel.setVisibility(View.GONE);
        	letraRecordar.setVisibility(View.GONE);
        	txtBtRemember.setVisibility(View.GONE);
        }
        // An empty saved password is replaced by the device's Android ID from
        // ConfiguracionManager. Unticking "remember" on a successful login saves "", so the next
        // visit falls back to this value again.
        if ("".equals(conf.getPassword())) {
        	loginPassword.setText(ConfiguracionManager.getAndroidID(getContentResolver()));
        } else {
        	loginPassword.setText(conf.getPassword());      	
        }
        
        //Seteamos las fuentes
        txtLogin.setTypeface(font);
        txtPassword.setTypeface(font);
        txtRemember.setTypeface(font);
        txtBtLogin.setTypeface(font);
        txtBtRemember.setTypeface(font);
        txtBtCreate.setTypeface(font);
        txtCabecera.setTypeface(font);
        letraLogin.setTypeface(font);
        letraRecordar.setTypeface(font);
        letraCrearUsuario.setTypeface(font);
        
        //Seteamos los botones
        txtBtRemember.setOnClickListener(this);
        // Each action has both a label and a button view, and both route to the same onClick case.
        txtBtLogin.setOnClickListener(this);
        txtBtCreate.setOnClickListener(this);
        letraLogin.setOnClickListener(this);
        letraRecordar.setOnClickListener(this);
        letraCrearUsuario.setOnClickListener(this);
    }
    
    /**
     * Coge cuenta de google
     * @return
     */
    public String getCuentaGoogle(){
    	// Returns the name of the first account whose type is exactly "com.google", or null when
    	// the device has none.
    	String accountName = null;
    	AccountManager accountManager = AccountManager.get(getApplicationContext()); 
        Account account[] = accountManager.getAccounts();
        for (int i = 0; i < account.length; i++) {
            if("com.google".equals(account[i].type)){
            	accountName = account[i].name;
            	break;
            }
        }
        return accountName;
    }
    
    /**
     * Respuesta al pulsar un boton
     */
	public void onClick(View v) {
		// Built on every click so that login and recuerdaPassword can show their validation
		// toasts.
		MensajesManager msg = new MensajesManager(this);
		switch(v.getId()) {
		
			case R.id.letracrearusuario:
			case R.id.txtbtcreate:
				crearUsuario();
			break;
			
			case R.id.letralogin:
			case R.id.txtbtlogin:
				login(msg);
			break;
			
			case R.id.letrarecordar:
			case R.id.txtbtremember:
				recuerdaPassword(msg);
			break;
		}
	}
	
	/**
	 * Permite crear usuario
	 */
	private void crearUsuario(){
		// Started without a request code, so onActivityResult is not called for this screen.
		Intent intent = new Intent(this, CreateUserActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Acceso al pulsar login
	 * @param msg
	 */
	private void login(MensajesManager msg){
		//Leemos los datos necesarios
		EditText editPassword = (EditText) findViewById(R.id.login_password_edit);
		EditText editNombre = (EditText) findViewById(R.id.login_name_edit);
		// The typed email is checked with StringUtil.validarMail, and the password is rejected if
		// it holds a newline; only input that passes both reaches the server.
		String email = editNombre.getText().toString();
		String password = editPassword.getText().toString();
		
		//Hacemos los controles para hacer el login
		if (!StringUtil.validarMail(email)){
			msg.showText(getString(R.string.login_remember_error4), Toast.LENGTH_LONG);
		} else if(password == null || password.indexOf("\n") >= 0){
			msg.showText(getString(R.string.login_remember_error5), Toast.LENGTH_LONG);
		} else {
			GlobalBean.d("Login como: " + email);
			
			//Pintamos mensaje de cargando
			pg = ProgressDialog.show(this, "", getString(R.string.text_login));
			//Mandamos al servidor
			List <BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			// Sent as form pairs email, password and aplicacion; the reply comes back to the
			// handler tagged MensajeHilo.LOGIN.
			params.add(new BasicNameValuePair("email", email));
			params.add(new BasicNameValuePair("password", password));
			params.add(new BasicNameValuePair("aplicacion", GlobalBean.getAplicacion()));
			//Guardamos el password
			ConfiguracionManager conf = new ConfiguracionManager(this);
			// Saved before the server answers, so even a failed attempt keeps this password. A
			// successful login then overwrites it with the user's password or "" depending on the
			// remember checkbox.
			conf.setPassword(password);
			String url = GlobalBean.getUriLogin();
			GlobalBean.d("Login en " + url);
			// The thread gets pg and the handler; the outcome is delivered as a MensajeHilo in the
			// handler's message obj.
			HiloHtml hh = new HiloHtml(pg, this, handler, url, params, MensajeHilo.LOGIN, true);
	        hh.start();
		}
	}
	
	/**
	 * Recuerda el password
	 * @param msg
	 */
	private void recuerdaPassword(MensajesManager msg){
		//Miramos nombre de usuario
		EditText editNombre = (EditText) findViewById(R.id.login_name_edit);
		// Only emptiness is checked here, not the mail format that login requires.
		String email = editNombre.getText().toString();
		
		//Controlamos el nombre
		if (email == null || "".equals(email)){
			msg.showText(getString(R.string.val_nombre), Toast.LENGTH_LONG);
		} else {
			//Realizamos llamada
			List <BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("email", email));
			String url = GlobalBean.getUriRememberPass();
			pg = ProgressDialog.show(this, "", getString(R.string.text_loading));
			// Same thread class as login, but with the REMEMBERPASSWORD action and without the
			// extra boolean argument.
			HiloHtml hh = new HiloHtml(pg, this, handler, url, params, MensajeHilo.REMEMBERPASSWORD);
	        hh.start();
		}
	}
	
	/**
	 * Manejador de las respuestas del servidor
	 */
	Handler handler = new Handler() {
        // Runs on the thread that created it, the UI thread, so it can touch views and show
        // dialogs. Both actions read the raw reply text through mh.getHtml().
        @Override
        public void handleMessage(Message men) {
            super.handleMessage(men);
            MensajeHilo mh = (MensajeHilo)men.obj;
            
            final ConfiguracionManager conf = new ConfiguracionManager(LoginActivity.this);
            MensajesManager msg = new MensajesManager(LoginActivity.this);
            final String ver = mh.getHtml();
            switch(mh.getAccion()){
            	case MensajeHilo.REMEMBERPASSWORD://Recuerda password
            		GlobalBean.d("recuerda: " + ver);
        			// Codes are tested by prefix in order; for example a reply "0|..." shows
        			// login_remember_ok, and any reply matching none of the listed prefixes shows
        			// text_server_ko.
        			if (ver.startsWith("-1")) {
        				msg.showText(getString(R.string.login_remember_error1), Toast.LENGTH_LONG);
        			} else if (ver.startsWith("-2")) {
        				msg.showText(getString(R.string.login_remember_error2), Toast.LENGTH_LONG);
        			} else if (ver.startsWith("-3")) {
        				msg.showText(getString(R.string.login_remember_error3), Toast.LENGTH_LONG);
        			} else if (ver.startsWith("-4")) {
        				msg.showText(getString(R.string.login_remember_error4), Toast.LENGTH_LONG);
        			} else if (ver.startsWith("0")) {
        				msg.showText(getString(R.string.login_remember_ok), Toast.LENGTH_LONG);
        			}
        			else{
        				msg.showText(getString(R.string.text_server_ko), Toast.LENGTH_LONG);
        			}
            	break;
            	
            	case MensajeHilo.LOGIN: //Login
            		// A failed login reply is split on "|", and its second part is shown, e.g.
            		// "-1|Bad password" gives the toast "Error Bad password".
            		if (ver.startsWith("-1")){
            			String[] error = ver.split("\\|");
            			msg.showText("Error " + error[1], Toast.LENGTH_LONG);
            			TextView letraPass = (TextView) findViewById(R.id.letrarecordar);
                        OutlineTextView txtBtRecordar = (OutlineTextView) findViewById(R.id.txtbtremember);
                        TextView labelPassword = (TextView) findViewById(R.id.txtpassword);
                        EditText editPassword = (EditText) findViewById(R.id.login_password_edit);
            			editPassword.setVisibility(View.VISIBLE);
            			labelPassword.setVisibility(View.VISIBLE);
            			letraPass.setVisibility(View.VISIBLE);
            			txtBtRecordar.setVisibility(View.VISIBLE);
            			// Makes the password row visible when onCreate next runs for this screen;
            			// success sets it back to false.
            			GlobalBean.muestraPassword(true);
            		} else {
            			// Field names for the success reply, in reply order. When the reply splits
            			// into exactly 15 parts, the shorter list without partauto is used, so the
            			// reply must carry 15 or 16 fields.
            			String params = "token|id|nombre|ap1|ap2|email|pass|pais|codpais|comaut|ciudad|pueblo|cp|partauto|puntos|idfacebook";
            			String [] arrVer = ver.split("\\|");
            			if (arrVer.length == 15) {
            				params = "token|id|nombre|ap1|ap2|email|pass|pais|codpais|comaut|ciudad|pueblo|cp|puntos|idfacebook";
            			}
            			final ParametrosManager parMgr = new ParametrosManager(params, ver);
            			// A non-numeric id or puntos field throws NumberFormatException here,
            			// before any dialog or saving happens.
            			final int id = Integer.parseInt(parMgr.get("id"));
            			final int puntos = Integer.parseInt(parMgr.get("puntos"));
            			//Mostramos el popup de si se quiere permitir el GPS (sólo si no se tiene ciudad todavía)
            			if ("".equals(parMgr.get("ciudad"))){
		        			// An empty ciudad triggers a non-cancelable question about enabling
		        			// location. Both answers build the same user and finish, and "yes"
		        			// also opens the system location settings first.
		        			AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
		        			builder.setMessage(LoginActivity.this.getString(R.string.um_ubication_message))
		        			       .setCancelable(false)
		        			       .setPositiveButton(LoginActivity.this.getString(R.string.yes), new DialogInterface.OnClickListener() {
		        			           public void onClick(DialogInterface dialog, int which) {
		        			        	   // Request code 0 is used for the settings screen, but
		        			        	   // this activity finishes right after, so that result
		        			        	   // never changes the flow.
		        			        	   LoginActivity.this.startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
		        			        	   // The UsuarioBean takes the parsed fields,
		        			        	   // GlobalBean.getAplicacion() and the int values parsed
		        			        	   // above; GlobalBean then holds it as the current user.
		        			        	   UsuarioBean usu = new UsuarioBean(id, 
		                           	    			parMgr.get("nombre"), parMgr.get("ap1"), parMgr.get("ap2"), 
		                           	    			parMgr.get("email"), parMgr.get("pass"), parMgr.get("pais"), 
		                           	    			parMgr.get("codpais"), parMgr.get("comaut"), parMgr.get("ciudad"), 
		                           	    			parMgr.get("pueblo"), parMgr.get("cp"), GlobalBean.getAplicacion(), 
		                           	    			parMgr.get("token"), puntos, parMgr.get("idfacebook"), parMgr.get("partauto"));
		                           	   				GlobalBean.setUsuario(usu);
		                           	   				CheckBox cb = (CheckBox) findViewById(R.id.login_remember_check);
		        				    				// If checked, the email and password from the server
		        				    				// reply are kept with recordar "S". Otherwise nick
		        				    				// and password are cleared with "N", which makes
		        				    				// onCreate fall back to the account name and the
		        				    				// Android ID.
		        				    				if (cb.isChecked()){
		        				    					conf.setNick(usu.getEmail());
		        				    					conf.setPassword(usu.getPassword());
		        				    					conf.setRecordar("S");
		        				    				} else {
		        				    					conf.setNick("");
		        				    					conf.setPassword("");
		        				    					conf.setRecordar("N");
		        				    				}
		                           	   				//Guardamos y mostramos pantalla principal
		                           	   				conf.setLogado(true);
		                           	   				// The full raw reply is stored, not only the parsed
		                           	   				// user.
		                           	   				conf.setDatosLogin(ver);
		                           	   				GlobalBean.muestraPassword(false);
		                           	   				Intent intent = new Intent();
		                           	   				// Result code 4 tells the caller that login
		                           	   				// succeeded.
		                           	   				setResult(4, intent);
		                           	   				LoginActivity.this.finish();
		        			           }
		        			       })
		        			       .setNegativeButton(LoginActivity.this.getString(R.string.No), new DialogInterface.OnClickListener() {
		        			           // Same steps as the "yes" answer, minus the location
		        			           // settings screen.
		        			           public void onClick(DialogInterface dialog, int which) {
		        			        	   UsuarioBean usu = new UsuarioBean(id, 
	                           	    			parMgr.get("nombre"), parMgr.get("ap1"), parMgr.get("ap2"), 
	                           	    			parMgr.get("email"), parMgr.get("pass"), parMgr.get("pais"), 
	                           	    			parMgr.get("codpais"), parMgr.get("comaut"), parMgr.get("ciudad"), 
	                           	    			parMgr.get("pueblo"), parMgr.get("cp"), GlobalBean.getAplicacion(), 
	                           	    			parMgr.get("token"), puntos, parMgr.get("idfacebook"), parMgr.get("partauto"));
	                           	   				GlobalBean.setUsuario(usu);
	                           	   				CheckBox cb = (CheckBox) findViewById(R.id.login_remember_check);
	        				    				if (cb.isChecked()){
	        				    					conf.setNick(usu.getEmail());
	        				    					conf.setPassword(usu.getPassword());
	        				    					conf.setRecordar("S");
	        				    				} else {
	        				    					conf.setNick("");
	        				    					conf.setPassword("");
	        				    					conf.setRecordar("N");
	        				    				}
	                           	   				//Guardamos y mostramos pantalla principal
	                           	   				conf.setLogado(true);
	                           	   				conf.setDatosLogin(ver);
	                           	   				GlobalBean.muestraPassword(false);
	                           	   				Intent intent = new Intent();
	                           	   				setResult(4, intent);
	                           	   				LoginActivity.this.finish();
		        			                // Runs after finish(); it only closes the dialog.
		        			                dialog.cancel();
		        			           }
		        			       });
		        			AlertDialog alert = builder.create();
		        			alert.show();
            			} else {
	            			// Path taken when the reply already has a ciudad: the same
	            			// save-and-finish steps without asking about location.
	            			UsuarioBean usu = new UsuarioBean(id, 
	            	    			parMgr.get("nombre"), parMgr.get("ap1"), parMgr.get("ap2"), 
	            	    			parMgr.get("email"), parMgr.get("pass"), parMgr.get("pais"), 
	            	    			parMgr.get("codpais"), parMgr.get("comaut"), parMgr.get("ciudad"), 
	            	    			parMgr.get("pueblo"), parMgr.get("cp"), GlobalBean.getAplicacion(), 
	            	    			parMgr.get("token"), puntos, parMgr.get("idfacebook"), parMgr.get("partauto"));
	            			GlobalBean.setUsuario(usu);
	            			CheckBox cb = (CheckBox) findViewById(R.id.login_remember_check);
	    					if (cb.isChecked()){
	    						conf.setNick(usu.getEmail());
	    						conf.setPassword(usu.getPassword());
	    						conf.setRecordar("S");
	    					} else {
	    						conf.setNick("");
	    						conf.setPassword("");
	    						conf.setRecordar("N");
	    					}
	            			//Guardamos y mostramos pantalla principal
	            			conf.setLogado(true);
	            			conf.setDatosLogin(ver);
	            			GlobalBean.muestraPassword(false);
	            			Intent intent = new Intent();
	        				setResult(4, intent);
	            			LoginActivity.this.finish();
            			}
            		}
            	break;
            }
        }
    };
	
    /**
     * On activity result
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	GlobalBean.d("onActivityResult and resultCode = " + resultCode);
    	super.onActivityResult(requestCode, resultCode, data);
    	// A child result of 10 is passed up as this activity's own result 10, and the screen
    	// closes. Any other code keeps the login screen open.
    	if (resultCode == 10) {
    		Intent intent = new Intent();
			setResult(10, intent);
			finish();
    	}
    }
    
    /**
     * On stop para parar
     */
    @Override
    public void onStop(){
    	GlobalBean.d("onStop");
    	// pg stays null until the first request; the check avoids dismissing when no dialog was
    	// ever shown.
    	if (pg != null) pg.dismiss();
    	super.onStop();
    }
    
    /**
     * On pause para parar
     */
    @Override
    protected void onPause() {
    	super.onPause();
    	// Cleared on pause so the static field points at this activity only while it is in the
    	// foreground.
    	GCMIntentService.other_activity = null;
    }
    
    /**
     * On resume para resumir
     */
    @Override
    protected void onResume() {
    	super.onResume();
    	// Set on every resume, including the first, so that GCMIntentService can reach the visible
    	// login screen.
    	GCMIntentService.other_activity = LoginActivity.this;
    }
}
