/*
 * Login menu screen offering three choices: help, email login through LoginActivity, and Facebook
 * login. The Facebook path runs as a chain. loginFacebook forces a fresh Facebook session, and on
 * success a HiloHtml thread posts a CREATEUSER request. The handler stores the returned email plus
 * the Android ID as the password, and login then posts a LOGIN request. A successful LOGIN reply
 * is turned into a global UsuarioBean, the user is marked as logged in, and the app restarts from
 * its launch intent. The progress dialog pg is shared by login, onAuthSucceed and onStop, and
 * onActivityResult decides from the returned result code whether to finish, restart or exit.
 */
package org.drademex.angrysticks.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.drademex.angrysticks.GCMIntentService;
import org.drademex.angrysticks.MaintenanceActivity;
import org.drademex.angrysticks.R;
import org.drademex.angrysticks.ayuda.AyudaActivity;
import org.drademex.angrysticks.facebook.FacebookConnector;
import org.drademex.angrysticks.facebook.SessionEvents;
import org.drademex.angrysticks.facebook.SessionStore;
import org.drademex.angrysticks.util.GlobalBean;
import org.drademex.angrysticks.util.manager.ConfiguracionManager;
import org.drademex.angrysticks.util.manager.ConnectionManager;
import org.drademex.angrysticks.util.manager.MensajesManager;
import org.drademex.angrysticks.util.manager.ParametrosManager;
import org.drademex.angrysticks.util.manager.UbicacionManager;
import org.drademex.angrysticks.util.thread.HiloHtml;
import org.drademex.angrysticks.util.thread.HiloUbicacion;
import org.drademex.angrysticks.util.thread.MensajeHilo;
import org.apache.http.message.BasicNameValuePair;

public class MenuLoginActivity extends Activity implements
		View.OnClickListener {
	
	/**
	 * Built in onCreate and then used by loginFacebook and passed to the CREATEUSER thread, so it
	 * must exist before any Facebook option is clicked.
	 */
	private FacebookConnector facebookConnector;
   /**
    * Progress dialog shared by login and onAuthSucceed; onStop dismisses it when it is set.
    */
   ProgressDialog pg;
   
	/**
	 * Read from GlobalBean once per instance, when the activity object is constructed.
	 */
	String FACEBOOK_ANGRYSTICKS_APPID = GlobalBean.getFacebookAppID();
	  
	String FACEBOOK_APPID = FACEBOOK_ANGRYSTICKS_APPID;
	/**
	 * Only this single permission is requested when the connector is built.
	 */
	String FACEBOOK_PERMISSION = GlobalBean.getFacebookPermissions();
	
	/**
	 * Nothing in this class assigns it, so every startActivityForResult and maintenance call here
	 * uses Java's default of 0.
	 */
	int requestCode;
	/**
	 * Created during field initialisation, before onCreate runs; the handler builds its own
	 * instance instead of using this one.
	 */
	ConfiguracionManager conf = new ConfiguracionManager(this);
	boolean esprimeravez = true;
	ConnectionManager cm = new ConnectionManager(this);
	
   public void onCreate(Bundle savedInstanceState) {
	   super.onCreate(savedInstanceState);
      setContentView(R.layout.main);

	  //carga fuente
	  Typeface font = Typeface.createFromAsset(getAssets(),"GIGI.TTF");
	  
	  //crea objetos
	  TextView letraLogin = (TextView)findViewById(R.id.letralogin);
	  TextView letraFacebook = (TextView)findViewById(R.id.letrafacebook);
	  TextView letraAyuda = (TextView)findViewById(R.id.letraayuda);
	  TextView txtFacebook = (TextView)findViewById(R.id.txtfacebook);
	  TextView txtAyuda = (TextView)findViewById(R.id.txtayuda);
	  TextView txtLogin = (TextView)findViewById(R.id.txtlogin);
	  TextView txtVersion = (TextView)findViewById(R.id.txtversion);
	  TextView txtCabecera = (TextView)findViewById(R.id.cabeceramain);
	  
	  //setea fuente
	  txtFacebook.setTypeface(font);
	  txtAyuda.setTypeface(font);
	  txtLogin.setTypeface(font);
	  txtVersion.setText(txtVersion.getText() + " " + GlobalBean.getVersion());
	  txtVersion.setTypeface(font);
	  letraLogin.setTypeface(font);
	  letraFacebook.setTypeface(font);
	  letraAyuda.setTypeface(font);
	  txtCabecera.setTypeface(font);
	  
	  //setea escucha
	  txtAyuda.setOnClickListener(this);
	  txtLogin.setOnClickListener(this);
	  txtFacebook.setOnClickListener(this);
	  letraAyuda.setOnClickListener(this);
	  letraLogin.setOnClickListener(this);
	  letraFacebook.setOnClickListener(this);
	  
	  // The connector is rebuilt on every onCreate, for example after the restart that follows a
	  // login.
	  facebookConnector = new FacebookConnector(FACEBOOK_APPID, this, getApplicationContext(), new String[] {FACEBOOK_PERMISSION});	  
	  
	  //verificamos conexion
	  if (!cm.verificaConexion(this)){
		  // With no connection the maintenance screen opens; when it returns, its result code is
		  // handled by onActivityResult.
		  GlobalBean.openMaintenanceActivity(this, requestCode, MaintenanceActivity.MODONOINTERNET, 1);
	  }
	  
	  // ubicación
	  if ("".equals(conf.getRecordar())){
		HiloUbicacion hu = new HiloUbicacion(this);
		hu.start();
	  }
   }

   @Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
   }
   
   /**
    * Los métodos de esta clase escuchan cuando se clica en el botón de las 
    * opciones
    */
	public void onClick(View v) {
		// Each option has a text and a letter view that do the same thing, so both ids map to the
		// same action.
		switch (v.getId()) {
		case R.id.txtayuda:
			Intent intentA = new Intent(this,AyudaActivity.class);
			startActivity(intentA);	
			break;
		case R.id.letraayuda:
			Intent intentA2 = new Intent(this,AyudaActivity.class);
			startActivity(intentA2);	
			break;		
		case R.id.txtlogin:
			Intent intent1 = new Intent(this,LoginActivity.class);
			// Started for a result so that the codes LoginActivity returns reach onActivityResult.
			startActivityForResult(intent1,requestCode);
			break;
		case R.id.letralogin:
			Intent intent2= new Intent(this,LoginActivity.class);
			startActivityForResult(intent2,requestCode);
			break;	
		case R.id.txtfacebook:
			loginFacebook();
			break;
		case R.id.letrafacebook:
			loginFacebook();
			break;
		}
	}
   
	/**
	 * The branches are checked in order, so only the first matching code acts. RESULT_OK is -1 and
	 * RESULT_CANCELED is 0, which is also the code a cancelled location settings screen yields.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		GlobalBean.d("onActivityResult and resultCode = " + resultCode);
	   super.onActivityResult(requestCode, resultCode, data);
	   if (resultCode == 5){
		   finish();
	   }
	   //reinicio aplicacion (también al volver de los ajustes de ubicación ya logado)
	   else if (resultCode == 4 || (resultCode == RESULT_CANCELED && conf.getLogado())){
		   // Restarts the app from its launcher entry, and finishing this activity removes the
		   // menu from the back stack.
		   Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName() );
		   i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		   startActivity(i);
		   finish();
	   }
	   // salida total de la aplicacion
	   else if (resultCode == 10) {
		   // Ends the whole process rather than just this activity.
		   System.exit(0);
	   }
	   // sin conexion se vuelve a abrir mantenimiento
	   else if (resultCode == RESULT_OK){
			  if (!cm.verificaConexion(this)){
				  GlobalBean.openMaintenanceActivity(this, requestCode, MaintenanceActivity.MODONOINTERNET, 1);
			  }
	   }
	}
   
	// cierra la aplicación
	public void onBackPressed() {
		super.onBackPressed();
		// Ends the process after the default back handling, so no earlier activity is shown.
		System.exit(0);
	}
		   
	/**
	 * Si se sale de la aplicación, se cierran las barras de progreso
	 */
	public void onStop() {	
		GlobalBean.d("onStop");
		if(pg != null){
			// Stops a dialog opened by login or onAuthSucceed from outliving the visible activity.
			pg.dismiss();
		}
		super.onStop();
	}
	  
	/**
	 * Handler que gestiona las respuestas recibidas del servidor
	 */
	Handler handler = new Handler(){
        @Override
        public void handleMessage(Message men) {
            super.handleMessage(men);
           	MensajeHilo mh = (MensajeHilo)men.obj;

            // This local shadows the field of the same name; both read and write the same stored
            // settings through this activity.
            ConfiguracionManager conf = new ConfiguracionManager(MenuLoginActivity.this);
            MensajesManager msg = new MensajesManager(MenuLoginActivity.this); 
            String ver = mh.getHtml();
            switch(mh.getAccion()){
            case MensajeHilo.CREATEUSER: 
            	// The CREATEUSER reply is split by ParametrosManager into the fields estado and
            	// email.
            	if (ver.startsWith("OK")){
            		//sync
	            	ParametrosManager par = new ParametrosManager("estado|email", ver);
	            	msg.showText(getString(R.string.login_sincronizado), 1);
	            	conf.setNick(par.get("email"));
	            	// The password stored here is the device Android ID, the same value
	            	// onAuthSucceed sent to the server, so the following login uses matching
	            	// credentials.
	            	conf.setPassword(ConfiguracionManager.getAndroidID(getContentResolver()));
	            	login(msg);
            	}
            	else if (ver.startsWith("-1")){
	            	msg.showText(getString(R.string.text_user_ko) + 
	            			" INFO: " + ver,1);
            	}
            	else{
	            	msg.showText(getString(R.string.text_server_ko) + 
	            			" INFO: " + ver,2);
            	}
            	break;
           case MensajeHilo.LOGIN:
              // Any reply not starting with "-1" counts as success and is split into the sixteen
              // fields listed in params.
              if(!ver.startsWith("-1")){
					String params = "token|id|nombre|ap1|ap2|email|pass|pais|codpais|comaut|ciudad|pueblo|cp|partauto|puntos|idfacebook";
					ParametrosManager parMgr = new ParametrosManager(params, ver);
			  
					// These two fields are converted to int, so they must be numeric in a
					// successful reply.
					final int idUsu = Integer.parseInt(parMgr.get("id"));
					final int puntos = Integer.parseInt(parMgr.get("puntos"));
					final UbicacionManager ubman = new UbicacionManager(MenuLoginActivity.this);
					
					//Si tenemos el gps desactivado mostramos popup
					if (!ubman.isActive()){
						final AlertDialog.Builder builder = new AlertDialog.Builder(MenuLoginActivity.this);
						builder.setMessage(MenuLoginActivity.this.getString(R.string.um_ubication_message))
								.setCancelable(false)
								.setPositiveButton(MenuLoginActivity.this.getString(R.string.yes),
									new DialogInterface.OnClickListener() {
										public void onClick(final DialogInterface dialog, final int id) {
											// Settings opens with request code 0. The user is
											// stored and marked logged in right after, so when
											// settings returns with RESULT_CANCELED,
											// onActivityResult sees getLogado true and restarts.
											startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
											UsuarioBean usu = new UsuarioBean(idUsu, parMgr.get("nombre"), parMgr.get("ap1"), parMgr.get("ap2"), parMgr.get("email"), parMgr.get("pass"), parMgr.get("pais"), parMgr.get("codpais"), parMgr.get("comaut"), parMgr.get("ciudad"), parMgr.get("pueblo"), parMgr.get("cp"),  GlobalBean.getAplicacion(), 
													parMgr.get("token"), puntos, parMgr.get("idfacebook"), parMgr.get("partauto"));
											
											GlobalBean.setUsuario(usu);
											
											conf.setLogado(true);
											// The raw reply is stored as it is, alongside the
											// logged-in flag.
											conf.setDatosLogin(ver);
											// Passing false here on success matches the true
											// passed on the error branch.
											GlobalBean.muestraPassword(false);
										}
								})
								.setNegativeButton(MenuLoginActivity.this.getString(R.string.No),
									new DialogInterface.OnClickListener() {
										public void onClick(final DialogInterface dialog, final int id) {
											UsuarioBean usu = new UsuarioBean(idUsu, parMgr.get("nombre"), parMgr.get("ap1"), parMgr.get("ap2"), parMgr.get("email"), parMgr.get("pass"), parMgr.get("pais"), parMgr.get("codpais"), parMgr.get("comaut"), parMgr.get("ciudad"), parMgr.get("pueblo"), parMgr.get("cp"),  GlobalBean.getAplicacion(), 
													parMgr.get("token"), puntos, parMgr.get("idfacebook"), parMgr.get("partauto"));
											
											GlobalBean.setUsuario(usu);
											
											conf.setLogado(true);
											conf.setDatosLogin(ver);
											GlobalBean.muestraPassword(false);
											
											// The dialog is closed before the restart so it is not
											// left attached to the finishing activity.
											dialog.cancel();
											Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName() );
											i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											startActivity(i);
											finish();
										}
								});
						final AlertDialog alert = builder.create();
						alert.show();
					}
					else{
						// Location is already active, so the user is stored and the app restarts
						// at once, with no dialog.
						UsuarioBean usu = new UsuarioBean(idUsu, parMgr.get("nombre"), parMgr.get("ap1"), parMgr.get("ap2"), parMgr.get("email"), parMgr.get("pass"), parMgr.get("pais"), parMgr.get("codpais"), parMgr.get("comaut"), parMgr.get("ciudad"), parMgr.get("pueblo"), parMgr.get("cp"),  GlobalBean.getAplicacion(), 
								parMgr.get("token"), puntos, parMgr.get("idfacebook"),  parMgr.get("partauto"));
						
						GlobalBean.setUsuario(usu);
						
						conf.setLogado(true);
						conf.setDatosLogin(ver);
						GlobalBean.muestraPassword(false);
						Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName() );
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
						finish();
					}
           			
              }else{
            	  // The error text is the part after the first pipe; for example, "-1|Bad
            	  // password" shows "Error Bad password".
            	  String[] error = ver.split("\\|");
           		  msg.showText("Error " + error[1],Toast.LENGTH_LONG);
           		  GlobalBean.muestraPassword(true);
              }
              break;  
            	
            default:
            	break;
           }
        }
	};
	 
	/**
	 * Realiza la llamada para hacer el login en el sistema
	 * @param msg
	 */ 
	private void login(MensajesManager msg) {		
		String email = conf.getNick();
		String password = conf.getPassword();
		
		// Reuses a dialog that is already showing, such as the one opened by onAuthSucceed,
		// instead of stacking a second one.
		if (pg == null || !pg.isShowing()){
			  pg = ProgressDialog.show(this, "", getString(R.string.text_login));
		}
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("password", password));
		params.add(new BasicNameValuePair("aplicacion", GlobalBean.getAplicacion()));
		
		String url = GlobalBean.getUriLogin();
		GlobalBean.d("Login en " + url);
		// The reply comes back to handler tagged as LOGIN.
		HiloHtml hh = new HiloHtml(pg,this, handler, url, params, MensajeHilo.LOGIN, true);		   
		hh.start();
	}
	
	/**
	 * Crea el objeto para hacer el login con el facebook
	 */
		public void loginFacebook(){
			// Clearing the stored session and logging out come first, so every click starts a
			// fresh Facebook login. Any failure is only printed, so the login attempt still goes
			// ahead.
			try{
				SessionStore.clear(MenuLoginActivity.this);
				facebookConnector.logout();
			}catch(Exception e){
				e.printStackTrace();
			}
			
			SessionEvents.AuthListener listener = new SessionEvents.AuthListener() {

				public void onAuthSucceed() {
					try{
						// The dialog is handed to the CREATEUSER thread and later reused by login.
						pg = ProgressDialog.show(MenuLoginActivity.this, "", getString(R.string.actualizando_datos));
					}catch(Exception e){
						System.out.println("Error mostrando ventana");
					}
					List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
					params.add(new BasicNameValuePair("password", ConfiguracionManager.getAndroidID(getContentResolver())));
					params.add(new BasicNameValuePair("aplicacion", GlobalBean.getAplicacion()));

					String url = GlobalBean.getUriCreateUser();
					// Unlike login, this request also receives facebookConnector, and it carries
					// only the Android ID and application name as parameters.
					HiloHtml hh = new HiloHtml(pg,MenuLoginActivity.this, handler, url, params, MensajeHilo.CREATEUSER, true, facebookConnector);		   
					hh.start();
				}

				
				public void onAuthFail(String error) {
					Toast.makeText(MenuLoginActivity.this, "Error", 2).show();
				}
            };
            // A new listener is registered on every call to loginFacebook.
            SessionEvents.addAuthListener(listener);    
		    facebookConnector.loginForce();
		}
	
	   @Override
	   protected void onPause() {
			// GCMIntentService can reach this activity only while it is in the foreground, between
			// onResume and onPause.
			super.onPause();
			/* Dejamos de permitir que se pueda interactuar mientras hay activity desde GCM */
			GCMIntentService.other_activity = null;
	   }

	   @Override
	   protected void onResume() {
			super.onResume();
			/* Permitimos que se pueda interactuar desde GCM */
			GCMIntentService.other_activity = this;
	   }
	   
	 
	/**
	 * Registers for network-provider location updates, with the results going to
	 * networkLocationListener.
	 */
	private class RefrescaUbicacionTask extends AsyncTask<String, String, String> {

		protected void onPreExecute(){}
	 
		@Override
		protected String doInBackground(String... uri) {
			
			GlobalBean.d("Lanza Ubicacion");
			
			LocationManager loc = (LocationManager)getSystemService(LOCATION_SERVICE);
				// A minimum time and minimum distance of 0 ask for updates as often as the
				// provider gives them.
				loc.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0,
							0, networkLocationListener);
				
			return "";
		}

		protected void onPostExecute(ArrayList<ArrayList<HashMap<String, String>>> listaDatos) {
	     
		}
	}
	   
	 /** Listener que se ejecuta cuando cambia la ubicacion. */
	   private final LocationListener networkLocationListener = new LocationListener()
	   {
	     @Override
	    public void onStatusChanged(String provider, int status, Bundle extras)
	    {
	        // Statuses other than the three listed are ignored.
	        switch (status)
	        {
	           case LocationProvider.OUT_OF_SERVICE:
	           GlobalBean.d("Network location out of service\n");
	           break;
	           case LocationProvider.TEMPORARILY_UNAVAILABLE:
	           GlobalBean.d("Network location temporarily unavailable\n");
	           break;
	           case LocationProvider.AVAILABLE:
	           GlobalBean.d("Network location available again\n");
	           break;
	        } 
	     }
	     
	     @Override
	     public void onProviderEnabled(String provider)
	     {
	        GlobalBean.d("Network Provider Enabled\n");
	     }

	     @Override
	     public void onProviderDisabled(String provider)
	     {
	        GlobalBean.d("Network Provider Disabled\n");
	     }
	     
	     @Override
	     public void onLocationChanged(Location location)
	     {
	        // Each coordinate is padded to at least nine characters with six decimals; for
	        // example, a latitude of 4.5 prints as " 4.500000".
	        GlobalBean.d("New network location: " + String.format("%9.6f", location.getLatitude()) +
	        ", " + String.format("%9.6f", location.getLongitude()) + "\n");
	     }
	    }; 

}
