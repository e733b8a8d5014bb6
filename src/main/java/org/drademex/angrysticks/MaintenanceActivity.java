/*
 * Shows a blocking information screen whose text and retry button depend on a mode passed in the
 * starting intent, and reports back to the caller through the activity result. The retry button
 * re-checks the connection, opens the market page, sends the user back to login, or simply closes,
 * depending on the mode. The exit button closes with result code 10. While resumed, the screen
 * registers itself as the push service's fallback activity so incoming push messages can show
 * toasts over it. Every path that closes the screen first clears the global open-maintenance flag.
 */
package org.drademex.angrysticks;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.drademex.angrysticks.login.MenuLoginActivity;
import org.drademex.angrysticks.login.UsuarioBean;
import org.drademex.angrysticks.util.GlobalBean;
import org.drademex.angrysticks.util.manager.ConfiguracionManager;
import org.drademex.angrysticks.util.manager.ConnectionManager;
import org.drademex.angrysticks.util.manager.SoundManager;

/**
 * 
 * Actividad de Información
 * 
 */
public class MaintenanceActivity extends Activity implements View.OnClickListener {
	
	/**
	 * modo selects the text and retry behaviour; returnCode is the result reported after a
	 * successful connection retry.
	 */
	private int modo, returnCode;
	
	/**
	 * Intent extra keys read in onCreate to pick the mode and the result code.
	 */
	public static final String MODO = "org.drademex.angrysticks.modo";
	public static final String RETURNCODE = "org.drademex.angrysticks.returcode";
	
	/**
	 * Mode values; MODOMANTENIMIENTO is also the default when no mode extra is given, and it hides
	 * the retry button.
	 */
	public static final int MODOMANTENIMIENTO = 0;
	public static final int MODONOINTERNET = 1;
	public static final int MODOVERSION = 2;
	public static final int MODOPROBLEMAS = 3;
	public static final int MODOTOKEN = 4;
	/**
	 * Sentinel for a caller that passed no return code; onCreate replaces it with RESULT_OK.
	 */
	public static final int NORETURNCODE = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.activity_maintenance);
		 
		 modo = this.getIntent().getIntExtra(MODO, MODOMANTENIMIENTO);
		 returnCode = this.getIntent().getIntExtra(RETURNCODE, NORETURNCODE);
		 if (returnCode == NORETURNCODE) {
			 returnCode = RESULT_OK;
		 }
		 
		 // One font loaded from assets is applied to all six text views below.
		 Typeface font = Typeface.createFromAsset(getAssets(), "GIGI.TTF");
		 
		 TextView letraReintentar = ((TextView)findViewById(R.id.maintenance_letra_reintentar));
		 TextView txtReintentar = ((TextView)findViewById(R.id.maintenance_reintentar));
		 TextView letraSalir = ((TextView)findViewById(R.id.maintenance_letra_salir));
		 TextView txtSalir = ((TextView)findViewById(R.id.maintenance_salir));	
		 TextView texto = ((TextView)findViewById(R.id.maintenance_txt));
		 TextView txtCabecera = ((TextView)findViewById(R.id.cabeceramain));

		 letraSalir.setTypeface(font);
		 txtSalir.setTypeface(font);
		 letraReintentar.setTypeface(font);
		 txtReintentar.setTypeface(font);
		 texto.setTypeface(font);
		 txtCabecera.setTypeface(font);
		 
		 // Both the letter and the word of each button respond to clicks, so the whole label is
		 // tappable.
		 letraSalir.setOnClickListener(this);
		 txtSalir.setOnClickListener(this);	
		 txtReintentar.setOnClickListener(this);	
		 letraReintentar.setOnClickListener(this);	 
		 
		 Resources res = this.getResources();
		 
		 // Only the text changes per mode; an unknown mode keeps the layout's default text and
		 // shows both buttons.
		 if (modo == MODONOINTERNET) {
			 texto.setText(res.getString(R.string.maintenance_intenet));
		 } else if (modo == MODOPROBLEMAS) {
			 texto.setText(res.getString(R.string.maintenance_problemas));
		 } else if (modo == MODOVERSION) {
			 texto.setText(res.getString(R.string.maintenance_version));
			 letraReintentar.setText(res.getString(R.string.letra_actualizar));
			 txtReintentar.setText(res.getString(R.string.resto_actualizar));
		 } else if (modo == MODOTOKEN) {
			 // Token mode drops the stored user at once, before the user picks either button.
			 GlobalBean.setUsuario(null);
			 texto.setText(res.getString(R.string.maintenance_token));			 
		 } else if (modo == MODOMANTENIMIENTO) {
			 ((TextView)findViewById(R.id.maintenance_letra_reintentar)).setVisibility(View.GONE);
			 ((TextView)findViewById(R.id.maintenance_reintentar)).setVisibility(View.GONE);
		 }

	}
	
	/**
	 * Back is ignored, so the screen can only be left through its two buttons.
	 */
	@Override
	public void onBackPressed() {}

	/**
	 * Clicks
	 * @param v
	 */
	public void onClick(View v) {
		
		// A missing sound manager is caught here so the click still performs its action.
		try {
			GlobalBean.getSoundManager().playSound(SoundManager.PULSABOTON);
		} catch (NullPointerException npe) {npe.printStackTrace();}
			
		switch (v.getId()) {
			case R.id.maintenance_letra_reintentar:
				clickAction();
				break;
			case R.id.maintenance_reintentar:
				clickAction();
				break;
			case R.id.maintenance_letra_salir:
				clickActionSalir();
				break;
			case R.id.maintenance_salir:
				clickActionSalir();
				break;
		}		
	}

	/**
	 *  Click del Reintentar
	 */
	private void clickAction() {

		Intent intent = new Intent();
		
		// In no-internet mode the screen stays open until the connection check succeeds.
		if (modo == MODONOINTERNET) {
			ConnectionManager cm = new ConnectionManager(this);

			if (cm.verificaConexion(this)) {
				setResult(returnCode, intent);
				GlobalBean.setOpenMaintenanceActivity(false);
				finish();
			}
		} else if (modo == MODOVERSION) {
			// Version mode opens the market URL from the server parameters and leaves this screen
			// open.
			Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(GlobalBean.getParamServer().get("MARKET_URL_INTERNA")));
		    startActivity(i);
		} else if (modo == MODOTOKEN) {
			GlobalBean.d("Reintentar MODO TOKEN");
			// Token mode replaces the user with an empty bean, clears the saved login, and
			// restarts at the login screen instead of returning a result.
			GlobalBean.setUsuario(new UsuarioBean());
			ConfiguracionManager conf = new ConfiguracionManager(this);
    		conf.setLogado(false);
    		conf.setDatosLogin("");
			intent = new Intent(this, MenuLoginActivity.class);
			startActivity(intent);
			GlobalBean.setOpenMaintenanceActivity(false);
			finish();
		} else {
			// Maintenance, problems and any other mode close with RESULT_OK whatever returnCode
			// holds.
			setResult(RESULT_OK, intent);
			GlobalBean.setOpenMaintenanceActivity(false);
			finish();
		}

	}
	
	/**
	 *  Click del Salir
	 */
	public void clickActionSalir() {
		Intent intent = new Intent();
		// Result 10 lets the caller tell an exit apart from a retry.
		setResult(10, intent);
		GlobalBean.setOpenMaintenanceActivity(false);
		finish();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Cleared on pause so push messages do not toast onto a screen in the background.
		GCMIntentService.other_activity = null;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		GCMIntentService.other_activity = this;
	}
}
