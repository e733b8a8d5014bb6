/*
 * Shows the help menu and routes each tap to a web page or to another screen. onCreate applies one
 * asset font to a header and seven pairs of text views, and makes this activity the click listener
 * for all fourteen views. Both views in a pair lead to the same place. onClick plays the button
 * sound through the GlobalBean sound manager, then either opens a browser on the server base plus
 * a locale-specific path, or starts the user-update, configuration or suggestions activity.
 * onResume and onPause set and clear GCMIntentService.other_activity, so that static field points
 * here only while this screen is in the foreground.
 */
package org.drademex.angrysticks.ayuda;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.drademex.angrysticks.GCMIntentService;
import org.drademex.angrysticks.R;
import org.drademex.angrysticks.login.UpdateUserActivity;
import org.drademex.angrysticks.util.GlobalBean;
import org.drademex.angrysticks.util.manager.SoundManager;

public class AyudaActivity extends Activity implements View.OnClickListener{
	
	//clase gestora de los sonidos
	private SoundManager mSoundManager;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ayuda);
        //cargamos los sonidos para este layout
        mSoundManager = new SoundManager();
		// initSounds runs before addSound so that the sound id PULSABOTONERA can be tied to its
		// raw resource.
		mSoundManager.initSounds(this.getBaseContext());
		mSoundManager.addSound(SoundManager.PULSABOTONERA, R.raw.pulsabotonera);
        //Configuramos la composición del layout
		Typeface font = Typeface.createFromAsset(getAssets(),"GIGI.TTF");
		// Each menu entry has a "letra" view and a "txt" view; if an id is not in R.layout.ayuda,
		// findViewById returns null and the setTypeface call below throws a NullPointerException.
		TextView txtCabecera = (TextView) findViewById(R.id.cabeceraayuda);
		TextView letraInstrucciones = (TextView) findViewById(R.id.letrainstrucciones);
		TextView letraModificar = (TextView) findViewById(R.id.letramodificarusuario);
		TextView letraTerminos = (TextView) findViewById(R.id.letraterminos);
		TextView letraPolitica = (TextView) findViewById(R.id.letrapoliticas);
		TextView letraOtros = (TextView) findViewById(R.id.letraotros);
		TextView letraConfiguracion = (TextView) findViewById(R.id.letraconfiguracion);
		TextView letraSugerencias = (TextView) findViewById(R.id.letrasugerencias);
		TextView txtInstrucciones = (TextView) findViewById(R.id.txtinstrucciones);
		TextView txtModificar = (TextView) findViewById(R.id.txtmodificarusuarios);
		TextView txtTerminos = (TextView) findViewById(R.id.txtterminos);
		TextView txtPolitica = (TextView) findViewById(R.id.txtpoliticas);
		TextView txtOtros = (TextView) findViewById(R.id.txtotros);
		TextView txtConfiguracion = (TextView) findViewById(R.id.txtconfiguracion);
		TextView txtSugerencias = (TextView) findViewById(R.id.txtsugerencias);
		txtCabecera.setTypeface(font);
		letraInstrucciones.setTypeface(font);
		letraModificar.setTypeface(font);
		letraTerminos.setTypeface(font);
		letraPolitica.setTypeface(font);
		letraOtros.setTypeface(font);
		letraConfiguracion.setTypeface(font);
		letraSugerencias.setTypeface(font);
		txtInstrucciones.setTypeface(font);
		txtModificar.setTypeface(font);
		txtTerminos.setTypeface(font);
		txtPolitica.setTypeface(font);
		txtOtros.setTypeface(font);
		txtConfiguracion.setTypeface(font);
		txtSugerencias.setTypeface(font);
		// Both views of every pair get the same listener, so onClick must list both ids for each
		// action.
		letraInstrucciones.setOnClickListener(this);
		letraModificar.setOnClickListener(this);
		letraTerminos.setOnClickListener(this);
		letraPolitica.setOnClickListener(this);
		letraOtros.setOnClickListener(this);
		letraConfiguracion.setOnClickListener(this);
		letraSugerencias.setOnClickListener(this);
		txtInstrucciones.setOnClickListener(this);
		txtModificar.setOnClickListener(this);
		txtTerminos.setOnClickListener(this);
		txtPolitica.setOnClickListener(this);
		txtOtros.setOnClickListener(this);
		txtConfiguracion.setOnClickListener(this);
		txtSugerencias.setOnClickListener(this);
    }
    
	@Override
	public void onClick(View v) {
		//sonido de pulsación
		GlobalBean.getSoundManager().playSound(SoundManager.PULSABOTON);
		
        // Each pair of ids maps to one action; an id with no case falls through and does nothing
        // beyond the sound.
        switch (v.getId()) {  
            case R.id.letrainstrucciones:
            	// The URL is a plain concatenation with no separator added, so a base "S" and a
            	// path "P" give "SP"; startActivity throws ActivityNotFoundException if no app
            	// handles the VIEW intent.
            	Intent browserIntentLI = new Intent(Intent.ACTION_VIEW, Uri.parse(GlobalBean.getServidor() + GlobalBean.getUriInstrucciones(GlobalBean.getLocale())));
            	startActivity(browserIntentLI); 
            	break;
            case R.id.txtinstrucciones:
            	Intent browserIntentTI = new Intent(Intent.ACTION_VIEW, Uri.parse(GlobalBean.getServidor() + GlobalBean.getUriInstrucciones(GlobalBean.getLocale())));
            	startActivity(browserIntentTI); 
            	break;
            case R.id.letramodificarusuario:
        		// Explicit intents with no extras; the started screen reads nothing from this one.
        		Intent intent2 = new Intent(this, UpdateUserActivity.class);
       			startActivity(intent2);
            	break;
            case R.id.txtmodificarusuarios:
        		Intent intent3 = new Intent(this, UpdateUserActivity.class);
       			startActivity(intent3);
            	break;
            case R.id.letraconfiguracion:
        		Intent intent4 = new Intent(this, ConfiguracionActivity.class);
       			startActivity(intent4);
            	break;
            case R.id.txtconfiguracion:
        		Intent intent5 = new Intent(this, ConfiguracionActivity.class);
       			startActivity(intent5);
            	break;
            case R.id.letraterminos:
            	// Same pattern as the instructions link, with the terms-of-use path for the
            	// current locale.
            	Intent browserIntentLT = new Intent(Intent.ACTION_VIEW, Uri.parse(GlobalBean.getServidor() + GlobalBean.getUriTerminosdeuso(GlobalBean.getLocale())));
            	startActivity(browserIntentLT); 
            	break;
            case R.id.txtterminos:
            	Intent browserIntentTT = new Intent(Intent.ACTION_VIEW, Uri.parse(GlobalBean.getServidor() + GlobalBean.getUriTerminosdeuso(GlobalBean.getLocale())));
            	startActivity(browserIntentTT); 
            	break;
            case R.id.letrapoliticas:
            	// Same pattern as the instructions link, with the privacy-policy path for the
            	// current locale.
            	Intent browserIntentLP = new Intent(Intent.ACTION_VIEW, Uri.parse(GlobalBean.getServidor() + GlobalBean.getUriPoliticaprivacidad(GlobalBean.getLocale())));
            	startActivity(browserIntentLP); 
            	break;
            case R.id.txtpoliticas:
            	Intent browserIntentTP = new Intent(Intent.ACTION_VIEW, Uri.parse(GlobalBean.getServidor() + GlobalBean.getUriPoliticaprivacidad(GlobalBean.getLocale())));
            	startActivity(browserIntentTP); 
            	break;
            case R.id.letrasugerencias:
        		// SugessActivity is in this package, so it needs no import.
        		Intent intent6 = new Intent(this, SugessActivity.class);
       			startActivity(intent6);
            	break;
            case R.id.txtsugerencias:
        		Intent intent7 = new Intent(this, SugessActivity.class);
       			startActivity(intent7);
            	break;
            case R.id.letraotros:
            	// Same pattern as the instructions link, with the other-games path for the current
            	// locale.
            	Intent browserIntentLO = new Intent(Intent.ACTION_VIEW, Uri.parse(GlobalBean.getServidor() + GlobalBean.getUriOtrosjuegos(GlobalBean.getLocale())));
            	startActivity(browserIntentLO); 
            	break;
            case R.id.txtotros:
            	Intent browserIntentTO = new Intent(Intent.ACTION_VIEW, Uri.parse(GlobalBean.getServidor() + GlobalBean.getUriOtrosjuegos(GlobalBean.getLocale())));
            	startActivity(browserIntentTO); 
            	break;
        }   
	}  
	
	/**
	 * Metodo llamado en la pausa de la actividad
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Cleared on every pause, so the field is null whenever no registered screen is resumed.
		GCMIntentService.other_activity = null;
	}
	
	
	/**
	 * Metodo llamado cuando se resume la actividad
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Set after super.onResume, making this the activity stored in GCMIntentService while it
		// is visible.
		GCMIntentService.other_activity = this;
	}
}
